/*
 * Singleton Function3 that reads a boolean preference for PrefFactory.booleanConverter. invoke
 * unboxes the default as Boolean, so a null default throws NullPointerException, and getBoolean
 * returns that default when the key is absent.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class BooleanReader extends Lambda implements Function3 {
	public static final BooleanReader INSTANCE;

	public final boolean read(SharedPreferences pref, String key, boolean defaultValue) {
		return pref.getBoolean(key, defaultValue);
	}

	@Override
	public Object invoke(Object prefs, Object key, Object defaultValue) {
		return this.read((SharedPreferences)prefs, (String)key, (Boolean)defaultValue);
	}

	public BooleanReader() {
		super(3);
	}

	static {
		BooleanReader instance = new BooleanReader();
		INSTANCE = instance;
	}
}
