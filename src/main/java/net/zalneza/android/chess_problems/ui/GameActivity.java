/*
 * Hosts the puzzle screen. onCreate reads the launch extras, picks a one- or two-pane layout by
 * whether the layout has a browser container, and chooses the content fragment from those extras.
 * In one pane, the browser and the content swap inside the same container; in two panes, the
 * browser sits beside the content and is shown or hidden. Event-bus events keep puzzleIndex, the
 * content and the browser's selection and solved marks in step. Session state held by the app
 * object records whether the browser was requested or left visible.
 */
package net.zalneza.android.chess_problems.ui;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.gdpr.EventLogger;
import app.ui.BaseActivity;
import app.ads.AppHolder;
import app.ads.Product;
import app.core.puzzles.game.PositionSelectedEvent;
import app.core.puzzles.game.PuzzleSelectedEvent;
import app.core.puzzles.game.SolvedStateEvent;
import app.browser.BrowserFragment;
import app.browser.DailyProblemsFragment;
import app.browser.GameFragment;
import net.zalneza.android.chess_problems.MyApp;
import app.browser.ProblemListFragment;
import app.browser.ProgressFragment;

import java.util.GregorianCalendar;

import net.zalneza.android.chess_problems.DailyNotificationReceiver;
import net.zalneza.android.chess_problems.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class GameActivity extends BaseActivity {
    public static final Companion Companion = new Companion();
    public boolean hasBrowser;
    public int packId;
    public int puzzleIndex;
    public int dailyLevel;
    public int[] packIds;
    public String[] problemKeys;
    public int startPosition;

    /**
     * 0 when the layout has no browser container; otherwise 1 in landscape and 2 in portrait.
     */
    public int layoutMode;

    public final int getLayoutMode() {
        return layoutMode;
    }

    public final Fragment createContentFragment(boolean forceBrowser) {
        Fragment fga;
        boolean isGameSaved = isGameSaved();
        // A saved game shows the browser first only until the browser has been requested in this
        // session; read before the flag is set below, as the two-pane layout does in onCreate.
        boolean showBrowser = forceBrowser || (isGameSaved && !MyApp.current.getSessionState().isBrowserRequested());

        // In one pane, a saved game marks the browser as requested, so a later call without
        // forceBrowser picks content. Example: a first launch with a saved game shows the browser;
        // toggleBrowser then passes false, showBrowser becomes false, and the game fragment is
        // built.
        if (!hasBrowser && isGameSaved)
            MyApp.current.getSessionState().setBrowserRequested(true);

        // With a browser pane, the browser never takes the content container, so content is always
        // chosen.
        if (!hasBrowser && showBrowser) {
            fga = BrowserFragment.BrowserFactory.newInstance(packId);
        } else {
            // Launch extras are checked in this order. A list of problem keys wins over a daily
            // problem, then a single game, then a progress view.
            if (problemKeys != null)
                fga = ProblemListFragment.ProblemListFactory.newInstance(problemKeys, startPosition);
            else if (dailyLevel >= 0)
                fga = DailyProblemsFragment.Companion.newInstance(dailyLevel, puzzleIndex);
            else if (packIds == null)
                fga = GameFragment.Companion.newInstance(packId, puzzleIndex);
            else
                fga = ProgressFragment.Companion.newInstance(packIds);
        }

        return fga;
    }

    public final boolean isGameSaved() {
        // Counts as saved only when the pack is in the catalog, is among billing's available
        // problems and the session is not dismissed. An unknown packId gives false.
        Product prod = AppHolder.getInstance().getCatalog().findById(packId);
        if (prod == null)
            return false;

        return AppHolder.getInstance().getBilling().getAvailableProblems()
                .contains(prod) && !MyApp.current.getSessionState().isDismissed();
    }

    public final void toggleBrowser() {
        Fragment currentFga = getSupportFragmentManager().findFragmentById(R.id.game_fragment_container);
        // Nothing is toggled until a content fragment has been added.
        if (currentFga == null)
            return;

        EventLogger.instance.logEvent("toggle_puzzle_browser", null);

        if (hasBrowser) {
            View browserContainer = findViewById(R.id.browser_fragment_container);
            if (browserContainer != null) {
                // The session records whether the browser pane is now visible.
                boolean hidden = (browserContainer.getVisibility() == View.GONE);
                browserContainer.setVisibility(hidden ? View.VISIBLE : View.GONE);
                MyApp.current.getSessionState().setBrowserVisible(hidden);
            }
        } else {
            // In one pane the container swaps. From the browser, forceBrowser is false and content
            // is built with the current puzzleIndex; from content, it is true and the browser is
            // built.
            Fragment newFga = createContentFragment(!(currentFga instanceof BrowserFragment));

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.game_fragment_container, newFga)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFga = getSupportFragmentManager().findFragmentById(R.id.game_fragment_container);
        // Any content other than the browser is cast to GameFragment. Back proceeds only when its
        // handleBackPressed returns true; otherwise the press is consumed.
        if (currentFga != null && !(currentFga instanceof BrowserFragment) &&
                !((GameFragment) currentFga).handleBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        getWindow().setBackgroundDrawable(null);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Absent int extras default to -1 and absent arrays to null. A -1 dailyLevel, or a null
        // packIds or problemKeys, means that kind of launch was not requested.
        puzzleIndex = getIntent().getIntExtra("GA_E", -1);
        dailyLevel = getIntent().getIntExtra("GA_B", -1);
        packId = getIntent().getIntExtra("GA_A", -1);
        packIds = getIntent().getIntArrayExtra("GA_C");
        problemKeys = getIntent().getStringArrayExtra("GA_D");
        startPosition = getIntent().getIntExtra("GA_D1", -1);

        // This flag only matters in one pane, since createContentFragment never puts the browser
        // in the content container when a browser pane exists.
        boolean forceBrowser = getIntent().getBooleanExtra("GA_G", false);
        View browserContainer = findViewById(R.id.browser_fragment_container);

        // The layout resource for the current configuration decides between one and two panes, by
        // whether it contains a browser container.
        hasBrowser = (browserContainer != null);

        if (hasBrowser) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutMode = 1;
            else
                layoutMode = 2;

            boolean isGameSaved = isGameSaved();
            // The browser pane stays hidden for daily, progress and problem-list launches.
            // Otherwise it stays hidden until it has been requested or a saved game exists.
            boolean browserHidden = dailyLevel >= 0 || packIds != null || problemKeys != null ||
                    (!MyApp.current.getSessionState().isBrowserRequested() && !isGameSaved);

            browserContainer.setVisibility(browserHidden ? View.GONE : View.VISIBLE);

            if (isGameSaved)
                MyApp.current.getSessionState().setBrowserRequested(true);
        } else
            layoutMode = 0;

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            Fragment contentFga = createContentFragment(forceBrowser);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.game_fragment_container, contentFga);

            if (hasBrowser)
                transaction = transaction.add(R.id.browser_fragment_container, BrowserFragment.BrowserFactory.newInstance(packId));

            transaction.commit();
        }

        // The notification is scheduled on every creation, using the current time.
        DailyNotificationReceiver.Companion.scheduleNotification(this, new GregorianCalendar().getTimeInMillis());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.ab_game_activity, menu);

        // The toggle is removed for the same launch kinds whose browser pane onCreate hides.
        if (dailyLevel >= 0 || packIds != null || problemKeys != null)
            menu.removeItem(R.id.menu_toggle_browser);

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(final PuzzleSelectedEvent pse) {
        // With two panes, the chosen puzzle loads into the shown content fragment. With one pane,
        // the index is stored first so that toggleBrowser builds content for it.
        if (hasBrowser) {
            Fragment currentFga = getSupportFragmentManager().findFragmentById(R.id.game_fragment_container);
            if (currentFga != null) {
                puzzleIndex = pse.getIndex();
                ((GameFragment) currentFga).loadProblemAt(pse.getIndex());
            }
        } else {
            puzzleIndex = pse.getIndex();
            toggleBrowser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        if (item.getItemId() == R.id.menu_toggle_browser)
            toggleBrowser();
        // Up goes the way of the back key, so the game screen can ask first (rated mode does).
        else if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else
            res = super.onOptionsItemSelected(item);

        return res;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(final SolvedStateEvent sse) {
        // Looks only in the browser pane, so a browser placed in the content container of a
        // one-pane layout is not refreshed here.
        Fragment browserFga = getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container);

        if (browserFga != null && browserFga instanceof BrowserFragment)
            ((BrowserFragment) browserFga).refreshSolved();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(final PositionSelectedEvent pse) {
        // The index is kept even without a browser pane, so content built later by
        // createContentFragment opens at it.
        puzzleIndex = pse.getIndex();
        Fragment browserFga = getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container);

        if (browserFga != null && browserFga instanceof BrowserFragment)
            ((BrowserFragment) browserFga).selectPosition(pse.getIndex());
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
