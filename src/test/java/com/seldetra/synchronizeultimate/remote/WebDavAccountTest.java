/*
 * Runs apache2 with WebDAV on a loopback port over a dav folder, protected by basic auth and,
 * under its d subfolder, by digest auth. A WebDAV account is then exercised three ways: file
 * manager jobs, a sync profile in both directions, and a direct client listing through a
 * preset-style host template. startApache rebuilds the server before every test, and dav() gives
 * each test the same basic account fields. The sync and d folders, with d/x.txt, exist before the
 * server starts.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * A "webdav1" account as viewRemoteaccountWebDAV fills it, against Debian's apache2 with mod_dav_fs
 * (started here on a free loopback port: basic auth on the DAV folder, digest auth on its "d" folder).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavAccountTest extends LoopbackAccounts {
	/**
	 * Folder apache serves as document root; tests check results here on disk.
	 */
	private File dav;

	@Before
	public void startApache() throws Exception {
		dav = dir("dav");
		dir("dav/sync");
		dir("dav/d", "x.txt");
		assertEquals(0, new ProcessBuilder("htpasswd", "-bc", root + "/htpasswd", "alice", "secret").start().waitFor());
		// The digest password file holds user:realm:MD5(user:realm:password) as 32 lowercase hex
		// digits; the realm dav must equal the AuthName of the /d location, or digest login fails.
		String ha1 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("alice:dav:secret".getBytes())));
		Files.write(new File(root, "htdigest").toPath(), ("alice:dav:" + ha1 + "\n").getBytes());
		// m is a LoadModule line whose two %s both take the module name, so dav_fs gives
		// mod_dav_fs.so; User and Group #65534 run the workers under a numeric id, which the chmod
		// below allows for.
		String m = "LoadModule %s_module /usr/lib/apache2/modules/mod_%s.so\n", conf = "ServerRoot " + root + "\nServerName localhost\nListen 127.0.0.1:" + port
				+ "\nPidFile " + root + "/pid\nErrorLog " + root + "/error.log\nUser #65534\nGroup #65534\nDavLockDB " + root + "/lock\nDocumentRoot " + dav + "\n";
		for (String mod : new String[]{"mpm_prefork", "authz_core", "authn_core", "authn_file", "authz_user", "auth_basic", "auth_digest", "dav", "dav_fs"})
			conf += String.format(m, mod, mod);
		conf += "<Directory " + dav + ">\nDav On\nAuthType Basic\nAuthName dav\nAuthUserFile " + root + "/htpasswd\nRequire valid-user\n</Directory>\n"
				+ "<Location /d>\nAuthType Digest\nAuthName dav\nAuthDigestProvider file\nAuthUserFile " + root + "/htdigest\n</Location>\n";
		Files.write(new File(root, "httpd.conf").toPath(), conf.getBytes());
		// Makes everything under root readable and writable by any user, so the unprivileged
		// apache workers can read the password files and write the DAV folder and lock database.
		new ProcessBuilder("chmod", "-R", "a+rwX", root.getPath()).start().waitFor();
		start(true, "/usr/sbin/apache2", "-f", root + "/httpd.conf", "-DFOREGROUND");
	}

	// the fields viewRemoteaccountWebDAV sets on a new account (defaults, then the General tab)
	private DataRemoteaccounts dav(String type, String host) {
		DataRemoteaccounts a = account(type);
		a._connection_protocol1 = "http";
		a._other_buffer1 = 1024;
		a._connection_enablesslverification1 = true;
		a._dest_host = host;
		a._login_username = "alice";
		a._login_password = "secret";
		return a;
	}

	@Test
	public void fileManagerJobsMakeFolderUploadRenameDownloadAndDelete() throws Exception {
		DataRemoteaccounts a = dav("webdav1", "127.0.0.1");
		File up = dir("up", "a.txt"), down = dir("down");
		job("newfolder", a, "/", a, "/", null, "docs");
		assertTrue(new File(dav, "docs").isDirectory());
		job("copy", storage(), up + "/", a, "/docs/", file(up + "/a.txt", true), null);
		// Rename keeps the content, so b.txt still holds the text a.txt.
		job("rename", a, "/docs/", a, "/docs/", file("/docs/a.txt", false), "b.txt");
		assertEquals("a.txt", read(new File(dav, "docs/b.txt")));
		// Copying the /docs/ folder brings its content down recursively into down/docs.
		job("copy", a, "/", storage(), down + "/", file("/docs/", false), null);
		assertEquals("a.txt", read(new File(down, "docs/b.txt")));
		job("delete", a, "/", a, "/", file("/docs/", false), null);
		assertFalse(new File(dav, "docs").exists());
	}

	@Test
	public void syncProfileUploadsToAndDownloadsFromTheServer() throws Exception {
		DataRemoteaccounts a = dav("webdav1", "127.0.0.1");
		assertEquals("ok", sync("toright", a, "/sync/", dir("sup", "a.txt", "sub/b.txt")));
		assertEquals("sub/b.txt", read(new File(dav, "sync/sub/b.txt")));
		File down = dir("sdown");
		assertEquals("ok", sync("toleft", a, "/sync/", down));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	// a provider preset's host shape (webdav1_nomadesk1: "webdav.nomadesk.com/%id%/") on the digest folder
	@Test
	public void presetHostWithIdAndDigestAuthenticationWithoutPreemptiveBasic() throws Exception {
		DataRemoteaccounts a = dav("webdav1_nomadesk1", "127.0.0.1/%id%/");
		a._login_id = "d";
		a._connection_disablepreemptiveauth1 = true;
		RemoteClient client = new WebDavAccount(service, null, a);
		client.initialize();
		// The listing reaches /d, so the host's %id% is filled from _login_id; length 5 is the
		// five characters of x.txt, which is that file's content.
		DataRemoteaccountsFiles x = client.listFiles().get("/x.txt");
		assertEquals(5, x.length());
		assertTrue(x.lastModified() > 0);
	}
}
