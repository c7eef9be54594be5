/*
 * Drives the sync-profile screens through the Screens helpers under Robolectric. From the list
 * opened by Screens.menu, menu item 1 opens the editor and menu item 2 opens the wizard, and each
 * is picked up as the next started screen. The editor test selects all eight action-bar tabs in
 * order and checks the text of each tab's fragment. Where a tab has a pop-up, it also clicks the
 * editor's menu item 1 and checks the screen that opens.
 */
package com.seldetra.synchronizeultimate.views;

import static com.seldetra.synchronizeultimate.views.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the profile list: the editor's 8 tabs, the rule pop-ups their Add opens, and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class SyncProfileScreensTest {

	/**
	 * Indexed by tab position, like POPUPS, so both arrays must stay eight long and in tab order.
	 * Each entry ends in '|', so it only matches where the output of texts has a '|' right after
	 * that text.
	 */
	static final String[] TABS = {"Sync type|", "Folder|", "Folder|", "No Include/Exclude rules yet|", "No Start/Stop rules yet|",
			"No run conditions yet|", "'%syncprofile_name%' - 'Completed'|", "Synchronize to subfolder|"};
	// what each list tab's Add opens
	static final String[] POPUPS = {null, null, null, "File name contains|", "Start synchronization|", "WIFI connected|", "Vibrate|", null};

	@Test
	public void editorTabsAndRulePopUps() throws Exception {
		AppCompatActivity list = Screens.menu("syncprofiles");
		shadowOf(list).clickMenuItem(1);
		AppCompatActivity editor = Screens.next();
		ActionBar bar = editor.getSupportActionBar();
		assertEquals(8, bar.getTabCount());
		for (int i = 0; i < 8; i++) {
			bar.selectTab(bar.getTabAt(i));
			String t = texts(editor.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, i)).getView());
			assertTrue(bar.getTabAt(i).getText() + ": " + t, t.contains(TABS[i]));
			// A null entry marks a tab whose menu item 1 is not clicked, so no pop-up is opened or
			// checked for it.
			if (POPUPS[i] != null) {
				shadowOf(editor).clickMenuItem(1);
				String p = texts(Screens.next());
				assertTrue(bar.getTabAt(i).getText() + ": " + p, p.contains(POPUPS[i]));
			}
		}
	}

	@Test
	public void wizard() throws Exception {
		AppCompatActivity list = Screens.menu("syncprofiles");
		shadowOf(list).clickMenuItem(2);
		assertTrue(texts(Screens.next()).contains("Use this wizard to add a new synchronization profile easily.|"));
	}
}
