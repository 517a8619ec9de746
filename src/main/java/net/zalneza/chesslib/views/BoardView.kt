/*
 * Draws a chess position from a Game as an 8x8 grid of squares with piece icons from an IconSet,
 * and turns taps into square selections and move attempts. updateLayout derives squareSize and the
 * label and stroke sizes once the view has both a game and a non-zero size, then sets layoutReady;
 * onDraw and squareAt do nothing until then. onDraw paints in layers: squares, highlights, labels
 * and pieces first, then the last-move outline, then the sliding piece of the last move, then
 * arrows with optional text. Moves are handed to a BoardListener, which accepts or rejects them
 * and is told when a move animation ends. Drawing needs theme to be set.
 */
package net.zalneza.chesslib.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import app.util.TypefaceCache
import app.chess.core.R
import app.chess.AnnotatedMove
import app.chess.Game
import app.chess.Move
import app.chess.Square
import app.icons.IconSet

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

class BoardView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        val TAG: String = BoardView::class.java.simpleName!!
        /**
         * Fractions of squareSize for the coordinate label insets (left, top, right, bottom); with
         * squareSize 100 they become 2, 0, 2 and 2 pixels in coordInsets.
         */
        val BOARD_INSET = RectF(0.02f, 0f, 0.02f, 0.02f)
    }

    /**
     * Covers the whole view and is filled with the light-square color before anything else; it and
     * the fields below are set only by updateLayout.
     */
    lateinit var boardRect: RectF
    /**
     * Side of one square in pixels: one eighth of the shorter view side, so a 1080x1500 view gets
     * 135.
     */
    var squareSize: Float = 0f
    /**
     * A quarter of squareSize; used as the label text size and to push rank labels down from the
     * top of their square so the text sits inside it.
     */
    var coordOffset = 0.0f
    lateinit var coordInsets: RectF
    /**
     * False until updateLayout has filled the lateinit fields above; onDraw and squareAt check it
     * first.
     */
    var layoutReady = false

    /**
     * Square picked as the piece to move; selectSquare only ever stores a square holding a piece
     * of the side to move.
     */
    private var selectedSquare: Square? = null
    private var hintSquares: Collection<Square>? = null

    /**
     * Every assignment reruns updateLayout, so the layout is finished whether the game or the size
     * arrives last, and is dropped when the game is null.
     */
    private var game: Game? = null
        set(value) {
            field = value
            updateLayout()
        }

    var theme: IconSet? = null
        set(value) {
            field = value
            // A null theme leaves the paints at their last colors.
            value?.let {
                boardPaint.color       = it.lightSquareColor
                darkSquarePaint.color = it.darkSquareColor
                legalMovePaint.color   = it.legalMoveColor
                selectedPaint.color    = it.selectionColor
                checkPaint.color       = it.checkColor
                hintPaint.color        = it.hintColor
                lastMovePaint.color    = it.lastMoveColor
            }
            invalidate()
        }

    var boardListener: BoardListener? = null

    /**
     * Never cleared after an animation ends; the draw code instead treats progress at or above
     * 0.999 as finished.
     */
    private var animatedPiece : AnimatedPiece? = null
    /**
     * Current alpha, 0 to 255, for hint squares; raised by the fade in showHints.
     */
    private var hintAlpha = 0

    var allowInteractions = true

    /**
     * Arrow fill color for moves that are not AnnotatedMove or have no nag.
     */
    private val defaultArrowColor = resources.getColor(R.color.arrow_default)

    private val boardPaint: Paint
    private val darkSquarePaint: Paint
    private val legalMovePaint: Paint
    private val selectedPaint: Paint
    private val hintPaint: Paint
    private val checkPaint: Paint
    private val lastMovePaint: Paint
    private val arrowPaint: Paint
    private val fileLabelPaint = Paint().apply {
        isAntiAlias  = true
        typeface     = TypefaceCache.INSTANCE.getTypeface(resources.assets, "Roboto-Bold.ttf")
        textAlign    = Paint.Align.LEFT
    }
    /**
     * Copy of the file label paint that right-aligns, so rank labels can be anchored at the
     * board's right edge.
     */
    private val rankLabelPaint = Paint(fileLabelPaint).apply {
        textAlign    = Paint.Align.RIGHT
    }
    private val labelPaint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimensionPixelSize(R.dimen.arrow_text_size).toFloat()
        textAlign = Paint.Align.CENTER
        color = Color.BLACK
    }
    /**
     * White outline drawn under the black label text so arrow comments stay readable over any
     * color.
     */
    private val arrowTextPaint = Paint(labelPaint).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.arrow_text_stroke).toFloat()
    }

    var showCoords      = false
    var highlightCheck  = false

    var displayedVectors: Collection<Move>? = null
        set(vectors) {
            field = vectors
            invalidate()
        }

    var flipBoard = false
        set(flip) {
            field = flip
            invalidate()
        }
    /**
     * Flipping needs both canFlipBoard and flipBoard; flipBoard alone does nothing.
     */
    private val isFlipped get() = canFlipBoard && flipBoard

    /**
     * False when no hints are set or the collection is empty.
     */
    val hasDisplayedHints get() = hintSquares?.isNotEmpty() ?: false

    init {
        // Lets onDraw run even though the view has no background.
        setWillNotDraw(false)

        // Base paints for the square fills and the two outline highlights; each field below gets
        // its own copy so colors and widths can differ.
        val paint = Paint().apply {
            isAntiAlias = false
            style = Paint.Style.FILL
        }
        val outlinePaint = Paint().apply {
            isAntiAlias = false
            style = Paint.Style.STROKE
        }

        boardPaint       = Paint(paint)
        darkSquarePaint = Paint(paint)
        legalMovePaint   = Paint(paint)
        selectedPaint    = Paint(paint)
        hintPaint        = Paint(paint)
        checkPaint       = Paint(outlinePaint)
        lastMovePaint    = Paint(outlinePaint)
        arrowPaint       = Paint().apply { isAntiAlias = true }
    }

    /**
     * Public access to the private game; assigning goes through game's setter and so through
     * updateLayout.
     */
    var displayedGame: Game?
        get() = game
        set(value) {
            game = value
        }

    var showLegalMoves = false

    var highlightLastMove = false

    var canFlipBoard = false

    /**
     * Replays the game's lastUndo entry as a piece sliding from its source to its target square
     * over 400 ms, and returns at once if there is none. Each frame stores the progress and
     * redraws, and drawBoard leaves out the piece on the target cell until progress reaches 0.999.
     * boardListener must be set, as its onMoveAnimationEnd is called when the animation finishes.
     */
    fun startMoveAnimation() {
        val lastUndo = game!!.lastUndo ?: return
        animatedPiece = AnimatedPiece().apply { move = lastUndo }

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400
            addUpdateListener {
                animatedPiece?.progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    boardListener!!.onMoveAnimationEnd()
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.start()
    }

    /**
     * Row -1 is outside 0..7, so selectSquare drops the selection without calling tryMove.
     */
    fun clearSelection() {
        selectSquare(-1, -1)
    }

    private fun drawAnimatedPiece(canvas: Canvas) {
        val animatedPiece = this.animatedPiece ?: return
        // At 0.999 or more the piece is shown at rest by drawBoard, so nothing is drawn here.
        if (animatedPiece.progress >= 0.999f) return

        animatedPiece.move.let { move ->
            val fromX = (if (isFlipped) 7 - move.fromCol.toInt() else move.fromCol.toInt()) * squareSize
            // Each value is the top-left corner of a square; flipping mirrors both axes, so index
            // 0 maps to 7 and the other way round.
            val fromY = (if (isFlipped) 7 - move.fromRow.toInt() else move.fromRow.toInt()) * squareSize
            val toX   = (if (isFlipped) 7 - move.toCol.toInt()   else move.toCol.toInt())   * squareSize
            val toY   = (if (isFlipped) 7 - move.toRow.toInt()   else move.toRow.toInt())   * squareSize

            // Linear interpolation: at progress 0.5 from x 0 to x 300 the piece is drawn at 150.
            drawPiece(canvas,
                    fromX + (toX -  fromX) * animatedPiece.progress,
                    fromY + (toY -  fromY) * animatedPiece.progress,
                    move.pieceType, move.pieceColor)

            // Check if a captured piece needs to be drawn
            if (move.capturedColor != 0) {
                // With capture set the captured piece is drawn at the en-passant square, otherwise
                // at the target square.
                val capturedX = if (move.capture) (if (isFlipped) 7 - move.enPassantCol.toInt() else move.enPassantCol.toInt()) * squareSize else toX
                val capturedY = if (move.capture) (if (isFlipped) 7 - move.enPassantRow.toInt() else move.enPassantRow.toInt()) * squareSize else toY
                // The captured piece fades out as the mover arrives: progress 0.5 gives 255 - 128
                // = 127.
                val alpha = 255 - Math.round(animatedPiece.progress * 255)
                drawPiece(canvas, capturedX, capturedY, move.capturedType, move.capturedColor, alpha)
            }
        }
    }

    /**
     * Draws a file letter along the last grid row and a rank digit along the last grid column, so
     * only squares on those edges get labels and the corner square gets both. With col 2 the
     * letter is 'c', or 'f' when flipped; with row 0 the digit is '8', or '1' when flipped.
     */
    private fun drawCoordinateLabel(canvas: Canvas, col: Int, row: Int, color: Int) {
        if (col != 7 && row != 7) return

        if (row == 7) {
            fileLabelPaint.color = color
            // Left-aligned at the square's left edge plus the inset, on a baseline just above the
            // bottom of the board.
            canvas.drawText(
                    /*text */ (if (isFlipped) 'h' - col else 'a' + col).toChar().toString(),
                        /*x    =*/ col * squareSize + coordInsets.left,
                        /*y    =*/ 8 * squareSize - coordInsets.bottom,
                    /*paint    =*/ fileLabelPaint
            )
        }

        if (col == 7) {
            rankLabelPaint.color = color
            // Right-aligned against the board's right edge; the baseline is coordOffset, the text
            // size, below the square's top, so the digit sits in the top corner.
            canvas.drawText(
                    /*text */ (if (isFlipped) '1' + row else '8' - row).toChar().toString(),
                        /*x    =*/ 8 * squareSize - coordInsets.right,
                        /*y    =*/ row * squareSize + coordInsets.top + coordOffset,
                    /*paint    =*/ rankLabelPaint
            )
        }
    }

    /**
     * Paints all 64 cells in one pass: square fill, legal-move fill, check outline, coordinate
     * label, then the piece, so later layers cover earlier ones. Needs game and theme set and
     * layoutReady true. The first index of board.squares is used as the horizontal screen position
     * and the second as the vertical one.
     */
    private fun drawBoard(canvas: Canvas) {
        canvas.drawRect(boardRect, boardPaint)
        val game = this.game!!
        val board = game.cells
        val isFlipped = isFlipped
        val selectedSquare = this.selectedSquare
        // Targets are only looked up when a square is selected and legal moves are shown.
        val attackMap = if (showLegalMoves && selectedSquare != null) {
            game.getLegalTargets(selectedSquare.row, selectedSquare.col)
        } else null
        for (row in 0..7) {
            for (col in 0..7) {
                val row2 = if (isFlipped) 7 - row else row
                val col2 = if (isFlipped) 7 - col else col

                // A cell keeps the piece type in the bits above the lowest two and the color in
                // the lowest two: a value of 6 gives type 1 and color 2, and color 0 means the
                // cell is empty.
                var pieceType  = board.squares[row][col].toInt() shr 2
                var pieceColor = board.squares[row][col].toInt() and 3
                // While a move animation runs, the piece on its target cell is left out so only
                // the sliding copy is seen.
                if (animatedPiece != null && animatedPiece!!.progress < 0.999f && animatedPiece!!.move.toCol.toInt() == row && animatedPiece!!.move.toRow.toInt() == col) {
                    pieceType  = 0
                    pieceColor = 0
                }
                // Linear scan of the hint collection for every cell.
                val isHintTiled = hintSquares?.any{ it.row == row && it.col == col } ?: false
                // With row2 0 and col2 1 the sum is 2, so the square is dark. Light squares get no
                // fill and show the board color from boardRect.
                val isDarkTile = (col2 + 1 + row2) % 2 == 0
                val activePaint =
                        when {
                            // Priority is selected, then hint, then dark square.
                            selectedSquare != null && selectedSquare.row == row && selectedSquare.col == col -> selectedPaint
                            isHintTiled -> hintPaint
                            isDarkTile -> darkSquarePaint
                            else        -> null
                        }
                if (activePaint != null) {
                    // The shared paints keep their alpha from cell to cell, so it is reset to 255
                    // for anything that is not a hint square.
                    activePaint.alpha = if (isHintTiled) hintAlpha else 255
                    fillSquare(canvas, row2, col2, activePaint)
                }
                // Drawn over the square fill, so it also covers the selection or hint color.
                if (showLegalMoves && attackMap != null && attackMap[row][col]) {
                    fillSquare(canvas, row2, col2, legalMovePaint)
                }
                // Piece type 1 is the king
                if (highlightCheck && pieceType == 1 && pieceColor == game.sideToMove && game.isInCheck) {
                    fillSquare(canvas, row2, col2, checkPaint)
                }
                if (showCoords) {
                    // The label uses the light-square color on dark squares and the dark-square color
                    // on light ones, so it contrasts with the square under it.
                    drawCoordinateLabel(canvas, row2, col2, if (isDarkTile) theme!!.lightSquareColor else theme!!.darkSquareColor)
                }
                // Empty cells (color 0) draw no icon.
                if (pieceColor != 0) {
                    drawPiece(canvas, row2 * squareSize, col2 * squareSize, pieceType, pieceColor)
                }
            }
        }
    }

    /**
     * Outlines the target square of the game's current node when highlightLastMove is on; a
     * negative toRow means there is no move to show.
     */
    private fun drawLastMove(canvas: Canvas) {
        val lastMove = game!!.currentNode
        if (highlightLastMove && lastMove.toRow >= 0) {
            val fx = if (isFlipped) 7 - lastMove.toRow else lastMove.toRow
            val fy = if (isFlipped) 7 - lastMove.toCol else lastMove.toCol
            fillSquare(canvas, fx, fy, lastMovePaint)
        }
    }

    /**
     * Scales the theme's icon to one square with its top-left at (x, y); alpha defaults to fully
     * opaque.
     */
    private fun drawPiece(canvas: Canvas, x: Float, y: Float, type: Int, color: Int, alpha: Int = 255) {
        theme!!.getIcon(type, color).let {
            it.setBounds(Math.round(x), Math.round(y), Math.round(x) + Math.round(squareSize), Math.round(y) + Math.round(squareSize))
            it.alpha = alpha
            it.draw(canvas)
        }
    }

    /**
     * For outline paints the rectangle is pulled in by half the stroke width so the whole stroke
     * stays inside the square: with squareSize 80 the stroke is 4, so the rect runs from 2 to 78.
     * The inset uses lastMovePaint's width, which updateLayout makes equal to checkPaint's.
     */
    private fun fillSquare(canvas: Canvas, col: Int, row: Int, paint: Paint) {
        val lineOffset = if (paint.style == Paint.Style.STROKE) lastMovePaint.strokeWidth / 2 else 0f
        canvas.drawRect(
                /*left   =*/ col * squareSize + lineOffset,
                /*top    =*/ row * squareSize + lineOffset,
                /*right  =*/ (col + 1) * squareSize - lineOffset,
                /*bottom =*/ (row + 1) * squareSize - lineOffset, paint)
    }

    /**
     * Draws one filled arrow per displayed move, from the center of its source square to a little
     * past the center of its target, and writes any AnnotatedMove comment along it.
     */
    private fun drawArrows(canvas: Canvas) {
        val vectors = displayedVectors
        if (vectors == null || vectors.isEmpty()) {
            return
        }

        // The head is half a square wide; headLength also sets the shaft width and how far the tip
        // goes past the target center.
        val headWidth   = squareSize / 2
        val headLength  = squareSize / 8
        val angleDeg    = 35.0
        val angleRad    = angleDeg * PI / 180
        val angleCos    = cos(angleRad)
        val angleSin    = sin(angleRad)
        val angleTan    = tan(angleRad)

        // One flag per grid column, marking columns that already have a label on a straight
        // vertical arrow.
        val coordsShown = BooleanArray(8)
        val flipped     = isFlipped

        for (vector in vectors) {
            val fx1 = (if (flipped) 7 - vector.fromCol else vector.fromCol.toInt()) * squareSize + squareSize / 2
            val fy1 = (if (flipped) 7 - vector.fromRow else vector.fromRow.toInt()) * squareSize + squareSize / 2
            val fx2 = (if (flipped) 7 - vector.toCol   else vector.toCol.toInt())   * squareSize + squareSize / 2
            val fy2 = (if (flipped) 7 - vector.toRow   else vector.toRow.toInt())   * squareSize + squareSize / 2

            val xDelta = (fx2 - fx1).toDouble() ; val yDelta = (fy2 - fy1).toDouble()
            // length is the center-to-center distance; the tip sits headLength further on.
            val length = hypot(xDelta, yDelta)  ; val lenDelta = asFloat(length + headLength)

            // The outline is built along the +x axis with the tail at x 0, then rotated into
            // place. With squareSize 100 and length 200: tip (212.5, 0), barbs (171.5, ±28.7),
            // shaft ends at the head (181.8, ±6.25), tail (0, ±3.1), so the shaft widens from 6.25
            // to 12.5 pixels. x2 only helps compute x3 and is not a vertex.
            val x1 = asFloat(lenDelta - headWidth * angleCos)       ; val y1 = asFloat(0.0 - headWidth * angleSin)
            val x2 = asFloat(x1 - headLength * angleSin)            ; val y2 = -headLength / 2
            val x3 = asFloat(x2 + (y2 - asFloat(y1 + headLength * angleCos)) / angleTan) ; val y3 = y2 / 2
            val x4 = 0f                                             ; val y4 = -y3
            val x5 = x3                                             ; val y5 = -y2
            val x6 = x1                                             ; val y6 = -y1

            val path = Path()
            path.moveTo(lenDelta, 0f)
            path.lineTo(x1, y1)
            path.lineTo(x3, y2)
            path.lineTo(x4, y3)
            path.lineTo(x4, y4)
            path.lineTo(x5, y5)
            path.lineTo(x6, y6)
            path.close()

            // Rotates by the arrow's angle about the origin, then moves the origin to the source
            // center; the label path below reuses the same matrix.
            val m = Matrix()
            m.postRotate((atan2(yDelta, xDelta) * 180 / PI).toFloat())
            m.postTranslate(fx1, fy1)
            path.transform(m)

            val annotatedMove = vector as? AnnotatedMove
            // The nag value is used directly as the color int.
            arrowPaint.color = annotatedMove?.nag ?: defaultArrowColor

            canvas.drawPath(path, arrowPaint)

            if (annotatedMove != null) {
                annotatedMove.comment
                        ?.takeIf { it.length > 0 }
                        ?.let {
                            val lpath = Path()
                            val fromCol = vector.fromCol.toInt() ; val toCol = vector.toCol.toInt()
                            // Only the first label on a given column is drawn on the forward side
                            val decreasing = !(fromCol == toCol && !coordsShown[fromCol].also { coordsShown[fromCol] = true })
                                    && fromCol >= toCol
                            // The column flag is only read and set for vertical arrows. The first
                            // vertical arrow in a column gets a baseline on the negative-y side
                            // running tail to head; later vertical ones and any arrow with fromCol
                            // greater than toCol get one on the other side running from the head
                            // end back to the tail. Each baseline extends five shaft lengths past
                            // each end.
                            if (decreasing) {
                                val xUnit = (x4 - x5) * 5
                                val yUnit = (y4 - y5) * 5
                                lpath.moveTo(x5 - xUnit, y5 - yUnit)
                                lpath.lineTo(x4 + xUnit, y4 + yUnit)
                            } else {
                                val xUnit = (x3 - x4) * 5
                                val yUnit = (y2 - y3) * 5
                                lpath.moveTo(x4 - xUnit, y3 - yUnit)
                                lpath.lineTo(x3 + xUnit, y2 + yUnit)
                            }
                            val yOffset = 4f
                            lpath.transform(m)
                            // Drawn twice along the same path, first the white outline, then the
                            // black fill, lifted 4 pixels off the baseline.
                            canvas.drawTextOnPath(it, lpath, 0.0f, -yOffset, arrowTextPaint)
                            canvas.drawTextOnPath(it, lpath, 0.0f, -yOffset, labelPaint)
                        }
            }
        }
    }

    private fun asFloat(double: Double) = double.toFloat()

    /**
     * Returns the square under the given pixel coordinates, or null
     * if the coordinates are outside of the board.
     */
    fun squareAt(x: Float, y: Float): Square? {
        if (!layoutReady) return null

        // floor, not truncation, so a point just left of or above the board (x -5) gives -1 and is
        // rejected instead of landing in column 0. With squareSize 100, x 250 gives column 2, or 5
        // when flipped.
        var col = Math.floor((x / squareSize).toDouble()).toInt()
        var row = Math.floor((y / squareSize).toDouble()).toInt()

        val board = game!!.cells
        if (col in 0..7 && row in 0..7) {
            if (isFlipped) {
                col = 7 - col
                row = 7 - row
            }
            return Square(col, row)
        }

        return null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!layoutReady) return

        drawBoard(canvas)
        drawLastMove(canvas)
        drawAnimatedPiece(canvas)
        drawArrows(canvas)
    }

    /**
     * Keeps the board square where the parent leaves room: AT_MOST 1080 by AT_MOST 1500 gives
     * 1080x1080, and EXACTLY 720 with an UNSPECIFIED height gives 720x720. Two EXACTLY sizes are
     * kept as given, and squares then use the shorter side.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize  = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode  = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            // At least one dimension is bounded, so make the board square with the smaller dimension.
            // An UNSPECIFIED dimension bounds nothing, so the other one alone gives the size.
            val size = if (heightMode == MeasureSpec.UNSPECIFIED) widthSize
                       else if (widthMode == MeasureSpec.UNSPECIFIED) heightSize
                       else Math.min(widthSize, heightSize)
            setMeasuredDimension(size, size)
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(widthSize, widthSize)
        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(heightSize, heightSize)
        } else {
            setMeasuredDimension(widthSize, heightSize)
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, sw: Int, sh: Int) {
        super.onSizeChanged(w, h, sw, sh)
        // A size change invalidates squareSize and everything derived from it.
        updateLayout()
    }

    /**
     * Only ACTION_DOWN is handled and consumed, so selecting or moving happens as soon as the
     * finger lands; with interactions off, the default View handling applies.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!allowInteractions) return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val coord = squareAt(event.x, event.y)
                if (coord != null) {
                    selectSquare(coord.row, coord.col)
                }
                return true
            }
            else -> return super.onTouchEvent(event)
        }
    }

    /**
     * Returns true if the subview is layout-opaque. "Opaque" means that the
     * view is guaranteed to completely cover its bounds with opaque content.
     */
    override fun isOpaque(): Boolean {
        // Lets the framework skip drawing what lies behind this view; drawBoard starts by filling
        // boardRect, which spans the whole view.
        return true
    }

    /**
     * Clears layoutReady first so a view without a game or size draws nothing instead of using
     * stale sizes. With squareSize 80: labels 20 px, check and last-move strokes 4 px, arrow
     * stroke 3.2 px.
     */
    private fun updateLayout() {
        layoutReady = false
        val w = width
        val h = height
        if (game != null && w > 0 && h > 0) {
            boardRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            squareSize = Math.min(w, h) / 8f
            coordOffset = squareSize * 0.25f
            coordInsets = RectF(
                    BOARD_INSET.left   * squareSize,
                    BOARD_INSET.top    * squareSize,
                    BOARD_INSET.right  * squareSize,
                    BOARD_INSET.bottom * squareSize)
            fileLabelPaint.textSize = coordOffset
            rankLabelPaint.textSize = coordOffset
            checkPaint.strokeWidth = squareSize / 20
            lastMovePaint.strokeWidth = squareSize / 20
            arrowPaint.strokeWidth = squareSize / 25
            layoutReady = true
            invalidate()
        }
    }

    // Selects or de-selects the given square.
    // If a piece has already been selected, then the player is attempting to move
    // the indicated piece to the given coordinates.
    private fun selectSquare(row: Int, col: Int) {
        val board = game!!.cells
        val selectedSquare = selectedSquare
        // Stays true when the tap should pick a new square: nothing was selected, or tryMove
        // refused the move.
        var reselect = true

        // Out-of-range coordinates, such as the -1s from clearSelection, only clear the selection.
        if (row in 0..7 && col in 0..7) {
            if (selectedSquare != null) {
                if (selectedSquare.row == row && selectedSquare.col == col) {
                    this.selectedSquare = null
                    reselect = false
                } else {
                    // Without a listener no move is tried, so the tap falls through to
                    // reselection.
                    if (boardListener != null && boardListener!!.tryMove(selectedSquare.row, selectedSquare.col, row, col)) {
                        this.selectedSquare = null
                        reselect = false
                    }
                }
            }
        } else {
            this.selectedSquare = null
            reselect = false
        }

        // The tapped square is selected only if it holds a piece of the side to move; an empty
        // square or an opponent piece clears the selection.
        if (reselect) {
            val piece = board.squares[row][col].toInt() and 3
            val target = if (piece == 0) false
            else {
                val color = game!!.sideToMove
                color == piece
            }
            this.selectedSquare = if (target) {
                Square(row, col)
            } else null
        }

        invalidate()
    }

    /**
     * Setting hints also drops any selection. Non-null hints fade in from alpha 0 to 255 over 400
     * ms through a view Animation whose transformation only updates hintAlpha (time 0.5 gives
     * 128); null removes them with a plain redraw.
     */
    fun showHints(squares: Collection<Square>?) {
        hintSquares = squares
        clearSelection()
        if (squares != null) {
            hintAlpha = 0
            object : Animation() {
                override fun willChangeBounds(): Boolean { return false }
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    hintAlpha = Math.round(255 * interpolatedTime)
                    invalidate()
                }
            }.also { animation ->
                animation.duration = 400
                startAnimation(animation)
            }
        } else {
            invalidate()
        }
    }

    /**
     * progress runs from 0 to 1 and is written by the animator in startMoveAnimation; move must be
     * set before drawing.
     */
    class AnimatedPiece {
        lateinit var move: Game.UndoEntry
        var progress = 0.0f
    }

    /**
     * tryMove returns true when the move from the selected square to the tapped one is accepted,
     * which clears the selection; onMoveAnimationEnd is called when startMoveAnimation finishes.
     */
    interface BoardListener {
        fun tryMove(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int): Boolean
        fun onMoveAnimationEnd()
    }
}
