/*
 * Signs accounts in the way their editors do, then runs the same round trip on each, checking the
 * server's folder directly on disk after every step. The round trip first runs a sync profile up
 * from a local folder and back down into an empty one. Then file manager jobs copy c.txt up, copy
 * it down, and delete it on the server. signIn covers the OAuth 1.0a services, while SugarSync's
 * refresh token and IDrive's password mode are set up inside their tests.
 */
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
public class CloudStandInAccountsTest extends LoopbackAccounts {

	/** The editors' OAuth 1.0a connect: request token, sign-in page (callback caught), access token. */
	private DataRemoteaccounts signIn(String type, String callback) throws Exception {
		DataRemoteaccounts a = account(type);
		OAuth10aService oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth1Service();
		OAuth1RequestToken request = oauth.getRequestToken();
		String back = HttpsStandIn.signIn(oauth.getAuthorizationUrl(request));
		// The callback prefix is checked here so a sign-in that ends elsewhere fails with the
		// address as the message, rather than as a bad token later.
		assertTrue(back, back.startsWith(callback));
		// The oauth_token parameter of the callback address is passed to getAccessToken together
		// with the request token.
		OAuth1AccessToken token = oauth.getAccessToken(request, Uri.parse(back).getQueryParameter("oauth_token"));
		a._login_token = token.getToken();
		a._login_secret = token.getTokenSecret();
		return a;
	}

	/** Sync up and back down, then file manager copy up, copy down and delete; serverDir is remoteFolder on the stand-in. */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String... files) throws Exception {
		// Each file made by dir holds its own relative path as content, e.g. sub/b.txt contains
		// "sub/b.txt"; the reads below compare against that.
		assertEquals("ok", sync("toright", account, remoteFolder, dir("up", files)));
		File down = dir("down");
		assertEquals("ok", sync("toleft", account, remoteFolder, down));
		for (String f : files) {
			assertEquals(f, read(new File(serverDir, f)));
			assertEquals(f, read(new File(down, f)));
		}
		// Uploads from storage() out of the fm folder; the local source folder path gets a
		// trailing slash like the remote ones.
		job("copy", storage(), dir("fm", "c.txt").getPath() + "/", account, remoteFolder, file(root + "/fm/c.txt", true), null);
		assertEquals("c.txt", read(new File(serverDir, "c.txt")));
		job("copy", account, remoteFolder, storage(), dir("fmdown").getPath() + "/", file(remoteFolder + "c.txt", false), null);
		assertEquals("c.txt", read(new File(root, "fmdown/c.txt")));
		// Delete names the account as both source and target.
		job("delete", account, remoteFolder, account, remoteFolder, file(remoteFolder + "c.txt", false), null);
		assertFalse(new File(serverDir, "c.txt").exists());
	}

	@Test
	public void fourSharedAccount() throws Exception {
		new FourSharedServer(dir("4shared"));
		// dir("4shared/docs") is where the remote path /docs/ lands under the server's folder.
		roundTrip(signIn("4shared1", FourSharedStorage.callbackUrl), "/docs/", dir("4shared/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void iDriveAccountWithPasswordOrOAuth() throws Exception {
		new IDriveServer(dir("idrive"), "me@example.com", "secret", "");
		DataRemoteaccounts account = account("idrive1");
		account.general_uniqueid = "idrive-password"; // the OAuth account below is the second of this type
		account._connection_type = "usernamepassword1"; // the editor's default
		account._login_username = "me@example.com";
		account._login_password = "secret";
		roundTrip(account, "/docs/", dir("idrive/docs"), "a.txt", "sub/b.txt");
		DataRemoteaccounts oauth = signIn("idrive1", IDriveStorage.localServerUrl);
		oauth._connection_type = "oauth1";
		File down = dir("oauthdown");
		assertEquals("ok", sync("toleft", oauth, "/docs/", down));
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
		// The request goes through the account's own OAuth 2.0 service, so it reaches the server
		// this account talks to. The Location header of the response is kept as the refresh token.
		account._login_refreshtoken = AccountIcons.createRemoteAccount(service, null, account).getOAuth2Service().execute(post).getHeader("Location");
		roundTrip(account, "/Magic Briefcase/docs/", dir("sugarsync/Magic Briefcase/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void smugMugAccount() throws Exception {
		new SmugMugServer(dir("smugmug"));
		dir("smugmug/Trips/Summer", ".album"); // an album in a folder; images hold no sub folders
		// Only flat image files are synced, because album folders hold no subfolders.
		roundTrip(signIn("smugmug1", SmugMugDriver.defaultCallback), "/Trips/Summer/", dir("smugmug/Trips/Summer"), "a.jpg", "b.jpg");
	}
}
