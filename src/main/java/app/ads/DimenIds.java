package app.ads;

/**
 * Dimensions of the card rows and the pager's page margin.
 */
public final class DimenIds {
    public static final int cardSpacing = R.dimen.card_spacing;
    public static final int cardHeight = R.dimen.card_height;
    public static final int page_margin = R.dimen.page_margin;
}
