/*
 * Starts a private OpenSSH server on the loopback address with freshly made ECDSA host and user
 * keys, then checks accounts that log in with the user key: sftp and scp accounts sync through
 * roundTrip, an ssh account runs a command in a shell tab, and an aborted SFTP client disconnects.
 * Each test calls sshd first, which writes the keys and config under the base class's root and
 * listens on its port.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.views.filemanager.FileManagerSessionTest;
import com.seldetra.synchronizeultimate.views.filemanager.ShellTabTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** "sftp1", "scp1" and "ssh1" (shell tab) accounts (key login, as viewRemoteaccountSFTP/SCP/Shell fill them) against Debian's openssh-server started here. */
@RunWith(RobolectricTestRunner.class)
public class SshAccountsTest extends LoopbackAccounts {

	private DataRemoteaccounts sshd(String type) throws Exception {
		for (String key : new String[]{"host", "user"})
			new ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-m", "PEM", "-N", "", "-f", root + "/" + key).start().waitFor();
		// Only the user key is authorized, so only that key can log in.
		Files.copy(new File(root, "user.pub").toPath(), new File(root, "authorized_keys").toPath());
		// StrictModes no lets sshd accept key files with the cache folder's permissions; UsePAM no
		// and PermitRootLogin yes let whichever user runs the tests log in, even root.
		Files.write(new File(root, "sshd_config").toPath(), ("ListenAddress 127.0.0.1\nPort " + port + "\nHostKey " + root + "/host\nPidFile " + root
				+ "/pid\nAuthorizedKeysFile " + root + "/authorized_keys\nStrictModes no\nUsePAM no\nPermitRootLogin yes\nSubsystem sftp internal-sftp\n").getBytes());
		// sshd refuses to start without this folder; mkdirs does nothing if it already exists.
		new File("/run/sshd").mkdirs();
		// -D keeps sshd in the foreground so the started process is the server, and -e sends its
		// log to stderr.
		start(true, "/usr/sbin/sshd", "-D", "-e", "-f", root + "/sshd_config");
		DataRemoteaccounts a = account(type);
		a._ssh_cipher_type = "auto";
		a._dest_startfolder = "";
		// The daemon checks real system users, so the account logs in as the user running the
		// test.
		a._login_username = System.getProperty("user.name");
		a._login_key_enabled = true;
		a._login_key_privatekeyloc = root + "/user";
		return a;
	}

	@Test
	public void sftpAccountSyncsBothWays() throws Exception {
		File served = dir("served");
		DataRemoteaccounts a = sshd("sftp1");
		a._ssh_client_version = "";
		roundTrip(a, served + "/", served);
	}

	@Test
	public void scpAccountSyncsBothWays() throws Exception {
		// dir("served/sub") creates both folders, and getParentFile returns served, so sub already
		// exists on the server.
		File served = dir("served/sub").getParentFile(); // scp makes no folders (the client has no mkdir)
		DataRemoteaccounts a = sshd("scp1");
		a._other_file_preservermetadata = true; // "Preserve file metadata" ticked: scp -p, with a "T" times line each way
		roundTrip(a, served + "/", served);
	}

	@Test
	@Config(shadows = {FileManagerSessionTest.RealTabHost.class, FileManagerSessionTest.RealTabSpec.class})
	public void sshShellTabRunsACommand() throws Exception {
		DataRemoteaccounts a = sshd("ssh1");
		a._login_key_publickeyloc = root + "/user.pub";
		// The shell evaluates 6*7, so "ssh42" appears only if the command ran, not merely because
		// the typed text was echoed.
		String shown = ShellTabTest.typeInShellTab(service, a, "echo ssh$((6*7))\n", "ssh42");
		assertTrue(shown, shown.contains("ssh42"));
	}

	/** The cancel paths abort a connected client (isAvailable) before shutdown: the abort returns and leaves the session closed. */
	@Test
	public void sftpAbortReturnsAndClosesTheSession() throws Exception {
		DataRemoteaccounts a = sshd("sftp1");
		a._ssh_client_version = "";
		SftpRemoteAccess c = new SftpRemoteAccess(service, new EventLogger(service, service.settings, "test", "", a), a);
		c.initialize();
		// Kept before the abort so the assertion below can check the same session.
		com.jcraft.jsch.Session session = c.session;
		Thread abort = new Thread(() -> {
			try {
				c.isAvailable();
			} catch (Exception e) {
			}
		});
		abort.start();
		// Waits at most 10 s, so an abort that hangs fails the assertion below instead of blocking
		// the test.
		abort.join(10000);
		assertFalse(abort.isAlive());
		assertFalse(session.isConnected());
	}
}
