/*
 * Singleton Function3 reading a long preference. invoke widens any boxed Number default with
 * longValue, so an Integer 0 becomes 0L, and getLong returns that default when the key is absent.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class LongReader extends Lambda implements Function3 {
	public static final LongReader INSTANCE;

	public final long read(SharedPreferences pref, String key, long defaultValue) {
		return pref.getLong(key, defaultValue);
	}

	@Override
	public Object invoke(Object prefs, Object key, Object defaultValue) {
		return this.read((SharedPreferences)prefs, (String)key, ((Number)defaultValue).longValue());
	}

	public LongReader() {
		super(3);
	}

	static {
		LongReader instance = new LongReader();
		INSTANCE = instance;
	}
}
