/*
 * Connects the synchronizer to a MEGA cloud account or public folder through the MEGA SDK, and
 * turns each SDK operation into a blocking call. Every request follows one pattern: reset the
 * shared volatile fields waiting, failed and errorMessage, give the SDK a listener that sets them
 * from its callbacks, then poll every 200 ms until waiting clears and throw errorMessage if failed
 * is set. findNode turns records into SDK nodes: it prefers a stored handle and otherwise picks a
 * root node from the account's folder structure and resolves the rest of the path beneath it.
 * initialize must run after construction and before listing or transfers, because it logs in and
 * loads the node tree that lookups need.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataStatic;
import com.seldetra.synchronizeultimate.util.ArchiveUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nz.mega.sdk.MegaAccountDetails;
import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaProxy;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;
import nz.mega.sdk.megaJNI;

/**
 * Because all operations share the three status fields, an instance awaits one SDK request at a
 * time. Starting a second call while one is pending resets the first call's flags.
 */
public class MegaRemote extends RemoteClient {

	/**
	 * Both static values are passed to the MegaApiAndroid constructor each time an instance is
	 * built.
	 */
	public static String appKey = "YOUR_MEGA_APP_KEY";
	public static String appName = "Sample Studio";
	/**
	 * Created at the end of the constructor and set to null by shutdown, so no method may be
	 * called on this instance after shutdown.
	 */
	MegaApiAndroid api = null;
	/**
	 * SDK callback threads write this field and the polling loop on the calling thread reads it;
	 * volatile makes the writes visible to the loop without locking. It is set true before each
	 * request and cleared by the finish callback or a request temporary-error callback.
	 */
	volatile boolean waiting=false;
	volatile boolean failed=false;
	/**
	 * Holds the last SDK error as "code: text"; this string becomes the exception message whenever
	 * failed is set.
	 */
	volatile String errorMessage="";
	/**
	 * Directory holding the unpacked native libraries: the parent of the app's files directory
	 * plus /mega1/.
	 */
	String libDir = "";

	/**
	 * Filled by the account-details callback in getInfoList and read only there, for the quota
	 * figures.
	 */
	MegaAccountDetails accountDetails=null;

	/**
	 * Unpacks and loads the native SDK library before it creates the API object, because
	 * MegaApiAndroid needs the native code loaded. It does not log in.
	 */
	public MegaRemote(Context context, EventLogger logger, DataRemoteaccounts account) {
		super(context, logger, account);
		libDir = this.context.getFilesDir().getParent() + "/mega1/";

		jobCallback.reportMessage("Preparing...");
		// The three per-ABI libraries and a marker file named after DataStatic._version_megalibs
		// must all exist. If any is missing, the whole archive is restored, so a new marker value
		// forces a fresh unpack.
		if(!new File(libDir + "libmega-arm64-v8a.so").exists() || !new File(libDir + "libmega-armeabi-v7a.so").exists() || !new File(libDir + "libmega-x86.so").exists() || !new File(libDir + DataStatic._version_megalibs).exists()) {
			jobCallback.reportMessage("Copying data...");
			ArchiveUtils.restoreBackup(this.context, R.raw.datamega1, "mega1", DataStatic._version_megalibs);
			try { FileUtils.chmod(libDir + "libmega-armeabi.so", "777"); } catch(Exception e) {}
			try { FileUtils.chmod(libDir + "libmega-x86.so", "777"); } catch(Exception e) {}
		}

		jobCallback.reportMessage("Loading...");
		// megaJNI.isloaded stops the native library being loaded twice when several instances are
		// created in one process.
		if(!megaJNI.isloaded) {
			// Devices below API 21 report a single ABI in CPU_ABI; newer ones list theirs in
			// SUPPORTED_ABIS with the preferred one first. Example: "arm64-v8a" contains both
			// "arm" and "64" and maps to arm64-v8a; "x86_64" contains "x86" but not "arm" and maps
			// to x86; an unmatched value such as "mips" keeps the default armeabi-v7a.
			String strCpu = android.os.Build.VERSION.SDK_INT < 21 ? android.os.Build.CPU_ABI : android.os.Build.SUPPORTED_ABIS[0];
			strCpu = strCpu.toLowerCase();
			String strTmp = "armeabi-v7a";
			if (strCpu.contains("arm") && strCpu.contains("64")) {
				strTmp = "arm64-v8a";
            } else if (strCpu.contains("arm")) {
				strTmp = "armeabi-v7a";
            } else if (strCpu.contains("x86")) {
				strTmp = "x86";
            }
			String strLib = "libmega-" + strTmp + ".so";
			megaJNI.loadNative(libDir + strLib);
		}

		// Created only after the native library is loaded, so the JNI calls it makes can resolve.
		api = new MegaApiAndroid(appKey, appName, null);

	}

	/**
	 * Converts SDK nodes into file records keyed by their full path under pathIn. Two nodes with
	 * the same name give the same key, so the later one replaces the earlier in the map.
	 */
	public HashMap<String, DataRemoteaccountsFiles> toRemoteFiles(ArrayList<MegaNode> items, String pathIn) {

		HashMap<String, DataRemoteaccountsFiles> output = new HashMap<String, DataRemoteaccountsFiles>();

		for (MegaNode item: items) {

			DataRemoteaccountsFiles current = new DataRemoteaccountsFiles();

			current.setName(item.getName());
			// The handle is stored as a decimal string; findNode parses it back with
			// Long.parseLong to fetch the node directly.
			current.setID(item.getHandle() + "");

			// SDK times are in seconds and the records hold milliseconds, so 1,000 s becomes
			// 1,000,000 ms.
			current.setCreatedTime(item.getCreationTime() * 1000);
			current.setLastModified(item.getModificationTime() * 1000);

			current.setLength(item.getSize());

			// The raw type code is kept as a string next to the file and directory flags derived
			// from it, and the SDK fingerprint is kept as the hash.
			current.setType(""+item.getType());
			current.setHash(item.getFingerprint());

			// type 0 is a file, every other node type is treated as a directory
			if(item.getType()==0){ current.setIsFile(true); }
			else if(item.getType()==1){ current.setIsDir(true); }
			else if(item.getType()==3){ current.setIsDir(true); }
			else if(item.getType()==2){ current.setIsDir(true); }
			else if(item.getType()==4){ current.setIsDir(true); }
			else if(item.getType()==-1){ current.setIsDir(true); }
			// The node's own isFile and isFolder answers are applied after the type-code mapping.
			if(item.isFile()){ current.setIsFile(true); }
			else if(item.isFolder()){ current.setIsDir(true); }

            item.isPublic();
            item.isRemoved();

            // A node that matched neither test is recorded as a file, so every record has a kind.
            if(!current.isFile() && !current.isDirectory()) {
                current.setIsFile(true);
            }

            // Directories report length 0 whatever size the SDK gives.
            if(current.isDirectory()) {
                // set size 0
                current.setLength(0);
            }

            // Directory paths are built with appendPath and file paths with joinPath; the
            // resulting path is also the map key.
            current.setPath(current.isDirectory()?FileUtils.appendPath(pathIn,current.getName()):FileUtils.joinPath(pathIn,current.getName()));
			output.put(current.getPath(),current);
		}
		return output;
	}


	/**
	 * Cancels pending transfers under the two type codes 0 and 1, then always returns true; it
	 * makes no server check.
	 */
	@Override
	public boolean isAvailable() throws Exception {

		api.cancelTransfers(0);
		api.cancelTransfers(1);

	    return true;
	}

	/**
	 * Copies a remote node on the server, under a new name, into the target's parent folder, with
	 * no download. Blocks until the SDK reports the result and throws the SDK's error text on
	 * failure.
	 */
	@Override
	public boolean copyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		MegaNode fileNode = findNode(file);

		// The parent record is built with an empty ID so that findNode resolves it by path; a
		// non-empty ID would make findNode fetch by handle instead.
		DataRemoteaccountsFiles dtargetPath = new DataRemoteaccountsFiles();
		dtargetPath.setIsDir(true);
		dtargetPath.setIsFile(false);
		dtargetPath.setPath(target.getParent());
		dtargetPath.setID("");
		dtargetPath.updateFromPath();

		MegaNode targetNode = findNode(dtargetPath);


		// The flags are reset just before the request so a leftover result from an earlier call
		// cannot end this wait.
		waiting = true;
		failed = false;
        errorMessage="";
		api.copyNode(fileNode, targetNode, target.getName(), new MegaRequestListenerInterface() {
            String operation = "copy";

			@Override
			public void onRequestStart(MegaApiJava api, MegaRequest request) {
			}

			@Override
			public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
				// A temporary error ends the wait and marks the call failed, so the first
				// retryable error is reported as a failure instead of being waited out.
				Log.e(""+operation, "onRequestTemporaryError");
				waiting=false;
				failed=true;
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
				// Any code other than API_OK counts as failure. waiting is cleared last, so the
				// loop already sees failed and errorMessage set when it wakes.
				if (e.getErrorCode() != MegaError.API_OK) {
					failed=true;
					errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting=false;
			}

            @Override
            public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
            {

            }
        });

		// Polls every 200 ms with no time limit; interruptions are swallowed and the loop keeps
		// going until a callback clears waiting.
		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		if (failed)
			throw new Exception(errorMessage);
		return true;
	
	}


	/**
	 * Throws unless the record is a directory. It returns false, instead of throwing, when lookup
	 * fails or yields null, and true when a node is found.
	 */
	@Override
	public boolean canRead(DataRemoteaccountsFiles file) throws Exception {

		if(!file.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
		}

		MegaNode node=null;
		try {
            node = findNode(file);
		} catch(Exception e) {
			return false;
		}
		if(node==null) {
			return false;
		}

		return true;

	
	}


	/**
	 * Downloads the remote file to the local path in target, reporting progress while it runs.
	 * Throws if the record is not a file or the transfer ends with an error.
	 */
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {


		if(!file.isFile()) {
			throw new Exception("Download error: Not a file.");
		}

		MegaNode node = findNode(file);
		// Called before the transfer starts; reportElapsed after the wait is its counterpart.
		reportFinishTime();

		waiting = true;
		failed = false;
        errorMessage="";
		api.startDownload(node, target.getPath(), new MegaTransferListenerInterface() {
            String operation = "downloading";

            long lastUpdate = (new Date()).getTime();

			@Override
			public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {

				return false;
			}

			@Override
			public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
				// Transfer temporary errors only record the message and leave waiting set. The
				// transfer keeps running, and onTransferFinish alone decides success.
				Log.e(""+operation, "onTransferTemporaryError");
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {

			}

			@Override
			public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {

				if (e.getErrorCode() != MegaError.API_OK) {
					failed=true;
					errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting=false;
			}

			@Override
			public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {

                // Progress is sent only when more than 2,000 ms have passed since the last report.
                // With lastUpdate at 0, updates at 1,500 and 2,000 ms are skipped; one at 2,100 ms
                // is reported and becomes the new lastUpdate.
                if((new Date()).getTime()-(1000*2)>lastUpdate) {
                    // report progress at most every 2 seconds
                    reportProgress(transfer.getTransferredBytes(),transfer.getTotalBytes());
                    lastUpdate = (new Date()).getTime();
                }

			}

		});

		while (waiting) {
			try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
		}

		// Reported even when the transfer failed, before the error is thrown.
		reportElapsed(target.length());

		if (failed)
			throw new Exception(errorMessage);
		return true;
	
	}

	/**
	 * Applies proxy and HTTPS settings, logs in, loads the node tree if needed and records whether
	 * the session is usable. Login errors are thrown to the caller.
	 */
	@Override
	public boolean initialize() throws Exception {

		// An empty proxy type leaves the SDK's proxy settings untouched. "custom" uses the
		// account's host and, unless anonymous login is set, its username and password. Any other
		// non-empty value selects automatic proxy detection.
		if(!account._proxy_type.equals("")){
			MegaProxy proxyInfo=new MegaProxy();
			if(account._proxy_type.equals("custom")){
				proxyInfo.setProxyType(MegaProxy.PROXY_CUSTOM);
				proxyInfo.setProxyURL(account._proxy_host);
				if(!account._proxy_login_anonymous)
					proxyInfo.setCredentials(account._proxy_username, account._proxy_password);
			} else {
				proxyInfo.setProxyType(MegaProxy.PROXY_AUTO);
			}
			api.setProxySettings(proxyInfo);
		}

		api.useHttpsOnly(account._connection_alwaysusessl1);

		// Folder structure 99 logs in to the public folder at _dest_url without credentials. Every
		// other value logs in with the account's username and password.
		if(account._folder_structure==99){

			waiting=true;
			failed=false;
            errorMessage = "";
			api.loginToFolder(account._dest_url, new MegaRequestListenerInterface() {
                String operation = "loginpublicfolder";

				@Override
				public void onRequestStart(MegaApiJava api, MegaRequest request) {
				}

				@Override
				public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
					Log.e(""+operation, "onRequestTemporaryError");
					waiting=false;
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}

				@Override
				public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
					if (e.getErrorCode() != MegaError.API_OK) {
						failed=true;
						errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
					}
					waiting=false;
				}

                @Override
                public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
                {

                }
            });
			while (waiting) {
				try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
			}
			if (failed)
				throw new Exception(errorMessage);


		} else {
			waiting=true;
			failed=false;
            errorMessage="";
			api.login(account._login_username, account._login_password, new MegaRequestListenerInterface() {
                String operation = "login";

                @Override
				public void onRequestStart(MegaApiJava api, MegaRequest request) {
				}

				@Override
				public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
                    Log.e(""+operation, "onRequestTemporaryError");
					waiting=false;
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}

				@Override
				public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
					if (e.getErrorCode() != MegaError.API_OK) {
						failed=true;
						errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
					}
					waiting=false;
				}

                @Override
                public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
                {

                }
            });
			while (waiting) {
				try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
			}
			if (failed)
				throw new Exception(errorMessage);
		}
		
		// Node lookups need the file system loaded, so it is fetched right after login if the SDK
		// does not have it yet.
		if (!api.isFilesystemAvailable()) {

			fetchNodes();
		}

		// For a public folder, the session counts as ready once the folder login has succeeded.
		// Otherwise readiness follows the SDK login state, where the code treats any non-zero
		// value as logged in.
		if(account._folder_structure==99) {
			initialized=true;
		} else {
			if (api.isLoggedIn()!=0) {
				initialized=true;
			} else {
				initialized=false;
			}
		}
		return initialized;
	
	}

	/**
	 * Creates a folder named after the record inside its parent, which is resolved by path. Throws
	 * if the record is not a directory or the SDK rejects the request.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {


		if (!file.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
		}

		DataRemoteaccountsFiles dtargetPath = new DataRemoteaccountsFiles();
		dtargetPath.setIsDir(true);
		dtargetPath.setIsFile(false);
		dtargetPath.setPath(file.getParent());
		dtargetPath.setID("");
		dtargetPath.updateFromPath();

		MegaNode targetNode = findNode(dtargetPath);

		waiting = true;
		failed = false;
        errorMessage="";
		api.createFolder(file.getName(), targetNode, new MegaRequestListenerInterface() {
            String operation = "createdir";

			@Override
			public void onRequestStart(MegaApiJava api, MegaRequest request) {
			}

			@Override
			public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
				Log.e(""+operation, "onRequestTemporaryError");
				waiting=false;
				failed=true;
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
				if (e.getErrorCode() != MegaError.API_OK) {
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting=false;
			}

            @Override
            public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
            {

            }
        });

		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		if (failed)
			throw new Exception(errorMessage);
		return true;
	
	}

	/**
	 * Moves nothing; returns only the canAccess result for the source record.
	 */
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		return canAccess(file);
	
	}

	/**
	 * Requests logout without waiting for its result, then drops the API object, so the instance
	 * cannot be used again.
	 */
	@Override
	public boolean shutdown() throws Exception {

		api.logout();

		api = null;
		initialized = false;
		return true;
	
	}

	/**
	 * Directories go through deleteDirectory and files go straight to canCreateFile; both end in
	 * the same delete logic.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {

		if (file.isDirectory()) {
			return deleteDirectory(file);
		}

		return canCreateFile(file);
	
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		return canAccess(file);
	
	}

	/**
	 * Deletes the record's node. By default the node is moved to the rubbish node; it is removed
	 * outright when the account is rooted at the rubbish node (structure 4), when a structure -1
	 * path starts with the rubbish node's name, or when permanent deletion is set.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles file_ori) throws Exception {

		MegaNode node = findNode(file_ori);

		int deleteMode = 0;

		// items already in the rubbish bin, or permanent deletion, are removed instead of moved
		if (account._folder_structure == 4 || (account._folder_structure == -1 && file_ori.getPathPart(1).equals(api.getRubbishNode().getName()))) {
			deleteMode = 2;
		}
		// Example: with structure 2 and _delete_permanently false, deleteMode stays 0 and the node
		// is moved. The same record with _delete_permanently true gets mode 2 and is removed.
		if (account._delete_permanently) {
			deleteMode = 2;
		}

		if (deleteMode == 0) {
			waiting = true;
			failed = false;
            errorMessage="";
			api.moveNode(node, api.getRubbishNode(), new MegaRequestListenerInterface() {
                String operation = "move rubbish";

                @Override
				public void onRequestStart(MegaApiJava api, MegaRequest request) {
				}

				@Override
				public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
					Log.e(""+operation, "onRequestTemporaryError");
					waiting=false;
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}

				@Override
				public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
					if (e.getErrorCode() != MegaError.API_OK) {
						failed=true;
                        errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
					}
					waiting=false;
				}

                @Override
                public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
                {

                }
            });

			while (waiting) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}

			if (failed)
				throw new Exception(errorMessage);

		} else {

			waiting = true;
			failed = false;
            errorMessage="";
			api.remove(node, new MegaRequestListenerInterface() {
                String operation = "delete";

                @Override
				public void onRequestStart(MegaApiJava api, MegaRequest request) {
				}

				@Override
				public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
					Log.e(""+operation, "onRequestTemporaryError");
					waiting=false;
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}

				@Override
				public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
					if (e.getErrorCode() != MegaError.API_OK) {
						failed=true;
                        errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
					}
					waiting=false;
				}

                @Override
                public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
                {

                }
            });

			while (waiting) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}

			if (failed)
				throw new Exception(errorMessage);

		}

		return true;
	
	}

	/**
	 * Returns true without asking the server.
	 */
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {

		return true;
	
	}

	/**
	 * Lists the folder in currentFile. Fails with "Not connected" when isInitialized reports no
	 * session, and loads the node tree first if the SDK lacks it.
	 */
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {

		if (!isInitialized()) {
			throw new Exception("Not connected");
		}

		// Ensure the file system is available
		if (!api.isFilesystemAvailable()) {

			fetchNodes();
		}

		// currentFile is a base-class field and selects which folder is listed.
		return listPath(currentFile);

	
	}

	/**
	 * Returns true without asking the server.
	 */
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {

		return true;
	
	}

	/**
	 * Like the other permission checks here, this only consults canAccess; nothing is changed on
	 * the server.
	 */
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {


		return canAccess(file);
	
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		return canAccess(file);
	
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {

		return canAccess(file);
	
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		return canAccess(file);
	
	}

	/**
	 * Builds display rows about the connection. For account logins it adds the email and the
	 * storage quota, fetched with a blocking account-details request.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {

		ArrayList<DataOther> infoList = new ArrayList<DataOther>();

		infoList.add(createTitleInfo("Server data"));

		if (api.isOnline()) {
			infoList.add(createInfo("Online", "yes"));
		} else {
			infoList.add(createInfo("Online", "no"));
		}

		infoList.add(createInfo("Version", api.getVersion()));
	

		if(account._folder_structure==99) {
			// logged in to a public folder, no account info available

			return infoList;
		}

		infoList.add(createInfo("Email", api.getMyEmail()));

        waiting = true;
        failed = false;
        errorMessage = "";
        api.getAccountDetails(new MegaRequestListenerInterface() {
            String operation = "account details";

            @Override
            public void onRequestStart(MegaApiJava api, MegaRequest request) {
            }

            @Override
            public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
                Log.e(""+operation, "onRequestTemporaryError");
                waiting=false;
                failed=true;
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
            }

            @Override
            public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {

                // Stored before the error check; the quota block below runs only when failed stays
                // false.
                accountDetails = request.getMegaAccountDetails();

                if (e.getErrorCode() != MegaError.API_OK) {
                    failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
                }
                waiting=false;
            }

            @Override
            public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
            {

            }
        });

		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

        // On failure the quota rows are left out and no exception is thrown. Each getter has its
        // own try, so a throwing getter leaves that figure at 0. Example: a total of 1,000 and 250
        // used give 750 free; if getStorageMax throws, total is 0 and free becomes -250.
        if(!failed) {
            long quota_total=0;
            long quota_used=0;
            long quota_free=0;
            try { quota_total = accountDetails.getStorageMax(); } catch(Exception e) {}
            try { quota_used = accountDetails.getStorageUsed(); } catch(Exception e) {}
            quota_free=quota_total-quota_used;

            infoList.add(createInfo("Storage total", FileUtils.formatSize(quota_total)));
            // Each figure appears twice: a formatted row for display and a raw byte count under a
            // fixed key.
            infoList.add(createInfoEntry("quota_total", "", "" + quota_total, false));
            infoList.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
            infoList.add(createInfoEntry("quota_free", "", "" + quota_free, false));
            infoList.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
            infoList.add(createInfoEntry("quota_used", "", "" + quota_used, false));
        }

		return infoList;

	
	}

	/**
	 * Creates no link; returns the canAccess result.
	 */
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {

		return canAccess(file);

	
	}

	/**
	 * Renames rather than verifies: directories go through renameDirectory and files straight to
	 * canSyncFiles, and both give the node the target's name.
	 */
	@Override
	public boolean canVerify(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {


		if (file.isDirectory()) {
			return renameDirectory(file,target);
		}

		return canSyncFiles(file,target);
	
	}

	/**
	 * Uploads the local file at the record's path into the remote folder in currentFile, keeping
	 * its name and modification time. Throws if the record is not a file or the transfer fails.
	 */
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles file) throws Exception {


		if (!file.isFile()) {
			throw new Exception("Upload error: Not a file.");
		}

		MegaNode node = findNode(currentFile);
		reportStartTime();

		waiting = true;
		failed = false;
        errorMessage="";
		// lastModified is in milliseconds and the SDK takes seconds; integer division drops the
		// remainder, so 5,999 ms becomes 5 s.
		api.startUpload(file.getPath(), node, file.getName(), (file.lastModified() / 1000), new MegaTransferListenerInterface() {
            String operation = "uploading";

            long lastUpdate = (new Date()).getTime();

			@Override
			public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
			}

			@Override
			public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
				if (e.getErrorCode() != MegaError.API_OK) {
					failed = true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting = false;
			}

			@Override
			public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {

				return false;
			}

			@Override
			public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
				Log.e(""+operation, "onTransferTemporaryError");
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {

				if((new Date()).getTime()-(1000*2)>lastUpdate) {
					// report progress at most every 2 seconds
					reportProgress(transfer.getTransferredBytes(),transfer.getTotalBytes());
					lastUpdate = (new Date()).getTime();
				}

			}
		});

		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		// Reported after the wait whether or not the upload succeeded.
		reportEnd(file.length());

		if (failed)
			throw new Exception(errorMessage);
		return true;
	
	}

	/**
	 * Renames the node in place to the target's name with renameNode. The target's parent folder
	 * is never used, so nothing is moved.
	 */
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		MegaNode fileNode = findNode(file);

		waiting = true;
		failed = false;
        errorMessage="";
		api.renameNode(fileNode, target.getName(), new MegaRequestListenerInterface() {
            String operation = "rename";

			@Override
			public void onRequestStart(MegaApiJava api, MegaRequest request) {
			}

			@Override
			public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
				Log.e(""+operation, "onRequestTemporaryError");
				waiting=false;
				failed=true;
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
				if (e.getErrorCode() != MegaError.API_OK) {
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting=false;
			}

            @Override
            public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
            {

            }
        });

		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		if (failed)
			throw new Exception(errorMessage);
		return true;
	
	}

	/**
	 * For a public folder, returns the flag that initialize set. Otherwise it re-reads the SDK
	 * login state and updates the flag to match, so an ended session shows up on the next call.
	 */
	@Override
	public boolean isInitialized() throws Exception {

		if(account._folder_structure==99) {
			return initialized;
		} else {
			if (api.isLoggedIn()!=0) {
				initialized=true;
				return true;
			} else {
				initialized=false;
				return false;
			}
		}
	
	}

	@Override
	public boolean requiresAuthentication() throws Exception {

		return true;
	
	}

	/**
	 * Decides whether an operation may touch a record. null is allowed, a public folder (99)
	 * always refuses, and under structure -1 the top level, which holds only the account's root
	 * nodes, is refused. Example: under -1, a directory with 0 path parts and a file with 1 part
	 * both return false, while a file with 2 parts returns true.
	 */
	public boolean canAccess(DataRemoteaccountsFiles path) {

		if(path==null)
			return true;

		if(account._folder_structure==-1) {
			// if path is directory and there is no path part, we do not have access
			if(path.isDirectory() && path.getPathPartAmount()<=0){
				return false;
			}

			// if path is file and there is only one path part, we do not have access
			if(path.isFile() && path.getPathPartAmount()<=1){
				return false;
			}
		} else if(account._folder_structure==99) {

			return false;
		}

		return true;


	
	}

	/**
	 * Returns a constant and does not check SDK state; isPaused below does the same.
	 */
	@Override
	public boolean supportsResume() throws Exception {

		return true;
	
	}

	@Override
	public boolean isPaused() throws Exception {

		return true;
	
	}

	/**
	 * Checks that the record is a directory, then deletes it with the same logic used for files.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles file) throws Exception {

		if (!file.isDirectory()) {
			throw new Exception("Delete error: Not a directory.");
		}

		return canCreateFile(file);
	
	}

	/**
	 * Chooses between listing the account's root nodes and listing one folder's children, based on
	 * folder structure and path depth.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listPath(DataRemoteaccountsFiles file) throws Exception {

		// if the destination folder structure is root, we simply list all "nodes" of the account
		if (account._folder_structure == -1 && file.getPathPartAmount() == 0) {
			return listRoots(file);
		} else {
			return listChildren(file);
		}

	
	}

	public boolean renameDirectory(DataRemoteaccountsFiles file, DataRemoteaccountsFiles target) throws Exception {

		if (!file.isDirectory()) {
			throw new Exception("Rename error: Not a directory.");
		}

		return canSyncFiles(file,target);
	
	}

	/**
	 * Resolves the folder with findNode and converts its direct children, building their paths
	 * under the folder's own path.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listChildren(DataRemoteaccountsFiles file) throws Exception {

		MegaNode parentNode = findNode(file);

		ArrayList<MegaNode> nodes = api.getChildren(parentNode);
		return toRemoteFiles(nodes, file.getPath());

	
	}

	/**
	 * Returns the root, inbox and rubbish nodes as top-level entries under "/"; parentPath is not
	 * consulted.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listRoots(DataRemoteaccountsFiles parentPath) throws Exception {

		ArrayList<MegaNode> list = new ArrayList<MegaNode>();
		list.add(api.getRootNode());
		list.add(api.getInboxNode());
		list.add(api.getRubbishNode());

		return toRemoteFiles(list, "/");
	
	}


	/**
	 * Resolves a record to an SDK node, loading the node tree first if needed. A stored ID is
	 * taken as a handle and wins over the path. Otherwise findRootNode picks the root, and the
	 * path from the second part on, via getPathPartAndNext(2), is looked up beneath it.
	 */
	public MegaNode findNode(DataRemoteaccountsFiles file) throws Exception {

		// Ensure the file system is available
		if (!api.isFilesystemAvailable()) {
			fetchNodes();
		}

		// if id is provided, we immediately return that one
		if (!file.getID().equals("")){
			// Long.parseLong throws NumberFormatException for an ID that is not a decimal number,
			// and the exception reaches the caller.
			return api.getNodeByHandle(Long.parseLong(file.getID()));
		}



		MegaNode rootNode = findRootNode(file);

		// if path only contains the root node, we can return this node
		if (file.getPathPartAmount()==1)
			return rootNode;

		return api.getNodeByPath(file.getPathPartAndNext(2), rootNode);
	
	}
	/**
	 * Picks the node that path lookups start from. Structures 2, 3 and 4 fix it to the root, inbox
	 * or rubbish node, and 99 uses the root node of the logged-in folder. Any other value matches
	 * the first path part against the three root node names and returns null when none matches.
	 */
	public MegaNode findRootNode(DataRemoteaccountsFiles file) throws Exception {

		// if id is provided, we immediately return that one
		if (file.getPathPartAmount()==1 && !file.getID().equals("")){
			return api.getNodeByHandle(Long.parseLong(file.getID()));
		}

		if (account._folder_structure == 2) {
			return api.getRootNode();
		}
		if (account._folder_structure == 3) {
			return api.getInboxNode();
		}
		if (account._folder_structure == 4) {
			return api.getRubbishNode();
		}
		if (account._folder_structure == 99) {
			return api.getRootNode();
		}

		// otherwise the first path part names the root node
		final String rootPath = file.getPathPart(1);
		if (rootPath.equals(api.getRootNode().getName())) {
			return api.getRootNode();
		}
		if (rootPath.equals(api.getInboxNode().getName())) {
			return api.getInboxNode();
		}
		if (rootPath.equals(api.getRubbishNode().getName())) {
			return api.getRubbishNode();
		}

		return null;
	}

	/**
	 * Loads the account's node tree with the same blocking request pattern. It runs whenever
	 * isFilesystemAvailable is false, and node lookups depend on it.
	 */
	public void fetchNodes() throws Exception {

		waiting = true;
		failed = false;
        errorMessage="";

		api.fetchNodes(new MegaRequestListenerInterface() {
            String operation = "fetchNodes";

			@Override
			public void onRequestStart(MegaApiJava api, MegaRequest request) {
			}

			@Override
			public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
				Log.e(""+operation, "onRequestTemporaryError");
				waiting=false;
				failed=true;
                errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
			}

			@Override
			public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
				if (e.getErrorCode() != MegaError.API_OK) {
					failed=true;
                    errorMessage=""+e.getErrorCode()+": "+e.getErrorString();
				}
				waiting=false;
			}

            @Override
            public void onRequestUpdate(MegaApiJava megaApiJava, MegaRequest megaRequest)
            {

            }
        });

		while (waiting) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		// Throws the SDK error so callers such as initialize and findNode stop before using a tree
		// that was never loaded.
		if (failed)
			throw new Exception(errorMessage);

	}

}
