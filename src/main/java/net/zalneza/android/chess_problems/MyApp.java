/*
 * Application subclass that prepares shared state at startup. onSetup copies the bundled database
 * out of the assets, opens it, builds the pack catalog and installs both in AppHolder as one
 * ChessAppConfig. The other overrides give the base class the app id, the ad request options and
 * the inventory source. SessionState holds in-memory flags for the pack browser.
 */
package net.zalneza.android.chess_problems;

import java.io.File;
import java.io.IOException;

import app.ads.AppHolder;
import app.ads.BaseProblemApp;
import app.ads.ChessAppConfig;
import app.ads.PackInventory;
import app.ads.ProductCatalog;
import app.ads.interstitial.InterstitialManager;
import app.billing.googleplay.InventorySource;
import app.prefs.list.AssetCopier;
import app.problems.storage.ProblemDatabase;

/**
 * The application: BaseProblemApp with this app's configuration, its problems database and what
 * it sells.
 */
public class MyApp extends BaseProblemApp {

    /**
     * The running application, set when it starts.
     */
    public static MyApp current;

    /**
     * Created with the application object and never saved, so its flags are back to false in a new
     * process.
     */
    private final SessionState sessionState = new SessionState();

    public MyApp() {
        // The app id the settings server knows this app by; AppBase hands it to RemoteConfigFetcher.
        this.serverUrl = getAppName();
    }

    /**
     * What the game screen remembers of its pack browser until the process ends.
     */
    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * The app id under which problem results are uploaded.
     */
    @Override
    public String getAppName() {
        // This is read in the constructor, before onSetup has run, so it must not depend on
        // anything set up there.
        return "chess_problems";
    }

    /**
     * Ads with no maximum content rating.
     */
    @Override
    public InterstitialManager.AdRequestOptions createAdmobSettings() {
        return new InterstitialManager.AdRequestOptions(null);
    }

    @Override
    public InventorySource createAdsSettings() {
        return new PackInventory();
    }

    /**
     * Copies the problems database out of the assets, opens it and sets the configuration with the
     * packs for sale, before anything reads AppHolder.
     */
    @Override
    public void onSetup() {
        current = this;
        // mkdirs makes sure the parent directory exists for the copy, and does nothing if it is
        // already there.
        File file = getDatabasePath("problems.db");
        file.getParentFile().mkdirs();
        try {
            // A failed copy ends startup with an unchecked exception instead of continuing with no
            // problems to show.
            AssetCopier.copyAsset(getAssets(), "problems.db", file, true);
        } catch (IOException ex) {
            throw new IllegalStateException("problems.db can't be copied", ex);
        }
        // Opened before the config is built, so the table is ready when AppHolder first hands it
        // out.
        ProblemDatabase table = new ProblemDatabase(file);
        table.open();
        // The packs of problems.db: key, pack id (TR.k), problem count, lowest and highest rating.
        // The daily_ ones are the daily levels that DailyProblemsFragment plays.
        ProductCatalog catalog = new ProductCatalog()
                .addProduct("sample_mates", 6160, 24, 1200, 2100)
                .addProduct("first_mates", 6161, 12, 1250, 1590)
                .addProduct("deep_mates", 6162, 13, 1620, 2400)
                .addProduct("daily_1", 6163, 2, 1300, 1360)
                .addProduct("daily_2", 6164, 2, 1450, 1520)
                .addProduct("daily_3", 6165, 2, 1700, 1850);
        // Installed last, once the table is open and the catalog is complete.
        AppHolder.setInstance(new ChessAppConfig(this, table, catalog));
    }

    /**
     * Plain flags that are all false at start. Within this class, browserVisible is only ever
     * written and dismissed is only ever read.
     */
    public static final class SessionState {
        private boolean browserRequested;
        private boolean browserVisible;
        private boolean dismissed;

        public boolean isBrowserRequested() {
            return browserRequested;
        }

        public void setBrowserRequested(boolean requested) {
            browserRequested = requested;
        }

        public void setBrowserVisible(boolean visible) {
            browserVisible = visible;
        }

        public boolean isDismissed() {
            return dismissed;
        }
    }
}
