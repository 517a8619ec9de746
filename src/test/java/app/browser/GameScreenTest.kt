package app.browser

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.GridView
import android.widget.TextView
import android.widget.ViewFlipper
import app.ads.AppHolder
import app.ads.Product
import app.chess.Square
import app.game.ProblemGame
import java.time.Duration
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.chesslib.views.BoardView
import net.zalneza.problemappslib.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/**
 * The game screen as the packs tab opens it: GameActivity started with the intent the app's
 * configuration builds for the sample pack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class GameScreenTest {

    private val pack get() = AppHolder.getInstance().getCatalog().getProductList().first { it.isSample() }

    private fun open(product: Product = pack): GameActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent: Intent = AppHolder.getInstance().createProductIntent(context, product)
        val activity = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun GameActivity.game() =
        supportFragmentManager.findFragmentById(R.id.game_fragment_container) as GameFragment

    private fun GameActivity.board() = findViewById<BoardView>(R.id.board_view)

    private fun GameActivity.status(): String {
        val flipper = findViewById<ViewFlipper>(R.id.status_flipper)
        return (flipper.getChildAt(flipper.displayedChild) as TextView).text.toString()
    }

    private fun GameActivity.piece(x: Int, y: Int) = board().displayedGame!!.getCells().getSquares()[x][y].toInt()

    @Test
    fun solvingTheFirstSampleProblemShowsSolvedAndThePackRises() {
        // the launcher, then the sample pack's row on the packs tab
        val main = StartApp.launch()
        main.get().findViewById<View>(R.id.nav_packs).performClick()
        idle()
        val list = main.get().findViewById<ListView>(android.R.id.list)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == pack.getTitle(main.get()) }
        assertEquals("0%", row().findViewById<TextView>(R.id.tv_percent).text.toString())
        list.performItemClick(row(), list.indexOfChild(row()) + list.firstVisiblePosition, 0)
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)

        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        idle()
        val activity = game.get()
        assertEquals(0, GameFragment.currentGame!!.getNumber())
        assertEquals(activity.getString(R.string.player_to_play), activity.status())

        // 1.Rd8#, played as a tap would play it
        assertTrue(activity.board().boardListener!!.tryMove(3, 7, 3, 0))
        idle()
        assertEquals(activity.getString(R.string.result_solved), activity.status())

        game.pause().stop().destroy()
        main.pause().resume()
        idle()
        assertEquals("4%", row().findViewById<TextView>(R.id.tv_percent).text.toString())
    }

    @Test
    fun wrongMoveShowsWrongAndUndoRestoresThePosition() {
        val activity = open()
        assertTrue(activity.board().boardListener!!.tryMove(6, 7, 7, 7))
        idle()
        assertEquals(activity.getString(R.string.result_wrong), activity.status())

        activity.findViewById<View>(R.id.btn_undo).performClick()
        assertEquals(1 shl 2 or 1, activity.piece(6, 7))
        assertEquals(0, activity.piece(7, 7))
        assertEquals(activity.getString(R.string.player_to_play), activity.status())
        assertFalse(activity.findViewById<View>(R.id.btn_undo).isEnabled)
    }

    @Test
    fun hintMarksTheFirstMoveOfTheSolution() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_hint).performClick()
        val board = activity.board()
        assertTrue(board.hasDisplayedHints)
        val field = BoardView::class.java.getDeclaredField("hintSquares").apply { isAccessible = true }
        val squares = (field.get(board) as Collection<*>).map { it as Square }.map { it.row.toInt() to it.col.toInt() }
        assertEquals(listOf(3 to 7), squares)
    }

    @Test
    fun nextAndPreviousChangeTheProblem() {
        val activity = open()
        val first = GameFragment.currentGame!!
        activity.findViewById<View>(R.id.btn_nav_next).performClick()
        idle()
        assertEquals(1, GameFragment.currentGame!!.getNumber())
        assertTrue(first !== GameFragment.currentGame)
        assertEquals(-1, first.getStatus())
        activity.findViewById<View>(R.id.btn_nav_previous).performClick()
        idle()
        assertEquals(0, GameFragment.currentGame!!.getNumber())
        assertFalse(activity.findViewById<View>(R.id.btn_nav_previous).isEnabled)
    }

    @Test
    fun promotionAsksForThePiece() {
        val activity = open()
        activity.game().loadProblemAt(1)
        idle()

        // c7-c8 waits for the piece
        assertFalse(activity.board().boardListener!!.tryMove(2, 1, 2, 0))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(4, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(0)
        idle()

        assertEquals(2 shl 2 or 1, activity.piece(2, 0))
        assertEquals(ProblemGame.RESULT_SOLVED, GameFragment.currentGame!!.getStatus())
        assertEquals(activity.getString(R.string.result_solved), activity.status())
    }

    @Test
    fun browserOpensThePickedProblem() {
        // A pack for sale opens on its browser: its first problems are free, the others locked.
        val forSale = AppHolder.getInstance().getBilling().getAvailableProblems().first()
        val activity = open(forSale)
        val content = { activity.supportFragmentManager.findFragmentById(R.id.game_fragment_container) }
        assertTrue(content() is BrowserFragment)
        val grid = activity.findViewById<GridView>(R.id.grid_view)
        assertEquals(forSale.getTotalPrice(), grid.adapter.count)
        val unlocked = AppHolder.getInstance().getPrice(forSale)

        grid.performItemClick(null, unlocked, unlocked.toLong())
        idle()
        assertTrue("a locked problem only shows its dialog", content() is BrowserFragment)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())

        grid.performItemClick(null, unlocked - 1, unlocked - 1L)
        idle()
        assertTrue(content() is GameFragment)
        assertEquals(unlocked - 1, GameFragment.currentGame!!.getNumber())
        assertEquals(forSale.getId(), GameFragment.currentGame!!.getPackId())

        // the menu shows the browser again, and hides it
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_toggle_browser))
        idle()
        assertTrue(content() is BrowserFragment)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_toggle_browser))
        idle()
        assertTrue(content() is GameFragment)
    }

    @Test
    fun pgnExportSendsTheMoves() {
        val activity = open()
        activity.game().onOptionsItemSelected(RoboMenuItem(R.id.menu_export_pgn))

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val pgn = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(pgn, pgn.contains("[FEN \"6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1\"]"))
        assertTrue(pgn, pgn.contains("1.Rd8"))
    }
}
