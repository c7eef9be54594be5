/*
 * Edits one side of a sync profile's connection: which account it uses and its start folder, plus
 * a warning row that can reset the profile's synced-file records. onCreate reads the profile,
 * settings and side from the arguments, opens the database and binds to serviceAll.
 * onServiceConnected then fills the account spinner from the internal and service accounts and
 * selects the profile's stored account. The host activity drives validate, hasChanges and
 * applyConnection against the same spinner and folder field. Result handlers, both for a new
 * account and for a browsed folder, feed back into the spinner and the folder field.
 * updateBrowseVisibility then decides whether the reset warning shows.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.adapters.RemoteAccountSpinnerAdapter;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.filemanager.viewFileManagerBrowse;
import com.seldetra.synchronizeultimate.views.general.viewStart2;
import com.seldetra.synchronizeultimate.views.general.viewWizardSyncProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance handles one side; its side field picks the connection2 fields for "right" and the
 * connection1 fields for any other value.
 */
public class SyncProfileConnectionFragment extends Fragment {

    /**
     * Holds the spacer, the "Warning" separator and the Reset row. It starts hidden, and only
     * updateBrowseVisibility or the Reset button change it.
     */
    LinearLayout warningLayout;
    EditText folderEdit;

    ViewFactory layoutFactory = new ViewFactory();
    /**
     * Filled from the fragment arguments in onCreate, or given defaults when an argument is
     * missing, so later code can dereference these without null checks.
     */
    DataSyncprofiles syncProfile = null;
    DataSaveSettings saveSettings = null;
    String side = "left";

    /**
     * Positions match the spinner positions one to one. Index 0 is always the "--Select--"
     * placeholder with a null account, and code reading the selected item relies on this.
     */
    ArrayList<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem> spinnerItems;
    public Spinner accountSpinner;

    /**
     * Stays null until onServiceConnected runs. Browse, the add-account dialog, result handling
     * and spinner reloads all dereference it, so they need the binding to have completed.
     */
    serviceAll service = null;

    /**
     * Baseline values taken from the profile when the view is built. updateBrowseVisibility
     * compares the current choice against them to decide whether the location changed.
     */
    String selectedUniqueId = "";
    String startFolder = "";
    /**
     * Counts spinner selection callbacks. The first one comes from the programmatic initial
     * selection and is ignored, so it neither requests permission nor touches the warning. When no
     * stored account matched, onServiceConnected adds one to the count itself.
     */
    public int selectionEvents = 0;

    /**
     * The list is created here rather than in onCreate, so the field is never null even before the
     * service fills it.
     */
    public SyncProfileConnectionFragment(){
        super();
        spinnerItems = new ArrayList<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem>();
    }

    SyncFilesDao database;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new PreferenceStore(getActivity());

        database = new SyncFilesDao(getActivity());
        // A failed open is swallowed. Later database calls sit inside try blocks that hide the
        // warning or drop the error.
        try { database.open(); } catch(Exception e){ }

        try {
            // Argument keys are "_DataSyncprofiles", "_DataSaveSettings" and "_leftorright". A
            // cast or lookup failure leaves the fields at their defaults.
            if(getArguments()!=null) {
                syncProfile = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                side = getArguments().getString("_leftorright");
            }
        } catch(Exception e){ }

        if(syncProfile==null) syncProfile = new DataSyncprofiles();
        if(saveSettings==null) saveSettings = new DataSaveSettings();
        if(side==null) side = "left";

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
        // serviceConnection, and that is where the spinner first gets its items.
        if(service==null){
            try {
                getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }catch(Exception e){ }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Builds an outer vertical layout containing a scroll view, which in turn holds an inner
        // vertical layout padded 10dp on left and right. Every row is added to that inner layout.
        LinearLayout MainLayout = layoutFactory.createVerticalLayout(getActivity());
        ScrollView myScrollView = layoutFactory.createScrollView(getActivity());
        LinearLayout MainLayout2 = layoutFactory.createVerticalLayout(getActivity());

        myScrollView.addView(MainLayout2);
        MainLayout.addView(myScrollView);
        MainLayout2.setPadding( AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

        warningLayout = layoutFactory.createVerticalLayout(getActivity());
        // Captures the stored account id and folder for this side as the baseline used by
        // updateBrowseVisibility.
        if(side.equals("right")){
            selectedUniqueId = syncProfile._connection2_uniqueid;
        }else{
            selectedUniqueId = syncProfile._connection1_uniqueid;
        }
        if(side.equals("right")){
            startFolder = syncProfile._connection2_startfolder;
        }else{
            startFolder = syncProfile._connection1_startfolder;
        }

        View temp1 = null;

        //account:
        MainLayout2.addView(layoutFactory.createSeparatorTextView(getActivity(), "Account"));
        // Inflated with attachToRoot false and then added by hand, so the returned row is the
        // inflated view itself and its children can be looked up directly.
        temp1 = inflater.inflate(R.layout.part_spinnerbutton1, container, false);
        ((Button)temp1.findViewById(R.id.Button01)).setText("Add");
        ((Button)temp1.findViewById(R.id.Button01)).setOnClickListener(new AddAccountClickListener());
        accountSpinner = (Spinner)temp1.findViewById(R.id.Spinner01);
        MainLayout2.addView(temp1);

        //folder:
        MainLayout2.addView(layoutFactory.createSpacerTextView(getActivity()));
        MainLayout2.addView(layoutFactory.createSeparatorTextView(getActivity(), "Folder"));
        temp1 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        ((EditText)temp1.findViewById(R.id.EditText01)).setText(startFolder);
        ((Button)temp1.findViewById(R.id.Button01)).setText("Browse");
        ((Button)temp1.findViewById(R.id.Button01)).setOnClickListener(new BrowseClickListener());
        folderEdit = (EditText)temp1.findViewById(R.id.EditText01);
        MainLayout2.addView(temp1);

        //warning:
        warningLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
        warningLayout.addView(layoutFactory.createSeparatorTextView(getActivity(), "Warning"));
        temp1 = inflater.inflate(R.layout.part_textviewbutton1, container, false);
        ((TextView)temp1.findViewById(R.id.TextView01)).setText("You changed the sync location, if needed you can reset the database for this sync profile.");
        ((Button)temp1.findViewById(R.id.Button01)).setText("Reset");
        ((Button)temp1.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The delete runs off the UI thread, and the toast is posted back to it. The
                    // warning below is hidden at once, without waiting for the delete to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                database.deleteByProfile(syncProfile.general_uniqueid);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(getActivity(),"Done!", Toast.LENGTH_SHORT).show();
                                        }catch(Exception e){ }
                                    }
                                });
                            }catch(Exception | Error e1){ }
                        }
                    }).start();

                    warningLayout.setVisibility(View.GONE);
                    // For the right side this hides the warning of the fragment tagged for pager
                    // position 2, otherwise the one at position 1. If that fragment is missing,
                    // the resulting exception is caught.
                    if(side.equals("right")){
                        Fragment f1 = getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 2));
                        ((SyncProfileConnectionFragment)f1).warningLayout.setVisibility(View.GONE);
                    }else{
                        Fragment f1 = getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                        ((SyncProfileConnectionFragment)f1).warningLayout.setVisibility(View.GONE);
                    }
                }catch(Exception | Error e){
                }
            }
        });
        warningLayout.addView(temp1);
        warningLayout.setVisibility(View.GONE);
        MainLayout2.addView(warningLayout);

        return MainLayout;
    }

    /**
     * Writes the selected account's id and type, and the trimmed folder text, into the given
     * profile's fields for this side, then returns that same object. With the placeholder
     * selected, its null account throws before any field is written, so the profile comes back
     * unchanged.
     */
    public DataSyncprofiles applyConnection(DataSyncprofiles syncProfile){
        try {
            String getNewUniqueId = "";
            String getNewRemoteaccounttype = "";
            if (spinnerItems.get(accountSpinner.getSelectedItemPosition()) != null) {
                getNewUniqueId = spinnerItems.get(accountSpinner.getSelectedItemPosition()).account.general_uniqueid;
                getNewRemoteaccounttype = spinnerItems.get(accountSpinner.getSelectedItemPosition()).account.general_remoteaccounttype;
            }

            if (side.equals("right")) {
                syncProfile._connection2_uniqueid = getNewUniqueId;
                syncProfile._connection2_startfolder = folderEdit.getText().toString().trim();
                syncProfile._connection2_type = getNewRemoteaccounttype;
            } else {
                syncProfile._connection1_uniqueid = getNewUniqueId;
                syncProfile._connection1_startfolder = folderEdit.getText().toString().trim();
                syncProfile._connection1_type = getNewRemoteaccounttype;
            }
        }catch(Exception e){ }
        return syncProfile;
    }

    @Override
    public void onDestroy() {
        try {
            // If the service was never bound, unbindService throws, and the exception is ignored.
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Opens the file browser for the selected account. It prefers the service's copy of that
     * account and falls back to the internal accounts; in each list the last entry with a matching
     * id wins.
     */
    final class BrowseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            DataRemoteaccounts foundAccount = spinnerItems.get(accountSpinner.getSelectedItemPosition()).account;

            if(foundAccount!=null && !foundAccount.general_uniqueid.equals("")){
                DataRemoteaccounts usewithAccount = null;
                for(DataRemoteaccounts INLData: service.remoteAccounts){
                    if(INLData.general_uniqueid.equals(foundAccount.general_uniqueid)){
                        usewithAccount = INLData;
                    }
                }
                if(usewithAccount==null){
                    for(DataRemoteaccounts INLData: AccountIcons.getInternalAccounts(getActivity())){
                        if(INLData.general_uniqueid.equals(foundAccount.general_uniqueid)){
                            usewithAccount = INLData;
                        }
                    }
                }
                String startFolder = folderEdit.getText().toString();
                try {
                    // For "internal1", an empty field or a path that does not exist starts at the
                    // external storage root. When no account was resolved, the null dereference is
                    // caught here.
                    if (usewithAccount.general_remoteaccounttype.equals("internal1") && (startFolder.equals("") || !(new File(startFolder)).exists()))
                        startFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                } catch (Exception e) {
                }
                // Forces a leading slash, so "Music" becomes "/Music" and "/Music" stays the same.
                if (!startFolder.startsWith("/")) startFolder = "/" + startFolder;
                Intent aa2 = new Intent(getActivity(), viewFileManagerBrowse.class);
                aa2.putExtra("_DataSaveSettings", saveSettings);
                aa2.putExtra("_DataRemoteaccounts", usewithAccount);
                // Passes a start folder only when the field had text or the account is internal1.
                // Otherwise the browser picks its own starting point. The test reads the raw
                // field, not the adjusted startFolder.
                if (!folderEdit.getText().toString().equals("") || usewithAccount.general_remoteaccounttype.equals("internal1"))
                    aa2.putExtra("_general_currentfolder", startFolder);
                // Request code 343 is matched in onActivityResult, which copies the chosen
                // "_newpath" into the folder field.
                startActivityForResult(aa2, 343);
            }else{
                AppUtils.showAlert(getActivity(), "Error", "You need to select an account.");
            }
        }
    }

    final class AddAccountClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            showAddAccountDialog("");
        }
    }

    PickerDialogs dialogBuilder = new PickerDialogs();

    DataRemoteAccountsTypes selectedAccountType = null;
    ArrayList<Map<String, Object>> accountTypeItems = new ArrayList<Map<String, Object>>();
    AlertDialog addAccountDialog = null;
    int addAccountRequestCode = 5;
    /**
     * With fromType "" it lists the top-level account types, meaning those with an empty _parent.
     * Otherwise it lists only the types whose _parent equals fromType. Either way "browser1" is
     * left out. If the host activity's hasItemQuota reports true for the current account count, it
     * returns without showing anything.
     */
    public void showAddAccountDialog(String fromType){
        //check if we are allowed to add more:
        if(getActivity() instanceof viewStart1){
            if(((viewStart1)getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size())) return;
        }else if(getActivity() instanceof viewStart2){
            if(((viewStart2)getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size())) return;
        }else if(getActivity() instanceof viewSyncProfile){
            if(((viewSyncProfile)getActivity()).activityResultHandler.hasItemQuota(service.remoteAccounts.size())) return;
        }else if(getActivity() instanceof viewWizardSyncProfile){
            if(((viewWizardSyncProfile)getActivity()).activityResultHelper.hasItemQuota(service.remoteAccounts.size())) return;
        }

        try {
            accountTypeItems.clear();
            for (Map.Entry<String, DataRemoteAccountsTypes> entry : AccountIcons.getAccountTypes(getActivity()).entrySet()) {
                if(entry.getValue()._remoteaccount_type1.equals("browser1")) continue;

                if(!entry.getValue()._parent.equals("") && fromType.equals("")) continue;
                if(!fromType.equals("") && !entry.getValue()._parent.equals(fromType)) continue;

                Map<String, Object> item = new HashMap<String, Object>();
                item.put("type", entry.getValue()._remoteaccount_type1);
                item.put("line1", entry.getValue()._remoteaccount_name1);
                if(!entry.getValue()._remoteaccount_extra1.equals(""))
                    item.put("line2", entry.getValue()._remoteaccount_extra1);
                item.put("img", AccountIcons.getAccountTypeIconById(getActivity(), entry.getValue()._remoteaccount_type1));
                accountTypeItems.add(item);
            }

            // Sorts case-insensitively by name, so "box" comes before "Dropbox". The callback's
            // "which" index refers to this sorted order.
            Collections.sort(accountTypeItems, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(final Map<String, Object> object1, final Map<String, Object> object2) {
                    final String p1 = (String) object1.get("line1");
                    final String p2 = (String) object2.get("line1");
                    return(p1.toLowerCase().compareTo(p2.toLowerCase()));
                }
            });

            // Maps the tapped row back to its type entry by matching the type string.
            // selectedAccountType ends up as the last matching entry, or stays at an earlier value
            // if nothing matches.
            ChooserCallback myCallback=new ChooserCallback()
            {
                @Override
                public void onChosen(int which){
                    for (Map.Entry<String, DataRemoteAccountsTypes> entry : AccountIcons.getAccountTypes(getActivity()).entrySet()) {
                        if(entry.getValue()._remoteaccount_type1.equals(accountTypeItems.get(which).get("type")))
                            selectedAccountType = entry.getValue();
                    }

                    if(selectedAccountType==null){
                        AppUtils.showAlert(getActivity(),"Error","Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
                        return;
                    }

                    //no activity for this type: show its sub types
                    if(selectedAccountType._remoteaccount_class1==null) {
                        if(addAccountDialog!=null) addAccountDialog.dismiss();
                        showAddAccountDialog(selectedAccountType._remoteaccount_type1);
                        return;
                    }

                    try {
                        // Blocks types whose _min_api is above the device SDK level. For example,
                        // a type with _min_api 26 on SDK 24 shows the information alert and
                        // returns.
                        if (android.os.Build.VERSION.SDK_INT < selectedAccountType._min_api) {
                            AppUtils.showAlert(getActivity(), "Information", "The minimum required API to add this remote account is API " + selectedAccountType._min_api + " while your device has API " + android.os.Build.VERSION.SDK_INT + ", so please try again when you have updated your Android version.");
                            return;
                        }
                    }catch(Exception e1) { }

                    // The add-account activity gets the full account list, the settings and the
                    // server type. Its result comes back under addAccountRequestCode and is
                    // handled in onActivityResult.
                    Intent startClass = new Intent(getActivity(), selectedAccountType._remoteaccount_class1);
                    startClass.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
                    startClass.putExtra("_DataSaveSettings", service.settings);
                    startClass.putExtra("_servertype", selectedAccountType._remoteaccount_type1);
                    if(selectedAccountType._DataRemoteaccounts!=null)
                        startClass.putExtra("_DataRemoteaccounts", selectedAccountType._DataRemoteaccounts);
                    startActivityForResult(startClass, addAccountRequestCode);

                    if(addAccountDialog!=null) addAccountDialog.dismiss();
                }

                @Override
                public void onResult(Object object){
                }
            };

            // The boolean passed here is true when the configuration orientation is 2, which is
            // landscape in Android's Configuration constants.
            addAccountDialog = dialogBuilder.createPositionDialog(
                    getActivity(),
                    "",
                    null,
                    getResources().getConfiguration().orientation==2,
                    accountTypeItems,
                    1,
                    1,
                    1,
                    1,
                    myCallback
            ).show();
            // Widens the dialog to hold two item columns plus 10% slack. For example, an itemWidth
            // of 300 gives a width of 660.
            if(dialogBuilder.itemWidth!=0) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(addAccountDialog.getWindow().getAttributes());
                lp.width = (int)(dialogBuilder.itemWidth * 1.1 * 2);
                addAccountDialog.getWindow().setAttributes(lp);
            }

        }catch(Exception e1) { }
    }

    /**
     * Selects the last spinner item. That is the new account, because onActivityResult appends it
     * to the service list, and reloadSpinnerItems adds service accounts after the internal ones.
     * The cast assumes the host is viewSyncProfile.
     */
    public void onAccountAdded(){
        reloadSpinnerItems();
        accountSpinner.setSelection(spinnerItems.size()-1);
        ((viewSyncProfile)getActivity()).refreshSideTabs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK ends handling here, for both request codes.
        if (resultCode != Activity.RESULT_OK) return;
        if (resultCode == Activity.RESULT_CANCELED) return;
        if(requestCode==addAccountRequestCode){
            try{
                DataRemoteaccounts DataRemoteaccounts = (DataRemoteaccounts) data.getSerializableExtra("_DataRemoteaccounts");
                if(DataRemoteaccounts==null) return;

                // Removes any existing account with the same id first, so an edited account
                // replaces its old entry instead of appearing twice.
                Iterator<DataRemoteaccounts> myIterator = service.remoteAccounts.iterator();
                while (myIterator.hasNext()) {
                    DataRemoteaccounts _DataRemoteaccounts = myIterator.next();
                    if(_DataRemoteaccounts.general_uniqueid.equals(DataRemoteaccounts.general_uniqueid))
                        myIterator.remove();
                }
                // An id shorter than 3 characters after trimming gets a fresh one, generated
                // against the current list after the removal above. The list is then saved.
                if(DataRemoteaccounts.general_uniqueid.trim().length()<3)
                    DataRemoteaccounts.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);
                service.remoteAccounts.add(DataRemoteaccounts);
                service.saveData();
                onAccountAdded();

            }catch(Exception e1){ }
        }else if(requestCode==343){
            // A missing or empty "_newpath" leaves the folder field as it was. Otherwise the field
            // is updated and the warning is re-evaluated.
            String newPath = "";
            try {
                newPath = data.getExtras().getString("_newpath");
                if(newPath==null) newPath = "";
            }catch(Exception e){
                newPath = "";
            }
            if(!newPath.equals("")){
                folderEdit.setText(newPath);
                updateBrowseVisibility();
            }
        }
    }

    /**
     * Returns true when validation fails. It shows at most one alert: the account is checked
     * before the folder, and any exception counts as a failure with its message shown.
     */
    public boolean validate(){
        boolean hasFail = false;
        String tabname = "Left side";
        if(side.equals("right")) tabname = "Right side";

        try {
            if(spinnerItems.get(accountSpinner.getSelectedItemPosition()).account == null || spinnerItems.get(accountSpinner.getSelectedItemPosition()).account.general_uniqueid.equals("")){
                AppUtils.showAlert(getActivity(),"Error", "You need to enter a valid account type on the '"+tabname+"' tab.");
                hasFail = true; }
            else if(folderEdit.getText().toString().trim().equals("")){
                AppUtils.showAlert(getActivity(),"Error", "You need to enter a valid synchronize folder on the '"+tabname+"' tab.");
                hasFail = true; }
        }catch(Exception e1){
            AppUtils.showAlert(getActivity(),"Error", "An error occured during the validation of the '"+tabname+"' tab: "+e1.getMessage());
            hasFail = true;
        }
        return hasFail;
    }

    /**
     * Compares the selected account id and the trimmed folder with the values stored in the
     * profile for this side. The account type is not compared. The placeholder counts as id "",
     * and any exception yields false.
     */
    public boolean hasChanges(){
        try {
            String getNewUniqueId = "";

            if(spinnerItems.get(accountSpinner.getSelectedItemPosition()).account != null)
                getNewUniqueId = spinnerItems.get(accountSpinner.getSelectedItemPosition()).account.general_uniqueid;

            if(!side.equals("right")){
                if(!getNewUniqueId.equals(syncProfile._connection1_uniqueid)) return true;
                if(!folderEdit.getText().toString().trim().equals(syncProfile._connection1_startfolder)) return true;
            }else{
                if(!getNewUniqueId.equals(syncProfile._connection2_uniqueid)) return true;
                if(!folderEdit.getText().toString().trim().equals(syncProfile._connection2_startfolder)) return true;
            }
        }catch(Exception e1){ }
        return false;
    }

    /**
     * Restores the previous position by index, not by account id. If the rebuilt list orders
     * accounts differently, another account ends up at that position.
     */
    public void reloadKeepingSelection(){
        int selectedPos = accountSpinner.getSelectedItemPosition();
        reloadSpinnerItems();
        accountSpinner.setSelection(selectedPos);
    }

    /**
     * Rebuilds the list in this order: the placeholder, the internal accounts, then the service
     * accounts. Types "internalprocesses1", "internalshell1", "browser1" and "ssh1" are skipped.
     * The adapter and listener are replaced on every call.
     */
    public void reloadSpinnerItems(){
        spinnerItems.clear();
        spinnerItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem("--Select--", -1, null, null));

        for(DataRemoteaccounts INLData: AccountIcons.getInternalAccounts(getActivity())){
            if(INLData.general_remoteaccounttype.equals("internalprocesses1")) continue;
            if(INLData.general_remoteaccounttype.equals("internalshell1")) continue;
            if(INLData.general_remoteaccounttype.equals("browser1")) continue;
            if(INLData.general_remoteaccounttype.equals("ssh1")) continue;
            spinnerItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem(INLData.general_name, -1, AccountIcons.getAccountTypeIconById(getActivity(), INLData.general_remoteaccounttype), INLData));
        }
        for(DataRemoteaccounts DataRemoteaccounts: service.remoteAccounts){
            if(DataRemoteaccounts.general_remoteaccounttype.equals("internalprocesses1")) continue;
            if(DataRemoteaccounts.general_remoteaccounttype.equals("internalshell1")) continue;
            if(DataRemoteaccounts.general_remoteaccounttype.equals("browser1")) continue;
            if(DataRemoteaccounts.general_remoteaccounttype.equals("ssh1")) continue;
            spinnerItems.add(new RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem(DataRemoteaccounts.general_name, -1, AccountIcons.getAccountTypeIconById(getActivity(), DataRemoteaccounts.general_remoteaccounttype), DataRemoteaccounts));
        }


        accountSpinner.setAdapter(new RemoteAccountSpinnerAdapter(getActivity(), R.layout.list_item1_spinner, spinnerItems));
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view1, int position, long id){
                try {
                    // The first callback only advances the counter, and position 0 (the
                    // placeholder) is ignored as well.
                    selectionEvents++;
                    if(selectionEvents<=1) return;
                    if(position==0) return;

                    // Choosing a local-storage account ("internal1") asks for storage permission
                    // before the warning check.
                    if(spinnerItems.get(position).account!=null && spinnerItems.get(position).account.general_remoteaccounttype.equals("internal1")){
                        dialogBuilder.requestStoragePermission("internal1", getActivity());
                    }

                    updateBrowseVisibility();
                }catch (Exception e){ Log.e("onItemSelected 2", "onItemSelected", e); }catch(Error e1){ }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs on the main thread once the bind succeeds. It fills the spinner and selects the first
     * item whose account id equals the stored one.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder binder) {
            service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();

            reloadSpinnerItems();

            //select actual item:
            boolean selectedSomething = false;
            for(int i=0; i<spinnerItems.size(); i++){
                if(spinnerItems.get(i).account!=null && spinnerItems.get(i).account.general_uniqueid.equals(selectedUniqueId)){
                    accountSpinner.setSelection(i);
                    selectedSomething = true;
                    break;
                }
            }
            if(!selectedSomething) {
                selectionEvents++;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later service uses throw, and the callers' try blocks
            // catch that.
            service = null;
        }
    };

    //shows the reset warning only when the location changed and the profile already has synced data
    public void updateBrowseVisibility(){
        try {
            // The settings tab is found by its pager tag at position 7. The warning stays hidden
            // when the account and trimmed folder match the baseline, the database check is off,
            // statistics_finishedlast is at most 1, or the profile has no rows. Any exception, for
            // example from a placeholder's null account, also hides it.
            AdvancedTab f_settings = (AdvancedTab) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 7));
            if((spinnerItems.get(accountSpinner.getSelectedItemPosition()).account.general_uniqueid.equals(selectedUniqueId) && folderEdit.getText().toString().trim().equals(startFolder))
                    || !f_settings.useDatabaseCheck.isChecked() || syncProfile.statistics_finishedlast <= 1 || database.countByProfile(syncProfile.general_uniqueid) <= 0)
                warningLayout.setVisibility(View.GONE);
            else warningLayout.setVisibility(View.VISIBLE);
        }catch(Exception | Error e){ warningLayout.setVisibility(View.GONE); }
    }

}
