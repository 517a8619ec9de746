/*
 * Shows the settings screen by adding SettingsFragment into the single-fragment layout's
 * container, only on first creation.
 */
package net.zalneza.android.chess_problems.ui;

import android.os.Bundle;

import app.browser.SettingsFragment;
import app.ui.BaseActivity;

import net.zalneza.android.chess_problems.R;

/**
 * Hosts SettingsFragment in the single-fragment layout. The game screen opens it for a result and
 * applies the settings when it returns.
 */
public final class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the transaction, because it supplies the
        // fragment_container the fragment is added to.
        setContentView(R.layout.activity_single_fragment);
        // Skipped on restore, where the earlier fragment is brought back automatically.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }
}
