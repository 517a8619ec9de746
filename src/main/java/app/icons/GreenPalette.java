/*
 * Resolves the green theme's colors once, at construction, into the IconSet color fields: accent
 * for dark squares, primary for light squares, plus the green legal-move, selection, check, hint
 * and last-move colors. Uses the same two resources as the green entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class GreenPalette extends IconSet {

    public GreenPalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.greenAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.greenPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.greenLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.greenSelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.greenCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.greenHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.greenLastMove);
    }
}
