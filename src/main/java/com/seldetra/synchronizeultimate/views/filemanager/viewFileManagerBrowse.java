/*
 * Lets the user pick a folder on one remote account and returns it to the caller. onCreate reads
 * the account, settings and start folder from the intent extras and falls back to defaults. It
 * then binds the shared service and adds a single-select file manager fragment under the tag
 * "connectionsbrowse". The toolbar menu, the up arrow and two floating buttons all go through
 * handleMenuAction, which finds the fragment by that tag to read its current folder or to create a
 * new folder. onDestroy unbinds the service, clears thumbnails, removes the buttons and can delete
 * the temp folder in the background.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.FloatingActionButton;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.ThumbnailLoader;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.StorageUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.io.File;

public class viewFileManagerBrowse extends AppCompatActivity {

    /**
     * Set only by the service connection callbacks: null until binding completes and again after a
     * disconnect.
     */
    serviceAll service = null;

    {
        // Instance initializer, so it runs each time the activity is constructed, before onCreate.
        new PickerDialogs();
    }

    DataSaveSettings settings = null;
    /**
     * An empty string means no start folder was passed, and the fragment then keeps its own
     * default folder.
     */
    String folderPath = "";
    DataRemoteaccounts remoteAccounts = null;

    FloatingActionButton doneButton = null;
    FloatingActionButton newFolderButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the window feature are applied before super.onCreate, because window
        // features must be requested before any content is set.
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Any failure while reading the extras, such as a failed cast, is ignored. Fields that are
        // still null then get the defaults below.
        try {
            if (getIntent().getExtras()!=null) {
                remoteAccounts = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
                folderPath = getIntent().getExtras().getString("_general_currentfolder");
            }
        } catch (Exception e) {}

        // These defaults let later code dereference these fields without null checks.
        if (remoteAccounts==null)
            remoteAccounts = new DataRemoteaccounts();
        if (settings==null)
            settings = new DataSaveSettings();
        if (folderPath==null)
            folderPath = "";

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle((ThemeHelper.getActivitySubtitlePadding(this) + "Browse"));
        setSupportProgressBarIndeterminateVisibility(false);

        setContentView(R.layout.start_panels_single);

        if (service==null) {
            try {
                // BIND_AUTO_CREATE starts the service if it is not running. The service field is
                // filled later and asynchronously by serviceConnection.
                bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }

        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();
        // Builds the fragment state: the account, its type looked up by general_remoteaccounttype
        // in the AccountIcons map, the tab name and a random unique id of length 17.
        DataFilemanager df = new DataFilemanager();
        df._DataRemoteaccounts = remoteAccounts;
        df._DataRemoteaccounts_uniqueid = df._DataRemoteaccounts.general_uniqueid;
        df._DataRemoteAccountsTypes = AccountIcons.getAccountTypes(this).get(remoteAccounts.general_remoteaccounttype);
        df.general_tab_name = getString(R.string.browse);
        df.general_tab_uniqueid = DialogHelper.generateUniqueId(17);
        if (!folderPath.equals(""))
            df.general_currentfolder = folderPath;
        try {
            // The settings are cloned so that forcing single-select below leaves the caller's
            // settings object unchanged. If cloning throws, df keeps the settings it already held.
            df._DataFilemanagerSettings = (DataFilemanagerSettings)settings._DataFilemanagerSettings.clone();
        } catch (Exception e) {}
        // Single-select mode, so the user picks one folder.
        df._DataFilemanagerSettings.settings_filemanager_multiselect = "single";
        // handleMenuAction and onCreateOptionsMenu look the fragment up by this tag, so a change
        // here must be made in all of them.
        ft.replace(R.id.fragment_left, FileManagerFragment.newInstance(settings, df, 1, 1, 1, 1), "connectionsbrowse");
        ft.commit();

        // Fallback colour, replaced by the theme's colorPrimary when that attribute resolves.
        int titleColor = Color.parseColor("#008AD5");

        try {
            TypedValue typedValue1 = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue1, true);
            titleColor = typedValue1.data;
        } catch (Exception e) {
        } catch (Error e) {
        }
        
        // The bottom-right button confirms the choice, the same as menu item 1 (Done).
        FloatingActionButton.Builder rbbuilder = new FloatingActionButton.Builder(this);
        rbbuilder.setIcon(getResources().getDrawable(R.drawable.icon2_ok_white));
        rbbuilder.setColor(titleColor);
        rbbuilder.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        rbbuilder.setMargins(0, 0, 16, 16);
        doneButton = rbbuilder.build();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMenuAction(1);
            }
        });
        
        // The bottom-left button runs action 3 (new folder).
        FloatingActionButton.Builder rbbuilder_addfile_folder = new FloatingActionButton.Builder(this);
        rbbuilder_addfile_folder.setIcon(getResources().getDrawable(R.drawable.ic_action_new_dark));
        rbbuilder_addfile_folder.setColor(titleColor);
        rbbuilder_addfile_folder.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        rbbuilder_addfile_folder.setMargins(0, 0, 16, 16);
        newFolderButton = rbbuilder_addfile_folder.build();
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMenuAction(3);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The New folder item is added only when the fragment's taskRunner passes
            // canSetTimes(null). If the fragment is not found yet, the lookup throws, the
            // exception is caught and the item is left out.
            FileManagerFragment browsefragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag("connectionsbrowse");
            if (browsefragment.taskRunner.canSetTimes(null)) {
                MenuItem miCreateNewFolder = menu.add(0, 3, 0, "New folder").setIcon(R.drawable.ic_action_next_item);
                MenuItemCompat.setShowAsAction(miCreateNewFolder, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        } catch (Exception e) {}

        // Item ids 1, 2 and 3 are the same codes that handleMenuAction checks.
        MenuItem miRetuen = menu.add(0, 1, 0, "Done").setIcon(R.drawable.ic_action_accept_dark);
        MenuItemCompat.setShowAsAction(miRetuen, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem miRetuenCancel = menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.ic_action_cancel_dark);
        MenuItemCompat.setShowAsAction(miRetuenCancel, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow acts as Cancel.
        if (item.getItemId() == android.R.id.home)
            return handleMenuAction(2);

        if (handleMenuAction(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the menu items and the floating buttons. Action 1 returns the fragment's current
     * folder as "_newpath" with RESULT_OK. Action 2 cancels. Action 3 creates a folder or shows a
     * "not available" toast. Returns false for unknown ids or when the fragment lookup throws, and
     * true otherwise.
     */
    public boolean handleMenuAction(int menuItemId) {
        if (menuItemId == 1) {
            try {
                FileManagerFragment df = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag("connectionsbrowse");
                // The path returned is the folder the fragment is currently showing, not a
                // selected list entry.
                String general_currentfolder = df.fileManager.general_currentfolder;

                Intent returnIntent = new Intent();
                returnIntent.putExtra("_newpath",general_currentfolder);

                try {
                    setResult(Activity.RESULT_OK, returnIntent);
                } catch (Exception e) {}

                try {
                    finish();
                } catch (Exception e) {}

            } catch (Exception e) {
                return false;
            }

            return true;
        }
        if (menuItemId == 2) {
            try {
                setResult(Activity.RESULT_CANCELED);
            } catch (Exception e) {}
            
            try {
                finish();
            } catch (Exception e) {}

            return true;
        }
        if (menuItemId == 3) {
            try {
                FileManagerFragment df = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag("connectionsbrowse");

                // Same check as in onCreateOptionsMenu. When it fails, the toast below tells the
                // user that the action is not available.
                if (df.taskRunner.canSetTimes(null)) {
                    df.newFolder();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            
            try {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {}

            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        try {
            // This throws if the service was never bound, for example when bindService failed; the
            // exception is ignored.
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        
        try {
            ThumbnailLoader.INSTANCE.clearCache();
        } catch (Exception e) {
        }

        try {
            // The floating buttons are removed from the activity's content root.
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            rootView.removeView(doneButton);
            rootView.removeView(newFolderButton);
        } catch (Exception e) {}
        
        // The temp folder is deleted on a separate thread so that onDestroy does not wait for it.
        // The thread reads settings after the activity has been torn down.
        if (settings._DataFilemanagerSettings.settings_filemanager_cleanuptemponcomplete) {
            Thread threadHelper = new Thread(new Runnable() {
                @Override
                public void run() {
                    StorageUtils.deleteTree(new File(settings._DataFilemanagerSettings.settings_filemanager_tempfolder),true);
                }
            });
            threadHelper.start();
        }
        
        super.onDestroy();

    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
}
