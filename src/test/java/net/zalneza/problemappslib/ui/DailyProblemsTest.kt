/*
 * Launches the app once and drives its daily tab through nested helpers that look every view up
 * afresh through the launcher activity. Each level's first cell is solved by always taking the
 * highest-scoring next move, and a second level-2 cell gets a legal move outside the stored
 * solution. Moving the clock a whole day must then bring new first problems with no ticks. Each
 * play builds the game activity from the intent the launcher started and ends by destroying it and
 * pausing and resuming the launcher; ticks are read only after that.
 */
package net.zalneza.problemappslib.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import app.browser.GameFragment
import java.time.Duration
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.chesslib.views.BoardView
import net.zalneza.problemappslib.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

/** The daily tab as the launcher shows it: a cell plays its problem, a solve ticks it for the day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi", instrumentedPackages = ["app.daily.settings", "net.zalneza.problemappslib.ui"])
class DailyProblemsTest {

    /**
     * 86,400,000 ms, which the clock moves below are built from.
     */
    private val day = 24 * 60 * 60 * 1000L
    private val sections = intArrayOf(R.id.include_sec1, R.id.include_sec2, R.id.include_sec3)
    private val names = intArrayOf(R.string.product_daily_1, R.string.product_daily_2, R.string.product_daily_3)

    /**
     * Runs what the main looper has queued while moving the clock on 600 ms, so posted and delayed
     * UI work finishes before a view is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun aCellPlaysItsProblemAndASolveTicksItUntilTheNextDay() {
        // One minute into a UTC day.
        ShadowSystemClock.advanceBy(Duration.ofMillis(day - ShadowSystem.currentTimeMillis() % day + 60_000L))
        // The step above moved the clock by a day, minus the time past midnight, plus 60,000 ms.
        // From 30,000,000 ms into a day it moves 56,460,000 ms, to 00:01, so the plays stay within
        // one day and the later move by exactly a day lands one minute into the next.
        val main = StartApp.launch()
        idle()
        // Looked up on each call rather than kept, since the rows are read again after the
        // launcher resumes; index counts from 0, level from 1.
        fun cell(level: Int, index: Int) =
            main.get().findViewById<View>(sections[level - 1]).findViewById<ViewGroup>(R.id.ll_bottom).getChildAt(index)
        // The cell's preview board; the !! throws if that board shows no game.
        fun fen(level: Int, index: Int) =
            (cell(level, index).findViewById<ViewGroup>(R.id.ll_hints).getChildAt(0) as BoardView).displayedGame!!.getFen()
        fun ticked(level: Int, index: Int) = cell(level, index).findViewById<View>(R.id.iv_solved).visibility == View.VISIBLE
        fun play(level: Int, index: Int, solve: Boolean) {
            cell(level, index).performClick()
            // Robolectric records the intent the click started without starting it, so the game
            // activity is built from that intent here; nextStartedActivity also takes the intent
            // off the queue.
            val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
            idle()
            val problem = GameFragment.currentGame!!
            val tap = game.get().findViewById<BoardView>(R.id.board_view).boardListener!!
            // The game screen must open the same position the cell previewed.
            assertEquals(fen(level, index), problem.getBoard().getFen())
            assertEquals(game.get().getString(R.string.daily_problems_title, game.get().getString(names[level - 1])), game.get().title)
            if (solve) {
                // Each turn takes the highest-scoring listed move; the !! fails the test if a game
                // still ongoing lists no next moves.
                while (problem.isOngoing()) {
                    val move = problem.getNextMoves().maxByOrNull { it.score }!!
                    assertTrue(tap.tryMove(move.fromRow, move.fromCol, move.toRow, move.toCol))
                    idle()
                }
            } else {
                // Any legal move outside the stored solution is wrong: each key is the only one.
                val board = problem.getBoard()
                val stored = problem.getNextMoves().map { listOf(it.fromRow, it.fromCol, it.toRow, it.toCol) }
                // Packs from-row, from-col, to-row and to-col, each 0..7, in 12 bits: 1234 gives
                // [2, 3, 2, 2]. first throws if no legal move lies outside the stored ones.
                val wrong = (0 until 4096).map { listOf(it shr 9, it shr 6 and 7, it shr 3 and 7, it and 7) }
                    .first { it !in stored && board.isLegal(it[0], it[1], it[2], it[3]) }
                // tryMove still returns true here: the move is taken, and the status then reports
                // it wrong.
                assertTrue(tap.tryMove(wrong[0], wrong[1], wrong[2], wrong[3]))
                idle()
            }
            val status = game.get().findViewById<ViewFlipper>(R.id.status_flipper)
            assertEquals(game.get().getString(if (solve) R.string.result_solved else R.string.result_wrong),
                (status.getChildAt(status.displayedChild) as TextView).text.toString())
            // The game is torn down before the launcher resumes, and the ticks are only read after
            // that resume.
            game.pause().stop().destroy()
            main.pause().resume()
            idle()
        }

        // Recorded before any play, to compare with the first cells after the day moves on.
        val today = (1..3).map { fen(it, 0) }
        for (level in 1..3) {
            play(level, 0, true)
            assertTrue(ticked(level, 0))
        }
        // Level 2 must show at least two cells for index 1 to exist.
        play(2, 1, false)
        assertTrue(!ticked(2, 1))

        // From 00:01 this lands at 00:01 of the next UTC day, and the tab is read again only after
        // the resume.
        ShadowSystemClock.advanceBy(Duration.ofMillis(day))
        main.pause().resume()
        idle()
        for (level in 1..3) {
            assertNotEquals(today[level - 1], fen(level, 0))
            assertTrue(!ticked(level, 0))
        }
    }
}
