package com.seldetra.synchronizeultimate.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.general.viewStart2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exports of an account and a profile, and a settings file, imported back through viewImport as the system opens them. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
	final Application app = RuntimeEnvironment.getApplication();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void check(View v, String boxes) {
		if (v instanceof CheckBox && ((CheckBox) v).getText().toString().matches(boxes)) ((CheckBox) v).setChecked(true);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) check(((ViewGroup) v).getChildAt(i), boxes);
	}

	static void pick(int item) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, item, item);
		idle();
	}

	/** Opens a main screen (destroy it after: the profile list refreshes on a timer). */
	ActivityController<viewStart2> longClickFirstRow(String screen) {
		ActivityController<viewStart2> a = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", screen)).setup().visible();
		idle();
		((RecyclerView) a.get().findViewById(R.id.listview)).getChildAt(0).performLongClick();
		idle();
		return a;
	}

	/** The file holds this object's serialization, AES-encrypted (IV, then padded blocks). */
	static void assertEncrypted(Object exported, File file) throws Exception {
		assertEquals(16 + (SettingsStorage.serialize(exported).length / 16 + 1) * 16, file.length());
		assertNull(SettingsStorage.deserialize(Files.readAllBytes(file.toPath())));
	}

	/**
	 * A file in the Download folder, where a document picker or a mail app puts it. The manifest's
	 * patterns (".*\\.syncult") end at a path's first dot, and the app's own folders have dots.
	 */
	static File download(String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Opens the document as the system opens it, through the manifest's filter, ticks these boxes
	 * and imports; returns the import's log once it is done.
	 */
	static String openAndImport(Uri uri, String type, String boxes) throws Exception {
		Activity screen = StartScreensTest.outside(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type), "viewImport");
		check(screen.getWindow().getDecorView(), boxes);
		shadowOf(screen).clickMenuItem(2);
		Screens.until(() -> Screens.texts(screen).contains("Done..."));
		return Screens.texts(screen);
	}

	@Test
	public void anAccountExportedForMailAndAProfileSavedToAPickedDocumentImportBack() throws Exception {
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		ActivityController<viewStart2> accounts = longClickFirstRow("remoteaccounts");
		pick(2); // Export
		pick(0); // E-mail
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri mailed = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", mailed.getScheme());
		assertTrue(mailed.getLastPathSegment().matches("remoteaccount_\\d{8}_\\d{6}\\.syncult"));
		File received = download(mailed.getLastPathSegment()); // the attachment, saved on the other side
		Files.copy(app.getContentResolver().openInputStream(mailed), received.toPath());
		assertEncrypted(service.get().remoteAccounts.get(0), received);

		ActivityController<viewStart2> profiles = longClickFirstRow("syncprofiles");
		pick(4); // Export
		pick(1); // Save
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		// The picker's answer: a new document under the name the app proposes.
		File doc = download(create.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(doc.getName().matches("syncprofile_\\d{8}_\\d{6}\\.servrsult"));
		doc.createNewFile();
		shadowOf(profiles.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		assertEncrypted(service.get().syncProfiles.get(0), doc);
		accounts.destroy();
		profiles.destroy();

		// Gone from the service, both come back from their files (the account first: the profile uses it).
		service.get().remoteAccounts.clear();
		service.get().syncProfiles.clear();
		String log = openAndImport(Uri.fromFile(received), send.getType(), "Import remote accounts");
		assertEquals(log, 1, service.get().remoteAccounts.size());
		assertEquals("storage", service.get().remoteAccounts.get(0).general_uniqueid);
		log = openAndImport(Uri.fromFile(doc), create.getType(), "Import sync profiles");
		assertEquals(log, 1, service.get().syncProfiles.size());
		assertEquals("Photos", service.get().syncProfiles.get(0).general_name);
		service.destroy();
	}

	@Test
	public void aProfileExportedForMailIsAttachedAsAContentLinkTheMailAppCanRead() throws Exception {
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		ActivityController<viewStart2> profiles = longClickFirstRow("syncprofiles");
		pick(4); // Export
		pick(0); // E-mail
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri mailed = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", mailed.getScheme()); // a file:// link makes Android 7 and later refuse the chooser
		assertTrue(mailed.getLastPathSegment().matches("syncprofile_\\d{8}_\\d{6}\\.servrsult"));
		File received = download(mailed.getLastPathSegment());
		Files.copy(app.getContentResolver().openInputStream(mailed), received.toPath());
		assertEncrypted(service.get().syncProfiles.get(0), received);
		profiles.destroy();
		service.destroy();
	}

	@Test
	public void importOfASettingsFileAddsItsAccountsAndProfilesToTheService() throws Exception {
		// An unencrypted settings file, as the app saves its data (here from another device).
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		File file = download("backup.syncult");
		Files.move(new File(app.getFilesDir(), "SynchronizeUltimateDataSaveAllFiles").toPath(), file.toPath());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		openAndImport(Uri.fromFile(file), "application/octet-stream", "Import sync profiles|Import remote accounts");
		assertEquals("storage", service.get().remoteAccounts.get(0).general_uniqueid);
		assertEquals("Photos", service.get().syncProfiles.get(0).general_name);
		service.destroy();
	}
}
