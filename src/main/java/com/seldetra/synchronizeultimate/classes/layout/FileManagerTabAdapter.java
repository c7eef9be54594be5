package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.views.filemanager.FileManagerTabFragment;
import com.seldetra.synchronizeultimate.views.filemanager.FileManagerTabsFragment;
import com.seldetra.synchronizeultimate.views.general.EmptyFragment;

import java.util.ArrayList;

/**
 * Keeps a TabHost row of file manager tabs, its horizontal scroll view and a ViewPager in step.
 * tabInfos order is both tab order and page order.
 */
public class FileManagerTabAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	public final Context context;
	public final ViewPager viewPager;
	public FileManagerTabsFragment fileManagerView;
	public FragmentTabHost tabHost;
	public HorizontalScrollView scrollView;
	public final ArrayList<FileTabInfo> tabInfos = new ArrayList<FileTabInfo>();
	/**
	 * Set whenever tabs change. The next getCount() call clears it and calls notifyDataSetChanged() once.
	 */
	boolean pendingTabUpdate = false;
	/**
	 * A field, so the delayed runnable reads it when it runs: two scrollToTab calls within 100 ms
	 * both scroll to the later position.
	 */
	int scrollPosition = 0;
	
	/**
     * One file manager tab: its data, its tab spec and the fragment
     * shown for it in the pager.
     */
    public static final class FileTabInfo {
		public DataFilemanager filemanager = null;
		public String uniqueId = "";
		public TabHost.TabSpec tabSpec = null;
        public final Class<?> fragmentClass;
        public final Bundle arguments;
		public final String tabTag;

        public FileTabInfo(DataFilemanager filemanager2, String uniqueId2, Class<?> clss, Bundle args, String tag, TabHost.TabSpec spec) {
            fragmentClass = clss;
            arguments = args;
            tabTag = tag;
            filemanager = filemanager2;
            uniqueId = uniqueId2;
            tabSpec = spec;
        }

    }






	public FileManagerTabAdapter(Context context2, FileManagerTabsFragment fileManagerView2, FragmentManager fm, ViewPager pager, FragmentTabHost tabHostt, HorizontalScrollView scrollViewh) {
        super(fm);
        context = context2;
        fileManagerView = fileManagerView2;
        tabHost = tabHostt;
        tabHost.setOnTabChangedListener(this);
        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
        scrollView = scrollViewh;
    }

    // number of pages; refreshes the pager first when tabs were added or removed
    @Override
    public int getCount() {
    	// Clearing the flag before notifyDataSetChanged() means a nested getCount() call cannot run it again.
    	if (pendingTabUpdate) {
    		pendingTabUpdate = false;
    		notifyDataSetChanged();
    	}
        return tabInfos.size();
    }
    
    // position of a pager fragment, -2 when its tab is gone
    @Override
    public int getItemPosition(Object object) {
    	// Pager objects must be FileManagerTabFragment, or the cast throws. Matching on the tab
    	// unique id keeps a fragment with its tab after other tabs are removed.
    	FileManagerTabFragment frag = (FileManagerTabFragment)object;
    	for (int i=0; i<tabInfos.size(); i++) {
    		if (frag.fileManager.general_tab_uniqueid.equals(tabInfos.get(i).filemanager.general_tab_uniqueid)) {
    			return i;
    		}
    	}
    	return -2;
    }

    // fragment shown at the given page
    @Override
    public Fragment getItem(int position) {
        FileTabInfo info = tabInfos.get(position);
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
    }
    
    // stable id of the given page
    @Override
    public long getItemId(int position) {
    	// The id comes from the tab unique id, not the position, so it follows the tab when
    	// positions shift.
    	return tabInfos.get(position).filemanager.general_tab_uniqueid.hashCode();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // a page became the current one
    @Override
    public void onPageSelected(int position) {
    	scrollToTab(position);
    }
    
    public void scrollToTab(int position) {
    	tabHost.setCurrentTab(position);
    	
    	TabWidget tw = tabHost.getTabWidget();
    	int containerWidth = scrollView.getWidth();
    	// Centers the tab in the scroll view. Example: left 300, width 120, container 400 gives
    	// 300 + 60 - 200 = 160. Negative results are clamped to 0. position must be a valid tab
    	// index.
    	scrollPosition = tw.getChildAt(position).getLeft()
        		+ (tw.getChildAt(position).getWidth() / 2)
        		- (containerWidth / 2);
    	if (scrollPosition<0)
	    	scrollPosition=0;

    	// The scroll runs 100 ms later.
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
        
        fileManagerView.refreshParent();
        
    	// Tab tags are the unique ids set in addTab, so at most one entry matches. Errors from
    	// switching the page are ignored.
    	for (int i=0; i<tabInfos.size(); i++) {
    		
    		if (tabInfos.get(i).tabTag.equals(tabId)) {
    			try {
    				viewPager.setCurrentItem(i);
    			} catch (Exception ex) {}
    			break;
    		}
    		
    	}
    }
    
    public void removeTab(FileTabInfo tabInfo) {
    	// Ids are unique, so only one entry is removed. The loop reads the size again after
    	// removeTabAt shrinks the list.
    	for (int i=0; i<tabInfos.size(); i++) {
    		FileTabInfo tabInfo2 = tabInfos.get(i);
    		if (tabInfo2.uniqueId.equals(tabInfo.uniqueId)) {
    			removeTabAt(i);
    		}
    	}
    }

    @SuppressLint("NewApi")
	public void addTab(DataFilemanager filemanager, Class<?> clss, Bundle args) {
		// Every added tab gets a new id from AppUtils.randomUniqueCode, replacing any id the
		// filemanager carried. This id is the tab tag, the view tag and the source of the page's
		// stable id.
		filemanager.general_tab_uniqueid = AppUtils.randomUniqueCode(18);
    	    	
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(filemanager.general_tab_uniqueid).setIndicator(filemanager.general_tab_name);
        FileTabInfo info = new FileTabInfo(filemanager, filemanager.general_tab_uniqueid, clss, args, tabSpec.getTag(), tabSpec);
        tabInfos.add(info);
        // The tab host gets EmptyFragment, while the pager instantiates clss, so the file view
        // lives in the pager page.
        tabHost.addTab(tabSpec, EmptyFragment.class, args);
        // Set before the getCount() calls below, so the first of them refreshes the pager.
        pendingTabUpdate = true;
        
        // getCount()-1 is the new tab, appended last. The view tag lets the listeners find its
        // FileTabInfo by id.
        fileManagerView.tabWidget.getChildAt(getCount()-1).setTag(filemanager.general_tab_uniqueid);
        fileManagerView.tabWidget.getChildAt(getCount()-1).setOnLongClickListener(new LongClickListener());
        fileManagerView.tabWidget.getChildAt(getCount()-1).setOnTouchListener(new TouchListener());
        fileManagerView.tabWidget.getChildAt(getCount()-1).setOnClickListener(new ClickListener());
        // Drag listeners need API 11 or later.
        if (Build.VERSION.SDK_INT>=11) fileManagerView.tabWidget.getChildAt(getCount()-1).setOnDragListener(new DragListener());
        
        
        // Halves the indicator's layout height. removeTabAt does the same for every tab view after
        // rebuilding.
        fileManagerView.tabWidget.getChildAt(getCount()-1).getLayoutParams().height = fileManagerView.tabWidget.getChildAt(getCount()-1).getLayoutParams().height / 2;
        
        tabHost.setCurrentTab(getCount()-1);
        
        
        // Scrolls to the right end after 100 ms so the new last tab comes into view.
        scrollView.postDelayed(new Runnable() {
		    public void run() {
		    	scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		    }
		 }, 100L);
        
        
        
    }
    
    @SuppressLint("NewApi")
	public void removeTabAt(int i) {
    	// Read before clearAllTabs discards the current selection.
    	int pos = tabHost.getCurrentTab();
    	tabInfos.remove(i);
    	
    	// TabHost offers no single-tab removal, so the remaining tabs are re-added from their
    	// stored specs.
    	tabHost.clearAllTabs();
    	for (int i2=0; i2<tabInfos.size(); i2++) {
    		FileTabInfo tabInfo = tabInfos.get(i2);
    		TabHost.TabSpec tabSpec = tabInfo.tabSpec;
            tabHost.addTab(tabSpec, EmptyFragment.class, tabInfo.arguments);
    	}
    		
		pendingTabUpdate = true;
    	
		// The re-added tab views get their tag, listeners and height again, as in addTab.
		for (int i2=0; i2<tabInfos.size(); i2++) {
    		FileTabInfo tabInfo = tabInfos.get(i2);
            fileManagerView.tabWidget.getChildAt(i2).setTag(tabInfo.filemanager.general_tab_uniqueid);
            fileManagerView.tabWidget.getChildAt(i2).setOnLongClickListener(new LongClickListener());
            fileManagerView.tabWidget.getChildAt(i2).setOnClickListener(new ClickListener());
            fileManagerView.tabWidget.getChildAt(i2).setOnTouchListener(new TouchListener());
            if (Build.VERSION.SDK_INT>=11) fileManagerView.tabWidget.getChildAt(i2).setOnDragListener(new DragListener());
            
            
            fileManagerView.tabWidget.getChildAt(i2).getLayoutParams().height = fileManagerView.tabWidget.getChildAt(i2).getLayoutParams().height / 2;
    		
    	}
    	
    	// With tabs 0 to 3 and tab 2 current, removing 2 selects 1. Removing tab 0 while it is
    	// current keeps index 0, the former tab 1. If the current tab came after the removed one,
    	// it now sits at pos-1 and stays selected. Otherwise, if the current index is at or past the
    	// new last index, the last tab is selected; otherwise pos is kept. With no tabs left,
    	// nothing is selected.
    	if (pos==i && pos>0) {
    		scrollToTab(pos-1);
    	} else if (pos==i && pos==0 && getCount()>0) {
    		scrollToTab(pos);
    	} else if (pos>i) {
    		scrollToTab(pos-1);
    	} else if (pos>=getCount()-1 && getCount()>0) {
    		scrollToTab(getCount()-1);
    	} else if (getCount()>0) {
    		scrollToTab(pos);
    	}

    }
    

    

	@SuppressLint("NewApi")
	public final class DragListener implements View.OnDragListener {
		
		@Override
		public boolean onDrag(View view, DragEvent event) {
			if (event.getAction()==DragEvent.ACTION_DROP) {
		    	for (int i=0; i<tabInfos.size(); i++) {
		    		FileTabInfo tabInfo = tabInfos.get(i);
		    		if (tabInfo.uniqueId.equals( view.getTag() )) {
		    			fileManagerView.didTabDragListener(view, tabInfo, i, event);
		    			break;
		    		}
		    	}
			}
			return true;
		}
		
	}
    
	/**
	 * Returns false so the touch still reaches the click and long-click listeners.
	 */
	public final class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				fileManagerView.refresh(view);
			}
			return false;
		}
		
	}
    
	/**
	 * Finds the tab through the unique id in the view tag. Returning true consumes the long click.
	 */
	public final class LongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
	    	for (int i=0; i<tabInfos.size(); i++) {
	    		FileTabInfo tabInfo = tabInfos.get(i);
	    		if (tabInfo.uniqueId.equals( view.getTag() )) {
	    			fileManagerView.didTabClick(view, tabInfo, i);
	    			break;
	    		}
	    	}
			return true;
		}

	}
    
	
	/**
	 * Clicking the tab that is already selected calls didTabLongPress; clicking another tab only
	 * selects it.
	 */
	public final class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            String tabUniqueID = tabInfos.get(tabHost.getCurrentTab()).uniqueId;
            String newtabUniqueID = (String) view.getTag();

            if (tabUniqueID.equals(newtabUniqueID)) {

                for (int i = 0; i < tabInfos.size(); i++) {
                    FileTabInfo tabInfo = tabInfos.get(i);
                    if (tabInfo.uniqueId.equals(newtabUniqueID)) {
                        fileManagerView.didTabLongPress(view, tabInfo, i);
                        break;
                    }
                }

            } else {

                for (int i = 0; i < tabInfos.size(); i++) {
                    FileTabInfo tabInfo = tabInfos.get(i);
                    if (tabInfo.uniqueId.equals(newtabUniqueID)) {
                        tabHost.setCurrentTab(i);
                        break;
                    }
                }

            }

        }

    }
    
    
}
