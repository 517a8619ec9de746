package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException when an id is absent.
 */
public final class SkyPalette extends IconSet {

    public SkyPalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.strokeWidth =
                resourceSet.getColor(ColorRes.skyAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.skyPrimary);
        this.tint =
                resourceSet.getColor(ColorRes.skyTint);
        this.padding =
                resourceSet.getColor(ColorRes.skyPadding);
        this.scale =
                resourceSet.getColor(ColorRes.skyScale);
        this.margin =
                resourceSet.getColor(ColorRes.skyMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.skyElevation);
    }
}
