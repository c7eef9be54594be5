package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.appcompat.app.e_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.k_2;
import androidx.fragment.app.m_2;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Keeps action bar tabs and ViewPager pages in step: each added tab gets one page, and page order
 * matches tab order.
 */
public class ActionBarPagerAdapter extends k_2 implements a.d_2, ViewPager.j_2 {
    private final Context context;
    private final a actionBar;
    private final ViewPager viewPager;
    /**
     * Page i here is the page for the i-th tab added.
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

    public ActionBarPagerAdapter(e_2 activity, ViewPager pager) {
        super(activity.h());
        context = activity;
        actionBar = activity.m();
        viewPager = pager;
        // Registers as both adapter and page-change listener, so swipes reach b(int) and select
        // the matching tab.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    // number of pages
    @Override
    public int a() {
        return pages.size();
    }

    // fragment shown at the given page
    @Override
    public Fragment e(int position) {
        PageInfo info = pages.get(position);
        // Creates a new fragment from the stored class name and arguments each time the pager asks
        // for one.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
    }

    @Override
    public void a(int state) {
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    // a page became the current one: select the matching tab
    @Override
    public void b(int position) {
        actionBar.d(position);
    }

    @Override
    public void c(a.c_2 tab, m_2 ft) {
    }

    @Override
    public void a(a.c_2 tab, m_2 ft) {
        // When the tab is selected, switch to the
        // corresponding page in the ViewPager.
        viewPager.setCurrentItem(tab.d());
        Object tag = tab.e();
        // Compares by identity against the PageInfo objects that addTab hands to each tab. A match
        // overrides the earlier setCurrentItem call.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == tag) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void b(a.c_2 tab, m_2 ft) {
    }

    /**
     * The tab gets its PageInfo and this listener, and the page list grows, before the tab reaches
     * the action bar.
     */
    public void addTab(a.c_2 tab, Class<?> fragmentClass, Bundle args) {
        PageInfo info = new PageInfo(fragmentClass, args);
        tab.a(info);
        tab.a(this);
        pages.add(info);
        actionBar.a(tab);
        b();
    }
}
