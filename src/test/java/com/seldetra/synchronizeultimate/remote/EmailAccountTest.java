package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * An "email1" account (IMAPS, as viewRemoteaccountEmail fills it, SSL verification off) against Debian's dovecot started
 * here with a self-signed certificate and a virtual user whose Maildir holds one mail with an attachment.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest extends LoopbackAccounts {
	private File maildir;
	private DataRemoteaccounts account;

	@Before
	public void startDovecot() throws Exception {
		// The mail goes into new; maildir is then moved up to the Maildir itself, where folder
		// jobs are checked.
		maildir = dir("home/alice/Maildir/new");
		Files.write(new File(maildir, "1.eml").toPath(), ("From: bob@example.com\r\nSubject: Report\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
				+ "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nHello\r\n"
				+ "--b\r\nContent-Type: text/plain; name=notes.txt\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\nnotes\r\n--b--\r\n").getBytes());
		maildir = maildir.getParentFile();
		// The {PLAIN} scheme makes the server compare the password as written.
		Files.write(new File(root, "users").toPath(), "alice:{PLAIN}secret\n".getBytes());
		// openssl must exit 0, otherwise the key and certificate the configuration reads do not
		// exist.
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-days", "2",
				"-keyout", root + "/key.pem", "-out", root + "/cert.pem").start().waitFor());
		// The imaps listener takes the inherited port; the plain imap listener is set to port 0.
		// The static userdb places each user's home under root/home.
		Files.write(new File(root, "dovecot.conf").toPath(), ("protocols = imap\nlisten = 127.0.0.1\nbase_dir = " + root + "/run\nstate_dir = " + root
				+ "/state\nlog_path = /dev/stderr\nssl = required\nssl_cert = <" + root + "/cert.pem\nssl_key = <" + root + "/key.pem\n"
				+ "passdb {\ndriver = passwd-file\nargs = " + root + "/users\n}\nuserdb {\ndriver = static\nargs = uid=65534 gid=65534 home=" + root
				+ "/home/%u\n}\nmail_location = maildir:~/Maildir\nservice imap-login {\ninet_listener imap {\nport = 0\n}\ninet_listener imaps {\nport = "
				+ port + "\n}\n}\n").getBytes());
		// The static userdb runs mail access as uid and gid 65534, so the home tree is handed to
		// that owner; this exit status is not checked.
		new ProcessBuilder("chown", "-R", "nobody:nogroup", root + "/home").start().waitFor();
		start(true, "dovecot", "-F", "-c", root + "/dovecot.conf");
		account = account("email1");
		account._connection_protocol1 = "imaps";
		account._display_amount_string = "100";
		account._login_username = "alice";
		account._login_password = "secret";
	}

	@Test
	public void syncDownloadsTheMailAndItsAttachment() throws Exception {
		File down = dir("down");
		// The remote path names the INBOX folder and then the mail by its subject.
		assertEquals("ok", sync("toleft", account, "/INBOX/Report/", down));
		// Downloaded files are prefixed with the mail's number; the whole message goes to
		// 1_email_original.txt, which holds the body text.
		assertEquals("notes", read(new File(down, "1_notes.txt")));
		assertTrue(read(new File(down, "1_email_original.txt")).contains("Hello"));
	}

	@Test
	public void fileManagerCreatesAndDeletesAMailFolder() throws Exception {
		job("newfolder", account, "/", account, "/", null, "Archive");
		// A mail folder named Archive appears in the Maildir as the dotted folder .Archive.
		assertTrue(new File(maildir, ".Archive").isDirectory());
		job("delete", account, "/", account, "/", file("/Archive/", false), null);
		assertFalse(new File(maildir, ".Archive").exists());
	}
}
