/*
 * Edits one remote account of the type in remoteAccountType in a two-tab activity and hands the
 * result back to its caller. onCreate takes the account, an account list and save settings from
 * saved state or intent extras. It passes them to both tab fragments through one argument bundle
 * and shows the tabs in a ViewPager. The Save and Test menu actions and the back and up paths look
 * up the two fragments by pager tag, have them validate, and copy their control values onto an
 * account object. Save returns that account with RESULT_OK, while Test hands a separate account
 * object to RemoteAccountTester.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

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

public class viewRemoteaccountInternalApps extends AppCompatActivity {
		
	ViewPager viewPager;
	ActionBarPagerAdapter tabPagerHelper;
	/**
	 * Default action bar title, kept only when the account type registry has no entry for
	 * remoteAccountType.
	 */
	String title="Internal apps Client";
	
	/**
	 * Type key used four ways: to look up the display name and icon, to stamp a newly created
	 * account, to fill the _servertype result extra, and to set the type on the test account.
	 */
	String remoteAccountType="internalapps1";


	@Override
	public void onBackPressed() {
		// Back is routed through tryClose so that pending edits trigger the save-or-discard prompt
		// instead of closing silently.
		tryClose();
	}
		
	//in data fragmenten
	DataRemoteaccounts remoteAccounts=null;
	DataSaveSettings saveSettings=null;
	/**
	 * Carried through saved state and fragment arguments; no code here reads its contents.
	 */
	ArrayList<DataRemoteaccounts> remoteAccountsArray=null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, because
        // Android rejects requestWindowFeature once content has been added. The progress indicator
        // it enables is hidden again further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
		
		try {
			if (getIntent().getExtras()!=null) {
				remoteAccounts = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsArray = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e){}
		// Saved state is read after the intent extras, so after recreation it overrides whatever
		// the launching intent carried.
		try {
			if (savedInstanceState!=null) {
				remoteAccountsArray = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccounts = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch(Exception e){}
		// After these defaults all three fields are non-null. A brand-new account starts with only
		// its type set.
		if (remoteAccountsArray==null) { remoteAccountsArray = new ArrayList<DataRemoteaccounts>();	}
		if (remoteAccounts==null) { 
			remoteAccounts = new DataRemoteaccounts(); 
			remoteAccounts.general_remoteaccounttype = remoteAccountType;
		}
		if (saveSettings==null) {	saveSettings = new DataSaveSettings();	}
		
		// The title and icon are replaced only when the registry knows this type; otherwise the
		// default title stays and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(remoteAccountType)!=null) {
			DataRemoteAccountsTypes typed = AccountIcons.getAccountTypes(this).get(remoteAccountType);
			title = typed._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, typed._remoteaccount_type1));
		}


		// We use ActionBar navigation mode.
		//  Set up the action bar to show tabs.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+title);

		// Mode 2 is the action bar's tab navigation mode, which lets the tabs added below appear
		// in the bar.
		getSupportActionBar().setNavigationMode(2);
		
		setSupportProgressBarIndeterminateVisibility(false);


		// The pager gets the fixed id R.id.pager because the fragments are later looked up by tags
		// built from that id and a tab position.
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// A limit of 20 exceeds the two tabs, so both fragments and their views stay alive
		// whichever tab is showing, and the lookups in validate, save and test can reach both.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);


        tabPagerHelper = new ActionBarPagerAdapter(this, viewPager);

        // Fragment and their arguments.
		Bundle args = new Bundle();
		// One bundle is shared by both tabs; each fragment reads only the _DataRemoteaccounts
		// entry from it.
		args.putSerializable("_DataRemoteaccounts", remoteAccounts);
		args.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
		args.putSerializable("_DataSaveSettings", saveSettings);

		
		// The order tabs are added in fixes their positions: General is 0 and Advanced is 1, which
		// are the indexes the fragment lookups use.
		tabPagerHelper.addTab(
		getSupportActionBar().newTab()
				.setText("General"),
			GeneralTabFragment.class, args);
		
		tabPagerHelper.addTab(
		getSupportActionBar().newTab()
				.setText("Advanced"),
			AdvancedTabFragment.class, args);

		
		   // Restores the tab index stored in onSaveInstanceState. Any failure is ignored, which
		   // leaves the first tab selected.
		   try {
			   if (savedInstanceState!=null) {
					getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			   }
		   } catch(Exception e){}

    }
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Flag value 5 combines show-if-room with with-text. Item ids 1 and 2 are the values
		// onOptionsItemSelected matches.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// validate returns true when it finds errors, so Save and Test only run when it returns
		// false.
		if (item.getItemId()==android.R.id.home) {
			tryClose();	
		} else if (item.getItemId()==1) { //Save
			if (!validate())	{
				save();
			}
		} else if (item.getItemId()==2) { //Test
			if (!validate())	{
				test();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Stores the selected tab and the three data objects under the same keys onCreate reads
		// back.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccounts);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch(Exception e){}
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Returns true on error, not on success. The General tab is checked first and the method stops
	 * at the first failing tab. If a fragment lookup returns null, the resulting exception is
	 * caught, an alert is shown and true is returned, so saving is blocked.
	 */
	public boolean validate() {
		try {
			boolean hasErrorGen=false;
			boolean hasErrorAdv=false;
			
			GeneralTabFragment genTab = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment advTab = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			hasErrorGen = genTab.validate();
			
			if (hasErrorGen) {
				return true;
			}
			
			hasErrorAdv = advTab.hasErrors();
			
			if (hasErrorAdv) {
				return true;
			}
	    		
		} catch(Exception e){
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Any exception, such as a fragment that cannot be found, is treated as "no changes", so
	 * tryClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			
			GeneralTabFragment genTab = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment advTab = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (genTab.hasChanges())	{		return true;	}	
			if (advTab.hasChanges())	{		return true;	}
			
		} catch(Exception e){}
		return false;
	}
	
	/**
	 * The name and then the spinner selections are written onto the same remoteAccounts object.
	 * The result is returned under _DataRemoteaccounts and _servertype. On an exception an alert
	 * is shown and the activity stays open.
	 */
	public void save() {
		try {
			GeneralTabFragment genTab = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment advTab = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			DataRemoteaccounts dataRemoteaccounts = remoteAccounts;
			genTab.applyName(dataRemoteaccounts);
			remoteAccounts = dataRemoteaccounts;
			
			dataRemoteaccounts = remoteAccounts;
			advTab.applySelections(dataRemoteaccounts);
			remoteAccounts = dataRemoteaccounts;

			// While the creation stamp is below 1, for example 0, it is set to the current epoch
			// milliseconds. Later saves leave it alone and only refresh statistics_edited.
			if (remoteAccounts.statistics_created<1) remoteAccounts.statistics_created=new Date().getTime();
			remoteAccounts.statistics_edited=new Date().getTime();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataRemoteaccounts", remoteAccounts);
			returnIntent.putExtra("_servertype", remoteAccountType);
			setResult(RESULT_OK, returnIntent); 
			finish();
		} catch(Exception e){
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Builds the test account on a new object so that testing never alters remoteAccounts. Only
	 * the type, unique id, name and selections are copied. Exceptions are swallowed, so the tester
	 * still runs with whatever fields were filled.
	 */
	public void test() {
		DataRemoteaccounts remoteAccountstest = new DataRemoteaccounts();
		try {
			remoteAccountstest.general_remoteaccounttype = remoteAccountType;
			remoteAccountstest.general_uniqueid = remoteAccounts.general_uniqueid;
		
			GeneralTabFragment genTab = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment advTab = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
		
			DataRemoteaccounts dataRemoteaccounts = remoteAccountstest;
			genTab.applyName(dataRemoteaccounts);
			remoteAccountstest = dataRemoteaccounts;
			
			dataRemoteaccounts = remoteAccountstest;
			advTab.applySelections(dataRemoteaccounts);
			remoteAccountstest = dataRemoteaccounts;

		} catch(Exception e){}

		RemoteAccountTester.testConnection(this, saveSettings, remoteAccountstest);
	}
	
	public void tryClose() {
		// In the prompt, Save runs validate first; if validation fails the dialog closes and the
		// activity stays open. Because the dialog is cancelable, dismissing it also leaves the
		// activity open.
		if (hasUnsavedChanges()==true) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!validate()) {
						save();
					}
				}
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			})
			.setCancelable(true)
			.create()
			.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}



	
	
	/**
	 * Holds the account name field. Its onCreate must have run before onCreateView so that
	 * remoteAccounts is non-null when the field is prefilled.
	 */
	public static class GeneralTabFragment extends Fragment {
		
		ViewFactory layoutHelper = new ViewFactory();
		PickerDialogs pickerHelper = new PickerDialogs();

		//controls
		EditText nameEditText;

		//in data fragmenten
		DataRemoteaccounts remoteAccounts=null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout mainLayout = layoutHelper.createLinearLayout(getActivity());
			
			ScrollView mainScroll = layoutHelper.createScrollView(getActivity());
			LinearLayout scrollLayout = layoutHelper.createLinearLayout(getActivity());
			mainScroll.addView(scrollLayout);
			mainLayout.addView(mainScroll);
			
			scrollLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			//name
			scrollLayout.addView(layoutHelper.createTitle(getActivity(), "Name"));
			// The field is prefilled with the stored name, which is the baseline that hasChanges
			// compares against.
			nameEditText = layoutHelper.createEditText(getActivity(), remoteAccounts.general_name);
			scrollLayout.addView(nameEditText);
			
			return mainLayout;
		}
		
		
		/**
		 * Writes the trimmed name onto the given object and returns that same object. If the view
		 * was never built, the exception is swallowed and the object is returned unchanged.
		 */
		public DataRemoteaccounts applyName(DataRemoteaccounts dataRemoteaccounts) {
			try { dataRemoteaccounts.general_name = nameEditText.getText().toString().trim(); } catch(Exception e){}
			return dataRemoteaccounts;
		}
		

		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null) {
					remoteAccounts = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch(Exception e){}
			// Guarantees a non-null account so that onCreateView can read general_name.
			if (remoteAccounts==null) { remoteAccounts = new DataRemoteaccounts(); }
			
		}


		/**
		 * Uses the same true-means-error convention as the activity. A whitespace-only entry such
		 * as "  " trims to "" and is rejected.
		 */
		public boolean validate() {
			try {
				if (nameEditText.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}

			} catch(Exception e){
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}
			return false;
		}

		public boolean hasChanges() {
			try {
				// Compares the trimmed text with the stored name. A null stored name always counts
				// as changed, while added leading or trailing spaces do not.
				if (!nameEditText.getText().toString().trim().equals(remoteAccounts.general_name)) {
					return true;
				}
				
			} catch(Exception e){}
			return false;
		}
	}
	
	
	
	
	
	/**
	 * Maps three spinners onto account string fields through parallel label and value arrays.
	 */
	public static class AdvancedTabFragment extends Fragment {
		
		ViewFactory layoutHelper = new ViewFactory();

		//controls

		String[] listTypeLabels;
		/**
		 * Index i of each labels array is what the user sees, and index i of the matching values
		 * array is what gets stored.
		 */
		String[] listTypeValues;
		Spinner listTypeSpinner;

		String[] nameTypeLabels;
		String[] nameTypeValues;
		Spinner nameTypeSpinner;

		String[] groupTypeLabels;
		String[] groupTypeValues;
		Spinner groupTypeSpinner;

		//in data fragmenten
		DataRemoteaccounts remoteAccounts=null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout mainLayout = layoutHelper.createLinearLayout(getActivity());
			
			ScrollView mainScroll = layoutHelper.createScrollView(getActivity());
			LinearLayout scrollLayout = layoutHelper.createLinearLayout(getActivity());
			mainScroll.addView(scrollLayout);
			mainLayout.addView(mainScroll);
			
			scrollLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			// list type
			scrollLayout.addView(layoutHelper.createTitle(getActivity(), "List type"));
			listTypeSpinner = new Spinner(getActivity());
			listTypeLabels = new String[] { "Auto", "All app", "Downloaded apps", "System apps"};
			listTypeValues = new String[] { "auto", "all", "downloaded", "system"};
			ArrayAdapter<String> listTypeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, listTypeLabels);
			listTypeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			listTypeSpinner.setAdapter(listTypeSpinnerArrayAdapter);
			// Selects the spinner position whose value equals the stored one; for example,
			// "system" selects index 3. A null or unknown stored value matches nothing, which
			// leaves the spinner on position 0, "auto".
			for (int i1=0; i1<listTypeValues.length; i1++) {
				if (listTypeValues[i1].equals(remoteAccounts._apps_list_type)) { 
					listTypeSpinner.setSelection(i1);
					break;
				}
			 }
			scrollLayout.addView(listTypeSpinner);
			scrollLayout.addView(layoutHelper.createDivider(getActivity()));

			// name type
			scrollLayout.addView(layoutHelper.createTitle(getActivity(), "Display name"));
			nameTypeSpinner = new Spinner(getActivity());
			nameTypeLabels = new String[] { "Auto", "App name and version", "App name", "Package name"};
			nameTypeValues = new String[] { "auto", "nameversion", "name", "package"};
			ArrayAdapter<String> nameTypeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, nameTypeLabels);
			nameTypeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			nameTypeSpinner.setAdapter(nameTypeSpinnerArrayAdapter);
			for (int i1=0; i1<nameTypeValues.length; i1++) {
				if (nameTypeValues[i1].equals(remoteAccounts._apps_name_type)) {
					nameTypeSpinner.setSelection(i1);
					break;
				}
			}
			scrollLayout.addView(nameTypeSpinner);

			// group type (not added to the layout)
			groupTypeSpinner = new Spinner(getActivity());
			groupTypeLabels = new String[] { "Auto", "Permissions"};
			groupTypeValues = new String[] { "auto", "permissions"};
			ArrayAdapter<String> groupTypeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, groupTypeLabels);
			groupTypeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			groupTypeSpinner.setAdapter(groupTypeSpinnerArrayAdapter);
			for (int i1=0; i1<groupTypeValues.length; i1++) {
				if (groupTypeValues[i1].equals(remoteAccounts._processes_group_type)) {
					groupTypeSpinner.setSelection(i1);
					break;
				}
			}

			
			return mainLayout;
		}

		
		/**
		 * Maps each spinner's position to its value; for example, position 2 of the list type
		 * gives "downloaded". If the views do not exist yet, the exception is swallowed and the
		 * object is returned as passed.
		 */
		public DataRemoteaccounts applySelections(DataRemoteaccounts dataRemoteaccounts) {
			try {
				dataRemoteaccounts._apps_list_type = listTypeValues[listTypeSpinner.getSelectedItemPosition()];
				dataRemoteaccounts._apps_name_type = nameTypeValues[nameTypeSpinner.getSelectedItemPosition()];
				dataRemoteaccounts._apps_group_type = groupTypeValues[groupTypeSpinner.getSelectedItemPosition()];
			} catch(Exception e){}
			return dataRemoteaccounts;
		}
		

		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null) {
					remoteAccounts = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch(Exception e){}
			if (remoteAccounts==null) { remoteAccounts = new DataRemoteaccounts(); }
			
		}


		/**
		 * Always reports no errors, so the activity's validate only ever fails on the General tab
		 * or on an exception.
		 */
		public boolean hasErrors() {
			return false;
		}

		/**
		 * Returns true at the first spinner whose value differs from the stored field. Exceptions
		 * fall through to false.
		 */
		public boolean hasChanges() {
			try {
				if (!listTypeValues[listTypeSpinner.getSelectedItemPosition()].equals(remoteAccounts._apps_list_type)) { return true; }
				if (!nameTypeValues[nameTypeSpinner.getSelectedItemPosition()].equals(remoteAccounts._apps_name_type)) { return true; }
				if (!groupTypeValues[groupTypeSpinner.getSelectedItemPosition()].equals(remoteAccounts._apps_group_type)) { return true; }

			} catch(Exception e){}
			return false;
		}
		
	}

	
}
