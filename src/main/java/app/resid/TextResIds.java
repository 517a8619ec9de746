package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The view id of the thumbnail in the theme picker row.
 */
public final class TextResIds {
    public final static int thumbnailView = R.id.thumbnail_view;
}
