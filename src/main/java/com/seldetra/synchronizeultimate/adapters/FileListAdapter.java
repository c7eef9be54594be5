/*
 * Renders a list of files, apps or processes from one account as rows of up to four text lines, an
 * icon and an optional selection checkbox. The constructor stores the account and file manager
 * settings and calls buildIconMaps, which sorts special storage folders by path depth into five
 * lookup maps used when folder icons are chosen. getView fills each row: it keeps each checkbox's
 * tag and checked state in step with selectedItems, builds the text lines by account type, then
 * overrides them from the list-data settings. Selection survives view recycling because both the
 * checkbox listener and the rendering read the item from the checkbox tag.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.remote.InternalPermissionAccount;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends ArrayAdapter but reads rows through its own items field. getItem is overridden to use
 * it, while the row count still comes from ArrayAdapter, which was given the same list in the
 * constructor.
 */
@SuppressLint("UseSparseArrays")
public class FileListAdapter extends ArrayAdapter<DataRemoteaccountsFiles> {

    /**
     * Rows in display order. The constructor replaces this initial empty list with the list passed
     * in, so the adapter and its caller share one list object.
     */
    public ArrayList<DataRemoteaccountsFiles> items = new ArrayList<DataRemoteaccountsFiles>();
    /**
     * Current selection, changed by the row checkboxes, selectAll and clearSelection. Membership
     * is tested with contains and remove, so it relies on the equals of DataRemoteaccountsFiles.
     */
    public ArrayList<DataRemoteaccountsFiles> selectedItems = new ArrayList<DataRemoteaccountsFiles>();


    /**
     * Used for string resources, date formatting, icon lookup and thumbnail loading inside
     * getView.
     */
    Context context;
    /**
     * Only its list-data settings are read, to choose between simple, custom and default row text.
     */
    DataFilemanager fileManager;
    /**
     * Its general_remoteaccounttype selects which extra lines a row shows and whether thumbnails
     * are loaded. It must be non-null before getView runs.
     */
    DataRemoteaccounts remoteAccount;


    /**
     * Layout resource inflated for each new row. setItems can change it, but rows that were
     * already inflated keep their old layout when recycled.
     */
    int layoutId = 0;


    /**
     * Expands %token% placeholders in a user template with fields of one entry. Each replace runs
     * on the previous result, so the order does not matter here: no token is a substring of
     * another, because each ends with '%'. For example "%name% (%length_words%)" becomes the name
     * followed by the formatted size in parentheses. String.replace rejects a null replacement, so
     * every getter used here must return a non-null string.
     */
    public String formatLine(DataRemoteaccountsFiles data, String _line) {
        String _line_out = _line;

        _line_out = _line_out.replace("%name%", data.getName());
        _line_out = _line_out.replace("%app_type%", data.getAppType());
        _line_out = _line_out.replace("%content_encoding%", data.getContentEncoding());
        _line_out = _line_out.replace("%content_type%", data.getContentType());
        _line_out = _line_out.replace("%extension%", data.getExtension());
        _line_out = _line_out.replace("%group_id%", data.getGroupID());
        _line_out = _line_out.replace("%group_name%", data.getGroupName());
        _line_out = _line_out.replace("%hash%", data.getHash());
        _line_out = _line_out.replace("%hash_md5%", data.getHashMD5());
        _line_out = _line_out.replace("%hash_sha1%", data.getHashSHA1());
        _line_out = _line_out.replace("%id%", data.getID());
        _line_out = _line_out.replace("%name_without_extension%", data.getNameWithoutExtension());
        _line_out = _line_out.replace("%owner_id%", data.getOwnerID());
        _line_out = _line_out.replace("%owner_name%", data.getOwnerName());
        _line_out = _line_out.replace("%package_name%", data.getPackageName());
        _line_out = _line_out.replace("%parent%", data.getParent());
        _line_out = _line_out.replace("%path%", data.getPath());
        _line_out = _line_out.replace("%path_link%", data.getPathLink());
        _line_out = _line_out.replace("%permissions_octal%", data.getPermissionsOctal());
        _line_out = _line_out.replace("%permissions_readable%", data.getPermissionsReadable());
        _line_out = _line_out.replace("%server_encryption%", data.getServersideEncryption());
        _line_out = _line_out.replace("%version_id%", data.getVersionID());
        _line_out = _line_out.replace("%version_name%", data.getVersionName());

        // The plain variants use AppUtils.formatTimestamp, while the _localformat and _local
        // variants format with the context's locale settings.
        _line_out = _line_out.replace("%accessedtime%", AppUtils.formatTimestamp(data.accessedTime()));
        _line_out = _line_out.replace("%accessedtime_localformat%", AppUtils.formatDateTime(getContext(), data.accessedTime()));
        _line_out = _line_out.replace("%createdtime%", AppUtils.formatTimestamp(data.createdTime()));
        _line_out = _line_out.replace("%createdtime_localformat%", AppUtils.formatDateTime(getContext(), data.createdTime()));
        _line_out = _line_out.replace("%content_length_words%", FileUtils.formatSize(data.getContentLength()));
        // Numeric fields are turned into strings by concatenating them onto an empty string.
        _line_out = _line_out.replace("%pid%", "" + data.getPID());
        _line_out = _line_out.replace("%traffic_received%", "" + data.getTrafficReceived());
        _line_out = _line_out.replace("%traffic_received_packets%", "" + data.getTrafficReceivedPackets());
        _line_out = _line_out.replace("%traffic_send%", "" + data.getTrafficSend());
        _line_out = _line_out.replace("%traffic_send_packets%", "" + data.getTrafficSendPackets());
        _line_out = _line_out.replace("%uid%", "" + data.getUID());
        _line_out = _line_out.replace("%lastmodifiedtime%", AppUtils.formatTimestamp(data.lastModified()));
        _line_out = _line_out.replace("%lastmodifiedtime_local%", AppUtils.formatDateTime(getContext(), data.lastModified()));
        _line_out = _line_out.replace("%length_words%", FileUtils.formatSize(data.length()));

        return _line_out;
    }


    /**
     * Icon lookup tables for special folders, keyed by normalized path and split by depth.
     * depth1Icons holds paths with two slashes, up to depth5Icons with six. All five are passed to
     * AccountIcons.getInternalFileIcon for directories.
     */
    HashMap<String, Integer> depth1Icons = new HashMap<String, Integer>();
    HashMap<String, Integer> depth2Icons = new HashMap<String, Integer>();
    HashMap<String, Integer> depth3Icons = new HashMap<String, Integer>();
    HashMap<String, Integer> depth4Icons = new HashMap<String, Integer>();
    HashMap<String, Integer> depth5Icons = new HashMap<String, Integer>();


    /**
     * Selection is cleared with the items so that no selected entry is left that is missing from
     * the list.
     */
    public void clearItems() {
        selectedItems.clear();
        items.clear();
    }

    /**
     * Replaces the rows and the layout. Do not pass the adapter's own items list here: clearItems
     * empties it first, so addAll would then add nothing. The caller still has to call refresh to
     * redraw.
     */
    public void setItems(int layoutId, ArrayList<DataRemoteaccountsFiles> items) {
        // Clears the old selection as well, so checkboxes start unchecked for the new list.
        clearItems();
        this.layoutId = layoutId;
        this.items.addAll(items);
    }


    /**
     * settings_datetime_format and fileManagerSettings are accepted but not stored. Row formatting
     * reads the settings through fileManager instead.
     */
    public FileListAdapter(Context context, int layoutId, ArrayList<DataRemoteaccountsFiles> items, String settings_datetime_format, DataRemoteaccounts remoteAccount, DataFilemanager fileManager, DataFilemanagerSettings fileManagerSettings) {
        super(context, layoutId, items);
        // Keeps the caller's list rather than a copy, so later changes the caller makes to it show
        // up after refresh.
        this.items = items;

        this.layoutId = layoutId;
        this.context = context;
        this.remoteAccount = remoteAccount;
        this.fileManager = fileManager;

        // Fills the depth maps once per adapter. They stay fixed until buildIconMaps is called
        // again, which adds to them instead of rebuilding them.
        buildIconMaps();

    }

    /**
     * Leaves the items untouched. Checkboxes update on the next getView pass, so the caller should
     * call refresh.
     */
    public void clearSelection() {
        selectedItems.clear();
    }

    @SuppressWarnings("unchecked")
    public void selectAll() {
        // Assigns a shallow copy, so later edits to items do not change the selection. Any outside
        // code holding the old selectedItems object is left with a stale list.
        selectedItems = (ArrayList<DataRemoteaccountsFiles>) items.clone();
    }

    /**
     * Maps well-known storage folders to icons, then files each path into a map chosen by its
     * depth. Duplicate keys just overwrite each other in iconMap; for example, getPath and
     * getAbsolutePath often give the same string, and that collapses to one entry.
     */
    public void buildIconMaps() {
        Map<String, Integer> iconMap = new HashMap<String, Integer>();
        iconMap.put(FileUtils.normalizePath(Environment.getExternalStorageDirectory().getPath()), R.drawable.icon_hdd);
        iconMap.put(FileUtils.normalizePath(Environment.getExternalStorageDirectory().getAbsolutePath()), R.drawable.icon_hdd);
        iconMap.put(FileUtils.normalizePath(Environment.getDataDirectory().getPath()), R.drawable.icon_hdd);
        iconMap.put(FileUtils.normalizePath(Environment.getDataDirectory().getAbsolutePath()), R.drawable.icon_hdd);

        // getExternalStoragePublicDirectory and these DIRECTORY_ constants need API level 8.
        // Alarms, music and ringtones all share the sound icon.
        if ((android.os.Build.VERSION.SDK_INT >= 8)) {
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath()), R.drawable.icon_sound);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()), R.drawable.icon_camera);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()), R.drawable.icon_download);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()), R.drawable.icon_movies);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()), R.drawable.icon_sound);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getPath()), R.drawable.icon_message);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()), R.drawable.icon_images);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath()), R.drawable.icon_podcasts);
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath()), R.drawable.icon_sound);
            iconMap.put(FileUtils.normalizePath(Environment.getDownloadCacheDirectory().getPath()), R.drawable.icon_android);
        }

        // DIRECTORY_DOCUMENTS exists only from API level 19.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            iconMap.put(FileUtils.normalizePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()), R.drawable._page);
        }

        for (Map.Entry<String, Integer> item : iconMap.entrySet()) {
            // depth is the number of slashes minus one
            int dots = -1;
            // Example: "/a/b" has two slashes, so dots is 1 and the path goes into depth1Icons.
            // "/a/b/c/d/e/f/g" has seven slashes, so dots is 6 and it matches no branch.
            String test = item.getKey().toString();
            for (int i = 0; i < test.length(); i++) {
                if (test.charAt(i) == '/') {
                    dots++;
                }
            }
            // Paths with fewer than two or more than six slashes are dropped and get no special
            // icon.
            if (dots == 1) {
                depth1Icons.put(item.getKey(), item.getValue());
            } else if (dots == 2) {
                depth2Icons.put(item.getKey(), item.getValue());
            } else if (dots == 3) {
                depth3Icons.put(item.getKey(), item.getValue());
            } else if (dots == 4) {
                depth4Icons.put(item.getKey(), item.getValue());
            } else if (dots == 5) {
                depth5Icons.put(item.getKey(), item.getValue());
            }

        }
    }

    /**
     * Call this after changing items or selectedItems so that rows are rebuilt.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public DataRemoteaccountsFiles getItem(int position) {
        // Positions past the end return null instead of throwing, and getView handles that null.
        if (position < this.items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }


    /**
     * Builds or reuses a row view. The first try block inflates a new row and wires its checkbox.
     * The second looks up child views, which are all optional, and fills them. Errors are logged
     * and the view is returned as it stands.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final DataRemoteaccountsFiles o = getItem(position);

        try {

            // The listener is attached only at inflation. Recycled rows keep it, and it reads the
            // current file from the checkbox tag when it fires.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutId, null);

                CheckBox checkbox = (CheckBox) v.findViewById(R.id.selectboxitem);
                if (checkbox != null) {
                    checkbox.setTag(o);
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView == null)
                                return;
                            DataRemoteaccountsFiles file = (DataRemoteaccountsFiles) buttonView.getTag();
                            if (file == null)
                                return;

                            // Removing before adding keeps the list free of duplicates when a
                            // checkbox reports checked for a file that is already selected.
                            if (isChecked == false) {
                                selectedItems.remove(file);
                            } else {
                                if (selectedItems.contains(file)) {
                                    selectedItems.remove(file);
                                }
                                selectedItems.add(file);
                            }
                        }
                    });
                    if (selectedItems.contains(o))
                        checkbox.setChecked(true);
                    else
                        checkbox.setChecked(false);
                }
            }
        } catch (Exception e) {
            // If inflation failed, v is still convertView, which is null in that branch.
            Log.e("getView", "Error", e);
            return v;
        }


        try {
            ImageView image1 = (ImageView) v.findViewById(R.id.image1);
            CheckBox selectbox = (CheckBox) v.findViewById(R.id.selectboxitem);
            final TextView text1_left = (TextView) v.findViewById(R.id.text1_left);

            final RelativeLayout text2_container = (RelativeLayout) v.findViewById(R.id.text2_container);
            final TextView text2_left = (TextView) v.findViewById(R.id.text2_left);
            final TextView text2_right = (TextView) v.findViewById(R.id.text2_right);
            final RelativeLayout text3_container = (RelativeLayout) v.findViewById(R.id.text3_container);
            final TextView text3_left = (TextView) v.findViewById(R.id.text3_left);
            // Resets the font, because a recycled row may still carry the preview typeface of a
            // .ttf file shown earlier in this line.
            if (text3_left != null)
                text3_left.setTypeface(null, Typeface.NORMAL);
            final TextView text3_right = (TextView) v.findViewById(R.id.text3_right);
            final RelativeLayout text4_container = (RelativeLayout) v.findViewById(R.id.text4_container);
            final TextView text4_left = (TextView) v.findViewById(R.id.text4_left);
            if (text4_left != null)
                text4_left.setTypeface(null, Typeface.NORMAL);
            final TextView text4_right = (TextView) v.findViewById(R.id.text4_right);

            // The tag is updated before setChecked. setChecked fires the listener when the state
            // changes, and the listener has to act on this row's file, not the previous one.
            if (selectbox != null) {
                DataRemoteaccountsFiles temp = (DataRemoteaccountsFiles) selectbox.getTag();
                // The tag is kept when the paths match. A null o leaves the old tag in place.
                if (temp == null || !temp.getPath().equals(o.getPath())) {
                    if (o != null) {
                        selectbox.setTag(o);
                    }
                }

                // Checks the tag rather than o, so the checkbox matches whichever file the
                // listener will update.
                if (selectedItems.contains(selectbox.getTag()))
                    selectbox.setChecked(true);
                else
                    selectbox.setChecked(false);
            }

            // Rows past the end of items keep only their checkbox state; text and icon are left as
            // they were.
            if (o == null)
                return v;

            final String name = o.getName();

            final Drawable draw;
            // Fallback image for entries that are neither directory nor file, and for any case
            // where the icon lookup returns null.
            int default_image = AppFlavor.getLauncherIcon("current");

            // Directories get their icons from the depth maps, so special storage folders show
            // themed icons.
            if (o.isDirectory()) {
                draw = AccountIcons.getInternalFileIcon(context, remoteAccount, o, depth1Icons, depth2Icons, depth3Icons, depth4Icons, depth5Icons);
                default_image = R.drawable.folder;
            } else if (o.isFile()) {
                draw = AccountIcons.getFileIcon(context, remoteAccount, o);

                default_image = R.drawable._blank;
            } else {
                draw = null;
            }

            String av_left_1 = name;
            String av_left_2 = "";
            String av_right_2 = "";
            String av_left_3 = "";
            String av_right_3 = "";
            String av_left_4 = "";
            String av_right_4 = "";
            Typeface custom_typeface3 = null;
            Typeface custom_typeface4 = null;

            // last modified
            if (o.lastModified() > 0) {
                // Uses the modification time when it is positive, otherwise the creation time.
                // When neither is positive the date line stays empty.
                av_left_2 = AppUtils.formatDateTime(context, o.lastModified());
            } else if (o.createdTime() > 0) {
                av_left_2 = AppUtils.formatDateTime(context, o.createdTime());
            } else {
                av_left_2 = "";
            }

            // A zero length shows no size, so empty files and most directories get no size text.
            if (o.length() > 0) {
                av_right_2 = FileUtils.formatSize(o.length());
            } else {
                av_right_2 = "";
            }

            // Root listings show Unix permissions and ownership. Example: readable "rwxr-xr-x" and
            // octal "755" give "rwxr-xr-x (755)". Owner "root", group "shell" and ids "0" and
            // "2000" give "root:shell (0:2000)".
            if (remoteAccount.general_remoteaccounttype.equals("internalroot1")) {
                if (!o.getPermissionsReadable().equals("")) {
                    av_left_3 += o.getPermissionsReadable();
                }
                if (!o.getPermissionsOctal().equals("")) {
                    av_left_3 += " (" + o.getPermissionsOctal() + ")";
                }

                if (!o.getOwnerName().equals("")) {
                    av_right_3 += o.getOwnerName();
                }
                if (!o.getGroupName().equals("")) {
                    av_right_3 += ":" + o.getGroupName();
                }
                // The id part is added when either id is present. With only group id "2000" the
                // right text becomes " (:2000)".
                if (!o.getOwnerID().equals("") || !o.getGroupID().equals("")) {
                    av_right_3 += " (";
                    if (!o.getOwnerID().equals("")) {
                        av_right_3 += o.getOwnerID();
                    }
                    if (!o.getGroupID().equals("")) {
                        av_right_3 += ":";
                        av_right_3 += o.getGroupID();
                    }
                    av_right_3 += ")";
                }


                if (o.isApp()) {
                    if (!o.getPackageName().equals("")) {
                        av_left_4 = o.getPackageName();
                    }
                    if (!o.getVersionName().equals("")) {
                        // Shortens long version names to six characters and adds a leading "v"
                        // when none is there. Example: "1.2.3-beta" becomes "1.2.3-..." and then
                        // "v1.2.3-...". "V2" is kept as is, because the test lowercases first.
                        String temp = "";
                        if (o.getVersionName().length() > 6)
                            temp = o.getVersionName().substring(0, 6) + "...";
                        else
                            temp = o.getVersionName();

                        if (!temp.toLowerCase().startsWith("v")) {
                            temp = "v" + temp;
                        }
                        av_right_4 = temp;
                    }
                }

                // font preview
                if (o.isFile() && o.getExtension().toLowerCase().equals("ttf")) {
                    custom_typeface4 = Typeface.createFromFile(o.getPath());
                    av_left_4 = "ABC abc 0123456789";
                }
            } else if (remoteAccount.general_remoteaccounttype.equals("internalapps1")) {
                if (!o.getPackageName().equals("")) {
                    av_left_3 = o.getPackageName();
                }
                if (!o.getVersionName().equals("")) {
                    String temp = "";
                    if (o.getVersionName().length() > 6)
                        temp = o.getVersionName().substring(0, 6) + "...";
                    else
                        temp = o.getVersionName();

                    if (!temp.toLowerCase().startsWith("v")) {
                        temp = "v" + temp;
                    }
                    av_right_3 = temp;
                }

                // The traffic line appears when either direction is positive. Each %number% is
                // replaced by the formatted byte count followed by the packet count in
                // parentheses.
                if ((o.getTrafficReceived() > 0) || (o.getTrafficSend() > 0)) {
                    av_left_4 = context.getString(R.string.in_number).replace("%number%", FileUtils.formatSize(o.getTrafficReceived()) + " (" + o.getTrafficReceivedPackets() + ")") + " - " +
                            context.getString(R.string.out_number).replace("%number%", FileUtils.formatSize(o.getTrafficSend()) + " (" + o.getTrafficSendPackets() + ")");
                }
            } else if (remoteAccount.general_remoteaccounttype.equals("internalprocesses1")) {
                // if wanted add app type
                if ((remoteAccount._processes_list_type.equals("auto")) || (remoteAccount._processes_list_type.equals("all"))) {
                    if (!o.getAppType().equals("")) {
                        av_right_2 = o.getAppType() + " " + av_right_2;
                    }
                }
                if (!o.getPackageName().equals("")) {
                    av_left_3 = o.getPackageName();
                }
                if (!o.getVersionName().equals("")) {
                    String temp = "";
                    if (o.getVersionName().length() > 6)
                        temp = o.getVersionName().substring(0, 6) + "...";
                    else
                        temp = o.getVersionName();

                    if (!temp.toLowerCase().startsWith("v")) {
                        temp = "v" + temp;
                    }
                    av_right_3 = temp;
                }

                if ((o.getTrafficReceived() > 0) || (o.getTrafficSend() > 0)) {
                    av_left_4 = context.getString(R.string.in_number).replace("%number%", FileUtils.formatSize(o.getTrafficReceived()) + " (" + o.getTrafficReceivedPackets() + ")") + " - " +
                            context.getString(R.string.out_number).replace("%number%", FileUtils.formatSize(o.getTrafficSend()) + " (" + o.getTrafficSendPackets() + ")");
                }
            } else if ((remoteAccount.general_remoteaccounttype.equals("internal1")) ||
                    (remoteAccount.general_remoteaccounttype.equals("internalpermission1"))) {
                // Builds a three-character access string such as "rw-" and puts it in front of the
                // size, giving for example "rw- 4 KB". Each check adds exactly one character.
                String tempper = "";
                if (o.canRead()) {
                    tempper += "r";
                } else {
                    tempper += "-";
                }
                if (o.canWrite()) {
                    tempper += "w";
                } else {
                    tempper += "-";
                }
                if (o.canExecute()) {
                    tempper += "x";
                } else {
                    tempper += "-";
                }
                if (!tempper.equals("")) {
                    av_right_2 = tempper + " " + av_right_2;
                }

                if (o.isApp()) {
                    if (!o.getPackageName().equals("")) {
                        av_left_3 = o.getPackageName();
                    }
                    if (!o.getVersionName().equals("")) {
                        String temp = "";
                        if (o.getVersionName().length() > 6)
                            temp = o.getVersionName().substring(0, 6) + "...";
                        else
                            temp = o.getVersionName();

                        if (!temp.toLowerCase().startsWith("v")) {
                            temp = "v" + temp;
                        }
                        av_right_3 = temp;
                    }
                }

                // font preview
                if (o.isFile() && o.getExtension().toLowerCase().equals("ttf")) {
                    // Items of internalpermission1 accounts carry URI-based paths, so the real
                    // filesystem path is resolved first. If the font cannot be loaded, the row
                    // keeps its normal text.
                    try {
                        String fontPath = o.getPath();
                        if (remoteAccount.general_remoteaccounttype.equals("internalpermission1"))
                            fontPath = InternalPermissionAccount.getPathFromUri(context, Uri.parse(o.getUriString()), false);
                        custom_typeface3 = Typeface.createFromFile(fontPath);
                        av_left_3 = "ABC abc 0123456789";
                    } catch (Exception | Error e) {
                        Log.e("getView", "Error", e);
                    }
                }

            } else if ((remoteAccount.general_remoteaccounttype.equals("phpscript1")) || (remoteAccount.general_remoteaccounttype.startsWith("sftp1")) || (remoteAccount.general_remoteaccounttype.startsWith("synologyfilestation1"))) {
                if (!o.getPermissionsReadable().equals("")) {
                    av_left_3 += o.getPermissionsReadable();
                }
                if (!o.getPermissionsOctal().equals("")) {
                    av_left_3 += " (" + o.getPermissionsOctal() + ")";
                }

                if (!o.getOwnerName().equals("")) {
                    av_right_3 += o.getOwnerName();
                }
                if (!o.getGroupName().equals("")) {
                    av_right_3 += ":" + o.getGroupName();
                }
                if (!o.getOwnerID().equals("") || !o.getGroupID().equals("")) {
                    av_right_3 += " (";
                    if (!o.getOwnerID().equals("")) {
                        av_right_3 += o.getOwnerID();
                    }
                    if (!o.getGroupID().equals("")) {
                        av_right_3 += ":";
                        av_right_3 += o.getGroupID();
                    }
                    av_right_3 += ")";
                }

            } else if ((remoteAccount.general_remoteaccounttype.startsWith("smb1"))
            ) {
                // SMB rows show only read and write flags, for example "r-" or "rw", in front of
                // the size.
                String tempper = "";
                if (o.canRead()) {
                    tempper += "r";
                } else {
                    tempper += "-";
                }
                if (o.canWrite()) {
                    tempper += "w";
                } else {
                    tempper += "-";
                }

                if (!tempper.equals("")) {
                    av_right_2 = tempper + " " + av_right_2;
                }

            }

            if (fileManager._DataFilemanagerSettings.settings_filemanager_listdata_type.equals("simple")) {
                av_left_3 = "";
                av_right_3 = "";
                av_left_4 = "";
                av_right_4 = "";
                custom_typeface3 = null;
                custom_typeface4 = null;
            } else if (fileManager._DataFilemanagerSettings.settings_filemanager_listdata_type.equals("custom")) {
                // The custom templates replace the name line too. A template with no placeholders
                // shows as fixed text on every row.
                av_left_1 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line1_left);

                av_left_2 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line2_left);
                av_right_2 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line2_right);

                av_left_3 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line3_left);
                av_right_3 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line3_right);

                av_left_4 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line4_left);
                av_right_4 = formatLine(o, fileManager._DataFilemanagerSettings.settings_filemanager_listdata_line4_right);
                // Custom lines never use the font preview, even for .ttf files.
                custom_typeface3 = null;
                custom_typeface4 = null;
            }

            if (text1_left != null)
                text1_left.setText(av_left_1);

            // An icon found for the entry takes priority. Otherwise the per-type default set above
            // is used.
            if (image1 != null) {
                if (draw != null)
                    image1.setImageDrawable(draw);
                else
                    image1.setImageResource(default_image);
            }

            // The whole line is hidden when both sides are empty, and each side is hidden when it
            // alone is empty. A layout that has text2_left and text2_right must also contain
            // text2_container.
            if ((text2_left != null) && (text2_right != null)) {
                if ((av_left_2.equals("")) && (av_right_2.equals("")))
                    text2_container.setVisibility(View.GONE);
                else {
                    text2_container.setVisibility(View.VISIBLE);

                    if (!av_left_2.equals("")) {
                        text2_left.setVisibility(View.VISIBLE);
                        text2_left.setText(av_left_2);
                    } else {
                        text2_left.setVisibility(View.GONE);
                    }
                    if (!av_right_2.equals("")) {
                        text2_right.setVisibility(View.VISIBLE);
                        text2_right.setText(av_right_2);
                    } else {
                        text2_right.setVisibility(View.GONE);
                    }
                }
            }

            if ((text3_left != null) && (text3_right != null)) {
                if ((av_left_3.equals("")) && (av_right_3.equals("")))
                    text3_container.setVisibility(View.GONE);
                else {
                    text3_container.setVisibility(View.VISIBLE);

                    if (!av_left_3.equals("")) {
                        text3_left.setVisibility(View.VISIBLE);
                        // The typeface is set only when a preview exists. Otherwise the reset to
                        // normal done earlier still applies.
                        if (custom_typeface3 != null)
                            text3_left.setTypeface(custom_typeface3);
                        text3_left.setText(av_left_3);
                    } else {
                        text3_left.setVisibility(View.GONE);
                    }
                    if (!av_right_3.equals("")) {
                        text3_right.setVisibility(View.VISIBLE);
                        text3_right.setText(av_right_3);
                    } else {
                        text3_right.setVisibility(View.GONE);
                    }
                }
            }

            if ((text4_left != null) && (text4_right != null)) {
                if ((av_left_4.equals("")) && (av_right_4.equals("")))
                    text4_container.setVisibility(View.GONE);
                else {
                    text4_container.setVisibility(View.VISIBLE);

                    if (!av_left_4.equals("")) {
                        text4_left.setVisibility(View.VISIBLE);
                        if (custom_typeface4 != null)
                            text4_left.setTypeface(custom_typeface4);
                        text4_left.setText(av_left_4);
                    } else {
                        text4_left.setVisibility(View.GONE);
                    }
                    if (!av_right_4.equals("")) {
                        text4_right.setVisibility(View.VISIBLE);
                        text4_right.setText(av_right_4);
                    } else {
                        text4_right.setVisibility(View.GONE);
                    }
                }
            }

            // Thumbnails are loaded only for accounts whose type starts with "internal". The test
            // uses endsWith on the extension, so the isFile condition applies only to tiff. Any
            // jpg, png, gif or jpeg match qualifies even for a directory. Apps always qualify.
            boolean use_thumbnail = false;
            if (remoteAccount.general_remoteaccounttype.startsWith("internal")) {
                if (o.getExtension().toLowerCase().endsWith("jpg") || o.getExtension().toLowerCase().endsWith("png") || o.getExtension().toLowerCase().endsWith("gif") || o.getExtension().toLowerCase().endsWith("jpeg") || (o.getExtension().toLowerCase().endsWith("tiff") && o.isFile())) {
                    use_thumbnail = true;
                }
                if (o.isApp()) {
                    use_thumbnail = true;
                }
            }
            if (use_thumbnail) {
                // Permission-based entries carry URI paths, so the loader is given a clone whose
                // path has been resolved to a real file path. The shared item keeps its URI path.
                // If resolving or loading fails, nothing is logged and the row keeps its icon.
                if (remoteAccount.general_remoteaccounttype.startsWith("internalpermission1")) {
                    try {
                        // Change to real path...
                        DataRemoteaccountsFiles tempO = (DataRemoteaccountsFiles) o.clone();

                        tempO.setPath(InternalPermissionAccount.getPathFromUri(context, Uri.parse(o.getUriString()), tempO.isDirectory()));

                        ThumbnailLoader.INSTANCE.load(context, remoteAccount, tempO, image1);

                    } catch (Exception | Error e) {

                    }
                } else {
                    // Called after the icon has been set on image1, with the same ImageView, so
                    // the loader works on a view that already shows the icon.
                    ThumbnailLoader.INSTANCE.load(context, remoteAccount, o, image1);
                }
            }

        } catch (Exception e) {
            Log.e("getView", "Error", e);
        }

        return v;
    }


}
