/*
 * Store screen. When the catalog has products, it shows store and extensions tabs over a
 * ViewPager; otherwise it shows just the store fragment in the single-fragment layout. The options
 * menu has a refresh item, which casts the ads helper to GooglePlayPurchaseManager and asks it to
 * refresh purchases. It also has an optional item that stays only for premium users.
 */
package net.zalneza.problemappslib.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.main.AppBase;
import app.ui.BaseActivity;
import app.ui.BaseFragment;
import app.ads.AppHolder;
import app.billing.googleplay.GooglePlayPurchaseManager;
import app.ads.DimenIds;
import app.ads.IconIds;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.ads.MenuRes;
import app.ads.StringRes;

public final class StoreActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen again on each creation from the current product list.
        if (!AppHolder.getInstance().getCatalog().getProductList().isEmpty()) {
            this.setContentView(LayoutRes.activity_store_tabs);
            ViewPager pager = this.findViewById(IdRes.view_pager);
            // A layout without view_pager skips the tab setup. setupWithViewPager builds the tabs
            // from the adapter, so their labels come from getPageTitle.
            if (pager != null) {
                pager.setAdapter(new StoreActivity.StorePagerAdapter(this.getSupportFragmentManager()));
                pager.setPageMarginDrawable(IconIds.page_divider);
                pager.setPageMargin(this.getResources().getDimensionPixelSize(DimenIds.page_margin));
                ((TabLayout) this.findViewById(IdRes.tab_layout)).setupWithViewPager(pager);
            }
        } else {
            this.setContentView(LayoutRes.activity_single_fragment);
            // Added only on a fresh start; after recreation the fragment manager restores the
            // existing fragment.
            if (savedInstanceState == null) {
                this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(IdRes.fragment_container, StoreFragment.factory.create())
                    .commit();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(MenuRes.store, menu);
        // The optional store item is removed for every user who is not premium.
        if (!AppBase.Companion.isPremium()) {
            menu.removeItem(IdRes.menu_store_optional);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The refresh action requires the ads helper to be a GooglePlayPurchaseManager; any other
        // type throws ClassCastException here.
        if (item.getItemId() == IdRes.menu_store_refresh) {
            ((GooglePlayPurchaseManager) AppBase.Companion.getAdsHelper()).refreshPurchases();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Two pages: 0 is the store, 1 is the extensions. Other positions throw in getItem, and their title
     * is null.
     */
    public final class StorePagerAdapter extends FragmentPagerAdapter {

        public StorePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
            case 0:
                fragment = StoreFragment.factory.create();
                break;
            case 1:
                fragment = ExtensionsFragment.Factory.create();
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
                title = StoreActivity.this.getString(StringRes.tab_store);
                break;
            case 1:
                title = StoreActivity.this.getString(StringRes.tab_extensions);
                break;
            default:
                title = null;
            }

            return title;
        }
    }
}
