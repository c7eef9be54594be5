package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.RootChecker;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.accounts.StoreLauncher;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.io.File;
import java.util.ArrayList;

/**
 * Pane fragment that builds the options dialog for the current selection and dispatches the chosen
 * action.
 */
public class FileManagerFragment extends FileManagerTabFragment {

    ArrayList<DataRemoteaccountsFiles> selectedFiles = new ArrayList<DataRemoteaccountsFiles>();
    DataRemoteaccountsFiles selectedFile = null;

    /* 
     * Dialogs and menus
     */
    AlertDialog alertDialog = null;
    /**
     * Unused here; the ids offered to the dialog are kept in the local actId list instead.
     */
    ArrayList<String> actionIds = new ArrayList<String>();

    /**
     * Builds the options dialog for the given selection and shows it. Each entry appears only when
     * its checks pass. Many checks look only at the first selected item, while the chosen job then
     * runs on the whole selection. An empty selection makes the unguarded get(0) calls throw. The
     * outer catch logs that, and no dialog is shown.
     */
    public void showOptionsMenu(ArrayList<DataRemoteaccountsFiles> _selectedFiles) {
        try {
            // The list and actId lists are parallel. Every label added to list must be paired with
            // exactly one id added to actId, in the same order. The dialog shows the labels and
            // reports the chosen entry back as its id string.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> actId = new ArrayList<String>();
            // The callback below reads this field, not a captured copy. Anything that replaces
            // selectedFiles before a choice is made changes what the job acts on.
            selectedFiles = _selectedFiles;

            // Only the log text depends on the kind of selection. An empty selection logs nothing
            // here.
            if(selectedFiles.size()==1 && selectedFiles.get(0).isFile())
                progressHelper.log("Options file: '" + selectedFiles.get(0).getPath() + "'.");
            else if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory())
                progressHelper.log("Options folder: '" + selectedFiles.get(0).getPath() + "'.");
            else if(selectedFiles.size()>1)
                progressHelper.log("Options multiple: '" + selectedFiles.size() + "'.");

            list.clear();
            actId.clear();

            // With selected
            if(!isSelectionLocked() && selectedFiles.size()==1) {
                list.add(getLabel(R.string.with_selected));
                actId.add("withsel");
            }

            // Paste
            if(getActivity() instanceof viewFileManager && selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && taskRunner.isDirectoryLike(selectedFiles.get(0)) && ((viewFileManager)getActivity()).getJobs().size()!=0 && selectedFiles.get(0).canWrite()) {
                list.add(getLabel(R.string.paste));
                actId.add("paste");
            }


            // Open and edit are offered only for one supported item. Send, share and email below
            // look at the first item only, whatever the selection size.
            if(selectedFiles.size()==1 && isSupportedFile(taskRunner, selectedFiles.get(0))) {
                // open/open as
                list.add(getLabel(R.string.open));
                actId.add("open");
                list.add(getLabel(R.string.open_as));
                actId.add("openas");
                // edit/edit as
                list.add(getLabel(R.string.edit));
                actId.add("edit");
                list.add(getLabel(R.string.edit_as));
                actId.add("editas");
            }

            // Cut & copy
            if(getActivity() instanceof viewFileManager && ((taskRunner.isCopyable(selectedFiles.get(0), null) || taskRunner.isMovable(selectedFiles.get(0), null) || taskRunner.isReadable(selectedFiles.get(0), null)) && selectedFiles.get(0).canRead())) {
                // Cut
                if(taskRunner.isDeletable(selectedFiles.get(0)) && selectedFiles.get(0).canWrite()) {
                    list.add(getLabel(R.string.cut));
                    actId.add("cut");
                }
                // Copy
                list.add(getLabel(R.string.copy));
                actId.add("copy");
            }

            // Soft/hard links
            if(getActivity() instanceof viewFileManager && taskRunner.isLinkable(selectedFiles.get(0), null)) {
                // Soft link
                list.add(getLabel(R.string.copy_soft_link));
                actId.add("softlink");
            }
            if(getActivity() instanceof viewFileManager && taskRunner.isHardLinkable(selectedFiles.get(0), null)) {
                // Hard link
                if(containsLink(selectedFiles)==false) {
                    list.add(getLabel(R.string.copy_hard_link));
                    actId.add("hardlink");
                }
            }

            // Copy to right tab
            if(getActivity() instanceof viewFileManager) {
                viewFileManager filemanager = ((viewFileManager)getActivity());
                // The parent fragment must be a FileManagerTabsFragment. Any other type throws
                // here, and the outer catch drops the whole menu.
                FileManagerTabsFragment tabs = (FileManagerTabsFragment)getParentFragment();
                // Tab offsets are relative to the current tab: 1 is the right tab and -1 the left
                // one. The handler passes the same values as tabz.
                if(tabs.hasTab(1) && canMoveTo(taskRunner, tabs.getTaskRunner(1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.right_tab)));
                    actId.add("tabmovetoright");
                }
                if(tabs.hasTab(1) && canCopyTo(taskRunner, tabs.getTaskRunner(1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.right_tab)));
                    actId.add("tabcopytoright");
                }

                // Copy to left tabs
                if(tabs.hasTab(-1) && canMoveTo(taskRunner, tabs.getTaskRunner(-1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.left_tab)));
                    actId.add("tabmovetoleft");
                }
                if(tabs.hasTab(-1) && canCopyTo(taskRunner, tabs.getTaskRunner(-1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.left_tab)));
                    actId.add("tabcopytoleft");
                }

                // Copy to the right side
                if(filemanager.hasPaneAt(fileManager._location_is_x+1, fileManager._location_is_y) && canMoveTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x+1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.right_side)));
                    actId.add("sidemovetoright");
                }
                if(filemanager.hasPaneAt(fileManager._location_is_x+1, fileManager._location_is_y) && canCopyTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x+1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.right_side)));
                    actId.add("sidecopytoright");
                }

                // Copy to the left side
                if(fileManager._location_is_x>1 && filemanager.hasPaneAt(fileManager._location_is_x-1, fileManager._location_is_y) && canMoveTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x-1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.left_side)));
                    actId.add("sidemovetoleft");
                }
                if(fileManager._location_is_x>1 && filemanager.hasPaneAt(fileManager._location_is_x-1, fileManager._location_is_y) && canCopyTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x-1, fileManager._location_is_y), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.left_side)));
                    actId.add("sidecopytoleft");
                }

                // Copy to the bottom side
                if(fileManager._location_is_y<fileManager._location_max_y && filemanager.hasPaneAt(fileManager._location_is_x, fileManager._location_is_y+1) && canMoveTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x, fileManager._location_is_y+1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.bottom_side)));
                    actId.add("sidemovetobottom");
                }
                if(fileManager._location_is_y<fileManager._location_max_y && filemanager.hasPaneAt(fileManager._location_is_x, fileManager._location_is_y+1) && canCopyTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x, fileManager._location_is_y+1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.bottom_side)));
                    actId.add("sidecopytobottom");
                }

                // Copy to the top side
                if(fileManager._location_is_y>1 && filemanager.hasPaneAt(fileManager._location_is_x, fileManager._location_is_y-1) && canMoveTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x, fileManager._location_is_y-1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.move_to_x).replace("%item%", getLabel(R.string.top_side)));
                    actId.add("sidemovetotop");
                }
                if(fileManager._location_is_y>1 && filemanager.hasPaneAt(fileManager._location_is_x, fileManager._location_is_y-1) && canCopyTo(taskRunner, filemanager.getTaskRunnerAt(fileManager._location_is_x, fileManager._location_is_y-1), selectedFiles.get(0))) {
                    list.add(getLabel(R.string.copy_to_x).replace("%item%", getLabel(R.string.top_side)));
                    actId.add("sidecopytotop");
                }

            }

            // Duplicate
            if(canCopyTo(taskRunner, taskRunner, selectedFiles.get(0)) && selectedFiles.get(0).canRead()) {
                list.add(getLabel(R.string.duplicate));
                actId.add("duplicate");
            }

            // Rename
            if(taskRunner.isRenamable(selectedFiles.get(0), null) && selectedFiles.get(0).canWrite()) {
                list.add(getLabel(R.string.rename));
                actId.add("rename");
            }

            // delete
            if(taskRunner.isDeletable(selectedFiles.get(0)) && selectedFiles.get(0).canWrite()) {
                list.add(getLabel(R.string.delete));
                actId.add("delete");
                // delete content
                if(containsDirectory(selectedFiles)) {
                    list.add(getLabel(R.string.delete_content));
                    actId.add("deletecontent");
                }

            }

            // send/share/email
            if(isSupportedFile(taskRunner, selectedFiles.get(0))) {
                // send
                list.add(getLabel(R.string.send));
                actId.add("send");
                // share
                list.add(getLabel(R.string.share));
                actId.add("share");
                // email
                list.add(getLabel(R.string.email));
                actId.add("email");
            }

            // compress/decompress
            if(isSupportedFile(taskRunner, selectedFiles.get(0)) && taskRunner.isDirectoryLike(selectedFiles.get(0))) {
                // compress
                list.add(getLabel(R.string.compress));
                actId.add("compress");
                // decompress
                if(containsArchive(selectedFiles)) {
                    list.add(getLabel(R.string.decompress));
                    actId.add("decompress");
                }
            }

            // allow/disallow media scanner & scan with media scanner
            if((fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1")  || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1")) && canScanMedia(getActivity(), selectedFiles)) {
                // Each selected entry with a ".nomedia" child enables "allow", and each without
                // one enables "disallow". A mixed selection offers both.
                if(containsDirectory(selectedFiles)) {
                    boolean okAllow = false;
                    boolean okDisallow = false;
                    for(DataRemoteaccountsFiles temp : selectedFiles) {
                        if(new File(FileUtils.joinPath(temp.getPath(), ".nomedia")).exists()) {
                            okAllow = true;
                        } else {
                            okDisallow = true;
                        }
                    }

                    // allow
                    if(okAllow) {
                        list.add(getLabel(R.string.allow_media_scanner));
                        actId.add("allowmediascanner");
                    }
                    // disallow
                    if(okDisallow) {
                        list.add(getLabel(R.string.disallow_media_scanner));
                        actId.add("disallowmediascanner");
                    }
                }

                // scan now
                list.add(getLabel(R.string.scan_with_media_scanner));
                actId.add("scanwithmediascanner");
            }

            // install/uninstall font
            boolean isInstalled = false;
            boolean containsFont = false;
            for(DataRemoteaccountsFiles temp : selectedFiles) {
                // The extension is lowercased first, so "TTF" and "ttf" both count as a font.
                if(!temp.isFile() || !temp.getExtension().toLowerCase().equals("ttf"))
                    continue;

                // An installed font is recognised only by a file of the same name in
                // /system/fonts; the contents are not compared.
                if(new File("/system/fonts/" + temp.getName()).exists()) {
                    isInstalled = true;
                }
                containsFont = true;
            }

            // The preview uses only the first item's extension and needs a single selection.
            if(selectedFiles.size()==1 && selectedFiles.get(0).getExtension().toLowerCase().equals("ttf")) {
                // preview
                list.add(getLabel(R.string.font_preview));
                actId.add("fontpreview");
            }

            // using root
            if(RootChecker.isDeviceRooted(getActivity())) {
                // install
                if(containsFont) {
                    list.add(getLabel(R.string.font_install));
                    actId.add("fontinstall");
                }
                // uninstall
                if(isInstalled) {
                    list.add(getLabel(R.string.font_uninstall));
                    actId.add("fontuninstall");
                }
            }


            // app / process
            if(fileManager._DataRemoteaccounts.general_remoteaccounttype.startsWith("internal")) {

                // individual
                if(selectedFiles.size()==1 && selectedFiles.get(0).isApp() && !selectedFiles.get(0).getPackageName().equals("")) {
                    // Only for installed applications
                    if(selectedFiles.get(0).isAppInstalled()) {
                        // system info
                        list.add(getLabel(R.string.app_system_info));
                        actId.add("appsysteminfo");
                        // uninstall
                        list.add(getLabel(R.string.app_uninstall));
                        actId.add("appuninstall");
                    }
                    // view on market
                    list.add(getLabel(R.string.view_app_on_x).replace("%item%", StoreLauncher.getStoreName(getActivity())));
                    actId.add("appviewonmarket");
                }

                // App
                boolean containsApp = false;
                boolean containsInstalled = false;
                boolean containsApk = false;
                boolean FreezedPossible = false;
                boolean UnfreezedPossible = false;
                for(DataRemoteaccountsFiles temp : selectedFiles) {
                    if(!temp.isApp())
                        continue;

                    containsApp = true;

                    if(temp.isAppInstalled()) {
                        containsInstalled = true;
                    }

                    // Enabled apps make freeze possible and disabled ones make unfreeze possible.
                    // A mixed selection offers both.
                    if(temp.isAppEnabled()) {
                        FreezedPossible = true;
                    } else {
                        UnfreezedPossible = true;
                    }

                    if(temp.getExtension().toLowerCase().equals("apk")) {
                        containsApk = true;
                    }
                }

                if(containsApp) {
                    // Run app
                    if(containsInstalled) {
                        // run
                        list.add(getLabel(R.string.app_run));
                        actId.add("apprun");

                        // using root
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || (fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1")) && RootChecker.isDeviceRooted(getActivity())) {
                            // uninstall
                            list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.app_uninstall)));
                            actId.add("rootappuninstall");
                            // clear data
                            list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.app_clear_data)));
                            actId.add("rootappcleardata");
                            // freeze/unfreeze
                            if(FreezedPossible) {
                                // freeze
                                list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.app_freeze)));
                                actId.add("rootappfreeze");
                            }
                            if(UnfreezedPossible) {
                                // unfreeze
                                list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.app_unfreeze)));
                                actId.add("rootappunfreeze");
                            }
                            // kill
                            if(selectedFiles.get(0).getPID()>0) {
                                list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.kill_process)));
                                actId.add("rootkillprocess");
                            }
                        }

                        // Kill
                        list.add(getLabel(R.string.kill_process));
                        actId.add("killprocess");
                    }

                    // Install APK
                    if(containsApk) {

                        // using root
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") && RootChecker.isDeviceRooted(getActivity())) {
                            // install
                            list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.app_install)));
                            actId.add("rootappinstall");
                        }

                    }
                } else {
                    // kill process
                    if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1")) {
                        // Using root:
                        if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalroot1") || (fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internal1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1") || fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalapps1")) && RootChecker.isDeviceRooted(getActivity())) {
                            // kill
                            if(selectedFiles.get(0).getPID()>0) {
                                list.add(getLabel(R.string.root_x).replace("%item%", getLabel(R.string.kill)));
                                actId.add("rootkillprocess");
                            }
                        }

                        // as normal user/shared:
                        list.add(getLabel(R.string.kill));
                        actId.add("killprocess");
                    }
                }

            }

            // truncate
            if(getActivity() instanceof viewFileManager && taskRunner.isTruncatable(selectedFiles) && containsLink(selectedFiles)==false) {
                list.add(getLabel(R.string.truncate));
                actId.add("truncate");
            }

            // These checks get the whole selection, unlike the earlier ones that look at the first
            // item only.
            if(getActivity() instanceof viewFileManager && taskRunner.isPermissionEditable(selectedFiles, null)) {
                // permissions
                list.add(getLabel(R.string.permissions));
                actId.add("permissions");
            }

            if(getActivity() instanceof viewFileManager && taskRunner.isOwnershipEditable(selectedFiles, null)) {
                // ownership
                list.add(getLabel(R.string.ownership));
                actId.add("ownership");
            }

            if(getActivity() instanceof viewFileManager && taskRunner.isTouchable(selectedFiles, null)) {
                // touch
                list.add(getLabel(R.string.touch));
                actId.add("touch");
            }

            // folder link
            if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && selectedFiles.get(0).isLink() && !selectedFiles.get(0).getPathLink().equals("")) {
                list.add(getLabel(R.string.follow_link));
                actId.add("followlink");
            }

            // Details
            list.add(getLabel(R.string.details));
            actId.add("details");

            // Create a dialog to show
            ChooserCallback d = new ChooserCallback() {

                // Choices arrive as id strings through onChoose(Object); this index-based variant
                // is left empty.
                @Override
                public void onChoose(int which) {
                }

                @Override
                public void onChoose(Object _choose) {
                    try {
                        // The chosen value is one of the id strings from actId.
                        String choose = (String)_choose;

                        if(selectedFiles.size()==1 && selectedFiles.get(0).isFile())
                            progressHelper.log("Options file selected: '" + choose + "'.");
                        else if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory())
                            progressHelper.log("Options folder selected: '" + choose + "'.");
                        else if(selectedFiles.size()>1)
                            progressHelper.log("Options multiple selected: '" + choose + "'.");

                        if(choose.equals("withsel")) {
                            if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                            showOptionsMenu(getCurrentSelection());
                            // The return is needed here and not just a style choice. The
                            // showOptionsMenu call above stores the new dialog in optionsDialog2.
                            // Falling through to the dismiss at the end of onChoose would close
                            // that new menu right after it opened.
                            return;
                        }
                        // Actions handled with runJob start straight away through the service,
                        // with the progress indicator shown first. Cut, copy and link actions are
                        // only queued on the activity for a later paste.
                        if(choose.equals("open")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "open"));
                        } else if(choose.equals("openas")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "openas"));
                        } else if(choose.equals("edit")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "edit"));
                        } else if(choose.equals("editas")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "editas"));
                        } else if(choose.equals("rename")) {
                            showRenameDialog(selectedFiles);
                        } else if(choose.equals("duplicate")) {
                            showDuplicateDialog(selectedFiles);
                        } else if(choose.equals("cut")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut")); }
                        } else if(choose.equals("copy")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy")); }
                        } else if(choose.equals("softlink")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "softlink")); }
                        } else if(choose.equals("hardlink")) {
                            if(getActivity() instanceof viewFileManager) {((viewFileManager)getActivity()).addJob(TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "hardlink")); }
                        } else if(choose.startsWith("tabmoveto") || choose.startsWith("tabcopyto")) {
                            int tabz = 0;
                            if(choose.equals("tabmovetoleft") || choose.equals("tabcopytoleft")) {
                                tabz = -1;
                            } else if(choose.equals("tabmovetoright") || choose.equals("tabcopytoright")) {
                                tabz = 1;
                            } else { return; }
                            if(getActivity() instanceof viewFileManager) {
                                showProgress();
                                FileManagerTabsFragment tabsFragment = (FileManagerTabsFragment)getParentFragment();
                                if(choose.startsWith("tabmoveto"))
                                    tabsFragment.runJob(tabz, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut"));
                                else if(choose.startsWith("tabcopyto"))
                                    tabsFragment.runJob(tabz, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy"));
                            }
                        } else if(choose.startsWith("sidemoveto") || choose.startsWith("sidecopyto")) {
                            // The source pane keeps the current coordinates, and only the target
                            // moves one step. For example, "sidemovetoleft" from (2,1) sends the
                            // job from (2,1) to (1,1).
                            int fromX = fileManager._location_is_x;
                            int fromY = fileManager._location_is_y;
                            int x = fileManager._location_is_x;
                            int y = fileManager._location_is_y;
                            if(choose.equals("sidemovetoleft") || choose.equals("sidecopytoleft")) {
                                x--;
                            } else if(choose.equals("sidemovetoright") || choose.equals("sidecopytoright")) {
                                x++;
                            } else if(choose.equals("sidemovetobottom") || choose.equals("sidecopytobottom")) {
                                y++;
                            } else if(choose.equals("sidemovetotop") || choose.equals("sidecopytotop")) {
                                y--;
                            } else { return; }
                            if(getActivity() instanceof viewFileManager) {
                                showProgress();
                                viewFileManager filemanager = (viewFileManager)getActivity();
                                if(choose.startsWith("sidemoveto"))
                                    filemanager.sendJobToFragment(fromX, fromY, x, y, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "cut"));
                                else if(choose.startsWith("sidecopyto"))
                                    filemanager.sendJobToFragment(fromX, fromY, x, y, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "copy"));
                            }
                        } else if(choose.equals("truncate")) {
                            showTruncateDialog(selectedFiles);
                        } else if(choose.equals("delete")) {
                            confirmDelete(selectedFiles);
                        } else if(choose.equals("details")) {
                            showDetails(selectedFiles);
                        } else if(choose.equals("send")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "send"));
                        } else if(choose.equals("share")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "share"));
                        } else if(choose.equals("email")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "email"));
                        } else if(choose.equals("compress")) {
                            showCompressDialog(selectedFiles);
                        } else if(choose.equals("decompress")) {
                            showDecompressDialog(selectedFiles);
                        } else if(choose.equals("appsysteminfo")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            Intent intent;
                            try {
                                final int apiLevel = android.os.Build.VERSION.SDK_INT;

                                if(android.os.Build.VERSION.SDK_INT >= 8) {
                                    // Opens the system app details screen for the package named in
                                    // the "package:" URI.
                                    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + temp.getPackageName())));
                                } else {
                                    final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                                    intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra(appPkgName, temp.getPackageName());
                                    getActivity().startActivity(intent);
                                }
                            } catch(Exception ex) {}
                        } else if(choose.equals("appuninstall")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            try {
                                Uri uri = Uri.parse("package:" + temp.getPackageName());
                                // ACTION_UNINSTALL_PACKAGE exists from API 14 on; older releases
                                // use ACTION_DELETE with the same package URI.
                                if(Build.VERSION.SDK_INT >= 14) {
                                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
                                    getActivity().startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                                    getActivity().startActivity(intent);
                                }
                            } catch(Exception ex) {}
                        } else if(choose.equals("apprun")) {
                            PackageManager pm = getActivity().getPackageManager();
                            // Each selected app that is installed gets launched in turn. Entries
                            // that are not apps, or not installed, are skipped.
                            for(DataRemoteaccountsFiles _selectedFile : selectedFiles) {
                                try {
                                    if(!_selectedFile.isApp() || !_selectedFile.isAppInstalled())
                                        continue;

                                    // getLaunchIntentForPackage returns null for a package with no
                                    // launcher activity.
                                    Intent intent = pm.getLaunchIntentForPackage(_selectedFile.getPackageName());
                                    if (null != intent) {
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        startIntent(intent);
                                    } else {
                                        // The thrown exception is caught by the per-item catch, so
                                        // the loop moves on to the next app.
                                        throw new PackageManager.NameNotFoundException();
                                    }
                                } catch(Exception ex) {}
                            }
                        } else if(choose.equals("appviewonmarket")) {
                            DataRemoteaccountsFiles temp = selectedFiles.get(0);
                            StoreLauncher.openStoreListing(getActivity(), temp.getPackageName());
                        } else if(choose.equals("permissions")) {
                            showPermissionsDialog(selectedFiles);
                        } else if(choose.equals("ownership")) {
                            showOwnershipDialog(selectedFiles);
                        } else if(choose.equals("touch")) {
                            showTouchDialog(selectedFiles);
                        } else if(choose.equals("killprocess")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "killprocess"));
                        } else if(choose.equals("rootkillprocess")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootkillprocess"));
                        } else if(choose.equals("followlink")) {
                            // The menu's condition is checked again, so only a single directory
                            // link with a non-empty target is followed.
                            if(selectedFiles.size()==1 && selectedFiles.get(0).isDirectory() && selectedFiles.get(0).isLink() && !selectedFiles.get(0).getPathLink().equals("")) {
                                pasteFromPath(selectedFiles.get(0).getPathLink(), "full");
                            }
                        } else if(choose.equals("rootappcleardata")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappcleardata"));
                        } else if(choose.equals("rootappfreeze")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappfreeze"));
                        } else if(choose.equals("rootappunfreeze")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "rootappunfreeze"));
                        } else if(choose.equals("rootappuninstall")) {
                            showUninstallDialog(selectedFiles);
                        } else if(choose.equals("rootappinstall")) {
                            showInstallDialog(selectedFiles);
                        } else if(choose.equals("fontpreview")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontpreview"));
                        } else if(choose.equals("allowmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "allowmediascanner"));
                        } else if(choose.equals("disallowmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "disallowmediascanner"));
                        } else if(choose.equals("scanwithmediascanner")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "scanwithmediascanner"));
                        } else if(choose.equals("deletecontent")) {
                            confirmDeleteContent(selectedFiles);
                        } else if(choose.equals("paste")) {
                            showPasteDialog(selectedFiles.get(0));
                        } else if(choose.equals("fontinstall")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontinstall"));
                        } else if(choose.equals("fontuninstall")) {
                            showProgress();
                            service.runJob(fileManager, filemanagerSettings, TransferUtils.createJob(fileManager, selectedFiles, "filemanager", "fontuninstall"));
                        } else if(choose.equals("rootwipe")) {
                            showWipeDialog(selectedFiles);
                        } else if(choose.equals("rootsplit")) {
                            showSplitDialog(selectedFiles);
                        } else if(choose.equals("rootcombine")) {
                            showCombineDialog(selectedFiles);
                        }

                    } catch(Exception ex) {
                        progressHelper.logError("File/folder long click error 2: " + ex.getMessage() + "."); }
                    // Every handled choice ends by closing the options dialog, including one that
                    // threw and was logged above.
                    if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                }
            };

            // The landscape flag is passed so the list dialog can lay itself out for that
            // orientation.
            AlertDialog.Builder alert = ListDialogs.createListDialog(getActivity(), getLabel(R.string.options), (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE), list, actId, d);
            // The close button only dismisses; it runs no action.
            alert.setNegativeButton(getLabel(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(optionsDialog2!=null) { optionsDialog2.dismiss(); }
                }
            });
            // Stores the shown dialog so the callbacks can dismiss it later. Each new call to
            // showOptionsMenu replaces it.
            optionsDialog2 = alert.show();

        } catch(Exception ex) {
            Log.e("onItemLongClick", "6", ex);
            progressHelper.logError("File/folder long click error 1: " + ex.getMessage() + ".");
        }
    }

    /**
     * Holds the options dialog currently on screen, or null before the first one is shown.
     */
    AlertDialog optionsDialog2 = null;
    AlertDialog compressDialog = null;

}
