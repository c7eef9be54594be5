/*
 * Runs sync profiles and file manager jobs between local folders on the internal storage account
 * and checks the files left on disk. sync and fileManager build a job as the screens would, start
 * it through the service, wait for the worker's result and return its status. Tests compare file
 * contents, which dir writes as each file's own relative path. The cases are one-way and two-way
 * sync, a deletion sync that skips empty files, a flat timestamped sync, and copy, move, delete,
 * compress and decompress.
 */
package com.seldetra.synchronizeultimate.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.remote.LoopbackAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The sync and file manager jobs, started as the screens start them through serviceAll. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends LoopbackAccounts {

	/**
	 * Passes right as the storage account's folder and left as the local side, so toright copies
	 * left into right and twoways copies both ways.
	 */
	private String sync(String type, File left, File right) throws Exception {
		return sync(type, storage(), right.getPath() + "/", left);
	}

	/**
	 * Builds two file-manager panes on the storage account, a source at from and a target at to,
	 * or an empty folder for in-place jobs such as delete, compress and decompress. It selects the
	 * one entry called name and runs a job of that type on it.
	 */
	private String fileManager(String type, File from, File to, String name) throws Exception {
		DataFilemanager fm1 = new DataFilemanager();
		fm1._DataRemoteaccounts = storage();
		fm1.general_currentfolder = from.getPath() + "/";
		// The target pane is a clone, so it shares the account and differs only in its folder.
		DataFilemanager fm2 = (DataFilemanager) fm1.clone();
		fm2.general_currentfolder = to == null ? "" : to.getPath() + "/";
		DataRemoteaccountsFiles f = new DataRemoteaccountsFiles();
		// The selection entry is filled from the local file at that path.
		f.updateFromLocal(new File(from, name).getPath());
		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>();
		selected.add(f);
		DataJob job = TransferUtils.createJob(fm1, selected, "filemanager", type);
		job._DataFilemanager_2 = fm2;
		// Archive settings on the first job part: compress names its archive arch, and decompress
		// extracts into a folder, so arch.zip unpacks into arch/.
		job._DataJobPart_array_1.get(0)._compress_name = "arch";
		job._DataJobPart_array_1.get(0)._decompress_extracttype = "extracttofolder";
		service.startFileManagerJob(fm2, service.settings._DataFilemanagerSettings, job);
		// The job just started is taken as the last entry of fileManagerThreads, and its future is
		// awaited up to 60 s.
		DataWorkerThread done = service.fileManagerThreads.get(service.fileManagerThreads.size() - 1)._futuredata.get(60, TimeUnit.SECONDS);
		assertFalse(done._ClassWorkerThreadFileManager.hasError);
		return done._stats_status;
	}

	@Test
	public void oneWaySyncCopiesFilesAndFoldersFromLeftToRight() throws Exception {
		File left = dir("left", "a.txt", "sub/b.txt"), right = dir("right");
		assertEquals("ok", sync("toright", left, right));
		assertEquals("a.txt", read(new File(right, "a.txt")));
		assertEquals("sub/b.txt", read(new File(right, "sub/b.txt")));
	}

	@Test
	public void twoWaySyncCopiesEachSideToTheOther() throws Exception {
		File left = dir("left", "a.txt"), right = dir("right", "sub/b.txt");
		assertEquals("ok", sync("twoways", left, right));
		assertEquals("a.txt", read(new File(right, "a.txt")));
		assertEquals("sub/b.txt", read(new File(left, "sub/b.txt")));
	}

	@Test
	public void deletionSyncKeepsTheTargetCopyOfASkippedEmptyFile() throws Exception {
		File left = dir("left", "a.txt"), right = dir("right", "a.txt");
		Files.write(new File(left, "a.txt").toPath(), new byte[0]);
		DataSyncprofiles p = profile("toright", storage(), right.getPath() + "/", left);
		// The emptied left a.txt is skipped, so even with deletions on and no database the right
		// a.txt must keep its old content.
		p._sync_file_empty = false;
		p._sync_deletions = true;
		p._compare_usedatabase = false;
		assertEquals("ok", run(p));
		assertEquals("a.txt", read(new File(right, "a.txt")));
	}

	@Test
	public void flatSyncIntoANewTimestampedFolderKeepsEarlierTargetContent() throws Exception {
		File left = dir("left", "a.txt"), right = dir("right", "old/b.txt");
		DataSyncprofiles p = profile("toright", storage(), right.getPath() + "/", left);
		// toflatfolder with a timestamped folder named run writes into a new folder; with
		// deletions on, the existing old/b.txt on the right must stay.
		p._advanced_synctype = "toflatfolder";
		p._timestampedfolder_enable = true;
		p._timestampedfolder_name = "run";
		p._sync_deletions = true;
		p._compare_usedatabase = false;
		assertEquals("ok", run(p));
		assertEquals("old/b.txt", read(new File(right, "old/b.txt")));
	}

	@Test
	public void fileManagerCopies() throws Exception {
		File from = dir("from", "a.txt"), to = dir("to");
		assertEquals("ok", fileManager("copy", from, to, "a.txt"));
		assertEquals("a.txt", read(new File(to, "a.txt")));
		// Copy leaves the source in place.
		assertEquals("a.txt", read(new File(from, "a.txt")));
	}

	@Test
	public void fileManagerMoves() throws Exception {
		File from = dir("from", "a.txt"), to = dir("to");
		assertEquals("ok", fileManager("cut", from, to, "a.txt"));
		assertEquals("a.txt", read(new File(to, "a.txt")));
		assertFalse(new File(from, "a.txt").exists());
	}

	@Test
	public void fileManagerDeletes() throws Exception {
		File from = dir("from", "a.txt", "b.txt");
		assertEquals("ok", fileManager("delete", from, null, "a.txt"));
		assertFalse(new File(from, "a.txt").exists());
		assertEquals("b.txt", read(new File(from, "b.txt")));
	}

	@Test
	public void fileManagerCompressesAndDecompressesAFolder() throws Exception {
		File from = dir("from", "d/b.txt");
		assertEquals("ok", fileManager("compress", from, null, "d"));
		// Compress made arch.zip in from out of folder d; decompress extracts it into from/arch,
		// where d/b.txt reappears.
		assertEquals("ok", fileManager("decompress", from, null, "arch.zip"));
		assertEquals("d/b.txt", read(new File(from, "arch/d/b.txt")));
	}
}
