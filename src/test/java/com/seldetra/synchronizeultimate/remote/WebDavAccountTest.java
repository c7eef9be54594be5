package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.sync.TransferUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A "webdav1" account as viewRemoteaccountWebDAV fills it, against Debian's apache2 with mod_dav_fs
 * (started here on a free loopback port: basic auth on the DAV folder, digest auth on its "d" folder).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavAccountTest {
	private static File root, dav;
	private static int port;
	private static Process apache;
	private serviceAll service;

	@BeforeClass
	public static void startApache() throws Exception {
		root = Files.createTempDirectory("webdav").toFile();
		dav = new File(root, "dav");
		new File(dav, "d").mkdirs();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertEquals(0, new ProcessBuilder("htpasswd", "-bc", root + "/htpasswd", "alice", "secret").start().waitFor());
		String ha1 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("alice:dav:secret".getBytes())));
		Files.write(new File(root, "htdigest").toPath(), ("alice:dav:" + ha1 + "\n").getBytes());
		String m = "LoadModule %s_module /usr/lib/apache2/modules/mod_%s.so\n", conf = "ServerRoot " + root + "\nServerName localhost\nListen 127.0.0.1:" + port
				+ "\nPidFile " + root + "/pid\nErrorLog " + root + "/error.log\nUser #65534\nGroup #65534\nDavLockDB " + root + "/lock\nDocumentRoot " + dav + "\n";
		for (String mod : new String[]{"mpm_prefork", "authz_core", "authn_core", "authn_file", "authz_user", "auth_basic", "auth_digest", "dav", "dav_fs"})
			conf += String.format(m, mod, mod);
		conf += "<Directory " + dav + ">\nDav On\nAuthType Basic\nAuthName dav\nAuthUserFile " + root + "/htpasswd\nRequire valid-user\n</Directory>\n"
				+ "<Location /d>\nAuthType Digest\nAuthName dav\nAuthDigestProvider file\nAuthUserFile " + root + "/htdigest\n</Location>\n";
		Files.write(new File(root, "httpd.conf").toPath(), conf.getBytes());
		new ProcessBuilder("chmod", "-R", "a+rwX", root.getPath()).start().waitFor();
		// own session: on stop apache2 signals its whole process group
		apache = new ProcessBuilder("setsid", "/usr/sbin/apache2", "-f", root + "/httpd.conf", "-DFOREGROUND").redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("apache2 did not start: " + read(new File(root, "out.log")));
	}

	@AfterClass
	public static void stopApache() throws Exception {
		apache.destroy();
		apache.waitFor();
	}

	@Before
	public void startService() {
		service = Robolectric.buildService(serviceAll.class).create().get();
		DataRemoteaccounts storage = new DataRemoteaccounts();
		storage.general_uniqueid = "storage";
		storage.general_remoteaccounttype = "internal1";
		service.remoteAccounts.add(storage);
		service.remoteAccounts.add(account("dav", "127.0.0.1"));
	}

	// the fields viewRemoteaccountWebDAV sets on a new account (defaults, then the General tab)
	private static DataRemoteaccounts account(String id, String host) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = a.general_name = id;
		a.general_remoteaccounttype = "webdav1";
		a._connection_protocol1 = "http";
		a._other_buffer1 = 1024;
		a._connection_enablesslverification1 = true;
		a._dest_host = host;
		a._dest_port1 = port;
		a._login_username = "alice";
		a._login_password = "secret";
		return a;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		d.mkdirs();
		for (String f : files) {
			new File(d, f).getParentFile().mkdirs();
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		new ProcessBuilder("chmod", "-R", "a+rwX", d.getPath()).start().waitFor();
		return d;
	}

	private static DataRemoteaccountsFiles file(String path) {
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		if (path.startsWith(root.getPath()))
			f.updateFromLocal(path);
		else
			f.updateFromPath(path);
		return f;
	}

	// a job as the file manager builds it: from the folder of account 1 to the folder of account 2
	private void job(String type, int from, String folder1, int to, String folder2, DataRemoteaccountsFiles selected, String name) throws Exception {
		DataFilemanager fm1 = new DataFilemanager();
		fm1._DataRemoteaccounts = service.remoteAccounts.get(from);
		fm1.general_currentfolder = folder1;
		DataFilemanager fm2 = new DataFilemanager();
		fm2._DataRemoteaccounts = service.remoteAccounts.get(to);
		fm2.general_currentfolder = folder2;
		ArrayList<DataRemoteaccountsFiles> list = new ArrayList<>();
		if (selected != null)
			list.add(selected);
		DataJob job = TransferUtils.createJob(fm1, list, "filemanager", type);
		job._DataFilemanager_2 = fm2;
		job._DataRemoteaccounts_2 = (DataRemoteaccounts) fm2._DataRemoteaccounts.clone();
		job._DataJobPart_array_1.get(0)._newfolder_name = job._DataJobPart_array_1.get(0)._name_newname = name;
		service.startFileManagerJob(fm2, service.settings._DataFilemanagerSettings, job);
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(60, TimeUnit.SECONDS);
		assertEquals(type + ": " + done._stats_message, "ok", done._stats_status);
		assertFalse(done._ClassWorkerThreadFileManager.hasError);
	}

	@Test
	public void fileManagerJobsMakeFolderUploadRenameDownloadAndDelete() throws Exception {
		File up = dir("up", "a.txt"), down = dir("down");
		job("newfolder", 1, "/", 1, "/", null, "docs");
		assertTrue(new File(dav, "docs").isDirectory());
		job("copy", 0, up + "/", 1, "/docs/", file(up + "/a.txt"), null);
		job("rename", 1, "/docs/", 1, "/docs/", file("/docs/a.txt"), "b.txt");
		assertEquals("a.txt", read(new File(dav, "docs/b.txt")));
		job("copy", 1, "/", 0, down + "/", file("/docs/"), null);
		assertEquals("a.txt", read(new File(down, "docs/b.txt")));
		job("delete", 1, "/", 1, "/", file("/docs/"), null);
		assertFalse(new File(dav, "docs").exists());
	}

	private String sync(String type, String local) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = type;
		p._synctype = type;
		p._requiredlocalfreespaceinmb = 0;
		p._connection1_uniqueid = "storage";
		p._connection2_uniqueid = "dav";
		p._connection1_startfolder = local + "/";
		p._connection2_startfolder = "/sync/";
		service.syncProfiles.add(p);
		service.startSync(type);
		return service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS)._stats_status;
	}

	@Test
	public void syncProfileUploadsToAndDownloadsFromTheServer() throws Exception {
		dir("dav/sync");
		assertEquals("ok", sync("toright", dir("sup", "a.txt", "sub/b.txt").getPath()));
		assertEquals("sub/b.txt", read(new File(dav, "sync/sub/b.txt")));
		File down = dir("sdown");
		assertEquals("ok", sync("toleft", down.getPath()));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	// a provider preset's host shape (webdav1_nomadesk1: "webdav.nomadesk.com/%id%/") on the digest folder
	@Test
	public void presetHostWithIdAndDigestAuthenticationWithoutPreemptiveBasic() throws Exception {
		dir("dav/d", "x.txt");
		DataRemoteaccounts a = account("digest", "127.0.0.1/%id%/");
		a.general_remoteaccounttype = "webdav1_nomadesk1";
		a._login_id = "d";
		a._connection_disablepreemptiveauth1 = true;
		RemoteClient client = new WebDavAccount(service, null, a);
		client.initialize();
		DataRemoteaccountsFiles x = client.listFiles().get("/x.txt");
		assertEquals(5, x.length());
		assertTrue(x.lastModified() > 0);
	}
}
