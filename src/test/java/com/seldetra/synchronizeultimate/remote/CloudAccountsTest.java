/*
 * Runs each web-service account against a local server from the standin package that keeps its
 * files in a folder under root. OAuth 2.0 accounts get tokens through signIn, the others a
 * username and password. roundTrip then creates the server folder, runs the inherited upload and
 * download check, and deletes one entry through a file manager job. It checks the server folder
 * directly on disk afterwards. Each test follows the same order: start the server, build the
 * account, sign in, round trip.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
public class CloudAccountsTest extends LoopbackAccounts {

	/** The editor's OAuth 2.0 sign-in: the browser step ends at the callback with a code, the account's service trades it, the editor keeps both tokens. */
	private void signIn(DataRemoteaccounts a) throws Exception {
		// The OAuth service comes from the account's own client, so the authorization and token
		// URLs are the ones that client uses.
		OAuth20Service oauth = AccountIcons.createRemoteAccount(service, null, a).getOAuth2Service();
		// HttpsStandIn.signIn follows the authorization URL and returns the callback address. Its
		// code parameter is what getAccessToken trades for tokens.
		String code = Uri.parse(HttpsStandIn.signIn(oauth.getAuthorizationUrl())).getQueryParameter("code");
		OAuth2AccessToken token = oauth.getAccessToken(code);
		a._login_token = token.getAccessToken();
		a._login_refreshtoken = token.getRefreshToken();
	}

	/** Uploads a.txt and sub/b.txt into remoteFolder (the existing serverDir on the stand-in), downloads them back, deletes one of them ("sub/" or "a.txt"). */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String deleted) throws Exception {
		// Created before the round trip, because remoteFolder must already exist on the server.
		serverDir.mkdirs();
		roundTrip(account, remoteFolder, serverDir);
		// The account and folder serve as both source and target; the entry to delete is
		// remoteFolder plus the deleted name.
		job("delete", account, remoteFolder, account, remoteFolder, file(remoteFolder + deleted, false), null);
		// Checks both outcomes so a delete that clears the whole folder also fails: for "sub/" the
		// survivor is a.txt, and for "a.txt" it is sub/b.txt.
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
		new FilesAnywhereServer(files, "alice", "salt&pepper"); // the login's XML must carry the "&" escaped
		DataRemoteaccounts a = account("filesanywhere1");
		a._login_username = "alice";
		a._login_password = "salt&pepper";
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
		// No OAuth here: the account reaches the server's own port over plain http with username
		// and password.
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
