/*
 * Runs a one-way pass that walks the source folder tree on fileAccess1 and copies each included
 * file into the single start folder on fileAccess2, naming each target by the file's name alone,
 * so the source tree is flattened into one folder. synchronize lists both roots, optionally
 * redirects the target into a timestamped subfolder, and calls processFolder, which handles one
 * source folder's files, queues its subfolders, records file pairs in the profile database and
 * then recurses. The fields remoteFiles and dbEntries are shared across that recursion, and each
 * handled entry is removed from them, so what remains afterwards drives the deletion pass.
 * syncLeftToRight and syncRightToLeft must set the source connection, start folders and ready
 * before synchronize runs.
 */
package com.seldetra.synchronizeultimate.sync;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All listing, copying, deleting, skipping and database work goes through the SyncWorker held
 * here; this class only decides which of those calls to make and in what order.
 */
public class FolderSyncer3 {

    SyncWorker context;
    /**
     * Listing of the target start folder, keyed by full path. processFolder removes each target
     * file it matches by name, so after the walk it holds target files with no same-named source
     * file plus every target folder, since only files are ever removed.
     */
    HashMap<String, DataRemoteaccountsFiles> remoteFiles = null;
    ArrayList<DataRemoteaccountsFiles> fileList = null;
    /**
     * All stored records of the profile, keyed by path relative to the source start folder. Every
     * source file and folder visited is removed, so the remainder are records whose source entry
     * was not seen in this run.
     */
    HashMap<String, SyncFilesDao.FileRecord> dbEntries = null;

    public FolderSyncer3(SyncWorker context) {
        this.context = context;
    }

    /**
     * Needs fileAccess1, fileAccess2, startFolder1, startFolder2 and ready already set. Stages run
     * as: list roots, walk the tree, sync deletions, delete from source, clean the database, with
     * cancellation checks between them.
     */
    public void synchronize() throws Exception {

        DataRemoteaccountsFiles pathFolder1;
        DataRemoteaccountsFiles pathFolder2;

        // Status and log failures are swallowed, Errors included, so a broken progress display
        // cannot abort the sync.
        try {
            context.progressListener.setStatus("", context.service.getString(R.string.loading_root_folder)+"...", true);
            context.log.broadcastUpdate("Loading root folder.");
        } catch (Exception | Error e){}

        // The source root listing is taken once here and handed to processFolder; it is not taken
        // again even if the target is redirected below.
        pathFolder1 = new DataRemoteaccountsFiles();
        pathFolder1.setPath(context.startFolder1);
        pathFolder1.setIsDir(true);
        pathFolder1.setIsFile(false);
        pathFolder1.updateFromPath();
        context.fileAccess1.changeDirectory(pathFolder1);

        HashMap<String, DataRemoteaccountsFiles> remoteFilesRoot = context.fileAccess1.listFiles();

        pathFolder2 = new DataRemoteaccountsFiles();
        pathFolder2.setPath(context.startFolder2);
        pathFolder2.setIsDir(true);
        pathFolder2.updateFromPath();
        pathFolder2.setIsFile(false);
        context.fileAccess2.changeDirectory(pathFolder2);

        // Kept in the field because processFolder checks and consumes target matches in it at
        // every depth of the walk.
        remoteFiles = context.fileAccess2.listFiles();

        context.log.broadcastUpdate("folder: /");

        fileList = context.sortFiles(remoteFiles);
        // Loaded once for the whole profile, not per folder, so the deletion pass can see every
        // record left over after the full walk.
        dbEntries = context.tempFiles.loadProfileFiles(context.syncProfile.general_uniqueid);

        //sync into a timestamped subfolder of the target
        if(context.syncProfile._timestampedfolder_enable) {

            String folderNew = TransferUtils.replaceTimeVariables(context.service, context.syncProfile._timestampedfolder_name);
            // The stored counter is bumped and saved before any transfer: with 4 in prefs the name
            // gets 5 and 5 is written back, even if the run later fails.
            int incrcounter = context.service.prefs.getInt("sett_incrementalcounter", 0) + 1;
            folderNew = TransferUtils.replaceIncrementalCounter(folderNew, incrcounter);
            context.service.prefs.putInt("sett_incrementalcounter", incrcounter);

            // From here on startFolder2 is the subfolder, so custom destinations, the cd check in
            // processFolder and deletion start paths all use it.
            context.startFolder2 = FileUtils.appendPath(context.startFolder2, folderNew);
            // The target listing is keyed by full path, so the subfolder is found only if it
            // already exists as an entry of the old start folder.
            if(remoteFiles.containsKey(context.startFolder2)) {
                pathFolder2 = remoteFiles.get(context.startFolder2);
                context.fileAccess2.changeDirectory(pathFolder2);
                remoteFiles = context.fileAccess2.listFiles();
                fileList = context.sortFiles(remoteFiles);
                processFolder("/", remoteFilesRoot);
            } else {
                //doesnt exist, so the target listing starts out empty
                remoteFiles = new HashMap<String, DataRemoteaccountsFiles>();
                fileList = context.sortFiles(remoteFiles);
                processFolder("/", remoteFilesRoot);
            }

        } else {
            processFolder("/", remoteFilesRoot);
        }

        context.throwIfCancelled();

        if(remoteFiles!=null) {
            if(context.syncProfile._sync_deletions) {
                try{
                    context.progressListener.setStatus("", context.service.getString(R.string.synchronize_deletions)+"...", true);
                } catch (Exception | Error err){}

                // With the database, orphans are the records left in dbEntries, looked up in the
                // remaining target listing.
                if(context.syncProfile._compare_usedatabase){
                    for (SyncFilesDao.FileRecord record : dbEntries.values()) {
                        DataRemoteaccountsFiles file;
                        // Records store the connection1 file first and the connection2 file second
                        // (see the pair ordering before insertFromFiles), so ready true, where
                        // connection2 is the target, reads path2.
                        if(context.ready)
                            file = remoteFiles.get(record.path2);
                        else
                            file = remoteFiles.get(record.path1);
                        // No target entry for the record means nothing is left to delete for it.
                        if(file==null)
                            continue;

                        if(!context.conditions.matchesInclExcl(file))
                            continue;

                        DataJobPartFile partfile = new DataJobPartFile();
                        partfile.general_uniqueid = AppUtils.randomAlphanumeric(19);
                        partfile.general_startpath = context.startFolder2;
                        partfile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        context.deleteFileRight(partfile);

                        //find all files in this dir, delete as well
                        ArrayList<DataRemoteaccountsFiles> listFiltered = TransferUtils.listFiles(null, null, null, null, this, null, context.progressListener, context.log, context.conditions, context.fileAccess2, file, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
                        // Reversed so deletions run in the opposite order to the listing.
                        Collections.reverse(listFiltered);
                        for (Iterator<DataRemoteaccountsFiles> iterator = listFiltered.iterator(); iterator.hasNext();) {
                            file = iterator.next();

                            partfile = new DataJobPartFile();
                            partfile.general_uniqueid = AppUtils.randomAlphanumeric(19);
                            partfile.general_startpath = context.startFolder2;
                            partfile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                            context.deleteFileRight(partfile);

                        }
                    }

                } else {
                    // Without the database every entry still in remoteFiles counts as an orphan.
                    // That is each target file with no same-named source file and each target
                    // folder, since only files are removed during the walk.
                    fileList = context.sortFiles(remoteFiles);

                    for (Iterator<DataRemoteaccountsFiles> iterator = fileList.iterator(); iterator.hasNext();) {
                        DataRemoteaccountsFiles file = iterator.next();

                        if(!context.conditions.matchesInclExcl(file))
                            continue;


                        DataJobPartFile partfile = new DataJobPartFile();
                        partfile.general_uniqueid = AppUtils.randomAlphanumeric(19);
                        partfile.general_startpath = context.startFolder2;
                        partfile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                        context.deleteFileRight(partfile);

                        ArrayList<DataRemoteaccountsFiles> listFiltered = TransferUtils.listFiles(null, null, null, null, this, null, context.progressListener, context.log, context.conditions, context.fileAccess2, file, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
                        Collections.reverse(listFiltered);
                        for (Iterator<DataRemoteaccountsFiles> iterator2 = listFiltered.iterator(); iterator2.hasNext();) {
                            file = iterator2.next();

                            partfile = new DataJobPartFile();
                            partfile.general_uniqueid = AppUtils.randomAlphanumeric(19);
                            partfile.general_startpath = context.startFolder2;
                            partfile._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                            context.deleteFileRight(partfile);

                        }
                    }
                }
            }

            context.throwIfCancelled();
        }

        //delete copied files and folders from source
        if(context.syncProfile._deletefilesfromsource){
            try{
                context.progressListener.setStatus("", context.service.getString(R.string.deleting_files_from_source)+"...", true);
                context.log.broadcastUpdate("Deleting files from source.");
            } catch (Exception | Error err){}

            ArrayList<DataJobPartFile> listFiles = new ArrayList<DataJobPartFile>();
            ArrayList<DataJobPartFile> listFolders = new ArrayList<DataJobPartFile>();
            // Only parts of copy jobs are gathered, and any file part whose status is -1 is left
            // out; files and folders are split so files can be removed first.
            for (DataJobPart jp : context.job._DataJobPart_array_1) {
                for (DataJobPartFile jf : jp._DataJobPartFile_array) {
                    if(jf.general_statistics_status==-1)
                        continue;
                    if(!jp.general_jobtype.equals("copy"))
                        continue;
                    if(jf._DataRemoteaccountsFiles_file.isFile())
                        listFiles.add(jf);
                    else
                        listFolders.add(jf);
                }
            }
            // Both lists are reversed, so parts recorded later are handled first.
            Collections.reverse(listFiles);
            Collections.reverse(listFolders);

            DataJobPart job = new DataJobPart();
            job.general_jobtype = "delete";
            job.general_jobtype_applyto = "1";
            job.general_uniqueid = AppUtils.randomAlphanumeric(18);
            job._DataJobPartFile_array.addAll(listFiles);
            // All files go in one batch delete job before any folder is checked, so a folder
            // emptied by that job can pass the emptiness test below.
            context.deleteFiles(job);

            for (DataJobPartFile jf : listFolders){
                DataRemoteaccountsFiles df = jf._DataRemoteaccountsFiles_file;

                //only delete the folder if the listing is empty
                ArrayList<DataRemoteaccountsFiles> listFolder = TransferUtils.listFiles(null, null, null, null, this, null, context.progressListener, context.log, null, context.fileAccess1, df, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
                if(listFolder.size()==0){

                    String msg  = "delete folder: "+df.getPath();

                    DataJobPartFile curPart = new DataJobPartFile();
                    curPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                    // Folders are removed on the source side, so the start path is startFolder1.
                    curPart.general_startpath = context.startFolder1;
                    curPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) df.clone();
                    context.deleteFileLeft(curPart);

                } else {

                    String msg = "skip folder: "+df.getPath();

                }

                context.throwIfCancelled();

            }
        }

        context.throwIfCancelled();

        //clean up old database entries
        try{
            context.progressListener.setStatus("", context.service.getString(R.string.clean_database)+"...", true);
            context.log.broadcastUpdate("Clean database.");
        } catch (Exception | Error err){}

        // Records written in this run were stamped with startTime, so a cutoff of startTime minus
        // 100 (start 10000 gives 9900) falls below them.
        context.tempFiles.deleteAccessedBefore(context.syncProfile.general_uniqueid, (context.startTime-100L));

    }

    /**
     * path is relative to startFolder1, "/" at the root, and remoteFilesNow is that folder's
     * source listing, which this method changes in place. Files are handled first, then subfolders
     * are queued, the database is updated for this folder, and only then does recursion happen.
     */
    public void processFolder(String path, HashMap<String, DataRemoteaccountsFiles> remoteFilesNow) throws Exception {

        DataRemoteaccountsFiles currentfile;

        try{
            context.progressListener.setStatus("", context.service.getString(R.string.checking_folder_x).replace("%name%", "'"+FileUtils.getLastSegment(path)+"'")+"...", true);
            context.log.broadcastUpdate("Processing folder '"+FileUtils.getLastSegment(path)+"'.");
        } catch (Exception | Error err){}

        context.throwIfCancelled();
        // A local list that shadows the field; entries are removed from it as they are handled.
        ArrayList<DataRemoteaccountsFiles> fileList = context.sortFiles(remoteFilesNow);

        context.throwIfCancelled();

        //get files from database
        try{
            context.progressListener.setStatus("", context.service.getString(R.string.get_db_items)+"...", true);
        } catch (Exception | Error err){}
        // Records of this folder only; entries are removed as files and folders are handled.
        final HashMap<String, SyncFilesDao.FileRecord> dbEntriesNow = context.tempFiles.loadFolderFiles(context.syncProfile.general_uniqueid, path);

        context.throwIfCancelled();



        //first, only loop the files from this folder, to include and sync
        for (Iterator<DataRemoteaccountsFiles> iterator = fileList.iterator(); iterator.hasNext();) {

            DataRemoteaccountsFiles file = iterator.next();

            // The break relies on sortFiles placing all files before folders; a file sorted after
            // a folder is handled in neither loop, as the second loop skips files.
            if(!file.isFile()) break;

            final String file1Path = file.getPathWithoutStartPath(context.startFolder1);

            // The target path uses only the file name: /a/b/x.txt and /c/x.txt both map to
            // startFolder2 joined with x.txt.
            String file2Path = FileUtils.joinPath(context.startFolder2, file.getName());
            DataRemoteaccountsFiles custom_dest = new DataRemoteaccountsFiles();
            custom_dest.setIsDir(false);
            custom_dest.setIsFile(true);
            custom_dest.setPath(file2Path);
            custom_dest.updateFromPath();

            // Removal happens before the skip checks, so skipped files are also kept out of the
            // second loop and out of the database orphan list.
            iterator.remove();

            //remove from remoteFilesNow, so we don't process it again in the second loop
            remoteFilesNow.remove(file.getPath());

            //remove from list to process
            dbEntriesNow.remove(file1Path);

            //remove from the whole list
            dbEntries.remove(file1Path);


            if(!context.syncProfile._sync_file || (!context.syncProfile._sync_file_hidden && file.isHidden())){
                context.skipFile(file, "check_file");
                continue;
            }

            //check if not empty
            if(!context.syncProfile._sync_file_empty && file.length()==0) {
                context.log.broadcastUpdate("Skipped file: "+file.getPath());
                context.skipFile(file, "check_empty");
                continue;
            }

            try{
                context.progressListener.setStatus("", context.service.getString(R.string.checking_file_x).replace("%name%", "'"+file.getName()+"'")+"...", true);
            } catch (Exception | Error err){}

            //file exists on the other side, check if it has changed (using our database)
            if(remoteFiles!=null && remoteFiles.containsKey(file2Path) && remoteFiles.get(file2Path).isFile()){

                DataRemoteaccountsFiles remotefile = remoteFiles.get(file2Path);
                // Removed before the compare, so a target file left unchanged is still not treated
                // as an orphan by the deletion pass.
                remoteFiles.remove(file2Path);

                SyncFilesDao.FileRecord dbRecord = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, file1Path);

                DataRemoteaccountsFiles src;
                DataRemoteaccountsFiles dest;
                //first, compare to see the newest, based on the side we're checking to
                if(context.ready){
                    src = file;
                    dest = remotefile;
                } else {
                    src = remotefile;
                    dest = file;
                }

                // Skipped when the compare says no copy is needed or the file is excluded by the
                // include/exclude rules.
                if(!context.conditions.needsOneWayCopy(dbRecord, src, dest, context.ready) || !context.conditions.matchesInclExcl(file)){
                    context.skipFile(file, "incl_excl");
                    continue;
                }

                //delete the file over the connection, so it will be overwritten
                DataJobPartFile curPart = new DataJobPartFile();
                curPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                curPart.general_startpath = context.startFolder2;
                curPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) remotefile.clone();
                context.deleteFileRight(curPart);

                //copy the file again, with the custom target dest
                curPart = new DataJobPartFile();
                curPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                // Start path is the file's own parent and custom_dest forces the flat target path
                // built above.
                curPart.general_startpath = file.getParent();
                curPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                curPart._DataRemoteaccountsFiles_custom_dest = custom_dest;
                context.copyFileLeft(curPart);

            } else {

                if(!context.conditions.matchesInclExcl(file)){
                    context.skipFile(file, "incl_excl");
                    continue;
                }

                //check if modified
                if(context.syncProfile._resync_source_modified_only) {

                    SyncFilesDao.FileRecord dbRecord = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, file1Path);

                    DataRemoteaccountsFiles src;
                    DataRemoteaccountsFiles dest;
                    //first, compare to see the newest, based on the side we're checking to
                    if(context.ready){
                        src = file;
                        dest = null;
                    } else {
                        src = null;
                        dest = file;
                    }

                    if(!context.conditions.needsOneWayCopy(dbRecord, src, dest, context.ready)){
                        context.skipFile(file, "check_compare");
                        continue;
                    }

                }

                DataJobPartFile curPart = new DataJobPartFile();
                curPart.general_uniqueid = AppUtils.randomAlphanumeric(19);
                curPart.general_startpath = file.getParent();
                curPart._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) file.clone();
                curPart._DataRemoteaccountsFiles_custom_dest = custom_dest;
                context.copyFileLeft(curPart);

            }



            context.throwIfCancelled();

        }



        context.throwIfCancelled();





        //second, loop the folders in this folder
        ArrayList<SyncWorker.FileListing> nextfolders = new ArrayList<SyncWorker.FileListing>();
        for (Iterator<DataRemoteaccountsFiles> iterator = fileList.iterator(); iterator.hasNext();) {
            currentfile = iterator.next();

            // After the first loop only folders remain, apart from any file sorted after a folder.
            if(currentfile.isFile()) continue;

            final String file1Path = currentfile.getPathWithoutStartPath(context.startFolder1);

            //remove from remoteFilesNow, so we don't process it again in the second loop
            iterator.remove();
            remoteFilesNow.remove(currentfile.getPath());

            //remove from list to process
            dbEntriesNow.remove(file1Path);

            //remove from the whole list
            dbEntries.remove(file1Path);


            // A folder is skipped if folders or subfolders are disabled, or if it is hidden and
            // hidden folders are disabled.
            if(!context.syncProfile._sync_folder || !context.syncProfile._sync_folder_sub || (!context.syncProfile._sync_folder_hidden && currentfile.isHidden())){
                context.log.broadcastUpdate("Skipped folder: "+currentfile.getPath());
                context.skipFile(currentfile, "check_folder");
                continue;
            }

            //check if inlcuded by incl/excl rules
            if(!context.conditions.matchesInclExcl(currentfile)){
                context.log.broadcastUpdate("Not allowed folder: "+currentfile.getPath());
                context.skipFile(currentfile, "incl_excl");
                continue;
            }

            String returnpath = ">"+currentfile.getPath()+"<";

            try{
                context.progressListener.setStatus("", context.service.getString(R.string.loading_folder_x).replace("%name%", "'"+currentfile.getName()+"'")+"...", true);
            } catch (Exception | Error err){}

            DataRemoteaccountsFiles curFolder = currentfile;

            // Changing into the subfolder to list it moves fileAccess1 away from the current
            // folder, which the check before the database pass undoes.
            context.fileAccess1.changeDirectory(curFolder);
            HashMap<String, DataRemoteaccountsFiles> remoteFiles1 = context.fileAccess1.listFiles();

            //check if not empty
            if(!context.syncProfile._sync_folder_empty && remoteFiles1!=null && remoteFiles1.size()==0) {
                context.log.broadcastUpdate("Skipped folder: "+currentfile.getPath());
                context.skipFile(currentfile, "check_empty");
                continue;
            }

            context.log.broadcastUpdate("folder: "+file1Path);

            // Queued rather than processed now, so this folder's database pass below runs with
            // fileAccess1 still positioned here.
            nextfolders.add(new SyncWorker.FileListing(file1Path, remoteFiles1, null));

            context.throwIfCancelled();

        }

        //just in case we're not in the current path, cd left
        try{
            context.progressListener.setStatus("", context.service.getString(R.string.reload_folder_add_to_db)+"...", true);
        } catch (Exception | Error err){}

        context.throwIfCancelled();

        DataRemoteaccountsFiles curFolder;

        // fileAccess1 is moved back to this folder if a subfolder listing moved it.
        if(!FileUtils.appendPath(context.startFolder1, path).equals( context.fileAccess1.getCurrentFile().getPath() )){
            curFolder = new DataRemoteaccountsFiles();
            curFolder.setPath(FileUtils.appendPath(context.startFolder1, path));
            curFolder.setIsDir(true);
            curFolder.setIsFile(false);
            curFolder.updateFromPath();
            context.fileAccess1.changeDirectory(curFolder);
        }
        // The target side is always the flat start folder, whatever the depth of path.
        if(!FileUtils.appendPath(context.startFolder2, "").equals( context.fileAccess2.getCurrentFile().getPath() )){
            curFolder = new DataRemoteaccountsFiles();
            curFolder.setPath(FileUtils.appendPath(context.startFolder2, ""));
            curFolder.setIsDir(true);
            curFolder.setIsFile(false);
            curFolder.updateFromPath();
            context.fileAccess2.changeDirectory(curFolder);
        }


        // Both sides are listed again after the copy and delete calls above, so the stored pair
        // reflects the state after this folder's transfers.
        HashMap<String, DataRemoteaccountsFiles> remoteFiles1 = context.fileAccess1.listFiles();
        HashMap<String, DataRemoteaccountsFiles> remoteFiles2 = context.fileAccess2.listFiles();

        //loop over remoteFiles1 file, to save the data to the database
        for (Map.Entry<String, DataRemoteaccountsFiles> entry : remoteFiles1.entrySet()) {
            String key = entry.getKey();
            DataRemoteaccountsFiles file = entry.getValue();

            String returnpath = ">"+key+"<";
            final String file1Path = file.getPathWithoutStartPath(context.startFolder1);

            // Folders get no database record.
            if(!file.isFile()) continue;

            // The target match is by name in the flat target folder, the same rule used for
            // copying; it is null if no such file exists.
            DataRemoteaccountsFiles file2 = remoteFiles2.get(FileUtils.joinPath(context.startFolder2, file.getName()));

            SyncFilesDao.FileRecord each_db = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, file1Path);

            DataRemoteaccountsFiles file1s = file;
            DataRemoteaccountsFiles file2s = file2;
            //order the pair by sync direction
            if(!context.ready){
                file1s = file2;
                file2s = file;
            }

            // New records are inserted and existing ones updated, both stamped with startTime so
            // the final cleanup keeps them.
            if(each_db==null)
                context.tempFiles.insertFromFiles(context.syncProfile.general_uniqueid, file1Path, context.startTime, file1s, file2s);
            else
                context.tempFiles.fillAndUpdate(context.syncProfile.general_uniqueid, file1Path, context.startTime, each_db, file1s, file2s);


            context.throwIfCancelled();

        }

        context.throwIfCancelled();

        //recursive
        for (SyncWorker.FileListing fl : nextfolders){
            processFolder(fl.rootPath, fl.leftFiles);
        }
    }


    /**
     * Reads from connection2 into connection1, with ready false.
     */
    public void syncLeftToRight() throws Exception{

        // connection2 becomes the source and connection1 the target; ready false makes the
        // deletion pass read path1 as the target path.
        context.fileAccess1 = context.connection2;
        context.fileAccess2 = context.connection1;

        context.startFolder1 = context.syncProfile._connection2_startfolder;
        context.startFolder2 = context.syncProfile._connection1_startfolder;

        context.ready = false;

        synchronize();

    }

    /**
     * Reads from connection1 into connection2, with ready true.
     */
    public void syncRightToLeft() throws Exception{

        // connection1 becomes the source and connection2 the target; ready true makes the compares
        // treat the local file as src.
        context.fileAccess1 = context.connection1;
        context.fileAccess2 = context.connection2;

        context.startFolder1 = context.syncProfile._connection1_startfolder;
        context.startFolder2 = context.syncProfile._connection2_startfolder;

        context.ready = true;

        synchronize();

    }


}
