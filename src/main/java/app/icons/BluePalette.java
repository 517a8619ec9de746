/*
 * Resolves the blue theme's colors once, at construction, into the IconSet color fields: accent
 * for dark squares, primary for light squares, plus the blue legal-move, selection, check, hint
 * and last-move colors. Uses the same two resources as the blue entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class BluePalette extends IconSet {

    public BluePalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.blueAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.bluePrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.blueLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.blueSelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.blueCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.blueHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.blueLastMove);
    }
}
