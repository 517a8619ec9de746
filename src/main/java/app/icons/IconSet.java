/*
 * Holds one board theme's colour values and its piece drawables. Subclasses, such as the palettes
 * that BoardTheme creates, set the colour fields. getIcon loads a piece's drawable from the
 * resources the first time it is asked for, then keeps it in a cache held by each instance.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import net.zalneza.android.chess_problems.R;

/**
 * A board theme: the seven board colours the palettes load, and the piece icons.
 */
public abstract class IconSet {
    public int darkSquareColor;
    public int lightSquareColor;
    public int legalMoveColor;
    public int selectionColor;
    public int checkColor;
    public int hintColor;
    public int lastMoveColor;

    // Placeholder piece drawables, indexed by piece type (1 K, 2 Q, 3 B, 4 N, 5 R, 6 P)
    private static final int[] WHITE_PIECES = {0, R.drawable.piece_white_king, R.drawable.piece_white_queen,
            R.drawable.piece_white_bishop, R.drawable.piece_white_knight, R.drawable.piece_white_rook, R.drawable.piece_white_pawn};
    private static final int[] BLACK_PIECES = {0, R.drawable.piece_black_king, R.drawable.piece_black_queen,
            R.drawable.piece_black_bishop, R.drawable.piece_black_knight, R.drawable.piece_black_rook, R.drawable.piece_black_pawn};

    /**
     * Lazily filled cache keyed by type << 2 | color. For example, a queen (type 2) in colour 1
     * gives 8 | 1 = 9. Types 1 to 6 with colours 1 or 2 reach at most 26, which fits inside the 32
     * slots.
     */
    private final Drawable[] icons = new Drawable[32];
    private final Resources resources;

    public IconSet(Context context) {
        this.resources = context.getResources();
    }

    /**
     * The icon of a piece: its hue tells the type, a light one is white (1), a dark one black (2).
     */
    public Drawable getIcon(int type, int color) {
        int key = type << 2 | color;
        if (icons[key] == null) {
            // Any colour other than 1 takes the black set.
            int[] pieces = color == 1 ? WHITE_PIECES : BLACK_PIECES;
            icons[key] = ResourcesCompat.getDrawable(resources, pieces[type], null);
        }
        return icons[key];
    }
}
