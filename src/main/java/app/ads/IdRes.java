/*
 * Maps short field names to generated view and menu item ids, one field per id, so screens find
 * their views and menu items through this class. Each field equals its generated id and adds
 * nothing else.
 */
package app.ads;

/**
 * View and menu item ids of the main screen, its progress tab and the single-fragment screens, and the bookmarks list.
 */
public final class IdRes {
    public static final int view_pager = R.id.view_pager;
    public static final int bottom_navigation = R.id.bottom_navigation;
    public static final int menu_more_apps = R.id.menu_more_apps;
    public static final int menu_open_store = R.id.menu_open_store;
    public static final int menu_store_page = R.id.menu_store_page;
    public static final int menu_reset_progress = R.id.menu_reset_progress;
    public static final int menu_score_history = R.id.menu_score_history;
    public static final int txt_level = R.id.txt_level;
    public static final int txt_score = R.id.txt_score;
    public static final int txt_selected_total = R.id.txt_selected_total;
    public static final int pack_list = R.id.pack_list;
    public static final int btn_start = R.id.btn_start;
    public static final int row_container = R.id.row_container;
    public static final int checkbox = R.id.checkbox;
    public static final int txt_name = R.id.txt_name;
    public static final int txt_pack_total = R.id.txt_pack_total;
    public static final int divider = R.id.divider;
    public static final int fragment_container = R.id.fragment_container;
    /**
     * title, editText, deleteAll, edit and delete keep the resource names unchanged, unlike the
     * renamed bookmark fields of LayoutRes and StringRes.
     */
    public static final int title = R.id.title;
    public static final int editText = R.id.editText;
    public static final int deleteAll = R.id.deleteAll;
    public static final int edit = R.id.edit;
    public static final int delete = R.id.delete;
    public static final int tab_layout = R.id.tab_layout;
    public static final int menu_store_refresh = R.id.menu_store_refresh;
    public static final int menu_store_optional = R.id.menu_store_optional;
}
