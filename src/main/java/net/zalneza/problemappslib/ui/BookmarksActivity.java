package net.zalneza.problemappslib.ui;

import android.os.Bundle;

import b.b.p.b_2;

import app.ui.BaseActivity;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.bookmarks.BookmarksFragment;

public final class BookmarksActivity extends BaseActivity {

    public b_2 dialog;

    // Closes the current one before starting the next
    public final b_2 replaceDialog(b_2.a callback) {
        if (callback != null) {
            b_2 current = this.dialog;
            if (current != null) {
                current.c();
            }
        }

        b_2 next;
        if (callback != null) {
            next = this.G(callback);
        } else {
            next = null;
        }

        this.dialog = next;
        return next;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_single_fragment);
        // Skipped when restoring from saved state, because the previously added fragment comes
        // back by itself and adding it again would show two.
        if (savedInstanceState == null) {
            this.o().m()
                .b(IdRes.fragment_container, BookmarksFragment.Companion.newInstance())
                .i();
        }

    }
}
