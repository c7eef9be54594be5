/*
 * Talks to a Gopher server over a plain TCP socket to list menus and download items. openSocket
 * opens a fresh connection and fills the shared socket, reader and writer fields. Each operation
 * then sends one selector, reads the reply and calls shutdown, which closes and clears those
 * fields. initialize must run first for custom line characters to apply, because it replaces the
 * separator fields that listFiles and canCopyFile read. The copy helpers move raw bytes in
 * 4096-byte chunks for binary downloads.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

public class GopherBackend extends RemoteClient {

    /**
     * Appended to every selector before println adds its own line separator; initialize may
     * replace it, and the four fields below, with unescaped account values.
     */
    String commandTerminator = "\r";

    String carriageReturn = "\r";
    String carriageReturnLineFeed = "\r\n";
    String lineFeed = "\n";

    /**
     * Separates the fields of a menu line; String.split in listFiles treats it as a regular
     * expression.
     */
    String tabular = "\t";

    /**
     * Set together by openSocket, then closed and cleared together by shutdown.
     */
    java.net.Socket socket = null;
    BufferedReader reader = null;
    PrintWriter writer = null;

    public GopherBackend(Context mContext, EventLogger log, DataRemoteaccounts account) {
        super(mContext, log, account);
    }

    /**
     * Copies the whole stream and returns the byte count as an int, or -1 when it exceeds
     * Integer.MAX_VALUE: 4096 bytes gives 4096, while 3,000,000,000 bytes gives -1 even though
     * every byte is still written.
     */
    public int copyAll(InputStream input, OutputStream output) throws Exception {
        long count = copyBuffered(input, output);
        return (int)(count > 2147483647L ? -1 : count);
    }

    public long copyWithBufferSize(InputStream input, OutputStream output, int bufferSize) throws Exception {
        return copyWithBuffer(input, output, new byte[bufferSize]);
    }

    /**
     * Reads into the buffer until read returns -1, writing exactly the len bytes each read filled;
     * the total is kept as a long so large streams don't wrap. Neither stream is closed here.
     */
    public long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws Exception {
        long count;
        int len;
        for(count = 0L; -1 != (len = input.read(buffer)); count += len) {
            output.write(buffer, 0, len);
        }
        return count;
    }

    /**
     * Opens a fresh connection plus a line reader and an auto-flushing writer over it. The connect
     * timeout is 30000 ms unless the account's timeout string parses as an int; a blank or
     * non-numeric value keeps the default.
     */
    protected void openSocket(String host, int port) throws Exception {
        java.net.InetSocketAddress socketAddress = new java.net.InetSocketAddress(host, port);
        socket = new java.net.Socket();
        socket.setReuseAddress(true);
        int _timeout=30000;
        if (!account._connection_timeout1_string.equals("")) {
            try {_timeout=Integer.parseInt(account._connection_timeout1_string);} catch (Exception e){}
        }
        socket.connect(socketAddress, _timeout);
        // InputStreamReader without a charset decodes server text with the platform default.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new PrintWriter(socket.getOutputStream(), true);
    }

    /**
     * Closes any open connection and reports true; nothing is sent to the server.
     */
    @Override
    public boolean isAvailable() throws Exception {
        return shutdown();
    }

    /**
     * Every copy made through copyAll uses a 4096-byte buffer.
     */
    public long copyBuffered(InputStream input, OutputStream output) throws Exception {
        return copyWithBufferSize(input, output, 4096);
    }

    /**
     * Downloads one item by sending its selector and saving the reply to the destination path.
     * Binary mode copies raw bytes. The textual transfer type reads line by line and writes each
     * line with a single \n, so server line endings become \n. Any failure closes the connection
     * and returns false instead of throwing, unlike listFiles.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destinationfile) throws Exception  {
        if (!file.isFile())
            throw new Exception("Download error: Not a file.");

        boolean binary = true;
        if (account._connection_filetransfer_type.equals("textual"))
            binary = false;

        InputStream input = null;
        OutputStream output = null;
        // This local writer shadows the socket writer field, which is why the request below goes
        // through this.writer.
        FileWriter writer = null;

        try {
            openSocket(account._dest_host, account._dest_port1);
            this.writer.println(file.getPath() + commandTerminator);

            if (binary) {
                input = new BufferedInputStream(socket.getInputStream());
                output = new FileOutputStream(destinationfile.getPath());
                reportFinishTime();
                copyAll(input, output);
                reportElapsed(destinationfile.length());
            } else {
                File fileout = new File(destinationfile.getPath());
                if (fileout.exists())
                    fileout.delete();
                fileout.createNewFile();
                writer = new FileWriter(fileout);
                String readline;

                reportFinishTime();
                // Reading stops only at end of stream, when the server closes the connection; a
                // lone-dot line is written like any other line.
                while ((readline = reader.readLine()) != null) {
                    writer.append(readline + "\n");
                }
                reportElapsed(destinationfile.length());
            }
        } catch (Exception e) {
            shutdown();
            return false;
        } finally {
            // Each close has its own catch, so a stream never opened (still null) or a failing
            // close doesn't stop the others.
            try {input.close();} catch (Exception e) {}
            try {output.close();} catch (Exception e) {}
            try {writer.close();} catch (Exception e) {}
        }

        shutdown();
        return true;
    }

    /**
     * With custom characters enabled, each of the five separators is replaced by its unescaped
     * account value, so a setting written as \r\n becomes a real CR LF pair; a value that fails to
     * unescape keeps its default. A test connection is then opened and closed, and a connect
     * failure propagates.
     */
    @Override
    public boolean initialize() throws Exception {

        if (account._gopher_charcust_enable) {
            try {
                commandTerminator = AppUtils.unescapeJava(account._gopher_charcust_commandendline);
            } catch (Exception e){}
            try {
                carriageReturn = AppUtils.unescapeJava(account._gopher_charcust_carriagereturn);
            } catch (Exception e){}
            try {
                carriageReturnLineFeed = AppUtils.unescapeJava(account._gopher_charcust_carriagereturnlinefeed);
            } catch (Exception e){}
            try {
                lineFeed = AppUtils.unescapeJava(account._gopher_charcust_linefeed);
            } catch (Exception e){}
            try {
                tabular = AppUtils.unescapeJava(account._gopher_charcust_tabular);
            } catch (Exception e){}
        }

        openSocket(account._dest_host, account._dest_port1);
        shutdown();
        // Set after shutdown, which clears the flag, so the client counts as initialized although
        // no socket stays open.
        initialized=true;
        return isInitialized();
    }

    /**
     * Closes reader, writer and socket in that order and nulls each, so a second call with nothing
     * open only clears the flag and returns true.
     */
    @Override
    public boolean shutdown() throws Exception {
        if (reader!=null) {
            reader.close();
            reader=null;
        }

        if (writer!=null) {
            writer.close();
            writer=null;
        }

        if (socket!=null) {
            socket.close();
            socket=null;
        }
        initialized=false;
        return true;
    }

    /**
     * These capability answers are fixed: overwrite, edit and authentication checks all return
     * true.
     */
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destinationfile) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    @Override
    public HashMap<String,DataRemoteaccountsFiles> listFiles() throws Exception {
        // Requests the menu for currentFile and returns a map keyed by path. A failure to connect
        // or read is thrown to the caller.
        HashMap<String,DataRemoteaccountsFiles> list = new HashMap<>();
        try {
            openSocket(account._dest_host, account._dest_port1);
            writer.println(currentFile.getPath() + commandTerminator);
            writer.flush();

            String readline;
            while ((readline = reader.readLine()) != null) {
                // Blank lines are skipped here because the charAt(0) and substring calls below
                // need at least one character.
                if (readline.equals(""))
                    continue;

                // Strips a trailing carriageReturnLineFeed, then one trailing carriageReturn or
                // lineFeed character; readLine has already removed standard \n, \r and \r\n
                // terminators.
                if (readline.endsWith(carriageReturnLineFeed))
                    readline = readline.substring(0, readline.length() - 2);
                if (readline.substring(readline.length() - 1, readline.length()).equals(carriageReturn)
                        || readline.substring(readline.length() - 1, readline.length()).equals(lineFeed))
                    readline = readline.substring(0, readline.length() - 1);

                // A single dot ends the menu
                if (readline.equals("."))
                    break;

                // A menu line is a type character followed by tab-separated display name,
                // selector, host and port: 1Docs\t/docs\thost\t70 gives itemType '1' and rf_values
                // [Docs, /docs, host, 70].
                String[] rf_values = readline.substring(1).split(tabular);
                char itemType = readline.charAt(0);
                // Lines with fewer than four tab-separated fields add no entry.
                if (rf_values.length < 4)
                    continue;

                String inituniqueid="data:"+rf_values[0]+"-"+rf_values[1]+"-"+rf_values[2]+"-"+rf_values[3];

                // Menus carry no size, date or permission data, so every entry gets zero length
                // and date and is marked readable and writable.
                DataRemoteaccountsFiles remotefile = new DataRemoteaccountsFiles();
                remotefile.setName(rf_values[0]);
                remotefile.setReadable(true);
                remotefile.setWritable(true);
                remotefile.setHidden(false);
                remotefile.setLength(0L);
                remotefile.setLastModified(0L);

                // Type 0 is a text file, 1 a directory and 3 an error line that adds no entry;
                // every other type, including unknown ones, becomes a file.
                if (itemType=='0') {
                    remotefile.setContentType("");
                    remotefile.setIsFile(true);
                } else if (itemType=='1') {
                    remotefile.setIsDir(true);
                } else if (itemType=='3') {
                    //Error
                    continue;
                } else if (itemType=='4') {
                    //BinHexed Macintosh file
                    remotefile.setIsFile(true);
                } else if (itemType=='5') {
                    //DOS file
                    remotefile.setIsFile(true);
                } else if (itemType=='6') {
                    //uuencoded file
                    remotefile.setIsFile(true);
                } else if (itemType=='9') {
                    //Binary file
                    remotefile.setIsFile(true);
                } else if (itemType=='g') {
                    //GIF file
                    remotefile.setIsFile(true);
                } else if (itemType=='h') {
                    //HTML file
                    remotefile.setIsFile(true);
                } else if (itemType=='I') {
                    //Any sort of an image file.
                    remotefile.setIsFile(true);
                } else if (itemType=='s') {
                    remotefile.setIsFile(true);
                } else {
                    remotefile.setIsFile(true);
                }

                // The path is the item's selector, which is what the server expects in a request.
                // A repeated selector replaces the earlier entry.
                remotefile.setPath(rf_values[1]);
                list.put(remotefile.getPath(),remotefile);
            }
        } catch (Exception e) {
            // The connection is closed before the failure is rethrown, so the shared fields are
            // cleared on both paths.
            shutdown();
            throw e;
        }
        shutdown();
        return list;
    }

}
