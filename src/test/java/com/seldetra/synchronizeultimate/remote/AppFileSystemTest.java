package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The "Apps" account: installed apps listed as files, an app's archive copied out (backup). */
@RunWith(RobolectricTestRunner.class)
public class AppFileSystemTest {
	@Test
	public void listsAnInstalledAppAndCopiesItsArchive() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File apk = new File(ctx.getCacheDir(), "demo-installed.apk");
		Files.write(apk.toPath(), "archive bytes".getBytes());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.demo";
		pi.versionName = "1.2";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = apk.getPath();
		shadowOf(ctx.getPackageManager()).installPackage(pi);

		DataRemoteaccounts account = new DataRemoteaccounts();
		account.general_remoteaccounttype = "internalapps1";
		account._apps_name_type = "package";
		RemoteClient apps = AccountIcons.createRemoteAccount(ctx, null, account);
		apps.initialize();
		DataRemoteaccountsFiles app = apps.listFiles().get("/com.example.demo");
		assertEquals("com.example.demo.apk", app.getName());

		File backup = new File(ctx.getCacheDir(), "backup/" + app.getName());
		backup.getParentFile().mkdirs();
		DataRemoteaccountsFiles local = new DataRemoteaccountsFiles();
		local.updateFromLocal(backup.getPath());
		apps.canCopyFile(app, local);
		assertEquals("archive bytes", new String(Files.readAllBytes(backup.toPath())));
	}
}
