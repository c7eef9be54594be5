/*
 * Watches a directory tree by creating one inner observer per directory, and each one forwards its
 * events to the outer onEvent with its directory path put in front of the reported name.
 * startWatching collects the root and, unless nonRecursive is set, every subdirectory present at
 * that moment, then starts them all. stopWatching stops and discards them, so the two calls are
 * meant to alternate. The outer onEvent is empty, so any handling of events must come from an
 * override.
 */
package com.seldetra.synchronizeultimate.codec;

import android.os.FileObserver;

import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;

public class FileWatcher extends FileObserver {

	public DataSyncprofiles syncProfile;
	public DataSyncprofilesStartStop startStop;
	
	public Timer timer = new Timer();
	
    String rootPath;
    int eventMask;
    public boolean nonRecursive = false;

    List<SubdirectoryWatcher> watchers;

    private class SubdirectoryWatcher extends FileObserver {

        private String path;

        public SubdirectoryWatcher(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Event names are relative to the watched directory, so joining them with this.path
            // gives the outer handler a path that starts at rootPath.
            FileWatcher.this.onEvent(event, this.path + "/" + path);
        }

    }

    public FileWatcher(String path, int eventMask, boolean nonRec) {
        super(path, eventMask);

        this.rootPath = path;
        this.eventMask = eventMask;
        this.nonRecursive = nonRec;
    }

    @Override
    public void onEvent(int event, String path) {
    }
    
    @Override
    public void startWatching(){
        // A second call while watching does nothing; stopWatching sets the list back to null so
        // that watching can start again.
        if (watchers != null)
            return;
        
        watchers = new ArrayList<FileWatcher.SubdirectoryWatcher>();
        Stack<String> stack = new Stack<String>();

        // Add the root and, unless non-recursive, all sub-directories
        stack.push(rootPath);

        while (!stack.empty()) {
            String currentPath = stack.pop();
            
            SubdirectoryWatcher watcher = new SubdirectoryWatcher(currentPath, eventMask);
            watchers.add(watcher);

            if (!this.nonRecursive) {
                File[] contents = new File(currentPath).listFiles();

                // listFiles returns null when the path is not a readable directory, so that entry
                // keeps its watcher but adds no children.
                if (contents == null) continue;

                for (int i = 0; i < contents.length; i++) {
                    if (contents[i].isDirectory() && !contents[i].getName().equals(".") && !contents[i].getName().equals("..")) {
                        stack.push(contents[i].getPath());
                    }
                }
            }
        }

        for (int i = 0; i < watchers.size(); i++) {
            watchers.get(i).startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (watchers == null)
            return;

        for (int i = 0; i < watchers.size(); i++)
            watchers.get(i).stopWatching();

        watchers.clear();
        this.watchers = null;
    }
}
