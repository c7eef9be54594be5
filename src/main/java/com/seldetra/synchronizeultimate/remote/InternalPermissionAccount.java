/*
 * Exposes a storage tree the user granted through the Storage Access Framework as a RemoteClient
 * account, with file operations going through DocumentFile objects resolved from the account's
 * root tree uri. initialize must run first: it takes the persistable read/write grant on
 * account._dest_uri_string, loads the id and name lists, and sets the initialized flag that the
 * operations check, while shutdown clears that flag and so also ends any copy loop in progress. A
 * file record is resolved either from its stored uri string or by walking its path segment by
 * segment down from the root. Transfers stream in 1024-byte chunks with progress reported at most
 * about every two seconds, and getPathFromUri maps document uris back to filesystem paths so
 * timestamps, hashes, symlinks and app ownership can be read through java.io.File.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Lint's DefaultLocale warning is suppressed for the locale-free toLowerCase calls used on file
 * extensions.
 */
@SuppressLint("DefaultLocale")
public class InternalPermissionAccount extends RemoteClient {
    /**
     * Id strings loaded in initialize, parallel by index to ownerNames; both stay null until
     * initialize runs, and listFilesIn looks up a UID here and reads the owner name at the same
     * position.
     */
    ArrayList<String> AndroidIdNames = null;
    ArrayList<String> ownerNames = null;
    /**
     * Copies the inherited context; field initializers run after the superclass constructor
     * returns, so this holds whatever RemoteClient set there.
     */
    Context c = context;

    /**
     * Only forwards to RemoteClient; nothing is opened or checked until initialize.
     */
    public InternalPermissionAccount(Context c, EventLogger _el, DataRemoteaccounts _account) {
        super(c, _el, _account);
    }

    // Reads the "_data" column of the first row the query returns
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            // A null selection matches every row, but only the first row is read. Null comes back
            // when the provider gives no cursor or no rows, and the finally block closes the
            // cursor even if getColumnIndexOrThrow throws because the column is missing.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static String getPathFromUri(Context c, Uri uri, boolean srv_is_directory) {
        String fd;

        // Document uris are mapped by provider authority; a document uri from any other provider
        // falls through to the empty-string result at the end, as do non-document uris whose
        // scheme is neither content nor file.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(c, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id like "primary:DCIM/Camera" splits into type "primary" and relative
                // path "DCIM/Camera", giving "<external storage dir>/DCIM/Camera", plus a trailing
                // "/" when srv_is_directory. Other volume types skip this block and end at the
                // empty-string return.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    fd = Environment.getExternalStorageDirectory() + "/" + split[1];
                    if (srv_is_directory && fd != null && !fd.endsWith("/"))
                        fd = fd + "/";
                    return fd;
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is parsed as a number and appended to the public
                // downloads content uri; a non-numeric id makes Long.valueOf throw
                // NumberFormatException.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                fd = getDataColumn(c, contentUri, null, null);

                if (srv_is_directory && fd != null && !fd.endsWith("/"))
                    fd = fd + "/";

                return fd;
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;

                // Only image, video and audio pick a MediaStore table; split[1] is the row id
                // matched by the _id selection.
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};

                fd = getDataColumn(c, contentUri, selection, selectionArgs);
                if (srv_is_directory && fd != null && !fd.endsWith("/"))
                    fd = fd + "/";


                return fd;
            }
        } else {
            // Outside the document branch, content uris are queried for _data directly, while file
            // uris already carry the path.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                fd = getDataColumn(c, uri, null, null);
                if (srv_is_directory && fd != null && !fd.endsWith("/"))
                    fd = fd + "/";
                return fd;
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                fd = uri.getPath();
                if (srv_is_directory && fd != null && !fd.endsWith("/"))
                    fd = fd + "/";
                return fd;
            }
        }
        // An empty string, not null, marks an unmapped uri: callers build new File(""), whose
        // exists() is false, so their java.io.File steps are skipped. A null from getDataColumn
        // instead makes new File throw NullPointerException, which those callers catch.
        return "";
    }

    /**
     * These authority checks choose the branch taken in getPathFromUri.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public DocumentFile getDocumentFile(Uri uri, boolean is_root) throws Exception {
        DocumentFile df = null;

        // Root uris go straight to fromTreeUri. Other uris are wrapped as they are by the private
        // TreeDocumentFile constructor, reached by reflection with a null parent; the AndroidX
        // class is tried first, then the support-library class, and every failure, including a
        // missing class, is swallowed so the next option runs.
        if (is_root) {
            df = DocumentFile.fromTreeUri(c, uri);
        } else {
            // build the document file for a non-root uri directly through its hidden constructor
            try {
                Class<?> documentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
                Constructor<?> constructor = documentFileClass.getDeclaredConstructor(new Class[]{DocumentFile.class, Context.class, Uri.class});
                constructor.setAccessible(true);
                df = (DocumentFile) constructor.newInstance(null, c, uri);
            } catch (Exception | Error e) {
            }
            if (df == null) {
                try {
                    Class<?> documentFileClass = Class.forName("android.support.v4.provider.TreeDocumentFile");
                    Constructor<?> constructor = documentFileClass.getDeclaredConstructor(new Class[]{DocumentFile.class, Context.class, Uri.class});
                    constructor.setAccessible(true);
                    df = (DocumentFile) constructor.newInstance(null, c, uri);
                } catch (Exception | Error e) {
                }
            }
            // Last resort when neither reflective construction produced a DocumentFile.
            if (df == null) {
                df = DocumentFile.fromTreeUri(c, uri);
            }
        }

        return df;
    }

    @Override
    public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> currentFiles) throws Exception {
        ArrayList<DataRemoteaccountsFiles> files2parse = new ArrayList<DataRemoteaccountsFiles>();
        ArrayList<DataOther> DataOthers = new ArrayList<DataOther>();

        // Info is built only for a single selected entry; for zero or several entries the list
        // comes back empty. The clone's path is replaced by the resolved filesystem path so the
        // FileHashes and AppFileSystem helpers get a local path.
        if (currentFiles.size() == 1) {
            DataRemoteaccountsFiles srv_fdata = (DataRemoteaccountsFiles) currentFiles.get(0).clone();

            Uri uri = null;
            try {
                uri = getUriFor(srv_fdata);
                srv_fdata.setPath(getPathFromUri(c, uri, srv_fdata.isDirectory()));
            } catch (Exception e) {
                return DataOthers;
            }

            try {
                // Failures while adding the uri lines are ignored so the hash and app info still
                // follow.
                DataOthers.add(RemoteClient.createTitleInfo("Uri"));
                DataOthers.add(RemoteClient.createInfo("Uri", "" + uri.toString()));
                DataOthers.add(RemoteClient.createInfo("Absolute path", getPathFromUri(c, uri, srv_fdata.isDirectory())));
            } catch (Exception e) {
            }

            files2parse.add(srv_fdata);
            DataOthers.addAll(FileHashes.getExplanationInfo(c, files2parse));
            if (srv_fdata.isApp())
                DataOthers.addAll(AppFileSystem.buildAppInfoList(c, account, files2parse));
            // Exif data is added only for files whose extension is jpg or jpeg in any case; hash
            // info for any file, never for directories.
            if (srv_fdata.isFile() && (srv_fdata.getExtension().toLowerCase().equals("jpg") || srv_fdata.getExtension().toLowerCase().equals("jpeg")))
                DataOthers.addAll(FileHashes.getExifInfo(c, files2parse));
            if (srv_fdata.isFile())
                DataOthers.addAll(FileHashes.getHashInfo(c, files2parse));
        }

        return DataOthers;
    }

    @Override
    public boolean isAvailable() throws Exception {
        return true;
    }

    @Override
    public boolean copyFile(DataRemoteaccountsFiles srv_fil, DataRemoteaccountsFiles loc_fil) throws Exception {
        // Copies a document within the tree: reads srv_fil through the content resolver and writes
        // a new document named loc_fil.getName(), created with an empty MIME type under the
        // directory found by walking loc_fil.getParent().
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!srv_fil.isFile()) throw new Exception("Copy error: Not a file.");

        DocumentFile df = getDocumentFile(srv_fil);

        try {
            File cfn = new File(getPathFromUri(c, df.getUri(), srv_fil.isDirectory()));
            cfn.exists();
        } catch (Exception | Error e2) {
        }

        InputStream is = c.getContentResolver().openInputStream(df.getUri());

        DocumentFile document_final = getDocumentFileForPath(loc_fil.getParent()).createFile("", loc_fil.getName());
        File document_final_file = null;
        // The new document is mapped to a java.io.File only to set its timestamp afterwards; it
        // stays null when the path can't be mapped or doesn't exist, and is kept anyway if
        // exists() itself throws.
        try {
            File cfn = new File(getPathFromUri(c, document_final.getUri(), loc_fil.isDirectory()));
            try {
                if (cfn.exists())
                    document_final_file = cfn;
            } catch (Exception | Error e) {
                document_final_file = cfn;
            }
        } catch (Exception | Error e) {
        }

        OutputStream os = c.getContentResolver().openOutputStream(document_final.getUri());

        int bufferSize = 1024;
        byte[] bytes = new byte[bufferSize];

        // Progress is throttled: reportProgress fires only after more than 2000 ms have passed
        // since the last report, so a long copy reports at about 2 s, 4 s and so on, then once at
        // full size. A read of 0 or -1 ends the loop, as does shutdown clearing initialized
        // mid-copy.
        if (hasListener()) {
            long lastsend = new Date().getTime();
            long filesize = srv_fil.length();
            long length = 0;
            int read;
            while (true) {
                read = is.read(bytes);

                if (read <= 0 || !isInitialized()) {
                    break;
                }

                length += read;

                os.write(bytes, 0, read);

                if (new Date().getTime() - 2000 > lastsend) {
                    reportProgress(length, filesize);
                    lastsend = new Date().getTime();
                }
            }

            reportProgress(filesize, filesize);
        } else {
            int read;
            while (true) {
                read = is.read(bytes);

                if (read <= 0 || !isInitialized())
                    break;

                os.write(bytes, 0, read);
            }
        }

        is.close();
        os.close();

        // Timestamps of 0 or 1 are treated as unknown and not applied.
        if (srv_fil.lastModified() > 1 && document_final_file != null) {
            try {
                document_final_file.setLastModified(srv_fil.lastModified());
            } catch (Exception e) {
            }
        }

        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles tocheck) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        // Only directories are accepted; the answer is just whether the directory resolves and
        // exists.
        if (!tocheck.isDirectory()) throw new Exception("Check error: Not a directory.");

        if (!pathExists(tocheck))
            return false;

        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles srv_fil, DataRemoteaccountsFiles loc_fil) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!srv_fil.isFile()) throw new Exception("Download error: Not a file.");

        // Downloads a tree document into the local filesystem path loc_fil.getPath(), creating the
        // file first; unlike copyFile the target is a plain java.io.File written through a
        // buffered stream.
        File file = new File(loc_fil.getPath());
        file.createNewFile();

        Uri uri = getUriFor(srv_fil);
        InputStream is = c.getContentResolver().openInputStream(uri);

        OutputStream os = new BufferedOutputStream(new FileOutputStream(loc_fil.getPath()));
        final int END_OF_FILE = -1;
        int bufferSize = 1024;
        byte[] bytes = new byte[bufferSize];

        if (hasListener()) {
            long lastsend = new Date().getTime();
            long filesize = srv_fil.length();
            long length = 0;
            int read;
            reportStartTime();
            // The loop ends at end of stream or as soon as shutdown clears initialized; the
            // throttled progress reports work as in copyFile.
            while ((read = is.read(bytes)) != END_OF_FILE && isInitialized()) {
                length += read;

                os.write(bytes, 0, read);

                if (new Date().getTime() - 2000 > lastsend) {
                    reportProgress(length, filesize);
                    lastsend = new Date().getTime();
                }
            }
            reportElapsed(filesize);

            reportProgress(filesize, filesize);
        } else {
            int read;
            reportStartTime();
            while ((read = is.read(bytes)) != END_OF_FILE && isInitialized())
                os.write(bytes, 0, read);
            reportElapsed(loc_fil.length());
        }

        is.close();
        os.close();

        // The source timestamp is applied straight to the local file, skipped for values of 0 or
        // 1.
        if (srv_fil.lastModified() > 1 && file.exists()) {
            try {
                file.setLastModified(srv_fil.lastModified());
            } catch (Exception e) {
            }
        }

        return true;
    }

    @Override
    public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> currentFiles) throws Exception {
        // True only for exactly one selected entry, the same case in which getExtraInfo adds app
        // info.
        if (currentFiles.size() != 1)
            return false;
        else
            return true;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean initialize() throws Exception {
        // DocumentFile.fromTreeUri and tree uris need API 21.
        if (Build.VERSION.SDK_INT < 21)
            throw new Exception("Only working on newer Android versions.");

        // Loads the id list and the owner-name list, kept parallel by index for the owner lookup
        // in listFilesIn.
        this.AndroidIdNames = AccountIcons.getAndroidIdNames("id");
        this.ownerNames = AccountIcons.getAndroidIdNames("name");

        Uri uri = Uri.parse(account._dest_uri_string);

        ContentResolver resolver = c.getContentResolver();
        // Takes the persistable read and write grant for the root tree uri, then confirms that
        // exact uri is among the persisted grants; a grant on any other uri doesn't count, and the
        // exception leaves initialized false.
        resolver.takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        boolean found = false;
        for (UriPermission perm : resolver.getPersistedUriPermissions()) {
            if (perm.getUri().equals(uri))
                found = true;
        }
        if (!found)
            throw new Exception("Didn't find permission, please check permission on the remote account settings.");

        initialized = true;
        return isInitialized();
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles srv_fil) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!srv_fil.isDirectory()) throw new Exception("Create directory error: Not a directory.");

        DocumentFile f = getDocumentFileForPath(srv_fil.getParent());
        f.createDirectory(srv_fil.getName());

        return true;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles srv_srcfil, DataRemoteaccountsFiles srv_trgfil) throws Exception {
        // Returns true without any check; no move happens here.
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        // Clearing the flag makes later calls throw "Not connected." and stops running copy loops
        // at their next chunk.
        initialized = false;
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles srv_fil) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");

        // Directories go through deleteDirectory, which checks the type and then, like files here,
        // reaches canCreateFile, whose body deletes the resolved document.
        if (srv_fil.isDirectory())
            return deleteDirectory(srv_fil);
        else
            return canCreateFile(srv_fil);
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles files1, DataRemoteaccountsFiles files2) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles srv_fil) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");

        // Resolves the entry by uri or path and deletes it; true comes back whenever resolution
        // and delete() don't throw, whatever delete() returned.
        DocumentFile document = getDocumentFile(srv_fil);
        document.delete();

        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles srv_srcfil, DataRemoteaccountsFiles srv_trgfil) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles srv_fil) throws Exception {
        return true;
    }

    // walks down from the account's root uri, one path segment at a time
    public DocumentFile getDocumentFileForPath(String srv_fil_parent_path) throws Exception {
        // With zero segments the root itself is the answer. Otherwise findFile runs once per
        // segment, indexes 1 to totalparts: for a two-segment path the root's child named by
        // segment 1 is found, then that child's child named by segment 2 is returned. Any missing
        // segment throws with the full path.
        int totalparts = FileUtils.countPathSegments(srv_fil_parent_path);

        if (totalparts == 0) {
            DocumentFile document = getDocumentFile(Uri.parse(account._dest_uri_string), true);
            return document;
        }

        DocumentFile document = getDocumentFile(Uri.parse(account._dest_uri_string), true);
        for (int i = 1; i <= totalparts; i++) {
            document = document.findFile(FileUtils.getPathSegment(srv_fil_parent_path, i));
            if (document == null)
                throw new Exception("Couldn't find ID for folder (1): " + srv_fil_parent_path);
            if (i >= totalparts)
                return document;
        }

        // Reached only when the count is negative, since for one or more segments the last
        // iteration returns.
        throw new Exception("Couldn't find ID for object, ended unexpectedly.");
    }

    @Override
    @SuppressLint("NewApi")
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // Caches the resolved uri on currentFile, so listFilesIn and later lookups of this record
        // use the uri instead of walking the path again.
        Uri uri = getUriFor(currentFile);
        currentFile.setUriString(uri.toString());

        return listFilesIn(currentFile);
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles arg1) throws Exception {
        return true;
    }

    /**
     * Resolves by walking from the account root; throws when a segment is missing.
     */
    public Uri getUriForPath(String path) throws Exception {
        DocumentFile document = getDocumentFileForPath(path);
        return document.getUri();
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles arg1) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles arg1) throws Exception {
        return true;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles a1, DataRemoteaccountsFiles a2) throws Exception {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public ArrayList<DataOther> getInfoList() throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");

        ArrayList<DataOther> parsedlist = new ArrayList<DataOther>();
        parsedlist.add(RemoteClient.createTitleInfo("Server data"));

        try {
            // The uri lines are best-effort; any failure just omits them.
            Uri uri = getUriFor(currentFile);
            parsedlist.add(RemoteClient.createInfo("Uri", "" + uri.toString()));
            parsedlist.add(RemoteClient.createInfo("Absolute path", "" + getPathFromUri(c, uri, currentFile.isDirectory())));
        } catch (Exception | Error e) {
        }

        try {
            // These storage figures describe the primary external storage directory, whatever tree
            // the account points at.
            if (FileUtils.isExternalStorageMounted()) {
                parsedlist.add(RemoteClient.createInfo("SDcard", "Yes"));
                StatFs stats = null;

                try {
                    stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                } catch (Exception e) {
                }

                long total_allspace = 0;
                long total_freespace = 0;
                // API 18 has the long-returning StatFs getters. Before that, the int results are
                // widened to long before multiplying: 2,000,000 blocks of 4096 bytes is
                // 8,192,000,000, past the int maximum of 2,147,483,647.
                if (Build.VERSION.SDK_INT >= 18) {
                    if (stats != null) {
                        try {
                            total_allspace = stats.getBlockCountLong() * stats.getBlockSizeLong();
                        } catch (Exception e) {
                        }
                        try {
                            total_freespace = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
                        } catch (Exception e) {
                        }
                    }
                } else if (stats != null) {
                    try {
                        total_allspace = (long) stats.getBlockCount() * stats.getBlockSize();
                    } catch (Exception e) {
                    }
                    try {
                        total_freespace = (long) stats.getAvailableBlocks() * stats.getBlockSize();
                    } catch (Exception e) {
                    }
                }
                // Shows used over total, where used is total minus available; if StatFs failed,
                // both values stay 0.
                parsedlist.add(RemoteClient.createInfo("SDcard free space", FileUtils.formatSize(total_allspace - total_freespace) + " / " + FileUtils.formatSize(total_allspace)));

            } else {
                parsedlist.add(RemoteClient.createInfo("SDcard", "No"));
            }
        } catch (Exception | Error e) {
        }

        return parsedlist;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles files1, DataRemoteaccountsFiles files2) throws Exception {
        // Both branches rename: directories via renameDirectory, which checks the type and calls
        // canSyncFiles, and files via canSyncFiles directly. Only files2's name is used, so the
        // entry keeps its parent.
        if (!isInitialized()) throw new Exception("Not connected.");

        if (files1.isDirectory()) return renameDirectory(files1, files2);
        else return canSyncFiles(files1, files2);
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles files) throws Exception {
        // Uploads the local file at files.getPath() into the directory currentFile as a document
        // named files.getName().
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!files.isFile()) throw new Exception("Upload error: Not a file.");

        // Any existing entry of that name under currentFile's path is deleted first; failures,
        // including no such entry, are ignored so the upload goes ahead.
        try {
            DataRemoteaccountsFiles compFile = new DataRemoteaccountsFiles();
            compFile.setPath(FileUtils.joinPath(currentFile.getPath(), files.getName()));
            DocumentFile existing = getDocumentFile(compFile);

            existing.delete();
        } catch (Exception | Error e2) {
        }

        File srv_srcfil = new File(files.getPath());

        InputStream is = new FileInputStream(srv_srcfil);

        DocumentFile document = getDocumentFile(currentFile);
        // createFile gets an empty MIME type and the plain file name.
        DocumentFile document_final = document.createFile("", files.getName());

        OutputStream os = c.getContentResolver().openOutputStream(document_final.getUri());

        int bufferSize = 1024;
        byte[] bytes = new byte[bufferSize];

        if (hasListener()) {
            long lastsend = new Date().getTime();
            long filesize = srv_srcfil.length();
            long length = 0;
            int read;

            reportStartTime();
            while (true) {
                read = is.read(bytes);

                if (read <= 0 || !isInitialized()) {
                    break;
                }

                length += read;

                os.write(bytes, 0, read);

                if (new Date().getTime() - 2000 > lastsend) {
                    reportProgress(length, filesize);
                    lastsend = new Date().getTime();
                }
            }
            // The elapsed report uses the source size; the final progress call reports it as
            // complete.
            reportEnd(filesize);

            reportProgress(filesize, filesize);
        } else {
            int read;

            reportStartTime();
            while (true) {
                read = is.read(bytes);

                if (read <= 0 || !isInitialized()) {
                    break;
                }

                os.write(bytes, 0, read);
            }
            reportEnd(srv_srcfil.length());
        }

        is.close();
        os.close();

        // The uploaded document is mapped to a java.io.File as a non-directory, to set its
        // timestamp and check its size.
        File document_final_file = null;
        try {
            File cfn = new File(getPathFromUri(c, document_final.getUri(), false));
            try {
                if (cfn.exists())
                    document_final_file = cfn;
            } catch (Exception | Error e) {
                document_final_file = cfn;
            }
        } catch (Exception | Error e) {
        }

        if (files.lastModified() > 1 && document_final_file != null) {
            try {
                document_final_file.setLastModified(files.lastModified());
            } catch (Exception e) {
            }
        }

        // Sanity check, run only when the result is visible as a File: a source over 15 bytes
        // whose copy is under 10 bytes counts as failed, e.g. a 20-byte source leaving a 0-byte
        // copy, and the copy is deleted before throwing.
        if (document_final_file != null && srv_srcfil.length() > 15 && document_final_file.length() < 10) {
            document_final_file.delete();
            throw new Exception("File not correctly copied.");
        }

        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles files1, DataRemoteaccountsFiles files2) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");

        DocumentFile f = getDocumentFile(files1);
        f.renameTo(files2.getName());

        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    /**
     * Any failure while resolving, including a missing path segment, counts as not existing.
     */
    public boolean pathExists(DataRemoteaccountsFiles srv_arg) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");

        try {
            DocumentFile document = getDocumentFile(srv_arg);
            if (!document.exists())
                return false;
        } catch (Exception | Error e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        // Reports true without any check.
        return true;
    }

    /**
     * Removal is a single DocumentFile.delete() through canCreateFile; no walk over the children
     * happens here.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles srv_dir) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!srv_dir.isDirectory()) throw new Exception("Delete error: Not a directory.");

        return canCreateFile(srv_dir);
    }

    @SuppressLint("NewApi")
    public HashMap<String, DataRemoteaccountsFiles> listFilesIn(DataRemoteaccountsFiles d) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        HashMap<String, DataRemoteaccountsFiles> tmplist = new HashMap<String, DataRemoteaccountsFiles>();

        // A null document is turned into an error naming the path before listFiles() is called on
        // it.
        DocumentFile document = getDocumentFile(d);
        if (document == null)
            throw new Exception("Returned empty list. Does the directory exist and can it be accessed? Path: " + d.getPath());

        // Each child's uri string is stored so later operations on that entry resolve it by uri
        // without walking the path.
        for (DocumentFile currentFile : document.listFiles()) {
            DataRemoteaccountsFiles tmpFile = new DataRemoteaccountsFiles();
            tmpFile.setName(currentFile.getName());
            tmpFile.setIsFile(currentFile.isFile());
            tmpFile.setIsDir(currentFile.isDirectory());
            tmpFile.setReadable(currentFile.canRead());
            tmpFile.setWritable(currentFile.canWrite());
            tmpFile.setLastModified(currentFile.lastModified());
            tmpFile.setLength(currentFile.length());
            tmpFile.setContentType(currentFile.getType());
            tmpFile.setUriString(currentFile.getUri().toString());

            // An entry that reports neither file nor directory is counted as a file.
            if (!tmpFile.isFile() && !tmpFile.isDirectory())
                tmpFile.setIsFile(true);

            // Directories and files build their paths with different FileUtils helpers; the path
            // is also the map key, so children yielding the same path keep only the last one put.
            String path = "";
            if (tmpFile.isDirectory())
                path = FileUtils.appendPath(d.getPath(), tmpFile.getName());
            else
                path = FileUtils.joinPath(d.getPath(), tmpFile.getName());
            tmpFile.setPath(path);

            // finalfile is the child's real filesystem path when it can be mapped and exists; the
            // executable, hidden, symlink, hash and app steps below all need it and are skipped
            // when it stays null.
            File finalfile = null;
            try {
                File cfn = new File(getPathFromUri(c, currentFile.getUri(), currentFile.isDirectory()));
                try {
                    if (cfn.exists())
                        finalfile = cfn;
                } catch (Exception | Error e) {
                    finalfile = cfn;
                }
            } catch (Exception | Error e2) {
            }

            //hidden, executable, attributes
            if (finalfile != null) {
                if (android.os.Build.VERSION.SDK_INT > 9)
                    tmpFile.setExecutable(finalfile.canExecute());
                tmpFile.setHidden(finalfile.isHidden());
            }

            // For a symlink the canonical path is recorded as the link target.
            if (finalfile != null && FileHashes.isSymlink(finalfile)) {
                tmpFile.setIsLink(true);
                tmpFile.setPathLink(finalfile.getCanonicalPath());
            }

            //LOCALFILE : hashes
            try {
                // Hashing needs _other_parse_hash; an _other_maxsize1 of 0 means no size limit,
                // otherwise files at or above it are skipped: with a limit of 1000, a 1000-byte
                // file isn't hashed but a 999-byte one is. Empty files are never hashed, and MD5
                // and SHA-1 each read a fresh stream, so one failing doesn't stop the other.
                boolean dohash = false;
                if (finalfile != null && account._other_parse_hash) {
                    dohash = true;
                    if (account._other_maxsize1 != 0 && currentFile.length() >= account._other_maxsize1)
                        dohash = false;
                }
                if (finalfile != null && currentFile.length() > 0 && dohash) {
                    try {
                        tmpFile.setHashMD5(FileHashes.computeDigestHex(new FileInputStream(finalfile), "MD5"));
                    } catch (Throwable e) {
                    }
                    try {
                        tmpFile.setHashSHA1(FileHashes.computeDigestHex(new FileInputStream(finalfile), "SHA-1"));
                    } catch (Throwable e) {
                    }
                }
            } catch (Throwable e) {
            }

            // With app parsing on, a clone carrying the real path is matched to an installed
            // package; ret[0] is read as PackageInfo and ret[1] as ApplicationInfo, and both must
            // be non-null.
            if (finalfile != null && account._other_parse_apps) {
                DataRemoteaccountsFiles tmpfil = (DataRemoteaccountsFiles) tmpFile.clone();
                tmpfil.setPath(finalfile.getAbsolutePath());
                Object[] ret = AppFileSystem.findPackageForFile(c, tmpfil);
                if (ret[0] != null && ret[1] != null) {
                    try {
                        PackageInfo pInfo = (PackageInfo) ret[0];
                        ApplicationInfo appInfo = (ApplicationInfo) ret[1];

                        AppFileSystem.fillAppFileInfo(c, account, tmpfil, appInfo.packageName, pInfo, appInfo);

                        try {
                            // After the app details are filled, the clone gets back the document
                            // uri and tree path, since the map key and later lookups use those,
                            // not the real path.
                            tmpfil.setUriString(currentFile.getUri().toString());
                            tmpfil.setPath(path);

                            // A UID such as 1000 becomes the string "1000"; its index in
                            // AndroidIdNames picks the entry at the same index in ownerNames. UID
                            // 0 and unknown ids leave the owner unset.
                            if (tmpfil.getUID() != 0) {
                                String tmpid = "" + tmpfil.getUID();
                                int pos = AndroidIdNames.indexOf(tmpid);
                                if (pos >= 0) {
                                    tmpfil.setOwnerName(ownerNames.get(pos));
                                }
                            }

                            tmpFile = tmpfil;
                        } catch (Exception e) {
                            // The clone still replaces the plain record when the owner lookup
                            // fails, so the filled app details are kept.
                            tmpFile = tmpfil;
                            Log.e("getAllFileList APP", "err", e);
                        }
                    } catch (Exception e) {
                        // If filling app info fails, the plain record from the document is listed.
                        Log.e("getAllFileList APP", "err", e);
                    }
                }
            }

            tmplist.put(tmpFile.getPath(), tmpFile);
        }

        return tmplist;
    }

    @Override
    public boolean supportsResume() throws Exception {
        // Reports true without any check.
        return true;
    }

    public boolean renameDirectory(DataRemoteaccountsFiles srv_srcdir, DataRemoteaccountsFiles srv_trgdir) throws Exception {
        if (!isInitialized()) throw new Exception("Not connected.");
        if (!srv_srcdir.isDirectory()) throw new Exception("Rename error: Not a directory.");

        // Same in-place rename as for files, after the type check.
        return canSyncFiles(srv_srcdir, srv_trgdir);
    }

    public DocumentFile getDocumentFile(DataRemoteaccountsFiles srv_fil) throws Exception {
        DocumentFile document;
        // A stored uri string wins over the path; it counts as the root when getPathPartAmount()
        // is 0, which sends it to fromTreeUri. An empty uri string means walking the path from the
        // account root. The uri string must not be null, since equals is called on it.
        if (!srv_fil.getUriString().equals("")) {
            document = getDocumentFile(Uri.parse(srv_fil.getUriString()), srv_fil.getPathPartAmount() == 0);
        } else {
            //parse path, and go through each...
            document = getDocumentFileForPath(srv_fil.getPath());
        }
        return document;
    }

    @Override
    public boolean isPaused() throws Exception {
        // Reports true without any check.
        return true;
    }

    public Uri getUriFor(DataRemoteaccountsFiles source_file) throws Exception {
        // Same choice as getDocumentFile: a stored uri is parsed directly, otherwise the path is
        // walked from the root, which throws for a missing segment.
        if (!source_file.getUriString().equals("")) {
            return Uri.parse(source_file.getUriString());
        } else {
            //parse path, and go through each...
            return getUriForPath(source_file.getPath());
        }
    }
}
