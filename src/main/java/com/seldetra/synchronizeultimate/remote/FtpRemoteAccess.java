/*
 * Drives one FTP, FTPS or FTPES account through the ftp4j client, for a synchronizer that reaches
 * remote accounts through the RemoteClient contract. initialize builds the client from the account
 * settings (proxy connector, timeouts, security, charset, listing policy, active or passive mode),
 * fills placeholders into the host, connects and logs in. Every other method works through the
 * shared client4, so initialize must run first. Uploads, downloads and metadata commands use names
 * relative to the server's working directory, which changeDirectory, goToParent and getCurrentFile
 * mirror in currentFile. renameFile copies a file directly between two instances by
 * server-to-server transfer, and transfer listeners report bytes through the shared fileSize
 * field.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPReply;
import it.sauronsoftware.ftp4j.connectors.DirectConnector;
import it.sauronsoftware.ftp4j.connectors.FTPProxyConnector;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;
import it.sauronsoftware.ftp4j.connectors.SOCKS4Connector;
import it.sauronsoftware.ftp4j.connectors.SOCKS5Connector;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds one ftp4j connection per account; the account, currentFile and initialized fields used
 * throughout are not declared here and carry the settings, the mirrored working directory and the
 * init flag.
 */
@SuppressLint("SimpleDateFormat")
public class FtpRemoteAccess extends RemoteClient {

    /**
     * The single ftp4j client: null until initialize runs, replaced by each new initialize call,
     * and reached directly by another instance's renameFile when this one is the destination.
     */
    FTPClient client4 = null;

    /**
     * Only hands the context, logger and account to RemoteClient; no connection is opened until
     * initialize.
     */
    public FtpRemoteAccess(Context context, EventLogger event, DataRemoteaccounts account) {
        super(context, event, account);
    }

    /**
     * Builds a fresh client and connects. The result is the client's connected state after login,
     * and a failure in connect or login propagates as an exception rather than a false return. The
     * connector, security mode, charset and SSL factory are all set before connect, the one point
     * where the connection is opened.
     */
    @Override
    public boolean initialize() throws Exception {
        client4 = new FTPClient();

        FTPConnector trans4 = null;
        // Picks the connector from _proxy_type. Each proxy branch uses the anonymous constructor
        // when _proxy_login_anonymous is set and the credentialed one otherwise, then applies the
        // same data-address flag and timeouts. Any value other than the four proxy names falls
        // through to a DirectConnector.
        if (account._proxy_type.equals("httptunnel")) {
            if (account._proxy_login_anonymous)
                trans4 = new HTTPTunnelConnector(account._proxy_host, account._proxy_port);
            else
                trans4 = new HTTPTunnelConnector(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            // A blank timeout string leaves the connector default untouched, and a string that
            // Integer.parseInt rejects, such as "30s", is silently skipped the same way, while
            // "30" sets 30. The same rule holds for the close and connection timeouts in every
            // branch below.
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans4);
        } else if (account._proxy_type.equals("ftpproxy")) {
            if (account._proxy_login_anonymous)
                trans4 = new FTPProxyConnector(account._proxy_host, account._proxy_port);
            else
                trans4 = new FTPProxyConnector(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans4);
        } else if (account._proxy_type.equals("socks4")) {
            // The credentialed SOCKS4 constructor takes only the username; _proxy_password is not
            // passed for this proxy type.
            if (account._proxy_login_anonymous)
                trans4 = new SOCKS4Connector(account._proxy_host, account._proxy_port);
            else
                trans4 = new SOCKS4Connector(account._proxy_host, account._proxy_port, account._proxy_username);

            trans4.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans4);
        } else if (account._proxy_type.equals("socks5")) {
            if (account._proxy_login_anonymous)
                trans4 = new SOCKS5Connector(account._proxy_host, account._proxy_port);
            else
                trans4 = new SOCKS5Connector(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans4);
        } else {
            // No proxy host or login settings are read on this path.
            trans4 = new DirectConnector();

            trans4.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans4);
        }

        // security mode: 1 = implicit FTPS, 2 = explicit FTPES, 0 = plain
        if (account._ftp_type.equals("ftps"))
            client4.setSecurity(1);
        else if (account._ftp_type.equals("ftpes"))
            client4.setSecurity(2);
        else
            client4.setSecurity(0);

        // An empty charset name leaves the client's default encoding in place.
        if (!account._charset_name.equals(""))
            client4.setCharset(account._charset_name);

        // MLSD policy: 1 = always, 2 = never, 0 = automatic
        if (account._ftp_mlsd_use.equals("always"))
            client4.setMLSDPolicy(1);
        else if (account._ftp_mlsd_use.equals("never"))
            client4.setMLSDPolicy(2);
        else
            client4.setMLSDPolicy(0);

        // Passive mode is the default. It is turned off only when the account asks for active
        // transfers, and only then are the active-mode properties below written.
        client4.setPassive(!account._ftp_activepassive_useactive);
        if (account._ftp_activepassive_useactive) {
            // These are JVM-wide system properties, so they stay set after this call returns and
            // are seen by every ftp4j client in the process, including accounts that do not set
            // them.
            if (!account._ftp_active_hostaddress.equals(""))
                System.setProperty("ftp4j.activeDataTransfer.hostAddress", account._ftp_active_hostaddress);

            // Written when either bound is nonzero, as "start-end": a range of 50000 to 50010
            // becomes "50000-50010". A range of 0 and 0 writes nothing and leaves any earlier
            // value in place.
            if (account._ftp_active_portrange_start != 0 || account._ftp_active_portrange_end != 0)
                System.setProperty("ftp4j.activeDataTransfer.portRange", account._ftp_active_portrange_start + "-" + account._ftp_active_portrange_end);

            // The accept timeout string is copied as is, without parsing.
            if (!account._ftp_active_accepttimeout_string.equals(""))
                System.setProperty("ftp4j.activeDataTransfer.acceptTimeout", account._ftp_active_accepttimeout_string + "");
        }

        if (!account._connection_enablesslverification1) {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // Install the all-trusting trust manager
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an ssl socket factory with our all-trusting manager
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
            client4.setSSLSocketFactory(sslSocketFactory);
        }

        // The host may hold %username%, %password%, %id% and %domain% placeholders. Each is
        // replaced below with the trimmed account value, or removed when that value is null.
        String ip = account._dest_host;
        // For the ftp1_egnyte1 account type the domain is cut to the part before ".egnyte.com" and
        // after the first slash, so "team.egnyte.com" and "x/team.egnyte.com" both become "team".
        // This writes back into the account object, so the shortened value persists and is what
        // %domain% receives below.
        if (account.general_remoteaccounttype.equals("ftp1_egnyte1") && account._dest_domain.trim().contains(".egnyte.com")) {
            String domain = account._dest_domain.trim();
            domain = domain.substring(0, domain.indexOf(".egnyte.com"));

            int f1 = domain.indexOf("/");
            if (f1 != -1)
                domain = domain.substring(f1 + 1, domain.length());

            account._dest_domain = domain;
        }

        if (account._login_username != null)
            ip = ip.replace("%username%", account._login_username.trim());
        else
            ip = ip.replace("%username%", "");
        if (account._login_password != null)
            ip = ip.replace("%password%", account._login_password.trim());
        else
            ip = ip.replace("%password%", "");
        if (account._login_id != null)
            ip = ip.replace("%id%", account._login_id.trim());
        else
            ip = ip.replace("%id%", "");
        if (account._dest_domain != null)
            ip = ip.replace("%domain%", account._dest_domain.trim());
        else
            ip = ip.replace("%domain%", "");

        // Connects on _dest_port1 through whichever connector was chosen above; an unreachable
        // host or a refused connection throws out of initialize.
        client4.connect(ip, account._dest_port1);

        // Anonymous accounts log in as "anonymous" with a fixed password. Otherwise the untrimmed
        // username and password are sent, unlike the trimmed copies used for the host
        // placeholders.
        if (account._login_anonymous)
            client4.login("anonymous", "android@anonymous.example");
        else
            client4.login(account._login_username, account._login_password);

        // The automatic NOOP interval is applied after login; a blank or non-numeric string leaves
        // the client's setting unchanged.
        if (!account._ftp_connection_nooptimeout_string.equals("")) {
            try {
                client4.setAutoNoopTimeout((long) Integer.parseInt(account._ftp_connection_nooptimeout_string));
            } catch (Exception e) {
            }
        }

        // Passed straight to the client; getInfoList later reports both whether the server
        // supports compression and whether it ended up enabled.
        client4.setCompressionEnabled(account._compression_enabled);
        // The flag is set unconditionally, but the method's result comes from isInitialized, which
        // asks the client whether it is still connected.
        initialized = true;
        if (!isInitialized())
            return false;
        return true;
    }

    /**
     * Sends QUIT before closing, because of the true argument, and clears the flag; client4 must
     * already have been created by initialize.
     */
    @Override
    public boolean shutdown() throws Exception {
        client4.disconnect(true);
        initialized = false;
        return true;
    }

    /**
     * Aborts any data transfer running on the client, sending ABOR because of the true argument,
     * and always returns true.
     */
    @Override
    public boolean isAvailable() throws Exception {
        client4.abortCurrentDataTransfer(true);
        return true;
    }

    /**
     * The capability checks here and below answer true for every file without contacting the
     * server.
     */
    @Override
    public boolean canGetSize(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    /**
     * Deletes the remote file at its full path. Anything that is not a file is rejected with an
     * exception before a command is sent; canDeleteFile routes non-directories here.
     */
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isFile())
            throw new Exception("Delete error: Not a file.");
        client4.deleteFile(file1.getPath());
        return true;
    }

    /**
     * Directories go to deleteDirectory and everything else to canCreateFile, so both kinds of
     * entry are removed by full path.
     */
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file1) throws Exception {
        if (file1.isDirectory())
            return deleteDirectory(file1);
        else
            return canCreateFile(file1);
    }

    /**
     * Uploads the local file named by file1's path into the server's current directory, then tries
     * to copy its timestamp and permissions onto the uploaded copy. Those follow-up commands name
     * the file by its bare name, so the working directory must still be the upload target.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isFile())
            throw new Exception("Upload error: Not a file.");

        File tmp = new File(file1.getPath());
        // The local length goes into the shared field before the transfer starts, because the
        // listener reads it for progress and completion.
        fileSize = tmp.length();
        client4.upload(new File(file1.getPath()), new FTPDataTransferListener() {
            // Progress is throttled: curr adds up every chunk, but a report goes out only after
            // more than 2000 ms have passed since the last one. With chunks arriving steadily for
            // 5 seconds, two reports are sent, near the 2 s and 4 s marks, each carrying the
            // running total.
            long start = new Date().getTime();
            long curr = 0;

            @Override
            public void completed() {
                reportEnd(fileSize);
            }

            @Override
            public void started() {
                reportStartTime();
            }

            // Aborted and failed transfers report nothing here; the failure reaches the caller as
            // the exception thrown by upload.
            @Override
            public void aborted() {
            }

            @Override
            public void failed() {
            }

            @Override
            public void transferred(int arg0) {
                curr += arg0;

                if (new Date().getTime() - 2000 > start) {
                    reportProgress(curr, fileSize);
                    start = new Date().getTime();
                }
            }
        });
        // The timestamp is sent as fourteen digits, year to second, in UTC. MFMT is preferred and
        // MDTM with a time argument is the fallback; when the server supports neither but the
        // account preserves times, MDTM is sent anyway. A zero or negative lastModified skips all
        // three, and server errors are swallowed so the upload still counts as done.
        try {
            if (client4.isMFMTSupported() && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.sendCustomCommand("MFMT " + df.format(file1.lastModified()) + " " + file1.getName());
            } else if (client4.isMDTMSupported() && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.sendCustomCommand("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
            } else if (account._preserve_modifiedtimestamp && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.sendCustomCommand("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
            }
        } catch (Exception e) {
        }
        // Permissions go out as SITE CHMOD with the octal string, only when the account preserves
        // them and the string is not blank; errors are ignored.
        try {
            if (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals(""))
                client4.sendSiteCommand("CHMOD " + file1.getPermissionsOctal() + " " + file1.getName());
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Renames on the server using both full paths; canVerify sends files here.
     */
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        client4.rename(file1.getPath(), file2.getPath());
        return true;
    }

    /**
     * Sets the modified time of each listed file to sett._touch_time1 when _touch_modifiedtime is
     * on; with it off the loop does nothing. Every file is tried even after an earlier one failed,
     * and only the last error message is rethrown after the loop, so one reported error can stand
     * for several failed files.
     */
    @Override
    public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> file1, DataJobPart sett) throws Exception {
        String err = "";
        for (DataRemoteaccountsFiles mfile1 : file1) {
            try {
                if (sett._touch_modifiedtime) {
                    // The touch commands use the bare file name, so the working directory is
                    // switched to the file's parent whenever it differs from currentFile.
                    // canEditFile always answers true, so the switch always happens; consecutive
                    // files sharing a parent cause only one switch.
                    if (!currentFile.getPath().equals(mfile1.getParent())) {
                        DataRemoteaccountsFiles f1 = new DataRemoteaccountsFiles();
                        f1.setIsDir(true);
                        f1.setIsFile(false);
                        f1.setPath(mfile1.getParent());
                        f1.updateFromPath();
                        if (canEditFile(f1))
                            changeDirectory(f1);
                    }
                    // Same command choice as in canRefreshFile, but driven by the job's touch time
                    // rather than the file's own. The third branch sends MDTM whenever that time
                    // is positive, without checking any account setting.
                    if (client4.isMFMTSupported() && sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.sendCustomCommand("MFMT " + df.format(sett._touch_time1) + " " + mfile1.getName());
                    } else if (client4.isMDTMSupported() && sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.sendCustomCommand("MDTM " + df.format(sett._touch_time1) + " " + mfile1.getName());
                    } else if (sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.sendCustomCommand("MDTM " + df.format(sett._touch_time1) + " " + mfile1.getName());
                    }
                }
            } catch (Exception e) {
                err = e.getMessage();
            }
        }
        if (!err.equals(""))
            throw new Exception(err);

        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        return true;
    }

    /**
     * Creates the remote directory by full path. When any timestamp or permission step would
     * apply, it then changes into the parent and sends those steps by bare name. A non-directory
     * entry is rejected before anything is sent, and failures after the creation are swallowed.
     */
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        client4.createDirectory(file1.getPath());

        try {
            // This condition mirrors the branches below, so the directory change is skipped when
            // nothing would be sent.
            if ( (client4.isMFMTSupported() && file1.lastModified()>0) || (client4.isMDTMSupported() && file1.lastModified()>0) || (account._preserve_modifiedtimestamp && file1.lastModified()>0) || (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals("")) ) {
                if (!currentFile.getPath().equals(file1.getParent())) {
                    DataRemoteaccountsFiles f1 = new DataRemoteaccountsFiles();
                    f1.setIsDir(true);
                    f1.setIsFile(false);
                    f1.setPath(file1.getParent());
                    f1.updateFromPath();
                    if (canEditFile(f1))
                        changeDirectory(f1);
                }
                if (client4.isMFMTSupported() && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.sendCustomCommand("MFMT " + df.format(file1.lastModified()) + " " + file1.getName());
                } else if (client4.isMDTMSupported() && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.sendCustomCommand("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
                } else if (account._preserve_modifiedtimestamp && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.sendCustomCommand("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
                }
                if (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals(""))
                    client4.sendSiteCommand("CHMOD " + file1.getPermissionsOctal() + " " + file1.getName());
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Downloads remote file1 to the local path of file2. The expected size comes from file1's
     * listed length, so progress totals are only as accurate as that listing.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        if (!file1.isFile())
            throw new Exception("Download error: Not a file.");

        fileSize = file1.length();
        client4.download(file1.getPath(), new File(file2.getPath()), new FTPDataTransferListener() {
            long start = new Date().getTime();
            long curr = 0;

            @Override
            public void completed() {
                // Completion calls reportElapsed and start calls reportFinishTime, a different
                // pair of report calls from the upload listener; the 2000 ms progress throttle is
                // the same.
                reportElapsed(fileSize);
            }

            @Override
            public void started() {
                reportFinishTime();
            }

            @Override
            public void aborted() {
            }

            @Override
            public void failed() {
            }

            @Override
            public void transferred(int arg0) {
                curr += arg0;

                if (new Date().getTime() - 2000 > start) {
                    reportProgress(curr, fileSize);
                    start = new Date().getTime();
                }
            }
        });
        return true;
    }

    /**
     * Size of the transfer in progress. It is written just before upload or download starts and
     * read by that transfer's listener.
     */
    long fileSize = 0;

    /**
     * Answers whether a server-to-server copy with client is possible. This account must enable
     * it, and when client is given it must be an FtpRemoteAccess whose account also enables it. A
     * null client passes on this account's setting alone, and the file arguments are not used.
     */
    @Override
    public boolean moveFile(RemoteClient client, DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        if (!account._connection_enableserver2server1)
            return false;
        if (client!=null && !(client instanceof FtpRemoteAccess))
            return false;
        if (client!=null && !((FtpRemoteAccess)client).account._connection_enableserver2server1)
            return false;
        return true;
    }

    /**
     * Copies file1 from this server straight to file2 on the other server without passing the data
     * through the device. The destination opens a passive port, this server is told to connect to
     * it, then the destination stores while this server retrieves. Both names are bare, so each
     * server's working directory must already be the right folder.
     */
    @Override
    public boolean renameFile(RemoteClient client, DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        // This client is the source; the destination client is passed as parameter.
        if (!(client instanceof FtpRemoteAccess))
            throw new Exception("Not correct destination type.");

        FtpRemoteAccess client3 = (FtpRemoteAccess) client;

        // client4
        FTPConnector trans = new DirectConnector();

        // Both clients get fresh direct connectors with zero timeouts before the exchange,
        // replacing any proxy connector set by initialize. The catch block below installs
        // connectors with the account timeouts again.
        trans.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
        try {
            trans.setReadTimeout(0);
        } catch (Exception e) {
        }
        try {
            trans.setCloseTimeout(0);
        } catch (Exception e) {
        }
        try {
            trans.setConnectionTimeout(0);
        } catch (Exception e) {
        }
        client4.setConnector(trans);

        // client3
        trans = new DirectConnector();

        trans.setUseSuggestedAddressForDataConnections(client3.account._connection_enableusesuggestedaddressfordataconnection1);
        try {
            trans.setReadTimeout(0);
        } catch (Exception e) {
        }
        try {
            trans.setCloseTimeout(0);
        } catch (Exception e) {
        }
        try {
            trans.setConnectionTimeout(0);
        } catch (Exception e) {
        }
        client3.client4.setConnector(trans);

        try {
            // The destination is put into passive mode first and must answer 227; its reply
            // carries the address and port in parentheses.
            FTPReply reply99998 = client3.client4.sendCustomCommand("PASV");

            if (reply99998.getCode() != 227)
                throw new Exception("Couldn't set passive mode 1: " + reply99998.getCode() + " -> " + reply99998.getMessages()[0]);

            // The text between the first "(" and the next ")" is passed unchanged to PORT, so a
            // reply ending "(h1,h2,h3,h4,p1,p2)" yields "h1,h2,h3,h4,p1,p2". A reply without ")"
            // makes substring throw, which lands in the catch block.
            String host1 = reply99998.getMessages()[0].substring(reply99998.getMessages()[0].indexOf("(") + 1);
            host1 = host1.substring(0, host1.indexOf(")"));

            // This server must accept the PORT with 200, so that it will open its data connection
            // to the destination's passive port.
            FTPReply reply999991 = client4.sendCustomCommand("PORT " + host1);

            if (reply999991.getCode() != 200)
                throw new Exception("Couldn't set port mode 2: " + reply999991.getCode() + " -> " + reply999991.getMessages()[0]);

            // STOR goes to the destination before RETR goes to the source, so the destination is
            // waiting on its port when the source connects. The reply to STOR is not checked.
            client3.client4.sendCustomCommand("STOR " + file2.getName());

            // The source must answer 150 to start sending. The two 226 replies read afterwards
            // confirm, first from the source and then from the destination, that both sides
            // finished.
            FTPReply reply99999921 = client4.sendCustomCommand("RETR " + file1.getName());

            if (reply99999921.getCode() != 150)
                throw new Exception("Couldn't set retr 1: " + reply99999921.getCode() + " -> " + reply99999921.getMessages()[0]);


            FTPReply reply99999881 = client4.readFTPReply();

            if (reply99999881.getCode() != 226)
                throw new Exception("Couldn't complete transfer 1: " + reply99999881.getCode() + " -> " + reply99999881.getMessages()[0]);

            FTPReply reply0 = null;
            reply0 = client3.client4.readFTPReply();

            if (reply0.getCode() != 226)
                throw new Exception("Couldn't complete transfer 2: " + reply0.getCode() + " -> " + reply0.getMessages()[0]);

        } catch (Exception transferError) {
            // client4
            trans = new DirectConnector();

            // On any failure both clients get new direct connectors with their own account
            // timeouts, using 10 where a setting is blank, before the error is rethrown. A
            // non-numeric setting leaves that timeout at the connector default rather than 10.
            trans.setUseSuggestedAddressForDataConnections(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans.setReadTimeout(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setReadTimeout(10);
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans.setCloseTimeout(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setCloseTimeout(10);
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setConnectionTimeout(10);
                } catch (Exception e) {
                }
            }

            client4.setConnector(trans);

            // client3
            trans = new DirectConnector();

            trans.setUseSuggestedAddressForDataConnections(client3.account._connection_enableusesuggestedaddressfordataconnection1);
            if (!client3.account._connection_readtimeout1_string.equals("")) {
                try {
                    trans.setReadTimeout(Integer.parseInt(client3.account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setReadTimeout(10);
                } catch (Exception e) {
                }
            }
            if (!client3.account._connection_closetimeout1_string.equals("")) {
                try {
                    trans.setCloseTimeout(Integer.parseInt(client3.account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setCloseTimeout(10);
                } catch (Exception e) {
                }
            }
            if (!client3.account._connection_timeout1_string.equals("")) {
                try {
                    trans.setConnectionTimeout(Integer.parseInt(client3.account._connection_timeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.setConnectionTimeout(10);
                } catch (Exception e) {
                }
            }

            client3.client4.setConnector(trans);

            // The original exception becomes the cause, so the new message is the cause's class
            // name followed by its message.
            throw new Exception(transferError);
        }

        // After a successful copy, the timestamp and permissions are applied on the destination
        // with its own account settings and file2's values, by file2's bare name; errors are
        // ignored.
        try {
            if (client3.client4.isMFMTSupported() && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.sendCustomCommand("MFMT " + df.format(file2.lastModified()) + " " + file2.getName());
            } else if (client3.client4.isMDTMSupported() && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.sendCustomCommand("MDTM " + df.format(file2.lastModified()) + " " + file2.getName());
            } else if (client3.account._preserve_modifiedtimestamp && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.sendCustomCommand("MDTM " + df.format(file2.lastModified()) + " " + file2.getName());
            }
        } catch (Exception e) {
        }

        try {
            if (client3.account._preserve_permissions && !file2.getPermissionsOctal().trim().equals(""))
                client3.client4.sendSiteCommand("CHMOD " + file2.getPermissionsOctal() + " " + file2.getName());
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Both branches rename by full path: directories through renameDirectory and files through
     * canSyncFiles.
     */
    @Override
    public boolean canVerify(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        if (file1.isDirectory())
            return renameDirectory(file1, file2);
        else
            return canSyncFiles(file1, file2);
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        return true;
    }

    /**
     * Reports the live connection state rather than the initialized flag; a null client or any
     * exception counts as not connected.
     */
    @Override
    public boolean isInitialized() throws Exception {
        try {
            return client4.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * For a file the target is its parent, for anything else its own path. currentFile is updated
     * before the server is asked to change, so if the server refuses, currentFile already holds
     * the new path while the exception propagates.
     */
    @Override
    public boolean changeDirectory(DataRemoteaccountsFiles file1) throws Exception {
        if (file1.isFile()) {
            currentFile.setIsDir(true);
            currentFile.setIsFile(false);
            currentFile.setPath(file1.getParent());
            currentFile.updateFromPath();
        } else {
            currentFile.setIsDir(true);
            currentFile.setIsFile(false);
            currentFile.setPath(file1.getPath());
            currentFile.updateFromPath();
        }

        client4.changeDirectory(currentFile.getPath());
        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    @Override
    public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> file1, DataJobPart sett) throws Exception {
        return true;
    }

    /**
     * Moves up on the server, then reads the working directory again so currentFile matches it.
     */
    @Override
    public boolean goToParent() throws Exception {
        client4.changeDirectoryUp();
        getCurrentFile();
        return true;
    }

    /**
     * Asks the server for its working directory and appends a trailing slash when missing, so
     * "/pub" becomes "/pub/"; listFiles needs that slash when it joins paths with names.
     * currentFile is rewritten only when the path differs, and on any error the old value is
     * returned after logging.
     */
    @Override
    public DataRemoteaccountsFiles getCurrentFile() throws Exception {
        try {
            String tmp_return = client4.currentDirectory();
            if (!tmp_return.endsWith("/"))
                tmp_return = tmp_return + "/";

            if (!currentFile.getPath().equals(tmp_return)) {
                currentFile.setIsDir(true);
                currentFile.setIsFile(false);
                currentFile.setPath(tmp_return);
                currentFile.updateFromPath();
            }
        } catch (Exception e) {
            Log.e("getCurrentDir", ">2<", e);
        }

        return currentFile;
    }

    /**
     * Lists the server's current directory into a map keyed by full path, reconnecting first if
     * the connection has dropped. Entries named "." and ".." are skipped, and every entry is
     * marked readable, writable and not hidden regardless of the server's permissions.
     */
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        if (!isInitialized())
            initialize();

        HashMap<String, DataRemoteaccountsFiles> returndata = new HashMap<String, DataRemoteaccountsFiles>();
        FTPFile[] list = client4.list();

        // if the date cannot be parsed, try it 10 times and if not a single date could be parsed, stop trying.
        int max_maxfaileddateparse = 10;
        // When a listing line has no date, the server is asked per file. Up to 10 null answers are
        // allowed, but once any answer succeeds the limit no longer applies and every remaining
        // file is queried. With 10 dateless files all answering null, the 11th and later are not
        // queried and keep no modified time; exceptions from the query do not count.
        int max_faileddateparse = 0;
        boolean faileddateparse = false;
        for (FTPFile aList : list) {
            if (aList.getName().trim().equals(".") || aList.getName().trim().equals(".."))
                continue;

            DataRemoteaccountsFiles tmp = new DataRemoteaccountsFiles();
            tmp.setName(aList.getName());
            tmp.setReadable(true);
            tmp.setWritable(true);
            tmp.setHidden(false);
            tmp.setPathLink(aList.getLink());
            tmp.setLength(aList.getSize());

            if (aList.getModifiedDate() != null)
                tmp.setLastModified(aList.getModifiedDate().getTime());
            else if (max_faileddateparse < max_maxfaileddateparse || faileddateparse) {
                if (aList.getName() != null) {
                    try {
                        Date tmp2 = client4.modifiedDate(aList.getName());

                        if (tmp2 == null) {
                            max_faileddateparse = max_faileddateparse + 1;
                        } else {
                            try {
                                tmp.setLastModified(tmp2.getTime());
                            } catch (Exception e2) {
                            }
                            faileddateparse = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // ftp4j types 0, 1 and 2 are file, directory and link; any other type is treated as a
            // file.
            if (aList.getType() == 2) {
                tmp.setIsLink(true);
            } else if (aList.getType() == 0) {
                tmp.setIsFile(true);
            } else if (aList.getType() == 1) {
                tmp.setIsDir(true);
            }
            else
                tmp.setIsFile(true);

            // The full path is the current directory plus the name, so with "/pub/" and "a.txt"
            // the key is "/pub/a.txt". A later entry with the same name replaces the earlier one
            // in the map.
            tmp.setPath(currentFile.getPath() + tmp.getName());

            returndata.put(tmp.getPath(), tmp);
        }
        return returndata;
    }

    /**
     * Removes the directory by full path; a non-directory is rejected before any command is sent.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles file3) throws Exception {
        if (!file3.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        client4.deleteDirectory(file3.getPath());
        return true;
    }

    /**
     * Renames by full path, exactly as canSyncFiles does for files.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles file3, DataRemoteaccountsFiles file4) throws Exception {
        client4.rename(file3.getPath(), file4.getPath());
        return true;
    }

    /**
     * Tests access by changing into the directory and straight back to the previous one, returning
     * false on any failure. If only the step back fails, the server stays in the checked directory
     * while currentFile is left as it was.
     */
    @Override
    public boolean canRead(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isDirectory())
            throw new Exception("Check error: Not a directory.");

        try {
            String cwd = client4.currentDirectory();
            client4.changeDirectory(file1.getPath());
            client4.changeDirectory(cwd);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Builds the server information list from the status reply. When the server returns no status
     * lines, the list is empty and none of the mode or compression rows are added. Otherwise each
     * status line becomes a row with a null key under the "Server status" title.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> returninfo = new ArrayList<DataOther>();

        String response[] = client4.serverStatus();
        if (response==null || response.length==0)
            return returninfo;

        returninfo.add(createTitleInfo("Server data"));
        if (client4.isPassive())
            returninfo.add(createInfo("Connection type", "Passive"));
        else
            returninfo.add(createInfo("Connection type", "Active"));

        if (client4.isResumeSupported())
            returninfo.add(createInfo("Resume supported", "Yes"));
        else
            returninfo.add(createInfo("Resume supported", "No"));

        if (client4.isCompressionSupported())
            returninfo.add(createInfo("Compression supported", "Yes"));
        else
            returninfo.add(createInfo("Compression supported", "No"));

        if (client4.isCompressionEnabled())
            returninfo.add(createInfo("Compression enabled", "Yes"));
        else
            returninfo.add(createInfo("Compression enabled", "No"));

        returninfo.add(createTitleInfo("Server status"));
        for (String currentdata : response)
            returninfo.add(createInfo(null, currentdata));

        return returninfo;
    }


}
