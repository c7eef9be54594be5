package com.seldetra.synchronizeultimate.views.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Add/edit a remote account: the editor's Save menu item returns the account its tabs built. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccountEditorTest {

	private static Object tab(AppCompatActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, i));
	}

	private static DataRemoteaccounts save(AppCompatActivity a) {
		ShadowActivity s = shadowOf(a);
		s.clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		return (DataRemoteaccounts) s.getResultIntent().getSerializableExtra("_DataRemoteaccounts");
	}

	@Test
	public void ftpEditorSavesGeneralTab() {
		viewRemoteaccountFTP a = Robolectric.buildActivity(viewRemoteaccountFTP.class).setup().get();
		viewRemoteaccountFTP.GeneralTabFragment g = (viewRemoteaccountFTP.GeneralTabFragment) tab(a, 0);
		g.nameInput.setText(" NAS ");
		g.hostInput.setText("127.0.0.1");
		DataRemoteaccounts r = save(a);
		assertEquals("NAS", r.general_name);
		assertEquals("127.0.0.1", r._dest_host);
		assertEquals(21, r._dest_port1);
	}

	@Test
	public void sshEditorSavesItsThreeTabs() {
		viewRemoteaccountShell a = Robolectric.buildActivity(viewRemoteaccountShell.class).setup().get();
		viewRemoteaccountSFTP.GeneralTabFragment g = (viewRemoteaccountSFTP.GeneralTabFragment) tab(a, 0);
		g.nameField.setText("Shell");
		g.hostField.setText("localhost");
		DataRemoteaccounts r = save(a);
		assertEquals("localhost", r._dest_host);
		assertEquals(22, r._dest_port1);
		assertEquals("ssh1", r.general_remoteaccounttype);
	}
}
