/*
 * Hosts the editor for one SCP-style remote account: it reads the account, an account list and
 * save settings from the launching intent or from saved state, and creates defaults for anything
 * missing. The same argument bundle goes to two tab fragments: the General tab holds name and
 * login, and the Advanced tab holds connection, charset and proxy. Each fragment builds its form
 * from its own copy of the account. Save, test and close all find both fragments by a tag built
 * from the pager id and tab index. They ask each one to validate, report changes or copy its
 * fields into an account object, always General first, then Advanced. The static auth fields must
 * be set in the activity's onCreate before GeneralFragment builds its view, because that view
 * reads them.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public class viewRemoteaccountSCPSimple extends androidx.appcompat.app.AppCompatActivity {
 	
	/**
	 * Static so the nested static fragment classes can read them; they hold whatever the last
	 * created instance wrote. GeneralFragment.onCreateView tests for "both", "password" and "key";
	 * onCreate here only ever assigns "both" or "password".
	 */
	public static String authMode = "";
	public static String usernameLabel = "";
	public static String passwordLabel = "";
	public static String keyLabel = "";

	/**
	 * Shown in the action bar unless the account-type lookup in onCreate finds a name for
	 * serverType.
	 */
	String		title = "SCP Client";
	/**
	 * Overwritten from the intent; if the extras lack "_servertype", getString yields null, which
	 * onCreate turns into "".
	 */
	String		serverType = "scp1";
	/**
	 * The account being edited; it only takes the fragments' values in saveAndFinish, so until
	 * then it still holds the values the screen was opened with.
	 */
	DataRemoteaccounts account = null;
	DataSaveSettings saveSettings = null;
	/**
	 * Not read by this class beyond passing it to the fragments' bundle and saved state.
	 */
	ArrayList<DataRemoteaccounts> accountList = null;
	 
	ViewPager pager;
	ActionBarPagerAdapter pagerHelper;
	 
	/**
	 * Back goes through the same unsaved-changes prompt as the home button.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content is set, so this comes before
	    // setContentView.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
		// Called ahead of super.onCreate and setContentView, so whatever it applies is in place
		// before any view is created.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		try {
    		// Intent extras are read first; the saved-state block below runs afterwards and
    		// overrides them, so a recreated activity restores its saved values rather than the
    		// original launch values.
    		if (getIntent().getExtras()!=null) {
    			serverType = getIntent().getExtras().getString("_servertype");
    			account = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				accountList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
    		}
		} catch (Exception err) {}
		
		try {
    		if (savedInstanceState!=null) {
    			serverType = savedInstanceState.getString("_servertype");
    			accountList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
    			account = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
    			saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
    		}
		} catch (Exception err) {}

		// Normalised so the equals checks below cannot hit a null serverType.
		if (serverType==null) { serverType=""; }
		if (accountList==null) { accountList = new ArrayList<DataRemoteaccounts>(); }
		// A new account gets port 22, cipher "auto", an empty start folder and no metadata
		// preservation, and it takes its type from serverType. Two specific types also get a fixed
		// host.
		if (account==null) {
			account = new DataRemoteaccounts();
			account.general_remoteaccounttype = serverType;
			account._dest_port1 = 22;
			account._ssh_cipher_type = "auto";
			account._dest_startfolder = "";
			account._other_file_preservermetadata = false;
			
			// general_remoteaccounttype was just set from serverType, so both branches test the
			// same value.
			if (account.general_remoteaccounttype.equals("scp1_adrive1")) {
				account._dest_port1 = 22;
				account._dest_host = "scp.adrive.com";
			} else if (serverType.equals("scp1_hidrive1")) {
				account._dest_port1 = 22;
				account._dest_host = "scp.hidrive.strato.com";
			}
		}
		if (saveSettings==null) { saveSettings = new DataSaveSettings(); }

		
		//get the account type
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes temp = AccountIcons.getAccountTypes(this).get(serverType);
			title = temp._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, temp._remoteaccount_type1));
		}
		
		// Reset on every creation so labels or auth mode from an earlier instance of another type
		// do not carry over. For example, type "scp1_hidrive1" gives authMode "password", which
		// hides the password checkbox and the whole key section.
		authMode = "both";
		usernameLabel = "Username";
		passwordLabel = "Password";
		keyLabel = "Key";
		
		if (serverType.equals("scp1_adrive1")) {
			usernameLabel = "Email";
			passwordLabel = "Password";
			authMode = "both";
		} else if (serverType.equals("scp1_hidrive1")) {
			authMode = "password";
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// The padding string from ThemeHelper is prepended to the title text.
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+title);
		getSupportActionBar().setNavigationMode(2);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The pager needs the fixed id R.id.pager because validateTabs, hasUnsavedChanges,
		// saveAndFinish and testConnection find fragments by a tag built from that id. With only
		// two tabs, a limit of 20 keeps both pages alive, so both fragments' views exist whichever
		// tab is showing.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		pagerHelper = new ActionBarPagerAdapter(this, pager);
		// One bundle is shared by both tabs; of its three keys, only "_DataRemoteaccounts" is read
		// by either fragment's onCreate.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataRemoteaccounts", account);
		bundle.putSerializable("_DataRemoteaccounts_Array", accountList);
		bundle.putSerializable("_DataSaveSettings", saveSettings);
		pagerHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, bundle);
		pagerHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, bundle);
		
		// Restores the tab index that onSaveInstanceState stored under "tab".
		if (savedInstanceState != null) {
		    try {
		    	int position = savedInstanceState.getInt("tab");
		    	getSupportActionBar().setSelectedNavigationItem(position);
		    } catch (Exception err) {}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (Save) and 2 (Test) are the ones dispatched in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
		return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // validateTabs returns true when input is invalid, so the negated calls below mean "only
	    // if both tabs passed".
	    if (item.getItemId() == android.R.id.home) {
	    	confirmClose();
	    } else if (item.getItemId() == 1) {
	    	if (!validateTabs()) {
	    		saveAndFinish();
	    	}
	    } else if (item.getItemId() == 2) {
	    	if (!validateTabs()) {
	    		testConnection();
	    	}
	    } else {
	        // Only unhandled ids reach the superclass; the three handled ones fall through to
	        // return true.
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Writes the same keys that onCreate reads back, plus the selected tab index.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putString("_servertype", serverType);
			outState.putSerializable("_DataRemoteaccounts", account);
			outState.putSerializable("_DataRemoteaccounts_Array", accountList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception err) {}
		
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true on error, not on success. General is checked first and stops at its first
	 * failure, so the user sees one alert at a time and Advanced is only checked once General
	 * passes. If either fragment is missing, the resulting exception is reported and also counts
	 * as invalid, which blocks saving and testing.
	 */
	public boolean validateTabs() {
		
		try {
			GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (fragment1.validateInput()) { return true; }
			if (fragment2.validateInput()) { return true; }
		} catch (Exception e) { AppUtils.showAlert(viewRemoteaccountSCPSimple.this, "Error", "An error occured during the validation: "+e.getMessage()); return true; }
		
		return false;
	}
	
	/**
	 * If a fragment cannot be found or throws, this reports no changes, so confirmClose closes
	 * without prompting.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			if (fragment1.hasChanges()) { return true; }
			if (fragment2.hasChanges()) { return true; }
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Both fragments write into the same object in turn. Fields neither of them sets, such as the
	 * unique id, keep the value the account already had. The created time is stamped only when it
	 * is still below 1. A new account with statistics_created 0 gets the current time, while an
	 * edited account keeps its first stamp and only statistics_edited changes.
	 */
	public void saveAndFinish () {
		try {
			GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			account = fragment1.fillAccount(account);
			account = fragment2.fillAccount(account);
			
			if (account.statistics_created<1) { account.statistics_created = (new Date().getTime()); }
			account.statistics_edited = (new Date().getTime());
			
			Intent data = new Intent();
			data.putExtra("_DataRemoteaccounts", account);
			data.putExtra("_servertype", serverType);
			// The caller receives the filled account and the server type under the same keys the
			// intent used.
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) { AppUtils.showAlert(viewRemoteaccountSCPSimple.this, "Error", "An error occured during the saving: "+e.getMessage()); }
	}
	
	/**
	 * Testing fills a fresh object that carries only the type and unique id from the edited
	 * account, so the account field and its timestamps stay untouched. Fields neither fragment
	 * sets stay at DataRemoteaccounts defaults. If filling throws, the tester still receives
	 * whatever had been copied before the failure.
	 */
	public void testConnection () {
		DataRemoteaccounts tmp = new DataRemoteaccounts();
		
		try {
			tmp.general_remoteaccounttype = serverType;
			tmp.general_uniqueid = account.general_uniqueid;
			
			GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			tmp = fragment1.fillAccount(tmp);
			tmp = fragment2.fillAccount(tmp);
		} catch (Exception err) {}
		
		RemoteAccountTester.testConnection(this, saveSettings, tmp);
		
	}
	
	/**
	 * Without changes it closes at once with RESULT_CANCELED. With changes, "Save" re-runs
	 * validation; on failure the alert shows and the activity stays open with the edits intact.
	 * "Disregard" cancels without saving.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
	        .setTitle("Save")
	        .setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
	        	if (!validateTabs()) { saveAndFinish(); }
	        }})
	        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
	        	setResult(RESULT_CANCELED, null);
				finish();
	        }})
	        .setCancelable(true)
	        .create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * General tab with the name and login fields. remoteAccount is this fragment's own copy from
	 * its arguments; it supplies the initial values, acts as the baseline for hasChanges, and
	 * supplies the host, port and anonymous flag that this tab has no fields for.
	 */
	public static class GeneralFragment extends Fragment {
			
		EditText						nameEdit;
		
		EditText 						usernameEdit;
		CheckBox						passwordEnabledCheckBox;
		EditText						passwordEdit;
		
		LinearLayout					keyLayout;
		CheckBox						keyEnabledCheckBox;
		EditText						privateKeyEdit;
		EditText						publicKeyEdit;
		EditText						passphraseEdit;

		ViewFactory 					layoutHelper = new ViewFactory();
		PickerDialogs 		fileBrowser = new PickerDialogs();
		DataRemoteaccounts				remoteAccount = null;
		/**
		 * Holds the dialog last shown by either browse listener so a file pick can dismiss it.
		 */
		AlertDialog 					browseDialog = null;
		/**
		 * These two codes tell apart the private-key and public-key picker results in
		 * onActivityResult.
		 */
		int 							privateKeyRequestCode = 12;
		int 							publicKeyRequestCode = 13;

		@Override
	    public void onDestroy() {
			super.onDestroy();
	    }
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// Layout nesting is main, then a ScrollView, then the padded vertical list that all
			// the sections are added to.
			LinearLayout main = layoutHelper.createLinearLayout(getActivity());
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			LinearLayout linearLayoutMain = layoutHelper.createLinearLayout(getActivity());
			scrollView.addView(linearLayoutMain);
			main.addView(scrollView);
			
			linearLayoutMain.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			//keyLayout
			keyLayout = layoutHelper.createLinearLayout(getActivity());

			//Name
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Name"));
			nameEdit = layoutHelper.createEditText(getActivity(), remoteAccount.general_name);
			linearLayoutMain.addView(nameEdit);
				
			//Username, password and key authentication
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Login"));
			
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createLabel(getActivity(), usernameLabel));
			// The label above this field comes from the static usernameLabel, which is "Email" for
			// one account type.
			usernameEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_username);
			linearLayoutMain.addView(usernameEdit);
			// authMode controls what is attached: "key" leaves out the password label and field,
			// "password" leaves out the key label, checkbox and section, and only "both" shows the
			// two enable checkboxes. The checkboxes are always created, though, so fillAccount,
			// validateInput and hasChanges can read them; when hidden, they keep the stored flag.
			if (authMode.equals("key")) {} else {
				linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
				linearLayoutMain.addView(layoutHelper.createLabel(getActivity(), passwordLabel));
			}
			
			passwordEnabledCheckBox = layoutHelper.createCheckBox(getActivity(), "Enable password login", remoteAccount._login_password_enabled);
			// The listener can refer to passwordEdit before it is assigned because it only runs on
			// later user toggles, not when it is set.
			passwordEnabledCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if( checked )
				{
					passwordEdit.setVisibility(View.VISIBLE);
				} else {
					passwordEdit.setVisibility(View.GONE);
				}
			}});
			if (authMode.equals("both")) {
				linearLayoutMain.addView(passwordEnabledCheckBox);
			}
			passwordEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_password);
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			if (authMode.equals("key")) {} else {
				linearLayoutMain.addView(passwordEdit);
			}
			// The initial visibility is applied by hand because the listener does not fire for the
			// starting state.
			if (!remoteAccount._login_password_enabled) {
				passwordEdit.setVisibility(View.GONE);
			}
			
			//Key authentication
			if (authMode.equals("password")) {} else {
				linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
				linearLayoutMain.addView(layoutHelper.createLabel(getActivity(), keyLabel));
			}
			
			keyEnabledCheckBox = layoutHelper.createCheckBox(getActivity(), "Enable key login", remoteAccount._login_key_enabled);
			// Checking the box reveals the key section and shows a reminder every time; unchecking
			// hides it.
			keyEnabledCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if( checked )
				{
					keyLayout.setVisibility(View.VISIBLE);
					AppUtils.showAlert(getActivity(), "Information", "Make sure you don't remove the key on your device. When we try to authenticate we will use the key and for that we will need to load the key from the path given.");
				} else {
					keyLayout.setVisibility(View.GONE);
				}
			}});
			if (authMode.equals("both")) {
				linearLayoutMain.addView(keyEnabledCheckBox);
			}
			
			//keyLayout
			keyLayout.addView(layoutHelper.createSpacer(getActivity()));
			keyLayout.addView(layoutHelper.createLabel(getActivity(), "Key password"));
			passphraseEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_key_passphrase);
			passphraseEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			keyLayout.addView(passphraseEdit);
				
			keyLayout.addView(layoutHelper.createSpacer(getActivity()));
			keyLayout.addView(layoutHelper.createLabel(getActivity(), "Private key location"));
			// The same layout is inflated separately for each key path. The EditText and Button
			// are looked up inside each inflated view, so the repeated ids in the two copies do
			// not clash.
			View view = inflater.inflate(R.layout.part_edittextbutton1, container, false);
			privateKeyEdit = (EditText) view.findViewById(R.id.EditText01);
			privateKeyEdit.setText(remoteAccount._login_key_privatekeyloc);
			((Button)view.findViewById(R.id.Button01)).setText("Browse");
			((Button)view.findViewById(R.id.Button01)).setOnClickListener(new PrivateKeyBrowseListener());
			keyLayout.addView(view);
			keyLayout.addView(layoutHelper.createSpacer(getActivity()));
			keyLayout.addView(layoutHelper.createLabel(getActivity(), "Public key location"));
			View view2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
			publicKeyEdit = (EditText) view2.findViewById(R.id.EditText01);
			publicKeyEdit.setText(remoteAccount._login_key_publickeyloc);
			((Button)view2.findViewById(R.id.Button01)).setText("Browse");
			((Button)view2.findViewById(R.id.Button01)).setOnClickListener(new PublicKeyBrowseListener());
			keyLayout.addView(view2);
			
			if (authMode.equals("password")) {} else {
				linearLayoutMain.addView(keyLayout);
			}
			// Like the password field, the key section starts hidden unless the stored account has
			// key login enabled.
			if (!remoteAccount._login_key_enabled) {
				keyLayout.setVisibility(View.GONE);
			}
			
			return main;
		}

		/**
		 * Copies the form into tmp, trimming every text, so a password or passphrase with edge
		 * spaces is saved trimmed. Host, port and the anonymous flag have no field here and are
		 * passed through from remoteAccount. If a view is missing, the exception is swallowed and
		 * tmp is returned with only the fields set before the failure.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts tmp) {
			
			try {
				tmp.general_name = nameEdit.getText().toString().trim();
				tmp._dest_host = remoteAccount._dest_host;
				tmp._dest_port1 = remoteAccount._dest_port1;
				tmp._login_anonymous = remoteAccount._login_anonymous;
				tmp._login_username = usernameEdit.getText().toString().trim();
				tmp._login_password_enabled = passwordEnabledCheckBox.isChecked();
				tmp._login_password = passwordEdit.getText().toString().trim();
				tmp._login_key_enabled = keyEnabledCheckBox.isChecked();
				tmp._login_key_passphrase = passphraseEdit.getText().toString().trim();
				tmp._login_key_privatekeyloc = privateKeyEdit.getText().toString().trim();
				tmp._login_key_publickeyloc = publicKeyEdit.getText().toString().trim();
			} catch (Exception err) {}
			return tmp;
		}
		
		/**
		 * Receives the document-picker result started by the browse listeners on API 21 and newer.
		 */
		@Override
		@SuppressLint("NewApi")
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			if (requestCode == privateKeyRequestCode) {
		        // A cancelled pick leaves the field unchanged; any other failure, including
		        // missing result data, is logged and reported.
		        if (resultCode == RESULT_CANCELED) { 
		        	return;
		        }
		        try {
		        	Uri uriValue = data.getData();
		        	// Takes a persistable read grant so the key URI stays readable after this
		        	// screen and later restarts, since the key is loaded from the stored location
		        	// when authenticating.
		        	getActivity().getContentResolver().takePersistableUriPermission(uriValue, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	
		        	// The field stores the content URI string, not a file path, when the document
		        	// picker was used.
		        	privateKeyEdit.setText(uriValue.toString());
					String value = "data:"+uriValue.toString();

		        } catch (Exception e) {
		        	Log.e("onActivityResult", "err", e);
		        	AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
		        }
			}
			
			if (requestCode == publicKeyRequestCode) {
		        if (resultCode == RESULT_CANCELED) { 
		        	return;
		        }
		        try {
		        	Uri uriValue = data.getData();
		        	getActivity().getContentResolver().takePersistableUriPermission(uriValue, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	// Same handling as the private key, written to the public-key field.
		        	publicKeyEdit.setText(uriValue.toString());
					String value = "data:"+uriValue.toString();
		        } catch (Exception e) {
		        	Log.e("onActivityResult", "err", e);
		        	AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
		        }
			}
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			new PreferenceStore(getActivity());
	    	
		    try {
				if (getArguments()!=null) {
					// onCreate runs before onCreateView, so remoteAccount is never null when the
					// form is built; a missing or unreadable argument gives an empty account.
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception err) {}
		    if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }

			
		}
		
		/**
		 * Returns true on the first failed rule, after an alert. The rules are a non-empty trimmed
		 * name, a private key path whenever key login is checked, and at least one of password or
		 * key login checked. The public key and passphrase are optional.
		 */
		public boolean validateInput() {
			try {
				if (nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				
				if (keyEnabledCheckBox.isChecked() && privateKeyEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You did not select a valid private key location on the 'General' tab.");
					return true;
				}
				if (!keyEnabledCheckBox.isChecked() && !passwordEnabledCheckBox.isChecked()) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enable at least one type of authentication on the 'General' tab.");
					return true;
				}
				
			} catch (Exception e) { AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage()); return true; }
				
			return false;
		}
		
		/**
		 * Each trimmed field or checkbox is compared with the stored account in turn, and the
		 * first difference returns true. A swallowed exception reports no changes.
		 */
		public boolean hasChanges() {
			try {
				if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) { 
					return true; }
				if (!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username)) { 
					return true; }
				if (passwordEnabledCheckBox.isChecked()!=remoteAccount._login_password_enabled) { 
					return true; }
				if (!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password)) { 
					return true; }
				
				if (keyEnabledCheckBox.isChecked()!=remoteAccount._login_key_enabled) { 
					return true; }
				if (!passphraseEdit.getText().toString().trim().equals(remoteAccount._login_key_passphrase)) { 
					return true; }
				if (!privateKeyEdit.getText().toString().trim().equals(remoteAccount._login_key_privatekeyloc)) { 
					return true; }
				if (!publicKeyEdit.getText().toString().trim().equals(remoteAccount._login_key_publickeyloc)) { 
					return true; }
			} catch (Exception err) {}
			return false;
		}
		
		/**
		 * On API 21 and newer this opens the system document picker, whose result comes back
		 * through onActivityResult with privateKeyRequestCode. Older versions use the in-app file
		 * browser dialog instead.
		 */
		final class PrivateKeyBrowseListener implements OnClickListener {
			public void onClick(View v) {
				
				if (Build.VERSION.SDK_INT>=21) {
					Intent ddd = new Intent(Intent.ACTION_OPEN_DOCUMENT); 
					ddd.addCategory(Intent.CATEGORY_OPENABLE);
					ddd.setType("*/*");
					startActivityForResult(ddd, privateKeyRequestCode);
				} else {
				
					AlertDialog.Builder dialog = fileBrowser.createFileBrowserDialog(getActivity(), "Select private key", null, "", null);
				    // A directory entry is listed by its _filelist_file_path, falling back to the
				    // folderPaths entry at the same position if that throws. A file entry writes
				    // the folderPaths entry at that position into the field and closes the dialog.
				    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				    	DataOther fi = fileBrowser.fileItems.get(position);
				    	if (fi._filelist_file_isfile==false) {
				    		try {
				    			fileBrowser.listDirectory(fi._filelist_file_path); 
				    		} catch (Exception e) {
				    			fileBrowser.listDirectory(fileBrowser.folderPaths.get(position));
				    		}
						} else {
							String path = fileBrowser.folderPaths.get(position);
							privateKeyEdit.setText(path);
							if (browseDialog != null) { browseDialog.dismiss(); }
						}
				    }});
				    // Cancelling only shows a notice; the current path text is kept.
				    dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
						}
					});
				    // show() returns the dialog, which is kept so the item-click handler can
				    // dismiss it.
				    browseDialog = dialog.show();
				}
			}
		}
		
		
		/**
		 * Mirrors PrivateKeyBrowseListener, but uses publicKeyRequestCode and writes to the
		 * public-key field.
		 */
		final class PublicKeyBrowseListener implements OnClickListener {
			public void onClick(View v) {
				
				if (Build.VERSION.SDK_INT>=21) {
					Intent ddd = new Intent(Intent.ACTION_OPEN_DOCUMENT); 
					ddd.addCategory(Intent.CATEGORY_OPENABLE);
					ddd.setType("*/*");
					startActivityForResult(ddd, publicKeyRequestCode);
				} else {
				
					AlertDialog.Builder dialog = fileBrowser.createFileBrowserDialog(getActivity(), "Select public key", null, "", null);
				    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				    	DataOther fi = fileBrowser.fileItems.get(position);
				    	if (fi._filelist_file_isfile==false) {
				    		try {
				    			fileBrowser.listDirectory(fi._filelist_file_path); 
				    		} catch (Exception e) {
				    			fileBrowser.listDirectory(fileBrowser.folderPaths.get(position));
				    		}
						} else {
							String path = fileBrowser.folderPaths.get(position);
							publicKeyEdit.setText(path);
							if (browseDialog != null) { browseDialog.dismiss(); }
						}
				    }});
				    dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
						}
					});
				    browseDialog = dialog.show();
				}
			}
		}
	}
		
	/**
	 * Advanced tab with the connection, charset, client version, metadata and proxy settings. Like
	 * GeneralFragment, it keeps its own copy of the account for initial values, change detection,
	 * and for the SSH fields it has no controls for.
	 */
	public static class AdvancedFragment extends Fragment {
			
		CheckBox				compressionCheckBox;
		CheckBox				strictHostKeyCheckBox;
		
		EditText				startFolderEdit;
		Spinner					charsetSpinner;
		String[]				charsetNames;
		String[]				charsetValues;

		EditText				clientVersionEdit;
		
		CheckBox				preserveMetadataCheckBox;
		
		Spinner					proxyTypeSpinner;
		String[]				proxyTypeNames;
		String[]				proxyTypeValues;
		LinearLayout			proxyLayout;
		EditText				proxyHostEdit;
		EditText				proxyPortEdit;
		CheckBox				anonymousLoginCheckBox;
		LinearLayout			proxyAuthLayout;
		EditText				proxyUsernameEdit;
		EditText				proxyPasswordEdit;

		ViewFactory 			layoutHelper = new ViewFactory();
		DataRemoteaccounts		remoteAccount = null;
		
		
		@Override
	    public void onDestroy() {
			
			super.onDestroy();
			
	    }
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout main = layoutHelper.createLinearLayout(getActivity());
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			LinearLayout linearLayoutMain = layoutHelper.createLinearLayout(getActivity());
			scrollView.addView(linearLayoutMain);
			main.addView(scrollView);
			
			linearLayoutMain.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// proxyAuthLayout is later nested inside proxyLayout, so hiding the proxy section
			// hides the proxy credentials too.
			proxyAuthLayout = layoutHelper.createLinearLayout(getActivity());
			proxyLayout = layoutHelper.createLinearLayout(getActivity());

			//Connection
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Connection"));
			compressionCheckBox = layoutHelper.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
			linearLayoutMain.addView(compressionCheckBox);
			strictHostKeyCheckBox = layoutHelper.createCheckBox(getActivity(), "Enable strict host key checking", remoteAccount._login_key_stricthostkeychecking);
			linearLayoutMain.addView(strictHostKeyCheckBox);
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createLabel(getActivity(), "Start folder"));
			startFolderEdit = layoutHelper.createEditText(getActivity(), remoteAccount._dest_startfolder);
			linearLayoutMain.addView(startFolderEdit);

			//Charset
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Charset"));
			charsetSpinner = new Spinner(getActivity());
			List<String>	list = new ArrayList<String>();
			// The list starts with an empty entry, then every charset name the runtime reports, in
			// the map's sorted order. Index 0 means automatic.
			SortedMap<String,Charset> charsetList = Charset.availableCharsets();
			
			list.add("");
			for (String key: charsetList.keySet()) {
				list.add(key);
			}
			// toArray makes two separate arrays, so renaming index 0 to "Automatic" for display
			// leaves the stored value "". Index i in both arrays refers to the same charset.
			charsetNames = list.toArray(new String[0]);
			charsetValues = list.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_item, 
					charsetNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(adapter);
			// Selects the entry whose value matches the stored charset. A name the runtime does
			// not list matches nothing, and the spinner keeps its first entry, "Automatic".
			for (int loop5=0; loop5<charsetValues.length; loop5++) {
				if (charsetValues[loop5].equals(remoteAccount._charset_name)) { charsetSpinner.setSelection(loop5); break; }
			}
			linearLayoutMain.addView(charsetSpinner);

			//Client version
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Client version"));
			clientVersionEdit = layoutHelper.createEditText(getActivity(), remoteAccount._ssh_client_version);
			linearLayoutMain.addView(clientVersionEdit);

			//Other
			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Other"));
			preserveMetadataCheckBox = layoutHelper.createCheckBox(getActivity(), "Preserver file metadata", remoteAccount._other_file_preservermetadata);
			linearLayoutMain.addView(preserveMetadataCheckBox);

			linearLayoutMain.addView(layoutHelper.createSpacer(getActivity()));
			linearLayoutMain.addView(layoutHelper.createHeader(getActivity(), "Proxy"));
			
			proxyTypeSpinner = new Spinner(getActivity());
			// Display names and stored values are parallel by index; "" is the stored value for no
			// proxy.
			proxyTypeNames =  new String[] { "None", "HTTP Tunnel", "Socks v4", "Socks v5" };
			proxyTypeValues =  new String[] { "", "httptunnel", "socks4", "socks5" };
			ArrayAdapter<String> proxyTypeAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_item, 
					proxyTypeNames);
			proxyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			proxyTypeSpinner.setAdapter(proxyTypeAdapter);
			for (int loop5=0; loop5<proxyTypeValues.length; loop5++) {
				if (proxyTypeValues[loop5].equals(remoteAccount._proxy_type)) { proxyTypeSpinner.setSelection(loop5); break; }
			}
			linearLayoutMain.addView(proxyTypeSpinner);
			// Choosing "None" (value "") hides the whole proxy section; any other type shows it.
			proxyTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			    	try {
			    		if (proxyTypeValues[position].equals("")) {
			    			proxyLayout.setVisibility(View.GONE);
			    		} else {
			    			proxyLayout.setVisibility(View.VISIBLE);
			    		}
			    	} catch (Exception err2) { }
			    }
			    public void onNothingSelected(AdapterView<?> arg0){}
			});

			proxyLayout.addView(layoutHelper.createSpacer(getActivity()));
			proxyLayout.addView(layoutHelper.createLabel(getActivity(), "Host"));
			proxyHostEdit = layoutHelper.createEditText(getActivity(), remoteAccount._proxy_host);
			proxyLayout.addView(proxyHostEdit);
			
			proxyLayout.addView(layoutHelper.createSpacer(getActivity()));
			proxyLayout.addView(layoutHelper.createLabel(getActivity(), "Port"));
			// The stored port is handed to the number field helper together with bounds 0 and
			// 999999.
			proxyPortEdit = layoutHelper.createNumberEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
			proxyLayout.addView(proxyPortEdit);
			
			//Anonymous login
			anonymousLoginCheckBox = layoutHelper.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._proxy_login_anonymous);
			proxyLayout.addView(anonymousLoginCheckBox);
			// Anonymous proxy login hides the username and password fields; unchecking shows them.
			anonymousLoginCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if( checked )
				{
					proxyAuthLayout.setVisibility(View.GONE);
				} else {
					proxyAuthLayout.setVisibility(View.VISIBLE);
				}
			}});
			
			proxyAuthLayout.addView(layoutHelper.createSpacer(getActivity()));
			proxyAuthLayout.addView(layoutHelper.createLabel(getActivity(), "Username"));
			proxyUsernameEdit = layoutHelper.createEditText(getActivity(), remoteAccount._proxy_username);
			proxyAuthLayout.addView(proxyUsernameEdit);
			
			proxyAuthLayout.addView(layoutHelper.createSpacer(getActivity()));
			proxyAuthLayout.addView(layoutHelper.createLabel(getActivity(), "Password"));
			proxyPasswordEdit = layoutHelper.createEditText(getActivity(), remoteAccount._proxy_password);
			proxyPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			proxyAuthLayout.addView(proxyPasswordEdit);
			
			// Initial visibility follows the stored proxy type, because the spinner listener only
			// reacts to selections.
			proxyLayout.setVisibility(View.GONE);
			linearLayoutMain.addView(proxyLayout);
			if (!remoteAccount._proxy_type.equals("")) {
				proxyLayout.setVisibility(View.VISIBLE);
			}
			
			// The credentials block goes last inside proxyLayout and starts visible unless the
			// stored account uses anonymous proxy login.
			proxyAuthLayout.setVisibility(View.GONE);
			proxyLayout.addView(proxyAuthLayout);
			if (!remoteAccount._proxy_login_anonymous) {
				proxyAuthLayout.setVisibility(View.VISIBLE);
			}
			
			return main;
		}
		
		/**
		 * An empty or non-numeric port keeps the stored value; for example, "abc" with a stored
		 * 1080 stays 1080. Timeouts, keep-alive, cipher, forwarding, custom command and X11
		 * settings have no controls here and are copied from remoteAccount. That keeps them on
		 * save, and the fresh object in testConnection receives them too. Spinner positions are
		 * mapped back through the value arrays.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts tmp) {
			
			try {
				int proxy_port=remoteAccount._proxy_port;
				try {
					proxy_port = Integer.parseInt(proxyPortEdit.getText().toString().trim());
				} catch (Exception err) {}
				
				tmp._login_key_stricthostkeychecking = strictHostKeyCheckBox.isChecked();
				tmp._compression_enabled = compressionCheckBox.isChecked();
				tmp._dest_startfolder = startFolderEdit.getText().toString().trim();
				tmp._ssh_connect_timeout_string = remoteAccount._ssh_connect_timeout_string;
				tmp._ssh_connection_timeout_string = remoteAccount._ssh_connection_timeout_string;
				tmp._ssh_server_alivecountmax = remoteAccount._ssh_server_alivecountmax;
				tmp._ssh_server_aliveinterval = remoteAccount._ssh_server_aliveinterval;
				tmp._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				tmp._ssh_cipher_type = remoteAccount._ssh_cipher_type;
				tmp._ssh_xforwarding_enable = remoteAccount._ssh_xforwarding_enable;
				tmp._ssh_agentforwarding_enable = remoteAccount._ssh_agentforwarding_enable;
				tmp._scp_customcommands_enable = remoteAccount._scp_customcommands_enable;
				tmp._scp_customcommands_data = remoteAccount._scp_customcommands_data;
				
				tmp._ssh_x11_enable = remoteAccount._ssh_x11_enable;
				tmp._ssh_x11_host = remoteAccount._ssh_x11_host;
				tmp._ssh_x11_port = remoteAccount._ssh_x11_port;
				tmp._ssh_x11_cookie = remoteAccount._ssh_x11_cookie;
				
				tmp._ssh_client_version = clientVersionEdit.getText().toString().trim();
				
				tmp._other_file_preservermetadata = preserveMetadataCheckBox.isChecked();
				
				tmp._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
				tmp._proxy_host = proxyHostEdit.getText().toString().trim();
				tmp._proxy_port = proxy_port;
				tmp._proxy_login_anonymous = anonymousLoginCheckBox.isChecked();
				tmp._proxy_username = proxyUsernameEdit.getText().toString().trim();
				tmp._proxy_password = proxyPasswordEdit.getText().toString().trim();
						
			} catch (Exception err) {}
			
			return tmp;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		    try {
				if (getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception err) {}
		    if (remoteAccount==null) { remoteAccount = new DataRemoteaccounts(); }

			
		}
		
		/**
		 * isShown is false when the field or any ancestor is hidden. So with proxy type "None", no
		 * proxy field is checked, and with anonymous login checked, the username and password are
		 * skipped. Returns true on the first failure.
		 */
		public boolean validateInput() {
			try {
							
				if (proxyHostEdit.isShown() && proxyHostEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
					return true;
				}
				if (proxyPortEdit.isShown() && proxyPortEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
					return true;
				}
				if (proxyUsernameEdit.isShown() && proxyUsernameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
					return true;
				}
				if (proxyPasswordEdit.isShown() && proxyPasswordEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
					return true;
				}
				
			} catch (Exception e) { AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage()); return true; }
				
			return false;
		}
		
		/**
		 * The port is parsed the same way as in fillAccount, so an empty or unparseable port falls
		 * back to the stored value and does not count as a change.
		 */
		public boolean hasChanges() {
			try {
				int proxy_port=remoteAccount._proxy_port;
				try {
					proxy_port = Integer.parseInt(proxyPortEdit.getText().toString());
				} catch (Exception err2) {};
				
				if (strictHostKeyCheckBox.isChecked()!=remoteAccount._login_key_stricthostkeychecking) { 
					return true; }
				if (compressionCheckBox.isChecked()!=remoteAccount._compression_enabled) { 
					return true; }
				if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) { 
					return true; }
				
				// The spinner position is mapped to its stored value before comparing, so
				// "Automatic" compares as "".
				if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) { 
					return true; }
				
				if (!clientVersionEdit.getText().toString().trim().equals(remoteAccount._ssh_client_version)) { 
					return true; }
				
				if (preserveMetadataCheckBox.isChecked()!=remoteAccount._other_file_preservermetadata) { 
					return true; }
				
				if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type)) { 
					return true; }
				if (!proxyHostEdit.getText().toString().trim().equals(remoteAccount._proxy_host)) { 
					return true; }
				if (proxy_port!=remoteAccount._proxy_port) { 
					return true; }
				if (anonymousLoginCheckBox.isChecked()!=remoteAccount._proxy_login_anonymous) { 
					return true; }
				if (!proxyUsernameEdit.getText().toString().trim().equals(remoteAccount._proxy_username)) { 
					return true; }
				if (!proxyPasswordEdit.getText().toString().trim().equals(remoteAccount._proxy_password)) { 
					return true; }
				
			} catch (Exception err) {}
			return false;
		}
		
	}
	
}
