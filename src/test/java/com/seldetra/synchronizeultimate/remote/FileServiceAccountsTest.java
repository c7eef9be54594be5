/*
 * Builds accounts with a username and password, plus plain http and a port for the self-hosted
 * servers. Each account runs one roundTrip against a local server from the standin package whose
 * files sit in a folder under root. roundTrip creates the sync folder through a job and syncs
 * three files up and back into an empty folder, one of them just over 2 MB. It then copies,
 * optionally renames, and deletes on the server, checking the server folder on disk after every
 * step. MEO Cloud first needs an OAuth sign-in with its tokens stored in the account's
 * PreferenceStore, and SpiderOak is only synced down.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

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
public class FileServiceAccountsTest extends LoopbackAccounts {

	/**
	 * Every server here is started with this same username and password, so all accounts share
	 * them.
	 */
	private DataRemoteaccounts login(String type) {
		DataRemoteaccounts a = account(type);
		a._login_username = "me@example.com";
		a._login_password = "secret";
		return a;
	}

	/** An account whose host and port come from its editor's General tab: the stand-in's loopback port, plain http. */
	private DataRemoteaccounts local(String type, int port) {
		DataRemoteaccounts a = login(type);
		a._connection_protocol1 = "http";
		// The port is the one the server object started in each test reports.
		a._dest_port1 = port;
		return a;
	}

	/**
	 * Makes folder "sync" in parent (serverDir on the stand-in); syncs a.txt, sub/b.txt and a file over 2 MB (MEO Cloud sends
	 * those in chunks) into it and back into an empty folder; copies a.txt into sub on the server; renames a.txt (if renames); deletes sub.
	 */
	private void roundTrip(DataRemoteaccounts account, String parent, File serverDir, boolean renames) throws Exception {
		// The account itself creates the folder, so the later steps work inside a folder the
		// server made.
		job("newfolder", account, parent, account, parent, null, "sync");
		String remoteFolder = parent + "sync/";
		File sync = new File(serverDir, "sync"), up = dir("up", "a.txt", "sub/b.txt");
		// 2 * 1024 * 1024 + 1 = 2,097,153 zero bytes, one past 2 MB, so uploads split at 2 MB need
		// at least two parts. Only the length is compared, since the content is all zeros.
		Files.write(new File(up, "big.bin").toPath(), new byte[2 * 1024 * 1024 + 1]);
		assertEquals("ok", sync("toright", account, remoteFolder, up));
		assertEquals("a.txt", read(new File(sync, "a.txt")));
		assertEquals("sub/b.txt", read(new File(sync, "sub/b.txt")));
		assertEquals(2 * 1024 * 1024 + 1, new File(sync, "big.bin").length());
		File down = dir("down");
		assertEquals("ok", sync("toleft", account, remoteFolder, down));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
		assertEquals(2 * 1024 * 1024 + 1, new File(down, "big.bin").length());
		// A server-side copy: source and target are the same account, the target being the sub/
		// folder.
		job("copy", account, remoteFolder, account, remoteFolder + "sub/", file(remoteFolder + "a.txt", false), null);
		assertEquals("a.txt", read(new File(sync, "sub/a.txt")));
		if (renames) {
			job("rename", account, remoteFolder, account, remoteFolder, file(remoteFolder + "a.txt", false), "c.txt");
			// The rename keeps content, so c.txt holds the former a.txt text and a.txt is gone.
			assertEquals("a.txt", read(new File(sync, "c.txt")));
			assertFalse(new File(sync, "a.txt").exists());
		}
		// Deleting sub/ must take its contents too, b.txt and the copied a.txt.
		job("delete", account, remoteFolder, account, remoteFolder, file(remoteFolder + "sub/", false), null);
		assertFalse(new File(sync, "sub").exists());
	}

	@Test
	public void mediaFire() throws Exception {
		new MediaFireServer(dir("mediafire"), "me@example.com", "secret");
		roundTrip(login("mediafire1"), "/", new File(root, "mediafire"), true);
	}

	@Test
	public void meoCloudSignedInThroughOAuth() throws Exception {
		new MeoCloudServer(dir("meocloud"));
		DataRemoteaccounts a = login("meocloud1");
		// the editor's connect: the browser step ends at the callback with a code, the account's service trades it, the editor keeps the tokens
		OAuth20Service oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth2Service();
		OAuth2AccessToken token = oauth.getAccessToken(Uri.parse(HttpsStandIn.signIn(oauth.getAuthorizationUrl())).getQueryParameter("code"));
		// Tokens go both into the account fields and into the PreferenceStore for its unique id.
		// expiry is now plus expires_in seconds in milliseconds, e.g. 3600 gives now + 3,600,000.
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
		DataRemoteaccounts a = login("pcloud1");
		a._connection_useragent1 = "syncclient";
		roundTrip(a, "/", new File(root, "pcloud"), true);
	}

	@Test
	public void pogoplug() throws Exception {
		new PogoplugServer(dir("pogoplug"), "me@example.com", "secret");
		DataRemoteaccounts a = login("pogoplug1");
		a._connection_useragent1 = "seldetra";
		roundTrip(a, "/Pogoplug/Files/", new File(root, "pogoplug"), false); // devices, then their services, hold the files; the client has no rename
	}

	@Test
	public void spiderOakDownloadsOnly() throws Exception {
		// Files are made before the server starts, each holding its path under the server folder.
		// The downloaded a.txt therefore reads "Laptop/docs/a.txt".
		new SpiderOakServer(dir("spideroak", "Laptop/docs/a.txt", "Laptop/docs/sub/b.txt"), "me@example.com", "secret");
		File down = dir("down");
		assertEquals("ok", sync("toleft", login("spideroak1"), "/Laptop/docs/", down));
		assertEquals("Laptop/docs/a.txt", read(new File(down, "a.txt")));
		assertEquals("Laptop/docs/sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	@Test
	public void pydio() throws Exception {
		// dir makes the My Files folder and the server gets its parent, so the remote /My Files/
		// is that folder; the same pattern holds for the tests below.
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
