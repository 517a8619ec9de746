/*
 * ProblemTable's chess subclass. parseRow turns the cursor's current row into a ProblemGame, built
 * from the int columns id, k, i and e plus the position decoded from the blob in d.
 */
package app.problems.storage;

import android.database.Cursor;

import app.chess.notation.PositionReader;
import app.game.ProblemGame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * The bundled problems file (src/main/assets/problems.db, written by src/build/make_problems.py).
 * Column d of a TR row holds the position and its solution in PositionReader's format.
 */
public final class ProblemDatabase extends ProblemTable<ProblemGame> {

    public ProblemDatabase(File file) {
        super(file);
    }

    @Override
    public ProblemGame parseRow(Cursor cursor) throws IOException {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select one
        // of these columns, so the cursor must carry all five.
        byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("d"));
        return new ProblemGame(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("k")),
                cursor.getInt(cursor.getColumnIndexOrThrow("i")),
                cursor.getInt(cursor.getColumnIndexOrThrow("e")),
                PositionReader.read(new ByteArrayInputStream(data)));
    }
}
