/*
 * Drives the app's receivers and plug-in editor activities the way the boot broadcast and a
 * Locale/Tasker host do. send delivers a broadcast to the app's own package and returns the
 * service start it caused; LocalProfiles.start then runs that service. edit opens an editor, picks
 * the first profile when nothing was saved, saves through the menu, and returns the result intent
 * a host would keep. query sends QUERY_CONDITION as an ordered broadcast and reads the final
 * result code. Settings are stored with SettingsStorage before each flow so the service reads
 * them.
 */
package com.seldetra.synchronizeultimate.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.general.viewLocaleEditAction;
import com.seldetra.synchronizeultimate.views.general.viewLocaleEditCondition;
import com.seldetra.synchronizeultimate.views.general.viewLocaleEditEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The broadcasts the system and a Locale/Tasker host send to the app, sent as they send them. */
@RunWith(RobolectricTestRunner.class)
public class PluginReceiversTest {
	/**
	 * BUNDLE carries an editor's saved setting between edit, send and query. PASS carries the
	 * pass-through bundle that an event's REQUEST_QUERY sends and that a later query hands back.
	 */
	static final String LOCALE = "com.twofortyfouram.locale.intent.", BUNDLE = LOCALE + "extra.BUNDLE", PASS = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
	final Application app = RuntimeEnvironment.getApplication();

	/** Broadcasts as the system does; returns the service start the app asked for. */
	Intent send(Intent broadcast) {
		// Cleared first so getNextStartedService returns only a start caused by this broadcast, or
		// null when there was none.
		shadowOf(app).clearStartedServices();
		// setPackage limits delivery to this app's receivers. Idling the main looper then runs
		// them before the started service is read.
		app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	/** The host opens a plug-in editor (with the setting it saved before, if any) and saves. */
	Intent edit(Class<? extends Activity> editor, String action, Bundle saved) {
		Intent in = new Intent(LOCALE + "action." + action);
		if (saved != null) in.putExtra(BUNDLE, saved);
		// setup() takes the activity through resume, so its views exist for the clicks below.
		Activity a = Robolectric.buildActivity(editor, in).setup().visible().get();
		// With no saved bundle the editor has nothing selected, so the picker is opened, its first
		// item ticked and the choice confirmed. With a saved bundle the saved selection is kept as
		// is.
		if (saved == null) {
			a.findViewById(R.id.Button01).performClick();
			AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
			pick.getListView().performItemClick(null, 0, 0);
			pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Clicks the menu item with id 1 to save; the activity must end with RESULT_OK, or there
		// would be no result intent to return.
		shadowOf(a).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	/** The host's QUERY_CONDITION (an ordered broadcast); returns the plug-in's result code. */
	int query(Intent setting, Bundle passThrough) {
		int[] code = {0};
		// The final receiver runs after the app's receiver and sees the result code that receiver
		// set. The initial code 0 is returned if nothing changes it.
		app.sendOrderedBroadcast(new Intent(LOCALE + "action.QUERY_CONDITION").setPackage(app.getPackageName())
				.putExtra(BUNDLE, setting.getBundleExtra(BUNDLE)).putExtra(PASS, passThrough), null, new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { code[0] = getResultCode(); }
		}, null, 0, null, null);
		// Ordered delivery is queued on the main looper; idling runs both receivers before the
		// code is read.
		ShadowLooper.idleMainLooper();
		return code[0];
	}

	@Test
	public void bootStartsTheServiceWhichRunsTheOnBootRules() throws Exception {
		// LocalProfiles.data() supplies at least one sync profile. The boot path needs both
		// start-on-boot and an onboot rule on that first profile before it syncs.
		DataSaveAll data = LocalProfiles.data();
		data._data_settings.settings_startonboot = true;
		DataSyncprofilesStartStop rule = new DataSyncprofilesStartStop();
		rule.general_type = "onboot";
		data._data_syncprofiles.get(0).general_data_startstop.add(rule);
		SettingsStorage.saveAllSettings(app, data);
		// The boot receiver's service intent, returned by send, is passed to LocalProfiles.start
		// to create and run serviceAll. If no service was started, this receives null.
		ServiceController<serviceAll> service = LocalProfiles.start(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertTrue(LocalProfiles.synced(service.get()));
		service.destroy();
	}

	@Test
	public void localeActionRunsAProfileAndConditionsAndEventsAnswerFromItsState() throws Exception {
		SettingsStorage.saveAllSettings(app, LocalProfiles.data());
		// Keeps the pass-through bundle of each REQUEST_QUERY naming viewLocaleEditEvent, in the
		// order sent, so the queries below can replay them.
		List<Bundle> events = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				if (viewLocaleEditEvent.class.getName().equals(i.getStringExtra(LOCALE + "extra.ACTIVITY"))) events.add(i.getBundleExtra(PASS));
			}
		}, new IntentFilter(LOCALE + "action.REQUEST_QUERY"));
		Intent action = edit(viewLocaleEditAction.class, "EDIT_SETTING", null);
		// The blurb ends with the count of selected profiles, which is one after the picker's
		// first item was ticked.
		assertTrue(action.getStringExtra(LOCALE + "extra.BLURB").endsWith("\nSelected: 1"));
		Intent running = edit(viewLocaleEditCondition.class, "EDIT_CONDITION", null);
		// deepCopy keeps the mode change out of the bundle held by the running result intent.
		// Reopening the editor with this saved bundle skips the picker.
		Bundle saved = running.getBundleExtra(BUNDLE).deepCopy();
		saved.putString("SETT_DOWHAT", "syncnotrunning");
		Intent notRunning = edit(viewLocaleEditCondition.class, "EDIT_CONDITION", saved);
		Intent started = edit(viewLocaleEditEvent.class, "EDIT_CONDITION", null);

		// FIRE_SETTING with the action editor's bundle starts the service, which runs the selected
		// profile until synced reports true.
		ServiceController<serviceAll> service = LocalProfiles.start(send(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, action.getBundleExtra(BUNDLE))));
		assertTrue(LocalProfiles.synced(service.get()));
		// Both conditions are asked against the same finished state and must answer differently:
		// 17 for the first mode, 16 for syncnotrunning.
		assertEquals(17, query(running, null));
		assertEquals(16, query(notRunning, null));
		List<Integer> answers = new ArrayList<>();
		// Each collected event request is answered from its own pass-through data. Three requests
		// give 18, 16 and 18 in the order they were sent.
		for (Bundle e : events) answers.add(query(started, e));
		assertEquals(Arrays.asList(18, 16, 18), answers);
		service.destroy();
	}
}
