/*
 * Wraps the given list without copying it, so get throws IndexOutOfBoundsException outside 0 to
 * size minus 1.
 */
package app.core.problems.storage.model;

import java.util.List;

/**
 * The bookmarks as stored, in the order read.
 */
public final class BookmarkList {
    public final List<Bookmark> bookmarks;

    public BookmarkList(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public int size() {
        return bookmarks.size();
    }

    public Bookmark get(int index) {
        return bookmarks.get(index);
    }
}
