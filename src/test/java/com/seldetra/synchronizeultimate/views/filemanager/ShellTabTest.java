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
		serviceAll service = Robolectric.buildService(serviceAll.class).create().get();
		DataRemoteaccounts shell = null;
		for (DataRemoteaccounts a : AccountIcons.getInternalAccounts(service))
			if (a.general_remoteaccounttype.equals("internalshell1")) shell = a;
		String shown = typeInShellTab(service, shell, "echo shell$((6*7))\n", "shell42");
		assertTrue(shown, shown.contains("shell42"));
	}

	/** Opens a session whose one pane is the account's shell tab, types input once its terminal shows and returns the transcript once it holds expected (or after 20 s). */
	public static String typeInShellTab(serviceAll service, DataRemoteaccounts account, String input, String expected) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(null));
		DataFilemanager tab = new DataFilemanager();
		tab._DataRemoteaccounts = account;
		tab._DataRemoteaccounts_uniqueid = account.general_uniqueid;
		tab._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(app).get(account.general_remoteaccounttype);
		tab._location_is_x = tab._location_is_y = 1;
		DataFilemanagerSessions session = new DataFilemanagerSessions();
		session.general_fragments_number_x = session.general_fragments_number_y = 1;
		session.general_data_filemanager.add(tab);
		viewFileManager activity = Robolectric.buildActivity(viewFileManager.class,
				new Intent(app, viewFileManager.class).putExtra("_DataFilemanagerSessions", session)).setup().get();

		// the shell starts on a timer and a thread, each posting back to the UI thread
		boolean sent = false;
		String shown = "";
		ShellFragment shell = null;
		for (long end = System.currentTimeMillis() + 20000; !shown.contains(expected) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			FileManagerTabsFragment tabs = (FileManagerTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("x1y1");
			shell = tabs == null ? null : (ShellFragment) tabs.getCurrentTabFragment();
			if (shell == null || shell.terminalView == null) continue;
			if (!sent) shell.sendInput(input);
			sent = true;
			shown = shell.shellSession.getTranscriptText();
		}
		if (shell != null) shell.disconnect(); // an ssh tab's exit watcher notices within 0.5 s and writes a last line
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		return shown;
	}
}
