/*
 * Draws layered vector paths, each built from path-data text with one fill colour, by rendering
 * them into a bitmap the size of the bounds. draw calls renderBitmap, which keeps the cached
 * bitmap while its size still matches and otherwise renders a new one. Layers are filled in list
 * order, so later ones paint over earlier ones. Alpha is applied through the bitmap paint at draw
 * time, so changing it needs no re-render.
 */
package app.util.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;

import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Iterator;

public final class PathDrawable extends Drawable {
    public final int viewportWidth;
    public final int viewportHeight;
    public final ArrayList<PathLayer> paths;
    public Bitmap cachedBitmap;
    public final Paint bitmapPaint;
    public final Paint fillPaint;

    /**
     * False before the first render, which forces renderBitmap to build the bitmap.
     */
    public final boolean matchesSize(int width, int height) {
        return this.cachedBitmap != null && this.cachedBitmap.getWidth() == width && this.cachedBitmap.getHeight() == height;
    }

    public final void renderBitmap(int width, int height) {
        if (!this.matchesSize(width, height)) {
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Clears the bitmap to fully transparent, so areas outside every path stay
            // see-through.
            cachedBitmap.eraseColor(0);
            Canvas canvas = new Canvas(this.cachedBitmap);
            Matrix matrix = new Matrix();
            // The axes are scaled separately. For example, a 24x24 viewport drawn in 48x96 bounds
            // gives 2 across and 4 down, so the aspect ratio is not kept.
            matrix.postScale((float) width / (float) this.viewportWidth, (float) height / (float) this.viewportHeight);
            Iterator iterator = this.paths.iterator();

            while (iterator.hasNext()) {
                PathDrawable.PathLayer pathLayer = (PathDrawable.PathLayer) iterator.next();
                // Each render builds a fresh path, so the scaled copy leaves the lazily parsed
                // source path unchanged for later sizes.
                Path path = new Path();
                path.addPath(pathLayer.getPath(), matrix);
                // With even-odd filling, a subpath nested inside another becomes a hole.
                path.setFillType(Path.FillType.EVEN_ODD);
                this.fillPaint.setColor(pathLayer.getColor());
                canvas.drawPath(path, this.fillPaint);
            }

        }
    }

    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        // The bounds must be non-empty before draw, since Bitmap.createBitmap rejects a zero width
        // or height.
        this.renderBitmap(bounds.width(), bounds.height());
        canvas.drawBitmap(this.cachedBitmap, null, bounds, this.bitmapPaint);
    }

    public void setAlpha(int alpha) {
        this.bitmapPaint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    public int getOpacity() {
        // Translucent because pixels outside the paths stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public PathDrawable(int viewportWidth, int viewportHeight, PathDrawable.PathLayer... layers) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        // The varargs layers are copied into a new list in the order given, which sets the paint
        // order.
        this.paths = ArraysKt.toCollection(layers, new ArrayList<>());
        this.bitmapPaint = new Paint();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        this.fillPaint = paint;
    }

    public static final class PathLayer {
        public final int color;
        public final Lazy path;

        public final Path getPath() {
            return (Path) this.path.getValue();
        }

        public final int getColor() {
            return this.color;
        }

        public PathLayer(int color, final String path) {
            this.color = color;
            // path data is parsed on first use
            this.path = LazyKt.lazy(() -> PathParser.createPathFromPathData(path));
        }
    }
}
