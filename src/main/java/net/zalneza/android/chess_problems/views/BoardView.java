/*
 * Renders a chess position from a ChessGame as a square grid and turns taps into square selections
 * and move attempts. A tap goes through squareAt, which maps pixels to board coordinates, and then
 * into selectSquare. selectSquare either selects a piece of the side to move or asks the
 * BoardListener to play the move. Nothing is drawn until updateLayout has seen both a game and a
 * non-zero size. After that, onDraw layers the board, the last-move outline, the moving piece and
 * the arrows in that order. drawCoordinates reads the theme directly, so setTheme is needed before
 * coordinates are shown.
 */
package net.zalneza.android.chess_problems.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Collection;

import net.zalneza.android.chess_problems.MyApp;
import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.views.theme.Theme;
import net.zalneza.chesslib.chess.Arrow;
import net.zalneza.chesslib.chess.ChessBoard;
import net.zalneza.chesslib.chess.ChessGame;
import net.zalneza.chesslib.chess.Move;
import net.zalneza.chesslib.chess.PieceFont;
import net.zalneza.chesslib.chess.Square;

public class BoardView extends View implements ValueAnimator.AnimatorUpdateListener {
	private static final String TAG = BoardView.class.getSimpleName();

	/**
	 * Label margins as fractions of one square, scaled in updateLayout; with squareSize 135 the
	 * left, right and bottom insets become 2.7 px and the top stays zero.
	 */
	private static final RectF squareInsets = new RectF(0.02f, 0, 0.02f, 0.02f);
	
	/**
	 * Opacity, 0 to 255, of the legal-move fill; HighlightFadeAnimation drives it so newly set
	 * legal moves fade in.
	 */
	private int highlightAlpha;

	private ChessGame game;
	private Theme theme;

	private boolean flipped;
	private boolean interactive;
	private boolean canFlip;
	private boolean layoutReady;
	private boolean showCoords;
	private boolean showLegalMoves;
	private boolean highlightLastMove;
	private boolean highlightCheck;

	private RectF boardRect;
	private RectF labelInsets;

	private float squareSize;
	private float labelSize;

	private BoardListener boardListener;
	
	private Paint backgroundPaint;
	private Paint darkSquarePaint;
	private Paint legalMovePaint;
	private Paint highlightPaint;
	private Paint selectedPaint;
	private Paint checkPaint;
	private Paint lastMovePaint;

	private Paint coordDarkPaint;
	private Paint coordLightPaint;
	private Paint fileLabelPaint;
	private Paint rankLabelPaint;
	private Paint vectorPaint;

	/**
	 * Board coordinates of the picked piece, compared against the unflipped loop indices in
	 * drawBoard; null when nothing is selected.
	 */
	private Square selectedSquare;
	private Collection<Square> legalMoves;
	private Collection<Arrow> vectors;
	/**
	 * Set by animateLastMove and kept after the animation ends; once its progress reaches 0.999,
	 * both drawBoard and drawAnimatedPiece treat it as finished.
	 */
	private AnimatedPiece animatedPiece;
	
	/**
	 * Relays the end of the animateLastMove animation to the listener; cancel and repeat are
	 * ignored.
	 */
	private Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationCancel(Animator animation) {}
		@Override public void onAnimationEnd(Animator animation) {
			boardListener.onAnimationComplete();
		}
	};

	/**
	 * Target of the ObjectAnimator in animateLastMove, which finds the "progress" property through
	 * getProgress and setProgress by name, so renaming them breaks the animation; progress runs
	 * from 0 at the origin square to 1 at the destination.
	 */
	private static final class AnimatedPiece {
		public ChessGame.MoveRecord move;
		public float progress;
		
		public float getProgress() {
			return progress;
		}
		
		public void setProgress(float progress) {
			this.progress = progress;
		}
	}

	/**
	 * Used only as a frame clock: the constructor resets highlightAlpha to 0, and each frame maps
	 * interpolated time to alpha and redraws, so 0.5 gives Math.round(127.5) = 128.
	 */
	private final class HighlightFadeAnimation extends Animation {
		public HighlightFadeAnimation() {
			highlightAlpha = 0;
		}

		@Override
		public boolean willChangeBounds() { return false; }

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			highlightAlpha = Math.round(255f * interpolatedTime);
			invalidate();
		}
	}
	
	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public BoardView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Declared opaque because drawBoard first paints boardRect, which spans the whole view, with
	 * the background colour.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}

	/**
	 * Floors the pixel position by squareSize to get a screen column and row, rejects cells the
	 * board calls invalid, then mirrors both when flipped; with squareSize 100, a touch at (250,
	 * 30) gives (2, 0), or (5, 7) when flipped. Returns null until layout is ready.
	 */
	private Square squareAt(float x, float y) {
		if (!layoutReady)
			return null;

		final int fileInt = (int) Math.floor(x / squareSize);
		final int rankInt = (int) Math.floor(y / squareSize);
		
		if (!game.getBoard().isValidSquare(fileInt, rankInt))
			return null;

		return new Square(
				isFlipped() ? 7 - fileInt : fileInt,
				isFlipped() ? 7 - rankInt : rankInt);
	}

	/**
	 * Builds paints that share settings by copying two templates; colours come later from setTheme
	 * and sizes from updateLayout. coordDarkPaint and coordLightPaint carry the piece typeface and
	 * draw the two layers of each piece glyph.
	 */
	private void init(Context context, AttributeSet attrs) {
		// skip initialization in the layout editor
		if (isInEditMode())
			return;

		// Makes sure the view's onDraw is called.
		setWillNotDraw(false);

		final Resources res = getResources();
		interactive = true;

		final Paint genericFill = new Paint();
		genericFill.setAntiAlias(false);
		genericFill.setStyle(Paint.Style.FILL);

		final Paint genericStroke = new Paint();
		genericStroke.setAntiAlias(false);
		genericStroke.setStyle(Paint.Style.STROKE);

		backgroundPaint = new Paint(genericFill);
		darkSquarePaint = new Paint(genericFill);
		legalMovePaint = new Paint(genericFill);
		selectedPaint = new Paint(genericFill);
		checkPaint = new Paint(genericFill);

		lastMovePaint = new Paint(genericStroke);
		highlightPaint = new Paint(genericStroke);

		coordDarkPaint = new Paint();
		coordDarkPaint.setAntiAlias(true);
		coordDarkPaint.setTextAlign(Paint.Align.CENTER);
		coordDarkPaint.setTypeface(MyApp.getInstance().getPieceTypeface());
		coordDarkPaint.setColor(Color.BLACK);

		coordLightPaint = new Paint(coordDarkPaint);
		coordLightPaint.setColor(Color.WHITE);

		vectorPaint = new Paint();
		vectorPaint.setAntiAlias(true);
		vectorPaint.setColor(res.getColor(R.color.board_vector));

		fileLabelPaint = new Paint();
		fileLabelPaint.setAntiAlias(true);
		fileLabelPaint.setTypeface(MyApp.getInstance().getCoordinateTypeface());
		fileLabelPaint.setTextAlign(Paint.Align.LEFT);

		rankLabelPaint = new Paint(fileLabelPaint);
		rankLabelPaint.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * Slides the last move's piece from its origin to its destination and fades out any captured
	 * piece. It stops at the same 0.999 threshold that drawBoard uses, so from then on the board
	 * draws the piece itself.
	 */
	private void drawAnimatedPiece(Canvas canvas) {
		if (animatedPiece == null)
			return;

		if (animatedPiece.progress >= 0.999f)
			return;

		ChessGame.MoveRecord mv = animatedPiece.move;
		
		// Pieces are drawn with their text baseline on the square's bottom edge and centred across
		// it; for a move from (4, 6) to (4, 4) with squareSize 100, progress 0.5 puts the piece at
		// (450, 600).
		final float sq = squareSize;
		final float x1 = ((isFlipped() ? 7 - mv.fromX : mv.fromX) * sq) + squareSize / 2f;
		final float y1 = ((isFlipped() ? 7 - mv.fromY : mv.fromY) * sq) + sq;
		final float x2 = ((isFlipped() ? 7 - mv.toX : mv.toX) * sq) + squareSize / 2f;
		final float y2 = ((isFlipped() ? 7 - mv.toY : mv.toY) * sq) + sq;
		final float xm = x1 + ((x2 - x1) * animatedPiece.progress);
		final float ym = y1 + ((y2 - y1) * animatedPiece.progress);

		drawSquareLabelWithAlpha(canvas, xm, ym, mv.pieceType, mv.pieceColor);
		
		if (mv.capturedColor != 0) {
			float ex = x2;
			float ey = y2;
			
			// the captured piece may stand on another square than the destination
			if (mv.enPassant) {
				ex = ((isFlipped() ? 7 - mv.capturedX : mv.capturedX) * sq) + squareSize / 2f;
				ey = ((isFlipped() ? 7 - mv.capturedY : mv.capturedY) * sq) + sq;
			}

			// The captured piece fades as the mover arrives, so at progress 0.25 its alpha is 255
			// - 64 = 191; it is drawn after the mover and so sits on top.
			final int enemyAlpha = (255 - Math.round(animatedPiece.progress * 255f));
			drawSquareLabel(canvas, ex, ey, mv.capturedType, mv.capturedColor, enemyAlpha);
		}
	}
	
	/**
	 * Draws at full opacity, 255, despite the name.
	 */
	private void drawSquareLabelWithAlpha(Canvas canvas, float x, float y, int type, int color) {
		drawSquareLabel(canvas, x, y, type, color, 255);
	}
	
	/**
	 * Each piece is two glyphs drawn at the same point, the first in black and the second in
	 * white. Alpha is set on the shared paints on every call, so an earlier fade doesn't linger. A
	 * null glyph string draws nothing.
	 */
	private void drawSquareLabel(Canvas canvas, float x, float y, int type, int color, int alpha) {
		final String label = PieceFont.getGlyphs(type, color);
		
		if (label != null) {
			coordDarkPaint.setAlpha(alpha);
			coordLightPaint.setAlpha(alpha);
			
			canvas.drawText("" + label.charAt(0), x, y, coordDarkPaint);
			canvas.drawText("" + label.charAt(1), x, y, coordLightPaint);
		}
	}

	/**
	 * Files are drawn on the bottom screen row, left-aligned, and ranks on the right screen
	 * column, right-aligned. Unflipped, i = 0 gives 'a' and j = 0 gives '8'; while isFlipped(),
	 * they give 'h' and '1'.
	 */
	private void drawCoordinates(Canvas canvas, int i, int j, int color) {
		// Only the bottom row carries file letters and only the right column carries rank digits;
		// the corner cell (7, 7) gets both.
		if (i == 7 || j == 7) {
			if (j == 7) {
				fileLabelPaint.setColor(color);
				final char fileChar = (char) (isFlipped() ? 'a' + (7 - i) : 'a' + i);

				canvas.drawText(Character.toString(fileChar),
						i * squareSize + labelInsets.left,
						squareSize * 8f - labelInsets.bottom,
						fileLabelPaint);
			}

			if (i == 7) {
				rankLabelPaint.setColor(color);
				final char rankChar = (char) (isFlipped() ? '1' + j : '8' - j);

				// Rank digits sit at the top of the square, with the baseline one label height
				// plus the top inset below the row's top edge.
				canvas.drawText(Character.toString(rankChar),
						squareSize * 8f - labelInsets.right,
						j * squareSize + labelInsets.top + labelSize,
						rankLabelPaint);
			}
		}
	}

	/**
	 * Stroke paints are inset by half of highlightPaint's stroke width, which updateLayout also
	 * gives lastMovePaint, so the outline stays inside its square; with squareSize 100 and width
	 * 5, the rectangle spans 2.5 to 97.5.
	 */
	private void fillSquare(Canvas canvas, int i, int j, Paint paint) {
		final float squareInc = paint.getStyle() == Paint.Style.STROKE ? 
				highlightPaint.getStrokeWidth() / 2f : 0;
				
		canvas.drawRect(i * squareSize + squareInc,
				j * squareSize + squareInc,
				(i + 1) * squareSize - squareInc,
				(j + 1) * squareSize - squareInc,
				paint);
	}

	/**
	 * Loop indices i, j are board coordinates, used to read pieces, legal targets and the
	 * selection; x, y are the screen cells they are drawn in after flipping.
	 */
	private void drawBoard(Canvas canvas) {
		canvas.drawRect(boardRect, backgroundPaint);

		final ChessBoard currentBoard = game.getBoard();
		final boolean flipped = isFlipped();
		// Filled from getLegalTargets, indexed [file][rank] in board coordinates, only while a
		// square is selected and showLegalMoves is on.
		boolean[][] legalMoveTable = null;
		
		// look up the legal moves of the selected square
		if (showLegalMoves && selectedSquare != null)
			legalMoveTable = game.getLegalTargets(selectedSquare.x, selectedSquare.y);

		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 8; ++j) {
				final int x = flipped ? 7 - i : i;
				final int y = flipped ? 7 - j : j;
				
				int pieceType = currentBoard.getPieceType(i, j);
				int pieceColor = currentBoard.getPieceColor(i, j);

				// skip the moving piece, it's being animated elsewhere
				if (animatedPiece != null && animatedPiece.progress < 0.999f &&
					animatedPiece.move.toX == i && animatedPiece.move.toY == j)
						pieceColor = pieceType = 0;

				// draw square HUD info
				boolean isLegalMove = false;
				// The fill is chosen by priority: selection first, then a square in legalMoves
				// using checkPaint, then plain dark squares; light squares keep the background.
				Paint pieceColors = null;
				
				// Linear search, so each frame costs 64 times the size of legalMoves.
				if (legalMoves != null) {
					for (Square sq : legalMoves) {
						if (sq.x == i && sq.y == j) {
							isLegalMove = true;
							break;
						}
					}
				}

				// A square is dark when x + y is odd, so the top-left (0, 0) is light; flipping
				// maps x + y to 14 - (x + y), which keeps the parity.
				final boolean darkSquare = ((y + 1 + x) % 2 == 0);
				
				if (selectedSquare != null && selectedSquare.x == i && selectedSquare.y == j)
					pieceColors = selectedPaint;
				else if (isLegalMove)
					pieceColors = checkPaint;
				else if (darkSquare)
					pieceColors = darkSquarePaint;

				if (pieceColors != null) {
					// Squares in legalMoves fade with highlightAlpha, a selected one included;
					// every other fill is reset to 255 because the paints are shared across calls.
					pieceColors.setAlpha(isLegalMove ? highlightAlpha : 255);
					fillSquare(canvas, x, y, pieceColors);
				}
				
				// The legal-target tint is drawn over whatever fill the square received.
				if (showLegalMoves && legalMoveTable != null && 
					legalMoveTable[i][j])
						fillSquare(canvas, x, y, legalMovePaint);

				// draw king check highlight
				if (highlightCheck && pieceType == 1 &&
					pieceColor == game.getSideToMove() && game.isCheck())
						fillSquare(canvas, x, y, lastMovePaint);

				// show coordinates
				if (showCoords)
					drawCoordinates(canvas, x, y, darkSquare ? theme.lightColor : theme.darkColor);

				// draw piece
				if (pieceColor != 0) {
					// Centred across the square with the baseline on its bottom edge; updateLayout
					// sets the text size to one full square.
					drawSquareLabelWithAlpha(canvas, (x * squareSize) + squareSize / 2, (y * squareSize) + squareSize, pieceType, pieceColor);
				}
			}
		}
	}

	/**
	 * Needs both a game and a positive size. It runs from setDisplayedGame and onSizeChanged and
	 * succeeds on whichever comes last; until then layoutReady stays false and onDraw and squareAt
	 * do nothing. For a 1080 by 1600 view, squareSize is 135, labels 33.75, outline strokes 6.75
	 * and arrow strokes 5.4.
	 */
	private void updateLayout() {
		layoutReady = false;

		final int width = getWidth();
		final int height = getHeight();

		if (game != null && width > 0 && height > 0) {
			// The background covers the whole view even when it isn't square, while the grid fills
			// the top-left square region.
			boardRect = new RectF(0, 0, width, height);

			squareSize = Math.min(width, height) / 8.0f;
			labelSize = squareSize * 0.25f;

			labelInsets = new RectF(
					squareSize * squareInsets.left,
					squareSize * squareInsets.top,
					squareSize * squareInsets.right,
					squareSize * squareInsets.bottom);

			coordDarkPaint.setTextSize(squareSize);
			coordLightPaint.setTextSize(squareSize);

			fileLabelPaint.setTextSize(labelSize);
			rankLabelPaint.setTextSize(labelSize);

			final float lineWidth = squareSize / 20.0f;
			lastMovePaint.setStrokeWidth(lineWidth);
			highlightPaint.setStrokeWidth(lineWidth);

			vectorPaint.setStrokeWidth(squareSize / 25f);
			layoutReady = true;

			invalidate();
		}
	}
	
	/**
	 * Outlines the destination of the last move on top of the board; a negative destination file
	 * skips it.
	 */
	private void drawHighlight(Canvas canvas) {
		final Move lastMove = game.getLastMove();
		
		if (highlightLastMove && lastMove.toX >= 0) {
			fillSquare(canvas,
					isFlipped() ? (7 - lastMove.toX) : lastMove.toX,
					isFlipped() ? (7 - lastMove.toY) : lastMove.toY,
					highlightPaint);
		}
	}
	
	/**
	 * Relies on (-1, -1) failing isValidSquare, which makes selectSquare clear the selection
	 * without prompting a move.
	 */
	private void clearSelection() {
		selectSquare(-1, -1);
	}

	/**
	 * Each arrow is built as a polygon lying along the positive x axis from the origin. It is then
	 * rotated toward the end square's centre and moved to the start square's centre. dist extends
	 * the arrow one head length beyond the end centre.
	 */
	private void drawVectors(Canvas canvas) {
		if (vectors == null)
			return;
		
		final float squareHalf = (float) (squareSize / 2.0);
		final float headLength = (float) (squareSize / 8.0);
		final float headBreadth = headLength;
		// Slant of the arrowhead; its sine, cosine and tangent place the head's back corners and
		// the notches where the head meets the shaft.
		final double angle = 0.6108652381980153;
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		final double tan = Math.tan(angle);

		for (Arrow vector : vectors) {
			final float sx = (isFlipped() ? (7 - vector.fromX) : (int) vector.fromX) * squareSize + (squareSize / 2);
			final float sy = (isFlipped() ? (7 - vector.fromY) : (int) vector.fromY) * squareSize + (squareSize / 2);
			final float ex = (isFlipped() ? (7 - vector.toX) : (int) vector.toX) * squareSize + (squareSize / 2);
			final float ey = (isFlipped() ? (7 - vector.toY) : (int) vector.toY) * squareSize + (squareSize / 2);
			final float dist = (float) (Math.hypot(ex - sx, ey - sy) + headLength);

			final float ax = (float) (dist - squareHalf * cos);
			final float ay = (float) (0f - squareHalf * sin);
			final float ex1 = (float) (ax - headLength * sin);
			final float ey1 = (float) (ay + headLength * cos);
			final float ix = (float) ((-headBreadth / 2f - ey1) / tan + ex1);
			final float iy = -headBreadth / 2f;
			// The shaft's half-width at its tail is a quarter of headBreadth.
			final float ity = iy / 2f;

			final Path path = new Path();
			// The outline runs from the tip through one back corner, notch and tail edge, then
			// mirrors them across the x axis.
			path.moveTo(dist, 0f);
			path.lineTo(ax, ay);
			path.lineTo(ix, iy);
			path.lineTo(0f, ity);
			path.lineTo(0f, -ity);
			path.lineTo(ix, -iy);
			path.lineTo(ax, -ay);
			path.close();

			final Matrix matrix = new Matrix();
			final double angle2 = Math.atan2(ey - sy, ex - sx);

			// Rotation comes first so it turns the arrow about its tail at the origin; atan2 gives
			// radians, which are converted to degrees for postRotate.
			matrix.postRotate((float) (180.0 * angle2 / Math.PI));
			matrix.postTranslate(sx, sy);
			path.transform(matrix);

			canvas.drawPath(path, vectorPaint);
		}
	}

	/**
	 * Flipping takes effect only when both setCanFlipBoard(true) and setFlipped(true) were called.
	 */
	private boolean isFlipped() {
		return (canFlip && flipped);
	}

	// public methods

	public void selectSquare(int file, int rank) {
		// Handles a tap on board coordinates. An invalid square clears the selection, and tapping
		// the selected square deselects it. Tapping another square while one is selected asks the
		// listener to play the move, which clears the selection if it returns true. Otherwise,
		// including after a rejected move or with no prior selection, the tapped square becomes
		// selected if it holds a piece of the side to move; if not, the selection is cleared.
		boolean promptMove = true;
		
		if (!game.getBoard().isValidSquare(file, rank)) {
			selectedSquare = null;
			promptMove = false;
			
		} else {
			// delegate move prompt to the listener
			if (selectedSquare != null) {
				if (selectedSquare.x == file && selectedSquare.y == rank) {
					selectedSquare = null;
					promptMove = false;
					
				} else if (boardListener != null) {
					if (boardListener.onMoveAttempt(selectedSquare.x, selectedSquare.y, file, rank)) {
						selectedSquare = null;
						promptMove = false;
					}
				}
			}
		}

		// if no move selection available, select a piece
		if (promptMove) {
			final boolean isEmptySquare = game.getBoard().isEmpty(file, rank);
			final boolean isOwnPiece = game.getSideToMove() == game.getBoard().getPieceColor(file, rank);
			selectedSquare = (isEmptySquare || !isOwnPiece ? null : new Square(file, rank));
		}

		invalidate();
	}

	public void setLegalMoves(Collection<Square> moves) {
		legalMoves = moves;
		// Clearing the selection also drops the legal-target tint tied to it.
		clearSelection();
		
		if (legalMoves != null) {
			// start the highlight fade-in
			HighlightFadeAnimation fadeAni = new HighlightFadeAnimation();
			// Fades the new highlight in over 400 ms; for null, a plain redraw removes the old
			// one.
			fadeAni.setDuration(400);
			startAnimation(fadeAni);
			
		} else {
			invalidate();
		}
	}

	public void setTouchEnabled(boolean enabled) {
		interactive = enabled;
	}

	public boolean hasLegalMoves() {
		return legalMoves != null && legalMoves.size() > 0;
	}

	/**
	 * Animates the game's most recent move over 400 ms; each frame calls onAnimationUpdate, which
	 * redraws, and the end notifies the listener through animationListener. The game is expected
	 * to show the move already, since drawBoard hides the piece on its destination meanwhile.
	 */
	public void animateLastMove() {
		final ChessGame.MoveRecord lastMove = game.getLastMoveRecord();
		animatedPiece = new AnimatedPiece();
		animatedPiece.move = lastMove;

		ObjectAnimator animation = ObjectAnimator.ofFloat(animatedPiece, "progress", 0f, 1f);
	    animation.setDuration(400);
	    animation.addUpdateListener(this);
	    animation.addListener(animationListener);
		animation.start();
	}

	public void setFlipped(boolean flip) {
		flipped = flip;
		invalidate();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Later layers are drawn over earlier ones: board, last-move outline, moving piece, then
		// arrows.
		super.onDraw(canvas);

		if (layoutReady) {
			drawBoard(canvas);
			drawHighlight(canvas);
			drawAnimatedPiece(canvas);
			drawVectors(canvas);
		}
	}

	/**
	 * AT_MOST on either axis gives a square of the smaller size, so 1080 by 1600 gives 1080 by
	 * 1080; against UNSPECIFIED, which bounds nothing, the other side alone gives it. EXACTLY
	 * against UNSPECIFIED copies the exact side. Other cases may be non-square; squareSize then
	 * uses the shorter side.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
			final int size = heightMode == MeasureSpec.UNSPECIFIED ? widthSize
					: widthMode == MeasureSpec.UNSPECIFIED ? heightSize : Math.min(widthSize, heightSize);
			setMeasuredDimension(size, size);
			
		} else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
			setMeasuredDimension(widthSize, widthSize);
			
		} else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.EXACTLY) {
			setMeasuredDimension(heightSize, heightSize);
			
		} else {
			setMeasuredDimension(widthSize, heightSize);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes square size, text sizes and stroke widths for the new dimensions.
		updateLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch disabled, the view falls back to default View handling.
		if (!interactive)
			return super.onTouchEvent(event);

		switch (event.getAction()) {
		// Only the press selects a square; it returns true even off the board, so the view keeps
		// receiving the gesture.
		case MotionEvent.ACTION_DOWN:
			Square move = squareAt(event.getX(), event.getY());
			if (move != null)
				selectSquare(move.x, move.y);

			return true;

		default:
			return super.onTouchEvent(event);
		}
	}

	public void setBoardListener(BoardListener listener) {
		boardListener = listener;
	}

	/**
	 * Sets whether flipping is allowed; despite the parameter name, it doesn't flip the board.
	 */
	public void setCanFlipBoard(boolean flipped) {
		canFlip = flipped;
	}

	public void setDisplayedGame(ChessGame game) {
		this.game = game;
		updateLayout();
	}

	public void setDisplayedVectors(Collection<Arrow> vectors) {
		this.vectors = vectors;
		
		invalidate();
	}

	/**
	 * Like the other display switches below, this doesn't call invalidate, so it takes effect on
	 * the next redraw.
	 */
	public void setHighlightCheck(boolean show) {
		highlightCheck = show;
	}

	public void setHighlightLastMove(boolean show) {
		highlightLastMove = show;
	}

	public void setShowCoords(boolean show) {
		showCoords = show;
	}

	public void setShowLegalMoves(boolean show) {
		showLegalMoves = show;
	}

	/**
	 * Colours cross the paint names: lastMovePaint takes the check colour and outlines a checked
	 * king, checkPaint takes the target colour and fills legalMoves squares, and highlightPaint
	 * takes the last-move colour.
	 */
	public void setTheme(Theme theme) {
		this.theme = theme;

		backgroundPaint.setColor(theme.lightColor);
		darkSquarePaint.setColor(theme.darkColor);
		legalMovePaint.setColor(theme.legalMoveColor);
		selectedPaint.setColor(theme.selectionColor);
		lastMovePaint.setColor(theme.checkColor);
		checkPaint.setColor(theme.targetColor);
		highlightPaint.setColor(theme.lastMoveColor);

		invalidate();
	}

	/**
	 * onMoveAttempt receives board coordinates and returns true to accept the move, which clears
	 * the selection; onAnimationComplete follows the end of animateLastMove.
	 */
	public interface BoardListener {
		public boolean onMoveAttempt(int fromFile, int fromRank, int toFile, int toRank);
		public void onAnimationComplete();
	}
}
