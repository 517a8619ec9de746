/*
 * Sets up the API manager and a rate manager during onCreate, and adds the app's remote-setting
 * defaults in populateDefaults. The Companion looks up the running application through AppBase and
 * casts it, so these getters only work once this subclass is the active application.
 */
package app.ads;

import app.gdpr.RateManager;
import app.main.AppBase;
import app.main.CrashReporter;
import java.util.ArrayList;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import net.zalneza.problemappslib.api.ProblemAppsApiManager;

/**
 * Application base that creates the API manager and the rate prompt placement rules at startup.
 */
public abstract class BaseProblemApp extends AppBase {

    public static final Companion Companion = new Companion(null);
    public ProblemAppsApiManager apiManager;
    public RateManager rateManager;

    public abstract String getAppName();

    public String getNativeAdKey() {
        return "native_ad_main_page";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter crashReporter = CrashReporter.instance;
        // If the manager can't be built, the exception is reported and apiManager stays null,
        // which Companion.getApiManager then returns.
        try {
            this.apiManager = new ProblemAppsApiManager(getAppName(), this, getSharedPreferences("paam_prefs", 0), "paam_results");
        } catch (Exception ex) {
            crashReporter.reportException(ex);
        }
        // AdPlacementFilter is the only condition on the placement, so the prompt is gated on the
        // launch count being a positive multiple of the scaled interval.
        ArrayList filters = CollectionsKt.arrayListOf(new Function1[]{AdPlacementFilter.INSTANCE});
        // A single "applaunch" placement is registered, and its settings carry the filter list
        // built above.
        this.rateManager = new RateManager(null, null, new RateManager.Placement[]{new RateManager.Placement("applaunch", new RateManager.PlacementSettings(false, 180L, 9, 99, 300L, 0.0, 0.0, filters, 97, null))}, 3, null);
    }

    @Override
    public void populateDefaults(Map<String, Object> map) {
        super.populateDefaults(map);
        // The native-ad key comes from getNativeAdKey, so a subclass that overrides it also
        // changes which default is written here.
        map.put(getNativeAdKey(), false);
        map.put("app_list_main_page", false);
        map.put("store_aap_discount_text_color", "");
        map.put("store_aap_button_color_is_accent", true);
        map.put("store_items_button_color_is_accent", false);
        map.put("show_pack_descriptions", false);
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * The cast fails unless the running application is a BaseProblemApp.
         */
        public final BaseProblemApp getInstance() {
            BaseProblemApp baseProblemApp = (BaseProblemApp) AppBase.Companion.getApp();
            return baseProblemApp;
        }

        /**
         * Null when the constructor in onCreate threw.
         */
        public final ProblemAppsApiManager getApiManager() {
            ProblemAppsApiManager apiManager = getInstance().apiManager;
            return apiManager;
        }

        public final RateManager getRateManager() {
            RateManager rateManager = getInstance().rateManager;
            return rateManager;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
