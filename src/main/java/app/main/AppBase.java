/*
 * Sets up the application's shared services in onCreate and exposes them through the static
 * Companion, whose getters all go through the instance field set at the start of onCreate. Startup
 * creates preferences, the event bus, consent, launch-record and remote-cache stores, optional
 * interstitial and billing managers built from the subclass's createAdmobSettings and
 * createAdsSettings results, and Firebase Remote Config with subclass defaults, then applies the
 * stored night mode. Remote settings flow from fetchRemoteSettings through onFetchComplete and
 * onActivateComplete to a RemoteSettingsEvent on the bus, and each ReviewEvent on the bus reruns
 * updatePrivacySettings.
 */
package app.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import app.ads.interstitial.InterstitialManager;
import app.billing.googleplay.BillingHelper;
import app.billing.googleplay.GooglePlayPurchaseManager;
import app.billing.googleplay.InventorySource;
import app.billing.googleplay.StubBillingHelper;
import events.RemoteSettingsEvent;
import events.ReviewEvent;
import app.gdpr.GdprStatusManager;
import app.gdpr.SessionTracker;
import ratedialog.RateDialogPrefs;
import remoteconfig.RemoteConfigFetcher;
import util.LogTags;

import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AppBase extends Application {

    /**
     * Set first in onCreate, before super.onCreate; every Companion getter and
     * CrashReporter.reportException dereference it, so they throw a NullPointerException if used
     * before the application is created.
     */
    public static AppBase instance;

    public static final AppCompanion Companion = new AppCompanion(null);

    /**
     * Main-dispatcher coroutine scope shared by the whole app, returned by getAppScope and
     * Companion.getScope.
     */
    public static final CoroutineScope appScope = CoroutineScopeKt.MainScope();

    /**
     * Null unless createAdsSettings returned inventory; isAdFree treats null as not ad-free.
     */
    public BillingHelper adsManager;
    public SharedPreferences prefs;
    public RateDialogPrefs launchRecordStore;
    public SessionTracker sessionTracker;
    public EventBus eventBus;
    public FirebaseAnalytics analytics;
    public FirebaseRemoteConfig remoteConfig;
    public RemoteConfigFetcher remoteCache;
    public GdprStatusManager gdprStatusManager;
    /**
     * Created only when createAdmobSettings returns non-null; hasAdmob tests this field for null.
     */
    public InterstitialManager admobConfig;
    public AppConfig adsConfig;
    public String serverUrl;
    public boolean darkModeEnabled;
    /**
     * Lazy float in [0,1) persisted under the key _nrminsid and first computed when
     * getMinSessionIdValue is called.
     */
    public final Lazy minSessionId;

    public AppBase() {
        // Reads the stored threshold, creating a random one on first use
        final class MinSessionIdInitializer extends Lambda implements Function0 {

            /**
             * Needs prefs, which onCreate sets, so the value must not be read before then. A
             * stored value of 0 or more is kept; a missing key, a negative value or a read that
             * throws (leaving the -1 default) makes a new random float from [0,1) that is stored
             * with apply(), which writes asynchronously.
             */
            public final float computeMinSessionId() {
                SharedPreferences preferences = AppBase.getPrefs(AppBase.this);
                CrashReporter crashReporter = CrashReporter.instance;
                float f2 = -1.0f;
                try {
                    f2 = preferences.getFloat("_nrminsid", -1.0f);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                if (f2 < 0.0f) {
                    f2 = kotlin.random.Random.Default.nextFloat();
                    preferences.edit().putFloat("_nrminsid", f2).apply();
                }
                return f2;
            }

            @Override
            public Object invoke() {
                return computeMinSessionId();
            }

            public MinSessionIdInitializer() {
                super(0);
            }
        }
        // The default Kotlin lazy mode is synchronized, so once the initializer succeeds its value
        // is cached and shared across threads.
        minSessionId = LazyKt.lazy(new MinSessionIdInitializer());
    }

    public static final class AppConfig {

    }

    public static final class AppCompanion {

        public AppCompanion() { }

        public AppCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Callback for the Firebase fetch started in fetchRemoteSettings: on success it activates
         * the fetched values and chains onActivateComplete, on failure it prints the task's
         * exception if there is one. Any exception thrown here, for example from a null remote
         * config, goes to CrashReporter instead of escaping the listener.
         */
        public static final void onFetchComplete(Task task) {
            CrashReporter crashReporter = CrashReporter.instance;
            try {
                if (task.isSuccessful()) {
                    AppLogger logger = AppLogger.instance;
                    AppCompanion companion = AppBase.Companion;
                    logger.logTrace(LogTags.tagFor(companion), "RC: fetch() successful");
                    companion.getRemoteSettings().activate().addOnSuccessListener(activated -> onActivateComplete(activated));
                } else {
                    Exception error = task.getException();
                    if (error != null) {
                        error.printStackTrace();
                    }
                    AppLogger.instance.logTrace(LogTags.tagFor(AppBase.Companion), "RC: fetch() failed");
                }
            } catch (Exception e) {
                crashReporter.reportException(e);
            }
        }

        /**
         * Runs whenever activate() succeeds, whatever its Boolean says about whether values
         * changed, and posts RemoteSettingsEvent so bus subscribers can reread settings.
         */
        public static final void onActivateComplete(Boolean activated) {
            AppLogger logger = AppLogger.instance;
            AppCompanion companion = AppBase.Companion;
            logger.logTrace(LogTags.tagFor(companion), "RC: activate() successful");
            companion.getBus().post(new RemoteSettingsEvent());
        }

        /**
         * Starts both the app's own remote cache fetch and the Firebase fetch with the same
         * minimum interval: 1 second when logging is enabled, otherwise getRefreshIntervalSeconds.
         * Since getLoggingEnabled returns false here, the interval is 43200 seconds (12 hours)
         * unless a subclass overrides getRefreshIntervalSeconds. The Firebase result continues in
         * onFetchComplete.
         */
        public final void fetchRemoteSettings() {
            getRemoteCacheStore().fetchSettings(getLoggingEnabled() ? 1 : getApp().getRefreshIntervalSeconds());
            int seconds = 1;
            if (!getLoggingEnabled()) {
                seconds = getApp().getRefreshIntervalSeconds();
            }
            getRemoteSettings().fetch(seconds).addOnCompleteListener(task -> onFetchComplete(task));
        }

        public final InterstitialManager getAdmobHelper() {
            return AppBase.getAdmobConfig(getApp());
        }

        public final CoroutineScope getScope() {
            return AppBase.getAppScope();
        }

        public final EventBus getBus() {
            EventBus bus = AppBase.getEventBus(getApp());
            return bus;
        }

        public final boolean hasAdmob() {
            return AppBase.getAdmobConfig(getApp()) != null;
        }

        /**
         * False when no billing helper exists; otherwise ownership of the product id
         * remove_all_ads decides.
         */
        public final boolean isAdFree() {
            if (getAdsHelper() == null) {
                return false;
            } else {
                return getAdsHelper().isOwned(
                        "remove_all_ads");
            }
        }

        public final AppBase getApp() {
            return instance;
        }

        public final RateDialogPrefs getLaunchStore() {
            RateDialogPrefs store = AppBase.getLaunchRecordStore(getApp());
            return store;
        }

        public final RemoteConfigFetcher getRemoteCacheStore() {
            RemoteConfigFetcher store = AppBase.getRemoteCache(getApp());
            return store;
        }

        public final float getMinSession() {
            return AppBase.getMinSessionId(getApp());
        }

        public final BillingHelper getAdsHelper() {
            return AppBase.getAdsManager(getApp());
        }

        public final FirebaseRemoteConfig getRemoteSettings() {
            FirebaseRemoteConfig remote = AppBase.getRemoteConfig(getApp());
            return remote;
        }

        public final SessionTracker getSessionTracker() {
            SessionTracker tracker = AppBase.getSessionTracker(getApp());
            return tracker;
        }

        public final boolean getTestMode() {
            return false;
        }

        public final boolean isTestMode() {
            return getTestMode();
        }

        public final boolean getLoggingEnabled() {
            return false;
        }

        /**
         * Always true, so onCreate reports app_store as google_play and builds
         * GooglePlayPurchaseManager rather than StubBillingHelper.
         */
        public final boolean isPremium() {
            return true;
        }
    }

    /**
     * Registered on the bus in onCreate; each ReviewEvent, delivered on the main thread, reruns
     * updatePrivacySettings for the enclosing app.
     */
    public final class EventSubscriber {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public final void onEvent(ReviewEvent event) {
            AppBase.onPrivacyUpdated(AppBase.this);
        }
    }

    public static final CoroutineScope getAppScope() {
        return appScope;
    }

    public static final InterstitialManager getAdmobConfig(AppBase app) {
        return app.admobConfig;
    }

    public static final SharedPreferences getPrefs(AppBase app) {
        return app.prefs;
    }

    public static final EventBus getEventBus(AppBase app) {
        return app.eventBus;
    }

    public static final RateDialogPrefs getLaunchRecordStore(AppBase app) {
        return app.launchRecordStore;
    }

    public static final RemoteConfigFetcher getRemoteCache(AppBase app) {
        return app.remoteCache;
    }

    public static final float getMinSessionId(AppBase app) {
        return app.getMinSessionIdValue();
    }

    public static final BillingHelper getAdsManager(AppBase app) {
        return app.adsManager;
    }

    public static final FirebaseRemoteConfig getRemoteConfig(AppBase app) {
        return app.remoteConfig;
    }

    public static final SessionTracker getSessionTracker(AppBase app) {
        return app.sessionTracker;
    }

    public static final void onPrivacyUpdated(AppBase app) {
        app.updatePrivacySettings();
    }

    /**
     * Preference-change listener body: applies the chosen value at once and returns true so the
     * ListPreference accepts and persists it.
     */
    public static final boolean onThemePreferenceChanged(
            final AppBase app, Preference preference, Object newValue) {
        app.updateDarkMode((String) newValue);
        return true;
    }

    /**
     * Default-argument bridge: bit 0 of i marks value as omitted, which turns it into null so
     * updateDarkMode reads the stored preference; a non-null obj throws. onCreate calls it with i
     * = 1.
     */
    public static void updateDarkMode$default(
            final AppBase app, String value, int i, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: updateDarkMode");
        }
        if ((i & 1) != 0) {
            value = null;
        }
        app.updateDarkMode(value);
    }

    public boolean isDarkModeEnabled() {
        return this.darkModeEnabled;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public AppConfig getAdsConfig() {
        return this.adsConfig;
    }

    @Override
    public void onCreate() {
        AppCompanion companion = Companion;
        // Published before super.onCreate and before anything else, because crash reporting and
        // the Companion getters used below go through it.
        instance = this;
        super.onCreate();
        CrashReporter crashReporter = CrashReporter.instance;
        // A Firebase or analytics setup failure is reported and startup continues, with analytics
        // left unset.
        try {
            FirebaseApp.initializeApp(this);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            this.analytics = firebaseAnalytics;
            firebaseAnalytics.setUserProperty(
                    "app_store", companion.isPremium() ? "google_play" : "amazon");
        } catch (Exception ex) {
            crashReporter.reportException(ex);
        }
        // Preferences must exist before minSessionId is read and before updateDarkMode reads the
        // theme key at the end of onCreate.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.sessionTracker = new SessionTracker(this);
        EventBus bus = EventBus.getDefault();
        this.eventBus = bus;
        bus.register(
                new EventSubscriber());
        GdprStatusManager statusManager = new GdprStatusManager(this, getSharedPreferences("_prvhlp", 0));
        this.gdprStatusManager = statusManager;
        statusManager.requestStatus();
        this.launchRecordStore = new RateDialogPrefs(getSharedPreferences("_lrlib", 0));
        this.remoteCache = new RemoteConfigFetcher(this, getSharedPreferences("_lrrc", 0), getString(R.string.settings_server_url), getServerUrl());
        // Records the first launch time only once; a stored value of 0 or less counts as not yet
        // recorded.
        if (this.launchRecordStore.getFirstLaunchTimeMillis() <= 0) {
            this.launchRecordStore.setFirstLaunchTimeMillis(System.currentTimeMillis());
        }
        InterstitialManager.AdRequestOptions settings = createAdmobSettings();
        if (settings != null) {
            this.admobConfig = new InterstitialManager(this, settings, getSharedPreferences("_admhlp", 0));
        }
        // Runs after gdprStatusManager and admobConfig are set, because it reads both.
        updatePrivacySettings();
        onSetup();
        // Billing is created only when the subclass supplies inventory; onAdsReady sees the new
        // adsManager before restore() is called on it.
        InventorySource inventory = createAdsSettings();
        if (inventory != null) {
            if (Companion.isPremium()) {
                this.adsManager = new GooglePlayPurchaseManager(this, getSharedPreferences("_gppm", 0), inventory);
            } else {
                this.adsManager = new StubBillingHelper(this, inventory);
            }
            onAdsReady();
            this.adsManager.restore();
        }
        CrashReporter crashReporter2 = CrashReporter.instance;
        // Remote Config defaults come from populateDefaults, empty by default, and developer mode
        // follows getLoggingEnabled. A failure here is reported and may leave remoteConfig null
        // for the Companion fetch path.
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            populateDefaults(hashMap);
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            this.remoteConfig = config;
            config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(Companion.getLoggingEnabled()).build());
            this.remoteConfig.setDefaults(hashMap);
        } catch (Exception ex2) {
            crashReporter2.reportException(ex2);
        }
        // Last step: applies the night mode stored under the theme key, since value is passed as
        // omitted.
        updateDarkMode$default(this, null, 1, null);
    }

    /**
     * Triggers the lazy initializer on the first call, so prefs must already be set.
     */
    public final float getMinSessionIdValue() {
        return ((Number) this.minSessionId.getValue()).floatValue();
    }

    /**
     * Default end point of CrashReporter.reportException; it only logs, and subclasses override it
     * to change what reporting does.
     */
    public void reportException(Throwable error) {
        AppLogger.instance.logTrace(LogTags.tagFor(this), "[Note] reportException(): No reporting implemented");
    }

    /**
     * Fills the theme ListPreference depending on whether the follow-system option is offered
     * (darkModeEnabled and API 29 or higher), then selects the entry matching the current default
     * night mode. With three entries, mode 1 shows light, 2 shows dark and any other mode, such as
     * -1, shows default; with two entries, only mode 2 shows dark and everything else shows light.
     * Does nothing if the screen lacks the preference.
     */
    public final void setupThemePreference(PreferenceScreen screen) {
        ListPreference preference = (ListPreference) screen.findPreference(getString(StringRes.themePrefKey));
        if (preference != null) {
            if (isDarkModeEnabled() && Build.VERSION.SDK_INT >= 29) {
                preference.setEntries(new String[]{
                        getString(StringRes.themeDefault), getString(StringRes.themeLight), getString(StringRes.themeDark)});
                preference.setEntryValues(new String[]{"default", "light", "dark"});
                int mode = AppCompatDelegate.getDefaultNightMode();
                if (mode == 1) {
                    preference.setValue("light");
                } else if (mode != 2) {
                    preference.setValue("default");
                } else {
                    preference.setValue("dark");
                }
            } else {
                preference.setEntries(new String[]{getString(StringRes.themeLight), getString(StringRes.themeDark)});
                preference.setEntryValues(new String[]{"light", "dark"});
                int mode = AppCompatDelegate.getDefaultNightMode();
                if (mode == 2) {
                    preference.setValue("dark");
                } else {
                    preference.setValue("light");
                }
            }
            // Each later change goes through onThemePreferenceChanged, which applies the mode
            // immediately.
            preference.setOnPreferenceChangeListener((changed, newValue) ->
                    {
                        return AppBase.onThemePreferenceChanged(
                                AppBase.this, changed, newValue);
                    }
            );
        }
    }

    /**
     * Maps the setting to an AppCompatDelegate night mode: dark gives 2 (MODE_NIGHT_YES), light
     * gives 1 (MODE_NIGHT_NO), and anything else, including null from an unset preference, gives
     * -1 (follow system) only when darkModeEnabled and API 29 or higher, otherwise 1. For example,
     * a stored default on API 28 yields 1. An exception is reported and leaves the mode unchanged.
     */
    public final void updateDarkMode(String value) {
        CrashReporter crashReporter = CrashReporter.instance;
        try {
            String themeSetting = value;
            int themeId = 1;
            if (themeSetting == null) {
                themeSetting = prefs.getString(getString(StringRes.themePrefKey), null);
            }
            if (Intrinsics.areEqual(themeSetting, "dark")) {
                themeId = 2;
            } else if (!Intrinsics.areEqual(themeSetting, "light")) {
                if (!isDarkModeEnabled() || Build.VERSION.SDK_INT < 29) {
                    themeId = 1;
                } else {
                    themeId = -1;
                }
            }
            AppCompatDelegate.setDefaultNightMode(themeId);
        } catch (Exception ex) {
            crashReporter.reportException(ex);
        }
    }

    /**
     * Reads consent status, then adjusts the interstitial manager and Firebase Analytics in two
     * separate try blocks, so a failure in the first still lets the second run. When consent is
     * not needed or adsConfig is null, setLoadRequested(false) is applied to the interstitial
     * manager if it exists and analytics collection is enabled. Needs gdprStatusManager, which
     * onCreate sets before its first call here.
     */
    public final void updatePrivacySettings() {
        GdprStatusManager privacyHelper = this.gdprStatusManager;
        boolean gdprRequired = privacyHelper.needsConsent();
        AppLogger logger = AppLogger.instance;
        logger.logTrace(LogTags.tagFor(this), "** Updating privacy settings (GDPR applies: " + gdprRequired + ")**");
        CrashReporter crashReporter = CrashReporter.instance;
        try {
            if (!gdprRequired || getAdsConfig() == null) {
                InterstitialManager admobHelper = this.admobConfig;
                if (admobHelper != null) {
                    admobHelper.setLoadRequested(false);
                }
            } else {
                getAdsConfig();
                throw null;
            }
            logger.logInfoArgs(LogTags.tagFor(this), "Admob: Disable personalized ads = ", false);
        } catch (Exception ex) {
            crashReporter.reportException(ex);
        }
        CrashReporter crashReporter2 = CrashReporter.instance;
        try {
            if (!gdprRequired || getAdsConfig() == null) {
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            } else {
                getAdsConfig();
                throw null;
            }
            AppLogger.instance.logInfoArgs(LogTags.tagFor(this), "Firebase Analytics: Disabled = ", false);
        } catch (Exception ex2) {
            crashReporter2.reportException(ex2);
        }
    }

    /**
     * Subclass hook run in onCreate after privacy settings are applied and before billing setup;
     * empty here.
     */
    public void onSetup() {
    }

    public void onAdsReady() {
    }

    /**
     * Returning null skips creating the interstitial manager.
     */
    public abstract InterstitialManager.AdRequestOptions createAdmobSettings();

    /**
     * Returning null skips billing setup, leaving isAdFree false.
     */
    public abstract InventorySource createAdsSettings();

    /**
     * Minimum fetch interval in seconds used when logging is off; 43200 seconds is 12 hours.
     */
    public int getRefreshIntervalSeconds() {
        return 43200;
    }

    /**
     * Fills the Remote Config defaults passed to setDefaults in onCreate; empty by default.
     */
    public void populateDefaults(Map<String, Object> map) {
    }
}
