/*
 * Maps field names to generated layout ids. The bookmark fields use camel-case names, e.g.
 * itemBookmark is the item_bookmark layout.
 */
package app.ads;

/**
 * Layouts of the main screen, its progress tab and the single-fragment screens, and the bookmarks list.
 */
public final class LayoutRes {
    public static final int activity_main = R.layout.activity_main;
    public static final int fragment_start_progress_mode = R.layout.fragment_start_progress_mode;
    public static final int item_progress_pack = R.layout.item_progress_pack;
    public static final int activity_single_fragment = R.layout.activity_single_fragment;
    public static final int fragmentBookmarks = R.layout.fragment_bookmarks;
    public static final int itemBookmark = R.layout.item_bookmark;
    public static final int dialogBookmarkEdit = R.layout.dialog_bookmark_edit;
    public static final int activity_store_tabs = R.layout.activity_store_tabs;
}
