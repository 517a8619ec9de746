/*
 * Decides whether a rate-the-app prompt may be shown for a named placement, shows it through a
 * PromptShower and records each display. Every check runs against both the requested placement and
 * a shared "global" placement, each applying its PlacementSettings limits to in-memory session
 * counts and to lifetime counts and timestamps kept in the launch store. Session counts reset
 * lazily whenever the app session tracker reports a new id. Settings are overwritten in place from
 * remote JSON at construction and on each RemoteSettingsEvent. The user's answer goes to
 * PromptResultHandler, which for OK or NoMorePrompts switches further prompts off and for OK opens
 * the store page.
 */
package app.gdpr;

import android.content.Context;
import android.os.Bundle;

import app.main.AppBase;
import app.main.AppLogger;
import app.main.CrashReporter;
import events.RemoteSettingsEvent;
import app.util.AppStoreHelper;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public final class RateManager {

    /**
     * Settings of the "global" placement that every check also consults; held by reference, so
     * refreshSettings changes this object in place.
     */
    public final PlacementSettings defaultSettings;
    /**
     * May be null through the bridge constructor; the in-app placement then always passes canShow
     * and refreshSettings skips it.
     */
    public final PlacementSettings inAppSettings;
    public final Placement globalPlacement;
    public final Placement inAppPlacement;
    /**
     * Only the caller's placements, keyed by id; getPlacement looks here, and the built-in global
     * and in-app placements are not added to it.
     */
    public final Map<String, Placement> placements;
    /**
     * The caller's placements plus the built-in global and in-app ones; refreshSettings walks this
     * map.
     */
    public final Map<String, Placement> allPlacements;
    /**
     * Id of the session the in-memory counts belong to; checkSession replaces it from the session
     * tracker when they differ.
     */
    public String sessionId;

    public RateManager(
            PlacementSettings defaultSettings,
            PlacementSettings inAppSettings,
            Placement[] placements
    ) {
        this.defaultSettings = defaultSettings;
        this.inAppSettings = inAppSettings;
        globalPlacement = new Placement("global", defaultSettings);
        inAppPlacement = new Placement("gp_inapp", inAppSettings);
        Collection<Pair<String, Placement>> placementKvPairs =
                new ArrayList<Pair<String, Placement>>(placements.length);
        
        for (Placement placement : placements) {
            placementKvPairs.add(TuplesKt.to(placement.getId(), placement));
        }
        
        // toMap keeps one entry per id, so a repeated id leaves the map smaller than the array,
        // which the check below detects.
        this.placements = MapsKt.toMap(placementKvPairs);
        this.allPlacements = MapsKt.toMutableMap(this.placements);
        allPlacements.put(globalPlacement.getId(), globalPlacement);
        allPlacements.put(inAppPlacement.getId(), inAppPlacement);
        sessionId = "";
        
        // A caller placement may not use the reserved "global" id, since allPlacements would then
        // hold the built-in one in its place.
        boolean hasGlobal = false;
        for (Placement placement : placements) {
            if (placement.getId().equals("global")) {
                hasGlobal = true;
            }
        }
        // Example: ids a, b, a give 3 placements but a 2-entry map, so construction fails before
        // any session start or bus registration.
        if (placements.length != this.placements.size() || hasGlobal) {
            throw new RuntimeException("Placements contain duplicated IDs");
        }
        
        // The session is started and remote settings applied before registering for
        // RemoteSettingsEvent, so events only reach a fully initialised manager.
        checkSession();
        refreshSettings();
        AppBase.Companion.getBus().register(this);
    }

    /**
     * Returns true only if the launch store still allows rate dialogs and both the global
     * placement and this one pass canShow at the same timestamp; the in-app flag is set for id
     * "gp_inapp" and given to both checks.
     */
    public final boolean canShowPrompt(Placement placement) {
        checkSession();
        if (!AppBase.Companion.getLaunchStore().getCanShowRateDialog()) {
            AppLogger.instance.logTrace(LogTag.getTag(), "Can't show rate dialog (canShowRateDialog=false)");
        } else {
            long current = System.currentTimeMillis();
            boolean isInApp = placement.getId().equals("gp_inapp");
            return globalPlacement.canShow(current, isInApp) && placement.canShow(current, isInApp);
        }
        return false;
    }

    /**
     * Runs at construction and before each check. Per-session counts therefore reset whenever the
     * session tracker's id changes, with no listener.
     */
    public final void checkSession() {
        if (!sessionId.equals(AppBase.Companion.getSessionTracker().getSessionId())) {
            startNewSession();
        }
    }

    /**
     * Logs and returns null for an id not in placements; callers must handle the null.
     */
    public final Placement getPlacement(String placementId) {
        Placement placement = placements.get(placementId);
        if (placement == null) {
            AppLogger.instance.logTrace(LogTag.getTag(), Intrinsics.stringPlus("Unknown placementId: ", placementId));
        }
        return placement;
    }

    /**
     * Resets the in-memory session counts of the global and caller placements; lifetime counts
     * live in the launch store and are untouched.
     */
    public final void startNewSession() {
        AppLogger.instance.logTrace(LogTag.getTag(), "New session");
        sessionId = AppBase.Companion.getSessionTracker().getSessionId();
        globalPlacement.resetSession();
        for (Placement placement : placements.values()) {
            placement.resetSession();
        }
    }

    /**
     * Counts one display for the placement and for the global placement, in memory and in the
     * launch store with the current time; placementId must be one getPlacement finds.
     */
    public final void recordPromptShown(String placementId) {
        getPlacement(placementId).recordDisplay();
        globalPlacement.recordDisplay();
    }

    /**
     * Wrapper that shows the stock PromptDialog.
     */
    public final boolean showPrompt(String placementId, Context context, int iconRes, boolean allowNeverAgain) {
        return showPromptWith(placementId, context, new PromptDialog(iconRes, allowNeverAgain));
    }

    
    /**
     * Returns false without showing anything when the id is unknown or a limit blocks it;
     * otherwise shows the prompt, records the display and returns true.
     */
    public final boolean showPromptWith(
            String placementId,
            Context context,
            PromptShower promptShower
    ) {
        Placement placement = getPlacement(placementId);
        if (placement == null || !canShowPrompt(placement)) {
            return false;
        }

        // Shared with the result handler so the rate-click event is logged at most once for this
        // prompt.
        final BooleanRef promptShown = new BooleanRef();
        
        promptShower.show(context, new PromptResultHandler(
                context, promptShown, placementId));
        
        // Recorded as soon as show returns, not when the user answers, so the prompt counts as
        // displayed whatever the answer.
        recordPromptShown(placementId);
        
        return true;
    }

    /**
     * For every placement with settings, reads the remote string "rate_app_settings_<id>" as JSON
     * and overwrites each setting it contains; missing keys keep the current value. Example:
     * {"maxSessionDisplays":1} for id home limits home to one display per session and changes
     * nothing else.
     */
    public final void refreshSettings() {
        AppLogger.instance.logTrace(LogTag.getTag(), "Update settings from Remote Config");
        
        for (Placement placement : allPlacements.values()) {
            PlacementSettings settings = placement.getSettings();
            if (settings == null) {
                continue;
            }

            try {
                String json = AppBase.Companion.getRemoteSettings().getString("rate_app_settings_" + placement.getId());
                // An empty string means no remote override for this placement.
                if (json.length() == 0) {
                    continue;
                }
                
                // Malformed JSON throws here; the catch reports it and the loop moves on, leaving
                // this placement's settings unchanged.
                JSONObject obj = new JSONObject(json);
                
                settings.setEnabled(obj.optBoolean("enabled", settings.isEnabled()));
                settings.setMinSecondsInterval(obj.optLong("minSecondsInterval", settings.getMinSecondsInterval()));
                settings.setMaxSessionDisplays(obj.optInt("maxSessionDisplays", settings.getMaxSessionDisplays()));
                settings.setMaxLifetimeDisplays(obj.optInt("maxLifetimeDisplays", settings.getMaxLifetimeDisplays()));
                settings.setMinSecondsSinceFirstLaunch(obj.optLong("minSecondsSinceFirstLaunch", settings.getMinSecondsSinceFirstLaunch()));
                settings.setGlobalMultiplierPerSessionDisplay(obj.optDouble("globalMultiplierPerSessionDisplay", settings.getGlobalMultiplierPerSessionDisplay()));
                settings.setGlobalMultiplierPerLifetimeDisplay(obj.optDouble("globalMultiplierPerLifetimeDisplay", settings.getGlobalMultiplierPerLifetimeDisplay()));
            
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.instance.reportException(e);
            }
        }
    }

    /**
     * Runs on the main thread for each RemoteSettingsEvent posted to the app bus, reapplying
     * remote settings to all placements.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(RemoteSettingsEvent event) {
        refreshSettings();
    }

    // Default-argument bridge: bit 0 of mask selects default settings, bit 1 drops the in-app settings
    public RateManager(
            PlacementSettings defaultSettings,
            PlacementSettings inAppSettings,
            Placement[] placements,
            int mask,
            DefaultConstructorMarker marker
    ) {
        // Mask bit 0 passes 255 to the PlacementSettings bridge, so all eight of its arguments
        // take defaults: enabled, 180 s interval, 99999 display caps, no first-launch wait,
        // multipliers 1.0 and no conditions.
        this((mask & 1) != 0 ? new PlacementSettings(false, 0L, 0, 0, 0L, 0.0, 0.0, null, 255, null) : defaultSettings,
                (mask & 2) != 0 ? null : inAppSettings,
                placements);
    }

    /**
     * Snapshot handed to each custom condition: the interval multiplier and the placement's
     * session and lifetime display counts at check time.
     */
    public static final class ConditionInput {
        public final double multiplier;
        public final int sessionDisplays;
        public final int lifetimeDisplays;

        public ConditionInput(double mp, int sd, int ld) {
            this.multiplier = mp;
            this.sessionDisplays = sd;
            this.lifetimeDisplays = ld;
        }

        public final double getMultiplier() {
            return multiplier;
        }

    }

    public static enum PromptResult {
        OK, NoMorePrompts, Later;
        /**
         * Returns a new array on each call, in declaration order.
         */
        public static final PromptResult[] all() {
            PromptResult[] result = new PromptResult[]{OK, NoMorePrompts, Later};
            return result;
        }
    }

    /**
     * One named prompt location: fixed id and settings plus an in-memory count of displays in the
     * current session; lifetime counts and last display time are read from the launch store by id.
     */
    public static final class Placement {
        public final String id;
        public final PlacementSettings settings;
        public int sessionCount;

        public Placement(String id, PlacementSettings settings) {
            this.id = id;
            this.settings = settings;
        }

        public final String getId() {
            return id;
        }

        public final PlacementSettings getSettings() {
            return settings;
        }

        /**
         * Increments the session count and stores a display at the current time under this id in
         * the launch store.
         */
        public final void recordDisplay() {
            sessionCount = sessionCount + 1;
            AppBase.Companion.getLaunchStore()
                .recordDisplay(id, System.currentTimeMillis());
        }

        public final void resetSession() {
            sessionCount = 0;
        }

        /**
         * Checks run in a fixed order and the first failure is logged and returns false: enabled,
         * in-app flow not yet launched (for non-in-app checks), session cap, lifetime cap, minimum
         * interval, time since first launch, then custom conditions. Null settings mean no limits.
         */
        public final boolean canShow(long now, boolean isInAppReview) {
            PlacementSettings settings = this.settings;
            if (settings == null) {
                return true;
            }

            if (!settings.isEnabled()) {
                return logSkip("placement disabled");
            }

            // While the launch store counts at least one successful in-app review flow, every
            // check made without the in-app flag fails.
            if (!isInAppReview
                    && AppBase.Companion.getLaunchStore()
                            .getGpInAppReviewSuccessfulFlowLaunches() > 0) {
                return logSkip("GP in-app review flow already launched (count: "
                        + AppBase.Companion.getLaunchStore()
                            .getGpInAppReviewSuccessfulFlowLaunches() + ")");
            }

            int lifetimeDisplays = AppBase.Companion.getLaunchStore()
                    .getRateDisplays(id);
            // Each earlier display scales the required wait. Example: lifetime multiplier 2.0 with
            // 2 lifetime displays and session multiplier 1.5 with 1 session display give 2.0 × 2.0
            // × 1.5 = 6.0; max(0, …) keeps the exponents from going negative.
            double multiplier = Math
                .pow(
                    settings.getGlobalMultiplierPerLifetimeDisplay(),
                    Math.max(0, lifetimeDisplays)
                )
                * Math
                    .pow(
                        settings.getGlobalMultiplierPerSessionDisplay(),
                        Math.max(0, sessionCount)
                    );

            // Caps compare with >=, so a cap of 1 allows exactly one display and a cap of 0 blocks
            // all.
            if (sessionCount >= settings.getMaxSessionDisplays()) {
                return logSkip("max session displays reached: " + sessionCount + " >= "
                        + settings.getMaxSessionDisplays());
            }

            if (lifetimeDisplays >= settings.getMaxLifetimeDisplays()) {
                return logSkip("max lifetime displays reached: " + lifetimeDisplays + " >= "
                        + settings.getMaxLifetimeDisplays());
            }

            long lastShown = AppBase.Companion.getLaunchStore()
                .getLastDisplayTime(id);
            // Required gap in ms: 180 s with multiplier 6.0 gives 1,080,000 ms, so a prompt last
            // shown 600,000 ms ago is blocked.
            double minTimeInterval = (double) (settings.getMinSecondsInterval() * 1000L) * multiplier;
            if (now - lastShown < minTimeInterval) {
                return logSkip("min time interval not reached "
                        + kotlin.math.MathKt.roundToInt((now - lastShown) / 1000.0)
                        + " < "
                        + kotlin.math.MathKt.roundToInt(minTimeInterval / 1000.0));
            }

            // Integer division truncates to whole seconds before the comparison with the setting.
            long secondsSinceFirstLaunch = (now
                    - AppBase.Companion.getLaunchStore()
                        .getFirstLaunchTimeMillis()) / 1000L;
            if (secondsSinceFirstLaunch < settings.getMinSecondsSinceFirstLaunch()) {
                return logSkip("not enough time difference since first launch ("
                        + secondsSinceFirstLaunch
                        + " < " + settings.getMinSecondsSinceFirstLaunch() + ")");
            }
            

            // i counts conditions already run, so i - 1 in the log is the zero-based index of the
            // failing one; conditions run in list order and stop at the first false.
            int i = 0;
            ConditionInput conditionInput = new ConditionInput(
                multiplier,
                sessionCount,
                lifetimeDisplays
            );
            Iterator<Function1<ConditionInput, Boolean>>
                    iterator = settings.getConditions().iterator();
            while (iterator.hasNext()) {
                i++;
                if (!iterator.next().invoke(conditionInput).booleanValue()) {
                    return logSkip("custom condition #" + (i - 1) + " failed");
                }
            }

            return true;
        }

        /**
         * Always returns false so each check can return its result directly.
         */
        public final boolean logSkip(String reason) {
            AppLogger.instance.logTrace(LogTag.getTag(), "<" + id + "> Can't show rate prompt (" + reason + ")");
            return false;
        }

    }

    /**
     * Limits for one placement. Fields are mutable so refreshSettings can update them in place,
     * which affects every placement holding this object.
     */
    public static final class PlacementSettings {
        
        public boolean enabled;
        public long minSecondsInterval;
        public int maxSessionDisplays;
        public int maxLifetimeDisplays;
        public long minSecondsSinceFirstLaunch;
        public double globalMultiplierPerSessionDisplay;
        public double globalMultiplierPerLifetimeDisplay;
        public final ArrayList<Function1<ConditionInput, Boolean>> conditions;

        public PlacementSettings(boolean enabled, long minSecondsInterval, int maxSessionDisplays, int maxLifetimeDisplays, long minSecondsSinceFirstLaunch, double globalMultiplierPerSessionDisplay, double globalMultiplierPerLifetimeDisplay, ArrayList<Function1<ConditionInput, Boolean>> conditions) {
            this.enabled = enabled;
            this.minSecondsInterval = minSecondsInterval;
            this.maxSessionDisplays = maxSessionDisplays;
            this.maxLifetimeDisplays = maxLifetimeDisplays;
            this.minSecondsSinceFirstLaunch = minSecondsSinceFirstLaunch;
            this.globalMultiplierPerSessionDisplay = globalMultiplierPerSessionDisplay;
            this.globalMultiplierPerLifetimeDisplay = globalMultiplierPerLifetimeDisplay;
            this.conditions = conditions;
        }

        // Default-argument bridge: each set bit of i replaces the matching argument with its default
        public PlacementSettings (
                boolean enabled,
                long minSecondsInterval,
                int maxSessionDisplays,
                int maxLifetimeDisplays,
                long minSecondsSinceFirstLaunch,
                double globalMultiplierPerSessionDisplay,
                double globalMultiplierPerLifetimeDisplay,
                ArrayList arrayList,
                int i,
                DefaultConstructorMarker defaultConstructorMarker) {
            // Example: i = 0x02 keeps every argument except minSecondsInterval, which becomes 180;
            // i = 0xFF ignores all arguments.
            this(
                (i & 0x00000001) != 0 ? true : enabled,
            (i & 0x00000002) != 0 ? 180L : minSecondsInterval,
            (i & 0x00000004) != 0 ? 99999 : maxSessionDisplays,
            (i & 0x00000008) != 0 ? 99999 : maxLifetimeDisplays,
            (i & 0x00000010) != 0 ? 0L : minSecondsSinceFirstLaunch,
            (i & 0x00000020) != 0 ? 1.0 : globalMultiplierPerSessionDisplay,
            (i & 0x00000040) != 0 ? 1.0 : globalMultiplierPerLifetimeDisplay,
            (i & 0x00000080) != 0 ? new ArrayList() : arrayList
            );
        }

        public final ArrayList<Function1<ConditionInput, Boolean>> getConditions() {
            return conditions;
        }

        public final boolean isEnabled() {
            return enabled;
        }

        public final double getGlobalMultiplierPerLifetimeDisplay() {
            return globalMultiplierPerLifetimeDisplay;
        }

        public final double getGlobalMultiplierPerSessionDisplay() {
            return globalMultiplierPerSessionDisplay;
        }

        public final int getMaxLifetimeDisplays() {
            return maxLifetimeDisplays;
        }

        public final int getMaxSessionDisplays() {
            return maxSessionDisplays;
        }

        public final long getMinSecondsInterval() {
            return minSecondsInterval;
        }

        public final long getMinSecondsSinceFirstLaunch() {
            return minSecondsSinceFirstLaunch;
        }

        public final void setEnabled(boolean z) {
            enabled = z;
        }

        public final void setGlobalMultiplierPerLifetimeDisplay(double z) {
            globalMultiplierPerLifetimeDisplay = z;
        }

        public final void setGlobalMultiplierPerSessionDisplay(double z) {
            globalMultiplierPerSessionDisplay = z;
        }

        public final void setMaxLifetimeDisplays(int z) {
            maxLifetimeDisplays = z;
        }

        public final void setMaxSessionDisplays(int z) {
            maxSessionDisplays = z;
        }

        public final void setMinSecondsInterval(long z) {
            minSecondsInterval = z;
        }

        public final void setMinSecondsSinceFirstLaunch(long z) {
            minSecondsSinceFirstLaunch = z;
        }
    }
    
    /**
     * Shows a prompt and reports the user's choice through promptCallback; PromptDialog is one
     * implementation.
     */
    public interface PromptShower {
        void show(
            Context context,
            Function1<? super RateManager.PromptResult, Unit> promptCallback
        );
    }
    
    /**
     * Callback for one shown prompt. Later does nothing; OK and NoMorePrompts both switch rate
     * dialogs off in the launch store, so canShowPrompt returns false while that flag stays off;
     * OK also opens this app's store page and logs rate_app_click.
     */
    public static final class PromptResultHandler extends Lambda implements Function1 {
        public final Context context;
        public final BooleanRef shown;
        public final String placementId;
        
        public PromptResultHandler(Context ctx, BooleanRef shown, String pid) {
            super(1);
            this.context = ctx;
            this.shown = shown;
            this.placementId = pid;
        }
        
        public final void onPromptResult(RateManager.PromptResult res) {
        // Only NoMorePrompts and OK fall through to the code below; Later returns here.
        label15:
            switch (res) {
            case NoMorePrompts:
            case OK:
                break label15;
            default:
                return;
            }

            AppBase.Companion.getLaunchStore()
                .setCanShowRateDialog(false);
            
            // Ordinal 0 is OK, the first PromptResult constant.
            if (res.ordinal() == 0) {
                AppStoreHelper storeHelper = AppStoreHelper.INSTANCE;
                Context context = this.context;
                storeHelper.openStorePage(context, context.getPackageName(), (String)null);
                // The shared flag stops a second OK on the same prompt from logging another click.
                if (!shown.element) {
                    EventLogger.instance.logEventWith("rate_app_click", new PlacementBundle(placementId));
                    shown.element = true;
                }
            }
        }
        
        @Override
        public Object invoke(Object var1) {
            // Function1 entry point; the argument must be a PromptResult or the cast throws.
            this.onPromptResult((RateManager.PromptResult)var1);
            return Unit.INSTANCE;
        }
        
        /**
         * Fills the analytics bundle with the placement id under "placement_id".
         */
        public static final class PlacementBundle extends Lambda implements Function1 {
            public final String placementId;
            
            public PlacementBundle(String pid) {
                super(1);
                
                this.placementId = pid;
            }
            
            public final void fillBundle(Bundle bundle) {
                bundle.putString("placement_id", placementId);
            }
            
            @Override
            public Object invoke(Object var1) {
                this.fillBundle((Bundle) var1);
                return Unit.INSTANCE;
            }
        
        }

    }
}
