/*
 * Maps field names to generated string ids so screens reach their texts through this class.
 */
package app.ads;

/**
 * Strings of the main screen's tabs and of the progress tab, and the bookmarks list.
 */
public final class StringRes {
    public static final int tab_daily_problems = R.string.tab_daily_problems;
    public static final int tab_packs = R.string.tab_packs;
    public static final int tab_progress_mode = R.string.tab_progress_mode;
    public static final int selected_total = R.string.selected_total;
    public static final int reset_title = R.string.reset_title;
    public static final int reset_message = R.string.reset_message;
    public static final int reset_confirm = R.string.reset_confirm;
    public static final int cancel = R.string.cancel;
    public static final int nothing_selected = R.string.nothing_selected;
    public static final int pack_total = R.string.pack_total;
    /**
     * The camel-case fields below are the bookmarks list's strings, mostly named without the
     * resource's bookmarks_ or bookmark_ prefix, e.g. delete is bookmarks_delete and editTitle is
     * bookmark_edit_title.
     */
    public static final int selectedCount = R.string.bookmarks_selected_count;
    public static final int bookmarkTitle = R.string.bookmark_title;
    public static final int deleteAllTitle = R.string.bookmarks_delete_all_title;
    public static final int deleteAllMessage = R.string.bookmarks_delete_all_message;
    public static final int delete = R.string.bookmarks_delete;
    public static final int deletedCount = R.string.bookmarks_deleted_count;
    public static final int editTitle = R.string.bookmark_edit_title;
    public static final int editMessage = R.string.bookmark_edit_message;
    public static final int save = R.string.save;
    public static final int tab_store = R.string.tab_store;
    public static final int tab_extensions = R.string.tab_extensions;
}
