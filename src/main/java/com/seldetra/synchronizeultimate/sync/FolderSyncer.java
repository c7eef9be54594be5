/*
 * Copies a source folder tree one way onto a target tree, optionally mirroring deletions and
 * removing copied items from the source afterwards. The two entry methods choose which connection
 * of the shared SyncWorker is the source (fileAccess1, startFolder1) and which is the target
 * (fileAccess2, startFolder2). They also set context.ready and then call synchronize. synchronize
 * lists both roots, may redirect the target into a new timestamped subfolder, and walks the tree
 * through synchronizeFolder. For each folder, synchronizeFolder handles the files, then the
 * subfolders, records the reloaded state in the sync database, mirrors deletions, and only then
 * recurses into the subfolders it queued. After the walk, copied source items may be deleted, and
 * database records this run did not touch are purged.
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
 * Keeps no state of its own: connections, start folders, direction, profile, job and database all
 * live on the SyncWorker it is given, and the entry methods rewrite those fields before each run.
 */
public class FolderSyncer {

    SyncWorker context;

    public FolderSyncer(SyncWorker context) {
        this.context = context;
    }

    /**
     * Needs fileAccess1/2, startFolder1/2 and ready set beforehand, as both entry methods do. It
     * walks the tree from "/", then runs the optional source deletion and the database purge.
     */
    public void synchronize() throws Exception
    {
		// Loading...
		try
		{
			context.progressListener.updateProgress("", context.service.getString(R.string.loading) + "...", true);
			context.log.broadcastUpdate("Loading root folder.");
		}
		catch(Exception e) {} catch(Error e) {}
			// listFiles reads the connection's current directory, so each side is first changed
			// into its start folder. The resulting maps are keyed by full path.
			DataRemoteaccountsFiles toList = new DataRemoteaccountsFiles();
			toList.setPath(context.startFolder1);
			toList.setIsDir(true);
			toList.setIsFile(false);
			toList.updateFromPath();
			context.fileAccess1.changeDirectory(toList);
        HashMap<String, DataRemoteaccountsFiles>  leftFiles = context.fileAccess1.listFiles();


			toList = new DataRemoteaccountsFiles();
			toList.setPath(context.startFolder2);
			toList.setIsDir(true);
			toList.setIsFile(false);
			toList.updateFromPath();
			context.fileAccess2.changeDirectory(toList);
        HashMap<String, DataRemoteaccountsFiles> rightFiles = context.fileAccess2.listFiles();
		
		
        context.log.broadcastUpdate("folder: /");
		
		
		// Incremental
		if(context.syncProfile._timestampedfolder_enable)
		{
			String filename = context.syncProfile._timestampedfolder_name;
			filename = TransferUtils.replaceTimeVariables(context.service, filename);
			// The counter is kept in preferences and bumped before use. A stored 4 gives 5 in the
			// folder name and 5 is written back, so the next run gets 6 even if this one fails
			// later.
			int incremental = context.service.prefs.getInt("sett_incrementalcounter", 0);
			incremental=incremental+1;
			filename = TransferUtils.replaceIncrementalCounter(filename, incremental);
			context.service.prefs.putInt("sett_incrementalcounter", incremental);
			
			
			// Change folder on connection 2
			context.startFolder2 = FileUtils.appendPath(context.startFolder2, filename);
			
			// From here on, every target path lies under the new subfolder, including the keys
			// built in synchronizeFolder. If the subfolder already exists, it is entered and
			// listed. Otherwise null tells synchronizeFolder that the target is absent, so
			// everything is copied and no deletions are mirrored.
			if (rightFiles.containsKey(context.startFolder2))
			{
				DataRemoteaccountsFiles dataRemoteaccounts_tmp = rightFiles.get(context.startFolder2);
		        context.fileAccess2.changeDirectory(dataRemoteaccounts_tmp);
		        rightFiles = context.fileAccess2.listFiles();
		        synchronizeFolder("/", leftFiles, rightFiles);
			}
			else
			{
		        synchronizeFolder("/", leftFiles, null);
			}
		}
		else
		{
			synchronizeFolder("/", leftFiles, rightFiles);
		}


		// Delete the copied files from the source...
		if(context.syncProfile._deletefilesfromsource)
		{
			try
			{
				context.progressListener.updateProgress("", context.service.getString(R.string.deleting_files_from_source) + "...", true);
				context.log.broadcastUpdate("Deleting files from source.");
			}
			catch(Exception e) {} catch(Error e) {}
			
			// Gathers the entries of every copy job part, skipping those whose
			// general_statistics_status is -1, and splits them into files and folders.
			ArrayList<DataJobPartFile>ySyncFirstFiles = new ArrayList<DataJobPartFile>();
			ArrayList<DataJobPartFile> SyncFirstFolders = new ArrayList<DataJobPartFile>();
			for(DataJobPart mJobPart:context.job._DataJobPart_array_1) {
				for(DataJobPartFile mJobPartFile:mJobPart._DataJobPartFile_array) {
					if(mJobPartFile.general_statistics_status==-1)
						continue;
					if(!mJobPart.general_jobtype.equals("copy"))
						continue;
					if(mJobPartFile._DataRemoteaccountsFiles_file.isFile())
						ySyncFirstFiles.add(mJobPartFile);
					else
						SyncFirstFolders.add(mJobPartFile);
				}
			}
			// Reversing handles the most recently recorded entries first. Combined with the empty
			// check below, a folder is removed only once nothing is listed inside it.
			Collections.reverse(ySyncFirstFiles);
			Collections.reverse(SyncFirstFolders);
			
			// Delete the files..
			DataJobPart mJobPart = new DataJobPart();
			// All collected files are wrapped in one synthetic delete job part with a fresh
			// 18-character id and handed to context.deleteFiles in a single call.
			mJobPart.general_jobtype = "delete";
			mJobPart.general_jobtype_applyto = "1";
			mJobPart.general_uniqueid = AppUtils.randomAlphanumeric(18);
			mJobPart._DataJobPartFile_array.addAll(ySyncFirstFiles);
			context.deleteFiles(mJobPart);

			// Delete the folders only without sub files/folders..
			for(DataJobPartFile mJobPartFile:SyncFirstFolders) {

				DataRemoteaccountsFiles localHasFile = mJobPartFile._DataRemoteaccountsFiles_file;

				// Check if the folder still has sub files/folders.
				ArrayList<DataRemoteaccountsFiles> leftFiles_array = TransferUtils.listFiles(null,this,null,null,null,null,context.progressListener, context.log, null, context.fileAccess1,localHasFile, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
				// A folder is removed only when its source listing comes back empty, so folders
				// that still hold skipped or uncopied items stay in place.
				if (leftFiles_array.size()==0)
				{
					String log_info = "delete folder: "+localHasFile.getPath();

					DataJobPartFile mJobPartFileNew = new DataJobPartFile();
					mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
					mJobPartFileNew.general_startpath = context.startFolder1;
					mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) localHasFile.clone();

					context.deleteFileLeft(mJobPartFileNew);
				}
				else		
				{
					String log_info = "skip folder: "+localHasFile.getPath();
				}

				context.throwIfCancelled();
			}
		}

		// Cancellation is checked between stages and after each item throughout.
		context.throwIfCancelled();

		
		try
		{
			context.progressListener.updateProgress("", context.service.getString(R.string.clean_database) + "...", true);
			context.log.broadcastUpdate("Clean database.");
		}
		catch(Exception e) {} catch(Error e) {}
		// Purges this profile's records accessed before startTime-100. Records written in this run
		// are stamped with startTime, so in a run starting at 5000 they carry 5000 and survive the
		// 4900 cutoff. Only records that were not refreshed fall below it.
		context.tempFiles.deleteAccessedBefore(context.syncProfile.general_uniqueid, (context.startTime-100));
    }

    /**
     * Processes one folder; path_1 is relative to both start folders, with "/" for the root.
     * leftFiles and rightFiles are that folder's listings keyed by full path, and rightFiles is
     * null when the target folder does not exist. Matched entries are removed from both maps and
     * from the loaded records, so whatever remains drives the deletion pass. Subfolders are
     * recursed into only after this folder is finished.
     */
    public void synchronizeFolder(final String path_1, HashMap<String, DataRemoteaccountsFiles> leftFiles, HashMap<String, DataRemoteaccountsFiles> rightFiles) throws Exception
	{
		// Starting folder...
		try
		{
			context.progressListener.updateProgress("", context.service.getString(R.string.checking_folder_x).replace("%name%", "'"+FileUtils.getLastSegment(path_1)+"'")+"...", true);
			context.log.broadcastUpdate("Processing folder '"+FileUtils.getLastSegment(path_1)+"'.");
		}
		catch(Exception e) {} catch(Error e) {}
		
		context.throwIfCancelled();


		// order by folder
		ArrayList<DataRemoteaccountsFiles> leftFiles_array = context.sortFiles(leftFiles);
		context.sortFiles(rightFiles);
		context.throwIfCancelled();

		
		try
		{
			context.progressListener.updateProgress("", context.service.getString(R.string.get_db_items) + "...", true);
		}
		catch(Exception e) {} catch(Error e) {}
		
		// This folder's database records, keyed by relative path. Records matched by a source item
		// are removed, leaving those whose source item is gone.
		HashMap<String, SyncFilesDao.FileRecord> sessionFolders_tmp = context.tempFiles.loadFolderFiles(context.syncProfile.general_uniqueid, path_1);
		context.throwIfCancelled();


		// First the files...
		Iterator<DataRemoteaccountsFiles> iterator = leftFiles_array.iterator();
		while (iterator.hasNext())
		{
			DataRemoteaccountsFiles localHasFile = iterator.next();
			if (!localHasFile.isFile())
    			break;

			// The relative path is the database key. The target key joins it onto startFolder2,
			// and must match how files are keyed in the target listing.
			String loopFilePath_1 = localHasFile.getPathWithoutStartPath(context.startFolder1);
			String loopFilePath_2 = FileUtils.joinPath(context.startFolder2, loopFilePath_1);

			// Each source file is removed from the array, the folder map and the pending records
			// before any skip. As a result, a skipped file is never taken as deleted from the
			// source.
			iterator.remove();
            leftFiles.remove(localHasFile.getPath());
            sessionFolders_tmp.remove(loopFilePath_1);


			// We should sync files?		
			if (!context.syncProfile._sync_file
			|| (!context.syncProfile._sync_file_hidden && localHasFile.isHidden()))
			{
				// Dropping the matching target entry keeps a skipped file from being treated as an
				// orphan by the deletion pass.
				if (rightFiles != null) rightFiles.remove(loopFilePath_2);
				context.skipFile(localHasFile, "check_file");
				continue;
			}
			else
			{
				// Check empty files...
				if (!context.syncProfile._sync_file_empty
				&& localHasFile.length() == 0)
				{
					context.log.broadcastUpdate("Skipped file: "+localHasFile.getPath());
					if (rightFiles != null) rightFiles.remove(loopFilePath_2);
					context.skipFile(localHasFile, "check_empty");
					continue;
				}	


				// Checking the file...
				try
				{
					context.progressListener.updateProgress("", context.service.getString(R.string.checking_file_x).replace("%name%", "'"+localHasFile.getName()+"'")+"...", true);
				}
				catch(Exception e) {} catch(Error e) {}


				// Compare method
				if (rightFiles != null && rightFiles.containsKey(loopFilePath_2) && rightFiles.get(loopFilePath_2).isFile())
				{
					DataRemoteaccountsFiles remoteHasFile = rightFiles.get(loopFilePath_2);
					rightFiles.remove(loopFilePath_2);

					SyncFilesDao.FileRecord sessionfile = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, loopFilePath_1);
					DataRemoteaccountsFiles connection1File;
					DataRemoteaccountsFiles connection2File;
					// The comparison and the database work in connection1/connection2 terms, not
					// source/target. ready is true when connection1 is the source, so in a run
					// from connection2 the arguments are swapped back.
					if (context.ready)
					{
						connection1File = localHasFile;
						connection2File = remoteHasFile;
					}
					else
					{
						connection1File = remoteHasFile;
						connection2File = localHasFile;
					}

					// One test covers two reasons to skip: the comparison, which may use the
					// stored record, finds nothing to copy, or the include/exclude rules reject
					// the file.
					if (!context.conditions.needsOneWayCopy(sessionfile, connection1File, connection2File, context.ready)
					|| !context.conditions.matchesInclExcl(localHasFile))
					{
						context.skipFile(localHasFile, "incl_excl");
						continue;
					}
					
					// delete the remote file, first delete then copy..
					DataJobPartFile mJobPartFileNew = new DataJobPartFile();
					mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
					mJobPartFileNew.general_startpath = context.startFolder2;
					mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) remoteHasFile.clone();
					context.deleteFileRight(mJobPartFileNew);

					mJobPartFileNew = new DataJobPartFile();
					mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
					mJobPartFileNew.general_startpath = context.startFolder1;
					mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) localHasFile.clone();
					context.copyFileLeft(mJobPartFileNew);
				}
				else
				{
					if(context.conditions.matchesInclExcl(localHasFile) == false)
					{
						context.skipFile(localHasFile, "incl_excl");
						continue;
					}


					// With this option, an unmatched source file is copied only if needsOneWayCopy
					// says so. It is given the stored record and a null for the missing target
					// side.
					if(context.syncProfile._resync_source_modified_only)
					{
						SyncFilesDao.FileRecord sessionfile = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, loopFilePath_1);
						DataRemoteaccountsFiles connection1File;
						DataRemoteaccountsFiles connection2File;
						if (context.ready)
						{
							connection1File = localHasFile;
							connection2File = null;
						}
						else
						{
							connection2File = localHasFile;
							connection1File = null;
						}
						if (!context.conditions.needsOneWayCopy(sessionfile, connection1File, connection2File, context.ready))
						{
							context.skipFile(localHasFile, "check_compare");
							continue;
						}
					}

					
					// No target file matched, so the source file is simply copied.
					DataJobPartFile mJobPartFileNew = new DataJobPartFile();
					mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
					mJobPartFileNew.general_startpath = context.startFolder1;
					mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) localHasFile.clone();
					
					context.copyFileLeft(mJobPartFileNew);
				}
				
			}

            context.throwIfCancelled();
		}


        context.throwIfCancelled();

		
		// Then the folders...

		ArrayList<SyncWorker.FileListing> listroot = new ArrayList<>();
		
		// Second pass, over the remaining folder entries. Each folder is filtered and listed, then
		// either matched with an existing target folder or copied, and finally queued for
		// recursion.
		Iterator<DataRemoteaccountsFiles> folderIterator = leftFiles_array.iterator();
		while (folderIterator.hasNext())
		{
			DataRemoteaccountsFiles localHasFile = folderIterator.next();
			if (localHasFile.isFile())
            	continue;

			String loopFilePath_1 = localHasFile.getPathWithoutStartPath(context.startFolder1);
			// Folder keys are built with appendPath, unlike file keys, and must match how folders
			// are keyed in the target listing.
			String loopFilePath_2 = FileUtils.appendPath(context.startFolder2, loopFilePath_1);

			folderIterator.remove();
            leftFiles.remove(localHasFile.getPath());
            sessionFolders_tmp.remove(loopFilePath_1);


			// _sync_folder_sub being false also skips every subfolder, so only this folder's own
			// files are synced.
			if(context.syncProfile._sync_folder==false
			|| context.syncProfile._sync_folder_sub==false
			|| (context.syncProfile._sync_folder_hidden==false && localHasFile.isHidden()))
			{
				context.log.broadcastUpdate("Skipped folder: "+localHasFile.getPath());
				if (rightFiles != null) rightFiles.remove(loopFilePath_2);
				context.skipFile(localHasFile, "check_folder");
				continue;
			}
			else
			{
				// Rejected folders stay in rightFiles; the deletion pass applies the same
				// include/exclude test and passes over them.
				if(!context.conditions.matchesInclExcl(localHasFile))
				{
					context.log.broadcastUpdate("Not allowed folder: "+localHasFile.getPath());
					context.skipFile(localHasFile, "incl_excl");
					continue;
				}

				String debugPath = ">" + localHasFile.getPath() + "<";
				
				// Loading the folder...
				try
				{
					context.progressListener.updateProgress("", context.service.getString(R.string.loading_folder_x).replace("%name%", "'"+localHasFile.getName()+"'")+"...", true);
				}
				catch(Exception e) {} catch(Error e) {}

				// Entering the folder moves fileAccess1's current directory; it is restored after
				// this loop.
				context.fileAccess1.changeDirectory(localHasFile);
				HashMap<String, DataRemoteaccountsFiles> subFolder1 = context.fileAccess1.listFiles();

				// Check empty folders...
				if (!context.syncProfile._sync_folder_empty && subFolder1 != null && subFolder1.size() == 0)
				{
					context.log.broadcastUpdate("Skipped folder: "+localHasFile.getPath());
					if (rightFiles != null) rightFiles.remove(loopFilePath_2);
					context.skipFile(localHasFile, "check_empty");
					continue;
				}

				context.log.broadcastUpdate("folder: "+loopFilePath_1);

	      		// An existing target folder is listed now, and both listings are queued. Otherwise
	      		// the folder itself is copied and queued with a null target, so the recursive call
	      		// copies all its content and mirrors no deletions.
	      		if (rightFiles != null && rightFiles.containsKey(loopFilePath_2) && rightFiles.get(loopFilePath_2).isDirectory())
				{
		            DataRemoteaccountsFiles dataRemoteaccounts_tmp = rightFiles.get(loopFilePath_2);
		            rightFiles.remove(loopFilePath_2);

		            context.fileAccess2.changeDirectory(dataRemoteaccounts_tmp);
		            HashMap<String, DataRemoteaccountsFiles> subFolder2 = context.fileAccess2.listFiles();

		            SyncWorker.FileListing mFileListing = new SyncWorker.FileListing(loopFilePath_1,subFolder1,subFolder2);
		            listroot.add(mFileListing);
				}
				else
				{
					DataJobPartFile mJobPartFileNew = new DataJobPartFile();
					mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
					mJobPartFileNew.general_startpath = context.startFolder1;
					mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) localHasFile.clone();
					context.copyFileLeft(mJobPartFileNew);

		            SyncWorker.FileListing mFileListing = new SyncWorker.FileListing(loopFilePath_1,subFolder1,null);
		            listroot.add(mFileListing);
				}

	            context.throwIfCancelled();
			}
		}

		
		try
		{
			context.progressListener.updateProgress("", context.service.getString(R.string.reload_folder_add_to_db) + "...", true);
		}
		catch(Exception e) {} catch(Error e) {}

        context.throwIfCancelled();

		
		// Go back to the current folder on both sides
		if(!FileUtils.appendPath(context.startFolder1, path_1).equals(context.fileAccess1.getCurrentFile().getPath()))
		{
			// The folder pass left both connections inside the last subfolder it listed, so each
			// side is changed back when its current path differs from startFolder plus path_1.
			DataRemoteaccountsFiles newstartPath = new DataRemoteaccountsFiles();
			newstartPath.setPath(FileUtils.appendPath(context.startFolder1, path_1));
			newstartPath.setIsDir(true);
			newstartPath.setIsFile(false);
			newstartPath.updateFromPath();
			context.fileAccess1.changeDirectory(newstartPath);
		}
		
		if(!FileUtils.appendPath(context.startFolder2, path_1).equals(context.fileAccess2.getCurrentFile().getPath()))
		{
			DataRemoteaccountsFiles newstartPath = new DataRemoteaccountsFiles();
			newstartPath.setPath(FileUtils.appendPath(context.startFolder2, path_1));
			newstartPath.setIsDir(true);
			newstartPath.setIsFile(false);
			newstartPath.updateFromPath();
			context.fileAccess2.changeDirectory(newstartPath);
		}

		
		// Add the current state of the folder to the database
        HashMap<String, DataRemoteaccountsFiles> leftFilesReloaded = context.fileAccess1.listFiles();

		// Both sides are listed again after the copies so that the stored records reflect what was
		// just written.
		HashMap<String, DataRemoteaccountsFiles> rightFilesReloaded = context.fileAccess2.listFiles();

		for(Map.Entry<String, DataRemoteaccountsFiles> ee:leftFilesReloaded.entrySet()) {
			String indexKey = ee.getKey();
			DataRemoteaccountsFiles localHasFile = ee.getValue();


			String loopFilePath_1 = localHasFile.getPathWithoutStartPath(context.startFolder1);
			String loopFilePath_2;
			// Files and folders use different key builders, as in the two passes above.
			if(localHasFile.isFile())
				loopFilePath_2 = FileUtils.joinPath(context.startFolder2, loopFilePath_1);
			else
				loopFilePath_2 = FileUtils.appendPath(context.startFolder2, loopFilePath_1);

			DataRemoteaccountsFiles localHasFile2 = rightFilesReloaded.get(loopFilePath_2);


			// SessionFile
			SyncFilesDao.FileRecord sessionfiles = context.tempFiles.findRecord(context.syncProfile.general_uniqueid, loopFilePath_1);
			// Records are always oriented from connection1 to connection2. With ready false,
			// localHasFile comes from connection2, so the target-side entry supplies dataFrom.
			DataRemoteaccountsFiles dataFrom = (context.ready)?localHasFile:localHasFile2;
			DataRemoteaccountsFiles dataTo = (context.ready)?localHasFile2:localHasFile;
	            
			// New paths are inserted and known ones updated, both stamped with startTime, which is
			// what the final purge in synchronize relies on.
			if(sessionfiles == null) {
				context.tempFiles.insertFromFiles(context.syncProfile.general_uniqueid, loopFilePath_1, context.startTime, dataFrom, dataTo);
			} else {	
				context.tempFiles.fillAndUpdate(context.syncProfile.general_uniqueid, loopFilePath_1, context.startTime, sessionfiles, dataFrom, dataTo);
			}
					            
			context.throwIfCancelled();
		}

		context.throwIfCancelled();

		
		// Synchronize deletions...
		if(rightFiles!=null)
		{
			// Deletions are mirrored only when the target folder existed, because a null
			// rightFiles leaves nothing to delete.
			if(context.syncProfile._sync_deletions)
			{
				try
				{
					context.progressListener.updateProgress("", context.service.getString(R.string.synchronize_deletions) + "...", true);
				}
				catch(Exception e) {} catch(Error e) {}


	            // With the database, only targets of unmatched records are deleted: items synced
	            // before whose source has since vanished. Target items the database never recorded
	            // survive. Without the database, every target entry left unmatched in rightFiles
	            // is deleted.
	            if(context.syncProfile._compare_usedatabase)
				{
	                // Session files
	                for(SyncFilesDao.FileRecord mSessionFile:sessionFolders_tmp.values())
					{
	                    String rightFilename;
	                    // A record holds both sides' paths. The target path is path2 when
	                    // connection1 is the source, else path1.
	                    rightFilename = (context.ready) ? mSessionFile.path2 : mSessionFile.path1;

	                    final DataRemoteaccountsFiles mFile = rightFiles.get(rightFilename);
	                    // A record whose target entry is not in this folder's remaining listing is
	                    // ignored.
	                    if(mFile==null)
	                    	continue;
	                    

	                    // Can we sync this file?
						if(!context.conditions.matchesInclExcl(mFile))
						{
							continue;
						}
						else
						{
							DataJobPartFile mJobPartFileNew = new DataJobPartFile();
							mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
							mJobPartFileNew.general_startpath = context.startFolder2;	
							mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) mFile.clone();
							
							context.deleteFileRight(mJobPartFileNew);
						}
						
							
						// Scan the folder
						ArrayList<DataRemoteaccountsFiles> remoteHasFile = TransferUtils.listFiles(null,this,null,null,null,null,context.progressListener, context.log, context.conditions, context.fileAccess2, mFile, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
						Collections.reverse(remoteHasFile);
						for(DataRemoteaccountsFiles remoteHasSingleFile:remoteHasFile)
						{
							DataJobPartFile mJobPartFileNew = new DataJobPartFile();
							mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
							mJobPartFileNew.general_startpath = context.startFolder2;	
							mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) remoteHasSingleFile.clone();
							
							context.deleteFileRight(mJobPartFileNew);
						}	
	                }
				}
	            else
				{
					// Anything still in rightFiles had no matching source entry in this folder and
					// was not dropped as skipped.
					ArrayList<DataRemoteaccountsFiles> rightFiles_array = context.sortFiles(rightFiles);
	                for (final DataRemoteaccountsFiles mFile : rightFiles_array)
					{
	                    // Can we sync this file?
						if(!context.conditions.matchesInclExcl(mFile))
						{
							continue;
						}
						else
						{
							DataJobPartFile mJobPartFileNew = new DataJobPartFile();
							mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
							mJobPartFileNew.general_startpath = context.startFolder2;	
							mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) mFile.clone();
							
							context.deleteFileRight(mJobPartFileNew);
						}
						
							
						// Scan the folder
						ArrayList<DataRemoteaccountsFiles> remoteHasFile = TransferUtils.listFiles(null,this,null,null,null,null,context.progressListener, context.log, context.conditions, context.fileAccess2,mFile, context.syncProfile._error_listfiles_retry, context.syncProfile._error_listfiles_stopalliffailed);
						Collections.reverse(remoteHasFile);
						for(DataRemoteaccountsFiles remoteHasSingleFile:remoteHasFile)
						{
							DataJobPartFile mJobPartFileNew = new DataJobPartFile();
							mJobPartFileNew.general_uniqueid = AppUtils.randomAlphanumeric(19);
							mJobPartFileNew.general_startpath = context.startFolder2;	
							mJobPartFileNew._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) remoteHasSingleFile.clone();
							
							context.deleteFileRight(mJobPartFileNew);
						}	
	                }
				}
			}
			
            context.throwIfCancelled();
		}
		
        context.throwIfCancelled();

		
		// Recursion is depth-first through the queued subfolders in sorted order, one call per
		// subfolder.
		for(SyncWorker.FileListing mRoot:listroot) {
            synchronizeFolder(mRoot.rootPath, mRoot.leftFiles, mRoot.rightFiles);
        }
	}

	
	/**
	 * Runs with connection2 as source and connection1 as target. ready false tells the comparison
	 * and database code that the sides are swapped relative to the stored orientation.
	 */
	public void synchronizeFromConnection2() throws Exception {
		context.fileAccess1 = context.connection2;
        context.fileAccess2 = context.connection1;
		context.startFolder1 = context.syncProfile._connection2_startfolder;
        context.startFolder2 = context.syncProfile._connection1_startfolder;

		context.ready = false;
		synchronize();
	}
	
	/**
	 * Runs with connection1 as source. ready true means source and target match the stored
	 * connection1/connection2 orientation.
	 */
	public void synchronizeFromConnection1() throws Exception {
		context.fileAccess1 = context.connection1;
        context.fileAccess2 = context.connection2;
		context.startFolder1 = context.syncProfile._connection1_startfolder;
		context.startFolder2 = context.syncProfile._connection2_startfolder;
        context.ready = true;
		synchronize();
	}

}
