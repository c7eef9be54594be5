package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.AmazonDriveServer;
import standin.BoxServer;
import standin.DropboxServer;
import standin.FilesAnywhereServer;
import standin.GoogleSitesServer;
import standin.HttpsStandIn;
import standin.HubicServer;
import standin.JottacloudServer;
import standin.SwiftServer;

/**
 * Web-service accounts against their stand-ins in stubs/standin (real files in a folder): a sync to
 * the account lists it, makes folders and uploads; a sync back into an empty folder lists and
 * downloads; a file manager delete on the account removes a folder with its contents (a file on
 * Google Sites, where a page folder lists the page itself as its index.html).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
	private serviceAll service;
	private File root;

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("cloud").toFile();
		DataRemoteaccounts storage = account("internal1");
		storage.general_uniqueid = "storage";
		service.remoteAccounts.add(storage);
	}

	/** A new account as its editor fills it, with SSL verification off. */
	private static DataRemoteaccounts account(String type) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = a.general_remoteaccounttype = type;
		a._connection_enablesslverification1 = false;
		return a;
	}

	/** The editor's OAuth 2.0 sign-in: the browser step ends at the callback with a code, the account's service trades it, the editor keeps both tokens. */
	private void signIn(DataRemoteaccounts a) throws Exception {
		OAuth20Service oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth2Service();
		String code = Uri.parse(HttpsStandIn.signIn(oauth.getAuthorizationUrl())).getQueryParameter("code");
		OAuth2AccessToken token = oauth.getAccessToken(code);
		a._login_token = token.getAccessToken();
		a._login_refreshtoken = token.getRefreshToken();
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

	private String sync(String type, DataRemoteaccounts account, String remoteFolder, File local) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = type;
		p._synctype = type;
		p._requiredlocalfreespaceinmb = 0;
		p._connection1_uniqueid = "storage";
		p._connection2_uniqueid = account.general_uniqueid;
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		service.startSync(type);
		DataWorkerThread done = service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		return done._stats_status.equals("ok") ? "ok" : done._stats_status + ": " + done._stats_message;
	}

	private void delete(DataRemoteaccounts account, String remotePath) throws Exception {
		DataFilemanager fm = new DataFilemanager();
		fm._DataRemoteaccounts = account;
		fm.general_currentfolder = remotePath.substring(0, remotePath.lastIndexOf('/', remotePath.length() - 2) + 1);
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		f.updateFromPath(remotePath);
		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>();
		selected.add(f);
		DataJob job = TransferUtils.createJob(fm, selected, "filemanager", "delete");
		service.startFileManagerJob(fm, service.settings._DataFilemanagerSettings, job);
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertFalse(done._ClassWorkerThreadFileManager.hasError);
	}

	/** Uploads a.txt and sub/b.txt into remoteFolder (the existing serverDir on the stand-in), downloads them back, deletes one of them ("sub/" or "a.txt"). */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String deleted) throws Exception {
		serverDir.mkdirs();
		service.remoteAccounts.add(account);
		assertEquals("ok", sync("toright", account, remoteFolder, dir("up", "a.txt", "sub/b.txt")));
		assertEquals("a.txt", read(new File(serverDir, "a.txt")));
		assertEquals("sub/b.txt", read(new File(serverDir, "sub/b.txt")));
		File down = dir("down");
		assertEquals("ok", sync("toleft", account, remoteFolder, down));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
		delete(account, remoteFolder + deleted);
		assertFalse(new File(serverDir, deleted).exists());
		assertTrue(new File(serverDir, deleted.equals("a.txt") ? "sub/b.txt" : "a.txt").exists());
	}

	@Test
	public void amazonCloudDrive() throws Exception {
		File drive = dir("amazon");
		new AmazonDriveServer(drive);
		DataRemoteaccounts a = account("amazonclouddrive1");
		signIn(a);
		roundTrip(a, "/sync/", new File(drive, "sync"), "sub/");
	}

	@Test
	public void dropboxThroughTheSdk() throws Exception {
		File dropbox = dir("dropbox");
		new DropboxServer(dropbox);
		DataRemoteaccounts a = account("dropbox1");
		signIn(a);
		roundTrip(a, "/sync/", new File(dropbox, "sync"), "sub/");
	}

	@Test
	public void filesAnywhereOverSoap() throws Exception {
		File files = dir("filesanywhere");
		new FilesAnywhereServer(files, "alice", "secret");
		DataRemoteaccounts a = account("filesanywhere1");
		a._login_username = "alice";
		a._login_password = "secret";
		roundTrip(a, "/alice/sync/", new File(files, "alice/sync"), "sub/");
	}

	@Test
	public void googleSitesOverAtom() throws Exception {
		File sites = dir("sites");
		new GoogleSitesServer(sites);
		DataRemoteaccounts a = account("googlesites1");
		signIn(a);
		roundTrip(a, "/site/sync/", new File(sites, "site/sync"), "a.txt");
	}

	@Test
	public void openStackSwift() throws Exception {
		File swift = dir("swift");
		DataRemoteaccounts a = account("openstackobjectstorageswift1");
		a._dest_host = "127.0.0.1";
		a._dest_port1 = new SwiftServer(swift, "alice", "secret").port;
		a._connection_protocol1 = "http";
		a._login_username = "alice";
		a._login_password = "secret";
		roundTrip(a, "/container/sync/", new File(swift, "container/sync"), "sub/");
	}

	@Test
	public void hubicWithItsSwiftStorage() throws Exception {
		File hubic = dir("hubic");
		new HubicServer(hubic);
		DataRemoteaccounts a = account("hubic1");
		signIn(a);
		roundTrip(a, "/default/sync/", new File(hubic, "default/sync"), "sub/");
	}

	@Test
	public void jottacloudOverJfs() throws Exception {
		File jotta = dir("jotta");
		new JottacloudServer(jotta, "alice@example.com", "secret");
		DataRemoteaccounts a = account("jottacloud1");
		a._login_username = "alice@example.com";
		a._login_password = "secret";
		roundTrip(a, "/Jotta/Sync/sync/", new File(jotta, "Jotta/Sync/sync"), "sub/");
	}

	@Test
	public void box() throws Exception {
		File box = dir("box");
		new BoxServer(box);
		DataRemoteaccounts a = account("box1");
		signIn(a);
		roundTrip(a, "/sync/", new File(box, "sync"), "sub/");
	}
}
