/*
 * Starts a private smbd whose config, password database and every state, lock and cache directory
 * sit under the test's root folder, listening only on loopback at the given port. It then
 * registers one SMB user, fills an SMB account with that login and checks a two-way round trip
 * through the share.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** An "smb1" account (as viewRemoteaccountSMB fills it) against Debian's samba smbd started here, with its own passdb. */
@RunWith(RobolectricTestRunner.class)
public class SmbAccountTest extends LoopbackAccounts {

	@Test
	public void smbAccountSyncsBothWays() throws Exception {
		File share = dir("share"), conf = new File(root, "smb.conf");
		Files.write(conf.toPath(), ("[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nserver role = standalone server\n"
				+ "private dir = " + root + "\nlock directory = " + root + "\nstate directory = " + root + "\ncache directory = " + root
				+ "\npid directory = " + root + "\nncalrpc dir = " + root + "/ncalrpc\npassdb backend = tdbsam:" + root + "/passdb.tdb\n"
				+ "load printers = no\ndisable spoolss = yes\n[share]\npath = " + share + "\nread only = no\n").getBytes());
		// smbpasswd -s reads the new password twice from stdin, so the stream is closed after both
		// lines; a nonzero exit fails the test before smbd is started.
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").start();
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		start(true, "smbd", "-F", "--no-process-group", "--debug-stdout", "-s", conf.getPath());
		DataRemoteaccounts a = account("smb1");
		a._other_buffer1 = 128000;
		a._preserve_modifiedtimestamp = a._preserve_createdtimestamp = true;
		a._login_username = "root";
		a._login_password = "secret";
		roundTrip(a, "/share/", share);
	}
}
