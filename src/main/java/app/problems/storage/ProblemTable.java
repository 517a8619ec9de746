/*
 * Reads problems from a read-only SQLite file through two tables. Rows of TR are turned into
 * TProblem objects by subclasses through parseRow, and the blob column of TC is unpacked into
 * MatchRecord lists. open() must be called first, since every query uses the database field it
 * sets. The single-row lookups share readFirst, which returns null when nothing matches or parsing
 * throws an IOException, and which closes the cursor itself.
 */
package app.problems.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.main.CrashReporter;
import app.ads.MatchRecord;
import app.ads.Problem;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ProblemTable<TProblem extends Problem> {
    public static final Companion Companion = new ProblemTable.Companion((DefaultConstructorMarker)null);
    public final File file;
    /**
     * Null until open() runs.
     */
    public SQLiteDatabase database;

    public final void open() {
        // Opened read-only, so the file is never written; the localized collator is not set up, so
        // only the built-in collations are available.
        this.database = SQLiteDatabase.openDatabase(this.file.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public final int getMaxId() {
        Cursor cursor = this.database.rawQuery("SELECT MAX(id) FROM TR", null);

        int maxId;
        Throwable failure = null;
        try {
            // SQLite returns one row for MAX even when TR is empty, so this throw only covers a
            // cursor with no rows at all.
            if (!cursor.moveToNext()) {
                throw (new RuntimeException("gHPI() ???"));
            }

            maxId = cursor.getInt(0);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return maxId;
    }

    public final TProblem findById(long id) {
        String[] selectionArgs = new String[] { "" + id };
        Cursor cursor = this.database.query("TR", null, "id = ?", selectionArgs, null, null, null);

        TProblem problem;
        Throwable failure = null;
        try {
            // Returns null when no row has this id.
            problem = this.readFirst(cursor);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return problem;
    }

    public final TProblem findByKeys(int sku, int problemNumber) {
        String[] selectionArgs = new String[] { "" + sku, "" + problemNumber };
        // Column k holds the sku and column i the problem number; if several rows share them, only
        // the first returned row is parsed.
        Cursor cursor = this.database.query("TR", null, "k = ? AND i = ?", selectionArgs, null, null, null);

        TProblem problem;
        Throwable failure = null;
        try {
            problem = this.readFirst(cursor);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return problem;
    }

    /**
     * Reads the first TC row whose m equals pos.toString(), or returns null. Blob p is split into
     * 2-byte entries, capped at totalMoves and at half the blob length, so an odd trailing byte is
     * ignored. With a = 10, p = {0x01,0x02,0x00,0x05} and totalMoves 5, the result is (problemId 10,
     * rating 258) and (problemId 11, rating 5).
     */
    public final Collection<MatchRecord> loadMoves(Object pos, int totalMoves) {
        String[] columns = new String[]{"p", "a"};
        String[] selectionArgs = new String[]{pos.toString()};
        Cursor cursor = this.database.query("TC", columns, "m = ?", selectionArgs, null, null, null);

        ArrayList<MatchRecord> moves;
        Throwable failure = null;
        try {
            if (!cursor.moveToNext()) {
                // No row for pos gives null, while a row whose blob is empty or too short gives an
                // empty list.
                return null;
            }

            int arc = cursor.getInt(cursor.getColumnIndex("a"));
            byte[] buffer = cursor.getBlob(cursor.getColumnIndex("p"));
            // A totalMoves of 0 or less also yields an empty list.
            int limit = Math.min(totalMoves, buffer.length / 2);
            moves = new ArrayList<>();
            if (0 < limit) {
                // Runs limit times, with bufPtr going from 0 to limit - 1; the exit test sits at
                // the end because the loop is only entered when limit is positive.
                for(int bufPtr = 0; true; ++bufPtr) {
                    // Each entry is a big-endian unsigned 16-bit value.
                    int value = ((buffer[bufPtr * 2] & 0xff) << 8) + (buffer[bufPtr * 2 + 1] & 0xff);
                    MatchRecord ar = new MatchRecord();
                    // Ids are consecutive from a, one per entry.
                    ar.setProblemId(bufPtr + arc);
                    ar.setRating(value);
                    moves.add(ar);
                    if (bufPtr + 1 >= limit) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return moves;
    }

    public final List<Integer> listIdsExcluding(int minRating, int maxRating, int[] excludeSkus) {
        String[] projection = new String[] { "id" };
        String predicate = "e >= ? AND e <= ?";
        // A null excludeSkus adds no filter.
        if (excludeSkus != null) {
            int length = excludeSkus.length;

            for(int i = 0; i < length; ++i) {
                int sku = excludeSkus[i];
                // Skus are joined into the SQL text as integers instead of being bound; min 1000,
                // max 1200 and skus {3, 7} give "e >= ? AND e <= ? AND k != 3 AND k != 7".
                predicate = predicate + " AND k != " + sku;
            }
        }

        // Both rating bounds are inclusive.
        String[] selectionArgs = new String[] { "" + minRating, "" + maxRating };
        Cursor cursor = this.database.query("TR", projection, predicate, selectionArgs, null, null, null);

        List<Integer> ids;
        Throwable failure = null;
        try {
            ArrayList<Integer> result;
            for(result = new ArrayList<>(); cursor.moveToNext(); result.add(cursor.getInt(cursor.getColumnIndex("id")))) {
            }

            ids = result;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return ids;
    }

    public final TProblem readFirst(Cursor cursor) {
        TProblem problem;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            problem = this.parseRow(cursor);
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.instance.reportException(e);
            return null;
        } finally {
            // The caller's cursor is closed here on every path.
            cursor.close();
        }

        return problem;
    }

    /**
     * Receives the cursor positioned on the first matched row; an IOException thrown here makes
     * readFirst return null.
     */
    public abstract TProblem parseRow(Cursor cursor) throws IOException;

    public ProblemTable(File file) {
        this.file = file;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
