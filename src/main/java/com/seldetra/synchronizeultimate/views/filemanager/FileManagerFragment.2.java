package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One file pane inside a tab. It shows the current folder in a list or a grid and keeps the
 * breadcrumb header, the drag state and the job launching for that pane.
 */
public class FileManagerFragment extends FileManagerTabFragment {

    ViewFlipper viewFlipper;
    ListView listView;
    GridView gridView;

    LinearLayout footerLayout;
    HorizontalScrollView breadcrumbScroll;

    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<>();
    /**
     * Set only by a drag long click while something is selected. Another pane reads it in
     * openFromTab.
     */
    ArrayList<DataRemoteaccountsFiles> pendingFiles = null;
    DataRemoteaccountsFiles selectedFile = null;

    boolean busy = false;

    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;

    /**
     * Builds the pane from top to bottom: a divider, a header with the breadcrumbs and a
     * right-aligned progress bar, another divider, then the flipper. The flipper holds the list at
     * child 0 and the grid at child 1.
     */
    @Override
    @SuppressLint("NewApi")
    public View a(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        progressHelper.log("View: loading.");

        LinearLayout rl = layoutFactory.createVerticalLayout(f());
        rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        breadcrumbScroll = layoutFactory.createHorizontalScrollView(f());
        breadcrumbScroll.setHorizontalScrollBarEnabled(false);

        FrameLayout fl = new FrameLayout(f());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        // These margins are raw pixels, unlike the dp-converted sizes elsewhere.
        params.setMargins(7, 0, 7, 0);
        fl.setLayoutParams(params);

        footerLayout = layoutFactory.createHorizontalLayout(f());
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TextView textview = layoutFactory.createTextView(f(), "");
        textview.setPadding(0, AppUtils.dpToPx(f(), 10), 0, AppUtils.dpToPx(f(), 5));
        // This zero-width text view has the same vertical padding as a crumb, so the header row
        // keeps a crumb's height even with no crumbs.
        textview.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(textview);

        fl.addView(footerLayout);
        breadcrumbScroll.addView(fl);

        progressBar = new ProgressBar(f());
        // 29dp is only a starting size; the timer below resizes the bar to match the header.
        RelativeLayout.LayoutParams progressbarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(f(), 29), AppUtils.dpToPx(f(), 29));
        progressbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        progressBar.setLayoutParams(progressbarParams);
        progressBar.setVisibility(View.GONE);

        RelativeLayout headerLayout = layoutFactory.createRelativeLayout(f());
        headerLayout.addView(breadcrumbScroll);
        headerLayout.addView(progressBar);

        listView = new ListView(f());
        ViewGroup.LayoutParams lp_listView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp_listView);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFastScrollEnabled(true);
        // List and grid share the same listeners, and both resolve a position against
        // currentFiles.
        listView.setOnItemClickListener(new FileClickListener());
        listView.setOnItemLongClickListener(new FileLongClickListener());
        // View drag-and-drop listeners exist only from Honeycomb (API 11), so older systems get no
        // drop target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setOnDragListener(new TabListDragListener());
        }
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN marks this pane as the active one in the host. Returning false
                // leaves scrolling and clicks to the list.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (f() instanceof viewFileManager) {
                        ((viewFileManager) f()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                    }
                }
                return false;
            }
        });

        gridView = new GridView(f());
        ViewGroup.LayoutParams lp_gridView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(lp_gridView);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, y().getDisplayMetrics()));
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new FileClickListener());
        gridView.setOnItemLongClickListener(new FileLongClickListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gridView.setOnDragListener(new TabListDragListener());
        }
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (f() instanceof viewFileManager) {
                        ((viewFileManager) f()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                    }
                }
                return false;
            }
        });

        viewFlipper = new ViewFlipper(f());
        ViewGroup.LayoutParams lp_viewFlipper = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewFlipper.setLayoutParams(lp_viewFlipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(f(), android.R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(f(), android.R.anim.fade_out));

        LinearLayout ll_listview = layoutFactory.createVerticalLayout(f());
        ll_listview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ll_listview.addView(listView);

        LinearLayout ll_gridview = layoutFactory.createVerticalLayout(f());
        ll_gridview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ll_gridview.addView(gridView);

        viewFlipper.addView(ll_listview);
        viewFlipper.addView(ll_gridview);

        rl.addView(layoutFactory.createDivider(f()));
        rl.addView(headerLayout);
        rl.addView(layoutFactory.createDivider(f()));
        rl.addView(viewFlipper);

        // A saved "grid" setting still shows the list before Honeycomb, but the setting itself is
        // left unchanged.
        if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            viewFlipper.setDisplayedChild(1);
        else
            viewFlipper.setDisplayedChild(0);

        progressHelper.log("View: created.");

        // once the header is laid out, size the progress bar to the header height
        Timer myTimer = new Timer();
        // This runs on a Timer thread after 1000 ms, so the layout change is posted back to the UI
        // thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    f().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The progress bar is made square, with each side equal to the
                                // breadcrumb row height. If the row has no height yet, the bar
                                // gets 0×0. A detached fragment makes f() throw, and that
                                // exception is swallowed.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(breadcrumbScroll.getHeight(), breadcrumbScroll.getHeight());
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                progressBar.setLayoutParams(lp);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 1000);

        return rl;
    }

    /**
     * Cleared whenever the list/grid layout is toggled.
     */
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();


    /**
     * The two rows use MATCH_PARENT widths with weights, so space is shared inversely. The label
     * (0.6) gets 40% and the value (0.4) gets 60%: on a 500px row, the label is 200px and the
     * value is 300px.
     */
    public LinearLayout createTextRow(Context context, String label, String value) {
        TextView textview = layoutFactory.createTextView(context, value);
        textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f));
        return createRow(context, label, textview);
    }

    public LinearLayout createRow(Context context, String label, TextView textview) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textview2 = layoutFactory.createTextView(context, label);
        textview2.setTypeface(null, Typeface.BOLD);
        textview2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
        linearLayout.addView(textview2);

        linearLayout.addView(textview);

        return linearLayout;
    }

    AlertDialog alertDialog = null;

    /**
     * Runs a job whose source is the pane fragment at (tabsid, currentTab), with this pane as the
     * destination through runJob. That fragment must be a FileManagerFragment. With multiple, it
     * sends that fragment's pendingFiles, which stay null until a drag happened with a selection.
     * Otherwise it sends its single selectedFile. Nothing happens unless the host is a
     * viewFileManager.
     */
    public void openFromTab(int tabsid, int currentTab, String actionmodus, boolean multiple) throws Exception {
        if (f() instanceof viewFileManager) {
            if (multiple) {
                DataJob dj = TransferUtils.createJob(((viewFileManager) f()).getFragment(tabsid, currentTab).fileManager, ((FileManagerFragment) ((viewFileManager) f()).getFragment(tabsid, currentTab)).pendingFiles, "filemanager", actionmodus);
                this.runJob(dj);
            } else {
                ArrayList<DataRemoteaccountsFiles> tempa = new ArrayList<>();
                tempa.add(((FileManagerFragment) ((viewFileManager) f()).getFragment(tabsid, currentTab)).selectedFile);
                DataJob dj = TransferUtils.createJob(((viewFileManager) f()).getFragment(tabsid, currentTab).fileManager, tempa, "filemanager", actionmodus);
                this.runJob(dj);
            }
        }
    }

    ArrayList<String> actionIds = new ArrayList<String>();

    /**
     * Dispatches on the tab long-click setting. Any value not listed starts a drag of the tab, and
     * only from Honeycomb on.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleTabLongClick(View view, int position) throws Exception {
        if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("optionslist")) {
            onLoad();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("folderup")) {
            getTitleText();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("togglehiddenfiles")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "show";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles = "hide";
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("togglegridlist")) {
            // Saved scroll positions are dropped so a position from one layout is not restored
            // into the other.
            scrollPositions.clear();
            // Grid is only reachable on Honeycomb and later; on older systems this always switches
            // to list.
            if (!fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "grid";
                viewFlipper.setDisplayedChild(1);
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_listgrid = "list";
                viewFlipper.setDisplayedChild(0);
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("toggleselectmultiple")) {
            if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single")) {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "multiple";
                loadFiles(null, "nochangedir|noloadlist");
            } else {
                fileManager._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
                loadFiles(null, "nochangedir|noloadlist");
            }
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("manualchangepath")) {
            manualChangePath();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("sort")) {
            showSortDialog();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("serverstatus")) {
            showServerStatus();
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("showinformation")) {
            showDetails(currentFiles);
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("refresh")) {
            // Refresh empties the thumbnail cache and detaches both adapters before reloading, so
            // no old adapter or cached thumbnail is reused. Unlike the display toggles, it reloads
            // without "noloadlist".
            ThumbnailLoader.INSTANCE.clearCache();
            gridAdapter = null;
            gridView.setAdapter(gridAdapter);

            listAdapter = null;
            listView.setAdapter(listAdapter);

            loadFiles(null, "nochangedir");
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_tab_longclick.equals("deletetab")) {
            if (w() instanceof FileManagerTabsFragment) {
                ((FileManagerTabsFragment) w()).removeCurrentTab(true);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;

            // The payload is "tab_<x>_<y>_<position>": tab 2 of pane (0,1) gives tab_0_1_2.
            ClipData data = ClipData.newPlainText("location", "tab_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + position);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
        }
    }

    final class FileLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes currentFiles directly, so currentFiles must stay in the same
            // order as the adapter on screen. Otherwise the wrong file is used, or an
            // out-of-bounds position throws.
            DataRemoteaccountsFiles temp_file = currentFiles.get(position);
            ArrayList<DataRemoteaccountsFiles> temp_files = new ArrayList<>();
            temp_files.add(temp_file);
            try {
                if (temp_file.isFile()) {
                    progressHelper.log("Handle file long click: '" + temp_file.getPath() + "'.");
                } else {
                    progressHelper.log("Handle folder long lick: '" + temp_file.getPath() + "'.");
                }
                handleItemLongClick(view, position, temp_files);
            } catch (Exception e) {
                progressHelper.logError("Handle file/folder click error: " + e.getMessage() + ".");
            }

            // Returning true consumes the long press so the item click does not also fire. Errors
            // are only logged.
            return true;
        }
    }

    /**
     * Dispatches on the item long-click setting, and any unknown value shows the options menu. The
     * open and edit variants act only on exactly one item that canHandleItem accepts. "remove"
     * checks only the first item, and "remove" and "drag" both need a non-empty list.
     */
    @SuppressLint("NewApi")
    public void handleItemLongClick(View v, int position, final ArrayList<DataRemoteaccountsFiles> n01) throws Exception {
        String handleRes = ">" + fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick + "<";
        if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("nothing")) {
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("open")) {
            if (n01.size() == 1 && canHandleItem(taskRunner, n01.get(0))) {
                prepareJob();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, n01, "filemanager", "open"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("openas")) {
            if (n01.size() == 1 && canHandleItem(taskRunner, n01.get(0))) {
                prepareJob();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, n01, "filemanager", "openas"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("edit")) {
            if (n01.size() == 1 && canHandleItem(taskRunner, n01.get(0))) {
                prepareJob();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, n01, "filemanager", "edit"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("editas")) {
            if (n01.size() == 1 && canHandleItem(taskRunner, n01.get(0))) {
                prepareJob();
                service.startFileManagerJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, n01, "filemanager", "editas"));
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("showinformation")) {
            showDetails(n01);
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("optionslist")) {
            showOptionsMenu(n01);
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("truncate")) {
            if (taskRunner.canTruncate(n01)) {
                showTruncateDialog(n01);
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("remove")) {
            if (taskRunner.canRemove(n01.get(0))) {
                confirmDelete(n01);
                return;
            }
            return;
        } else if (fileManager._DataFilemanagerSettings.settings_filemanager_item_longclick.equals("drag")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;

            // pendingFiles is only overwritten when something is selected. selectedFile always
            // becomes the pressed item.
            if (!isSelectionEmpty()) {
                pendingFiles = getSelectedFiles();
            }
            selectedFile = n01.get(0);
            // The payload is "listitem_<x>_<y>_<tab index>", for example listitem_0_1_2. The
            // parent must be a FileManagerTabsFragment, because the cast here is unchecked.
            ClipData data = ClipData.newPlainText("location", "listitem_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + ((FileManagerTabsFragment) w()).getCurrentTabIndex());
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);
            return;
        } else {
            showOptionsMenu(n01);
            return;
        }
    }

    @Override
    public void runJob(DataJob job) throws Exception {
        // Side 2 gets clones of this pane's manager and account, so the job holds its own objects
        // rather than this pane's live ones.
        job._DataFilemanager_2 = (DataFilemanager) fileManager.clone();
        job._DataRemoteaccounts_2 = (DataRemoteaccounts) fileManager._DataRemoteaccounts.clone();

        // A job whose two sides are the same account and the same current folder is refused with a
        // message and never started. The side 1 fields must already be filled in before this call.
        if (job._DataRemoteaccounts_1.general_uniqueid.equals(job._DataRemoteaccounts_2.general_uniqueid) && job._DataFilemanager_1.general_currentfolder.equals(job._DataFilemanager_2.general_currentfolder)) {
            AppUtils.showMessage(f(), a(R.string.error), a(R.string.select_different_folder));
            return;
        }

        prepareJob();
        service.startFileManagerJob(fileManager, filemanagerSettings, job);
    }

    AlertDialog dialogF = null;

    /**
     * dialogF keeps the most recent details dialog so its Close button can dismiss it.
     */
    public void showFileDialog(DataRemoteaccountsFiles temp_file) {
        AlertDialog.Builder adb = dialogBuilder.filePreviewDialog(temp_file);
        adb.setNegativeButton(a(R.string.close), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialogF != null)
                    dialogF.dismiss();
            }
        });
        dialogF = adb.show();
    }

    ImageView folderIcon = null;

    /**
     * Appends one breadcrumb to footerLayout. It adds a spacer, then the account icon for "/"
     * (after trim) or a clickable name label, then a separator. Clicking a crumb fully loads that
     * folder.
     */
    public void addFileView(final DataRemoteaccountsFiles folder, String folderName) throws Exception {
        TextView textview = layoutFactory.createTextView(f(), "");
        textview.setPadding(0, AppUtils.dpToPx(f(), 10), 0, AppUtils.dpToPx(f(), 5));
        footerLayout.addView(textview);

        if (folder.getPath().trim().equals("/")) {
            // folderIcon is built once and reused for every root crumb, so its tag stays the first
            // root folder passed in. Android throws IllegalStateException if a view that already
            // has a parent is added again, so footerLayout must be emptied before the root crumb
            // is re-added.
            if (folderIcon == null) {
                folderIcon = layoutFactory.createImageView(f());
                folderIcon.setImageDrawable(AccountIcons.getAccountTypeIcon(f(), fileManager._DataRemoteAccountsTypes._remoteaccount_type1));
                folderIcon.setTag(folder);
                folderIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DataRemoteaccountsFiles temp_file = (DataRemoteaccountsFiles) v.getTag();
                        loadFiles(temp_file, "full");
                    }
                });
                folderIcon.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        handlePathLongClick();
                        return true;
                    }
                });
                folderIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (f() instanceof viewFileManager) {
                                ((viewFileManager) f()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                            }
                        }
                        return false;
                    }
                });
                // widen the icon by a small margin once its height is known
                Timer myTimer = new Timer();
                // The resize runs on the UI thread after 100 ms. Any Exception or Error raised
                // there is swallowed.
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            f().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // If the icon has not been laid out after 100 ms, its
                                        // height is 0 or 1 and nothing is resized; no retry is
                                        // scheduled. The width becomes the height plus 10dp: a
                                        // 48px icon where 10dp is 20px ends up 68×48.
                                        if (folderIcon.getHeight() > 1) {
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(folderIcon.getHeight() + AppUtils.dpToPx(f(), 10), folderIcon.getHeight());
                                            folderIcon.setLayoutParams(lp);
                                        }
                                    } catch (Exception | Error e) {
                                    }
                                }
                            });
                        } catch (Exception | Error e) {
                        }
                    }
                }, 100);
            }
            footerLayout.addView(folderIcon);
        } else {
            TextView tv = layoutFactory.createTextView(f(), folderName);
            tv.setTag(folder);
            tv.setPadding(0, AppUtils.dpToPx(f(), 10), 0, AppUtils.dpToPx(f(), 5));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DataRemoteaccountsFiles temp_file = (DataRemoteaccountsFiles) v.getTag();
                    loadFiles(temp_file, "full");
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    handlePathLongClick();
                    return true;
                }
            });
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        if (f() instanceof viewFileManager) {
                            ((viewFileManager) f()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
                        }
                    }
                    return false;
                }
            });
            footerLayout.addView(tv);
        }

        FrameLayout fl = new FrameLayout(f());
        // A separator follows every crumb, the last one included.
        fl.setBackgroundDrawable(y().getDrawable(R.drawable.ic_list_more));
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(fl);
    }
}
