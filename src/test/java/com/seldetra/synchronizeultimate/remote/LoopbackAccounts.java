package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.sync.TransferUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shared by the account and job tests: the service with a local-storage account, temp folders, servers on loopback, the two jobs. */
public abstract class LoopbackAccounts {
	/**
	 * Fresh for each test; accounts and profiles added to its lists are looked up by their unique
	 * ids when syncs and jobs start.
	 */
	protected serviceAll service;
	protected File root;
	/**
	 * Free at setup time and set again by tests whose server needs a fixed port.
	 */
	protected int port;
	/**
	 * Processes launched by start, destroyed and reaped after each test.
	 */
	private final List<Process> servers = new ArrayList<>();

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("loopback").toFile();
		root.setExecutable(true, false); // servers that run as their own users walk into their folders here
		DataRemoteaccounts storage = new DataRemoteaccounts();
		storage.general_uniqueid = "storage";
		storage.general_remoteaccounttype = "internal1";
		service.remoteAccounts.add(storage);
		// Port 0 asks the system for any free port; the socket is closed on leaving the block so
		// the server under test can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
	}

	@After
	public void stopServers() throws Exception {
		for (Process p : servers) {
			p.destroy();
			// Waiting for each exit keeps a server from writing into the root while it is being
			// removed.
			p.waitFor();
		}
		// Removes the whole tree in one call, nested folders included.
		new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
	}

	/**
	 * The type doubles as unique id and name, so two accounts of one type in a test would share an
	 * id; every account points at loopback on this test's port.
	 */
	protected DataRemoteaccounts account(String type) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = a.general_name = type;
		a.general_remoteaccounttype = type;
		a._dest_host = "127.0.0.1";
		a._dest_port1 = port;
		service.remoteAccounts.add(a);
		return a;
	}

	/**
	 * Each listed file is written with its own relative path as content, e.g. 'sub/b.txt' holds
	 * the text sub/b.txt, so reading a file back checks both where it landed and what it holds;
	 * parent folders are made first.
	 */
	protected File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		d.mkdirs();
		for (String f : files) {
			new File(d, f).getParentFile().mkdirs();
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		return d;
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Starts a server process in its own session (some servers signal their whole process group when they stop) and waits
	 * until it accepts on the port (TCP), or a short while (UDP).
	 */
	protected void start(boolean tcp, String... command) throws Exception {
		// All server output goes to one log under root, which becomes the failure message if the
		// server never comes up.
		File log = new File(root, "server.log");
		List<String> line = new ArrayList<>(Arrays.asList(command));
		line.add(0, "setsid");
		Process p = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(log).start();
		servers.add(p);
		// Up to 100 tries 100 ms apart, about ten seconds; a process that has already exited ends
		// the wait and fails with its log.
		for (int i = 0; i < 100; i++) {
			if (!p.isAlive())
				break;
			// There is nothing to connect to for UDP, so after ten tries, about one second, the
			// server is taken as started.
			if (!tcp && i == 10)
				return;
			// A successful connection means the TCP server is listening.
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server did not start: " + read(log));
	}

	/** A sync profile between a local folder and the account, run as serviceAll runs it; returns "ok" or the status, message and failed files' errors. */
	protected String sync(String type, DataRemoteaccounts account, String remoteFolder, File local) throws Exception {
		return run(profile(type, account, remoteFolder, local));
	}

	protected DataSyncprofiles profile(String type, DataRemoteaccounts account, String remoteFolder, File local) {
		DataSyncprofiles p = new DataSyncprofiles();
		// The count of profiles makes each id unique within a test: a first toright profile is
		// 'toright0', a following toleft one 'toleft1'.
		p.general_uniqueid = type + service.syncProfiles.size();
		p._synctype = type;
		// A 0 MB requirement keeps the free-space check from stopping the sync.
		p._requiredlocalfreespaceinmb = 0;
		// Connection 1 is always the local storage account and connection 2 the account under
		// test, so "toright" uploads and "toleft" downloads.
		p._connection1_uniqueid = "storage";
		p._connection2_uniqueid = account.general_uniqueid;
		// Start folders are folder paths and end in a slash.
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		return p;
	}

	protected String run(DataSyncprofiles p) throws Exception {
		service.startSync(p.general_uniqueid);
		// startSync appends its worker thread, so the last entry is the one just started; get
		// blocks up to 120 seconds and throws past that.
		DataWorkerThread done = service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		String result = done._stats_status.equals("ok") ? "ok" : done._stats_status + ": " + done._stats_message;
		// Every failed file (status -1) appends its error, so a sync that ends "ok" with a failed
		// file still fails the "ok" comparison.
		for (DataJobPart part : done._ClassWorkerThreadSynchronize.job._DataJobPart_array_1)
			for (DataJobPartFile f : part._DataJobPartFile_array)
				result += f.general_statistics_status == -1 ? "; " + f.general_statistics_error_message : "";
		return result;
	}

	/** Uploads a.txt and sub/b.txt to the account by sync, checks them in serverDir, then syncs them back into an empty folder. */
	protected void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir) throws Exception {
		assertEquals("ok", sync("toright", account, remoteFolder, dir("up", "a.txt", "sub/b.txt")));
		assertEquals("a.txt", read(new File(serverDir, "a.txt")));
		assertEquals("sub/b.txt", read(new File(serverDir, "sub/b.txt")));
		// Created empty, so the second sync has to fetch every file.
		File down = dir("down");
		assertEquals("ok", sync("toleft", account, remoteFolder, down));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	protected DataRemoteaccountsFiles file(String path, boolean local) {
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		// true fills the entry from a device path, false from a path on the remote account;
		// folders are passed with a trailing slash.
		if (local)
			f.updateFromLocal(path);
		else
			f.updateFromPath(path);
		return f;
	}

	/** A file manager job as the file manager builds it: the selected entry (if any) of folder1 (on account 1) to folder2 (on account 2); name for a new folder or rename. */
	protected void job(String type, DataRemoteaccounts from, String folder1, DataRemoteaccounts to, String folder2, DataRemoteaccountsFiles selected, String name) throws Exception {
		// Each side gets its own file manager state holding its account and current folder.
		DataFilemanager fm1 = new DataFilemanager();
		fm1._DataRemoteaccounts = from;
		fm1.general_currentfolder = folder1;
		DataFilemanager fm2 = new DataFilemanager();
		fm2._DataRemoteaccounts = to;
		fm2.general_currentfolder = folder2;
		ArrayList<DataRemoteaccountsFiles> list = new ArrayList<>();
		if (selected != null)
			list.add(selected);
		// createJob builds the job from the source side and the selection; the destination state,
		// a clone of its account and the name are set on the job before it starts.
		DataJob job = TransferUtils.createJob(fm1, list, "filemanager", type);
		job._DataFilemanager_2 = fm2;
		job._DataRemoteaccounts_2 = (DataRemoteaccounts) to.clone();
		// The one name fills both the new-folder and rename fields of the first part; for copy,
		// delete or killprocess it stays null.
		job._DataJobPart_array_1.get(0)._newfolder_name = job._DataJobPart_array_1.get(0)._name_newname = name;
		service.startFileManagerJob(fm2, service.settings._DataFilemanagerSettings, job);
		// The job just started is the last in fileManagerThreads; get waits up to 60 seconds.
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(60, TimeUnit.SECONDS);
		// The job's message goes into the failure text so a failed job shows why.
		assertEquals(type + ": " + done._stats_message, "ok", done._stats_status);
		// A job can end "ok" and still flag an error, so both are checked.
		assertFalse(done._ClassWorkerThreadFileManager.hasError);
	}

	protected DataRemoteaccounts storage() {
		// Index 0 is the storage account added in startService before any other.
		return service.remoteAccounts.get(0);
	}
}
