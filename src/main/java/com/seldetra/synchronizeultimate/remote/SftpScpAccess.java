/*
 * Connects to a remote host over SSH through JSch, listing and changing folders over a lazily
 * opened SFTP channel and moving single files with the SCP byte protocol over short-lived exec
 * channels. initialize loads key identities from the account, opens the session with its proxy,
 * cipher, compression and timeout settings, and sets the initialized flag. It must run before
 * listFiles, changeDirectory, canCopyFile, canRefreshFile or getInfoList, because they all use the
 * shared session field. Downloads and uploads each open a new exec channel, configure it, exchange
 * status bytes through readAck, and clear the field in finally. shutdown disconnects everything
 * and clears initialized, which also stops any transfer loop guarded by that flag.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSH/SCP client for one remote account; the fields below hold connection state shared by all
 * methods.
 */
public class SftpScpAccess extends RemoteClient {
	/**
	 * Holds the identities added in initialize and creates the session from them.
	 */
	JSch jsch = null;
	/**
	 * Created and connected by initialize and closed by shutdown; getInfoList and the transfer
	 * methods use it without a null check.
	 */
	Session session = null;
	/**
	 * Set only while a download or upload is running; both transfer methods reset it to null in
	 * their finally blocks.
	 */
	ChannelExec execChannel = null;
	/**
	 * Opened by the first listFiles call and reused afterwards until isAvailable or shutdown
	 * clears it.
	 */
	ChannelSftp sftpChannel = null;

	public SftpScpAccess(Context context, EventLogger logger, DataRemoteaccounts account) {
		super(context, logger, account);
	}

	/**
	 * Reads one SCP status byte; a 0 or end of stream (-1) is returned as is, and any other byte
	 * is returned too, so the download loop can treat 'C' or 'T' as the start of a header line.
	 */
	public int readAck(InputStream inputStream) throws Exception {
		int b = 0;
		b = inputStream.read();
		// b may be 0 for success,
		//          1 for error,
		//          2 for fatal error,
		//          -1
		if (b == 0) 
			return b;
		if (b == -1) 
			return b;

		// For status 1 or 2 the rest of the line up to the newline is the server's message, and it
		// becomes the exception text.
		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c = 0;
			do {
				c = inputStream.read();
				sb.append((char) c);
			} while (c != '\n');
			if (b == 1) { // error
				throw new Exception(sb.toString());
			}
			if (b == 2) { // fatal error
				throw new Exception(sb.toString());
			}
		}
		return b;
	}
	
	
	@Override
	public boolean isPaused() throws Exception {
		return true;
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception {
		// Only this account type skips authentication; listFiles also refuses to list files for
		// it.
		if (account.general_remoteaccounttype.equals("scp1_adrive1"))
			return false;
		return true;
	}
	
	
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destFile) throws Exception {
		return true;
	}
	
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}
	
	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> data = new ArrayList<DataOther>();
        data.add(createTitleInfo("Server data"));
        // execChannel is non-null only during a transfer, so the ID row appears only when info is
        // requested mid-transfer.
        if (execChannel!=null) data.add(createInfo("ID", ""+execChannel.getId()));
        data.add(createInfo("Client version", session.getClientVersion()));
        data.add(createInfo("Host", session.getHost()));
        data.add(createInfo("Host key alias", session.getHostKeyAlias()));

        return data;
	}
	
	
	@Override
	public boolean changeDirectory(DataRemoteaccountsFiles newPath) throws Exception {
		// The base class handles newPath first; the SFTP channel, if it is already open, then
		// follows to currentFile's path so later relative operations match the listing.
		super.changeDirectory(newPath);
		try {
			if (sftpChannel!=null)
				sftpChannel.cd(currentFile.getPath());
		} catch (SftpException e) {
			// The cause's message is preferred when present, and a permission hint naming the
			// folder is added in both cases.
			if (e.getCause()!=null) throw new Exception(e.getCause().getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
			throw new Exception(e.getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
		} 
		return true;
	}
	
	
	@Override
	public boolean initialize() throws Exception {
	    try {
			jsch = new JSch();
			
			// key
			if (account._login_key_enabled) {
				if (account._login_key_publickeyloc!=null && !account._login_key_publickeyloc.equals("")) {
					// From API 21 on, the locations may be content URIs; any failure in this block
					// falls back to JSch loading the keys from plain file paths.
					if (Build.VERSION.SDK_INT >= 21) {
						try {
							byte[] passphrase = account._login_key_passphrase.getBytes();
							
							// -----
							FileInputStream fin2 = null;
							try {
								// If takePersistableUriPermission or the persisted-permission
								// check fails, the catch below opens the same string as a file
								// path instead.
								Uri tree = Uri.parse(account._login_key_publickeyloc);
								// save permanent access over reboot
								this.context.getContentResolver().takePersistableUriPermission(tree, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
								List<UriPermission> persistableUris = this.context.getContentResolver().getPersistedUriPermissions();
								boolean found = false;
								for (final UriPermission p : persistableUris) 
									if (p.getUri().equals(tree)) 
										found = true;
								// A URI without a persisted grant is treated as unreadable, which
								// sends control to the file-path fallback.
								if (!found)
									throw new Exception("Didn't find key, please reload the key.");
								
								// Parse the uri to create a file object
								ParcelFileDescriptor mInputPFD = this.context.getContentResolver().openFileDescriptor(tree, "r");
								fin2 = new FileInputStream(mInputPFD.getFileDescriptor());
							} catch (Exception e) {
								fin2 = new FileInputStream(account._login_key_publickeyloc);
							}
							// -----
							
							byte[] pub_array = new byte[fin2.available()];
							fin2.read(pub_array);
							fin2.close();
							
							// -----
							FileInputStream fin = null;
							try {
								Uri tree = Uri.parse(account._login_key_privatekeyloc);
								// save permanent access over reboot
								this.context.getContentResolver().takePersistableUriPermission(tree, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
								List<UriPermission> persistableUris = this.context.getContentResolver().getPersistedUriPermissions();
								boolean found = false;
								for (final UriPermission p : persistableUris) 
									if (p.getUri().equals(tree)) 
										found = true;
								if (!found)
									throw new Exception("Didn't find key, please reload the key.");
								
								// Parse the uri to create a file object
								ParcelFileDescriptor mInputPFD = this.context.getContentResolver().openFileDescriptor(tree, "r");
								fin = new FileInputStream(mInputPFD.getFileDescriptor());
							} catch (Exception e) {
								fin = new FileInputStream(account._login_key_privatekeyloc);
							}
							// -----
							
							byte[] prv_array = new byte[fin.available()];
							fin.read(prv_array);
							fin.close();

							// The account's unique id names the identity, and the key bytes are
							// passed directly so JSch never needs to open a file.
							jsch.addIdentity(account.general_uniqueid, prv_array, pub_array, passphrase);
						} catch (Exception e) {
							// fall back to loading the keys from their file paths
							Log.e("ClassConnSCP", "err", e);
							// Used when reading either key through the URI or file stream fails;
							// the path form lets JSch open the files itself.
							jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_publickeyloc, account._login_key_passphrase.getBytes());
						}
					} else {
						jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_publickeyloc, account._login_key_passphrase.getBytes());
					}
				} else {
					// No public key: an empty or null passphrase adds the private key alone,
					// otherwise the passphrase bytes are passed with it.
					if (account._login_key_passphrase==null || account._login_key_passphrase.equals(""))  {
						if (Build.VERSION.SDK_INT >= 21) {
							try {
								// -----
								FileInputStream fin = null;
								try {
									Uri tree = Uri.parse(account._login_key_privatekeyloc);
									this.context.getContentResolver().takePersistableUriPermission(tree, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
									List<UriPermission> persistableUris = this.context.getContentResolver().getPersistedUriPermissions();
									boolean found = false;
									for (final UriPermission p : persistableUris) 
										if (p.getUri().equals(tree)) 
											found = true;
									if (!found)
										throw new Exception("Didn't find key, please reload the key.");
									
									// Parse the uri to create a file object
									ParcelFileDescriptor mInputPFD = this.context.getContentResolver().openFileDescriptor(tree, "r");
									fin = new FileInputStream(mInputPFD.getFileDescriptor());
								} catch (Exception e) {
									fin = new FileInputStream(account._login_key_privatekeyloc);
								}
								// -----
								
							    byte[] prv_array = new byte[fin.available()];
							    fin.read(prv_array);
							    fin.close();
								
								// Null public key and null passphrase: JSch gets only the private
								// key bytes.
								jsch.addIdentity(account.general_uniqueid, prv_array, null, null);
							} catch (Exception e) {
								// fall back to loading the key from its file path
								jsch.addIdentity(account._login_key_privatekeyloc);
							}
						} else {
							jsch.addIdentity(account._login_key_privatekeyloc);
						}
					} else {
						if (Build.VERSION.SDK_INT >= 21) {
							try {
								byte[] passphrase = account._login_key_passphrase.getBytes();
								
								// -----
								FileInputStream fin = null;
								try {
									Uri tree = Uri.parse(account._login_key_privatekeyloc);
									this.context.getContentResolver().takePersistableUriPermission(tree, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
									List<UriPermission> persistableUris = this.context.getContentResolver().getPersistedUriPermissions();
									boolean found = false;
									for (final UriPermission p : persistableUris) 
										if (p.getUri().equals(tree)) 
											found = true;
									if (!found)
										throw new Exception("Didn't find key, please reload the key.");
									
									// Parse the uri to create a file object
									ParcelFileDescriptor mInputPFD = this.context.getContentResolver().openFileDescriptor(tree, "r");
									fin = new FileInputStream(mInputPFD.getFileDescriptor());
								} catch (Exception e) {
									fin = new FileInputStream(account._login_key_privatekeyloc);
								}
								// -----
								
							    byte[] prv_array = new byte[fin.available()];
							    fin.read(prv_array);
							    fin.close();
								
								// Same URI-then-path reading as above, but the passphrase is
								// passed to decrypt the private key.
								jsch.addIdentity(account.general_uniqueid, prv_array, null, passphrase);
							} catch (Exception e) {
								// fall back to loading the key from its file path
								jsch.addIdentity(account._login_key_privatekeyloc,account._login_key_passphrase.getBytes());
							}
						} else {
							jsch.addIdentity(account._login_key_privatekeyloc,account._login_key_passphrase.getBytes());
						}
					}
				}
			}
			
			// Anonymous login uses the fixed user name "anonymous" instead of the account's
			// username.
			if (account._login_anonymous)
				session = jsch.getSession("anonymous", account._dest_host, account._dest_port1);
			else
				session = jsch.getSession(account._login_username, account._dest_host, account._dest_port1);

			// Exactly one proxy type is applied; any other _proxy_type value leaves the session
			// connecting directly.
			if (account._proxy_type.equals("httptunnel")) {
				ProxyHTTP proxy3=new ProxyHTTP(account._proxy_host, account._proxy_port);
				// Proxy credentials are set only when proxy login is not anonymous.
				if (!account._proxy_login_anonymous)
					proxy3.setUserPasswd(account._proxy_username, account._proxy_password);
				session.setProxy(proxy3);
			} else if (account._proxy_type.equals("socks4")) {
				ProxySOCKS4 proxy3=new ProxySOCKS4(account._proxy_host, account._proxy_port);
				if (!account._proxy_login_anonymous)
					proxy3.setUserPasswd(account._proxy_username, account._proxy_password);
				session.setProxy(proxy3);
			} else if (account._proxy_type.equals("socks5")) {
				ProxySOCKS5 proxy3=new ProxySOCKS5(account._proxy_host, account._proxy_port);
				if (!account._proxy_login_anonymous)
					proxy3.setUserPasswd(account._proxy_username, account._proxy_password);
				session.setProxy(proxy3);
			}
			
			// With this option off, JSch's StrictHostKeyChecking is set to "no"; otherwise the
			// library default stays in effect.
			if (!account._login_key_stricthostkeychecking)
				session.setConfig("StrictHostKeyChecking", "no");
		    
			if (account._login_password_enabled)
			    session.setPassword(account._login_password);

			// The lists offer zlib first and still allow "none", so servers without compression
			// can still negotiate.
			if (account._compression_enabled) {
				session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
				session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
				session.setConfig("compression_level", "9");
			}
			
			// Each cipher type sets both directions to the same list; values other than these
			// three keep JSch's default ciphers.
			if (account._ssh_cipher_type.equals("auto")) {
				session.setConfig("cipher.s2c", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
				session.setConfig("cipher.c2s", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
		    	session.setConfig("CheckCiphers", "aes256-cbc,aes192-cbc,aes128-cbc");
			} else if (account._ssh_cipher_type.equals("none")) {
				session.setConfig("cipher.s2c", "none,aes128-cbc,3des-cbc,blowfish-cbc");
				session.setConfig("cipher.c2s", "none,aes128-cbc,3des-cbc,blowfish-cbc");
			} else if (account._ssh_cipher_type.equals("aes")) {
				session.setConfig("cipher.s2c", "aes128-cbc,3des-cbc,blowfish-cbc");
				session.setConfig("cipher.c2s", "aes128-cbc,3des-cbc,blowfish-cbc");
				session.setConfig("CheckCiphers", "aes128-cbc");
			}

			// An empty timeout string connects with no timeout; otherwise the string is parsed as
			// milliseconds, and a non-numeric value throws NumberFormatException.
			if (account._ssh_connect_timeout_string.equals(""))
				session.connect();
			else {
				try {
					session.connect(Integer.parseInt(account._ssh_connect_timeout_string));
				} catch (Exception e) {
					throw e;
				}
			}
			// Only the "none" cipher setting requests a rekey, right after the connection is up.
			if (account._ssh_cipher_type.equals("none"))
				session.rekey();
			
			// These settings are applied after connect; an empty string or 0 keeps the library's
			// default for each.
			if (!account._ssh_client_version.equals(""))
				session.setClientVersion(account._ssh_client_version);
			if (account._ssh_server_alivecountmax!=0)
				session.setServerAliveCountMax(account._ssh_server_alivecountmax);
			if (account._ssh_server_aliveinterval!=0)
				session.setServerAliveInterval(account._ssh_server_aliveinterval);
			if (!account._ssh_connection_timeout_string.equals(""))
				session.setTimeout(Integer.parseInt(account._ssh_connection_timeout_string));
			if (account._ssh_x11_enable) {
				session.setX11Host(account._ssh_x11_host);
				if (account._ssh_x11_port!=0)
					session.setX11Port(account._ssh_x11_port);
				if (!account._ssh_x11_cookie.equals(""))
					session.setX11Cookie(account._ssh_x11_cookie);
			}
			
			// change to home (sftp):
			if (account._dest_startfolder.equals("")) {
				if (sftpChannel!=null) {
					try {
						String test=">"+sftpChannel.getHome()+"<";
						currentFile = new DataRemoteaccountsFiles();
						currentFile.setIsDir(true);
						currentFile.setIsFile(false);
						currentFile.setPath(sftpChannel.getHome());
						currentFile.updateFromPath();
					} catch (Exception e) {
					}
				}
			}
			
			// isInitialized returns this flag, and the transfer loops keep running only while it
			// stays true.
			initialized = true;
			
			if (!isInitialized())
				return false;
			return true;
		} catch (SftpException e) {
			if (e.getCause()!=null) throw new Exception(e.getCause());
			throw new Exception(e);
		}
	}

	@Override
	public boolean isAvailable() throws Exception {
		if (execChannel!=null)
			execChannel.disconnect();
		if (sftpChannel!=null) {
			sftpChannel.disconnect();
			sftpChannel=null;
		}
		return true;
	}

	@Override
	public boolean shutdown() throws Exception {
		if (execChannel!=null)
			execChannel.disconnect();
		if (sftpChannel!=null) {
			sftpChannel.disconnect();
			sftpChannel=null;
		}
		if (session!=null)
			session.disconnect();
		initialized = false;
		return true;
	}
	
	/**
	 * Backslash-escapes each path segment for the remote shell; the slashes between segments stay
	 * as they are.
	 */
	public String escapePath(String path) throws Exception {
			// Any character outside word characters and . , : @ % = + ; ` - is captured, e.g. "my
			// dir(1)" becomes "my\ dir\(1\)".
			Pattern p = Pattern.compile("([^\\w.,:@%=+;`-])");
			String newPath = "";
	        // A leading slash gives an empty first segment, so "/home/x" rebuilds as "/home/x/"
	        // and then "/home/x"; String.split drops trailing empty segments, so "a/" ends as "a".
	        String[] split = path.split(Pattern.quote("/"));
	        
	        for (int i = 0; i < split.length; i++) {
	        	Matcher m = p.matcher(split[i]);
	        	newPath += m.replaceAll("\\\\$1") + "/";
	        }
	        
        	if (newPath.endsWith("/"))
        		newPath = newPath.substring(0, newPath.length() - 1);
	        
	        // The pattern let ; and ` through, so they are escaped here afterwards, e.g. "a;b"
	        // becomes "a\;b".
	        newPath = newPath.replaceAll(";", "\\\\;");
	        newPath = newPath.replaceAll("`", "\\\\`");
	        
	        return newPath;
	}
	
	
	/**
	 * Builds the options text placed between "scp" and -f or -t; each part begins with a space,
	 * e.g. " -p" followed by the custom text when both are enabled.
	 */
	public String getScpOptions() {
		String options = "";
		
		if (account._other_file_preservermetadata)
			options += " -p";
		
		if (account._scp_customcommands_enable)
			if (!account._scp_customcommands_data.equals(""))
				options += " " + account._scp_customcommands_data;
		
		return options;
	}
	
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		// Listing is refused for this account type, which also needs no authentication.
		if (account.general_remoteaccounttype.equals("scp1_adrive1"))
			throw new Exception("File listing not available.");
	    try {
	    	// The SFTP channel is opened and configured once; forwarding flags and filename
	    	// encoding are set only at creation.
	    	if (sftpChannel==null) {
	    		Channel channel = session.openChannel("sftp");
		        channel.connect();
		        sftpChannel = (ChannelSftp)channel;
		        
				sftpChannel.setAgentForwarding(account._ssh_agentforwarding_enable);
				sftpChannel.setXForwarding(account._ssh_xforwarding_enable);

				if (!account._charset_name.equals(""))
					sftpChannel.setFilenameEncoding(account._charset_name);
	    	}
	    	
	    	HashMap<String, DataRemoteaccountsFiles> allFiles = new HashMap<String, DataRemoteaccountsFiles>();
	        Vector<ChannelSftp.LsEntry> vv = null;
	        try {
	        	vv = sftpChannel.ls(currentFile.getPath());
	        } catch (SftpException e) {
				if (e.getCause()!=null) throw new Exception(e.getCause().getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
				throw new Exception(e.getMessage() + "\nDo you have permission to access the folder '" + currentFile.getPath() + "'?");
	        } 
	        for (Iterator<ChannelSftp.LsEntry> it = vv.iterator(); it.hasNext(); ) {
	            ChannelSftp.LsEntry lsEntry = it.next();
	            SftpATTRS attrs = lsEntry.getAttrs();
	            // The "." and ".." entries are dropped so the map holds only real children of
	            // currentFile.
	            if(lsEntry.getFilename().trim().equals(".") || lsEntry.getFilename().trim().equals("..")) continue;
	            
	            DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
				file.setName(lsEntry.getFilename());
	            file.setReadable(true);
	            file.setWritable(true);
	            file.setHidden(false);
	        	// SFTP times are in seconds and are stored in milliseconds, e.g. 1000 becomes
	        	// 1000000; the long cast keeps the product from overflowing int.
	        	file.setLastModified(((long)attrs.getMTime())*1000);
	        	file.setAccessedTime(((long)attrs.getATime())*1000);
	            file.setLength(attrs.getSize());
	            file.setOwnerID(attrs.getUId() + "");
	            file.setGroupID(attrs.getGId() + "");
	            
	            file.setIsLink(attrs.isLink());
				file.setIsDir(attrs.isDir());
				file.setIsFile(attrs.isReg());
				
	            file.setPermissionsOctal(attrs.getPermissions() + "");
	            file.setPermissionsReadable(attrs.getPermissionsString());
	            // Entries that are neither directories nor regular files, such as links, are
	            // marked as files.
	            if (!file.isFile() && !file.isDirectory())
	            	file.setIsFile(true);
	            
	            // Directories get their path from appendPath and everything else from joinPath;
	            // the map key is this path.
	            if (file.isDirectory())
		        	file.setPath(FileUtils.appendPath(currentFile.getPath(), file.getName()));
		        else
	            	file.setPath(FileUtils.joinPath(currentFile.getPath(),file.getName()));
				
	            // The link target is read through the SFTP channel; if readlink fails the entry is
	            // kept without a link path.
	            if (file.isLink())
					try {
						file.setPathLink(sftpChannel.readlink(file.getPath()));
					} catch (Exception e) {
					}
	            
				allFiles.put(file.getPath(), file);
	        }
	        
	        return allFiles;
		} catch (SftpException e) {
			if (e.getCause()!=null) throw new Exception(e.getCause());
			throw new Exception(e);
		}
	}
	
	
	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}
	
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles fileFrom, DataRemoteaccountsFiles fileTo) throws Exception {
		// Downloads one remote file with "scp -f"; directories are rejected before any channel is
		// opened.
		if (!fileFrom.isFile())
			throw new Exception("Download error: Not a file.");
		
    	String scpOptions = "scp" + getScpOptions() + " -f " + fileFrom.getPathEscapedForShell();
		
		// A new exec channel is opened per transfer, and configureChannel must run before connect
		// for the forwarding flags to apply.
		execChannel = (ChannelExec) session.openChannel("exec");
		configureChannel();
		
		// send "scp -f rfile" command here
        Exception ree = null;
        InputStream in = null;
        OutputStream out = null;
        FileOutputStream fos = null;
        
	    try{
	    	String testtest=">"+scpOptions+"<";
	        execChannel.setCommand(scpOptions);

	        // get I/O streams for remote scp
	        out=execChannel.getOutputStream();
	        in=execChannel.getInputStream();

	        execChannel.connect();

	        byte[] buf=new byte[1024];

	        // send '\0'
	        buf[0]=0; out.write(buf, 0, 1); out.flush();

	        reportFinishTime();

	        while(true && initialized){
	          int c=readAck(in);
	          // with -p the server sends the "T" times line first: skip it and ack
	          if(c=='T'){
	            while((c=in.read())!='\n' && c!=-1);
	            buf[0]=0; out.write(buf, 0, 1); out.flush();
	            continue;
	          }
	          // Any other byte, such as 0 or -1 once the server is done, ends the loop.
	          if(c!='C'){
	            break;
	          }

	          // read '0644 '
	          in.read(buf, 0, 5);

	          long filesize=0L;
	          // The size is parsed as decimal digits up to the space, e.g. "2500 " builds 2, 25,
	          // 250, 2500.
	          while(true && initialized){
	            if(in.read(buf, 0, 1)<0){
	              // error
	              break; 
	            }
	            if(buf[0]==' ')break;
	            filesize=filesize*10L+(long)(buf[0]-'0');
	          }

	          String file=null;
	          // The name is read a byte at a time up to the newline; a name that fills the
	          // 1024-byte buffer, or an early end of stream, throws.
	          for(int i=0; ;i++){
	            if(i>=buf.length || in.read(buf, i, 1)<0){
	              throw new Exception("Invalid file header received from server.");
	            }
	            if(buf[i]==(byte)0x0a){
	              file=new String(buf, 0, i);
	              break;
	            }
	          }

	          // send '\0'
	          buf[0]=0; out.write(buf, 0, 1); out.flush();

	          // read a content of lfile
	          fos=new FileOutputStream(fileTo.getPath());
		
	          int foo;
	          // Reads at most one buffer per pass; for 2500 bytes the reads are 1024, 1024 and
	          // 452, and the loop ends when filesize reaches 0.
	          while(true && initialized){
	            if(buf.length<filesize) foo=buf.length;
	            else foo=(int)filesize;
	            foo=in.read(buf, 0, foo);
	            if(foo<0){
	              // error 
	              break;
	            }
	            fos.write(buf, 0, foo);
	            filesize-=foo;
	            if(filesize==0L) break;
	          }
	          fos.close();
	          fos=null;
	  
	          // After the content the server sends its own status byte, which must be 0 before the
	          // file is acknowledged.
	          int ack=readAck(in);
	          if(ack!=0){
	            throw new Exception("Check Ack not 0:" + ack + " (1)");
	          }

	          // send '\0'
	          buf[0]=0; out.write(buf, 0, 1); out.flush();
	        }
	        
	        reportElapsed(fileTo.length());
        	if (execChannel!=null)
        		execChannel.disconnect();
			
			return true;
	    }
	    catch(Exception e){
			ree = e;
	    }
	    finally{
		    if(fos!=null){try{fos.close();}catch(Exception ee){}}
		    if(out!=null){try{out.close();}catch(Exception ee){}}
		    if(in!=null){try{in.close();}catch(Exception ee){}}
		    try{if(execChannel!=null){execChannel.disconnect();}}catch(Exception ee){}
		    try{execChannel=null;}catch(Exception ee){}
	    }
		
	    // Reached only when the try block threw; the caught exception is rethrown once finally has
	    // closed the streams and channel.
	    throw ree;
	}
	
	
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles file) throws Exception {
		// Uploads one local file with "scp -t"; only regular files are accepted.
		if (!file.isFile())
			throw new Exception("Upload error: Not a file.");
		
		// The remote target joins the account's start folder, the current folder and the file
		// name.
		String destFolder=FileUtils.appendPath(account._dest_startfolder, currentFile.getPath());
	    String desiredDestLoc=FileUtils.joinPath(destFolder, file.getName());
	    // With a blank start folder at the root, the first character of the location is cut before
	    // it goes to scp.
	    if (destFolder.equals("/") && account._dest_startfolder.trim().equals(""))
	    	desiredDestLoc = desiredDestLoc.substring(1,desiredDestLoc.length());
    	// The same cut applies when the start folder is set, does not start with "/", and the
    	// folder is not the root.
    	if (!destFolder.equals("/") && !account._dest_startfolder.trim().equals("") && !account._dest_startfolder.trim().startsWith("/"))
    		desiredDestLoc = desiredDestLoc.substring(1,desiredDestLoc.length());
    	String newLoc=desiredDestLoc;
    	
    	// Only the target location is shell-escaped; the file name in the C line below is sent as
    	// is.
    	String scpOptions = "scp" + getScpOptions() + " -t " + escapePath(newLoc);

    	execChannel = (ChannelExec) session.openChannel("exec");
		configureChannel();
		
		// send "scp -t rfile" command here
        Exception ree = null;
        InputStream in = null;
        OutputStream out = null;
        FileInputStream fis = null;
        
	    try{
	    	String testtest=">"+scpOptions+"<";
	        execChannel.setCommand(scpOptions);

	        // get I/O streams for remote scp
	        out=execChannel.getOutputStream();
	        in=execChannel.getInputStream();

	        execChannel.connect();

	        // The remote scp sends a status byte once it is ready; nothing is written before it is
	        // 0.
	        int ack=readAck(in);
	        if(ack!=0){
	          throw new Exception("Check Ack not 0:" + ack + " (1)");
	        }

	          // send "C0644 filesize filename", where filename should not include '/'
	          File _lfile = new File(file.getPath());
	          
	          // send time
	          if (account._other_file_preservermetadata) {
		          // The T line carries the modification time in seconds twice, for modification
		          // and access, each with 0 microseconds, e.g. a 5000 ms timestamp gives "T5 0 5
		          // 0\n".
		          String command="T" + (_lfile.lastModified()/1000) + " " + "0";
		          command+=" " + (_lfile.lastModified()/1000) + " " + "0"; command+="\n";
		          out.write(command.getBytes()); out.flush();
		          ack=readAck(in);
		          if(ack!=0){
		            throw new Exception("Check Ack not 0:" + ack + " (2)");
		          }
	          }

	          long filesize=_lfile.length();
	          // The mode is always sent as 0644 whatever the local permissions; the size is the
	          // local file length, e.g. "C0644 2500 name\n".
	          String command="C0644 " + filesize + " " + file.getName();
	          command+="\n";
	          out.write(command.getBytes()); out.flush();
	          ack=readAck(in);
	          if(ack!=0){
	            throw new Exception("Check Ack not 0:" + ack + " (3)");
	          }
	    
	          reportStartTime();
	          
	          // send a content of lfile
	          fis=new FileInputStream(_lfile);
	          byte[] buf=new byte[1024];
	          // Content is sent in chunks of up to 1024 bytes until end of file, or until shutdown
	          // clears initialized.
	          while(true && initialized){
	            int len=fis.read(buf, 0, buf.length);
	            if(len<=0) break;
	            out.write(buf, 0, len);
	          }
	          fis.close();
	          fis=null;
	          reportEnd(file.length());
	          // send '\0'
	          buf[0]=0; out.write(buf, 0, 1); out.flush();
	          ack=readAck(in);
	          if(ack!=0){
	            throw new Exception("Check Ack not 0:" + ack + " (4)");
	          }
	          
	          out.close();
	          
	          	if (execChannel!=null)
	        		execChannel.disconnect();

			return true;
	    }
	    catch(Exception e){
	    	ree = e;
	    }
	    finally{
		    try{if(fis!=null)fis.close();}catch(Exception ee){}
		    try{if(out!=null)out.close();}catch(Exception ee){}
		    try{if(in!=null)in.close();}catch(Exception ee){}
		    try{if(execChannel!=null){execChannel.disconnect();}}catch(Exception ee){}
		    try{execChannel=null;}catch(Exception ee){}
	    }
    
	    throw ree;
	}
	
	/**
	 * Applies the account's agent and X forwarding flags to the current exec channel; it does
	 * nothing if no channel is open, and it must run before the channel connects.
	 */
	public void configureChannel() {
		if (execChannel==null)
			return;
		
		execChannel.setAgentForwarding(account._ssh_agentforwarding_enable);
		execChannel.setXForwarding(account._ssh_xforwarding_enable);
	}
	
	
}
