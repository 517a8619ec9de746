/*
 * Singleton Function3 writer for long preferences. invoke widens any boxed Number with longValue,
 * so an Integer is stored as a long, and putLong only stages the value until the editor is
 * applied.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class LongWriter extends Lambda implements Function3 {
	public static final LongWriter INSTANCE;

	public final void write(SharedPreferences.Editor editor, String key, long value) {
		editor.putLong(key, value);
	}

	@Override
	public Object invoke(Object editor, Object key, Object value) {
		this.write((SharedPreferences.Editor)editor, (String)key, ((Number)value).longValue());
		return Unit.INSTANCE;
	}

	public LongWriter() {
		super(3);
	}

	static {
		LongWriter instance = new LongWriter();
		INSTANCE = instance;
	}
}
