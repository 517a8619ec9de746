/*
 * Singleton Function3 writer for boolean preferences: invoke unboxes the value, stages it with
 * putBoolean and returns Unit. Nothing is persisted until the caller applies the editor, as both
 * delegates' setValue do.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class BooleanWriter extends Lambda implements Function3 {
	public static final BooleanWriter INSTANCE;

	public final void write(SharedPreferences.Editor editor, String key, boolean value) {
		editor.putBoolean(key, value);
	}

	@Override
	public Object invoke(Object editor, Object key, Object value) {
		this.write((SharedPreferences.Editor)editor, (String)key, (Boolean)value);
		return Unit.INSTANCE;
	}

	public BooleanWriter() {
		super(3);
	}

	static {
		BooleanWriter instance = new BooleanWriter();
		INSTANCE = instance;
	}
}
