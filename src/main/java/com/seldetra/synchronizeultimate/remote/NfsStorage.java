package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.sun.nfs.XFileExtensionAccessor;
import com.sun.xfile.XFile;
import com.sun.xfile.XFileInputStream;
import com.sun.xfile.XFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NfsStorage extends RemoteClient {
	String host = "";
	
	public NfsStorage(Context mContext, EventLogger logger, DataRemoteaccounts Taccount) {
		super(mContext,logger,Taccount);
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles sfile, DataRemoteaccountsFiles dfile) throws Exception {
		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles sourcefile, DataRemoteaccountsFiles destfile) throws Exception {
		// Streams sourcefile, resolved under host, to destfile's path used exactly as given. It
		// returns true unless something throws, so an early stop caused by shutdown also returns
		// true.
		if (!sourcefile.isFile())
			throw new Exception("Download error: Not a file.");
		//download from nfs...
		
		//stream from nfs
		String rfile = FileUtils.joinPath(host, sourcefile.getPath());
		//to local
		String lfile = destfile.getPath();
		BufferedOutputStream bout = null;
		BufferedInputStream bin = null;
		try {
			// The stream class is chosen from the path's prefix, so one side can be an NFS URL
			// while the other is a plain local file path.
			if (lfile.startsWith("nfs://"))
				bout = new BufferedOutputStream(new XFileOutputStream(lfile));
			else
				bout = new BufferedOutputStream(new FileOutputStream(lfile));
			
			if (rfile.startsWith("nfs://"))
				bin = new BufferedInputStream(new XFileInputStream(rfile));
			else
				bin = new BufferedInputStream(new FileInputStream(rfile));
			
			
			byte[] barray = new byte[account._other_buffer1];
			int readn;
			if (hasListener()==true) {
				//prepare progress
				long reportTime = new Date().getTime();
				// The progress total is taken from destfile.length(), not from the source.
				long reportUpper = destfile.length();
				long reportLower = 0;
				reportFinishTime();
				while(initialized==true && (readn = bin.read(barray)) != -1 ) {
					bout.write(barray,0,readn);
					reportLower+=readn;
					// Progress is reported at most once per two seconds; a copy that takes 5
					// seconds gives about two interim reports plus the final one.
					if (new Date().getTime()-2000>reportTime) {
						reportProgress(reportLower, reportUpper);
						reportTime = new Date().getTime();
					}
				}
				reportElapsed(destfile.length());
				// Reports upper against upper so the listener always ends at full progress, even
				// if the loop stopped early.
				reportProgress(reportUpper, reportUpper);
			} else {
				reportFinishTime();
				while(initialized==true && (readn = bin.read(barray)) != -1 ) {
					bout.write(barray,0,readn);
				}
				reportElapsed(destfile.length());
			}
			bout.flush();
		} finally {
			try {
				bout.flush();
				bout.close();
				bin.close();
				bout = null;
				bin = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles file) throws Exception {
		//check
		String destfile = FileUtils.joinPath(host, file.getPath());
		//
		XFile thefile = new XFile(destfile);
		// Returns false without deleting anything when the absolute and canonical forms of the
		// resolved path differ.
		if (!thefile.getAbsolutePath().equals(thefile.getCanonicalPath()))
			return false;
		// A directory is emptied recursively first, because the delete below would fail on a
		// non-empty directory; the result is whether that final delete succeeded.
		if (thefile.exists() && thefile.isDirectory()) {
			deleteContents(destfile);
		}
		if (!thefile.delete())
			return false;
		return true;
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
		if (file.isDirectory())
			return deleteDirectory(file);
		// Non-directories reuse canCreateFile, which deletes the single entry.
		return canCreateFile(file);
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
		if (!file.isDirectory())
			throw new Exception("Create directory error: Not a directory.");
		//
		String sfile = FileUtils.appendPath(host,file.getPath());
		//
		XFile thefile = new XFile(sfile);
		// mkdir creates a single level only, so the parent must already exist on the server.
		if (thefile.mkdir()==false)
			return false;
		return true;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles sourcefile, DataRemoteaccountsFiles destfile) throws Exception {
		return true;
	}
	
	@Override
	public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
		//check
		if (!file.isDirectory())
			throw new Exception("Check error: Not a directory.");
		//
		String sfile = FileUtils.appendPath(host,file.getPath());
		//
		XFile thefile = new XFile(sfile);
		// Only checks existence of the resolved directory; the call throws for non-directory
		// entries before it gets here.
		if (thefile.exists()==false)
			return false;
		return true;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles file) throws Exception {
		// Writes a local file into the current remote directory under the same name. For example,
		// currentFile "/backup" and file "/sdcard/a.txt" target "a.txt" inside host plus
		// "/backup".
		if (!file.isFile())
			throw new Exception("Upload error: Not a file.");
		//
		String rfile = FileUtils.joinPath(FileUtils.appendPath(host,currentFile.getPath()),file.getName());
		//from local
		String lfile = file.getPath();
		BufferedOutputStream bout = null;
		BufferedInputStream bin = null;
		
		try {
			if (rfile.startsWith("nfs://"))
				bout = new BufferedOutputStream(new XFileOutputStream(rfile));
			else
				bout = new BufferedOutputStream(new FileOutputStream(rfile));
			
			if (lfile.startsWith("nfs://"))
				bin = new BufferedInputStream(new XFileInputStream(lfile));
			else
				bin = new BufferedInputStream(new FileInputStream(lfile));
			
			
			byte[] barray = new byte[account._other_buffer1];
			int readn;
			// Only start and end times are reported here; unlike the download path, no periodic
			// progress is sent.
			reportStartTime();
			while(initialized==true && (readn = bin.read(barray)) != -1 ) {
				bout.write(barray,0,readn);
			}
			reportEnd(file.length());
			bout.flush();
		} finally {
			try {
				bout.flush();
				bout.close();
				bin.close();
				bout = null;
				bin = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles sourcefile, DataRemoteaccountsFiles destfile) throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles sourcefile, DataRemoteaccountsFiles destfile) throws Exception {
		String sfile = FileUtils.joinPath(host,sourcefile.getPath());
		String dfile = FileUtils.joinPath(host,destfile.getPath());
		
		XFile sfilef = new XFile(sfile);
		XFile dfilef = new XFile(dfile);
		
		// Both paths resolve under the same host, so this rename only moves an entry within this
		// server.
		return sfilef.renameTo(dfilef);
	}

	@Override
	public boolean canVerify(DataRemoteaccountsFiles sfile, DataRemoteaccountsFiles dfile) throws Exception {
		// Directories go through renameDirectory, which resolves paths with appendPath; files go
		// through canSyncFiles, which uses joinPath.
		if (sfile.isDirectory())
			return renameDirectory(sfile, dfile);
		return canSyncFiles(sfile, dfile);
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		return new ArrayList<DataOther>();
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		HashMap<String, DataRemoteaccountsFiles> tdfMap2 = new HashMap<String, DataRemoteaccountsFiles>();
		
		//check first if we are getting the root, because nfs:// can't be listed here...
		String[] flist;
		// At the root the server's export list is used as the listing.
		if (currentFile.getPath().equals("/")) {
			String destpath = FileUtils.appendPath(host,currentFile.getPath());
			XFileExtensionAccessor xfea2 = (XFileExtensionAccessor) (new com.sun.xfile.XFile(destpath)).getExtensionAccessor();
			flist = xfea2.getExports();
		} else {
			String destpath = FileUtils.appendPath(host,currentFile.getPath());
			// The trailing slash is removed before listing a non-root directory.
			if (destpath.endsWith("/"))
				destpath = destpath.substring(0,destpath.length()-1);
			flist = new XFile(destpath).list();
		}
		
		// A failed or empty listing becomes an empty array, so the method then returns an empty
		// map rather than null.
		if (flist==null)
			flist = new String[0];
		
		for (String entry : flist) {
			
			DataRemoteaccountsFiles dtdf = new DataRemoteaccountsFiles();
			String fileloc = FileUtils.appendPath(host,currentFile.getPath()) + entry;
			com.sun.xfile.XFile xf = new com.sun.xfile.XFile(fileloc);
			
			dtdf.setName(xf.getName());
			dtdf.setIsFile(xf.isFile());
			dtdf.setReadable(xf.canRead());
			dtdf.setWritable(xf.canWrite());
			dtdf.setHidden(false);
			dtdf.setLastModified(xf.lastModified());
			dtdf.setLength(xf.length());
			dtdf.setIsDir(xf.isDirectory());
			dtdf.setIsFile(xf.isFile());
			
			
			//try to use some default methods...
			if (dtdf.isFile()==false && dtdf.isDirectory()==false) {
				//not detected, try and figure out...
				if (currentFile.getPath().equals("/")==true) {
					//we did a listing on the main mount, so this is a directory...
					dtdf.setIsDir(true);
				} else {
					//we did a listing on a different mount (not main), so this is not a directory, probably a file...
					dtdf.setIsFile(true);
				}
			}
			
			
			
			String pc1 = xf.getPath();
			if (pc1.startsWith(host)==true)
				pc1 = pc1.substring(host.length());
			else if (pc1.startsWith("nfs://")) {
				//we'll expect that it starts with nfs://host.local/ and we only want the path after the host...
				int pos1 = pc1.indexOf("/", 6);
				if (pos1!=-1)
					pc1 = pc1.substring(pos1);
			}
			if (pc1.startsWith("/")==false)
				pc1 = "/" + pc1;
			dtdf.setPath(pc1);
			// Entries with the same relative path overwrite each other in the map.
			tdfMap2.put(dtdf.getPath(), dtdf);
		}
		
		return tdfMap2;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}

	
	
	@Override
	public boolean initialize() throws Exception {
		//format: nfs://host.example/path/
		host = account._dest_host;
		if (!host.startsWith("nfs://"))
			host = "nfs://"+host;
		if (!host.endsWith("/"))
			host += "/";
		
		
		//if we don't have a port specified, we construct the host url...
		boolean doconstruct = false;
		
		int posf = host.indexOf("://");
		// The search for ':' starts four characters past "://", so a colon later in the URL, such
		// as one in a path segment, is also taken as a port.
		if (host.indexOf(":", posf+4)==-1) {
			//have no port in it... the next one is after the /
			doconstruct = true;
		}
		
		
		
		//if no port added, add it...
		if (doconstruct==true) {
			//in this case we need to find the next '/' after nfs://, and insert it there...
			int inspos = host.indexOf("/", host.indexOf("://")+4);
			String beginpart = host.substring(0, inspos);
			String endingpart = host.substring(inspos, host.length());
			
			String insertpart = "";
			//"v2", "v3", "u","t", "m"
			if (account._nfs_protocol.equals("v3"))
				insertpart += "v3";
			else
				insertpart += "v2";
			if (account._nfs_udptcp.equals("udp"))
				insertpart += "u";
			else if (account._nfs_udptcp.equals("tcp"))
				insertpart += "t";
			if (account._nfs_forcemountprotocol==true)
				insertpart += "m";
			
			host = beginpart + ":" + account._dest_port1 + insertpart + endingpart;
		}
		
		
		
		
		
		//first check that the location exists before we continue
		String destpath = FileUtils.appendPath(host,currentFile.getPath());
		// The root keeps its slash; other paths lose the trailing slash before the existence
		// check.
		if (!currentFile.getPath().equals("/")) {
			//we don't want to strip off the last /... some can't handle... is this needed?
			if (destpath.endsWith("/"))
				destpath = destpath.substring(0,destpath.length()-1);
		}
		//Creates an com.sun.xfile.XFile object to access the extension
		com.sun.xfile.XFile xf = new com.sun.xfile.XFile(destpath);
		// A missing target makes initialize fail before any login is attempted.
		if (!xf.exists()) {
			return false;
		}
		XFileExtensionAccessor xfile1a = (XFileExtensionAccessor) (xf).getExtensionAccessor();
		// Logs in through PCNFSD with the account's username and password; if that fails, the
		// client stays uninitialized.
		if (xfile1a.loginPCNFSD(host, account._login_username, account._login_password)==false) {
			return false;
		}
		initialized = true;
		if (isInitialized()==false)
			return false;
		return true;
	}

	@Override
	public boolean shutdown() throws Exception {
		// Clearing the flag makes any running transfer loop stop at its next chunk.
		initialized = false;
		return true;
	}

	@Override
	public boolean isAvailable() throws Exception {
		return true;
	}

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	@Override
	public boolean isPaused() throws Exception {
		return false;
	}
	
	
	
	public boolean deleteDirectory(DataRemoteaccountsFiles file) throws Exception {
		if (!file.isDirectory())
			throw new Exception("Delete error: Not a directory.");
		//
		String sfile = FileUtils.appendPath(host,file.getPath());
		//
		XFile thefile = new XFile(sfile);
		// Uses the same canonical-path guard and delete order as canCreateFile.
		if (!thefile.getAbsolutePath().equals(thefile.getCanonicalPath()))
			return false;
		if (thefile.exists() && thefile.isDirectory()) {
			deleteContents(sfile);
		}
		if (!thefile.delete())
			return false;
		return true;
	}
	
	/**
	 * Depth-first removal of everything under dirname, which must end with '/' because child names
	 * are concatenated directly. Failed deletes are ignored; only the caller's final delete of the
	 * top directory is checked.
	 */
	private void deleteContents(String dirname) {
        XFile dir = new XFile(dirname);
        String[] children = dir.list();
        if (children == null){
            return;
        }
        for (int i = 0; i < children.length; i++) {
            String filename = children[i];
            String fileFN = dirname + filename;
            XFile filef = new XFile(fileFN);
            if (filef.isDirectory()) {
            	// A subdirectory is emptied before it is deleted, and its path gets a trailing
            	// slash so the recursion can keep concatenating names.
            	deleteContents(fileFN + "/");
            	filef.delete();
            } else {
            	filef.delete();
            }
        }
    }

	public boolean renameDirectory(DataRemoteaccountsFiles sfile, DataRemoteaccountsFiles dfile) throws Exception {
		String sdir = FileUtils.appendPath(host,sfile.getPath());
		String ddir = FileUtils.appendPath(host,dfile.getPath());
		
		XFile sdirf = new XFile(sdir);
		XFile ddirf = new XFile(ddir);
		
		// Returns the result of renameTo directly; both paths are under the same host.
		return sdirf.renameTo(ddirf);
	}

}
