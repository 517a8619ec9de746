package app.browser

import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import app.ads.AppHolder
import java.time.Duration
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.chesslib.views.BoardView
import net.zalneza.problemappslib.EloLevel
import net.zalneza.problemappslib.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

/** Rated mode: the progress tab's Start, problems chosen for the rating, the rating kept in the history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class RatedModeTest {

    private fun idle(millis: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun GameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Plays the stored solution as taps would, the replies coming in between. */
    private fun solve(activity: GameActivity) {
        val game = GameFragment.currentGame!!
        while (game.isOngoing()) {
            playGoodMove(activity)
        }
    }

    private fun playGoodMove(activity: GameActivity) {
        val move = GameFragment.currentGame!!.getNextMoves().first { it.nag.toInt() != 148 }
        activity.findViewById<BoardView>(R.id.board_view).boardListener!!
            .tryMove(move.fromRow, move.fromCol, move.toRow, move.toCol)
        idle()
    }

    /** Rated mode over the sample pack, as the progress tab's Start opens it. */
    private fun open(): GameActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = AppHolder.getInstance().createRatedModeIntent(context, listOf("sample_mates"))
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun firstRatedSolveMovesTheRatingFromTheStartAndStoresIt() {
        val main = StartApp.launch()
        main.get().findViewById<View>(R.id.nav_progress).performClick()
        idle()
        val header = main.get().findViewById<TextView>(R.id.txt_level)
        assertEquals(main.get().getString(R.string.level_unrated), header.text.toString())
        main.get().findViewById<View>(R.id.btn_start).performClick()
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        val activity = game.get()
        val start = EloLevel.INITIAL_RATING.toInt()
        assertEquals("$start", activity.text(R.id.elo_view))
        val problem = GameFragment.currentGame!!

        solve(activity)
        val stats = AppHolder.getInstance().getRatingDatabase().getStats()
        val rating = Math.round(stats.rating)
        assertTrue("a solve raises the rating from $start: $rating", rating in start + 1 until start + 100)
        assertEquals("$rating", activity.text(R.id.elo_view))
        assertEquals("+${rating - start}", activity.text(R.id.txt_elo_variation))
        assertEquals("1 / 1", activity.text(R.id.txt_total_solved))
        AppHolder.getInstance().getRatingDatabase().readableDatabase
            .rawQuery("SELECT problem_id, elo_before, elo_delta, problem_result FROM History", null).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(problem.getId(), it.getInt(0))
                assertEquals(start, it.getInt(1))
                assertEquals(rating - start, it.getInt(2))
                assertEquals(100, it.getInt(3))
            }
        // the selector that chooses the problems keeps the result too
        assertEquals(1, AppHolder.getInstance().getSelector().slots[problem.getId()].getStats().getCorrect())

        game.pause().stop().destroy()
        main.pause().resume()
        idle()
        assertEquals(main.get().getString(R.string.elo_level_format, rating), header.text.toString())
    }

    @Test
    fun skipAndQuitAskWhileTheProblemHasNoResult() {
        val activity = open()
        val first = GameFragment.currentGame!!
        activity.findViewById<View>(R.id.btn_nav_next).performClick()
        assertSame(first, GameFragment.currentGame)
        confirm()
        assertNotSame(first, GameFragment.currentGame)
        assertEquals(-1, first.getStatus())
        assertEquals(0, AppHolder.getInstance().getRatingDatabase().getStats().total)

        // a move made and no result yet: quitting asks first
        while (GameFragment.currentGame!!.getGoal().mateIn < 2) {
            activity.findViewById<View>(R.id.btn_nav_next).performClick()
            confirm()
        }
        playGoodMove(activity)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertFalse(activity.isFinishing)
        confirm()
        assertTrue(activity.isFinishing)
        assertEquals(-1, GameFragment.currentGame!!.getStatus())
    }

    @Test
    fun autoSkipLoadsTheNextProblemAfterAResult() {
        val context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.pref_key_autoskip_problems), true).commit()
        val activity = open()
        val first = GameFragment.currentGame!!
        solve(activity)
        assertSame(first, GameFragment.currentGame)
        idle(830)
        assertNotSame(first, GameFragment.currentGame)
        assertEquals(-2, GameFragment.currentGame!!.getStatus())
    }
}
