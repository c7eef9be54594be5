/*
 * Manages the tabs of one grid cell of the file manager, identified by locationX and locationY. A
 * ViewFlipper starts on a placeholder (child 0), which opens the add-account dialog when clicked
 * and accepts tab drops. On the first tab, showFilemanager inflates the tab host, wraps the tab
 * strip in a horizontal scroller and creates the ViewPager and FileManagerTabAdapter, then
 * switches to the content (child 1). Later calls either append a tab or insert or move one and
 * rebuild the whole tab host in list order. Closing the last tab discards all of that so the next
 * tab rebuilds it. Tab fragments are looked up through the adapter, either by absolute index or by
 * an offset from the current tab.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.classes.layout.FileManagerTabAdapter;
import com.seldetra.synchronizeultimate.classes.layout.FileManagerTabAdapter.FileTabInfo;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FileManagerTabsFragment extends Fragment {
    /**
     * viewPager, tabHost, tabWidget and tabManager are created together in showFilemanager and set
     * back to null together when the last tab closes.
     */
    ViewPager viewPager;
    public FileManagerTabAdapter tabManager;
    FragmentTabHost tabHost;

    public TabWidget tabWidget;
    ViewFlipper viewFlipper;
    LinearLayout contentLayout;

    DataSaveSettings saveSettings = null;

    /**
     * Set to the R.id.fragmentselected view when the tab UI is inflated. It is public so other
     * classes can reach it.
     */
    public LinearLayout selectedContainer = null;

    {
        // created without keeping a reference
        new PickerDialogs();
    }

    ViewFactory layoutFactory = new ViewFactory();

    /**
     * Grid position and grid size of this cell. They default to 1 until onCreate copies them from
     * the arguments. The position is passed with every call into viewFileManager and into each
     * tab's arguments.
     */
    int locationX = 1;
    int locationY = 1;
    int maxX = 1;
    int maxY = 1;

    {
        // created without keeping a reference
        new ArrayList<DataFilemanager>();
        new ArrayList<FileManagerTabFragment>();
    }

    /**
     * Set by click and long-press. removeCurrentTab acts on this tab, not on the tab host's
     * current index.
     */
    FileTabInfo selectedTab = null;

    /**
     * The keys written here are the ones onCreate reads back. Tab-specific arguments are added per
     * tab in showFilemanager.
     */
    static FileManagerTabsFragment newInstance(DataSaveSettings _DataSaveSettings, int _location_is_x, int _location_is_y, int _location_max_x, int _location_max_y) {
        FileManagerTabsFragment f = new FileManagerTabsFragment();
        Bundle args = new Bundle();
        args.putInt("_location_is_x", _location_is_x);
        args.putInt("_location_is_y", _location_is_y);
        args.putInt("_location_max_x", _location_max_x);
        args.putInt("_location_max_y", _location_max_y);
        args.putSerializable("_DataSaveSettings", _DataSaveSettings);
        f.setArguments(args);
        return f;
    }

    /**
     * The flipper always holds two children: the placeholder at index 0 and contentLayout at index
     * 1, which stays empty until the first tab is shown.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFlipper = new ViewFlipper(getActivity());
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        {
            LinearLayout nofilemanagerView = layoutFactory.createWeightedVerticalLayout(getActivity());
            nofilemanagerView.setGravity(Gravity.CENTER);
            TextView tvtitle = layoutFactory.createTextView(getActivity(), getString(R.string.click_here_add_remote_account));
            tvtitle.setGravity(Gravity.CENTER);
            nofilemanagerView.addView(tvtitle);

            contentLayout = layoutFactory.createVerticalLayout(getActivity());

            viewFlipper.addView(nofilemanagerView);
            viewFlipper.addView(contentLayout);

            // View drag events only exist from API 11, so the drop target is attached only on
            // those versions.
            if (Build.VERSION.SDK_INT >= 11) {
                nofilemanagerView.setOnDragListener(new EmptyAreaDragListener());
            }

            nofilemanagerView.setOnClickListener(new TabAddClickListener());
        }
        viewFlipper.setDisplayedChild(0);

        return viewFlipper;
    }

    /**
     * fixpos is an offset from the current tab. Any exception, including a null fragment from an
     * out-of-range offset, ends in the write-access alert.
     */
    public void runJobOnTab(int fixpos, DataJob job) {
        try {
            getRelativeTabFragment(fixpos).runJob(job);
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), getString(R.string.error), getString(R.string.make_sure_write_access));
        }
    }

    /**
     * Remembers the tab for later menu actions and forwards the click to that tab's fragment.
     * Lookup failures are ignored.
     */
    public void didTabClick(View v, FileTabInfo tab, int layout_id_is) {
        selectedTab = tab;
        try {
            FileManagerTabFragment fragment = getTabFragment(layout_id_is);
            fragment.onItemClick2(v, layout_id_is);
        } catch (Exception e) {
        }
    }

    /**
     * A long-press also sets selectedTab, then asks the tab's fragment to refresh.
     */
    public void didTabLongPress(View v, FileTabInfo tab, int layout_id_is) {
        selectedTab = tab;
        try {
            FileManagerTabFragment fragment = getTabFragment(layout_id_is);
            fragment.onRefresh();
        } catch (Exception e) {
        }
    }

    /**
     * Only tab payloads are handled. The dragged tab is moved into this cell at the position of
     * the tab it was dropped on.
     */
    @SuppressLint("NewApi")
    public void didTabDragListener(View v, FileTabInfo tab, int layout_id_is, DragEvent event) {
        if (Build.VERSION.SDK_INT < 11)
            return;

        try {
            ClipData.Item item = event.getClipData().getItemAt(0);
            String draggedData = item.getText().toString();
            if (draggedData.startsWith("tab_")) {
                ((viewFileManager) getActivity()).moveTab(draggedData, locationX, locationY, layout_id_is);
            }
        } catch (Exception e) {
            Log.e("didTabDragListener", "err", e);
        }
    }

    @SuppressLint("NewApi")
    public void showFilemanager(DataFilemanager tab, int oldPosition, int newPosition) {


        ViewGroup tabFrag = null;
        // The tab UI is built only while the placeholder is showing, that is, for the first tab of
        // a fresh or torn-down cell. tabFrag is therefore non-null only when the matching check at
        // the end of this method also holds.
        if (viewFlipper.getDisplayedChild() == 0) {
            tabFrag = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_tabs_scroll, null);
            selectedContainer = tabFrag.findViewById(R.id.fragmentselected);

            tabHost = (FragmentTabHost) tabFrag.findViewById(android.R.id.tabhost);
            tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

            viewPager = new ViewPager(getActivity());
            viewPager.setId(R.id.pager);
            // Keeps up to 20 pages on each side of the current one alive, so tab fragments and
            // their state survive while the user switches tabs.
            viewPager.setOffscreenPageLimit(20);

            tabWidget = (TabWidget) tabFrag.findViewById(android.R.id.tabs);

            // The tab strip is moved out of its inflated parent and into a HorizontalScrollView
            // placed at index 0 of that parent, so many tabs can scroll sideways.
            LinearLayout parent = (LinearLayout) tabWidget.getParent();


            HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
            scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only a single tap does anything here: it opens the add-account dialog for this cell.
            // The touch listener returns false, so the scroll view still scrolls and the tabs
            // still receive their own touches.
            final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }

                public void onLongPress(MotionEvent motionEvent) {
                }

                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }

                public void onShowPress(MotionEvent motionEvent) {
                }

                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    if (getActivity() instanceof viewFileManager) {
                        viewFileManager app = (viewFileManager) getActivity();
                        app.showAddRemoteAccountDialog(locationX, locationY);
                    }

                    return false;
                }
            });
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    detector.onTouchEvent(motionEvent);
                    return false;
                }
            });
            parent.addView(scrollView, 0);
            parent.removeView(tabWidget);
            scrollView.addView(tabWidget);

            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setSmoothScrollingEnabled(true);

            try {
                if (getActivity() instanceof viewFileManager) {
                    viewFileManager app = (viewFileManager) getActivity();
                    // Hides the strip when the user setting asks for it. Tabs still exist and can
                    // be reached through the pager.
                    if (app.filemanagerSettings.settings_filemanager_tabbar_hidetabbar)
                        tabWidget.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            tabManager = new FileManagerTabAdapter(getActivity(), this, getChildFragmentManager(), viewPager, tabHost, scrollView);
        }


        // A tab without an account gets the first internal account. The type check below needs a
        // non-null account.
        if (tab._DataRemoteaccounts == null)
            tab._DataRemoteaccounts = AccountIcons.getInternalAccounts(getActivity()).get(0);

        Bundle args = new Bundle();
        args.putSerializable("_DataFilemanager", tab);
        args.putInt("_location_is_x", locationX);
        args.putInt("_location_is_y", locationY);
        args.putInt("_location_max_x", maxX);
        args.putInt("_location_max_y", maxY);
        args.putSerializable("_DataSaveSettings", saveSettings);

        // The fragment class depends on the account type: "browser1" uses WebBrowserPage,
        // "internalshell1" or "ssh1" use ShellFragment, and any other type uses
        // FileManagerFragment.
        Class classe = FileManagerFragment.class;
        if (tab._DataRemoteaccounts.general_remoteaccounttype.equals("browser1"))
            classe = WebBrowserPage.class;
        else if (tab._DataRemoteaccounts.general_remoteaccounttype.equals("internalshell1") || tab._DataRemoteaccounts.general_remoteaccounttype.equals("ssh1"))
            classe = ShellFragment.class;


        // Both positions negative means a plain append through the adapter. Otherwise a tab is
        // created (oldPosition negative) or taken out (oldPosition set), then placed. For example,
        // with 4 tabs, old 3 and new 0 removes index 3, inserts it at 0 and rebuilds.
        if (oldPosition < 0 && newPosition < 0) {
            tabManager.addTab(tab, classe, args);
        } else {
            FileTabInfo info = null;
            if (oldPosition < 0) {
                TabHost.TabSpec tabSpec = tabManager.tabHost.newTabSpec(tab.general_tab_uniqueid).setIndicator(tab.general_tab_name);
                info = new FileTabInfo(tab, tab.general_tab_uniqueid, classe, args, tabSpec.getTag(), tabSpec);
            } else {
                info = tabManager.tabInfos.remove(oldPosition);
            }

            int usePosition = newPosition;
            // A negative newPosition appends the tab to the end of the list.
            if (usePosition < 0)
                tabManager.tabInfos.add(info);
            else
                tabManager.tabInfos.add(usePosition, info);

            // rebuild all tabs in the new order
            tabManager.tabHost.clearAllTabs();
            // The tab host cannot insert at an index, so it is cleared and refilled from tabInfos.
            // The tab order then matches the list order.
            for (int i = 0; i < tabManager.tabInfos.size(); i++) {
                FileTabInfo tabInfo = tabManager.tabInfos.get(i);
                tabManager.tabHost.addTab(tabInfo.tabSpec, tabInfo.fragmentClass, tabInfo.arguments);
            }
            tabManager.notifyDataSetChanged();

            // Rebuilding creates new indicator views, so the adapter's listeners and the unique-id
            // tag used to identify each tab are attached again to every child.
            for (int i = 0; i < tabManager.tabInfos.size(); i++) {
                FileTabInfo tabInfo = tabManager.tabInfos.get(i);
                tabWidget.getChildAt(i).setTag(tabInfo.filemanager.general_tab_uniqueid);
                tabWidget.getChildAt(i).setOnLongClickListener(tabManager.new LongClickListener());
                tabWidget.getChildAt(i).setOnClickListener(tabManager.new ClickListener());
                tabWidget.getChildAt(i).setOnTouchListener(tabManager.new TouchListener());
                if (Build.VERSION.SDK_INT >= 11)
                    tabWidget.getChildAt(i).setOnDragListener(tabManager.new DragListener());
                tabWidget.getChildAt(i).getLayoutParams().height = tabWidget.getChildAt(i).getLayoutParams().height / 2;
            }

            tabManager.tabHost.setCurrentTab(usePosition);
        }

        // Tells the activity this cell is now the active one, whichever path was taken above.
        if (getActivity() instanceof viewFileManager) {
            viewFileManager app = (viewFileManager) getActivity();
            app.selectFragment(locationX, locationY);
        }


        // Runs only on the first tab, swapping the placeholder for the inflated tab UI and the
        // pager.
        if (viewFlipper.getDisplayedChild() == 0) {
            contentLayout.removeAllViews();
            contentLayout.addView(tabFrag);
            contentLayout.addView(viewPager);
            viewFlipper.setDisplayedChild(1);
        }

    }

    /**
     * When only one tab remains, the adapter and views are discarded instead of removing that tab.
     * The flipper is back on child 0, so the next showFilemanager rebuilds everything.
     */
    public void closeTab(boolean cancelfirst, int tabNumber) {
        if (cancelfirst) {
            FileManagerTabFragment fragment = getTabFragment(tabNumber);
            fragment.cancelTask();
        }

        if (tabManager.tabInfos.size() == 1) {

            viewFlipper.setDisplayedChild(0);
            contentLayout.removeAllViews();

            tabHost = null;
            viewPager = null;
            tabWidget = null;
            tabManager = null;

            if (getActivity() instanceof viewFileManager) {
                viewFileManager app = (viewFileManager) getActivity();
                app.highlightFragment(locationX, locationY);
            }

        } else {
            tabManager.removeTabAt(tabNumber);
        }
    }

    /**
     * Re-selects this cell in the activity and does nothing else.
     */
    public void refresh(View v) {
        //This is just to refresh the ui
        if (getActivity() instanceof viewFileManager) {
            viewFileManager app = (viewFileManager) getActivity();
            app.selectFragment(locationX, locationY);
        }
    }


    /**
     * Reads the keys written by newInstance. saveSettings falls back to defaults so
     * showFilemanager can always pass a value to its tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                // Current Position
                locationX = getArguments().getInt("_location_is_x");
                locationY = getArguments().getInt("_location_is_y");
                maxX = getArguments().getInt("_location_max_x");
                maxY = getArguments().getInt("_location_max_y");

                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();
    }


    /**
     * Reads the runner of the tab at the given offset from the current tab. The lookup returns
     * null when the offset is out of range.
     */
    public RemoteClient getTabTaskRunner(int fixpos) {
        FileManagerTabFragment fileManagerFragment = getRelativeTabFragment(fixpos);
        return fileManagerFragment.taskRunner;
    }

    /**
     * Example: with 3 tabs and the current tab at 2, fixpos 1 gives index 3, which is out of
     * range, so the result is false. fixpos -1 gives index 1, which is true if that fragment
     * resolves.
     */
    public boolean hasTab(int fixpos) {
        FileManagerTabFragment fileManagerFragment = getRelativeTabFragment(fixpos);
        if (fileManagerFragment != null)
            return true;
        return false;
    }

    /**
     * instantiateItem returns the adapter's fragment for that position. Any exception, including a
     * failed cast or a null tabManager after teardown, yields null.
     */
    public FileManagerTabFragment getTabFragment(int position) {
        FileManagerTabFragment fileManagerFragment = null;
        try {
            fileManagerFragment = (FileManagerTabFragment) tabManager.instantiateItem(viewPager, position);
        } catch (Exception e) {
        }

        return fileManagerFragment;
    }

    /**
     * Checks that the current index plus the offset lies in [0, getTabCount()) before any lookup.
     */
    public FileManagerTabFragment getRelativeTabFragment(int fixpos) {
        if (tabHost.getCurrentTab() + fixpos < 0 || tabHost.getCurrentTab() + fixpos >= getTabCount())
            return null;

        try {
            return getTabFragment(tabHost.getCurrentTab() + fixpos);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing without a selected tab. The teardown branch below matches closeTab, so the last
     * tab is handled by discarding the adapter.
     */
    public void removeCurrentTab(boolean cancel) {
        if (selectedTab == null)
            return;

        if (cancel) {
            // cancel the task of the last tab that matches the selected one
            int canceled = -1;
            for (int i = 0; i < tabManager.tabInfos.size(); i++) {
                FileTabInfo tabInfo = tabManager.tabInfos.get(i);
                if (tabInfo.uniqueId.equals(selectedTab.uniqueId)) {
                    canceled = i;
                }
            }
            if (canceled != -1) {
                getTabFragment(canceled).cancelTask();
            }
        }

        if (tabManager.tabInfos.size() == 1) {

            viewFlipper.setDisplayedChild(0);
            contentLayout.removeAllViews();

            tabHost = null;
            viewPager = null;
            tabWidget = null;
            tabManager = null;

            if (getActivity() instanceof viewFileManager) {
                viewFileManager app = (viewFileManager) getActivity();
                app.highlightFragment(locationX, locationY);
            }

        } else {
            tabManager.removeTab(selectedTab);
        }
    }

    public void refreshParent() {
        if (getActivity() instanceof viewFileManager) {
            viewFileManager app = (viewFileManager) getActivity();
            app.selectFragment(locationX, locationY);
        }
    }


    /**
     * Returns null once the tab host has been nulled by a teardown, because the exception is
     * caught.
     */
    public FileManagerTabFragment getCurrentTabFragment() {
        try {
            return getTabFragment(tabHost.getCurrentTab());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to 0 when there is no tab host, for example after the last tab was closed.
     */
    public int getCurrentTabIndex() {
        try {
            return tabHost.getCurrentTab();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getTabCount() {
        return tabManager.getCount();
    }

    /**
     * Attached to the placeholder, so a tap on an empty cell opens the add-account dialog for this
     * cell.
     */
    final class TabAddClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (!(getActivity() instanceof viewFileManager))
                return;

            viewFileManager app = (viewFileManager) getActivity();
            app.showAddRemoteAccountDialog(locationX, locationY);
        }
    }


    /**
     * Returns true for every event so the placeholder keeps getting drag events and can receive
     * the drop. A dropped tab is appended to this cell with position -1.
     */
    @SuppressLint("NewApi")
    final class EmptyAreaDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP: {
                    try {
                        ClipData.Item item = event.getClipData().getItemAt(0);
                        String draggedData = item.getText().toString();
                        if (draggedData.startsWith("tab_")) {
                            ((viewFileManager)getActivity()).moveTab(draggedData, locationX, locationY, -1);
                        }
                    } catch (Exception e) {
                        Log.e("nofilemanagerViewDrag", "err", e);
                    }

                    break;
                }
            }
            return true;
        }
    }
}
