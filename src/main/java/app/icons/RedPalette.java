package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException for an absent id.
 */
public final class RedPalette extends IconSet {

    public RedPalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.strokeWidth =
                resourceSet.getColor(ColorRes.redAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.redPrimary);
        this.tint =
                resourceSet.getColor(ColorRes.redTint);
        this.padding =
                resourceSet.getColor(ColorRes.redPadding);
        this.scale =
                resourceSet.getColor(ColorRes.redScale);
        this.margin =
                resourceSet.getColor(ColorRes.redMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.redElevation);
    }
}
