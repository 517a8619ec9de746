/*
 * Draws a 2×2 checker of two colors as a small square preview of a board theme. setColors stores
 * the colors that onDraw uses. onDraw fills the four quarters of the view through drawCell, which
 * uses one shared Paint and RectF. onMeasure always reports a square and falls back to a size of
 * 48 dp when one side is unconstrained.
 */
package net.zalneza.chesslib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class ThemeThumbnailView extends View {

    public static final Companion companion = new Companion();

    /**
     * Reused for every quarter so that drawing allocates no rectangles.
     */
    public final RectF cellRect = new RectF();

    public int primaryColor;
    public int secondaryColor;

    public Paint paint;
    public int thumbnailSize;

    public ThemeThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Makes the framework call onDraw for this view.
        setWillNotDraw(false);
        // 48 dp in pixels; at a display density of 2.0 this is 96.
        thumbnailSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()));

        paint = new Paint();
        // Anti-aliasing is off, so the quarters meet with hard edges.
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
    }

    public ThemeThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final void setColors(int lightColor, int darkColor) {
        primaryColor = lightColor;
        secondaryColor = darkColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Top-left and bottom-right use the primary color and the other two use the secondary
        // color; a 96-pixel view gets 48-pixel quarters.
        cellRect.set(0f, 0f, (float) width / 2f, (float) height / 2f);
        drawCell(canvas, cellRect, primaryColor);

        cellRect.set((float) width / 2f, 0f, (float) width, (float) height / 2f);
        drawCell(canvas, cellRect, secondaryColor);

        cellRect.set(0f, (float) height / 2f, (float) width / 2f, (float) height);
        drawCell(canvas, cellRect, secondaryColor);

        cellRect.set((float) width / 2f, (float) height / 2f, (float) width, (float) height);
        drawCell(canvas, cellRect, primaryColor);
    }

    public final void drawCell(Canvas canvas, RectF cellRect, int color) {
        paint.setColor(color);
        canvas.drawRect(cellRect, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int chosenHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int size;

        // With an unspecified width the height decides the size, capped at thumbnailSize: a height
        // of 200 with a thumbnailSize of 96 gives 96. If both sides are unspecified, this branch
        // still uses the height spec's size.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            size = Math.min(thumbnailSize, chosenHeight);
        }
        else if (heightMode == MeasureSpec.UNSPECIFIED) {
            size = Math.min(thumbnailSize, chosenWidth);
        }
        else {
            // Both sides are bounded, by EXACTLY or AT_MOST alike, so the smaller side wins and
            // thumbnailSize is ignored: 300 by 120 gives 120.
            size = Math.min(chosenWidth, chosenHeight);
        }

        setMeasuredDimension(size, size);
    }

    public static final class Companion {
        public Companion() {
        }

    }
}
