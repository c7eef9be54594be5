/*
 * Reads and writes the per-profile file records kept in the sync_files_1 table, one row per path,
 * each holding metadata for two sides. open must be called before any other method, because every
 * query uses the database field it sets. insertFromFiles and fillAndUpdate copy fields from up to
 * two DataRemoteaccountsFiles objects into a FileRecord and then go through toContentValues to
 * insert or update it. The load and find methods query with the shared columns array and decode
 * rows with readRecord. Rows are addressed by profile id plus path, with string values quoted by
 * DatabaseUtils.sqlEscapeString.
 */
package com.seldetra.synchronizeultimate.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.util.HashMap;

public class SyncFilesDao {

    /**
     * In-memory row: fields ending in 1 and 2 describe the same path on the two sides, and every
     * field starts empty or zero, so a missing side is stored as blanks rather than null.
     */
    public static class FileRecord {
        public String syncProfileId = "";
        public String path = "";
        public String parent = "";
        public String name = "";

        public String path1 = "";
        public String name1 = "";
        public long size1 = 0;
        public long modified1 = 0;
        public String permissionsOctal1 = "";
        public String hash1 = "";
        public String hashMd51 = "";
        public String hashSha11 = "";

        public String path2 = "";
        public String name2 = "";
        public long size2 = 0;
        public long modified2 = 0;
        public String permissionsOctal2 = "";
        public String hash2 = "";
        public String hashMd52 = "";
        public String hashSha12 = "";

        public long dateCreated = 0;
        public long dateAccessed = 0;
    }

    SyncDatabaseHelper databaseHelper = null;
    SQLiteDatabase database = null;

    /**
     * Query projection, whose order must match the index sequence in readRecord. name1, name2,
     * isfolder and the per-side parent, created and accessed columns are not selected, so loaded
     * records keep their defaults for those fields.
     */
    String[] columns = {
            "id",
            "uniqueid_syncprofile",
            "path",
            "parent",
            "name",

            "path1",
            "size1",
            "modified1",
            "permissionsoctal1",
            "hash1",
            "hash_md51",
            "hash_sha11",

            "path2",
            "size2",
            "modified2",
            "permissionsoctal2",
            "hash2",
            "hash_md52",
            "hash_sha12",

            "date_created",
            "date_accessed"
    };


    public SyncFilesDao(Context context) {
        databaseHelper = SyncDatabaseHelper.getInstance(context);
    }

    public void open() throws Exception {
        // Opens only once; later calls reuse the same writable handle.
        if (database == null) {
            database = databaseHelper.getWritableDatabase();
        }
    }

    public void insert(FileRecord fr) {
        ContentValues values = toContentValues(fr);

        database.insert("sync_files_1", null, values);
    }

    public void deleteByProfile(String profileId) {
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so the id
        // is embedded as a literal.
        database.delete("sync_files_1", "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(profileId), null);
    }

    // Removes all records of the profile that were last accessed before the given time
    public void deleteAccessedBefore(String profileId, long accessed) {
        // Rows whose date_accessed was not refreshed to the run's timestamp fall below the cutoff.
        // For example, with accessed 1000, a row stamped 900 is removed and a row stamped 1000
        // stays.
        database.delete("sync_files_1", "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(profileId) + " AND date_accessed < " + accessed, null);
    }

    public void deleteByPath(String profileId, String path) {
        database.delete("sync_files_1", "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(profileId) + " AND path = " + DatabaseUtils.sqlEscapeString(path), null);
    }

    // Fills the given record from the file data and updates it in the database
    public void fillAndUpdate(String id, String currentPath, long now, FileRecord fileRecord,
                              DataRemoteaccountsFiles f1,
                              DataRemoteaccountsFiles f2) {
        // Only a non-null side is overwritten, so a side passed as null keeps whatever the record
        // already held, and dateCreated is never changed here.
        fileRecord.syncProfileId = id;
        fileRecord.path = currentPath;
        fileRecord.parent = FileUtils.getParentDirectory(currentPath);
        // Side 1 supplies the shared name when present; side 2 is used only when side 1 is null,
        // and if both are null the previous name stays.
        if(f1 != null){
            fileRecord.name = f1.getName();
        }else if(f2 != null){
            fileRecord.name = f2.getName();
        }

        if(f1 != null){
            fileRecord.path1 = f1.getPath();
            fileRecord.name1 = f1.getName();
            fileRecord.size1 = f1.length();
            fileRecord.modified1 = f1.lastModified();
            fileRecord.permissionsOctal1 = f1.getPermissionsOctal();
            fileRecord.hash1 = f1.getHash();
            fileRecord.hashMd51 = f1.getHashMD5();
            fileRecord.hashSha11 = f1.getHashSHA1();
        }
        if(f2 != null){
            fileRecord.path2 = f2.getPath();
            fileRecord.name2 = f2.getName();
            fileRecord.size2 = f2.length();
            fileRecord.modified2 = f2.lastModified();
            fileRecord.permissionsOctal2 = f2.getPermissionsOctal();
            fileRecord.hash2 = f2.getHash();
            fileRecord.hashMd52 = f2.getHashMD5();
            fileRecord.hashSha12 = f2.getHashSHA1();
        }
        fileRecord.dateAccessed = now;
        // The update is matched on id and currentPath, which were just copied into the record, so
        // the row's key columns are rewritten with the same values.
        update(id, currentPath, fileRecord);
    }

    // Prepares a new record and inserts it into the database
    public void insertFromFiles(String id, String currentPath, long now,
                                DataRemoteaccountsFiles f1,
                                DataRemoteaccountsFiles f2) {

        // A fresh record starts with defaults, so a null side is stored as empty strings and
        // zeros.
        FileRecord fileRecord = new FileRecord();
        fileRecord.syncProfileId = id;
        fileRecord.path = currentPath;
        fileRecord.parent = FileUtils.getParentDirectory(currentPath);
        if(f1 != null){
            fileRecord.name = f1.getName();
        }else if(f2 != null){
            fileRecord.name = f2.getName();
        }
        if(f1 != null){
            fileRecord.path1 = f1.getPath();
            fileRecord.name1 = f1.getName();
            fileRecord.size1 = f1.length();
            fileRecord.modified1 = f1.lastModified();
            fileRecord.permissionsOctal1 = f1.getPermissionsOctal();
            fileRecord.hash1 = f1.getHash();
            fileRecord.hashMd51 = f1.getHashMD5();
            fileRecord.hashSha11 = f1.getHashSHA1();
        }
        if(f2 != null){
            fileRecord.path2 = f2.getPath();
            fileRecord.name2 = f2.getName();
            fileRecord.size2 = f2.length();
            fileRecord.modified2 = f2.lastModified();
            fileRecord.permissionsOctal2 = f2.getPermissionsOctal();
            fileRecord.hash2 = f2.getHash();
            fileRecord.hashMd52 = f2.getHashMD5();
            fileRecord.hashSha12 = f2.getHashSHA1();
        }
        // Both timestamps are set to the run time, so a new row survives deleteAccessedBefore when
        // it is given that same cutoff.
        fileRecord.dateCreated = now;
        fileRecord.dateAccessed = now;

        insert(fileRecord);
    }

    // Updates the record matching the given profile id and path
    public void update(String id, String currentPath, FileRecord fileRecord) {
        ContentValues values = toContentValues(fileRecord);
        // If no row matches, nothing is written and no insert follows, so paths not yet stored
        // must be added with insert.
        database.update("sync_files_1", values,
                "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(id) + " AND path = " + DatabaseUtils.sqlEscapeString(currentPath),
                null);
    }

    /**
     * The id column is left out, so inserts get a new autoincrement id and updates keep the
     * existing one. Every field is written, including empty defaults.
     */
    public ContentValues toContentValues(FileRecord fileRecord) {
        ContentValues values = new ContentValues();

        values.put("uniqueid_syncprofile", fileRecord.syncProfileId);
        values.put("path", fileRecord.path);
        values.put("parent", fileRecord.parent);
        values.put("name", fileRecord.name);

        values.put("path1", fileRecord.path1);
        values.put("name1", fileRecord.name1);
        values.put("size1", fileRecord.size1);
        values.put("modified1", fileRecord.modified1);
        values.put("permissionsoctal1", fileRecord.permissionsOctal1);
        values.put("hash1", fileRecord.hash1);
        values.put("hash_md51", fileRecord.hashMd51);
        values.put("hash_sha11", fileRecord.hashSha11);

        values.put("path2", fileRecord.path2);
        values.put("name2", fileRecord.name2);
        values.put("size2", fileRecord.size2);
        values.put("modified2", fileRecord.modified2);
        values.put("permissionsoctal2", fileRecord.permissionsOctal2);
        values.put("hash2", fileRecord.hash2);
        values.put("hash_md52", fileRecord.hashMd52);
        values.put("hash_sha12", fileRecord.hashSha12);

        values.put("date_created", fileRecord.dateCreated);
        values.put("date_accessed", fileRecord.dateAccessed);

        return values;
    }

    public FileRecord readRecord(Cursor cursor) {
        FileRecord fileRecord = new FileRecord();

        // Reads columns by position, so the increments must follow the columns array exactly; the
        // id at position 0 is read and then discarded.
        int i = 0;
        int id = cursor.getInt(i++);
        fileRecord.syncProfileId = cursor.getString(i++);
        fileRecord.path = cursor.getString(i++);
        fileRecord.parent = cursor.getString(i++);
        fileRecord.name = cursor.getString(i++);

        fileRecord.path1 = cursor.getString(i++);
        fileRecord.size1 = cursor.getLong(i++);
        fileRecord.modified1 = cursor.getLong(i++);
        fileRecord.permissionsOctal1 = cursor.getString(i++);
        fileRecord.hash1 = cursor.getString(i++);
        fileRecord.hashMd51 = cursor.getString(i++);
        fileRecord.hashSha11 = cursor.getString(i++);

        fileRecord.path2 = cursor.getString(i++);
        fileRecord.size2 = cursor.getLong(i++);
        fileRecord.modified2 = cursor.getLong(i++);
        fileRecord.permissionsOctal2 = cursor.getString(i++);
        fileRecord.hash2 = cursor.getString(i++);
        fileRecord.hashMd52 = cursor.getString(i++);
        fileRecord.hashSha12 = cursor.getString(i++);

        fileRecord.dateCreated = cursor.getLong(i++);
        fileRecord.dateAccessed = cursor.getLong(i++);
        return fileRecord;
    }

    // Loads all records of a profile, keyed by path
    public HashMap<String, FileRecord> loadProfileFiles(String id) {
        HashMap<String, FileRecord> hash = new HashMap<String, FileRecord>();

        Cursor cursor = database.query("sync_files_1", columns,
                "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(id),
                null, null, null, null);

        // An empty result returns an empty map rather than null.
        if (cursor.getCount() == 0) {
            cursor.close();
            return hash;
        }

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            FileRecord fileRecord = readRecord(cursor);
            // Keying by path means that a later row with the same path replaces an earlier one.
            hash.put(fileRecord.path, fileRecord);

            cursor.moveToNext();
        }

        cursor.close();

        return hash;
    }

    public HashMap<String, FileRecord> loadFolderFiles(String id, String currentPath) {
        HashMap<String, FileRecord> hash = new HashMap<String, FileRecord>();

        Cursor cursor = database.query("sync_files_1", columns,
                "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(id) + " AND parent = " + DatabaseUtils.sqlEscapeString(currentPath),
                null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return hash;
        }

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            FileRecord fileRecord = readRecord(cursor);
            hash.put(fileRecord.path, fileRecord);

            cursor.moveToNext();
        }

        cursor.close();

        return hash;
    }

    // Counts the records of a profile
    public int countByProfile(String id) {
        // Counts by running the full projection and reading the cursor's row count.
        Cursor cursor = database.query("sync_files_1", columns,
                "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(id),
                null, null, null, null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    // Loads a record by profile id and record path
    public FileRecord findRecord(String id, String path) {
        Cursor cursor = database.query("sync_files_1", columns,
                "uniqueid_syncprofile = " + DatabaseUtils.sqlEscapeString(id) + " AND path = " + DatabaseUtils.sqlEscapeString(path),
                null, null, null, null);

        // No match yields null; with several matches, only the first row is returned.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        FileRecord fr = readRecord(cursor);
        cursor.close();

        return fr;
    }

}
