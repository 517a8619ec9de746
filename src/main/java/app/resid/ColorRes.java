package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The seven board colours of each theme, loaded into the IconSet fields: Primary light square,
 * Accent dark square, Tint legal-move mark, Padding selection, Scale check outline, Margin hint
 * square, Elevation last-move outline.
 */
public final class ColorRes {
    public static final int bluePrimary = R.color.theme_blue_square_light;
    public static final int blueAccent = R.color.theme_blue_square_dark;
    public static final int blueTint = R.color.theme_blue_legal_move;
    public static final int bluePadding = R.color.theme_blue_selection;
    public static final int blueScale = R.color.theme_blue_check;
    public static final int blueMargin = R.color.theme_blue_hint;
    public static final int blueElevation = R.color.theme_blue_last_move;
    public static final int brownPrimary = R.color.theme_brown_square_light;
    public static final int brownAccent = R.color.theme_brown_square_dark;
    public static final int brownTint = R.color.theme_brown_legal_move;
    public static final int brownPadding = R.color.theme_brown_selection;
    public static final int brownScale = R.color.theme_brown_check;
    public static final int brownMargin = R.color.theme_brown_hint;
    public static final int brownElevation = R.color.theme_brown_last_move;
    public static final int bookPrimary = R.color.theme_book_square_light;
    public static final int bookAccent = R.color.theme_book_square_dark;
    public static final int bookTint = R.color.theme_book_legal_move;
    public static final int bookPadding = R.color.theme_book_selection;
    public static final int bookScale = R.color.theme_book_check;
    public static final int bookMargin = R.color.theme_book_hint;
    public static final int bookElevation = R.color.theme_book_last_move;
    public static final int skyPrimary = R.color.theme_sky_square_light;
    public static final int skyAccent = R.color.theme_sky_square_dark;
    public static final int skyTint = R.color.theme_sky_legal_move;
    public static final int skyPadding = R.color.theme_sky_selection;
    public static final int skyScale = R.color.theme_sky_check;
    public static final int skyMargin = R.color.theme_sky_hint;
    public static final int skyElevation = R.color.theme_sky_last_move;
    public static final int redPrimary = R.color.theme_red_square_light;
    public static final int redAccent = R.color.theme_red_square_dark;
    public static final int redTint = R.color.theme_red_legal_move;
    public static final int redPadding = R.color.theme_red_selection;
    public static final int redScale = R.color.theme_red_check;
    public static final int redMargin = R.color.theme_red_hint;
    public static final int redElevation = R.color.theme_red_last_move;
    public static final int greenPrimary = R.color.theme_green_square_light;
    public static final int greenAccent = R.color.theme_green_square_dark;
    public static final int greenTint = R.color.theme_green_legal_move;
    public static final int greenPadding = R.color.theme_green_selection;
    public static final int greenScale = R.color.theme_green_check;
    public static final int greenMargin = R.color.theme_green_hint;
    public static final int greenElevation = R.color.theme_green_last_move;
}
