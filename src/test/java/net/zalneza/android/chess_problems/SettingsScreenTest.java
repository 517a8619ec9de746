/*
 * Tests the settings screen reached from the game's menu. The helpers open the game for a sample
 * pack, trigger its settings item, and build SettingsActivity from the intent the game started.
 * The tests then drive the preferences as a user would: the theme list switches night mode and
 * stores the choice, the rate entry fires a store link, and board options reach the board once the
 * game receives the settings result. updateDarkMode is also called directly to check how each
 * stored value maps to a night mode.
 */
package net.zalneza.android.chess_problems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.ads.AppHolder;
import app.ads.Product;
import app.browser.SettingsFragment;
import app.icons.BookPalette;
import app.icons.BrownPalette;
import app.main.AppBase;

import net.zalneza.android.chess_problems.ui.GameActivity;
import net.zalneza.android.chess_problems.ui.SettingsActivity;
import net.zalneza.chesslib.views.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen opened from the game: board options and theme, app theme list, rate entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingDarkSwitchesTheAppToNightAtOnce() {
        ActivityController<SettingsActivity> controller = openFromTheGame();
        ListPreference theme = themePreference(controller.get());
        // The list offers only Light and Dark, with Light as the default value.
        assertArrayEquals(new CharSequence[]{"Light", "Dark"}, theme.getEntries());
        assertEquals("light", theme.getValue());

        // The user opens the list and picks Dark.
        theme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference library shows list dialogs as a DialogFragment under this fixed tag, so
        // the test looks it up by that tag.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity is fetched again after the switch, so the configuration, colour and
        // preference checks read the screen that is showing after the change.
        SettingsActivity shown = controller.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Problem numbers drawn on the window background turn light.
        assertEquals(0xFFEEEEEE, shown.getResources().getColor(R.color.browser_item_text));
        assertEquals("dark", themePreference(shown).getValue());
        // The choice is saved under the theme key in the default preferences, which is where
        // updateDarkMode(null) later reads it.
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.themePrefKey), null));
    }

    @Test
    public void updateDarkModeMapsTheChoiceToTheNightMode() {
        AppBase base = AppBase.Companion.getApp();
        base.updateDarkMode("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        base.updateDarkMode("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Follow-system is offered only where dark mode is enabled; elsewhere it means light.
        base.updateDarkMode("dark");
        // The call before this one set night mode, so getting MODE_NIGHT_NO here shows "default"
        // actively sets light rather than keeping the previous mode.
        base.updateDarkMode("default");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // No value: the stored choice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.themePrefKey), "dark").commit();
        // With null, the stored value decides the mode: "dark" here gives MODE_NIGHT_YES.
        base.updateDarkMode(null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void rateEntryOpensTheStorePage() {
        SettingsActivity activity = openFromTheGame().get();
        settings(activity).findPreference("rateTheApp").performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=net.zalneza.android.chess_problems", sent.getDataString());

        // With no app store to handle the link the tap does nothing, and the screen stays.
        shadowOf(app).checkActivities(true);
        settings(activity).findPreference("rateTheApp").performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boardOptionAndThemeChosenInSettingsShowOnTheBoardBackInTheGame() {
        ActivityController<GameActivity> gameScreen = openGame();
        GameActivity game = gameScreen.get();
        BoardView board = game.findViewById(R.id.board_view);
        // Defaults before the settings change: no coordinates and the BrownPalette board theme.
        assertFalse(board.getShowCoords());
        assertTrue(board.getTheme() instanceof BrownPalette);

        ActivityController<SettingsActivity> settingsScreen = openSettings(game);
        SettingsActivity settings = settingsScreen.get();
        settings(settings).findPreference(app.getString(R.string.pref_key_board_coordinates)).performClick();
        settings(settings).findPreference(app.getString(R.string.pref_key_board_theme)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView rows = ((AlertDialog) picker.getDialog()).getListView();
        // Clicking the third row's view picks the theme at index 2, which the board shows as
        // BookPalette below.
        rows.getAdapter().getView(2, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back in the game, its settings result reapplies the board options.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(board.getShowCoords());
        assertTrue(board.getTheme() instanceof BookPalette);
        // Closed, so that no later night-mode switch reaches them.
        settingsScreen.destroy();
        gameScreen.destroy();
    }

    private ActivityController<SettingsActivity> openFromTheGame() {
        return openSettings(openGame().get());
    }

    // The game screen for the sample pack, as the packs tab opens it.
    private ActivityController<GameActivity> openGame() {
        // Because the loop does not stop, this ends with the last sample pack in catalog order.
        Product sample = null;
        for (Product product : AppHolder.getInstance().getCatalog().getProductList()) {
            if (product.isSample()) {
                sample = product;
            }
        }
        return Robolectric.buildActivity(GameActivity.class, AppHolder.getInstance().createProductIntent(app, sample)).setup();
    }

    // The game's settings item.
    private ActivityController<SettingsActivity> openSettings(GameActivity game) {
        game.getSupportFragmentManager().findFragmentById(R.id.game_fragment_container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // peekNextStartedActivity leaves the intent in the game's queue, so a later test can still
        // take it and send the game its result.
        Intent settings = shadowOf(game).peekNextStartedActivity();
        // The manifest names the screen, so Android can start it.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        // setup drives the settings activity through create, start and resume, so its fragment and
        // preferences exist when the helper returns.
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
    }

    /**
     * The preference fragment hosted in the settings screen's fragment container.
     */
    private static SettingsFragment settings(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListPreference themePreference(SettingsActivity activity) {
        return settings(activity).findPreference(app.getString(R.string.themePrefKey));
    }
}
