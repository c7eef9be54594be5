/*
 * Hosts the screen for creating or editing a WebDAV-type remote account, split into a General tab
 * and an Advanced tab held in a ViewPager. The activity loads the account, the account list and
 * the save settings from intent extras or saved state. It fills defaults for a new account by
 * server type and hands one bundle to both tab fragments. Each fragment builds its controls from
 * that account and offers validate, hasChanges and an apply method that copies control values onto
 * a given account. Save and Test find both fragments by pager tag and validate General, then
 * Advanced; Save returns the merged account as the activity result, and Test passes a fresh merged
 * copy to the connection tester.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Both the back key and the Up button go through confirmClose, so leaving with detected edits
 * prompts to save or discard instead of closing at once.
 */
public class viewRemoteaccountWebDAV extends AppCompatActivity {

	/**
	 * Server type key chosen by the caller. "webdav1" is the plain type, and the variant keys
	 * decide defaults, labels and which fields appear. This default is replaced by extras or saved
	 * state, and it is restored if either yields null.
	 */
	String serverType = "webdav1";
	/**
	 * Working state passed to the tabs through their arguments bundle. Each field stays null until
	 * onCreate fills it from extras, from saved state or with a new default object.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
	
	/**
	 * Action-bar title, kept only when the server type has no registered account type.
	 */
	String title = "WebDAV Client";
	
	/**
	 * Static so GeneralFragment, a static nested class, can read them when it builds its login
	 * fields. onCreate sets them before the tabs are added, and every new activity overwrites
	 * them, so the most recently created screen's values are the ones read.
	 */
	public static String usernameLabel = "";
	public static String passwordLabel = "";
	
	@Override
	public void onBackPressed() {
		confirmClose();
	}

	/**
	 * Pager and adapter holding the two tab fragments. The fragments are later found through the
	 * fragment manager by pager tag, not through the adapter.
	 */
	ViewPager pager;
	ActionBarPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView below. The progress indicator is turned off again once the action bar is
		// set up.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);	
		
		// Extras are read first and saved state overrides them, so after a configuration change
		// the restored values win. Both read blocks swallow failures, which leaves fields null for
		// the fallbacks below.
		try {
			if(getIntent().getExtras()!=null) {
				serverType = getIntent().getExtras().getString("_servertype");
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}
		
		if(savedInstanceState!=null) {
			try {
				serverType = savedInstanceState.getString("_servertype");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch(Exception e) {}
		}
		
		// A null type, for example from extras without the key, falls back to the plain type, so
		// the equals calls below are never made on null.
		if(serverType==null) {
			serverType = "webdav1";
		}
		
		if(remoteAccountsList==null) {
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		}
		// Only a brand-new account gets defaults; an account passed in or restored keeps its own
		// values. The base is plain HTTP on port 80, a 1024-byte buffer and SSL verification on.
		// The branches below then clear the host and anonymous login for each variant type, and
		// one variant uses port 8080 instead of 80.
		if(remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			
			remoteAccount._connection_protocol1 = "http";
			remoteAccount._dest_port1 = 80;
			remoteAccount._other_buffer1 = 1024;
			remoteAccount._connection_enablesslverification1 = true;
			
			if(serverType.equals("webdav1_bix1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_owncloud1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_nextcloud1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_filecloud1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_zimbrabriefcase1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_pydio1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_existdb1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 8080;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_tonido1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_wikispaces1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			} else if(serverType.equals("webdav1_bigcommerce1")) {
				remoteAccount._connection_protocol1 = "http";
				remoteAccount._dest_port1 = 80;
				remoteAccount._dest_host = "";
				remoteAccount._login_anonymous = false;
			}
			
		}
		if(saveSettings==null) {
			saveSettings = new DataSaveSettings();
		}
		
		// Looks up display metadata for the type. When found, its name replaces the default title
		// and its icon is shown; otherwise the title stays "WebDAV Client" and no icon is set
		// here.
		if(AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes acctype = AccountIcons.getAccountTypes(this).get(serverType);
			title = acctype._remoteaccount_name1;
	    	getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, acctype._remoteaccount_type1));
		}
		
		// The labels are reset on each creation because they are static. Only the first variant
		// branch changes anything, using "Email" as the username label; the remaining branches
		// leave the defaults.
		usernameLabel = "Username";
		passwordLabel = "Password";
		if(serverType.equals("webdav1_bix1")) {
			usernameLabel = "Email";
			passwordLabel = "Password";
		} else if(serverType.equals("webdav1_owncloud1")) {
			
		} else if(serverType.equals("webdav1_filecloud1")) {
			
		} else if(serverType.equals("webdav1_zimbrabriefcase1")) {
			
		} else if(serverType.equals("webdav1_pydio1")) {
			
		} else if(serverType.equals("webdav1_existdb1")) {
			
		} else if(serverType.equals("webdav1_tonido1")) {
			
		} else if(serverType.equals("webdav1_wikispaces1")) {
			
		} else if(serverType.equals("webdav1_bigcommerce1")) {
			
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit well above the two pages keeps both tab fragments instantiated. That lets the
        // tag lookups in hasValidationErrors, saveAccount and testConnection find the Advanced
        // fragment even before that tab has been opened.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        
		pagerAdapter = new ActionBarPagerAdapter(this, pager);
		
		// One bundle feeds both tabs, and each tab reads "_DataRemoteaccounts" from it in onCreate().
		Bundle finalBundle = new Bundle();
		finalBundle.putSerializable("_DataRemoteaccounts", remoteAccount);
		finalBundle.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		finalBundle.putSerializable("_DataSaveSettings", saveSettings);
		
		// Tab order fixes the pager positions: General is position 0 and Advanced is position 1,
		// which are the indexes the fragment-tag lookups use.
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		pagerAdapter.addTab(generalTab, GeneralFragment.class, finalBundle);
		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		pagerAdapter.addTab(advancedTab, AdvancedFragment.class, finalBundle);

		// Reselects the tab index stored under "tab" in onSaveInstanceState; any failure while
		// restoring it is ignored by the catch.
		if(savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch(Exception e) {}
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is Save and id 2 is Test. onOptionsItemSelected dispatches on these numbers,
		// so the two places must stay in step.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like back. Save and Test both stop when a tab reports an error, because
		// validate has already shown its own alert, and the event is still reported as handled.
		if(item.getItemId()==android.R.id.home) {
			confirmClose();
			return true;
		} else if(item.getItemId()==1) {
			if(hasValidationErrors())
				return true;
			saveAccount();
			return true;
		} else if(item.getItemId()==2) {
			if(hasValidationErrors())
				return true;
			testConnection();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// The stored account is the one loaded at start. Edits made in the tabs are not copied
			// into it here; saveAccount is the only place in this class that applies them.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putString("_servertype", serverType);
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch(Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true when either tab fails. General is checked first and its failure ends the chain,
	 * so at most one validation alert appears. If a fragment is not found, calling validate on
	 * null throws, and the catch reports that as an error, which blocks Save and Test.
	 */
	public boolean hasValidationErrors() {
		try {
			GeneralFragment general = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment advanced = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 1));
			
			if(general.validate())
				return true;
			if(advanced.validate())
				return true;
		} catch(Exception e) {
			com.seldetra.synchronizeultimate.util.AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Compares each tab's controls with the account that tab loaded. Unlike validation, a lookup
	 * or read failure is swallowed and counts as no changes, so confirmClose then closes without
	 * asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment general = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment advanced = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 1));
			
			if(general.hasChanges())
				return true;
			if(advanced.hasChanges())
				return true;
		} catch(Exception e) {}
		
		return false;
	}
	
	/**
	 * Applies General and then Advanced onto the same account object, each returning it. The two
	 * tabs write disjoint fields, so the order does not change the result.
	 */
	public void saveAccount() {
		try {
			GeneralFragment general = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment advanced = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 1));
			
			remoteAccount = general.applyGeneral(remoteAccount);
			remoteAccount = advanced.applyAdvanced(remoteAccount);
			
			// The creation time is set only once: an account already carrying a positive timestamp
			// keeps it, while the edited time is refreshed on every save. Both are epoch
			// milliseconds from Date.getTime.
			if(remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime(); 
			remoteAccount.statistics_edited = new Date().getTime(); 
			
			// The caller receives the merged account and the server type under RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("_DataRemoteaccounts", remoteAccount);
			intent.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch(Exception e) {
			// A failure before finish leaves the activity open and shows the exception message in
			// an alert.
			com.seldetra.synchronizeultimate.util.AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Advanced tab: connection switches, start folder, domain and workstation, buffer size,
	 * preemptive-auth host and proxy. Its remoteAccount comes from the arguments in onCreate and
	 * serves as the baseline for hasChanges and for the fallback numbers in applyAdvanced.
	 */
	public static class AdvancedFragment extends Fragment {
		
		/**
		 * Container for the proxy host and port fields, shown only while a proxy type other than
		 * None is selected.
		 */
		LinearLayout proxyLayout;
		ViewFactory uiBuilder = new ViewFactory(); 
		DataRemoteaccounts remoteAccount = null;
  
	    CheckBox preemptiveAuthCheck;
	    CheckBox compressionCheck;
	    CheckBox sslVerifyCheck;
	    CheckBox expectContinueCheck;
	    CheckBox jniCheck;
	    EditText bufferEdit;
	    EditText domainEdit;
	    EditText workstationEdit;
	    EditText startFolderEdit;
	    
	    /**
	     * Separate from preemptiveAuthCheck. This checkbox toggles the host field below and maps
	     * to the WebDAV preemptive-auth enable flag, not to the connection disable flag.
	     */
	    CheckBox preemptiveAuthEnableCheck;
	    EditText preemptiveAuthHostEdit;
	    LinearLayout preemptiveAuthHostLayout;
	    
	    Spinner proxySpinner;
	    /**
	     * Parallel arrays: the spinner shows the labels, and the selected position indexes the
	     * values, where "" stands for None.
	     */
	    String[] proxyTypeValues;
	    String[] proxyTypeLabels;
	    
	    EditText proxyHostEdit;
	    EditText proxyPortEdit;
	    
		@Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup fragcontainer, Bundle savedInstanceState) {	
			// The outer layout holds a scroll view, and every control goes into that scroll view's
			// inner vertical layout, which is padded 10 dp left and right.
			LinearLayout contentLayoutTop = uiBuilder.createVerticalLayout(getActivity());
			
			ScrollView scrollView = uiBuilder.createScrollView(getActivity());
			LinearLayout contentLayoutBottom = uiBuilder.createVerticalLayout(getActivity());
			scrollView.addView(contentLayoutBottom);
			contentLayoutTop.addView(scrollView);
			
			contentLayoutBottom.setPadding(com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0, com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0);
		
			proxyLayout = uiBuilder.createVerticalLayout(getActivity());
			preemptiveAuthHostLayout = uiBuilder.createVerticalLayout(getActivity());
			
			// connection
			contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Connection"));
		    // The checkbox shows the inverse of the stored disable flag, so a stored false appears
		    // checked. applyAdvanced and hasChanges invert it back.
		    preemptiveAuthCheck = uiBuilder.createCheckBox(getActivity(), "Enable preemptive auth", !remoteAccount._connection_disablepreemptiveauth1);
		    contentLayoutBottom.addView(preemptiveAuthCheck);
		    compressionCheck = uiBuilder.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
		    contentLayoutBottom.addView(compressionCheck);
		    sslVerifyCheck = uiBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
		    contentLayoutBottom.addView(sslVerifyCheck);
		    expectContinueCheck = uiBuilder.createCheckBox(getActivity(), "Enable expect-continue", remoteAccount._connection_enableexpectcontinue1);
		    contentLayoutBottom.addView(expectContinueCheck);
		    // The checkbox is always created so applyAdvanced and hasChanges can read it, but it
		    // is added to the screen only on API 17 and later. Below that the stored value is
		    // written back unchanged.
		    jniCheck = uiBuilder.createCheckBox(getActivity(), "Enable JNI", remoteAccount._connection_enablejni1);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		    	contentLayoutBottom.addView(jniCheck);
		    
		    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
		    contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Start folder"));
		    startFolderEdit = uiBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
		    contentLayoutBottom.addView(startFolderEdit);

			// Domain and workstation fields are created for every type so applyAdvanced can read
			// them, but they are shown only for the plain "webdav1" type. For variants, their
			// stored text is written back trimmed.
			domainEdit = uiBuilder.createEditText(getActivity(), remoteAccount._dest_domain);
		    if(remoteAccount.general_remoteaccounttype.equals("webdav1")) {
			    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			    contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Domain"));
			    contentLayoutBottom.addView(domainEdit);
		    }
		    
			workstationEdit = uiBuilder.createEditText(getActivity(), remoteAccount._dest_workstation);
		    if(remoteAccount.general_remoteaccounttype.equals("webdav1")) {
			    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			    contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Workstation"));
			    contentLayoutBottom.addView(workstationEdit);
		    }
			
			contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
		    contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Buffer (bytes)"));
		    // Integer field seeded with the stored buffer, which is 1024 for a new account, with
		    // bounds of 0 to 999999 passed to the factory.
		    bufferEdit = uiBuilder.createIntEditText(getActivity(), remoteAccount._other_buffer1, 0, 999999);
		    contentLayoutBottom.addView(bufferEdit);
			
		    // preemptive auth
			contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
		    contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Preemptive authentication"));
		    preemptiveAuthEnableCheck = uiBuilder.createCheckBox(getActivity(), "Use preemptive authentication", remoteAccount._webdav_preemptiveauth_enable);
		    contentLayoutBottom.addView(preemptiveAuthEnableCheck);
		    // Ticking shows the host field and unticking hides it; 0 is View.VISIBLE and 8 is
		    // View.GONE.
		    preemptiveAuthEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(arg1) {
				    	preemptiveAuthHostLayout.setVisibility(0);
				    } else {
				    	preemptiveAuthHostLayout.setVisibility(8);
				    }
				}
		    });

			preemptiveAuthHostLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
			preemptiveAuthHostLayout.addView(uiBuilder.createTextView(getActivity(), "Host"));
			preemptiveAuthHostEdit = uiBuilder.createEditText(getActivity(), remoteAccount._webdav_preemptiveauth_host);
			preemptiveAuthHostLayout.addView(preemptiveAuthHostEdit);
			// The field starts hidden and is shown only when the stored flag is on. This mirrors
			// the listener, because the initial checked state was set before the listener was
			// attached and did not trigger it.
			preemptiveAuthHostLayout.setVisibility(View.GONE);
			contentLayoutBottom.addView(preemptiveAuthHostLayout);
			if(remoteAccount._webdav_preemptiveauth_enable)
				preemptiveAuthHostLayout.setVisibility(View.VISIBLE);
		    
		    // proxy
			contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Proxy"));
		    
		    proxySpinner = new Spinner(getActivity());
			proxyTypeLabels = new String[] { "None", "HTTP", "Socks" };
			proxyTypeValues = new String[] { "", "http", "socks" };
			ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			proxySpinner.setAdapter(dataAdapter1);

		    // Selects the entry whose value equals the stored type, so "socks" selects index 2.
		    // With no match the spinner stays at index 0, None.
		    for(int i=0; i<proxyTypeValues.length; i++) {
		    	if(proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
		    		proxySpinner.setSelection(i);
		    		break;
		    	}
		    }
		    
		    contentLayoutBottom.addView(proxySpinner);    
		    // Hides the proxy fields for None and shows them for HTTP or Socks.
		    proxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    		public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
	    			try {
	    				if(proxyTypeValues[position].equals("")) {
	    			    	proxyLayout.setVisibility(8);
	    				} else {
	    			    	proxyLayout.setVisibility(0);
	    				}
	    			} catch(Exception e) {}
	    		}
	    		public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
	    			return;
	    		} 
		    });
		    
	    	proxyLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
	    	proxyLayout.addView(uiBuilder.createTextView(getActivity(), "Host"));
	    	proxyHostEdit = uiBuilder.createEditText(getActivity(), remoteAccount._proxy_host);
	    	proxyLayout.addView(proxyHostEdit);
	    	
	    	proxyLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
	    	proxyLayout.addView(uiBuilder.createTextView(getActivity(), "Port"));
	    	proxyPortEdit = uiBuilder.createIntEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
	    	proxyLayout.addView(proxyPortEdit);
			
	    	// Same initial-visibility rule as the listener: hidden for an empty type, visible
	    	// otherwise.
	    	proxyLayout.setVisibility(View.GONE);
	    	contentLayoutBottom.addView(proxyLayout);
			if(!remoteAccount._proxy_type.equals(""))
				proxyLayout.setVisibility(View.VISIBLE);
			
			return contentLayoutTop;
		}
		
		/**
		 * Copies this tab's controls onto the given account and returns it. The parameter shadows
		 * the field, so this.remoteAccount is the loaded baseline. Buffer or port text that does
		 * not parse, such as "" or "12a", falls back to the baseline value instead of zero. Any
		 * other failure stops copying at that point, and the account is returned partly updated.
		 */
		public DataRemoteaccounts applyAdvanced(DataRemoteaccounts remoteAccount) {
			
			try {
				int buffer = this.remoteAccount._other_buffer1 ;
				try {
					buffer = Integer.parseInt(bufferEdit.getText().toString().trim());
				} catch(Exception e) {}
				
				int proxyport = this.remoteAccount._proxy_port;
				try {
					proxyport = Integer.parseInt(proxyPortEdit.getText().toString().trim());
				} catch(Exception e) {}
			
				// Inverted again, so a checked box stores a disable flag of false.
				remoteAccount._connection_disablepreemptiveauth1 = !preemptiveAuthCheck.isChecked();
				remoteAccount._compression_enabled = compressionCheck.isChecked();
				remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				remoteAccount._connection_enableexpectcontinue1 = expectContinueCheck.isChecked();
				remoteAccount._connection_enablejni1 = jniCheck.isChecked();
				
				remoteAccount._other_buffer1 = buffer;
				remoteAccount._dest_domain = domainEdit.getText().toString().trim();
				remoteAccount._dest_workstation = workstationEdit.getText().toString().trim();
				remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
				remoteAccount._webdav_preemptiveauth_enable = preemptiveAuthEnableCheck.isChecked();
				remoteAccount._webdav_preemptiveauth_host = preemptiveAuthHostEdit.getText().toString().trim();
				
				// The spinner position picks the stored value, so "HTTP" at position 1 stores
				// "http".
				remoteAccount._proxy_type = proxyTypeValues[proxySpinner.getSelectedItemPosition()];
				remoteAccount._proxy_host = proxyHostEdit.getText().toString().trim();
				remoteAccount._proxy_port = proxyport;
				
			} catch(Exception e) {}
			
			return remoteAccount;
		}
		
		/**
		 * Missing arguments leave an empty account, so the view-building code and hasChanges
		 * always have an object to read.
		 */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				if(getArguments()!=null)
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch(Exception e) {}

			if(remoteAccount==null) {
				remoteAccount = new DataRemoteaccounts();
			}
		}
		
		/**
		 * Returns true at the first problem after showing one alert, and false when every check
		 * passes. The proxy checks apply only when isShown reports the field visible, so a hidden
		 * proxy section with None selected is not required.
		 */
		public boolean validate() {
			try {
				if(bufferEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a buffer on the 'Advanced' tab.");
					return true;
				}

				if(proxyHostEdit.isShown() && proxyHostEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
					return true;
				}
				if(proxyPortEdit.isShown() && proxyPortEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
					return true;
				}

				// The trimmed start folder must begin and end with a slash: "/" and "/docs/" pass,
				// while "docs/" and "/docs" fail. An empty folder fails both tests.
				if(!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
			} catch(Exception e) {
				com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
			
			return false;
		}
		
		/**
		 * Returns true if any control differs from the loaded account. A number that fails to
		 * parse is replaced by the stored value, so an emptied buffer or port field alone does not
		 * count as a change. The preemptive checkbox is compared with == because it shows the
		 * inverted disable flag.
		 */
		public boolean hasChanges() {
			try {
				int buffer = remoteAccount._other_buffer1 ;
				try {
					buffer = Integer.parseInt(bufferEdit.getText().toString());
				} catch(Exception e) {}
				
				int proxyport = remoteAccount._proxy_port ;
				try {
					proxyport = Integer.parseInt(proxyPortEdit.getText().toString());
				} catch(Exception e) {}
				
				if(preemptiveAuthCheck.isChecked()==remoteAccount._connection_disablepreemptiveauth1 ||
					compressionCheck.isChecked()!=remoteAccount._compression_enabled ||
					sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1 ||
					expectContinueCheck.isChecked()!=remoteAccount._connection_enableexpectcontinue1 ||
					jniCheck.isChecked()!=remoteAccount._connection_enablejni1 ||
					!domainEdit.getText().toString().trim().equals(remoteAccount._dest_domain) ||
					!workstationEdit.getText().toString().trim().equals(remoteAccount._dest_workstation) ||
					!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||
					buffer!=remoteAccount._other_buffer1 ||
					preemptiveAuthEnableCheck.isChecked()!=remoteAccount._webdav_preemptiveauth_enable ||
					!preemptiveAuthHostEdit.getText().toString().trim().equals(remoteAccount._webdav_preemptiveauth_host) ||
					!proxyTypeValues[proxySpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type) ||
					!proxyHostEdit.getText().toString().trim().equals(remoteAccount._proxy_host) ||
					proxyport!=remoteAccount._proxy_port) {
					return true;
				}
			} catch(Exception e) {}
			
			return false;
		}
		
	}
	
	/**
	 * General tab: name, protocol, host with a discovery search, port and login. As in the
	 * Advanced tab, its remoteAccount from the arguments provides the initial control content and
	 * is the baseline for hasChanges and the port fallback.
	 */
	public static class GeneralFragment extends Fragment {
		
		ViewFactory uiBuilder = new ViewFactory();
		DataRemoteaccounts remoteAccount = null;
		
		/**
		 * Holds the username and password fields; it is hidden while anonymous login is ticked.
		 */
		LinearLayout loginLayout; 

		EditText nameEdit;
	    
		EditText hostEdit;
		EditText portEdit;
	    CheckBox anonymousCheck;
	    EditText usernameEdit;
	    EditText passwordEdit;
  
	    Spinner protocolSpinner;
	    /**
	     * Parallel to protocolLabels; the selected spinner position indexes this array.
	     */
	    String[] protocolValues;
	    String[] protocolLabels;
	    
		@Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup fragcontainer, Bundle savedInstanceState) {	
			LinearLayout contentLayoutTop = uiBuilder.createVerticalLayout(getActivity());
			
			ScrollView scrollView = uiBuilder.createScrollView(getActivity());
			LinearLayout contentLayoutBottom = uiBuilder.createVerticalLayout(getActivity());
			scrollView.addView(contentLayoutBottom);
			contentLayoutTop.addView(scrollView);
			
			contentLayoutBottom.setPadding(com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0, com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0);
		
			loginLayout = uiBuilder.createVerticalLayout(getActivity());

			// name
			contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Name"));
		    nameEdit = uiBuilder.createEditText(getActivity(), remoteAccount.general_name);
			contentLayoutBottom.addView(nameEdit);

		    //* connection settings
			contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Connection"));

			// protocol
			contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Protocol"));
			
			protocolSpinner = new Spinner(getActivity());
			protocolLabels = new String[] { "HTTP", "HTTPS" };
			protocolValues = new String[] { "http", "https" };
			ArrayAdapter<String> protocoldataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
			protocoldataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			protocolSpinner.setAdapter(protocoldataAdapter1);

		    // Selects the stored protocol. An unknown value leaves the spinner at position 0,
		    // HTTP.
		    for(int i=0; i<protocolValues.length; i++) {
		    	if(protocolValues[i].equals(remoteAccount._connection_protocol1)) {
		    		protocolSpinner.setSelection(i);
		    		break;
		    	}
		    }			
		    
		    contentLayoutBottom.addView(protocolSpinner);
		    protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    		public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
	    			try {
	    				// portEdit is assigned further down in this method, so the null check
	    				// covers a call made before that. Only the standard ports swap: choosing
	    				// HTTPS turns "80" into "443", choosing HTTP turns "443" into "80", and a
	    				// custom port such as 8080 is left alone.
	    				if(portEdit!=null) {
			    			if(protocolValues[position].equals("https") && portEdit.getText().toString().equals("80")) {
				    			portEdit.setText("443");
			    			} else if(protocolValues[position].equals("http") && portEdit.getText().toString().equals("443")) {
				    			portEdit.setText("80");
			    			}
	    				}
	    			} catch(Exception e) {}
	    		}
	    		public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
	    			return;
	    		} 
		    });

		    //host
		    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
		    contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Host"));
		    // The host row is inflated from a layout with an edit text and a button. The button
		    // opens the discovery dialog and is hidden for every variant type, so it appears only
		    // for plain "webdav1".
		    View v = inflater.inflate(R.layout.part_edittextbutton1, fragcontainer, false);
		    hostEdit = (EditText)v.findViewById(R.id.EditText01);
		    hostEdit.setText(remoteAccount._dest_host);
		    ((Button)v.findViewById(R.id.Button01)).setText("Search");
		    ((Button)v.findViewById(R.id.Button01)).setOnClickListener(new SearchClickListener());
		    if(!remoteAccount.general_remoteaccounttype.equals("webdav1")) 
			    ((Button)v.findViewById(R.id.Button01)).setVisibility(View.GONE);
		    contentLayoutBottom.addView(v);
			
		    // port
		    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
		    contentLayoutBottom.addView(uiBuilder.createTextView(getActivity(), "Port"));
		    portEdit = uiBuilder.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
		    contentLayoutBottom.addView(portEdit);
		    
		    //* login
		    contentLayoutBottom.addView(uiBuilder.createSpacerTextView(getActivity()));
			contentLayoutBottom.addView(uiBuilder.createSeparatorTextView(getActivity(), "Login"));
			
			// Created for every type so applyGeneral can read it, but added to the screen only for
			// plain "webdav1". Variants keep their stored flag, which is false for new accounts
			// and keeps the login fields visible.
			anonymousCheck = uiBuilder.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
			anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(arg1) {
				    	loginLayout.setVisibility(8);
				    } else {
				    	loginLayout.setVisibility(0);
				    }
				}
		    });
		    if(remoteAccount.general_remoteaccounttype.equals("webdav1"))
		    	contentLayoutBottom.addView(anonymousCheck);
			
		    // login
	    	loginLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
	    	// The labels come from the activity's static fields, which are set before the tabs are
	    	// created.
	    	loginLayout.addView(uiBuilder.createTextView(getActivity(), usernameLabel));
	    	usernameEdit = uiBuilder.createEditText(getActivity(), remoteAccount._login_username);
	    	loginLayout.addView(usernameEdit);
	    	
	    	loginLayout.addView(uiBuilder.createSpacerTextView(getActivity()));
	    	loginLayout.addView(uiBuilder.createTextView(getActivity(), passwordLabel));
	    	passwordEdit = uiBuilder.createEditText(getActivity(), remoteAccount._login_password);
	    	passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	loginLayout.addView(passwordEdit);
			
	    	// Initial visibility mirrors the checkbox listener: the login fields are shown unless
	    	// anonymous login is stored.
	    	loginLayout.setVisibility(View.GONE);
	    	contentLayoutBottom.addView(loginLayout);
			if(!remoteAccount._login_anonymous)
				loginLayout.setVisibility(View.VISIBLE);
			
			return contentLayoutTop;
		}
		
		/**
		 * Copies the General controls onto the given account and returns it. this.remoteAccount is
		 * the loaded baseline used when the port text does not parse. Username and password are
		 * trimmed like the other text fields, so leading and trailing spaces are dropped.
		 */
		public DataRemoteaccounts applyGeneral(DataRemoteaccounts remoteAccount) {
			
			try {				
				int port = this.remoteAccount._dest_port1;
				try {
					port = Integer.parseInt(portEdit.getText().toString().trim());
				} catch(Exception e) {}
				
				remoteAccount.general_name = nameEdit.getText().toString().trim();
				remoteAccount._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
				remoteAccount._dest_host = hostEdit.getText().toString().trim();
				remoteAccount._dest_port1 = port;

				remoteAccount._login_anonymous = anonymousCheck.isChecked();
				remoteAccount._login_username = usernameEdit.getText().toString().trim();
				remoteAccount._login_password = passwordEdit.getText().toString().trim();
				
			} catch(Exception e) {}
			
			return remoteAccount;
		}
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				if(getArguments()!=null)
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
			} catch(Exception e) {}

			if(remoteAccount==null) {
				remoteAccount = new DataRemoteaccounts();
			}
			
		}
		
		/**
		 * Checks name, host and port in that order, showing one alert for the first failure and
		 * returning true. A port that does not parse falls back to the stored port, so only a
		 * parsed zero or negative number reaches the range error: "0" fails, while "abc" passes
		 * when the stored port is 80.
		 */
		public boolean validate() {
			try {
				if(nameEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				
				if(hostEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
				}

				if(portEdit.getText().toString().trim().equals("")) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
					return true;
				}
				
				int port = this.remoteAccount._dest_port1;
				try {
					port = Integer.parseInt(portEdit.getText().toString());
				} catch(Exception e) {}
				
				if(port<=0) {
					com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
					return true;
				}
			} catch(Exception e) {
				com.seldetra.synchronizeultimate.util.AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Uses the same comparison as the Advanced tab: trimmed text against the stored strings, a
		 * numeric port with the stored-value fallback, and any failure read as no change.
		 */
		public boolean hasChanges() {
			try {
				int port = remoteAccount._dest_port1;
				try {
					port = Integer.parseInt(portEdit.getText().toString().trim());
				} catch(Exception e) {}
				
				if(!nameEdit.getText().toString().trim().equals(remoteAccount.general_name) ||
					!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1) || 
					!hostEdit.getText().toString().trim().equals(remoteAccount._dest_host) ||
					port!=remoteAccount._dest_port1 || 
					
					anonymousCheck.isChecked()!=remoteAccount._login_anonymous ||
					!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username) ||
					!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		
		/**
		 * The dialog currently on screen, kept so item clicks and the buttons can dismiss it.
		 * discoveryHelper supplies the list view and the result items used below.
		 */
		AlertDialog discoveryDialog = null;
		PickerDialogs discoveryHelper = new PickerDialogs();
		/**
		 * Builds a discovery dialog for the "_webdav._tcp.local." service type. Picking a result
		 * fills the name only if it is still empty, the host only if an address was found, and the
		 * port only if it is non-zero, so a name already typed is never overwritten.
		 */
		public void showDiscoveryDialog() {		
			android.app.AlertDialog.Builder builder = discoveryHelper.createBonjourDialog(getActivity(), "WebDAV Servers", "_webdav._tcp.local.");		
			discoveryHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		        	if(discoveryDialog!=null) {
			        	try {
				        	discoveryDialog.dismiss();
			        	} catch(Exception e) {}
		        	}
		        	try {	        	
			        	DataOther item = discoveryHelper.bonjourItems.get(position);
			        	if(nameEdit.getText().toString().trim().equals(""))
			        		nameEdit.setText(item._bonjourlist_name);
			        	if(!item._bonjourlist_hostaddress.equals(""))
			        		hostEdit.setText(item._bonjourlist_hostaddress);
			        	if(!(item._bonjourlist_port==0))
			            	portEdit.setText(item._bonjourlist_port+"");
		        	} catch(Exception e) {}
		        }
		    });		
			// Refresh stops the running discovery and opens a new dialog by calling this method
			// again, which replaces discoveryDialog.
			builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        	if(discoveryDialog!=null) {
			        	try {
				        	discoveryDialog.dismiss();
			        	} catch(Exception e) {}
		        	}		
					discoveryHelper.stopDiscovery();
					showDiscoveryDialog();
			    }
			});		
			// Close and cancel both stop discovery, so it does not keep running after the dialog
			// is gone.
			builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
		        	if(discoveryDialog!=null) {
			        	try {
				        	discoveryDialog.dismiss();
			        	} catch(Exception e) {}
		        	}		
			    	discoveryHelper.stopDiscovery();
			    }
			});		
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
			    	discoveryHelper.stopDiscovery(); 
				}
			});
		
		    // If showing the dialog throws, the failure is ignored and discoveryDialog keeps its
		    // previous value.
		    try {
		    	discoveryDialog = builder.show();
		    } catch(Exception e) {}  
		}
	    
		final class SearchClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				showDiscoveryDialog();
			}
	    }
	    
	}
	
	/**
	 * Tests against the current, unsaved form values without touching remoteAccount. A fresh
	 * account carries the type and unique id, and then both tabs apply onto it. If a fragment
	 * lookup fails, the test still runs with whatever was filled in before the failure.
	 */
	public void testConnection() {
		DataRemoteaccounts dra = new DataRemoteaccounts();
		try {
			dra.general_remoteaccounttype = serverType;
			dra.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralFragment general = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment advanced = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(com.seldetra.synchronizeultimate.util.AppUtils.getFragmentTag(R.id.pager, 1));

			dra = general.applyGeneral(dra);
			dra = advanced.applyAdvanced(dra);
		} catch(Exception e) {}

		RemoteAccountTester.testConnection(this, saveSettings, dra);
	}

	/**
	 * When changes are detected, asks whether to save or discard. Save runs validation first, and
	 * a failed check leaves the screen open after its alert. Disregard and the no-change path both
	 * finish with RESULT_CANCELED and no data.
	 */
	public void confirmClose() {
		if(hasUnsavedChanges()) {
			new android.app.AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            if(hasValidationErrors())
		            	return;
		            saveAccount();
		        }
		     })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
			    	setResult(Activity.RESULT_CANCELED, null);
					finish();
		        }
		     })
		    .setCancelable(true)
		    .create()
		    .show();
		} else {
	    	setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
}
