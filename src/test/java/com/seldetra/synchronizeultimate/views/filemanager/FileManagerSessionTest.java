/*
 * Builds a one-pane file-manager session by hand, starts viewFileManager with it, then polls until
 * the pane's delayed work has landed. ShellTabTest reuses open and pane from this class. open
 * wraps one DataFilemanager in a 1-by-1 DataFilemanagerSessions and passes it as the
 * '_DataFilemanagerSessions' extra. pane finds the tabs fragment tagged 'x1y1' and returns its
 * current tab. Both tests wait up to 20 s, draining the main looper every 50 ms, because tabs and
 * listings arrive through posted work.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowLooper;

/** A file manager session opens with a local-storage pane that lists its folder, as the sessions list starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileManagerSessionTest.RealTabHost.class, FileManagerSessionTest.RealTabSpec.class})
public class FileManagerSessionTest {

	/** Robolectric's own TabHost shadows never put tab indicators in the TabWidget; the real TabHost does. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Named next to RealTabHost in every @Config that uses it. It has no @Implementation methods,
	// so the TabSpec's framework code runs as is.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Opens a session window whose one pane shows the account (in folder, if given), as the sessions list opens it. */
	static viewFileManager open(DataRemoteaccounts account, String folder) {
		Application app = RuntimeEnvironment.getApplication();
		DataFilemanager tab = new DataFilemanager();
		tab._DataRemoteaccounts = account;
		tab._DataRemoteaccounts_uniqueid = account.general_uniqueid;
		tab._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(app).get(account.general_remoteaccounttype);
		// Both are set to 1, matching the session's 1-by-1 fragment counts and the 'x1y1' tag that
		// pane() looks up.
		tab._location_is_x = tab._location_is_y = 1;
		if (folder != null)
			tab.general_currentfolder = folder;
		DataFilemanagerSessions session = new DataFilemanagerSessions();
		session.general_fragments_number_x = session.general_fragments_number_y = 1;
		session.general_data_filemanager.add(tab);
		// setup() runs create, start and resume before returning, yet the tabs still open later on
		// a timer, which is why every caller polls.
		return Robolectric.buildActivity(viewFileManager.class, new Intent(app, viewFileManager.class).putExtra("_DataFilemanagerSessions", session)).setup().get();
	}

	/** The pane's current tab; null until the tabs have opened. */
	static FileManagerTabFragment pane(viewFileManager activity) {
		FileManagerTabsFragment tabs = (FileManagerTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("x1y1");
		// Returns null while the tabs fragment is not yet attached under 'x1y1'.
		return tabs == null ? null : tabs.getCurrentTabFragment();
	}

	@Test
	public void sessionPaneListsLocalFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The returned service controller is not kept here; only the start matters.
		LocalProfiles.start(null);
		File dir = new File(app.getCacheDir(), "fm");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		viewFileManager activity = open(AccountIcons.getInternalAccounts(app).get(0), dir.getPath() + "/");

		// the tabs open on a timer and the folder loads on a thread, each posting back to the UI thread
		ArrayList<String> names = new ArrayList<>();
		// Polls every 50 ms for up to 20 s until two names are seen. names is cleared each round,
		// so an adapter that is still filling never adds duplicates.
		for (long end = System.currentTimeMillis() + 20000; names.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			FileManagerTabFragment pane = pane(activity);
			names.clear();
			// The pane may still be null, may not yet be a FileManagerFragment, or may lack its
			// adapter while loading. In each case names stays empty for this round.
			if (pane instanceof FileManagerFragment && ((FileManagerFragment) pane).listAdapter != null)
				for (DataRemoteaccountsFiles f : ((FileManagerFragment) pane).listAdapter.items)
					names.add(f.getName());
		}
		// Order matters: 'sub' must come before 'a.txt'. On a timeout, names holds whatever the
		// last round saw, so the failure message shows the partial list.
		assertEquals("[sub, a.txt]", names.toString());
	}

	@Test
	public void closingATabBeforeTheOpenOneKeepsTheOpenOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocalProfiles.start(null);
		viewFileManager activity = open(AccountIcons.getInternalAccounts(app).get(0), null);
		FileManagerTabsFragment tabs = null;
		// Waits until the tabs fragment exists and has its tabManager. After 20 s without them,
		// tabs or tabManager is still null when used below.
		for (long end = System.currentTimeMillis() + 20000; (tabs == null || tabs.tabManager == null) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			tabs = (FileManagerTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("x1y1");
		}
		// Adds three tabs, so that index 2 exists and at least one tab lies before it.
		for (int i = 0; i < 3; i++)
			tabs.showFilemanager(new DataFilemanager(), -1, -1);
		// Lets the posted tab work run before tabInfos is read.
		ShadowLooper.idleMainLooper();
		tabs.tabManager.scrollToTab(2);
		// Remembers the selected tab by uniqueId, not by index, because closing index 0 shifts
		// every later index down by one.
		String open = tabs.tabManager.tabInfos.get(2).uniqueId;
		tabs.closeTab(false, 0);
		ShadowLooper.idleMainLooper();
		// The current index after the close must map back to the same uniqueId. For example, the
		// tab selected at index 2 is expected at index 1 once index 0 is gone.
		assertEquals(open, tabs.tabManager.tabInfos.get(tabs.tabHost.getCurrentTab()).uniqueId);
	}
}
