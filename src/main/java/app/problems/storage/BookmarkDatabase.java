/*
 * Keeps bookmarks in a SQLite table, one row per sku and problem number pair. Writes turn a
 * Bookmark into a row through toContentValues, and reads map rows back into Bookmark objects
 * inside a BookmarkList. Every read closes its cursor even when the read throws. The schema
 * version is 1, and any upgrade discards all stored bookmarks.
 */
package app.problems.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.problems.storage.model.Bookmark;
import app.core.problems.storage.model.BookmarkList;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Date;

public final class BookmarkDatabase extends SQLiteOpenHelper {
    public static final Companion Companion = new BookmarkDatabase.Companion((DefaultConstructorMarker)null);

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per (sku, problem_number), so inserting an
        // existing pair fails and addBookmark reports false; changes to an existing bookmark must
        // go through updateBookmark.
        db.execSQL("CREATE TABLE Bookmarks (bk_date INTEGER NOT NULL,sku INTEGER NOT NULL,problem_number INTEGER NOT NULL,title TEXT NOT NULL DEFAULT '',memo TEXT NOT NULL DEFAULT '',tag INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(sku, problem_number))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every bookmark is deleted before the empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS Bookmarks");
        this.onCreate(db);
    }

    public final ContentValues toContentValues(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("sku", bookmark.getSku());
        values.put("problem_number", bookmark.getProblemNumber());
        // Stamped with the current time on each call, so updateBookmark also moves bk_date to the
        // moment of the update.
        values.put("bk_date", (new Date()).getTime());
        // A null title or memo becomes an empty string because both columns are NOT NULL.
        values.put("title", bookmark.getTitle() != null ? bookmark.getTitle() : "");
        values.put("memo", bookmark.getMemo() != null ? bookmark.getMemo() : "");
        values.put("tag", bookmark.getTag());
        return values;
    }

    public final boolean addBookmark(Bookmark bookmark) {
        long newRowId = this.getWritableDatabase().insert("Bookmarks", null, this.toContentValues(bookmark));
        // insert returns -1 on failure, so a failed or duplicate insert gives false; only a
        // positive row id counts as added.
        return 0L < newRowId;
    }

    public final boolean isBookmarked(int sku, int problemNumber) {
        String[] projection = new String[] { "sku" };
        String[] selectionArgs = new String[] { "" + sku, "" + problemNumber };
        // Only whether a row exists matters, so one column is enough.
        Cursor c = this.getReadableDatabase().query("Bookmarks", projection, "sku = ? AND problem_number = ?", selectionArgs, null, null, null);

        boolean found;
        Throwable failure = null;
        try {
            found = c.moveToNext();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // Closes the cursor on both paths; an error raised by close is attached to the caught
            // failure instead of replacing it.
            CloseableKt.closeFinally(c, failure);
        }

        return found;
    }

    public final boolean updateBookmark(Bookmark bookmark) {
        String[] selectionArgs = new String[] { "" + bookmark.getSku(), "" + bookmark.getProblemNumber() };
        // Matches on the key pair only, so a bookmark that is not yet stored gives a count of 0
        // and false, and nothing is inserted.
        int count = this.getWritableDatabase().update("Bookmarks", this.toContentValues(bookmark), "sku = ? AND problem_number = ?", selectionArgs);
        return count > 0;
    }

    public final boolean removeBookmark(int sku, int problemNumber) {
        String[] selectionArgs = new String[] { "" + sku, "" + problemNumber };
        int count = this.getWritableDatabase().delete("Bookmarks", "sku = ? AND problem_number = ?", selectionArgs);
        return count > 0;
    }

    public final void clearBookmarks() {
        // A null where clause deletes every row.
        this.getWritableDatabase().delete("Bookmarks", null, null);
    }

    public final BookmarkList getBookmarks() {
        String[] projection = new String[] { "title", "sku", "problem_number", "bk_date", "memo", "tag" };
        Cursor cursor = this.getReadableDatabase().query("Bookmarks", projection, null, null, null, null, null);

        BookmarkList bookmarks;
        Throwable failure = null;
        try {
            ArrayList<Bookmark> result;
            // Without ORDER BY, row order is whatever the query returns.
            for(result = new ArrayList<>(); cursor.moveToNext(); result.add(new Bookmark(cursor.getLong(cursor.getColumnIndex("bk_date")), cursor.getInt(cursor.getColumnIndex("sku")), cursor.getInt(cursor.getColumnIndex("problem_number")), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("memo")), cursor.getInt(cursor.getColumnIndex("tag"))))) {
            }

            bookmarks = new BookmarkList(result);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return bookmarks;
    }

    /**
     * Raising this version triggers onUpgrade and so deletes every bookmark.
     */
    public BookmarkDatabase(Context context, String fileName) {
        super(context, fileName, null, 1);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
