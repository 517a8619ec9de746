/*
 * Hosts the bookmarks fragment in the single-fragment layout and tracks the action mode currently
 * on screen. replaceActionMode finishes any running mode before starting one for a non-null
 * callback. It leaves actionMode pointing at the mode it last started, or at null after a call
 * with a null callback.
 */
package net.zalneza.problemappslib.ui;

import android.os.Bundle;

import androidx.appcompat.view.ActionMode;

import app.ui.BaseActivity;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.bookmarks.BookmarksFragment;

public final class BookmarksActivity extends BaseActivity {

    /**
     * The mode returned by the last replaceActionMode call. It is null before any call, after a
     * null callback, or when startSupportActionMode returned null.
     */
    public ActionMode actionMode;

    // Closes the current one before starting the next
    public final ActionMode replaceActionMode(ActionMode.Callback callback) {
        if (callback != null) {
            ActionMode current = this.actionMode;
            if (current != null) {
                current.finish();
            }
        }

        // A null callback starts nothing and only clears the stored reference.
        ActionMode next;
        if (callback != null) {
            next = this.startSupportActionMode(callback);
        } else {
            next = null;
        }

        this.actionMode = next;
        return next;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_single_fragment);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the one already added, and adding again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                .add(IdRes.fragment_container, BookmarksFragment.Companion.newInstance())
                .commit();
        }

    }
}
