/*
 * Formats with Locale.ROOT so the output ignores the device locale: "%.2f" with 1.5 gives "1.50"
 * even where the locale uses a decimal comma.
 */
package util;

import java.util.Arrays;
import java.util.Locale;

/**
 * Misc. string helper functions.
 */

public final class Strings {
	public static final String format(String pattern, Object... args) {
		Locale locale = Locale.ROOT;
		Object[] argsCopy = Arrays.copyOf(args, args.length);
		return String.format(locale, pattern, Arrays.copyOf(argsCopy, argsCopy.length));
	}
}
