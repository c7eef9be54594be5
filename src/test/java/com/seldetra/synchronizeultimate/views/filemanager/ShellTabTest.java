package com.seldetra.synchronizeultimate.views.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A shell tab starts this machine's shell in a terminal, runs a typed command and shows its output. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileManagerSessionTest.RealTabHost.class, FileManagerSessionTest.RealTabSpec.class})
public class ShellTabTest {

	@Test
	public void shellTabRunsACommandAndShowsItsOutput() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		serviceAll service = Robolectric.buildService(serviceAll.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(null));
		DataFilemanager tab = new DataFilemanager();
		for (DataRemoteaccounts a : AccountIcons.getInternalAccounts(app))
			if (a.general_remoteaccounttype.equals("internalshell1")) tab._DataRemoteaccounts = a;
		tab._DataRemoteaccounts_uniqueid = tab._DataRemoteaccounts.general_uniqueid;
		tab._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(app).get("internalshell1");
		tab._location_is_x = tab._location_is_y = 1;
		DataFilemanagerSessions session = new DataFilemanagerSessions();
		session.general_fragments_number_x = session.general_fragments_number_y = 1;
		session.general_data_filemanager.add(tab);
		viewFileManager activity = Robolectric.buildActivity(viewFileManager.class,
				new Intent(app, viewFileManager.class).putExtra("_DataFilemanagerSessions", session)).setup().get();

		// the shell starts on a timer and a thread, each posting back to the UI thread
		boolean sent = false;
		String shown = "";
		for (long end = System.currentTimeMillis() + 20000; !shown.contains("shell42") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			FileManagerTabsFragment tabs = (FileManagerTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("x1y1");
			ShellFragment shell = tabs == null ? null : (ShellFragment) tabs.getCurrentTabFragment();
			if (shell == null || shell.terminalView == null) continue;
			if (!sent) shell.sendInput("echo shell$((6*7))\n");
			sent = true;
			shown = shell.shellSession.getTranscriptText();
		}
		assertTrue(shown, shown.contains("shell42"));
	}
}
