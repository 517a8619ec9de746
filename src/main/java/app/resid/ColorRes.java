/*
 * Copies the generated colour ids of six board themes into constants, seven per theme and always
 * in the same order. The six prefixes match ThemeIds' fields and the names BoardTheme.fromName
 * switches on. Every constant reads R.color directly, so a colour resource that is renamed or
 * removed fails the build in this class.
 */
package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The seven board colours of each theme, loaded into the IconSet fields: Primary light square,
 * Accent dark square, then the legal-move mark, selection, check outline, hint square and last-move
 * outline.
 */
public final class ColorRes {
    /**
     * In every group, Primary is the light square and Accent the dark one, despite the generic
     * names.
     */
    public static final int bluePrimary = R.color.theme_blue_square_light;
    public static final int blueAccent = R.color.theme_blue_square_dark;
    public static final int blueLegalMove = R.color.theme_blue_legal_move;
    public static final int blueSelection = R.color.theme_blue_selection;
    public static final int blueCheck = R.color.theme_blue_check;
    public static final int blueHint = R.color.theme_blue_hint;
    public static final int blueLastMove = R.color.theme_blue_last_move;
    /**
     * Brown is the theme BoardTheme.fromName falls back to when even the default name is unknown.
     */
    public static final int brownPrimary = R.color.theme_brown_square_light;
    public static final int brownAccent = R.color.theme_brown_square_dark;
    public static final int brownLegalMove = R.color.theme_brown_legal_move;
    public static final int brownSelection = R.color.theme_brown_selection;
    public static final int brownCheck = R.color.theme_brown_check;
    public static final int brownHint = R.color.theme_brown_hint;
    public static final int brownLastMove = R.color.theme_brown_last_move;
    /**
     * The book group, which BoardTheme.fromName picks for the stored name "book".
     */
    public static final int bookPrimary = R.color.theme_book_square_light;
    public static final int bookAccent = R.color.theme_book_square_dark;
    public static final int bookLegalMove = R.color.theme_book_legal_move;
    public static final int bookSelection = R.color.theme_book_selection;
    public static final int bookCheck = R.color.theme_book_check;
    public static final int bookHint = R.color.theme_book_hint;
    public static final int bookLastMove = R.color.theme_book_last_move;
    /**
     * The sky group, picked for the stored name "sky".
     */
    public static final int skyPrimary = R.color.theme_sky_square_light;
    public static final int skyAccent = R.color.theme_sky_square_dark;
    public static final int skyLegalMove = R.color.theme_sky_legal_move;
    public static final int skySelection = R.color.theme_sky_selection;
    public static final int skyCheck = R.color.theme_sky_check;
    public static final int skyHint = R.color.theme_sky_hint;
    public static final int skyLastMove = R.color.theme_sky_last_move;
    /**
     * The red group, picked for the stored name "red".
     */
    public static final int redPrimary = R.color.theme_red_square_light;
    public static final int redAccent = R.color.theme_red_square_dark;
    public static final int redLegalMove = R.color.theme_red_legal_move;
    public static final int redSelection = R.color.theme_red_selection;
    public static final int redCheck = R.color.theme_red_check;
    public static final int redHint = R.color.theme_red_hint;
    public static final int redLastMove = R.color.theme_red_last_move;
    /**
     * The green group, the last of the six, picked for the stored name "green".
     */
    public static final int greenPrimary = R.color.theme_green_square_light;
    public static final int greenAccent = R.color.theme_green_square_dark;
    public static final int greenLegalMove = R.color.theme_green_legal_move;
    public static final int greenSelection = R.color.theme_green_selection;
    public static final int greenCheck = R.color.theme_green_check;
    public static final int greenHint = R.color.theme_green_hint;
    public static final int greenLastMove = R.color.theme_green_last_move;
}
