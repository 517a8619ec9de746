/*
 * Fragment base that registers with the app event bus from onStart to onStop, only when
 * isBusEnabled is true; busEnabled starts false, so subclasses must set it or override
 * isBusEnabled.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import app.main.AppBase;

public class BaseFragment extends Fragment {
    public boolean busEnabled;

    public final LifecycleCoroutineScope getLifecycleScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    public boolean isBusEnabled() {
        return this.busEnabled;
    }

    public void onStart() {
        super.onStart();
        if (this.isBusEnabled()) {
            AppBase.Companion.getBus().register(this);
        }

    }

    /**
     * Changing busEnabled while started would make this unregister skip a registration, or hit one
     * that never happened.
     */
    public void onStop() {
        super.onStop();
        if (this.isBusEnabled()) {
            AppBase.Companion.getBus().unregister(this);
        }

    }
}
