/*
 * Runs the app's network calls against StandInServer, which is started on a temporary store before
 * Robolectric creates the application, so the start-up calls reach it. The tests cover the privacy
 * status query, the remote settings fetch and its bus event, the upload of queued problem results,
 * and a report sent from the game screen. Background calls finish off the main thread, so waitFor
 * idles the main looper in a loop until its condition holds. The server is shared by all tests, so
 * result counts are taken relative to a value read first.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.ads.AppHolder;
import app.ads.BaseProblemApp;
import app.ads.Product;
import app.browser.GameFragment;
import events.RemoteSettingsEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.ui.GameActivity;
import net.zalneza.problemappslib.StartApp;
import net.zalneza.problemappslib.api.ApiResultList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The app's four calls to its maker's servers, each started as the app starts it, against the
 * stand-in in stubs/server (started before the app starts, so that its start-up calls reach it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class MakerServersTest {

    /**
     * The store is kept so the server can start again on the same data after the report test stops
     * it.
     */
    private static Path store;
    private static StandInServer server;
    /**
     * onEvent sets this, and it stays null until an event arrives.
     */
    private Map<String, Object> storedAtEvent;

    @BeforeClass
    public static void startStandIn() throws IOException {
        store = Files.createTempDirectory("stand-in-server");
        server = StandInServer.start(store);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    /** Runs the main thread's queue until the background call is done, for 10 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms give the 10 seconds. On timeout it returns without failing, and the
        // assertions after it report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void privacyStatusAskedAtStartIsStored() throws Exception {
        AppBase app = AppBase.Companion.getApp();
        // The status reads "?" until the answer from the server is stored.
        waitFor(() -> !app.gdprStatusManager.getStatus().equals("?"));
        // data.properties: is_in_eea_or_unknown=false
        assertEquals("no", app.getSharedPreferences("_prvhlp", 0).getString("gdpr_status", null));
        assertFalse(app.gdprStatusManager.needsConsent());
    }

    /** The Firebase stand-in's own event comes at once, with nothing from the settings server stored yet. */
    @Subscribe
    public void onEvent(RemoteSettingsEvent event) {
        // This copies the stored values at the moment of the event, and the fetch time key is
        // dropped so only settings are compared.
        storedAtEvent = new HashMap<>(AppBase.Companion.getApp().getSharedPreferences("_lrrc", 0).getAll());
        storedAtEvent.remove("__lrrc_last_fetch");
    }

    @Test
    public void remoteSettingsFetchedAtLaunchAreStoredAndAnnounced() throws Exception {
        Map<String, String> served = StandInServer.settings("chess_problems");
        assertFalse(served.isEmpty());
        // Registering on the bus is what routes RemoteSettingsEvent to onEvent.
        AppBase.Companion.getBus().register(this);
        StartApp.launch();
        // The wait needs a non-empty map, since an event may come before any fetched setting is
        // stored.
        waitFor(() -> storedAtEvent != null && !storedAtEvent.isEmpty());
        assertEquals(served, storedAtEvent);
    }

    /** Queues the results of problems first to last, as a played problem does. */
    private static void queueResults(int first, int last) {
        for (int pid = first; pid <= last; pid++) {
            ApiResultList.Entry entry = new ApiResultList.Entry();
            entry.pid = pid;
            // win alternates 1 and 0 with the parity of pid.
            entry.win = pid % 2;
            BaseProblemApp.Companion.getApiManager().addProblemResult(entry);
        }
    }

    @Test
    public void moreThanTwentyQueuedResultsAreUploadedAtLaunch() throws Exception {
        int before = server.results("chess_problems").size();
        // 21 results, more than twenty, are queued so that launch uploads them.
        queueResults(1, 21);
        File queue = RuntimeEnvironment.getApplication().getFileStreamPath("paam_results");
        assertTrue(queue.exists());

        StartApp.launch();
        // The queue file is gone once the upload has succeeded.
        waitFor(() -> !queue.exists());
        List<String> held = server.results("chess_problems");
        assertEquals(before + 21, held.size());
        // The 21st new line on the server is pid 21, with player_elo 0.
        assertTrue(held.get(before + 20), held.get(before + 20).contains("\"pid\":21,\"player_elo\":0"));
    }

    @Test
    public void aResultQueuedWhileTheUploadIsUnderWayStaysForTheNextOne() throws Exception {
        int before = server.results("chess_problems").size();
        queueResults(1, 21);
        BaseProblemApp.Companion.getApiManager().trySendResultListNow();     // as MainActivity does at its start
        // pid 22 is queued after the upload of the first 21 has started.
        queueResults(22, 22);
        // off Android, Retrofit hands the answer to OkHttp's own thread: done once the sent lines have left
        File queue = RuntimeEnvironment.getApplication().getFileStreamPath("paam_results");
        // The wait ends when the file holds only the line queued during the upload.
        waitFor(() -> queue.exists() && FilesKt.readLines(queue, Charsets.UTF_8).size() == 1);
        assertEquals(before + 21, server.results("chess_problems").size());
        List<String> queued = FilesKt.readLines(queue, Charsets.UTF_8);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0), queued.get(0).contains("\"pid\":22,"));
    }

    /** Game screen menu, Report, a text, Send; the given toast shows once the task ends. */
    private void report(GameActivity activity, String text, int toast) throws InterruptedException {
        // Toasts are counted first, so the wait ends on the toast this report shows.
        int toasts = ShadowToast.shownToastCount();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_report, 0));
        // The latest dialog is the one the Report menu action opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_content)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportFromTheGameMenuIsKeptOnceAndOnlyWhenSent() throws Exception {
        Product pack = AppHolder.getInstance().getCatalog().getProductList().get(0);
        Intent intent = AppHolder.getInstance().createProductIntent(RuntimeEnvironment.getApplication(), pack);
        // The game screen opens on the catalog's first pack, and its current problem is the one
        // reported.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The reported problem is named by the pack key, '#' and the problem number.
        String problem = pack.getKey() + "#" + GameFragment.Companion.getCurrentGame().getNumber();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // With the server stopped the report fails: the failure toast shows and nothing is marked
        // as reported.
        server.stop();
        report(activity, "no server", R.string.report_failed_message);
        assertEquals("", prefs.getString("_ReportPT_problems_reported", ""));

        // The server restarts on the same store.
        server = StandInServer.start(store);
        report(activity, "The key\tmove fails", R.string.report_thanks_message);
        // The server holds one line of tab-separated fields: key, number, 1 and the text, whose
        // own tab is held as backslash-t.
        assertEquals(List.of(problem.replace('#', '\t') + "\t1\tThe key\\tmove fails"), server.reports());
        assertEquals(problem, prefs.getString("_ReportPT_problems_reported", ""));

        // A second report of the same problem still shows thanks, but the server keeps a single
        // report.
        report(activity, "again", R.string.report_thanks_message);
        assertEquals(1, server.reports().size());
    }
}
