/*
 * Runs a two-tab editor for one SpiderOak remote account and hands the edited account back to the
 * activity that started it. The activity takes the account, the account list and the save settings
 * from its intent extras or its saved state, and fills in defaults for any that are missing. It
 * passes all three to both tab fragments in one shared argument Bundle. The Save and Test menu
 * items and the Back and Up actions find the fragments by pager tag. They ask the fragments to
 * validate, to detect changes, or to copy their widget values onto an account object. Saving
 * returns RESULT_OK with the account and type extras, and every other way out returns
 * RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

public class viewRemoteaccountSpiderOak extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Owns the tab-to-page binding. It is created after the pager is set as the content view so
	 * that tabs and pages stay in step.
	 */
	ActionBarPagerAdapter pagerAdapter;
	ViewPager viewPager;	
	/**
	 * Display name used in the title and passed to the tabs. It is replaced by the registered
	 * type's name when AccountIcons knows remoteAccountType.
	 */
	String serverName = "SpiderOak";
	/**
	 * Type key used to look up the icon and name, to stamp new accounts, and to return in the
	 * result intent as "_servertype".
	 */
	String remoteAccountType = "spideroak1";
	/**
	 * Account being edited. It is only overwritten with the tabs' values in saveAndClose, so until
	 * then it holds the values the tabs compare against in hasChanges.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Android framework requires window features to be requested before any content is
		// added, so this call comes first in onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);


		super.onCreate(savedInstanceState);
		try {
			// Each extra is read under the same key that the result intent and onSaveInstanceState
			// use. A bad cast or a missing Bundle is swallowed, and the null checks below fall
			// back to defaults.
			if (getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		// This runs after the intent extras are read, so on recreation the saved values replace
		// the intent's copies.
		if (savedInstanceState!=null) {
        	try {
	        	remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
	    		remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
	    		saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
        	} catch (Exception e) {}
        }
        
        if (remoteAccountsList==null)
        	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		// A missing account means a new one is being created. Its type is stamped here, and SSL
		// verification starts enabled, so the Advanced tab's checkbox opens checked.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = remoteAccountType;
			remoteAccount._connection_enablesslverification1 = true;
		}
		if (saveSettings==null)
			saveSettings = new DataSaveSettings();
		
		// The same map lookup is made twice: once as a guard and once to use the result.
		if (AccountIcons.getAccountTypes(this).get(remoteAccountType)!=null) {
			DataRemoteAccountsTypes tempRemoteAccountType = AccountIcons.getAccountTypes(this).get(remoteAccountType);
			serverName = tempRemoteAccountType._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tempRemoteAccountType._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
			
		// Mode 2 is the action bar's tab navigation mode, which the addTab calls below rely on.
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
				
		viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit far above the two pages keeps both fragments alive. Because of this, the tag
        // lookups in validateInput, hasChanges, saveAndClose and testConnection can reach the
        // Advanced tab even when it has never been shown.
        viewPager.setOffscreenPageLimit(20);
        
        setContentView(viewPager);
        
        pagerAdapter = new ActionBarPagerAdapter(this, viewPager);
        
        // Both tabs get the same arguments, under the same keys their onCreate(Bundle) methods read.
        Bundle b = new Bundle();
        b.putSerializable("_serverfullname", serverName);
		b.putSerializable("_servertype", remoteAccountType);
		b.putSerializable("_DataRemoteaccounts", remoteAccount);
		b.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		b.putSerializable("_DataSaveSettings", saveSettings);
		
		// The tab order fixes each fragment's pager position: General is 0 and Advanced is 1.
		// Every getFragmentTag call in this class depends on these indexes.
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), SpiderOakGeneralFragment.class, b);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), SpiderOakAdvancedFragment.class, b);
        
        
        
        if (savedInstanceState!=null) {
        	try {
        		// Restores the tab saved under "tab" in onSaveInstanceState. An index that is out
        		// of range throws, the exception is ignored, and the default tab stays selected.
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));        		
        	} catch (Exception e) {}
        }
        
        
        
		
	}
	
	@Override
	public void onBackPressed() {
		// Routes the back key through the same change check as the Up button, so unsaved edits
		// trigger the save prompt.
		confirmClose();
	}
	
	@Override
	@SuppressLint("NewApi") 
	public boolean onCreateOptionsMenu(Menu menu) {
        
        // Item ids 1 and 2 are matched by number in onOptionsItemSelected, so the two methods must
        // keep the same ids.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateInput returns true when it found an error, hence the negation. Save and Test run
        // only when both tabs pass, and any failure has already been shown in an alert.
        if (item.getItemId() == android.R.id.home) {
        	confirmClose();
        } else if (item.getItemId() == 1) {
        	if (!validateInput())
        		saveAndClose();
        } else if (item.getItemId() == 2) {            
        	if (!validateInput())
        		testConnection();
        } else {
            // Ids other than Up, 1 and 2 go to the superclass. Only the three handled ones are
            // reported as consumed here.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
        	// Saves the selected tab index and the current data objects under the keys onCreate
        	// reads back. Widget edits that were not yet applied are not part of remoteAccount
        	// here.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Returns true when there is an error. The checks short-circuit: the start folder is checked
     * only if the name passed, so at most one validation alert appears. For example, an empty name
     * reports the General error and never looks at the Advanced tab.
     */
    public boolean validateInput() {
    	boolean hasError = false;
    	
    	try {    		
    		SpiderOakGeneralFragment fragTab1 = (SpiderOakGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));    		
    		SpiderOakAdvancedFragment fragTab2 = (SpiderOakAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
    		
    		if (fragTab1.validateName())
    			hasError = true;
    		else if (fragTab2.validateStartFolder())
    			hasError = true;
    		
    	} catch (Exception e) {
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		hasError = true;
    	}
    	
    	return hasError;
    }
    
    
    /**
     * Both tabs are asked separately, so either one alone can report a change. If the first lookup
     * or call throws, the second is skipped and the result is whatever was set so far.
     */
    public boolean hasChanges() {
    	boolean hasChanges = false;
    	
        try {
        	SpiderOakGeneralFragment fragTab1 = (SpiderOakGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));    		
    		SpiderOakAdvancedFragment fragTab2 = (SpiderOakAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
	        if (fragTab1.hasChanges()==true)
	        	hasChanges = true;
	        
	        if (fragTab2.hasChanges()==true)
	        	hasChanges = true;
	        
        } catch (Exception e) {}
        
        
        
        return hasChanges;
    }
    
    /**
     * With no edits, the activity closes at once as cancelled. Otherwise a dialog offers Save,
     * which runs the same validation as the menu item, or Disregard, which discards the edits.
     */
    public void confirmClose() {
        
        if (hasChanges()) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);                       
            builder.setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")                    
            	.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// If validation fails, the dialog still closes while the activity stays
	                	// open showing the alert, so the user can correct the input.
	                	if (!validateInput())
	                		saveAndClose();
	                }
                 
                	})
                	.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	setResult(Activity.RESULT_CANCELED, null);
                        finish();
	                }
                 
                	})
                .setCancelable(true);
            AlertDialog confirmDialog = builder.create();
            confirmDialog.show();
        
        } else {
        	setResult(Activity.RESULT_CANCELED, null);
        	finish();
        }
    }
    
    /**
     * The General tab is applied first and then the Advanced tab. Each writes only its own fields
     * onto the same object, so the order does not change the result.
     */
    public void saveAndClose() {
        
        try {        	
        	SpiderOakGeneralFragment fragTab1 = (SpiderOakGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));    		
    		SpiderOakAdvancedFragment fragTab2 = (SpiderOakAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
        	remoteAccount = fragTab1.applyTo(remoteAccount);
        	remoteAccount = fragTab2.applyTo(remoteAccount);
	        
        	// The creation time is stamped only once. For example, a new account with
        	// statistics_created = 0 gets the current epoch milliseconds, while an existing
        	// account keeps its value. The edit time is refreshed on every save.
        	if (remoteAccount.statistics_created<1)
        		remoteAccount.statistics_created = new Date().getTime();
        	remoteAccount.statistics_edited = new Date().getTime();
	        
	        Intent resultIntent = new Intent();
	        resultIntent.putExtra("_DataRemoteaccounts", remoteAccount);
	        resultIntent.putExtra("_servertype", remoteAccountType);
	        // The caller receives the account and type under the same extra keys this activity
	        // reads in onCreate.
	        setResult(Activity.RESULT_OK, resultIntent);
	        
	        finish();
        
        } catch (Exception e) {
        	AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }
    
    
    /**
     * Builds a separate account from the current widget values so that a test never alters
     * remoteAccount. It carries the type and unique id of the edited account, and leaves other
     * fields at their DataRemoteaccounts defaults.
     */
    public void testConnection() {
    	DataRemoteaccounts testRemoteAccount = new DataRemoteaccounts();
    	try {
    		
	    	testRemoteAccount.general_remoteaccounttype = remoteAccountType;
    		testRemoteAccount.general_uniqueid = remoteAccount.general_uniqueid;

        	
        	SpiderOakGeneralFragment fragTab1 = (SpiderOakGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));    		
    		SpiderOakAdvancedFragment fragTab2 = (SpiderOakAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	testRemoteAccount = fragTab1.applyTo(testRemoteAccount);
        	testRemoteAccount = fragTab2.applyTo(testRemoteAccount);
    	} catch (Exception e) {}
    	
    	RemoteAccountTester.testConnection(this, saveSettings, testRemoteAccount);
    }
	
    
    /* 
     * GENERAL
     */
    public static class SpiderOakGeneralFragment extends Fragment {
        
    	/**
    	 * Builds this tab's widgets. The fields below hold the inputs so that applyTo,
    	 * validateName and hasChanges can read them after onCreateView.
    	 */
    	ViewFactory layoutBuilder = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
    	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
    	DataSaveSettings saveSettings = null;
    	
    	EditText nameEdit;
    	LinearLayout loginLayout;
		EditText usernameEdit;
    	EditText passwordEdit;
    	
    	
    	
        @Override
        public void onDestroy() {
          super.onDestroy();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        	// Page structure: mainLayout holds a ScrollView, and the ScrollView holds the padded
        	// mainSubLayout that receives every row.
        	LinearLayout mainLayout = layoutBuilder.createVerticalLayout(getActivity());
        	
        	//this is a scroller view
        	ScrollView scroller = layoutBuilder.createScrollView(getActivity());
        	
            //now put the sub layout into the scroller
            LinearLayout mainSubLayout = layoutBuilder.createVerticalLayout(getActivity());
            scroller.addView(mainSubLayout);
            
            mainLayout.addView(scroller);
        	
        	
        	int padding_10dp = AppUtils.dpToPx(getActivity(), 10);
        	mainSubLayout.setPadding(padding_10dp, 0, padding_10dp, 0);
        	
        	
        	// Groups the username and password rows in their own vertical block, which is added
        	// under the "Login" separator.
        	loginLayout = layoutBuilder.createVerticalLayout(getActivity());
        	
        	
        	
        	
        	
        	mainSubLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
        	// The inputs start with the account's stored values. hasChanges later compares the
        	// trimmed text against these same fields.
        	nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
        	mainSubLayout.addView(nameEdit);
        	mainSubLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
        	
        	
        	mainSubLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Login"));
        	loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
        	loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Username"));
        	usernameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
        	loginLayout.addView(usernameEdit);
        	loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
        	loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Password"));
        	passwordEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
        	// Combining the text class with the password variation masks the entered characters.
        	passwordEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        	loginLayout.addView(passwordEdit);
        	
        	mainSubLayout.addView(loginLayout);
        	
            return mainLayout;
        }
        
        /**
         * Copies the trimmed name, username and password onto the given object and returns that
         * same object. A failure partway leaves the earlier fields set and the rest untouched.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteAccountTemp) {
        	
        	try {
	            remoteAccountTemp.general_name = nameEdit.getText().toString().trim();
	            
	            remoteAccountTemp._login_username = usernameEdit.getText().toString().trim();
	            remoteAccountTemp._login_password = passwordEdit.getText().toString().trim();
        	} catch (Exception e) {}

        	return remoteAccountTemp;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
          
            try {
	            // onCreate runs before onCreateView, so remoteAccount is set before the view code
	            // reads its fields.
	            if (getArguments() != null) {
	            	getArguments().getString("_serverfullname");
	            	getArguments().getString("_servertype");
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            	remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
	            	saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
				}
            } catch (Exception e) {}
			
            if (remoteAccount==null)
				remoteAccount = new DataRemoteaccounts();
			if (saveSettings==null)
            	saveSettings = new DataSaveSettings();
			if (remoteAccountsList==null)
            	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
       }
        
        
        /**
         * Returns true on error. A name that is empty after trimming, such as "   ", fails.
         */
        public boolean validateName() {
			try {
				if (nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}	
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}
			
			return false;
		}
		
		
		public boolean hasChanges() {
	        try {
	        	// Each check compares the trimmed input with the stored value and returns at the
	        	// first difference. An exception, such as views that were never created, makes the
	        	// method report no change.
	        	if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)==true)
	            	return true;
	            
	            if (!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username)==true)
	            	return true;
	            if (!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)==true)
	            	return true;

	        } catch (Exception e) {}
	        return false;
	    }
        	
        
        
    }
    
    
    /* 
     * ADVANCED
     */
    public static class SpiderOakAdvancedFragment extends Fragment {
    	
    	/**
    	 * Builds the advanced tab's widgets. Each spinner has parallel arrays: the names are shown
    	 * to the user and the value at the same index is what gets stored.
    	 */
    	ViewFactory layoutBuilder = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
        
    	Spinner typeSpinner;
    	String[] typeNames;
    	String[] typeValues;
    	
    	Spinner charsetSpinner;
    	String[] charsetNames;
    	String[] charsetValues;
        
    	CheckBox keepAliveCheck;
    	CheckBox followRedirectsCheck;
    	CheckBox sslVerifyCheck;
    	CheckBox jniCheck;
    	EditText connectTimeoutEdit;
    	EditText readTimeoutEdit;
    	EditText startFolderEdit;
    	
    	
    	

        @Override
        public void onDestroy() {
          super.onDestroy();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        	LinearLayout mainLayout = layoutBuilder.createVerticalLayout(getActivity());
        	
        	//this is a scroller view
        	ScrollView scroller = layoutBuilder.createScrollView(getActivity());
        	
            //now put the sub layout into the scroller
            LinearLayout mainSubLayout = layoutBuilder.createVerticalLayout(getActivity());
            scroller.addView(mainSubLayout);
            
            //put the scrollview in the main layout
            mainLayout.addView(scroller);
        	
        	int padding_10dp = AppUtils.dpToPx(getActivity(), 10);
        	mainSubLayout.setPadding(padding_10dp, 0, padding_10dp, 0);
        	
        	
            
        	mainSubLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Display type"));
        	typeSpinner = new Spinner(getActivity());
        	
        	ArrayList<String> tempTypeNames = new ArrayList<String>();
			ArrayList<String> tempTypeValues = new ArrayList<String>();
			tempTypeNames.add("Devices");
			tempTypeValues.add("devices");
			tempTypeNames.add("Synchronize folder");
			tempTypeValues.add("syncfolder");
            
			// Position 0 is "devices" and position 1 is "syncfolder". If the stored
			// _spideroak_type matches neither, the loop below selects nothing and the spinner
			// stays at position 0.
			typeNames = tempTypeNames.toArray(new String[0]);
			typeValues = tempTypeValues.toArray(new String[0]);
        	
			ArrayAdapter<String> tempTypeNamesStringAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeNames);
			tempTypeNamesStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(tempTypeNamesStringAdapter);
        	
			for (int i=0; i<typeValues.length; i++) {
				if (typeValues[i].equals(remoteAccount._spideroak_type)) {
					typeSpinner.setSelection(i);
					break;
				}
			}
        	
			mainSubLayout.addView(typeSpinner);
			
			
			
			
			
			// The charset spinner is filled from the JVM's available charsets in their sorted-map
			// order. An empty value is placed at index 0 and labelled "Automatic".
			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> charsetNameTemp = new ArrayList<String>();
			SortedMap<String,Charset> charsetNamesTemp = Charset.availableCharsets(); 
            charsetNameTemp.add("");
            for (String key : charsetNamesTemp.keySet())
                charsetNameTemp.add(key);
            charsetNames = charsetNameTemp.toArray(new String[0]);
        	// The names and values arrays are separate copies of one list. Only index 0 differs
        	// between them, "Automatic" against "", and every other index shows and stores the
        	// charset's canonical name.
        	charsetValues = charsetNameTemp.toArray(new String[0]);
        	charsetNames[0] = "Automatic";
        	charsetValues[0] = "";
       
			tempTypeNamesStringAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			tempTypeNamesStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(tempTypeNamesStringAdapter);
			
			// A stored charset that is empty or not found leaves the spinner on index 0, which
			// stores "".
			for (int i=0; i<charsetValues.length; i++) {
				if (charsetValues[i].equals(remoteAccount._charset_name)) {
					charsetSpinner.setSelection(i);
					break;
				}
			}
        	
        	
			mainSubLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
        	mainSubLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
        	keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
        	mainSubLayout.addView(keepAliveCheck);
        	
        	followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
        	mainSubLayout.addView(followRedirectsCheck);
        	
        	sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
        	mainSubLayout.addView(sslVerifyCheck);
        	
        	jniCheck = layoutBuilder.createCheckBox(getActivity(), "Enable JNI", remoteAccount._connection_enablejni1);
        	// The JNI checkbox is always created but only shown on API 17 and later. On older
        	// devices it keeps its initial stored value, so hasChanges and applyTo write that
        	// value back unchanged.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        		mainSubLayout.addView(jniCheck);
        	
        	
			mainSubLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			mainSubLayout.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
			// The timeouts are edited as text. applyTo accepts only text that parses as an
			// integer.
			connectTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			mainSubLayout.addView(connectTimeoutEdit);
			
			mainSubLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			mainSubLayout.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
			readTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			mainSubLayout.addView(readTimeoutEdit);
        			
			mainSubLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			mainSubLayout.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
			startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
			mainSubLayout.addView(startFolderEdit);


        	return mainLayout;
        }
        
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            try {
	            if (getArguments() != null) {
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
            } catch (Exception e) {}

            // A missing or unreadable argument still yields a blank account, so onCreateView can
            // read its fields without a null check.
            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();
        	
        }
        
        /**
         * Returns true on error. The trimmed path must both start and end with "/". "/" and
         * "/a/b/" pass, while "", "/docs" and "docs/" fail.
         */
        public boolean validateStartFolder() {
        	try {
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
		
		
		public boolean hasChanges() {
	        try {
	        	// Spinner positions are mapped back through the value arrays before comparing, so
	        	// a type or charset change is detected on the stored value rather than the label.
	        	if (!typeValues[typeSpinner.getSelectedItemPosition()].equals(remoteAccount._spideroak_type)==true)
	            	return true;
	            
	            if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)==true)
	            	return true;
	        	        	
	        	if (keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1)
	        		return true;
	        	if (followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1)
	        		return true;
	        	if (sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1)
	        		return true;
	        	if (jniCheck.isChecked() != remoteAccount._connection_enablejni1)
	        		return true;
	        	if (!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)==true)
	        		return true;
	        	if (!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)==true)
	        		return true;     	
	        	if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)==true)
	        		return true;

	        	
	        } catch (Exception e) {}
	        return false;
	    }
        
        
        /**
         * Writes every advanced setting onto the given object and returns it. If anything fails
         * after the timeouts are parsed, the fields written before the failure stay set.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts remoteAccountTemp) {
        	try {
        		// Invalid timeout text falls back to the stored string. For example, " 5000 "
        		// becomes "5000", "007" becomes "7", and "abc" keeps the previous value.
        		String tempConnectTimeout = remoteAccount._connection_timeout1_string;
        		try {
        			tempConnectTimeout = Integer.parseInt(connectTimeoutEdit.getText().toString().trim()) + "";
        		} catch (Exception e) {}
        		
        		String tempReadTimeout = remoteAccount._connection_readtimeout1_string;
        		try {
        			tempReadTimeout = Integer.parseInt(readTimeoutEdit.getText().toString().trim()) + "";
        		} catch (Exception e) {}
        		
        		// The selected positions index the value arrays, so the stored strings are for
        		// example "syncfolder" or "" and never the display labels.
        		remoteAccountTemp._spideroak_type = typeValues[typeSpinner.getSelectedItemPosition()];
        		remoteAccountTemp._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
        		
        		remoteAccountTemp._connection_keepalive1 = keepAliveCheck.isChecked();
        		remoteAccountTemp._connection_followredirects1 = followRedirectsCheck.isChecked();
        		remoteAccountTemp._connection_enablesslverification1 = sslVerifyCheck.isChecked();
        		remoteAccountTemp._connection_enablejni1 = jniCheck.isChecked();
        		remoteAccountTemp._connection_timeout1_string = tempConnectTimeout;
        		remoteAccountTemp._connection_readtimeout1_string = tempReadTimeout;
        		
	            // The start folder is stored trimmed, which matches what validateStartFolder
	            // checked.
	            remoteAccountTemp._dest_startfolder = startFolderEdit.getText().toString().trim();
	        
        	} catch (Exception e) {}
        	return remoteAccountTemp;
        }
    }
    
}
