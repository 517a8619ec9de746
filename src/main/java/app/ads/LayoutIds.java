/*
 * Holds the layout resource id used for each product item row.
 */
package app.ads;

public final class LayoutIds {
    public static final int productItemLayout = R.layout.product_item_layout;
}
