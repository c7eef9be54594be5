/*
 * Runs the shared upload-and-download round trip for account types that talk to servers started on
 * this machine: vsftpd for anonymous FTP, diod for styx1 and NFS-Ganesha for nfs1, each set up by
 * a file written under root or by its arguments and launched through start, which waits until its
 * port accepts. The internalroot1 and mega1 accounts start no server; mega1 works from a folder
 * named by a system property, with a user folder and library files prepared beforehand.
 */
package com.seldetra.synchronizeultimate.remote;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Accounts whose library is a stand-in in stubs/, each against a server this machine runs (started here):
 * a one-way sync to the account lists it and uploads, a sync back into an empty folder lists and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountsTest extends LoopbackAccounts {

	@Test
	public void ftpAccountAgainstVsftpd() throws Exception {
		File top = dir("ftproot"), pub = dir("ftproot/pub");
		// The anonymous root is read-only for everyone and pub is owned by the ftp user, so
		// anonymous uploads go into pub only.
		top.setWritable(false, false);
		Files.setOwner(pub.toPath(), pub.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("ftp"));
		File conf = new File(root, "vsftpd.conf");
		// Anonymous FTP on loopback with uploads, mkdir and other writes allowed, in the
		// foreground so the process stays under start's control; sandbox and isolation are off.
		Files.write(conf.toPath(), ("listen=YES\nlisten_address=127.0.0.1\nlisten_port=" + port + "\nbackground=NO\n"
				+ "anonymous_enable=YES\nno_anon_password=YES\nlocal_enable=NO\nwrite_enable=YES\nanon_upload_enable=YES\n"
				+ "anon_mkdir_write_enable=YES\nanon_other_write_enable=YES\nanon_umask=022\nanon_root=" + top + "\n"
				+ "seccomp_sandbox=NO\nisolate=NO\nisolate_network=NO\n").getBytes());
		start(true, "vsftpd", conf.getPath());
		DataRemoteaccounts ftp = account("ftp1");
		ftp._login_anonymous = true;
		roundTrip(ftp, "/pub/", pub);
	}

	@Test
	public void rootAccountThroughSu() throws Exception {
		File target = dir("rooted");
		roundTrip(account("internalroot1"), target.getPath() + "/", target);
	}

	@Test
	public void megaAccountThroughTheReplacementSdk() throws Exception {
		File mega = dir("mega");
		// The property names the folder the mega SDK works from; the user's folder below accounts
		// holds a .password file with the password the account logs in with.
		System.setProperty("nz.mega.sdk.root", mega.getPath());
		File user = dir("mega/accounts/me@example.com");
		Files.write(new File(user, ".password").toPath(), "secret".getBytes());
		// Empty files named like the native libraries and DataStatic._version_megalibs are placed
		// in mega1 beside the app's files folder, so the account finds them present.
		File libs = new File(service.getFilesDir().getParent(), "mega1");
		libs.mkdirs();
		for (String f : new String[]{"libmega-arm64-v8a.so", "libmega-armeabi-v7a.so", "libmega-x86.so", DataStatic._version_megalibs})
			new File(libs, f).createNewFile();
		DataRemoteaccounts account = account("mega1");
		account._login_username = "me@example.com";
		account._login_password = "secret";
		roundTrip(account, "/Cloud Drive/", new File(user, "Cloud Drive"));
	}

	@Test
	public void styxAccountAgainstDiod() throws Exception {
		File served = dir("styx");
		// -e / exports the whole filesystem, so the account's folder is the absolute path of styx.
		start(true, "diod", "-f", "-n", "-l", "127.0.0.1:" + port, "-e", "/");
		DataRemoteaccounts styx = account("styx1");
		styx._login_username = "root";
		roundTrip(styx, served.getPath() + "/", served);
	}

	@Test
	public void nfsAccountAgainstGanesha() throws Exception {
		File export = dir("nfs");
		// rpcbind has to run before the NFS server starts so the server can register with it.
		new ProcessBuilder("rpcbind", "-w").start().waitFor();
		File conf = new File(root, "ganesha.conf");
		Files.write(conf.toPath(), ("NFS_CORE_PARAM { Protocols = 3; NFS_Port = 2049; MNT_Port = 20048; Enable_NLM = false; Enable_RQUOTA = false; }\n"
				+ "NFSV4 { Graceless = true; }\n"
				+ "EXPORT { Export_Id = 1; Path = " + export + "; Pseudo = " + export + "; Access_Type = RW; Squash = No_Root_Squash;"
				+ " Protocols = 3; Transports = TCP; SecType = sys; FSAL { Name = VFS; } }\n").getBytes());
		// The config fixes NFS on 2049, so port is set to match, both for start's readiness check
		// and for the account made next.
		port = 2049;
		start(true, "ganesha.nfsd", "-F", "-f", conf.getPath(), "-L", new File(root, "ganesha.log").getPath(), "-p", new File(root, "ganesha.pid").getPath());
		DataRemoteaccounts nfs = account("nfs1");
		nfs._nfs_protocol = "v3";
		nfs._nfs_udptcp = "tcp";
		// Path and Pseudo are the same folder, so the account uses its absolute path.
		roundTrip(nfs, export.getPath() + "/", export);
	}
}
