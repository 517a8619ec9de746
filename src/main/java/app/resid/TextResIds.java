package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * The computer_move string resource under a generic name.
 */
public final class TextResIds {
    public final static int textId = R.string.computer_move;
}
