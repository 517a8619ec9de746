/*
 * The file-name annotation makes Java callers see this as the static
 * FragmentArgs.withArguments(fragment, config).
 */
@file:JvmName("FragmentArgs")

package app.prefs.list

import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * Fragment construction extension function which sets up a bundle of arguments for the fragment
 * and then sets it using [Fragment.setArguments]
 */
fun <TFragment : Fragment> TFragment.withArguments(argsConfig: (Bundle) -> Unit): TFragment {
	// Always a fresh bundle, so any arguments set earlier are replaced. The same fragment is
	// returned for chaining.
	val args = Bundle()
	// The config fills the bundle before the bundle is attached.
	argsConfig.invoke(args)
	setArguments(args)
	return this
}
