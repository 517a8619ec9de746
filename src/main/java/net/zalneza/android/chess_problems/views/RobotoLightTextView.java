/*
 * TextView that sets the light typeface held by the app instance in every constructor.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.zalneza.android.chess_problems.MyApp;

public class RobotoLightTextView extends TextView {

	public RobotoLightTextView(Context context) {
		super(context);
		applyTypeface(context, null);
	}

	public RobotoLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(context, attrs);
	}

	public RobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(context, attrs);
	}

	private void applyTypeface(Context context, AttributeSet attrs) {
		// In the layout editor's preview isInEditMode is true, so the MyApp lookup is skipped and
		// the default font stays.
		if (!isInEditMode()) {
			setTypeface(MyApp.getInstance().getLightTypeface());
		}
	}

}
