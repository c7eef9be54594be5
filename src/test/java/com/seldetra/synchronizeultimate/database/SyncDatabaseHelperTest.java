/*
 * Opens the database through SyncDatabaseHelper.getInstance, inserts one row into sync_files_1,
 * and reads it back by profile id and path. This proves the table exists with those columns and
 * that size1 round-trips as a long.
 */
package com.seldetra.synchronizeultimate.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncDatabaseHelperTest {

	@Test
	public void createsTheFileTableAndKeepsRowsPerProfile() {
		SQLiteDatabase db = SyncDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uniqueid_syncprofile", "p1");
		values.put("path", "/a/b.txt");
		values.put("size1", 12L);
		// insertOrThrow raises SQLException instead of returning -1, so a missing table or column
		// fails the test at this step.
		db.insertOrThrow("sync_files_1", null, values);
		try (Cursor c = db.rawQuery("SELECT size1 FROM sync_files_1 WHERE uniqueid_syncprofile = ? AND path = ?", new String[] { "p1", "/a/b.txt" })) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(12L, c.getLong(0));
		}
	}
}
