/*
 * Draws a filled bar from the left edge across the progress fraction of the width; setProgress
 * clamps the fraction to 0..1 and setBarColor changes the fill, and each redraws.
 */
package net.zalneza.problemappslib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class SimpleProgressBar extends View {

	public final Paint barPaint;

	public float progress;

	public SimpleProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);

		this.barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setColor(Color.rgb(110, 160, 255));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, width 200 and progress 0.25 fill x from 0 to 50.
		canvas.drawRect(0, 0, getWidth() * progress, getHeight(), barPaint);
	}

	public final void setProgress(float newProgress) {
		// For example, 1.5 becomes 1 and -0.2 becomes 0, so the bar never overflows the view or
		// draws backwards.
		progress = Math.min(1f, Math.max(0f, newProgress));
		invalidate();
	}

	public final void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}
}
