/*
 * Presents a mail store as a file tree. Mail folders are directories, and each message subject
 * inside a folder is a directory. Each message with that subject adds the files
 * "<n>_email_original.txt" and "<n>_<part name>", where n counts same-subject messages from 1.
 * Paths become server folder names through normalizePath, and findObject resolves them into either
 * a Folder or a {Message, Folder} pair. Listing runs listDirectory, then listFolder or
 * listMessages, extractMessage and extractParts; canCopyFile and saveAttachment repeat that
 * numbering and naming to find a listed file again. initialize must run first, and folders opened
 * by lookups are closed again through releaseFolder.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class ImapFileSystem extends RemoteClient {
	
	/**
	 * Set by initialize; every method that touches the store before then fails on the null
	 * reference.
	 */
	Store store = null;
	/**
	 * Hierarchy separator reported by the server's default folder; normalizePath replaces each "/"
	 * of a sync path with it, and it stays "/" until initialize reads the real one.
	 */
	String folderSeparator = "/";
	
	
	public ImapFileSystem(Context context, EventLogger logger, DataRemoteaccounts newaccount) {
		super(context, logger, newaccount);
		
	}
	
	/**
	 * Running number for parts that have no file name and are neither text/html nor text/plain.
	 * extractParts and saveAttachment both reset it to 1 on every call, including their recursive
	 * calls for nested multiparts, and they walk parts in the same order. Both therefore derive
	 * the same "onbekend_N.dat" name for the same part.
	 */
	int unnamedPartCount = 1;
	/**
	 * Position of the current message among messages with the same subject, starting at 1.
	 * listMessages sets it before each extractMessage call, extractMessage and extractParts prefix
	 * every file name with it, and canCopyFile parses it back.
	 */
	int messageCounter = 1;

	
	/**
	 * Writes the connection settings into the JVM-wide system properties, keyed by the account's
	 * protocol name, then connects the store and caches its separator. Timeout strings go through
	 * Integer.parseInt, so a non-numeric value makes initialize throw NumberFormatException before
	 * any connection is tried.
	 */
	@Override
	public boolean initialize() throws Exception {

		Properties props = System.getProperties();
		
		props.setProperty("mail.store.protocol", account._connection_protocol1);
		
		// With verification off, the protocol's ssl.trust property is "*", so JavaMail accepts the
		// certificate of any host for this protocol.
		if (!account._connection_enablesslverification1)
        	props.put("mail."+ account._connection_protocol1 +".ssl.trust", "*");
		
		if (!account._connection_timeout1_string.equals(""))
			props.put("mail."+account._connection_protocol1+".connectiontimeout", ""+Integer.parseInt(account._connection_timeout1_string));
		if (!account._connection_sockettimeout1_string.equals(""))
			props.put("mail."+account._connection_protocol1+".timeout", ""+Integer.parseInt(account._connection_sockettimeout1_string));
		
		Session session = Session.getDefaultInstance(props, null);
		store = session.getStore(account._connection_protocol1);
		store.connect(account._dest_host, account._dest_port1, account._login_username, account._login_password);
		// getSeparator returns a char, so the string is never null; trim also removes a NUL or
		// other control character, and that case falls back to "/".
		folderSeparator = store.getDefaultFolder().getSeparator()+"";
		if (folderSeparator==null || folderSeparator.trim().equals(""))
			folderSeparator = "/";
		
		initialized = true;
		return isInitialized();
	}
	
	/**
	 * Close errors are ignored, so shutdown always reports success and clears the initialized
	 * flag.
	 */
	@Override
	public boolean shutdown() throws Exception {
		try { store.close(); } catch (Exception e1) { }
		initialized = false;
		return true;
	}
	
	/**
	 * Reads the live connection state rather than the initialized flag, so a dropped connection
	 * counts as not initialized.
	 */
	@Override
	public boolean isInitialized() throws Exception {
		return store.isConnected();
	}
	
	@Override
	public boolean isPaused() throws Exception {
		return true;
	}
	
	@Override
	public boolean isAvailable() throws Exception {
		try { store.close(); } catch (Exception e1) { }
		return true;
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}
	
	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}
	
	
	/**
	 * Only directories are checked. A path that resolves to a mail folder reports whether that
	 * folder exists on the server, and a path that resolves to a message subject always counts as
	 * readable. Lookup failures are swallowed and give false, and any folder opened by the lookup
	 * is closed again.
	 */
	@Override
	public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
		if (!file.isDirectory())
			throw new Exception("Check error: Not a directory.");
		
		try {
			Object o = findObject(file);
			if (o instanceof Folder) {
				boolean ex = ((Folder)o).exists();
				releaseFolder(o);
				return ex;
			}
			if (o instanceof Object[]) {
				releaseFolder(o);
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}
	
	
	/**
	 * Lists the directory that currentFile points at.
	 */
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception { 
		return listDirectory(currentFile);
	}
	
	/**
	 * Gives false only for an entry marked as a file; directories, message directories and a null
	 * argument give true.
	 */
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
		if (file != null) {
			if (file.isFile())
				return false;
		}
		return true;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
		return false;
	}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
		return true;
	}
	
	/**
	 * Directories, both mail folders and message-subject directories, are removed through
	 * deleteDirectory.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
		if (file.isDirectory())
			return deleteDirectory(file);
		return canCreateFile(file);
	}
	
	
	/**
	 * Downloads one listed file of a message directory to the local path of file2. Resolving the
	 * parent path only proves that the subject exists. The actual message is picked by the number
	 * before the first "_" in the file name, counted over the same message window that
	 * listMessages uses. For "2_report.pdf" under ".../Weekly", first is 2, name_search is
	 * "report.pdf", and the second message with subject "Weekly" is used.
	 */
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
		if (!file1.isFile())
			throw new Exception("Download error: Not a file.");
		
		// file names are "<message number>_<part name>"
		
		Object d_Folder = resolvePath(file1.getParent());
		// Only a {Message, Folder} pair is a message directory; a plain mail folder holds no
		// downloadable files.
		if (!(d_Folder instanceof Object[])) {
			releaseFolder(d_Folder);
			return false;
		}
		
		int first = 1;
		// A name without a numeric prefix leaves first at 1, so the first matching message is
		// used.
		try { first = Integer.parseInt(file1.getName().split("_")[0]); } catch (Exception e) {}
		String name_search = file1.getName();
		// Only up to the first "_" is cut, so "3_email_original.txt" becomes "email_original.txt"
		// and part names containing "_" stay whole.
		if (name_search.indexOf("_") > -1)
			name_search = name_search.substring(name_search.indexOf("_")+1);
		
		// The parent directory's name is the message subject that the loop below compares against.
		DataRemoteaccountsFiles searchfile = new DataRemoteaccountsFiles(); searchfile.updateFromPath(file1.getParent());
		
		Folder as = (Folder)((Object[])d_Folder)[1];

		Message[] d_Messages;
		// Message window: with 100 messages and a display amount of 20, getMessages(80, 100)
		// returns the 21 newest. An amount larger than the count clamps the start to 1, so all
		// messages are taken. listFolder and listMessages use the same window, which keeps the
		// numbering here equal to the listing.
		if (!account._display_amount_string.equals("")) {
			int message_count = as.getMessageCount();
			int current_amount = message_count-Integer.parseInt(account._display_amount_string);
			if (current_amount<1)
				current_amount = 1;
			d_Messages = as.getMessages(current_amount, message_count);
		} else {
			d_Messages = as.getMessages();
		}
		
		Message d_Message = null;
		int matchCount = 1;
		for (int i=0; i<d_Messages.length; i++) {
			
			if (searchfile.getName().equals(d_Messages[i].getSubject())) {
				if (matchCount == first) {
					d_Message = d_Messages[i];
					break;
				} else {
					matchCount++;
				}
			}
		}
		
		// The whole-message file is copied from the message's own input stream; every other name
		// is looked up among its MIME parts by saveAttachment.
		if (name_search.equals("email_original.txt")) {
			// thats the main mail
			InputStream in = null;
			OutputStream out = null;
			
			try {
				out = new FileOutputStream(new File(file2.getPath()));
				in = d_Message.getInputStream();
				int c;
				
				while ((c = in.read()) != -1) {
			    	out.write(c);
			    }
			} finally {
			    if (in != null) {in.close();}
			    if (out != null) {out.flush(); out.close();}
			}
			
		} else {
			reportFinishTime();
			// saveAttachment returns false when no part yields name_search; the folder is closed
			// before the error is thrown.
			if (!saveAttachment(d_Message.getContent(), file2.getPath(), name_search)) {
				releaseFolder(d_Folder);
				throw new Exception("Couldn't find file.");
			}
			reportElapsed(d_Message.getSize());
		}
		
		releaseFolder(d_Folder);
		return true;
	}
	
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
		return false;
	}
	
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}
	
	/**
	 * Creates a mail folder that can hold both subfolders and messages. A path with at most one
	 * part is created directly under the store's default folder. A deeper path needs a parent that
	 * resolves to a mail folder; a parent that resolves to a message directory gives false.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
		if (!file.isDirectory())
			throw new Exception("Create directory error: Not a directory.");

		if (file.getPathPartAmount()<=1) {
			Folder d_Default = store.getDefaultFolder();
			Folder d_Folder = d_Default.getFolder(file.getName());
			boolean success = d_Folder.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
			releaseFolder(d_Default);
			releaseFolder(d_Folder);
			return success;
		} else {
		
			Object d_Create = resolvePath(file.getParent());
			
			
			if (d_Create instanceof Folder) {
				Folder d_Folder = ((Folder)d_Create).getFolder(file.getName());
				boolean success = d_Folder.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
				releaseFolder(((Folder)d_Create));
				releaseFolder(d_Folder);
				releaseFolder(d_Create);
				return success;
			}
			
			if (d_Create instanceof Object[]) {
				releaseFolder(d_Create);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
		return false;
	}
	
	/**
	 * Directories are renamed through renameMessage, which expects the path to resolve to a
	 * message; files are passed to canSyncFiles.
	 */
	@Override
	public boolean canVerify(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {

		if (file1.isDirectory()) {
			
			return renameMessage(file1, file2);
			
		} else {
			return canSyncFiles(file1, file2);
		}
		
	}
	
	
	
	/**
	 * Message directories report false. If isMessage throws, the entry is treated like any other
	 * and true is returned.
	 */
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		if (file!=null) {
			try {if (file.isMessage()) return false;} catch (Exception e) {}
		}
		return true;
	}
	
	
	/**
	 * Builds the server info list: a title row, the default folder's full name when it is
	 * non-empty, and the store's URL name.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> infoList = new ArrayList<DataOther>();
		infoList.add(createTitleInfo("Server data"));
		
		if (store.getDefaultFolder().getFullName()!=null && !store.getDefaultFolder().getFullName().equals(""))
			infoList.add(createInfo("Default folder", store.getDefaultFolder().getFullName()));
		
		infoList.add(createInfo("URL name", store.getURLName().toString()));

		return infoList;
	}
	
	

	/**
	 * Dispatches on what the path resolves to. The root (no path parts) and mail folders are
	 * listed by listFolder, and a path resolving to a message subject is listed by listMessages.
	 * Because findObject tries messages first, a name that is both a subfolder and a message
	 * subject in one parent is listed as the message directory.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listDirectory(DataRemoteaccountsFiles folr) throws Exception {
		if (folr.getPathPartAmount()==0)
			return listFolder(folr, null);

		Object folderobj = findObject(folr);
		
		// root/ root/xx/ zijn mappen
		if (folderobj instanceof Folder) {
			HashMap<String, DataRemoteaccountsFiles> mailfolders = listFolder(folr, (Folder)folderobj);
			releaseFolder(folderobj);
			return mailfolders; 
		}
		
		// root/xx/xx/file
		if (folderobj instanceof Object[]) {
			HashMap<String, DataRemoteaccountsFiles> mailfolders = listMessages(folr, (Object[])folderobj);
			releaseFolder(folderobj);
			return mailfolders; 
		}
		
		releaseFolder(folderobj);
		throw new Exception("File list failed: " + folr.getPath());
	}
	
	
	/**
	 * Returns the subfolders and then the message subjects of one mail folder as directory entries
	 * keyed by path. The root uses the store's default folder, and a null folder_ is looked up by
	 * its normalized path. Errors while listing subfolders are only logged, so the messages still
	 * show. Errors while reading messages close the folder and are rethrown.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles dirfile_p, Folder folder_) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> Hashlist = new HashMap<String, DataRemoteaccountsFiles>();
		Folder[] d_Folders = null;
		
		if (dirfile_p.getPathPartAmount()==0) {
			folder_ = store.getDefaultFolder();
		} else {	
			if (folder_==null)
				folder_ = store.getFolder(normalizePath(dirfile_p.getPath()));
		}	

		try {
			d_Folders = folder_.list();
			for (int i=0; i<d_Folders.length; i++) {

				DataRemoteaccountsFiles d_file = new DataRemoteaccountsFiles();
				Folder d_Folder = d_Folders[i];
				d_file.setName(d_Folder.getName());
				d_file.setHidden(false);
				d_file.setIsDir( true );
				d_file.setIsMessage(false);
				if (!d_file.isFile() && !d_file.isDirectory())
					d_file.setIsFile(true);
				
				if (d_file.isDirectory()) {
					d_file.setPath(FileUtils.appendPath(dirfile_p.getPath(), d_file.getName()));	
				} else {
					d_file.setPath(FileUtils.joinPath(dirfile_p.getPath(), d_file.getName()));
				}
				Hashlist.put(d_file.getPath(), d_file);
			}
		} catch (Exception e1) { Log.e("getAllF 2", ">" +e1.getMessage()+ "<", e1); }

		try {
	
			// Only folders that can hold messages are opened; a folder holding only subfolders
			// returns with just those.
			if (!folder_.isOpen() && (folder_.getType() & Folder.HOLDS_MESSAGES) != 0)
		        folder_.open(Folder.READ_WRITE);
			if ((folder_.getType() & Folder.HOLDS_MESSAGES) == 0) {
				releaseFolder(folder_);
				return Hashlist;
			}
			
			Message[] d_Messages;
			if (!account._display_amount_string.equals("")) {
				int message_count = folder_.getMessageCount();
				int current_amount = message_count-Integer.parseInt(account._display_amount_string);
				if (current_amount<1)
					current_amount = 1;
				d_Messages = folder_.getMessages(current_amount, message_count);
			} else {
				d_Messages = folder_.getMessages();
			}

			for (int i=0; i<d_Messages.length; i++) {
				Message d_SMail = d_Messages[i];
				// Messages without a subject are skipped, because the subject is the directory
				// name that findMessage matches on.
				if (d_SMail.getSubject()==null || d_SMail.getSubject().equals(""))
					continue;
				DataRemoteaccountsFiles d_file = new DataRemoteaccountsFiles();
				d_file.setName(d_SMail.getSubject());
				d_file.setHidden(false);
				d_file.setIsDir( true );
				d_file.setIsMessage(true);
				
				try {d_file.setContentType(d_SMail.getContentType());} catch (Exception e) {}
				try {d_file.setLength(d_SMail.getSize());} catch (Exception e) {}
				
				// The sent date is preferred and the received date is the fallback; if neither is
				// available, no modification time is set.
				Date d_date = null;
				try {d_date = d_SMail.getSentDate();} catch (Exception e) {}
				if (d_date==null) {
					try {d_date = d_SMail.getReceivedDate();} catch (Exception e) {}
				}
				if (d_date!=null) {
					try {d_file.setLastModified(d_date.getTime());} catch (Exception e) {}
				}
				
				if (!d_file.isFile() && !d_file.isDirectory())
					d_file.setIsFile(true);
				
				if (d_file.isDirectory()) {
					d_file.setPath(FileUtils.appendPath(dirfile_p.getPath(), d_file.getName()));	
				} else {
					d_file.setPath(FileUtils.joinPath(dirfile_p.getPath(), d_file.getName()));
				}
				// Messages sharing a subject produce the same path, so the map keeps one entry per
				// subject; listMessages later lists all of them inside that directory.
				Hashlist.put(d_file.getPath(), d_file);
			}
		} catch (Exception e1) { Log.e("getAllF 1", ">" +e1.getMessage()+ "<", e1); releaseFolder(folder_); throw e1; }
		releaseFolder(folder_);
		return Hashlist;
	}

	
	
	/**
	 * Lists the files of a message directory. Every message in the window whose subject equals the
	 * directory name adds its files, numbered 1, 2, ... in folder order through messageCounter.
	 * When messageobj is null the pair is looked up here; either way its folder is closed before
	 * returning.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listMessages(DataRemoteaccountsFiles msgfile, Object[] messageobj) throws Exception {
		messageCounter = 1;
		HashMap<String, DataRemoteaccountsFiles> mailfolders = new HashMap<String, DataRemoteaccountsFiles>();
		
		if (messageobj==null)
			messageobj = (Object[])findObject(msgfile);

		Folder folder_ = (Folder)(messageobj[1]);
		Message[] messages;
		if (!account._display_amount_string.equals("")) {
			int message_count = folder_.getMessageCount();
			int current_amount = message_count-Integer.parseInt(account._display_amount_string);
			if (current_amount<1)
				current_amount = 1;
			messages = folder_.getMessages(current_amount, message_count);
		} else {
			messages = folder_.getMessages();
		}
		for (int i=0; i<messages.length; i++) {
			Message msg = messages[i];
			if (msgfile.getName().equals(msg.getSubject())) {
				mailfolders.putAll(extractMessage(msgfile.getPath(), msg));
				messageCounter++;
			}
		}
		
		releaseFolder(folder_);
		return mailfolders; 
	}

	
	
	/**
	 * Walks a message's content and returns one file entry per non-multipart body part, recursing
	 * into nested multiparts with the same path and time. Content that is not a Multipart, such as
	 * a plain text body, yields no entries. Unnamed parts become email.html, email.txt or
	 * onbekend_N.dat according to MIME type. Every name gets the messageCounter prefix, so the
	 * text body of the second same-subject message is "2_email.txt".
	 */
	public HashMap<String, DataRemoteaccountsFiles> extractParts(String fpath, Object object_, long lastmodified) throws Exception {
		unnamedPartCount = 1;
		HashMap<String, DataRemoteaccountsFiles> mailfolders = new HashMap<String, DataRemoteaccountsFiles>(); 
		
		if (object_ instanceof javax.mail.Multipart) {
			Multipart mp = (Multipart)object_;
			int count = mp.getCount();  
			for (int i = 0; i < count; i++) {  
				MimeBodyPart mbp = (MimeBodyPart)mp.getBodyPart(i);
				
				if (mbp.getContent() instanceof Multipart) {
					mailfolders.putAll(extractParts(fpath, mbp.getContent(), lastmodified));
				} else {
				
					if(mbp != null ) {
						String filename = mbp.getFileName();
						if (filename==null || filename.equals("")) {
							if (mbp.isMimeType("text/html")) {
								filename = "email.html";
							} else if (mbp.isMimeType("text/plain")) {
								filename = "email.txt";
							} else {
								filename = "onbekend_"+unnamedPartCount+".dat";
								unnamedPartCount++;
							}
						}
						
						String save_name = messageCounter+"_"+filename;
						String save_path = "file:"+mbp.getContentType()+"/"+save_name;
						if (true) {
							DataRemoteaccountsFiles mailfile = new DataRemoteaccountsFiles();
							mailfile.setName(save_name);
							mailfile.setIsFile(true);
							try {mailfile.setLastModified(lastmodified);} catch (Exception e) {}
							
							try {mailfile.setLength(mbp.getSize());} catch (Exception e) {}

							try {mailfile.setHashMD5(mbp.getContentMD5());} catch (Exception e) {}
							try {mailfile.setContentType(mbp.getContentType());} catch (Exception e) {}
							
							mailfile.setPath(FileUtils.joinPath(fpath, mailfile.getName()));
							mailfolders.put(mailfile.getPath(), mailfile);
						}
						
					}          
		
				}
			}  

		}	
		
		return mailfolders;
	}
	
	/**
	 * Adds the whole-message file "<n>_email_original.txt", sized and dated from the message with
	 * the sent date first and the received date as fallback. The part files from extractParts
	 * follow, and they take the modification time stored on that entry.
	 */
	public HashMap<String, DataRemoteaccountsFiles> extractMessage(String fpath, Message msg) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> mailfolders = new HashMap<String, DataRemoteaccountsFiles>();
		
		DataRemoteaccountsFiles mailfile = new DataRemoteaccountsFiles();
		mailfile.setName(messageCounter+"_email_original.txt");
		mailfile.setIsFile(true);
		try {mailfile.setLength(msg.getSize());} catch (Exception e) {}
		Date d_date = null;
		try {d_date = msg.getSentDate();} catch (Exception e) {}
		if (d_date==null) {
			try {d_date = msg.getReceivedDate();} catch (Exception e) {}
		}
		if (d_date!=null) {
			try {mailfile.setLastModified(d_date.getTime());} catch (Exception e) {}
		}
		mailfile.setPath(FileUtils.joinPath(fpath, mailfile.getName()));
		mailfolders.put(mailfile.getPath(), mailfile);
		
		mailfolders.putAll(extractParts(fpath, msg.getContent(), mailfile.lastModified()));

		return mailfolders; 
	}
	
	
	/**
	 * Walks the content in the same order and with the same naming rules as extractParts, but
	 * without the number prefix. It copies the first part whose derived name equals save_name to
	 * save_path. A nested multipart returns true as soon as it saves a match; otherwise the walk
	 * goes on, and false means no part matched.
	 */
	public boolean saveAttachment(Object object_, String save_path, String save_name) throws Exception {
		unnamedPartCount = 1;
		
		if(object_ instanceof Multipart) {
			
			InputStream in = null;
	    	OutputStream out = null;
	    	
			Multipart mp = (Multipart)object_;
			int count = mp.getCount();  
			for (int i = 0; i < count; i++) {  
				MimeBodyPart mbp = (MimeBodyPart)mp.getBodyPart(i);
				
				if (mbp.getContent() instanceof Multipart) {
					if (saveAttachment(mbp.getContent(), save_path, save_name)) return true;
				} else {
					if(mbp != null ) {
						String filename = mbp.getFileName();
						if (filename==null || filename.equals("")) {
							if (mbp.isMimeType("text/html")) {
								filename = "email.html";
							} else if (mbp.isMimeType("text/plain")) {
								filename = "email.txt";
							} else {
								filename = "onbekend_"+unnamedPartCount+".dat";
								unnamedPartCount++;
							}
						}
						if (save_name.equals(filename)) {
					  	    try {
					  	    	out = new FileOutputStream(new File(save_path));
					  	    	in = mbp.getInputStream();
					  	    	
					  	    	int c;
					  	    	while ((c = in.read()) != -1) {
							    	out.write(c);
							    }
					        } finally {
					        	if (in != null)
					        		in.close();
					        	if (out != null) {
							    	out.flush();
							    	out.close();
					        	}
					       	}
					  	    return true;
						}
					}          
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Messages in a folder can't be changed in place, so the message is copied with the new
	 * subject and appended to the same folder. The original is then flagged DELETED, and
	 * close(true) expunges it. Only the first message whose subject matches the old name is
	 * renamed. If the path resolves to a folder instead, the cast to Object[] fails.
	 */
	public boolean renameMessage(DataRemoteaccountsFiles msgfile_old, DataRemoteaccountsFiles msgfile_new) throws Exception {
		if (!msgfile_old.isDirectory())
			throw new Exception("Rename error: Not a directory.");
		
		Message msgmain = null;
		Object[] messageobj = (Object[])findObject(msgfile_old);
		msgmain = (Message)messageobj[0];
		
		Folder msgfolder = (Folder)messageobj[1];
		// The MimeMessage copy constructor gives a modifiable copy, and saveChanges updates its
		// headers before the append.
		MimeMessage msgcopy = new MimeMessage((MimeMessage)msgmain);
		msgcopy.setSubject(msgfile_new.getName());
		msgcopy.saveChanges();
		msgfolder.appendMessages(new Message[] {msgcopy});
		msgmain.setFlag(Flags.Flag.DELETED, true);
		msgfolder.close(true);

		return true;
	}
	
	
	/**
	 * A mail folder is closed with expunge if open, unsubscribed, and then deleted together with
	 * its contents, since delete(true) is recursive. For a message directory, only the first
	 * message with that subject is flagged DELETED, and closing its folder with expunge removes
	 * it.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles folr) throws Exception {
		if (!folr.isDirectory())
			throw new Exception("Delete error: Not a directory.");
		String debugPath = ">"+folr.getPath()+"<";
		Object folderobj = resolvePath(folr.getPath());
		if (folderobj instanceof Folder) {
			Folder stworage = (Folder) folderobj;
			if (stworage.isOpen())
				stworage.close(true);
			((Folder)folderobj).setSubscribed(false);
			((Folder)folderobj).delete(true);
			if (stworage.isOpen())
				stworage.close(true);
			return true;
		}
		if (folderobj instanceof Object[]) {
			Message msgmain = (Message)((Object[])folderobj)[0];
			Folder stworage = (Folder) ((Object[])folderobj)[1];
			msgmain.setFlag(Flags.Flag.DELETED, true);
			stworage.close(true);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Turns a sync path into a server folder name. One leading and one trailing "/" are dropped,
	 * and the remaining "/" become the server separator. "/INBOX/Work/" with separator "." becomes
	 * "INBOX.Work", and "/" becomes an empty name.
	 */
	public String normalizePath(String path_) {
		if (path_.startsWith("/"))
			path_ = path_.substring(1);
		if (path_.endsWith("/"))
			path_ = path_.substring(0, path_.length()-1);
		
		if (path_.contains("/"))
			path_ = path_.replace("/", folderSeparator);
		
		return path_;
	}
	
	
	/**
	 * Wraps a bare path in a file object and resolves it with findObject.
	 */
	public Object resolvePath(String path_) throws Exception {
		DataRemoteaccountsFiles nsfile = new DataRemoteaccountsFiles();
		nsfile.setPath(path_);
		nsfile.updateFromPath();
		return findObject(nsfile);
	}	
	
	// returns {message, folder} for a mail, otherwise the folder
	public Object findObject(DataRemoteaccountsFiles nsfile) throws Exception {
		String debugPath = ">"+normalizePath(nsfile.getPath())+"<";
		
		// The message lookup runs first, so a name matching a subject in the parent folder wins
		// over a subfolder of the same name. When both lookups throw, one generic exception
		// replaces their causes.
		try {
			Object[] v = findMessage(nsfile);
			return v;
		} catch (Exception e) {}
		
		try {
			return getFolder(nsfile);
		} catch (Exception e) {
			
		}
		
		throw new Exception("Folder/Mail not found");
	}
	
	/**
	 * Returns the folder at the normalized path, opened read-write when it can hold messages.
	 * store.getFolder does not check existence and open failures are ignored, so callers can get a
	 * closed folder for a name the server lacks.
	 */
	public Folder getFolder(DataRemoteaccountsFiles nsfile) throws Exception {
		String debugPath = "folder: >"+normalizePath(nsfile.getPath())+"<";
		Folder msgfolder = store.getFolder(normalizePath(nsfile.getPath()));

		try {
			if (!msgfolder.isOpen() && (msgfolder.getType() & Folder.HOLDS_MESSAGES) != 0)
				msgfolder.open(Folder.READ_WRITE);
		} catch (Exception e) {	}
		
		return msgfolder;
	}
	
	
	/**
	 * Searches the parent folder for the first message whose subject equals the file's name,
	 * scanning every message rather than the display window. The folder is returned open, and the
	 * caller must pass the pair to releaseFolder. A parent that cannot hold messages, or one with
	 * no match, throws.
	 */
	public Object[] findMessage(DataRemoteaccountsFiles nsfile) throws Exception {
		String debugPath = "mail: >"+normalizePath(nsfile.getParent())+"<";
		Folder msgfolder = store.getFolder(normalizePath(nsfile.getParent()));
		
		try {
			if (!msgfolder.isOpen() && (msgfolder.getType() & Folder.HOLDS_MESSAGES) != 0)
				msgfolder.open(Folder.READ_WRITE);
		} catch (Exception e) { }
		
		Message[] folderMessages;
		if ((msgfolder.getType() & Folder.HOLDS_MESSAGES) != 0) {
			folderMessages = msgfolder.getMessages();	
			for (Message msg : folderMessages) {
				if (nsfile.getName().equals(msg.getSubject())) {
					return new Object[] {msg, msgfolder};
				}
			}
		}
		throw new Exception("Message not found.");
	}
	
	// closes any folder left open, without expunging
	public void releaseFolder(Object obj) throws Exception {
		if (obj==null)
			return;
		if (obj instanceof Folder) {
			if (((Folder)obj).isOpen()) ((Folder)obj).close(false);
		}
		// For a {Message, Folder} pair the folder sits at index 1; since nothing is expunged here,
		// DELETED flags stay on the server until a close(true) elsewhere.
		if (obj instanceof Object[]) {
			if (((Folder)(((Object[])obj)[1])).isOpen()) ((Folder)(((Object[])obj)[1])).close(false);
		}
	}

}
