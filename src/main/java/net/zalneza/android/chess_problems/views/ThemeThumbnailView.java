/*
 * Draws a two-colour thumbnail as a 2 by 2 checker, with the primary colour top-left and
 * bottom-right and the secondary colour in the other two cells. Every constructor funnels into the
 * three-argument one, which sets a 48 dp minimum used when measuring and one fill paint reused for
 * all tiles. Measuring always yields a square.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import net.zalneza.commonlib.util.DisplayUtils;

public final class ThemeThumbnailView extends View {
	public static final Companion companion = new Companion(null);
	private int minSize;
	private final RectF tileRect;
	private int primaryColor;
	private int secondaryColor;
	private Paint paint;

	public ThemeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.tileRect = new RectF();
		this.setWillNotDraw(false);
		int minWidthDp = 48;
		// DisplayUtils converts 48 dp to pixels, and the result is rounded to a whole pixel.
		this.minSize = Math.round(DisplayUtils.dpToPx(context, minWidthDp));
		this.paint = new Paint();
		this.paint.setAntiAlias(false);
		this.paint.setStyle(Paint.Style.FILL);
	}

	// constructor for Kotlin default arguments; the mask tells which arguments take their defaults
	public ThemeThumbnailView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
		this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
	}

	public ThemeThumbnailView(Context context, AttributeSet attrs) {
		// Mask 4 replaces defStyle with 0 and keeps attrs.
		this(context, attrs, 0, 4, null);
	}

	public ThemeThumbnailView(Context context) {
		// Mask 6 sets both bits, so attrs becomes null and defStyle 0.
		this(context, null, 0, 6, null);
	}

	private final void fillTile(Canvas canvas, RectF rect, int color) {
		this.paint.setColor(color);
		canvas.drawRect(rect, this.paint);
	}

	/**
	 * Doesn't redraw; the new colours show on the next draw.
	 */
	public final void setColors(int primaryColor, int secondaryColor) {
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
	}

	/**
	 * tileRect is reused for each quarter, with edges at half the width and height, so a 101 by
	 * 101 view splits at 50.5.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		this.tileRect.set(0.0F, 0.0F, (float) width / 2.0F, (float) height / 2.0F);
		this.fillTile(canvas, this.tileRect, this.primaryColor);
		this.tileRect.set((float) width / 2.0F, 0.0F, (float) width, (float) height / 2.0F);
		this.fillTile(canvas, this.tileRect, this.secondaryColor);
		this.tileRect.set(0.0F, (float) height / 2.0F, (float) width / 2.0F, (float) height);
		this.fillTile(canvas, this.tileRect, this.secondaryColor);
		this.tileRect.set((float) width / 2.0F, (float) height / 2.0F, (float) width, (float) height);
		this.fillTile(canvas, this.tileRect, this.primaryColor);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int measuredWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int measuredHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		// With one axis unspecified, the other axis caps minSize, so minSize 144 against a height
		// of 100 gives 100 by 100; otherwise the smaller of the two sizes wins.
		int size = measuredWidthMode == View.MeasureSpec.UNSPECIFIED ? 
				Math.min(this.minSize, measuredHeight) : (measuredHeightMode == View.MeasureSpec.UNSPECIFIED ? 
				Math.min(this.minSize, measuredWidth) : Math.min(measuredWidth, measuredHeight));
		this.setMeasuredDimension(size, size);
	}

	/**
	 * Holds no members; its public constructor only forwards to the private one.
	 */
	public static final class Companion {
		private Companion() { }

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
