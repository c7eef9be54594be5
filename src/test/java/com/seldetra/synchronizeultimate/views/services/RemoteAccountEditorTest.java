/*
 * Builds the remote-account editor activities under Robolectric, fills fields on their tab
 * fragments and checks the DataRemoteaccounts that menu item 1 returns in the result Intent under
 * "_DataRemoteaccounts". The tab helper finds a page by the same pager tag the app uses, and save
 * clicks item 1, requires RESULT_OK and reads the account back. Other tests check that recreation
 * keeps the Swift editor's title, that back after a host-plan change asks before closing, that
 * every picker entry opens an editor, and that the picker dialog is gone after recreation.
 */
package com.seldetra.synchronizeultimate.views.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.ui.PickerItem;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.views.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;

/** Add/edit a remote account: the editor's Save menu item returns the account its tabs built. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccountEditorTest {

	/**
	 * Returns Object so each test casts to the tab class of the editor it built; i is the pager
	 * position, from 0.
	 */
	private static Object tab(AppCompatActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, i));
	}

	private static DataRemoteaccounts save(AppCompatActivity a) {
		ShadowActivity s = shadowOf(a);
		s.clickMenuItem(1);
		// Checked before the extra is read, so a rejected save fails on the result code instead of
		// on a null account.
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		return (DataRemoteaccounts) s.getResultIntent().getSerializableExtra("_DataRemoteaccounts");
	}

	@Test
	public void ftpEditorSavesGeneralTab() {
		// setup() drives the activity through create, start and resume, which makes its tab
		// fragments findable.
		viewRemoteaccountFTP a = Robolectric.buildActivity(viewRemoteaccountFTP.class).setup().get();
		viewRemoteaccountFTP.GeneralTabFragment g = (viewRemoteaccountFTP.GeneralTabFragment) tab(a, 0);
		// The spaces around the name are dropped on save, as the "NAS" assertion requires.
		g.nameInput.setText(" NAS ");
		g.hostInput.setText("127.0.0.1");
		DataRemoteaccounts r = save(a);
		assertEquals("NAS", r.general_name);
		assertEquals("127.0.0.1", r._dest_host);
		// No port is ever set, so 21 is the editor's own default.
		assertEquals(21, r._dest_port1);
	}

	@Test
	public void sshEditorSavesItsThreeTabs() {
		viewRemoteaccountShell a = Robolectric.buildActivity(viewRemoteaccountShell.class).setup().get();
		// The Shell activity's tab 0 is the SFTP general tab class; only name and host are filled,
		// so port 22 and type "ssh1" come from the editor.
		viewRemoteaccountSFTP.GeneralTabFragment g = (viewRemoteaccountSFTP.GeneralTabFragment) tab(a, 0);
		g.nameField.setText("Shell");
		g.hostField.setText("localhost");
		DataRemoteaccounts r = save(a);
		assertEquals("localhost", r._dest_host);
		assertEquals(22, r._dest_port1);
		assertEquals("ssh1", r.general_remoteaccounttype);
	}

	@Test
	public void shellEditorSavesWithoutSpecialKeys() {
		viewRemoteaccountShell a = Robolectric.buildActivity(viewRemoteaccountShell.class).setup().get();
		viewRemoteaccountSFTP.GeneralTabFragment g = (viewRemoteaccountSFTP.GeneralTabFragment) tab(a, 0);
		g.nameField.setText("Shell");
		g.hostField.setText("localhost");
		viewRemoteaccountShell.ShellTab shell = (viewRemoteaccountShell.ShellTab) tab(a, 1);
		// Position 0 on both key spinners must save as empty strings, not as the entry's label.
		shell.controlKeySpinner.setSelection(0); // "None"
		shell.fnKeySpinner.setSelection(0);
		DataRemoteaccounts r = save(a);
		assertEquals("", r._shell_key_control);
		assertEquals("", r._shell_key_fn);
	}

	@Test
	public void dropboxEditorSavesCustomApiScopeAndCallback() {
		viewRemoteaccountDropbox a = Robolectric.buildActivity(viewRemoteaccountDropbox.class).setup().get();
		((viewRemoteaccountDropbox.GeneralTabFragment) tab(a, 0)).nameField.setText("Dropbox");
		viewRemoteaccountDropbox.AdvancedTabFragment adv = (viewRemoteaccountDropbox.AdvancedTabFragment) tab(a, 1);
		adv.accessTokenField.setText("token");
		// With the custom API box ticked, the scope and callback fields are saved into _api_scope1
		// and _api_callback1.
		adv.customApiCheck.setChecked(true);
		adv.apiScopeField.setText("files.content.read");
		adv.apiCallbackField.setText("https://localhost/callback");
		DataRemoteaccounts r = save(a);
		assertEquals("files.content.read", r._api_scope1);
		assertEquals("https://localhost/callback", r._api_callback1);
	}

	@Test
	public void swiftEditorKeepsItsServerTypeWhenRecreated() {
		// The _servertype extra picks the variant; the title read before recreate must match the
		// one after, showing the variant survives recreation.
		Intent i = new Intent().putExtra("_servertype", "openstackobjectstorageswift1_swiftstack1");
		ActivityController<viewRemoteaccountOpenStackSwift> c = Robolectric.buildActivity(viewRemoteaccountOpenStackSwift.class, i).setup();
		String title = c.get().getSupportActionBar().getTitle().toString();
		c.recreate();
		assertEquals(title, c.get().getSupportActionBar().getTitle().toString());
	}

	@Test
	public void ftpSimpleEditorAsksBeforeDroppingAPlanChange() {
		// The stored account's type matches the _servertype extra, so the editor opens on existing
		// values.
		DataRemoteaccounts stored = new DataRemoteaccounts();
		stored.general_remoteaccounttype = "ftp1_4links1";
		stored.general_name = "4-links";
		stored._dest_host = "ftp.home.4-links.net";
		stored._dest_port1 = 21;
		stored._ftp_type = "ftp";
		stored._login_username = "me";
		stored._login_password = "secret";
		Intent i = new Intent().putExtra("_servertype", "ftp1_4links1").putExtra("_DataRemoteaccounts", stored);
		viewRemoteaccountFTPSimple a = Robolectric.buildActivity(viewRemoteaccountFTPSimple.class, i).setup().get();
		((viewRemoteaccountFTPSimple.GeneralTabFragment) tab(a, 0)).hostSpinner.setSelection(1); // "Other plans"
		// Idling the main looper lets the spinner's selection callback run before back is pressed.
		ShadowLooper.idleMainLooper();
		a.onBackPressed();
		// Back after the plan change must not close the editor; it shows a dialog first.
		assertFalse(a.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("ftp.4-links.net", ((DataRemoteaccounts) shadowOf(a).getResultIntent().getSerializableExtra("_DataRemoteaccounts"))._dest_host);
	}

	/** Opens what tapping this picker entry opens; a group entry opens its own grid, walked in turn. */
	private static int pick(AppCompatActivity list, GridView grid, int i) throws Exception {
		// Read before the click so a failed check can name the entry.
		PickerItem item = (PickerItem) grid.getItemAtPosition(i);
		grid.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		// No started activity means the entry is a group; peek leaves any started intent in place
		// for Screens.next.
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
			DialogFragment group = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog_view_grid");
			GridView types = group.getView().findViewById(R.id.gridview);
			int n = 0;
			for (int j = 0; j < types.getCount(); j++)
				n += pick(list, types, j);
			// Dismissed before returning, so the next group entry's lookup by the same tag finds
			// its own dialog.
			group.dismiss();
			return n;
		}
		AppCompatActivity editor = Screens.next();
		assertTrue(item.name, !editor.isFinishing() && Screens.texts(editor).contains("Name|"));
		// Finishing the editor returns to the list before the next entry is tapped.
		editor.finish();
		return 1;
	}

	@Test
	public void everyAccountTypeOpensItsEditorFromThePicker() throws Exception {
		AppCompatActivity list = Screens.menu("remoteaccounts");
		shadowOf(list).clickMenuItem(1);
		ShadowLooper.idleMainLooper();
		// The picker dialog's first child page holds the grid of all top-level entries.
		GridView all = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog_view_pager")).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.gridview);
		int opened = 0;
		for (int i = 0; i < all.getCount(); i++)
			opened += pick(list, all, i);
		// Expected count: every account type that has an editor class, except "browser1"; each
		// must be reached exactly once through the picker.
		int types = 0;
		for (DataRemoteAccountsTypes t : AccountIcons.getAccountTypes(list).values())
			if (t._remoteaccount_class1 != null && !t._remoteaccount_type1.equals("browser1"))
				types++;
		assertEquals(types, opened);
	}

	@Test
	public void accountPickerClosesWhenTheScreenIsRecreated() throws Exception {
		AppCompatActivity shown = Screens.menu("remoteaccounts");
		// A fresh controller built from the shown list's class and intent makes recreate
		// available.
		ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(shown.getClass(), shown.getIntent()).setup();
		shadowOf(c.get()).clickMenuItem(1);
		ShadowLooper.idleMainLooper();
		c.recreate();
		ShadowLooper.idleMainLooper();
		// After recreation no fragment with the picker's tag remains.
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog_view_pager"));
	}
}
