/*
 * Installs a package whose sourceDir points at a small file under root, then builds the
 * internalapps1 account through AccountIcons.createRemoteAccount and lists it. With the package
 * naming type, the entry is keyed /com.example.demo and named com.example.demo.apk. A copy job
 * from the account to local storage must then write the archive's bytes under that name.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The "Apps" account: installed apps listed as files in its pane, an app's archive copied out (backup) by a file manager job. */
@RunWith(RobolectricTestRunner.class)
public class AppFileSystemTest extends LoopbackAccounts {
	@Test
	public void listsAnInstalledAppAndCopiesItsArchive() throws Exception {
		File apk = new File(root, "demo-installed.apk");
		Files.write(apk.toPath(), "archive bytes".getBytes());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.demo";
		pi.versionName = "1.2";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = apk.getPath();
		// The Robolectric package manager shadow makes the package visible through
		// service.getPackageManager(), which the account lists.
		shadowOf(service.getPackageManager()).installPackage(pi);

		DataRemoteaccounts account = account("internalapps1");
		account._apps_name_type = "package";
		RemoteClient apps = AccountIcons.createRemoteAccount(service, null, account);
		apps.initialize();
		// Entries are keyed by path with a leading slash. A missing key gives null and the name
		// check fails with NullPointerException.
		DataRemoteaccountsFiles app = apps.listFiles().get("/com.example.demo");
		assertEquals("com.example.demo.apk", app.getName());

		File backup = dir("backup");
		// Copies the one entry from the account root "/" into the backup folder; the destination
		// path ends in a slash like the other folder paths passed to job.
		job("copy", account, "/", storage(), backup + "/", app, null);
		assertEquals("archive bytes", read(new File(backup, app.getName())));
	}
}
