/*
 * View that fills a rectangle from its left edge in proportion to a progress value between 0 and
 * 1, in a colour that can be changed. Each setter stores its value and invalidates, and onDraw
 * repaints the bar from the stored progress.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleProgressBar extends View {

	private static final String TAG = SimpleProgressBar.class.getSimpleName();

	private float progress;

	private Paint barPaint;

	public SimpleProgressBar(Context context) {
		super(context);
		initPaint(context, null);
	}

	public SimpleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	private void initPaint(Context context, AttributeSet attrs) {
		// Clearing the will-not-draw flag makes sure onDraw is called for this view.
		setWillNotDraw(false);

		barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setColor(Color.rgb(110, 160, 255));
	}

	public void setProgress(float progress) {
		// Values outside 0 to 1 are clamped, so the bar never draws past either edge.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 1) {
			progress = 1;
		}
		this.progress = progress;

		invalidate();
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Progress 0.25 on a 400 px wide view fills the left 100 px.
		canvas.drawRect(0, 0, getWidth() * progress, getHeight(), barPaint);
	}
}
