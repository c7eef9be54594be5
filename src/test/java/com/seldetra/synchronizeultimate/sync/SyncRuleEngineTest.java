/*
 * Checks SyncRuleEngine's include/exclude filter and its one-way and two-way compare decisions
 * against small file entries built by entry(). Every test shares one profile object that the
 * engine was built over, so rules and conflict settings added to that profile after construction
 * take effect in later calls. record() gives the state of the last sync, and each call compares
 * fresh entries against it.
 */
package com.seldetra.synchronizeultimate.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The include/exclude rules and the compare decisions the sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRuleEngineTest {
	/**
	 * Rules and settings pile up on this profile across one test's calls; JUnit builds a fresh
	 * instance for each test method, so nothing carries over between tests.
	 */
	private final DataSyncprofiles profile = new DataSyncprofiles();
	private final SyncRuleEngine rules = new SyncRuleEngine(null, null, RuntimeEnvironment.getApplication(), new DataSaveSettings(), null, profile);

	/**
	 * Builds one side's entry from a path, size and modification time; a path ending in "/" is how
	 * the include/exclude test passes a folder.
	 */
	private static DataRemoteaccountsFiles entry(String path, long size, long modified) {
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		f.updateFromPath(path);
		f.setLength(size);
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Appends to the profile's list and never replaces, so after a second call both rules apply
	 * together.
	 */
	private void rule(String inclexcl, String rule, String text) {
		DataSyncprofilesInclexcl r = new DataSyncprofilesInclexcl();
		r.general_inclexcl = inclexcl;
		r.general_rule = rule;
		r.general_text_1_1 = text;
		profile.general_data_inclexcl.add(r);
	}

	/** The record of the last sync: both sides 10 bytes, modified at 1000. */
	private static SyncFilesDao.FileRecord record() {
		SyncFilesDao.FileRecord db = new SyncFilesDao.FileRecord();
		db.path1 = "/l/a.txt";
		db.path2 = "/r/a.txt";
		db.size1 = db.size2 = 10;
		db.modified1 = db.modified2 = 1000;
		return db;
	}

	@Test
	public void excludeRuleDropsMatchesAndIncludeRuleDropsTheRestOfItsKind() throws Exception {
		rule("exclude", "file_extension_equals", "tmp");
		assertFalse(rules.matchesInclExcl(entry("/l/a.tmp", 1, 1)));
		assertTrue(rules.matchesInclExcl(entry("/l/a.txt", 1, 1)));
		// With both rules present, keep.txt passes the exclude rule because its extension is txt,
		// and it passes the include rule; other.txt fails the include rule.
		rule("include", "file_name_contains", "keep");
		assertTrue(rules.matchesInclExcl(entry("/l/keep.txt", 1, 1)));
		assertFalse(rules.matchesInclExcl(entry("/l/other.txt", 1, 1)));
		// The folder has no "keep" in its name yet still passes, so the file-name include rule
		// only drops files.
		assertTrue(rules.matchesInclExcl(entry("/l/folder/", 0, 1)));
	}

	@Test
	public void twoWayCopiesTheChangedSideAndMirrorsDeletions() throws Exception {
		// The codes as the assertions use them: 0 when neither side changed since the record, 1
		// when the left entry is the one to copy, 2 when the right one is, 3 when the right side
		// is gone but a record exists, 4 when the left side is gone but a record exists.
		SyncFilesDao.FileRecord db = record();
		DataRemoteaccountsFiles same = entry("/l/a.txt", 10, 1000), changed = entry("/r/a.txt", 12, 5000);
		assertEquals(0, rules.twoWayAction(db, same, entry("/r/a.txt", 10, 1000), true));
		assertEquals(1, rules.twoWayAction(db, entry("/l/a.txt", 12, 5000), entry("/r/a.txt", 10, 1000), true));
		assertEquals(2, rules.twoWayAction(db, same, changed, true));
		assertEquals(3, rules.twoWayAction(db, same, null, true));
		assertEquals(4, rules.twoWayAction(db, null, changed, true));
		// Without a record a lone entry counts as new, so it is copied toward the empty side
		// rather than treated as a deletion.
		assertEquals(1, rules.twoWayAction(null, same, null, true));
		assertEquals(2, rules.twoWayAction(null, null, changed, true));
		// both changed: the default conflict rule overwrites the older side
		assertEquals(1, rules.twoWayAction(db, entry("/l/a.txt", 11, 9000), changed, true));
	}

	@Test
	public void oneWayCopiesOnlyWhatChangedSinceTheLastSync() throws Exception {
		DataRemoteaccountsFiles target = entry("/r/a.txt", 10, 1000);
		// The source still matches the record (10 bytes at 1000), so there is nothing to copy.
		assertFalse(rules.needsOneWayCopy(record(), entry("/l/a.txt", 10, 1000), target, true));
		assertTrue(rules.needsOneWayCopy(record(), entry("/l/a.txt", 12, 5000), target, true));
		// Without a record and with nothing on the target side, the source is copied.
		assertTrue(rules.needsOneWayCopy(null, entry("/l/a.txt", 10, 1000), null, true));
		// Without a record and with a target present, a source that differs (15 bytes at 1500
		// against 10 at 1000) is still not copied under the default conflict setting.
		assertFalse(rules.needsOneWayCopy(null, entry("/l/a.txt", 15, 1500), target, true));
		// with overwrite, times about 50 days apart count as a change
		profile._1w_handleconflicts = "overwrite";
		assertTrue(rules.needsOneWayCopy(null, entry("/l/a.txt", 10, 1000 + (1L << 32)), target, true));
		// The overwrite setting stays on the profile, and with no source entry there is still
		// nothing to copy.
		assertFalse(rules.needsOneWayCopy(null, null, target, true));
	}
}
