/*
 * Runs a two-way sync over two RemoteClient trees held by a SyncWorker. synchronizeBothWays lists
 * both start folders, hands their children to syncFolder, then deletes records this run did not
 * touch. syncFolder handles a level in four passes over the two children maps and removes each
 * entry from its map as it is handled, so a later pass sees only what earlier passes left. For
 * each entry, the stored record for its relative path and job.conditions.twoWayAction pick a code:
 * 1 and 2 copy in one direction, and 3 and 4 delete on one side. The job queues the work;
 * deleteFile* and copyFile* take the side of the file they are given, Left for side 1 and Right
 * for side 2.
 */
package com.seldetra.synchronizeultimate.sync;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Walks the source and target trees one folder level at a time. It pairs entries by their path
 * relative to each start folder, queues copy and delete jobs through the SyncWorker, and records
 * what it saw in the item store.
 */
public class SortOptions {

    /**
     * All shared state lives on the worker: the two clients, start folders, profile, record store,
     * logger and cancel check. SortOptions keeps none of its own, so every recursion level reads
     * and writes the same fields.
     */
    SyncWorker job;

    public SortOptions(SyncWorker job) {
        this.job = job;
    }

    /**
     * Entry point for one run. Both caches are loaded with their start folder first, so the root
     * children maps exist before syncFolder starts at "/".
     */
    public void synchronizeBothWays() throws Exception {
        // Side 1 is the source and side 2 the target throughout, and both clients are set before
        // anything is listed.
        job.fileAccess1 = job.connection1;
        job.fileAccess2 = job.connection2;
        job.startFolder1 = job.syncProfile._connection1_startfolder;
        job.startFolder2 = job.syncProfile._connection2_startfolder;
        // Passed unchanged to every compare call in this run.
        job.ready = true;

        // Each throwIfCancelled call in this class is a point where a cancel can end the walk. An
        // exception from it, or from any listing, unwinds every recursion level at once.
        job.throwIfCancelled();

        // Progress and log calls are wrapped so that any Exception or Error they raise is
        // swallowed and never stops the sync.
        try {
            job.progressListener.updateNotification("", job.service.getString(R.string.loading_root_folder) + "...", true);
            job.log.broadcastUpdate("Processing root folder.");
        } catch (Exception | Error ex) {
        }

        // changeDirectory takes an entry, not a path, so one is built for the start folder and
        // marked as a folder.
        DataRemoteaccountsFiles temp_i_files = new DataRemoteaccountsFiles();
        temp_i_files.setPath(job.startFolder1);
        temp_i_files.setIsDir(true);
        temp_i_files.setIsFile(false);
        temp_i_files.updateFromPath();
        job.fileAccess1.changeDirectory(temp_i_files);

        // The maps are keyed by full path, which the getPath-based removals in syncFolder rely on.
        HashMap<String, DataRemoteaccountsFiles> local_source_map = job.fileAccess1.listFiles();

        DataRemoteaccountsFiles temp_i_target = new DataRemoteaccountsFiles();
        temp_i_target.setPath(job.startFolder2);
        temp_i_target.setIsDir(true);
        temp_i_target.setIsFile(false);
        temp_i_target.updateFromPath();
        // Each client stays in its start folder until the first subfolder on that side is listed.
        job.fileAccess2.changeDirectory(temp_i_target);

        HashMap<String, DataRemoteaccountsFiles> local_target_map = job.fileAccess2.listFiles();

        job.log.broadcastUpdate("folder: /");

        // The root's relative path is "/". The reload step near the end of syncFolder compares
        // appendPath(startFolder, relativepath) with the client's current folder.
        syncFolder("/", local_source_map, local_target_map);

        job.throwIfCancelled();

        // The cleanup runs only when the whole walk returned; a cancel or exception anywhere
        // leaves all old records in place.
        try {
            job.progressListener.updateNotification("", job.service.getString(R.string.clean_database) + "...", true);
            job.log.broadcastUpdate("Clean database.");
        } catch (Exception | Error ex) {
        }
        // Every entry recorded in this run is stamped with job.startTime by insert or update, so
        // the cutoff sits just below this run's stamp.
        job.tempFiles.deleteAccessedBefore(job.syncProfile.general_uniqueid, job.startTime - 100L);
    }

    /**
     * Handles one folder level in this order: files from both sides, then subfolders from both
     * sides, then recording the level in the item store, and only then recursion into the
     * collected folder pairs. A null map means that side has no such folder; its loops are skipped
     * and the other side's entries are compared against null.
     */
    public void syncFolder(String relativepath, HashMap<String, DataRemoteaccountsFiles> local_source_map, HashMap<String, DataRemoteaccountsFiles> local_target_map) throws Exception {

        try {
            // The notification and the log show only the last segment of the relative path.
            job.progressListener.updateNotification("", job.service.getString(R.string.checking_folder_x).replace("%name%", "'" + StorageUtils.getLastPathSegment(relativepath) + "'") + "...", true);
            job.log.broadcastUpdate("Processing folder '" + StorageUtils.getLastPathSegment(relativepath) + "'.");
        } catch (Exception | Error ex) {
        }

        job.sortFiles(local_source_map);
        job.sortFiles(local_target_map);
        job.throwIfCancelled();

        // Sorted lists hold files before folders, so the file loops stop at the first folder
        ArrayList<DataRemoteaccountsFiles> neworder_source = job.sortFiles(local_source_map);
        if (local_source_map != null) {
            Iterator<DataRemoteaccountsFiles> tempiterator = neworder_source.iterator();
            while (tempiterator.hasNext()) {
                DataRemoteaccountsFiles tempitem = tempiterator.next();
                if (!tempitem.isFile()) break;

                // Each entry leaves both the list and the map before any skip check. The folder
                // loops and the target pass therefore never see it again.
                tempiterator.remove();
                local_source_map.remove(tempitem.getPath());

                if (!job.syncProfile._sync_file) {
                    job.skipFile(tempitem, "check_file");
                    continue;
                } else if (!job.syncProfile._sync_file_hidden && tempitem.isHidden()) {
                    job.skipFile(tempitem, "check_file");
                    continue;
                }

                try {
                    job.progressListener.updateNotification("", job.service.getString(R.string.checking_file_x).replace("%name%", "'" + tempitem.getName() + "'") + "...", true);
                } catch (Exception | Error ex) {
                }

                String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder1);
                // Files are keyed with joinPath and folders with appendPath. The lookup key must
                // use the same form as the map keys, or the counterpart is not found.
                String tempitem_target = StorageUtils.joinPath(job.startFolder2, tempitem_root);

                // The target entry at the same file path is removed whatever its size. With empty
                // files disabled, neither side's copy is copied or deleted in this run.
                if (!job.syncProfile._sync_file_empty && tempitem.length() == 0) {
                    job.log.broadcastUpdate("Skipped file: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_empty");
                    if (local_target_map != null)
                        local_target_map.remove(tempitem_target);
                    continue;
                }

                // The relative path is the shared key, so the source and target copies of an entry
                // read and write the same record.
                SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);

                // A target entry with the same relative path only counts as a match when it is
                // also a file. A folder in that place is left for the folder pass.
                if (local_target_map != null && local_target_map.containsKey(tempitem_target) && local_target_map.get(tempitem_target).isFile()) {
                    DataRemoteaccountsFiles tempfile1 = local_target_map.get(tempitem_target);
                    // Removing the matched target file keeps the target pass from handling the
                    // same pair a second time.
                    local_target_map.remove(tempitem_target);

                    // Arguments are always in the order source, then target. Result 1 replaces the
                    // target file with the source one, and result 2 replaces the source file with
                    // the target one. In both cases the delete is queued before the copy. compare
                    // may run twice for one entry, so it must give the same result for the same
                    // input.
                    if (job.conditions.twoWayAction(dbitem, tempitem, tempfile1, job.ready) == 1 && job.conditions.matchesInclExcl(tempitem)) {
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        // Each job part carries the start path of the side its file belongs to.
                        tempjobpart.general_startpath = job.startFolder2;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempfile1.clone();
                        job.deleteFileRight(tempjobpart);

                        DataJobPartFile tempjobpart1 = new DataJobPartFile();
                        tempjobpart1.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart1.general_startpath = job.startFolder1;
                        tempjobpart1._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                        job.copyFileLeft(tempjobpart1);
                    } else if (job.conditions.twoWayAction(dbitem, tempitem, tempfile1, job.ready) == 2 && job.conditions.matchesInclExcl(tempfile1)) {
                        // This branch is reached when the result was not 1 or the source failed
                        // the include rules. For result 2, only the target entry has to pass them.
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart.general_startpath = job.startFolder1;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                        job.deleteFileLeft(tempjobpart);

                        DataJobPartFile tempjobpart1 = new DataJobPartFile();
                        tempjobpart1.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart1.general_startpath = job.startFolder2;
                        tempjobpart1._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempfile1.clone();
                        job.copyFileRight(tempjobpart1);
                    } else {
                        // The skip reason is chosen from the target entry alone: incl_excl when it
                        // fails the rules, otherwise check_compare.
                        if (!job.conditions.matchesInclExcl(tempfile1))
                            job.skipFile(tempitem, "incl_excl");
                        else
                            job.skipFile(tempitem, "check_compare");
                    }
                } else if (job.conditions.twoWayAction(dbitem, tempitem, null, job.ready) == 3 && job.syncProfile._sync_deletions && job.conditions.matchesInclExcl(tempitem)) {
                    // With no target file, result 3 queues the source's deletion and result 1 a
                    // copy. If result 3 comes with deletions turned off, this branch fails,
                    // compare returns 3 again below, and the file is skipped as check_compare.
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder1;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.deleteFileLeft(tempjobpart);

                    // dbitem is dereferenced here, so compare must return 3 only when a record for
                    // this path exists. The record is dropped together with the queued source
                    // deletion.
                    job.tempFiles.deleteByPath(dbitem.syncProfileId, dbitem.path);
                } else if (job.conditions.twoWayAction(dbitem, tempitem, null, job.ready) == 1 && job.conditions.matchesInclExcl(tempitem)) {
                    // Only a copy is queued here, since there is no target file to delete first.
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder1;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.copyFileLeft(tempjobpart);
                } else {
                    if (!job.conditions.matchesInclExcl(tempitem))
                        job.skipFile(tempitem, "incl_excl");
                    else
                        job.skipFile(tempitem, "check_compare");
                }
                // Cancel is checked after each file, once its jobs are queued.
                job.throwIfCancelled();
            }
        }
        job.throwIfCancelled();
        // Target files matched by a source file, and those beside a skipped empty source file,
        // were removed above. What remains is handled from the target side.
        ArrayList<DataRemoteaccountsFiles> neworder_target = job.sortFiles(local_target_map);
        if (local_target_map != null) {
            Iterator<DataRemoteaccountsFiles> tempiterator = neworder_target.iterator();
            while (tempiterator.hasNext()) {
                DataRemoteaccountsFiles tempitem = tempiterator.next();
                if (!tempitem.isFile()) break;

                tempiterator.remove();
                // As in the source pass, the entry leaves both list and map before any skip check.
                local_target_map.remove(tempitem.getPath());

                if (!job.syncProfile._sync_file) {
                    job.skipFile(tempitem, "check_file");
                    continue;
                } else if (!job.syncProfile._sync_file_hidden && tempitem.isHidden()) {
                    job.skipFile(tempitem, "check_file");
                    continue;
                }

                try {
                    job.progressListener.updateNotification("", job.service.getString(R.string.checking_file_x).replace("%name%", "'" + tempitem.getName() + "'") + "...", true);
                } catch (Exception | Error ex) {
                }

                // Here the relative path is taken against startFolder2, and joinPath with
                // startFolder1 gives the key for the source map.
                String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder2);
                String tempitem_source = StorageUtils.joinPath(job.startFolder1, tempitem_root);

                // An empty target file that is skipped leaves the source map as it is.
                if (!job.syncProfile._sync_file_empty && tempitem.length() == 0) {
                    job.log.broadcastUpdate("Skipped file: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_empty");
                    continue;
                }

                SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);

                // Mirror of the source file pass with the sides swapped. compare still takes the
                // source entry first.
                if (local_source_map != null && local_source_map.containsKey(tempitem_source) && local_source_map.get(tempitem_source).isFile()) {
                    DataRemoteaccountsFiles tempfile1 = local_source_map.get(tempitem_source);
                    local_source_map.remove(tempitem_source);

                    if (job.conditions.twoWayAction(dbitem, tempfile1, tempitem, job.ready) == 1 && job.conditions.matchesInclExcl(tempfile1)) {
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart.general_startpath = job.startFolder2;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                        job.deleteFileRight(tempjobpart);

                        DataJobPartFile tempjobpart1 = new DataJobPartFile();
                        tempjobpart1.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart1.general_startpath = job.startFolder1;
                        tempjobpart1._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempfile1.clone();
                        job.copyFileLeft(tempjobpart1);
                    } else if (job.conditions.twoWayAction(dbitem, tempfile1, tempitem, job.ready) == 2 && job.conditions.matchesInclExcl(tempitem)) {
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart.general_startpath = job.startFolder1;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempfile1.clone();
                        job.deleteFileLeft(tempjobpart);

                        DataJobPartFile tempjobpart1 = new DataJobPartFile();
                        tempjobpart1.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart1.general_startpath = job.startFolder2;
                        tempjobpart1._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                        job.copyFileRight(tempjobpart1);
                    } else {
                        // Skips in this branch are recorded against the source entry.
                        if (!job.conditions.matchesInclExcl(tempitem))
                            job.skipFile(tempfile1, "incl_excl");
                        else
                            job.skipFile(tempfile1, "check_compare");
                    }
                } else if (job.conditions.twoWayAction(dbitem, null, tempitem, job.ready) == 4 && job.syncProfile._sync_deletions && job.conditions.matchesInclExcl(tempitem)) {
                    // With no source file, result 4 queues the target's deletion and result 2 a
                    // copy. Result 4 with deletions turned off ends in the check_compare skip, as
                    // on the source side.
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder2;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.deleteFileRight(tempjobpart);

                    // Same precondition as on the source side: compare must return 4 only when
                    // dbitem is non-null.
                    job.tempFiles.deleteByPath(dbitem.syncProfileId, dbitem.path);
                } else if (job.conditions.twoWayAction(dbitem, null, tempitem, job.ready) == 2 && job.conditions.matchesInclExcl(tempitem)) {
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder2;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.copyFileRight(tempjobpart);
                } else {
                    if (!job.conditions.matchesInclExcl(tempitem))
                        job.skipFile(tempitem, "incl_excl");
                    else
                        job.skipFile(tempitem, "check_compare");
                }
                job.throwIfCancelled();
            }
        }

        job.throwIfCancelled();

        // Pairs collected here are processed only after this level is recorded. Each holds the
        // relative path and both children maps, either of which may be null.
        ArrayList<SyncWorker.FileListing> folderPairs = new ArrayList<>();

        ArrayList<DataRemoteaccountsFiles> temp_files_source = job.sortFiles(local_source_map);
        if (local_source_map != null) {
            Iterator<DataRemoteaccountsFiles> tempiterator = temp_files_source.iterator();
            while (tempiterator.hasNext()) {
                DataRemoteaccountsFiles tempitem = tempiterator.next();
                // Files should all be gone by now, but this loop skips them with continue rather
                // than stopping at the first one.
                if (tempitem.isFile()) continue;

                tempiterator.remove();
                local_source_map.remove(tempitem.getPath());

                // Turning off subfolder sync skips every subfolder, so recursion never goes below
                // the start folder.
                if (!job.syncProfile._sync_folder || !job.syncProfile._sync_folder_sub) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_folder");
                    continue;
                } else if (!job.syncProfile._sync_folder_hidden && tempitem.isHidden()) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_folder");
                    continue;
                } else if (!job.conditions.matchesInclExcl(tempitem)) {
                    job.log.broadcastUpdate("Not allowed folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "incl_excl");
                    continue;
                }

                try {
                    job.progressListener.updateNotification("", job.service.getString(R.string.loading_folder_x).replace("%name%", "'" + tempitem.getName() + "'") + "...", true);
                } catch (Exception | Error ex) {
                }

                String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder1);
                String tempitem_target = StorageUtils.appendPath(job.startFolder2, tempitem_root);

                HashMap<String, DataRemoteaccountsFiles> tempfiles_source = null;
                // The folder's children are loaded before the empty check, because emptiness is
                // judged from them. A null children map is not treated as empty.
                job.fileAccess1.changeDirectory(tempitem);
                tempfiles_source = job.fileAccess1.listFiles();

                if (!job.syncProfile._sync_folder_empty && (tempfiles_source != null && tempfiles_source.size() == 0)) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_empty");
                    // Removing the target counterpart keeps the target folder pass from treating
                    // it as target-only and copying or deleting it.
                    if (local_target_map != null)
                        local_target_map.remove(tempitem_target);
                    continue;
                }

                // The record is looked up only after the empty check, so a skipped empty folder
                // never reaches compare.
                SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);

                job.log.broadcastUpdate("folder: " + tempitem_root);

                // Matched folders queue no job for themselves. They are only paired for the
                // recursive call, where their contents are compared.
                if (local_target_map != null && local_target_map.containsKey(tempitem_target) && local_target_map.get(tempitem_target).isDirectory()) {
                    DataRemoteaccountsFiles tempfile1 = local_target_map.get(tempitem_target);
                    local_target_map.remove(tempitem_target);

                    // Both sides must pass the include rules, otherwise the whole subtree is
                    // skipped.
                    if (!job.conditions.matchesInclExcl(tempitem) || !job.conditions.matchesInclExcl(tempfile1)) {
                        job.skipFile(tempitem, "incl_excl");
                    } else {
                        // Target children are listed only for pairs that pass the include rules.
                        // fileAccess2 is left inside that folder until the reload step.
                        HashMap<String, DataRemoteaccountsFiles> tempfiles_target = null;
                        job.fileAccess2.changeDirectory(tempfile1);
                        tempfiles_target = job.fileAccess2.listFiles();

                        // The pair carries both children maps, so the recursive call compares the
                        // two folders' contents entry by entry.
                        folderPairs.add(new SyncWorker.FileListing(tempitem_root, tempfiles_source, tempfiles_target));
                    }
                } else if (job.conditions.twoWayAction(dbitem, tempitem, null, job.ready) == 3 && job.conditions.matchesInclExcl(tempitem) && job.syncProfile._sync_deletions) {
                    // Lists every entry under the folder through the source cache, so that each
                    // one can be deleted before the folder itself.
                    ArrayList<DataRemoteaccountsFiles> temp_deletesubdirs = TransferUtils.listFiles(null, null,
                            this, null, null, null,
                            job.progressListener, job.log, job.conditions, job.fileAccess1, tempitem,
                            job.syncProfile._error_listfiles_retry, job.syncProfile._error_listfiles_stopalliffailed);
                    // Delete the deepest entries first
                    Collections.reverse(temp_deletesubdirs);
                    // Result 3 deletes a source folder whose target is gone, but only when it
                    // passes the include rules and deletions are on. Reversing gives deepest-first
                    // order only if the listing puts each folder before its contents.
                    for (DataRemoteaccountsFiles file : temp_deletesubdirs) {
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart.general_startpath = job.startFolder1;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        job.deleteFileLeft(tempjobpart);
                    }

                    // The folder itself is queued after all of its contents, so it is empty by the
                    // time its delete runs.
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder1;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.deleteFileLeft(tempjobpart);

                    // Only the folder's own record is dropped here. Its contents are not recursed
                    // into, so their records keep older stamps and fall to the cleanup in
                    // synchronizeBothWays.
                    job.tempFiles.deleteByPath(dbitem.syncProfileId, dbitem.path);
                } else if (job.conditions.twoWayAction(dbitem, tempitem, null, job.ready) == 1 && job.conditions.matchesInclExcl(tempitem)) {
                    // Result 1 queues a copy of the folder and still pairs it with a null target
                    // map, so the recursive call decides on each child against nothing.
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder1;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.copyFileLeft(tempjobpart);

                    folderPairs.add(new SyncWorker.FileListing(tempitem_root, tempfiles_source, null));
                } else {
                    if (!job.conditions.matchesInclExcl(tempitem))
                        job.skipFile(tempitem, "incl_excl");
                    else
                        job.skipFile(tempitem, "check_compare");
                }
                job.throwIfCancelled();
            }
        }
        job.throwIfCancelled();

        // Only target folders without a matching source folder reach this pass, because matched
        // ones were removed above.
        ArrayList<DataRemoteaccountsFiles> temp_files_target = job.sortFiles(local_target_map);
        if (local_target_map != null) {
            Iterator<DataRemoteaccountsFiles> tempiterator = temp_files_target.iterator();
            while (tempiterator.hasNext()) {
                DataRemoteaccountsFiles tempitem = tempiterator.next();
                if (tempitem.isFile()) continue;

                tempiterator.remove();
                local_target_map.remove(tempitem.getPath());

                if (!job.syncProfile._sync_folder || !job.syncProfile._sync_folder_sub) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_folder");
                    continue;
                } else if (!job.syncProfile._sync_folder_hidden && tempitem.isHidden()) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_folder");
                    continue;
                } else if (!job.conditions.matchesInclExcl(tempitem)) {
                    job.log.broadcastUpdate("Not allowed folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "incl_excl");
                    continue;
                }

                try {
                    job.progressListener.updateNotification("", job.service.getString(R.string.loading_folder_x).replace("%name%", "'" + tempitem.getName() + "'") + "...", true);
                } catch (Exception | Error ex) {
                }

                String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder2);
                // Folder keys for the source side are built with appendPath, matching how folder
                // entries are looked up in the source pass.
                String tempitem_source = StorageUtils.appendPath(job.startFolder1, tempitem_root);

                HashMap<String, DataRemoteaccountsFiles> tempfiles_target = null;
                job.fileAccess2.changeDirectory(tempitem);
                tempfiles_target = job.fileAccess2.listFiles();

                // Skipping an empty target folder does not touch the source map, because any
                // source folder at that path was already handled above.
                if (!job.syncProfile._sync_folder_empty && (tempfiles_target != null && tempfiles_target.size() == 0)) {
                    job.log.broadcastUpdate("Skipped folder: " + tempitem.getPath());
                    job.skipFile(tempitem, "check_empty");
                    continue;
                }

                SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);

                job.log.broadcastUpdate("folder: " + tempitem_root);

                // Mirror of the source folder pass with the sides swapped. Deletions go through
                // the target cache and queueDeleteTarget.
                if (local_source_map != null && local_source_map.containsKey(tempitem_source) && local_source_map.get(tempitem_source).isDirectory()) {
                    DataRemoteaccountsFiles tempfile1 = local_source_map.get(tempitem_source);
                    local_source_map.remove(tempitem_source);

                    if (!job.conditions.matchesInclExcl(tempfile1) || !job.conditions.matchesInclExcl(tempitem)) {
                        job.skipFile(tempfile1, "incl_excl");
                    } else {
                        // The source side is listed after the match, so fileAccess1 ends inside
                        // the paired folder until the reload step moves it back.
                        HashMap<String, DataRemoteaccountsFiles> tempfiles_source = null;
                        job.fileAccess1.changeDirectory(tempfile1);
                        tempfiles_source = job.fileAccess1.listFiles();

                        folderPairs.add(new SyncWorker.FileListing(tempitem_root, tempfiles_source, tempfiles_target));
                    }
                } else if (job.conditions.twoWayAction(dbitem, null, tempitem, job.ready) == 4 && job.conditions.matchesInclExcl(tempitem) && job.syncProfile._sync_deletions) {
                    // Result 4 deletes a target-only folder, its contents deepest-first and then
                    // the folder itself, under the same conditions as result 3 on the source side.
                    ArrayList<DataRemoteaccountsFiles> tempfiles_deletesubdir = TransferUtils.listFiles(null, null,
                            this, null, null, null,
                            job.progressListener, job.log, job.conditions, job.fileAccess2, tempitem,
                            job.syncProfile._error_listfiles_retry, job.syncProfile._error_listfiles_stopalliffailed);

                    // Delete the deepest entries first
                    Collections.reverse(tempfiles_deletesubdir);
                    for (DataRemoteaccountsFiles file : tempfiles_deletesubdir) {
                        DataJobPartFile tempjobpart = new DataJobPartFile();
                        tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                        tempjobpart.general_startpath = job.startFolder2;
                        tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        job.deleteFileRight(tempjobpart);
                    }

                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder2;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.deleteFileRight(tempjobpart);

                    // As on the source side, only the folder's own record is removed here.
                    job.tempFiles.deleteByPath(dbitem.syncProfileId, dbitem.path);
                } else if (job.conditions.twoWayAction(dbitem, null, tempitem, job.ready) == 2 && job.conditions.matchesInclExcl(tempitem)) {
                    DataJobPartFile tempjobpart = new DataJobPartFile();
                    tempjobpart.general_uniqueid = DialogHelper.generateId(19);
                    tempjobpart.general_startpath = job.startFolder2;
                    tempjobpart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) tempitem.clone();
                    job.copyFileRight(tempjobpart);

                    // A null source map skips both source loops in the recursive call, so the
                    // folder's contents are compared against nothing on the source side.
                    folderPairs.add(new SyncWorker.FileListing(tempitem_root, null, tempfiles_target));
                } else {
                    if (!job.conditions.matchesInclExcl(tempitem))
                        job.skipFile(tempitem, "incl_excl");
                    else
                        job.skipFile(tempitem, "check_compare");
                }
                job.throwIfCancelled();
            }
        }

        try {
            job.progressListener.updateNotification("", job.service.getString(R.string.reload_folder_add_to_db) + "...", true);
        } catch (Exception | Error ex) {
        }
        job.throwIfCancelled();

        // Reload the current folder on both sides and store its state in the database
        if (!StorageUtils.appendPath(job.startFolder1, relativepath).equals(job.fileAccess1.getCurrentFile().getPath())) {
            DataRemoteaccountsFiles temp_load_source_folder = new DataRemoteaccountsFiles();
            temp_load_source_folder.setPath(StorageUtils.appendPath(job.startFolder1, relativepath));
            temp_load_source_folder.setIsDir(true);
            temp_load_source_folder.setIsFile(false);
            temp_load_source_folder.updateFromPath();
            job.fileAccess1.changeDirectory(temp_load_source_folder);
        }

        if (!StorageUtils.appendPath(job.startFolder2, relativepath).equals(job.fileAccess2.getCurrentFile().getPath())) {
            DataRemoteaccountsFiles temp_load_target_folder = new DataRemoteaccountsFiles();
            temp_load_target_folder.setPath(StorageUtils.appendPath(job.startFolder2, relativepath));
            temp_load_target_folder.setIsDir(true);
            temp_load_target_folder.setIsFile(false);
            temp_load_target_folder.updateFromPath();
            job.fileAccess2.changeDirectory(temp_load_target_folder);
        }

        // Both children maps are consumed as their entries are recorded, so each relative path is
        // written once per level.
        HashMap<String, DataRemoteaccountsFiles> sourceChild = job.fileAccess1.listFiles();
        // These fresh listings come from the clients, not from the maps the passes consumed, so
        // every entry at this level is recorded, skipped ones included.
        HashMap<String, DataRemoteaccountsFiles> targetChild = job.fileAccess2.listFiles();

        Iterator<DataRemoteaccountsFiles> tempiterator = sourceChild.values().iterator();
        while (tempiterator.hasNext()) {
            DataRemoteaccountsFiles tempitem = tempiterator.next();
            // Removal goes through the values-view iterator, which HashMap permits during
            // iteration.
            tempiterator.remove();

            String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder1);
            // The counterpart key is built the same way as in the passes above: joinPath for
            // files, appendPath for folders.
            DataRemoteaccountsFiles tempfile_target = targetChild.get(tempitem.isFile() ? StorageUtils.joinPath(job.startFolder2, tempitem_root) : StorageUtils.appendPath(job.startFolder2, tempitem_root));
            // Removing the counterpart keeps the target loop from recording this path a second
            // time.
            if (tempfile_target != null)
                targetChild.remove(tempfile_target.getPath());

            String statstring = "1>" + tempitem_root + "<";

            SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);
            // One record per profile and relative path covers both sides. insert creates it, and
            // update refreshes it with this run's syncTime.
            if (dbitem == null)
                job.tempFiles.insertFromFiles(job.syncProfile.general_uniqueid, tempitem_root, job.startTime, tempitem, tempfile_target);
            else
                job.tempFiles.fillAndUpdate(job.syncProfile.general_uniqueid, tempitem_root, job.startTime, dbitem, tempitem, tempfile_target);

            // Cancel is checked after each record, so a cancel can leave this level only partly
            // recorded.
            job.throwIfCancelled();
        }
        job.throwIfCancelled();

        // The first loop emptied sourceChild, so every path recorded here is stored with a null
        // source entry; paths present on both sides were already recorded above.
        tempiterator = targetChild.values().iterator();
        while (tempiterator.hasNext()) {
            DataRemoteaccountsFiles tempitem = tempiterator.next();
            tempiterator.remove();

            // The relative path comes from startFolder2, so a target-only entry is recorded under
            // the same key a source entry at that path would use.
            String tempitem_root = tempitem.getPathWithoutStartPath(job.startFolder2);
            DataRemoteaccountsFiles tempfile_source = sourceChild.get(tempitem.isFile() ? StorageUtils.joinPath(job.startFolder1, tempitem_root) : StorageUtils.appendPath(job.startFolder1, tempitem_root));
            if (tempfile_source != null)
                sourceChild.remove(tempfile_source.getPath());

            String statstring = "2>" + tempitem_root + "<";

            SyncFilesDao.FileRecord dbitem = job.tempFiles.findRecord(job.syncProfile.general_uniqueid, tempitem_root);
            if (dbitem == null)
                job.tempFiles.insertFromFiles(job.syncProfile.general_uniqueid, tempitem_root, job.startTime, tempfile_source, tempitem);
            else
                job.tempFiles.fillAndUpdate(job.syncProfile.general_uniqueid, tempitem_root, job.startTime, dbitem, tempfile_source, tempitem);

            job.throwIfCancelled();
        }
        job.throwIfCancelled();

        // Recursion comes last because nested calls load other folders into the same caches, and
        // the reload and recording above must work on this folder. Recursion depth follows the
        // depth of the folder tree.
        for (SyncWorker.FileListing pair : folderPairs) {
            // Each call receives the children maps already listed during the passes, so these
            // folders are not listed again before its own passes.
            syncFolder(pair.rootPath, pair.leftFiles, pair.rightFiles);
        }
    }
}
