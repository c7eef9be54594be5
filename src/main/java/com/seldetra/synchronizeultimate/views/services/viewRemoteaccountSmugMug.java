/*
 * Edits one SmugMug remote account in two swiped tabs and hands the result back to the calling
 * activity. The account, the full account list and the save settings arrive as serializable intent
 * extras or from saved state, go to both tab fragments in one argument bundle, and each fragment
 * builds its form from them. Save and Test first ask each fragment to validate, then have it copy
 * its form fields onto an account object, General first and Advanced second. The General tab runs
 * the OAuth 1.0a login: it fetches a request token off the main thread and opens a web view for
 * authorization. On return it exchanges the verifier for an access token and writes it into the
 * Advanced tab's token and secret fields.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.remote.SmugMugDriver;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Sets up a SmugMug remote account with a 'General' and an 'Advanced' tab.
 */
public class viewRemoteaccountSmugMug extends androidx.appcompat.app.AppCompatActivity {
	ViewPager pager;
	ActionBarPagerAdapter pagerHelper;
	/**
	 * Default title; onCreate replaces it with the registered display name when AccountIcons knows
	 * serverType.
	 */
	String serverName = "SmugMug Client";
	/**
	 * Type key written into new and tested accounts, used to look up the name and icon, and
	 * returned with the saved result.
	 */
	String serverType = "smugmug1";
	/**
	 * The account being edited; saveAccount is the only place form values are written into it.
	 */
	DataRemoteaccounts account = null;
	DataSaveSettings settings = null;
	ArrayList<DataRemoteaccounts> accounts = null;

	/**
	 * The back key takes the same path as the Up button, so unsaved edits prompt before closing.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try { if (getIntent().getExtras() != null) {
			// A failed lookup or cast is swallowed and leaves the field null, so the defaults
			// below apply.
			account = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
			accounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
			settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
		} } catch (Exception e) {}
		if (savedInstanceState != null) {
			try { 
				// Saved state written by onSaveInstanceState takes precedence over the intent
				// extras.
				accounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				account = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		// check if we need to set the defaults
		if (accounts == null) { accounts = new ArrayList<DataRemoteaccounts>(); }
		// A missing account means a new one: it gets this screen's type and has SSL verification
		// on, which the Advanced tab's checkbox then shows.
		if (account == null) {
			account = new DataRemoteaccounts();
			account.general_remoteaccounttype = this.serverType;

			//enable SSL verification by default
			account._connection_enablesslverification1 = true;
		}
		if (settings == null) { settings = new DataSaveSettings(); }

		//get additional data
		if (AccountIcons.getAccountTypes(this).get(this.serverType)!=null) {
			// If the type is unknown, the default serverName stays and no icon is set.
			DataRemoteAccountsTypes data = AccountIcons.getAccountTypes(this).get(this.serverType);
			serverName = data._remoteaccount_name1;
				
			//get icon
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, data._remoteaccount_type1));	
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//set standard header
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
		getSupportActionBar().setNavigationMode(2);
		// Hides the indeterminate progress indicator requested at the top of this method.
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Initialize the ViewPager
		pager = new ViewPager(this);
		// This id is also the first argument AppUtils.getFragmentTag gets when the code looks the
		// tab fragments up again.
		pager.setId(R.id.pager);
		// A limit above the page count keeps both tab fragments alive once created, so the tag
		// lookups can reach the tab the user has not swiped to.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		pagerHelper = new ActionBarPagerAdapter(this, pager);

		//settings data
		android.os.Bundle settings_bundle = new android.os.Bundle();
		// Both tabs receive this same bundle. The keys must match the ones the fragments read in
		// onCreate(Bundle).
		settings_bundle.putSerializable("_serverfullname", serverName);
		settings_bundle.putSerializable("_servertype", this.serverType);
		settings_bundle.putSerializable("_DataRemoteaccounts", account);
		settings_bundle.putSerializable("_DataRemoteaccounts_Array", accounts);
		settings_bundle.putSerializable("_DataSaveSettings", settings);		

		//add the tabs
		ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
		// Tab order fixes the page index: General is page 0 and Advanced is page 1, the indexes
		// every getFragmentTag lookup in this file relies on.
		tabGeneral.setText("General");
		pagerHelper.addTab(tabGeneral, GeneralTabFragment.class, settings_bundle);
		ActionBar.Tab tabAdvanced = getSupportActionBar().newTab();
		tabAdvanced.setText("Advanced");
		pagerHelper.addTab(tabAdvanced, AdvancedTabFragment.class, settings_bundle);

		//if it's re-opened
		if (savedInstanceState!=null) {
			try {
				// Restores the tab that was selected, stored under "tab" by onSaveInstanceState.
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}
	}

    @SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 1 and 2 are the ones onOptionsItemSelected dispatches on for Save and Test.
    	MenuItemCompat.setShowAsAction(menu.add(0,1,0,"Save").setIcon(R.drawable.ic_action_save_dark), 5);
    	MenuItemCompat.setShowAsAction(menu.add(0,2,0,"Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// validateTabs returns true when a check failed, so save and test run only when it returns
    	// false.
    	if (item.getItemId() == android.R.id.home) {
        	confirmClose();
        } else if (item.getItemId() == 1) {
			if (!validateTabs()) { saveAccount(); }
        } else if (item.getItemId() == 2) {
        	if (!validateTabs()) { testAccount(); }
        } else {
			// Other items go to the default handling.
			return super.onOptionsItemSelected(item);
        }
		return true;
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Stores the selected tab and the three data objects under the same keys onCreate
    		// reads back.
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataRemoteaccounts", account);
    		outState.putSerializable("_DataRemoteaccounts_Array", accounts);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
    	super.onSaveInstanceState(outState);
    }

	/**
	 * Returns true when validation failed. General is checked before Advanced, so only the first
	 * failing tab shows its alert. A missing fragment or any other exception also shows an alert
	 * and counts as a failure, which blocks saving and testing.
	 */
	public boolean validateTabs() {
		try {
			GeneralTabFragment fragment_general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (fragment_general.validateGeneral()) { return true; }
			if (fragment_advanced.validateAdvanced()) { return true; }

		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true if either tab's form differs from the account it was opened with. Any
	 * exception, such as a fragment not yet created, yields false, so confirmClose then closes
	 * without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment fragment_general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (fragment_general.hasGeneralChanges()) { return true; }
			if (fragment_advanced.hasAdvancedChanges()) { return true; }
			
		} catch (Exception e) {}
		
		return false;
	}

	/**
	 * Copies the form onto the activity's account, stamps times, and returns it with RESULT_OK. It
	 * does no checks itself; callers run validateTabs first.
	 */
	public void saveAccount() {
		try {
			GeneralTabFragment fragment_general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			//collect the data
			account = fragment_general.applyToAccount(account);
			// Both tabs write into the same object and return it: General sets the name and
			// Advanced sets the rest.
			account = fragment_advanced.applyToAccount(account);
			// A creation time below 1 marks an account that was never saved, so only then is a
			// creation stamp set; the edit time is renewed on every save. Both are epoch
			// milliseconds from Date.getTime().
			if (account.statistics_created<1) { account.statistics_created = new Date().getTime(); }
			account.statistics_edited = new Date().getTime();

			//send it back
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataRemoteaccounts",account);
			returnIntent.putExtra("_servertype",serverType);
			setResult(Activity.RESULT_OK,returnIntent);
			// finish() is called directly, so no unsaved-changes prompt follows a save.
			finish();
			
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/**
	 * Builds a separate account from the current form, so testing never changes the account being
	 * edited. It keeps the type and the edited account's unique id. If collecting fails, the
	 * exception is swallowed and the test still runs with whatever fields were set before the
	 * failure.
	 */
	public void testAccount() {		
		DataRemoteaccounts account_new = new DataRemoteaccounts();
		try {
			account_new.general_remoteaccounttype = this.serverType;
			account_new.general_uniqueid = this.account.general_uniqueid;
			
			GeneralTabFragment fragment_general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			account_new = fragment_general.applyToAccount(account_new);
			account_new = fragment_advanced.applyToAccount(account_new);

		} catch (Exception e) {}
		
		RemoteAccountTester.testConnection(this, settings, account_new);
	}

    public void confirmClose() {
        // Without changes the screen closes at once with RESULT_CANCELED.
        if (hasUnsavedChanges()==true) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Save");
            alert.setMessage("Do you want to save or disregard all the made changes and close?");
            
            alert.setPositiveButton("Save", new android.content.DialogInterface.OnClickListener() {
	            public void onClick(android.content.DialogInterface dialog, int whichButton) {
	            	// The dialog closes on either button; if validation fails here, the activity
	            	// stays open with the validation alert showing.
	            	if (!validateTabs()) { saveAccount(); }
	            }
            });
            
            alert.setNegativeButton("Disregard", new android.content.DialogInterface.OnClickListener() {
	            public void onClick(android.content.DialogInterface dialog, int whichButton) {
	   			 // A cancelled result carries no intent, so the caller gets no account back.
	   			 setResult(Activity.RESULT_CANCELED,null);
	   			 finish();
	            }
            });
            
            // Cancelling the dialog just dismisses it and leaves the form open for editing.
            alert.setCancelable(true);
            alert.create().show();
        } else {
        	setResult(Activity.RESULT_CANCELED,null);
        	finish();
        }
    }


    /**
     * General tab: holds the account name and the button that starts the OAuth login. Its OAuth
     * fields span two steps: ConnectClickListener stores the service and request token, and
     * onActivityResult later uses them with the returned verifier. These are plain instance
     * fields, so both steps must happen in the same fragment instance.
     */
    public static class GeneralTabFragment extends Fragment {
    	ViewFactory layoutBuilder = new ViewFactory();
    	EditText nameEdit;
    	DataRemoteaccounts account = null;
    	ArrayList<DataRemoteaccounts> accounts = null;
		DataSaveSettings settings = null;
		
		/**
		 * SmugMug specific:
		 */
		String serverName = "";
		String serverType = "";
		/**
		 * Set on a background thread in onActivityResult, then read on the UI thread to fill the
		 * Advanced tab.
		 */
		OAuth1AccessToken accessToken = null;
		/**
		 * Request token from the connect step; it must be paired with the verifier from the same
		 * authorization.
		 */
		OAuth1RequestToken oauthRequest = null;
		OAuth10aService oauthService = null;
		String oauthToken = "";
		String verifier = "";
		String errorMessage = "";
		/**
		 * Driver created for the temporary account; only its OAuth service is used here.
		 */
		RemoteClient remoteConnector = null;
		/**
		 * Temporary account built from the form when Connect is pressed; it is used to create the
		 * driver and is sent to the web view.
		 */
		DataRemoteaccounts newAccount = null;
		/**
		 * This must equal the code checked in onActivityResult(int, int, Intent), or the returned result is
		 * ignored.
		 */
		int requestCode = 5;

		@Override
		public void onDestroy() {
		  super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Views are built in code with ViewFactory: a scroll view inside an outer linear
			// layout, with a padded inner layout holding the fields.
			LinearLayout layout_main = layoutBuilder.createLinearLayout(getActivity());
			ScrollView parent_scroll = layoutBuilder.createScrollView(getActivity());
			LinearLayout parent = layoutBuilder.createLinearLayout(getActivity());
			parent_scroll.addView(parent);
			layout_main.addView(parent_scroll);
			// 10 dp of horizontal padding, converted to pixels for this device.
			parent.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);		
			
			/**
			 * Name:
			 */
			parent.addView(layoutBuilder.createHeader(getActivity(),"Name"));
			// account is never null here, because onCreate(Bundle) replaces a null with an empty
			// DataRemoteaccounts.
			nameEdit = layoutBuilder.createEditText(getActivity(),account.general_name);
			parent.addView(nameEdit);
			
			parent.addView(layoutBuilder.createSpacer(getActivity()));
			
			/**
			 * Connect:
			 */
			
			parent.addView(layoutBuilder.createHeader(getActivity(),"Connect"));
			
			Button buttonZoho = layoutBuilder.createButton(getActivity());
			buttonZoho.setText("Connect with your SmugMug");
			// Each press starts a new login, replacing any earlier service and request token.
			buttonZoho.setOnClickListener(new ConnectClickListener());
			parent.addView(buttonZoho);
			
			return layout_main;
		}

	    /**
	     * Writes only the trimmed name. The account passed in is changed in place and also
	     * returned, so callers can chain both tabs. If the view isn't built yet, the exception is
	     * swallowed and the account comes back unchanged.
	     */
	    public DataRemoteaccounts applyToAccount(DataRemoteaccounts account2) {
	    	try {
				account2.general_name = nameEdit.getText().toString().trim();
				
			} catch (Exception e) {}
	    	return account2;
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
			
			// Reads the keys the activity put into the shared argument bundle.
			try { if (getArguments() != null) {	
				this.serverName = getArguments().getString("_serverfullname");
				this.serverType = getArguments().getString("_servertype");
				account = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
				accounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
				settings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
			} } catch (Exception e) {}

			// With these defaults, the view code can read account fields without null checks.
			if (account == null) { account = new DataRemoteaccounts(); }
			if (settings == null) { settings = new DataSaveSettings(); }
			if (accounts == null) { accounts = new ArrayList<DataRemoteaccounts>(); }
		}
		
		
		
		/**
		 * Same convention as validateTabs: true means invalid. A blank name fails; for example, "
		 * " trims to "" and is rejected.
		 */
		public boolean validateGeneral() {
			try {
				if (nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab."); return true;
				}
				
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;	
			}
			
			return false;
		}
		
		public boolean hasGeneralChanges() {
			try {
				// The field is trimmed before comparing, so stored "Alpha" against typed "Alpha "
				// is not a change.
				if (!nameEdit.getText().toString().trim().equals(account.general_name)) { return true; }				
				
			} catch (Exception e) {}
			
			return false;
		}


		/**
		 * Starts the OAuth login. All network work runs on a new thread, because fetching the
		 * request token is a blocking HTTP call that Android does not allow on the main thread. UI
		 * work is posted back with runOnUiThread.
		 */
		final class ConnectClickListener implements android.view.View.OnClickListener {
			@Override
            public void onClick(View v) {
				try {		
					new Thread(new Runnable() {
				        public void run() {
					        try {
								
								newAccount = new DataRemoteaccounts();
								newAccount.general_name = serverName;
								newAccount.general_remoteaccounttype = serverType;
								// A fresh random 24-character id gives the temporary account its
								// own identity, separate from the account being edited.
								newAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);

								GeneralTabFragment fragment_general = (GeneralTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
								AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
								
								// Applying both tabs carries the custom API and connection fields
								// typed on Advanced into the driver created next. The name is then
								// reset to the service name on this temporary account only.
								newAccount = fragment_general.applyToAccount(newAccount);
								newAccount = fragment_advanced.applyToAccount(newAccount);
								newAccount.general_name = serverName;
	
								/**
								 * Get auth url
								 */
								EventLogger logger = new EventLogger(getActivity(), settings, "viewRemoteaccount" + serverType, "", account);
								// The driver's OAuth 1.0a service issues the request token, and
								// the authorization URL is built from that token.
								remoteConnector = AccountIcons.createRemoteAccount(getActivity(), logger, newAccount);
								oauthService = remoteConnector.getOAuth1Service();
								oauthRequest = oauthService.getRequestToken();
				                // authUrl is a field so the UI-thread runnable below can read it.
				                authUrl = oauthService.getAuthorizationUrl(oauthRequest);

								//open the auth url in the webview
								getActivity().runOnUiThread(new Runnable() {
									public void run() {							
										// The web view gets the temporary account, the list and
										// settings, the URL to open and the callback URL;
										// SmugMugDriver's default key and secret go under
										// "_invisible".
										Intent newIntent = new Intent(getActivity(), viewRemoteaccountWebview.class);
										newIntent.putExtra("_DataRemoteaccounts", newAccount);
						                newIntent.putExtra("_DataRemoteaccounts_Array", accounts);
						                newIntent.putExtra("_DataSaveSettings", settings);
										newIntent.putExtra("_url_auth", authUrl);
										newIntent.putExtra("_url_callback", SmugMugDriver.defaultCallback);
										newIntent.putExtra("_invisible", new String[]{SmugMugDriver.defaultKey, SmugMugDriver.defaultSecret});
										// The web view's result comes back to onActivityResult(int, int, Intent)
										// under requestCode.
										startActivityForResult(newIntent, requestCode);
									}
								});
						
					        } catch (Exception e) {
		    					// Failures are logged and shown on the UI thread; if the fragment
		    					// has already detached, getActivity() fails and that error is
		    					// dropped.
		    					Log.e("doTest", "exception", e);
		    					errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
		    					try { getActivity().runOnUiThread(new Runnable() {
		    						public void run() {
		    							AppUtils.showAlert(getActivity(), "Error", errorMessage);
		    						}
		    					}); } catch (Exception | Error e2) {}
					        }
				        }	
				   	}).start();
				
		        } catch (Exception e) {
		        	// Reached only if creating or starting the thread fails, since errors inside
		        	// run() are caught there.
		        	Log.e("ERROR SCRIBE 1", "AA", e);
		        	AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
		        }
            }
        }

		/**
		 * Written on the worker thread in ConnectClickListener and read on the UI thread when the
		 * web view is launched.
		 */
		String authUrl = "";
		@Override
		public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
			// The parameter shadows the field, so the field is read through this.
			if (requestCode == this.requestCode) {
				// Backing out of the web view leaves the form untouched.
				if (resultCode == Activity.RESULT_CANCELED) { return; }

				// The dialog is built now but shown only after the verifier has been read.
				final ProgressDialogHelper progress = new ProgressDialogHelper(getActivity(), true);
				try { progress.setMessage("Connecting..."); } catch (Exception e) { } catch (Error e) { }

				try {

					// The web view returns the URL it ended on as "_rough_url", and the
					// authorization is in its oauth_token and oauth_verifier query parameters. For
					// a URL ending "?oauth_token=t&oauth_verifier=v", verifier becomes "v".
					String rough_url = data.getStringExtra("_rough_url");
					String status_str = "rough url: >" + rough_url + "<";
					oauthToken = Uri.parse(rough_url).getQueryParameter("oauth_token");
					verifier = Uri.parse(rough_url).getQueryParameter("oauth_verifier");
					// A missing verifier shows an alert and stops before the dialog appears or the
					// token exchange starts.
					if (verifier == null || verifier.equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
						return;
					}

					status_str = "token: >" + verifier + "<";

				} catch (Exception e) {
					Log.e("onActivityResult", "err", e);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
				}

				try { progress.showDialog(); } catch (Exception e) { } catch (Error e) { }
				// Captured before the thread starts, so the runnables keep an activity reference
				// even after getActivity() begins returning null.
				final androidx.fragment.app.FragmentActivity activity = getActivity();
				new Thread(new Runnable() {
					public void run() {
						try {							
							// Blocking exchange of the stored request token and verifier for the
							// access token, using the oauthService and oauthRequest kept from the
							// connect step.
							accessToken = oauthService.getAccessToken(oauthRequest, verifier);
							activity.runOnUiThread(new Runnable() {
		    					public void run() {
		    						// Skips the UI update when the fragment is no longer attached.
		    						if (getActivity() == null) return;
		    						AdvancedTabFragment fragment_advanced = (AdvancedTabFragment) activity.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
									// Filling the Advanced tab's token and secret is what lets
									// validateAdvanced pass; applyToAccount then stores them on
									// save.
									fragment_advanced.tokenEdit.setText(accessToken.getToken());
									fragment_advanced.secretEdit.setText(accessToken.getTokenSecret());
		    								
	    							String status_str = "OAuth1AccessToken: " + accessToken.toString();
									AppUtils.showAlert(activity, "Information", "You're now connected to your account.");
									
	    						}
	        				});
							
						} catch (final Exception e) {
							Log.e("onActivityResult", "exception", e);
							// errorMessage is a field so the UI-thread runnable can read it.
							errorMessage = "An error occured while verifying:\n\n" + e.getMessage();
	    					activity.runOnUiThread(new Runnable() {
		    					public void run() {
		    						if (getActivity() == null) return;
		    						AppUtils.showAlert(activity, "Error", errorMessage);
		    					}
		    				});
						}

						try {
							// Posted after the success or error runnable, so the progress dialog
							// is taken down in both cases.
							activity.runOnUiThread(new Runnable() {
		    					public void run() {
		    						try { progress.hideDialog(); } catch (Exception e) { } catch (Error e) { }
		    						try { progress.dismissDialog(); } catch (Exception e) { } catch (Error e) { }
		    					}
		    				});
						} catch (Exception e) {
						} catch (Error e) {}
					}
				}).start();
			}
		}	

    }
    
    
    /**
     * Advanced tab: charset, connection options, start folder, OAuth token and secret, and
     * optional custom API data. The form is compared with the argument account to detect changes
     * and copied onto any account passed to applyToAccount.
     */
    public static class AdvancedTabFragment extends Fragment {
    	ViewFactory layoutBuilder = new ViewFactory();
    	Spinner charsetSpinner;
    	CheckBox keepAliveBox;
    	CheckBox followRedirectsBox;
    	CheckBox sslVerifyBox;
    	EditText startFolderEdit;
    	EditText timeoutEdit;
    	EditText readTimeoutEdit;
		LinearLayout customConnectLayout;
    	CheckBox customConnectBox;
		EditText tokenEdit;
		EditText secretEdit;
		LinearLayout customApiLayout;
    	CheckBox customApiBox;
		EditText apiKeyEdit;
		EditText apiSecretEdit;
		EditText apiScopeEdit;
		EditText apiCallbackEdit;
		DataRemoteaccounts account = null;
		/**
		 * Parallel arrays: the spinner shows charsetLabels, and the same position in charsetValues
		 * is the value stored.
		 */
		String[] charsetLabels, charsetValues;

		@Override
		public void onDestroy() {
		  super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout layout_main = layoutBuilder.createLinearLayout(getActivity());
			ScrollView parent_scroll = layoutBuilder.createScrollView(getActivity());
			LinearLayout parent = layoutBuilder.createLinearLayout(getActivity());
			parent_scroll.addView(parent);
			layout_main.addView(parent_scroll);
			parent.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

			// Both collapsible layouts are made before the checkboxes because the checkbox
			// listeners show and hide them.
			customConnectLayout = layoutBuilder.createLinearLayout(getActivity());
			customApiLayout = layoutBuilder.createLinearLayout(getActivity());
			
			/**
			 * Charset
			 */
			parent.addView(layoutBuilder.createHeader(getActivity(),"Charset"));
	
			charsetSpinner = new Spinner(getActivity());
	        ArrayList<String> names = new ArrayList<String>();
	        SortedMap<String, Charset> charsets = Charset.availableCharsets();
	        // Position 0 is the empty value, shown as "Automatic"; the other entries are the
	        // charset names in the sorted order of availableCharsets.
	        names.add("");
	        for (String name : charsets.keySet()) {
	        	names.add(name);
	        }

	        // Two separate arrays are made so that relabelling position 0 changes only the label.
	        charsetLabels = names.toArray(new String[0]);
	        charsetValues = names.toArray(new String[0]);
	        charsetLabels[0] = "Automatic";
	        charsetValues[0] = "";
	            
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, charsetLabels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(adapter);
			// Selects the stored charset; if it matches no entry, the spinner stays at position 0.
			for (int i = 0; i < charsetValues.length; i++) {
				if (charsetValues[i].equals(account._charset_name)) { charsetSpinner.setSelection(i); break; }
	        }
			parent.addView(charsetSpinner);
			
			parent.addView(layoutBuilder.createSpacer(getActivity()));
			
			/**
			 * Miscellaneous:
			 */
			parent.addView(layoutBuilder.createHeader(getActivity(),"Connection"));

			// Each checkbox starts from the account's stored flag.
			keepAliveBox = layoutBuilder.createCheckBox(getActivity(),"Enable keep connections alive", account._connection_keepalive1);
			parent.addView(keepAliveBox);

			followRedirectsBox = layoutBuilder.createCheckBox(getActivity(),"Enable follow redirects", account._connection_followredirects1);
			parent.addView(followRedirectsBox);

			sslVerifyBox = layoutBuilder.createCheckBox(getActivity(),"Enable SSL verification", account._connection_enablesslverification1);
			parent.addView(sslVerifyBox);

			parent.addView(layoutBuilder.createSpacer(getActivity()));

			parent.addView(layoutBuilder.createLabel(getActivity(),"Connect timeout (ms)"));		
			// Timeouts are edited as the account's string fields; applyToAccount normalizes them.
			timeoutEdit = layoutBuilder.createEditText(getActivity(),account._connection_timeout1_string);
			parent.addView(timeoutEdit);

			parent.addView(layoutBuilder.createSpacer(getActivity()));

			parent.addView(layoutBuilder.createLabel(getActivity(),"Read timeout (ms)"));		
			readTimeoutEdit = layoutBuilder.createEditText(getActivity(),account._connection_readtimeout1_string);
			parent.addView(readTimeoutEdit);
			
			parent.addView(layoutBuilder.createSpacer(getActivity()));
			
			parent.addView(layoutBuilder.createLabel(getActivity(),"Start folder"));
			startFolderEdit = layoutBuilder.createEditText(getActivity(),account._dest_startfolder);
			parent.addView(startFolderEdit);

			parent.addView(layoutBuilder.createSpacer(getActivity()));
			
			/**
			 * Custom connect data
			 */
			parent.addView(layoutBuilder.createHeader(getActivity(),"Connect data"));
			customConnectBox = layoutBuilder.createCheckBox(getActivity(),"Set custom connect data", account._login_custom);
			parent.addView(customConnectBox);
			// The listener is attached after the box is created with its stored state, so only
			// user toggles show the alert.
			customConnectBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(android.widget.CompoundButton arg0, boolean arg1) {
					if (arg1) {
						customConnectLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
					} else {
						customConnectLayout.setVisibility(View.GONE);
					}
				}
			});

			customConnectLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customConnectLayout.addView(layoutBuilder.createLabel(getActivity(),"Token"));
			tokenEdit = layoutBuilder.createEditText(getActivity(),account._login_token);
			customConnectLayout.addView(tokenEdit);
			
			customConnectLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customConnectLayout.addView(layoutBuilder.createLabel(getActivity(),"Secret"));
			secretEdit = layoutBuilder.createEditText(getActivity(),account._login_secret);
			customConnectLayout.addView(secretEdit);
			
			// Starts hidden and is shown only when custom connect data was already enabled,
			// matching the checkbox.
			customConnectLayout.setVisibility(View.GONE);
			parent.addView(customConnectLayout);
			if (account._login_custom) { customConnectLayout.setVisibility(View.VISIBLE); }


			
			parent.addView(layoutBuilder.createSpacer(getActivity()));
			
			/**
			 * Custom API
			 */
			parent.addView(layoutBuilder.createHeader(getActivity(),"API data"));
			customApiBox = layoutBuilder.createCheckBox(getActivity(),"Use custom backend API data", account._api_custombackend1);
			parent.addView(customApiBox);
			// As with the connect box, the alert appears only on user toggles.
			customApiBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(android.widget.CompoundButton arg0, boolean arg1) {
					if (arg1) {
						customApiLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					} else {
						customApiLayout.setVisibility(View.GONE);
					}
				}
			});

			customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customApiLayout.addView(layoutBuilder.createLabel(getActivity(),"Key"));
			apiKeyEdit = layoutBuilder.createEditText(getActivity(),account._api_key);
			customApiLayout.addView(apiKeyEdit);
			
			customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customApiLayout.addView(layoutBuilder.createLabel(getActivity(),"Secret"));
			apiSecretEdit = layoutBuilder.createEditText(getActivity(),account._api_secret);
			customApiLayout.addView(apiSecretEdit);

			customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customApiLayout.addView(layoutBuilder.createLabel(getActivity(),"Scope"));
			apiScopeEdit = layoutBuilder.createEditText(getActivity(),account._api_scope1);
			customApiLayout.addView(apiScopeEdit);
			
			customApiLayout.addView(layoutBuilder.createSpacer(getActivity()));
			customApiLayout.addView(layoutBuilder.createLabel(getActivity(),"Callback"));
			apiCallbackEdit = layoutBuilder.createEditText(getActivity(),account._api_callback1);
			customApiLayout.addView(apiCallbackEdit);
			
			// Hidden unless the account already uses a custom backend.
			customApiLayout.setVisibility(View.GONE);
			parent.addView(customApiLayout);
			if (account._api_custombackend1) { customApiLayout.setVisibility(View.VISIBLE); }
			
			return layout_main;
		}
		
	    /**
	     * Copies every Advanced field onto account2, trimmed. If anything throws midway, fields
	     * already written stay and the rest keep account2's values.
	     */
	    public DataRemoteaccounts applyToAccount(DataRemoteaccounts account2) {
	    	try {
				//convert all
				String timeout = account._connection_timeout1_string;
				// A timeout that parses as an int is stored normalized, so " 0050 " becomes "50".
				// Text that doesn't parse, such as "abc" or "", falls back to the value this tab
				// was opened with, not to account2's.
				try { timeout = "" + Integer.parseInt(timeoutEdit.getText().toString().trim()); } catch (Exception e1) {}

				String readTimeout = account._connection_readtimeout1_string;
				try { readTimeout = "" + Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception e1) {}
								
				// The spinner position indexes charsetValues, so "Automatic" stores "".
				account2._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				account2._connection_keepalive1 = keepAliveBox.isChecked();
				account2._connection_followredirects1 = followRedirectsBox.isChecked();
				account2._connection_enablesslverification1 = sslVerifyBox.isChecked();
				account2._dest_startfolder = startFolderEdit.getText().toString().trim();
		        account2._connection_timeout1_string = timeout;
		        account2._connection_readtimeout1_string = readTimeout;
		        account2._login_custom = customConnectBox.isChecked();
				account2._login_token = tokenEdit.getText().toString().trim();
				account2._login_secret = secretEdit.getText().toString().trim();
				account2._api_custombackend1 = customApiBox.isChecked();
				account2._api_key = apiKeyEdit.getText().toString().trim();
				account2._api_secret = apiSecretEdit.getText().toString().trim();
				account2._api_scope1 = apiScopeEdit.getText().toString().trim();
				account2._api_callback1 = apiCallbackEdit.getText().toString().trim();

			} catch (Exception e) {}
	    	return account2;
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
			
			// Only the account is read; the other keys in the shared bundle are for the General
			// tab.
			try { if (getArguments() != null) {			
				account = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
			} } catch (Exception e) {}
			if (account == null) { account = new DataRemoteaccounts(); }
		}
		
		
		/**
		 * True means invalid. Token and secret are rejected only when both are blank. The start
		 * folder must begin and end with a slash: "/" and "/Photos/" pass, while "Photos/" and
		 * "/Photos" fail.
		 */
		public boolean validateAdvanced() {
			try {
				if (tokenEdit.getText().toString().trim().equals("") && secretEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'."); return true;
				}

				if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab."); return true;
				}
				
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
			
			return false;
		}
						
		
		/**
		 * Checks each field against the argument account and returns at the first difference.
		 * Timeout text is compared as typed and trimmed, so "0050" against a stored "50" counts as
		 * a change, even though saving would store "50". Any exception gives false.
		 */
		public boolean hasAdvancedChanges() {
			try {
				if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(account._charset_name)) { return true; }
				if (keepAliveBox.isChecked() != account._connection_keepalive1) { return true; }
				if (followRedirectsBox.isChecked() != account._connection_followredirects1) { return true; }
				if (sslVerifyBox.isChecked() != account._connection_enablesslverification1) { return true; }
				if (!startFolderEdit.getText().toString().trim().equals(account._dest_startfolder)) { return true; }
				if (!timeoutEdit.getText().toString().trim().equals(account._connection_timeout1_string)) { return true; }
				if (!readTimeoutEdit.getText().toString().trim().equals(account._connection_readtimeout1_string)) { return true; }				

				if (customConnectBox.isChecked() != account._login_custom) { return true; }
				if (!tokenEdit.getText().toString().trim().equals(account._login_token)) { return true; }
				if (!secretEdit.getText().toString().trim().equals(account._login_secret)) { return true; }
				
				if (customApiBox.isChecked() != account._api_custombackend1) { return true; }
				if (!apiKeyEdit.getText().toString().trim().equals(account._api_key)) { return true; }
				if (!apiSecretEdit.getText().toString().trim().equals(account._api_secret)) { return true; }
				if (!apiScopeEdit.getText().toString().trim().equals(account._api_scope1)) { return true; }
				if (!apiCallbackEdit.getText().toString().trim().equals(account._api_callback1)) { return true; }

			} catch (Exception e) {}
			
			return false;
		}
	    
    }
    
    
    
}
