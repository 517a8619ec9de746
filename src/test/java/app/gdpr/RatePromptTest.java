/*
 * Checks RateManager.showPrompt at launch against three stored values: the launch count in
 * AppHolder's preferences, the first launch time in AppBase's launch store, and the time of the
 * last prompt. The steps rely on their order. The first call is refused only for the recent first
 * launch, the next two differ only in count, and the last is refused only because a prompt was
 * just shown.
 */
package app.gdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import app.ads.AppHolder;
import app.ads.BaseProblemApp;
import app.main.AppBase;

import net.zalneza.android.chess_problems.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch rate prompt's rules: every 6th launch, not in the first 5 minutes, 3 minutes apart. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void promptFollowsLaunchCountFirstLaunchDelayAndInterval() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateManager rate = BaseProblemApp.Companion.getRateManager();

        // 6th launch, but the app was first launched just now.
        AppHolder.getInstance().getPreferences().setLaunchCount(6);
        // A count of 6 would qualify, so the refusal comes from the first launch time being newer
        // than 5 minutes.
        assertFalse(rate.showPrompt("applaunch", activity, R.drawable.app_icon, false));

        // 10 minutes later: not on the 5th launch, shown on the 6th.
        AppBase.Companion.getLaunchStore().setFirstLaunchTimeMillis(System.currentTimeMillis() - 600_000L);
        // With the first launch 10 minutes back, count 5 is refused and count 6 shows the dialog.
        AppHolder.getInstance().getPreferences().setLaunchCount(5);
        assertFalse(rate.showPrompt("applaunch", activity, R.drawable.app_icon, false));
        AppHolder.getInstance().getPreferences().setLaunchCount(6);
        assertTrue(rate.showPrompt("applaunch", activity, R.drawable.app_icon, false));
        // A true result means a dialog is showing, and it is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // On the 12th launch, a moment after the last prompt, the interval holds it back.
        AppHolder.getInstance().getPreferences().setLaunchCount(12);
        // 12 is a multiple of 6, so only the 3 minutes since the dialog above holds the prompt
        // back.
        assertFalse(rate.showPrompt("applaunch", activity, R.drawable.app_icon, false));
    }
}
