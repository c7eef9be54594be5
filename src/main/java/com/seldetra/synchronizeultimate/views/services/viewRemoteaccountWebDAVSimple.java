/*
 * Edits one WebDAV remote account in a two-tab screen and returns it to the calling activity when
 * the user saves. onCreate takes the server type, the account, the account list and the save
 * settings from the intent extras or the saved state. For a new account it fills in a protocol,
 * port and host template preset for that type. It then sets the static field labels and allowed
 * protocols that the General tab reads, and opens both tabs on the same argument bundle. The Save,
 * Test and close paths all find the two fragments by pager tag and run their validate, applyTo or
 * hasChanges methods in the same order, General before Advanced. So onCreate must finish before
 * either fragment builds its views, because the static labels are only set there.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Host activity for both tabs; it owns the account being edited, while the fragments keep their
 * own deserialized copies from the arguments and only write back through applyTo when saving or
 * testing.
 */
public class viewRemoteaccountWebDAVSimple extends AppCompatActivity {

    /**
     * Fallback action bar title; onCreate replaces it with the type's display name when
     * AccountIcons knows the server type.
     */
    String title = "WebDAV Client";
    /**
     * Account type key; onCreate overwrites it from the extras or saved state, and turns a missing
     * value into "" so the later equals checks never see null.
     */
    String serverType = "webdav1";

    /**
     * Account being edited; stays the passed-in instance until saveAndFinish replaces it with the
     * result of both applyTo calls.
     */
    DataRemoteaccounts remoteAccount = null;
    /**
     * Carried through unchanged to the tabs, the saved state and the connection tester; a new
     * default instance is made when none is passed.
     */
    DataSaveSettings saveSettings = null;
    /**
     * Only passed along to the fragments and the saved state; nothing in this screen reads its
     * entries.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    // protocols the user may pick, written as ";protocol;" entries
    public static String supportedProtocols = "";

    /**
     * These three labels are static so the static nested fragments can read them; onCreate resets
     * them to defaults before applying the per-type overrides, so a value left over from an
     * earlier type never survives.
     */
    public static String usernameLabel = "";
    public static String passwordLabel = "";
    public static String idLabel = "";

    /**
     * Created in code rather than inflated, and given R.id.pager so the fragment tags used to find
     * each tab stay stable.
     */
    ViewPager pager;
    ActionBarPagerAdapter tabsAdapter;

    /**
     * Back goes through the same unsaved-changes prompt as the home button instead of closing
     * straight away.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content view is set, and the theme has to be
        // applied before super.onCreate; both steps must stay ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Any failed cast or missing extra is ignored, so the fields keep their defaults and the
        // null checks below fill them in.
        try {
            if (getIntent().getExtras() != null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                // Unchecked cast; a list of the wrong element type would only fail later, when an
                // element is used.
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Read after the extras, so after re-creation the saved values win over the launching
        // intent.
        if (savedInstanceState != null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // getString returns null when the extras exist but lack the key, and every type comparison
        // below calls equals on this field.
        if (serverType == null) {
            serverType = "";
        }

        // An empty list stands in for a missing one, so the bundles below never carry null.
        if (remoteAccounts == null) {
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        }

        // Presets only apply to a new account; an existing account keeps its stored protocol, port
        // and host, and none of the type branches below run for it.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();

            remoteAccount.general_remoteaccounttype = serverType;

            // Generic defaults for an unknown type: plain http on port 80 with SSL verification on
            // and an empty host. Most known types override the protocol and port with https and
            // 443.
            remoteAccount._connection_protocol1 = "http";
            remoteAccount._dest_port1 = 80;
            remoteAccount._other_buffer1 = 1024;
            remoteAccount._connection_enablesslverification1 = true;

            // Each branch stores a host template. Some templates keep %username%, %id% or %domain%
            // placeholders as literal text in _dest_host, and nothing in this screen expands them.
            // The General tab shows the ID field only for the templates with %id%, and the Domain
            // field only for those with %domain%.
            if (serverType.equals("webdav1_adrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "www.adrive.com/webDAV.php/";
            } else if (serverType.equals("webdav1_4shared1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.4shared.com/";
            } else if (serverType.equals("webdav1_cloudme1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.cloudme.com/%username%";
                // Some presets turn preemptive authentication off; the Advanced tab shows this as
                // an unchecked "Enable preemptive auth" box.
                remoteAccount._connection_disablepreemptiveauth1 = true;
            } else if (serverType.equals("webdav1_cloudsafe1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "%id%.webdav.cloudsafe.com/";
            } else if (serverType.equals("webdav1_dumptruck1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.dumptruck.goldenfrog.com/dav/";
            } else if (serverType.equals("webdav1_otixo1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.otixo.com/";
                remoteAccount._connection_disablepreemptiveauth1 = true;
            } else if (serverType.equals("webdav1_cubby1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.cubby.com";
            } else if (serverType.equals("webdav1_storagemadeeasy1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.storagemadeeasy.com";
            } else if (serverType.equals("webdav1_storagemadeeasyeu1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdaveu.storagemadeeasy.com";
            } else if (serverType.equals("webdav1_digitalbucketnet1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.digitalbucket.net";
            } else if (serverType.equals("webdav1_godaddy1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "onlinefilefolder.com/dav";
            } else if (serverType.equals("webdav1_livedrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.livedrive.com";
            } else if (serverType.equals("webdav1_mydrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.mydrive.ch";
            } else if (serverType.equals("webdav1_netdocuments1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "vault.netvoyage.com/webfolders";
            } else if (serverType.equals("webdav1_webde1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.smartdrive.web.de";
            } else if (serverType.equals("webdav1_yandexdisk1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.yandex.com";
            } else if (serverType.equals("webdav1_onedrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "d.docs.live.net/%id%";
            } else if (serverType.equals("webdav1_box1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.box.com/dav";
            } else if (serverType.equals("webdav1_drivehq1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "www.drivehq.com/webdav/%username%/";
                remoteAccount._connection_disablepreemptiveauth1 = true;
            } else if (serverType.equals("webdav1_foliocloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "at.folio.fabasoft.com/folio/webdav/";
            } else if (serverType.equals("webdav1_storegate1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav1.storegate.com/%username%";
            } else if (serverType.equals("webdav1_mykolab1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "apps.kolabnow.com/files/";
            } else if (serverType.equals("webdav1_safecopybackup1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.safecopybackup.com";
            } else if (serverType.equals("webdav1_idrivesync1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.idrivesync.com";
            } else if (serverType.equals("webdav1_powerfolder1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "my.powerfolder.com/webdav/";
            } else if (serverType.equals("webdav1_filesanywhere1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webfolder.filesanywhere.com/";
            } else if (serverType.equals("webdav1_egnyte1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "%domain%.egnyte.com/webdav";
            } else if (serverType.equals("webdav1_cloudharddrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.cloudharddrive.eu/%id%/";
            } else if (serverType.equals("webdav1_drivepop1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.livedrive.com";
            } else if (serverType.equals("webdav1_oxygencloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.oxygencloud.com";
            } else if (serverType.equals("webdav1_varsitycloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.varsitycloud.co";
            } else if (serverType.equals("webdav1_mevvo1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.mevvo.com";
            } else if (serverType.equals("webdav1_avirasecurebackup1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.backup.avira.com/";
            } else if (serverType.equals("webdav1_cortado1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.cortado.com";
            } else if (serverType.equals("webdav1_memopal1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.memopal.com/";
            } else if (serverType.equals("webdav1_driveonweb1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "storage.driveonweb.de/probdav";
            } else if (serverType.equals("webdav1_opendrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.opendrive.com";
            } else if (serverType.equals("webdav1_uploadingit1")) {
                // This preset keeps plain http on port 80, the same as the generic default, and
                // the type offers no protocol choice later.
                remoteAccount._connection_protocol1 = "http";
                remoteAccount._dest_port1 = 80;
                remoteAccount._dest_host = "dav.uploadingit.com/";
            } else if (serverType.equals("webdav1_mydisk1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "mydisk.com/%username%";
            } else if (serverType.equals("webdav1_swissdisk1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "disk.swissdisk.com/%username%";
            } else if (serverType.equals("webdav1_fastmail1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.messagingengine.com/";
            } else if (serverType.equals("webdav1_trendmicrosafesync1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "dav.dc2.safesync.com";
            } else if (serverType.equals("webdav1_ikeepincloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "%username%.ikeepincloud.com";
            } else if (serverType.equals("webdav1_hidrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.hidrive.strato.com";
            } else if (serverType.equals("webdav1_iozetalivedrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.iozeta.com";
            } else if (serverType.equals("webdav1_jungledisk1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "legacy.myjungledisk.com";
            } else if (serverType.equals("webdav1_nomadesk1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.nomadesk.com/%id%/";
            } else if (serverType.equals("webdav1_cloudharddriveeu1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.cloudharddrive.eu/%id%/";
            } else if (serverType.equals("webdav1_mediencenter1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.mediencenter.t-online.de";
            } else if (serverType.equals("webdav1_alfrescocloud1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.alfresco.com";
            } else if (serverType.equals("webdav1_1and1officedrive1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.office.1and1.com";
            } else if (serverType.equals("webdav1_sharepointonline1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "%domain%.sharepoint.com/%id%/";
            } else if (serverType.equals("webdav1_gmxmc1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.mc.gmx.net";
            } else if (serverType.equals("webdav1_tappin1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "webdav.tappin.com/%username%/%id%/";
            } else if (serverType.equals("webdav1_stackstorage1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "%id%.stackstorage.com/remote.php/webdav/";
            } else if (serverType.equals("webdav1_koofr1")) {
                remoteAccount._connection_protocol1 = "https";
                remoteAccount._dest_port1 = 443;
                remoteAccount._dest_host = "app.koofr.net/dav";
            }
        }

        // save settings
        if (saveSettings == null) {
            // Only settings handed in by the caller are kept; otherwise a default instance is made
            // so the tester and the saved state never get null.
            saveSettings = new DataSaveSettings();
        }

        // The type table is fetched twice; when the type has no entry the generic title stays and
        // no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes accType = AccountIcons.getAccountTypes(this).get(serverType);
            title = accType._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, accType._remoteaccount_type1));
        }

        // Defaults first, so a type with no branch below, or an empty branch, shows plain
        // Username, Password and ID labels and offers no protocol choice.
        usernameLabel = "Username";
        passwordLabel = "Password";
        idLabel = "ID";
        // Entries are delimited by semicolons on both sides so the General tab can test ";http;"
        // without also matching ";https;". An empty string hides the protocol spinner, which locks
        // the account to its preset protocol.
        supportedProtocols = "";

        // Each branch sets only what differs from the defaults above. Types that set no
        // supportedProtocols keep the protocol from the preset, or the stored one for an existing
        // account.
        if (serverType.equals("webdav1_adrive1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_4shared1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Login";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_cloudme1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_cloudsafe1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_dumptruck1")) {
        } else if (serverType.equals("webdav1_otixo1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_cubby1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_storagemadeeasy1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_storagemadeeasyeu1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_digitalbucketnet1")) {
            usernameLabel = "Email / Username";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_godaddy1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_livedrive1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_mydrive1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_netdocuments1")) {
        } else if (serverType.equals("webdav1_webde1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_yandexdisk1")) {
        } else if (serverType.equals("webdav1_onedrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_box1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_drivehq1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Username / Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_foliocloud1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_storegate1")) {
        } else if (serverType.equals("webdav1_mykolab1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_safecopybackup1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_idrivesync1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_powerfolder1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_filesanywhere1")) {
        } else if (serverType.equals("webdav1_egnyte1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Username / Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_cloudharddrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_drivepop1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Personal web-address";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_oxygencloud1")) {
            usernameLabel = "Login ID";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_varsitycloud1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_mevvo1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email address or personal web-address";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_avirasecurebackup1")) {
        } else if (serverType.equals("webdav1_cortado1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_memopal1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_driveonweb1")) {
        } else if (serverType.equals("webdav1_opendrive1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Username / Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_uploadingit1")) {
        } else if (serverType.equals("webdav1_mydisk1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_swissdisk1")) {
        } else if (serverType.equals("webdav1_fastmail1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_trendmicrosafesync1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_ikeepincloud1")) {
            usernameLabel = "Login";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_hidrive1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_iozetalivedrive1")) {
            supportedProtocols = ";http;https;";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_jungledisk1")) {
            supportedProtocols = ";http;https;";
        } else if (serverType.equals("webdav1_nomadesk1")) {
            // idLabel names the extra login field, which the General tab shows only for types
            // whose host template contains %id%. Its validation message reuses this label.
            idLabel = "Vault";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_cloudharddriveeu1")) {
            idLabel = "Vault";
        } else if (serverType.equals("webdav1_mediencenter1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_alfrescocloud1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_1and1officedrive1")) {
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_sharepointonline1")) {
            usernameLabel = "Username";
            passwordLabel = "Password";
            idLabel = "Library name";
        } else if (serverType.equals("webdav1_gmxmc1")) {
            usernameLabel = "GMX Kundennummer";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_tappin1")) {
            idLabel = "Share";
            usernameLabel = "Email";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_stackstorage1")) {
            idLabel = "Disc name";
            usernameLabel = "Username";
            passwordLabel = "Password";
        } else if (serverType.equals("webdav1_koofr1")) {
            usernameLabel = "Username";
            passwordLabel = "Password";
        }

        // Tab navigation is the deprecated action bar tab mode; ActionBarPagerAdapter ties the
        // tabs to the pager pages.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        // add the viewpager
        pager = new ViewPager(this);
        // The fragment lookups in hasValidationErrors, hasUnsavedChanges, saveAndFinish and
        // testConnection build their tags from this id and the page index, so the id and tab order
        // must stay as they are.
        pager.setId(R.id.pager);
        // With two pages, any limit of one or more keeps both fragments alive. The Advanced
        // fragment can then still be found and read while the General tab is on screen.
        pager.setOffscreenPageLimit(20);
        // The pager is the whole content view, so this call also fixes the window features
        // requested earlier.
        setContentView(pager);

        // add the tabs and fragments
        tabsAdapter = new ActionBarPagerAdapter(this, pager);

        // Both tabs get the same bundle; each fragment deserializes "_DataRemoteaccounts" in its
        // own onCreate and edits nothing in the bundle itself.
        Bundle args = new Bundle();
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        args.putSerializable("_DataSaveSettings", saveSettings);

        // Page 0 is General and page 1 is Advanced; these indexes are what the tag lookups expect.
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, args);
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, args);

        // Restores the tab chosen before re-creation; the key matches STATE_TAB written in
        // onSaveInstanceState, and a failure simply leaves the first tab selected.
        try {
            if (savedInstanceState != null) getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        } catch (Exception e) {
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are matched by number in onOptionsItemSelected, so they must stay in
        // sync with that method.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true below; only unknown items fall through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // validate-style methods return true on error, so save and test only go ahead when no
            // tab reports a problem. An error has already been shown to the user.
            if (hasValidationErrors() != true) {
                saveAndFinish();
            }
        } else if (item.getItemId() == 2) {
            if (hasValidationErrors() != true) {
                testConnection();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Name, protocol, port, domain and login fields. The labels, the allowed protocols and which
     * optional fields appear come from the activity's static fields and the account type, so this
     * fragment depends on the activity's onCreate having run first.
     */
    public static class GeneralFragment extends Fragment {

        /**
         * Builds every widget on this page; fields created through it are read back by applyTo,
         * validate and hasChanges.
         */
        ViewFactory vf = new ViewFactory();

        /**
         * Copy of the account from the fragment arguments, used to prefill the widgets and as the
         * baseline for hasChanges and for fields applyTo does not edit.
         */
        DataRemoteaccounts remoteAccount = null;

        EditText nameEdit, portEdit, domainEdit, loginIdEdit, usernameEdit, passwordEdit;
        Spinner protocolSpinner;
        /**
         * Parallel arrays: protocolValues[i] is the stored protocol for the spinner entry
         * protocolLabels[i].
         */
        String[] protocolLabels, protocolValues;

        public GeneralFragment() {
            new PickerDialogs();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                      ViewGroup container, Bundle savedInstanceState) {

            // The outer layout wraps a scroll view whose single vertical layout s holds every row.
            LinearLayout l = vf.createVerticalLayout(getActivity());

            ScrollView ss = vf.createScrollView(getActivity());
            LinearLayout s = vf.createVerticalLayout(getActivity());
            ss.addView(s);
            l.addView(ss);

            // content
            s.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            s.addView(vf.createSeparatorTextView(getActivity(), "Name"));
            nameEdit = vf.createEditText(getActivity(), remoteAccount.general_name);
            s.addView(nameEdit);

            // Created unconditionally, even when it is not added to the page. applyTo and
            // hasChanges use isShown to tell whether the user could choose a protocol.
            protocolSpinner = new Spinner(getActivity());

            ArrayList<String> pArray = new ArrayList<String>();
            ArrayList<String> pArrayValues = new ArrayList<String>();
            // With ";http;https;" this gives labels {"HTTP","HTTPS"} and values {"http","https"};
            // with "" both arrays are empty.
            if (supportedProtocols.contains(";http;")) {
                pArray.add("HTTP");
                pArrayValues.add("http");
            }
            if (supportedProtocols.contains(";https;")) {
                pArray.add("HTTPS");
                pArrayValues.add("https");
            }
            protocolLabels = pArray.toArray(new String[0]);
            protocolValues = pArrayValues.toArray(new String[0]);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(adapter);

            // Selects the entry matching the stored protocol. If none matches, for example with
            // empty arrays, the spinner stays at its default position.
            for (int i = 0; i < protocolValues.length; i++) {
                if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {
                    protocolSpinner.setSelection(i);
                    break;
                }
            }


            // Keeps the port in step with the protocol, but only while it still holds the other
            // protocol's standard port. For example, switching to https turns "80" into "443",
            // while a custom "8080" is left alone.
            protocolSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // portEdit is assigned further down; the null branch ignores any
                                // selection event that arrives before it exists.
                                if (portEdit == null) {
                                } else {
                                    if (protocolValues[position].equals("https") && portEdit.getText().toString().equals("80")) {
                                        portEdit.setText("443");
                                    } else if (protocolValues[position].equals("http") && portEdit.getText().toString().equals("443")) {
                                        portEdit.setText("80");
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );


            // The Connection section and spinner appear only when more than one protocol is
            // allowed; the preset lists give either two entries or none.
            if (protocolLabels.length > 1) {
                s.addView(vf.createSpacerTextView(getActivity()));
                s.addView(vf.createSeparatorTextView(getActivity(), "Connection"));
                // protocol
                s.addView(vf.createSpacerTextView(getActivity()));
                s.addView(vf.createTextView(getActivity(), "Protocol"));
                s.addView(protocolSpinner);
            }
            // The number editor is bounded by the 1 to 999999 range passed to createIntEditText,
            // and starts with the stored or preset port.
            portEdit = vf.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);

            domainEdit = vf.createEditText(getActivity(), remoteAccount._dest_domain);
            // Only the two types whose preset host contains %domain% show the Domain field. When
            // the protocol spinner is hidden, these types still need the Connection header added
            // here.
            if (remoteAccount.general_remoteaccounttype.equals("webdav1_egnyte1") || remoteAccount.general_remoteaccounttype.equals("webdav1_sharepointonline1")) {
                if (protocolLabels.length > 1) {

                } else {
                    s.addView(vf.createSpacerTextView(getActivity()));
                    s.addView(vf.createSeparatorTextView(getActivity(), "Connection"));
                }
                s.addView(vf.createSpacerTextView(getActivity()));
                s.addView(vf.createTextView(getActivity(), "Domain"));
                s.addView(domainEdit);
            }

            s.addView(vf.createSpacerTextView(getActivity()));
            s.addView(vf.createSeparatorTextView(getActivity(), "Login"));
            // Always created so applyTo and hasChanges can read it. For types outside the list
            // below it holds the stored _login_id but never appears on screen.
            loginIdEdit = vf.createEditText(getActivity(), remoteAccount._login_id);
            // These eight types are exactly those whose preset host template contains %id%.
            if (
                    remoteAccount.general_remoteaccounttype.equals("webdav1_cloudsafe1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_onedrive1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_cloudharddrive1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_cloudharddriveeu1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_nomadesk1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_sharepointonline1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_tappin1") ||
                            remoteAccount.general_remoteaccounttype.equals("webdav1_stackstorage1")) {
                s.addView(vf.createSpacerTextView(getActivity()));
                s.addView(vf.createTextView(getActivity(), idLabel));
                s.addView(loginIdEdit);
            }


            s.addView(vf.createSpacerTextView(getActivity()));
            s.addView(vf.createTextView(getActivity(), usernameLabel));
            // The username and password rows are shown for every type; only their labels change.
            usernameEdit = vf.createEditText(getActivity(), remoteAccount._login_username);
            s.addView(usernameEdit);

            s.addView(vf.createSpacerTextView(getActivity()));
            s.addView(vf.createTextView(getActivity(), passwordLabel));
            passwordEdit = vf.createEditText(getActivity(), remoteAccount._login_password);
            // The password variation hides the typed characters. The value is still stored
            // trimmed, like every other field.
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            s.addView(passwordEdit);

            return l;
        }


        /**
         * Writes the edited General fields into the given account and returns that same object.
         * Fields with no widget here, such as the host, workstation and anonymous flag, are copied
         * from this fragment's own copy. Any exception stops the copying partway and leaves the
         * earlier fields already written.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteAccount2) {
            DataRemoteaccounts remoteAccount = remoteAccount2;
            try {

                // Falls back to the stored port when the text is empty or not a number, so a
                // cleared port field saves the previous value.
                int portEdit_number = this.remoteAccount._dest_port1;
                try {
                    portEdit_number = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                remoteAccount.general_name = nameEdit.getText().toString().trim();
                // A hidden spinner means no choice was offered, so the protocol from the
                // fragment's copy is kept rather than the spinner's default entry.
                if (protocolSpinner.isShown()) {
                    remoteAccount._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
                } else {
                    remoteAccount._connection_protocol1 = this.remoteAccount._connection_protocol1;
                }
                // The host template is never edited on this screen; it always carries over from
                // the preset or the stored account.
                remoteAccount._dest_host = this.remoteAccount._dest_host;
                remoteAccount._dest_port1 = portEdit_number;

                // Domain and login ID are read even when their rows are hidden, so they keep
                // whatever was prefilled from the stored account.
                remoteAccount._dest_domain = domainEdit.getText().toString().trim();
                remoteAccount._dest_workstation = this.remoteAccount._dest_workstation;

                remoteAccount._login_anonymous = this.remoteAccount._login_anonymous;
                remoteAccount._login_id = loginIdEdit.getText().toString().trim();
                remoteAccount._login_username = usernameEdit.getText().toString().trim();
                remoteAccount._login_password = passwordEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * The account is read from the arguments once per fragment instance, so its baseline for
         * hasChanges is the account as it was when the screen opened.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null)
                    this.remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }

            // A missing or failing argument leaves a blank default account, so the view code never
            // dereferences null.
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        /**
         * Returns true when there is an error, after showing it. Checks stop at the first failing
         * field. Both types that show a domain field require a domain.
         */
        public boolean validate() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                // Checked by type rather than by isShown, matching the condition that adds the
                // Domain row in onCreateView.
                if ((remoteAccount.general_remoteaccounttype.equals("webdav1_egnyte1") || remoteAccount.general_remoteaccounttype.equals("webdav1_sharepointonline1")) && domainEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid domain on the 'General' tab.");
                    return true;
                }
                // isShown is false for a view that was never added to the layout, so the ID is
                // only required for the types that display it.
                if (loginIdEdit.isShown() && loginIdEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid " + idLabel + " on the 'General' tab.");
                    return true;
                }
                // The username is required for every type, since its row is always added; the
                // password may be left empty.
                if (usernameEdit.isShown() && usernameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                }

            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Reports whether any General field differs from the fragment's baseline copy. Text is
         * compared after trimming, so added spaces alone count as no change. A stored null field
         * always counts as changed, because equals(null) is false. Any exception makes it report
         * no changes.
         */
        public boolean hasChanges() {
            try {
                int port = this.remoteAccount._dest_port1;
                try {
                    port = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                // Checks stop at the first difference found; the order has no effect on the
                // result.
                if (!nameEdit.getText().toString().trim().equals(this.remoteAccount.general_name))
                    return true;
                // The protocol only counts when the spinner is on screen, mirroring applyTo, which
                // ignores a hidden spinner.
                if (protocolSpinner.isShown() && !protocolValues[protocolSpinner.getSelectedItemPosition()].equals(this.remoteAccount._connection_protocol1))
                    return true;
                // An unparsable port falls back to the stored value above, so invalid text alone
                // never reports a change.
                if (port != this.remoteAccount._dest_port1)
                    return true;
                if (!domainEdit.getText().toString().trim().equals(this.remoteAccount._dest_domain))
                    return true;
                if (!loginIdEdit.getText().toString().trim().equals(this.remoteAccount._login_id))
                    return true;
                if (!usernameEdit.getText().toString().trim().equals(this.remoteAccount._login_username))
                    return true;
                if (!passwordEdit.getText().toString().trim().equals(this.remoteAccount._login_password))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }
    }


    /**
     * Connection flags, start folder and proxy settings. It has its own deserialized copy of the
     * account and the same applyTo, validate and hasChanges contract as the General tab.
     */
    public static class AdvancedFragment extends Fragment {

        ViewFactory vf = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        LinearLayout proxyLayout;
        /**
         * preemptiveAuthCheck shows the inverse of the stored _connection_disablepreemptiveauth1
         * flag; every other box maps straight to its field.
         */
        CheckBox compressionCheck, sslVerifyCheck, expectContinueCheck, jniCheck, preemptiveAuthCheck;
        EditText startFolderEdit, proxyHostEdit, proxyPortEdit;
        Spinner proxyTypeSpinner;
        /**
         * Parallel arrays; index 0 pairs "None" with "", and an empty proxy type value is what
         * hides the proxy host and port rows.
         */
        String[] proxyTypeLabels, proxyTypeValues;

        public AdvancedFragment() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null)
                    this.remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }

            // Same fallback as the General tab: the view code below needs a non-null account.
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                      ViewGroup container, Bundle savedInstanceState) {

            LinearLayout l = vf.createVerticalLayout(getActivity());

            ScrollView ss = vf.createScrollView(getActivity());
            LinearLayout s = vf.createVerticalLayout(getActivity());
            ss.addView(s);
            l.addView(ss);

            // content
            s.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Holds the proxy host and port rows so that one visibility change shows or hides
            // both.
            proxyLayout = vf.createVerticalLayout(getActivity());

            s.addView(vf.createSeparatorTextView(getActivity(), "Connection"));
            // Negated on the way in here and negated again in applyTo, so an unchanged box keeps
            // the stored flag.
            preemptiveAuthCheck = vf.createCheckBox(getActivity(), "Enable preemptive auth", !remoteAccount._connection_disablepreemptiveauth1);
            s.addView(preemptiveAuthCheck);
            compressionCheck = vf.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
            s.addView(compressionCheck);
            sslVerifyCheck = vf.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            s.addView(sslVerifyCheck);
            expectContinueCheck = vf.createCheckBox(getActivity(), "Enable expect-continue", remoteAccount._connection_enableexpectcontinue1);
            s.addView(expectContinueCheck);
            jniCheck = vf.createCheckBox(getActivity(), "Enable JNI", remoteAccount._connection_enablejni1);
            // The JNI box is created in every case but only added on API level 17 or newer. On
            // older devices applyTo still saves its initial checked state, so the stored value is
            // kept.
            if (Build.VERSION.SDK_INT >= 17) {
                s.addView(jniCheck);
            }
            s.addView(vf.createSpacerTextView(getActivity()));
            s.addView(vf.createTextView(getActivity(), "Start folder"));
            startFolderEdit = vf.createEditText(getActivity(), remoteAccount._dest_startfolder);
            s.addView(startFolderEdit);

            s.addView(vf.createSpacerTextView(getActivity()));
            s.addView(vf.createSeparatorTextView(getActivity(), "Proxy"));
            proxyTypeSpinner = new Spinner(getActivity());
            proxyTypeLabels = new String[]{"None", "HTTP", "Socks"};
            proxyTypeValues = new String[]{"", "http", "socks"};
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proxyTypeSpinner.setAdapter(adapter2);
            // Selects the stored proxy type. A value outside the three known ones leaves the
            // default first entry, "None", selected.
            for (int i = 0; i < proxyTypeValues.length; i++) {
                if (proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
                    proxyTypeSpinner.setSelection(i);
                    break;
                }
            }
            s.addView(proxyTypeSpinner);
            // Hiding the proxy rows for "None" also turns off the proxy checks in validate, which
            // only test fields that are shown.
            proxyTypeSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                if (proxyTypeValues[position].equals("")) {
                                    proxyLayout.setVisibility(View.GONE);
                                } else {
                                    proxyLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );
            proxyLayout.addView(vf.createSpacerTextView(getActivity()));
            proxyLayout.addView(vf.createTextView(getActivity(), "Host"));
            proxyHostEdit = vf.createEditText(getActivity(), remoteAccount._proxy_host);
            proxyLayout.addView(proxyHostEdit);
            proxyLayout.addView(vf.createSpacerTextView(getActivity()));
            proxyLayout.addView(vf.createTextView(getActivity(), "Port"));
            proxyPortEdit = vf.createIntEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
            proxyLayout.addView(proxyPortEdit);
            // Hidden first, then shown again only for a stored non-empty proxy type. This sets the
            // right state before the spinner's first selection event arrives.
            proxyLayout.setVisibility(View.GONE);
            s.addView(proxyLayout);
            if (!remoteAccount._proxy_type.equals("")) {
                proxyLayout.setVisibility(View.VISIBLE);
            }

            return l;
        }

        /**
         * Writes the Advanced fields into the given account and returns the same object. The
         * buffer size and both _webdav_preemptiveauth fields have no widgets and are copied from
         * this fragment's copy. An exception stops the copying partway.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteAccount2) {
            DataRemoteaccounts remoteAccount = remoteAccount2;
            try {
                // An empty or non-numeric proxy port keeps the stored port instead of failing the
                // save.
                int portEdit_number = this.remoteAccount._proxy_port;
                try {
                    portEdit_number = Integer.parseInt(proxyPortEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                // The box means "enable", while the field means "disable", so the value is
                // inverted.
                remoteAccount._connection_disablepreemptiveauth1 = !preemptiveAuthCheck.isChecked();
                remoteAccount._compression_enabled = compressionCheck.isChecked();
                remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                remoteAccount._connection_enableexpectcontinue1 = expectContinueCheck.isChecked();
                remoteAccount._connection_enablejni1 = jniCheck.isChecked();

                remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();

                // Copied from the fragment's copy, so saving never resets these fields. A new
                // account keeps the buffer value from the onCreate presets.
                remoteAccount._other_buffer1 = this.remoteAccount._other_buffer1;
                remoteAccount._webdav_preemptiveauth_enable = this.remoteAccount._webdav_preemptiveauth_enable;
                remoteAccount._webdav_preemptiveauth_host = this.remoteAccount._webdav_preemptiveauth_host;

                // The proxy host and port are saved even when the type is "None", so entries typed
                // before switching to None are kept in the account.
                remoteAccount._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                remoteAccount._proxy_host = proxyHostEdit.getText().toString().trim();
                remoteAccount._proxy_port = portEdit_number;
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * Returns true after showing the first problem found, the same as the General tab. The
         * proxy fields are only checked while their rows are shown.
         */
        public boolean validate() {
            try {
                if (proxyHostEdit.isShown() && proxyHostEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPortEdit.isShown() && proxyPortEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
                    return true;
                }
                // Requires a leading and trailing slash. For example "/" and "/backup/" pass,
                // while "backup/", "/backup" and an empty field fail.
                if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Returns true at the first Advanced field that differs from the baseline copy. The proxy
         * port text is parsed untrimmed here, and a failed parse falls back to the stored port.
         * Any exception makes it report no changes.
         */
        public boolean hasChanges() {
            try {
                int port = this.remoteAccount._proxy_port;
                try {
                    port = Integer.parseInt(proxyPortEdit.getText().toString());
                } catch (Exception e) {
                }

                // Because the box is the inverse of the disable flag, equality means a change. For
                // example, a stored disable flag of true with the box still unchecked gives false
                // == true, which reports no change.
                if (preemptiveAuthCheck.isChecked() == this.remoteAccount._connection_disablepreemptiveauth1) return true;
                if (compressionCheck.isChecked() != this.remoteAccount._compression_enabled) return true;
                if (sslVerifyCheck.isChecked() != this.remoteAccount._connection_enablesslverification1) return true;
                if (expectContinueCheck.isChecked() != this.remoteAccount._connection_enableexpectcontinue1) return true;
                if (jniCheck.isChecked() != this.remoteAccount._connection_enablejni1) return true;
                if (!startFolderEdit.getText().toString().trim().equals(this.remoteAccount._dest_startfolder)) return true;

                if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(this.remoteAccount._proxy_type)) return true;
                if (!proxyHostEdit.getText().toString().trim().equals(this.remoteAccount._proxy_host)) return true;
                if (port != this.remoteAccount._proxy_port) return true;
            } catch (Exception e) {
            }

            return false;
        }
    }


    /**
     * Must match the literal "tab" key that onCreate reads back.
     */
    private static final String STATE_TAB = "tab";

    /**
     * Saves the tab index and the activity's account data. The account saved is the one last set
     * by onCreate or saveAndFinish, not the unsaved edits, which stay in the fragments' own
     * widgets.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt(STATE_TAB, getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype", serverType);
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Validates General before Advanced and stops at the first tab with an error, so only one
     * alert appears. A missing fragment throws inside the try and is reported as a validation
     * error.
     */
    public boolean hasValidationErrors() {
        try {
            GeneralFragment fragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment.validate()) return true;
            if (fragment1.validate()) return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Asks each tab in turn. If a fragment cannot be found, the exception is swallowed and this
     * reports no changes, so the screen closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment fragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment.hasChanges()) return true;
            if (fragment1.hasChanges()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * General applies first and Advanced second; each writes its own fields onto the same account.
     */
    public void saveAndFinish() {
        try {
            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // applyTo returns the same account it was given, so these assignments keep the
            // reference unchanged.
            remoteAccount = fragment0.applyTo(remoteAccount);
            remoteAccount = fragment1.applyTo(remoteAccount);

            // The creation time is set only on the first save, when it is still below 1, while the
            // edit time is refreshed on every save. Both are milliseconds since the epoch.
            if (remoteAccount.statistics_created < 1) {
                remoteAccount.statistics_created = (new Date()).getTime();
            }
            remoteAccount.statistics_edited = (new Date()).getTime();


            // The caller receives the edited account and its server type with RESULT_OK. Nothing
            // is written to storage here.
            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Tests the form contents without touching the account being edited. A fresh account gets the
     * type and unique id, then both tabs write their fields onto it. If anything throws, the
     * partly filled account is still passed to the tester.
     */
    public void testConnection() {
        DataRemoteaccounts remoteAccount0 = new DataRemoteaccounts();
        try {
            remoteAccount0.general_remoteaccounttype = serverType;
            // The unique id is not set by either applyTo, so it is copied here to keep the test
            // account tied to the stored one.
            remoteAccount0.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment fragment0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount0 = fragment0.applyTo(remoteAccount0);
            remoteAccount0 = fragment1.applyTo(remoteAccount0);
        } catch (Exception e) {
        }
        RemoteAccountTester.testConnection(this, saveSettings, remoteAccount0);
    }

    /**
     * Without unsaved changes this closes with RESULT_CANCELED right away. Otherwise it asks
     * whether to save or disregard; the dialog can also be dismissed, which keeps the screen open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A failed validation shows its alert and leaves the activity open
                            // with the edits intact.
                            if (hasValidationErrors() != true) {
                                saveAndFinish();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Disregard returns RESULT_CANCELED with no intent, so the caller gets
                            // no account back.
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

}
