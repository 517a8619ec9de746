/*
 * Builds a string of length characters, each drawn uniformly and independently from
 * charDictionary, so characters can repeat. Length 0 gives "", and a negative length throws.
 */
package util;

import kotlin.random.Random;

/**
 * Generates random strings from a given character dictionary.
 */
public final class RandomStrings {
	public static final String randomString(Random rnd, int length, String charDictionary) {
		StringBuilder sb = new StringBuilder(length);

		if (length > 0) {
			int count = 0;

			do {
				++count;
				char next = charDictionary.charAt(rnd.nextInt(charDictionary.length()));
				sb.append(next);
			} while (count < length);
		}

		return sb.toString();
	}
}
