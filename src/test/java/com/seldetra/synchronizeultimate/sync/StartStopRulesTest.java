/*
 * Runs serviceAll under Robolectric to check that start/stop rules, run conditions, notifications
 * and mailed logs start, refuse, stop or report syncs as the app would. startService creates the
 * service and registers an internal-storage account with the id "storage". The profile helper
 * builds a profile whose two connections both use that account, writes left/a.txt containing the
 * profile id, and can attach one rule. A test arms that rule through rescheduleSyncRules and then
 * fires it by moving the clock, firing an alarm or sending a broadcast. assertSynced polls until
 * right/a.txt appears, and stopService stops every trigger and waits for running workers before
 * destroying the service.
 */
package com.seldetra.synchronizeultimate.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A profile's start/stop rules, run conditions and notifications, and the log by e-mail, with
 * serviceAll doing what the app does: each profile syncs its left folder (a.txt) into its empty
 * right folder; a rule as the rule pop-up writes it is armed by rescheduleSyncRules (as after the
 * profile editor) and fired by the clock, an alarm or the broadcast the system would send.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStopRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept as a field so cleanStartRuleStartsItsProfileWhenTheServiceStarts can destroy the
	 * service and build a new one.
	 */
	private ServiceController<serviceAll> controller;
	private serviceAll service;
	/**
	 * Each profile gets its own root/<id>/left and root/<id>/right folders here.
	 */
	private File root;

	@Before
	public void startService() {
		controller = Robolectric.buildService(serviceAll.class).create();
		service = controller.get();
		root = new File(app.getCacheDir(), "rules");
		// The profiles refer to this account by the id "storage", so it must be added before any
		// sync starts.
		DataRemoteaccounts storage = new DataRemoteaccounts();
		storage.general_uniqueid = "storage";
		storage.general_remoteaccounttype = "internal1";
		service.remoteAccounts.add(storage);
	}

	@After
	public void stopService() {
		// Stopping triggers first means no rule can start a new sync while the loop below waits
		// for the existing ones.
		service.stopAllTriggers(); // cron schedulers, timers, intent receivers, folder watchers (onDestroy stops them too)
		// The loop runs over a copy, so workers the service adds or removes meanwhile cannot
		// disturb it. Each wait gives up after 30 s, and a failed or cancelled worker is ignored
		// so teardown still reaches destroy.
		for (DataWorkerThread t : new ArrayList<>(service.syncThreads))
			try { t._futuredata.get(30, TimeUnit.SECONDS); } catch (Exception e) {}
		controller.destroy();
	}

	private DataSyncprofiles profile(String id, String type, String action) throws Exception {
		DataSyncprofiles p = new DataSyncprofiles();
		// The id doubles as the name, so %syncprofile_name% expands to the id, for example "told".
		p.general_uniqueid = p.general_name = id;
		p._requiredlocalfreespaceinmb = 0; // Robolectric's StatFs reports no free space
		p._connection1_uniqueid = p._connection2_uniqueid = "storage";
		p._connection1_type = p._connection2_type = "internal1";
		File left = new File(root, id + "/left");
		left.mkdirs();
		new File(root, id + "/right").mkdirs();
		// a.txt is the only file on the left, so a finished sync reports exactly one file copied
		// ("1 copied").
		Files.write(new File(left, "a.txt").toPath(), id.getBytes());
		// Both start folders end in "/".
		p._connection1_startfolder = left.getPath() + "/";
		p._connection2_startfolder = new File(root, id + "/right").getPath() + "/";
		// A null type adds no rule; the condition and notification tests pass null.
		if (type != null) {
			DataSyncprofilesStartStop m = new DataSyncprofilesStartStop();
			m.general_type = type;
			m.general_dostartstop = action;
			p.general_data_startstop.add(m);
		}
		service.syncProfiles.add(p);
		return p;
	}

	private static DataSyncprofilesStartStop rule(DataSyncprofiles p) {
		return p.general_data_startstop.get(0);
	}

	/**
	 * The copied file is the only output the tests check.
	 */
	private boolean copied(String id) {
		return new File(root, id + "/right/a.txt").exists();
	}

	/** Waits (delivering the broadcasts the syncs send) until each profile's sync has copied a.txt. */
	private void assertSynced(String... ids) throws Exception {
		for (String id : ids) {
			// Allows up to 300 × 50 ms, about 15 s, per profile. Idling the main looper on each
			// round delivers the broadcasts that syncs on worker threads post.
			for (int i = 0; i < 300 && !copied(id); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertTrue(id + " synced", copied(id));
		}
	}

	private DataWorkerThread worker(String id) {
		// Keeps the last match, which is the newest worker, because a profile can run more than
		// once (as in the interval test); returns null if the profile never started.
		DataWorkerThread last = null;
		for (DataWorkerThread t : service.syncThreads)
			if (t._DataSyncprofiles.general_uniqueid.equals(id))
				last = t;
		return last;
	}

	/** Starts the profile as its screen does; returns the sync's status once the queue has marked it stopped. */
	private String run(String id) throws Exception {
		service.startSync(id);
		// Blocks until the worker's future completes, or throws after 30 s.
		String status = worker(id)._futuredata.get(30, TimeUnit.SECONDS)._stats_status;
		// Afterwards waits up to 100 × 20 ms = 2 s for every profile, not only id, to be marked
		// stopped, so the next step sees a settled queue.
		for (DataSyncprofiles p : service.syncProfiles)
			for (int i = 0; i < 100 && p.general_is_started; i++)
				Thread.sleep(20);
		return status;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues the intent; idling the main looper delivers it before the
		// caller continues.
		ShadowLooper.idleMainLooper();
	}

	private void battery(int status, int plugged) {
		// Sticky, so a receiver registered later, or a query for the current battery state, still
		// sees this status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		ShadowLooper.idleMainLooper();
	}

	@Test
	@Config(instrumentedPackages = "it.sauronsoftware.cron4j") // cron4j then reads the device clock, which the test moves
	public void cronRuleStartsTheProfileWhenItsMinuteComes() throws Exception {
		DataSyncprofiles p = profile("cron", "cronjob", "startsync");
		rule(p).general_cronjob_rule = "* * * * *";
		// Rounds up to the next whole minute, for example 125000 → (2 + 1) × 60000 = 180000. The
		// clock is then set 100 ms before that minute, and later 100 ms after it.
		long minute = (SystemClock.uptimeMillis() / 60000 + 1) * 60000;
		SystemClock.setCurrentTimeMillis(minute - 100);
		service.rescheduleSyncRules(p);
		Thread.sleep(1000); // cron4j's timer thread takes the next minute and waits for it (slow to start on a busy machine)
		// No sync may start before the minute arrives.
		assertTrue(service.syncThreads.isEmpty());
		SystemClock.setCurrentTimeMillis(minute + 100);
		assertSynced("cron");
	}

	@Test
	public void intervalRuleStartsTheProfileEveryPeriod() throws Exception {
		DataSyncprofiles p = profile("interval", "interval", "startsync");
		rule(p).general_interval_pred = "1"; // seconds, like the pop-up's "300", "900", ...
		// A second interval rule of 2419200 s, which is 28 days, sits next to the 1 s rule.
		DataSyncprofilesStartStop fourWeeks = new DataSyncprofilesStartStop();
		fourWeeks.general_type = "interval";
		fourWeeks.general_interval_pred = "2419200";
		p.general_data_startstop.add(fourWeeks);
		service.rescheduleSyncRules(p);
		boolean armed = false;
		// Looks for the log line "Added interval: 2" that rescheduleSyncRules writes after arming
		// these two rules.
		for (HashMap<String, String> e : service.logEntries)
			armed |= "Added interval: 2".equals(e.get("data_message"));
		assertTrue(armed);
		assertSynced("interval");
		// Waits up to 50 × 100 ms = 5 s for a second start, which only the repeating 1 s rule can
		// cause.
		for (int i = 0; i < 50 && p.statistics_startedtimes < 2; i++)
			Thread.sleep(100);
		assertTrue(p.statistics_startedtimes >= 2);
	}

	@Test
	public void alarmScheduleRuleStartsTheProfileAtItsHourAndArmsTheNextAlarm() throws Exception {
		DataSyncprofiles p = profile("alarm", "alarmschedule", "startsync");
		Calendar now = Calendar.getInstance();
		// Days 1 to 7 cover every Calendar weekday.
		for (int day = 1; day <= 7; day++)
			rule(p).general_schedule_days.add(day);
		// The rule is set for the next hour, and % 24 wraps 23 to 0.
		rule(p).general_schedule_hours.add((now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		service.rescheduleSyncRules(p);
		// Milliseconds left until the next full hour: at 14:20:30 this is 3600000 − (1200 + 30) ×
		// 1000 = 2370000, that is 39.5 minutes.
		long delay = 3600000L - (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 1000L;
		// The 2000 ms tolerance allows for the seconds that pass and for the milliseconds that the
		// calendar fields leave out.
		assertEquals(System.currentTimeMillis() + delay, alarms.peekNextScheduledAlarm().triggerAtTime, 2000);
		assertTrue(service.syncThreads.isEmpty());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// receiverAlarm asked for the service: hand its intent to the running service as the system does
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertSynced("alarm");
		// After firing, the rule has armed its next alarm, which must lie in the future.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void instantSyncRuleStartsTheProfileWhenASubfolderChanges() throws Exception {
		DataSyncprofiles p = profile("instant", "instant_sync", "startsync");
		File sub = new File(root, "instant/left/sub");
		sub.mkdirs();
		service.rescheduleSyncRules(p);
		// Gives the folder watcher time to start, so the write below is seen as a change.
		Thread.sleep(300);
		Files.write(new File(sub, "b.txt").toPath(), "b".getBytes());
		assertSynced("instant");
	}

	@Test
	public void intentRuleStartsTheProfileOnItsBroadcastUnlessRulesArePaused() throws Exception {
		DataSyncprofiles p = profile("intent", "intentreceived", "startsync");
		rule(p).general_intentreceived_action = "org.example.SYNC_NOW";
		// While all rules are paused, the broadcast below must start nothing.
		service.settings._DataSyncprofilesSettings.settings_sync_pauseall = true;
		service.rescheduleSyncRules(p);
		broadcast(new Intent("org.example.SYNC_NOW"));
		assertTrue(service.syncThreads.isEmpty());
		service.settings._DataSyncprofilesSettings.settings_sync_pauseall = false;
		// Rules are armed again after the pause setting changes, before the second broadcast.
		service.rescheduleSyncRules(p);
		broadcast(new Intent("org.example.SYNC_NOW"));
		assertSynced("intent");
	}

	@Test
	public void systemEventRulesStartTheirProfiles() throws Exception {
		// Pairs of a rule type and the system action that fires it; the loop steps by 2 through
		// them.
		String[] plain = {"battery_low", Intent.ACTION_BATTERY_LOW, "battery_ok", Intent.ACTION_BATTERY_OKAY,
				"storage_low", Intent.ACTION_DEVICE_STORAGE_LOW, "storage_ok", Intent.ACTION_DEVICE_STORAGE_OK,
				"camerabutton", Intent.ACTION_CAMERA_BUTTON};
		for (int i = 0; i < plain.length; i += 2) {
			profile(plain[i], plain[i], "startsync");
			broadcast(new Intent(plain[i + 1]));
		}
		profile("mediamounted", "mediamounted", "startsync");
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
		profile("mediaunmounted", "mediaunmounted", "startsync");
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sdcard1")));
		profile("power", "power_connected", "startsync");
		// The power_connected rule is fired by a battery change that reports AC plugged, not by a
		// separate power action.
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		profile("dock", "dock_connected", "startsync");
		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		rule(profile("call", "call", "startsync")).general_call_contains_from = "555";
		// "+1555123" contains "555", which matches the rule's caller filter.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1555123"));
		// This rule needs the connected SSID to be "home" and connectivity to report Wi-Fi as
		// connected; both are set before the connectivity broadcast is sent.
		rule(profile("wifi", "wifi_network_connected", "startsync")).general_wifi_wifinetwork = "home";
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// "after" starts when profile "wifi" stops, so it can only sync after the Wi-Fi rule has
		// run.
		rule(profile("after", "syncprofile_stopped", "startsync")).general_syncprofile_uniqueid = "wifi";
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertSynced("battery_low", "battery_ok", "storage_low", "storage_ok", "camerabutton", "mediamounted", "mediaunmounted",
				"power", "dock", "call", "wifi", "after");
	}

	@Test
	public void cleanStartRuleStartsItsProfileWhenTheServiceStarts() throws Exception {
		profile("clean", "oncleanappstart", "startsync");
		// Saves the profile so the new service instance below loads it when it is created.
		service.saveData();
		controller.destroy();
		controller = Robolectric.buildService(serviceAll.class).create(); // (the on-boot rule: PluginReceiversTest)
		service = controller.get();
		assertSynced("clean");
	}

	@Test
	public void runConditionsAllowOrRefuseTheSyncAndPowerRulesStopRunningOnes() throws Exception {
		DataSyncprofilesCondition whenCharging = new DataSyncprofilesCondition();
		whenCharging.general_type = "allowrunning";
		whenCharging.general_rule = "power_connected";
		profile("allowed", null, null).general_data_conditions.add(whenCharging);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// While discharging, the allowrunning condition refuses the sync and nothing is copied.
		assertEquals("notallowedtorun", run("allowed"));
		assertFalse(copied("allowed"));
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals("ok", run("allowed"));
		assertTrue(copied("allowed"));

		// a sync held 30 s waiting for Wi-Fi is stopped at once when the power comes, by a stop rule or by a force-stop condition
		DataSyncprofilesCondition forceStop = new DataSyncprofilesCondition();
		forceStop.general_type = "disallowrunning";
		forceStop.general_rule = "power_connected";
		forceStop._advanced_forcestop = true;
		// "stopped" is ended by a stop rule on power_connected, and "forced" by a disallowrunning
		// condition with force stop.
		DataSyncprofiles[] held = {profile("stopped", "power_connected", "stopsync"), profile("forced", null, null)};
		held[1].general_data_conditions.add(forceStop);
		for (DataSyncprofiles p : held) {
			((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
			p._wifi_turnonafterstart = true;
			p._wifi_turnonafterstart_timeout = 30;
			service.startSync(p.general_uniqueid);
			// Gives the sync time to reach its Wi-Fi wait before power arrives.
			Thread.sleep(500);
			battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
			SyncWorker w = worker(p.general_uniqueid)._ClassWorkerThreadSynchronize;
			// Waits up to 100 × 50 ms = 5 s for the worker to record an end time.
			for (int i = 0; i < 100 && w.endedAt == 0; i++)
				Thread.sleep(50);
			assertTrue(w.endedAt > 0); // long before its 30 s wait was over
			assertFalse(p.general_is_started);
			assertFalse(copied(p.general_uniqueid));
		}
	}

	private static DataSyncprofilesNotification notification(DataSyncprofiles p, String when, String how) {
		DataSyncprofilesNotification n = new DataSyncprofilesNotification();
		n.general_type = when;
		n.general_rule = how;
		p.general_data_notifications.add(n);
		return n;
	}

	@Test
	public void notificationsTellThatTheProfileStartedAndStopped() throws Exception {
		DataSyncprofiles p = profile("told", null, null);
		notification(p, "started", "toast").general_toast_text = "Started %syncprofile_name%";
		notification(p, "started", "vibrate");
		DataSyncprofilesNotification done = notification(p, "stopped", "notification");
		done.general_notif_line1 = "Done";
		// With a single file, %sync_files_copied% expands to "1", giving "1 copied".
		done.general_notif_line2 = "%sync_files_copied% copied";
		DataSyncprofilesNotification onError = notification(p, "stopped", "toast");
		onError.general_toast_text = "Failed";
		// This toast is for failed syncs only; the sync succeeds, so it must not appear.
		onError.general_syncprofile_did_error = "yes";
		assertEquals("ok", run("told"));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast("Started told"));
		assertFalse(ShadowToast.showedToast("Failed"));
		// The vibrate notification runs the vibrator, and the test expects it to have run for 300
		// ms.
		assertEquals(300, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		boolean shown = false;
		for (Notification n : shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			shown |= "Done".equals(n.extras.getString(Notification.EXTRA_TITLE)) && "1 copied".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shown);
	}

	@Test
	public void theLogAndNotificationsAreSentByMail() throws Exception {
		// Robolectric's first security provider (Conscrypt) refuses GreenMail's cipher list: the JDK's TLS serves both ends here
		Provider conscrypt = Security.getProvider("Conscrypt");
		// Saved together with the Conscrypt provider so the finally block can restore both for
		// later tests.
		SSLContext system = SSLContext.getDefault();
		Security.removeProvider("Conscrypt");
		GreenMail smtps = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		try {
			// The SMTP login that the app's mail settings below use.
			smtps.setUser("sync@example.org", "sync@example.org", "secret");
			smtps.start();
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, new TrustManager[]{new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {}
				public void checkServerTrusted(X509Certificate[] chain, String type) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			SSLContext.setDefault(trusting); // the test server's own certificate
			javax.mail.Session.getDefaultInstance(System.getProperties(), null); // as an IMAP account (ImapFileSystem) opens it
			DataSaveSettings s = service.settings;
			s.settings_email_enable = true;
			s.settings_email_host = "127.0.0.1";
			s.settings_email_port = smtps.getSmtps().getPort();
			s.settings_email_username = "sync@example.org";
			s.settings_email_password = "secret";
			s.settings_log_limitreachemail_data = "admin@example.org";
			// The app's own action broadcast with data_type "sendlog" mails the log at once.
			broadcast(new Intent(app.getPackageName() + ".action").putExtra("data_type", "sendlog"));
			// Waits up to 10 s until one message in total has arrived.
			assertTrue(smtps.waitForIncomingEmail(10000, 1));
			MimeMessage log = smtps.getReceivedMessages()[0];
			assertTrue(log.getSubject().endsWith(" - LOG"));
			assertTrue(GreenMailUtil.getBody(log).contains("Service started"));

			s.settings_log_limitreachemail = true;
			s.settings_log_maxlogkeep = 20;
			for (int i = 0; i < 25; i++)
				service.logMessage("line " + i, "test", "update");
			assertTrue(smtps.waitForIncomingEmail(10000, 2));
			assertTrue(GreenMailUtil.getBody(smtps.getReceivedMessages()[1]).contains("line 0"));
			// Turned off again so later log lines send no further mail and the next message is the
			// notification, the third overall.
			s.settings_log_limitreachemail = false;

			DataSyncprofilesNotification mail = notification(profile("mailed", null, null), "stopped", "email");
			mail.general_email_to = "owner@example.org";
			mail.general_email_subject = "%syncprofile_name% stopped";
			mail.general_email_body = "%sync_files_copied% copied";
			assertEquals("ok", run("mailed"));
			assertTrue(smtps.waitForIncomingEmail(10000, 3));
			MimeMessage told = smtps.getReceivedMessages()[2];
			assertEquals("owner@example.org", told.getAllRecipients()[0].toString());
			assertEquals("mailed stopped", told.getSubject());
			assertEquals("1 copied", GreenMailUtil.getBody(told));
		} finally {
			SSLContext.setDefault(system);
			smtps.stop();
			// Put back first in the list, where it was taken from.
			Security.insertProviderAt(conscrypt, 1);
		}
	}
}
