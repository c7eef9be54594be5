/*
 * Edits one S3-style remote account on a two-tab screen and hands the result back to the caller
 * through setResult. onCreate takes the account, the account list and the save settings from the
 * saved state or the launching intent, fills provider defaults for a new account, and passes the
 * account in one Bundle to both tab fragments. The General and Advanced fragments each read that
 * account from their arguments, build their form from it, and expose fillAccount, isValid and
 * isChanged. The save, test and close paths look both fragments up by pager tag and call those
 * methods in turn, General before Advanced.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.S3Remote;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Holds the state that survives recreation: serverType, account, accountsArray and saveSettings
 * are written in onSaveInstanceState and read back in onCreate, while pager and tabHelper are
 * rebuilt on every onCreate.
 */
public class viewRemoteaccountS3 extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Created in code with id R.id.pager. The fragment lookups build their tags from this same id,
	 * so the id set on the pager and the id passed to AppUtils.getFragmentTag must match.
	 */
	ViewPager pager;
	ActionBarPagerAdapter tabHelper;

	/**
	 * Fallback action bar title, replaced by the type's display name when AccountIcons knows
	 * serverType.
	 */
	String title = "S3 Client";
	/**
	 * Account type key. It picks the provider defaults in onCreate and the title and icon lookup,
	 * and it is returned with the saved account. It falls back to "s31" when neither the saved
	 * state nor the intent supplies one.
	 */
	String serverType = "s31";
	DataRemoteaccounts account = null;
	DataSaveSettings saveSettings = null;
	/**
	 * Only passed on to the fragment arguments and the saved state; nothing in this class reads
	 * its entries.
	 */
	ArrayList<DataRemoteaccounts> accountsArray = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to run before setContentView, which comes near the end of this
		// method. This feature backs the setSupportProgressBarIndeterminateVisibility call further
		// down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
        
		// Intent extras are read first. A missing key leaves its field null, and a failed cast is
		// swallowed, so the defaults below take over in both cases.
		try {
	        if(getIntent().getExtras()!=null) {
	        	serverType = getIntent().getExtras().getString("_servertype");
	        	account = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
	        	accountsArray = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
	        	saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
	        }
		} catch (Exception e) {}
        
    	// Saved state is read after the intent and overrides it, so after recreation the values
    	// written by onSaveInstanceState win over the original extras.
    	if (savedInstanceState != null) {
    		try {
    			serverType = savedInstanceState.getString(("_servertype"));
    			accountsArray = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable(("_DataRemoteaccounts_Array"));
    			account = (DataRemoteaccounts) savedInstanceState.getSerializable(("_DataRemoteaccounts"));
    			saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
    		} catch (Exception e) {}
    	}

    	if (serverType==null)
    		serverType = "s31";
    	if (accountsArray==null)
    		accountsArray = new ArrayList<DataRemoteaccounts>();
    	// A null account means a new one. Its type comes from serverType, its key type starts as
    	// "asym", and the connection starts as http on port 80 unless one of the provider branches
    	// below changes it.
    	if (account==null) {
    		account = new DataRemoteaccounts();
    		account.general_remoteaccounttype = serverType;
    		account._amazons3_encryption_keytype = "asym";
    		account._connection_protocol1 = "http";
    		account._dest_port1 = 80;

    		// provider specific defaults
    		if (serverType.equals("s31_eucalyptuswalrus1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 8773;
        		account._dest_host = "ecc.eucalyptus.com";
    		} else if (serverType.equals("s31_cloudian1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 18080;
        		account._dest_host = "s3.cloudian.com";
    		} else if (serverType.equals("s31_hitachicontentplatform1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 80;
        		account._dest_host = "";
    		} else if (serverType.equals("s31_cleversafe1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 80;
        		account._dest_host = "";
    		} else if (serverType.equals("s31_emcatmos1")) {
        		account._connection_protocol1 = "https";
				account._dest_port1 = 8443;
        		account._dest_host = "";
    		} else if (serverType.equals("s31_amplidata1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 80;
        		account._dest_host = "";
    		} else if (serverType.equals("s31_scality1")) {
        		account._connection_protocol1 = "http";
				account._dest_port1 = 80;
        		account._dest_host = "";
    		}    		
    	}
    	if (saveSettings==null)
    		saveSettings = new DataSaveSettings();

    	// getAccountTypes is called once to test and once to read the entry. An unknown type keeps
    	// the default title and sets no icon.
    	if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
    		DataRemoteAccountsTypes accountsTypesEach = AccountIcons.getAccountTypes(this).get(serverType);
    		title = accountsTypesEach._remoteaccount_name1;
    		getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, accountsTypesEach._remoteaccount_type1));
    	}
    	
		// action bar setup, the tabs are added below
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+title);
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
    	
        this.pager = new ViewPager(this);
        this.pager.setId(R.id.pager);
        // A limit far above the two pages keeps both fragments and their views alive. This lets
        // the lookups in hasValidationError, hasUnsavedChanges, saveAccount and testAccount reach
        // both tabs' fields even when the other tab is on screen.
        this.pager.setOffscreenPageLimit(20);
        setContentView(this.pager);
        
        // The adapter ties action bar tabs to pager pages. The order of the addTab calls fixes
        // page index 0 as General and 1 as Advanced, which every fragment lookup by tag depends
        // on.
        this.tabHelper = new ActionBarPagerAdapter(this, this.pager);
        
        // One Bundle serves both tabs. Each fragment reads only the account key from it.
        Bundle b = new Bundle();
        b.putSerializable("_DataRemoteaccounts", account);
        b.putSerializable("_DataRemoteaccounts_Array", accountsArray);
        b.putSerializable("_DataSaveSettings", saveSettings);
        
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        this.tabHelper.addTab(generalTab, GeneralFragment.class, b);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        this.tabHelper.addTab(advancedTab, AdvancedFragment.class, b);
        
        // Restores the selected tab after both tabs are added, so the index exists. A bad index is
        // swallowed and the first tab stays selected.
        if (savedInstanceState != null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {}
        }

	}
	
	
	
	@Override
	@SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ids onOptionsItemSelected checks for Save and Test.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation goes through the same confirmation as Back, so both paths ask before
        // dropping edits that hasUnsavedChanges detects.
        if (item.getItemId() == android.R.id.home) {
	    	closeWithConfirmation();
	     	return true;
        } else if (item.getItemId() == 1) {
	     	// hasValidationError shows its own alert and returns true on any failure, so save and
	     	// test run only when both tabs pass.
	     	if (!hasValidationError())
        		saveAccount();
	     	return true;
        } else if (item.getItemId() == 2) {
	     	if (!hasValidationError())
        		testAccount();
	     	return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
	
	
	@Override
    public void onBackPressed() {
		// Back uses the same confirmation flow as the Up button.
		closeWithConfirmation();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the activity fields and the tab index are stored. Edits still held in the
            // fragments' fields are not copied into account here.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype", serverType);
            outState.putSerializable("_DataRemoteaccounts", account);
            outState.putSerializable("_DataRemoteaccounts_Array", accountsArray);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
	
	
	
	/**
	 * Returns true when something is wrong. Each fragment's isValid also returns true on failure
	 * and shows its own alert, so General is checked first and Advanced only when General passes.
	 * If a fragment is not found, the cast or call throws, and the catch reports an error and
	 * counts it as a failure.
	 */
	public boolean hasValidationError() {
		try {
			GeneralFragment fragmentGeneral = (GeneralFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragmentAdvanced = (AdvancedFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			// A true result here stops before the Advanced check, so the user sees only one alert
			// at a time.
			if (fragmentGeneral.isValid())
				return true;
			if (fragmentAdvanced.isValid())
				return true;
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Asks each tab whether its fields differ from its account and stops at the first difference.
	 * Any exception, such as a fragment that is not found, reads as no changes, so closing then
	 * goes ahead without a prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment fragmentGeneral = (GeneralFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragmentAdvanced = (AdvancedFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (fragmentGeneral.isChanged())
				return true;
			if (fragmentAdvanced.isChanged())
				return true;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Applies fillAccount from General first, then Advanced, each writing only its own fields into
	 * the same object. finish runs only when no exception is thrown. Otherwise an alert shows and
	 * the screen stays open.
	 */
	public void saveAccount() {
		try {
			GeneralFragment fragmentGeneral = (GeneralFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragmentAdvanced = (AdvancedFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			account = fragmentGeneral.fillAccount(account);
			account = fragmentAdvanced.fillAccount(account);
			// statistics_created is stamped only while it is below 1. A new account with 0 gets
			// the current time, and one saved earlier keeps its first value. statistics_edited is
			// stamped on every save, both in milliseconds since the epoch.
			if (account.statistics_created<1)
				account.statistics_created = new java.util.Date().getTime();
			account.statistics_edited = new java.util.Date().getTime();
			Intent i = new Intent();
			// The caller gets back the account and the type; accountsArray and saveSettings are
			// not returned.
			i.putExtra("_DataRemoteaccounts", account);
			i.putExtra("_servertype", serverType);
			setResult(RESULT_OK, i);
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
		
	}
	
	/**
	 * Builds a fresh account from the current fields, so the account being edited stays untouched.
	 * The type and unique id are copied first, then both tabs fill in the rest. Failures while
	 * filling are swallowed, and the tester still runs with whatever was filled. No validation
	 * runs here; onOptionsItemSelected validates before calling.
	 */
	public void testAccount() {
		DataRemoteaccounts testSever = new DataRemoteaccounts();
		try {
			testSever.general_remoteaccounttype = serverType;
			testSever.general_uniqueid = account.general_uniqueid;
			GeneralFragment fragmentGeneral = (GeneralFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragmentAdvanced = (AdvancedFragment) getSupportFragmentManager()
					.findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			testSever = fragmentGeneral.fillAccount(testSever);
			testSever = fragmentAdvanced.fillAccount(testSever);
		} catch (Exception e) {}
		RemoteAccountTester.testConnection(this, saveSettings, testSever);
	}
	
	/**
	 * With changes, Save validates and saves, and the screen stays open if validation fails.
	 * Disregard closes with RESULT_CANCELED. Cancelling the dialog keeps the screen open. Without
	 * changes the screen closes at once with RESULT_CANCELED.
	 */
	public void closeWithConfirmation() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this).setTitle("Save")
				.setMessage("Do you want to save or disregard all the made changes and close?")
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!hasValidationError())
							saveAccount();
		            }
		        })
		        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, null);
						finish();
		        }}).setCancelable(true).create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	
	
	/**
	 * Advanced tab covering encryption keys, connection tuning, the start folder and the proxy.
	 * Each spinner pairs a Names array (shown) with a Values array (stored) by position, so the
	 * two arrays must keep the same length and order. onCreateView() reads account and the algorithm arrays,
	 * so onCreate() must have set them first.
	 */
	public static class AdvancedFragment extends Fragment {
		
		CheckBox retrieveExtraInfoBox;
		EditText timeoutField;
		EditText maxConnectionsField;
		EditText maxErrorRetryField;
		EditText socketTimeoutField;
		EditText userAgentField;
		EditText startFolderField;

		LinearLayout proxyLayout;
		Spinner proxyTypeSpinner;
		String[] proxyTypeNames;
		String[] proxyTypeValues;
		EditText proxyHostField;
		EditText proxyPortField;
		EditText proxyDomainField;
		EditText proxyWorkstationField;
		LinearLayout proxyLoginLayout;
		CheckBox proxyAnonymousBox;
		EditText proxyUsernameField;
		EditText proxyPasswordField;
		
		/**
		 * encryptionLayout holds both key sections. The key type spinner swaps symmetricKeyLayout
		 * and asymmetricKeyLayout, and the encryption box hides the whole block.
		 */
		LinearLayout encryptionLayout;
		LinearLayout symmetricKeyLayout;
		LinearLayout asymmetricKeyLayout;
		CheckBox encryptionBox;
		Spinner keyTypeSpinner;
		String[] keyTypeNames;
		String[] keyTypeValues;
		Spinner symmetricAlgorithmSpinner;
		String[] symmetricAlgorithmNames;
		String[] symmetricAlgorithmValues;
		Spinner asymmetricAlgorithmSpinner;
		String[] asymmetricAlgorithmNames;
		String[] asymmetricAlgorithmValues;
		Spinner symmetricKeySizeSpinner;
		String[] symmetricKeySizeNames;
		int[] symmetricKeySizeValues;
		Spinner asymmetricKeySizeSpinner;
		String[] asymmetricKeySizeNames;
		int[] asymmetricKeySizeValues;
		
		EditText symmetricKeyField;
		EditText publicKeyField;
		EditText privateKeyField;
		
		ViewFactory layoutFactory = new ViewFactory();
		PickerDialogs styler = new PickerDialogs();
		DataRemoteaccounts account = null;
		/**
		 * The last file browser dialog shown by any of the three browse listeners. A listener
		 * dismisses it when a file is picked or the dialog is cancelled.
		 */
		AlertDialog dialog = null;
		
		/**
		 * Filled in onCreate from the security providers, then turned into the parallel Names and
		 * Values arrays used by the algorithm spinners.
		 */
		ArrayList<String> symmetricAlgorithmList = new ArrayList<String>();
	    ArrayList<String> asymmetricAlgorithmList = new ArrayList<String>();
		
		@Override()
	    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// layout1 wraps a ScrollView whose single child l holds every row. Rows appear on
			// screen in the order they are added below.
			LinearLayout layout1 = layoutFactory.createVerticalLayout(getActivity());
			
			ScrollView sv = layoutFactory.createScrollView(getActivity());
			LinearLayout l = layoutFactory.createVerticalLayout(getActivity());
			sv.addView(l);
	    	
			layout1.addView(sv);
			
			l.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			proxyLoginLayout = layoutFactory.createVerticalLayout(getActivity());
	    	proxyLayout = layoutFactory.createVerticalLayout(getActivity());
	    	encryptionLayout = layoutFactory.createVerticalLayout(getActivity());
	    	symmetricKeyLayout = layoutFactory.createVerticalLayout(getActivity());
	    	asymmetricKeyLayout = layoutFactory.createVerticalLayout(getActivity());
	    	
	    	l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Encryption"));
	    	// The listener is attached after the box is created with the stored state. The warning
	    	// alert therefore appears only when the user turns encryption on, not when an account
	    	// with encryption already on is opened.
	    	encryptionBox = layoutFactory.createCheckBox(getActivity(), "Enable server side encryption", account._amazons3_encryption_enabled);
			 l.addView(encryptionBox);
			 encryptionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1) {
						encryptionLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Warning", "When you loose your key(s) you will not be able to access your uploaded Amazon S3 data.\n\nWhen enabled this will cause your data to be encrypted before it is uploaded to Amazon S3. All the data on your Amazon S3 account will be encrypted. Once you download the data it will be automatically decrypted.");
					} else
						encryptionLayout.setVisibility(View.GONE);
				}
			});
			 encryptionLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
			 	encryptionLayout.addView(layoutFactory.createTextView(getActivity(), "Key type"));
			 	keyTypeSpinner = new Spinner(getActivity());
	    		keyTypeNames = new String[]{"Symmetric", "Asymmetric"};
	    		keyTypeValues = new String[]{"sym", "asym"};
	    		ArrayAdapter<String> keyTypeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	           		 android.R.layout.simple_spinner_item, keyTypeNames);
	    		keyTypeSpinnerArrayAdapter
	            	 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		keyTypeSpinner.setAdapter(keyTypeSpinnerArrayAdapter);
	    		// Finds the stored key type among the values. No match, including a null stored
	    		// value, leaves position 0, which is Symmetric.
	    		int selPos10 = 0;
	    		for (int i=0; i<keyTypeValues.length; i++) {
					if (keyTypeValues[i].equals(account._amazons3_encryption_keytype)) {
						selPos10 = i;
						break;
					}
				}
	    		keyTypeSpinner.setSelection(selPos10);
	    		encryptionLayout.addView(keyTypeSpinner);
	    		keyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    			@Override
	    			public void onItemSelected(AdapterView<?> arg0, View arg1,
	    					int arg2, long arg3) {
	    				try {
	    					// Any value other than "sym" shows the key pair section. This matches
	    					// the initial visibility check further down, where only "asym" shows
	    					// the pair section and anything else shows the symmetric one.
	    					if (keyTypeValues[arg2].equals("sym")) {
	    						symmetricKeyLayout.setVisibility(View.VISIBLE);
	    						asymmetricKeyLayout.setVisibility(View.GONE);
	    					} else {
	    						asymmetricKeyLayout.setVisibility(View.VISIBLE);
	    						symmetricKeyLayout.setVisibility(View.GONE);
	    					}
	    				} catch (Exception e) {}
	    			}
	    			
	    			@Override
	    			public void onNothingSelected(AdapterView<?> arg0) {}
	    		});
	    		
	    		symmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			symmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Algorithm"));
	    			symmetricAlgorithmSpinner = new Spinner(getActivity());
	    			ArrayAdapter<String> symmetricAlgorithmSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	    					android.R.layout.simple_spinner_item, symmetricAlgorithmNames);
	    			symmetricAlgorithmSpinnerArrayAdapter
	    					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			symmetricAlgorithmSpinner.setAdapter(symmetricAlgorithmSpinnerArrayAdapter);
	    			// The algorithm list comes from the providers installed on this device. A
	    			// stored algorithm that is missing there selects the first entry, and
	    			// isChanged then reports a change because the selected value differs from the
	    			// stored one.
	    			int selPos11 = 0;
	    			for (int i=0; i<symmetricAlgorithmValues.length; i++) {
	    				if (symmetricAlgorithmValues[i].equals(account._amazons3_encryption_symmetric_algoritme)) {
	    					selPos11 = i;
	    					break;
	    				}
	    			}
	    			symmetricAlgorithmSpinner.setSelection(selPos11);
	    			symmetricKeyLayout.addView(symmetricAlgorithmSpinner);
	    		asymmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			asymmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Algorithm"));
	    			asymmetricAlgorithmSpinner = new Spinner(getActivity());
	    			ArrayAdapter<String> asymmetricAlgorithmSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	    					android.R.layout.simple_spinner_item, asymmetricAlgorithmNames);
	    			asymmetricAlgorithmSpinnerArrayAdapter
	    					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			asymmetricAlgorithmSpinner.setAdapter(asymmetricAlgorithmSpinnerArrayAdapter);
	    			int selPos12 = 0;
	    			for (int i=0; i<asymmetricAlgorithmValues.length; i++) {
	    				if (asymmetricAlgorithmValues[i].equals(account._amazons3_encryption_asymmetric_algoritme)) {
	    					selPos12 = i;
	    					break;
	    				}
	    			}
	    			asymmetricAlgorithmSpinner.setSelection(selPos12);
	    			asymmetricKeyLayout.addView(asymmetricAlgorithmSpinner);
	    		
	    		symmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			symmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Key size (bits)"));
	    			symmetricKeySizeSpinner = new Spinner(getActivity());
	    			// Sizes offered to the generators. The symmetric list goes up to 8192 bits,
	    			// the key pair list up to 4096. Sizes an algorithm rejects fail only when
	    			// Generate is pressed.
	    			symmetricKeySizeNames = new String[]{"64", "128", "192", "256", "384", "512", "736", "768", "896", "1024", "1280", "1536", "1984", "2048", "4096", "8192"};
	    			symmetricKeySizeValues = new int[]{64, 128, 192, 256, 384, 512, 736, 768, 896, 1024, 1280, 1536, 1984, 2048, 4096, 8192};
	    			ArrayAdapter<String> symmetricKeySizeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	    					android.R.layout.simple_spinner_item, symmetricKeySizeNames);
	    			symmetricKeySizeSpinnerArrayAdapter
	    					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			symmetricKeySizeSpinner.setAdapter(symmetricKeySizeSpinnerArrayAdapter);
	    			// An unmatched stored size selects 64, the first entry. For example, a stored
	    			// 100 opens showing 64 bits.
	    			int selPos13 = 0;
	    			for (int i=0; i<symmetricKeySizeValues.length; i++) {
	    				if (symmetricKeySizeValues[i]==account._amazons3_encryption_symmetric_keysize) {
	    					selPos13 = i;
	    					break;
	    				}
	    			}
	    			symmetricKeySizeSpinner.setSelection(selPos13);
	    			symmetricKeyLayout.addView(symmetricKeySizeSpinner);
	    		asymmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
					asymmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Key size (bits)"));
	    			asymmetricKeySizeSpinner = new Spinner(getActivity());
	    			// This list differs from the symmetric one, so positions do not line up
	    			// between the two size spinners. Each spinner is read only through its own
	    			// Values array.
	    			asymmetricKeySizeNames = new String[]{"64", "128", "192", "256", "384", "512", "736", "768", "896", "1024", "2048", "4096"};
	    			asymmetricKeySizeValues = new int[]{64, 128, 192, 256, 384, 512, 736, 768, 896, 1024, 2048, 4096};
	    			ArrayAdapter<String> asymmetricKeySizeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	    					android.R.layout.simple_spinner_item, asymmetricKeySizeNames);
	    			asymmetricKeySizeSpinnerArrayAdapter
	    					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			asymmetricKeySizeSpinner.setAdapter(asymmetricKeySizeSpinnerArrayAdapter);
	    			int selPos14 = 0;
	    			for (int i=0; i<asymmetricKeySizeValues.length; i++) {
	    				if (asymmetricKeySizeValues[i]==account._amazons3_encryption_asymmetric_keysize) {
	    					selPos14 = i;
	    					break;
	    				}
	    			}
	    			asymmetricKeySizeSpinner.setSelection(selPos14);
	    			asymmetricKeyLayout.addView(asymmetricKeySizeSpinner);
			
	    		symmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			symmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Location key"));
	    			// Each key field is an inflated row of EditText01 and Button01. Its text is a
	    			// file path, or a content URI string after a pick in the system document
	    			// picker.
	    			View viewSymmetricKeyEdit = inflater.inflate(R.layout.part_edittextbutton1, container, false);
	    			symmetricKeyField = (EditText) viewSymmetricKeyEdit.findViewById(R.id.EditText01);
	    			symmetricKeyField.setText(account._amazons3_encryption_symmetric_key);
	    			((Button) viewSymmetricKeyEdit.findViewById(R.id.Button01)).setText("Browse");
	    			((Button) viewSymmetricKeyEdit.findViewById(R.id.Button01)).setOnClickListener(new SymmetricKeyBrowseListener());
	    			symmetricKeyLayout.addView(viewSymmetricKeyEdit);
	    		symmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			symmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Generate new key"));
	    			Button buttonGenerateKey = layoutFactory.inflateButton(getActivity());
	    			buttonGenerateKey.setText("Generate");
	    			buttonGenerateKey.setOnClickListener(new KeyGenerateListener());
	    			symmetricKeyLayout.addView(buttonGenerateKey);
	    			
	    		asymmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			asymmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Location public key"));
	    			View viewPublicKeyEdit = inflater.inflate(R.layout.part_edittextbutton1, container, false);
	    			publicKeyField = (EditText) viewPublicKeyEdit.findViewById(R.id.EditText01);
	    			publicKeyField.setText(account._amazons3_encryption_asymmetric_key_public);
	    			((Button) viewPublicKeyEdit.findViewById(R.id.Button01)).setText("Browse");
	    			((Button) viewPublicKeyEdit.findViewById(R.id.Button01)).setOnClickListener(new PublicKeyBrowseListener());
	    			asymmetricKeyLayout.addView(viewPublicKeyEdit);
	    		asymmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
					asymmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Location private key"));
	    			View viewPrivateKeyEdit = inflater.inflate(R.layout.part_edittextbutton1, container, false);
	    			privateKeyField = (EditText) viewPrivateKeyEdit.findViewById(R.id.EditText01);
	    			privateKeyField.setText(account._amazons3_encryption_asymmetric_key_private);
	    			((Button) viewPrivateKeyEdit.findViewById(R.id.Button01)).setText("Browse");
	    			((Button) viewPrivateKeyEdit.findViewById(R.id.Button01)).setOnClickListener(new PrivateKeyBrowseListener());
	    			asymmetricKeyLayout.addView(viewPrivateKeyEdit);
	    		asymmetricKeyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    			asymmetricKeyLayout.addView(layoutFactory.createTextView(getActivity(), "Generate new keys"));
	    			Button buttonGenerateKeys = layoutFactory.inflateButton(getActivity());
	    			buttonGenerateKeys.setText("Generate");
	    			buttonGenerateKeys.setOnClickListener(new KeyPairGenerateListener());
	    			asymmetricKeyLayout.addView(buttonGenerateKeys);

		   // Both sections start hidden, then the one matching the stored key type is shown. For
		   // example, "sym" shows the symmetric section. The whole encryption block shows only
		   // when encryption is stored as enabled.
		   symmetricKeyLayout.setVisibility(View.GONE);
		   asymmetricKeyLayout.setVisibility(View.GONE);
		   encryptionLayout.addView(symmetricKeyLayout);
		   encryptionLayout.addView(asymmetricKeyLayout);
		   if (account._amazons3_encryption_keytype.equals("asym")) asymmetricKeyLayout.setVisibility(View.VISIBLE);
		   	else symmetricKeyLayout.setVisibility(View.VISIBLE);
		   encryptionLayout.setVisibility(View.GONE);
		   l.addView(encryptionLayout);
		   if (account._amazons3_encryption_enabled) encryptionLayout.setVisibility(View.VISIBLE);
	    	
	    	l.addView(layoutFactory.createSpacerTextView(getActivity()));
	    	l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Connection"));
	    	retrieveExtraInfoBox = layoutFactory.createCheckBox(getActivity(), "Retrieve extra information for files", account._connection_retrieveextrainformationfiles1);
	    	l.addView(retrieveExtraInfoBox);
	    	
	    	l.addView(layoutFactory.createSpacerTextView(getActivity()));
    			l.addView(layoutFactory.createTextView(getActivity(), "Timeout (ms)"));
				timeoutField = layoutFactory.createEditText(getActivity(), account._connection_timeout1_string);
				l.addView(timeoutField);
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Maximum connections"));
				maxConnectionsField = layoutFactory.createEditText(getActivity(), account._connection_maxconnections1_string);
				l.addView(maxConnectionsField);
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Maximum error retry"));
				maxErrorRetryField = layoutFactory.createEditText(getActivity(), account._connection_maxerrorretry1_string);
				l.addView(maxErrorRetryField);
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Socket timeout (ms)"));
				socketTimeoutField = layoutFactory.createEditText(getActivity(), account._connection_sockettimeout1_string);
				l.addView(socketTimeoutField);
				l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "User agent"));
				userAgentField = layoutFactory.createEditText(getActivity(), account._connection_useragent1);
				l.addView(userAgentField);
			
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Start folder"));
				startFolderField = layoutFactory.createEditText(getActivity(), account._dest_startfolder);
				l.addView(startFolderField);
			
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Proxy"));
				proxyTypeSpinner = new Spinner(getActivity());
				proxyTypeNames = new String[]{"None", "Custom"};
				// None maps to an empty value, and a stored type that matches neither value
				// selects None.
				proxyTypeValues = new String[]{"", "custom"};
				ArrayAdapter<String> proxyTypeSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	           		 android.R.layout.simple_spinner_item, proxyTypeNames);
				proxyTypeSpinnerArrayAdapter
	            	 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				proxyTypeSpinner.setAdapter(proxyTypeSpinnerArrayAdapter);
	    		int selPos = 0;
	    		for (int i=0; i<proxyTypeValues.length; i++) {
					if (proxyTypeValues[i].equals(account._proxy_type)) {
						selPos = i;
						break;
					}
				}
	    		proxyTypeSpinner.setSelection(selPos);
				l.addView(proxyTypeSpinner);
				proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						try {
							// Only the None entry hides the proxy fields; Custom shows them.
							if (proxyTypeValues[arg2].equals(""))
								proxyLayout.setVisibility(View.GONE);
							else
								proxyLayout.setVisibility(View.VISIBLE);
						} catch (Exception e) {}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
				proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
	    		proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Host"));
				proxyHostField = layoutFactory.createEditText(getActivity(), account._proxy_host);
				proxyLayout.addView(proxyHostField);
				proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
					proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Port"));
					proxyPortField = layoutFactory.createIntEditText(getActivity(), account._proxy_port, 0, 999999);
					proxyLayout.addView(proxyPortField);
				proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
					proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Domain"));
					proxyDomainField = layoutFactory.createEditText(getActivity(), account._proxy_domain);
					proxyLayout.addView(proxyDomainField);
				proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
					proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Workstation"));
					proxyWorkstationField = layoutFactory.createEditText(getActivity(), account._proxy_workstation);
					proxyLayout.addView(proxyWorkstationField);
					
	    			proxyAnonymousBox = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", account._proxy_login_anonymous);
					proxyLayout.addView(proxyAnonymousBox);
					// Checking anonymous login hides the username and password rows, and
					// unchecking shows them again.
					proxyAnonymousBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							if (arg1)
								proxyLoginLayout.setVisibility(View.GONE);
							else
								proxyLoginLayout.setVisibility(View.VISIBLE);
						}
					});
	    			proxyLoginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
						proxyLoginLayout.addView(layoutFactory.createTextView(getActivity(), "Username"));
						proxyUsernameField = layoutFactory.createEditText(getActivity(), account._proxy_username);
						proxyLoginLayout.addView(proxyUsernameField);
	    			proxyLoginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
						proxyLoginLayout.addView(layoutFactory.createTextView(getActivity(), "Password"));
						proxyPasswordField = layoutFactory.createEditText(getActivity(), account._proxy_password);
						proxyPasswordField.setInputType(129);
						proxyLoginLayout.addView(proxyPasswordField);
						
				// proxyLoginLayout is nested inside proxyLayout, so the login rows show only when
				// a proxy is set and anonymous login is off. For example, proxy None hides them
				// even with anonymous unchecked.
				proxyLayout.setVisibility(View.GONE);
				l.addView(proxyLayout);
				if (!account._proxy_type.equals("")) proxyLayout.setVisibility(View.VISIBLE);
				proxyLoginLayout.setVisibility(View.GONE);
				proxyLayout.addView(proxyLoginLayout);
				if (!account._proxy_login_anonymous) proxyLoginLayout.setVisibility(View.VISIBLE);

	        return layout1;
	    }
	    
	    @Override()
	    public void onCreate (Bundle savedInstanceState) {
	    	// Runs before onCreateView, so account and the algorithm arrays are ready when the
	    	// form is built. A missing or unreadable argument leaves a blank DataRemoteaccounts,
	    	// so the form can still be built.
	    	super.onCreate(savedInstanceState);

	    	try {
		    	if (getArguments()!=null) {
		    		account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
		    	}
	    	} catch (Exception e) {}
			if (account==null)
				account = new DataRemoteaccounts();

			try {
				// Clearing first stops a repeated call on the same instance from adding the names
				// twice.
				symmetricAlgorithmList.clear();
		        // Security.getAlgorithms returns the names that the installed providers offer for
		        // the service. A failure falls back to a single-entry list. Names and values are
		        // the same strings, so the spinner shows the raw algorithm name.
		        for (String mAlgo : Security.getAlgorithms("KeyGenerator")) {
		        	symmetricAlgorithmList.add(mAlgo);
		        }
			} catch (Exception e) {
				symmetricAlgorithmList.add("AES");
			}
			this.symmetricAlgorithmNames = symmetricAlgorithmList.toArray(new String[0]);
			this.symmetricAlgorithmValues = symmetricAlgorithmList.toArray(new String[0]);
				
			try {
				asymmetricAlgorithmList.clear();
		        // Same steps for key pair generators, with RSA as the single fallback entry.
		        for (String mAlgo : Security.getAlgorithms("KeyPairGenerator")) {
		        	asymmetricAlgorithmList.add(mAlgo);
		        }
			} catch (Exception e) {
				asymmetricAlgorithmList.add("RSA");
			}
			this.asymmetricAlgorithmNames = asymmetricAlgorithmList.toArray(new String[0]);
			this.asymmetricAlgorithmValues = asymmetricAlgorithmList.toArray(new String[0]);
	    	
	    }
	    
	    /**
	     * Writes this tab's fields into xx and returns it. Each number field is parsed and turned
	     * back into text, so "0300" is stored as "300". Text that does not parse keeps the value
	     * from this fragment's account, not from xx. The proxy port follows the same rule as an
	     * int. The assignments share one try, so an exception partway leaves the remaining fields
	     * of xx as they were.
	     */
	    public DataRemoteaccounts fillAccount(DataRemoteaccounts xx) {
	    	try {
	    		String tempTimeout1 = account._connection_timeout1_string;
				try {
					tempTimeout1 = "" + Integer.parseInt(timeoutField.getText().toString());
				} catch (Exception e) {}
				String tempTimeout2 = account._connection_maxconnections1_string;
				try {
					tempTimeout2 = "" + Integer.parseInt(maxConnectionsField.getText().toString());
				} catch (Exception e) {}
				String tempTimeout3 = account._connection_maxerrorretry1_string;
				try {
					tempTimeout3 = "" + Integer.parseInt(maxErrorRetryField.getText().toString());
				} catch (Exception e) {}
				String tempTimeout4 = account._connection_sockettimeout1_string;
				try {
					tempTimeout4 = "" + Integer.parseInt(socketTimeoutField.getText().toString());
				} catch (Exception e) {}
				int temptemp1 = account._proxy_port;
				try {
					temptemp1 = Integer.parseInt(proxyPortField.getText().toString());
				} catch (Exception e) {}
				xx._amazons3_encryption_enabled = encryptionBox.isChecked();
	    		xx._amazons3_encryption_keytype = keyTypeValues[keyTypeSpinner.getSelectedItemPosition()];
	    		xx._amazons3_encryption_symmetric_algoritme = symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()];
	    		xx._amazons3_encryption_asymmetric_algoritme = asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()];
	    		xx._amazons3_encryption_symmetric_keysize = symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()];
	    		xx._amazons3_encryption_asymmetric_keysize = asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()];
	    		xx._amazons3_encryption_symmetric_key = symmetricKeyField.getText().toString().trim();
	    		xx._amazons3_encryption_asymmetric_key_public = publicKeyField.getText().toString().trim();
	    		xx._amazons3_encryption_asymmetric_key_private = privateKeyField.getText().toString().trim();
	    		xx._connection_retrieveextrainformationfiles1 = retrieveExtraInfoBox.isChecked();
				xx._connection_timeout1_string = tempTimeout1;
				xx._connection_maxconnections1_string = tempTimeout2;
				xx._connection_maxerrorretry1_string = tempTimeout3;
				xx._connection_sockettimeout1_string = tempTimeout4;
				xx._connection_useragent1 = userAgentField.getText().toString().trim();
				xx._dest_startfolder = startFolderField.getText().toString().trim();
				xx._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
				xx._proxy_host = proxyHostField.getText().toString().trim();
				xx._proxy_domain = proxyDomainField.getText().toString().trim();
				xx._proxy_workstation = proxyWorkstationField.getText().toString().trim();
				xx._proxy_port = temptemp1;
					xx._proxy_login_anonymous = proxyAnonymousBox.isChecked();
					xx._proxy_username = proxyUsernameField.getText().toString().trim();
					xx._proxy_password = proxyPasswordField.getText().toString().trim();
	    	} catch (Exception e) {}
	    	return xx;
	    }
	    
	    /**
	     * Returns true when a check fails, after an alert that names the tab; false means the tab
	     * is valid. Checks run in order and stop at the first failure: key loading when encryption
	     * is on, then the visible proxy fields, then the start folder.
	     */
	    public boolean isValid() {
	    	try {
	    		if (encryptionBox.isChecked()) {
		    		// Only the selected key type is checked, so the other section's fields may
		    		// hold anything. Loading uses the selected algorithm, so a key file made with
		    		// another algorithm fails here.
		    		if (keyTypeValues[keyTypeSpinner.getSelectedItemPosition()].equals("sym")) {
		    			String key = symmetricKeyField.getText().toString().trim();
		    			try {
		        			S3Remote.loadSecretKey(getActivity(), key, symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()]);
		        		} catch (Exception e) {
		        			AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '"+symmetricAlgorithmNames[symmetricAlgorithmSpinner.getSelectedItemPosition()]+"' on the 'Advanced' tab. Maybe try another key, algorithm or key size. Error: " + e.getMessage());
		        			return true;
		        		}
		    		} else {
		    			String key1 = publicKeyField.getText().toString().trim();
		    			String key2 = privateKeyField.getText().toString().trim();
		    			try {
		    				S3Remote.loadKeyPair(getActivity(), key1, key2, asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
		        		} catch (Exception e) {
		        			AppUtils.showAlert(getActivity(), "Error", "We can't load the public and private key using '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"' on the 'Advanced' tab. Maybe try another key, algorithm or key size. Error: " + e.getMessage());
		        			return true;
		        		}
		    		}
	    		}
	    		// isShown is false when the field or any parent is hidden. These checks therefore
	    		// apply only while the proxy section is visible, and the username and password
	    		// checks only when anonymous login is also off.
	    		if (proxyHostField.isShown() && proxyHostField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
		            return true;
	    		}
	    		if (proxyPortField.isShown() && proxyPortField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
		            return true;
	    		}
	    		if (proxyUsernameField.isShown() && proxyUsernameField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
		            return true;
	    		}
	    		if (proxyPasswordField.isShown() && proxyPasswordField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
		            return true;
	    		}
	    		// The trimmed folder must start and end with a slash. "/" and "/backup/" pass,
	    		// while "backup/", "/backup" and an empty field fail.
	    		if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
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
	     * Returns true at the first field whose current value differs from this fragment's
	     * account; false when all match or on any exception. Unlike fillAccount, an unparseable
	     * number becomes an empty string here, so an empty timeout field against a stored "30000"
	     * counts as a change.
	     */
	    public boolean isChanged() {
	    	try {
	    		String tempTimeout1 = "";
				try {
					tempTimeout1 = "" + Integer.parseInt(timeoutField.getText().toString().trim());
				} catch (Exception e) {}
				String tempTimeout2 = "";
				try {
					tempTimeout2 = "" + Integer.parseInt(maxConnectionsField.getText().toString().trim());
				} catch (Exception e) {}
				String tempTimeout3 = "";
				try {
					tempTimeout3 = "" + Integer.parseInt(maxErrorRetryField.getText().toString().trim());
				} catch (Exception e) {}
				String tempTimeout4 = "";
				try {
					tempTimeout4 = "" + Integer.parseInt(socketTimeoutField.getText().toString().trim());
				} catch (Exception e) {}
				// The proxy port falls back to the stored port when the field does not parse, so
				// an empty port field by itself never counts as a change.
				int temptemp1 = account._proxy_port;
				try {
					temptemp1 = Integer.parseInt(proxyPortField.getText().toString());
				} catch (Exception e) {}
	    		if (encryptionBox.isChecked()!=account._amazons3_encryption_enabled) return true;
	    		else if (!keyTypeValues[keyTypeSpinner.getSelectedItemPosition()].equals(account._amazons3_encryption_keytype)) return true;
	    		else if (!symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()].equals(account._amazons3_encryption_symmetric_algoritme)) return true;
	    		else if (!asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()].equals(account._amazons3_encryption_asymmetric_algoritme)) return true;
	    		else if (symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()]!=account._amazons3_encryption_symmetric_keysize) return true;
	    		else if (asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()]!=account._amazons3_encryption_asymmetric_keysize) return true;
	    		else if (!symmetricKeyField.getText().toString().trim().equals(account._amazons3_encryption_symmetric_key)) return true;
	    		else if (!publicKeyField.getText().toString().trim().equals(account._amazons3_encryption_asymmetric_key_public)) return true;
	    		else if (!privateKeyField.getText().toString().trim().equals(account._amazons3_encryption_asymmetric_key_private)) return true;
	    		else if (retrieveExtraInfoBox.isChecked()!=account._connection_retrieveextrainformationfiles1) return true;
				else if (!tempTimeout1.equals(account._connection_timeout1_string)) return true;
				else if (!tempTimeout2.equals(account._connection_maxconnections1_string)) return true;
				else if (!tempTimeout3.equals(account._connection_maxerrorretry1_string)) return true;
				else if (!tempTimeout4.equals(account._connection_sockettimeout1_string)) return true;
				else if (!userAgentField.getText().toString().trim().equals(account._connection_useragent1)) return true;
				else if (!startFolderField.getText().toString().trim().equals(account._dest_startfolder)) return true;
				else if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(account._proxy_type)) return true;
				else if (!proxyHostField.getText().toString().trim().equals(account._proxy_host)) return true;
				else if (!proxyDomainField.getText().toString().trim().equals(account._proxy_domain)) return true;
				else if (!proxyWorkstationField.getText().toString().trim().equals(account._proxy_workstation)) return true;
				else if (temptemp1!=account._proxy_port) return true;
					else if (proxyAnonymousBox.isChecked()!=account._proxy_login_anonymous) return true;
					else if (!proxyUsernameField.getText().toString().trim().equals(account._proxy_username)) return true;
					else if (!proxyPasswordField.getText().toString().trim().equals(account._proxy_password)) return true;
	    	} catch (Exception e) {}
	    	return false;
	    }
	    
	    /**
	     * From API 21 this opens the system document picker, and the result arrives in onActivityResult(int, int,
	     * Intent) with REQUEST_SYMMETRIC_KEY. Below that it uses the in-app file browser dialog.
	     * Folders are listed again in place. A file puts its path in the field, closes the dialog
	     * and test-loads the key with the selected algorithm. A load failure only alerts, and the
	     * path stays.
	     */
	    final class SymmetricKeyBrowseListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
	        		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        AdvancedFragment.this.startActivityForResult(intent, REQUEST_SYMMETRIC_KEY);
	        	} else {
	        		AlertDialog.Builder builder = styler.createFileBrowserDialog(getActivity(), "Key location", null, "", null);
	        		styler.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    					@Override
	    					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    						// fileItems and folderPaths are read at the same click position. A
	    						// folder is listed again from its item path, falling back to the
	    						// folderPaths entry if that throws.
	    						DataOther item = styler.fileItems.get(arg2);
	    						if (!item._filelist_file_isfile) {
	    							try {
	    								styler.listDirectory(item._filelist_file_path);
	    							} catch (Exception e) {
	    								styler.listDirectory(styler.folderPaths.get(arg2));
	    							}
	    						} else {
	    							String path = styler.folderPaths.get(arg2);
	    	        				symmetricKeyField.setText(path);
	    	        				// The dialog is dismissed before the test load, so any load
	    	        				// error alert shows over the form.
	    	        				if (dialog != null) dialog.dismiss();
	    	 		        		try {
	    	 		        			S3Remote.loadSecretKey(getActivity(), path, symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()]);
	    	 		        		} catch (Exception e) {
	    	 		        			AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '"+symmetricAlgorithmNames[symmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	    	 		        		}
	    						}
	    					}
	        			});
	        	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        				@Override
	        				public void onCancel(DialogInterface dialogInterface) {
	        					if (dialog != null) dialog.dismiss();
	        				}
	        			});
	        		    dialog = builder.show();
	        	}
	        }
	    }
	    
	    /**
	     * Same flow as SymmetricKeyBrowseListener but for the public key field. The system picker
	     * reports back with REQUEST_PUBLIC_KEY, and a file picked in the in-app browser is
	     * test-loaded as a public key with the selected key pair algorithm.
	     */
	    final class PublicKeyBrowseListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
	        		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        AdvancedFragment.this.startActivityForResult(intent, REQUEST_PUBLIC_KEY);
	        	} else {
	        		AlertDialog.Builder builder = styler.createFileBrowserDialog(getActivity(), "Public key location", null, "", null);
	        		styler.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    					@Override
	    					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    						DataOther item = styler.fileItems.get(arg2);
	    						if (!item._filelist_file_isfile) {
	    							try {
	    								styler.listDirectory(item._filelist_file_path);
	    							} catch (Exception e) {
	    								styler.listDirectory(styler.folderPaths.get(arg2));
	    							}
	    						} else {
	    							String path = styler.folderPaths.get(arg2);
	    							publicKeyField.setText(path);
	    	        				if (dialog != null) dialog.dismiss();
	    	 		        		try {
	    	 		        			S3Remote.loadPublicKey(getActivity(), path, asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
	    	 		        		} catch (Exception e) {
	    	 		        			AppUtils.showAlert(getActivity(), "Error", "We can't load the public key using '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	    	 		        		}
	    						}
	    					}
	        			});
	        	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        				@Override
	        				public void onCancel(DialogInterface dialogInterface) {
	        					if (dialog != null) dialog.dismiss();
	        				}
	        			});
	        		    dialog = builder.show();
	        	}
	        }
	    }
	    
	    /**
	     * Same flow again for the private key field. The system picker reports back with
	     * REQUEST_PRIVATE_KEY, and a file picked in the in-app browser is test-loaded as a private
	     * key with the selected key pair algorithm.
	     */
	    final class PrivateKeyBrowseListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
	        		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        AdvancedFragment.this.startActivityForResult(intent, REQUEST_PRIVATE_KEY);
	        	} else {
	        		AlertDialog.Builder builder = styler.createFileBrowserDialog(getActivity(), "Private key location", null, "", null);
	        		styler.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    					@Override
	    					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    						DataOther item = styler.fileItems.get(arg2);
	    						if (!item._filelist_file_isfile) {
	    							try {
	    								styler.listDirectory(item._filelist_file_path);
	    							} catch (Exception e) {
	    								styler.listDirectory(styler.folderPaths.get(arg2));
	    							}
	    						} else {
	    							String path = styler.folderPaths.get(arg2);
	    							privateKeyField.setText(path);
	    	        				if (dialog != null) dialog.dismiss();
	    	 		        		try {
	    	 		        			S3Remote.loadPrivateKey(getActivity(), path, asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
	    	 		        		} catch (Exception e) {
	    	 		        			AppUtils.showAlert(getActivity(), "Error", "We can't load the private key using '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	    	 		        		}
	    						}
	    					}
	        			});
	        			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        				@Override
	        				public void onCancel(DialogInterface dialogInterface) {
	        					if (dialog != null) dialog.dismiss();
	        				}
	        			});
	        		    dialog = builder.show();
	        	}
	        }
	    }

	    /**
	     * Generates a new secret key with the selected algorithm and size, saves it to a new file
	     * in the external settings folder, and puts that path in the key field. Any failure, such
	     * as a size the algorithm rejects, only shows an alert naming the algorithm and size, and
	     * the field keeps its old text.
	     */
	    final class KeyGenerateListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	try {
	        		// pick the first free symmetric_N.key file name
	        		String path = SettingsStorage.getExternalSettingsDirPath(getActivity())+"symmetric_1.key";
	        		// Steps the number after the last underscore. With symmetric_1.key and
	        		// symmetric_2.key present, the loop strips ".key", reads 1, tries
	        		// symmetric_2.key, then symmetric_3.key, which is free. If the number fails to
	        		// parse, the loop stops and keeps the current path.
	        		while (FileUtils.exists2(path)) {
	        			String temp1 = path.substring(0, path.length()-4);
	        			String temp2 = temp1.substring(temp1.lastIndexOf("_")+1, temp1.length());
	        			try {
	        				int temp3 = Integer.parseInt(temp2)+1;
	        				path = SettingsStorage.getExternalSettingsDirPath(getActivity())+"symmetric_"+temp3+".key";
	        			} catch (Exception e) {
	        				break;
	        			}
	        		}
	        		
					// getInstance takes the algorithm name from the Values array at the spinner
					// position. An unknown name throws and ends in the alert below.
					KeyGenerator kg = KeyGenerator.getInstance(symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()]);
					// init takes the size in bits from the Values array at the same spinner
					// position.
					kg.init(symmetricKeySizeValues[symmetricKeySizeSpinner.getSelectedItemPosition()]);
					
					SecretKey key = kg.generateKey();
					
					S3Remote.saveSecretKey(path, key);
					
					symmetricKeyField.setText(path);
				} catch (Exception e) {
					AppUtils.showAlert(getActivity(), "Error", "We can't generate the key using algorithm '"+symmetricAlgorithmNames[symmetricAlgorithmSpinner.getSelectedItemPosition()]+"' and keysize '"+symmetricKeySizeNames[symmetricKeySizeSpinner.getSelectedItemPosition()]+"'. Please try another algorithm and keysize. Error: " + e.getMessage());
				}
	        }
	    }
	    
	    /**
	     * Generates a key pair, writes the public and private halves to two new files that share
	     * one number, and fills both fields. A number is skipped if either of its two files
	     * exists, and both paths are built from the same number, so the halves always carry
	     * matching numbers.
	     */
	    final class KeyPairGenerateListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	try {
	        		// pick the first free asymmetric_public_N.key / asymmetric_private_N.key pair
	        		String path1 = SettingsStorage.getExternalSettingsDirPath(getActivity())+"asymmetric_public_1.key";
	        		String path2 = SettingsStorage.getExternalSettingsDirPath(getActivity())+"asymmetric_private_1.key";
	        		// The number is read from the public path only. For example, with only
	        		// asymmetric_private_1.key present, the loop still moves both paths to _2.
	        		while (FileUtils.exists2(path1) || FileUtils.exists2(path2)) {
	        			String temp1 = path1.substring(0, path1.length()-4);
	        			String temp2 = temp1.substring(temp1.lastIndexOf("_")+1, temp1.length());
	        			try {
	        				int temp3 = Integer.parseInt(temp2)+1;
	        				path1 = SettingsStorage.getExternalSettingsDirPath(getActivity())+"asymmetric_public_"+temp3+".key";
	        				path2 = SettingsStorage.getExternalSettingsDirPath(getActivity())+"asymmetric_private_"+temp3+".key";
	        			} catch (Exception e) {
	        				break;
	        			}
	        		}
	        		
					KeyPairGenerator kg = KeyPairGenerator.getInstance(asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
					// A fresh SecureRandom is passed as the randomness source, together with the
					// selected size in bits.
					kg.initialize(asymmetricKeySizeValues[asymmetricKeySizeSpinner.getSelectedItemPosition()], new SecureRandom());

					KeyPair key = kg.generateKeyPair();
					S3Remote.saveKeyPair(path1, path2, key);
					
					publicKeyField.setText(path1);
					privateKeyField.setText(path2);
				} catch (Exception e) {
					AppUtils.showAlert(getActivity(), "Error", "We can't generate the key pair using algorithm '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"' and keysize '"+asymmetricKeySizeNames[asymmetricKeySizeSpinner.getSelectedItemPosition()]+"'. Please try another algorithm and keysize. Error: " + e.getMessage());
				}
	        }
	    }	
	    
	    @Override
		public void onDestroy() {
			super.onDestroy();
		}
	    
	    /**
	     * Handles the document picker results. For each request code, a cancel returns early.
	     * Otherwise the read grant on the chosen URI is persisted, the URI string goes into the
	     * matching field, and the key is test-loaded with the selected algorithm, with an alert on
	     * failure. A result without data ends in the outer catch, which logs and alerts.
	     */
	    @SuppressLint("NewApi")
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		if (requestCode == REQUEST_SYMMETRIC_KEY) {
    			if (resultCode == RESULT_CANCELED) return;
    			try {
    				Uri uri = data.getData();
    				// takePersistableUriPermission keeps the read grant across restarts, so the
    				// stored URI stays readable after this screen closes.
    				getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				String value = uri.toString();
    				symmetricKeyField.setText(value);
    				
		        	try {
	 		        	S3Remote.loadSecretKey(getActivity(), uri.toString(), symmetricAlgorithmValues[symmetricAlgorithmSpinner.getSelectedItemPosition()]);
	 		        } catch (Exception e) {
	 		        	AppUtils.showAlert(getActivity(), "Error", "We can't load the key using '"+symmetricAlgorithmNames[symmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	 		        }
    				
    				value = "data:"+uri.toString();
    			} catch (Exception e) {
    				Log.e("onActivityResult", "err", e);
    				AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
    			}
    		}
    		
    		// Same steps as the symmetric case, loading a public key with the selected key pair
    		// algorithm.
    		if (requestCode == REQUEST_PUBLIC_KEY) {
    			if (resultCode == RESULT_CANCELED) return;
    			try {
    				Uri uri = data.getData();
    				getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				String value = uri.toString();
    				publicKeyField.setText(value);
    				
		        	try {
	 		        	S3Remote.loadPublicKey(getActivity(), uri.toString(), asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
	 		        } catch (Exception e) {
	 		        	AppUtils.showAlert(getActivity(), "Error", "We can't load the public key using '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	 		        }
    				
    				value = "data:"+uri.toString();
    			} catch (Exception e) {
    				Log.e("onActivityResult", "err", e);
    				AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
    			}
    		}
    		
    		// Same steps again, loading a private key with the selected key pair algorithm.
    		if (requestCode == REQUEST_PRIVATE_KEY) {
    			if (resultCode == RESULT_CANCELED) return;
    			try {
    				Uri uri = data.getData();
    				getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				String value = uri.toString();
    				privateKeyField.setText(value);
    				
		        	try {
	 		        	S3Remote.loadPrivateKey(getActivity(), uri.toString(), asymmetricAlgorithmValues[asymmetricAlgorithmSpinner.getSelectedItemPosition()]);
	 		        } catch (Exception e) {
	 		        	AppUtils.showAlert(getActivity(), "Error", "We can't load the private key using '"+asymmetricAlgorithmNames[asymmetricAlgorithmSpinner.getSelectedItemPosition()]+"'. Error: " + e.getMessage());
	 		        }
    				
    				value = "data:"+uri.toString();
    			} catch (Exception e) {
    				Log.e("onActivityResult", "err", e);
    				AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
    			}
    		}
	    }
	    
	    /**
	     * Request codes for the three picker launches. They must stay distinct, because onActivityResult(int,
	     * int, Intent) tells the key fields apart only by these values.
	     */
	    int REQUEST_SYMMETRIC_KEY = 12;
		int REQUEST_PUBLIC_KEY = 13;
		int REQUEST_PRIVATE_KEY = 14;
	    
	}
	
	/**
	 * General tab covering name, protocol, endpoint, port and credentials. onCreateView() reads account, so
	 * onCreate() must have set it first.
	 */
	public static class GeneralFragment extends Fragment {

		EditText nameField;
		Spinner protocolSpinner;
		String[] protocolNames;
		String[] protocolValues;
		EditText hostField;
		EditText portField;
		LinearLayout credentialsLayout;
		CheckBox anonymousBox;
		EditText accessKeyField;
		EditText secretKeyField;
		
		ViewFactory layoutFactory = new ViewFactory();
		/**
		 * The stored values the form starts from and that isChanged compares against. fillAccount
		 * and isValid read it only as the fallback port.
		 */
		DataRemoteaccounts account = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override()
	    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout layout1 = layoutFactory.createVerticalLayout(getActivity());
			
			ScrollView sv = layoutFactory.createScrollView(getActivity());
			LinearLayout l = layoutFactory.createVerticalLayout(getActivity());
			sv.addView(l);
	    	
			layout1.addView(sv);
			
			l.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			credentialsLayout = layoutFactory.createVerticalLayout(getActivity());
			
			l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Name"));
				nameField = layoutFactory.createEditText(getActivity(), account.general_name);
				l.addView(nameField);
				
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Connection"));

			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Protocol"));
				protocolSpinner = new Spinner(getActivity());
				protocolNames = new String[]{"HTTP", "HTTPS"};
				protocolValues = new String[]{"http", "https"};
				ArrayAdapter<String> protocolSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
	           		 android.R.layout.simple_spinner_item, protocolNames);
				protocolSpinnerArrayAdapter
	            	 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				protocolSpinner.setAdapter(protocolSpinnerArrayAdapter);
	    		// No match, including an unknown stored protocol, selects HTTP.
	    		int selPos = 0;
	    		for (int i=0; i<protocolValues.length; i++) {
					if (protocolValues[i].equals(account._connection_protocol1)) {
						selPos = i;
						break;
					}
				}
	    		protocolSpinner.setSelection(selPos);
				l.addView(protocolSpinner);
				protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Swaps the port only when it still holds the default of the previously
						// chosen protocol, so a custom port is kept. For the account type that
						// defaults to 18080, the pair is 18080/18443; for all other types it is
						// 80/443. portField is assigned further down in onCreateView(), so the listener
						// checks it for null.
						try {
							if (portField!=null) {
								if (account.general_remoteaccounttype.equals("s31_cloudian1")) {
									// For example, with the port field at 18080 and HTTPS chosen
									// it becomes 18443, while a field at 9000 is left as it is.
									if (protocolValues[arg2].equals("https") && portField.getText().toString().equals("18080"))
										portField.setText("18443");
									else if (protocolValues[arg2].equals("http") && portField.getText().toString().equals("18443"))
										portField.setText("18080");
								} else {
									if (protocolValues[arg2].equals("https") && portField.getText().toString().equals("80"))
										portField.setText("443");
									else if (protocolValues[arg2].equals("http") && portField.getText().toString().equals("443"))
										portField.setText("80");
								}
							}
						} catch (Exception e) {}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Endpoint"));
				hostField = layoutFactory.createEditText(getActivity(), account._dest_host);
				l.addView(hostField);
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createTextView(getActivity(), "Port"));
				portField = layoutFactory.createIntEditText(getActivity(), account._dest_port1, 1, 999999);
				l.addView(portField);
				
			l.addView(layoutFactory.createSpacerTextView(getActivity()));
				l.addView(layoutFactory.createSeparatorTextView(getActivity(), "Login"));
	    		// As with the proxy login on the Advanced tab, the credentials rows are hidden
	    		// while anonymous login is checked.
	    		anonymousBox = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", account._login_anonymous);
				l.addView(anonymousBox);
				anonymousBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if (arg1)
							credentialsLayout.setVisibility(View.GONE);
						else
							credentialsLayout.setVisibility(View.VISIBLE);
					}
				});
		    	credentialsLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
		    		credentialsLayout.addView(layoutFactory.createTextView(getActivity(), "Access key"));
		    		accessKeyField = layoutFactory.createEditText(getActivity(), account._login_key);
		    		credentialsLayout.addView(accessKeyField);
		    	credentialsLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
		    		credentialsLayout.addView(layoutFactory.createTextView(getActivity(), "Secret key"));
		    		secretKeyField = layoutFactory.createEditText(getActivity(), account._login_secret);
		    		credentialsLayout.addView(secretKeyField);
						
		    	// Hidden first, then shown unless the stored account is anonymous. A stored
		    	// anonymous account therefore opens with no key fields.
		    	credentialsLayout.setVisibility(View.GONE);
		    	l.addView(credentialsLayout);
		    	if (!account._login_anonymous) credentialsLayout.setVisibility(View.VISIBLE);
	    	
	        return layout1;
	    }
	    
	    @Override()
	    public void onCreate (Bundle savedInstanceState) {
	    	// Runs before onCreateView. A missing or unreadable argument leaves a blank
	    	// DataRemoteaccounts, so the form can still be built.
	    	super.onCreate(savedInstanceState);
	    	try {
		    	if (getArguments()!=null) {
		    		account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
		    	}
	    	} catch (Exception e) {}
			if (account==null)
				account = new DataRemoteaccounts();
	    }
	    
	    /**
	     * Writes name, protocol, host, port, the anonymous flag and both keys into xx. A port that
	     * does not parse keeps this fragment's stored port, so "abc" leaves 80 on an account
	     * stored with 80. The key fields are written even while anonymous is checked and they are
	     * hidden.
	     */
	    public DataRemoteaccounts fillAccount(DataRemoteaccounts xx) {
	    	try {
				int temptemp1 = account._dest_port1;
				try {
					temptemp1 = Integer.parseInt(portField.getText().toString().trim());
				} catch (Exception e) {}
	    		xx.general_name = nameField.getText().toString().trim();
	    		xx._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
	    		xx._dest_host = hostField.getText().toString().trim();
	    		xx._dest_port1 = temptemp1;
	    		xx._login_anonymous = anonymousBox.isChecked();
	    		xx._login_key = accessKeyField.getText().toString().trim();
	    		xx._login_secret = secretKeyField.getText().toString().trim();
	    	} catch (Exception e) {}
	    	return xx;
	    }
	    
	    /**
	     * Returns true on the first failed check after an alert; false when all pass. The key
	     * fields are required only when anonymous login is off.
	     */
	    public boolean isValid() {
	    	try {
	    		if (nameField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
		            return true;
	    		} else if (!anonymousBox.isChecked() && accessKeyField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid access key on the 'General' tab.");
		            return true;
	    		} else if (!anonymousBox.isChecked() && secretKeyField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid secret key on the 'General' tab.");
		            return true;
	    		} else if (hostField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
		            return true;
	    		} else if (portField.getText().toString().trim().equals("")) {
		    		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
		            return true;
	    		} else {
					// A non-numeric port falls back to the stored port before the range check, so
					// it passes when the stored port is positive. "0" fails because only values
					// above 0 are accepted.
					int temptemp1 = account._dest_port1;
					try {
						temptemp1 = Integer.parseInt(portField.getText().toString());
					} catch (Exception e) {}
					if (temptemp1<=0) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
			            return true;
					}
	    		}
	    	} catch (Exception e) {
	    		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
	            return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Compares each field against account and returns true at the first difference; any
	     * exception reads as no change. The port falls back to the stored value when it does not
	     * parse, so clearing the port field by itself is not reported.
	     */
	    public boolean isChanged() {
	    	try {
	    		int temptemp1 = account._dest_port1;
				try {
					temptemp1 = Integer.parseInt(portField.getText().toString().trim());
				} catch (Exception e) {}
	    		if (!nameField.getText().toString().trim().equals(account.general_name)) return true;
				else if (!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(account._connection_protocol1)) return true;
				else if (!hostField.getText().toString().trim().equals(account._dest_host)) return true;
				else if (temptemp1!=account._dest_port1) return true;
					else if (anonymousBox.isChecked()!=account._login_anonymous) return true;
					else if (!accessKeyField.getText().toString().trim().equals(account._login_key)) return true;
					else if (!secretKeyField.getText().toString().trim().equals(account._login_secret)) return true;
	    	} catch (Exception e) {}
	    	return false;
	    }
				
	}
	
}
