package app.prefs.list;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class IntListWriter extends Lambda implements Function3 {
	public static final IntListWriter INSTANCE;

	/**
	 * Encoding is left to IntListPrefs.putIntList. Like every writer here, it only stages the
	 * change in the editor.
	 */
	public final void writeList(SharedPreferences.Editor editor, String key, List<Integer> intList) {
		IntListPrefs.putIntList(editor, key, intList);
	}

	@Override
	public Object invoke(Object _editor, Object _prefKey, Object intList) {
		this.writeList((SharedPreferences.Editor)_editor, (String)_prefKey, (List)intList);
		return Unit.INSTANCE;
	}

	public IntListWriter() {
		super(3);
	}

	static {
		IntListWriter instance = new IntListWriter();
		INSTANCE = instance;
	}
}
