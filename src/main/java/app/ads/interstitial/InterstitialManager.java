/*
 * Manages banner and interstitial ads on top of the Mobile Ads SDK. The constructor registers test
 * device IDs, starts SDK initialization and installs a callback that resets per-session state on
 * each new app session. BannerAd instances, created through newBannerAd, each own at most one
 * AdView in a container view and read the manager's shared state: pause and enable flags,
 * counters, intervals, and the loadedAds map keyed by adKey. canShowInterstitial combines that
 * state with elapsed session time to decide whether a stored interstitial may be shown.
 * BannerAdListener writes display counts back into the session and into SharedPreferences under
 * lft_interstitials_displayed.
 */
package app.ads.interstitial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import app.main.AppBase;
import app.main.AppLogger;
import app.main.CrashReporter;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InterstitialManager {

    public static final Companion Companion = new Companion(null);

    /**
     * Log tag shared by every log call here and in BannerAdListener.
     */
    public static final String TAG = InterstitialManager.class.getSimpleName();

    // In seconds.
    public static final int[] displayIntervals = {120};

    /**
     * Handed to RequestConfiguration in the constructor before MobileAds.initialize runs.
     */
    public static final List<String> TEST_DEVICE_IDS = CollectionsKt.listOf( new String[]{
      "B3EEABB8EE11C2BE770B684D95219ECB",
      "475EA96D5DB431F7A73EE1B4E76EC40C",
      "0277AD0D60DFC36869070ECD06FAAF7D"
    });

    /**
     * Set per banner through BannerAd.closeListener; BannerAdListener.onAdClosed calls it only
     * when it is non-null.
     */
    public interface CloseListener {
        void onClosed();
    }

    /**
     * Non-static inner class, so every banner reads the manager's paused flag, counters and
     * loadedAds through InterstitialManager.this.
     */
    public final class BannerAd {

        public BannerAd(String adUnitId, String adKey) {
            this.adUnitId = adUnitId;
            this.adKey = adKey;
            // Each banner gets its own listener bound to this manager and this banner, so close
            // events reach this banner's closeListener.
            listener = new BannerAdListener(
              InterstitialManager.this,
              this
            );
        }

        public final BannerAdListener listener;

        /**
         * Null until createBannerView succeeds and again after destroy; createBannerView refuses
         * to run while it is set, which keeps one AdView per banner.
         */
        public AdView adView;

        /**
         * Blocks only interstitials, and only when skipFrequencyCheck is off.
         */
        public boolean disabled;
        /**
         * Banner-level pause, read only by createBannerView; it does not pause an existing AdView.
         */
        public boolean paused;
        /**
         * Guards against registering a second global layout listener when loadOnLayout runs again
         * after destroy.
         */
        public boolean layoutListened;
        /**
         * True once a size has been computed and loadAd called for the current AdView; reset on
         * destroy or failed creation so a new view is sized again.
         */
        public boolean sizeApplied;

        /**
         * Kept so destroy can detach the AdView from the view it was added to.
         */
        public ViewGroup container;
        public final String adUnitId;
        /**
         * Key into the shared loadedAds map; when it is null or empty, nothing is stored or
         * returned for this banner.
         */
        public final String adKey;

        public CloseListener closeListener;


        // AdView:
        // -------


        public void loadOnLayout(final Context context, final WindowManager windowManager,
                                  final ViewGroup root) {
            // Tries to size and load at once, then relies on layout passes to retry while the root
            // still yields no usable width.
            createBannerView(
                context,
                root,
                new Function0<Unit>() {
                    @Override public Unit invoke() {
                        // Sizes and loads right away when possible; later layout passes retry
                        // until a size has been applied.
                        resolveAndLoad(context, windowManager, root);
                        // The listener stays registered after a successful load; sizeApplied and
                        // the adView null check below turn later layout passes into no-ops.
                        if (! layoutListened) {
                            layoutListened = true;
                            root.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override public void onGlobalLayout() {
                                        if (adView != null)
                                            resolveAndLoad(context, windowManager, root);
                                    }
                                });
                        }
                        return Unit.INSTANCE;
                    }
                }
            );
        }

        // Loads the banner with the given size right after the view has been created.
        public void loadBanner(Context context, ViewGroup root, AdSize defaultSize) {
            // Unlike loadOnLayout, the size is fixed up front and does not depend on the root's
            // measured width.
            final AdSize fetchNowSize = defaultSize;
            createBannerView(
                context,
                root,
                new Function0<Unit>() {
                    @Override public Unit invoke() {
                        loadAd(fetchNowSize);
                        return Unit.INSTANCE;
                    }
                }
            );
        }

        public void createBannerView(Context context, ViewGroup root, Function0<Unit> load) {
            // Any of these leaves the load callback unrun: manager paused, banner paused, a view
            // already present, or no ad unit ID.
            if (isPaused() || paused || adView != null || adUnitId == null || adUnitId.length() <= 0)
                return;

            try {
                // The container is set before addView so destroy and the rollback below know where
                // the view lives.
                container = root;
                adView = new AdView(context);

                root.addView(adView);

                // Runs after the view is attached; exceptions from sizing or loading land in the
                // catch, which undoes the creation.
                load.invoke();

            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.INSTANCE.reportException(ex);
                // Rollback returns adView and sizeApplied to their pre-call values so a later call
                // can try again.
                root.removeView(adView);
                adView = null;
                sizeApplied = false;
            }
        }

        public void resolveAndLoad(Context context, WindowManager windowManager, ViewGroup root) {
            // Makes loading happen at most once per AdView, however many layout passes call in.
            if (! sizeApplied) {
                final AdSize size = computeAdSize(context, windowManager, root);
                if (size != null) {
                    sizeApplied = true;
                    loadAd(size);
                }
            }
        }

        /**
         * Converts the available width from pixels to dp and asks the SDK for an anchored adaptive
         * size; returns null when the width rounds down to 0 dp.
         */
        public AdSize computeAdSize(Context context, WindowManager windowManager, ViewGroup root) {
            final Display display = windowManager.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            final float rootWidth = root.getWidth();
            // A root that has not been laid out yet reports width 0, so the full display width is
            // used instead.
            final float adWidthPixels = rootWidth == 0 ? metrics.widthPixels : rootWidth;
            // Truncating cast, e.g. 1080 px at density 2.625 gives 411.43, stored as 411 dp.
            final int adWidth = (int) (adWidthPixels / metrics.density);
            if (adWidth <= 0)
                return null;

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        }

        /**
         * Dereferences adView, so it must only run from the callbacks that createBannerView
         * invokes after creating the view.
         */
        public void loadAd(AdSize adSize) {
            adView.setAdSize(adSize);
            adView.setAdUnitId(
                canShowAd() ? "ca-app-pub-3940256099942544/6300978111" : adUnitId
            );
            // Banners use the manager's buildAdRequest too, so the content rating extra applies to
            // them as well.
            adView.loadAd(buildAdRequest());
        }

        /**
         * Does nothing when no view exists, so it can be called before creation or after destroy;
         * resumeBanner behaves the same way.
         */
        public void pauseBanner() {
            if (adView != null)
                adView.pause();
        }

        public void resumeBanner() {
            if (adView != null)
                adView.resume();
        }

        /**
         * Clears adView and sizeApplied so the next createBannerView builds and sizes a fresh
         * view; layoutListened stays set, so the existing layout listener is reused.
         */
        public void destroy() {
            if (adView != null) {
                if (container != null)
                    container.removeView(adView);
                adView.destroy();
                adView = null;
                sizeApplied = false;
            }
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public CloseListener getCloseListener() {
            return closeListener;
        }

        // InterstitialAd:
        // ---------------

        public InterstitialAd getInterstitial() {
            // loadedAds is shared by all banners, so two banners with the same adKey share one
            // interstitial slot.
            return isNullOrEmpty(adKey) ? null : loadedAds.get(adKey);
        }


        public void storeInterstitial(InterstitialAd interstitial) {
            // Storing null keeps the key with a null value, which getInterstitial treats the same
            // as an absent entry.
            if (! isNullOrEmpty(adKey))
                loadedAds.put(adKey, interstitial);
        }

        /**
         * Shows (and stores null) the interstitial ad if ready.
         * @return True if the interstitial was shown.
         */
        public boolean showIfReady() {

            // getInterstitial cannot be null here, because canShowInterstitial returns true only
            // for a non-null, loaded ad; clearing the slot afterwards stops the same ad from being
            // shown twice.
            if (canShowInterstitial()) {
                getInterstitial().show();
                storeInterstitial(null);
                return true;
            }
            return false;
        }


        // NOTE: BannerAd inner class specific method:
        // -------------------------------------------

        public boolean canShowInterstitial() {

            // Gates run in order. A missing or unloaded ad always fails. skipFrequencyCheck then
            // bypasses every other gate, including paused and disabled. alwaysShowNext bypasses
            // only the time check, and the check consumes it, so calling this method has a side
            // effect.
            InterstitialAd ad = getInterstitial();

            if (ad == null || ! ad.isLoaded()) {
                AppLogger.INSTANCE.logNotice(TAG, "IAd not loaded yet (nil: ",
                    ad == null, ")");

                return false;

            } else if (isSkipFrequencyCheck()) {
                return true;

            } else if (isPaused() || disabled) {
                AppLogger.INSTANCE.logTrace(TAG, "Can't display interstitials");

                return false;

            } else if (counter < counterThreshold) {
                AppLogger.INSTANCE.logTrace(TAG, "Counter not reached");

                return false;

            } else if (session.displayCount >= maxDisplaysPerSession) {
                AppLogger.INSTANCE.logTrace(TAG, "Too many displays this session");

                return false;

            } else if (alwaysShowNext) {
                AppLogger.INSTANCE.logTrace(TAG, "Always show next ad == true");
                alwaysShowNext = false;

                return true;

            } else {
                // startTime is the session start or the last ad open, whichever happened later,
                // because onAdOpened overwrites it.
                final long sessionDuration = System.currentTimeMillis() - session.startTime;
                final int[] intervals =
                        InterstitialManager.this.intervals == null ? displayIntervals : InterstitialManager.this.intervals;
                // Clamps to the last interval: with intervals {60, 120, 300} and displayCount 5,
                // the index is min(5, 2) = 2, so 300 s applies; the default {120} always gives 120
                // s.
                final int intervalIdx =
                    Math.min(session.displayCount, intervals.length - 1);
                final int requiredSeconds = intervals[intervalIdx];

                // If not shown any ads yet, add initial delay.
                final long secondsRequired =
                    (getDisplayedCount() == 0
                       ? requiredSeconds + initialDelay
                       : requiredSeconds) * 1000L /* millis */;
                // Example with the default interval, initialDelay 30 and no display ever
                // persisted: (120 + 30) * 1000 = 150000 ms; once one display is recorded it drops
                // to 120000 ms.
                if (sessionDuration < secondsRequired) {
                    AppLogger.INSTANCE.logNotice(TAG, "Not enough time elapsed (",
                        sessionDuration, " ms), needs at least ",
                        secondsRequired, " ms (sessionDisplays = ",
                        session.displayCount, ")");

                    return false;
                }

                AppLogger.INSTANCE.logNotice(
                    TAG,
                    "counter=", counter,
                    ", sessionDisplays=", session.displayCount,
                    ", elapsedTime=", sessionDuration
                );

                return true;
            }
        }

    }


    /**
     * Carries an optional maximum content rating that buildAdRequest reads on every request.
     */
    public static final class AdRequestOptions {

        public AdRequestOptions(String maxContentRating) {
            this.maxContentRating = maxContentRating;
        }

        /**
         * Follows Kotlin's default-argument constructor convention: when bit 0 of defaultsMask is
         * set, the passed rating is ignored and null is used.
         */
        public AdRequestOptions(String maxContentRating, int defaultsMask, DefaultConstructorMarker marker) {
            this((defaultsMask & 1) != 0 ? null : maxContentRating);
        }

        public final String maxContentRating;

        public String getMaxContentRating() {
            return maxContentRating;
        }
    }

    /**
     * Per-app-session state. The session callback replaces it with a fresh instance, and
     * onAdOpened also moves startTime forward.
     */
    public static final class SessionState {

        public SessionState(long startTime) {
            this.startTime = startTime;
        }

        public int displayCount;
        public long startTime;

        public int getDisplayCount() {
            return displayCount;
        }

        public void setDisplayCount(int displayCount) {
            this.displayCount = displayCount;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }


    public final Context context;
    public final AdRequestOptions ratingProvider;
    public final SharedPreferences prefs;


    /**
     * One slot per adKey, shared by every BannerAd of this manager.
     */
    public final HashMap<String, InterstitialAd> loadedAds;

    /**
     * Manager-wide pause; it stops banner creation and interstitial display, unless
     * skipFrequencyCheck is on.
     */
    public boolean paused;
    /**
     * Read only by canShowAd, together with the consent status.
     */
    public boolean enabled;
    public boolean alwaysShowNext;
    public int counter, maxDisplaysPerSession;
    public int counterThreshold;
    public boolean skipFrequencyCheck;
    /**
     * Seconds added to the required interval only while the persisted display count is still 0.
     */
    public int initialDelay;
    /**
     * When null, canShowInterstitial falls back to displayIntervals.
     */
    public int[] intervals;

    public SessionState session;

    public boolean loadRequested;

    public boolean isPaused() { return paused; }


    public InterstitialManager(Context context,  AdRequestOptions ratingProvider,
        SharedPreferences prefs) {

        this.context = context;
        this.ratingProvider = ratingProvider;
        this.prefs = prefs;

        maxDisplaysPerSession = 3;

        // The first interval is measured from the moment the manager is built.
        session = new SessionState(System.currentTimeMillis());

        loadedAds = new HashMap<>();

        // Each SDK step has its own try block, so a failure in one does not skip the steps after
        // it.
        CrashReporter crashReporter = CrashReporter.INSTANCE;
        try {
            MobileAds.setRequestConfiguration(
              new RequestConfiguration.Builder().setTestDeviceIds(TEST_DEVICE_IDS).build()
            );
        } catch (Exception e) {
            crashReporter.reportException(e);
        }

        crashReporter = CrashReporter.INSTANCE;
        try {
            // The SDK calls logInitStatus with the adapter statuses once initialization completes.
            MobileAds.initialize(this.context, InterstitialManager::logInitStatus);
        } catch (Exception e) {
            crashReporter.reportException(e);
        }

        crashReporter = CrashReporter.INSTANCE;
        try {
            AppBase.Companion.getSessionTracker().addSessionCallback(new Function0<Unit>() {
                @Override public Unit invoke() {
                    AppLogger.INSTANCE.logTrace(TAG, "New session started");
                    // A new session resets displayCount to 0 and restarts the timer; the persisted
                    // all-time count is left untouched.
                    session = new SessionState(System.currentTimeMillis());
                    return Unit.INSTANCE;
                }
            });
        } catch (Exception e) {
            crashReporter.reportException(e);
        }
    }

    public static void logInitStatus(InitializationStatus status) {

        final Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
        // A limit of -1 means no truncation, so the "..." marker never appears;
        // AdapterStatusFormatter turns each entry into one line.
        final String statusString =
            CollectionsKt.joinToString(statusMap.entrySet(), "\n", "", "", -1,
              "...", AdapterStatusFormatter.INSTANCE);

        AppLogger.INSTANCE.logNotice(TAG, "Mobile ads initialized:\n", statusString);
    }

    /**
     * True only when ads are enabled and the app's GDPR manager reports that no consent is needed.
     */
    public boolean canShowAd() { return enabled && !AppBase.Companion.getApp().gdprStatusManager.needsConsent(); }

    public int getCounter() { return counter; }

    public boolean isSkipFrequencyCheck() { return skipFrequencyCheck; }

    public int getInitialDelay() { return initialDelay; }

    public int getMaxDisplaysPerSession() { return maxDisplaysPerSession; }

    public int[] getIntervals() { return intervals; }

    public int getCounterThreshold() { return counterThreshold; }

    public void setAlwaysShowNext(boolean alwaysShowNext) {
        this.alwaysShowNext = alwaysShowNext;
    }

    public boolean isAlwaysShowNext() { return alwaysShowNext; }

    public int getDisplayedCount() {
        // All-time count across sessions, 0 until BannerAdListener first writes it.
        return prefs.getInt("lft_interstitials_displayed", 0 /* default */);
    }


    // MobileAds:
    // ----------

    // Adds the max content rating to the AdMob network extras when one is set.
    public AdRequest buildAdRequest() {

        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        final Bundle extras = new Bundle();
        // A null or empty rating adds nothing to the extras.
        if (! isNullOrEmpty(ratingProvider.getMaxContentRating())) {

            extras.putString("max_ad_content_rating", ratingProvider.getMaxContentRating());
            AppLogger.INSTANCE.logWarningArgs(
              TAG,
              "NOTE: Ad request with max content rating of ",
              ratingProvider.getMaxContentRating()
            );
        }

        // The extras bundle is attached to the AdMob adapter even when it is empty.
        return adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }


    // HELPERS:
    // --------

    public BannerAd newBannerAd(String adUnitId, String adKey) {
        // The instance is bound to this manager and shares its state and loadedAds.
        return new BannerAd(adUnitId, adKey);
    }

    private static boolean isNullOrEmpty(String str) { return str == null || str.length() == 0; }

    // ---------------------------------------------------------------------------------------------


    // SETTERS:
    // --------

    public void setPaused(boolean paused) {
        // Manager-wide, unlike BannerAd.setPaused, which affects only one banner's creation.
        this.paused = paused;
    }

    public void setLoadRequested(boolean loadRequested) {
        this.loadRequested = loadRequested;
    }


    // ---------------------------------------------------------------------------------------------

    public static final class Companion {
        /**
         * Holds no members; it exists only so the static Companion field can be built.
         */
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
