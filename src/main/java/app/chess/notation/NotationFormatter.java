/*
 * Formatters turn a list of games into text, and formatGame passes a single game as a one-element
 * list.
 */
package app.chess.notation;

import app.chess.Game;

import java.util.ArrayList;
import java.util.List;

public abstract class NotationFormatter {
    public abstract String format(List<Game> games);

    public final String formatGame(Game game) {
        ArrayList<Game> games = new ArrayList<>(1);
        games.add(game);
        return format(games);
    }
}
