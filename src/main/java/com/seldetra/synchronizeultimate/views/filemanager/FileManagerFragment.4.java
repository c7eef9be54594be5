package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.adapters.FileListAdapter;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment that lists a remote folder as a list or a grid. It keeps the breadcrumb trail in
 * clipboardFiles and remembers a scroll position for each folder.
 */
public class FileManagerFragment extends FileManagerTabFragment {

    ListView listView;
    GridView gridView;
    LinearLayout footerLayout;
    HorizontalScrollView breadcrumbScroll;

    /**
     * The list handed to the visible adapter. It is rebuilt on the UI thread as a copy of
     * selectedFiles after each load.
     */
    ArrayList<DataRemoteaccountsFiles> currentFiles = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * The folder listing after hidden files are removed and sorting is done. A new list replaces
     * it on every load unless "noloadlist" is given.
     */
    ArrayList<DataRemoteaccountsFiles> selectedFiles = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * Breadcrumb trail from the root to the current folder, kept in order of depth. The top bar is
     * rebuilt from it.
     */
    ArrayList<DataRemoteaccountsFiles> clipboardFiles = new ArrayList<DataRemoteaccountsFiles>();

    DataRemoteaccountsFiles selectedFile = null;

    /**
     * Keys are "list_" or "grid_", then the folder path, then "_pos" or "_top". For folder "/a/"
     * the keys are "list_/a/_pos" and "list_/a/_top".
     */
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

    FileListAdapter listAdapter = null;
    FileListAdapter gridAdapter = null;

    Thread loadThread = null;

    String lastError = "";

    DataRemoteaccountsFiles folderFiles = null;
    String loadOptions = "";

    /**
     * Lists folderFilestoLoad on a new background thread and posts each view change to the UI
     * thread. "nochangedir" in the options skips the directory change, and "noloadlist" reuses the
     * previous selectedFiles. Returns without loading when requiresAuthentication() is false or
     * throws.
     */
    public void loadFiles(final DataRemoteaccountsFiles folderFilestoLoad, final String _lOptions) {
        try {
            if (!taskRunner.requiresAuthentication()) {
                AppLog.info("Folder files: not loading, not available.");
                return;
            }
        } catch (Exception e1) {
            return;
        }

        AppLog.info("Folder files: loading.");
        showProgress();
        folderFiles = folderFilestoLoad;
        loadOptions = _lOptions;

        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    AppLog.info("Folder files: connecting.");

                    // This is copied into a final local before the directory changes. The posted
                    // runnable may run after general_currentfolder is overwritten, and the
                    // position must be saved under the folder being left.
                    final String currentFolder = fileManager.general_currentfolder;

                    //remember the scroll position of the folder we are leaving
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Grid view is only used from API 11 up; below that the list is
                                // used. The checks at 201 and 363 must match this one so the saved
                                // key and the restored key refer to the same view.
                                if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11)
                                    scrollPositions.put("grid_" + currentFolder + "_pos", gridView.getFirstVisiblePosition());
                                else {
                                    scrollPositions.put("list_" + currentFolder + "_pos", listView.getFirstVisiblePosition());
                                    // An empty list has no first child, so only the index is
                                    // stored. The missing "_top" key then makes the restore fall
                                    // back to position 0.
                                    if (listView.getChildAt(0) != null)
                                        scrollPositions.put("list_" + currentFolder + "_top", listView.getChildAt(0).getTop());
                                }
                            } catch (Exception e) {}
                        }
                    });

                    try {
                        // If isInitialized() itself throws, initialize() is still attempted.
                        // Initialization errors are only logged, and the load goes on either way.
                        if (!taskRunner.isInitialized())
                            try {
                                taskRunner.initialize();
                            } catch (Exception e) {
                                AppLog.error("Folder files connect error: " + e.getMessage() + ".");
                            }
                    } catch (Exception e) {
                        try {
                            taskRunner.initialize();
                        } catch (Exception e1) {
                            AppLog.error("Folder files connect error: " + e.getMessage() + ".");
                        }
                    }

                    AppLog.info("Folder files: changing working dir.");

                    if (!loadOptions.contains("nochangedir") && folderFiles != null && !folderFiles.equals("")) {
                        final String fullPath = ">" + folderFiles.getPath() + "<";
                        taskRunner.changeDirectory(folderFiles);
                    }

                    AppLog.info("Folder files: list files.");

                    if (!loadOptions.contains("noloadlist")) {
                        HashMap<String, DataRemoteaccountsFiles> listOfFiles = taskRunner.listFiles();

                        //clear files
                        try {
                            selectedFiles.clear();
                        } catch (Exception e) {}
                        // HashMap values come back in no fixed order, so the sort below decides
                        // the displayed order.
                        selectedFiles = new ArrayList<DataRemoteaccountsFiles>(listOfFiles.values());
                    }

                    //remove hidden files if set
                    if (fileManager._DataFilemanagerSettings.settings_filemanager_hiddenfiles.equals("hide")) {
                        AppLog.info("Folder files: hide hidden files.");
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the walk.
                        Iterator<DataRemoteaccountsFiles> i = selectedFiles.iterator();
                        while (i.hasNext()) {
                            if (i.next().isHidden())
                                i.remove();
                        }
                    }

                    AppLog.info("Folder files: sorting.");

                    Collections.sort(selectedFiles, new Comparator<DataRemoteaccountsFiles>() {
                        @Override
                        public int compare(DataRemoteaccountsFiles item1, DataRemoteaccountsFiles item2) {
                            // Folder grouping only applies when one item is a folder and the other
                            // is not. "first" and "auto" put folders before files, and "last" puts
                            // them after. With any other setting the order falls through to the
                            // sort below. This block is checked first, so it takes precedence over
                            // "foldersasc" and "foldersdesc".
                            if (item1.isDirectory() != item2.isDirectory()) {

                                if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("first")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory())
                                        return -1;
                                    else
                                        return 1;
                                } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("last")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory() && !item2.isDirectory())
                                        return 1;
                                    else
                                        return -1;
                                } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort_folders.equals("auto")) {
                                    if (item1.isDirectory() == item2.isDirectory()) {
                                        return 0;
                                    } else if (item1.isDirectory() && !item2.isDirectory())
                                        return -1;
                                    else
                                        return 1;
                                }

                            }

                            // String.valueOf turns a null name into "null" instead of throwing.
                            // Any unknown sort value ends in the final else, which sorts by name
                            // ascending.
                            if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("nameasc"))
                                return String.valueOf(item1.getName()).compareToIgnoreCase(String.valueOf(item2.getName()));
                            else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("namedesc"))
                                return String.valueOf(item2.getName()).compareToIgnoreCase(String.valueOf(item1.getName()));
                            else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("editedasc")) {
                                // Explicit comparisons are used instead of subtracting, because
                                // casting a large long difference to int can flip its sign.
                                if (item1.lastModified() > item2.lastModified()) return 1;
                                if (item1.lastModified() < item2.lastModified()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("editeddesc")) {
                                if (item2.lastModified() > item1.lastModified()) return 1;
                                if (item2.lastModified() < item1.lastModified()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("sizeasc")) {
                                if (item1.length() > item2.length()) return 1;
                                if (item1.length() < item2.length()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("sizedesc")) {
                                if (item2.length() > item1.length()) return 1;
                                if (item2.length() < item1.length()) return -1;
                                return 0;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("foldersasc")) {
                                // Items of the same kind compare equal here. Collections.sort is
                                // stable, so they keep the order they had in the listing.
                                if (item1.isDirectory() == item2.isDirectory()) {
                                    return 0;
                                } else if (item1.isDirectory())
                                    return -1;
                                else
                                    return 1;
                            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_sort.equals("foldersdesc")) {
                                if (item1.isDirectory() == item2.isDirectory()) {
                                    return 0;
                                } else if (item1.isDirectory())
                                    return 1;
                                else
                                    return -1;
                            } else
                                return String.valueOf(item1.getName()).compareToIgnoreCase(String.valueOf(item2.getName()));
                        }
                    });

                    if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                        getActivity().runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                try {
                                    currentFiles.clear();
                                } catch (Exception e) {}
                                try {
                                    // ArrayList.clone is shallow: the list is new, but the file
                                    // objects are shared with selectedFiles.
                                    currentFiles = (ArrayList<DataRemoteaccountsFiles>) selectedFiles.clone();
                                } catch (Exception e) {}
                                try {

                                    AppLog.info("Folder files: view as grid.");

                                    // Any multiselect value other than "single" uses the layout
                                    // with check boxes.
                                    int item_layout = R.layout.filemanager_grid_item1;
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single"))
                                        item_layout = R.layout.filemanager_grid_item1;
                                    else
                                        item_layout = R.layout.filemanager_grid_item1_check;

                                    // The adapter is created once and later refilled through
                                    // setItems and refresh. The other view's adapter is set to
                                    // null, so only one view shows data. Switching back to the
                                    // other view then creates a fresh adapter there.
                                    if (gridAdapter == null) {
                                        gridAdapter = new FileListAdapter(getActivity(), item_layout, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                                        gridView.setAdapter(gridAdapter);
                                    } else {
                                        gridAdapter.setItems(item_layout, currentFiles);
                                        gridAdapter.refresh();
                                    }

                                    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                                    listAdapter = null;
                                    listView.setAdapter(listAdapter);
                                } catch (Exception e) {
                                    AppLog.error("Folder files grid error: " + e.getMessage() + ".");
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    currentFiles.clear();
                                } catch (Exception e) {}
                                try {
                                    currentFiles = (ArrayList<DataRemoteaccountsFiles>) selectedFiles.clone();
                                } catch (Exception e) {}
                                try {

                                    AppLog.info("Folder files: view as list.");

                                    int item_layout_list = R.layout.filemanager_list_item1;
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_multiselect.equals("single"))
                                        item_layout_list = R.layout.filemanager_list_item1;
                                    else
                                        item_layout_list = R.layout.filemanager_list_item1_check;

                                    if (listAdapter == null) {
                                        listAdapter = new FileListAdapter(getActivity(), item_layout_list, currentFiles, "viewFileManagerMainConnectionFrag", fileManager._DataRemoteaccounts, fileManager, filemanagerSettings);
                                        listView.setAdapter(listAdapter);
                                    } else {
                                        listAdapter.setItems(item_layout_list, currentFiles);
                                        listAdapter.refresh();
                                    }

                                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                    gridAdapter = null;
                                    gridView.setAdapter(gridAdapter);

                                } catch (Exception e) {
                                    AppLog.error("Folder files list error: " + e.getMessage() + ".");
                                }
                            }
                        });
                    }

                    AppLog.info("Folder files: getting working dir.");

                    // The path is read back from taskRunner after the change. The history,
                    // breadcrumbs and scroll restore all follow the path the remote side reports,
                    // not the one requested.
                    fileManager.general_currentfolder = taskRunner.getCurrentFile().getPath();
                    AppLog.info("Working dir: '" + fileManager.general_currentfolder + "'.");

                    //update the history, so we can go back using the hardware button
                    if (fileManager.general_history_paths_unique.contains(fileManager.general_currentfolder))
                        fileManager.general_history_paths_unique.remove(fileManager.general_currentfolder);
                    // Removing and then re-adding moves a revisited path to the end. For example,
                    // [/, /a/] followed by a visit to / becomes [/a/, /].
                    // general_history_paths_all keeps every visit, duplicates included.
                    fileManager.general_history_paths_unique.add(fileManager.general_currentfolder);
                    fileManager.general_history_paths_all.add(fileManager.general_currentfolder);

                    AppLog.info("Folder files: change top buttons.");

                    //add the folders
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                footerLayout.removeAllViews();

                                // An empty trail is seeded with the root so every trail starts at
                                // "/".
                                if (clipboardFiles.size() == 0) {
                                    DataRemoteaccountsFiles dfd = new DataRemoteaccountsFiles();
                                    dfd.setIsDir(true);
                                    dfd.setIsFile(false);
                                    dfd.setPath("/");
                                    dfd.updateFromPath();
                                    clipboardFiles.add(dfd);
                                }

                                String foundp = "/";
                                // Drops crumbs that are not a prefix of the current folder. foundp
                                // ends as the deepest kept path. For example, a trail [/, /a/,
                                // /a/b/] with current folder "/a/c/" keeps / and /a/, and foundp
                                // becomes "/a/".
                                Iterator<DataRemoteaccountsFiles> i = clipboardFiles.iterator();
                                while (i.hasNext()) {
                                    DataRemoteaccountsFiles item_d = i.next();
                                    if (!fileManager.general_currentfolder.startsWith(item_d.getPath()))
                                        i.remove();
                                    else
                                        foundp = item_d.getPath();
                                }
                                // Only the part past foundp is split. Empty segments from leading
                                // or doubled slashes are skipped at 318. Continuing the example,
                                // "c/" adds the crumb "/a/c/".
                                String[] newp = fileManager.general_currentfolder.substring(foundp.length()).split("/");

                                for (String item : newp) {
                                    if (!item.equals("")) {
                                        foundp = foundp + item + "/";
                                        // When the loaded folder matches this crumb, that same
                                        // object is reused instead of a bare one built from the
                                        // path.
                                        if (folderFiles != null && foundp.equals(folderFiles.getPath()))
                                            clipboardFiles.add(folderFiles);
                                        else {
                                            DataRemoteaccountsFiles dfd = new DataRemoteaccountsFiles();
                                            dfd.setIsDir(true);
                                            dfd.setIsFile(false);
                                            dfd.setPath(foundp);
                                            dfd.updateFromPath();
                                            clipboardFiles.add(dfd);
                                        }
                                    }
                                }


                                for (DataRemoteaccountsFiles item : clipboardFiles) {
                                    // The root, or an empty path, is labelled "START" because it
                                    // has no name to show.
                                    if (item.getPath().equals("") || item.getPath().equals("/"))
                                        addFileView(item, "START");
                                    else
                                        addFileView(item, item.getName());
                                }


                                // The 100 ms delay gives the new crumb views time to be laid out
                                // before scrolling to the right end, where the deepest folder is.
                                breadcrumbScroll.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            breadcrumbScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                        } catch (Exception e) {}
                                    }
                                }, 100L);

                            } catch (Exception e) {
                                Log.e("CHANGE TOP", "CHANGE TOP", e);
                                AppLog.error("Folder files top error: " + e.getMessage() + ".");
                            }
                        }
                    });


                    //restore the saved scroll position of this folder
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {

                                if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11) {
                                    // A folder with no saved position returns null here. Unboxing
                                    // the null throws, and the catch below scrolls to the top
                                    // instead.
                                    int fromItem = scrollPositions.get("grid_" + fileManager.general_currentfolder + "_pos");
                                    gridView.setSelection(fromItem);
                                } else {
                                    int fromItem = scrollPositions.get("list_" + fileManager.general_currentfolder + "_pos");
                                    int itemTop = scrollPositions.get("list_" + fileManager.general_currentfolder + "_top");
                                    listView.setSelectionFromTop(fromItem, itemTop);
                                }

                            } catch (Exception e) {
                                try {
                                    if (fileManager._DataFilemanagerSettings.settings_filemanager_listgrid.equals("grid") && Build.VERSION.SDK_INT >= 11)
                                        gridView.setSelection(0);
                                    else
                                        listView.setSelection(0);
                                } catch (Exception e1) {}
                            }
                        }
                    });

                    hideProgress();
                    // closing is false after a successful load and true after a failed one (393).
                    closing = false;
                    AppLog.info("Folder files: done.");

                } catch (Exception e) {

                    Log.e("loadServerFFL", "loadServerFolderFileList", e);
                    try {
                        AppLog.error("Folder files general error: " + e.getMessage() + ".");

                        closing = true;
                        Log.e("loadServerFFL", "exception", e);

                        lastError = e.getMessage();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                hideProgress();

                                // An exception with a null or blank message still produces
                                // readable text.
                                if (lastError == null || lastError.trim().equals(""))
                                    lastError = "It seems like we can't open this folder.";

                                try {
                                    // R.string.error_ has a %message% placeholder that is replaced
                                    // with the error text.
                                    Toast.makeText(getActivity(), getString(R.string.error_).replace("%message%", lastError), Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {}

                                // When the load of a non-root folder fails and nothing is listed,
                                // pasteFromPath is called with the root.
                                if (folderFiles != null && !folderFiles.getPath().equals("/") && selectedFiles.size() == 0)
                                    pasteFromPath("/", "full");
                            }
                        });

                    } catch (Exception e1) {}

                }
            }
        });
        loadThread.start();
    }

}
