package app.ui;

import androidx.fragment.app.Fragment;

import b.o.h_2;
import b.o.m;

import app.main.AppBase;

/**
 * Subclasses opt into the event bus via busEnabled. Registration spans onStart to onStop.
 */
public class BaseFragment extends Fragment {
    public boolean busEnabled;

    public final h_2 getLifecycleScope() {
        return m.a(this);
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

    public void onStop() {
        super.onStop();
        if (this.isBusEnabled()) {
            AppBase.Companion.getBus().unregister(this);
        }

    }
}
