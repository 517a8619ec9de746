/*
 * Holds the data parsed from one engine info line, with mateIn null when no mate score was given.
 * getBestMove maps the first four characters of bestLine to coordinates, with file a as column 0
 * and rank 8 as row 0, so "e2e4" gives column 4 for both squares and rows 6 to 4. Shorter or
 * absent lines give null.
 */
package net.zalneza.android.chess_problems.chess.engines;

import app.chess.Move;

public final class UCIInfo {
    public int depth;
    public String bestLine;
    public int score;
    public String currmove;
    public Integer mateIn;

    public final Move getBestMove() {
        if (bestLine != null && bestLine.length() >= 4) {
            Move m = new Move();
            m.fromCol = (byte) (bestLine.charAt(0) - 'a');
            m.fromRow = (byte) ('8' - bestLine.charAt(1));
            m.toCol = (byte) (bestLine.charAt(2) - 'a');
            m.toRow = (byte) ('8' - bestLine.charAt(3));

            return m;
        }

        return null;
    }
}
