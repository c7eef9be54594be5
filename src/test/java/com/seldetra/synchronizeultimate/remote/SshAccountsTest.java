package com.seldetra.synchronizeultimate.remote;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** "sftp1" and "scp1" accounts (key login, as viewRemoteaccountSFTP/SCP fill them) against Debian's openssh-server started here. */
@RunWith(RobolectricTestRunner.class)
public class SshAccountsTest extends LoopbackAccounts {

	private DataRemoteaccounts sshd(String type) throws Exception {
		for (String key : new String[]{"host", "user"})
			new ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-m", "PEM", "-N", "", "-f", root + "/" + key).start().waitFor();
		Files.copy(new File(root, "user.pub").toPath(), new File(root, "authorized_keys").toPath());
		Files.write(new File(root, "sshd_config").toPath(), ("ListenAddress 127.0.0.1\nPort " + port + "\nHostKey " + root + "/host\nPidFile " + root
				+ "/pid\nAuthorizedKeysFile " + root + "/authorized_keys\nStrictModes no\nUsePAM no\nPermitRootLogin yes\nSubsystem sftp internal-sftp\n").getBytes());
		new File("/run/sshd").mkdirs();
		start(true, "/usr/sbin/sshd", "-D", "-e", "-f", root + "/sshd_config");
		DataRemoteaccounts a = account(type);
		a._ssh_cipher_type = "auto";
		a._dest_startfolder = a._ssh_client_version = "";
		a._login_username = System.getProperty("user.name");
		a._login_key_enabled = true;
		a._login_key_privatekeyloc = root + "/user";
		return a;
	}

	@Test
	public void sftpAccountSyncsBothWays() throws Exception {
		File served = dir("served");
		roundTrip(sshd("sftp1"), served + "/", served);
	}

	@Test
	public void scpAccountSyncsBothWays() throws Exception {
		File served = dir("served/sub").getParentFile(); // scp makes no folders (the client has no mkdir)
		DataRemoteaccounts a = sshd("scp1");
		a._other_file_preservermetadata = false;
		roundTrip(a, served + "/", served);
	}
}
