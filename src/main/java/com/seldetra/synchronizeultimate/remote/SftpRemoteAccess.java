/*
 * Implements the remote-client operations over SSH using the JSch library. initialize builds a
 * Session from the account settings (key identities, known hosts, host placeholders, proxy,
 * ciphers, timeouts), connects it, opens an SFTP channel and, when no start folder is set, points
 * currentFile at the server home. The other file operations all work through the shared
 * sftpChannel and currentFile, so initialize must succeed before they run; shutdown releases the
 * channel and session and clears the initialized flag. Failures from SftpException are rethrown as
 * plain Exception, preferring the wrapped cause, and transfers report progress through base-class
 * callbacks at most about every two seconds.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Holds one JSch connection per instance; the connection fields stay null until initialize assigns
 * them, and shutdown sets them back to null.
 */
public class SftpRemoteAccess extends RemoteClient {

    /**
     * Library entry point; identities and the known-hosts file are registered on it before the
     * session is created from it, so their order in initialize matters.
     */
    JSch jsch = null;
    Session session = null;
    /**
     * Channel used by every file operation; most methods dereference it without a null check, so
     * they need a prior successful initialize.
     */
    ChannelSftp sftpChannel = null;
    ChannelExec execChannel = null;

    /**
     * No connection is made here; initialize opens it later from the same account.
     */
    public SftpRemoteAccess(Context context, EventLogger evl, DataRemoteaccounts account) {
        super(context, evl, account);
    }

    /**
     * Builds a four-digit octal string from a Unix mode: the leading digit sums setuid (4), setgid
     * (2) and sticky (1), then owner, group and other each sum read (4), write (2) and execute
     * (1). Example: mode 0100755 (regular file, rwxr-xr-x) gives owner 4+2+1=7, group 4+1=5, other
     * 5 and no special bits, so "0755"; file-type bits above 07777 are ignored.
     */
    public String permissionsToOctal(int perms) {
        int owner = 0;
        if ((perms & 0400) != 0) {
            owner += 4;
        }
        if ((perms & 0200) != 0) {
            owner += 2;
        }
        if ((perms & 0100) != 0) {
            owner += 1;
        }
        int group = 0;
        if ((perms & 0040) != 0) {
            group += 4;
        }
        if ((perms & 0020) != 0) {
            group += 2;
        }
        if ((perms & 0010) != 0) {
            group += 1;
        }
        int other = 0;
        if ((perms & 0004) != 0) {
            other += 4;
        }
        if ((perms & 0002) != 0) {
            other += 2;
        }
        if ((perms & 0001) != 0) {
            other += 1;
        }
        // Special-bit digit; it is placed first, and since each of the four parts is between 0 and
        // 7 the result is always exactly four characters.
        int ret2 = 0;
        ret2 = ret2 + (((perms & 04000) != 0) ? 4 : 0);
        ret2 = ret2 + (((perms & 02000) != 0) ? 2 : 0);
        ret2 = ret2 + (((perms & 01000) != 0) ? 1 : 0);
        // Starting from an empty string makes each int append as its own decimal digit instead of
        // being added arithmetically.
        return "" + ret2 + owner + group + other;
    }

    @Override
    public boolean isAvailable() throws Exception {
        // Closes the SFTP channel, any exec channel and the session instead of probing them, then
        // returns true; unlike shutdown it leaves sftpChannel assigned and the initialized flag
        // untouched.
        sftpChannel.disconnect();

        if (execChannel != null) {
            execChannel.disconnect();
            execChannel = null;
        }

        if (session != null) {
            session.disconnect();
            session = null;
        }
        return true;
    }

    /**
     * Lets the base class update currentFile first, then moves the remote working directory to
     * that path; with no channel open only the base-class state changes.
     */
    @Override
    public boolean changeDirectory(DataRemoteaccountsFiles destination) throws Exception {
        super.changeDirectory(destination);
        try {
            if (sftpChannel != null)
                sftpChannel.cd(currentFile.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause().getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
            } else {
                throw new Exception(e.getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
            }
        }
    }

    @Override
    public boolean deleteFiles(ArrayList<DataRemoteaccountsFiles> filesToRemove, DataJobPart dataJobPart) throws Exception {
        return true;
    }

    /**
     * Downloads source to the local path held in dest, rejecting anything not flagged as a regular
     * file before the channel is touched.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles source, final DataRemoteaccountsFiles dest) throws Exception {
        if (!source.isFile())
            throw new Exception("Download error: Not a file.");
        try {
            // The anonymous monitor keeps its own byte count and report timestamp, so each call
            // starts from zero.
            sftpChannel.get(source.getPath(), dest.getPath(), new SftpProgressMonitor() {
                // Initialised when the monitor is created, so the first progress report comes only
                // after more than two seconds of transfer.
                long lastReport = new Date().getTime();
                long totalSize = 0;
                long transferred = 0;

                @Override
                public void init(int i, String s, String s1, long l) {
                    // init receives the expected total size, which is kept as the denominator for
                    // every progress report.
                    totalSize = l;
                    reportFinishTime();
                }

                @Override
                public boolean count(long l) {
                    // count gets only the bytes moved since the previous call, so they are summed
                    // here.
                    transferred += l;

                    // Reports only when more than 2000 ms have passed since the last report: with
                    // the last report at 0 ms and chunks every 500 ms, the chunk at 2000 ms is
                    // skipped (0 is not greater than 0) and the one at 2500 ms reports.
                    if (new Date().getTime() - 2000 > lastReport) {
                        reportProgress(transferred, totalSize);
                        lastReport = new Date().getTime();
                    }
                    // Returning true tells JSch to keep going; returning false would cancel the
                    // transfer.
                    return true;
                }

                @Override
                public void end() {
                    // Reports elapsed time against the expected size rather than the counted
                    // bytes.
                    reportElapsed(totalSize);
                }
            });

            return true;
        } catch (SftpException e) {
            // Unwraps one level so the caller sees the underlying I/O or protocol cause when there
            // is one.
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canSyncPart(ArrayList<DataRemoteaccountsFiles> toSyncFile, DataJobPart dataJobPart) throws Exception {
        return true;
    }

    @Override
    public boolean initialize() throws Exception {
        try {

            // get jsch
            jsch = new JSch();

            // Key login has three branches: a public key location is set, only a passphrase is
            // set, or neither. From API level 21 each branch first reads key bytes through a
            // persisted content URI and falls back to handing JSch plain file paths if anything in
            // that attempt fails.
            if (account._login_key_enabled) {
                if (account._login_key_publickeyloc != null && !account._login_key_publickeyloc.equals(""))
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            // Passphrase as bytes in the platform default charset, the form
                            // addIdentity takes.
                            byte[] b_keyprivate_ = account._login_key_passphrase.getBytes();

                            FileInputStream fin_keypublic = null;
                            try {
                                // Treats the stored location as a content URI; any failure in this
                                // inner block, including a missing grant, drops to opening the
                                // same string as a filesystem path.
                                Uri url = Uri.parse(account._login_key_publickeyloc);
                                // Takes a persistable read/write grant so the key stays reachable
                                // across restarts; the resolver throws when no such grant was
                                // offered, which sends control to the path fallback.
                                context.getContentResolver().takePersistableUriPermission(url, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                List<android.content.UriPermission> rr = context.getContentResolver().getPersistedUriPermissions();
                                // Confirms the URI is among the persisted grants; if not, the
                                // thrown message asks the user to pick the key again, and the
                                // catch below then tries it as a path.
                                boolean found = false;
                                for (UriPermission rrr : rr) {
                                    if (rrr.getUri().equals(url))
                                        found = true;
                                }
                                if (!found)
                                    throw new Exception("Didn't find key, please reload the key.");
                                // Opens read-only through a descriptor so the bytes can be read
                                // with an ordinary FileInputStream.
                                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(url, "r");
                                fin_keypublic = new FileInputStream(pfd.getFileDescriptor());
                            } catch (Exception ex) {
                                // Fallback: the stored string is opened as a regular file path.
                                fin_keypublic = new FileInputStream(account._login_key_publickeyloc);
                            }
                            byte[] b_keypublic = new byte[fin_keypublic.available()];
                            fin_keypublic.read(b_keypublic);
                            fin_keypublic.close();

                            FileInputStream fin_keyprivate = null;
                            try {
                                Uri url = Uri.parse(account._login_key_privatekeyloc);
                                context.getContentResolver().takePersistableUriPermission(url, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                List<android.content.UriPermission> rr = context.getContentResolver().getPersistedUriPermissions();
                                boolean found = false;
                                for (UriPermission rrr : rr) {
                                    if (rrr.getUri().equals(url))
                                        found = true;
                                }
                                if (!found)
                                    throw new Exception("Didn't find key, please reload the key.");
                                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(url, "r");
                                fin_keyprivate = new FileInputStream(pfd.getFileDescriptor());
                            } catch (Exception ex) {
                                fin_keyprivate = new FileInputStream(account._login_key_privatekeyloc);
                            }
                            byte[] b_keyprivate = new byte[fin_keyprivate.available()];
                            fin_keyprivate.read(b_keyprivate);
                            fin_keyprivate.close();

                            // Registers the in-memory key pair under the account's unique id as
                            // the identity name, with the passphrase bytes to decrypt the private
                            // key.
                            jsch.addIdentity(this.account.general_uniqueid, b_keyprivate, b_keypublic, b_keyprivate_);
                        } catch (Exception ex) {
                            // If any step of the byte-loading attempt fails, JSch receives both
                            // locations as file paths and loads the keys itself.
                            jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_publickeyloc, account._login_key_passphrase.getBytes());
                        }

                    } else {
                        jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_publickeyloc, account._login_key_passphrase.getBytes());
                    }
                else if (account._login_key_passphrase != null && !account._login_key_passphrase.equals(""))
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            byte[] b_keyprivate_ = account._login_key_passphrase.getBytes();
                            FileInputStream fin_keyprivate = null;
                            try {
                                // Same URI-then-path reading as above, but only the private key is
                                // loaded in this branch.
                                Uri url = Uri.parse(account._login_key_privatekeyloc);
                                context.getContentResolver().takePersistableUriPermission(url, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                List<android.content.UriPermission> rr = context.getContentResolver().getPersistedUriPermissions();
                                boolean found = false;
                                for (UriPermission rrr : rr) {
                                    if (rrr.getUri().equals(url))
                                        found = true;
                                }
                                if (!found)
                                    throw new Exception("Didn't find key, please reload the key.");
                                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(url, "r");
                                fin_keyprivate = new FileInputStream(pfd.getFileDescriptor());
                            } catch (Exception ex) {
                                fin_keyprivate = new FileInputStream(account._login_key_privatekeyloc);
                            }
                            byte[] b_keyprivate = new byte[fin_keyprivate.available()];
                            fin_keyprivate.read(b_keyprivate);
                            fin_keyprivate.close();

                            // No public key is configured here, so null is passed in its place.
                            jsch.addIdentity(this.account.general_uniqueid, b_keyprivate, null, b_keyprivate_);
                        } catch (Exception ex) {
                            // Path-based fallback with the private key location and passphrase
                            // only.
                            jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_passphrase.getBytes());
                        }
                    } else {
                        jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_passphrase.getBytes());
                    }
                else
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        FileInputStream fin_keyprivate = null;
                        try {
                            // Neither a public key nor a passphrase is configured, so only the
                            // private key is read.
                            Uri url = Uri.parse(account._login_key_privatekeyloc);
                            context.getContentResolver().takePersistableUriPermission(url, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            List<android.content.UriPermission> rr = context.getContentResolver().getPersistedUriPermissions();
                            boolean found = false;
                            for (UriPermission rrr : rr) {
                                if (rrr.getUri().equals(url))
                                    found = true;
                            }
                            if (!found)
                                throw new Exception("Didn't find key, please reload the key.");
                            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(url, "r");
                            fin_keyprivate = new FileInputStream(pfd.getFileDescriptor());
                        } catch (Exception ex) {
                            fin_keyprivate = new FileInputStream(account._login_key_privatekeyloc);
                        }
                        byte[] b_keyprivate = new byte[fin_keyprivate.available()];
                        fin_keyprivate.read(b_keyprivate);
                        fin_keyprivate.close();
                        // Registered with neither public key nor passphrase.
                        jsch.addIdentity(this.account.general_uniqueid, b_keyprivate, null, null);
                    } catch (Exception ex) {
                        // Path-based fallback with the private key location alone.
                        jsch.addIdentity(account._login_key_privatekeyloc);
                    }

                } else {
                    jsch.addIdentity(account._login_key_privatekeyloc);
                }
            }

            // knownhosts
            if (account._login_knownhosts_enabled)
                jsch.setKnownHosts(account._login_knownhosts_file);

            // Expands placeholders in the configured host with trimmed account values,
            // substituting an empty string for any missing value; for example host "srv-%id%" with
            // id " 7 " becomes "srv-7".
            String host = account._dest_host;
            if (account._login_username != null)
                host = host.replace("%username%", account._login_username.trim());
            else
                host = host.replace("%username%", "");

            if (account._login_password != null)
                host = host.replace("%password%", account._login_password.trim());
            else
                host = host.replace("%password%", "");

            if (account._login_id != null)
                host = host.replace("%id%", account._login_id.trim());
            else
                host = host.replace("%id%", "");

            if (account._dest_domain != null)
                host = host.replace("%domain%", account._dest_domain.trim());
            else
                host = host.replace("%domain%", "");

            // open session
            if (account._login_anonymous)
                session = jsch.getSession("anonymous", host, account._dest_port1);
            else
                session = jsch.getSession(account._login_username, host, account._dest_port1);

            // proxy
            if (account._proxy_type.equals("httptunnel")) {
                // Proxy type is matched exactly; any value other than the three handled leaves the
                // session without a proxy.
                ProxyHTTP proxy = new ProxyHTTP(account._proxy_host, account._proxy_port);
                // Proxy credentials are set only when proxy login is not anonymous; the same rule
                // applies to each proxy type.
                if (!account._proxy_login_anonymous) {
                    proxy.setUserPasswd(account._proxy_username, account._proxy_password);
                }
                session.setProxy(proxy);
            } else if (account._proxy_type.equals("socks4")) {
                ProxySOCKS4 proxy = new ProxySOCKS4(account._proxy_host, account._proxy_port);
                if (!account._proxy_login_anonymous) {
                    proxy.setUserPasswd(account._proxy_username, account._proxy_password);
                }
                session.setProxy(proxy);
            } else if (account._proxy_type.equals("socks5")) {
                ProxySOCKS5 proxy = new ProxySOCKS5(account._proxy_host, account._proxy_port);
                if (!account._proxy_login_anonymous) {
                    proxy.setUserPasswd(account._proxy_username, account._proxy_password);
                }
                session.setProxy(proxy);
            }

            // Host key policy from the account; with "no" the session accepts host keys that are
            // not in the known-hosts file instead of refusing them.
            if (account._login_key_stricthostkeychecking)
                session.setConfig("StrictHostKeyChecking", "yes");
            else
                session.setConfig("StrictHostKeyChecking", "no");

            // The password is attached only when password login is enabled, so key-only accounts
            // send none.
            if (account._login_password_enabled) {
                session.setPassword(account._login_password);
            }

            // compression / security
            if (account._compression_enabled) {
                // Compression algorithms in preference order for each direction; level 9 is the
                // strongest zlib setting.
                session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
                session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
                session.setConfig("compression_level", "9");
            }
            // Ciphers are proposed in the listed order for each direction; CheckCiphers names
            // ciphers JSch tests locally and drops from the proposal when they are unavailable.
            if (account._ssh_cipher_type.equals("default")) {
                session.setConfig("cipher.s2c", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                session.setConfig("cipher.c2s", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                session.setConfig("CheckCiphers", "aes256-cbc,aes192-cbc,aes128-cbc");
            } else if (account._ssh_cipher_type.equals("none")) {
                // The "none" choice puts the null cipher first in the proposal, and a rekey is
                // started after connecting.
                session.setConfig("cipher.s2c", "none,aes128-cbc,3des-cbc,blowfish-cbc");
                session.setConfig("cipher.c2s", "none,aes128-cbc,3des-cbc,blowfish-cbc");
            } else if (account._ssh_cipher_type.equals("aes")) {
                // The "aes" choice proposes AES first and checks only that cipher locally; "auto"
                // sets nothing and keeps the library defaults.
                session.setConfig("cipher.s2c", "aes128-cbc,3des-cbc,blowfish-cbc");
                session.setConfig("cipher.c2s", "aes128-cbc,3des-cbc,blowfish-cbc");
                session.setConfig("CheckCiphers", "aes128-cbc");
            } else if (account._ssh_cipher_type.equals("auto")) {

            }

            // Host entries written to the known-hosts file during this session are stored hashed.
            if (account._login_knownhosts_enabled)
                session.setConfig("HashKnownHosts", "yes");

            // connect
            if (account._ssh_connect_timeout_string.equals(""))
                session.connect();
            else
                try {
                    // The timeout string is parsed as milliseconds for the connect call; a
                    // non-numeric value throws NumberFormatException, which is rethrown unchanged.
                    session.connect(Integer.parseInt(account._ssh_connect_timeout_string));
                } catch (Exception ex) {
                    throw ex;
                }
            // With the "none" cipher set, a fresh key exchange is started right after connecting.
            if (account._ssh_cipher_type.equals("none"))
                session.rekey();

            // more settings
            if (!account._ssh_client_version.equals(""))
                session.setClientVersion(account._ssh_client_version);
            // A value of zero keeps the library default for both the keep-alive count and the
            // keep-alive interval.
            if (account._ssh_server_alivecountmax != 0)
                session.setServerAliveCountMax(account._ssh_server_alivecountmax);
            if (account._ssh_server_aliveinterval != 0)
                session.setServerAliveInterval(account._ssh_server_aliveinterval);
            // Socket timeout in milliseconds; an empty string keeps the current default.
            if (!account._ssh_connection_timeout_string.equals(""))
                session.setTimeout(Integer.parseInt(account._ssh_connection_timeout_string));
            // X11 settings apply only when enabled; port 0 and an empty cookie each keep the
            // library default.
            if (account._ssh_x11_enable) {
                session.setX11Host(account._ssh_x11_host);
                if (account._ssh_x11_port != 0)
                    session.setX11Port(account._ssh_x11_port);
                if (!account._ssh_x11_cookie.equals(""))
                    session.setX11Cookie(account._ssh_x11_cookie);
            }

            // open channel
            Channel channel = session.openChannel("sftp");
            // If the first connect fails, shutdown closes the channel and session and the same
            // channel object is connected once more; an exception from that second attempt leaves
            // initialize.
            try {
                channel.connect();
            } catch (Exception ex) {
                shutdown();
                channel.connect();
            }

            ChannelSftp c = (ChannelSftp) channel;
            // From here every file operation goes through this channel.
            sftpChannel = c;

            // Agent and X forwarding flags come straight from the account and are set after the
            // channel is connected.
            sftpChannel.setAgentForwarding(account._ssh_agentforwarding_enable);
            sftpChannel.setXForwarding(account._ssh_xforwarding_enable);

            // charset
            if (!account._charset_name.equals(""))
                sftpChannel.setFilenameEncoding(account._charset_name);

            // startfolder
            if (!account._dest_startfolder.equals("")) {

            } else {
                // Without a configured start folder, currentFile becomes the server home
                // directory; any failure here is ignored and currentFile keeps its previous value.
                try {
                    String r = sftpChannel.getHome();
                    r = ">" + r + "<";
                    currentFile = new DataRemoteaccountsFiles();
                    currentFile.setIsDir(true);
                    currentFile.setIsFile(false);
                    currentFile.setPath(sftpChannel.getHome());
                    currentFile.updateFromPath();
                } catch (Exception ex) {
                }
            }

            // The flag is set before the check; the returned value reflects whether the SFTP
            // channel reports itself connected.
            initialized = true;
            if (isInitialized()) {
                return true;
            } else {
                return false;
            }

        } catch (SftpException e) {
            // Only SftpException is rewrapped; other failures, such as connection errors from the
            // session, leave initialize as they are.
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        try {
            sftpChannel.mkdir(file.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> sourceFiles, DataJobPart dataJobPart) throws Exception {
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        if (sftpChannel != null) {
            sftpChannel.disconnect();
            sftpChannel.exit();
            sftpChannel = null;
        }

        if (execChannel != null) {
            execChannel.disconnect();
            execChannel = null;
        }

        if (session != null) {
            session.disconnect();
            session = null;
        }

        initialized = false;
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
        if (file.isDirectory())
            return deleteDirectory(file);
        else
            return canCreateFile(file);
    }

    @Override
    public boolean canCreateFolder(ArrayList<DataRemoteaccountsFiles> foldersToCreate, DataJobPart dataJobPart) throws Exception {
        try {
            // Stops at the first failing path, so paths after it are left unchanged.
            for (DataRemoteaccountsFiles ftc : foldersToCreate) {
                if (!dataJobPart._ownership_owner.equals("")) {
                    sftpChannel.chown(Integer.parseInt(dataJobPart._ownership_owner), ftc.getPath());
                }
                if (!dataJobPart._ownership_group.equals("")) {
                    sftpChannel.chgrp(Integer.parseInt(dataJobPart._ownership_group), ftc.getPath());
                }
            }
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isFile())
            throw new Exception("Delete error: Not a file.");

        try {
            sftpChannel.rm(file.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }

    @Override
    public boolean canSkipFiles(ArrayList<DataRemoteaccountsFiles> foldersToSkip, DataJobPart dataJobPart) throws Exception {
        try {

            for (DataRemoteaccountsFiles ftc : foldersToSkip) {
                // The code is parsed again for each path, so an invalid code throws on the first
                // path before any chmod runs, and an empty list parses nothing.
                sftpChannel.chmod(Integer.parseInt(dataJobPart._permissions_code, 8), ftc.getPath());
            }

            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canReplaceFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }

    @Override
    public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> foldersToSkip, DataJobPart dataJobPart) throws Exception {
        try {

            // A failing path does not stop the loop; only the message of the last failure is kept
            // and thrown once all paths have been tried.
            String lastError = "";
            for (DataRemoteaccountsFiles ftc : foldersToSkip) {

                try {
                    // Dividing by 1000 drops the fraction, e.g. 5999 ms becomes 5 s; the int cast
                    // limits the value to seconds that fit in 32 bits.
                    sftpChannel.setMtime(ftc.getPath(), (int) (dataJobPart._touch_time1 / 1000));
                } catch (Exception ex) {
                    lastError = ex.getMessage();
                }

            }

            if (!lastError.equals(""))
                throw new Exception(lastError);

            return true;

        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        try {
            HashMap<String, DataRemoteaccountsFiles> all = new HashMap<String, DataRemoteaccountsFiles>();

            Vector files;
            try {
                // Listing failures carry the same folder-permission hint as changeDirectory.
                files = sftpChannel.ls(currentFile.getPath());
            } catch (SftpException e) {
                if (e.getCause() != null) {
                    throw new Exception(e.getCause().getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
                } else {
                    throw new Exception(e.getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
                }
            }
            for (Object obj : files) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) obj;

                SftpATTRS a = e.getAttrs();

                // Names are trimmed before the comparison, so dot entries padded with spaces are
                // skipped too.
                if (e.getFilename().trim().equals(".") || e.getFilename().trim().equals(".."))
                    continue;
                DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();

                file.setName(e.getFilename());

                // Readable, writable and hidden are fixed values here, not derived from the mode
                // bits.
                file.setReadable(true);
                file.setWritable(true);
                file.setHidden(false);

                // SFTP times are seconds; multiplying as long avoids int overflow, e.g. 3000000 s
                // becomes 3000000000 ms, which is beyond the int range.
                file.setLastModified((long) a.getMTime() * (long) 1000);
                file.setAccessedTime((long) a.getATime() * (long) 1000);
                file.setLength(a.getSize());
                file.setOwnerID("" + a.getUId());
                file.setGroupID("" + a.getGId());
                file.setIsLink(a.isLink());
                file.setIsDir(a.isDir());
                file.setIsFile(a.isReg());
                // The octal form comes from permissionsToOctal, the readable form such as
                // "-rwxr-xr-x" from the library.
                file.setPermissionsOctal(permissionsToOctal(a.getPermissions()));
                file.setPermissionsReadable(a.getPermissionsString());

                // unknown file type; treat it as a normal file
                if (!file.isFile() && !file.isDirectory()) file.setIsFile(true);

                // Directories and other entries build their paths through different FileUtils
                // helpers, and the resulting path is also the map key.
                if (file.isDirectory())
                    file.setPath(FileUtils.appendPath(currentFile.getPath(), file.getName()));
                else
                    file.setPath(FileUtils.joinPath(currentFile.getPath(), file.getName()));

                // A failed readlink leaves the link target unset and the entry is still listed.
                if (file.isLink())
                    try {
                        file.setPathLink(sftpChannel.readlink(file.getPath()));
                    } catch (Exception ex) {
                    }

                // Keyed by path; a later entry with the same path replaces an earlier one.
                all.put(file.getPath(), file);
            }
            return all;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canLink(DataRemoteaccountsFiles toLinkFile, DataRemoteaccountsFiles destinationFile) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles destinationFile) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles newFile, DataRemoteaccountsFiles oldFile) throws Exception {
        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles dataRemoteaccountsFiles1, DataRemoteaccountsFiles dataRemoteaccountsFiles2) throws Exception {
        return true;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        try {
            ArrayList<DataOther> al = new ArrayList<DataOther>();
            al.add(createTitleInfo("Server data"));
            // version() is the SFTP protocol version negotiated with the server.
            al.add(createInfo("SFTP version", sftpChannel.version()));
            al.add(createInfo("Server version", session.getServerVersion() + " / " + sftpChannel.getServerVersion()));
            al.add(createInfo("Home", sftpChannel.getHome()));
            al.add(createInfo("ID", sftpChannel.getId() + ""));
            al.add(createInfo("Client version", session.getClientVersion()));
            al.add(createInfo("Host", session.getHost()));
            al.add(createInfo("Host key alias", session.getHostKeyAlias()));
            return al;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles newOtherfile) throws Exception {
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles files, DataRemoteaccountsFiles destinationFile) throws Exception {
        if (files.isDirectory())
            return renameDirectory(files, destinationFile);
        else
            return canSyncFiles(files, destinationFile);
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles source) throws Exception {
        if (!source.isFile())
            throw new Exception("Upload error: Not a file.");
        try {
            // The destination is always inside currentFile's folder; only the name is taken from
            // source.
            String desto = FileUtils.joinPath(currentFile.getPath(), source.getName());

            // Same two-second throttled progress monitor as the download, but it reports a start
            // time on init and an end callback when done.
            sftpChannel.put(source.getPath(), desto, new SftpProgressMonitor() {
                long lastReport = new Date().getTime();
                long totalSize = 0;
                long transferred = 0;

                @Override
                public void init(int i, String s, String s1, long l) {
                    totalSize = l;
                    reportStartTime();
                }

                @Override
                public boolean count(long l) {
                    transferred += l;

                    if (new Date().getTime() - 2000 > lastReport) {
                        reportProgress(transferred, totalSize);
                        lastReport = new Date().getTime();
                    }
                    return true;
                }

                @Override
                public void end() {
                    reportEnd(totalSize);
                }
            });
            // Each preserve step is independent and swallows its own failure, so a server refusing
            // chown still leaves the upload reported as successful.
            if (account._preserve_modifiedtimestamp)
                if (source.lastModified() > 0)
                    try {
                        // Milliseconds to whole seconds, e.g. 1500 ms becomes 1 s.
                        sftpChannel.setMtime(desto, (int) (source.lastModified() / 1000));
                    } catch (Exception ex) {
                    }
            // Example: "0644" parses as octal to decimal 420, which is rw-r--r--.
            if (account._preserve_permissions)
                if (!source.getPermissionsOctal().trim().equals(""))
                    try {
                        // the permissions string holds octal digits
                        sftpChannel.chmod(Integer.parseInt(source.getPermissionsOctal().trim(), 8), desto);
                    } catch (Exception ex) {
                    }
            // Owner and group must be numeric ids; a non-numeric id fails parseInt, is caught and
            // that step is skipped.
            if (account._preserve_owner)
                if (!source.getOwnerID().trim().equals(""))
                    try {
                        sftpChannel.chown(Integer.parseInt(source.getOwnerID().trim()), desto);
                    } catch (Exception ex) {
                    }
            if (account._preserve_group)
                if (!source.getGroupID().trim().equals(""))
                    try {
                        sftpChannel.chgrp(Integer.parseInt(source.getGroupID().trim()), desto);
                    } catch (Exception ex) {
                    }
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        try {
            sftpChannel.rename(source.getPath(), dest.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean isInitialized() throws Exception {
        return sftpChannel.isConnected();
    }

    /**
     * Removes an empty-or-not directory only if the server's rmdir accepts it, rejecting entries
     * not flagged as directories before the call.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isDirectory())
            throw new Exception("Delete error: Not a directory.");

        try {
            sftpChannel.rmdir(file.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean canCompareFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
        try {
            String oldpath = source.getPath();
            String newpath = destination.getPath();
            if (newpath.endsWith("/"))
                newpath = newpath.substring(0, newpath.length() - "/".length());
            sftpChannel.hardlink(oldpath, newpath);
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    @Override
    public boolean canKeepTimestamps(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
        try {
            String oldpath = source.getPath();
            String newpath = destination.getPath();
            if (newpath.endsWith("/"))
                newpath = newpath.substring(0, newpath.length() - "/".length());
            sftpChannel.symlink(oldpath, newpath);
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * Same rename call as canSyncFiles; canVerify uses it for directories.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        try {
            sftpChannel.rename(source.getPath(), dest.getPath());
            return true;
        } catch (SftpException e) {
            if (e.getCause() != null) {
                throw new Exception(e.getCause());
            } else {
                throw new Exception(e);
            }
        }
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

}
