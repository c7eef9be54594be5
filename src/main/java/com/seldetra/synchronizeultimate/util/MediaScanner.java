/*
 * Queues file paths and, when scanPendingFiles runs, hands them to the Android media scanner on a
 * background thread so they show up in gallery and music apps. The worker first drops queued paths
 * whose files are gone and broadcasts one scan request for the folder of the last such file. It
 * then closes any earlier scanner connection and opens a new one that scans every remaining path
 * once it connects. If setting up the connection throws, each path is sent as its own scan
 * broadcast instead. Paths stay queued after scanning, so later calls scan them again while their
 * files exist.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

//put file into scanner, so that shows up like photos, music, etc. right away!
public class MediaScanner {

    /**
     * Shared with the worker thread; entries leave only when their file no longer exists.
     */
    ArrayList<String> pendingPaths = new ArrayList<String>();

    Context context = null;
    MediaScannerConnection connection = null;
    boolean connected = false;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public void scanPendingFiles() {
        // Cleared so that no scan completion disconnects until the new connection has issued its
        // scans.
        connected = false;
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        //drop files that no longer exist and rescan their folder
                        Iterator<String> itr = pendingPaths.iterator();
                        // Holds the parent folder of the last missing file; if it stays empty,
                        // nothing was removed and no folder broadcast is sent.
                        String v = "";
                        while (itr.hasNext()) {
                            String it=itr.next();
                            try {
                                if(!new File(it).exists()) {
                                    v=new File(it).getParent();
                                    // Removing through the iterator keeps the loop valid while the
                                    // list shrinks.
                                    itr.remove();
                                }
                            } catch (Exception e) {
                            }
                        }

                        if(!v.equals("")) {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(v))));
                        }
                    } catch (Exception e) {}

                    try {
                        // Only one connection is kept, so the previous one is closed first.
                        if(connection != null) {
                            connection.disconnect();
                            connection=null;
                        }
                    } catch (Exception e) {}
                    try {
                        if(pendingPaths.size() == 0)
                            return;

                        connection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                                try {
                                    if (connection != null) {
                                        // A null MIME type lets the scanner infer it from the file
                                        // extension.
                                        for (String mPath : pendingPaths) {
                                            connection.scanFile(mPath, null);
                                        }
                                    }
                                } catch (Exception e) {}
                                connected = true;
                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if (connected) {
                                    try {
                                        if(connection != null) {
                                            connection.disconnect();
                                            connection=null;
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                        });
                        // Connecting is asynchronous; the scans start in onMediaScannerConnected.
                        connection.connect();
                    } catch (Exception e) {
                        try {
                            Log.e("doMediaScannerEditF", "5", e);
                            for (String mPath : pendingPaths) {
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mPath))));
                            }
                        } catch (Exception e2) {}
                    }
                }
            }).start();
        } catch (Exception e) {}
    }

    public void queueFile(String path) {
        try {
            pendingPaths.add(path);
        } catch (Exception e) {

        }
    }

}
