/*
 * Keeps an action bar's tabs and a ViewPager's pages in step, one page per tab. addTab stores a
 * PageInfo (fragment class and arguments) in pages, tags the tab with that same object, listens
 * for the tab's selection and tells the pager its count grew. The pager asks getItem for
 * fragments, built fresh from the stored class and arguments. Selecting a tab moves the pager to
 * its page, and settling on a page selects the tab at that index, so the tab order and the order
 * of pages must match.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ActionBarPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * The index in this list is the page position; addTab appends, so it lines up with tab
     * positions as long as every tab is added through addTab.
     */
    private final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

    static final class PageInfo {
        private final Class<?> fragmentClass;
        private final Bundle arguments;

        PageInfo(Class<?> fclass, Bundle args) {
            fragmentClass = fclass;
            arguments = args;
        }
    }

    public ActionBarPagerAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        context = activity;
        actionBar = activity.getSupportActionBar();
        viewPager = pager;
        // Registers as both adapter and page-change listener, so swipes reach onPageSelected and select
        // the matching tab.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    // number of pages
    @Override
    public int getCount() {
        return pages.size();
    }

    // fragment shown at the given page
    @Override
    public Fragment getItem(int position) {
        PageInfo info = pages.get(position);
        // Fragment.instantiate creates the fragment by reflection, so the class needs a public
        // no-argument constructor; FragmentPagerAdapter calls this only when it holds no fragment
        // for the position yet.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // a page became the current one: select the matching tab
    @Override
    public void onPageSelected(int position) {
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the tab is selected, switch to the
        // corresponding page in the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
        // The tag is the very PageInfo stored by addTab, so the identity comparison finds its
        // index; for a tab with any other tag only the earlier setCurrentItem takes effect.
        Object tag = tab.getTag();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == tag) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
        PageInfo info = new PageInfo(fragmentClass, args);
        tab.setTag(info);
        tab.setTabListener(this);
        pages.add(info);
        actionBar.addTab(tab);
        // ViewPager throws if the adapter's count changes without this call.
        notifyDataSetChanged();
    }
}
