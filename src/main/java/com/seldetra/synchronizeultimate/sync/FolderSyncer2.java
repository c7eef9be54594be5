/*
 * Performs a one-way sync from a source connection to a destination connection by walking the
 * source tree folder by folder and issuing directory-create, delete and copy operations through
 * the shared SyncWorker. syncForward or syncReverse must run first, because they choose which
 * connection is the source, set both start folders and the ready flag, and then call syncRoot.
 * syncRoot lists the root, may redirect the destination into a timestamped subfolder, and passes
 * the source listing to syncFolder. syncFolder handles the files, records each file pair in the
 * sync database, then recurses into subfolders. Afterwards syncRoot can remove copied items from
 * the source and purges database records not refreshed during this run.
 */
package com.seldetra.synchronizeultimate.sync;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * FolderSyncer2 - copies new and modified files from the source side
 * (fileAccess1 / startFolder1) to the destination side (fileAccess2 / startFolder2).
 *
 *   1. Scan root folder on both sides
 *   2. For each folder:
 *      a. Process files: copy if source files are new/modified
 *      b. Process subfolders: recursively descend into subfolders
 *   3. Delete copied files and empty folders from the source (if deletefilesfromsource)
 */
public class FolderSyncer2 {


    /**
     * Shared worker state: the connections, profile, job, temp database, logger and progress
     * listener. All state that changes during a run lives here, since this class keeps no other
     * fields.
     */
    SyncWorker ctx;

    /**
     * Only stores the worker; nothing is listed or synced until an entry point is called.
     */
    public FolderSyncer2(SyncWorker context) {
        this.ctx = context;
    }

    // ==================== Entry Points ====================

    public void syncForward() throws Exception {
        // In the forward direction connection2 is the source and connection1 the destination.
        // Every later method reads only fileAccess1/fileAccess2 and startFolder1/startFolder2, so
        // these assignments decide the direction of the whole run.
        ctx.fileAccess1 = ctx.connection2; // Left = source
        ctx.fileAccess2 = ctx.connection1; // Right = destination
        ctx.startFolder1 = ctx.syncProfile._connection2_startfolder;
        ctx.startFolder2 = ctx.syncProfile._connection1_startfolder;
        // ready=false marks the forward direction. The comparisons later use it to reorder their
        // arguments so that the connection1 file always comes first and the connection2 file
        // second.
        ctx.ready = false;
        syncRoot();
    }

    public void syncReverse() throws Exception {
        ctx.fileAccess1 = ctx.connection1;
        ctx.fileAccess2 = ctx.connection2;
        ctx.startFolder1 = ctx.syncProfile._connection1_startfolder;
        ctx.startFolder2 = ctx.syncProfile._connection2_startfolder;
        // Reverse direction: connection1 is the source. With ready=true the source file is already
        // the connection1 file, so the comparison order stays unchanged.
        ctx.ready = true;
        syncRoot();
    }

    // ==================== Root ====================

    public void syncRoot() throws Exception {
        // Status updates sit in a try that catches Exception and Error and ignores them, so a
        // failing UI or log broadcast cannot abort the sync. The same pattern is repeated before
        // every status message.
        try {
            ctx.progressListener.showStatus("",
                    ctx.service.getString(R.string.loading_root_folder) + "...", true);
            ctx.log.broadcastUpdate("Loading root folder.");
        } catch (Exception | Error e) {
        }

        // List files on left (source)
        DataRemoteaccountsFiles folder1 = new DataRemoteaccountsFiles();
        folder1.setPath(ctx.startFolder1);
        folder1.setIsDir(true);
        folder1.setIsFile(false);
        // The folder object is built from its path alone. updateFromPath presumably fills the
        // derived fields before changeDirectory is given it.
        folder1.updateFromPath();
        ctx.fileAccess1.changeDirectory(folder1);
        // The root listing is keyed by full path; syncFolder later removes entries from this same
        // map as it consumes them.
        HashMap<String, DataRemoteaccountsFiles> leftFiles = ctx.fileAccess1.listFiles();

        // List files on right (destination)
        DataRemoteaccountsFiles folder2 = new DataRemoteaccountsFiles();
        folder2.setPath(ctx.startFolder2);
        folder2.setIsDir(true);
        folder2.setIsFile(false);
        folder2.updateFromPath();
        ctx.fileAccess2.changeDirectory(folder2);
        HashMap<String, DataRemoteaccountsFiles> rightFiles = ctx.fileAccess2.listFiles();

        // Sync root folder contents
        String rootPath = "/";
        ctx.log.broadcastUpdate("folder: " + rootPath);

        // Timestamped subfolder
        if (ctx.syncProfile._timestampedfolder_enable) {
            // The folder name is expanded from time variables and an incrementing counter. The
            // counter is read, incremented and written back to prefs before use, so each run gets
            // the next number: a stored 4 yields 5 for this run.
            String tsName = TransferUtils.replaceTimeVariables(ctx.service, ctx.syncProfile._timestampedfolder_name);
            int inc = ctx.service.prefs.getInt("sett_incrementalcounter", 0) + 1;
            tsName = TransferUtils.replaceIncrementalCounter(tsName, inc);
            ctx.service.prefs.putInt("sett_incrementalcounter", inc);
            // Append to destination
            ctx.startFolder2 = FileUtils.appendPath(ctx.startFolder2, tsName);
            // Re-list right
            if (rightFiles.containsKey(ctx.startFolder2)) {
                DataRemoteaccountsFiles tsFolder = rightFiles.get(ctx.startFolder2);
                ctx.fileAccess2.changeDirectory(tsFolder);
                rightFiles = ctx.fileAccess2.listFiles();
            }
            // In both branches the root is processed from the left listing alone; syncFolder loads
            // destination listings itself, per target folder.
            syncFolder(rootPath, leftFiles);
        } else {
            syncFolder(rootPath, leftFiles);
        }

        // Delete files from source if requested
        if (ctx.syncProfile._deletefilesfromsource) {
            try {
                ctx.progressListener.showStatus("",
                        ctx.service.getString(R.string.deleting_files_from_source) + "...", true);
                ctx.log.broadcastUpdate("Deleting files from source.");
            } catch (Exception | Error e) {
            }

            ArrayList<DataJobPartFile> filesToDelete = new ArrayList<>();
            ArrayList<DataJobPartFile> foldersToDelete = new ArrayList<>();
            // Collects items this run handled successfully with a copy job: entries with status -1
            // and job parts of any other type are skipped. Files and folders are split apart
            // because they are deleted differently.
            for (DataJobPart jobPart : ctx.job._DataJobPart_array_1) {
                for (DataJobPartFile jobPartFile : jobPart._DataJobPartFile_array) {
                    if (jobPartFile.general_statistics_status == -1)
                        continue;
                    if (!jobPart.general_jobtype.equals("copy"))
                        continue;
                    if (jobPartFile._DataRemoteaccountsFiles_file.isFile()) {
                        filesToDelete.add(jobPartFile);
                    } else {
                        foldersToDelete.add(jobPartFile);
                    }
                }
            }
            // Reversing puts the most recently queued entries first. syncFolder finishes a
            // folder's files before descending into its subfolders, so deeper items come before
            // their parents. This lets a parent folder be empty by the time it is checked.
            Collections.reverse(filesToDelete);
            Collections.reverse(foldersToDelete);

            // All copied files are deleted in one batch through a synthetic delete job part with a
            // random 18-character id. applyto "1" is passed through as-is to deleteFiles.
            DataJobPart dataJobPart = new DataJobPart();
            dataJobPart.general_jobtype = "delete";
            dataJobPart.general_jobtype_applyto = "1";
            dataJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
            dataJobPart._DataJobPartFile_array.addAll(filesToDelete);
            ctx.deleteFiles(dataJobPart);

            for (DataJobPartFile jpf : foldersToDelete) {
                DataRemoteaccountsFiles foldersource_items_file = jpf._DataRemoteaccountsFiles_file;

                // Each folder is listed again with the profile's retry and stop-on-failure
                // settings. It is deleted only when the listing is empty, so a folder that still
                // holds uncopied or skipped items stays on the source.
                if (TransferUtils.listFiles(null, null, null, this, null, null,
                        ctx.progressListener, ctx.log, null, ctx.fileAccess1, foldersource_items_file,
                        ctx.syncProfile._error_listfiles_retry, ctx.syncProfile._error_listfiles_stopalliffailed).size() == 0) {
                    String message = "delete folder: " + foldersource_items_file.getPath();
                    DataJobPartFile dataJobPartFile = new DataJobPartFile();
                    dataJobPartFile.general_uniqueid = AppUtils.randomAlphanumeric(19);
                    dataJobPartFile.general_startpath = ctx.startFolder1;
                    // The job part gets a clone, so the delete operation does not share the file
                    // object held by the copy job entry.
                    dataJobPartFile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) foldersource_items_file.clone();
                    ctx.deleteFileLeft(dataJobPartFile);
                } else {
                    String message = "skip folder: " + foldersource_items_file.getPath();
                }
                // Cancellation is checked after each folder, so a long list of folder deletions
                // can be stopped between items.
                ctx.throwIfCancelled();
            }
        }

        ctx.throwIfCancelled();

        // Cleanup old records
        try {
            ctx.progressListener.showStatus("",
                    ctx.service.getString(R.string.clean_database) + "...", true);
            ctx.log.broadcastUpdate("Clean database.");
        } catch (Exception | Error e) {
        }
        // syncFolder stamps every record it inserts or updates with startTime, so only records not
        // touched in this run fall below startTime - 100 and are removed. These are typically
        // entries for files no longer present on the source.
        ctx.tempFiles.deleteAccessedBefore(ctx.syncProfile.general_uniqueid, ctx.startTime - 100);
    }

    // ==================== Folder Sync ====================

    /**
     * Sync a single folder: process files, recurse into subfolders.
     * @param rootPath - relative path of the folder being synced
     * @param leftFiles - source (left) files in this folder
     */
    public void syncFolder(String rootPath, HashMap<String, DataRemoteaccountsFiles> leftFiles) throws Exception {
        try {
            ctx.progressListener.showStatus("",
                    ctx.service.getString(R.string.checking_folder_x)
                            .replace("%name%", "'" + FileUtils.getLastSegment(rootPath) + "'") + "...", true);
            ctx.log.broadcastUpdate("Processing folder '" + FileUtils.getLastSegment(rootPath) + "'.");
        } catch (Exception | Error e) {
        }

        ctx.throwIfCancelled();

        // Sort left files: files first, then folders
        ArrayList<DataRemoteaccountsFiles> leftFileList = ctx.sortFiles(leftFiles);

        ctx.throwIfCancelled();

        // Load files from database
        try {
            ctx.progressListener.showStatus("",
                    ctx.service.getString(R.string.get_db_items) + "...", true);
        } catch (Exception | Error e) {
        }
        // Database records for this folder, keyed by path relative to the source start folder.
        // Entries are removed as matching source items are processed.
        HashMap<String, SyncFilesDao.FileRecord> dbFiles = ctx.tempFiles.loadFolderFiles(ctx.syncProfile.general_uniqueid, rootPath);

        ctx.throwIfCancelled();

        // ---- Process FILES in this folder ----
        HashMap<String, DataRemoteaccountsFiles> rightFiles = null;
        // Together with rightFiles this caches one destination listing. It is reloaded only when a
        // file maps to a different destination folder than the previous one.
        String rightFilesFolder = ""; // tracks which folder rightFiles belongs to

        Iterator<DataRemoteaccountsFiles> leftIt = leftFileList.iterator();
        while (leftIt.hasNext()) {
            DataRemoteaccountsFiles leftFile = leftIt.next();
            if (!leftFile.isFile())
                break; // files come first, folders after

            // The path relative to startFolder1 is the key for every database lookup and record of
            // this file.
            String filePathNoRoot = leftFile.getPathWithoutStartPath(ctx.startFolder1);

            // Calculate destination folder/path
            String destRelFolder = FileUtils.appendPath(
                    TransferUtils.replaceFileVariables(ctx.service, ctx.syncProfile._advanced_synctype_filebasedfolderstructure, leftFile), "");
            String destRelFile = FileUtils.joinPath(destRelFolder, leftFile.getName());
            String destAbsFolder = FileUtils.appendPath(ctx.startFolder2, destRelFolder);
            String destAbsFile = FileUtils.joinPath(ctx.startFolder2, destRelFile);

            // Clean up used entries
            leftIt.remove();
            leftFiles.remove(leftFile.getPath());
            dbFiles.remove(filePathNoRoot);

            // Filter: check sync_file option
            if (!ctx.syncProfile._sync_file || (!ctx.syncProfile._sync_file_hidden && leftFile.isHidden())) {
                ctx.skipFile(leftFile, "check_file");
                continue;
            }

            // Check sync_file_empty
            if (!ctx.syncProfile._sync_file_empty && leftFile.length() == 0) {
                ctx.log.broadcastUpdate("Skipped file: " + leftFile.getPath());
                ctx.skipFile(leftFile, "check_empty");
                continue;
            }

            // Update status
            try {
                ctx.progressListener.showStatus("",
                        ctx.service.getString(R.string.checking_file_x)
                                .replace("%name%", "'" + leftFile.getName() + "'") + "...", true);
            } catch (Exception | Error e) {
            }

            // Load right (destination) files if not already for this folder
            if (!rightFilesFolder.equals(destAbsFolder) || rightFiles == null) {
                DataRemoteaccountsFiles destFolder = new DataRemoteaccountsFiles();
                destFolder.setIsDir(true);
                destFolder.setIsFile(false);
                destFolder.setPath(destAbsFolder);
                destFolder.updateFromPath();
                // Queue creation of the destination folder
                DataJobPartFile folderPart = new DataJobPartFile();
                folderPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                folderPart.general_startpath = ctx.startFolder2;
                folderPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) destFolder.clone();
                ctx.createDirectoryRight(folderPart);
                ctx.fileAccess2.changeDirectory(destFolder);
                rightFiles = ctx.fileAccess2.listFiles();
                rightFilesFolder = destAbsFolder;
            }

            // If destination file exists
            if (rightFiles != null && rightFiles.containsKey(destAbsFile) && rightFiles.get(destAbsFile).isFile()) {
                DataRemoteaccountsFiles rightFile = rightFiles.get(destAbsFile);

                // Remove from right-files map
                rightFiles.remove(destAbsFile);

                // Check if left file is modified compared to DB
                SyncFilesDao.FileRecord dbRecord = ctx.tempFiles.findRecord(ctx.syncProfile.general_uniqueid, filePathNoRoot);
                DataRemoteaccountsFiles cmpFile1 = ctx.ready ? leftFile : rightFile;
                DataRemoteaccountsFiles cmpFile2 = ctx.ready ? rightFile : leftFile;

                // Both failing cases are logged with the reason "incl_excl", including files
                // skipped only because they need no copy.
                if (!ctx.conditions.needsOneWayCopy(dbRecord, cmpFile1, cmpFile2, ctx.ready) || !ctx.conditions.matchesInclExcl(leftFile)) {
                    ctx.skipFile(leftFile, "incl_excl");
                    continue;
                }

                // Delete then re-copy (overwrite)
                DataJobPartFile deletePart = new DataJobPartFile();
                deletePart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                deletePart.general_startpath = ctx.startFolder2;
                deletePart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) rightFile.clone();
                ctx.deleteFileRight(deletePart);

                DataJobPartFile copyPart = new DataJobPartFile();
                copyPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                copyPart.general_startpath = ctx.startFolder1;
                copyPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) leftFile.clone();
                // The explicit destination carries the template-derived path. The copy's start
                // path is startFolder1, so the source side's relative layout does not decide where
                // the file lands.
                DataRemoteaccountsFiles copyDest = new DataRemoteaccountsFiles();
                copyDest.setIsDir(false);
                copyDest.setIsFile(true);
                copyDest.setPath(destAbsFile);
                copyDest.updateFromPath();
                copyPart._DataRemoteaccountsFiles_custom_dest = copyDest;
                ctx.copyFileLeft(copyPart);
            } else {
                // File doesn't exist on right - copy it
                if (!ctx.conditions.matchesInclExcl(leftFile)) {
                    ctx.skipFile(leftFile, "incl_excl");
                    continue;
                }

                // Check resync_source_modified_only
                if (ctx.syncProfile._resync_source_modified_only) {
                    SyncFilesDao.FileRecord dbRecord = ctx.tempFiles.findRecord(ctx.syncProfile.general_uniqueid, filePathNoRoot);
                    DataRemoteaccountsFiles checkLeft = ctx.ready ? leftFile : null;
                    DataRemoteaccountsFiles checkRight = ctx.ready ? null : leftFile;
                    if (!ctx.conditions.needsOneWayCopy(dbRecord, checkLeft, checkRight, ctx.ready)) {
                        ctx.skipFile(leftFile, "check_compare");
                        continue;
                    }
                }

                DataJobPartFile copyPart = new DataJobPartFile();
                copyPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                copyPart.general_startpath = ctx.startFolder1;
                copyPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) leftFile.clone();
                DataRemoteaccountsFiles copyDest = new DataRemoteaccountsFiles();
                copyDest.setIsDir(false);
                copyDest.setIsFile(true);
                copyDest.setPath(destAbsFile);
                copyDest.updateFromPath();
                copyPart._DataRemoteaccountsFiles_custom_dest = copyDest;
                ctx.copyFileLeft(copyPart);
            }

            ctx.throwIfCancelled();
        }

        ctx.throwIfCancelled();

        // ---- Process FOLDERS in this folder ----
        ArrayList<SyncWorker.FileListing> subfolders = new ArrayList<>();

        // Only folders remain in leftFileList at this point; the isFile check just guards that
        // assumption.
        Iterator<DataRemoteaccountsFiles> leftIt2 = leftFileList.iterator();
        while (leftIt2.hasNext()) {
            DataRemoteaccountsFiles leftFolder = leftIt2.next();
            if (leftFolder.isFile())
                continue; // already processed above

            String folderPathNoRoot = leftFolder.getPathWithoutStartPath(ctx.startFolder1);

            // Clean up
            leftIt2.remove();
            leftFiles.remove(leftFolder.getPath());
            dbFiles.remove(folderPathNoRoot);

            // Check sync_folder options
            if (!ctx.syncProfile._sync_folder || !ctx.syncProfile._sync_folder_sub
                    || (!ctx.syncProfile._sync_folder_hidden && leftFolder.isHidden())) {
                ctx.log.broadcastUpdate("Skipped folder: " + leftFolder.getPath());
                ctx.skipFile(leftFolder, "check_folder");
                continue;
            }

            // Check include/exclude
            if (!ctx.conditions.matchesInclExcl(leftFolder)) {
                ctx.log.broadcastUpdate("Not allowed folder: " + leftFolder.getPath());
                ctx.skipFile(leftFolder, "incl_excl");
                continue;
            }

            // Load the left subfolder's contents
            String savedRoot = ">" + leftFolder.getPath() + "<";

            try {
                ctx.progressListener.showStatus("",
                        ctx.service.getString(R.string.loading_folder_x)
                                .replace("%name%", "'" + leftFolder.getName() + "'") + "...", true);
            } catch (Exception | Error e) {
            }

            // Listing a subfolder moves fileAccess1 away from the current folder. The database
            // pass below has to navigate back before it lists this folder again.
            ctx.fileAccess1.changeDirectory(leftFolder);
            HashMap<String, DataRemoteaccountsFiles> subLeftFiles = ctx.fileAccess1.listFiles();

            // Check sync_folder_empty
            if (!ctx.syncProfile._sync_folder_empty && subLeftFiles != null && subLeftFiles.size() == 0) {
                ctx.log.broadcastUpdate("Skipped folder: " + leftFolder.getPath());
                ctx.skipFile(leftFolder, "check_empty");
                continue;
            }

            ctx.log.broadcastUpdate("folder: " + folderPathNoRoot);
            // Subfolders are collected with their listings rather than synced immediately. This
            // folder's database records are written before any descent, and recursion follows the
            // order of leftFileList.
            subfolders.add(new SyncWorker.FileListing(folderPathNoRoot, subLeftFiles, null));

            ctx.throwIfCancelled();
        }

        // ---- Add this folder's file records to database ----
        try {
            ctx.progressListener.showStatus("",
                    ctx.service.getString(R.string.reload_folder_add_to_db) + "...", true);
        } catch (Exception | Error e) {
        }

        ctx.throwIfCancelled();

        // Re-list left folder and save to DB
        String leftFilesFolder = FileUtils.appendPath(ctx.startFolder1, rootPath);
        // Changes directory only when the worker is not already in this folder, which happens
        // whenever a subfolder was listed above.
        if (!leftFilesFolder.equals(ctx.fileAccess1.getCurrentFile().getPath())) {
            DataRemoteaccountsFiles fp = new DataRemoteaccountsFiles();
            fp.setPath(FileUtils.appendPath(ctx.startFolder1, rootPath));
            fp.setIsDir(true);
            fp.setIsFile(false);
            fp.updateFromPath();
            ctx.fileAccess1.changeDirectory(fp);
        }

        // Re-list destination folder and save to DB
        String tmpMpathRight = "";
        HashMap<String, DataRemoteaccountsFiles> tmpMfilesRight = null;

        // A fresh source listing is used, not the consumed leftFiles map, so every source file is
        // recorded, including skipped ones.
        HashMap<String, DataRemoteaccountsFiles> finalLeftFiles = ctx.fileAccess1.listFiles();

        for (Map.Entry<String, DataRemoteaccountsFiles> finalLeftFile : finalLeftFiles.entrySet()) {
            String key2 = finalLeftFile.getKey();
            DataRemoteaccountsFiles value2 = finalLeftFile.getValue();

            // Only files get records; folders have no database entry here.
            if (value2.isDirectory())
                continue;

            String value2PathNoRoot = value2.getPathWithoutStartPath(ctx.startFolder1);
            // Recomputes the destination path exactly as in the file loop, so the record pairs
            // each source file with the file the copy targeted.
            String value2RelFolder = FileUtils.appendPath(
                    TransferUtils.replaceFileVariables(ctx.service, ctx.syncProfile._advanced_synctype_filebasedfolderstructure, value2), "");
            String value2RelFilepath = FileUtils.joinPath(value2RelFolder, value2.getName());
            String value2Mpath = FileUtils.appendPath(ctx.startFolder2, value2RelFolder);
            String value2Mfilepath = FileUtils.joinPath(ctx.startFolder2, value2RelFilepath);

            // Uses the same one-folder cache as the file loop, but in its own variables. It lists
            // the destination without issuing a create-directory.
            if (!tmpMpathRight.equals(value2Mpath) || tmpMfilesRight == null) {
                DataRemoteaccountsFiles mfolder2 = new DataRemoteaccountsFiles();
                mfolder2.setIsDir(true);
                mfolder2.setIsFile(false);
                mfolder2.setPath(value2Mpath);
                mfolder2.updateFromPath();
                ctx.fileAccess2.changeDirectory(mfolder2);
                tmpMfilesRight = ctx.fileAccess2.listFiles();
                tmpMpathRight = value2Mpath;
            }

            // May be null when no destination file exists, for example after a skip. The record is
            // then built with an empty destination side.
            DataRemoteaccountsFiles value2Right = tmpMfilesRight.get(value2Mfilepath);
            // Reordered by ready like the copy comparison, so the record always stores the
            // connection1 file first and the connection2 file second.
            DataRemoteaccountsFiles value2m1 = ctx.ready ? value2 : value2Right;
            DataRemoteaccountsFiles value2m2 = ctx.ready ? value2Right : value2;

            SyncFilesDao.FileRecord dbRecord = ctx.tempFiles.findRecord(ctx.syncProfile.general_uniqueid, value2PathNoRoot);
            // Missing records are inserted and existing ones updated. Both paths store startTime,
            // which keeps the record from the cleanup at the end of syncRoot.
            if (dbRecord == null) {
                ctx.tempFiles.insertFromFiles(ctx.syncProfile.general_uniqueid, value2PathNoRoot, ctx.startTime, value2m1, value2m2);
            } else {
                ctx.tempFiles.fillAndUpdate(ctx.syncProfile.general_uniqueid, value2PathNoRoot, ctx.startTime, dbRecord, value2m1, value2m2);
            }

            ctx.throwIfCancelled();
        }

        ctx.throwIfCancelled();

        // Recurse into subfolders
        for (SyncWorker.FileListing subfolder : subfolders) {
            // Depth-first recursion: each subfolder is fully processed, including its own
            // subfolders, before the next sibling. The rootPath passed down is relative to
            // startFolder1, matching how this method rebuilds absolute paths.
            syncFolder(subfolder.rootPath, subfolder.leftFiles);
        }
    }

}
