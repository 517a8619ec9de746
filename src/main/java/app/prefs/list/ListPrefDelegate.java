package app.prefs.list;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;

/**
 * Delegate for a list of preference values in a [SharedPreferences], where one or
 * several object instances are appended to the base preference key to form a unique
 * preference name. For example, a dynamic preference name such as `amount_1_100`
 * ("amount", element "1" and element "100" appended) would have a base preference key
 * such as `amount` and "_" for the [separator].
 */
public final class ListPrefDelegate<T> {
	public final SharedPreferences preferences;
	public final String keyPrefix;
	public final int argCount;
	public final T defaultValue;
	public final String separator;
	public final PrefConverter<T> converter;

	/**
	 * Reads the key built from the arguments, falling back to defaultValue.
	 */
	public final T getValue(List<? extends Object> args) {
		return this.converter.getReader().invoke(this.preferences, this.buildKey(args), this.defaultValue);
	}

	/**
	 * Exactly argCount arguments are required, else RuntimeException. Prefix "amount", separator
	 * "_" and args [1, 100] give "amount_1_100". A null argument appends "null".
	 */
	public final String buildKey(List<? extends Object> args) {
		if (args.size() != this.argCount) {
			throw new RuntimeException("Invalid number of arguments (" + args.size() + ", expected " + this.argCount + ')');
		} else {
			StringBuilder buf = new StringBuilder();
			buf.append(this.keyPrefix);
			Iterator<? extends Object> iterator = args.iterator();

			while(iterator.hasNext()) {
				Object arg = iterator.next();
				// An argument containing the separator can make two lists share one key, e.g.
				// ["a_b", "c"] and ["a", "b_c"].
				buf.append(this.separator).append(arg);
			}

			return buf.toString();
		}
	}

	public final void setValue(List<? extends Object> args, T value) {
		SharedPreferences.Editor editor = this.preferences.edit();
		this.converter.getWriter().invoke(editor, this.buildKey(args), value);
		editor.apply();
	}

	public ListPrefDelegate(SharedPreferences preferences, String keyPrefix, int argCount, T defaultValue, String separator, PrefConverter<T> converter) {
		super();
		this.preferences = preferences;
		this.keyPrefix = keyPrefix;
		this.argCount = argCount;
		this.defaultValue = defaultValue;
		this.separator = separator;
		this.converter = converter;
	}
}
