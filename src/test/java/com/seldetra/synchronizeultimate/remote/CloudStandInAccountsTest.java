package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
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

import standin.FourSharedServer;
import standin.HttpsStandIn;
import standin.IDriveServer;
import standin.SmugMugServer;
import standin.SugarSyncServer;

/**
 * 4shared, IDrive, SugarSync and SmugMug accounts, signed in as their editors do, against their
 * stand-ins in stubs/standin: a sync profile uploads to the account and downloads back; file
 * manager jobs upload, download and delete a file there.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStandInAccountsTest {
	private serviceAll service;
	private File root;

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("cloud").toFile();
		service.remoteAccounts.add(account("internal1"));
	}

	private DataRemoteaccounts account(String type) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = type + System.nanoTime();
		a.general_remoteaccounttype = type;
		a._connection_enablesslverification1 = false; // the Advanced tab's box, unticked for the local certificate
		return a;
	}

	/** The editors' OAuth 1.0a connect: request token, sign-in page (callback caught), access token. */
	private DataRemoteaccounts signIn(String type, String callback) throws Exception {
		DataRemoteaccounts a = account(type);
		OAuth10aService oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth1Service();
		OAuth1RequestToken request = oauth.getRequestToken();
		String back = HttpsStandIn.signIn(oauth.getAuthorizationUrl(request));
		assertTrue(back, back.startsWith(callback));
		OAuth1AccessToken token = oauth.getAccessToken(request, Uri.parse(back).getQueryParameter("oauth_token"));
		a._login_token = token.getToken();
		a._login_secret = token.getTokenSecret();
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
		p._connection1_uniqueid = service.remoteAccounts.get(0).general_uniqueid;
		p._connection2_uniqueid = account.general_uniqueid;
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		service.startSync(p.general_uniqueid);
		DataWorkerThread done = service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertEquals(done._stats_message, "ok", done._stats_status);
	}

	private void fileManager(String type, DataRemoteaccounts from, String fromFolder, String name, DataRemoteaccounts to, String toFolder) throws Exception {
		DataFilemanager fm1 = new DataFilemanager();
		fm1._DataRemoteaccounts = from;
		fm1.general_currentfolder = fromFolder;
		DataFilemanager fm2 = (DataFilemanager) fm1.clone();
		fm2._DataRemoteaccounts = to;
		fm2.general_currentfolder = toFolder;
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		f.updateFromPath(fromFolder + name);
		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>();
		selected.add(f);
		DataJob job = TransferUtils.createJob(fm1, selected, "filemanager", type);
		job._DataFilemanager_2 = fm2;
		job._DataRemoteaccounts_2 = to;
		service.startFileManagerJob(fm2, service.settings._DataFilemanagerSettings, job);
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertFalse(done._stats_message, done._ClassWorkerThreadFileManager.hasError);
	}

	/** Sync up and back down, then file manager copy up, copy down and delete; serverDir is remoteFolder on the stand-in. */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String... files) throws Exception {
		service.remoteAccounts.add(account);
		sync("toright", account, remoteFolder, dir("up", files));
		File down = dir("down");
		sync("toleft", account, remoteFolder, down);
		for (String f : files) {
			assertEquals(f, read(new File(serverDir, f)));
			assertEquals(f, read(new File(down, f)));
		}
		DataRemoteaccounts local = service.remoteAccounts.get(0);
		fileManager("copy", local, dir("fm", "c.txt").getPath() + "/", "c.txt", account, remoteFolder);
		assertEquals("c.txt", read(new File(serverDir, "c.txt")));
		fileManager("copy", account, remoteFolder, "c.txt", local, dir("fmdown").getPath() + "/");
		assertEquals("c.txt", read(new File(root, "fmdown/c.txt")));
		fileManager("delete", account, remoteFolder, "c.txt", account, remoteFolder);
		assertFalse(new File(serverDir, "c.txt").exists());
	}

	@Test
	public void fourSharedAccount() throws Exception {
		new FourSharedServer(dir("4shared"));
		roundTrip(signIn("4shared1", FourSharedStorage.callbackUrl), "/docs/", dir("4shared/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void iDriveAccountWithPasswordOrOAuth() throws Exception {
		new IDriveServer(dir("idrive"), "me@example.com", "secret", "");
		DataRemoteaccounts account = account("idrive1");
		account._connection_type = "usernamepassword1"; // the editor's default
		account._login_username = "me@example.com";
		account._login_password = "secret";
		roundTrip(account, "/docs/", dir("idrive/docs"), "a.txt", "sub/b.txt");
		DataRemoteaccounts oauth = signIn("idrive1", IDriveStorage.localServerUrl);
		oauth._connection_type = "oauth1";
		service.remoteAccounts.add(oauth);
		File down = dir("oauthdown");
		sync("toleft", oauth, "/docs/", down);
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	@Test
	public void sugarSyncAccount() throws Exception {
		new SugarSyncServer(dir("sugarsync"), "me@example.com", "secret");
		DataRemoteaccounts account = account("sugarsync1");
		account._login_username = "me@example.com";
		account._login_password = "secret";
		// the editor's connect: app-authorization gives the refresh token in Location
		OAuthRequest post = new OAuthRequest(Verb.POST, SugarSyncProvider.apiBaseUrl + "/app-authorization");
		post.addHeader("Content-Type", "application/xml");
		post.setPayload("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization><username>me@example.com</username><password>secret</password><application>"
				+ SugarSyncProvider.rootPath + "</application><accessKeyId>" + SugarSyncProvider.apiKey + "</accessKeyId><privateAccessKey>" + SugarSyncProvider.apiSecret + "</privateAccessKey></appAuthorization>");
		account._login_refreshtoken = AccountIcons.createRemoteAccount(service, null, account).getOAuth2Service().execute(post).getHeader("Location");
		roundTrip(account, "/Magic Briefcase/docs/", dir("sugarsync/Magic Briefcase/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void smugMugAccount() throws Exception {
		new SmugMugServer(dir("smugmug"));
		dir("smugmug/Trips/Summer", ".album"); // an album in a folder; images hold no sub folders
		roundTrip(signIn("smugmug1", SmugMugDriver.defaultCallback), "/Trips/Summer/", dir("smugmug/Trips/Summer"), "a.jpg", "b.jpg");
	}
}
