package com.seldetra.synchronizeultimate.views;

import android.app.Activity;
import android.content.Intent;

import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfile;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabConditionPopUp;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabInclexclPopUp;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabNotificationPopUp;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabStartStopPopUp;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

/** The profile editor and its 4 rule pop-ups open on a new profile, as SyncProfilesFragment starts them. */
@RunWith(RobolectricTestRunner.class)
public class SyncProfileScreensTest {

	static Intent intent(Class<? extends Activity> cls) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra("_DataSyncprofiles", new DataSyncprofiles());
		i.putExtra("_DataSaveSettings", new DataSaveSettings());
		i.putExtra("_DataSyncprofiles_Array_Map", new HashMap<String, String>());
		return i;
	}

	@Test
	public void editorOpens() {
		assertFalse(Robolectric.buildActivity(viewSyncProfile.class, intent(viewSyncProfile.class)).setup().get().isFinishing());
	}

	@Test
	public void rulePopUpsOpen() {
		for (Class<? extends Activity> c : new Class[] {viewSyncProfileTabStartStopPopUp.class, viewSyncProfileTabInclexclPopUp.class,
				viewSyncProfileTabConditionPopUp.class, viewSyncProfileTabNotificationPopUp.class})
			assertFalse(c.getSimpleName(), Robolectric.buildActivity(c, intent(c)).setup().get().isFinishing());
	}
}
