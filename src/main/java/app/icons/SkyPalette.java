/*
 * Resolves the sky theme's colors once, at construction, into the IconSet color fields: accent for
 * dark squares, primary for light squares, plus the sky legal-move, selection, check, hint and
 * last-move colors. Uses the same two resources as the sky entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class SkyPalette extends IconSet {

    public SkyPalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.skyAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.skyPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.skyLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.skySelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.skyCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.skyHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.skyLastMove);
    }
}
