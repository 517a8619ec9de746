/*
 * Runs UCIChessEngine without an engine process. Recorder keeps the commands instead of sending
 * them, and info lines are fed in through handleUciResponse. Listener calls go through the Handler
 * on the main looper given to init, so the looper is idled before the infos are counted. The order
 * of calls matters: ponderPosition, then info lines, then stopPondering, then the stopped search's
 * lines, its bestmove and a later line.
 */
package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.zalneza.android.chess_problems.chess.engines.UCIChessEngine;
import net.zalneza.android.chess_problems.chess.engines.UCIInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The UCI side of engine analysis: commands for a position, info lines to listeners. */
@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {

    /**
     * initEngine is left empty so no engine starts, and sendUciCommand only records the command.
     */
    static final class Recorder extends UCIChessEngine {
        final List<String> sent = new ArrayList<>();
        public void initEngine() { }
        public void sendUciCommand(String uci) { sent.add(uci); }
    }

    @Test
    public void positionIsSentAndInfoLinesReachListenersOutsideAStoppedSearch() throws Exception {
        Recorder engine = new Recorder();
        final List<UCIInfo> infos = new ArrayList<>();
        engine.addListener(infos::add);
        engine.init(new Handler(Looper.getMainLooper()));
        Game game = new Game(new PieceMoveGenerator(), true);
        // updateFen sets the start FEN that the position command sends, with the played moves
        // listed after it.
        game.updateFen();
        game.playMove(4, 6, 4, 4, true, 0);

        engine.ponderPosition(game);
        // The position command is second to last and go infinite is last, whatever was sent before
        // them.
        assertEquals("position fen rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1 moves e2e4",
                engine.sent.get(engine.sent.size() - 2));
        assertEquals("go infinite", engine.sent.get(engine.sent.size() - 1));

        // This line has score and pv, so it becomes depth 12, score -35 and best move e7e5, which
        // is Move(4, 1, 4, 3, 0): file 4, rows 1 to 3.
        engine.handleUciResponse("info depth 12 seldepth 14 score cp -35 nodes 1000 pv e7e5 g1f3");
        // A line with neither score nor pv reaches no listener.
        engine.handleUciResponse("info depth 3 currmove e7e5");                 // no score, no pv
        engine.handleUciResponse("info depth 20 score mate 2 pv d8h4");
        ShadowLooper.idleMainLooper();
        engine.stopPondering();
        // Lines after stopPondering and before that search's bestmove are dropped. After bestmove,
        // lines pass again, even ones without a pv.
        engine.handleUciResponse("info depth 21 score cp 5 pv d7d5");          // of the stopped search
        engine.handleUciResponse("bestmove e7e5");
        engine.handleUciResponse("info depth 1 score cp 7");
        ShadowLooper.idleMainLooper();

        // The three infos are depth 12, the mate line, and the score 7 line whose best move is
        // null.
        assertEquals(3, infos.size());
        assertEquals(12, infos.get(0).depth);
        assertEquals(-35, infos.get(0).score);
        assertEquals(new Move(4, 1, 4, 3, 0), infos.get(0).getBestMove());
        assertEquals(Integer.valueOf(2), infos.get(1).mateIn);
        assertEquals(7, infos.get(2).score);
        assertNull(infos.get(2).getBestMove());
    }
}
