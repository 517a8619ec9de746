/*
 * Singleton Function3 used by PrefFactory.stringConverter. It returns prefs.getString for the key,
 * and falls back to defaultValue, which may be null, when the key is absent.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class StringReader extends Lambda<String> implements Function3<SharedPreferences, String, String, String> {
	public static final StringReader INSTANCE;

	@Override
	public final String invoke(SharedPreferences prefs, String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public StringReader() {
		super(3);
	}

	static {
		StringReader instance = new StringReader();
		INSTANCE = instance;
	}
}
