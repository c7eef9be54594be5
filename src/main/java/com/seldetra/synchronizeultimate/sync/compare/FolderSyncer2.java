/*
 * Builds the job queue for a one-way folder sync between two storage accesses that share one
 * SyncContext. syncForward or syncReverse chooses the source and target access, both start paths
 * and the reversed flag, then calls synchronize. synchronize loads both root listings and the
 * profile's database rows, walks the source tree depth-first through processFolder, and then
 * queues target entries left unmatched, optional source deletions and a database cleanup.
 * processFolder removes every path it sees from the shared maps so that later passes only see
 * leftovers, and it writes database rows stamped with startTime.
 */
package com.seldetra.synchronizeultimate.sync.compare;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.database.ItemStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Resyncs folder by folder.
 */
public class FolderSyncer2 {
    SyncContext context;
    /**
     * Target root listing keyed by full path. processFolder removes each entry it matches to a
     * source file, so after the walk it holds only target entries with no matching source file,
     * and the deletion pass queues those.
     */
    HashMap<String, DataRemoteaccountsFiles> remoteFilesByPath = null;
    /**
     * List form of remoteFilesByPath. It is rebuilt whenever that map is replaced, and again just
     * before the non-database deletion pass, because processFolder shrinks the map without
     * touching this list.
     */
    ArrayList<DataRemoteaccountsFiles> fileList = null;
    /**
     * All database rows of the profile. processFolder removes the relative path of every source
     * entry it visits, whether or not the entry is copied, so the rows left after the walk name
     * items no longer found on the source.
     */
    HashMap<String, ItemStore.SyncDbItem> dbItems = null;

    public FolderSyncer2(SyncContext ctx) {
        this.context = ctx;
    }

    /**
     * Expects fromAccess, toAccess, both start paths and reversed to be set already, as
     * syncForward and syncReverse do. The order is fixed: the walk first, then deletions, then
     * source removal, then database cleanup.
     */
    public void synchronize() throws Exception {

        // Progress updates are wrapped so that a failing dialog or logger, whether it throws an
        // Exception or an Error, never stops the sync.
        try {
            context.progressDialog.setMessage("", context.appContext.getString(R.string.loading_root_folder) + "...", true);
            context.statusLogger.logUpdate("Loading root folder.");
        } catch (Exception | Error ex) {
        }

        // A directory descriptor is built from the start path alone, so the access can change into
        // the root without first listing its parent.
        DataRemoteaccountsFiles emptyFiles = new DataRemoteaccountsFiles();
        emptyFiles.setPath(context.fromStartPath);
        emptyFiles.setIsDir(true);
        emptyFiles.setIsFile(false);
        emptyFiles.updateFromPath();
        context.fromAccess.changeDirectory(emptyFiles);
        // The source root listing becomes the preloaded map handed to processFolder for "/".
        HashMap<String, DataRemoteaccountsFiles> rootMapList = context.fromAccess.getFileMap();

        DataRemoteaccountsFiles emptyFiles2 = new DataRemoteaccountsFiles();
        emptyFiles2.setPath(context.toStartPath);
        emptyFiles2.setIsDir(true);
        emptyFiles2.updateFromPath();
        emptyFiles2.setIsFile(false);
        context.toAccess.changeDirectory(emptyFiles2);
        // The target root listing is kept in the field so that processFolder, including its
        // recursive calls, matches against and shrinks the same map.
        remoteFilesByPath = context.toAccess.getFileMap();

        context.statusLogger.logUpdate("folder: /");
        fileList = context.mapToList(remoteFilesByPath);
        // Loaded once before the walk, so that processFolder can remove visited paths and the
        // deletion pass sees only what remains.
        dbItems = context.itemStore.getItems(context.syncProfile.general_uniqueid);

        if (context.syncProfile._timestampedfolder_enable) {
            String prefix = FileLister.getTimestampedName(context.appContext, context.syncProfile._timestampedfolder_name);
            // The counter lives in app settings and defaults to 0, so the first run uses 1. A
            // stored 4 becomes 5, is appended to the prefix and is written back as 5.
            int counter = context.appContext.settings.getInt("sett_incrementalcounter", 0);
            counter++;
            String folderName = FileLister.appendIncrement(prefix, counter);
            context.appContext.settings.putInt("sett_incrementalcounter", counter);

            // From here on toStartPath points inside the new folder, so every remote path built in
            // processFolder and every queued job part uses it.
            context.toStartPath = StorageUtils.appendPath(context.toStartPath, folderName);

            // The target listing is replaced by the folder's contents when that folder already
            // exists in the target root listing. Otherwise the target listing starts out empty.
            if (remoteFilesByPath.containsKey(context.toStartPath)) {
                DataRemoteaccountsFiles f = remoteFilesByPath.get(context.toStartPath);
                context.toAccess.changeDirectory(f);
                remoteFilesByPath = context.toAccess.getFileMap();
                fileList = context.mapToList(remoteFilesByPath);
                // The listing just loaded replaces the root listing, so matching and deletions
                // only consider entries inside the timestamped folder.
                processFolder("/", rootMapList);
            } else {
                // With an empty target map, every source file takes the "does not exist" branch in
                // processFolder and is queued for copy, and the deletion pass finds nothing.
                remoteFilesByPath = new HashMap<String, DataRemoteaccountsFiles>();
                fileList = context.mapToList(remoteFilesByPath);
                processFolder("/", rootMapList);
            }
        } else {
            processFolder("/", rootMapList);
        }

        context.checkAbort();

        // delete files and folders that are on the target, but not on the source of the current directory
        if (remoteFilesByPath != null) {
            if (context.syncProfile._sync_deletions) {
                try {
                    context.progressDialog.setMessage("", context.appContext.getString(R.string.synchronize_deletions) + "...", true);
                } catch (Exception | Error ex) {
                }

                // Database mode only considers rows that processFolder did not remove. It looks
                // each one up in the leftover target map, by alternatePath when reversed and by
                // path otherwise. Rows whose entry is absent from that map are skipped.
                if (context.syncProfile._compare_usedatabase) {
                    for (ItemStore.SyncDbItem item : dbItems.values()) {
                        DataRemoteaccountsFiles file = context.reversed ? remoteFilesByPath.get(item.alternatePath) : remoteFilesByPath.get(item.path);
                        if (file == null)
                            continue;

                        // Entries excluded by the filter are left alone, even though they are
                        // missing from the source.
                        if (!context.fileFilter.isIncluded(file))
                            continue;

                        DataJobPartFile part = new DataJobPartFile();
                        part.general_uniqueid = DialogHelper.generateUniqueId(19);
                        part.general_startpath = context.toStartPath;
                        // clone gives the queued part its own descriptor object rather than the
                        // listing entry.
                        part._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        context.queueFile(part);

                        // The contents beneath the entry are listed on the target access with the
                        // profile's filter and retry settings. Each child is queued after the
                        // entry itself, in reverse listing order.
                        ArrayList<DataRemoteaccountsFiles> list = FileLister.listFiles(null, null, null, null, this, null,
                                context.progressDialog, context.statusLogger, context.fileFilter, context.toAccess,
                                file, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
                        Collections.reverse(list);
                        for (DataRemoteaccountsFiles childFile : list) {
                            DataJobPartFile part2 = new DataJobPartFile();
                            part2.general_uniqueid = DialogHelper.generateUniqueId(19);
                            part2.general_startpath = context.toStartPath;
                            part2._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) childFile.clone();
                            context.queueFile(part2);
                        }
                    }
                } else {
                    // Rebuilt here because processFolder removed matched entries from the map
                    // after fileList was last built.
                    fileList = context.mapToList(remoteFilesByPath);
                    for (DataRemoteaccountsFiles file : fileList) {
                        if (!context.fileFilter.isIncluded(file))
                            continue;

                        DataJobPartFile part = new DataJobPartFile();
                        part.general_uniqueid = DialogHelper.generateUniqueId(19);
                        part.general_startpath = context.toStartPath;
                        part._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        context.queueFile(part);

                        ArrayList<DataRemoteaccountsFiles> list = FileLister.listFiles(null, null, null, null, this, null,
                                context.progressDialog, context.statusLogger, context.fileFilter, context.toAccess,
                                file, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
                        Collections.reverse(list);
                        for (DataRemoteaccountsFiles childFile : list) {
                            DataJobPartFile part2 = new DataJobPartFile();
                            part2.general_uniqueid = DialogHelper.generateUniqueId(19);
                            part2.general_startpath = context.toStartPath;
                            part2._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) childFile.clone();
                            context.queueFile(part2);
                        }
                    }
                }
            }
            context.checkAbort();
        }

        // Only runs when the profile asks to remove copied items from the source. It works from
        // the job parts already added to context.job rather than from the listings.
        if (context.syncProfile._deletefilesfromsource) {
            try {
                context.progressDialog.setMessage("", context.appContext.getString(R.string.deleting_files_from_source) + "...", true);
                context.statusLogger.logUpdate("Deleting files from source.");
            } catch (Exception | Error ex) {
            }

            ArrayList<DataJobPartFile> outfiles = new ArrayList<DataJobPartFile>();
            ArrayList<DataJobPartFile> outfolders = new ArrayList<DataJobPartFile>();
            for (DataJobPart j : context.job._DataJobPart_array_1) {
                for (DataJobPartFile jf : j._DataJobPartFile_array) {
                    // Only entries of copy job parts count, and entries whose status is -1 are
                    // left out.
                    if (jf.general_statistics_status != -1 && j.general_jobtype.equals("copy")) {
                        if (jf._DataRemoteaccountsFiles_file.isFile()) {
                            outfiles.add(jf);
                        } else {
                            outfolders.add(jf);
                        }
                    }
                }
            }

            // Both lists are reversed, so entries are handled in the opposite order from the one
            // in which they were queued.
            Collections.reverse(outfiles);
            Collections.reverse(outfolders);

            // delete the files first
            DataJobPart part2 = new DataJobPart();
            // All files go into one delete part before any folder is considered, so a folder's
            // files are queued for deletion before the folder itself.
            part2.general_jobtype = "delete";
            part2.general_jobtype_applyto = "1";
            part2.general_uniqueid = DialogHelper.generateUniqueId(18);
            part2._DataJobPartFile_array.addAll(outfiles);
            context.addJobPart(part2);

            // ...then delete the folders, but make sure they are empty first
            for (DataJobPartFile jf : outfolders) {
                DataRemoteaccountsFiles file = jf._DataRemoteaccountsFiles_file;

                // The listing uses no filter, so any remaining entry, excluded or not, keeps the
                // folder. A folder is only queued when the source access lists nothing inside it.
                ArrayList<DataRemoteaccountsFiles> files2 = FileLister.listFiles(null, null, null, null, this, null,
                        context.progressDialog, context.statusLogger, null, context.fromAccess, file,
                        context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);

                if (files2.size() == 0) {
                    String temptext = "delete folder: " + file.getPath();

                    DataJobPartFile part = new DataJobPartFile();
                    part.general_uniqueid = DialogHelper.generateUniqueId(19);
                    part.general_startpath = context.fromStartPath;
                    part._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                    context.queueFolderDelete(part);

                } else {
                    String temptext = "skip folder: " + file.getPath();
                }

                context.checkAbort();
            }
        }
        // One more abort check, so a cancel during the source deletion stage stops the run before
        // the database is cleaned.
        context.checkAbort();

        // remove old data from the database
        try {
            context.progressDialog.setMessage("", context.appContext.getString(R.string.clean_database) + "...", true);
            context.statusLogger.logUpdate("Clean database.");
        } catch (Exception | Error ex) {
        }
        // Rows written during this run carry context.startTime from addItem or updateItem, which
        // is above this cutoff. Rows not touched by the walk are the ones that can fall below it.
        context.itemStore.deleteOlderThan(context.syncProfile.general_uniqueid, context.startTime - 100);
    }

    /**
     * In forward mode the left access is the source. The source start folder comes from connection
     * 2 and the target start folder from connection 1.
     */
    public void syncForward() throws Exception {
        this.context.fromAccess = this.context.leftAccess;
        this.context.toAccess = this.context.rightAccess;
        this.context.fromStartPath = context.syncProfile._connection2_startfolder;
        this.context.toStartPath = context.syncProfile._connection1_startfolder;
        this.context.reversed = false;
        this.synchronize();
    }

    /**
     * Mirror of syncForward: the right access becomes the source, connection 1 gives the source
     * start folder, and reversed is set to true.
     */
    public void syncReverse() throws Exception {
        this.context.fromAccess = this.context.rightAccess;
        this.context.toAccess = this.context.leftAccess;
        this.context.fromStartPath = context.syncProfile._connection1_startfolder;
        this.context.toStartPath = context.syncProfile._connection2_startfolder;
        this.context.reversed = true;
        this.synchronize();
    }

    /**
     * @param incomingPath         path to check relative to the source start folder
     * @param incomingPreloadedMap already loaded listing of that folder
     * @throws Exception
     */
    public void processFolder(String incomingPath, HashMap<String, DataRemoteaccountsFiles> incomingPreloadedMap) throws Exception {
        // Works in four steps: a file pass over the preloaded listing, a folder pass that loads
        // each eligible subfolder's listing, a database update for the files in this folder, and
        // then recursion into the collected subfolders. It shares remoteFilesByPath and dbItems
        // with synchronize.
        try {
            String folderName = StorageUtils.getLastPathSegment(incomingPath);
            String t = context.appContext.getString(R.string.checking_folder_x).replace("%name%", "'" + folderName + "'");
            context.progressDialog.setMessage("", t + "...", true);
            context.statusLogger.logUpdate("Processing folder '" + folderName + "'.");
        } catch (Exception | Error ex) {
        }
        context.checkAbort();

        // handle the files in this folder - it's already loaded, so we might as well do it now
        ArrayList<DataRemoteaccountsFiles> files = context.mapToList(incomingPreloadedMap);
        context.checkAbort();

        try {
            context.progressDialog.setMessage("", context.appContext.getString(R.string.get_db_items) + "...", true);
        } catch (Exception | Error ex) {
        }
        // The folder-level rows are removed in step with dbItems, but they are not otherwise read.
        HashMap<String, ItemStore.SyncDbItem> items = context.itemStore.getItems(context.syncProfile.general_uniqueid, incomingPath);
        context.checkAbort();

        // The file pass ends at the first entry that is not a file. Entries from there on stay in
        // files for the folder pass below.
        Iterator<DataRemoteaccountsFiles> i3 = files.iterator();
        while (i3.hasNext()) {
            DataRemoteaccountsFiles file = i3.next();
            if (!file.isFile())
                break;

            String pathWithoutStartPath = file.getPathWithoutStartPath(context.fromStartPath);
            // The target path is built from the target start path and the bare file name, and it
            // is used both as the lookup key and as the copy destination.
            String remotePath = StorageUtils.joinPath(context.toStartPath, file.getName());

            DataRemoteaccountsFiles dest = new DataRemoteaccountsFiles();
            dest.setIsDir(false);
            dest.setIsFile(true);
            dest.setPath(remotePath);
            dest.updateFromPath();

            // Removal happens before any flag or filter check. Even a file that is skipped counts
            // as seen, so its database row is not treated as a deletion candidate.
            i3.remove();
            incomingPreloadedMap.remove(file.getPath());
            items.remove(pathWithoutStartPath);
            dbItems.remove(pathWithoutStartPath);

            // Hidden files pass only when _sync_file_hidden is set. Empty files pass only when
            // _sync_file_empty is set.
            if (context.syncProfile._sync_file && (context.syncProfile._sync_file_hidden || !file.isHidden())) {
                if (context.syncProfile._sync_file_empty || file.length() != 0) {
                    try {
                        String t = context.appContext.getString(R.string.checking_file_x).replace("%name%", "'" + file.getName() + "'");
                        context.progressDialog.setMessage("", t + "...", true);
                    } catch (Exception | Error ex) {
                    }

                    //Check if there is a file to compare
                    if (remoteFilesByPath != null && remoteFilesByPath.containsKey(remotePath) && remoteFilesByPath.get(remotePath).isFile()) {
                        DataRemoteaccountsFiles fTo = remoteFilesByPath.get(remotePath);
                        // The target entry is removed before the change check. A file judged
                        // unchanged is therefore also kept out of the deletion pass.
                        remoteFilesByPath.remove(remotePath);

                        ItemStore.SyncDbItem item = context.itemStore.getItem(context.syncProfile.general_uniqueid, pathWithoutStartPath);

                        DataRemoteaccountsFiles left = null;
                        DataRemoteaccountsFiles right = null;
                        // left always holds the connection-1 side and right the connection-2 side,
                        // matching the start paths that syncForward and syncReverse assign.
                        if (context.reversed) {
                            left = file;
                            right = fTo;
                        } else {
                            left = fTo;
                            right = file;
                        }

                        //We have to resync - but only if sync file is included...
                        if (!context.fileFilter.isChanged(item, left, right, context.reversed) || !context.fileFilter.isIncluded(file)) {
                            context.recordSkip(file, "incl_excl");
                            continue;
                        }

                        // A changed file queues two parts. The existing target file goes through
                        // queueFile under the target start path, and the source file goes through
                        // queueCopy with dest as its destination.
                        DataJobPartFile part = new DataJobPartFile();
                        part.general_uniqueid = DialogHelper.generateUniqueId(19);
                        part.general_startpath = context.toStartPath;
                        part._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) fTo.clone();
                        context.queueFile(part);

                        DataJobPartFile part2 = new DataJobPartFile();
                        part2.general_uniqueid = DialogHelper.generateUniqueId(19);
                        // The copy part's start path is the source file's parent folder, while the
                        // explicit dest decides where it lands.
                        part2.general_startpath = file.getParent();
                        part2._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        part2._DataRemoteaccountsFiles_custom_dest = dest;
                        // do the file copy
                        context.queueCopy(part2);
                    } else {
                        //Does not exist
                        if (!context.fileFilter.isIncluded(file)) {
                            context.recordSkip(file, "incl_excl");
                            continue;
                        }
                        // With this option, a file missing on the target is copied only if
                        // isChanged reports a change with the target side set to null.
                        if (context.syncProfile._resync_source_modified_only) {
                            ItemStore.SyncDbItem item = context.itemStore.getItem(context.syncProfile.general_uniqueid, pathWithoutStartPath);
                            DataRemoteaccountsFiles left = null;
                            DataRemoteaccountsFiles right = null;
                            if (context.reversed) {
                                left = file;
                                right = null;
                            } else {
                                left = null;
                                right = file;
                            }

                            if (!context.fileFilter.isChanged(item, left, right, context.reversed)) {
                                context.recordSkip(file, "check_compare");
                                continue;
                            }
                        }
                        DataJobPartFile part = new DataJobPartFile();
                        part.general_uniqueid = DialogHelper.generateUniqueId(19);
                        part.general_startpath = file.getParent();
                        part._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        part._DataRemoteaccountsFiles_custom_dest = dest;
                        // do the file copy
                        context.queueCopy(part);
                    }
                    context.checkAbort();

                } else {
                    context.statusLogger.logUpdate("Skipped file: " + file.getPath());
                    context.recordSkip(file, "check_empty");
                }

            } else {
                // Reached when file syncing is off, or when the file is hidden and hidden files
                // are not synced.
                context.recordSkip(file, "check_file");
            }
        }
        context.checkAbort(); //check abort

        // handle the directories in this directory
        ArrayList<SyncContext.FolderPair> folders = new ArrayList<>();
        Iterator<DataRemoteaccountsFiles> i = files.iterator();
        while (i.hasNext()) {
            DataRemoteaccountsFiles folder = i.next();
            if (folder.isFile())
                continue;
            String pathWithoutStartPath = folder.getPathWithoutStartPath(context.fromStartPath);
            // As in the file pass, each folder counts as seen before it is checked, so its row and
            // preloaded entry are dropped even if it is skipped.
            i.remove();
            incomingPreloadedMap.remove(folder.getPath());
            items.remove(pathWithoutStartPath);
            dbItems.remove(pathWithoutStartPath);

            if (context.syncProfile._sync_folder && context.syncProfile._sync_folder_sub && (context.syncProfile._sync_folder_hidden || !folder.isHidden())) {
                if (!context.fileFilter.isIncluded(folder)) {
                    context.statusLogger.logUpdate("Not allowed folder: " + folder.getPath());
                    context.recordSkip(folder, "incl_excl");
                    continue;
                }

                String r = ">" + folder.getPath() + "<";

                try {
                    String t = context.appContext.getString(R.string.loading_folder_x).replace("%name%", "'" + folder.getName() + "'");
                    context.progressDialog.setMessage("", t + "...", true);
                } catch (Exception | Error ex) {
                }
                // Loading the listing moves fromAccess into the subfolder. This is why the access
                // is moved back before the database step.
                context.fromAccess.changeDirectory(folder);
                HashMap<String, DataRemoteaccountsFiles> directoryMap = context.fromAccess.getFileMap();

                // A folder is kept when empty folders are synced, when its listing is null, or
                // when it has at least one entry. For example, an empty folder with
                // _sync_folder_empty off is skipped as "check_empty".
                if (context.syncProfile._sync_folder_empty || directoryMap == null || directoryMap.size() != 0) {
                    context.statusLogger.logUpdate("folder: " + pathWithoutStartPath);
                    // The pair carries the relative path and the listing already loaded, so the
                    // recursive call does not need to list the folder again.
                    folders.add(new SyncContext.FolderPair(pathWithoutStartPath, directoryMap, null));
                    context.checkAbort();
                } else {
                    context.statusLogger.logUpdate("Skipped folder: " + folder.getPath());
                    context.recordSkip(folder, "check_empty");
                }

            } else {
                context.statusLogger.logUpdate("Skipped folder: " + folder.getPath());
                context.recordSkip(folder, "check_folder");
            }
        }

        try {
            context.progressDialog.setMessage("", context.appContext.getString(R.string.reload_folder_add_to_db) + "...", true);
        } catch (Exception | Error ex) {
        }

        // add files to the database
        context.checkAbort();
        // The source access is only moved when it is not already at this folder. The folder pass
        // may have left it inside the last subfolder it loaded.
        if (!StorageUtils.appendPath(context.fromStartPath, incomingPath).equals(context.fromAccess.getCurrentFiles().getPath())) {
            DataRemoteaccountsFiles emptyFiles = new DataRemoteaccountsFiles();
            emptyFiles.setPath(StorageUtils.appendPath(context.fromStartPath, incomingPath));
            emptyFiles.setIsDir(true);
            emptyFiles.setIsFile(false);
            emptyFiles.updateFromPath();
            context.fromAccess.changeDirectory(emptyFiles);
        }

        // The target access is put back at the target start folder, the same base that the file
        // pass used for remote paths.
        if (!StorageUtils.appendPath(context.toStartPath, "").equals(context.toAccess.getCurrentFiles().getPath())) {
            DataRemoteaccountsFiles emptyFiles2 = new DataRemoteaccountsFiles();
            emptyFiles2.setPath(StorageUtils.appendPath(context.toStartPath, ""));
            emptyFiles2.setIsDir(true);
            emptyFiles2.setIsFile(false);
            emptyFiles2.updateFromPath();
            context.toAccess.changeDirectory(emptyFiles2);
        }
        HashMap<String, DataRemoteaccountsFiles> fileHashMap1 = context.fromAccess.getFileMap();
        HashMap<String, DataRemoteaccountsFiles> fileHashMap2 = context.toAccess.getFileMap();
        // Only files are recorded. Each source file is paired with the target entry of the same
        // name, which is null when no such entry exists.
        for (Map.Entry<String, DataRemoteaccountsFiles> entry : fileHashMap1.entrySet()) {
            String key = entry.getKey();
            DataRemoteaccountsFiles sourceFile = entry.getValue();
            String r = ">" + key + "<";
            String pathWithoutStartPath = sourceFile.getPathWithoutStartPath(context.fromStartPath);
            if (!sourceFile.isFile())
                continue;

            DataRemoteaccountsFiles fTo = fileHashMap2.get(StorageUtils.joinPath(context.toStartPath, sourceFile.getName()));
            DataRemoteaccountsFiles left = null;
            DataRemoteaccountsFiles right = null;
            ItemStore.SyncDbItem item = context.itemStore.getItem(context.syncProfile.general_uniqueid, pathWithoutStartPath);

            if (context.reversed) {
                left = sourceFile;
                right = fTo;
            } else {
                left = fTo;
                right = sourceFile;
            }

            // A new row is added when none exists for the relative path; otherwise the existing
            // row is updated. Either way it is stamped with startTime, which keeps it above the
            // cleanup cutoff.
            if (item == null) {
                context.itemStore.addItem(context.syncProfile.general_uniqueid, pathWithoutStartPath, context.startTime, left, right);
            } else {
                context.itemStore.updateItem(context.syncProfile.general_uniqueid, pathWithoutStartPath, context.startTime, item, left, right);
            }

            context.checkAbort(); //check abort
        }
        context.checkAbort(); //check abort

        // Recursion happens last, giving a depth-first walk. Each child call moves both accesses
        // again, so this folder's listings must already be read.
        for (SyncContext.FolderPair fp : folders) {
            processFolder(fp.path, fp.fileMap);
        }
    }
}
