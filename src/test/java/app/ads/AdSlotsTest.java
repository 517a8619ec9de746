/*
 * Robolectric test of the remote flags and the ad slots. With both flags published, it launches
 * the main screen and a sample-pack game, then checks the Ads log lines, the six listed apps and
 * the empty banner. After marking ads as removed, it relaunches and expects no ad request at all.
 */
package app.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.ui.GameActivity;
import net.zalneza.problemappslib.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The daily tab's remote flags and the ad slots, on the Remote Config and Mobile Ads stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AdSlotsTest {

    /**
     * Both flags are published for the test and withdrawn after it.
     */
    private static final String[] FLAGS = {"app_list_main_page", "native_ad_main_page"};

    /**
     * The main activity from the latest openScreens call, kept so the test can read its views.
     */
    private Activity main;

    /** The stand-in outlives the test's app: its flags are withdrawn and no longer active. */
    @After
    public void withdrawFlags() {
        FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance();
        for (String flag : FLAGS) {
            // Publishing null withdraws the value; fetch(0) followed by activate then makes the
            // withdrawal the active state.
            remote.publishValue(flag, null);
        }
        remote.fetch(0);
        remote.activate();
    }

    /** Opens the daily tab and the sample pack's game screen; returns the ad requests they made. */
    private List<String> openScreens() throws Exception {
        // Cleared first, so the second call in the test sees only its own requests.
        ShadowLog.reset();
        main = StartApp.launch().get();
        Intent game = AppHolder.getInstance().createProductIntent(RuntimeEnvironment.getApplication(),
                AppHolder.getInstance().getCatalog().findByKey("sample_mates"));
        Robolectric.buildActivity(GameActivity.class, game).setup();
        // Runs pending main-looper work before the log is read, so requests made from posted tasks
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> requests = new ArrayList<>();
        // Every message under the Ads tag counts as one request line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            requests.add(item.msg);
        }
        return requests;
    }

    @Test
    public void flagsOnListTheOtherAppsAndRequestAdsUnlessAdFree() throws Exception {
        for (String flag : FLAGS) {
            // Published before launch, so the app can read them as it starts.
            FirebaseRemoteConfig.getInstance().publishValue(flag, true);
        }
        List<String> requests = openScreens();
        // The daily slot asks again on each refresh after no fill; the game screen's banner once.
        assertTrue(requests.contains("Native ad request for : no fill (3)"));
        assertTrue(requests.contains("Banner ad request for YOUR_AD_UNIT_ID: no fill (3)"));
        ViewGroup apps = main.findViewById(R.id.ll_app_list);
        assertTrue(apps.isShown());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            titles.add(((TextView) apps.getChildAt(i).findViewById(R.id.appTitle)).getText().toString());
        }
        // The card titles must match exactly and in this order.
        assertEquals(asList("chess_openings", "codewords", "wordfit", "word_search", "cube_connect", "ego"), titles);
        // No fill: the slots show nothing.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.rl_banner)).getChildCount());

        // Ads bought off (the billing stand-in's store of owned SKUs, as a purchase would set it).
        RuntimeEnvironment.getApplication().getSharedPreferences("_gppm", 0).edit().putInt("remove_all_ads", 1).commit();
        // The relaunch reads the stored purchase, which commit wrote synchronously, and must log
        // no ad request at all.
        assertTrue(openScreens().isEmpty());
    }
}
