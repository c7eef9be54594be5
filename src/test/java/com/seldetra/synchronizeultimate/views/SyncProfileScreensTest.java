/*
 * Drives the sync-profile screens under Robolectric, starting from the profile list that
 * Screens.menu("syncprofiles") returns and taking each newly opened activity from Screens.next.
 * One test selects all eight editor tabs by position, checks each page's text against TABS and,
 * where POPUPS has an entry, checks the screen that menu item 1 opens from that tab. Another
 * checks that menu item 2 on the list opens the wizard. The last opens the Start/Stop pop-up
 * directly with a stored schedule rule and checks that pressing back after a change shows a dialog
 * instead of closing.
 */
package com.seldetra.synchronizeultimate.views;

import static com.seldetra.synchronizeultimate.views.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabStartStopPopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the profile list: the editor's 8 tabs, the rule pop-ups their Add opens, and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class SyncProfileScreensTest {

	/**
	 * Indexed by tab position 0 to 7 and matched with contains against the page's collected text,
	 * trailing '|' included; positions 1 and 2 expect the same text.
	 */
	static final String[] TABS = {"Sync type|", "Folder|", "Folder|", "No Include/Exclude rules yet|", "No Start/Stop rules yet|",
			"No run conditions yet|", "'%syncprofile_name%' - 'Completed'|", "Synchronize to subfolder|"};
	// what each list tab's Add opens
	static final String[] POPUPS = {null, null, null, "File name contains|", "Start synchronization|", "WIFI connected|", "Vibrate|", null};

	@Test
	public void editorTabsAndRulePopUps() throws Exception {
		// Menu item 1 on the list opens the editor, which Screens.next hands back.
		AppCompatActivity list = Screens.menu("syncprofiles");
		shadowOf(list).clickMenuItem(1);
		AppCompatActivity editor = Screens.next();
		ActionBar bar = editor.getSupportActionBar();
		// Guards the loop bound, which assumes exactly eight tabs to match the eight entries of
		// TABS and POPUPS.
		assertEquals(8, bar.getTabCount());
		for (int i = 0; i < 8; i++) {
			bar.selectTab(bar.getTabAt(i));
			// The page is looked up by the tag AppUtils.getFragmentTag builds for pager position
			// i, after that tab has been selected.
			String t = texts(editor.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, i)).getView());
			assertTrue(bar.getTabAt(i).getText() + ": " + t, t.contains(TABS[i]));
			// A null entry skips the click, so tabs 0, 1, 2 and 7 are only checked for their text.
			if (POPUPS[i] != null) {
				// Menu item 1 is clicked while tab i is selected; the assertion message names the
				// tab, so a failure shows which tab's Add opened the wrong screen.
				shadowOf(editor).clickMenuItem(1);
				String p = texts(Screens.next());
				assertTrue(bar.getTabAt(i).getText() + ": " + p, p.contains(POPUPS[i]));
			}
		}
	}

	@Test
	public void wizard() throws Exception {
		AppCompatActivity list = Screens.menu("syncprofiles");
		// Menu item 2 on the profile list, as opposed to item 1 used for the editor.
		shadowOf(list).clickMenuItem(2);
		assertTrue(texts(Screens.next()).contains("Use this wizard to add a new synchronization profile easily.|"));
	}

	@Test
	public void untickingAStoredScheduleDayAsksBeforeClosing() throws Exception {
		// The rule stores one schedule day and one hour, so the pop-up opens with a day already
		// ticked.
		DataSyncprofilesStartStop rule = new DataSyncprofilesStartStop();
		rule.general_type = "alarmschedule";
		rule.general_dostartstop = "startsync";
		rule.general_schedule_days.add(2);
		rule.general_schedule_hours.add(8);
		rule.general_interval_pred = "86400"; // as the pop-up stores it
		// as the rule list's Edit opens it
		AppCompatActivity popup = Screens.open(new Intent(RuntimeEnvironment.getApplication(), viewSyncProfileTabStartStopPopUp.class)
				.putExtra("_DataSyncprofilesStartStop", rule));
		// The CheckBox is found by its label among the window's views; performClick toggles it,
		// unticking the stored day.
		Screens.find(popup.getWindow().getDecorView(), CheckBox.class, c -> c.getText().toString().equals("Monday")).performClick();
		popup.onBackPressed();
		// Back after the change must leave the pop-up open and show an alert dialog instead.
		assertFalse(popup.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
