/*
 * Resolves the red theme's colors once, at construction, into the IconSet color fields: accent for
 * dark squares, primary for light squares, plus the red legal-move, selection, check, hint and
 * last-move colors. Uses the same two resources as the red entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class RedPalette extends IconSet {

    public RedPalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.redAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.redPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.redLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.redSelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.redCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.redHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.redLastMove);
    }
}
