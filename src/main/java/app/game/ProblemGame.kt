/*
 * Runs one chess problem from its stored move tree. Building the game scores the tree, then walks
 * the best line to find the mate count, and leaves the board back at the start. During play,
 * tryMove or promote applies the user's move and checks it against the tree, and playReply answers
 * with the stored reply of lowest score. The game ends when a line runs out or a move leaves the
 * tree, and listeners hear every ending. undo and restart step back and reopen play.
 */
package app.game

import app.ads.Problem
import app.chess.Game
import app.chess.MoveNode

/**
 * One problem being solved: the position with its stored solution tree (as PositionReader reads
 * it), the colour the user plays, the goal and the result so far.
 *
 * Every node of the stored tree gets a score when the game is built: 100 when its line ends in a
 * solution, 0 when it ends in a failure. A user's move that PositionReader marked with NAG 148 is
 * a tempting wrong try, so every line under it fails. Moves the user plays that are not in the tree
 * keep MoveNode's "no score" (-1).
 */
class ProblemGame(
    private val id: Int,
    private val packId: Int,
    private val number: Int,
    private val elo: Int,
    private val board: Game
) : Problem {

    /**
     * Called with 0 or 100 each time the game ends; after undo or restart, the same game can end
     * and call it again.
     */
    interface Listener {
        fun recordResult(result: Int)
    }

    /** mateIn is 0 when the main line does not end in mate. */
    class Goal(@JvmField val mateIn: Int)

    companion object {
        const val STATUS_PLAYING = -2
        const val RESULT_WRONG = 0
        const val RESULT_SOLVED = 100

        private const val NAG_BAD = 148
    }

    private val listeners = ArrayList<Listener>()

    /** The side to move in the stored position is the side the user plays. */
    private val playerColor = board.getSideToMove()
    private var status = STATUS_PLAYING
    private val goal: Goal

    /**
     * Runs after playerColor is set, since initializers run in declaration order and scoreLine
     * reads it; countMateMoves must come second because it follows the scores.
     */
    init {
        scoreLine(board.getRootNode(), false)
        goal = Goal(countMateMoves())
    }

    private fun scoreLine(node: MoveNode, failed: Boolean) {
        // E.g. user move A leads to a leaf, and user move B carries NAG 148 with two replies: A
        // scores 100, both leaves under B score 0, B scores 0 and the root scores 100.
        val bad = failed || (node.color == playerColor && node.nag.toInt() == NAG_BAD)
        if (node.children.isEmpty()) {
            node.setScore(if (bad) RESULT_WRONG else RESULT_SOLVED)
        } else {
            for (child in node.children) {
                scoreLine(child, bad)
            }
        }
    }

    /** Plays the first solving line to its end: the number of the user's moves when it ends in mate. */
    private fun countMateMoves(): Int {
        var plies = 0
        while (board.getCurrentNode().children.isNotEmpty()) {
            // maxByOrNull takes the first of equal scores, so the walk traces the first solving
            // line; it is never null, because the loop only runs on a node with children.
            board.applyNode(board.getCurrentNode().children.maxByOrNull { it.score }!!, false)
            plies++
        }
        val mate = plies > 0 && isMate()
        board.moveForward(-plies)
        // E.g. three plies ending in mate (user, opponent, user) give 2, one ply gives 1, and a
        // line that does not end in mate gives 0.
        return if (mate) (plies + 1) / 2 else 0
    }

    /** The side to move is in check and none of its pieces has a legal move. */
    private fun isMate(): Boolean {
        // Not being in check rules out mate, so a stalemate returns false.
        if (!board.isInCheck()) {
            return false
        }
        val squares = board.getCells().getSquares()
        for (x in 0..7) {
            for (y in 0..7) {
                // A square whose low two bits equal the side to move holds one of its pieces; any
                // true cell in its target grid is a legal move and rules out mate.
                if (squares[x][y].toInt() and 3 == board.getSideToMove() &&
                    board.getLegalTargets(x, y).any { column -> column.any { it } }) {
                    return false
                }
            }
        }
        return true
    }

    override fun getId(): Int = id

    /** Id of the pack the problem belongs to. */
    fun getPackId(): Int = packId

    /** 0-based index of the problem in its pack. */
    fun getNumber(): Int = number

    fun getElo(): Int = elo

    fun getBoard(): Game = board

    fun getGoal(): Goal = goal

    fun getPlayerColor(): Int = playerColor

    /** -2 while playing, 0 wrong, 100 solved; the game screen sets -1 on a problem left unfinished. */
    fun getStatus(): Int = status

    fun setStatus(status: Int) {
        this.status = status
    }

    fun isOngoing(): Boolean = status == STATUS_PLAYING

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The stored moves from the current position, each with its score (100 leads to a solution). */
    fun getNextMoves(): List<MoveNode> = board.getCurrentNode().children

    /**
     * Plays the user's move if it is legal. False when it is refused, or when a promotion waits
     * for the piece (promote then completes it); a promotion answered at once counts as played.
     */
    fun tryMove(fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        // Moves are refused after the game ends and while the opponent is to move, so playReply
        // must follow each user move before the next one.
        if (!isOngoing() || board.getSideToMove() != playerColor) {
            return false
        }
        return when (board.playMove(fromX, fromY, toX, toY, true, 0)) {
            0 -> {
                checkUserMove()
                true
            }
            2 -> board.promotionFrom == null
            else -> false
        }
    }

    /** Completes a pending promotion with the given piece code. */
    fun promote(piece: Int): Boolean {
        if (!board.applyPendingMove(piece)) {
            return false
        }
        checkUserMove()
        return true
    }

    /**
     * The piece is asked for only where a stored answer is a promotion; elsewhere a promotion is
     * no solution anyway, and the queen is taken.
     */
    fun canUnderpromote(): Boolean = board.getCurrentNode().children.any { it.promotion > 0 }

    private fun checkUserMove() {
        val node = board.getCurrentNode()
        if (node.score < 0) {
            // Not in the stored solution: only a mate still solves it.
            finish(if (isMate()) RESULT_SOLVED else RESULT_WRONG)
        } else if (node.children.isEmpty()) {
            // A move in the tree that ends its line finishes with that line's score, 100 or 0;
            // otherwise play goes on and playReply answers.
            finish(node.score)
        }
    }

    /**
     * Plays the opponent's stored answer: the one with the lowest score, which is the refutation
     * after a wrong try. False when there is nothing to answer.
     */
    fun playReply(): Boolean {
        val node = board.getCurrentNode()
        if (!isOngoing() || board.getSideToMove() == playerColor || node.children.isEmpty()) {
            return false
        }
        // The first of equal scores wins: e.g. replies scored 100 and 0 give the 0 one, and after
        // a NAG 148 try every reply scores 0, so the first stored one is played.
        board.applyNode(node.children.minByOrNull { it.score }!!, false)
        val reply = board.getCurrentNode()
        if (reply.children.isEmpty()) {
            finish(reply.score)
        }
        return true
    }

    private fun finish(result: Int) {
        status = result
        // Iterates over a copy, so a listener may add or remove listeners during recordResult
        // without a ConcurrentModificationException.
        for (listener in ArrayList(listeners)) {
            listener.recordResult(result)
        }
    }

    fun canUndo(): Boolean = board.getCurrentNode().parent != null

    /** Takes back the user's last move, and the answer to it, so the user is to move again. */
    fun undo() {
        if (!canUndo()) {
            return
        }
        takeBack()
        // After a reply, two plies go back; right after the user's own move, only one.
        if (canUndo() && board.getSideToMove() != playerColor) {
            takeBack()
        }
        // Reopens play even when the move taken back had ended the game.
        status = STATUS_PLAYING
    }

    fun restart() {
        while (canUndo()) {
            takeBack()
        }
        status = STATUS_PLAYING
    }

    /** A move that is not in the stored tree is cut from it, so the tree keeps only the solution. */
    private fun takeBack() {
        board.undoMove(board.getCurrentNode().score < 0)
    }
}
