/*
 * Keeps a bottom navigation bar in step with a ViewPager: on each page selection it selects the
 * menu item whose id sits at that page index in itemIds. Scroll events are ignored. The list needs
 * one id per page, in page order; a position past its end throws IndexOutOfBoundsException.
 */
package net.zalneza.problemappslib.ui;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

public final class PageSyncListener implements ViewPager.OnPageChangeListener {

    public final BottomNavigationView navigationView;

    public final List<Integer> itemIds;

    @Override
    public void onPageSelected(int position) {
        this.navigationView.setSelectedItemId(this.itemIds.get(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public PageSyncListener(BottomNavigationView navigationView, List<Integer> itemIds) {
        this.navigationView = navigationView;
        this.itemIds = itemIds;
    }
}
