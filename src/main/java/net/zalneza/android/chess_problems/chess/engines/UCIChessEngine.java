/*
 * Runs the text side of a UCI chess engine. Subclasses supply engine startup and the transport for
 * commands, while this class sequences the handshake, starts and stops infinite analysis of a game
 * position, and turns info responses into UCIInfo objects for its listeners. Responses are
 * processed on the Handler given to init, so init must run before any response is handled. After a
 * search is stopped, info lines are ignored until the engine's bestmove reply, so analysis of an
 * earlier position is not reported.
 */
package net.zalneza.android.chess_problems.chess.engines;

import android.os.Handler;

import app.main.AppLogger;
import app.chess.Game;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.zalneza.chesslib.chess.parsers.ParserException;

public abstract class UCIChessEngine {
    private static final String TAG = UCIChessEngine.class.getSimpleName();

    /**
     * Because this is a set, adding the same listener twice registers it once. Notification order
     * follows the HashSet and is not fixed.
     */
    private final Set<Listener> _listeners = new HashSet<>();
    private boolean _initDone;
    private Handler _handler;
    private boolean _isPondering;
    private boolean _waitBestMove;

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    /**
     * May be called from any thread; parsing and listener calls run later on the Handler's thread.
     * Before init, _handler is still null and the post throws a NullPointerException.
     */
    public void handleUciResponse(final String text) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                String[] arr = text.split(" ");

                Deque<String> elements = new ArrayDeque<String>();

                String responseType = arr[0];
                Collections.addAll(elements, arr);

                // bestmove ends a stopped search and lifts the block set by stopPondering. While
                // that block holds, every other response is dropped.
                if ("bestmove".equals(responseType)) {
                    _waitBestMove = false;
                } else if (!_waitBestMove) {
                    if ("info".equals(responseType)) {
                        UCIInfo uciInfo = new UCIInfo();
                        boolean hasData = false;

                        // The first token, info itself, is also consumed here and matches no case.
                        // Unknown keywords are skipped one token at a time, so their values are
                        // tried as keywords too. A keyword with no following token makes
                        // removeFirst throw NoSuchElementException, and a non-numeric value makes
                        // parseInt throw.
                        while (!elements.isEmpty()) {
                            String item = elements.removeFirst();

                            switch (item) {
                                case "depth":
                                    uciInfo.depth = Integer.parseInt(elements.removeFirst());
                                    break;
                                // Only one of score and mateIn is set per line. Other score forms
                                // consume their kind token and set neither, yet still count as
                                // data.
                                case "score":
                                    item = elements.removeFirst();
                                    if ("cp".equals(item)) {
                                        uciInfo.score = Integer.parseInt(elements.removeFirst());
                                    } else if ("mate".equals(item)) {
                                        uciInfo.mateIn = Integer.parseInt(elements.removeFirst());
                                    }
                                    hasData = true;
                                    break;
                                case "currmove":
                                    uciInfo.currmove = elements.removeFirst();
                                    break;
                                // pv takes every remaining token and joins them with no separator,
                                // so "pv e2e4 e7e5" becomes "e2e4e7e5". UCIInfo then reads the
                                // first move from its first four characters.
                                case "pv":
                                    StringBuilder sb = new StringBuilder(128);

                                    while (!elements.isEmpty())
                                        sb.append(elements.removeFirst());

                                    uciInfo.bestLine = sb.toString();
                                    hasData = true;
                                    break;
                            }
                        }

                        // Only lines that carry a score or a pv reach the listeners; a line with
                        // just depth or currmove is discarded.
                        if (hasData) {
                            for (Listener l : _listeners) {
                                l.onUCIInfoReceived(uciInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The Handler is replaced on every call. Only the first call starts the engine and sends the
     * handshake; later calls just announce a new game.
     */
    public void init(Handler handler) {
        _handler = handler;

        if (!_initDone) {
            initEngine();
            sendUciCommand("uci");
            sendUciCommand("isready");
            sendUciCommand("setoption name Hash value 16");

            _initDone = true;
        } else {
            sendUciCommand("ucinewgame");
        }
    }

    /**
     * Stops any running search first, so its remaining info lines are suppressed until bestmove.
     * It then sends the position as the starting FEN plus the game's moves and starts an unbounded
     * search.
     */
    public void ponderPosition(final Game board) throws ParserException {
        stopPondering();

        String fen = board.getFen();
        String moveList = board.toNotation();

        AppLogger.instance.logNotice(TAG, "UCI> position fen ", fen, " moves ", moveList);

        sendUciCommand("position fen " + fen + " moves " + moveList);
        sendUciCommand("go infinite");
        _isPondering = true;
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    /**
     * stop is sent even when no search is running, but the wait for bestmove is armed only when
     * one was running, so a stray stop does not block later info.
     */
    public void stopPondering() {
        if (_isPondering) {
            _waitBestMove = true;
            _isPondering = false;
        }
        sendUciCommand("stop");
    }

    public abstract void initEngine();

    public abstract void sendUciCommand(String uci);

    public interface Listener {
        public void onUCIInfoReceived(final UCIInfo info);
    }
}
