/*
 * Edits the shell settings of one remote account across three swipeable tabs and returns the
 * edited account to the calling activity. onCreate takes the account, the account list and the
 * save settings from the saved state or the intent extras, fills in defaults for a new account,
 * and passes one Bundle holding them to all three tab fragments. The General and Advanced tabs
 * come from viewRemoteaccountSFTP; ShellTab, defined here, builds the terminal and shell options.
 * The Save, Test and close paths find the three fragments by their pager position tags. They then
 * ask each fragment in turn to validate its input, to report changes, or to copy its fields into a
 * DataRemoteaccounts. Saving stamps the timestamps and finishes with RESULT_OK and the account;
 * closing without saving finishes with RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity for the editor, with a fixed account type of "ssh1"; it keeps the loaded data in fields
 * so onSaveInstanceState can write it back into the Bundle on recreation.
 */
public class viewRemoteaccountShell extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Display name used in the title; it is replaced in onCreate when AccountIcons knows the type
     * in remoteAccountType.
     */
    String remoteAccountName = "SSH";
    /**
     * Written into every new account, into the temporary account used by the connection test, and
     * into the "_servertype" result extra.
     */
    String remoteAccountType = "ssh1";

    /**
     * Starting account for the editor; onCreate replaces null with a new account, so the other
     * methods can read it without a null check.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;
    ActionBarPagerAdapter pagerAdapter;

    /**
     * Back goes through the same unsaved-changes prompt as the Up arrow in the action bar.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The theme is applied before super.onCreate and before any view is built by this
        // activity.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // A missing key or a failed cast is swallowed here, which leaves the field null; the
        // default blocks below then replace it.
        try {
            if (getIntent().getExtras()!=null) {
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Saved state is read after the extras, so on recreation it overrides them; a key that is
        // missing there sets the field to null, and the defaults below fill it again.
        if (savedInstanceState!=null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        if (remoteAccounts==null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        // A new account starts as type "ssh1" on port 22 with the cipher type "auto"; accounts
        // from extras or saved state keep their own values.
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = remoteAccountType;
            remoteAccount._dest_port1 = 22;
            remoteAccount._ssh_cipher_type = "auto";
        }
        if (saveSettings==null)
            saveSettings = new DataSaveSettings();
        // The type map is looked up twice; only when it has an entry for "ssh1" do the display
        // name and the action bar icon change.
        if (AccountIcons.getAccountTypes(this).get(remoteAccountType)!=null) {
            DataRemoteAccountsTypes tmp1 = AccountIcons.getAccountTypes(this).get(remoteAccountType);
            remoteAccountName = tmp1._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tmp1._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is the theme's padding prefix followed by the account type's display name.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + remoteAccountName);
        getSupportActionBar().setNavigationMode(2); // tab navigation mode
        // The progress indicator requested above starts hidden.
        setSupportProgressBarIndeterminateVisibility(false);
        
        pager = new ViewPager(this);
        // The id must stay R.id.pager, because every fragment lookup below builds its tag from
        // AppUtils.getFragmentTag(R.id.pager, index).
        pager.setId(R.id.pager);
        // A limit of 20 is far above the three pages, so all tab fragments stay created and the
        // tag lookups in the save, validate and test paths can find the tabs the user never
        // opened.
        pager.setOffscreenPageLimit(20);

        setContentView(pager);

        pagerAdapter = new ActionBarPagerAdapter(this, pager);

        // All three tabs get this same Bundle, and each fragment reads its starting account from
        // "_DataRemoteaccounts".
        Bundle tmpData = new Bundle();
        tmpData.putSerializable("_DataRemoteaccounts", remoteAccount);
        tmpData.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        tmpData.putSerializable("_DataSaveSettings", saveSettings);

        // Tab order fixes the pager indices: 0 is General, 1 is Shell and 2 is Advanced, matching
        // the indices passed to getFragmentTag and the casts in the methods below.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerAdapter.addTab(generalTab, viewRemoteaccountSFTP.GeneralTabFragment.class, tmpData);
        ActionBar.Tab shellTab = getSupportActionBar().newTab();
        shellTab.setText("Shell");
        pagerAdapter.addTab(shellTab, ShellTab.class, tmpData);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        pagerAdapter.addTab(advancedTab, viewRemoteaccountSFTP.AdvancedTabFragment.class, tmpData);

        // Restores the tab index that onSaveInstanceState stored under "tab"; an invalid index is
        // swallowed, and the tab selection is left as set up above.
        try {
            if (savedInstanceState!=null)
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        } catch (Exception e) {}

    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (Save) and 2 (Test) are the ids that onOptionsItemSelected checks.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true; // true for the menu to be displayed; if you return false it will not be shown.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is handled like Back, so unsaved changes still prompt before the activity
        // closes.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // hasValidationErrors shows its own alert and returns true on a problem, so saving
            // only happens when it returns false.
            if (!hasValidationErrors())
                saveAndExit();
        } else if (item.getItemId() == 2) {
            // Testing uses the same validation as saving, so a connection is never tried with
            // input that the tabs reject.
            if (!hasValidationErrors())
                testConnection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current tab and the loaded data so onCreate can rebuild the same state; a
        // failure here is swallowed and the base class still saves its own state.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when saving or testing must stop. The General, Shell and Advanced tabs are
     * checked in that order, the first tab that reports an error ends the check, and that tab
     * shows its own alert. A missing fragment makes the cast yield null, and the call on it
     * throws; that exception or any other is shown as an alert and counted as an error.
     */
    public boolean hasValidationErrors() {
        try {
            viewRemoteaccountSFTP.GeneralTabFragment _fragment1 = (viewRemoteaccountSFTP.GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            ShellTab _fragment2 = (ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            viewRemoteaccountSFTP.AdvancedTabFragment _fragment3 = (viewRemoteaccountSFTP.AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));

            if (_fragment1.validateGeneralTab())
                return true;
            else if (_fragment2.validateInput())
                return true;
            else if (_fragment3.validateAdvancedTab())
                return true;
            else
                return false;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true as soon as one tab reports a change, checking General, Shell, then Advanced.
     * Any exception, such as a fragment that cannot be found, counts as no changes, so
     * confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            viewRemoteaccountSFTP.GeneralTabFragment _fragment1 = (viewRemoteaccountSFTP.GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            ShellTab _fragment2 = (ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            viewRemoteaccountSFTP.AdvancedTabFragment _fragment3 = (viewRemoteaccountSFTP.AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));

            if (_fragment1.isGeneralTabChanged())
                return true;
            else if (_fragment2.hasChanges())
                return true;
            else if (_fragment3.isAdvancedTabChanged())
                return true;
            else
                return false;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Copies each tab's fields into the loaded account object, stamps it and returns it. Each tab
     * writes in order General, Shell, Advanced, so if two tabs set the same field, the later call
     * decides its value.
     */
    public void saveAndExit() {
        try {
            viewRemoteaccountSFTP.GeneralTabFragment _fragment1 = (viewRemoteaccountSFTP.GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            ShellTab _fragment2 = (ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            viewRemoteaccountSFTP.AdvancedTabFragment _fragment3 = (viewRemoteaccountSFTP.AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));

            _fragment1.fillRemoteAccount(remoteAccount);
            _fragment2.collectSettings(remoteAccount);
            _fragment3.fillRemoteAccount(remoteAccount);

            // Only an account whose created time is below 1 gets a creation stamp, so an existing
            // account keeps its original time; the edited time is set on every save, in
            // milliseconds since the epoch.
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the edited account and the fixed type string together with
            // RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", remoteAccountType);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a separate account from the current form so the loaded account stays unchanged by a
     * test. Only the type and the unique id come from the loaded account; everything else comes
     * from the three tabs.
     */
    public void testConnection() {
        DataRemoteaccounts tmp1 = new DataRemoteaccounts();
        try {
            tmp1.general_remoteaccounttype = remoteAccountType;
            tmp1.general_uniqueid = remoteAccount.general_uniqueid;

            viewRemoteaccountSFTP.GeneralTabFragment _fragment1 = (viewRemoteaccountSFTP.GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            ShellTab _fragment2 = (ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            viewRemoteaccountSFTP.AdvancedTabFragment _fragment3 = (viewRemoteaccountSFTP.AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));

            _fragment1.fillRemoteAccount(tmp1);
            _fragment2.collectSettings(tmp1);
            _fragment3.fillRemoteAccount(tmp1);
        } catch (Exception e) {}

        // The temporary account and the save settings are passed to
        // RemoteAccountTester.testChannelConnection.
        RemoteAccountTester.testChannelConnection(this, saveSettings, tmp1);
    }

    /**
     * Asks before discarding work only when hasUnsavedChanges reports a change; otherwise the
     * activity finishes at once with RESULT_CANCELED.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog closes when a button is tapped; if validation fails here,
                            // the activity stays open and the tab's alert explains why.
                            if (!hasValidationErrors())
                                saveAndExit();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Disregard returns RESULT_CANCELED with no data, so the caller gets no
                    // account back.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }

    }

    /**
     * Fragment for the Shell tab. It builds its widgets in code from the account in its arguments,
     * and it reads them back in collectSettings, validateInput and hasChanges. Those three methods
     * need onCreateView to have run; before that the widget fields are null, and their catch
     * blocks decide the outcome.
     */
    public static class ShellTab extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();

        /**
         * Baseline account: it gives the widgets their starting values and is what hasChanges
         * compares against.
         */
        DataRemoteaccounts remoteAccount = null;

        /**
         * Each Names array holds the labels shown in a spinner, and the Values array with the same
         * prefix holds the stored strings at the same indices, so a spinner position indexes both.
         */
        String[] archNames;
        String[] archValues;
        CheckBox topBarCheck;
        CheckBox clearCommandCheck;
        CheckBox customCommandCheck;
        EditText mainCommandEdit;
        EditText argumentsEdit;
        CheckBox cursorBlinkCheck;
        CheckBox customColorsCheck;
        EditText fontColorEdit;
        EditText backgroundColorEdit;
        EditText fontSizeEdit;
        String[] controlKeyNames;
        String[] controlKeyValues;
        Spinner controlKeySpinner;
        Spinner fnKeySpinner;
        String[] backpressNames;
        String[] backpressValues;
        Spinner backpressSpinner;
        CheckBox altSendEscCheck;
        CheckBox utf8Check;
        CheckBox mouseEventsCheck;
        String[] terminalTypeNames;
        String[] terminalTypeValues;
        Spinner terminalTypeSpinner;
        String[] imeNames;
        String[] imeValues;
        Spinner imeSpinner;

        Spinner archSpinner;
        /**
         * Holds the architecture and custom-command section, which is only added to the screen for
         * "internalshell1" accounts.
         */
        LinearLayout archLayout;
        /**
         * customCommandLayout and colorLayout are shown or hidden by their checkboxes.
         */
        LinearLayout customCommandLayout;
        LinearLayout colorLayout;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Layout is mainView containing a ScrollView containing mainView2, so all options
            // scroll together; mainView2 gets 10 dp of padding on the left and right.
            LinearLayout mainView = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout mainView2 = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(mainView2);
            mainView.addView(scrollView);
            mainView2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
            
            // These containers are created before the widgets so the checkbox listeners below can
            // refer to them.
            archLayout = layoutBuilder.createLinearLayout(getActivity());
            customCommandLayout = layoutBuilder.createLinearLayout(getActivity());
            colorLayout = layoutBuilder.createLinearLayout(getActivity());

            View tmp2;

            archLayout.addView(layoutBuilder.createHeader(getActivity(), "Shell architecture"));
            archNames = new String[]{"Automatic", "ARM type 1", "ARM type 2", "X86", "Echo"};
            // "Automatic" stores an empty string; the other entries store the short codes that the
            // stored account value is compared with.
            archValues = new String[]{"", "arm1", "arm2", "x861", "echo1"};
            archSpinner = layoutBuilder.createSpinner(getActivity(), archNames);
            archLayout.addView(archSpinner);
            archSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // the first selection event comes from the initial setup and is ignored
                    try {
                        if (selectionCounter==0) {
                            selectionCounter++;
                            return;
                        }
                    } catch (Exception e) {}
                    try {
                        // The spinner was built from archNames, so position indexes archValues in
                        // the same order.
                        if (archValues[position].equals("echo1")) {
                            AppUtils.showAlert(getActivity(), "Information", "The 'Echo' shell architecture should only be used for testing. It echos back the commands that it receives.");
                        }
                    } catch (Exception e) {}
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selects the entry whose value equals the stored architecture; a stored value that is
            // not in the list leaves the spinner on its first entry, "Automatic".
            for (int i = 0; i < archValues.length; i++) {
                if (archValues[i].equals(remoteAccount._shell_cpuabi)) {
                    archSpinner.setSelection(i);
                    break;
                }
            }
            archLayout.addView(layoutBuilder.createSpacer(getActivity()));

            archLayout.addView(layoutBuilder.createHeader(getActivity(), "Custom shell"));
            // The checkbox starts from the stored flag; its listener is attached afterwards, so it
            // reacts only to changes made by the user.
            customCommandCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom shell start commands (advanced)", remoteAccount._shell_command_custom);
            archLayout.addView(customCommandCheck);
            customCommandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // the last existing su binary in these locations is suggested
                        String[] locations = new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                        // Used as the suggestion when none of the locations below has an su file.
                        String counter1 = "/system/bin/su";
                        // The loop does not break, so a later match overwrites an earlier one; if
                        // both /sbin/su and /system/xbin/su exist, the suggestion becomes
                        // /system/xbin/su.
                        for(String str : locations) {
                            File file = new File(str + "su");
                            if (file.exists()) {
                                counter1 = str + "su";
                            }
                        }
                        AppUtils.showAlert(getActivity(), "Information", "Here you can customize the commands used to request a shell on connection. When you want all users have root immediately on login you can change the main command '/system/bin/sh' to '" + counter1 + "'.");
                        customCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        customCommandLayout.setVisibility(View.GONE);
                    }
                }
            });
            // Sets the starting visibility from the stored flag, since the listener only runs when
            // the box is toggled.
            if (remoteAccount._shell_command_custom==false) {
                customCommandLayout.setVisibility(View.GONE);
            }
            // The custom-command fields sit inside archLayout, so for other account types they are
            // off screen but still created, read by collectSettings and checked by validateInput.
            archLayout.addView(customCommandLayout);
            archLayout.addView(layoutBuilder.createSpacer(getActivity()));
            
            customCommandLayout.addView(layoutBuilder.createSpacer(getActivity()));
            customCommandLayout.addView(layoutBuilder.createLabel(getActivity(), "Main command"));
            mainCommandEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._shell_command_main);
            customCommandLayout.addView(mainCommandEdit);
            customCommandLayout.addView(layoutBuilder.createSpacer(getActivity()));
            customCommandLayout.addView(layoutBuilder.createLabel(getActivity(), "Arguments"));
            argumentsEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._shell_command_arguments);
            customCommandLayout.addView(argumentsEdit);

            // Only "internalshell1" accounts show the architecture and custom-command options.
            if (remoteAccount.general_remoteaccounttype.equals("internalshell1"))
                mainView2.addView(archLayout);

            mainView2.addView(layoutBuilder.createHeader(getActivity(), "Top bar"));
            topBarCheck = layoutBuilder.createCheckBox(getActivity(), "Show top bar", remoteAccount._shell_topbar_show);
            mainView2.addView(topBarCheck);
            // "Clear commands after enter" is only visible while "Show top bar" is checked; the
            // stored flag sets its starting visibility below.
            topBarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        clearCommandCheck.setVisibility(View.VISIBLE);
                    } else {
                        clearCommandCheck.setVisibility(View.GONE);
                    }
                }
            });
            clearCommandCheck = layoutBuilder.createCheckBox(getActivity(), "Clear commands after enter", remoteAccount._shell_topbar_clearcommand);
            mainView2.addView(clearCommandCheck);
            if (remoteAccount._shell_topbar_show==false) {
                clearCommandCheck.setVisibility(View.GONE);
            }
            
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));
            mainView2.addView(layoutBuilder.createHeader(getActivity(), "Layout"));
            cursorBlinkCheck = layoutBuilder.createCheckBox(getActivity(), "Cursor blink", remoteAccount._shell_cursor_blink);
            mainView2.addView(cursorBlinkCheck);
            customColorsCheck = layoutBuilder.createCheckBox(getActivity(), "Custom colors", remoteAccount._shell_color_custom);
            mainView2.addView(customColorsCheck);
            // Custom colors shows or hides the two color fields; unchecking keeps their text,
            // which is still saved and still has to be non-empty.
            customColorsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        colorLayout.setVisibility(View.VISIBLE);
                    } else {
                        colorLayout.setVisibility(View.GONE);
                    }
                }
            });
            if (remoteAccount._shell_color_custom==false) {
                colorLayout.setVisibility(View.GONE);
            }

            colorLayout.addView(layoutBuilder.createSpacer(getActivity()));
            colorLayout.addView(layoutBuilder.createLabel(getActivity(), "Font color"));
            // Reuses a layout with a text field and a button; only the text field is used, and the
            // button is hidden.
            tmp2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            fontColorEdit = (EditText)tmp2.findViewById(R.id.EditText01);
            // The stored color is turned into a string for display; collectSettings writes the
            // trimmed text back as a string.
            fontColorEdit.setText(remoteAccount._shell_color_font + "");
            ((Button)tmp2.findViewById(R.id.Button01)).setText("Pick");
            ((Button)tmp2.findViewById(R.id.Button01)).setVisibility(View.GONE);
            colorLayout.addView(tmp2);
            colorLayout.addView(layoutBuilder.createSpacer(getActivity()));
            colorLayout.addView(layoutBuilder.createLabel(getActivity(), "Background color"));
            tmp2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            backgroundColorEdit = (EditText)tmp2.findViewById(R.id.EditText01);
            backgroundColorEdit.setText(remoteAccount._shell_color_background + "");
            ((Button)tmp2.findViewById(R.id.Button01)).setText("Pick");
            ((Button)tmp2.findViewById(R.id.Button01)).setVisibility(View.GONE);
            colorLayout.addView(tmp2);
            mainView2.addView(colorLayout);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));
            
            mainView2.addView(layoutBuilder.createLabel(getActivity(), "Font size"));
            fontSizeEdit = layoutBuilder.createNumberEditText(getActivity(), remoteAccount._shell_font_size, 2, 900);
            mainView2.addView(fontSizeEdit);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));

            mainView2.addView(layoutBuilder.createHeader(getActivity(), "Keys"));
            altSendEscCheck = layoutBuilder.createCheckBox(getActivity(), "Alt sends esc", remoteAccount._shell_key_altsendesc);
            mainView2.addView(altSendEscCheck);
            utf8Check = layoutBuilder.createCheckBox(getActivity(), "Use UTF-8", remoteAccount._shell_key_useutf8);
            mainView2.addView(utf8Check);
            mouseEventsCheck = layoutBuilder.createCheckBox(getActivity(), "Send mouse events", remoteAccount._shell_key_sendmouseevents);
            mainView2.addView(mouseEventsCheck);

            // The control-key list: "None" stores an empty string, and each other entry stores the
            // numeric string shown beside it.
            ArrayList<String> tmp3_1 = new ArrayList<String>();
            ArrayList<String> tmp3_2 = new ArrayList<String>();

            tmp3_1.add("None");
            tmp3_2.add("");
            tmp3_1.add("Key: @");
            tmp3_2.add("77");
            tmp3_1.add("Key: Left Alt");
            tmp3_2.add("57");
            tmp3_1.add("Key: Right Alt");
            tmp3_2.add("58");
            tmp3_1.add("Key: Vol up");
            tmp3_2.add("24");
            tmp3_1.add("Key: Vol down");
            tmp3_2.add("25");
            tmp3_1.add("Key: Camera key");
            tmp3_2.add("27");
            controlKeyNames = tmp3_1.toArray(new String[0]);
            controlKeyValues = tmp3_2.toArray(new String[0]);

            mainView2.addView(layoutBuilder.createSpacer(getActivity()));
            mainView2.addView(layoutBuilder.createLabel(getActivity(), "Control key"));
            controlKeySpinner = new Spinner(getActivity());
            ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, controlKeyNames);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            controlKeySpinner.setAdapter(adapter2);
            // Selects the saved control key; an unknown value leaves "None" selected, because that
            // is the first entry.
            for (int i = 0; i < controlKeyValues.length; i++) {
                if (controlKeyValues[i].equals(remoteAccount._shell_key_control)) {
                    controlKeySpinner.setSelection(i);
                    break;
                }
            }
            mainView2.addView(controlKeySpinner);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));

            mainView2.addView(layoutBuilder.createLabel(getActivity(), "FN key"));
            // The FN key uses the same labels and values as the control key; validateInput rejects
            // the same non-empty choice for both.
            fnKeySpinner = new Spinner(getActivity());
            ArrayAdapter<CharSequence> adapter4 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, controlKeyNames);
            adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fnKeySpinner.setAdapter(adapter4);
            for (int i = 0; i < controlKeyValues.length; i++) {
                if (controlKeyValues[i].equals(remoteAccount._shell_key_fn)) {
                    fnKeySpinner.setSelection(i);
                    break;
                }
            }
            mainView2.addView(fnKeySpinner);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));

            mainView2.addView(layoutBuilder.createLabel(getActivity(), "Backpress action"));
            // Back-press options store either a keyword such as "auto" or a numeric string; the
            // value is saved as it is.
            ArrayList<String> tmp1_1 = new ArrayList<String>();
            ArrayList<String> tmp1_2 = new ArrayList<String>();

            tmp1_1.add("Auto");
            tmp1_2.add("auto");
            tmp1_1.add("Nothing");
            tmp1_2.add("nothing");
            tmp1_1.add("Top bar: history");
            tmp1_2.add("topbarhistory");
            tmp1_1.add("Key: Exit");
            tmp1_2.add("exit");
            tmp1_1.add("Key: Page up");
            tmp1_2.add("pageup");
            tmp1_1.add("Key: Page down");
            tmp1_2.add("pagedown");
            tmp1_1.add("Key: Null");
            tmp1_2.add("0");
            tmp1_1.add("Key: Bell");
            tmp1_2.add("7");
            tmp1_1.add("Key: Backspace");
            tmp1_2.add("8");
            tmp1_1.add("Key: Tab");
            tmp1_2.add("9");
            tmp1_1.add("Key: Line feed");
            tmp1_2.add("10");
            tmp1_1.add("Key: Vertical tab");
            tmp1_2.add("11");
            tmp1_1.add("Key: Form feed");
            tmp1_2.add("12");
            tmp1_1.add("Key: Carriage return");
            tmp1_2.add("13");
            tmp1_1.add("Key: Cancel");
            tmp1_2.add("24");
            tmp1_1.add("Key: Escape");
            tmp1_2.add("27");
            tmp1_1.add("Key: Space");
            tmp1_2.add("32");
            tmp1_1.add("Key: Delete");
            tmp1_2.add("127");

            backpressNames = tmp1_1.toArray(new String[0]);
            backpressValues = tmp1_2.toArray(new String[0]);

            backpressSpinner = new Spinner(getActivity());
            ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, backpressNames);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            backpressSpinner.setAdapter(adapter1);
            // Selects the saved back-press action; an unknown value leaves "Auto", the first
            // entry, selected.
            for (int i = 0; i < backpressValues.length; i++) {
                if (backpressValues[i].equals(remoteAccount._shell_key_backpress_sends)) {
                    backpressSpinner.setSelection(i);
                    break;
                }
            }
            mainView2.addView(backpressSpinner);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));

            mainView2.addView(layoutBuilder.createLabel(getActivity(), "IME"));
            ArrayList<String> tmp5_1 = new ArrayList<String>();
            ArrayList<String> tmp5_2 = new ArrayList<String>();

            // IME mode stores "character" or "word".
            tmp5_1.add("Character");
            tmp5_2.add("character");
            tmp5_1.add("Word");
            tmp5_2.add("word");

            imeNames = tmp5_1.toArray(new String[0]);
            imeValues = tmp5_2.toArray(new String[0]);

            imeSpinner = new Spinner(getActivity());
            ArrayAdapter<CharSequence> adapter3 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, imeNames);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            imeSpinner.setAdapter(adapter3);
            for (int i = 0; i < imeValues.length; i++) {
                if (imeValues[i].equals(remoteAccount._shell_key_ime)) {
                    imeSpinner.setSelection(i);
                    break;
                }
            }
            mainView2.addView(imeSpinner);
            mainView2.addView(layoutBuilder.createSpacer(getActivity()));

            mainView2.addView(layoutBuilder.createHeader(getActivity(), "Terminal type"));
            ArrayList<String> tmp4_1 = new ArrayList<String>();
            ArrayList<String> tmp4_2 = new ArrayList<String>();

            // Terminal type labels and stored values are the same strings.
            tmp4_1.add("vt100");
            tmp4_2.add("vt100");
            tmp4_1.add("screen");
            tmp4_2.add("screen");
            tmp4_1.add("linux");
            tmp4_2.add("linux");
            tmp4_1.add("screen-256color");
            tmp4_2.add("screen-256color");
            tmp4_1.add("xterm");
            tmp4_2.add("xterm");

            terminalTypeNames = tmp4_1.toArray(new String[0]);
            terminalTypeValues = tmp4_2.toArray(new String[0]);

            terminalTypeSpinner = new Spinner(getActivity());
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, terminalTypeNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            terminalTypeSpinner.setAdapter(adapter);
            // An unknown stored terminal type leaves "vt100", the first entry, selected.
            for (int i = 0; i < terminalTypeValues.length; i++) {
                if (terminalTypeValues[i].equals(remoteAccount._shell_terminal_type)) {
                    terminalTypeSpinner.setSelection(i);
                    break;
                }
            }
            mainView2.addView(terminalTypeSpinner);

            // The outer layout is returned; the ScrollView inside it holds all the options.
            return mainView;
        }

        /**
         * Writes every shell option into the given account and returns that same object. If the
         * font size text does not parse, the baseline size is kept: "abc" with a stored 12 saves
         * 12. The size is parsed untrimmed, so "14 " also keeps 12, while the command and color
         * texts are trimmed. An exception stops the copying; fields written before it stay
         * written, later ones keep their old values, and the account is still returned.
         */
        public DataRemoteaccounts collectSettings(DataRemoteaccounts editRemoteAccount) {
            try {
                int tmp_fontsize	    = remoteAccount._shell_font_size;
                try {
                    tmp_fontsize        = Integer.parseInt(fontSizeEdit.getText().toString());
                } catch (Exception e) {}

                // Each spinner position indexes its parallel Values array, so the stored string is
                // saved, not the label.
                editRemoteAccount._shell_cpuabi			            = archValues[archSpinner.getSelectedItemPosition()];
                editRemoteAccount._shell_topbar_show			    = topBarCheck.isChecked();
                editRemoteAccount._shell_topbar_clearcommand 	    = clearCommandCheck.isChecked();
                editRemoteAccount._shell_command_custom 	        = customCommandCheck.isChecked();
                editRemoteAccount._shell_command_main 	            = mainCommandEdit.getText().toString().trim();
                editRemoteAccount._shell_command_arguments 	        = argumentsEdit.getText().toString().trim();
                editRemoteAccount._shell_cursor_blink			    = cursorBlinkCheck.isChecked();
                editRemoteAccount._shell_color_custom			    = customColorsCheck.isChecked();
                editRemoteAccount._shell_font_size			        = tmp_fontsize;
                editRemoteAccount._shell_color_font			        = fontColorEdit.getText().toString().trim();
                editRemoteAccount._shell_color_background			= backgroundColorEdit.getText().toString().trim();
                editRemoteAccount._shell_key_ime			        = imeValues[imeSpinner.getSelectedItemPosition()];
                editRemoteAccount._shell_key_control			    = controlKeyValues[controlKeySpinner.getSelectedItemPosition()];
                editRemoteAccount._shell_key_fn			            = controlKeyValues[fnKeySpinner.getSelectedItemPosition()];
                editRemoteAccount._shell_key_backpress_sends		= backpressValues[backpressSpinner.getSelectedItemPosition()];
                editRemoteAccount._shell_key_altsendesc			    = altSendEscCheck.isChecked();
                editRemoteAccount._shell_key_useutf8			    = utf8Check.isChecked();
                editRemoteAccount._shell_key_sendmouseevents		= mouseEventsCheck.isChecked();
                editRemoteAccount._shell_terminal_type			    = terminalTypeValues[terminalTypeSpinner.getSelectedItemPosition()];
            } catch (Exception e) {

            }
            return editRemoteAccount;
        }

        /**
         * Runs before onCreateView, so the account is in place when the widgets read their
         * starting values; missing arguments give an empty DataRemoteaccounts.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {}

            if (remoteAccount==null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        /**
         * Counts architecture-spinner selection events; after its first increment every later
         * selection reaches the Echo check.
         */
        int selectionCounter = 0;

        /**
         * Returns true when the Shell tab has a problem and shows the matching alert itself; the
         * checks run in order and the first failure wins. Any exception, such as widgets that were
         * never created, is also shown and counted as an error.
         */
        public boolean validateInput() {
            try {
                // The main command and the arguments are only required while custom shell commands
                // are checked.
                if (customCommandCheck.isChecked() && mainCommandEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid main command on the 'Shell' tab.");
                    return true;
                } else if (customCommandCheck.isChecked() && argumentsEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom interactive and direct argument on the 'Shell' tab.");
                    return true;
                } else if (fontColorEdit.getText().toString().trim().equals("") || backgroundColorEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid color on the 'Shell' tab.");
                    return true;
                } else if (!controlKeyValues[controlKeySpinner.getSelectedItemPosition()].equals("") && controlKeyValues[controlKeySpinner.getSelectedItemPosition()].equals(controlKeyValues[fnKeySpinner.getSelectedItemPosition()])) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a different value for the control and fn key on the 'Shell' tab.");
                    return true;
                } else if (customColorsCheck.isChecked()) {
                    boolean tmp1 = false;
                    try {
                        // The text is parsed untrimmed. So " 5" (with a leading space) is
                        // rejected, while "5" and "-1" pass.
                        Integer.parseInt(fontColorEdit.getText().toString());
                        tmp1 = true;
                    } catch (Exception e) {}
                    boolean tmp2 = false;
                    try {
                        Integer.parseInt(backgroundColorEdit.getText().toString());
                        tmp2 = true;
                    } catch (Exception e) {}

                    if (!tmp1 || !tmp2) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid color on the 'Shell' tab.");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Shell' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Returns true when any widget differs from the baseline account, comparing the stored
         * strings rather than the labels. Text fields are trimmed first, so a stored main command
         * "sh" against typed "sh " is no change. Font size uses the same fallback as
         * collectSettings, so unparsable text counts as unchanged.
         */
        public boolean hasChanges() {
            try {
                int tmp_fontsize	    = remoteAccount._shell_font_size;
                try {
                    tmp_fontsize        = Integer.parseInt(fontSizeEdit.getText().toString());
                } catch (Exception e) {}

                // A stored value that is not in the list shows the first entry, so this comparison
                // and the similar ones below then report a change without any edit.
                if (!archValues[archSpinner.getSelectedItemPosition()].equals(remoteAccount._shell_cpuabi))
                    return true;
                else if (topBarCheck.isChecked() != remoteAccount._shell_topbar_show)
                    return true;
                else if (clearCommandCheck.isChecked() != remoteAccount._shell_topbar_clearcommand)
                    return true;
                else if (customCommandCheck.isChecked() != remoteAccount._shell_command_custom)
                    return true;
                else if (!mainCommandEdit.getText().toString().trim().equals(remoteAccount._shell_command_main))
                    return true;
                else if (!argumentsEdit.getText().toString().trim().equals(remoteAccount._shell_command_arguments))
                    return true;
                else if (cursorBlinkCheck.isChecked() != remoteAccount._shell_cursor_blink)
                    return true;
                else if (customColorsCheck.isChecked() != remoteAccount._shell_color_custom)
                    return true;
                else if (tmp_fontsize != remoteAccount._shell_font_size)
                    return true;
                else if (!fontColorEdit.getText().toString().trim().equals(remoteAccount._shell_color_font))
                    return true;
                else if (!backgroundColorEdit.getText().toString().trim().equals(remoteAccount._shell_color_background))
                    return true;
                else if (!imeValues[imeSpinner.getSelectedItemPosition()].equals(remoteAccount._shell_key_ime))
                    return true;
                else if (!controlKeyValues[controlKeySpinner.getSelectedItemPosition()].equals(remoteAccount._shell_key_control))
                    return true;
                else if (!controlKeyValues[fnKeySpinner.getSelectedItemPosition()].equals(remoteAccount._shell_key_fn))
                    return true;
                else if (!backpressValues[backpressSpinner.getSelectedItemPosition()].equals(remoteAccount._shell_key_backpress_sends))
                    return true;
                else if (altSendEscCheck.isChecked() != remoteAccount._shell_key_altsendesc)
                    return true;
                else if (utf8Check.isChecked() != remoteAccount._shell_key_useutf8)
                    return true;
                else if (mouseEventsCheck.isChecked() != remoteAccount._shell_key_sendmouseevents)
                    return true;
                else if (!terminalTypeValues[terminalTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._shell_terminal_type))
                    return true;
                else
                    return false;
            } catch (Exception e) {
                // An exception, for instance before the widgets exist, is reported as no changes.
                return false;
            }
        }

    }
}
