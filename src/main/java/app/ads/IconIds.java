package app.ads;

/**
 * Must match the drawable ids in the packaged resources, or lookups fail.
 */
public final class IconIds {
    public static final int iconCheck = 2131230835;
    public static final int iconLock = 2131230838;
    public static final int iconStar = 2131230910;
    public static final int page_divider = R.drawable.page_divider;
}
