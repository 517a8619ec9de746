/*
 * Builds PrefDelegate and ListPrefDelegate instances over six shared converters, one per supported
 * type. The plain factories pass their arguments straight through. The ...Defaults variants also
 * take a bitmask and a marker, and they replace an argument with a built-in value when its bit is
 * set. RateDialogPrefs gets its zero defaults and "_" separator this way.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level functions for creating preference delegates.
 */
public final class PrefFactory {

	/**
	 * The converters are stateless singletons built once at class load and shared by every
	 * delegate of their type.
	 */
	public static final PrefConverter<Boolean> booleanConverter = new PrefConverter<Boolean>(BooleanReader.INSTANCE, BooleanWriter.INSTANCE);

	public static final PrefConverter<Long> longConverter = new PrefConverter<>(LongReader.INSTANCE, LongWriter.INSTANCE);

	public static final PrefConverter<Integer> intConverter = new PrefConverter<>(IntReader.INSTANCE, IntWriter.INSTANCE);

	public static final PrefConverter<Float> floatConverter = new PrefConverter<>(FloatReader.INSTANCE, FloatWriter.INSTANCE);

	public static final PrefConverter<String> stringConverter = new PrefConverter<>(StringReader.INSTANCE, StringWriter.INSTANCE);

	public static final PrefConverter<List<Integer>> intListConverter = new PrefConverter<>(IntListReader.INSTANCE, IntListWriter.INSTANCE);

	public static final PrefDelegate<Boolean> booleanPref(SharedPreferences preferences, String key, boolean defaultValue) {
		return new PrefDelegate<>(preferences, key, defaultValue, booleanConverter);
	}

	public static final PrefDelegate<Long> longPref(SharedPreferences preferences, String key, long defaultValue) {
		return new PrefDelegate<Long>(preferences, key, defaultValue, longConverter);
	}

	/**
	 * Bit 2 of mask replaces the passed defaultValue with 0L, so mask 2 with a default of 500
	 * still gives a delegate defaulting to 0. With mask 0 the caller's value is kept.
	 */
	public static PrefDelegate longPrefDefaults(SharedPreferences preferences, String key, long defaultValue, int mask, Object marker) {
		if ((mask & 2) != 0) {
			defaultValue = 0L;
		}

		return longPref(preferences, key, defaultValue);
	}

	public static final PrefDelegate<Integer> intPref(SharedPreferences prefs, String key, int defaultValue) {
		return new PrefDelegate<Integer>(prefs, key, defaultValue, intConverter);
	}

	/**
	 * Same scheme as longPrefDefaults: bit 2 forces the default to 0, and otherwise the given int
	 * is used.
	 */
	public static PrefDelegate intPrefDefaults(SharedPreferences prefs, String key, int defaultValue, int mask, Object marker) {
		if ((mask & 2) != 0) {
			defaultValue = 0;
		}

		return intPref(prefs, key, defaultValue);
	}

	/**
	 * Each call gets its own empty ArrayList as the default, so two delegates never share one
	 * mutable default list.
	 */
	public static final PrefDelegate<List<Integer>> intListPref(SharedPreferences preferences, String key) {
		return new PrefDelegate<List<Integer>>(preferences, key, new ArrayList<Integer>(0), intListConverter);
	}

	public static final PrefDelegate<String> stringPref(SharedPreferences preferences, String key, String defaultValue) {
		return new PrefDelegate<String>(preferences, key, defaultValue, stringConverter);
	}

	public static final ListPrefDelegate<Long> longPrefWithArgs(SharedPreferences preferences, String keyPrefix, int argCount, String separator, long defaultValue) {
		return new ListPrefDelegate<Long>(preferences, keyPrefix, argCount, defaultValue, separator, longConverter);
	}

	/**
	 * Bit 4 sets the separator to "_" and bit 8 sets the default to 0L. Mask 12 sets both, so a
	 * null separator passed in is replaced before any key is built.
	 */
	public static ListPrefDelegate longPrefWithArgsDefaults(SharedPreferences preferences, String keyPrefix, int argCount, String separator, long defaultValue, int mask, Object marker) {
		if ((mask & 4) != 0) {
			separator = "_";
		}

		if ((mask & 8) != 0) {
			defaultValue = 0L;
		}

		return longPrefWithArgs(preferences, keyPrefix, argCount, separator, defaultValue);
	}

	public static final ListPrefDelegate<Integer> intPrefWithArgs(SharedPreferences preferences, String keyPrefix, int argCount, String separator, int defaultValue) {
		return new ListPrefDelegate<Integer>(preferences, keyPrefix, argCount, defaultValue, separator, intConverter);
	}

	/**
	 * Int counterpart of longPrefWithArgsDefaults, using the same bits 4 and 8.
	 */
	public static ListPrefDelegate intPrefWithArgsDefaults(SharedPreferences preferences, String keyPrefix, int argCount, String separator, int defaultValue, int mask, Object marker) {
		if ((mask & 4) != 0) {
			separator = "_";
		}

		if ((mask & 8) != 0) {
			defaultValue = 0;
		}

		return intPrefWithArgs(preferences, keyPrefix, argCount, separator, defaultValue);
	}
}
