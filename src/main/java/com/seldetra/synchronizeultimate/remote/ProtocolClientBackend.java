/*
 * Moves single files to and from a TFTP server with Apache Commons Net. initClient creates and
 * opens a new TFTPClient in client6 using the account's charset, timeouts and retry count.
 * canCopyFile downloads and canRefreshFile uploads; each builds a client, transfers, then calls
 * shutdown to close it. The account's transfer type picks the mode: textual selects netascii and
 * any other value selects binary. isInitialized asks client6 whether it is open rather than
 * reading the initialized field.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import org.apache.commons.net.tftp.TFTPClient;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Each transfer builds a new TFTPClient through initClient and closes it when done.
 */
public class ProtocolClientBackend extends RemoteClient {

    /**
     * Replaced by every initClient call and null until the first one, so the methods that use it
     * expect initClient or initialize to have run.
     */
    TFTPClient client6 = null;

    public ProtocolClientBackend(Context mContext, EventLogger log, DataRemoteaccounts account) {
        super(mContext, log, account);
    }

    /**
     * Closes the current client and reports true; nothing is sent to the server.
     */
    @Override
    public boolean isAvailable() throws Exception {
        client6.close();
        return true;
    }

    /**
     * Downloads the remote file.getPath() from the account host and port into the destination
     * path. In Commons Net, mode 0 is netascii, which converts line endings, and 1 is binary
     * (octet). On failure the client and output are closed and the exception is rethrown; on
     * success both are closed afterwards, with close errors ignored.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destinationfile) throws Exception  {
        if (!file.isFile())
            throw new Exception("Download error: Not a file.");

        FileOutputStream output = null;
        try {
            initClient();
            File fileout = new File(destinationfile.getPath());
            output = new FileOutputStream(fileout);
            reportFinishTime();
            if (account._connection_filetransfer_type.equals("textual"))
                client6.receiveFile(file.getPath(), 0, output, account._dest_host, account._dest_port1);
            else
                client6.receiveFile(file.getPath(), 1, output, account._dest_host, account._dest_port1);
            reportElapsed(destinationfile.length());
        } catch (Exception e) {
            try {shutdown();} catch (Exception e1) {}
            try {
                if (output != null) { output.close(); }
            } catch (IOException e1) {}
            throw e;
        }
        try {shutdown();} catch (Exception e) {}
        try {
            if (output != null) { output.close(); }
        } catch (IOException e) {}

        return true;
    }

    /**
     * Opens a client once to check the settings, closes it again and sets the flag; a false result
     * from initClient is passed back unchanged.
     */
    @Override
    public boolean initialize() throws Exception {
        boolean reintstate=initClient();
        if (!reintstate)
            return false;

        try {client6.close();} catch (Exception e) {}
        initialized=true;
        return true;
    }

    /**
     * Closing the client also makes isInitialized report false, matching the cleared flag.
     */
    @Override
    public boolean shutdown() throws Exception {
        client6.close();
        initialized=false;
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destinationfile) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    /**
     * No server details are reported for this protocol, so the list is always empty.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> list = new ArrayList<DataOther>();
        return list;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    /**
     * Uploads the local file at file.getPath() to a remote name built through FileUtils from the
     * account start folder, the current folder path and the file name. Mode selection and cleanup
     * follow canCopyFile, while timing uses reportStartTime and reportEnd.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isFile())
            throw new Exception("Upload error: Not a file.");

        FileInputStream input = null;

        try {
            initClient();
            File filein = new File(file.getPath());
            input = new FileInputStream(filein);
            String path1 = FileUtils.joinPath(FileUtils.appendPath(account._dest_startfolder, currentFile.getPath()), file.getName());

            reportStartTime();
            if (account._connection_filetransfer_type.equals("textual"))
                client6.sendFile(path1, 0, input, account._dest_host, account._dest_port1);
            else
                client6.sendFile(path1, 1, input, account._dest_host, account._dest_port1);
            reportEnd(file.length());
        } catch (Exception e) {
            try {shutdown();} catch (Exception e1) {}
            try {
                if (input != null) { input.close(); }
            } catch (IOException e1) {}
            throw e;
        }
        try {shutdown();} catch (Exception e) {}
        try {
            if (input != null) { input.close(); }
        } catch (IOException e) {}

        return true;
    }

    /**
     * Reflects the client's open state, so it is false after any close even when initialize
     * succeeded.
     */
    @Override
    public boolean isInitialized() throws Exception {
        return client6.isOpen();
    }

    @Override
    public boolean isPaused() throws Exception {
        return false;
    }

    /**
     * Replaces client6 on every call. Empty settings keep TFTPClient's own values and
     * non-numeric ones are ignored. An unknown charset name makes Charset.forName throw, which
     * propagates.
     */
    public boolean initClient() throws Exception {
        client6 = new TFTPClient();

        if (!account._charset_name.equals(""))
            client6.setCharset(Charset.forName(account._charset_name));
        if (!account._connection_timeout1_string.equals("")) {
            try {client6.setDefaultTimeout(Integer.parseInt(account._connection_timeout1_string));} catch (Exception e){}
        }
        if (!account._connection_sockettimeout1_string.equals("")) {
            try {client6.setSoTimeout(Integer.parseInt(account._connection_sockettimeout1_string));} catch (Exception e){}
        }
        if (!account._connection_maxerrorretry1_string.equals("")) {
            try {client6.setMaxTimeouts(Integer.parseInt(account._connection_maxerrorretry1_string));} catch (Exception e){}
        }

        // open binds a local datagram socket; the server address is given per transfer, so the
        // server isn't contacted here.
        client6.open();
        initialized=true;
        return isInitialized();
    }

}
