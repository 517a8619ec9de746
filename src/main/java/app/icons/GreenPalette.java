package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException when an id is absent.
 */
public final class GreenPalette extends IconSet {

    public GreenPalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.darkSquareColor =
                resourceSet.getColor(ColorRes.greenAccent);
        this.lightSquareColor =
                resourceSet.getColor(ColorRes.greenPrimary);
        this.legalMoveColor =
                resourceSet.getColor(ColorRes.greenTint);
        this.selectionColor =
                resourceSet.getColor(ColorRes.greenPadding);
        this.checkColor =
                resourceSet.getColor(ColorRes.greenScale);
        this.hintColor =
                resourceSet.getColor(ColorRes.greenMargin);
        this.lastMoveColor =
                resourceSet.getColor(ColorRes.greenElevation);
    }
}
