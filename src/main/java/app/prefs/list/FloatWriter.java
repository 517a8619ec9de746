/*
 * Singleton Function3 writer for float preferences. The boxed value may be any Number and is
 * narrowed with floatValue, so a Double 0.1 becomes the nearest float, before putFloat stages it
 * in the editor.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class FloatWriter extends Lambda implements Function3 {
	public static final FloatWriter INSTANCE;

	public final void write(SharedPreferences.Editor editor, String key, float value) {
		editor.putFloat(key, value);
	}

	@Override
	public Object invoke(Object editor, Object key, Object value) {
		this.write((SharedPreferences.Editor)editor, (String)key, ((Number)value).floatValue());
		return Unit.INSTANCE;
	}

	public FloatWriter() {
		super(3);
	}

	static {
		FloatWriter instance = new FloatWriter();
		INSTANCE = instance;
	}
}
