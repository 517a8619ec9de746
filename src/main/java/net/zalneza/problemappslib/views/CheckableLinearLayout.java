/*
 * A LinearLayout that keeps a checked flag and adds android's state_checked to its drawable state,
 * so a background selector can show it; implementing Checkable lets other code set, read and
 * toggle the flag.
 */
package net.zalneza.problemappslib.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Simple checkable layout.
 * Checkable flag defined by android:state_checked.
 */
public final class CheckableLinearLayout extends LinearLayout implements Checkable {

	public boolean isChecked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Clickable and focusable by default, so pressed and focused states reach the background
		// too.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable bgDrawable = getBackground();
		if(bgDrawable != null) {
			// Pushes the current state to the background and redraws it.
			bgDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value does nothing, which skips a needless drawable refresh.
		if(isChecked == checked) return;

		isChecked = checked;
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot reserves room for state_checked, which is merged in below only when
		// checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if(isChecked()) {
			View.mergeDrawableStates(drawableState, new int[]{android.R.attr.state_checked});
		}

		return drawableState;
	}
}
