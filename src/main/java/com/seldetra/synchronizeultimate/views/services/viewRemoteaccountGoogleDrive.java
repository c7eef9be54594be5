/*
 * Activity screen for creating or editing a Google Drive remote account, with a General tab and an
 * Advanced tab hosted in a ViewPager. The account, the account list and the save settings arrive
 * as serializable extras or saved state. They are passed to both tab fragments as arguments and
 * read back from the fragments' fields through collectSettings when saving, testing or connecting.
 * Connecting runs an OAuth 2 authorization-code flow: the General tab opens the authorization page
 * in the browser, a broadcast receiver catches the redirect, and a background thread exchanges the
 * code for tokens. Those tokens land in the Advanced tab's token fields and in the account's
 * preference store. The activity finds both fragments by a tag built from the pager id and the tab
 * position; validate and hasChanges gate saving, testing and closing, and save hands the edited
 * account back to the caller as the activity result.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;


public class viewRemoteaccountGoogleDrive extends AppCompatActivity {

	/**
	 * Title shown in the action bar and default account name; replaced in onCreate by the
	 * registered name for serverType when AccountIcons knows that type.
	 */
	String serverFullName = "Google Drive Client";
	/**
	 * Key used to look up the account type's name and icon, stamped on newly created accounts, and
	 * returned with the saved result.
	 */
	String serverType = "googledrive1";
	/**
	 * The account being edited; the activity's copy only absorbs the tab fields when save() runs,
	 * so hasChanges in the fragments compares against the values the screen opened with.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
	ViewPager pager;
    ActionBarPagerAdapter tabAdapter;

    @Override
    public void onBackPressed() {
        // The back key goes through the same unsaved-changes prompt as the home button, instead of
        // finishing straight away.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content view is set, and the theme is
		// applied before super.onCreate so the activity inflates with it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

		try {
			if (getIntent().getExtras()!=null) {
				// The unchecked casts and missing extras are absorbed by the empty catch; any
				// object left null is replaced by a default further down.
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e1) { }
		
		// Saved state is read after the intent extras, so after a recreation the saved objects win
		// over the ones the activity was started with.
		if (savedInstanceState != null) {
	    	try {
	    		remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
	    		remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
	    		saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
	    	} catch (Exception e) { }
		}
        if (remoteAccountsList==null) {
        	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        }
        // A brand-new account gets this screen's type and SSL verification switched on, which the
        // Advanced tab then shows as checked.
        if (remoteAccount==null) {
        	remoteAccount = new DataRemoteaccounts();
        	remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
        }
        if (saveSettings==null) {
        	saveSettings = new DataSaveSettings();
        }
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes dt = AccountIcons.getAccountTypes(this).get(serverType);
			serverFullName = dt._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dt._remoteaccount_type1));
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
    	getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverFullName);
        // Value 2 is the action bar's tab navigation mode, so the tabs added below appear as
        // action bar tabs.
        getSupportActionBar().setNavigationMode(0x2);
		setSupportProgressBarIndeterminateVisibility(false);
		
        pager = new ViewPager(this);
        // The pager needs this fixed id because every lookup of the tab fragments builds its tag
        // from R.id.pager and the tab position.
        pager.setId(R.id.pager);
        // With only two tabs this limit keeps both fragments and their views alive, so validate,
        // save, test and hasChanges can read fields of the tab that is not showing.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        
        tabAdapter = new ActionBarPagerAdapter(this, pager);

        // One bundle serves both tabs; GeneralFragment reads all five keys, AdvancedFragment only
        // reads the account.
        Bundle data;
        data = new Bundle();
        data.putSerializable("_serverfullname", serverFullName);
        data.putSerializable("_servertype", serverType);
    	data.putSerializable("_DataRemoteaccounts", remoteAccount);
    	data.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
    	data.putSerializable("_DataSaveSettings", saveSettings);
        // General is added first and Advanced second, which makes them positions 0 and 1; the
        // fragment lookups throughout this class rely on that order.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class,data);

        tabAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class,data);

        if (savedInstanceState != null) {
            // Restores the tab that was selected before recreation; a missing or out-of-range
            // index is ignored by the catch.
            try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) { }
        }
    }
    
    @Override
    @SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (Save) and 2 (Test) are the ones matched in onOptionsItemSelected; flag value
        // 5 combines show-if-room with show-with-text.
        MenuItemCompat.setShowAsAction(menu.add(0, 0x1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 0x2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
        	confirmClose();
        } else if (item.getItemId()==0x1) {
        	// validate returns true when a check fails, so Save and Test only run once both tabs
        	// pass.
        	if (!validate()) { save(); }
        } else if (item.getItemId()==0x2) {
        	if (!validate()) { test(); }
        } else {
            // Any other item goes to the default handling; the handled cases fall through to
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        try {
        	// Keys mirror the ones read back in onCreate, plus the selected tab index restored
        	// after the tabs are added.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataRemoteaccounts", remoteAccount);
        	outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        	outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) { }
        super.onSaveInstanceState(outState);
    }


    /**
     * First tab: holds the account name field and the button that starts the OAuth connection, and
     * owns the state of that connection until the tokens arrive.
     */
    public static class GeneralFragment extends Fragment {
    	ViewFactory layoutFactory = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
    	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
	    DataSaveSettings saveSettings = null;
    	String serverFullName = "";
    	String serverType = "";
    	EditText nameEdit;

	    /**
	     * Connection state shared between the click listener, the receiver and the worker thread:
	     * authFlow is set on click and used in handleCode, oauthState is the value the redirect
	     * must echo back, and errorMessage carries the failure text from the worker to the UI
	     * thread.
	     */
	    OAuth2AccessToken oauthToken = null;
	    OAuth20Service authFlow = null;
		String authCode = "";
		String oauthState = null;
		String errorMessage = "";

	    RemoteClient connectTask = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering throws when the receiver is not registered, for example after it
            // already removed itself, so the exception is swallowed.
            try { getActivity().unregisterReceiver(authReceiver); } catch (Exception e) {}
 	    }

	    /**
	     * Receives the broadcast carrying the browser redirect, hands a matching redirect URI to
	     * handleCode, and unregisters itself after any broadcast, so each click on Connect accepts
	     * at most one redirect.
	     */
	    private BroadcastReceiver authReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Broadcasts without a "data" URI are ignored but still end the registration in
                // the last step.
                if (intent.getParcelableExtra("data") != null) { // OAuth redirect URI forwarded to the app
                    Uri uri = (Uri) intent.getParcelableExtra("data");
                    String sURL = uri.toString();
                    // Only a URI containing both markers and the state sent with this session is
                    // handled. Any other broadcast is dropped.
                    if (sURL.contains("oauth2redirect") && sURL.contains("googledrive") && oauthState != null && oauthState.equals(uri.getQueryParameter("state"))) {
						handleCode(uri.toString());
                    }
                }
                // Runs for accepted and rejected broadcasts alike; a later redirect then needs
                // another click on Connect.
                try { getActivity().unregisterReceiver(authReceiver); } catch (Exception e) {}
            }
	    };

        /**
         * Builds a scrolling column with the name field, filled from the account, and the Connect
         * button.
         */
        @Override
	    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout viewParent1 = layoutFactory.createLinearLayout(getActivity());
	        ScrollView scrollPane1 = layoutFactory.createScrollView(getActivity());
	        LinearLayout ll = layoutFactory.createLinearLayout(getActivity());
	        scrollPane1.addView(ll);
	        viewParent1.addView(scrollPane1);
	        ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            ll.addView(layoutFactory.createHeader(getActivity(), "Name"));
            nameEdit = layoutFactory.createEditText(getActivity(), remoteAccount.general_name);
            ll.addView(nameEdit);

			ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createHeader(getActivity(), "Connect"));
            Button buttonConnect = layoutFactory.createButton(getActivity());
            buttonConnect.setText("Connect with your Google Drive");

            buttonConnect.setOnClickListener(new ConnectClickListener());
            ll.addView(buttonConnect);

	        return viewParent1;
	    }
	    
	    /**
	     * Writes only the trimmed name into the given object and returns that same object; a field
	     * that is not built yet leaves the name untouched.
	     */
	    public DataRemoteaccounts collectSettings(DataRemoteaccounts settings) {
	    	try {
                settings.general_name = nameEdit.getText().toString().trim();
	    	} catch (Exception e) {}
	    	return settings;
	    }

		/**
		 * Takes the full redirect URI, pulls its "code" query parameter and exchanges it for
		 * tokens on a worker thread, while a progress dialog covers the screen. An empty or
		 * missing code shows an alert and returns before the dialog is shown.
		 */
		public void handleCode(String tmprtkn) {
          	final ProgressDialogHelper progressDialog = new ProgressDialogHelper(getActivity(), true);
    		try { progressDialog.setMessage("Connecting..."); } catch (Exception | Error e) {}
    		try {
                String sLink = "rough url: >"+tmprtkn+"<";
    			final Uri uri = Uri.parse(tmprtkn);
				authCode = uri.getQueryParameter("code");
				if (authCode == null || authCode.equals("")) {
                	AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                	return;
				} else {
		                sLink = "code: >"+authCode+"<";
				}
            } catch (Exception e) {
                Log.e("handleCode", "err", e);
                AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
            }

    		// From here the work leaves the UI thread; the receiver calls this method on the main
    		// thread, and the token request is a network call.
    		try { progressDialog.showDialog(); } catch (Exception | Error e) {}
            // Exchange the authorization code for tokens off the UI thread
            new Thread(
				new Runnable() {
					@Override
					public void run() {
            			try {
							// The exchange needs the authFlow created by ConnectClickListener, so
							// this only works after a Connect click in the same fragment instance.
							oauthToken = authFlow.getAccessToken(authCode);
							getActivity().runOnUiThread(
		                        new Runnable() {
		                            @Override
		                            public void run() {
										// The tokens go into the Advanced tab (position 1) fields
										// so that a later save picks them up through its
										// collectSettings.
										AdvancedFragment fr = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
										fr.accessTokenEdit.setText(oauthToken.getAccessToken());
										fr.refreshTokenEdit.setText(oauthToken.getRefreshToken());

										// Token data is stored under the edited account's unique
										// id, not under the random id of the temporary settings
										// used to build the OAuth service.
										PreferenceStore settings = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);

										String olog = "OAuth2AccessToken: "+oauthToken.toString();
										settings.putString("access_token", oauthToken.getAccessToken());
										settings.putString("refresh_token", oauthToken.getRefreshToken());
										settings.putInt("expires_in", oauthToken.getExpiresIn().intValue());
										// Absolute expiry in milliseconds: for expires_in 3600 and
										// a current time T this stores T + 3,600,000; the long
										// multiplier keeps the product from overflowing int.
										settings.putLong("expiry", (new Date().getTime())+(oauthToken.getExpiresIn().intValue()*1000L));
										settings.putLong("date_time", new Date().getTime());
										settings.putString("rawresponse", oauthToken.getRawResponse());
										AppUtils.showAlert(getActivity(), "Information", "You\'re now connected to your account.");

		                            }
		                        });
						} catch (Exception e2) {
	                        Log.e("handleCode", "exception", e2);
	                        // The message is kept in a field because the UI-thread runnable below
	                        // reads it after this block has ended.
	                        errorMessage = "An error occured while verifying:\n\n"+e2.getMessage();
	                        try { getActivity().runOnUiThread(
	                            new Runnable() {
	                                @Override
	                                public void run() {
	                                    AppUtils.showAlert(getActivity(), "Error", errorMessage);
	                                }
	                            }); } catch (Exception | Error e3) {}
	                    }

                		// Posted after both the success and the failure path, so the progress
                		// dialog is hidden and dismissed whatever the exchange did.
                		try { getActivity().runOnUiThread(new Runnable() { @Override public void run() { try { progressDialog.hideDialog(); } catch (Exception | Error e4) {} try { progressDialog.dismissDialog(); } catch (Exception | Error e4) {} } }); } catch (Exception | Error e2) {}

					}

				}
			).start();
    	}

    	/**
    	 * Starts the connection: builds a temporary account from both tabs' current fields,
    	 * creates the matching remote client to obtain its OAuth 2 service, registers the redirect
    	 * receiver, and opens the authorization page in the browser.
    	 */
    	final class ConnectClickListener implements View.OnClickListener {
    		@Override
    		public void onClick(View v) {
    			try {
		            DataRemoteaccounts settings = new DataRemoteaccounts();
		            settings.general_name = serverFullName;
    				settings.general_remoteaccounttype = serverType;
    				// A fresh random 24-character id, so building the client does not reuse the
    				// edited account's id.
    				settings.general_uniqueid = AppUtils.randomString(24);

                    GeneralFragment fr1 = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
		            AdvancedFragment fr2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
    				// Collecting the Advanced tab as well brings in any custom API key, secret,
    				// scope and callback, which the remote client may use when it builds the OAuth
    				// service.
    				fr1.collectSettings(settings);
                    fr2.collectSettings(settings);

		            // Reset after collecting, because GeneralFragment.collectSettings overwrote
		            // the name with the text field's content.
		            settings.general_name = serverFullName;
		            EventLogger eventLogger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount);
		            connectTask = AccountIcons.createRemoteAccount(getActivity(), eventLogger, settings);

					authFlow = connectTask.getOAuth2Service();
						try {
		                	// The receiver is registered before the browser opens so that the
		                	// redirect broadcast on "<package_name>.oauth" is caught. From API 33 it
		                	// is not exported; below that the state check drops foreign redirects.
		                	getActivity().registerReceiver(authReceiver, new IntentFilter(getString(R.string.package_name) + ".oauth"), Context.RECEIVER_NOT_EXPORTED);
						} catch (Exception e4) {}
					// Open the authorization page in the browser
					oauthState = AppUtils.randomAlphanumeric(24);
					// The state is generated right before the URL is built, so the receiver only
					// accepts a redirect that carries the value of this latest click.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authFlow.getAuthorizationUrl(java.util.Collections.singletonMap("state", oauthState))));
					startActivity(intent);
                	
    			} catch (Exception e) {
    				// Any failure here, including a null client or service, ends in this alert and
    				// no browser is opened.
    				Log.e("ERROR SCRIBE 1", "AA", e);
    				AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+e.getMessage());
    			}
    		}

        }
	    
	    /**
	     * Reads the arguments put into the bundle by the activity and replaces each missing object
	     * by an empty default, so the view code can read the account without null checks.
	     */
	    @Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
        	try {
        		if (getArguments()!=null) {
        			serverFullName = getArguments().getString("_serverfullname");
        			serverType = getArguments().getString("_servertype");
        			remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
        			remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
        			saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
        		}
        	} catch (Exception e2) {}
	        if (remoteAccount==null)
	        	remoteAccount = new DataRemoteaccounts();
	        if (saveSettings==null)
	        	saveSettings = new DataSaveSettings();
	        if (remoteAccountsList==null)
	        	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
	    }
	    
	    /**
	     * Returns true when the check fails, after showing an alert; an empty or blank name fails.
	     */
	    public boolean validate() {
	    	try {
	    		if (nameEdit.getText().toString().trim().equals("")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
	    			return true;
		    	}
	    		
	    		return false;
	    	} catch (Exception e) {
        		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
    			return true;
	    	}
	    }

		/**
		 * Compares the trimmed name with the stored one: a stored null counts as changed, and an
		 * exception, such as a view not yet created, counts as no change.
		 */
		public boolean hasChanges() {
	    	try {
	    		if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) return true;

	    		return false;
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }
    }
    

    /**
     * Second tab: charset, connection options, start folder, the optional manual token fields and
     * the optional custom API data, each prefilled from the account.
     */
    public static class AdvancedFragment extends Fragment {
    	ViewFactory layoutFactory = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
		/**
		 * Parallel arrays with the same order as the spinner entries; only index 0 differs, shown
		 * as "Automatic" and stored as "".
		 */
		String[] charsetValues;
		String[] charsetNames;
        Spinner charsetSpinner;
        
    	CheckBox keepAliveCheck;
		CheckBox followRedirectsCheck;
        CheckBox sslVerifyCheck;
		EditText connectTimeoutEdit;
		EditText readTimeoutEdit;
		EditText startFolderEdit;

		CheckBox customLoginCheck;
		/**
		 * Each optional group lives in its own layout, hidden unless its checkbox is set.
		 */
		LinearLayout customConnectLayout;

		EditText accessTokenEdit;
		EditText refreshTokenEdit;


		CheckBox customApiCheck;
		LinearLayout customApiLayout;
		EditText apiKeyEdit;
		EditText apiSecretEdit;
		EditText apiScopeEdit;
		EditText apiCallbackEdit;

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout viewParent1 = layoutFactory.createLinearLayout(getActivity());
	        ScrollView scrollPane1 = layoutFactory.createScrollView(getActivity());
	        LinearLayout ll = layoutFactory.createLinearLayout(getActivity());
	        scrollPane1.addView(ll);
	        viewParent1.addView(scrollPane1);
	        ll.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			customConnectLayout = layoutFactory.createLinearLayout(getActivity());
			customApiLayout  = layoutFactory.createLinearLayout(getActivity());


            ll.addView(layoutFactory.createHeader(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charsetsTMP = new ArrayList<String>();
            // Charset.availableCharsets returns a map sorted by name, so the spinner lists the
            // charsets alphabetically after the automatic entry.
            SortedMap<String, Charset> charsets = Charset.availableCharsets();

            // Empty first entry stands for automatic charset detection
            charsetsTMP.add("");
            for (String charsetName : charsets.keySet()) {
            	charsetsTMP.add(charsetName);
            }
            charsetNames = charsetsTMP.toArray(new String[0]);
            charsetValues = charsetsTMP.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> charsetsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            charsetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(charsetsAdapter);
            // Selects the entry whose value equals the stored charset; with no match, for example
            // a name this device lacks, the spinner stays on its first entry, "Automatic".
            for (int i = 0; i < charsetValues.length; i++) {
            	if (charsetValues[i].equals(remoteAccount._charset_name)) {
            		charsetSpinner.setSelection(i);
            		break;
            	}
            }
            ll.addView(charsetSpinner);

			ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createHeader(getActivity(), "Connection"));
            keepAliveCheck = layoutFactory.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            ll.addView(keepAliveCheck);
            followRedirectsCheck = layoutFactory.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            ll.addView(followRedirectsCheck);
            sslVerifyCheck = layoutFactory.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            ll.addView(sslVerifyCheck);
            
			ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createLabel(getActivity(), "Connect timeout (ms)"));
            connectTimeoutEdit = layoutFactory.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            ll.addView(connectTimeoutEdit);
            
			ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = layoutFactory.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            ll.addView(readTimeoutEdit);

			ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createLabel(getActivity(), "Start folder"));
            startFolderEdit = layoutFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
            ll.addView(startFolderEdit);

            ll.addView(layoutFactory.createSpacer(getActivity()));
            ll.addView(layoutFactory.createHeader(getActivity(), "Connect data"));
			customLoginCheck = layoutFactory.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
			ll.addView(customLoginCheck);
			// The listener is attached after the checkbox gets its initial state, so the warning
			// only appears when the user ticks the box.
			customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) customConnectLayout.setVisibility(View.GONE);
					else  {
						customConnectLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn\'t work. Only use if you know what you are doing.");
					}
                }
			});

			customConnectLayout.addView(layoutFactory.createSpacer(getActivity()));
			customConnectLayout.addView(layoutFactory.createLabel(getActivity(), "Access token"));
			accessTokenEdit = layoutFactory.createEditText(getActivity(), remoteAccount._login_token);
			customConnectLayout.addView(accessTokenEdit);

			customConnectLayout.addView(layoutFactory.createSpacer(getActivity()));
			customConnectLayout.addView(layoutFactory.createLabel(getActivity(), "Refresh token"));
			refreshTokenEdit = layoutFactory.createEditText(getActivity(), remoteAccount._login_refreshtoken);
			customConnectLayout.addView(refreshTokenEdit);

			// Hidden first and shown only when the stored flag is set, so the group matches the
			// checkbox without firing its listener.
			customConnectLayout.setVisibility(View.GONE);
			ll.addView(customConnectLayout);
			if (remoteAccount._login_custom) customConnectLayout.setVisibility(View.VISIBLE);


			ll.addView(layoutFactory.createSpacer(getActivity()));
			ll.addView(layoutFactory.createHeader(getActivity(), "API data"));
			customApiCheck = layoutFactory.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
			ll.addView(customApiCheck);
			customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) customApiLayout.setVisibility(View.GONE);
					else  {
						customApiLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					}
				}
			});

			customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
			customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Key"));
			apiKeyEdit = layoutFactory.createEditText(getActivity(), remoteAccount._api_key);
			customApiLayout.addView(apiKeyEdit);

			customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
			customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Secret"));
			apiSecretEdit = layoutFactory.createEditText(getActivity(), remoteAccount._api_secret);
			customApiLayout.addView(apiSecretEdit);

			customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
			customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Scope"));
			apiScopeEdit = layoutFactory.createEditText(getActivity(), remoteAccount._api_scope1);
			customApiLayout.addView(apiScopeEdit);

			customApiLayout.addView(layoutFactory.createSpacer(getActivity()));
			customApiLayout.addView(layoutFactory.createLabel(getActivity(), "Callback"));
			apiCallbackEdit = layoutFactory.createEditText(getActivity(), remoteAccount._api_callback1);
			customApiLayout.addView(apiCallbackEdit);

			customApiLayout.setVisibility(View.GONE);
			ll.addView(customApiLayout);
			if (remoteAccount._api_custombackend1) customApiLayout.setVisibility(View.VISIBLE);

	        return viewParent1;
	    }
	    
	    /**
	     * Copies every Advanced field into the given object and returns it; a failure part-way
	     * leaves the fields written so far and skips the rest.
	     */
	    public DataRemoteaccounts collectSettings(DataRemoteaccounts settings) {
	    	try {
				// Opened under the fragment's own account id, so token changes are written to that
				// account's preferences even when the target object is a temporary one.
				PreferenceStore ps = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);

	    		String connectTimeout = remoteAccount._connection_timeout1_string;
    			// Timeouts are normalised through an int parse: " 5000 " becomes "5000", "007"
    			// becomes "7", and text that does not parse keeps the account's stored value.
    			try { connectTimeout = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception r) {}

	    		String readTimeout = remoteAccount._connection_readtimeout1_string;
    			try { readTimeout = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception r) {}
	    		// Position 0 maps to "", which stands for automatic charset detection.
	    		settings._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
	    		settings._connection_keepalive1 = keepAliveCheck.isChecked();
	    		settings._connection_followredirects1 = followRedirectsCheck.isChecked();
	            settings._connection_enablesslverification1 = sslVerifyCheck.isChecked();
                settings._connection_timeout1_string = connectTimeout;
                settings._connection_readtimeout1_string = readTimeout;
                settings._dest_startfolder = startFolderEdit.getText().toString().trim();

				settings._login_custom = customLoginCheck.isChecked();
				// Changed tokens are also written to the account's stored preferences
				if (!accessTokenEdit.getText().toString().trim().equals(settings._login_token)) {
					ps.putString("access_token", accessTokenEdit.getText().toString().trim());
					settings._login_token = accessTokenEdit.getText().toString().trim();
				}
				if (!refreshTokenEdit.getText().toString().trim().equals(settings._login_refreshtoken)) {
					ps.putString("refresh_token", refreshTokenEdit.getText().toString().trim());
					settings._login_refreshtoken = refreshTokenEdit.getText().toString().trim();
				}

				settings._api_custombackend1 = customApiCheck.isChecked();
				settings._api_key = apiKeyEdit.getText().toString().trim();
				settings._api_secret = apiSecretEdit.getText().toString().trim();
				settings._api_scope1 = apiScopeEdit.getText().toString().trim();
				settings._api_callback1 = apiCallbackEdit.getText().toString().trim();

	    	} catch (Exception e) {}
	    	return settings;
	    }
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
        	try {
        		if (getArguments()!=null) {
        			remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
        		}
        	} catch (Exception e2) {}
	        if (remoteAccount==null)
	        	remoteAccount = new DataRemoteaccounts();
	    }
	    
	    /**
	     * Returns true when a check fails, after showing an alert: both tokens must be filled, and
	     * the start folder must begin and end with a slash, so "/" and "/Backup/" pass while
	     * "/Backup" fails.
	     */
	    public boolean validate() {
	    	try {
	    		if (accessTokenEdit.getText().toString().trim().equals("")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the \'General\'.");
	    			return true;
		    	}
	    		if (refreshTokenEdit.getText().toString().trim().equals("")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the \'General\'.");
	    			return true;
		    	}
	    		if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the \'Advanced\' tab.");
	    			return true;
		    	} else return false;
	    	} catch (Exception e) {
        		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the \'Advanced\' tab: "+e.getMessage());
    			return true;
	    	}
	    }

		/**
		 * Compares every field with the account the tab opened with; a null stored string counts
		 * as changed, and an exception counts as no change.
		 */
		public boolean hasChanges() {
	    	try {
	    		if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;
	    		if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) return true;
	    		if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) return true;
	    		if (sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) return true;
	    		if (!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
	    		if (!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;

				if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;

				if (customLoginCheck.isChecked()!=remoteAccount._login_custom) return true;
				if (!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token)) return true;
				if (!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)) return true;

				if (customApiCheck.isChecked()!=remoteAccount._api_custombackend1) return true;
				if (!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) return true;
				if (!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret)) return true;
				if (!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) return true;
				if (!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)) return true;
	    		
	    		return false;
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }
    }



    
    /**
     * Runs the General checks before the Advanced ones and stops at the first failure, so the user
     * sees one alert at a time. A tab that cannot be found ends in the catch and also blocks the
     * action.
     */
    public boolean validate() {
    	try {

        	GeneralFragment fr1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fr3 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fr1.validate()) { return true; }
            if (fr3.validate()) { return true; }
    		
    	} catch (Exception ex) {
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: "+ex.getMessage());
			return true;
    	}
		return false;
    }

	/**
	 * True when either tab reports a change; any exception, such as a missing fragment, reads as
	 * no changes, so the screen then closes without a prompt.
	 */
	public boolean hasChanges() {
    	try {

        	GeneralFragment fr1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
    		AdvancedFragment fr3 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fr1.hasChanges()) return true;
    		if (fr3.hasChanges()) return true;
    		
    	} catch (Exception ex) {}
		return false;
    }
    	    
    /**
     * Folds both tabs into the activity's account object, stamps the times, and returns it with
     * the server type as the result before finishing.
     */
    public void save() {
    	try {
    		
        	GeneralFragment fr1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
    		AdvancedFragment fr3 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
    		
    		remoteAccount = fr1.collectSettings(remoteAccount);
    		remoteAccount = fr3.collectSettings(remoteAccount);
    		
    		// The creation time is only set while it is still unset (below 1), so editing an
    		// existing account keeps it; the edit time changes on every save.
    		if (remoteAccount.statistics_created<1)
    			remoteAccount.statistics_created = new Date().getTime();
    		remoteAccount.statistics_edited = new Date().getTime();
    			
    		Intent intent = new Intent();
    		intent.putExtra("_DataRemoteaccounts", remoteAccount);
    		intent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, intent);
            finish();
    		
    	} catch (Exception ex) {
    		AppUtils.showAlert(this, "Error", "An error occured during the saving: "+ex.getMessage());
    	}
    }

    /**
     * Tests a copy built from the current fields, so the edited account stays untouched until
     * save; if collecting fails, the test still runs with whatever the copy holds.
     */
    public void test() {
    	DataRemoteaccounts settings = new DataRemoteaccounts();
    	
        try {
        	// Type and unique id are set first so the test client uses this account's stored token
        	// preferences.
        	settings.general_remoteaccounttype = serverType;
        	settings.general_uniqueid = remoteAccount.general_uniqueid;
        	
        	GeneralFragment fr1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
    		AdvancedFragment fr3 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
    		fr1.collectSettings(settings);
    		fr3.collectSettings(settings);
        } catch (Exception e) {}

    	RemoteAccountTester.testConnection(this, saveSettings, settings);
    }

	/**
	 * Asks only when a tab reports changes. Save still has to pass validation before it finishes
	 * the activity with the account; Disregard or no changes finishes with RESULT_CANCELED.
	 */
	public void confirmClose() {
    	if (hasChanges()) {
            new AlertDialog.Builder(this)
            .setTitle("Save")
            .setMessage("Do you want to save or disregard all the made changes and close?")
            .setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	if (!validate()) save();
		        }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener()
            {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	setResult(RESULT_CANCELED, null);
	                finish();
		        }
            }).setCancelable(true).create().show();
    	} else {
    		setResult(RESULT_CANCELED, null);
            finish();
    	}
    }
	
}
