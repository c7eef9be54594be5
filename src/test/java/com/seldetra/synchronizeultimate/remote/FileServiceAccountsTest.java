package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.HttpsStandIn;
import standin.MediaFireServer;
import standin.MeoCloudServer;
import standin.PCloudServer;
import standin.PogoplugServer;
import standin.PydioServer;
import standin.QnapFileStationServer;
import standin.SeafileServer;
import standin.SpiderOakServer;
import standin.SynologyFileStationServer;

/**
 * MediaFire, MEO Cloud, pCloud, Pogoplug, SpiderOak, Pydio, QNAP/Synology File Station and Seafile
 * accounts, set up as their editors do (SSL verification off), against their stand-ins in
 * stubs/standin (real files in a folder): file manager jobs make a folder, copy a file on the server,
 * rename a file and delete a folder; a sync to the account makes folders and uploads, a sync back
 * into an empty folder lists and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServiceAccountsTest {
	private serviceAll service;
	private File root;

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("services").toFile();
		service.remoteAccounts.add(account("internal1"));
	}

	private static DataRemoteaccounts account(String type) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = a.general_remoteaccounttype = type;
		a._connection_enablesslverification1 = false;
		a._login_username = "me@example.com";
		a._login_password = "secret";
		return a;
	}

	/** An account whose host and port come from its editor's General tab: the stand-in's loopback port, plain http. */
	private static DataRemoteaccounts local(String type, int port) {
		DataRemoteaccounts a = account(type);
		a._connection_protocol1 = "http";
		a._dest_host = "127.0.0.1";
		a._dest_port1 = port;
		return a;
	}

	private File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		d.mkdirs();
		for (String f : files) {
			new File(d, f).getParentFile().mkdirs();
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		return d;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private void sync(String type, DataRemoteaccounts account, String remoteFolder, File local) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = type + System.nanoTime();
		p._synctype = type;
		p._requiredlocalfreespaceinmb = 0;
		p._connection1_uniqueid = "internal1";
		p._connection2_uniqueid = account.general_uniqueid;
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		service.startSync(p.general_uniqueid);
		DataWorkerThread done = service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertEquals(done._stats_message, "ok", done._stats_status);
	}

	/** A file manager job in folder of the account on its entry name (none for a new folder); arg is the new name, or for copy the target folder there. */
	private void fileManager(String type, DataRemoteaccounts account, String folder, String name, String arg) throws Exception {
		DataFilemanager fm = new DataFilemanager();
		fm._DataRemoteaccounts = account;
		fm.general_currentfolder = folder;
		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>();
		if (name != null) {
			selected.add(new DataRemoteaccountsFiles());
			selected.get(0).updateFromPath(folder + name);
		}
		DataJob job = TransferUtils.createJob(fm, selected, "filemanager", type);
		job._DataJobPart_array_1.get(0)._name_newname = job._DataJobPart_array_1.get(0)._newfolder_name = arg;
		job._DataFilemanager_2 = (DataFilemanager) fm.clone();
		job._DataFilemanager_2.general_currentfolder = arg;
		job._DataRemoteaccounts_2 = account;
		service.startFileManagerJob(fm, service.settings._DataFilemanagerSettings, job);
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertFalse(done._stats_message, done._ClassWorkerThreadFileManager.hasError);
	}

	/**
	 * Makes folder "sync" in parent (serverDir on the stand-in); syncs a.txt, sub/b.txt and a file over 2 MB (MEO Cloud sends
	 * those in chunks) into it and back into an empty folder; copies a.txt into sub on the server; renames a.txt (if renames); deletes sub.
	 */
	private void roundTrip(DataRemoteaccounts account, String parent, File serverDir, boolean renames) throws Exception {
		service.remoteAccounts.add(account);
		fileManager("newfolder", account, parent, null, "sync");
		String remoteFolder = parent + "sync/";
		File sync = new File(serverDir, "sync"), up = dir("up", "a.txt", "sub/b.txt");
		Files.write(new File(up, "big.bin").toPath(), new byte[2 * 1024 * 1024 + 1]);
		sync("toright", account, remoteFolder, up);
		assertEquals("a.txt", read(new File(sync, "a.txt")));
		assertEquals("sub/b.txt", read(new File(sync, "sub/b.txt")));
		assertEquals(2 * 1024 * 1024 + 1, new File(sync, "big.bin").length());
		File down = dir("down");
		sync("toleft", account, remoteFolder, down);
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
		assertEquals(2 * 1024 * 1024 + 1, new File(down, "big.bin").length());
		fileManager("copy", account, remoteFolder, "a.txt", remoteFolder + "sub/");
		assertEquals("a.txt", read(new File(sync, "sub/a.txt")));
		if (renames) {
			fileManager("rename", account, remoteFolder, "a.txt", "c.txt");
			assertEquals("a.txt", read(new File(sync, "c.txt")));
			assertFalse(new File(sync, "a.txt").exists());
		}
		fileManager("delete", account, remoteFolder, "sub/", null);
		assertFalse(new File(sync, "sub").exists());
	}

	@Test
	public void mediaFire() throws Exception {
		new MediaFireServer(dir("mediafire"), "me@example.com", "secret");
		roundTrip(account("mediafire1"), "/", new File(root, "mediafire"), true);
	}

	@Test
	public void meoCloudSignedInThroughOAuth() throws Exception {
		new MeoCloudServer(dir("meocloud"));
		DataRemoteaccounts a = account("meocloud1");
		// the editor's connect: the browser step ends at the callback with a code, the account's service trades it, the editor keeps the tokens
		OAuth20Service oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth2Service();
		OAuth2AccessToken token = oauth.getAccessToken(Uri.parse(HttpsStandIn.signIn(oauth.getAuthorizationUrl())).getQueryParameter("code"));
		PreferenceStore prefs = new PreferenceStore(service, a.general_uniqueid);
		prefs.putString("access_token", a._login_token = token.getAccessToken());
		prefs.putString("refresh_token", a._login_refreshtoken = token.getRefreshToken());
		prefs.putInt("expires_in", token.getExpiresIn());
		prefs.putLong("expiry", new Date().getTime() + token.getExpiresIn() * 1000L);
		roundTrip(a, "/", new File(root, "meocloud"), true);
	}

	@Test
	public void pCloud() throws Exception {
		new PCloudServer(dir("pcloud"), "me@example.com", "secret");
		DataRemoteaccounts a = account("pcloud1");
		a._connection_useragent1 = "syncclient";
		roundTrip(a, "/", new File(root, "pcloud"), true);
	}

	@Test
	public void pogoplug() throws Exception {
		new PogoplugServer(dir("pogoplug"), "me@example.com", "secret");
		DataRemoteaccounts a = account("pogoplug1");
		a._connection_useragent1 = "seldetra";
		roundTrip(a, "/Pogoplug/Files/", new File(root, "pogoplug"), false); // devices, then their services, hold the files; the client has no rename
	}

	@Test
	public void spiderOakDownloadsOnly() throws Exception {
		new SpiderOakServer(dir("spideroak", "Laptop/docs/a.txt", "Laptop/docs/sub/b.txt"), "me@example.com", "secret");
		service.remoteAccounts.add(account("spideroak1"));
		File down = dir("down");
		sync("toleft", service.remoteAccounts.get(1), "/Laptop/docs/", down);
		assertEquals("Laptop/docs/a.txt", read(new File(down, "a.txt")));
		assertEquals("Laptop/docs/sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	@Test
	public void pydio() throws Exception {
		roundTrip(local("pydio1", new PydioServer(dir("pydio/My Files").getParentFile(), "me@example.com", "secret").port), "/My Files/", new File(root, "pydio/My Files"), true);
	}

	@Test
	public void qnapFileStation() throws Exception {
		roundTrip(local("qnapfilestation1", new QnapFileStationServer(dir("qnap/Public").getParentFile(), "me@example.com", "secret").port), "/Public/", new File(root, "qnap/Public"), true);
	}

	@Test
	public void seafile() throws Exception {
		roundTrip(local("seafile1", new SeafileServer(dir("seafile/My Library").getParentFile(), "me@example.com", "secret").port), "/My Library/", new File(root, "seafile/My Library"), true);
	}

	@Test
	public void synologyFileStation() throws Exception {
		roundTrip(local("synologyfilestation1", new SynologyFileStationServer(dir("synology/home").getParentFile(), "me@example.com", "secret").port), "/home/", new File(root, "synology/home"), true);
	}
}
