/*
 * Links a FragmentTabHost, a ViewPager and the HorizontalScrollView around the tab strip. The
 * constructor registers this object as the tab listener, the pager's adapter and the page
 * listener. addTab appends to tabs and to the tab host together, so list index and tab index
 * match. Choosing a tab moves the pager to that index, and swiping to a page selects its tab and
 * centers it in the strip. Tabs and pages are matched by fully qualified class name.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.views.filemanager.BrowseFragment;
import com.seldetra.synchronizeultimate.views.filemanager._BrowseFragment;
import com.seldetra.synchronizeultimate.views.general.EmptyFragment;

import java.util.ArrayList;

/*
 * Keeps a FragmentTabHost and a ViewPager in sync. The tab host only holds
 * placeholder fragments; the pager creates the real fragments for each tab.
 */
public class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	
    public FragmentTabHost tabHost;
    public HorizontalScrollView scrollView;
    public final Context context;
    public final ViewPager viewPager;
    public final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    int scrollTarget=0;
            
    static final class TabInfo {
        public final Class<?> clazz;
        public final Bundle args;
        public final String tag;
        /**
         * Only the class, the arguments and the spec's tag are kept; that tag is the class name
         * given to newTabSpec.
         */
        TabInfo(String _tag, Class<?> _class, Bundle _args, String _tag1, TabHost.TabSpec spec) {
            clazz = _class;
            args = _args;
            tag = _tag1;
        }
    }

    public TabPagerAdapter(Context context, FragmentManager fm, ViewPager pager, FragmentTabHost _tabhost,HorizontalScrollView scrollview1) {
        super(fm);
        this.context = context;
        this.tabHost = _tabhost;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager = pager;
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
        this.scrollView = scrollview1;
    }
	
    public void addTab(String tab_title, Class<?> clss, Bundle args) {
        // The tag is the class name, so two tabs of one class share a tag, and onTabChanged always
        // picks the first of them.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(clss.getName()).setIndicator(tab_title);
        TabInfo info = new TabInfo(clss.getName(), clss, args,tabSpec.getTag(),tabSpec);
        tabs.add(info);
        
        // The tab host only gets a placeholder; the pager shows the real fragment
        tabHost.addTab(tabSpec, EmptyFragment.class, args);
        notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(int position) {
    	// scrollToTab calls setCurrentTab, which fires onTabChanged and sets the pager to this
    	// same page. ViewPager ignores a request for the page it already shows, so the calls do
    	// not loop.
    	scrollToTab(position);
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) { }

    public void scrollToTab(int tab) {
    	tabHost.setCurrentTab(tab);
    	TabWidget tw=tabHost.getTabWidget();
    	int width = scrollView.getWidth();
    	
    	// Center the selected tab in the scroll view
    	scrollTarget = tw.getChildAt(tab).getLeft() + tw.getChildAt(tab).getWidth() / 2 - width / 2;
        if (scrollTarget < 0) scrollTarget = 0;//check to insure a valid location        
    	// The runnable reads the scrollTarget field when it runs 100ms later, so a newer call made
    	// before then changes where the pending scroll lands.
    	scrollView.postDelayed(new Runnable() {
          @Override
          public void run() {
             scrollView.scrollTo(scrollTarget, 0);
          }
       }, 100L);
    }
    

	@Override
	public void onTabChanged(String arg0) {
        for (int a=0;a<tabs.size();a++) {
        	if (tabs.get(a).tag.equals(arg0)) {
	            viewPager.setCurrentItem(a);
	            break;
	        }
        }
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public int getItemPosition(Object object) {
        // Treats each page fragment as a BrowseFragment and matches its
        // params.general_tab_uniqueid with tab class names. -2 is POSITION_NONE, which makes the
        // pager drop and rebuild that page.
        _BrowseFragment _f = (BrowseFragment)object;
        for(int i = 0; i<tabs.size(); i++){
        	if (_f.params.general_tab_uniqueid.equals(((TabInfo)tabs.get(i)).clazz.getName())) {
            	return i;
            }
        }
		return -2;
	}

	@Override
	public long getItemId(int position) {
		// The id is the hash of the class name, so a stored fragment stays tied to its tab class
		// rather than its position; tabs of one class share an id.
		return ((TabInfo)tabs.get(position)).clazz.getName().hashCode();
	}
}
