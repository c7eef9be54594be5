/*
 * Totals files, folders and bytes for a selection on a background thread. run connects a client
 * built from the cloned account data, sorts the selection and walks folders depth-first through
 * countFiles. A Timer thread reports the three counters while this thread writes them. cancel is
 * called at the end of run on success and on error; it sets running false, sends the final report
 * and shuts the client down.
 */
package com.seldetra.synchronizeultimate.sync;

import android.util.Log;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.EventLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts files, folders and total bytes below a selection on its own thread, reporting progress
 * through the listener.
 */
public class FileListState extends Thread {
    /**
     * Total size callback
     */
    public interface ProgressListener {
        /**
         * Reports the counting progress.
         * @param running whether the calculation is still running
         * @param filecount number of files counted so far
         * @param foldercount number of folders counted so far
         * @param totalsize total size of the counted files
         */
        void onProgress(boolean running, int filecount, int foldercount, long totalsize);
    }

    public serviceAll service = null;
    public DataSaveSettings saveSettings = null;
    public DataFilemanagerSettings filemanagerSettings = null;
    public DataFilemanager filemanager = null;

    public RemoteClient fileManager = null;
    EventLogger logger = null;
    /**
     * The constructor sets this before start is called, so the timer reports from the beginning;
     * only cancel clears it.
     */
    public boolean running = false;
    ProgressListener listener;
    Timer timer = null;
    ArrayList<DataRemoteaccountsFiles> files = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * Only the counting thread writes these counters, and the timer task reads them as they stand
     * at each tick.
     */
    int fileCount = 0;
    int dirCount = 0;
    long totalBytes = 0;

    /**
     * The settings objects are stored as clones. files is stored as the caller's own list, which
     * run later sorts in place.
     */
    public FileListState(ProgressListener listener, serviceAll serviceAll, DataSaveSettings saveSettings, DataFilemanager filemanager, DataFilemanagerSettings filemanagerSettings, ArrayList<DataRemoteaccountsFiles> files) {
        this.listener = listener;
        this.service = serviceAll;

        // A failed clone is swallowed and leaves the field null.
        try {
            this.saveSettings = (DataSaveSettings) saveSettings.clone();
        } catch (Exception e) {
        }

        try {
            this.filemanager = (DataFilemanager) filemanager.clone();
        } catch (Exception e) {
        }

        try {
            this.filemanagerSettings = (DataFilemanagerSettings) filemanagerSettings.clone();
        } catch (Exception e) {
        }

        this.files = files;
        this.running = true;
        this.logger = new EventLogger(this.service, this.saveSettings, "viewFileManagerMainConnectionFrag", "[thread_totalsize]", this.filemanager._DataRemoteaccounts);

        // update timer
        if (timer != null) {
            timer.cancel();
        }
        // The timer starts at construction, so the first report can arrive 500 ms later even if
        // start has not been called yet.
        timer = new Timer();
        // The first report comes after 500 ms, then one every 2000 ms. The task cancels the timer
        // once running is false.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!running) {
                    if (timer != null)
                        timer.cancel();
                    return;
                }
                if (FileListState.this.listener != null)
                    FileListState.this.listener.onProgress(running, fileCount, dirCount, totalBytes);
            }
        }, 500, 2000);
    }

    /**
     * Lists parent and adds its entries to the counters, recursing into subfolders. A file passed
     * as parent is ignored.
     */
    public void countFiles(RemoteClient fClient, DataRemoteaccountsFiles parent) throws Exception {
        if (parent.isFile())
            return;

        fClient.changeDirectory(parent);
        // listFiles follows the changeDirectory just above. Its entries are copied into
        // sortedFiles before any recursion moves the client to another folder.
        HashMap<String, DataRemoteaccountsFiles> map = fClient.listFiles();

        // Sort to put files before directories
        ArrayList<DataRemoteaccountsFiles> sortedFiles = new ArrayList<DataRemoteaccountsFiles>(map.values());
        // Non-directories sort before directories. Collections.sort is stable, so listing order is
        // kept inside each group and a folder's own files are counted before any recursion.
        Collections.sort(sortedFiles, new Comparator<DataRemoteaccountsFiles>() {
            @Override
            public int compare(DataRemoteaccountsFiles lhs, DataRemoteaccountsFiles rhs) {
                boolean lhsIsDirectory = lhs.isDirectory();
                boolean rhsIsDirectory = rhs.isDirectory();
                // A directory compared with a file returns 1 and sorts after it, while two entries
                // of the same kind give 0. So (dir, file) returns 1 and (file, dir) returns -1.
                return lhsIsDirectory != rhsIsDirectory ? lhsIsDirectory ? 1 : -1 : 0;
            }
        });

        for (DataRemoteaccountsFiles cur : sortedFiles) {
            // An error on one entry is swallowed so the rest continue, and the totals then miss
            // that subtree.
            try {
                if (cur.isFile()) {
                    fileCount++;
                    // Sizes are summed in a long, so a total above 2 GB does not wrap.
                    totalBytes += cur.length();
                } else if (cur.isDirectory()) {
                    // The folder is counted before recursing, so it counts even if its listing
                    // fails.
                    dirCount++;
                    // recurse
                    countFiles(fClient, cur);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the timer and sends a final report with running false. logout and close sit in
     * separate try blocks, so close runs even when logout throws.
     */
    public void cancel() {
        // running is cleared first, so a timer tick during the rest of cancel cancels the timer
        // instead of reporting.
        this.running = false;
        if (this.listener != null)
            this.listener.onProgress(running, fileCount, dirCount, totalBytes);
        if (this.timer != null)
            timer.cancel();

        if (fileManager != null) {
            try {
                // The result of isAvailable is not used.
                this.fileManager.isAvailable();
            } catch (Exception Ex) {
            }

            try {
                this.fileManager.shutdown();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        try {
            // If no client is created, connecting is skipped. Top-level files are still counted,
            // but each folder then fails inside countFiles and is caught, so it adds only its own
            // dirCount increment.
            this.fileManager = AccountIcons.createRemoteAccount(this.service, this.logger, this.filemanager._DataRemoteaccounts);

            this.logger.broadcastUpdate("Connecting.");
            if (fileManager != null) {
                // Makes retry + 1 attempts. Earlier failures are logged and retried after 200 ms,
                // but a false return retries without waiting. The last attempt is outside the try,
                // so its exception reaches the outer catch. For example, with retry 2, attempts 0
                // and 1 are caught and attempt 2 is not.
                for (int i = 0; i <= this.filemanagerSettings.settings_filemanager_error_connect_retry; i++) {
                    if (i == this.filemanagerSettings.settings_filemanager_error_connect_retry) {
                        fileManager.initialize();
                        break;
                    }
                    try {
                        if (fileManager.initialize())
                            break;
                    } catch (Exception ex) {
                        this.logger.broadcastError("Connection 1 error: " + ex.getMessage() + ".");
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex2) {
                        }
                    }
                }
            }

            // The caller's list is sorted in place, files first, so top-level file sizes are
            // summed before any folder is listed.
            this.logger.broadcastUpdate("Calculating.");
            //descend into each directory
            // Sort to put files before directories
            Collections.sort(this.files, new Comparator<DataRemoteaccountsFiles>() {
                @Override
                public int compare(DataRemoteaccountsFiles lhs, DataRemoteaccountsFiles rhs) {
                    boolean lhsIsDirectory = lhs.isDirectory();
                    boolean rhsIsDirectory = rhs.isDirectory();
                    return lhsIsDirectory != rhsIsDirectory ? lhsIsDirectory ? 1 : -1 : 0;
                }
            });

            for (DataRemoteaccountsFiles cur : this.files) {
                try {
                    if (cur.isFile()) {
                        fileCount++;
                        totalBytes += cur.length();
                    } else {
                        dirCount++;
                        // recurse
                        countFiles(fileManager, cur);
                    }
                } catch (Exception e) {
                }
            }

            this.logger.broadcastUpdate("Done.");

            // cleanup
            cancel();

        } catch (Exception e) {
            // Exceptions from creating the client and from the final connect attempt land here;
            // per-entry errors are caught inside the loop.
            Log.e("TotalSize", "TotalSize", e);
            this.logger.broadcastError("Error: " + e.getMessage());
            // cancel sends one last report with the counts reached so far.
            cancel();
        }
    }
}
