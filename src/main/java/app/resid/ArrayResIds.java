package app.resid;

import net.zalneza.android.chess_problems.R;

/**
 * Labels and values arrays for move history, under generic names.
 */
public final class ArrayResIds {
    public static final int arrayIdOne = R.array.move_history_labels;
    public static final int arrayIdTwo = R.array.move_history_values;
}
