/*
 * Checks that settings saved with encryption turned on in PreferenceStore are unreadable as plain
 * bytes and load back only under the same password. It also checks that a settings file on the SD
 * card holding an object of an unexpected class loads as empty settings.
 */
package com.seldetra.synchronizeultimate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
		// Both preferences are written before saveAllSettings, so the save runs with encryption on
		// and "secret" as the password.
		Context c = RuntimeEnvironment.getApplication();
		PreferenceStore prefs = new PreferenceStore(c);
		prefs.putBoolean("settings_encryption_enabled", true);
		prefs.putString("settings_encryption_password", "secret");
		DataSaveAll all = new DataSaveAll();
		DataRemoteaccounts acc = new DataRemoteaccounts();
		acc.general_name = "PlainAccountName";
		all._data_remoteaccounts.add(acc);

		SettingsStorage.saveAllSettings(c, all);
		// The file is read raw from the internal settings directory, bypassing SettingsStorage, so
		// the assertion below sees the bytes as stored.
		byte[] raw = FileUtils.readFileBytes(new File(SettingsStorage.getInternalDirPath(c) + "SynchronizeUltimateDataSaveAllFiles"));
		// ISO_8859_1 maps each byte to exactly one char, so any byte content decodes and a
		// substring search finds the name if it were stored in the clear.
		assertFalse(new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1).contains("PlainAccountName"));
		assertEquals("PlainAccountName", SettingsStorage.loadAllSettings(c)._data_remoteaccounts.get(0).general_name);

		prefs.putString("settings_encryption_password", "other");
		// With a different password the same file loads as settings with an empty account list;
		// the load does not throw.
		assertEquals(0, SettingsStorage.loadAllSettings(c)._data_remoteaccounts.size());
	}

	/** A settings file on the SD card that holds an object of a class the app never saves is read like an unreadable file. */
	@SuppressWarnings("unchecked")
	@Test
	public void settingsFileWithAForeignClassIsNotRead() {
		Context c = RuntimeEnvironment.getApplication();
		new PreferenceStore(c).putBoolean("settings_savesettingstosd", true);
		DataSaveAll all = new DataSaveAll();
		all._data_remoteaccounts.add(new DataRemoteaccounts());
		((java.util.ArrayList<Object>) (Object) all._data_remotecontrol_servers).add(new java.util.Date());
		byte[] bytes = SettingsStorage.serialize(all);
		FileUtils.writeBytesToFile(new File(SettingsStorage.getExternalSettingsDirPath(c) + "SynchronizeUltimateDataSaveAllFiles"), bytes);

		assertNull(SettingsStorage.deserialize(bytes));
		// The SD-card preference makes loadAllSettings read the file just written, and the
		// rejected content yields settings with no accounts.
		assertEquals(0, SettingsStorage.loadAllSettings(c)._data_remoteaccounts.size());
	}
}
