/*
 * Binds one preference key, a default and a converter behind Kotlin's property-delegate signature.
 * Each getValue reads SharedPreferences again, with no caching. Each setValue opens its own
 * editor, stages the value through the converter's writer and calls apply, which updates memory at
 * once and writes to disk asynchronously.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

/**
 * Delegate for a preference value in a [SharedPreferences], handling
 * reading/writing values of the wrapped type.
 */
public final class PrefDelegate<T> {
	public final SharedPreferences preferences;
	public final String key;
	public final T defaultValue;
	public final PrefConverter<T> converter;

	public final T getValue(Object o, KProperty<?> _prop) {
		return this.converter.getReader().invoke(this.preferences, this.key, this.defaultValue);
	}

	public final void setValue(Object o, KProperty<?> _prop, T value) {
		SharedPreferences.Editor editor = this.preferences.edit();
		this.converter.getWriter().invoke(editor, this.key, value);
		editor.apply();
	}

	public PrefDelegate(SharedPreferences preferences, String key, T defaultValue, PrefConverter<T> converter) {
		super();
		this.preferences = preferences;
		this.key = key;
		this.defaultValue = defaultValue;
		this.converter = converter;
	}
}
