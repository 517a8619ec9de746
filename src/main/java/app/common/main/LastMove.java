/*
 * Maps field names to generated drawable ids: one icon for each of the seven prefixes that
 * AppTexts gives a title and a description.
 */
package app.common.main;

import net.zalneza.android.chess_problems.R;

/**
 * Icons of the apps the app list shows.
 */
public final class LastMove {
    public static final int codewordsIcon = R.drawable.codewords_icon;
    public static final int cubeConnectIcon = R.drawable.cube_connect_icon;
    public static final int wordfitIcon = R.drawable.wordfit_icon;
    public static final int egoIcon = R.drawable.ego_icon;
    public static final int chessOpeningsIcon = R.drawable.chess_openings_icon;
    public static final int wordSearchIcon = R.drawable.word_search_icon;
    public static final int chessProblemsIcon = R.drawable.chess_problems_icon;
}
