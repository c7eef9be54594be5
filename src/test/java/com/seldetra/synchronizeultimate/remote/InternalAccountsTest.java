/*
 * Exercises the device's own account types under Robolectric's simulated platform, each test
 * building its account with the inherited account() helper and getting a client from
 * AccountIcons.createRemoteAccount, which is initialized before it is listed. Local storage is
 * checked by writing a small JPEG, listing its folder with hash parsing on and reading back the
 * MD5 and the photo details. The process accounts find a package and running processes planted in
 * the shadowed package and activity managers. The granted-folder test registers FolderProvider
 * under a tree URI and runs the shared roundTrip, which only works because ShadowDocumentsProvider
 * routes the resolver's old query entry to the Bundle one.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.FileUtils;

import org.apache.commons.codec.binary.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The device's own account types: local storage (hashes, photo details), running processes (stop), a folder granted through the Storage Access Framework. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InternalAccountsTest.ShadowDocumentsProvider.class)
public class InternalAccountsTest extends LoopbackAccounts {

	@Test
	public void localStorageListsHashesAndShowsPhotoDetails() throws Exception {
		// a JPEG whose Exif block names the camera maker "Cam"
		byte[] jpeg = Hex.decodeHex("FFD8FFE100224578696600004D4D002A000000080001010F00020000000443616D0000000000FFD9");
		File photo = new File(dir("photos"), "p.jpg");
		Files.write(photo.toPath(), jpeg);
		// Hex MD5 of the exact bytes written: BigInteger with signum 1 reads the digest as
		// unsigned, and %032x pads with leading zeros, so a digest starting with byte 0x0a still
		// gives 32 characters.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jpeg)));

		DataRemoteaccounts account = account("internal1");
		// Without hash parsing the listed entry would carry no MD5 to compare.
		account._other_parse_hash = true;
		RemoteClient local = AccountIcons.createRemoteAccount(service, null, account);
		local.initialize();
		// The folder path ends in a slash and is filled by updateFromPath (local false), the same
		// way the other tests describe remote folders.
		local.changeDirectory(file(photo.getParent() + "/", false));
		// The listing is keyed by full path, so the photo is looked up by its absolute path.
		DataRemoteaccountsFiles listed = local.listFiles().get(photo.getPath());
		assertEquals(md5, listed.getHashMD5());

		ArrayList<DataRemoteaccountsFiles> selected = new ArrayList<>(Collections.singletonList(listed));
		// The client has to accept this selection before its details are asked for.
		assertTrue(local.canHandleApps(selected));
		// Each detail becomes one key=value line, so the contains checks match whole entries; the
		// joined text is also the assertion message, showing every key on failure.
		String details = "";
		for (DataOther o : local.getExtraInfo(selected))
			details += o._generalinfo_key + "=" + o._generalinfo_value + "\n";
		assertTrue(details, details.contains("TAG_MAKE=Cam\n") && details.contains("MD5=" + md5 + "\n"));
	}

	@Test
	public void processesListRunningAppAndStopIt() throws Exception {
		// A version name of 3 is needed for the nameversion naming checked below.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.busy";
		pi.versionName = "3";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(service.getPackageManager()).installPackage(pi);
		// The process name has a ':work' suffix while the listing is read at /com.example.busy, so
		// the entry is keyed by package name, not process name; 4242 is the PID expected back.
		ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo("com.example.busy:work", 4242, new String[]{pi.packageName});
		ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(running));

		DataRemoteaccounts account = account("internalprocesses1");
		// nameversion makes the listed name the package name, ' v' and the version name, e.g.
		// 'com.example.busy v3'.
		account._processes_name_type = "nameversion";
		RemoteClient processes = AccountIcons.createRemoteAccount(service, null, account);
		processes.initialize();
		DataRemoteaccountsFiles app = processes.listFiles().get("/com.example.busy");
		assertEquals("com.example.busy v3", app.getName());
		assertEquals(4242, app.getPID());

		// A killprocess job with the same account on both sides and the listed app selected; the
		// shadowed activity manager records which package it was asked to stop in the background.
		job("killprocess", account, "/", account, "/", app, null);
		assertEquals("com.example.busy", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void processesListEveryProcessOfOneApp() throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.busy";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(service.getPackageManager()).installPackage(pi);
		ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		// Two processes of one package with different PIDs; expecting two entries means each
		// process is listed, not one per package.
		shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.example.busy", 4242, new String[]{pi.packageName}),
				new ActivityManager.RunningAppProcessInfo("com.example.busy:work", 4243, new String[]{pi.packageName})));

		// No name type is set here, so the listing runs with the account's default naming.
		RemoteClient processes = AccountIcons.createRemoteAccount(service, null, account("internalprocesses1"));
		processes.initialize();
		assertEquals(2, processes.listFiles().size());
	}

	@Test
	public void grantedFolderSyncsBothWays() throws Exception {
		// DocumentsProvider accepts its provider info only if it is exported, grants URI
		// permissions and is guarded by MANAGE_DOCUMENTS, so all three are set before create.
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.example.folders";
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		// Must be set before create, since every document id is resolved against it.
		FolderProvider.root = dir("granted");
		Robolectric.buildContentProvider(FolderProvider.class).create(info);

		DataRemoteaccounts account = account("internalpermission1");
		// The tree's document id 'root' maps to FolderProvider.root itself, so the account's '/'
		// is the granted folder.
		account._dest_uri_string = DocumentsContract.buildTreeDocumentUri(info.authority, "root").toString();
		roundTrip(account, "/", FolderProvider.root);
	}

	/** A documents provider over one folder, as a storage provider serves the folder a user picked; document ids are "root" + the path below it. */
	public static class FolderProvider extends DocumentsProvider {
		/**
		 * Static so the test can set it before Robolectric constructs the provider.
		 */
		static File root;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Drops the four-character 'root' prefix: 'root/sub/b.txt' gives root/sub/b.txt, and
		 * 'root' alone gives the folder itself.
		 */
		private static File file(String id) {
			return new File(root, id.substring(4));
		}

		private static String id(File f) {
			// Inverse of file: root/sub/b.txt gives 'root' plus '/sub/b.txt', that is
			// 'root/sub/b.txt'.
			return "root" + f.getPath().substring(root.getPath().length());
		}

		/**
		 * One row per existing file; a missing file is skipped, so a query for a deleted document
		 * returns an empty cursor. Folders get the directory MIME type so the client can tell them
		 * from files, and every row advertises write, delete, rename and create.
		 */
		private static Cursor rows(String[] projection, File... files) {
			MatrixCursor c = new MatrixCursor(projection);
			for (File f : files)
				if (f.exists())
					c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName()).add(Document.COLUMN_SIZE, f.length())
							.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream").add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
							.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE);
			return c;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			// The account works from its tree URI, so an empty roots cursor is enough here.
			return new MatrixCursor(projection);
		}

		@Override
		public Cursor queryDocument(String id, String[] projection) {
			return rows(projection, file(id));
		}

		@Override
		public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
			return rows(projection, file(parent).listFiles());
		}

		@Override
		public boolean isChildDocument(String parent, String id) {
			// A prefix test on ids: 'root/sub' is a child of 'root', and the added slash keeps
			// 'root2' from counting as one.
			return id.startsWith(parent + "/");
		}

		@Override
		public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
			// The mode string, such as "r" or "w", is turned into open flags by parseMode.
			return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
			File f = new File(file(parent), name);
			try {
				// An existing name makes mkdir or createNewFile return false; that and any
				// IOException are reported as FileNotFoundException, the checked type this method
				// may throw.
				if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile())
					throw new FileNotFoundException(f.getPath());
			} catch (java.io.IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			return id(f);
		}

		@Override
		public void deleteDocument(String id) {
			// Recursive, so deleting a folder document removes its contents too.
			FileUtils.deleteRecursive(file(id));
		}
	}

	/** Robolectric's resolver calls a provider's pre-O query entry, which DocumentsProvider refuses; a device's resolver always takes the Bundle one. */
	@Implements(DocumentsProvider.class)
	public static class ShadowDocumentsProvider {
		@RealObject
		DocumentsProvider real;

		@Implementation
		protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Selection and sort order are dropped and an empty Bundle with no cancellation signal
			// is passed; FolderProvider ignores those anyway.
			return real.query(uri, projection, new Bundle(), null);
		}
	}
}
