package net.zalneza.android.chess_problems;

import java.io.File;
import java.io.IOException;

import app.ads.AppHolder;
import app.ads.BaseProblemApp;
import app.ads.ChessAppConfig;
import app.ads.ChessProblemTable;
import app.ads.PackCatalog;
import app.ads.PackInventory;
import app.ads.interstitial.InterstitialManager;
import app.billing.googleplay.InventorySource;
import app.prefs.list.AssetCopier;
import app.report.ReportSender;

/**
 * The application: BaseProblemApp with this app's configuration, its problems database and what
 * it sells.
 */
public class MyApp extends BaseProblemApp {

    /**
     * Set at the start of onCreate.
     */
    public static MyApp current;

    public final SessionState sessionState = new SessionState();
    public ReportSender reporter;

    /**
     * What the game screen remembers about its problem browser until the process ends.
     */
    public static final class SessionState {
        public boolean browserRequested;
        public boolean browserVisible;
        public boolean dismissed;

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

    @Override
    public void onCreate() {
        current = this;
        super.onCreate();
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public static ReportSender getReporter() {
        if (current.reporter == null) {
            current.reporter = new ReportSender(current);
        }
        return current.reporter;
    }

    /**
     * The app id under which problem results are uploaded.
     */
    @Override
    public String getAppName() {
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
     * Copies the problems database out of the assets, opens it and sets the configuration, before
     * anything reads AppHolder.
     */
    @Override
    public void onSetup() {
        File file = getDatabasePath("problems.db");
        file.getParentFile().mkdirs();
        try {
            AssetCopier.copyAsset(getAssets(), "problems.db", file, true);
        } catch (IOException ex) {
            throw new IllegalStateException("problems.db can't be copied", ex);
        }
        ChessProblemTable table = new ChessProblemTable(file);
        table.open();
        AppHolder.setInstance(new ChessAppConfig(this, table, PackCatalog.create()));
    }
}
