/*
 * Each test starts the app through StartApp.launch and checks the launcher's pager, bottom
 * navigation and tab views. These cover the daily cells against the ids AppHolder picks per level,
 * the packs list with a sample pack's percent, a fake swipe between pages, the progress tab's
 * header and checked pack rows, and a long-press reset. Two tests instead host one tab fragment in
 * a bare AppCompatActivity and bring it back from the back stack, so its view is built again.
 * idle, tap and packRow use the fields start sets, so they run only after start.
 */
package net.zalneza.problemappslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ads.AppHolder;
import app.ads.Product;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.List;

import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.fragments.OwnedPacksFragment;
import net.zalneza.problemappslib.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen as the launcher starts it: its three tabs and the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class MainScreenTest {

    /**
     * Set by start and null until it runs.
     */
    private Activity activity;
    private ViewPager pager;
    private BottomNavigationView navigation;

    private void start() throws Exception {
        activity = StartApp.launch().get();
        pager = activity.findViewById(R.id.view_pager);
        navigation = activity.findViewById(R.id.bottom_navigation);
    }

    /**
     * Runs what is queued with the clock moved on, and draws the window twice, as the display would:
     * drawing is what moves a scrolling pager on to where it comes to rest.
     */
    private void idle() {
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so idle
        // needs a window that start's launch has already laid out.
        View window = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private void tap(int navigationItemId) {
        // Clicks the navigation item's own view by its id, as a finger would, and lets the page
        // change settle.
        navigation.findViewById(navigationItemId).performClick();
        idle();
    }

    private static Product samplePack() {
        // Returns the first visible pack, in list order, whose key begins "sample_"; the tests
        // read its title and key.
        for (Product pack : AppHolder.getInstance().getBilling().getVisibleProblems()) {
            if (pack.getKey().startsWith("sample_")) {
                return pack;
            }
        }
        throw new AssertionError("no sample pack among the visible packs");
    }

    /** The packs tab's row showing the pack, as laid out in the list. */
    private View packRow(ListView list, Product pack) {
        String title = pack.getTitle(activity);
        // Only rows laid out as children are searched, so a pack scrolled off the list is not
        // found and the test fails naming the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + title);
    }

    private static String percent(View row) {
        return ((TextView) row.findViewById(R.id.tv_percent)).getText().toString();
    }

    @Test
    public void startsOnTheDailyTabWithTodaysProblemsPerLevel() throws Exception {
        start();
        // start made exactly one launch, and the pager opens on page 0 with the daily item
        // selected.
        assertEquals(1, AppHolder.getInstance().getPreferences().getLaunchCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.nav_daily, navigation.getSelectedItemId());
        List<String> shown = StartApp.textsShown(activity.getWindow().getDecorView());
        int[] sections = {R.id.include_sec1, R.id.include_sec2, R.id.include_sec3};
        int[] titles = {R.string.title_daily_level1, R.string.title_daily_level2, R.string.title_daily_level3};
        for (int level = 1; level <= 3; level++) {
            assertTrue(shown.contains(activity.getString(titles[level - 1])));
            // Each level's cells must match AppHolder's chosen ids one for one: same count, each
            // id a known item, each cell showing one preview in ll_hints and no tick.
            int[] ids = AppHolder.getInstance().getDailyProblemIds(level);
            assertEquals(AppHolder.getInstance().getDailyProblemCount(level), ids.length);
            ViewGroup cells = activity.findViewById(sections[level - 1]).findViewById(R.id.ll_bottom);
            assertEquals(ids.length, cells.getChildCount());
            for (int i = 0; i < ids.length; i++) {
                assertNotNull(AppHolder.getInstance().getItems().findById(ids[i]));
                View cell = cells.getChildAt(i);
                assertTrue(cell.isShown());
                assertEquals(1, ((ViewGroup) cell.findViewById(R.id.ll_hints)).getChildCount());
                assertEquals(View.GONE, cell.findViewById(R.id.iv_solved).getVisibility());
            }
        }
    }

    @Test
    public void packsItemShowsThePacksPageAndSwipingSelectsTheItem() throws Exception {
        start();
        tap(R.id.nav_packs);
        assertEquals(1, pager.getCurrentItem());
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.isShown());
        // No progress is saved in this test, so the sample pack reads 0%.
        assertEquals("0%", percent(packRow(list, samplePack())));

        // a swipe to the left, finger moving 70 % of the page width in 100 ms
        pager.beginFakeDrag();
        // Each step first moves the clock 20 ms, which the drag's motion events take their times
        // from, so a speed can be measured. A pager 800 px wide is dragged 112 px a step, 560 px
        // in all.
        for (int step = 0; step < 5; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.fakeDragBy(-pager.getWidth() * 0.14f);
        }
        pager.endFakeDrag();
        idle();
        // A left swipe from page 1 goes to page 2, and the navigation follows it to the progress
        // item.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.nav_progress, navigation.getSelectedItemId());
    }

    @Test
    public void progressTabShowsTheRatingHeaderAndThePacksToChoose() throws Exception {
        start();
        tap(R.id.nav_progress);
        assertEquals(2, pager.getCurrentItem());
        TextView level = activity.findViewById(R.id.txt_level);
        assertTrue(level.isShown());
        assertTrue(level.getText().length() > 0);
        // With nothing solved, the score starts at 0.
        assertTrue(((TextView) activity.findViewById(R.id.txt_score)).getText().toString().startsWith("0 / "));
        List<Product> packs = AppHolder.getInstance().getBilling().getVisibleProblems();
        ViewGroup rows = activity.findViewById(R.id.pack_list);
        // Only rows shown are counted; each must be checked, and their number must equal the
        // visible packs.
        int shownRows = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.isShown()) {
                shownRows++;
                assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
            }
        }
        assertEquals(packs.size(), shownRows);
        // The sample pack's title must be among the texts the rows show.
        assertTrue(StartApp.textsShown(rows).contains(samplePack().getTitle(activity)));
    }

    /**
     * Shows the tab's fragment alone, puts another over it on the back stack and comes back: the
     * fragment is kept while its view is dropped and built anew. The app is started first, as the
     * user starts it, so the event its billing posts from a background thread at start is handled
     * within this test: one left on the main thread at the end would hold up the app's bus.
     */
    private ActivityController<AppCompatActivity> backFromTheBackStack(Fragment tab) throws Exception {
        start();
        // A bare activity with no layout of its own, so only the tab's view fills
        // android.R.id.content.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentManager manager = host.get().getSupportFragmentManager();
        // commitNow adds the tab at once, while commit below only queues;
        // executePendingTransactions runs the queued replace before the pop.
        manager.beginTransaction().add(android.R.id.content, tab).commitNow();
        manager.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        manager.executePendingTransactions();
        // popBackStackImmediate reverses the replace before it returns, so the tab's new view is
        // in place when the host is handed back.
        manager.popBackStackImmediate();
        return host;
    }

    @Test
    public void progressTabListsThePacksAgainWhenItsViewIsBuiltAnew() throws Exception {
        AppCompatActivity host = backFromTheBackStack(StartProgressModeFragment.factory.newInstance()).get();
        ViewGroup rows = host.findViewById(R.id.pack_list);
        // Counts every child, so rows listed twice or missing on the rebuilt view both fail.
        assertEquals(AppHolder.getInstance().getBilling().getVisibleProblems().size(), rows.getChildCount());
    }

    /** The older packs tab, back with a new view: its store button still opens the store. */
    @Test
    public void olderPacksTabsStoreButtonWorksWhenItsViewIsBuiltAnew() throws Exception {
        ActivityController<AppCompatActivity> host = backFromTheBackStack(OwnedPacksFragment.Companion.newInstance());
        // performClick returns true only when a click listener is set, so this shows the rebuilt
        // button got one.
        assertTrue(host.get().findViewById(R.id.btn_store).performClick());
        // The click must have started the store screen, read from the intent Robolectric recorded.
        assertEquals(StoreActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        host.pause().stop().destroy();      // the tab leaves the app's event bus, which outlives this test
    }

    @Test
    public void longPressResetBringsAPackBackToZero() throws Exception {
        Product sample = samplePack();
        // Stored before start, so the packs list opens with a result for the sample pack.
        AppHolder.getInstance().getBilling().saveResult(sample.getKey(), 0, true);
        start();
        tap(R.id.nav_packs);
        ListView list = activity.findViewById(android.R.id.list);
        View row = packRow(list, sample);
        assertNotEquals("0%", percent(row));

        // true means the long press was handled; item 0 of the dialog it opens leads to the
        // confirmation below.
        assertTrue(row.performLongClick());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The row is found again, since the list may have rebound its children after the reset.
        assertEquals("0%", percent(packRow(list, sample)));
    }
}
