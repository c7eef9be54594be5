/*
 * Starts the app in Robolectric, opens the start screen, each main-menu screen and the screens
 * that outside apps reach, and checks the texts they show. Most tests put data straight into the
 * running service through AppLauncher.service after launch and before the screen opens, so the
 * screen lists it. The Screens helpers open screens, return the next started one and wait for text
 * to appear. The expected parts include the "|" separators as they appear in the string the texts
 * helper builds.
 */
package com.seldetra.synchronizeultimate.views;

import static com.seldetra.synchronizeultimate.views.Screens.menu;
import static com.seldetra.synchronizeultimate.views.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.AppLauncher;
import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataNavDrawerItem;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.sync.FileManagerThread;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.general.viewListWorkers;
import com.seldetra.synchronizeultimate.views.general.viewPurchase;
import com.seldetra.synchronizeultimate.views.general.viewStart2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start and the screens of its main menu, each opened the way a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * Builds the screen's text once, then asserts each part is a substring, putting the whole text
	 * in the failure message.
	 */
	static void has(AppCompatActivity screen, String... parts) {
		String t = texts(screen);
		for (String p : parts)
			assertTrue(p + " not in " + t, t.contains(p));
	}

	/**
	 * The terms dialog must be showing with no permission requested yet. Only after its positive
	 * button is clicked and the main looper runs the queued work is WRITE_EXTERNAL_STORAGE
	 * requested.
	 */
	@Test
	public void termsComeBeforeTheStoragePermission() throws Exception {
		viewStart1 start = AppLauncher.launch();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertNull(shadowOf(start).getLastRequestedPermission());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	/**
	 * The large-land qualifier gives the two-pane layout, where a menu click fills the right pane
	 * instead of starting a new screen.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneShowsEachItemBesideTheMenu() throws Exception {
		viewStart1 start = AppLauncher.launch();
		Screens.pastTheChecks(start);
		ListView list = ((ListFragment) start.getSupportFragmentManager().findFragmentByTag("Start")).getListView();
		for (int i = 0; i < list.getCount() - 1; i++) {
			list.performItemClick(null, i, i);
			ShadowLooper.idleMainLooper();
			Fragment right = start.getSupportFragmentManager().findFragmentById(R.id.fragment_right);
			// The fragment in the right pane must carry the _start_tag1 of the item clicked, and
			// its view must be shown.
			assertEquals(((DataOther) list.getItemAtPosition(i))._start_tag1, right.getTag());
			assertTrue(right.getTag(), right.getView().isShown());
		}
	}

	@Test
	public void overview() throws Exception {
		has(menu("overview"), "Connection|", "Charging|no|", "Synchronization history|");
	}

	@Test
	public void syncProfiles() throws Exception {
		// The profile is added after launch so that the list screen opened next reads it from the
		// service.
		viewStart1 start = AppLauncher.launch();
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_name = "Photos";
		AppLauncher.service.syncProfiles.add(p);
		has(menu(start, "syncprofiles"), "Photos|");
	}

	@Test
	public void remoteAccounts() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataRemoteaccounts a = new DataRemoteaccounts();
		a.general_name = "NAS";
		a.general_remoteaccounttype = "ftp1";
		AppLauncher.service.remoteAccounts.add(a);
		has(menu(start, "remoteaccounts"), "NAS|");
	}

	@Test
	public void fileManagerSessions() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataFilemanagerSessions s = new DataFilemanagerSessions();
		s.general_name = "Phone";
		AppLauncher.service.fileManagerSessions.add(s);
		has(menu(start, "filemanager"), "Phone|");
	}

	/**
	 * A session with one pane on an "ftp1" account is bound, then bound again through
	 * notifyDataSetChanged. Idling the looper for 100 ms lets the list lay out again before the
	 * icon container is counted.
	 */
	@Test
	public void aSessionRowKeepsOneIconColumnWhenBoundAgain() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataFilemanagerSessions s = new DataFilemanagerSessions();
		s.general_name = "Phone";
		DataFilemanager pane = new DataFilemanager();
		pane._DataRemoteaccounts = new DataRemoteaccounts();
		pane._DataRemoteaccounts.general_remoteaccounttype = "ftp1";
		s.general_data_filemanager.add(pane);
		AppLauncher.service.fileManagerSessions.add(s);
		RecyclerView list = Screens.find(menu(start, "filemanager").getWindow().getDecorView(), RecyclerView.class, r -> true);
		list.getAdapter().notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the icon of the session and one column for the location
		assertEquals(2, ((ViewGroup) list.getChildAt(0).findViewById(R.id.ll_imgs1)).getChildCount());
	}

	@Test
	public void log() throws Exception {
		viewStart1 start = AppLauncher.launch();
		// The message goes through the service's log, and the log screen may show it only after
		// opening, so the test waits for the text before asserting.
		AppLauncher.service.logMessage("hello", "test", "update");
		AppCompatActivity log = menu(start, "log");
		Screens.until(() -> texts(log).contains("hello"));
		has(log, "[test] - hello|");
	}

	/** Ticks "Save settings to SD card" and "Encrypt settings", types a password, saves: the file goes to the SD card encrypted and a new service reads it back. */
	@Test
	public void settings() throws Exception {
		AppCompatActivity settings = menu("settings");
		has(settings, "Start screen|", "Temp folder for syncs|");
		// Both checkboxes are found by their label text and clicked, turning each option on.
		View root = settings.getWindow().getDecorView();
		Screens.find(root, CheckBox.class, c -> c.getText().toString().equals("Save settings to SD card")).performClick();
		Screens.find(root, CheckBox.class, c -> c.getText().toString().equals("Encrypt settings")).performClick();
		TextView label = Screens.find(root, TextView.class, t -> t.getText().toString().equals("Settings password"));
		ViewGroup form = (ViewGroup) label.getParent();
		((EditText) form.getChildAt(form.indexOfChild(label) + 1)).setText("secret42");
		shadowOf(settings).clickMenuItem(1); // Save
		File file = new File(SettingsStorage.getExternalSettingsDirPath(settings) + "SynchronizeUltimateDataSaveAllFiles");
		assertTrue(file + " not written", file.exists());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// A null from deserialize shows the bytes are not a plain serialization, and the search
		// below shows the password is not stored readable.
		assertNull(SettingsStorage.deserialize(bytes));
		assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret42"));
		// A freshly started service reads the settings back from the SD-card file, including the
		// encryption flag and password.
		DataSaveSettings loaded = LocalProfiles.start(null).get().settings;
		assertTrue(loaded.settings_saveloc_tosdcard && loaded.settings_encrypt_enabled);
		assertEquals("secret42", loaded.settings_encrypt_password);
	}

	@Test
	public void about() throws Exception {
		has(menu("about"), "The current version is \"1.0 (1)\"");
	}

	@Test
	public void help() throws Exception {
		AppLauncher.launch();
		// Help is opened directly with "_start_what" set to "help"; with no help server reachable,
		// the screen ends on its loading-error text.
		AppCompatActivity help = Screens.open(new Intent(RuntimeEnvironment.getApplication(), viewStart2.class).putExtra("_start_what", "help"));
		Screens.until(() -> texts(help).contains("try again later"));
		has(help, "Help|", "Error while loading, try again later.|"); // the help server is outside; none here
	}

	@Test
	public void purchase() throws Exception {
		AppLauncher.launch();
		has(Screens.open(new Intent(RuntimeEnvironment.getApplication(), viewPurchase.class)), "Purchase|", "Unlock|", "In order to add more items");
	}

	@Test
	public void profileInformation() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_name = "Photos";
		AppLauncher.service.syncProfiles.add(p);
		AppCompatActivity list = menu(start, "syncprofiles");
		Screens.row(list, "Photos").performLongClick();
		// Item 2 of the row's long-click dialog opens the profile's information screen, taken as
		// the next started activity. A new profile shows zero items.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		has(Screens.next(), "Statistics|", "Photos|", "Items|0|");
	}

	@Test
	public void syncLogFiles() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataSaveAll local = LocalProfiles.data();
		AppLauncher.service.remoteAccounts.addAll(local._data_remoteaccounts);
		AppLauncher.service.syncProfiles.addAll(local._data_syncprofiles);
		// Runs the sample profile "p1" from LocalProfiles and blocks for up to 60 seconds on the
		// first sync thread's future. The worker has therefore finished before the overview lists
		// it; a slower sync fails the test with a TimeoutException.
		AppLauncher.service.startSync("p1");
		AppLauncher.service.syncThreads.get(0)._futuredata.get(60, TimeUnit.SECONDS);
		AppCompatActivity overview = menu(start, "overview");
		// The workers list is the ListView that already has rows; clicking its first row opens
		// that worker's log, which must name the synced file.
		ListView workers = Screens.find(overview.getWindow().getDecorView(), ListView.class, l -> l.getCount() > 0);
		workers.performItemClick(null, 0, 0);
		AppCompatActivity log = Screens.next();
		Screens.until(() -> texts(log).contains("a.txt"));
		has(log, "a.txt");
	}

	@Test
	public void fileManagerWorkers() throws Exception {
		viewStart1 start = AppLauncher.launch();
		DataFilemanagerSessions s = new DataFilemanagerSessions();
		s.general_name = "Phone";
		AppLauncher.service.fileManagerSessions.add(s);
		Screens.row(menu(start, "filemanager"), "Phone").performClick();
		AppCompatActivity fm = Screens.next();
		// The navigation drawer is the ListView whose adapter's first item is a DataNavDrawerItem.
		// The loop then clicks each entry whose _type is "general_workers".
		ListView drawer = Screens.find(fm.getWindow().getDecorView(), ListView.class, l -> l.getAdapter() != null && l.getAdapter().getItem(0) instanceof DataNavDrawerItem);
		for (int i = 0; i < drawer.getCount(); i++)
			if (((DataNavDrawerItem) drawer.getItemAtPosition(i))._type.equals("general_workers"))
				drawer.performItemClick(null, i, i);
		has(Screens.next(), "Workers|");
		Thread.sleep(1100); // the session window opens its tabs on a 1 s timer: let it fire in this test
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fileManagerWorkerWaitingInTheQueue() throws Exception {
		AppLauncher.launch();
		DataFilemanager fm = new DataFilemanager();
		fm._DataRemoteaccounts = new DataRemoteaccounts();
		DataJob job = TransferUtils.createJob(fm, new ArrayList<>(), "filemanager", "copy");
		DataWorkerThread queued = new DataWorkerThread();
		queued._ClassWorkerThreadFileManager = new FileManagerThread(AppLauncher.service, AppLauncher.service.settings, fm, AppLauncher.service.settings._DataFilemanagerSettings, job);
		// The task is only wrapped, never run, so the service holds a worker no thread has
		// started, and the workers screen shows it as waiting.
		queued._futuredata = new FutureTask<>(queued._ClassWorkerThreadFileManager); // as submitted, before a free thread takes it
		AppLauncher.service.fileManagerThreads.add(queued);
		has(Screens.open(new Intent(RuntimeEnvironment.getApplication(), viewListWorkers.class)), "Waiting|");
	}

	/** The outside callers (a file manager app, the launcher's widget picker, Locale/Tasker) find these through the manifest. */
	static AppCompatActivity outside(Intent intent, String cls) throws Exception {
		// queryIntentActivities returns every activity whose manifest filter matches. The one
		// whose class name ends with cls is opened with an explicit component, which tells apart
		// activities sharing one action.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			if (r.activityInfo.name.endsWith(cls))
				return Screens.open(intent.setClassName(r.activityInfo.packageName, r.activityInfo.name));
		// No match means the manifest does not route this intent to that screen.
		throw new AssertionError(cls + " not found for " + intent);
	}

	@Test
	public void widgetConfig() throws Exception {
		AppLauncher.launch();
		DataSyncprofiles p = new DataSyncprofiles();
		p.general_name = "Photos";
		AppLauncher.service.syncProfiles.add(p);
		// The configure intent carries a widget id, and the screen lists the service's profiles to
		// choose from.
		has(outside(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5), "viewWidgetConfig"), "Widget|", "Photos|");
	}

	@Test
	public void localePlugInEditors() throws Exception {
		AppLauncher.launch();
		has(outside(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"), "viewLocaleEditAction"), "Action|Start sync|");
		// The condition and event editors answer the same EDIT_CONDITION action and differ only by
		// class, so each is picked by name.
		has(outside(new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION"), "viewLocaleEditCondition"), "Condition|Sync profile(s) running|");
		has(outside(new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION"), "viewLocaleEditEvent"), "Event|Sync profile(s) started|");
	}
}
