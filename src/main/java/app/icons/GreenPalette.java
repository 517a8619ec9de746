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
        this.strokeWidth =
                resourceSet.getColor(ColorRes.greenAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.greenPrimary);
        this.tint =
                resourceSet.getColor(ColorRes.greenTint);
        this.padding =
                resourceSet.getColor(ColorRes.greenPadding);
        this.scale =
                resourceSet.getColor(ColorRes.greenScale);
        this.margin =
                resourceSet.getColor(ColorRes.greenMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.greenElevation);
    }
}
