/*
 * Singleton Function3 that serves as the List<Integer> reader for PrefFactory.intListConverter.
 * invoke only casts its three Object arguments to readList's typed parameters, and the decoding
 * itself is left to IntListPrefs.getIntList.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class IntListReader extends Lambda implements Function3 {
	public static final IntListReader INSTANCE;

	/**
	 * defaultValue is ignored. The result comes solely from IntListPrefs.getIntList for this key.
	 */
	public final List<Integer> readList(SharedPreferences pref, String key, List<Integer> defaultValue) {
		return IntListPrefs.getIntList(pref, key);
	}

	@Override
	public Object invoke(Object _pref, Object _prefKey, Object defaultValue) {
		return this.readList((SharedPreferences)_pref, (String)_prefKey, (List)defaultValue);
	}

	public IntListReader() {
		super(3);
	}

	static {
		IntListReader instance = new IntListReader();
		INSTANCE = instance;
	}
}
