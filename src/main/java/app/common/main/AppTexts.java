/*
 * Maps field names to generated string ids: a title and a description for each of seven apps, so
 * the app list reads each entry's name and text through one class.
 */
package app.common.main;

import net.zalneza.android.chess_problems.R;

/**
 * Titles and descriptions of the apps the app list shows.
 */
public final class AppTexts {
    /**
     * Each prefix names one app and has exactly two fields, a title and a description.
     */
    public static final int codewordsTitle = R.string.codewordsTitle;
    public static final int codewordsDescription = R.string.codewordsDescription;
    public static final int cubeConnectTitle = R.string.cubeConnectTitle;
    public static final int cubeConnectDescription = R.string.cubeConnectDescription;
    public static final int wordfitTitle = R.string.wordfitTitle;
    public static final int wordfitDescription = R.string.wordfitDescription;
    public static final int egoTitle = R.string.egoTitle;
    public static final int egoDescription = R.string.egoDescription;
    public static final int chessOpeningsTitle = R.string.chessOpeningsTitle;
    public static final int chessOpeningsDescription = R.string.chessOpeningsDescription;
    public static final int wordSearchTitle = R.string.wordSearchTitle;
    public static final int wordSearchDescription = R.string.wordSearchDescription;
    public static final int chessProblemsTitle = R.string.chessProblemsTitle;
    public static final int chessProblemsDescription = R.string.chessProblemsDescription;
}
