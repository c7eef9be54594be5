/*
 * Saves the settings with encryption switched on through PreferenceStore, then checks that the
 * written file hides an account name and that loading depends on the password. Loading with a
 * different password yields an empty account list rather than an exception.
 */
package com.seldetra.synchronizeultimate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

	@Test
	public void encryptedSettingsFileOpensOnlyWithItsPassword() {
		Context c = RuntimeEnvironment.getApplication();
		PreferenceStore prefs = new PreferenceStore(c);
		// SettingsStorage acts on these two preference keys when it saves and loads, which is why
		// changing the password below changes what loadAllSettings returns.
		prefs.putBoolean("settings_encryption_enabled", true);
		prefs.putString("settings_encryption_password", "secret");
		DataSaveAll all = new DataSaveAll();
		DataRemoteaccounts acc = new DataRemoteaccounts();
		acc.general_name = "PlainAccountName";
		all._data_remoteaccounts.add(acc);

		SettingsStorage.saveAllSettings(c, all);
		byte[] raw = FileUtils.readFileBytes(new File(SettingsStorage.getInternalDirPath(c) + "SynchronizeUltimateDataSaveAllFiles"));
		// ISO_8859_1 maps each byte to exactly one char, so this searches the raw bytes for the
		// name in plain text.
		assertFalse(new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1).contains("PlainAccountName"));
		assertEquals("PlainAccountName", SettingsStorage.loadAllSettings(c)._data_remoteaccounts.get(0).general_name);

		prefs.putString("settings_encryption_password", "other");
		assertEquals(0, SettingsStorage.loadAllSettings(c)._data_remoteaccounts.size());
	}
}
