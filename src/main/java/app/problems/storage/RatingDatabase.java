/*
 * Keeps one History row per played problem, holding the rating before the play and its change.
 * From these rows it derives the current rating, the solve counts and a rating timeline. The
 * rating after any play is elo_before plus elo_delta, and getStats, getRecordsBetween and
 * getCurrentRating all build on that sum. The schema version is 1, and onUpgrade does nothing.
 */
package app.problems.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.problems.storage.model.RatingHistory;
import app.core.problems.storage.model.SolveStats;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public final class RatingDatabase extends SQLiteOpenHelper {
    public static final RatingDatabase.Companion Companion = new RatingDatabase.Companion((DefaultConstructorMarker)null);

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows are ordered by played_date, not by id, in getCurrentRating and getRecordsBetween.
        db.execSQL("CREATE TABLE History (id INTEGER PRIMARY KEY AUTOINCREMENT,problem_id INTEGER NOT NULL,elo_before REAL NOT NULL,elo_delta REAL NOT NULL,problem_result INTEGER NOT NULL,played_date INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final boolean addRecord(RatingDatabase.RatingRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("problem_id", record.getProblemId());
        row.put("elo_before", record.getEloBefore());
        row.put("elo_delta", record.getEloDelta());
        row.put("problem_result", record.getResult());
        row.put("played_date", record.getPlayedDate());
        long insert = db.insert("History", null, row);
        // insert returns -1 on failure, so any row id of 0 or more counts as success.
        return 0L <= insert;
    }

    public final SolveStats getStats() {
        SolveStats stats = new SolveStats();
        // The rating is -1 when History is empty.
        stats.setRating(this.getCurrentRating());
        String[] projection = new String[] { "problem_result", "COUNT(1)" };
        // Groups rows by problem_result, giving one row per distinct result together with its
        // count.
        Cursor cursor = this.getReadableDatabase().query("History", projection, null, null, "problem_result", null, null);

        Throwable failure = null;
        try {
            while(cursor.moveToNext()) {
                // Columns are read by position, matching the order of the projection.
                int result = cursor.getInt(0);
                int count = cursor.getInt(1);
                if (result > 0) {
                    // solved is set, not summed, from a positive group; groups (0, 4) and (1, 6)
                    // give solved 6 and total 10.
                    stats.setSolved(count);
                }

                // Every group, solved or not, adds to total.
                stats.setTotal(stats.getTotal() + count);
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return stats;
    }

    public final List<RatingHistory.RatingEntry> getRecordsBetween(long startDate, long endDate) {
        String[] projection = new String[] { "elo_before", "elo_delta", "played_date" };
        String[] selectionArgs = new String[] { "" + startDate, "" + endDate };
        // Both bounds are inclusive, and the oldest plays come first.
        Cursor cursor = this.getReadableDatabase().query("History", projection, "played_date >= ? AND played_date <= ?", selectionArgs, null, null, "played_date ASC");

        List<RatingHistory.RatingEntry> records;
        Throwable failure = null;
        try {
            // Rows (1500, +12, t 1000) and (1512, -8, t 2000) give the entries (999, 1500), (1000,
            // 1512) and (2000, 1504).
            ArrayList<RatingHistory.RatingEntry> result = new ArrayList<>();
            while(cursor.moveToNext()) {
                RatingHistory.RatingEntry r = new RatingHistory.RatingEntry();
                float before = cursor.getFloat(cursor.getColumnIndex("elo_before"));
                float delta = cursor.getFloat(cursor.getColumnIndex("elo_delta"));
                r.setDate(cursor.getLong(cursor.getColumnIndex("played_date")));
                // The stored value is the rating after this play.
                r.setRating(before + delta);
                // The first entry is preceded by the rating it started from.
                if (cursor.getPosition() == 0) {
                    RatingHistory.RatingEntry r2 = new RatingHistory.RatingEntry();
                    // Placed one unit before the first play so that the two points keep their
                    // order.
                    r2.setDate(r.getDate() - 1L);
                    r2.setRating(before);
                    result.add(r2);
                }
                result.add(r);
            }

            records = result;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return records;
    }

    public final void clearHistory() {
        // Removes every play, so afterwards getCurrentRating returns -1 and getStats returns zero
        // counts.
        this.getWritableDatabase().delete("History", null, null);
    }

    public final float getCurrentRating() {
        String[] projection = new String[] { "elo_before", "elo_delta" };
        // Newest play first, limited to one row; if several plays share the newest played_date,
        // any one of them may be returned.
        Cursor cursor = this.getReadableDatabase().query("History", projection, null, null, null, null, "played_date DESC", "1");

        Throwable failure = null;
        try {
            if (!cursor.moveToNext()) {
                // -1 marks that there is no history yet; it is also the rating that getStats
                // stores in that case.
                return -1.0F;
            }

            float before = cursor.getFloat(cursor.getColumnIndex("elo_before"));
            float delta = cursor.getFloat(cursor.getColumnIndex("elo_delta"));
            return before + delta;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    public RatingDatabase(Context context, String fileName) {
        // Version 1 with an empty onUpgrade means that raising the version leaves the old table
        // unchanged.
        super(context, fileName, null, 1);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Immutable input for addRecord; result is stored as problem_result, where getStats counts any
     * positive value as solved.
     */
    public static final class RatingRecord {
        public final float eloBefore;
        public final float eloDelta;
        public final int problemId;
        public final int result;
        public final long playedDate;

        public final float getEloBefore() {
            return this.eloBefore;
        }

        public final float getEloDelta() {
            return this.eloDelta;
        }

        public final int getProblemId() {
            return this.problemId;
        }

        public final int getResult() {
            return this.result;
        }

        public final long getPlayedDate() {
            return this.playedDate;
        }

        public RatingRecord(float eloBefore, float eloDelta, int problemId, int result, long playedDate) {
            this.eloBefore = eloBefore;
            this.eloDelta = eloDelta;
            this.problemId = problemId;
            this.result = result;
            this.playedDate = playedDate;
        }
    }
}
