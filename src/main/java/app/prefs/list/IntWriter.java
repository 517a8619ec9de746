/*
 * Singleton Function3 writer for int preferences. invoke narrows any boxed Number with intValue,
 * so a Long 3000000000 wraps to -1294967296, and putInt then stages it for the caller to apply.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class IntWriter extends Lambda implements Function3 {
	public static final IntWriter INSTANCE;

	public final void write(SharedPreferences.Editor editor, String key, int value) {
		editor.putInt(key, value);
	}

	@Override
	public Object invoke(Object editor, Object key, Object value) {
		this.write((SharedPreferences.Editor)editor, (String)key, ((Number)value).intValue());
		return Unit.INSTANCE;
	}

	public IntWriter() {
		super(3);
	}

	static {
		IntWriter instance = new IntWriter();
		INSTANCE = instance;
	}
}
