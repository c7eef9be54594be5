/*
 * Builds a scrolling form in code once the settings service binds. onCreateView shows a
 * placeholder and binds serviceAll, and onServiceConnected fills the form from service.settings.
 * The Save menu item copies the widgets back into that same object, re-applies the service
 * settings and saves the data. Spinners map to fixed string arrays by position, check boxes map to
 * booleans, and edit texts map to strings or ints. The widget fields exist only after showSettings
 * has run, and saving needs a bound service.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.LocalBinder;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.AppUtils;

import java.util.Arrays;

/**
 * The general settings (main menu "Settings"): the fields of the service's DataSaveSettings that
 * the app reads. Save writes them back, stores the data and re-applies the service settings.
 */
public class SettingsFragment extends Fragment {

    /**
     * Each spinner is built from its array, and saveSettings reads it back by position, so the
     * array is the mapping in both directions. Index 0 ("" here, "default" for themes) is also
     * where any stored value that is not listed falls back to.
     */
    static final String[] STARTSCREENS = {"", "overview", "syncprofiles", "remoteaccounts", "filemanager", "filemanager_firstsession", "filemanager_newsession", "log", "about"};
    static final String[] THEMES = {"default", "dark_grey_1", "light_red_1", "light_green_1", "light_orange_1", "light_bw_1"};

    ViewFactory viewFactory = new ViewFactory();
    LinearLayout layout = null;
    /**
     * Set in onServiceConnected and cleared on disconnect; Save does nothing while it is null.
     */
    serviceAll service = null;

    /**
     * These widget fields are null until showSettings runs and are replaced each time it runs.
     */
    Spinner startScreen, theme;
    CheckBox startOnBoot, serviceIcon, keepAlive, keepAliveFull, wifiLock, protect, saveToSd, encrypt, pauseAll, emailEnable, logLimitEmail, logToFile;
    EditText protectPassword, encryptPassword, tempFolder, emailHost, emailPort, emailUser, emailPassword, logMax, logLimitEmailTo, logFile, logFileSize, logFiles;

    static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        f.setArguments(new Bundle());
        return f;
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder, so this connection works only with a service
            // whose onBind returns one.
            service = ((LocalBinder) binder).getService();
            // The form is built here, not in onCreateView, because the values are held by the
            // service.
            showSettings(service.settings);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = viewFactory.createScrollView(getActivity());
        layout = viewFactory.createVerticalLayout(getActivity());
        layout.setPadding(AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10));
        // Placeholder shown until the service connects; showSettings removes it.
        layout.addView(viewFactory.createTextView(getActivity(), "Loading..."));
        scrollView.addView(layout);
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection callback
        // may arrive after this view has been returned.
        getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
        return scrollView;
    }

    @Override
    public void onDestroy() {
        // Unbinding throws if the fragment is detached or was never bound. The exception is
        // ignored so that destruction completes.
        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the id that onOptionsItemSelected checks for Save.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1 && service != null) {
            // The widgets are copied into service.settings first, so applyServiceSettings and
            // saveData both work from the new values.
            saveSettings(service.settings);
            service.applyServiceSettings();
            service.saveData();
            Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Other items, and Save while no service is bound, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    Spinner addSpinner(String title, String[] values, String value) {
        layout.addView(viewFactory.createSeparatorTextView(getActivity(), title));
        Spinner spinner = viewFactory.createSpinner(getActivity(), values);
        // indexOf gives -1 for a value not in the array, and Math.max turns that into position 0.
        // For example, a stored theme that is not listed selects "default", which Save then writes
        // back.
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
        layout.addView(spinner);
        return spinner;
    }

    CheckBox addCheck(String text, boolean checked) {
        CheckBox checkBox = viewFactory.createCheckBox(getActivity(), text, checked);
        layout.addView(checkBox);
        return checkBox;
    }

    EditText addEdit(String label, String text) {
        layout.addView(viewFactory.createTextView(getActivity(), label));
        EditText editText = viewFactory.createEditText(getActivity(), text);
        layout.addView(editText);
        return editText;
    }

    EditText addInt(String label, int value) {
        layout.addView(viewFactory.createTextView(getActivity(), label));
        // The bounds 0 and Integer.MAX_VALUE are passed to ViewFactory; toInt still guards the
        // parse when saving.
        EditText editText = viewFactory.createIntEditText(getActivity(), value, 0, Integer.MAX_VALUE);
        layout.addView(editText);
        return editText;
    }

    public void showSettings(DataSaveSettings s) {
        // Clears the placeholder and any earlier form, so a second connect rebuilds the form
        // instead of appending to it.
        layout.removeAllViews();
        startScreen = addSpinner("Start screen", STARTSCREENS, s.settings_start_startscreen);
        theme = addSpinner("Theme", THEMES, s.settings_layout_type);
        layout.addView(viewFactory.createSeparatorTextView(getActivity(), "Service"));
        startOnBoot = addCheck("Start on boot", s.settings_startonboot);
        serviceIcon = addCheck("Show service icon", s.settings_showserviceicon);
        keepAlive = addCheck("Keep device alive (wake lock)", s.settings_keepdevicealive);
        keepAliveFull = addCheck("Full wake lock", s.settings_keepdevicealive_full);
        wifiLock = addCheck("Keep WIFI lock", s.settings_keepwifilock);
        pauseAll = addCheck("Pause all start/stop rules", s._DataSyncprofilesSettings.settings_sync_pauseall);
        // These two values live in the nested sync-profile settings object, which must be non-null
        // both here and in saveSettings.
        tempFolder = addEdit("Temp folder for syncs", s._DataSyncprofilesSettings.settings_sync_tempfolder);
        layout.addView(viewFactory.createSeparatorTextView(getActivity(), "Security"));
        protect = addCheck("Protect the app with a password", s.settings_protect_enable);
        protectPassword = addEdit("App password", s.settings_protect_password);
        saveToSd = addCheck("Save settings to SD card", s.settings_saveloc_tosdcard);
        encrypt = addCheck("Encrypt settings", s.settings_encrypt_enabled);
        encryptPassword = addEdit("Settings password", s.settings_encrypt_password);
        layout.addView(viewFactory.createSeparatorTextView(getActivity(), "Email"));
        emailEnable = addCheck("Enable email", s.settings_email_enable);
        emailHost = addEdit("SMTP host", s.settings_email_host);
        emailPort = addInt("SMTP port", s.settings_email_port);
        emailUser = addEdit("Username", s.settings_email_username);
        emailPassword = addEdit("Password", s.settings_email_password);
        layout.addView(viewFactory.createSeparatorTextView(getActivity(), "Log"));
        logMax = addInt("Log entries to keep", s.settings_log_maxlogkeep);
        logLimitEmail = addCheck("Email the log when the limit is reached", s.settings_log_limitreachemail);
        logLimitEmailTo = addEdit("Email the log to", s.settings_log_limitreachemail_data);
        logToFile = addCheck("Log to file", s.settings_log_logtofile);
        logFile = addEdit("Log file", s.settings_log_logtofile_fileloc);
        logFileSize = addInt("Max file size (KB)", s.settings_log_logtofile_maxfilesize);
        logFiles = addInt("Max files", s.settings_log_logtofile_maxfiles);
    }

    static int toInt(EditText editText, int old) {
        // Falls back to the old value when the text is empty, not a number or outside the int
        // range; for example, "" or "99999999999" leave the stored value as it was.
        try { return Integer.parseInt(editText.getText().toString()); } catch (Exception e) { return old; }
    }

    public void saveSettings(DataSaveSettings s) {
        // Positions come straight from the spinners, which were filled from the same arrays, so
        // each position maps back to the listed string.
        s.settings_start_startscreen = STARTSCREENS[startScreen.getSelectedItemPosition()];
        s.settings_layout_type = THEMES[theme.getSelectedItemPosition()];
        s.settings_startonboot = startOnBoot.isChecked();
        s.settings_showserviceicon = serviceIcon.isChecked();
        s.settings_keepdevicealive = keepAlive.isChecked();
        s.settings_keepdevicealive_full = keepAliveFull.isChecked();
        s.settings_keepwifilock = wifiLock.isChecked();
        s._DataSyncprofilesSettings.settings_sync_pauseall = pauseAll.isChecked();
        s._DataSyncprofilesSettings.settings_sync_tempfolder = tempFolder.getText().toString();
        s.settings_protect_enable = protect.isChecked();
        // Text fields are stored exactly as typed, including an empty string.
        s.settings_protect_password = protectPassword.getText().toString();
        s.settings_saveloc_tosdcard = saveToSd.isChecked();
        s.settings_encrypt_enabled = encrypt.isChecked();
        s.settings_encrypt_password = encryptPassword.getText().toString();
        s.settings_email_enable = emailEnable.isChecked();
        s.settings_email_host = emailHost.getText().toString();
        // Each numeric field passes its current stored value as the fallback, so bad input leaves
        // that setting unchanged.
        s.settings_email_port = toInt(emailPort, s.settings_email_port);
        s.settings_email_username = emailUser.getText().toString();
        s.settings_email_password = emailPassword.getText().toString();
        s.settings_log_maxlogkeep = toInt(logMax, s.settings_log_maxlogkeep);
        s.settings_log_limitreachemail = logLimitEmail.isChecked();
        s.settings_log_limitreachemail_data = logLimitEmailTo.getText().toString();
        s.settings_log_logtofile = logToFile.isChecked();
        s.settings_log_logtofile_fileloc = logFile.getText().toString();
        s.settings_log_logtofile_maxfilesize = toInt(logFileSize, s.settings_log_logtofile_maxfilesize);
        s.settings_log_logtofile_maxfiles = toInt(logFiles, s.settings_log_logtofile_maxfiles);
    }
}
