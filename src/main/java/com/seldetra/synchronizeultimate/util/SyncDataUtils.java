/*
 * Static helpers for saved sync data: they check profile names, draw random string ids and find
 * free integer ids over lists of profile records, build the storage directory paths, and move
 * objects between memory and files. Writes run serialize, then optional encryption, then write;
 * reads reverse this as read, decrypt, deserialize. When encryption is on, a non-empty password is
 * first turned into a key by CryptoUtils.deriveKey on both sides, so a file only reads back under
 * the same password setting. loadDataSaveAll and saveDataSaveAll take the file location and
 * encryption from the same three preferences, and deserializeObject limits which classes a stream
 * may load.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.ads.FlavorConfig;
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
 * Holds no state, so calls need no setup and share only the files they touch.
 */
public class SyncDataUtils {

    /**
     * Uses String.equals, so the match is exact and case-sensitive; an empty list gives false.
     */
    public static boolean hasProfileName(ArrayList<DataSyncprofiles> data, String name) {
        for (DataSyncprofiles sp : data) {
            if (sp.general_name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a random string and compares it with the existing ids; on the first match it draws one
     * fresh string, leaves the loop and returns that string.
     */
    public static String generateInclexclId(ArrayList<DataSyncprofilesInclexcl> data) {
        Random rand = new Random();

        // nextInt(28) yields 0 to 27, so the argument runs from 12 to 39; a draw of 5 passes 17.
        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataSyncprofilesInclexcl one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    /**
     * Same draw-and-compare scheme as generateInclexclId, over notification ids.
     */
    public static String generateNotificationId(ArrayList<DataSyncprofilesNotification> data) {
        Random rand = new Random();

        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataSyncprofilesNotification one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    /**
     * Same draw-and-compare scheme as generateInclexclId, over remote account ids.
     */
    public static String generateRemoteaccountId(ArrayList<DataRemoteaccounts> data) {
        Random rand = new Random();

        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataRemoteaccounts one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    /**
     * Same draw-and-compare scheme as generateInclexclId, over start/stop ids.
     */
    public static String generateStartStopId(ArrayList<DataSyncprofilesStartStop> data) {
        Random rand = new Random();

        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataSyncprofilesStartStop one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    /**
     * Counts up from 10000 until no profile and none of their start/stop entries holds the value,
     * so an empty list gives 10000 and no value below 10000 is returned; each profile's
     * general_data_startstop list must be non-null. Example: a profile with 10000 and a start/stop
     * entry with 10001 give 10002.
     */
    public static int findFreeUniqueInt(ArrayList<DataSyncprofiles> data) {
        Random rand = new Random();

        int myval = 10000;

        if (data.size() > 0) {
            // Check if there is a duplicate unique id.
            boolean taken = true;
            // A whole pass is repeated after each bump, because the new value may equal an entry
            // already checked earlier in the pass.
            while (taken) {
                taken = false;
                for (DataSyncprofiles one : data) {
                    if (one.general_uniqueint == myval) {
                        taken = true;
                    }
                    // Start/stop entries share one number space with their profiles here.
                    for (DataSyncprofilesStartStop onestart : one.general_data_startstop) {
                        if (onestart.general_uniqueint == myval) {
                            taken = true;
                        }
                    }
                }
                if (taken) {
                    myval++;
                }
            }
        }

        return myval;
    }

    /**
     * Same draw-and-compare scheme as generateInclexclId, over sync profile ids.
     */
    public static String generateSyncprofileId(ArrayList<DataSyncprofiles> data) {

        Random rand = new Random();

        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataSyncprofiles one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    /**
     * Counts up from 100 and checks profile numbers only, not start/stop entries. Each match bumps
     * the value and restarts the scan; for profiles holding 100, 102, 101 the passes give 101,
     * 102, 103, and a clean fourth pass returns 103.
     */
    public static int findFreeProfileUniqueInt(ArrayList<DataSyncprofiles> data) {
        Random rand = new Random();

        int myval = 100;

        if (data.size() > 0) {
            // Check if there is a duplicate unique id.
            boolean found = true;
            while (found) {
                found = false;
                for (DataSyncprofiles one : data) {
                    if (one.general_uniqueint == myval) {
                        myval++;
                        found = true;
                        break;
                    }
                }
            }
        }

        return myval;
    }

    /**
     * Same draw-and-compare scheme as generateInclexclId, over condition ids.
     */
    public static String generateConditionId(ArrayList<DataSyncprofilesCondition> data) {
        Random rand = new Random();

        String myval = DialogHelper.randomString(rand.nextInt(28) + 12);

        if (data.size() > 0) {
            for (DataSyncprofilesCondition one : data) {
                if (one.general_uniqueid.equals(myval)) {
                    myval = DialogHelper.randomString(rand.nextInt(28) + 12);
                    break;
                }
            }
        }

        // Return the string.
        return myval;
    }

    public static String getFilesDirPath(Context context) {
        // The trailing slash lets callers append a file name directly.
        return context.getFilesDir() + "/";
    }

    /**
     * Returns a folder under the external storage root named after the full app name. It creates
     * the folder when missing but swallows any failure, so the returned path may not exist.
     */
    public static String getExternalDataDirPath(Context context) {
        // Spaces and hyphens are stripped, so a name such as "My App - X" gives the folder
        // "MyAppX".
        String appname = FlavorConfig.getFullAppName(context, "current").replace(" ", "").replace("-", "");
        String sddir1 = Environment.getExternalStorageDirectory() + "/" + appname + "/";
        if (!StorageUtils.fileExists(sddir1)) {
            try {
                File dirs = new File(sddir1);
                dirs.mkdirs();
            } catch (Exception e) {
                // Ignore
            }
        }
        return Environment.getExternalStorageDirectory() + "/" + appname + "/";
    }

    /**
     * Returns null for a missing or empty file and for any exception.
     */
    public static Object loadDataFile(Context context, File file, boolean encrypted, String password) {
        try {
            if (!file.exists()) {
                return null;
            }

            byte[] bytes = StorageUtils.readFileBytes(file);
            if (bytes.length == 0) {
                return null;
            }

            if (encrypted) {
                // A null password throws here and is caught below, so the call returns null.
                if (!password.equals("")) {
                    try {
                        // If derivation throws, the raw password is used as the key.
                        String newkey = CryptoUtils.deriveKey(password);
                        password = newkey;
                    } catch (Exception e) {

                    }
                }
                try {

                    // If decryption throws, the error is logged and the bytes go on to
                    // deserializeObject as they were read.
                    byte[] decrypted = CryptoUtils.decrypt(bytes, password);
                    bytes = decrypted;
                } catch (Exception e) {
                    Log.e("dataFilesGet", "dataFilesGet decrypt", e);
                }
            }

            // deserializeObject gives null when the stream fails to decode or holds a rejected
            // class.
            return deserializeObject(bytes);
        } catch (Exception e) {
            Log.e("dataFilesGet", "dataFilesGet", e);
            return null;
        }
    }

    /**
     * Returns false when encryption or any other step throws, and true once writeBytesToFile
     * returns.
     */
    public static boolean saveDataFile(Context context, Object object, File file, boolean encrypted, String password) {
        try {
            if (!file.exists()) {
                // For a path with no parent folder, getParentFile gives null, the next line
                // throws, and the call returns false.
                File folder = file.getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }

            byte[] bytes = serializeObject(object);

            if (encrypted) {
                if (!password.equals("")) {
                    try {
                        // Same derivation as loadDataFile, so a file written here reads back with
                        // the same password.
                        String newkey = CryptoUtils.deriveKey(password);
                        password = newkey;
                    } catch (Exception e) {

                    }
                }
                try {
                    byte[] encrypted_bytes = CryptoUtils.encrypt(bytes, password);
                    bytes = encrypted_bytes;
                } catch (Exception e) {
                    Log.e("dataFilesSet", "dataFilesSet encrypt", e);
                    return false;
                }
            }

            StorageUtils.writeBytesToFile(file, bytes);
            return true;
        } catch (Exception e) {
            Log.e("dataFilesSet", "dataFilesSet", e);
            return false;
        }
    }


    /**
     * Returns a new empty DataSaveAll when the file is missing or empty, or when its content does
     * not decode to a DataSaveAll.
     */
    public static DataSaveAll loadDataSaveAll(Context context) {
        File allfile = null;
        boolean saveAllFilesOnSDCard = false;

        ActivityHelper aBasic = new ActivityHelper(context);
        saveAllFilesOnSDCard = aBasic.getBooleanPref("settings_savesettingstosd", false);
        boolean allfilespasswordprotected = aBasic.getBooleanPref("settings_encryption_enabled", false);
        String allfilespassword = aBasic.getStringPref("settings_encryption_password", "");

        if (saveAllFilesOnSDCard) {
            // Both locations use the same file name, so switching the preference changes which
            // file is read without moving any data.
            allfile = new File(SyncDataUtils.getExternalDataDirPath(context) + "SynchronizeUltimateDataSaveAllFiles");
        } else {
            allfile = new File(SyncDataUtils.getFilesDirPath(context) + "SynchronizeUltimateDataSaveAllFiles");
        }

        if (!allfile.exists()) {
            return new DataSaveAll();
        }

        byte[] bbb = StorageUtils.readFileBytes(allfile);
        if (bbb.length == 0) {

            return new DataSaveAll();
        }

        if (allfilespasswordprotected) {
            if (!allfilespassword.equals("")) {
                try {
                    String newkey = CryptoUtils.deriveKey(allfilespassword);
                    allfilespassword = newkey;
                } catch (Exception e) {
                    Log.e("allfilesGet", "enc err", e);
                }
            }
            try {
                // On failure the user sees a Toast and the undecrypted bytes are still passed on,
                // which normally ends in a new empty DataSaveAll.
                byte[] decrypted = CryptoUtils.decrypt(bbb, allfilespassword);
                bbb = decrypted;
            } catch (Exception e) {
                Log.e("allfilesGet", "enc err 2", e);
                try {
                    // Toast.makeText throws on a thread without a Looper, so a failed notice is
                    // swallowed instead of ending the load.
                    Toast.makeText(context, "Error decrypting your settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e2) {
                }
            }
        }

        // A failed decode returns null, and instanceof is false for null; the bytes are decoded
        // twice, once for the check and again for the returned object.
        if (deserializeObject(bbb) instanceof DataSaveAll) {
            DataSaveAll data = (DataSaveAll) deserializeObject(bbb);
            return data;
        } else {
            return new DataSaveAll();
        }
    }

    /**
     * Unlike saveDataFile, this has no outer catch, so exceptions from key preferences, folder
     * creation or writing reach the caller.
     */
    public static boolean saveDataSaveAll(Context context, DataSaveAll data) {

        File allfile = null;
        boolean saveAllFilesOnSDCard = false;

        ActivityHelper aBasic = new ActivityHelper(context);
        saveAllFilesOnSDCard = aBasic.getBooleanPref("settings_savesettingstosd", false);
        boolean allfilespasswordprotected = aBasic.getBooleanPref("settings_encryption_enabled", false);
        String allfilespassword = aBasic.getStringPref("settings_encryption_password", "");

        if (saveAllFilesOnSDCard) {
            allfile = new File(SyncDataUtils.getExternalDataDirPath(context) + "SynchronizeUltimateDataSaveAllFiles");
        } else {
            allfile = new File(SyncDataUtils.getFilesDirPath(context) + "SynchronizeUltimateDataSaveAllFiles");
        }

        if (!allfile.exists()) {
            File folder = allfile.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        byte[] bbb = serializeObject(data);

        // An encryption failure returns false before the write, so the file already on disk stays
        // as it was.
        if (allfilespasswordprotected) {
            if (!allfilespassword.equals("")) {
                try {
                    String newkey = CryptoUtils.deriveKey(allfilespassword);
                    allfilespassword = newkey;
                } catch (Exception e) {
                    Log.e("allfilesSet", "encr err", e);
                }
            }
            try {
                byte[] encrypted_bytes = CryptoUtils.encrypt(bbb, allfilespassword);
                bbb = encrypted_bytes;
            } catch (Exception e) {
                Log.e("allfilesSet", "encr err 2", e);
                try {
                    Toast.makeText(context, "Error encrypting your settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e2) {
                }
                return false;
            }
        }

        // True follows whenever writeBytesToFile returns without throwing.
        StorageUtils.writeBytesToFile(allfile, bbb);

        return true;
    }


    /**
     * Returns null for ClassNotFoundException and IOException; a rejected class raises
     * InvalidClassException, an IOException, so it also ends in null.
     */
    public static Object deserializeObject(byte[] b) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {

                // ObjectInputStream calls this for each class descriptor in the stream before any
                // instance of that class is built.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // only the saved data classes, the account editor classes their account types hold, and the lists and boxed ints of their fields
                    if (!desc.getName().matches("com\\.seldetra\\.synchronizeultimate\\.(library\\.dataserializable\\.Data|(views\\.services\\.)?viewRemoteaccount)\\w+|java\\.util\\.ArrayList|java\\.lang\\.(Integer|Number)")) {
                        // matches() needs the whole name to fit and \w stops at dots and the
                        // dollar sign, so nested classes and array names such as [B fail.
                        // "com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles"
                        // passes, "java.util.HashMap" does not.
                        throw new InvalidClassException(desc.getName(), "not a settings class");
                    }
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    if (cl == null) {
                        // With no context class loader the name is resolved unchanged, without the
                        // rewrite below.
                        return super.resolveClass(desc);
                    } else {
                        String name_org = desc.getName();
                        try {
                            // A name directly under the base package, such as
                            // com.seldetra.synchronizeultimate.viewRemoteaccountX, is rewritten to
                            // com.seldetra.synchronizeultimate.views.services.viewRemoteaccountX
                            // before loading.
                            if (name_org.startsWith("com.seldetra.synchronizeultimate.viewRemoteaccount")) {
                                int StringPosition = name_org.lastIndexOf(".");
                                name_org = "com.seldetra.synchronizeultimate.views.services." + name_org.substring(StringPosition + 1);
                            }
                        } catch (Exception e) {
                            Log.e("deserializeObject", "ERR", e);
                        }
                        // Passing false loads the class without running its static initializers.
                        return Class.forName(name_org, false, cl);
                    }
                }
            };
            final Object o = in.readObject();
            in.close();
            return o;
        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "1", e);
            return null;
        } catch (IOException e) {
            Log.e("deserializeObject", "2", e);
            return null;
        }
    }

    /**
     * Returns null on IOException, including NotSerializableException when some reachable object's
     * class is not Serializable; saveDataFile and saveDataSaveAll pass that result on unchanged.
     */
    public static byte[] serializeObject(Object o) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Closing flushes the stream's buffered data into bos; reading the array before this
            // could miss the tail of the object.
            out.close();

            // Get the bytes of the serialized object
            byte[] buf = bos.toByteArray();

            return buf;
        } catch (IOException ioe) {
            Log.e("serializeObject", "Error", ioe);
            return null;
        }
    }
}
