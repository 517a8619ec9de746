package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException when an id is absent.
 */
public final class BluePalette extends IconSet {

    public BluePalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.strokeWidth =
                resourceSet.getColor(ColorRes.blueAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.bluePrimary);
        this.tint =
                resourceSet.getColor(ColorRes.blueTint);
        this.padding =
                resourceSet.getColor(ColorRes.bluePadding);
        this.scale =
                resourceSet.getColor(ColorRes.blueScale);
        this.margin =
                resourceSet.getColor(ColorRes.blueMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.blueElevation);
    }
}
