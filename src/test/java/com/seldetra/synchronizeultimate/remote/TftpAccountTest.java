/*
 * Starts tftpd-hpa on loopback serving a fresh folder, then uses file manager copy jobs to upload
 * a.txt from a local folder and download it into another, checking contents on disk. -c lets the
 * server create files it receives, and -L keeps it in the foreground.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A "tftp1" account (as viewRemoteaccountTFTP fills it) against Debian's tftpd-hpa started here; TFTP lists nothing, so file manager copies. */
@RunWith(RobolectricTestRunner.class)
public class TftpAccountTest extends LoopbackAccounts {

	@Test
	public void fileManagerCopiesToAndFromTheServer() throws Exception {
		File served = dir("served"), up = dir("up", "a.txt"), down = dir("down");
		start(false, "in.tftpd", "-L", "-c", "-p", "-u", "root", "-a", "127.0.0.1:" + port, "-s", served.getPath());
		DataRemoteaccounts a = account("tftp1");
		a._connection_filetransfer_type = "binary";
		job("copy", storage(), up + "/", a, "/", file(up + "/a.txt", true), null);
		assertEquals("a.txt", read(new File(served, "a.txt")));
		job("copy", a, "/", storage(), down + "/", file("/a.txt", false), null);
		assertEquals("a.txt", read(new File(down, "a.txt")));
	}
}
