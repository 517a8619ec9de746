/*
 * A single shared, stateless three-argument function object that stages a string in a
 * SharedPreferences editor. invoke casts its untyped arguments, calls write and returns Unit, so
 * Kotlin code can pass INSTANCE wherever a function of editor, key and value is expected.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class StringWriter extends Lambda implements Function3 {
	public static final StringWriter INSTANCE;

	/**
	 * A null value removes the key instead of storing null. The change stays staged until applied.
	 */
	public final void write(SharedPreferences.Editor editor, String key, String value) {
		editor.putString(key, value);
	}

	@Override
	public Object invoke(Object editor, Object key, Object value) {
		this.write((SharedPreferences.Editor)editor, (String)key, (String)value);
		return Unit.INSTANCE;
	}

	public StringWriter() {
		super(3);
	}

	static {
		StringWriter instance = new StringWriter();
		INSTANCE = instance;
	}
}
