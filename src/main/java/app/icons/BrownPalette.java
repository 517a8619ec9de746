/*
 * Resolves the brown theme's colors once, at construction, into the IconSet color fields: accent
 * for dark squares, primary for light squares, plus the brown legal-move, selection, check, hint
 * and last-move colors. Uses the same two resources as the brown entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class BrownPalette extends IconSet {

    public BrownPalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.brownAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.brownPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.brownLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.brownSelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.brownCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.brownHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.brownLastMove);
    }
}
