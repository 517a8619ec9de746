package app.icons;

import android.content.Context;
import android.content.res.Resources;
import app.resid.ColorRes;

/**
 * Loads seven color values into the inherited IconSet fields; getColor throws
 * Resources.NotFoundException when an id is absent.
 */
public final class BookPalette extends IconSet {

    public BookPalette(Context context) {
        super(context);
        // These run after the superclass constructor, so they replace anything it assigned.
        Resources resourceSet = context.getResources();
        this.strokeWidth =
                resourceSet.getColor(ColorRes.bookAccent);
        this.fillAlpha =
                resourceSet.getColor(ColorRes.bookPrimary);
        this.tint =
                resourceSet.getColor(ColorRes.bookTint);
        this.padding =
                resourceSet.getColor(ColorRes.bookPadding);
        this.scale =
                resourceSet.getColor(ColorRes.bookScale);
        this.margin =
                resourceSet.getColor(ColorRes.bookMargin);
        this.elevation =
                resourceSet.getColor(ColorRes.bookElevation);
    }
}
