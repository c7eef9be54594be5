package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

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

@SuppressLint("SimpleDateFormat")
public class FtpRemoteAccess extends RemoteClient {

    g.a.a.b client4 = null;

    public FtpRemoteAccess(Context context, EventLogger event, DataRemoteaccounts account) {
        super(context, event, account);
    }

    @Override
    public boolean initialize() throws Exception {
        client4 = new g.a.a.b();

        g.a.a.e_2 trans4 = null;
        if (account._proxy_type.equals("httptunnel")) {
            if (account._proxy_login_anonymous)
                trans4 = new g.a.a.s.e_2(account._proxy_host, account._proxy_port);
            else
                trans4 = new g.a.a.s.e_2(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.a(trans4);
        } else if (account._proxy_type.equals("ftpproxy")) {
            if (account._proxy_login_anonymous)
                trans4 = new g.a.a.s.d_2(account._proxy_host, account._proxy_port);
            else
                trans4 = new g.a.a.s.d_2(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.a(trans4);
        } else if (account._proxy_type.equals("socks4")) {
            if (account._proxy_login_anonymous)
                trans4 = new g.a.a.s.f_2(account._proxy_host, account._proxy_port);
            else
                trans4 = new g.a.a.s.f_2(account._proxy_host, account._proxy_port, account._proxy_username);

            trans4.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.a(trans4);
        } else if (account._proxy_type.equals("socks5")) {
            if (account._proxy_login_anonymous)
                trans4 = new g.a.a.s.g_2(account._proxy_host, account._proxy_port);
            else
                trans4 = new g.a.a.s.g_2(account._proxy_host, account._proxy_port, account._proxy_username, account._proxy_password);

            trans4.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.a(trans4);
        } else {
            trans4 = new g.a.a.s.c_2();

            trans4.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans4.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans4.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans4.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            }

            client4.a(trans4);
        }

        // security mode: 1 = implicit FTPS, 2 = explicit FTPES, 0 = plain
        if (account._ftp_type.equals("ftps"))
            client4.b(1);
        else if (account._ftp_type.equals("ftpes"))
            client4.b(2);
        else
            client4.b(0);

        if (!account._charset_name.equals(""))
            client4.j(account._charset_name);

        // MLSD policy: 1 = always, 2 = never, 0 = automatic
        if (account._ftp_mlsd_use.equals("always"))
            client4.a(1);
        else if (account._ftp_mlsd_use.equals("never"))
            client4.a(2);
        else
            client4.a(0);

        client4.d(!account._ftp_activepassive_useactive);
        if (account._ftp_activepassive_useactive) {
            if (!account._ftp_active_hostaddress.equals(""))
                System.setProperty("ftp4j.activeDataTransfer.hostAddress", account._ftp_active_hostaddress);

            if (account._ftp_active_portrange_start != 0 || account._ftp_active_portrange_end != 0)
                System.setProperty("ftp4j.activeDataTransfer.portRange", account._ftp_active_portrange_start + "-" + account._ftp_active_portrange_end);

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
            client4.a(sslSocketFactory);
        }

        String ip = account._dest_host;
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

        client4.a(ip, account._dest_port1);

        if (account._login_anonymous)
            client4.a("anonymous", "android@anonymous.example");
        else
            client4.a(account._login_username, account._login_password);

        if (!account._ftp_connection_nooptimeout_string.equals("")) {
            try {
                client4.a((long) Integer.parseInt(account._ftp_connection_nooptimeout_string));
            } catch (Exception e) {
            }
        }

        client4.c(account._compression_enabled);
        initialized = true;
        if (!isInitialized())
            return false;
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        client4.b(true);
        initialized = false;
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        client4.a(true);
        return true;
    }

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

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isFile())
            throw new Exception("Delete error: Not a file.");
        client4.d(file1.getPath());
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file1) throws Exception {
        if (file1.isDirectory())
            return deleteDirectory(file1);
        else
            return canCreateFile(file1);
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isFile())
            throw new Exception("Upload error: Not a file.");

        File tmp = new File(file1.getPath());
        fileSize = tmp.length();
        client4.a(new File(file1.getPath()), new g.a.a.h_2() {
            long start = new Date().getTime();
            long curr = 0;

            @Override
            public void a() {
                reportEnd(fileSize);
            }

            @Override
            public void b() {
                reportStartTime();
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
            }

            @Override
            public void a(int arg0) {
                curr += arg0;

                if (new Date().getTime() - 2000 > start) {
                    reportProgress(curr, fileSize);
                    start = new Date().getTime();
                }
            }
        });
        try {
            if (client4.y && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.h("MFMT " + df.format(file1.lastModified()) + " " + file1.getName());
            } else if (client4.z && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.h("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
            } else if (account._preserve_modifiedtimestamp && file1.lastModified()>0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client4.h("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
            }
        } catch (Exception e) {
        }
        try {
            if (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals(""))
                client4.i("CHMOD " + file1.getPermissionsOctal() + " " + file1.getName());
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        client4.b(file1.getPath(), file2.getPath());
        return true;
    }

    @Override
    public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> file1, DataJobPart sett) throws Exception {
        String err = "";
        for (DataRemoteaccountsFiles mfile1 : file1) {
            try {
                if (sett._touch_modifiedtime) {
                    if (!currentFile.getPath().equals(mfile1.getParent())) {
                        DataRemoteaccountsFiles f1 = new DataRemoteaccountsFiles();
                        f1.setIsDir(true);
                        f1.setIsFile(false);
                        f1.setPath(mfile1.getParent());
                        f1.updateFromPath();
                        if (canEditFile(f1))
                            changeDirectory(f1);
                    }
                    if (client4.y && sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.h("MFMT " + df.format(sett._touch_time1) + " " + mfile1.getName());
                    } else if (client4.z && sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.h("MDTM " + df.format(sett._touch_time1) + " " + mfile1.getName());
                    } else if (sett._touch_time1>0) {
                        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        df.setTimeZone(tz);
                        client4.h("MDTM " + df.format(sett._touch_time1) + " " + mfile1.getName());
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

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        client4.b(file1.getPath());

        try {
            if ( (client4.y && file1.lastModified()>0) || (client4.z && file1.lastModified()>0) || (account._preserve_modifiedtimestamp && file1.lastModified()>0) || (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals("")) ) {
                if (!currentFile.getPath().equals(file1.getParent())) {
                    DataRemoteaccountsFiles f1 = new DataRemoteaccountsFiles();
                    f1.setIsDir(true);
                    f1.setIsFile(false);
                    f1.setPath(file1.getParent());
                    f1.updateFromPath();
                    if (canEditFile(f1))
                        changeDirectory(f1);
                }
                if (client4.y && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.h("MFMT " + df.format(file1.lastModified()) + " " + file1.getName());
                } else if (client4.z && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.h("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
                } else if (account._preserve_modifiedtimestamp && file1.lastModified()>0) {
                    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                    client4.h("MDTM " + df.format(file1.lastModified()) + " " + file1.getName());
                }
                if (account._preserve_permissions && !file1.getPermissionsOctal().trim().equals(""))
                    client4.i("CHMOD " + file1.getPermissionsOctal() + " " + file1.getName());
            }
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        if (!file1.isFile())
            throw new Exception("Download error: Not a file.");

        fileSize = file1.length();
        client4.a(file1.getPath(), new File(file2.getPath()), new g.a.a.h_2() {
            long start = new Date().getTime();
            long curr = 0;

            @Override
            public void a() {
                reportElapsed(fileSize);
            }

            @Override
            public void b() {
                reportFinishTime();
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
            }

            @Override
            public void a(int arg0) {
                curr += arg0;

                if (new Date().getTime() - 2000 > start) {
                    reportProgress(curr, fileSize);
                    start = new Date().getTime();
                }
            }
        });
        return true;
    }

    long fileSize = 0;

    @Override
    public boolean canMoveFile(RemoteClient client, DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        if (!account._connection_enableserver2server1)
            return false;
        if (client!=null && !(client instanceof FtpRemoteAccess))
            return false;
        if (client!=null && !((FtpRemoteAccess)client).account._connection_enableserver2server1)
            return false;
        return true;
    }

    @Override
    public boolean canRenameFile(RemoteClient client, DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        // This client is the source; the destination client is passed as parameter.
        if (!(client instanceof FtpRemoteAccess))
            throw new Exception("Not correct destination type.");

        FtpRemoteAccess client3 = (FtpRemoteAccess) client;

        // client4
        g.a.a.e_2 trans = new g.a.a.s.c_2();

        trans.a(account._connection_enableusesuggestedaddressfordataconnection1);
        try {
            trans.c(0);
        } catch (Exception e) {
        }
        try {
            trans.a(0);
        } catch (Exception e) {
        }
        try {
            trans.b(0);
        } catch (Exception e) {
        }
        client4.a(trans);

        // client3
        trans = new g.a.a.s.c_2();

        trans.a(client3.account._connection_enableusesuggestedaddressfordataconnection1);
        try {
            trans.c(0);
        } catch (Exception e) {
        }
        try {
            trans.a(0);
        } catch (Exception e) {
        }
        try {
            trans.b(0);
        } catch (Exception e) {
        }
        client3.client4.a(trans);

        try {
            g.a.a.o reply99998 = client3.client4.h("PASV");

            if (reply99998.a() != 227)
                throw new Exception("Couldn't set passive mode 1: " + reply99998.a() + " -> " + reply99998.b()[0]);

            String host1 = reply99998.b()[0].substring(reply99998.b()[0].indexOf("(") + 1);
            host1 = host1.substring(0, host1.indexOf(")"));

            g.a.a.o reply999991 = client4.h("PORT " + host1);

            if (reply999991.a() != 200)
                throw new Exception("Couldn't set port mode 2: " + reply999991.a() + " -> " + reply999991.b()[0]);

            client3.client4.h("STOR " + file2.getName());

            g.a.a.o reply99999921 = client4.h("RETR " + file1.getName());

            if (reply99999921.a() != 150)
                throw new Exception("Couldn't set retr 1: " + reply99999921.a() + " -> " + reply99999921.b()[0]);


            g.a.a.o reply99999881 = client4.L.b();

            if (reply99999881.a() != 226)
                throw new Exception("Couldn't complete transfer 1: " + reply99999881.a() + " -> " + reply99999881.b()[0]);

            g.a.a.o reply0 = null;
            reply0 = client3.client4.L.b();

            if (reply0.a() != 226)
                throw new Exception("Couldn't complete transfer 2: " + reply0.a() + " -> " + reply0.b()[0]);

        } catch (Exception ee9999) {
            // client4
            trans = new g.a.a.s.c_2();

            trans.a(account._connection_enableusesuggestedaddressfordataconnection1);
            if (!account._connection_readtimeout1_string.equals("")) {
                try {
                    trans.c(Integer.parseInt(account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.c(10);
                } catch (Exception e) {
                }
            }
            if (!account._connection_closetimeout1_string.equals("")) {
                try {
                    trans.a(Integer.parseInt(account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.a(10);
                } catch (Exception e) {
                }
            }
            if (!account._connection_timeout1_string.equals("")) {
                try {
                    trans.b(Integer.parseInt(account._connection_timeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.b(10);
                } catch (Exception e) {
                }
            }

            client4.a(trans);

            // client3
            trans = new g.a.a.s.c_2();

            trans.a(client3.account._connection_enableusesuggestedaddressfordataconnection1);
            if (!client3.account._connection_readtimeout1_string.equals("")) {
                try {
                    trans.c(Integer.parseInt(client3.account._connection_readtimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.c(10);
                } catch (Exception e) {
                }
            }
            if (!client3.account._connection_closetimeout1_string.equals("")) {
                try {
                    trans.a(Integer.parseInt(client3.account._connection_closetimeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.a(10);
                } catch (Exception e) {
                }
            }
            if (!client3.account._connection_timeout1_string.equals("")) {
                try {
                    trans.b(Integer.parseInt(client3.account._connection_timeout1_string));
                } catch (Exception e) {
                }
            } else {
                try {
                    trans.b(10);
                } catch (Exception e) {
                }
            }

            client3.client4.a(trans);

            throw new Exception(ee9999);
        }

        try {
            if (client3.client4.y && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.h("MFMT " + df.format(file2.lastModified()) + " " + file2.getName());
            } else if (client3.client4.z && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.h("MDTM " + df.format(file2.lastModified()) + " " + file2.getName());
            } else if (client3.account._preserve_modifiedtimestamp && file2.lastModified() > 0) {
                java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                TimeZone tz = TimeZone.getTimeZone("UTC");
                df.setTimeZone(tz);
                client3.client4.h("MDTM " + df.format(file2.lastModified()) + " " + file2.getName());
            }
        } catch (Exception e) {
        }

        try {
            if (client3.account._preserve_permissions && !file2.getPermissionsOctal().trim().equals(""))
                client3.client4.i("CHMOD " + file2.getPermissionsOctal() + " " + file2.getName());
        } catch (Exception e) {
        }

        return true;
    }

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

    @Override
    public boolean isInitialized() throws Exception {
        try {
            return client4.g();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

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

        client4.a(currentFile.getPath());
        return true;
    }

    @Override
    public boolean canList() throws Exception {
        return true;
    }

    @Override
    public boolean canOverwrite() throws Exception {
        return true;
    }

    @Override
    public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> file1, DataJobPart sett) throws Exception {
        return true;
    }

    @Override
    public boolean goToParent() throws Exception {
        client4.a();
        getCurrentFile();
        return true;
    }

    @Override
    public DataRemoteaccountsFiles getCurrentFile() throws Exception {
        try {
            String tmp_return = client4.b();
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

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        if (!isInitialized())
            initialize();

        HashMap<String, DataRemoteaccountsFiles> returndata = new HashMap<String, DataRemoteaccountsFiles>();
        g.a.a.k_2[] list = client4.j();

        // if the date cannot be parsed, try it 10 times and if not a single date could be parsed, stop trying.
        int max_maxfaileddateparse = 10;
        int max_faileddateparse = 0;
        boolean faileddateparse = false;
        for (g.a.a.k_2 aList : list) {
            if (aList.c().trim().equals(".") || aList.c().trim().equals(".."))
                continue;

            DataRemoteaccountsFiles tmp = new DataRemoteaccountsFiles();
            tmp.setName(aList.c());
            tmp.setReadable(true);
            tmp.setWritable(true);
            tmp.setHidden(false);
            tmp.setPathLink(aList.a());
            tmp.setLength(aList.d());

            if (aList.b() != null)
                tmp.setLastModified(aList.b().getTime());
            else if (max_faileddateparse < max_maxfaileddateparse || faileddateparse) {
                if (aList.c() != null) {
                    try {
                        Date tmp2 = client4.g(aList.c());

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

            if (aList.e() == 2) {
                tmp.setIsLink(true);
            } else if (aList.e() == 0) {
                tmp.setIsFile(true);
            } else if (aList.e() == 1) {
                tmp.setIsDir(true);
            }
            else
                tmp.setIsFile(true);

            tmp.setPath(currentFile.getPath() + tmp.getName());

            returndata.put(tmp.getPath(), tmp);
        }
        return returndata;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles file3) throws Exception {
        if (!file3.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        client4.c(file3.getPath());
        return true;
    }

    public boolean renameDirectory(DataRemoteaccountsFiles file3, DataRemoteaccountsFiles file4) throws Exception {
        client4.b(file3.getPath(), file4.getPath());
        return true;
    }

    @Override
    public boolean canCheck(DataRemoteaccountsFiles file1) throws Exception {
        if (!file1.isDirectory())
            throw new Exception("Check error: Not a directory.");

        try {
            client4.e(file1.getPath());
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> returninfo = new ArrayList<DataOther>();

        String response[] = client4.l();
        if (response==null || response.length==0)
            return returninfo;

        returninfo.add(createTitleInfo("Server data"));
        if (client4.h())
            returninfo.add(createInfo("Connection type", "Passive"));
        else
            returninfo.add(createInfo("Connection type", "Active"));

        if (client4.i())
            returninfo.add(createInfo("Resume supported", "Yes"));
        else
            returninfo.add(createInfo("Resume supported", "No"));

        if (client4.f())
            returninfo.add(createInfo("Compression supported", "Yes"));
        else
            returninfo.add(createInfo("Compression supported", "No"));

        if (client4.e())
            returninfo.add(createInfo("Compression enabled", "Yes"));
        else
            returninfo.add(createInfo("Compression enabled", "No"));

        returninfo.add(createTitleInfo("Server status"));
        for (String currentdata : response)
            returninfo.add(createInfo(null, currentdata));

        return returninfo;
    }


}
