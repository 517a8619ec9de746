/*
 * Maps field names to generated menu ids; selection is the bookmarks_selection menu.
 */
package app.ads;

/**
 * Options menus of the main screen and its progress tab, and the bookmarks list and its selection.
 */
public final class MenuRes {
    public static final int main = R.menu.main;
    public static final int progress_mode = R.menu.progress_mode;
    public static final int bookmarks = R.menu.bookmarks;
    public static final int selection = R.menu.bookmarks_selection;
    public static final int store = R.menu.store;
}
