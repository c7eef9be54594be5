package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A "gopher1" account (read-only, as viewRemoteaccountGopher fills it) against Debian's pygopherd started here. */
@RunWith(RobolectricTestRunner.class)
public class GopherAccountTest extends LoopbackAccounts {

	@Test
	public void syncDownloadsTheServedTree() throws Exception {
		File down = syncServedTree("none");
		assertEquals("a.txt", read(new File(down, "a.txt")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b.txt")));
	}

	/** Debian's own menus strip the extension from the item text ("a" for the selector "/a.txt"); the selector is what is asked for. */
	@Test
	public void syncAsksForTheSelectorNotTheMenuText() throws Exception {
		File down = syncServedTree("nonencoded");
		assertEquals("a.txt", read(new File(down, "a")));
		assertEquals("sub/b.txt", read(new File(down, "sub/b")));
	}

	/** A server that resets the listing connection: the sync fails instead of finding an empty folder. */
	@Test
	public void syncFailsWhenTheListingBreaksOff() throws Exception {
		ServerSocket server = new ServerSocket(port);
		Thread t = new Thread(() -> {
			try {
				while (true)
					try (Socket s = server.accept()) {
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.setSoLinger(true, 0);
					}
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			assertNotEquals("ok", sync("toleft", account("gopher1"), "/", dir("down")));
		} finally {
			server.close();
		}
	}

	/** Serves a.txt and sub/b.txt with the given extstrip and syncs the account's root into a new folder, which it returns. */
	private File syncServedTree(String extstrip) throws Exception {
		File served = dir("served", "a.txt", "sub/b.txt"), conf = new File(root, "pygopherd.conf");
		// Debian's configuration with this port, folder and no chroot; no folder listing cache (a connection that sends
		// nothing, as start()'s wait and the client's initialize open, writes the root's cache file, which the listing's
		// connection may read half written: an empty menu)
		String c = new String(Files.readAllBytes(Paths.get("/etc/pygopherd/pygopherd.conf")));
		Files.write(conf.toPath(), c.replace("\nport = 70", "\nport = " + port).replace("usechroot = yes", "usechroot = no").replace("extstrip = nonencoded", "extstrip = " + extstrip)
				.replace("root = /var/gopher", "root = " + served).replace("/var/run/pygopherd/", root + "/").replace("logmethod = syslog", "logmethod = none")
				.replace("cachetime = 180", "cachetime = 0").getBytes());
		start(true, "pygopherd", conf.getPath());
		DataRemoteaccounts a = account("gopher1");
		a._connection_filetransfer_type = "binary";
		File down = dir("down");
		assertEquals("ok", sync("toleft", a, "/", down));
		return down;
	}
}
