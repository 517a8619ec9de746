/*
 * Exposes the default spacing dimension's resource id as a constant.
 */
package app.main;

public final class DimenRes {

    public static final int defaultSpacing = R.dimen.default_spacing;
}
