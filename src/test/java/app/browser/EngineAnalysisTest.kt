package app.browser

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.ads.AppHolder
import app.chess.Move
import java.time.Duration
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.chesslib.views.BoardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Analyze on the game screen, through LREngine and the engine stand-in (target/native/liblrengine.so
 * running the machine's UCI engine): the best move shows as an arrow and the mate as text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class EngineAnalysisTest {

    @Test
    fun analyzeShowsTheEnginesMateAndItsArrowUntilStopped() {
        val pack = AppHolder.getInstance().getCatalog().getProductList().first { it.isSample() }
        val intent = AppHolder.getInstance().createProductIntent(RuntimeEnvironment.getApplication(), pack)
        val activity = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(600))
        val board = activity.findViewById<BoardView>(R.id.board_view)
        val info = activity.findViewById<TextView>(R.id.txt_analysis_info)

        // 6k1/5ppp/8/8/8/8/5PPP/3R2K1 w: the engine finds 1.Rd8#
        shadowOf(activity).clickMenuItem(R.id.menu_analyze)
        val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (board.displayedVectors == null && System.nanoTime() < deadline) {
            Thread.sleep(20)
            looper.idle()
        }
        assertEquals(listOf(Move(3, 7, 3, 0, 0)), board.displayedVectors?.toList())
        assertEquals(activity.getString(R.string.engine_info_mate_in, 1), info.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.analysis_info_panel).visibility)

        shadowOf(activity).clickMenuItem(R.id.menu_analyze)
        Thread.sleep(100)
        looper.idle()
        assertNull(board.displayedVectors)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.problem_info_panel).visibility)
    }
}
