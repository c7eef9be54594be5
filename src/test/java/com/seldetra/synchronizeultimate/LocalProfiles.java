/*
 * data() builds a fresh pair of folders under the cache directory and a DataSaveAll whose one
 * account and one profile point at them. start() creates serviceAll and registers its binder with
 * the shadow application. synced() drives the main looper until the service's sync threads finish,
 * then checks the result. left and right are static and are set by data(), so synced() checks the
 * folders from the most recent data() call.
 */
package com.seldetra.synchronizeultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Saved data for the host-driven tests: a local-storage account and profile "p1" ("Photos") that
 * copies left/a.txt into right/. The host (the tests) plays the system: it creates serviceAll with
 * the intent the app started it with and hands its binder to whoever binds.
 */
public class LocalProfiles {
	public static File left, right;

	public static DataSaveAll data() throws Exception {
		// nanoTime in the folder name keeps each call's files apart, so a right/a.txt left by an
		// earlier run cannot make synced() pass.
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local" + System.nanoTime());
		left = new File(root, "left");
		right = new File(root, "right");
		left.mkdirs();
		right.mkdirs();
		Files.write(new File(left, "a.txt").toPath(), "a".getBytes());
		DataSaveAll all = new DataSaveAll();
		DataRemoteaccounts storage = new DataRemoteaccounts();
		storage.general_uniqueid = "storage";
		storage.general_remoteaccounttype = "internal1";
		all._data_remoteaccounts.add(storage);
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = "p1";
		p.general_name = "Photos";
		p._synctype = "toright";
		p._requiredlocalfreespaceinmb = 0; // Robolectric's StatFs reports no free space
		// This chained assignment gives both connections the account id "storage" set above, so
		// both sides use the same internal1 account.
		p._connection1_uniqueid = p._connection2_uniqueid = "storage";
		p._connection1_startfolder = left.getPath() + "/";
		p._connection2_startfolder = right.getPath() + "/";
		all._data_syncprofiles.add(p);
		return all;
	}

	/** Creates the service (started with this intent, if any) and makes it bindable. */
	public static ServiceController<serviceAll> start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<serviceAll> c = Robolectric.buildService(serviceAll.class, intent).create();
		// A null intent only creates the service; otherwise onStartCommand runs once, with flags 0
		// and start id 1.
		if (intent != null)
			c.startCommand(0, 1);
		// onBind receives the same intent, which may be null, and its binder is what every later
		// bindService to serviceAll gets.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), c.get().onBind(intent));
		return c;
	}

	/**
	 * Runs the main looper, as a device's main thread runs, until the service's syncs end; true
	 * when right/a.txt came over.
	 */
	public static boolean synced(serviceAll s) throws Exception {
		for (DataWorkerThread t : s.syncThreads)
			for (long end = System.currentTimeMillis() + 60000; !t._futuredata.isDone() && System.currentTimeMillis() < end; Thread.sleep(5))
				shadowOf(Looper.getMainLooper()).idle();
		// One more idle runs any work posted as the last sync ended.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns false when no sync thread ran, even if right/a.txt exists.
		return s.syncThreads.size() > 0 && new File(right, "a.txt").exists();
	}
}
