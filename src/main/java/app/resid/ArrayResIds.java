package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The row layout of the theme picker list (a TextView text1 and a ThemeThumbnailView).
 */
public final class ArrayResIds {
    public static final int themeListRow = R.layout.theme_list_preference_row;
}
