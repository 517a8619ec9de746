/*
 * Singleton Function3 reading an int preference. invoke converts any boxed Number default with
 * intValue, so a Long 5 becomes 5, and getInt returns that default when the key is missing.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class IntReader extends Lambda implements Function3 {
	public static final IntReader INSTANCE;

	public final int read(SharedPreferences pref, String key, int defaultValue) {
		return pref.getInt(key, defaultValue);
	}

	@Override
	public Object invoke(Object _prefs, Object _key, Object defaultValue) {
		return this.read((SharedPreferences)_prefs, (String)_key, ((Number)defaultValue).intValue());
	}

	public IntReader() {
		super(3);
	}

	static {
		IntReader instance = new IntReader();
		INSTANCE = instance;
	}
}
