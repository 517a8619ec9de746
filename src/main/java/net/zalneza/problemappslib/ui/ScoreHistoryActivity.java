/*
 * Hosts the score history fragment in the single-fragment layout. The fragment is added only when
 * there is no saved state, because after recreation the fragment manager restores the one already
 * added.
 */
package net.zalneza.problemappslib.ui;

import android.os.Bundle;

import app.ui.BaseActivity;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.bookmarks.ScoreHistoryFragment;

public final class ScoreHistoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_single_fragment);
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                .add(IdRes.fragment_container, ScoreHistoryFragment.Companion.newInstance())
                .commit();
        }

    }
}
