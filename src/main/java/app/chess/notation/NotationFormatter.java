package app.chess.notation;

import app.chess.Board2;

import java.util.ArrayList;
import java.util.List;

public abstract class NotationFormatter {
    public abstract String format(List<Board2> games);

    /**
     * Wraps one game in a one-element list and hands it to format.
     */
    public final String formatGame(Board2 game) {
        ArrayList<Board2> games = new ArrayList<>(1);
        games.add(game);
        return format(games);
    }
}
