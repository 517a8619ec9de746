/*
 * Copies the string ids of the six theme display names. The field names are the same keys that
 * BoardTheme.fromName switches on.
 */
package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The display names of the board themes (string ids).
 */
public final class ThemeIds {
    public static final int blue = R.string.theme_blue;
    public static final int brown = R.string.theme_brown;
    public static final int book = R.string.theme_book;
    public static final int sky = R.string.theme_sky;
    public static final int red = R.string.theme_red;
    public static final int green = R.string.theme_green;
}
