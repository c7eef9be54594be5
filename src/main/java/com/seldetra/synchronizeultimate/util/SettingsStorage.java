/*
 * Stores the app's settings and other objects as Java-serialized byte files, optionally encrypted
 * with AesCipher, and creates identifiers for new profiles, accounts and profile sub-entries.
 * saveAllSettings and loadAllSettings read the same preferences to choose between the internal
 * files directory and a folder on external storage, and to decide on encryption, so both must see
 * the same preference values for a saved file to be found and read back. saveDataFile and
 * loadDataFile do the same for a file and key chosen by the caller. All reads go through
 * deserialize, which resolves only class names matching a fixed pattern. The id helpers only scan
 * the lists they are given.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Random;

/**
 * Static helpers only, with no fields; each call reads preferences and files afresh.
 */
public class SettingsStorage {
    /**
     * Serializes the whole settings object, encrypts it when the preference asks for it, and
     * writes it under a fixed file name in the chosen directory. It returns true without
     * inspecting the outcome of the write.
     */
    public static boolean saveAllSettings(Context context, DataSaveAll _DataSaveAll) {
        PreferenceStore store_save = new PreferenceStore(context);
        boolean settings_savesettingstosd = store_save.getBoolean("settings_savesettingstosd", false);
        boolean settings_encryption_enabled = store_save.getBoolean("settings_encryption_enabled", false);
        // The stored password is itself kept encrypted and is decrypted below before it is used as
        // the key.
        String settings_encryption_password = store_save.getString("settings_encryption_password", "");


        boolean saveToSd = settings_savesettingstosd;
        String settingsFileName = "SynchronizeUltimateDataSaveAllFiles";

        //filename
        File allfiles;
        // Save and load must resolve to the same directory. If the preference changes between the
        // two calls, loadAllSettings looks in the other place and returns defaults.
        if (saveToSd == true)
            allfiles = new File(getExternalSettingsDirPath(context) + settingsFileName);
        else
            allfiles = new File(getInternalDirPath(context) + settingsFileName);
        // Missing parent folders are created so the write has a directory to go into.
        if (!allfiles.exists()) {
            if (!allfiles.getParentFile().exists())
                allfiles.getParentFile().mkdirs();
        }

        byte[] serialized = serialize(_DataSaveAll);

        if (settings_encryption_enabled) {
            // An empty password skips key decryption and is passed on as it is. If decrypting the
            // stored key throws, the stored string itself becomes the key.
            if (!settings_encryption_password.equals(""))
                try {
                    settings_encryption_password = AesCipher.decryptString(settings_encryption_password);
                } catch (Exception e) {
                    Log.e("allfilesSet", "encr err", e);
                }
            try {
                serialized = AesCipher.encryptBytes(serialized, settings_encryption_password);
            } catch (Exception e) {
                Log.e("allfilesSet", "encr err 2", e);
                // Showing a Toast can throw, for example on a thread with no Looper, so that
                // failure is swallowed and the method still goes on to the write.
                try {
                    Toast.makeText(context, "Error encrypting your settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        }

        //write bytes to file
        FileUtils.writeBytesToFile(allfiles, serialized);
        return true;
    }

    /**
     * Mirrors saveAllSettings: it uses the same preferences, path rule and key handling, then
     * decrypts and deserializes. A missing, empty or unreadable file yields a fresh DataSaveAll,
     * so callers never receive null.
     */
    public static DataSaveAll loadAllSettings(Context context) {
        PreferenceStore store_save = new PreferenceStore(context);
        boolean settings_savesettingstosd = store_save.getBoolean("settings_savesettingstosd", false);
        boolean settings_encryption_enabled = store_save.getBoolean("settings_encryption_enabled", false);
        String settings_encryption_password = store_save.getString("settings_encryption_password", "");


        boolean saveToSd = settings_savesettingstosd;
        String settingsFileName = "SynchronizeUltimateDataSaveAllFiles";

        //filename
        File allfiles;
        if (saveToSd == true)
            allfiles = new File(getExternalSettingsDirPath(context) + settingsFileName);
        else
            allfiles = new File(getInternalDirPath(context) + settingsFileName);
        if (!allfiles.exists()) {
            return new DataSaveAll();
        }

        byte[] fileBytes = FileUtils.readFileBytes(allfiles);
        if (fileBytes.length == 0) {
            return new DataSaveAll();
        }

        // Decryption derives the key exactly as saving does. If decryption throws, the bytes stay
        // as read, and deserialize then either parses them or returns null.
        if (settings_encryption_enabled) {
            if (!settings_encryption_password.equals(""))
                try {
                    settings_encryption_password = AesCipher.decryptString(settings_encryption_password);
                } catch (Exception e) {
                    Log.e("allfilesGet", "enc err", e);
                }
            try {
                fileBytes = AesCipher.decryptBytes(fileBytes, settings_encryption_password);
            } catch (Exception e) {
                Log.e("allfilesGet", "enc err 2", e);
                try {
                    Toast.makeText(context, "Error decrypting your settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        }

        // Both a null from deserialize and an object of another type fall back to default
        // settings.
        DataSaveAll ret = deserialize(fileBytes) instanceof DataSaveAll ? (DataSaveAll) deserialize(fileBytes) : new DataSaveAll();
        return ret;
    }

    /**
     * General form of saveAllSettings for any serializable object and file, with the encryption
     * flag and key passed in instead of read from preferences. The password is expected in its
     * stored, encrypted form. Any exception, such as a file with no parent or a failing write, is
     * logged and returns false.
     */
    public static boolean saveDataFile(Context context, Object obj, File file, boolean encrypted, String password) {
        try {
            File allfiles = file;
            if (!allfiles.exists()) {
                if (!allfiles.getParentFile().exists())
                    allfiles.getParentFile().mkdirs();
            }

            byte[] serialized = serialize(obj);

            if (encrypted) {
                // As in saveAllSettings, a key that cannot be decrypted is used as given, and here
                // nothing is logged.
                if (!password.equals(""))
                    try {
                        password = AesCipher.decryptString(password);
                    } catch (Exception e) {
                    }
                try {
                    serialized = AesCipher.encryptBytes(serialized, password);
                } catch (Exception e) {
                    Log.e("dataFilesSet", "dataFilesSet encrypt", e);
                }
            }

            //write bytes to file
            FileUtils.writeBytesToFile(allfiles, serialized);
            return true;
        } catch (Exception e) {
            Log.e("dataFilesSet", "dataFilesSet", e);
            return false;
        }
    }

    /**
     * Counterpart of saveDataFile. It returns null when the file is absent or empty, or cannot be
     * decrypted into a readable stream or deserialized, so callers must null-check and cast the
     * result themselves.
     */
    public static Object loadDataFile(Context context, File file, boolean encrypted, String password) {
        try {
            File allfiles = file;
            if (!allfiles.exists()) {
                return null;
            }

            byte[] fileBytes = FileUtils.readFileBytes(allfiles);
            if (fileBytes.length == 0) {
                return null;
            }

            if (encrypted) {
                if (!password.equals(""))
                    try {
                        password = AesCipher.decryptString(password);
                    } catch (Exception e) {
                    }
                try {
                    fileBytes = AesCipher.decryptBytes(fileBytes, password);
                } catch (Exception e) {
                    Log.e("dataFilesGet", "dataFilesGet decrypt", e);
                }
            }

            Object ret = deserialize(fileBytes);
            return ret;
        } catch (Exception e) {
            Log.e("dataFilesGet", "dataFilesGet", e);
            return null;
        }
    }


    /**
     * Uses standard Java serialization, so data and everything it references must be Serializable.
     * A NotSerializableException is an IOException and gives null.
     */
    public static byte[] serialize(Object data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(data);
            // Closing flushes the ObjectOutputStream's internal buffer into bos. Reading bos
            // before this point could give a truncated stream.
            out.close();
            // Get the bytes of the serialized object
            byte[] buf = bos.toByteArray();
            return buf;
        } catch (IOException ioe) {
            Log.e("serializeObject", "Error", ioe);
            return null;
        }
    }

    /**
     * Rebuilds an object from bytes produced by serialize. Any ClassNotFoundException or
     * IOException gives null, and that includes a class name rejected below and bytes that are not
     * a serialization stream at all, such as data still encrypted.
     */
    public static Object deserialize(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                // Every class named in the stream, including the types of nested fields, passes
                // through this method, so a single name outside the pattern aborts the whole read.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
                    // only the saved data classes, the account editor classes their account types hold, and the lists and boxed ints of their fields
                    if (!osc.getName().matches("com\\.seldetra\\.synchronizeultimate\\.(library\\.dataserializable\\.Data|(views\\.services\\.)?viewRemoteaccount)\\w+|java\\.util\\.ArrayList|java\\.lang\\.(Integer|Number)"))
                        throw new InvalidClassException(osc.getName(), "not a settings class");
                    // Without a context class loader the default resolution runs, and the
                    // old-package renaming below is not applied.
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    if (cl == null) {
                        return super.resolveClass(osc);
                    } else {
                        // classes from the old package are mapped to their new location
                        String className = osc.getName();
                        try {
                            // Only the text after the last dot is kept. For example,
                            // com.seldetra.synchronizeultimate.viewRemoteaccountX becomes
                            // com.seldetra.synchronizeultimate.views.services.viewRemoteaccountX.
                            if (className.startsWith("com.seldetra.synchronizeultimate.viewRemoteaccount")) {
                                className = "com.seldetra.synchronizeultimate.views.services." + className.substring(className.lastIndexOf(".") + 1);
                            }
                        } catch (Exception e) {
                            Log.e("deserializeObject", "ERR", e);
                        }
                        // Passing false loads the class without running its static initializers
                        // during resolution.
                        return Class.forName(className, false, cl);
                    }
                }
            };
            Object o = ois.readObject();
            ois.close();

            return o;
        } catch (ClassNotFoundException cnfe) {
            Log.e("deserializeObject", "1", cnfe);
            return null;
        } catch (IOException ioe) {
            Log.e("deserializeObject", "2", ioe);
            return null;
        }
    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public static String getInternalDirPath(Context context) {
        return context.getFilesDir() + "/";
    }

    public static String getExternalSettingsDirPath(Context context) {
        // Spaces and hyphens are removed from the app name, so a name such as "Ab Cd-Ef" gives the
        // folder "AbCdEf".
        String foldername = AppFlavor.getAppName(context, "current").replace(" ", "").replace("-", "");
        String folderpath = Environment.getExternalStorageDirectory() + "/" + foldername + "/";
        // Failures to create the folder are ignored, and the path is returned whether or not the
        // folder exists.
        if (!FileUtils.exists2(folderpath)) {
            try {
                new File(folderpath).mkdirs();
            } catch (Exception e) {
            }
        }
        // Builds the same path again from the same values, so it matches folderpath.
        return Environment.getExternalStorageDirectory() + "/" + foldername + "/";
    }

    /**
     * Exact, case-sensitive comparison with each profile's name. It returns true at the first
     * match and false for an empty list.
     */
    public static boolean hasProfileNamed(ArrayList<DataSyncprofiles> ar, String profile) {
        for (DataSyncprofiles single : ar) {
            if (single.general_name.equals(profile)) return true;
        }
        return false;
    }

    /**
     * Finds the smallest int from 100 upward that no profile uses as general_uniqueint. After each
     * clash the scan restarts from the first profile, so ids in any order are handled. With ids
     * 101 then 100, the first pass bumps to 101, the second to 102, and the third finds no clash,
     * so 102 is returned. An empty list gives 100.
     */
    public static int nextFreeUniqueInt(ArrayList<DataSyncprofiles> _DataSyncprofiles_global) {
        int uniqueId = 100;
        Random rand = new Random();

        if (_DataSyncprofiles_global.size() > 0) {
            boolean taken = true;
            while (taken) {
                taken = false;
                for (DataSyncprofiles singleProfile : _DataSyncprofiles_global) {
                    if (singleProfile.general_uniqueint == uniqueId) {
                        uniqueId = uniqueId + 1;
                        taken = true;
                        break;
                    }
                }
            }
        }
        return uniqueId;
    }

    /**
     * Like nextFreeUniqueInt, but it starts at 10000 and treats the ints of profiles and of their
     * start/stop entries as one shared number space. With one profile of id 10000 holding a
     * start/stop entry of id 10001, the passes go 10000 to 10001 to 10002, and 10002 is returned.
     */
    public static int nextFreeUniqueIntAll(ArrayList<DataSyncprofiles> _DataSyncprofiles_global) {
        int uniqueId = 10000;
        Random rand = new Random();

        if (_DataSyncprofiles_global.size() > 0) {
            boolean taken = true;
            while (taken) {
                taken = false;
                outerloop:
                for (DataSyncprofiles singleProfile : _DataSyncprofiles_global) {
                    if (singleProfile.general_uniqueint == uniqueId) {
                        uniqueId = uniqueId + 1;
                        taken = true;
                        break;
                    }
                    for (DataSyncprofilesStartStop single : singleProfile.general_data_startstop) {
                        if (single.general_uniqueint == uniqueId) {
                            uniqueId = uniqueId + 1;
                            taken = true;
                            // The label sits on the profile loop, so this ends the whole pass just
                            // as the plain break above does, and the while loop then starts a new
                            // pass.
                            break outerloop;
                        }
                    }
                }
            }
        }

        return uniqueId;
    }


    /**
     * Draws a random alphanumeric id of length 12 to 39, because nextInt(28) gives 0 to 27 before
     * 12 is added. If an existing account already holds that id, one new id is drawn, the scan
     * stops, and the new id is returned.
     */
    public static String generateUniqueIdForRemoteAccounts(ArrayList<DataRemoteaccounts> _DataRemoteaccounts_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataRemoteaccounts_global.size() > 0) {
            for (DataRemoteaccounts singleProfile : _DataRemoteaccounts_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }

    /**
     * Same scheme as generateUniqueIdForRemoteAccounts, compared against the general_uniqueid of
     * each sync profile.
     */
    public static String generateUniqueIdForProfiles(ArrayList<DataSyncprofiles> _DataSyncprofiles_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataSyncprofiles_global.size() > 0) {
            for (DataSyncprofiles singleProfile : _DataSyncprofiles_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }

    /**
     * Same scheme, applied to start/stop entries. Their string ids are separate from the int ids
     * handed out by nextFreeUniqueIntAll.
     */
    public static String generateUniqueIdForStartStops(ArrayList<DataSyncprofilesStartStop> _DataSyncprofilesStartStop_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataSyncprofilesStartStop_global.size() > 0) {
            for (DataSyncprofilesStartStop singleProfile : _DataSyncprofilesStartStop_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }

    /**
     * Same scheme, compared against the ids of the given condition entries. An empty list returns
     * the first draw unchanged.
     */
    public static String generateUniqueIdForConditions(ArrayList<DataSyncprofilesCondition> _DataSyncprofilesCondition_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataSyncprofilesCondition_global.size() > 0) {
            for (DataSyncprofilesCondition singleProfile : _DataSyncprofilesCondition_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }

    /**
     * Same scheme, compared against the ids of the given notification entries.
     */
    public static String generateUniqueIdForNotifications(ArrayList<DataSyncprofilesNotification> _DataSyncprofilesNotification_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataSyncprofilesNotification_global.size() > 0) {
            for (DataSyncprofilesNotification singleProfile : _DataSyncprofilesNotification_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }

    /**
     * Same scheme, compared against the ids of the given include/exclude entries. The list is only
     * read and never changed.
     */
    public static String generateUniqueIdForInclexcls(ArrayList<DataSyncprofilesInclexcl> _DataSyncprofilesInclexcl_global) {
        Random ran = new Random();
        String uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);

        if (_DataSyncprofilesInclexcl_global.size() > 0) {
            for (DataSyncprofilesInclexcl singleProfile : _DataSyncprofilesInclexcl_global) {

                if (singleProfile.general_uniqueid.equals(uniqueId)) {
                    uniqueId = AppUtils.randomAlphanumeric(ran.nextInt(40 - 12) + 12);
                    break;
                }
            }
        }

        return uniqueId;
    }
}
