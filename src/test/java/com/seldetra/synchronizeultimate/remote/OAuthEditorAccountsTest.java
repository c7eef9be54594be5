package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.receivers.receiverOauth;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.Screens;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFacebook;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountFlickr;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountGoogleDrive;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountMEOCloud;
import com.seldetra.synchronizeultimate.views.services.viewRemoteaccountOneDrive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import standin.FacebookServer;
import standin.FlickrServer;
import standin.GoogleDriveServer;
import standin.HttpsStandIn;
import standin.MeoCloudServer;
import standin.OneDriveServer;

/**
 * Google Drive, OneDrive, Facebook and Flickr accounts, added in their editors (Connect, the
 * stand-in's sign-in page, its callback delivered as the web view or the browser would), against
 * their stand-ins in stubs/standin: file manager jobs upload (making the folder), download and
 * delete a file there; a sync profile uploads, then downloads and deletes from the account.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthEditorAccountsTest extends LoopbackAccounts {

	/** The first view of type below v whose text matches regex. */
	private static <T extends TextView> T find(View v, Class<T> type, String regex) {
		return Screens.find(v, type, t -> t.getText().toString().matches(regex));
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

	/** A sync from the account into local that then deletes the files from the account (the profile's "delete files from source"). */
	private void moveBack(DataRemoteaccounts account, String remoteFolder, File local) throws Exception {
		DataSyncprofiles p = profile("toleft", account, remoteFolder, local);
		p._deletefilesfromsource = true;
		assertEquals("ok", run(p));
	}

	/** serverDir is remoteFolder on the stand-in, which the first upload makes. */
	private void roundTrip(DataRemoteaccounts account, String remoteFolder, File serverDir, String... files) throws Exception {
		service.remoteAccounts.add(account);
		job("copy", storage(), dir("fm", "c.jpg").getPath() + "/", account, remoteFolder, file(root + "/fm/c.jpg", true), null);
		assertEquals("c.jpg", read(new File(serverDir, "c.jpg")));
		assertEquals("ok", sync("toright", account, remoteFolder, dir("up", files)));
		for (String f : files)
			assertEquals(f, read(new File(serverDir, f)));
		job("copy", account, remoteFolder, storage(), dir("fmdown").getPath() + "/", file(remoteFolder + "c.jpg", false), null);
		assertEquals("c.jpg", read(new File(root, "fmdown/c.jpg")));
		job("delete", account, remoteFolder, account, remoteFolder, file(remoteFolder + "c.jpg", false), null);
		assertFalse(new File(serverDir, "c.jpg").exists());
		File down = dir("down");
		moveBack(account, remoteFolder, down);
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
	public void meoCloudEditorConnectsWhenRecreatedDuringTheSignIn() throws Exception {
		new MeoCloudServer(dir("meocloud"));
		ActivityController<viewRemoteaccountMEOCloud> c = Robolectric.buildActivity(viewRemoteaccountMEOCloud.class).setup();
		find(c.get().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)).getView(), CheckBox.class, ".*SSL verification").setChecked(false);
		find(c.get().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)).getView(), Button.class, "Connect.*").performClick();
		Intent started = await(shadowOf(c.get())::peekNextStartedActivity);
		String back = HttpsStandIn.signIn(started.getStringExtra("_url_auth"));
		c.recreate(); // e.g. rotated while the sign-in page is open
		shadowOf(c.get()).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("_rough_url", back));
		View advanced = c.get().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)).getView();
		await(() -> find(advanced, EditText.class, "[0-9a-f-]{36}")); // the token the stand-in gave
	}

	@Test
	public void flickrAccount() throws Exception {
		new FlickrServer(dir("flickr"));
		roundTrip(add(viewRemoteaccountFlickr.class), "/Holiday/", new File(root, "flickr/Holiday"), "a.jpg", "b.jpg");
	}
}
