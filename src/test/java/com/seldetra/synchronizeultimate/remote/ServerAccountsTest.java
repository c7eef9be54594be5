package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataStatic;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.serviceAll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Accounts whose library is a stand-in in stubs/, each against a server this machine runs (started here):
 * a one-way sync to the account lists it and uploads, a sync back into an empty folder lists and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountsTest {
	private serviceAll service;
	private File root;
	private final List<Process> servers = new ArrayList<>();

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("accounts").toFile();
		root.setExecutable(true, false);
		DataRemoteaccounts storage = account("storage", "internal1");
		service.remoteAccounts.add(storage);
	}

	@After
	public void stopServers() {
		for (Process p : servers) p.destroy();
	}

	private static DataRemoteaccounts account(String id, String type) {
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_uniqueid = id;
		a.general_remoteaccounttype = type;
		a._dest_host = "127.0.0.1";
		return a;
	}

	private File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		d.mkdirs();
		d.setWritable(true, false);
		for (String f : files) {
			new File(d, f).getParentFile().mkdirs();
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		return d;
	}

	private String sync(String type, DataRemoteaccounts account, String remoteFolder, File local) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = type;
		p._synctype = type;
		p._requiredlocalfreespaceinmb = 0;
		p._connection1_uniqueid = "storage";
		p._connection2_uniqueid = account.general_uniqueid;
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		service.startSync(type);
		return service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS)._stats_status;
	}

	/** Uploads a.txt and sub/b.txt to the account, checks them in serverDir, then downloads them. */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir) throws Exception {
		service.remoteAccounts.add(account);
		assertEquals("ok", sync("toright", account, remoteFolder, dir("up", "a.txt", "sub/b.txt")));
		assertEquals("a.txt", read(new File(serverDir, "a.txt")));
		assertEquals("sub/b.txt", read(new File(serverDir, "sub/b.txt")));
		File down = dir("down");
		assertEquals("ok", sync("toleft", account, remoteFolder, down));
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void start(int port, String... command) throws Exception {
		servers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(root, "server.log")).start());
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server did not start: " + read(new File(root, "server.log")));
	}

	@Test
	public void ftpAccountAgainstVsftpd() throws Exception {
		File top = dir("ftproot"), pub = dir("ftproot/pub");
		top.setWritable(false, false);
		Files.setOwner(pub.toPath(), pub.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("ftp"));
		int port = freePort();
		File conf = new File(root, "vsftpd.conf");
		Files.write(conf.toPath(), ("listen=YES\nlisten_address=127.0.0.1\nlisten_port=" + port + "\nbackground=NO\n"
				+ "anonymous_enable=YES\nno_anon_password=YES\nlocal_enable=NO\nwrite_enable=YES\nanon_upload_enable=YES\n"
				+ "anon_mkdir_write_enable=YES\nanon_other_write_enable=YES\nanon_umask=022\nanon_root=" + top + "\n"
				+ "seccomp_sandbox=NO\nisolate=NO\nisolate_network=NO\n").getBytes());
		start(port, "vsftpd", conf.getPath());
		DataRemoteaccounts ftp = account("ftp", "ftp1");
		ftp._dest_port1 = port;
		ftp._login_anonymous = true;
		roundTrip(ftp, "/pub/", pub);
	}

	@Test
	public void rootAccountThroughSu() throws Exception {
		File target = dir("rooted");
		roundTrip(account("root", "internalroot1"), target.getPath() + "/", target);
	}

	@Test
	public void megaAccountThroughTheReplacementSdk() throws Exception {
		File mega = dir("mega");
		System.setProperty("nz.mega.sdk.root", mega.getPath());
		File user = dir("mega/accounts/me@example.com");
		Files.write(new File(user, ".password").toPath(), "secret".getBytes());
		File libs = new File(service.getFilesDir().getParent(), "mega1");
		libs.mkdirs();
		for (String f : new String[]{"libmega-arm64-v8a.so", "libmega-armeabi-v7a.so", "libmega-x86.so", DataStatic._version_megalibs})
			new File(libs, f).createNewFile();
		DataRemoteaccounts account = account("mega", "mega1");
		account._login_username = "me@example.com";
		account._login_password = "secret";
		roundTrip(account, "/Cloud Drive/", new File(user, "Cloud Drive"));
	}

	@Test
	public void styxAccountAgainstDiod() throws Exception {
		File served = dir("styx");
		int port = freePort();
		start(port, "diod", "-f", "-n", "-l", "127.0.0.1:" + port, "-e", "/");
		DataRemoteaccounts styx = account("styx", "styx1");
		styx._dest_port1 = port;
		styx._login_username = "root";
		roundTrip(styx, served.getPath() + "/", served);
	}

	@Test
	public void nfsAccountAgainstGanesha() throws Exception {
		File export = dir("nfs");
		new ProcessBuilder("rpcbind", "-w").start().waitFor();
		File conf = new File(root, "ganesha.conf");
		Files.write(conf.toPath(), ("NFS_CORE_PARAM { Protocols = 3; NFS_Port = 2049; MNT_Port = 20048; Enable_NLM = false; Enable_RQUOTA = false; }\n"
				+ "NFSV4 { Graceless = true; }\n"
				+ "EXPORT { Export_Id = 1; Path = " + export + "; Pseudo = " + export + "; Access_Type = RW; Squash = No_Root_Squash;"
				+ " Protocols = 3; Transports = TCP; SecType = sys; FSAL { Name = VFS; } }\n").getBytes());
		start(2049, "ganesha.nfsd", "-F", "-f", conf.getPath(), "-L", new File(root, "ganesha.log").getPath(), "-p", new File(root, "ganesha.pid").getPath());
		DataRemoteaccounts nfs = account("nfs", "nfs1");
		nfs._dest_port1 = 2049;
		nfs._nfs_protocol = "v3";
		nfs._nfs_udptcp = "tcp";
		roundTrip(nfs, export.getPath() + "/", export);
	}
}
