/*
 * Runs PHP's built-in web server on script.php with SCRIPT_ROOT pointing at a temp folder, and
 * aims a script account with fixed login values at it. One test runs the shared sync round trip on
 * the plain script account; the other runs new-folder, copy both ways and delete file manager jobs
 * on the MySQL variant, checking the served folder after each.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** "phpscript1" and "phpscript1_mysql1" accounts (as their editors fill them) against Debian's php-cli serving the stand-in stubs/php/script.php. */
@RunWith(RobolectricTestRunner.class)
public class PhpScriptAccountsTest extends LoopbackAccounts {

	private DataRemoteaccounts script(String type, File served) throws Exception {
		// env hands SCRIPT_ROOT to the server process; start returns once the port accepts.
		start(true, "env", "SCRIPT_ROOT=" + served, "php", "-S", "127.0.0.1:" + port, "stubs/php/script.php");
		DataRemoteaccounts a = account(type);
		a._connection_enablesslverification1 = a._connection_enableserver2server1 = true;
		a._dest_url = "http://127.0.0.1:" + port + "/script.php";
		a._login_token = "YOUR_TOKEN";
		a._login_username = "alice";
		a._login_password = "secret";
		return a;
	}

	@Test
	public void scriptAccountSyncsBothWays() throws Exception {
		File served = dir("served");
		DataRemoteaccounts a = script("phpscript1", served);
		a._preserve_timestamp = true;
		roundTrip(a, "/", served);
	}

	@Test
	public void mysqlScriptAccountFileManagerJobs() throws Exception {
		File served = dir("served"), up = dir("up", "t.sql"), down = dir("down");
		DataRemoteaccounts a = script("phpscript1_mysql1", served);
		// /db is made first, since the copies that follow target /db/.
		job("newfolder", a, "/", a, "/", null, "db");
		job("copy", storage(), up + "/", a, "/db/", file(up + "/t.sql", true), null);
		assertEquals("t.sql", read(new File(served, "db/t.sql")));
		// A path on the account, so it is filled with updateFromPath.
		job("copy", a, "/db/", storage(), down + "/", file("/db/t.sql", false), null);
		assertEquals("t.sql", read(new File(down, "t.sql")));
		job("delete", a, "/db/", a, "/db/", file("/db/t.sql", false), null);
		assertFalse(new File(served, "db/t.sql").exists());
		// Deleting the file leaves its folder in place.
		assertTrue(new File(served, "db").isDirectory());
	}
}
