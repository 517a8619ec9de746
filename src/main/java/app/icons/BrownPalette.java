package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException when an id is absent.
 */
public final class BrownPalette extends IconSet {

    public BrownPalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.strokeWidth =
                resourceSet.getColor(ColorRes.brownAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.brownPrimary);
        this.tint =
                resourceSet.getColor(ColorRes.brownTint);
        this.padding =
                resourceSet.getColor(ColorRes.brownPadding);
        this.scale =
                resourceSet.getColor(ColorRes.brownScale);
        this.margin =
                resourceSet.getColor(ColorRes.brownMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.brownElevation);
    }
}
