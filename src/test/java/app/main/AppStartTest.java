/*
 * Checks that Robolectric starts MyApp from the manifest and that its onCreate leaves the app
 * ready. AppBase.Companion exposes the Application, and AppHolder holds a ChessAppConfig whose
 * catalog, problems database and billing are open. The AppBase and BaseProblemApp companions hold
 * what their onCreate methods built. The assertions only read what start-up stored, so they run in
 * one test with no calls of their own.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import app.ads.AppHolder;
import app.ads.BaseProblemApp;
import app.ads.ChessAppConfig;
import app.billing.googleplay.GooglePlayPurchaseManager;

import net.zalneza.android.chess_problems.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application Android starts from the manifest, and what its onCreate sets up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsAndSetsItsConfiguration() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        AppBase.AppCompanion app = AppBase.Companion;
        // The companion returns the same Application object Robolectric created.
        assertEquals(RuntimeEnvironment.getApplication(), app.getApp());

        // The configuration, its stores and the problems database, opened.
        assertTrue(AppHolder.getInstance() instanceof ChessAppConfig);
        assertFalse(AppHolder.getInstance().getCatalog().getProductList().isEmpty());
        // A maximum id above 0 means the problems database was opened with rows in it.
        assertTrue(AppHolder.getInstance().getItems().getMaxId() > 0);
        assertNotNull(AppHolder.getInstance().getBilling());

        // AppBase.onCreate: bus, session, first launch time, ads, billing, remote defaults, theme.
        assertNotNull(app.getBus());
        assertEquals(16, app.getSessionTracker().getSessionId().length());
        // A first launch time above 0 shows that onCreate stored it.
        assertTrue(app.getLaunchStore().getFirstLaunchTimeMillis() > 0);
        assertTrue(app.hasAdmob());
        assertTrue(app.getAdsHelper() instanceof GooglePlayPurchaseManager);
        // These are values before any fetch: one setting reads true and the other false.
        assertTrue(app.getRemoteSettings().getBoolean("store_aap_button_color_is_accent"));
        assertFalse(app.getRemoteSettings().getBoolean("native_ad_main_page"));
        // The night mode set at start is MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // BaseProblemApp.onCreate: the results uploader and the rate prompt rules.
        assertNotNull(BaseProblemApp.Companion.getApiManager());
        assertNotNull(BaseProblemApp.Companion.getRateManager());
    }
}
