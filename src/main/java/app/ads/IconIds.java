package app.ads;

/**
 * Drawables of the card rows and the pager's page divider.
 */
public final class IconIds {
    public static final int iconCheck = R.drawable.icon_check;
    public static final int iconLock = R.drawable.icon_lock;
    public static final int iconStar = R.drawable.icon_star;
    public static final int page_divider = R.drawable.page_divider;
}
