package app.prefs.list;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Fragment construction extension function which sets up a bundle of arguments for the fragment
 * and then sets it using [Fragment.setArguments]
 */
public final class FragmentArgs {
	public static final <TFragment extends Fragment> TFragment withArguments(TFragment fragment, Function1<? super Bundle, Unit> argsConfig) {
		// Always a fresh bundle, so any arguments set earlier are replaced. The same fragment is
		// returned for chaining.
		Bundle args = new Bundle();
		argsConfig.invoke(args);
		fragment.setArguments(args);
		return fragment;
	}
}
