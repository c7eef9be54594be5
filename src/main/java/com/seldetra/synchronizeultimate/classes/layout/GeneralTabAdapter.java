/*
 * Ties a FragmentTabHost, held in a horizontal scroll view, to a ViewPager, so that one tab
 * matches one page at the same index. addTab appends a TabInfo and a tab spec whose tag is the
 * fragment class name; the tab host itself only hosts TabHostFragment, while e builds a fragment
 * from the class and arguments in tabInfos. onTabChanged turns a tab tag into an index and moves
 * the pager, and scrollToTab selects a tab and scrolls its indicator toward the middle of the
 * scroll view.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.h_2;
import androidx.fragment.app.k_2;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.views.filemanager.FileManagerTabFragment;
import com.seldetra.synchronizeultimate.views.filemanager.GeneralTabFragment;
import com.seldetra.synchronizeultimate.views.general.TabHostFragment;

import java.util.ArrayList;

public class GeneralTabAdapter extends k_2 implements TabHost.OnTabChangeListener, ViewPager.j_2 {
	public final Context context;
	public final ViewPager viewPager;
	public FragmentTabHost tabHost;
	public HorizontalScrollView scrollView;
	public final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
	int scrollPosition = 0;
	
	/**
     * One tab: the fragment class shown for it, its arguments and its tag.
     */
	static final class TabInfo {
        public final Class<?> fragmentClass;
        public final Bundle arguments;
        /**
         * The tab spec's tag, which addTab sets to the fragment class name; onTabChanged matches
         * tab ids against it.
         */
        public final String tag;

        TabInfo(String uniqueId2, Class<?> clss, Bundle args, String tag2, android.widget.TabHost.TabSpec tabSpec) {
            fragmentClass = clss;
            arguments = args;
            tag = tag2;
        }

    }



	public GeneralTabAdapter(Context context2, h_2 fm, ViewPager pager, FragmentTabHost tabHostt, HorizontalScrollView scrollViewh) {
        super(fm);
        context = context2;
        tabHost = tabHostt;
        tabHost.setOnTabChangedListener(this);
        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
        scrollView = scrollViewh;
    }

    // number of pages
    @Override
    public int a() {
        return tabInfos.size();
    }
    
    // position of a pager fragment, -2 when no tab matches
    @Override
    public int a(Object object) {
    	// The cast throws ClassCastException for any other fragment type; a match needs the
    	// fragment's fileManager.general_tab_uniqueid to equal a tab's fragment class name.
    	FileManagerTabFragment frag = (GeneralTabFragment)object;
    	for (int i=0; i<tabInfos.size(); i++) {
    		if (frag.fileManager.general_tab_uniqueid.equals(tabInfos.get(i).fragmentClass.getName())) {
    			return i;
    		}
    	}
    	return -2;
    }

    // fragment shown at the given page
    @Override
    public Fragment e(int position) {
        TabInfo info = tabInfos.get(position);
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
    }
    
    // stable id of the given page
    @Override
    public long f(int position) {
    	// Built from the class name, so two tabs of the same class get the same id.
    	return tabInfos.get(position).fragmentClass.getName().hashCode();
    }

    @Override
    public void a(int state) {
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    // a page became the current one
    @Override
    public void b(int position) {
    	scrollToTab(position);
    }
    
    public void scrollToTab(int position) {
    	tabHost.setCurrentTab(position);
    	
    	TabWidget tw = tabHost.getTabWidget();
    	int containerWidth = scrollView.getWidth();
    	// Centres the indicator: with left 300, width 100 and a scroll view 200 wide, 300 + 50 -
    	// 100 gives 250; a result below zero, as near the first tab, is clamped to 0.
    	scrollPosition = tw.getChildAt(position).getLeft()
        		+ (tw.getChildAt(position).getWidth() / 2)
        		- (containerWidth / 2);
    	if (scrollPosition<0)
	    	scrollPosition=0;

    	// The scroll runs 100 ms later and reads the field at that time, so a newer call made
    	// before it runs wins.
    	scrollView.postDelayed(new Runnable() {
  		    public void run() {
  		    	scrollView.scrollTo(scrollPosition, 0);
  		    }
  		 }, 100L);
    	
    }

    @Override
    public void onTabChanged(String tabId) {
        // When the tab is selected, switch to the
        // corresponding page in the ViewPager.
        
    	for (int i=0; i<tabInfos.size(); i++) {
    		
    		// The first match wins; since tags are class names, two tabs of the same class both
    		// lead to the first one's page.
    		if (tabInfos.get(i).tag.equals(tabId)) {
    			viewPager.setCurrentItem(i);
    			break;
    		}
    		
    	}
    }
    
    
    public void addTab(String name, Class<?> clss, Bundle args) {
        android.widget.TabHost.TabSpec tabSpec = tabHost.newTabSpec(clss.getName()).setIndicator(name);
        TabInfo info = new TabInfo(clss.getName(), clss, args, tabSpec.getTag(), tabSpec);
        tabInfos.add(info);
        tabHost.addTab(tabSpec, TabHostFragment.class, args);
        b();
        
    }


}
