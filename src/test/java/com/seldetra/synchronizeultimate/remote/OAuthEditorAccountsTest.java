package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.receivers.receiverOauth;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFacebook;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFlickr;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountGoogleDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountOneDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.FacebookServer;
import standin.FlickrServer;
import standin.GoogleDriveServer;
import standin.HttpsStandIn;
import standin.OneDriveServer;

/**
 * Google Drive, OneDrive, Facebook and Flickr accounts, added in their editors (Connect, the
 * stand-in's sign-in page, its callback delivered as the web view or the browser would), against
 * their stand-ins in stubs/standin: file manager jobs upload (making the folder), download and
 * delete a file there; a sync profile uploads, then downloads and deletes from the account.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthEditorAccountsTest {
	private serviceAll service;
	private File root;

	@Before
	public void startService() throws Exception {
		service = Robolectric.buildService(serviceAll.class).create().get();
		root = Files.createTempDirectory("oauth").toFile();
		DataRemoteaccounts local = new DataRemoteaccounts();
		local.general_uniqueid = "storage";
		local.general_remoteaccounttype = "internal1";
		service.remoteAccounts.add(local);
	}

	/** The first view of type below v whose text matches regex. */
	@SuppressWarnings("unchecked")
	private static <T extends TextView> T find(View v, Class<T> type, String regex) {
		if (type.isInstance(v) && ((TextView) v).getText().toString().matches(regex))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type, regex);
			if (t != null)
				return t;
		}
		return null;
	}

	private static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			T t = c.call();
			if (t != null)
				return t;
		}
		throw new AssertionError("timed out");
	}

	/** Adds an account in its editor: name, SSL verification off (local certificate), Connect, sign-in, Save. */
	private DataRemoteaccounts add(Class<? extends AppCompatActivity> editor) throws Exception {
		AppCompatActivity a = Robolectric.buildActivity(editor).setup().get();
		View general = a.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)).getView();
		View advanced = a.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)).getView();
		find(general, EditText.class, ".*").setText("Cloud");
		find(advanced, CheckBox.class, ".*SSL verification").setChecked(false);
		find(general, Button.class, "Connect.*").performClick();
		ShadowActivity s = shadowOf(a);
		Intent started = await(s::peekNextStartedActivity);
		if (started.hasExtra("_url_auth")) { // the web view catches the callback and returns it
			String back = HttpsStandIn.signIn(started.getStringExtra("_url_auth"));
			assertTrue(back, back.startsWith(started.getStringExtra("_url_callback")));
			s.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("_rough_url", back));
		} else // the browser opens the callback, which receiverOauth hands on as a broadcast
			Robolectric.buildActivity(receiverOauth.class, new Intent(Intent.ACTION_VIEW, Uri.parse(HttpsStandIn.signIn(started.getDataString())))).create();
		await(() -> find(advanced, EditText.class, "[0-9a-f-]{36}")); // the token the stand-in gave
		s.clickMenuItem(1);
		DataRemoteaccounts account = (DataRemoteaccounts) s.getResultIntent().getSerializableExtra("_DataRemoteaccounts");
		if (account.general_uniqueid.length() < 3) // as RemoteAccountsFragment does
			account.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);
		return account;
	}

	private File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		d.mkdirs();
		for (String f : files) {
			new File(d, f).getParentFile().mkdirs();
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		return d;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private void sync(String type, DataRemoteaccounts account, String remoteFolder, File local, boolean deleteSource) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_uniqueid = type + System.nanoTime();
		p._synctype = type;
		p._requiredlocalfreespaceinmb = 0;
		p._deletefilesfromsource = deleteSource;
		p._connection1_uniqueid = "storage";
		p._connection2_uniqueid = account.general_uniqueid;
		p._connection1_startfolder = local.getPath() + "/";
		p._connection2_startfolder = remoteFolder;
		service.syncProfiles.add(p);
		service.startSync(p.general_uniqueid);
		assertEquals("ok", service.syncThreads.get(service.syncThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS)._stats_status);
	}

	private void fileManager(String type, DataRemoteaccounts from, String fromFolder, String name, DataRemoteaccounts to, String toFolder) throws Exception {
		DataFilemanager fm1 = new DataFilemanager();
		fm1._DataRemoteaccounts = from;
		fm1.general_currentfolder = fromFolder;
		DataFilemanager fm2 = (DataFilemanager) fm1.clone();
		fm2._DataRemoteaccounts = to;
		fm2.general_currentfolder = toFolder;
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		f.updateFromPath(fromFolder + name);
		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>();
		selected.add(f);
		DataJob job = TransferUtils.createJob(fm1, selected, "filemanager", type);
		job._DataFilemanager_2 = fm2;
		job._DataRemoteaccounts_2 = to;
		service.startFileManagerJob(fm2, service.settings._DataFilemanagerSettings, job);
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(120, TimeUnit.SECONDS);
		assertFalse(done._stats_message, done._ClassWorkerThreadFileManager.hasError);
	}

	/** serverDir is remoteFolder on the stand-in, which the first upload makes. */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String... files) throws Exception {
		service.remoteAccounts.add(account);
		DataRemoteaccounts local = service.remoteAccounts.get(0);
		fileManager("copy", local, dir("fm", "c.jpg").getPath() + "/", "c.jpg", account, remoteFolder);
		assertEquals("c.jpg", read(new File(serverDir, "c.jpg")));
		sync("toright", account, remoteFolder, dir("up", files), false);
		for (String f : files)
			assertEquals(f, read(new File(serverDir, f)));
		fileManager("copy", account, remoteFolder, "c.jpg", local, dir("fmdown").getPath() + "/");
		assertEquals("c.jpg", read(new File(root, "fmdown/c.jpg")));
		fileManager("delete", account, remoteFolder, "c.jpg", account, remoteFolder);
		assertFalse(new File(serverDir, "c.jpg").exists());
		File down = dir("down");
		sync("toleft", account, remoteFolder, down, true);
		for (String f : files) {
			assertEquals(f, read(new File(down, f)));
			assertFalse(f, new File(serverDir, f).exists());
		}
	}

	@Test
	public void googleDriveAccount() throws Exception {
		new GoogleDriveServer(dir("drive"));
		roundTrip(add(viewRemoteaccountGoogleDrive.class), "/docs/", new File(root, "drive/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void oneDriveAccount() throws Exception {
		new OneDriveServer(dir("onedrive"));
		roundTrip(add(viewRemoteaccountOneDrive.class), "/docs/", new File(root, "onedrive/docs"), "a.txt", "sub/b.txt");
	}

	@Test
	public void facebookAccount() throws Exception {
		new FacebookServer(dir("facebook"));
		roundTrip(add(viewRemoteaccountFacebook.class), "/Holiday/", new File(root, "facebook/Holiday"), "a.jpg", "b.jpg");
	}

	@Test
	public void flickrAccount() throws Exception {
		new FlickrServer(dir("flickr"));
		roundTrip(add(viewRemoteaccountFlickr.class), "/Holiday/", new File(root, "flickr/Holiday"), "a.jpg", "b.jpg");
	}
}
