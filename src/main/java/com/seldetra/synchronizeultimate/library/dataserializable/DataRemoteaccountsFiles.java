/*
 * Describes one file, directory, app or other entry through private fields with getters and
 * setters. Path helpers derive the parent, the name parts, the extension and relative or
 * shell-escaped forms from the stored path string. Path, name and the isFile/isDirectory flags
 * depend on each other: setPath appends "/" for directories, setName rebuilds the path from the
 * current parent, and updateFromPath sets the flags from a trailing slash before it sets the path
 * and name. The type flags therefore need to be set before the path and name.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DataRemoteaccountsFiles implements Serializable, Cloneable {
	/**
	 * Java serialization compares this value when reading a stream, so changing it makes instances
	 * serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 6870965463264268802L;

	public int _version = 1;

    // some general properties (most of them)
    private String _file_name = "";
    private String _file_id = "";
    private String _file_parent_id = "";
    /**
     * Both ID lists are stored and returned by reference: the setters keep the caller's list and
     * the getters hand out that same list, so edits on either side change this object, and clone
     * shares them too.
     */
    private ArrayList<String> _file_ids = new ArrayList<>();
    private ArrayList<String> _file_parent_ids = new ArrayList<>();
    /**
     * Directories normally end with "/" here because setPath appends it while the directory flag
     * is set; getParent, the path-part helpers and getPathEscapedForShell all parse this string.
     */
    private String _file_path = "";
    private String _file_path_link = "";    // link to another path
    private long _file_modifiedtime = 0;
    private long _file_createdtime = 0;
    private long _file_accessedtime = 0;
    private long _file_size = 0;
    private String _file_permissions_octal = "";
    private String _file_permissions_readable = "";
    private int _file_hardlinks = 0;
    private String _file_hash = "";
    private String _file_hash_md5 = "";
    private String _file_hash_sha1 = "";
    private String _file_version_id = "";
    private String _file_version_name = "";
    private String _file_download_url = "";
    private String _file_url = "";
    private String _file_type = "";
    private String _file_uri_string = "";
    /**
     * The encryption arrays default to null and are stored exactly as passed, without copying, so
     * their getters may return null.
     */
    private long[] _file_encryption_key = null;
    private long[] _file_encryption_key_all = null;
    private long[] _file_encryption_iv = null;
    private long[] _file_encryption_meta_mac = null;
    private long[] _file_encryption_key_master = null;

    // http headers
    private String _file_content_disposition = "";
    private String _file_content_encoding = "";
    private String _file_content_type = "";
    private long _file_content_length = 0;

    // owner properties
    private String _file_group_name = "";
    private String _file_group_id = "";
    private String _file_owner_name = "";
    private String _file_owner_id = "";
    private String _file_packagename = "";

    // access properties
    private boolean _isfile = false;
    private boolean _isdirectory = false;
    private boolean _ismessage = false;
    private boolean _islink = false;
    private boolean _isread = true;
    private boolean _iswrite = true;
    private boolean _isexecute = true;
    private boolean _isencrypted = false;
    /**
     * isHidden can switch this to true when the name starts with a dot, not only setHidden.
     */
    private boolean _ishidden = false;
    private boolean _isapp = false;
    private boolean _isapp_installed = false;
    private boolean _isapp_enabled = true;
    private boolean _isshared = false;

    // other properties
    private String _icon_name = "";
    private String _other_serversideencryption = "";

    // linux
    private int _file_pid = 0;
    private int _file_uid = 0;

    // android
    private long _app_traffic_received = 0;
    private long _app_traffic_send = 0;
    private long _app_traffic_received_packets = 0;
    private long _app_traffic_send_packets = 0;
    private String _app_type = "";

    // linux
    private String _linux_file_type = "";

    public long accessedTime() {
        return _file_accessedtime;
    }

    public boolean canExecute() {
        return _isexecute;
    }

    public boolean canRead() {
        return _isread;
    }

    public boolean canWrite() {
        return _iswrite;
    }

    /**
     * Object.clone makes a shallow copy: the ID lists and encryption arrays stay shared with the
     * original, while primitives and the immutable strings are independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long createdTime() {
        return _file_createdtime;
    }

    public String getAppType() {
        return _app_type;
    }

    public String getContentDisposition() {
        return _file_content_disposition;
    }

    public String getContentEncoding() {
        return _file_content_encoding;
    }

    public long getContentLength() {
        return _file_content_length;
    }

    public String getContentType() {
        return _file_content_type;
    }

    public String getDownloadUrl() {
        return _file_download_url;
    }

    public long[] getEncryptionIV() {
        return _file_encryption_iv;
    }

    public long[] getEncryptionKey() {
        return _file_encryption_key;
    }

    public long[] getEncryptionKeyAll() {
        return _file_encryption_key_all;
    }

    public long[] getEncryptionKeyMaster() {
        return _file_encryption_key_master;
    }

    public long[] getEncryptionMetaMac() {
        return _file_encryption_meta_mac;
    }

    /**
     * Returns "" for anything not flagged as a file or for a name without a dot; otherwise it
     * returns the text after the last dot, lower-cased. For example, "Photo.Tar.GZ" gives "gz",
     * and ".bashrc" gives "bashrc" because a dot at index 0 still counts.
     */
    public String getExtension() {
        String _filename = getName();

        if(!isFile()) {
            return "";
        }

        int index = _filename.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else {
            return _filename.substring(index+1, _filename.length()).toLowerCase();
        }
    }

    public String getGroupID() {
        return _file_group_id;
    }

    public String getGroupName() {
        return _file_group_name;
    }

    public int getHardlinks() {
        return _file_hardlinks;
    }

    public String getHash() {
        return _file_hash;
    }

    public String getHashMD5() {
        return _file_hash_md5;
    }

    public String getHashSHA1() {
        return _file_hash_sha1;
    }

    public String getID() {
        return _file_id;
    }

    public ArrayList<String> getIDs() {
        return _file_ids;
    }

    public String getIconName() {
        return _icon_name;
    }

    public String getLinuxFileType() {
        return _linux_file_type;
    }

    public String getName() {
        return _file_name;
    }

    /**
     * Mirrors getExtension: non-files and names without a dot come back whole, and otherwise
     * everything before the last dot is kept. For example, "a.tar.gz" gives "a.tar" and ".bashrc"
     * gives "".
     */
    public String getNameWithoutExtension() {
        String _filename = getName();

        if(!isFile()) {
            return _filename;
        }

        int index = _filename.lastIndexOf(".");
        if (index == -1) {
            return _filename;
        } else {
            return _filename.substring(0, index);
        }
    }

    public String getOwnerID() {
        return _file_owner_id;
    }

    public String getOwnerName() {
        return _file_owner_name;
    }

    public int getPID() {
        return _file_pid;
    }

    public String getPackageName() {
        return _file_packagename;
    }

    /**
     * Keeps the path up to and including its last "/" after dropping a directory's trailing slash.
     * File "/a/b.txt" and directory "/a/b/" both give "/a/", and the root "/" gives null.
     */
    public String getParent() {
        String pr = getPath();

        if(pr.equals("/")) {
            return null;
        }

        String t = "";

        if(isFile()) {
            // A path with no slash at all, such as "b.txt", yields "" here, which the next step
            // turns into "/".
            t = pr.substring(0, pr.lastIndexOf("/") + 1);
        } else {
            if(pr.endsWith("/")) {
                pr = pr.substring(0, pr.length()-1);
            }
            t = pr.substring(0, pr.lastIndexOf("/") + 1);
        }

        if (!t.endsWith("/")) {
            t += "/";
        }

        // Catches a directory path such as "//" that only becomes "/" after its trailing slash is
        // stripped above.
        if(pr.equals("/")) {
            return null;
        }

        return t;
    }

    public String getParentID() {
        return _file_parent_id;
    }

    public ArrayList<String> getParentIDs() {
        return _file_parent_ids;
    }

    /**
     * Both the parent and inPath are trimmed of outer slashes; if the parent text starts with
     * inPath, that prefix is cut and the rest is returned as "/rest/". Parent "/home/u/docs/" with
     * inPath "/home/u" gives "/docs/", and equal values give "/". The match is a plain text prefix
     * test, and when it fails the full parent is returned. The path must not be "/", since
     * getParent returns null there.
     */
    public String getParentWithoutStartPath(String inPath) {
        String _path = getParent();
        String parentNoStart = getParent();

        // modify path
        if(parentNoStart.startsWith("/")) {
            parentNoStart = parentNoStart.substring(1, parentNoStart.length());
        }
        if(parentNoStart.endsWith("/")) {
            parentNoStart = parentNoStart.substring(0, parentNoStart.length()-1);
        }
        if(inPath.startsWith("/")) {
            inPath = inPath.substring(1, inPath.length());
        }
        if(inPath.endsWith("/")) {
            inPath = inPath.substring(0, inPath.length()-1);
        }
        if(parentNoStart.startsWith(inPath)) {
            parentNoStart = parentNoStart.substring(inPath.length(), parentNoStart.length());
            if(!parentNoStart.startsWith("/")) {
                parentNoStart = "/" + parentNoStart;
            }
            // add extra folderending
            if (!parentNoStart.endsWith("/")) {
                parentNoStart = parentNoStart + "/";
            }

            _path = parentNoStart;
        }

        return _path;
    }

    public String getPath()
    {
        return _file_path;
    }

    /**
     * Puts a backslash before each character in the class below (whitespace, quotes, brackets, $,
     * &, | and similar) inside each "/"-separated component, rejoins the components with "/" and
     * ends directories with "/". For example, "/My Docs/a(1).txt" becomes "/My\ Docs/a\(1\).txt".
     */
    public String getPathEscapedForShell() {
        Pattern pat = Pattern.compile("([\\\\()*+?\"'&#/\\s$|<>{}\\[\\]!~])");

        // The empty first element from a leading slash keeps the result absolute; split drops
        // trailing empty elements, so a directory's final "/" is restored only by the check below.
        String[] paths = getPath().split(Pattern.quote("/"));
        String t = "";
        for(int i = 0; i < paths.length; i++) {
            t = t + pat.matcher(paths[i]).replaceAll("\\\\$1") + "/";
        }
        if(t.endsWith("/")) {
            t = t.substring(0, t.length()-1);
        }
        if(isDirectory() && !t.endsWith("/")) {
            t = t + "/";
        }

        // Semicolons and backticks are escaped in a separate pass over the joined string, after
        // the per-component pattern.
        t = t.replaceAll(";", "\\\\;");
        t = t.replaceAll("`", "\\\\`");

        return t;
    }

    public String getPathLink()
    {
        return _file_path_link;
    }

    /**
     * pos is 1-based over the components left after the outer slashes are removed. For "/a/b/c/",
     * pos 2 gives "b" and pos 4 gives ""; pos must be at least 1, or the array index goes
     * negative.
     */
    public String getPathPart(int pos)
    {
        String pr = getPath();

        if(pr.startsWith("/")) {
            pr = pr.substring(1, pr.length());
        }

        if(pr.endsWith("/")) {
            pr = pr.substring(0, pr.length()-1);
        }

        if(pr.equals("")) {
            return "";
        }

        String t[] = pr.split(Pattern.quote("/"));
        if(pos<=t.length) {
            return t[pos-1];
        } else {
            return "";
        }
    }

    /**
     * Splits the same way as getPathPart, so "/a/b/c/" counts 3 and both "/" and "" count 0.
     */
    public int getPathPartAmount()
    {
        String pr = getPath();

        if(pr.startsWith("/")) {
            pr = pr.substring(1, pr.length());
        }

        if(pr.endsWith("/")) {
            pr = pr.substring(0, pr.length()-1);
        }

        if(pr.equals("")) {
            return 0;
        }

        String t[] = pr.split(Pattern.quote("/"));
        return t.length;
    }

    /**
     * Returns the path from the 1-based component pos to its end. A slash is appended temporarily
     * so that every component ends with "/", and the loop skips pos-1 of them. For example,
     * "/a/b/c.txt" with pos 2 becomes "/a/b/c.txt/", the start index moves from 1 to 3, and the
     * result is "b/c.txt" once the temporary slash is removed; a directory keeps its own slash, so
     * "/a/b/c/" gives "b/c/".
     */
    public String getPathPartAndNext(int pos)
    {
        if(pos>getPathPartAmount()) {
            return "";
        }

        String pr = getPath();
        boolean remove_end = false;

        if(!pr.endsWith("/")) {
            pr = pr + "/";
            remove_end = true;
        }

        int lastIndex = 0;
        // Starting at index 1 skips the leading slash, so the first component is not treated as an
        // empty one.
        if(pr.startsWith("/")) {
            lastIndex = 1;
        }
        for(int i = 1; i < pos; i++) {
            lastIndex = pr.indexOf("/", lastIndex) + 1;
        }
        String _pr = pr.substring(lastIndex,pr.length());

        if(remove_end && _pr.endsWith("/")) {
            _pr = _pr.substring(0, _pr.length()-1);
        }

        return _pr;
    }

    /**
     * A directory gets the same prefix trimming as getParentWithoutStartPath, applied to its own
     * path, so "/home/u/docs/" with "/home/u" gives "/docs/". Anything else is built from the
     * relative parent plus the name, so "/home/u/docs/a.txt" gives "/docs/a.txt".
     */
    public String getPathWithoutStartPath(String inPath) {
        if(isDirectory()) {
            String _path = getPath();
            String pathNoStart = getPath();

            // modify path
            if(pathNoStart.startsWith("/")) {
                pathNoStart = pathNoStart.substring(1, pathNoStart.length());
            }
            if(pathNoStart.endsWith("/")) {
                pathNoStart = pathNoStart.substring(0, pathNoStart.length()-1);
            }
            if(inPath.startsWith("/")) {
                inPath = inPath.substring(1, inPath.length());
            }
            if(inPath.endsWith("/")) {
                inPath = inPath.substring(0, inPath.length()-1);
            }
            if(pathNoStart.startsWith(inPath)) {
                pathNoStart = pathNoStart.substring(inPath.length(), pathNoStart.length());
                if(!pathNoStart.startsWith("/")) {
                    pathNoStart = "/" + pathNoStart;
                }
                // add extra folderending
                if (!pathNoStart.endsWith("/")) {
                    pathNoStart = pathNoStart + "/";
                }

                _path = pathNoStart;
            }

            return _path;
        } else {
            String t = getParentWithoutStartPath(inPath) + getName();
            if(isDirectory() && !t.endsWith("/")) {
                t = t + "/";
            }
            return t;
        }
    }

    public String getPermissionsOctal() {
        return _file_permissions_octal;
    }

    public String getPermissionsReadable() {
        return _file_permissions_readable;
    }

    public String getServersideEncryption() {
        return _other_serversideencryption;
    }

    public long getTrafficReceived() {
        return _app_traffic_received;
    }

    public long getTrafficReceivedPackets() {
        return _app_traffic_received_packets;
    }

    public long getTrafficSend() {
        return _app_traffic_send;
    }

    public long getTrafficSendPackets() {
        return _app_traffic_send_packets;
    }

    public String getType() {
        return _file_type;
    }

    public int getUID()
    {
        return _file_uid;
    }

    public String getUriString() {
        return _file_uri_string;
    }

    public String getUrl() {
        return _file_url;
    }

    public String getVersionID() {
        return _file_version_id;
    }

    public String getVersionName() {
        return _file_version_name;
    }

    public boolean isAbsolute() {
        String pr = getPath();

        if(pr.startsWith("/")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isApp()
    {
        return _isapp;
    }

    public boolean isAppEnabled()
    {
        return _isapp_enabled;
    }

    public boolean isAppInstalled()
    {
        return _isapp_installed;
    }

    public boolean isDirectory()
    {
        return _isdirectory;
    }

    public boolean isEncrypted() {
        return _isencrypted;
    }

    public boolean isFile()
    {
        return _isfile;
    }

    /**
     * Not a pure getter: a name beginning with "." sets the hidden flag to true permanently. After
     * that, setHidden(false) only holds until the next call while the name still starts with a
     * dot.
     */
    public boolean isHidden()
    {
        String _filename = getName();
        if(_filename.startsWith(".")) {
            _ishidden = true;
        }

        return _ishidden;
    }

    public boolean isLink() {
        return _islink;
    }
    public boolean isMessage() {
        return _ismessage;
    }

    public boolean isShared() {
        return _isshared;
    }

    public long lastModified() {
        return _file_modifiedtime;
    }

    public long length() {
        return _file_size;
    }

    public void setAccessedTime(long accessedtime) {
        _file_accessedtime = accessedtime;
    }

    public void setAppType(String type) {
        _app_type = type;
    }

    public void setContentDisposition(String disp) {
        // Null becomes "" here and in the other guarded string setters; setters without this
        // guard, such as setType, setUrl or setAppType, can store null.
        if(disp==null) { disp=""; }
        _file_content_disposition = disp;
    }

    public void setContentEncoding(String enc) {
        if(enc==null) { enc=""; }
        _file_content_encoding = enc;
    }

    public void setContentLength(long len) {
        _file_content_length = len;
    }

    public void setContentType(String type) {
        if(type==null) { type=""; }
        _file_content_type = type;
    }

    public void setCreatedTime(long createdtime) {
        _file_createdtime = createdtime;
    }

    public void setDownloadUrl(String downloadurl)
    {
        _file_download_url = downloadurl;
    }

    public void setEncryptionIV(long[] iv) {
        _file_encryption_iv = iv;
    }

    public void setEncryptionKey(long[] key) {
        _file_encryption_key = key;
    }

    public void setEncryptionKeyAll(long[] keyall) {
        _file_encryption_key_all = keyall;
    }

    public void setEncryptionKeyMaster(long[] key) {
        _file_encryption_key_master = key;
    }

    public void setEncryptionMetaMac(long[] metamac) {
        _file_encryption_meta_mac = metamac;
    }

    public void setExecutable(boolean val) {
        _isexecute = val;
    }

    public void setGroupID(String groupid) {
        if(groupid==null) { groupid=""; }
        _file_group_id = groupid;
    }

    public void setGroupName(String groupname) {
        if(groupname==null) { groupname=""; }
        _file_group_name = groupname;
    }

    public void setHardlinks(int hardlinks) {
        _file_hardlinks = hardlinks;
    }

    public void setHash(String hash) {
        if(hash==null) { hash=""; }
        _file_hash = hash;
    }

    public void setHashMD5(String hash) {
        if(hash==null) { hash=""; }
        _file_hash_md5 = hash;
    }

    public void setHashSHA1(String hash) {
        if(hash==null) { hash=""; }
        _file_hash_sha1 = hash;
    }

    public void setHidden(boolean val) {
        _ishidden = val;
    }

    public void setID(String id) {
        if(id==null) { id=""; }
        _file_id = id;
    }

    /**
     * Null is replaced with a fresh empty list, so getIDs returns a list even after setIDs(null);
     * any other list is kept by reference.
     */
    public void setIDs(ArrayList<String> ids) {
        if(ids == null) { ids=new ArrayList<>(); }
        _file_ids = ids;
    }

    public void setIconName(String icon) {
        if(icon==null) { icon=""; }
        _icon_name = icon;
    }

    public void setIsApp(boolean val) {
        _isapp = val;
    }

    public void setIsAppEnabled(boolean val) {
        _isapp_enabled = val;
    }

    public void setIsAppInstalled(boolean val) {
        _isapp_installed = val;
    }

    public void setIsDir(boolean val) {
        _isdirectory = val;
    }

    public void setIsEncrypted(boolean val) {
        _isencrypted = val;
    }

    public void setIsFile(boolean val) {
        _isfile = val;
    }

    public void setIsLink(boolean val) {
        _islink = val;
    }

    public void setIsMessage(boolean val) {
        _ismessage = val;
    }

    public void setIsShared(boolean val) {
        _isshared = val;
    }

    public void setLastModified(long lastmodified) {
        _file_modifiedtime = lastmodified;
    }

    public void setLength(long length) {
        _file_size = length;
    }

    public void setLinuxFileType(String type) {
        _linux_file_type = type;
    }

    /**
     * The path is rebuilt from the parent of the current path plus the new name, so the type flags
     * and the old path must already be in place. File "/a/old.txt" renamed to "new.txt" becomes
     * "/a/new.txt". Directory "/a/old/" becomes "/a/new/" because setPath appends the slash.
     */
    public void setName(String name) {
        if(name==null) { name=""; }
        _file_name = name;
        //Changing the parent or name, changes the whole path, so we need to recalculate this.
        setPath(getParent() + getName());
    }

    public void setOwnerID(String ownerid) {
        if(ownerid==null) { ownerid=""; }
        _file_owner_id = ownerid;
    }

    public void setOwnerName(String ownername) {
        if(ownername==null) { ownername=""; }
        _file_owner_name = ownername;
    }

    public void setPID(int pid)
    {
        _file_pid = pid;
    }

    public void setPackageName(String packagename) {
        if(packagename==null) { packagename=""; }
        _file_packagename = packagename;
    }

    public void setParentID(String parentid) {
        if(parentid==null) { parentid=""; }
        _file_parent_id = parentid;
    }

    public void setParentIDs(ArrayList<String> parentids) {
        if(parentids==null) { parentids=new ArrayList<>(); }
        _file_parent_ids = parentids;
    }

    /**
     * The slash is added only if the directory flag is already set, so setIsDir must come before
     * setPath; a file path is stored exactly as given.
     */
    public void setPath(String path) {
        if(path==null) { path=""; }
        if(isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        _file_path = path;
    }

    /**
     * Follows the same trailing-slash rule as setPath, so the directory flag must be set first.
     */
    public void setPathLink(String path) {
        if(path==null) { path=""; }
        if(isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        _file_path_link = path;
    }

    public void setPermissionsOctal(String permission) {
        _file_permissions_octal = permission;
    }

    public void setPermissionsReadable(String permission) {
        _file_permissions_readable = permission;
    }

    public void setReadable(boolean val) {
        _isread = val;
    }

    public void setServersideEncryption(String serversideencryption) {
        if(serversideencryption==null) { serversideencryption=""; }
        _other_serversideencryption = serversideencryption;
    }

    public void setTrafficReceived(long rec) {
        _app_traffic_received = rec;
    }

    public void setTrafficReceivedPackets(long rec) {
        _app_traffic_received_packets = rec;
    }

    public void setTrafficSend(long send) {
        _app_traffic_send = send;
    }

    public void setTrafficSendPackets(long send) {
        _app_traffic_send_packets = send;
    }

    public void setType(String type) {
        _file_type = type;
    }

    public void setUID(int uid)
    {
        _file_uid = uid;
    }

    public void setUriString(String s) { _file_uri_string = s;  }

    public void setUrl(String url) {
        _file_url = url;
    }

    public void setVersionID(String versionid) {
        if(versionid==null) { versionid=""; }
        _file_version_id = versionid;
    }

    public void setVersionName(String versionname) {
        if(versionname==null) { versionname=""; }
        _file_version_name = versionname;
    }

    public void setWritable(boolean val) {
        _iswrite = val;
    }

    /**
     * A missing file leaves the object untouched. The name is set first, and the absolute path
     * then replaces the path that setName built. The directory flag is not changed here.
     */
    public void updateFromLocal(String path) {
        File file = new File(path);
        if(!file.exists()) { return; }

        setName(file.getName());
        setIsFile(file.isFile());
        setPath(file.getAbsolutePath());
        setReadable(file.canRead());
        setWritable(file.canWrite());
        setHidden(file.isHidden());
        // The modified time is copied only while it is still 0, so a value set earlier is kept.
        if(_file_modifiedtime==0) {
            setLastModified(file.lastModified());
        }
        setLength(file.length());
    }

    /**
     * Re-derives the type flags and the name from the stored path.
     */
    public void updateFromPath() {
        String pr = getPath();
        updateFromPath(pr);
    }

    /**
     * A trailing "/" marks a directory and anything else a file; the flags are set first so that
     * setPath and setName treat the path correctly. For example, "/a/b/" yields directory flags,
     * path "/a/b/" and name "b", and setName rebuilds the same "/a/b/". pr must not be null.
     */
    public void updateFromPath(String pr) {
        if(pr.endsWith("/")) {
            setIsDir(true);
            setIsFile(false);
        } else {
            setIsDir(false);
            setIsFile(true);
        }

        setPath(pr);
        // Removing the directory's trailing slash lets lastIndexOf find the separator before the
        // name instead of the final "/".
        if(isDirectory()) {
            pr = pr.substring(0, pr.length()-1);
        }

        // without a parent the name is left unchanged
        int lastIndex = pr.lastIndexOf("/");
        if (lastIndex != -1) {
            String filename = pr.substring(lastIndex+1, pr.length());
            setName(filename);
        }
    }

    /**
     * parent is concatenated directly, so it must end with "/"; parent "/x/" with directory name
     * "b" gives "/x/b/". Only the path changes, and the name is kept.
     */
    public void updateParent(String parent) {
        if(isDirectory() && !getName().endsWith("/")) {
            setPath(parent + getName() + "/");
        } else {
            setPath(parent + getName());
        }
    }
}
