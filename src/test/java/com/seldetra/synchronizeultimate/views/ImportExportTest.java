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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.general.viewImport;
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

/** Export of an account and a profile, and import of a settings file, through the screens that do them. */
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

	@Test
	public void exportsWriteTheEncryptedAccountForMailAndTheProfileToAPickedDocument() throws Exception {
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		ActivityController<viewStart2> accounts = longClickFirstRow("remoteaccounts");
		pick(2); // Export
		pick(0); // E-mail
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getName().matches("remoteaccount_\\d{8}_\\d{6}\\.syncult"));
		assertEncrypted(service.get().remoteAccounts.get(0), file);

		ActivityController<viewStart2> profiles = longClickFirstRow("syncprofiles");
		pick(4); // Export
		pick(1); // Save
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		File doc = new File(app.getCacheDir(), "picked");
		doc.createNewFile();
		shadowOf(profiles.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		assertEncrypted(service.get().syncProfiles.get(0), doc);
		accounts.destroy();
		profiles.destroy();
		service.destroy();
	}

	@Test
	public void importOfASettingsFileAddsItsAccountsAndProfilesToTheService() throws Exception {
		// The exports above can't be read back (they use another placeholder key than the import);
		// what imports is an unencrypted settings file, as the app saves it (here from another device).
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		File file = new File(app.getCacheDir(), "backup.syncult");
		Files.move(new File(app.getFilesDir(), "SynchronizeUltimateDataSaveAllFiles").toPath(), file.toPath());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		Activity screen = Robolectric.buildActivity(viewImport.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().visible().get();
		idle();
		check(screen.getWindow().getDecorView(), "Import sync profiles|Import remote accounts");
		shadowOf(screen).clickMenuItem(2);
		for (long end = System.currentTimeMillis() + 20000; SettingsStorage.loadAllSettings(app)._data_syncprofiles.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
			idle();
		assertEquals("storage", service.get().remoteAccounts.get(0).general_uniqueid);
		assertEquals("Photos", service.get().syncProfiles.get(0).general_name);
		service.destroy();
	}
}
