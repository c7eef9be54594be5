package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * One instance serves one account: the jcifs context and the base URL are per instance and are set
 * by initialize().
 */
public class SmbStorage extends RemoteClient {

    public SmbStorage(Context context, EventLogger el, DataRemoteaccounts item_account) {
        super(context, el, item_account);
    }

    private void deleteRecursive(String dir) throws Exception {

        SmbFile mdir = new SmbFile(dir, authContext());

        String children[] = mdir.list();
        if (children == null)
            return;

        for (int i = 0; i < children.length; i++) {
            SmbFile file = new SmbFile(dir + children[i], authContext());

            if (file.isDirectory()) {
                // A subdirectory is emptied by recursion before its own delete. The trailing slash
                // is added only when it is missing, so the concatenation in the next level stays
                // valid.
                deleteRecursive((dir + children[i]).endsWith("/") ? dir + children[i] : dir + children[i] + "/");
                file.delete();
            } else {
                file.delete();
            }
            file.close();
        }
        mdir.close();
    }

    /**
     * Created by initialize(). authContext() and credentials() both dereference it, so neither
     * works before initialize() has run.
     */
    BaseContext smbContext = null;
    String host = "";

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    @Override
    public boolean isAvailable() throws Exception {
        return true;
    }

    /**
     * Builds the jcifs configuration from the account, normalizes the host and probes it. Returns
     * false and leaves initialized unset when the base URL does not exist.
     */
    @Override
    public boolean initialize() throws Exception {
        Map<Object, Object> jcifsProp = new HashMap<Object, Object>();

        jcifsProp.put("jcifs.smb.client.ipcSigningEnforced", "false");
        jcifsProp.put("jcifs.smb.client.disablePlainTextPasswords", "true");

        // Set protocol version
        if (account._smb_smb2_enable)
            jcifsProp.put("jcifs.smb.client.enableSMB2", "true");
        else
            jcifsProp.put("jcifs.smb.client.enableSMB2", "false");

        // PropertyConfiguration takes java.util.Properties, so the map entries are copied into
        // one.
        Properties prop = new Properties();
        prop.putAll(jcifsProp);

        smbContext = new BaseContext(new PropertyConfiguration(prop));

        host = account._dest_host;
        if (!host.startsWith("smb://")) host = "smb://" + host;
        if (!host.endsWith("/")) host += "/";
        // insert the configured port when the host has none
        if (host.indexOf(":", host.indexOf("://") + 4) == -1) {
            int p1 = host.indexOf("/", host.indexOf("://") + 4);
            String host2 = host.substring(0, p1) + ":" + account._dest_port1;
            host2 += host.substring(p1, host.length());
            host = host2;
        }

        String msg = "smb host:" + host;

        // Probing the base URL with the account credentials makes a wrong host, share or login
        // fail here rather than in later operations.
        SmbFile folder = new SmbFile(host, authContext());
        if (!folder.exists()) return false;
        folder.close();
        initialized = true;


        if (!isInitialized()) return false;
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        // Clearing the flag also ends the listing retry loop and the copy loops of the transfer
        // methods, which test it on every pass.
        initialized = false;
        return true;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // Lists the directory chosen by currentFile under host. Returns its entries keyed by their
        // path relative to host.
        HashMap<String, DataRemoteaccountsFiles> fileList = new HashMap<String, DataRemoteaccountsFiles>();

        // currentFile is not declared in this class; it selects the directory both for this
        // listing and as the target folder of uploads.
        String lastGoodPathU = FileUtils.appendPath(host, currentFile.getPath());

        SmbFile folder = new SmbFile(lastGoodPathU, authContext());

        SmbFile[] files = null;
        Exception exc_send = null;
        int c = 0;
        // Makes up to four listing attempts, sleeping 400 ms after each failure. When the fourth
        // attempt fails, c exceeds 3 and the last exception is wrapped and thrown.
        while (initialized) {
            c++;
            try {
                files = folder.listFiles();
            } catch (Exception e) {
                exc_send = e;
                try {
                    Thread.sleep(400);
                } catch (Exception ee) {
                }
            }

            if (files != null)
                break;
            if (c > 3)
                throw new Exception(exc_send);
        }

        for (SmbFile item : files) {
            DataRemoteaccountsFiles toadd = new DataRemoteaccountsFiles();
            try {
                // skip pipe and printer entries at the root
                if (currentFile.getPathPartAmount() == 0 && item.getType() == 16)
                    continue;
                if (currentFile.getPathPartAmount() == 0 && item.getType() == 32)
                    continue;
            } catch (Exception e) {
            }

            try {
                // jcifs reports directory names with a trailing '/', so a slash is trimmed at each
                // end. An entry whose name cannot be read is skipped entirely.
                String itemname = item.getName();
                if (itemname.endsWith("/"))
                    itemname = itemname.substring(0, itemname.length() - 1);
                if (itemname.startsWith("/"))
                    itemname = itemname.substring(1, itemname.length());
                toadd.setName(itemname);
            } catch (Exception e) {
                continue;
            }

            // Each attribute is read in its own try. A failure leaves only that field unset, and
            // the entry is still listed.
            try {
                toadd.setReadable(item.canRead());
            } catch (Exception e1) {
                String msg = "canRead: " + e1.getMessage();
            }
            try {
                toadd.setWritable(item.canWrite());
            } catch (Exception e1) {
                String msg = "canWrite: " + e1.getMessage();
            }
            try {
                toadd.setHidden(item.isHidden());
            } catch (Exception e1) {
                String msg = "isHidden: " + e1.getMessage();
            }

            try {
                toadd.setIsFile(item.isFile());
            } catch (Exception e1) {
                String msg = "isFile: " + e1.getMessage();
            }
            try {
                toadd.setIsDir(item.isDirectory());
            } catch (Exception e1) {
                String msg = "isDirectory: " + e1.getMessage();
            }

            try {
                toadd.setLastModified(item.getLastModified());
            } catch (Exception e1) {
                String msg = "getLastModified: " + e1.getMessage();
            }
            try {
                toadd.setCreatedTime(item.createTime());
            } catch (Exception e1) {
                String msg = "createTime: " + e1.getMessage();
            }
            try {
                toadd.setAccessedTime(item.lastAccess());
            } catch (Exception e1) {
                String msg = "lastAccess: " + e1.getMessage();
            }

            try {
                toadd.setLength(item.length());
            } catch (Exception e1) {
                String msg = "length: " + e1.getMessage();
            }
            try {
                if (item.getContentEncoding() != null)
                    toadd.setContentEncoding(item.getContentEncoding());
            } catch (Exception e1) {
                String msg = "getContentEncoding: " + e1.getMessage();
            }
            try {
                if (item.getContentType() != null)
                    toadd.setContentType(item.getContentType());
            } catch (Exception e1) {
                String msg = "getContentType: " + e1.getMessage();
            }

            // neither file nor directory: treat it as an unreadable directory
            if (!toadd.isFile() && !toadd.isDirectory()) {
                toadd.setReadable(false);
                toadd.setWritable(false);
                toadd.setIsDir(true);
            }

            String path_tmp = item.getPath();
            if (path_tmp.startsWith(host))
                path_tmp = path_tmp.substring(host.length());
            else if (path_tmp.startsWith("smb://")) {
                int pp = path_tmp.indexOf("/", 6);
                if (pp != -1)
                    path_tmp = path_tmp.substring(pp);
            }
            if (!path_tmp.startsWith("/"))
                path_tmp = "/" + path_tmp;
            toadd.setPath(path_tmp);

            // The map is keyed by path, so an entry with a repeated path replaces the earlier one.
            fileList.put(toadd.getPath(), toadd);
        }
        folder.close();

        return fileList;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles from) throws Exception {
        return true;
    }

    @Override
    public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> files, DataJobPart dataJobPart) throws Exception {
        return true;
    }

    @Override
    public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> files, DataJobPart dataJobPart) throws Exception {
        // Stamps _touch_time1 onto the modified, created and/or accessed time of each file, as the
        // job part flags select. A failing file does not stop the rest. After all files are tried,
        // only the message of the last failure is thrown.
        String lastError = "";
        for (DataRemoteaccountsFiles file : files) {
            // update the times
            try {
                SmbFile lfile = new SmbFile(FileUtils.joinPath(host, file.getPath()), authContext());
                if (dataJobPart._touch_modifiedtime)
                    lfile.setLastModified(dataJobPart._touch_time1);
                if (dataJobPart._touch_createdtime)
                    lfile.setCreateTime(dataJobPart._touch_time1);
                if (dataJobPart._touch_accesstime)
                    lfile.setLastAccess(dataJobPart._touch_time1);
                lfile.close();
            } catch (Exception ex) {
                lastError = ex.getMessage();
            }
        }
        if (!lastError.equals(""))
            throw new Exception(lastError);
        return true;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        // Reports the server, share, URL and free space of the base URL; getDiskFreeSpace() asks
        // the server at call time.
        SmbFile root = new SmbFile(host, authContext());

        ArrayList<DataOther> toReturn = new ArrayList<DataOther>();
        toReturn.add(createTitleInfo("Server data"));
        toReturn.add(createInfo("Server", root.getServer()));
        toReturn.add(createInfo("Share", root.getShare()));
        toReturn.add(createInfo("URL", root.getURL().toExternalForm()));
        toReturn.add(createInfo("Free space", FileUtils.formatSize(root.getDiskFreeSpace())));
        root.close();
        return toReturn;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles what) throws Exception {
        // Accepts only directories and returns whether that directory exists under host.
        if (!what.isDirectory())
            throw new Exception("Check error: Not a directory.");

        String lastGoodPathU = FileUtils.appendPath(host, what.getPath());
        return new SmbFile(lastGoodPathU, authContext()).exists();
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles to) throws Exception {
        // Creates the directory and any missing parents with mkdirs(), then copies times and, when
        // enabled, read/write rights from to onto it. Errors while setting times or rights are
        // swallowed, so the result is true once mkdirs() returns.
        if (!to.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        String lastGoodPathU = FileUtils.appendPath(host, to.getPath());
        SmbFile folder = new SmbFile(lastGoodPathU, authContext());
        folder.mkdirs();
        folder.close();

        //set the date
        try {
            SmbFile mfolder = new SmbFile(lastGoodPathU, authContext());
            // Only positive times are applied, so a zero time leaves the server's value. Each
            // setter has its own try, so one refusal does not skip the others.
            if (to.lastModified() > 0) {
                try {
                    mfolder.setLastModified(to.lastModified());
                } catch (Exception re) {
                }
            }
            if (to.createdTime() > 0) {
                try {
                    mfolder.setCreateTime(to.createdTime());
                } catch (Exception re) {
                }
            }
            if (to.accessedTime() > 0) {
                try {
                    mfolder.setLastAccess(to.accessedTime());
                } catch (Exception re) {
                }
            }

            //set the rights
            if (account._preserve_permissions) {
                // Readable but not writable maps to read-only, and readable and writable maps to
                // read-write. An unreadable source leaves the attribute as the server has it.
                if (to.canRead() && !to.canWrite()) {
                    try {
                        mfolder.setReadOnly();
                    } catch (Exception re) {
                    }
                } else if (to.canRead() && to.canWrite()) {
                    try {
                        mfolder.setReadWrite();
                    } catch (Exception re) {
                    }
                }
            }
            mfolder.close();
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles from) throws Exception {
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles what) throws Exception {
        // Deletes either kind: directories go to deleteDirectory, and everything else goes to
        // canCreateFile, which deletes a file.
        if (what.isDirectory())
            return deleteDirectory(what);
        return canCreateFile(what);
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles to) throws Exception {
        // Deletes one file at host joined with its path. If a directory sits at that path on the
        // server, its contents are removed first so that its own delete() has an empty directory
        // to remove.
        if (!to.isFile())
            throw new Exception("Delete error: Not a file.");

        String lastGoodPathU = FileUtils.joinPath(host, to.getPath());
        SmbFile file = new SmbFile(lastGoodPathU, authContext());
        if (file.exists() && file.isDirectory())
            deleteRecursive(file.getPath());
        file.delete();
        file.close();

        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
        return true;
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles file, DataRemoteaccountsFiles to) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles file, DataRemoteaccountsFiles to) throws Exception {
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles from) throws Exception {
        // Uploads the local file at from.getPath() into the currentFile directory under host,
        // keeping from's name. The source's times and rights are then copied onto the remote file.
        if (!from.isFile())
            throw new Exception("Upload error: Not a file.");

        String lastGoodPathU = FileUtils.joinPath(FileUtils.appendPath(host, currentFile.getPath()), from.getName());


        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = new BufferedOutputStream(new SmbFile(lastGoodPathU, authContext()).getOutputStream());
            in = new BufferedInputStream(new FileInputStream(from.getPath()));
            // The buffer length comes from the account setting, so each read and write moves at
            // most that many bytes.
            byte[] buffer = new byte[account._other_buffer1];
            int bytes_read;

            // With a listener, progress is reported at most once every 2000 ms, measured against
            // from.length() as the expected total.
            if (hasListener()) {
                long timepassed = new Date().getTime();
                long total = 0;
                long lenghtfile = from.length();

                reportStartTime();

                // Testing initialized lets shutdown() stop an upload between buffers. The bytes
                // already written stay on the server.
                while (initialized) {
                    bytes_read = in.read(buffer);
                    if (bytes_read == -1)
                        break;

                    out.write(buffer, 0, bytes_read);
                    total += bytes_read;

                    if (new Date().getTime() - 2000 > timepassed) {
                        reportProgress(total, lenghtfile);
                        timepassed = new Date().getTime();
                    }
                }
                reportEnd(lenghtfile);
            } else {
                reportStartTime();
                while (initialized) {
                    bytes_read = in.read(buffer);
                    if (bytes_read == -1)
                        break;

                    out.write(buffer, 0, bytes_read);
                }
                reportEnd(from.length());
            }

        } catch (IOException e) {
            String msgErr = "Error with file IO (" + e + ")!";
            throw new Exception(msgErr, e);
        } finally {
            try {
                out.flush();
                out.close();
                in.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        //set the date
        try {
            // Times and rights are set only after the stream is closed. Writes that happened after
            // the modified time was set would otherwise replace it.
            SmbFile mfile = new SmbFile(lastGoodPathU, authContext());
            if (from.lastModified() > 0) {
                try {
                    mfile.setLastModified(from.lastModified());
                } catch (Exception re) {
                }
            }
            if (from.createdTime() > 0) {
                try {
                    mfile.setCreateTime(from.createdTime());
                } catch (Exception re) {
                }
            }
            if (from.accessedTime() > 0) {
                try {
                    mfile.setLastAccess(from.accessedTime());
                } catch (Exception re) {
                }
            }

            //set the rights
            if (account._preserve_permissions) {
                if (from.canRead() && !from.canWrite()) {
                    try {
                        mfile.setReadOnly();
                    } catch (Exception re) {
                    }
                } else if (from.canRead() && from.canWrite()) {
                    try {
                        mfile.setReadWrite();
                    } catch (Exception re) {
                    }
                }
            }
            mfile.close();
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles to) throws Exception {
        return true;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles to) throws Exception {
        return true;
    }

    @Override
    public boolean copyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
        // Copies a file between two paths under host with jcifs copyTo(), then closes both
        // handles.
        if (!from.isFile())
            throw new Exception("Copy error: Not a file.");

        String lastGoodPathU = FileUtils.joinPath(host, from.getPath());
        String lastGoodPathU_n = FileUtils.joinPath(host, to.getPath());
        SmbFile fromfile = new SmbFile(lastGoodPathU, authContext());
        SmbFile tofile = new SmbFile(lastGoodPathU_n, authContext());
        fromfile.copyTo(tofile);
        fromfile.close();
        tofile.close();

        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles to) throws Exception {
        // Downloads the remote file at host plus file's path into the local path given by
        // to.getPath().
        if (!file.isFile())
            throw new Exception("Download error: Not a file.");

        String lastGoodPathU = FileUtils.joinPath(host, file.getPath());


        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(to.getPath()));
            in = new BufferedInputStream(new SmbFile(lastGoodPathU, authContext()).getInputStream());
            byte[] buffer = new byte[account._other_buffer1];
            int bytes_read;

            // Progress is measured against to.length() as the expected size. After the loop, a
            // final report sets progress to that full length.
            if (hasListener()) {

                long timepassed = new Date().getTime();
                long total = 0;
                long lenghtfile = to.length();

                reportFinishTime();

                // As in the upload, shutdown() stops the loop between buffers and leaves a partial
                // local file.
                while (initialized) {
                    bytes_read = in.read(buffer);
                    if (bytes_read == -1)
                        break;

                    out.write(buffer, 0, bytes_read);
                    total += bytes_read;

                    if (new Date().getTime() - 2000 > timepassed) {
                        reportProgress(total, lenghtfile);
                        timepassed = new Date().getTime();
                    }
                }
                reportElapsed(lenghtfile);
                reportProgress(lenghtfile, lenghtfile);
            } else {
                reportFinishTime();
                while (initialized) {
                    bytes_read = in.read(buffer);
                    if (bytes_read == -1)
                        break;

                    out.write(buffer, 0, bytes_read);
                }
                reportElapsed(to.length());
            }

        } catch (IOException e) {
            String msgErr = "Error with file IO (" + e + ")!";
            throw new Exception(msgErr, e);
        } finally {
            try {
                out.flush();
                out.close();
                in.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return true;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles to) throws Exception {
        // Empties the directory with deleteRecursive, then deletes the directory itself. When it
        // does not exist, the recursion is skipped and delete() is called directly.
        if (!to.isDirectory())
            throw new Exception("Delete error: Not a directory.");

        String lastGoodPathU = FileUtils.appendPath(host, to.getPath());
        SmbFile file = new SmbFile(lastGoodPathU, authContext());
        if (file.exists() && file.isDirectory())
            deleteRecursive(file.getPath());
        file.delete();
        file.close();

        return true;
    }

    public boolean renameDirectory(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
        // Renames or moves a directory between two paths under host with renameTo().
        if (!from.isDirectory())
            throw new Exception("Rename error: Not a directory.");

        String lastGoodPathU = FileUtils.appendPath(host, from.getPath());
        String lastGoodPathU_n = FileUtils.appendPath(host, to.getPath());
        SmbFile fromfile = new SmbFile(lastGoodPathU, authContext());
        SmbFile tofile = new SmbFile(lastGoodPathU_n, authContext());
        fromfile.renameTo(tofile);
        fromfile.close();
        tofile.close();

        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
        // Renames either kind: directories go to renameDirectory, and everything else goes to
        // canSyncFiles.
        if (from.isDirectory())
            return renameDirectory(from, to);
        return canSyncFiles(from, to);
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
        // Renames a single file from one path under host to another.
        if (!from.isFile())
            throw new Exception("Rename error: Not a file.");

        String lastGoodPathU = FileUtils.joinPath(host, from.getPath());
        String lastGoodPathU_n = FileUtils.joinPath(host, to.getPath());
        SmbFile fromfile = new SmbFile(lastGoodPathU, authContext());
        SmbFile tofile = new SmbFile(lastGoodPathU_n, authContext());
        fromfile.renameTo(tofile);
        fromfile.close();
        tofile.close();

        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles from) throws Exception {
        return true;
    }


    /**
     * Returns a context derived from smbContext that carries credentials(). Every SmbFile here is
     * opened with it, so each call builds a fresh credentials object.
     */
    public CIFSContext authContext() {
        smbContext.withAnonymousCredentials();
        return smbContext.withCredentials(credentials());
    }

    /**
     * Builds NTLM credentials from the account. An anonymous login uses an empty user name and
     * password, and the domain comes from the account or is empty. Any exception is logged and
     * null is returned.
     */
    protected NtlmPasswordAuthentication credentials() {
        try {
            if (account._login_anonymous) {
                if (account._dest_domain.equals(""))
                    return new NtlmPasswordAuthentication(smbContext, "", "", "");
                else
                    return new NtlmPasswordAuthentication(smbContext, account._dest_domain, "", "");
            } else {
                if (account._dest_domain.equals(""))
                    return new NtlmPasswordAuthentication(smbContext, "", account._login_username, account._login_password);
                else
                    return new NtlmPasswordAuthentication(smbContext, account._dest_domain, account._login_username, account._login_password);
            }
        } catch (Exception e) {
            Log.e("smb", "Error logging in", e);
            e.printStackTrace();
            return null;
        }
    }

}
