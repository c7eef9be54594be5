/*
 * Edits one cloud drive remote account record in an activity with two swipeable action-bar tabs,
 * General and Advanced, both fed the same argument bundle. onCreate takes the record, the list of
 * existing accounts and the save settings from the intent extras, lets saved state override them,
 * and fills in defaults for anything missing. The Save and Test menu items first run validateTabs,
 * then build a record by passing it through GeneralFragment.readFormInto and then
 * AdvancedFragment.readFormInto. The General tab's Connect button opens a web view login; the
 * returned authorization code is exchanged for OAuth2 tokens on a worker thread, which puts them
 * into the Advanced tab's token fields and a per-account preference store. Back and Up both go
 * through confirmClose, which offers to save when either tab reports changes.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Result contract: after a save the activity finishes with RESULT_OK and extras
 * "_DataRemoteaccounts" (the edited record) and "_servertype". On discard or an unchanged close it
 * finishes with RESULT_CANCELED and no data.
 */
public class viewRemoteaccountAmazonCloudDrive extends AppCompatActivity {

	/**
	 * Both fragments are later found by tags built from R.id.pager and page positions 0 and 1, so
	 * the id given to this pager in onCreate and the tab order must stay as they are.
	 */
	ViewPager pager;
	ActionBarPagerAdapter tabsAdapter;
	
	// pass variables
	String serverFullName = "Amazon Cloud Drive Client";
	/**
	 * Key looked up in the AccountIcons type map, stamped on new and test records, and handed to
	 * both tabs under "_servertype".
	 */
	String serverType = "amazonclouddrive1";
	/**
	 * Record being edited. The fragments read their own deserialized copy from the arguments
	 * bundle, so it is the one hasChanges compares against.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	/**
	 * Accounts that already exist; when no record was passed in, this list is given to
	 * SettingsStorage.generateUniqueIdForRemoteAccounts to produce the new record's id.
	 */
	ArrayList<DataRemoteaccounts> remoteAccounts = null;
	
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Android requires window features to be requested before content is set, and
		// setContentView is called further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	ThemeHelper.applyTheme(this);
    	super.onCreate(savedInstanceState);
    	
    	// A missing key or a failed cast is swallowed here, leaving the field null so the defaults
    	// below apply.
    	try {
        	if(getIntent().getExtras() != null) {
        		remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
        		remoteAccounts = (ArrayList)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
        		saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
    	} catch (Exception ee) {}
    	
    	// Read after the extras, so when the activity is recreated the saved copies replace the
    	// intent's ones, including edits already read into remoteAccount.
    	if(savedInstanceState!=null) {
	    	try {
	    		remoteAccounts = (ArrayList)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
	    		remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
	    		saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
	    	} catch (Exception ee) {}
    	}

    	
    	if(remoteAccounts==null) remoteAccounts = new ArrayList<DataRemoteaccounts>();
    	
    	// No record passed means a new account: it gets this server type and a fresh unique id.
    	// Its other fields keep whatever defaults DataRemoteaccounts gives them.
    	if(remoteAccount==null) {
    		remoteAccount = new DataRemoteaccounts();
    		remoteAccount.general_remoteaccounttype = serverType;
    		remoteAccount.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(remoteAccounts);
    	}

    	if(saveSettings==null) saveSettings = new DataSaveSettings();

    	// Only when the type map has an entry for serverType are the display name and action-bar
    	// icon taken from it; otherwise the hard-coded serverFullName stays and no icon is set.
    	if(AccountIcons.getAccountTypes(viewRemoteaccountAmazonCloudDrive.this).get(serverType)!=null) {
    		DataRemoteAccountsTypes data1 = AccountIcons.getAccountTypes(viewRemoteaccountAmazonCloudDrive.this).get(serverType);
    		serverFullName = data1._remoteaccount_name1;
		    getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountAmazonCloudDrive.this, data1._remoteaccount_type1));
    	}

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountAmazonCloudDrive.this)+serverFullName);
        // 2 is ActionBar.NAVIGATION_MODE_TABS, which makes the tabs added below appear in the
        // action bar.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

	    pager = new ViewPager(this);
	    pager.setId(R.id.pager);
	    // With only two pages this limit keeps both fragments attached once the pager has created
	    // them, so the tag lookups in validateTabs, hasUnsavedChanges, saveAndClose and
	    // testConnection can find the tab the user is not viewing.
	    pager.setOffscreenPageLimit(20);
	    setContentView(pager);
        
    	tabsAdapter = new ActionBarPagerAdapter(this, pager);


    	Bundle bundle;
		
		// One Bundle instance is passed to both addTab calls. Each fragment reads its fields from
		// its arguments in onCreate.
		bundle = new Bundle();
		bundle.putSerializable("_serverfullname", serverFullName);
		bundle.putSerializable("_servertype", serverType);
		bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
		bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		bundle.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		tabsAdapter.addTab(generalTab, GeneralFragment.class, bundle);

		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		tabsAdapter.addTab(advancedTab, AdvancedFragment.class, bundle);

        
        // The tab index is restored only after both tabs exist. An index that is out of range is
        // ignored.
        if(savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception ee) {}
        }
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 1 (Save) and 2 (Test) are matched in onOptionsItemSelected. Show-as-action 5 is
	    // SHOW_AS_ACTION_IF_ROOM (1) plus SHOW_AS_ACTION_WITH_TEXT (4).
	    MenuItem item = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
	    MenuItemCompat.setShowAsAction(item, 5);

	    MenuItem item2 = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
	    MenuItemCompat.setShowAsAction(item2, 5);

	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// validateTabs returns true when it found and reported an error, so saving and testing run
		// only on a false result.
		if (item.getItemId() == android.R.id.home) {
			confirmClose();
			return true;
		} else if (item.getItemId() == 1) {
			if(!validateTabs()) saveAndClose();
		    return true;
		} else if(item.getItemId()==2) {
			if(!validateTabs()) testConnection();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		try {
    		// Saved under "tab" for the restore at the end of onCreate. The three objects are
    		// saved so the extras do not win after recreation.
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataRemoteaccounts", remoteAccount);
    		outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
    		outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception ee) {}
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true when input is invalid. The Advanced tab is checked only if the General tab
	 * passes, so at most one alert appears. If a fragment is missing, the exception is reported
	 * and true is returned, which blocks the save or test.
	 */
	public boolean validateTabs() {
		try {
			GeneralFragment frag1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			if(frag1.validateInput()) {  
				return true;
			} else if(frag2.validateInput()) {  
	        	return true;
	        } else return false;
		} catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountAmazonCloudDrive.this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	/**
	 * Any exception, such as a fragment not yet created, is treated as no changes, so confirmClose
	 * then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment frag1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			if(frag1.hasChanges()) {  
				return true;
			} else if(frag2.hasChanges()) {  
	        	return true;
	        } else return false;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Order matters: General writes the name first, then Advanced writes every other field into
	 * the same object. AdvancedFragment.readFormInto may also write changed tokens to the
	 * preference store as a side effect.
	 */
	public void saveAndClose() {
		try {
			GeneralFragment frag1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			remoteAccount = frag1.readFormInto(remoteAccount);
			remoteAccount = frag2.readFormInto(remoteAccount);
	    	// statistics_created is set only while it is below 1, meaning on the first save of the
	    	// record. statistics_edited is refreshed on every save.
	    	if(remoteAccount.statistics_created<1)
	    		remoteAccount.statistics_created = new Date().getTime();
	    	remoteAccount.statistics_edited = new Date().getTime();
			
			Intent _data = new Intent();
			_data.putExtra("_DataRemoteaccounts", remoteAccount);
			_data.putExtra("_servertype", serverType);
	    	setResult(RESULT_OK, _data);
	    	finish();
		} catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountAmazonCloudDrive.this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Builds a separate record rather than the edited one, so testing never changes remoteAccount.
	 * It shares the type and unique id, and a failed read still passes the partly filled record to
	 * the tester.
	 */
	public void testConnection() {
		DataRemoteaccounts rData = new DataRemoteaccounts();
		try {
			rData.general_remoteaccounttype = serverType;
			rData.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralFragment frag1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			rData = frag1.readFormInto(rData);
			rData = frag2.readFormInto(rData);
		} catch (Exception e) {}
		RemoteAccountTester.testConnection(viewRemoteaccountAmazonCloudDrive.this, saveSettings, rData);
	}
	
	/**
	 * With no unsaved changes the activity closes cancelled right away. Otherwise a dialog asks:
	 * Save re-validates and keeps the screen open on an error, and Disregard closes cancelled.
	 */
	public void confirmClose() {
		if(hasUnsavedChanges()) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(viewRemoteaccountAmazonCloudDrive.this);
			builder
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					if(!validateTabs()) saveAndClose();
				}
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					setResult(RESULT_CANCELED, null);
			    	finish();
				}
			})
			.setCancelable(true).create().show();
		} else {
			setResult(RESULT_CANCELED, null);
	    	finish();
		}
	}
	
	
	/**
	 * General tab: the account name plus the Connect button that runs the OAuth2 login. Its fields
	 * are filled from the arguments in onCreate before onCreateView reads remoteAccount.
	 */
	public static class GeneralFragment extends Fragment {

		ViewFactory layoutHelper = new ViewFactory();
		
		// pass variables
		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccounts = null;
		DataSaveSettings saveSettings = null;
		/**
		 * Request code shared by startActivityForResult in ConnectClickListener and the check in
		 * onActivityResult; results with any other code are ignored.
		 */
		int requestCode = 5;
		String serverFullName = "";
		String serverType = "";
		
		EditText nameEdit;

		/**
		 * Set on the worker thread in onActivityResult and read by the UI-thread runnable it
		 * posts.
		 */
		OAuth2AccessToken accessToken = null;
		OAuth20Service oauthService = null;
		String authCode = "";
		String errorMessage = "";

		/**
		 * Remote client built from the connect record; the service used for the authorization URL
		 * is taken from it.
		 */
		com.seldetra.synchronizeultimate.remote.RemoteClient accountConnection = null;
		
		public GeneralFragment() { }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout rootLayout = layoutHelper.createVerticalLayout(getActivity());
	    	
	    	ScrollView scrollView = layoutHelper.createScrollView(getActivity());
	    	LinearLayout scrollViewLayout = layoutHelper.createVerticalLayout(getActivity());
	    	scrollView.addView(scrollViewLayout);
	    	rootLayout.addView(scrollView);
			scrollViewLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Name"));

			// Prefilled from the record, which is also the baseline hasChanges compares against.
			nameEdit = layoutHelper.createEditText(getActivity(), remoteAccount.general_name);
			scrollViewLayout.addView(nameEdit);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Connect"));
			
			Button connectButton = layoutHelper.inflateButton(getActivity());
			connectButton.setText("Connect with your Cloud Drive");
			connectButton.setOnClickListener(new ConnectClickListener());
			scrollViewLayout.addView(connectButton);
			
			return rootLayout; 
		} 
		
		/**
		 * Sets only general_name on the given record and returns that same object. A missing view
		 * is ignored, leaving the field unchanged.
		 */
		public DataRemoteaccounts readFormInto(DataRemoteaccounts _rData) {
	    	try {
				_rData.general_name = nameEdit.getText().toString().trim();
	    	} catch (Exception e) {}
	    	return _rData;
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only the login web view started with requestCode is handled here. A cancelled login
			// does nothing.
			if(requestCode == this.requestCode) {
		        if(resultCode == android.app.Activity.RESULT_CANCELED) {
					return;
				}
		        
		        // The dialog is created before parsing but shown only after a usable code is
		        // found, so the early return for an empty code needs no dismissal.
		        final ProgressDialogHelper dialog = new ProgressDialogHelper(getActivity(), true);
		        try { dialog.setMessage("Connecting..."); } catch (Exception er) {} catch (Error er) {}
				try {
					// The web view returns the full redirect URL under "_rough_url", and the code
					// is its "code" query parameter. For example, a URL ending in ?code=abc gives
					// authCode "abc".
					String rough_url = data.getStringExtra("_rough_url");
					Uri uriData = Uri.parse(rough_url);
					authCode = uriData.getQueryParameter("code");
					if(authCode==null || authCode.equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
						return;
					}
				} catch (Exception e1) {
					Log.e("onActivityResult", "err", e1);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e1.getMessage());
				}

				// The token exchange is a network call, so it runs on a new thread while the
				// progress dialog is shown.
				try { dialog.showDialog(); } catch (Exception er) {} catch (Error er) {}
				// exchange the verification code for tokens off the UI thread
				final Thread thread = new Thread(new Runnable() { public void run() {
					try {
						// A screen recreated during the login (e.g. rotated) has a new fragment without the service
						// Connect built; it is built again from the copy Connect left in the arguments.
						if (oauthService == null)
							oauthService = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
						// Otherwise oauthService is the one ConnectClickListener set, so this exchange
						// uses the same service instance that built the authorization URL.
						accessToken = oauthService.getAccessToken(authCode);
						// Views may only be touched on the UI thread. The Advanced tab, at pager
						// position 1, receives the tokens in its edit fields, so a later save
						// stores them through AdvancedFragment.readFormInto.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								AdvancedFragment frag2 = (AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
								frag2.accessTokenEdit.setText(accessToken.getAccessToken());
								frag2.refreshTokenEdit.setText(accessToken.getRefreshToken());
								// The store is keyed by the edited record's unique id, not by the
								// random id of the connect record, so the tokens are filed under
								// the account being saved.
								PreferenceStore prefs = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
								prefs.putString("access_token", accessToken.getAccessToken());
								prefs.putString("refresh_token", accessToken.getRefreshToken());
								prefs.putInt("expires_in", accessToken.getExpiresIn().intValue());
								// The absolute expiry is now plus expires_in seconds converted to
								// milliseconds; the 1000L keeps the multiplication in long. For
								// example, expires_in 3600 gives now + 3,600,000 ms.
								prefs.putLong("expiry", new Date().getTime() + accessToken.getExpiresIn().intValue() * 1000L);
								prefs.putLong("date_time", new Date().getTime());
								prefs.putString("rawresponse", accessToken.getRawResponse());
								AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
							}
						});
					} catch (Exception e1) {
						Log.e("onActivityResult", "exception", e1);
						// Stored in a field so the posted runnable can read it. The alert is
						// posted only while the fragment is still attached to an activity.
						errorMessage = "An error occured while verifying:\n\n"+e1.getMessage();
						if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
							public void run() {
								AppUtils.showAlert(getActivity(), "Error", errorMessage);
							}
						});
					}
					
					// Reached after both the success path and the error path. The surrounding try
					// also absorbs a null activity when the fragment was detached during the
					// exchange.
					try { getActivity().runOnUiThread(new Runnable() { public void run() {
						try { dialog.hideDialog(); } catch (Exception er) {} catch (Error er) {}
						try { dialog.dismissDialog(); } catch (Exception er) {} catch (Error er) {}
					} }); } catch (Exception er) {} catch (Error er) {}
				} });
				thread.start();
			}
		}
		
		/**
		 * Builds a throwaway record for the login, creates the OAuth2 service from it, and starts
		 * the web view at the service's authorization URL. The service is kept so onActivityResult
		 * can exchange the code with the same instance.
		 */
		final class ConnectClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				try {
					DataRemoteaccounts remoteA = new DataRemoteaccounts();
					remoteA.general_name = serverFullName;
					remoteA.general_remoteaccounttype = serverType;
					// The login record gets its own random 24-character id, separate from the
					// edited record's id.
					remoteA.general_uniqueid = AppUtils.randomAlphanumeric(24);
					
					// Both tabs are read so the settings entered on the Advanced tab are present
					// in the record the remote client is built from.
					GeneralFragment frag1 = (GeneralFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
					AdvancedFragment frag2 = (AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

					remoteA = frag1.readFormInto(remoteA);
					remoteA = frag2.readFormInto(remoteA);
					// Reset after the reads because GeneralFragment.readFormInto replaced it with
					// the typed account name.
					remoteA.general_name = serverFullName;
					
					EventLogger logger;
					logger = new EventLogger(getActivity(), saveSettings, 
							"viewRemoteaccount"+serverType, "", remoteAccount);

					accountConnection = AccountIcons.createRemoteAccount(getActivity(), logger, remoteA);
					oauthService = accountConnection.getOAuth2Service();
					// If this fragment has no arguments bundle, this throws, and the catch below
					// shows the error instead of starting the login.
					getArguments().putSerializable("_connect_DataRemoteaccounts", remoteA);

					Intent viewRemoteaccountWebview = new Intent(getActivity(), viewRemoteaccountWebview.class);
					viewRemoteaccountWebview.putExtra("_DataRemoteaccounts", remoteA);
					viewRemoteaccountWebview.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
					viewRemoteaccountWebview.putExtra("_DataSaveSettings", saveSettings);
					// The service that produced this URL is the one kept in oauthService for the
					// code exchange. The callback URL and the client id and secret array go to the
					// web view as extras.
					viewRemoteaccountWebview.putExtra("_url_auth", oauthService.getAuthorizationUrl());
					viewRemoteaccountWebview.putExtra("_url_callback", com.seldetra.synchronizeultimate.remote.AmazonDriveAccount.redirectUri);
					viewRemoteaccountWebview.putExtra("_invisible", new String[]{com.seldetra.synchronizeultimate.remote.AmazonDriveAccount.clientId, com.seldetra.synchronizeultimate.remote.AmazonDriveAccount.clientSecret});
					startActivityForResult(viewRemoteaccountWebview, requestCode);
				} catch (Exception e) {
					Log.e("ERROR SCRIBE 1", "AA", e);
					AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+e.getMessage());
				}
			}
		}

	    /**
	     * Fills the fields from the bundle returned by getArguments(), then replaces any that are still null
	     * with empty instances, so onCreateView and the checks can dereference them.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	    	try {
	    		if(getArguments()!=null) {
	    			// Only the three object fields get defaults below. These two strings stay null
	    			// if their keys are missing.
	    			serverFullName = getArguments().getString("_serverfullname");
	    			serverType = getArguments().getString("_servertype");
	    			remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
	    			remoteAccounts = (ArrayList)getArguments().getSerializable("_DataRemoteaccounts_Array");
	    			saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
	    		}
	    	} catch (Exception e) {}
	    	
	    	if(remoteAccount==null) remoteAccount = new DataRemoteaccounts();
	    	if(saveSettings==null) saveSettings = new DataSaveSettings();
	    	if(remoteAccounts==null) remoteAccounts = new ArrayList<DataRemoteaccounts>();
	    }   

	    @Override
	    public void onDestroy() {
			super.onDestroy();
		}

	    
	    /**
	     * Returns true when invalid. A name that is empty after trimming, such as "   ", fails
	     * with an alert.
	     */
	    public boolean validateInput() {
	    	try {
	    		if(nameEdit.getText().toString().trim().equals("")) 
	    		{ AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab."); return true; }
		    	return false;
	    	} catch (Exception e) {
	    		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
	    		return true;
	    	}
	    }
	    
	    public boolean hasChanges() {
	    	try {
	    		// Compares the trimmed text with the stored name. If the stored name is null,
	    		// equals returns false, so this reports a change.
	    		if(!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) return true;
	    	} catch (Exception e) {}
    		return false;
	    }
	}
	
	
	
	
	/**
	 * Advanced tab: charset, connection switches, start folder, timeouts, custom tokens and custom
	 * API data. Its remoteAccount is the arguments copy and serves as both the initial widget
	 * values and the baseline for hasChanges.
	 */
	public static class AdvancedFragment extends Fragment {

		ViewFactory layoutHelper = new ViewFactory();

		// pass variables
		DataRemoteaccounts remoteAccount = null;
		
		/**
		 * Parallel arrays indexed by spinner position. Index 0 is "Automatic" in names and "" in
		 * values; the rest hold the JVM's available charset names.
		 */
		Spinner charsetSpinner;
		String[] charsetNames;
		String[] charsetValues;
		
		CheckBox copyToSameNodeCheck;
		CheckBox keepAliveCheck;
		CheckBox followRedirectsCheck;
		CheckBox sslVerifyCheck;
		EditText startFolderEdit;
		EditText connectTimeoutEdit;
		EditText readTimeoutEdit;
		
		LinearLayout customConnectLayout;
		CheckBox customConnectCheck;
		EditText accessTokenEdit;
		EditText refreshTokenEdit;
		
		LinearLayout apiLayout;
		CheckBox customApiCheck;
		EditText apiKeyEdit;
		EditText apiSecretEdit;
		EditText apiScopeEdit;
		EditText apiCallbackEdit;
		
		public AdvancedFragment() {  }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout rootLayout = layoutHelper.createVerticalLayout(getActivity());
	    	
	    	ScrollView scrollView = layoutHelper.createScrollView(getActivity());
	    	LinearLayout scrollViewLayout = layoutHelper.createVerticalLayout(getActivity());
	    	scrollView.addView(scrollViewLayout);
	    	rootLayout.addView(scrollView);
			scrollViewLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

	    	customConnectLayout = layoutHelper.createVerticalLayout(getActivity());
	    	apiLayout = layoutHelper.createVerticalLayout(getActivity());
			

			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Charset"));
			
			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> list = new ArrayList<String>();
			// Charset.availableCharsets returns a map sorted by canonical name, so the spinner
			// lists charsets alphabetically after the first entry.
			SortedMap<String, Charset> charsetsSorted = Charset.availableCharsets();
			
			list.add("");
			for (String name: charsetsSorted.keySet())
				list.add(name);
			
			// Two separate arrays, so renaming entry 0 for display leaves the stored value "". For
			// example, ["", "Big5", …] becomes names ["Automatic", "Big5", …] and values ["",
			// "Big5", …].
			charsetNames = list.toArray(new String[0]);
			charsetValues = list.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(spinnerArrayAdapter);
			// Selects the stored charset. If it is null or not available on this device, nothing
			// matches and the spinner stays at position 0, Automatic.
			for(int i=0; i<charsetValues.length; i++) {
				if(charsetValues[i].equals(remoteAccount._charset_name)) {
					charsetSpinner.setSelection(i);
					break;
				}
			}
			scrollViewLayout.addView(charsetSpinner);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));

			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Connection"));

			// Each checkbox starts from the stored flag; hasChanges compares the live state with
			// that same flag.
			copyToSameNodeCheck = layoutHelper.createCheckBox(getActivity(), "Enable copy to use same node",  remoteAccount._amazonclouddrive_copy_enableaddasparent);
			scrollViewLayout.addView(copyToSameNodeCheck);
			
			keepAliveCheck = layoutHelper.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			scrollViewLayout.addView(keepAliveCheck);
			
			followRedirectsCheck = layoutHelper.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			scrollViewLayout.addView(followRedirectsCheck);
			
			sslVerifyCheck = layoutHelper.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			scrollViewLayout.addView(sslVerifyCheck);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			scrollViewLayout.addView(layoutHelper.createTextView(getActivity(), "Start folder"));
			
			startFolderEdit = layoutHelper.createEditText(getActivity(), remoteAccount._dest_startfolder);
			scrollViewLayout.addView(startFolderEdit);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			scrollViewLayout.addView(layoutHelper.createTextView(getActivity(), "Connect timeout (ms)"));
			
			connectTimeoutEdit = layoutHelper.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			scrollViewLayout.addView(connectTimeoutEdit);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			scrollViewLayout.addView(layoutHelper.createTextView(getActivity(), "Read timeout (ms)"));
			
			readTimeoutEdit = layoutHelper.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			scrollViewLayout.addView(readTimeoutEdit);
			
			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));

			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "Connect data"));
			
			customConnectCheck = layoutHelper.createCheckBox(getActivity(), "Set custom connect data",  remoteAccount._login_custom);
			scrollViewLayout.addView(customConnectCheck);
			// The listener is added after the box is created with its initial state, so loading a
			// saved true value shows no alert. The starting visibility is set separately after the
			// layout is filled.
			customConnectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(arg1==false) { customConnectLayout.setVisibility(LinearLayout.GONE); }
					else {
						customConnectLayout.setVisibility(LinearLayout.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
					}
			    }
			});
			
			customConnectLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			customConnectLayout.addView(layoutHelper.createTextView(getActivity(), "Access token"));
			
			accessTokenEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_token);
			customConnectLayout.addView(accessTokenEdit);
			
			customConnectLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			customConnectLayout.addView(layoutHelper.createTextView(getActivity(), "Refresh token"));
			
			refreshTokenEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_refreshtoken);
			customConnectLayout.addView(refreshTokenEdit);
			
			// The section starts hidden and is shown only when the stored flag is true. The
			// listener above handles later toggles.
			customConnectLayout.setVisibility(LinearLayout.GONE);
			scrollViewLayout.addView(customConnectLayout);
			if(remoteAccount._login_custom==true) customConnectLayout.setVisibility(LinearLayout.VISIBLE);

			scrollViewLayout.addView(layoutHelper.createSpacerTextView(getActivity()));

			scrollViewLayout.addView(layoutHelper.createSeparatorTextView(getActivity(), "API data"));
			
			customApiCheck = layoutHelper.createCheckBox(getActivity(), "Use custom backend API data",  remoteAccount._api_custombackend1);
			scrollViewLayout.addView(customApiCheck);
			customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(arg1==false) { apiLayout.setVisibility(LinearLayout.GONE); }
					else {
						apiLayout.setVisibility(LinearLayout.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					}
			    }
			});
			
			apiLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			apiLayout.addView(layoutHelper.createTextView(getActivity(), "Key"));
			
			apiKeyEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_key);
			apiLayout.addView(apiKeyEdit);
			
			apiLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			apiLayout.addView(layoutHelper.createTextView(getActivity(), "Secret"));
			
			apiSecretEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_secret);
			apiLayout.addView(apiSecretEdit);
			
			apiLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			apiLayout.addView(layoutHelper.createTextView(getActivity(), "Scope"));
			
			apiScopeEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_scope1);
			apiLayout.addView(apiScopeEdit);
			
			apiLayout.addView(layoutHelper.createSpacerTextView(getActivity()));
			
			apiLayout.addView(layoutHelper.createTextView(getActivity(), "Callback"));
			
			apiCallbackEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_callback1);
			apiLayout.addView(apiCallbackEdit);
			
			apiLayout.setVisibility(LinearLayout.GONE);
			scrollViewLayout.addView(apiLayout);
			if(remoteAccount._api_custombackend1==true) apiLayout.setVisibility(LinearLayout.VISIBLE);
			
			return rootLayout;
		}

		/**
		 * Fills every field except the name into the given record and returns it. Changed tokens
		 * are also written to the preference store keyed by this fragment's record id.
		 */
		public DataRemoteaccounts readFormInto(DataRemoteaccounts _rData) {
			try {
		    	// The store id comes from the arguments copy, not from _rData. When testConnection
		    	// passes its fresh record, the writes still go to the edited account's store.
		    	PreferenceStore prefs = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
		    	
		    	// Timeouts are normalized through Integer.parseInt: " 0300 " becomes "300". Text
		    	// that is not a number keeps the previously stored string.
		    	String _connection_timeout1_string = remoteAccount._connection_timeout1_string;
				try { _connection_timeout1_string = Integer.parseInt(connectTimeoutEdit.getText().toString().trim())+""; } catch (Exception e) {}
				String _connection_readtimeout1_string = remoteAccount._connection_readtimeout1_string;
				try { _connection_readtimeout1_string = Integer.parseInt(readTimeoutEdit.getText().toString().trim())+""; } catch (Exception e) {}

	    		// The spinner position indexes charsetValues, so Automatic stores "".
	    		_rData._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				
	    		_rData._amazonclouddrive_copy_enableaddasparent = copyToSameNodeCheck.isChecked();
	    		_rData._connection_keepalive1 = keepAliveCheck.isChecked();
	    		_rData._connection_followredirects1 = followRedirectsCheck.isChecked();
	    		_rData._connection_enablesslverification1 = sslVerifyCheck.isChecked();
	    		_rData._dest_startfolder = startFolderEdit.getText().toString().trim();
	    		_rData._connection_timeout1_string = _connection_timeout1_string;
				_rData._connection_readtimeout1_string = _connection_readtimeout1_string;
				_rData._login_custom = customConnectCheck.isChecked();
				// The token is written to the store only when the trimmed text differs from the
				// token already on _rData, so an unchanged token causes no write.
				if(!accessTokenEdit.getText().toString().trim().equals(_rData._login_token)) { prefs.putString("access_token", accessTokenEdit.getText().toString().trim()); _rData._login_token = accessTokenEdit.getText().toString().trim(); }
				if(!refreshTokenEdit.getText().toString().trim().equals(_rData._login_refreshtoken)) { prefs.putString("refresh_token", refreshTokenEdit.getText().toString().trim()); _rData._login_refreshtoken = refreshTokenEdit.getText().toString().trim(); }
				_rData._api_custombackend1 = customApiCheck.isChecked();
				_rData._api_key = apiKeyEdit.getText().toString().trim();
	    		_rData._api_secret = apiSecretEdit.getText().toString().trim();
	    		_rData._api_scope1 = apiScopeEdit.getText().toString().trim();
	    		_rData._api_callback1 = apiCallbackEdit.getText().toString().trim();
			} catch (Exception e) {}
			return _rData;
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	try {
	    		// Only the record is read here. If it is missing, an empty record becomes both the
	    		// initial values and the change baseline.
	    		if(getArguments()!=null) remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
	    	} catch (Exception e) {}
	    	if(remoteAccount==null) remoteAccount = new DataRemoteaccounts();
	    }
	    
	    @Override
		public void onDestroy() {
			super.onDestroy();
		}
	
	    public boolean validateInput() {
	    	try {
	    		// Returns true when invalid. Both tokens must be non-blank, which normally means
	    		// Connect succeeded or they were typed by hand. The start folder must begin and
	    		// end with "/": "/" and "/docs/" pass, "/docs" fails.
	    		if(accessTokenEdit.getText().toString().trim().equals("")) 
	    		{ AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'."); return true; }
	    		else if(refreshTokenEdit.getText().toString().trim().equals("")) 
	    		{ AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'."); return true; }
	    		else if(!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) 
		    	{ AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab."); return true; }
		    	return false;
	    	} catch (Exception e) {
	    		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
	    		return true;
	    	}
	    }
	    
	    /**
	     * Returns true at the first widget that differs from the arguments copy, and any exception
	     * counts as unchanged. Timeouts are compared as trimmed raw text, so "0300" against a
	     * stored "300" counts as a change.
	     */
	    public boolean hasChanges() {
	    	try {
	    		if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;
	    		
	    		else if(copyToSameNodeCheck.isChecked()!=remoteAccount._amazonclouddrive_copy_enableaddasparent) return true;
				else if(keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) return true;
				else if(followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) return true;
				else if(sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) return true;
				else if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
				else if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
				else if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;
				else if(customConnectCheck.isChecked()!=remoteAccount._login_custom) return true;
				else if(!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token)) return true;
				else if(!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)) return true;
				else if(customApiCheck.isChecked()!=remoteAccount._api_custombackend1) return true;
				else if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) return true;
				else if(!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret)) return true;
				else if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) return true;
				else if(!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)) return true;
	    	} catch (Exception e) {}
    		return false;
	    }
	}

}
