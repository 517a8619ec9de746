package app.ads;

/**
 * Strings of the main screen's tabs and of the progress tab.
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
}
