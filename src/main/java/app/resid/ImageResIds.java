/*
 * Exposes three drawable resource ids under numbered names, the third being the undo_48 image.
 */
package app.resid;

import net.zalneza.android.chess_problems.R;

public final class ImageResIds {
    public final static int icon1 = R.drawable.icon1;
    public final static int icon2 = R.drawable.icon2;
    public final static int icon3 = R.drawable.undo_48;
}
