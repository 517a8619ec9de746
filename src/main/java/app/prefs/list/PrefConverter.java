/*
 * Pairs the read and write functions for one value type. A reader takes preferences, key and
 * default and returns the stored value. A writer takes an editor, key and value and only stages
 * the change. The constructor's unchecked casts narrow the wildcard types to the exact field
 * types.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Helper to configure how a preference value should be handled.
 */
public final class PrefConverter<T> {
	public final Function3<SharedPreferences, String, T, T> reader;
	public final Function3<SharedPreferences.Editor, String, T, Unit> writer;

	public final Function3<SharedPreferences, String, T, T> getReader() {
		return this.reader;
	}

	public final Function3<SharedPreferences.Editor, String, T, Unit> getWriter() {
		return this.writer;
	}

	public PrefConverter(Function3<? super SharedPreferences, ? super String, ? super T, ? extends T> reader, Function3<? super SharedPreferences.Editor, ? super String, ? super T, Unit> writer) {
		super();
		this.reader = (Function3)reader;
		this.writer = (Function3)writer;
	}
}
