/*
 * Imports a previously exported data file into the lists held by the bound serviceAll: sync
 * profiles, remote accounts, file manager sessions and settings. onCreate builds the whole screen
 * in code, restores each checkbox from values saved under "import_*" keys, and binds the service.
 * Picking a file parses it into importedData and shows only the sections that match its type. The
 * Start menu item calls startImport, which calls runImport; that method merges on a worker thread
 * and sends progress lines through appendLog to messageHandler. The running flag is shared by both
 * threads: it chooses the menu items and lets the merge loops stop early.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.CryptoUtils;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.StorageUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.serviceAll;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The screen has two panels that swap places: importContent holds the file and option form, and
 * progressContent holds the log. Only one of them is visible at a time, and the menu reflects
 * which one is shown.
 */
public class viewImport extends AppCompatActivity
{
    /**
     * Builds every view on this screen, so there is no layout resource to edit; changes to widget
     * appearance go through this factory.
     */
    ViewFactory viewFactory = new ViewFactory();
    /**
     * Used only on devices below Lollipop, where the system document picker is not available.
     */
    PickerDialogs fileChooser = new PickerDialogs();

    /**
     * Stays null until onServiceConnected runs after the asynchronous bindService call, and
     * returns to null on disconnect; runImport refuses to start while it is null.
     */
    serviceAll service = null;
    /**
     * Taken from the "_DataSaveSettings" intent extra or from saved instance state, otherwise a
     * new instance; the import itself does not read it.
     */
    DataSaveSettings settingsData = null;
    /**
     * Written by both the UI thread and the import thread. The merge loops check it after every
     * item so that a confirmed stop ends the work early, and onCreateOptionsMenu uses it to choose
     * between Stop and Start.
     */
    boolean running = false;

    /**
     * Disabled so it cannot be typed into. It holds either a filesystem path (from the intent or
     * the legacy picker) or a content Uri string (from the document picker).
     */
    EditText filePathEdit;

    /**
     * Each data kind has a Section, which is the whole block, and an Options block nested inside
     * it. The Section is hidden when the file lacks that kind of data; the Options block is hidden
     * while the kind's import checkbox is unchecked.
     */
    LinearLayout syncProfilesSection;
    LinearLayout syncProfilesOptions;
    CheckBox importSyncProfilesCheck;
    CheckBox removeSyncProfilesFirstCheck;
    CheckBox overwriteSyncProfilesCheck;

    LinearLayout settingsSection;
    LinearLayout settingsOptions;
    CheckBox importSettingsCheck;

    LinearLayout remoteAccountsSection;
    LinearLayout remoteAccountsOptions;
    CheckBox importRemoteAccountsCheck;
    CheckBox removeRemoteAccountsFirstCheck;
    CheckBox overwriteRemoteAccountsCheck;

    LinearLayout fileManagerSessionsSection;
    LinearLayout fileManagerSessionsOptions;
    CheckBox importFileManagerSessionsCheck;
    CheckBox removeFileManagerSessionsFirstCheck;
    CheckBox overwriteFileManagerSessionsCheck;
    /**
     * importContent and progressContent are both children of the scroll view, and their visibility
     * is toggled as a pair; logContent sits inside progressContent and collects the log lines.
     */
    LinearLayout importContent;
    LinearLayout progressContent;
    LinearLayout logContent;

    AdManager adManager;
    /**
     * Persists checkbox states between visits; stopOrExit writes them back and onCreate reads them
     * under the same keys.
     */
    ActivityHelper settings;

    /**
     * Routed through stopOrExit so that a running import asks for confirmation, and so that
     * leaving from the form saves the checkbox choices.
     */
    @Override
    public void onBackPressed()
    {
        stopOrExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, and the theme is applied
        // before super.onCreate so that it takes effect on this activity.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        if(adManager==null)
            adManager = new AdManager(this);

        // When the activity is opened with a file Uri, its encoded path becomes the default file.
        // If there is no data, the thrown exception is ignored and filePath keeps its initial
        // empty value.
        try {
            filePath = getIntent().getData().getEncodedPath();
        } catch(Exception ex) {}
        // A path that does not point to an existing file is cleared, so the edit field starts
        // empty instead of showing a file that cannot be read.
        if (!StorageUtils.fileExists(filePath))
            filePath = "";

        settings = new ActivityHelper(this);

        // The intent extra is read first, then saved instance state replaces it when present; an
        // empty object is the final fallback.
        try {
            if (getIntent().getExtras()!=null)
                settingsData = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch(Exception ex1) {}
        if (savedInstanceState!=null)
            try {
                settingsData = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch(Exception ex1) {}
        if (settingsData==null)
            settingsData = new DataSaveSettings();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The padding string from ThemeHelper is prefixed to the title text.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+getString(R.string.import_));

        getSupportActionBar().setSubtitle((CharSequence) null);
        setSupportProgressBarIndeterminateVisibility(false);

        // The root is a vertical layout. The scroll view gets height 0 with weight 1 so it fills
        // whatever space the banner below leaves.
        LinearLayout layout = viewFactory.createVerticalLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView scroll = viewFactory.createScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout scroll_sub = viewFactory.createVerticalLayout(this);
        scroll_sub.setPadding(DialogHelper.dpToPx(this,10), 0, DialogHelper.dpToPx(this,10), 0);
        scroll.addView(scroll_sub);
        layout.addView(scroll);

        // The banner container is always added, but it is filled only when this activity has no
        // view with id fragment_right.
        LinearLayout bannercontent = new LinearLayout(this);
        bannercontent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        try
        {
            if (findViewById(R.id.fragment_right)==null)
            {
                adManager.loadBanner(this, bannercontent, "banner_top_import");
                adManager.refreshBanner();
            }
        } catch(Exception ex) {}
        layout.addView(bannercontent);

        // All containers are created before any of them is filled, because the checkbox listeners
        // below refer to the Options layouts.
        importContent = viewFactory.createVerticalLayout(this);

        syncProfilesSection = viewFactory.createVerticalLayout(this);
        syncProfilesOptions = viewFactory.createVerticalLayout(this);

        settingsSection = viewFactory.createVerticalLayout(this);
        settingsOptions = viewFactory.createVerticalLayout(this);

        remoteAccountsSection = viewFactory.createVerticalLayout(this);
        remoteAccountsOptions = viewFactory.createVerticalLayout(this);

        fileManagerSessionsSection = viewFactory.createVerticalLayout(this);
        fileManagerSessionsOptions = viewFactory.createVerticalLayout(this);

        progressContent = viewFactory.createVerticalLayout(this);
        logContent = viewFactory.createVerticalLayout(this);

        importContent.addView(viewFactory.createSectionHeader(this, getString(R.string.import_file)));
        // Prefilled with the path taken from the intent, or empty.
        filePathEdit = viewFactory.createEditText(this, filePath);
        filePathEdit.setEnabled(false);
        importContent.addView(filePathEdit);
        Button fileButton = viewFactory.inflateButton(this);
        fileButton.setText(R.string.load_file);
        fileButton.setOnClickListener(new OpenFileClickListener());
        importContent.addView(fileButton);

        syncProfilesSection.addView(viewFactory.createSpacer(this));
        syncProfilesSection.addView(viewFactory.createSectionHeader(this, getString(R.string.sync_profiles)));
        // The initial state comes from the stored "import_dosync" value, defaulting to unchecked.
        importSyncProfilesCheck = viewFactory.createCheckBox(this, getString(R.string.import_sync_profiles), settings.getBoolean("import_dosync", false));
        // Shows the sub-options only while sync profiles are selected for import; the same pattern
        // is repeated for remote accounts and file manager sessions.
        importSyncProfilesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                try {
                    if (b) {
                        syncProfilesOptions.setVisibility(View.VISIBLE);
                    } else {
                        syncProfilesOptions.setVisibility(View.GONE);
                    }
                } catch(Exception ex) {}
            }
        });
        syncProfilesSection.addView(importSyncProfilesCheck);
        removeSyncProfilesFirstCheck = viewFactory.createCheckBox(this, getString(R.string.remove_current_sync_profiles_first), settings.getBoolean("import_dosync_removeallfirst", false));
        syncProfilesOptions.addView(removeSyncProfilesFirstCheck);
        overwriteSyncProfilesCheck = viewFactory.createCheckBox(this, getString(R.string.overwrite_sync_profiles_same_name), settings.getBoolean("import_dosync_overwriteexisting", false));
        syncProfilesOptions.addView(overwriteSyncProfilesCheck);
        // The Options block is appended last, so inside each section the order is spacer, header,
        // main checkbox, then options.
        importContent.addView(syncProfilesSection);
        syncProfilesSection.addView(syncProfilesOptions);
        // The change listener fires only on later toggles, so the initial visibility has to be set
        // here from the same stored value.
        if (!settings.getBoolean("import_dosync", false))
            syncProfilesOptions.setVisibility(View.GONE);


        remoteAccountsSection.addView(viewFactory.createSpacer(this));
        remoteAccountsSection.addView(viewFactory.createSectionHeader(this, getString(R.string.remote_accounts)));
        // Remote account options follow the same pattern as sync profiles, using the
        // "import_doremoteaccounts" keys.
        importRemoteAccountsCheck = viewFactory.createCheckBox(this, getString(R.string.import_remote_accounts), settings.getBoolean("import_doremoteaccounts", false));
        importRemoteAccountsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                try {
                    if (b) {
                        remoteAccountsOptions.setVisibility(View.VISIBLE);
                    } else {
                        remoteAccountsOptions.setVisibility(View.GONE);
                    }
                } catch(Exception ex) {}
            }
        });
        remoteAccountsSection.addView(importRemoteAccountsCheck);
        removeRemoteAccountsFirstCheck = viewFactory.createCheckBox(this, getString(R.string.remove_all_current_remote_accounts_first), settings.getBoolean("import_doremoteaccounts_removeallfirst", false));
        remoteAccountsOptions.addView(removeRemoteAccountsFirstCheck);
        overwriteRemoteAccountsCheck = viewFactory.createCheckBox(this, getString(R.string.overwrite_existing_remote_accounts), settings.getBoolean("import_doremoteaccounts_overwriteexisting", false));
        remoteAccountsOptions.addView(overwriteRemoteAccountsCheck);

        importContent.addView(remoteAccountsSection);
        remoteAccountsSection.addView(remoteAccountsOptions);
        if (!settings.getBoolean("import_doremoteaccounts", false))
            remoteAccountsOptions.setVisibility(View.GONE);




        fileManagerSessionsSection.addView(viewFactory.createSpacer(this));
        fileManagerSessionsSection.addView(viewFactory.createSectionHeader(this, getString(R.string.file_manager_sessions)));
        // File manager session options follow the same pattern, using the "import_dofmsessions"
        // keys.
        importFileManagerSessionsCheck = viewFactory.createCheckBox(this, getString(R.string.import_file_manager_sessions), settings.getBoolean("import_dofmsessions", false));
        importFileManagerSessionsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                try {
                    if (b) {
                        fileManagerSessionsOptions.setVisibility(View.VISIBLE);
                    } else {
                        fileManagerSessionsOptions.setVisibility(View.GONE);
                    }
                } catch(Exception ex) {}
            }
        });
        fileManagerSessionsSection.addView(importFileManagerSessionsCheck);
        removeFileManagerSessionsFirstCheck = viewFactory.createCheckBox(this, getString(R.string.remove_all_file_manager_sessions), settings.getBoolean("import_dofmsessions_removeallfirst", false));
        fileManagerSessionsOptions.addView(removeFileManagerSessionsFirstCheck);
        overwriteFileManagerSessionsCheck = viewFactory.createCheckBox(this, getString(R.string.overwrite_existing_file_manager_sessions_same_name), settings.getBoolean("import_dofmsessions_overwriteexisting", false));
        fileManagerSessionsOptions.addView(overwriteFileManagerSessionsCheck);
        importContent.addView(fileManagerSessionsSection);
        fileManagerSessionsSection.addView(fileManagerSessionsOptions);
        if (!settings.getBoolean("import_dofmsessions", false))
            fileManagerSessionsOptions.setVisibility(View.GONE);


        settingsSection.addView(viewFactory.createSpacer(this));
        settingsSection.addView(viewFactory.createSectionHeader(this, getString(R.string.settings)));
        // Settings have only the main checkbox; settingsOptions is added but stays empty.
        importSettingsCheck = viewFactory.createCheckBox(this, getString(R.string.import_settings), settings.getBoolean("import_dosettings", false));
        settingsSection.addView(importSettingsCheck);
        importContent.addView(settingsSection);
        settingsSection.addView(settingsOptions);



        // The log lives inside progressContent, which stays hidden until startImport swaps the
        // panels.
        progressContent.addView(logContent);

        scroll_sub.addView(importContent);
        scroll_sub.addView(progressContent);

        progressContent.setVisibility(View.GONE);

        setContentView(layout);

        // Binding is asynchronous: service stays null until onServiceConnected runs, so starting
        // an import immediately after opening may log a service error.
        if (service == null)
        {
            try {
                Intent mIntent = new Intent(this, serviceAll.class);
                bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {}
        }

        // Sets the initial section visibility from the file at the prefilled path. This reads and
        // parses the file on the UI thread.
        updateSectionVisibility();
    }

    /**
     * Can be called from any thread. It wraps the text in a message with what=0 under key "_data",
     * and messageHandler adds the line to logContent on the UI thread. It always returns false.
     */
    public boolean appendLog(String text)
    {
        try {
            Message msg = new Message();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putString("_data", text);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        } catch (Exception outerEx) {
            String errormsg = "Error 2: " + outerEx.getMessage();
        }
        return false;
    }

    /**
     * Builds Stop (id 1) while running. Otherwise it builds Start (id 2) only while the form is
     * visible, so after an import finishes and the log is shown there is no action item;
     * invalidateOptionsMenu calls elsewhere trigger this rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try {
            if (running) {
                MenuItem addItem = menu.add(0, 1, 0, getString(R.string.stop));
                MenuItemCompat.setShowAsAction(addItem.setIcon(R.drawable.ic_action_stop_dark),
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                if (importContent.getVisibility()!=View.GONE) {
                    MenuItem addItem = menu.add(0, 2, 0, getString(R.string.start));
                    MenuItemCompat.setShowAsAction(addItem.setIcon(R.drawable.ic_action_play_dark),
                            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Unbinding throws if the bind never succeeded; that exception is ignored so that
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy()
    {
        try {
            unbindService(serviceConnection);
        } catch (Exception ex) {}
        super.onDestroy();
    }

    /**
     * Ids 1 and 2 match the items created in onCreateOptionsMenu; both the Stop item and the Up
     * arrow go through stopOrExit.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            if (item.getItemId() == 2)
            {
                startImport();
            } else if (item.getItemId() == 1)
            {
                stopOrExit();
            } else if (item.getItemId() == android.R.id.home)
            {
                stopOrExit();
            } else
            {
                return super.onOptionsItemSelected(item);
            }
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Handles three cases. While running, it asks for confirmation, and Stop calls
     * onImportStopped. When not running and the log panel is showing, it returns to the form. When
     * not running and the form is showing, it saves every checkbox state and closes the activity.
     */
    @SuppressLint({"NewApi"})
    public void stopOrExit()
    {
        try {
            if (running)
            {
                new AlertDialog.Builder(this).setTitle(getString(R.string.stop)).setMessage(getString(R.string.are_you_sure)).setPositiveButton(getString(R.string.stop), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // This only clears running; the worker thread notices at its next check of
                        // the flag and then logs "Stopped...".
                        viewImport.this.onImportStopped();
                    }
                }).setNegativeButton(getString(R.string._continue), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {}
                }).setCancelable(true).create().show();
            } else {
                // An import is over and its log is shown; going back restores the form instead of
                // closing, so another file can be imported.
                if (importContent.getVisibility() == View.GONE)
                {
                    progressContent.setVisibility(View.GONE);
                    importContent.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                    getSupportActionBar().setSubtitle((CharSequence) null);
                }else {
                    // The keys written here are the same ones onCreate reads, so the choices
                    // reappear on the next visit.
                    settings.putBoolean("import_dosync", importSyncProfilesCheck.isChecked());
                    settings.putBoolean("import_dosync_removeallfirst", removeSyncProfilesFirstCheck.isChecked());
                    settings.putBoolean("import_dosync_overwriteexisting", overwriteSyncProfilesCheck.isChecked());

                    settings.putBoolean("import_doremoteaccounts", importRemoteAccountsCheck.isChecked());
                    settings.putBoolean("import_doremoteaccounts_removeallfirst", removeRemoteAccountsFirstCheck.isChecked());
                    settings.putBoolean("import_doremoteaccounts_overwriteexisting", overwriteRemoteAccountsCheck.isChecked());

                    settings.putBoolean("import_dofmsessions", importFileManagerSessionsCheck.isChecked());
                    settings.putBoolean("import_dofmsessions_removeallfirst", removeFileManagerSessionsFirstCheck.isChecked());
                    settings.putBoolean("import_dofmsessions_overwriteexisting", overwriteFileManagerSessionsCheck.isChecked());

                    settings.putBoolean("import_dosettings", importSettingsCheck.isChecked());
                    finish();
                }
            }
        } catch(Exception ex) {}
    }

    /**
     * Clears the previous run's log, swaps panels and sets running before the thread starts so the
     * menu already shows Stop; invalidateOptionsMenu sits outside the try so the menu is rebuilt
     * even if a step fails.
     */
    @SuppressLint({"NewApi"})
    public void startImport()
    {
        try {
            logContent.removeAllViews();
            importContent.setVisibility(View.GONE);
            progressContent.setVisibility(View.VISIBLE);
            running = true;
            runImport();
        } catch(Exception ex) {}
        invalidateOptionsMenu();
    }

    /**
     * Does all parsing and merging on a new thread, kept in importThread. Every exit path that
     * stops early calls onImportStopped on the UI thread so the menu goes back to its idle state.
     */
    public void runImport()
    {
        importThread = new Thread(new Runnable(){
            public void run()
            {
                try {
                    // Action bar changes must happen on the UI thread, so the subtitle update is
                    // posted there.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            try {
                                getSupportActionBar().setSubtitle(ThemeHelper.getActivityPadding(viewImport.this)+"Running...");
                            } catch(Exception ex2) {}
                        }
                    });
                    running = true;



                    // The service owns the lists being merged into, so nothing can be done until
                    // the binding has finished.
                    if (service==null)
                    {
                        appendLog("Error service connection...");
                        running = false;
                        runOnUiThread(new Runnable(){
                            public void run() {
                                onImportStopped();
                            }
                        });
                        return;
                    }



                    appendLog(getString(R.string.loading)+"...");

                    byte[] readbytes;

                    // importedData is already set when the file was parsed at selection time. Only
                    // when it is null is the file read again from the path in filePathEdit.
                    if (importedData==null) {
                        String filepath = filePathEdit.getText().toString().trim();
                        if (!StorageUtils.fileExists(filepath)) {
                            appendLog(getString(R.string.file_couldnt_be_found)+"...");
                            running = false;
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    onImportStopped();
                                }
                            });
                            return;
                        }

                        readbytes = StorageUtils.readFileBytes(new File(filepath));

                        // An existing file with no bytes is reported as holding no data instead of
                        // being passed to the parser.
                        if (readbytes.length==0)
                        {
                            appendLog(getString(R.string.no_data_was_found)+"...");
                            running = false;
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    onImportStopped();
                                }
                            });
                            return;
                        }

                        // try to read as normal object
                        try {
                            // Two formats are accepted. First the bytes are tried as a plain
                            // serialized object; if that fails, they are decrypted with
                            // CryptoUtils under a fixed key string and parsed again. If both fail,
                            // importedData stays null and the type check below rejects it.
                            importedData = SettingsStorage.deserialize(readbytes);
                        } catch(Exception ex3) {}

                        // try to read a encrypted object
                        if (importedData==null)
                        {
                            byte[] bytes = CryptoUtils.decrypt(readbytes, "EXPORT_KEY_PLACEHOLDER");
                            try {
                                importedData = SettingsStorage.deserialize(bytes);
                            } catch(Exception ex4) {}
                        }
                    }
                    Object readData = importedData;

                    // Only these five types are accepted; a null or any other object is reported
                    // as an unsupported file.
                    if (!(readData instanceof DataSaveAll) && !(readData instanceof DataRemoteaccounts) && !(readData instanceof DataFilemanagerSessions) && !(readData instanceof DataSyncprofiles) && !(readData instanceof DataSaveSettings))
                    {
                        appendLog(getString(R.string.file_not_supported_data_file)+"...");
                        running = false;
                        runOnUiThread(new Runnable(){
                            public void run() {
                                onImportStopped();
                            }
                        });
                        return;
                    }

                    // These locals hold what the file provides; null means the file has none of
                    // that kind. The local settings hides the activity's ActivityHelper field of
                    // the same name inside this method.
                    ArrayList<DataSyncprofiles> syncProfiles = null;
                    ArrayList<DataRemoteaccounts> remoteAccounts = null;
                    ArrayList<DataFilemanagerSessions> fmSessions = null;
                    DataSaveSettings settings = null;


                    // A DataSaveAll supplies all four parts, any of which may be null. A
                    // single-object file is wrapped in a one-element list, so the merge code below
                    // always works on lists. For example, a file with one DataRemoteaccounts gives
                    // remoteAccounts size 1 and leaves the other three null.
                    if (readData instanceof DataSaveAll) {
                        syncProfiles = ((DataSaveAll)readData)._data_syncprofiles;
                        remoteAccounts=((DataSaveAll)readData)._data_remoteaccounts;
                        fmSessions=((DataSaveAll)readData)._data_filemanagersessions;
                        settings=((DataSaveAll)readData)._data_settings;
                        appendLog(getString(R.string.version_found)+" "+((DataSaveAll)readData)._version+"...");
                    } else if (readData instanceof DataSyncprofiles) {
                        syncProfiles = new ArrayList<>();
                        syncProfiles.add((DataSyncprofiles)readData);
                        appendLog(getString(R.string.version_found)+" "+((DataSyncprofiles)readData)._version+"...");
                    } else if (readData instanceof DataRemoteaccounts) {
                        remoteAccounts = new ArrayList<>();
                        remoteAccounts.add((DataRemoteaccounts)readData);
                        appendLog(getString(R.string.version_found)+" "+((DataRemoteaccounts)readData)._version+"...");
                    }
                    else if (readData instanceof DataFilemanagerSessions) {
                        fmSessions = new ArrayList<>();
                        fmSessions.add((DataFilemanagerSessions)readData);
                        appendLog(getString(R.string.version_found)+" "+((DataFilemanagerSessions)readData)._version+"...");
                    }
                    else if (readData instanceof DataSaveSettings) {
                        settings = (DataSaveSettings)readData;
                        appendLog(getString(R.string.version_found)+" "+((DataSaveSettings)readData)._version+"...");
                    }



                    // report what the file contains
                    if (syncProfiles!=null)
                    appendLog(getString(R.string.synchronize_profiles_found)+" "+syncProfiles.size()+"...");

                    if (remoteAccounts!=null)
                        appendLog(getString(R.string.remote_accounts_found)+" "+remoteAccounts.size()+"...");

                    if (fmSessions!=null)
                        appendLog(getString(R.string.file_manager_sessions_found)+" "+fmSessions.size()+"...");

                    if (settings!=null)
                        appendLog(getString(R.string.settings_found)+" 1...");




                    // Remote accounts are merged first because the sync profile and file manager
                    // session steps below check their linked accounts against
                    // service.remoteAccounts, so accounts from the same file can satisfy those
                    // checks.
                    if (remoteAccounts!=null && importRemoteAccountsCheck.isChecked())
                    {
                        if (removeRemoteAccountsFirstCheck.isChecked()) {
                            appendLog(getString(R.string.removing_existing_remote_accounts)+"...");
                            service.remoteAccounts.clear();
                        }

                        // An existing account matches on the same general_uniqueid or on a
                        // general_name that is equal ignoring case. For example, an existing
                        // "Home" with a different id still matches an imported "home". With
                        // overwrite set, every match is removed through the iterator (removing
                        // from the list directly inside the loop would throw) and the import is
                        // added. Without it, the import is skipped.
                        for (DataRemoteaccounts remoteaccountsToAdd : remoteAccounts)
                        {
                            boolean added = true;
                            // check if same name or uniqueid exists
                            for (Iterator<DataRemoteaccounts> iterator1 = service.remoteAccounts.iterator(); iterator1.hasNext();)
                            {
                                DataRemoteaccounts cd1 = iterator1.next();

                                if (remoteaccountsToAdd.general_uniqueid.equals(cd1.general_uniqueid) || remoteaccountsToAdd.general_name.equalsIgnoreCase(cd1.general_name)){
                                    if (overwriteRemoteAccountsCheck.isChecked())
                                    {
                                        added = true;
                                        iterator1.remove();
                                    }
                                    else {
                                        added = false;
                                        appendLog("Remote account '"+remoteaccountsToAdd.general_name+"' skipped, already exists...");
                                    }
                                }
                                if (!running)
                                    break;
                            }
                            if (added) {
                                service.remoteAccounts.add(remoteaccountsToAdd);
                                appendLog("Remote account '"+remoteaccountsToAdd.general_name+"' added...");
                            }
                            if (!running)
                                break;
                        }
                    }


                    // Clearing profiles first stops every running sync through the service, so no
                    // sync keeps running for a profile that is no longer in the list.
                    if (syncProfiles!=null && importSyncProfilesCheck.isChecked())
                    {
                        if (removeSyncProfilesFirstCheck.isChecked()) {
                            appendLog("Removing existing profiles...");
                            service.stopAllSyncs(true);
                            service.syncProfiles.clear();
                        }

                        for (DataSyncprofiles syncProfileToAdd : syncProfiles)
                        {
                            // check if remote accounts exist
                            boolean exists = false;

                            // A profile is kept if either of its non-empty connection ids matches
                            // an account now in the service. Empty ids are excluded so they cannot
                            // match an account whose id is also empty.
                            for (Iterator<DataRemoteaccounts> iterator2 = service.remoteAccounts.iterator(); iterator2.hasNext();)
                            {
                                DataRemoteaccounts cd3 = iterator2.next();
                                if ((!syncProfileToAdd._connection1_uniqueid.equals("") && cd3.general_uniqueid.equals(syncProfileToAdd._connection1_uniqueid)) || (!syncProfileToAdd._connection2_uniqueid.equals("") && cd3.general_uniqueid.equals(syncProfileToAdd._connection2_uniqueid)))
                                    exists = true;
                            }

                            // A connection1 id beginning with "internal" passes without any
                            // account, so a profile whose first side is internal is kept even when
                            // the account list is empty.
                            if (!exists && syncProfileToAdd._connection1_uniqueid.startsWith("internal"))
                                exists = true;

                            if (!exists) {
                                appendLog("Synchronization profile '"+syncProfileToAdd.general_name+"' skipped, connected remote account not found...");
                                continue;
                            }

                            boolean added = true;
                            // check if same name or uniqueid exists
                            for (Iterator<DataSyncprofiles> iterator1 = service.syncProfiles.iterator(); iterator1.hasNext();)
                            {
                                DataSyncprofiles cd1 = iterator1.next();

                                // Uses the same id-or-name matching as for remote accounts, but
                                // before an overwritten profile is removed, its sync is stopped by
                                // unique id.
                                if (syncProfileToAdd.general_uniqueid.equals(cd1.general_uniqueid) || syncProfileToAdd.general_name.equalsIgnoreCase(cd1.general_name)){
                                    if (overwriteSyncProfilesCheck.isChecked())
                                    {
                                        service.stopSync(cd1.general_uniqueid);
                                        added = true;
                                        iterator1.remove();
                                    }
                                    else {
                                        added = false;
                                        appendLog("Synchronization profile '"+syncProfileToAdd.general_name+"' skipped, already exists...");
                                    }
                                }
                                if (!running)
                                    break;
                            }
                            if (added) {
                                // The profile's general_uniqueint is replaced with a value chosen
                                // by SettingsStorage.nextFreeUniqueInt over the current list.
                                // Because this happens after overwritten entries are removed, the
                                // list it sees no longer contains them.
                                syncProfileToAdd.general_uniqueint = SettingsStorage.nextFreeUniqueInt(service.syncProfiles);
                                service.syncProfiles.add(syncProfileToAdd);
                                appendLog("Synchronization profile '"+syncProfileToAdd.general_name+"' added...");
                            }
                            if (!running)
                                break;
                        }
                    }



                    // Every DataFilemanager entry in a session must reference an account, either
                    // in service.remoteAccounts or in AccountIcons.getInternalAccounts. The first
                    // entry that matches neither marks the whole session as skipped. A session
                    // with no entries passes.
                    if (fmSessions!=null && importFileManagerSessionsCheck.isChecked())
                    {
                        if (removeFileManagerSessionsFirstCheck.isChecked()) {
                            appendLog("Removing existing file manager sessions...");
                            service.fileManagerSessions.clear();
                        }

                        for (DataFilemanagerSessions fmSessionsToAdd : fmSessions)
                        {
                            // check if remote accounts exist
                            boolean exists = true;
                            for (Iterator<DataFilemanager> iterator2 = fmSessionsToAdd.general_data_filemanager.iterator(); iterator2.hasNext();)
                            {
                                DataFilemanager cd5 = iterator2.next();

                                boolean foundRA = false;
                                for (Iterator<DataRemoteaccounts> iterator3 = service.remoteAccounts.iterator(); iterator3.hasNext();)
                                {
                                    DataRemoteaccounts cd3 = iterator3.next();
                                    if (cd5._DataRemoteaccounts_uniqueid.equals(cd3.general_uniqueid))
                                        foundRA = true;
                                }
                                if (!foundRA) {
                                    for (Iterator<DataRemoteaccounts> iterator3 = AccountIcons.getInternalAccounts(viewImport.this).iterator(); iterator3.hasNext();) {
                                        DataRemoteaccounts cd2 = iterator3.next();
                                        if (cd5._DataRemoteaccounts_uniqueid.equals(cd2.general_uniqueid))
                                            foundRA = true;
                                    }
                                    if (!foundRA) {
                                        exists = false;
                                        break;
                                    }
                                }
                            }

                            if (!exists) {
                                appendLog("File manager session '"+fmSessionsToAdd.general_name+"' skipped, connected remote account not found...");
                                continue;
                            }

                            // Duplicate handling matches the remote account rules: same unique id,
                            // or same name ignoring case, with overwrite deciding whether the
                            // existing entry is replaced or the import is skipped.
                            boolean added = true;
                            // check if same name or uniqueid exists
                            for (Iterator<DataFilemanagerSessions> iterator1 = service.fileManagerSessions.iterator(); iterator1.hasNext();)
                            {
                                DataFilemanagerSessions cd1 = iterator1.next();

                                if (fmSessionsToAdd.general_uniqueid.equals(cd1.general_uniqueid) || fmSessionsToAdd.general_name.equalsIgnoreCase(cd1.general_name)){
                                    if (overwriteFileManagerSessionsCheck.isChecked())
                                    {
                                        added = true;
                                        iterator1.remove();
                                    }
                                    else {
                                        added = false;
                                        appendLog("File manager session '"+fmSessionsToAdd.general_name+"' skipped, already exists...");
                                    }
                                }
                                if (!running)
                                    break;
                            }
                            if (added) {
                                service.fileManagerSessions.add(fmSessionsToAdd);
                                appendLog("File manager session '"+fmSessionsToAdd.general_name+"' added...");
                            }
                            if (!running)
                                break;
                        }
                    }


                    // Settings are not merged; the service's settings object is replaced as a
                    // whole.
                    if (settings!=null && importSettingsCheck.isChecked())
                    {
                        appendLog("Importing settings...");
                        service.settings=settings;
                    }

                    // A stopped import skips saving. Items already merged before the stop remain
                    // in the service's in-memory lists.
                    if (running) {
                        appendLog("Saving...");
                        service.saveData();
                    }


                    if (running) {
                        appendLog("Done...");
                    } else {
                        appendLog("Stopped...");
                    }


                    // Resets running and rebuilds the menu on the UI thread after a completed or
                    // stopped run.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            onImportStopped();
                        }
                    });
                } catch (Exception ex) {
                    try {
                        // Stored in a field so the posted Runnable can read it. The UI thread then
                        // clears running and logs the message.
                        errorMessage = "Error: "+ex.getMessage();
                        runOnUiThread(new Runnable(){
                            public void run() {
                                try {
                                    running = false;
                                    appendLog(errorMessage);
                                } catch(Exception ex2) {}
                            }
                        });
                    } catch(Exception ex2) {}
                }

                // Runs after the main body completes or throws; the early returns above leave
                // run() before reaching this point.
                runOnUiThread(new Runnable(){
                    public void run() {
                        try {
                            getSupportActionBar().setSubtitle((CharSequence) null);
                        } catch(Exception ex2) {}
                    }
                });
            }
        });
        importThread.start();
    }






    /**
     * The binder is cast to LocalBinder to get the service instance directly, so the service's
     * lists are changed in place by runImport.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };



    /**
     * Links the document picker request to the branch in onActivityResult that handles its result.
     */
    int openFileRequestCode = 11;
    Uri selectedUri = null;

    /**
     * A picked Uri is shown in the edit field and read on a background thread. The bytes are
     * parsed with the same plain-then-decrypted attempts as runImport, and the sections are
     * updated on the UI thread. A handled result returns early; any other request, or a missing
     * result, falls through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == openFileRequestCode)
        {
            if (resultCode == RESULT_CANCELED)
                return;

            if (data!=null)
            {
                try {
                    selectedUri = data.getData();
                    String selectedFileUri = "Uri: " + selectedUri.toString();
                    filePathEdit.setText(selectedUri.toString());

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ParcelFileDescriptor parcelFileDescriptor =
                                        getContentResolver().openFileDescriptor(selectedUri, "r");
                                FileInputStream fileInputStream =
                                        new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                                // The buffer is sized from the descriptor's stat size. read may
                                // return fewer bytes than asked, so the loop continues until the
                                // buffer is full or the stream ends. For example, a 10000-byte
                                // file read in chunks of 4096, 4096 and 1808 ends with offset
                                // 10000.
                                byte[] readbytes = new byte[(int)parcelFileDescriptor.getStatSize()];
                                int offset = 0;
                                while (offset<readbytes.length) {
                                    int read = fileInputStream.read(readbytes, offset, readbytes.length-offset);
                                    if (read<0) {
                                        break;
                                    }
                                    offset += read;
                                }

                                fileInputStream.close();
                                parcelFileDescriptor.close();

                                // Cleared first so that data from an earlier file does not remain
                                // when this file fails to parse. runImport then falls back to the
                                // path in filePathEdit.
                                importedData = null;

                                // try to read as normal object
                                try {
                                    importedData = SettingsStorage.deserialize(readbytes);
                                } catch(Exception ex3) {}

                                // try to read a encrypted object
                                if (importedData==null)
                                {
                                    byte[] bytes = CryptoUtils.decrypt(readbytes, "EXPORT_KEY_PLACEHOLDER");
                                    try {
                                        importedData = SettingsStorage.deserialize(bytes);
                                    } catch(Exception ex4) {}
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        try {
                                            // Shows only the sections the file can supply.
                                            // DataSaveAll, a DataSaveSettings on its own, or
                                            // anything unparsed falls through to showing all four
                                            // sections.
                                            if (importedData instanceof DataSaveAll)
                                            {
                                                syncProfilesSection.setVisibility(View.VISIBLE);
                                                settingsSection.setVisibility(View.VISIBLE);
                                                remoteAccountsSection.setVisibility(View.VISIBLE);
                                                fileManagerSessionsSection.setVisibility(View.VISIBLE);
                                            }else if (importedData instanceof DataRemoteaccounts) {
                                                syncProfilesSection.setVisibility(View.GONE);
                                                settingsSection.setVisibility(View.GONE);
                                                remoteAccountsSection.setVisibility(View.VISIBLE);
                                                fileManagerSessionsSection.setVisibility(View.GONE);
                                            }else if (importedData instanceof DataFilemanagerSessions) {
                                                syncProfilesSection.setVisibility(View.GONE);
                                                settingsSection.setVisibility(View.GONE);
                                                remoteAccountsSection.setVisibility(View.GONE);
                                                fileManagerSessionsSection.setVisibility(View.VISIBLE);
                                            }else if (importedData instanceof DataSyncprofiles) {
                                                syncProfilesSection.setVisibility(View.VISIBLE);
                                                settingsSection.setVisibility(View.GONE);
                                                remoteAccountsSection.setVisibility(View.GONE);
                                                fileManagerSessionsSection.setVisibility(View.GONE);
                                            } else {
                                                syncProfilesSection.setVisibility(View.VISIBLE);
                                                settingsSection.setVisibility(View.VISIBLE);
                                                remoteAccountsSection.setVisibility(View.VISIBLE);
                                                fileManagerSessionsSection.setVisibility(View.VISIBLE);
                                            }
                                        } catch(Exception ex) {
                                            Log.e("Error 1", "Error 3", ex);
                                        }
                                    }
                                });
                            } catch(Exception ex) {
                                Log.e("Error 1", "Error 3", ex);
                            }
                        }
                    });
                    thread.start();
                    return;
                }catch(Exception ex) {
                    Log.e("Error 1", "Error 2", ex);
                }
            }
        }

        // Reached for other request codes, for a null result intent, and when setting up the read
        // above threw.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch(Exception ex) {
        } catch(Error er) {
        }
    }

    /**
     * Created as a field during construction on the UI thread, so handleMessage runs there. Each
     * line is inserted at index 0, so the newest message appears at the top of the log.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                if (msg.what == 0)
                {
                    String data = msg.getData().getString("_data");
                    logContent.addView(viewFactory.createTextView(viewImport.this, data), 0);
                }
            } catch(Exception ex) {}
        }
    };

    /**
     * Kept so that the item click listener can close the dialog once a file is chosen.
     */
    AlertDialog fileDialog = null;
    /**
     * On Lollipop and later, opens the system document picker for any openable file, and the
     * result arrives in onActivityResult. Older devices use the PickerDialogs list: tapping a
     * directory lists its contents, and tapping a file puts its path in the edit field and
     * refreshes the sections.
     */
    final class OpenFileClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, openFileRequestCode);
                } else {
                    AlertDialog.Builder builder = fileChooser.createFileOpenDialog(
                            viewImport.this,
                            getString(R.string.select),
                            null,
                            "",
                            null);

                    fileChooser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            File sel = null;
                            try
                            {
                                // folderPaths is indexed by the clicked list position, so it gives
                                // the full path of the tapped entry.
                                sel = new File(fileChooser.folderPaths.get(position));
                                if (sel.isDirectory())
                                {
                                    if (sel.canRead())
                                    {
                                        fileChooser.listDirectory(fileChooser.folderPaths.get(position));
                                    }
                                    else
                                    {
                                        // An unreadable directory is not entered; its name
                                        // replaces the "%message%" placeholder in the error text.
                                        DialogHelper.showMessage(viewImport.this, getString(R.string.error), getString(R.string.error_).replace("%message%", sel.getName()));
                                    }
                                }
                                else
                                {
                                    String selectedFile = fileChooser.folderPaths.get(position);
                                    filePathEdit.setText(selectedFile);
                                    if (fileDialog!=null)
                                        fileDialog.dismiss();
                                    // Reads and parses the newly chosen file to decide which
                                    // sections to show; it also sets importedData, which runImport
                                    // then reuses.
                                    updateSectionVisibility();
                                }
                            } catch(Exception ex) {}
                        }
                    });
                    // Cancelling the dialog shows a message only; the previous path stays in the
                    // edit field.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            try {
                                DialogHelper.showMessage(viewImport.this, getString(R.string.cancelled), getString(R.string.please_try_again));
                            } catch(Exception ex) {}
                        }
                    });

                    fileDialog = builder.show();

                }
            } catch(Exception ex) {
                Log.e("Error 1", "Error 1", ex);
            }
        }
    }

    /**
     * Holds the worker thread started by runImport.
     */
    Thread importThread = null;
    /**
     * Written by the worker thread and read by the Runnable it posts to the UI thread.
     */
    String errorMessage = "";

    /**
     * Must be initialised before onCreate runs, because the intent path is assigned to it and may
     * be replaced with an empty string.
     */
    String filePath = "";

    /**
     * Shared parse result. It is set by onActivityResult and updateSectionVisibility and read by
     * runImport, where a non-null value means the file is not read again.
     */
    Object importedData = null;

    /**
     * The filesystem-path counterpart of the Uri handling in onActivityResult. It reads the file
     * synchronously and applies the same type-to-section mapping. A missing or empty file shows
     * all four sections and leaves importedData unchanged.
     */
    public void updateSectionVisibility()
    {
        byte[] readbytes = null;
        String filepath = "";
        try {
            filepath = filePathEdit.getText().toString().trim();
            // With no readable file there is nothing to filter by, so every section is offered.
            if (!StorageUtils.fileExists(filepath))
            {
                syncProfilesSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteAccountsSection.setVisibility(View.VISIBLE);
                fileManagerSessionsSection.setVisibility(View.VISIBLE);
                return;
            }
        } catch(Exception ex) {}

        try {
            readbytes = StorageUtils.readFileBytes(new File(filepath));

            if (readbytes.length==0)
            {
                syncProfilesSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteAccountsSection.setVisibility(View.VISIBLE);
                fileManagerSessionsSection.setVisibility(View.VISIBLE);
                return;
            }
        }catch(Exception ex) {}

        try {
            // Reset before parsing so that a failed parse leaves null instead of the previous
            // file's data.
            importedData = null;
            try {
                importedData = SettingsStorage.deserialize(readbytes);
            } catch(Exception ex3) {}

            // try to read a encrypted object
            if (importedData==null)
            {
                byte[] bytes = CryptoUtils.decrypt(readbytes, "EXPORT_KEY_PLACEHOLDER");
                try {
                    importedData = SettingsStorage.deserialize(bytes);
                } catch(Exception ex4) {}
            }


            // Same mapping as in onActivityResult. For example, a file holding only
            // DataSyncprofiles hides settings, remote accounts and file manager sessions.
            if (importedData instanceof DataSaveAll)
            {
                syncProfilesSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteAccountsSection.setVisibility(View.VISIBLE);
                fileManagerSessionsSection.setVisibility(View.VISIBLE);
            }else if (importedData instanceof DataRemoteaccounts) {
                syncProfilesSection.setVisibility(View.GONE);
                settingsSection.setVisibility(View.GONE);
                remoteAccountsSection.setVisibility(View.VISIBLE);
                fileManagerSessionsSection.setVisibility(View.GONE);
            }else if (importedData instanceof DataFilemanagerSessions) {
                syncProfilesSection.setVisibility(View.GONE);
                settingsSection.setVisibility(View.GONE);
                remoteAccountsSection.setVisibility(View.GONE);
                fileManagerSessionsSection.setVisibility(View.VISIBLE);
            }else if (importedData instanceof DataSyncprofiles) {
                syncProfilesSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.GONE);
                remoteAccountsSection.setVisibility(View.GONE);
                fileManagerSessionsSection.setVisibility(View.GONE);
            } else {
                syncProfilesSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteAccountsSection.setVisibility(View.VISIBLE);
                fileManagerSessionsSection.setVisibility(View.VISIBLE);
            }

        }catch(Exception ex) {}
    }

    /**
     * Clearing running makes the worker's loops stop at their next check, and the rebuilt menu
     * drops Stop, showing Start only if the form is visible.
     */
    @SuppressLint({"NewApi"})
    public void onImportStopped()
    {
        running = false;
        invalidateOptionsMenu();
    }
}
