/*
 * Main screen: a three-page ViewPager (daily problems, packs, progress mode) kept in step with a
 * bottom navigation bar, plus an options menu for the app list, the store screen and the store
 * page. onCreate lists the bottom menu's item ids in menu order, so index i of that list pairs
 * with pager page i. Picking an item moves the pager, and a page change selects the matching item
 * through PageSyncListener. Each onCreate also raises the stored launch count, offers the rating
 * prompt and asks the API manager to send the result list. onStart refreshes the shared holder.
 */
package net.zalneza.problemappslib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import kotlin.sequences.SequencesKt;

import app.main.CrashReporter;
import app.ui.BaseActivity;
import app.ui.BaseFragment;
import app.ads.AppHolder;
import app.ads.AppPreferences;
import app.ads.BaseProblemApp;
import app.ads.DimenIds;
import app.ads.IconIds;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.ads.MenuRes;
import app.ads.StringRes;

import java.util.List;

import net.zalneza.commonlib.helpers.AppListBuilder;

public final class MainActivity extends BaseActivity {

    /**
     * Gets the page index from the item's position in itemIds; an id missing from the list gives
     * -1. Returning true lets the bottom bar show the item as selected.
     */
    public static final boolean selectPageForMenuItem(ViewPager pager, List itemIds, MenuItem item) {
        pager.setCurrentItem(itemIds.indexOf(item.getItemId()));
        return true;
    }

    /**
     * Lets the holder fill the builder with the primary app list, then opens the about screen from
     * that builder with the about icon.
     */
    public final void showAppList() {
        AppListBuilder builder = new AppListBuilder(this);
        AppHolder.getInstance().buildPrimaryList(builder);
        builder.openAboutActivity(AppHolder.getInstance().getAboutIcon(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_main);
        // getSupportActionBar returns null when the theme has no action bar, so each setting is
        // guarded.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ViewPager pager = this.findViewById(IdRes.view_pager);
        // A layout without view_pager skips all paging setup. When the pager exists, the bottom
        // navigation view is expected in the same layout.
        if (pager != null) {
            BottomNavigationView navigationView = this.findViewById(IdRes.bottom_navigation);
            // Example: a menu with items A, B, C gives [idA, idB, idC], so page 1 pairs with B.
            // The menu order must match the adapter's page order.
            List itemIds = SequencesKt.toList(SequencesKt.map(MenuKt.getChildren(navigationView.getMenu()), MenuItemIdMapper.INSTANCE));
            // A limit of 2 with three pages keeps every page's fragment alive, so switching tabs
            // does not rebuild them.
            pager.setOffscreenPageLimit(2);
            pager.setAdapter(new MainActivity.MainPagerAdapter(this.getSupportFragmentManager()));
            pager.setAdapter(new MainActivity.MainPagerAdapter(this.getSupportFragmentManager()));
            pager.setOffscreenPageLimit(2);
            pager.setPageMargin(this.getResources().getDimensionPixelSize(DimenIds.page_margin));
            pager.setPageMarginDrawable(IconIds.page_divider);
            // setSelectedItemId from this listener also fires the item listener below, which sets
            // the pager to the page it is already on.
            pager.addOnPageChangeListener(new PageSyncListener(navigationView, itemIds));
            navigationView.setOnNavigationItemSelectedListener(item -> selectPageForMenuItem(pager, itemIds, item));
        }

        // The launch count and rate prompt are guarded, so a failure is reported instead of ending
        // onCreate. The send attempt after the block is outside that guard.
        CrashReporter crashReporter = CrashReporter.instance;
        try {
            AppPreferences preferences = AppHolder.getInstance().getPreferences();
            // This runs on every onCreate, so a recreation such as a rotation also counts as a
            // launch.
            preferences.setLaunchCount(preferences.getLaunchCount() + 1);
            BaseProblemApp.Companion.getRateManager().showPrompt("applaunch", this, AppHolder.getInstance().getRatePromptIcon(), false);
        } catch (Exception e) {
            crashReporter.reportException(e);
        }
        BaseProblemApp.Companion.getApiManager().trySendResultListNow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(MenuRes.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        if (itemId == IdRes.menu_more_apps) {
            this.showAppList();
        } else if (itemId == IdRes.menu_open_store) {
            this.startActivity(new Intent(this, StoreActivity.class));
        } else if (itemId == IdRes.menu_store_page) {
            this.startActivity(AppHolder.getInstance().createStoreIntent(this));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart() {
        // The holder is refreshed and its progress reset on every start, including a return from
        // the store or progress screens.
        super.onStart();
        AppHolder.getInstance().refresh();
        AppHolder.getInstance().resetProgress();
    }

    /**
     * getCount fixes three pages. FragmentPagerAdapter calls getItem only when it holds no
     * fragment for a position, so each call builds a new instance. Positions outside 0 to 2 throw,
     * and getCount keeps the pager from asking for them.
     */
    public final class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
            case 0:
                fragment = DailyProblemsFragment.Factory.create();
                break;
            case 1:
                fragment = PackListFragment.Factory.create();
                break;
            case 2:
                fragment = StartProgressModeFragment.factory.newInstance();
                break;
            default:
                throw new RuntimeException();
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;
            switch (position) {
            case 0:
                title = MainActivity.this.getString(StringRes.tab_daily_problems);
                break;
            case 1:
                title = MainActivity.this.getString(StringRes.tab_packs);
                break;
            case 2:
                title = MainActivity.this.getString(StringRes.tab_progress_mode);
                break;
            default:
                title = super.getPageTitle(position);
            }

            return title;
        }
    }
}
