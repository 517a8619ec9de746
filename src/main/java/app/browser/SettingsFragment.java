/*
 * Shows the app's preference screen and reacts to some of its entries. onCreatePreferences loads
 * the preference XML, remembers the notification key and wires the "rateTheApp" entry to
 * openStore. Between onStart and onStop the fragment listens for preference changes and
 * reschedules the daily notification when that key changes. Theme list entries open a
 * ThemePickerDialog in place of the standard dialog.
 */
package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.chess.preference.ThemePickerDialog;
import app.main.AppBase;

import java.util.Objects;

import net.zalneza.android.chess_problems.DailyNotificationReceiver;
import net.zalneza.android.chess_problems.R;
import net.zalneza.chesslib.views.ThemeListPreference;

public final class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Resolved once from resources, so that change events can be matched by key.
     */
    private String notificationKey;

	@Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);
        notificationKey = getString(R.string.pref_key_notification_enabled);

        AppBase.Companion.getApp().setupThemePreference(getPreferenceScreen());

		Preference pref = getPreferenceManager().findPreference("rateTheApp");
		// The entry may be absent from the XML, in which case no click handler is set.
		if (pref != null)
        pref.setOnPreferenceClickListener(this::openStore);
	}

    private boolean openStore(Preference clicked)
    {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + requireContext().getPackageName()));
        // With no app store installed nothing handles the link, and the tap does nothing.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returning true marks the click as handled even when no store opened.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while the fragment is started, so changes made while it is stopped are
        // not seen here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (Objects.equals(key, notificationKey))
        {
            // A missing value reads as true.
            final boolean enabled = sharedPreferences.getBoolean(key, true);
            DailyNotificationReceiver.Companion.updateSchedule(requireActivity(), enabled);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        if (preference instanceof ThemeListPreference)
        {
            ThemePickerDialog dialog = ThemePickerDialog.Companion.newInstance(((ThemeListPreference)preference).getKey());
            // The target fragment lets the dialog reach this screen. The tag is the one the
            // preference library uses for its own dialogs.
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
            super.onDisplayPreferenceDialog(preference);
    }
}
