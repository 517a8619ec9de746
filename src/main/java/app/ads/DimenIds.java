package app.ads;

/**
 * Must match the dimension ids in the packaged resources, or lookups fail.
 */
public final class DimenIds {
    public static final int cardSpacing = 2131165347;
    public static final int cardHeight = 2131165583;
    public static final int page_margin = R.dimen.page_margin;
}
