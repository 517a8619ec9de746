/*
 * Stores an integer list in SharedPreferences as one comma-separated string and reads it back; an
 * empty list is saved as an empty string, which reads back as an empty list.
 */
package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class IntListPrefs {

	public static final List<Integer> getIntList(SharedPreferences sp, String name) {
		String csv = sp.getString(name, null);
		if (csv == null || csv.length() == 0) {
			return new ArrayList<>();
		}
		// Example: "3,14,7" becomes [3, 14, 7]; any part that is not a decimal int makes
		// Integer.parseInt throw NumberFormatException.
		List<String> parts = StringsKt.split(csv, new char[]{','}, false, 0);
		ArrayList<Integer> mapped = new ArrayList<Integer>();
		for (String p : parts) {
			mapped.add(Integer.parseInt(p));
		}
		return mapped;
	}
	
	public static final SharedPreferences.Editor putIntList(SharedPreferences.Editor editor, String name, List<Integer> value) {
		// A negative limit means no truncation, so the "..." marker is never used.
		String csv = CollectionsKt.joinToString(value, ",", "", "", -1, "...", IntToString.INSTANCE);
		// Only stages the value; the caller must still commit or apply the returned editor.
		return editor.putString(name, csv);
	}
	
	// Turns each list element into its decimal text for joinToString.
	public static final class IntToString extends Lambda implements Function1 {
		public static final IntToString INSTANCE = new IntToString();
		
		public IntToString() {
			super(1);
		}
		
		public final CharSequence toText(int i) {
			return String.valueOf(i);
		}
		
		@Override
		public Object invoke(Object obj) {
			return toText(((Number)obj).intValue());
		}
	}

}
