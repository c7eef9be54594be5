/*
 * Creates and upgrades the SQLite database that holds one row per synced path per profile, with
 * the metadata of the two sides in columns ending in 1 and 2.
 */
package com.seldetra.synchronizeultimate.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

    private static SyncDatabaseHelper instance;

    public static SyncDatabaseHelper getInstance(Context context) {
        // Locking on the class ensures that concurrent first calls build only one helper.
        synchronized (SyncDatabaseHelper.class) {
            if (instance == null)
                instance = new SyncDatabaseHelper(context);
            return instance;
        }
    }

    public SyncDatabaseHelper(Context context) {
        // This is version 1; raising it makes onUpgrade run, which drops the table and every
        // stored row.
        super(context, "syncultfiles1", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sync_files_1(id integer primary key autoincrement," +
                " uniqueid_syncprofile TEXT NOT NULL, path TEXT NOT NULL," +
                " parent TEXT, name TEXT," +
                " isfolder integer," +

                " path1 TEXT, parent1 TEXT, name1 TEXT, size1 LONG, modified1 LONG, created1 LONG, accessed1 LONG, permissionsoctal1 TEXT," +
                " hash1 TEXT, hash_md51 TEXT, hash_sha11 TEXT," +

                " path2 TEXT, parent2 TEXT, name2 TEXT, size2 LONG, modified2 LONG, created2 LONG, accessed2 LONG, permissionsoctal2 TEXT," +
                " hash2 TEXT, hash_md52 TEXT, hash_sha12 TEXT," +

                " date_created LONG, date_accessed LONG)");

        // The index covers the profile-and-path filters that the DAO uses for lookups, updates and
        // deletes.
        db.execSQL("CREATE INDEX sync_files_1_index_1 ON sync_files_1(uniqueid_syncprofile, path)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS sync_files_1");
        onCreate(db);
    }

}
