/*
 * Checks ProblemGame's solving rules on small problems that the Problem helper writes in
 * PositionReader's bit format. tryMove takes the user's move and playReply answers from the
 * solution tree. A refuted try or a move outside the tree ends the problem as RESULT_WRONG, and
 * reaching the end of a line solves it. Results reach the recorder as 100 or 0. undo and restart
 * must bring back the start position with its full tree.
 */
package app.game

import app.chess.Game
import app.chess.notation.PositionReader
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The solving rules on problems written in PositionReader's bit format. */
class ProblemGameTest {

    /** Writes PositionReader's format: squares are "a8"-style names, pieces "wK", "bP"... */
    private class Problem(whiteToMove: Boolean, vararg pieces: Pair<String, String>) {
        /**
         * Bits are kept one Boolean each, and packed into bytes only in game().
         */
        private val bits = ArrayList<Boolean>()

        init {
            val placed = pieces.associate { sq(it.first) to it.second }
            // The order is: occupancy for all 64 squares, the side bit, then one piece record per
            // occupied square in index order.
            for (i in 0..63) bits.add(placed.containsKey(i))
            bits.add(whiteToMove)
            for (i in 0..63) {
                val p = placed[i] ?: continue
                // The type is the piece's place in "PBNRQK" plus one, in 3 bits, so P is 1 and K
                // is 6. A 1 for white follows.
                put("PBNRQK".indexOf(p[1]) + 1, 3)
                bits.add(p[0] == 'w')
            }
        }

        /**
         * a8 is 0, a1 is 7 and h8 is 56, the same indexing as ChessCoreTest's Bits.
         */
        private fun sq(name: String) = (name[0] - 'a') * 8 + ('8' - name[1])

        private fun put(value: Int, n: Int) {
            // Bits are written high bit first.
            for (i in n - 1 downTo 0) bits.add(value shr i and 1 == 1)
        }

        /**
         * A bad try sets the NAG flag with a 0 after it, the form Bits.move writes for any NAG but
         * 147.
         */
        fun move(from: String, to: String, badTry: Boolean = false): Problem {
            bits.add(false)
            put(sq(from), 7)
            put(sq(to), 7)
            bits.add(badTry)
            if (badTry) bits.add(false)
            return this
        }

        fun line(): Problem { bits.add(true); bits.add(false); return this }

        fun end(): Problem { bits.add(true); bits.add(true); return this }

        fun game(): ProblemGame {
            // Sizes round up to whole bytes. Bit i goes to byte i / 8 at position i % 8, lowest
            // first, and the unused high bits stay 0, which the reader takes as the end.
            val bytes = ByteArray((bits.size + 7) / 8)
            bits.forEachIndexed { i, b -> if (b) bytes[i / 8] = (bytes[i / 8].toInt() or (1 shl (i % 8))).toByte() }
            return ProblemGame(7, 3, 0, 1500, PositionReader.read(ByteArrayInputStream(bytes)))
        }
    }

    /**
     * These hold recordResult values in order, one per finished problem.
     */
    private val results = ArrayList<Int>()
    private val recorder = object : ProblemGame.Listener {
        override fun recordResult(result: Int) { results.add(result) }
    }

    /** Mate in 2: 1.Kg6 Kg8 2.Ra8#, with the try 1.Ra8+? Kh7 written first. */
    private fun mateInTwo() = Problem(true, "f6" to "wK", "a1" to "wR", "h8" to "bK")
        .line().move("a1", "a8", badTry = true).move("h8", "h7").end()
        .move("f6", "g6").move("h8", "g8").move("a1", "a8").game().also { it.addListener(recorder) }

    /**
     * Squares are [file][row], as in Game, so (6, 0) is g8.
     */
    private fun at(game: ProblemGame, x: Int, y: Int) = game.getBoard().getCells().getSquares()[x][y].toInt()

    @Test
    fun rightMovesGetTheReplyAndSolve() {
        val game = mateInTwo()
        assertEquals(2, game.getGoal().mateIn)
        assertEquals(1, game.getPlayerColor())

        // f6-g6 is (5, 2) to (6, 2).
        assertTrue(game.tryMove(5, 2, 6, 2))
        assertTrue(game.isOngoing())
        // The black king cannot be moved before playReply.
        assertFalse("the user can't move for the opponent", game.tryMove(7, 0, 6, 0))
        assertTrue(game.playReply())
        // Kotlin's infix shl and or apply left to right, so this is (1 shl 2) or 2 = 6, a black
        // king.
        assertEquals(1 shl 2 or 2, at(game, 6, 0))
        assertTrue(game.tryMove(0, 7, 0, 0))

        // After Ra8# the status is solved and 100 is recorded once. playReply returns false
        // because the line has ended.
        assertEquals(ProblemGame.RESULT_SOLVED, game.getStatus())
        assertEquals(listOf(100), results)
        assertFalse(game.playReply())
    }

    @Test
    fun wrongTryIsRefutedThenWrong() {
        val game = mateInTwo()
        // The try is in the tree, so play goes on until the reply Kh7 at (7, 1). Only then does
        // the problem become wrong and record 0.
        assertTrue(game.tryMove(0, 7, 0, 0))
        assertTrue(game.isOngoing())
        assertTrue(game.playReply())
        assertEquals(1 shl 2 or 2, at(game, 7, 1))
        assertEquals(ProblemGame.RESULT_WRONG, game.getStatus())
        assertEquals(listOf(0), results)
    }

    @Test
    fun moveOutsideTheTreeIsWrongAndUndoRestores() {
        val game = mateInTwo()
        // An illegal move is refused and changes nothing. f6-e6 is legal but not in the tree, so
        // the problem is wrong at once with no reply.
        assertFalse("illegal rook move", game.tryMove(0, 7, 1, 6))
        assertTrue(game.tryMove(5, 2, 4, 2))
        assertEquals(ProblemGame.RESULT_WRONG, game.getStatus())
        assertFalse(game.playReply())

        // Undo from a wrong move returns to the start: nothing is left to undo, the king is back
        // on f6, and both root children remain.
        game.undo()
        assertTrue(game.isOngoing())
        assertFalse(game.canUndo())
        assertEquals(1 shl 2 or 1, at(game, 5, 2))
        assertEquals(2, game.getBoard().getRootNode().children.size)
        // after undo the right line still works, and restart takes back the reply too
        assertTrue(game.tryMove(5, 2, 6, 2))
        assertTrue(game.playReply())
        // One undo after a move and its reply takes back both, leaving white to move with the
        // kings on f6 and h8.
        game.undo()
        assertEquals(1, game.getBoard().getSideToMove())
        assertEquals(1 shl 2 or 1, at(game, 5, 2))
        assertEquals(1 shl 2 or 2, at(game, 7, 0))
    }

    @Test
    fun alternativeInAVariationSolvesAndHintsShowSolutions() {
        val game = Problem(true, "g1" to "wK", "a1" to "wR", "d1" to "wQ", "g8" to "bK",
            "f7" to "bP", "g7" to "bP", "h7" to "bP")
            .line().move("d1", "d8").end().move("a1", "a8").game()
        assertEquals(1, game.getGoal().mateIn)
        // Both first moves, Ra8 and the side line's Qd8, score 100.
        assertEquals(listOf(100, 100), game.getNextMoves().map { it.score })

        assertTrue(game.tryMove(0, 7, 0, 0))
        assertEquals(ProblemGame.RESULT_SOLVED, game.getStatus())
        // restart reopens a solved problem, and the other mating move solves it too.
        game.restart()
        assertTrue(game.isOngoing())
        assertTrue(game.tryMove(3, 7, 3, 0))
        assertEquals(ProblemGame.RESULT_SOLVED, game.getStatus())
    }

    @Test
    fun promotionAsksForThePiece() {
        val game = Problem(true, "b6" to "wK", "c7" to "wP", "a8" to "bK").move("c7", "c8").game()
        var asked = 0
        game.getBoard().addListener(object : Game.Listener {
            override fun onPromotionNeeded() { asked++ }
            override fun onStateChanged() {}
        })
        assertTrue(game.canUnderpromote())

        // tryMove returns false and asks the board's listener once, since the move waits for
        // promote.
        assertFalse(game.tryMove(2, 1, 2, 0))
        assertEquals(1, asked)
        // Piece type 4 gives no mate here, so the problem is wrong.
        assertTrue(game.promote(4))
        assertEquals("a knight gives no mate", ProblemGame.RESULT_WRONG, game.getStatus())

        game.restart()
        // restart puts the pawn back on c7: (6 shl 2) or 1 = 25.
        assertEquals(6 shl 2 or 1, at(game, 2, 1))
        assertFalse(game.tryMove(2, 1, 2, 0))
        assertTrue(game.promote(2))
        assertEquals(ProblemGame.RESULT_SOLVED, game.getStatus())
        // No promotion is pending after the solve.
        assertFalse(game.promote(2))
    }
}
