package app.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.util.graphics.PathDrawable;

/**
 * A board theme: the seven board colours the palettes load, and the piece icons. The field
 * names hold: fillAlpha light square (Primary), strokeWidth dark square (Accent), tint legal-move
 * mark, padding selected square, scale check outline, margin hint square, elevation last-move
 * outline.
 */
public abstract class IconSet {
    public int strokeWidth;
    public int fillAlpha;
    public int tint;
    public int padding;
    public int scale;
    public int margin;
    public int elevation;

    // Placeholder piece shapes on a 24x24 viewport, indexed by piece type (1 K, 2 Q, 3 B, 4 N, 5 R, 6 P)
    private static final float[][] SHAPES = {
            null,
            {11, 2, 13, 2, 13, 5, 16, 5, 16, 7, 13, 7, 13, 10, 17, 10, 19, 21, 5, 21, 7, 10, 11, 10, 11, 7, 8, 7, 8, 5, 11, 5},
            {3, 7, 7.5f, 14, 8, 5, 12, 13, 16, 5, 16.5f, 14, 21, 7, 19, 21, 5, 21},
            {12, 2, 17, 10, 14, 15, 17, 15, 17, 21, 7, 21, 7, 15, 10, 15, 7, 10},
            {8, 21, 8, 14, 13, 10, 6, 11, 9, 4, 15, 3, 19, 8, 19, 21},
            {5, 3, 8, 3, 8, 6, 10.5f, 6, 10.5f, 3, 13.5f, 3, 13.5f, 6, 16, 6, 16, 3, 19, 3, 19, 9, 16, 9, 16, 17, 19, 17, 19, 21, 5, 21, 5, 17, 8, 17, 8, 9, 5, 9},
            {10, 4, 14, 4, 14, 8, 16, 8, 16, 10, 14, 10, 17, 21, 7, 21, 10, 10, 8, 10, 8, 8, 10, 8}
    };

    private final Drawable[] icons = new Drawable[32];

    public IconSet(Context context) {
    }

    /**
     * The icon of a piece: its shape tells the type, a light body with a dark rim is white (1), a
     * dark body with a light rim is black (2).
     */
    public Drawable getIcon(int type, int color) {
        int key = type << 2 | color;
        if (icons[key] == null) {
            boolean white = color == 1;
            icons[key] = new PathDrawable(24, 24,
                    new PathDrawable.PathLayer(white ? 0xFF202020 : 0xFFE8E8E8, pathData(SHAPES[type], 1f)),
                    new PathDrawable.PathLayer(white ? 0xFFFFFFFF : 0xFF202020, pathData(SHAPES[type], 0.8f)));
        }
        return icons[key];
    }

    // The polygon as SVG path data, shrunk by factor around the viewport's centre
    private static String pathData(float[] points, float factor) {
        StringBuilder data = new StringBuilder("M");
        for (int i = 0; i < points.length; i += 2) {
            data.append(i == 0 ? "" : " L").append(12 + (points[i] - 12) * factor).append(',')
                    .append(12.5f + (points[i + 1] - 12.5f) * factor);
        }
        return data.append(" Z").toString();
    }
}
