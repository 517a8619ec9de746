/*
 * Resolves the book theme's colors once, at construction, into the IconSet color fields: accent
 * for dark squares, primary for light squares, plus the book legal-move, selection, check, hint
 * and last-move colors. Uses the same two resources as the book entry in ThemeList.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

public final class BookPalette extends IconSet {

    public BookPalette(Context context) {
        super(context);
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.bookAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.bookPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.bookLegalMove);
        this.selectionColor =
                resourceSet.getColor(ColorRes.bookSelection);
        this.checkColor =
                resourceSet.getColor(ColorRes.bookCheck);
        this.hintColor =
                resourceSet.getColor(ColorRes.bookHint);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.bookLastMove);
    }
}
