/*
 * Singleton Function3 reading a float preference. invoke accepts any boxed Number as the default
 * and converts it with floatValue, so an Integer 2 becomes 2.0f, and getFloat returns that default
 * when the key is absent.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class FloatReader extends Lambda implements Function3 {
	public static final FloatReader INSTANCE;

	public final float read(SharedPreferences pref, String key, float defaultValue) {
		return pref.getFloat(key, defaultValue);
	}

	@Override
	public Object invoke(Object _prefs, Object _key, Object defaultValue) {
		return this.read((SharedPreferences)_prefs, (String)_key, ((Number)defaultValue).floatValue());
	}

	public FloatReader() {
		super(3);
	}

	static {
		FloatReader instance = new FloatReader();
		INSTANCE = instance;
	}
}
