/*
 * LinearLayout that keeps a checked flag and reports it as the state_checked drawable state, so a
 * background selector can show it. setChecked rebuilds the drawable state only when the flag
 * really changes, onCreateDrawableState adds the checked entry, and drawableStateChanged pushes
 * the new state to the background and redraws.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final int[] checkedStateSet = { android.R.attr.state_checked };
	private boolean checked;

	public CheckableLinearLayout(Context context) {
		this(context, null);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable and focusable are set so the row takes touches and focus itself, as a
		// checkable list item.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for because mergeDrawableStates writes state_checked into spare
		// room at the end of the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, checkedStateSet);
		}
		return drawableState;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable d = getBackground();
		if (d != null)  {
			d.setState(getDrawableState());
			invalidate();
		}
	}


}
