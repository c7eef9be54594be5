/*
 * Provides the screen for creating or editing a 4shared remote account record, split into a
 * General tab and an Advanced tab hosted in a ViewPager. The account, the account list and the
 * save settings arrive as serializable intent extras or from saved instance state, and are handed
 * to both tab fragments in one argument bundle. The Save and Test menu items and the back or up
 * path first ask each fragment to validate, then to copy its view contents into a
 * DataRemoteaccounts through fillRemoteAccount, General first and Advanced second. Saving returns
 * the filled record with RESULT_OK. Leaving without saving returns RESULT_CANCELED, after a
 * save-or-disregard dialog when either tab reports changes. The General tab's connect button runs
 * an OAuth 1.0a flow through a web view activity and writes the resulting token and secret into
 * the Advanced tab's fields.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.seldetra.synchronizeultimate.remote.FourSharedStorage;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Hosts the two tab fragments and coordinates validation, change detection, saving and testing
 * across them. Its own remoteAccount stays the record as loaded until save() overwrites it just
 * before finishing.
 */
public class viewRemoteaccountFourShared extends androidx.appcompat.app.AppCompatActivity {

	
    /**
     * Display name shown in the title and passed to the fragments. onCreate replaces this default
     * with the registered type's name when AccountIcons knows serverType.
     */
    String serverFullName = "4shared Client";
	/**
	 * Key looked up in the AccountIcons type map and stamped onto new and test accounts as
	 * general_remoteaccounttype. save() also returns it in the result intent.
	 */
	String serverType = "4shared1";
    ViewPager pager;
    /**
     * Record being edited. It is null until onCreate loads one or creates a fresh one.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Full account list, passed through to the fragments and on to the web view activity.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    /**
     * Links the action bar tabs to pager pages. General is added first, so it sits at position 0
     * and Advanced at 1, matching the positions used in every findFragmentByTag lookup.
     */
    ActionBarPagerAdapter tabHelper;
	

	@Override
	public void onBackPressed() {
		// Back goes through confirmExit, so unsaved edits bring up the save-or-disregard dialog
		// instead of closing directly.
		confirmExit();
	}
	
    // Called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this call comes before
		// setContentView further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
        // apply the theme - must be before super.onCreate
    	ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);
        
        //data can be send like this as instance (with global var to save it later on resume), to the sub layouts
        try {
			// Extras are read first. Any cast or lookup failure is swallowed and leaves the fields
			// null, so the defaults below apply.
			if (getIntent().getExtras()!=null) {
		        remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
		        remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
		        saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
        
        //data can be saved like this as instance
        try {
			// A non-null saved state overwrites all three fields, so a recreated activity keeps
			// what it saved rather than the original intent data.
			if (savedInstanceState!=null) {
				remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
        
        if (remoteAccounts==null)
        	remoteAccounts = new ArrayList<DataRemoteaccounts>();
        
        // A missing record means a new account. It gets this activity's type and starts with SSL
        // verification on, which the Advanced tab's checkbox then shows.
        if (remoteAccount==null) {
        	remoteAccount = new DataRemoteaccounts();
        	remoteAccount.general_remoteaccounttype = serverType;
        	//set default some stuff
        	remoteAccount._connection_enablesslverification1 = true;
        }
        
        
        if (saveSettings==null)
        	saveSettings = new DataSaveSettings();
        
        //icon and server name
        if (AccountIcons.getAccountTypes(viewRemoteaccountFourShared.this).get(serverType)!=null) {
        	DataRemoteAccountsTypes type = AccountIcons.getAccountTypes(viewRemoteaccountFourShared.this).get(serverType);
        	serverFullName = type._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountFourShared.this, type._remoteaccount_type1));
        }
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountFourShared.this) + serverFullName);
		// tab navigation
		getSupportActionBar().setNavigationMode(2);

		// Hides the spinner enabled by FEATURE_INDETERMINATE_PROGRESS until something turns it on.
		setSupportProgressBarIndeterminateVisibility(false);

		// set up the view pager
        pager = new ViewPager(this);
        // A fixed id is needed because the fragment tags looked up later are derived from
        // R.id.pager and the page position.
        pager.setId(R.id.pager);

		// With only two pages, this keeps both fragments and their views alive. The Advanced tab's
		// widgets therefore exist for validate(), save() and the OAuth result even if the user
		// never opened that tab.
		pager.setOffscreenPageLimit(20);

        setContentView(pager);
		// helper that links the action bar tabs to the pager
        tabHelper = new ActionBarPagerAdapter(this, pager);

		// arguments passed to both tab fragments
		Bundle pBundle = new Bundle();
        // The same bundle instance is used for both tabs. General reads all five keys, while
        // Advanced reads only "_DataRemoteaccounts".
        pBundle.putSerializable("_serverfullname", serverFullName);
        pBundle.putSerializable("_servertype", serverType);
		pBundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        pBundle.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        pBundle.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		tabHelper.addTab(generalTab, GeneralFragment.class, pBundle);

		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		tabHelper.addTab(advancedTab, AdvancedFragment.class, pBundle);


        // restore the selected tab from the saved instance state
        if (savedInstanceState!=null) { 
           try { 
        	   // Restores the tab index stored in onSaveInstanceState. An invalid index throws and
        	   // is ignored, keeping the default tab.
        	   getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); 
           } catch (Exception e) { 
           } 
        } 
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem item1;
    	MenuItem item2;
    	
		// Item ids 1 and 2 are the ones onOptionsItemSelected dispatches on.
		item1 = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
		MenuItemCompat.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item2 = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
		MenuItemCompat.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the three handled ids and passes any other id to the superclass. Save
		// and Test run only when validate() returns false, meaning no check failed.
		if (item.getItemId() == android.R.id.home) {
			confirmExit();
		} else if (item.getItemId() == 1) {
			//Menu save
			if (!validate())
				save();
		} else if (item.getItemId() == 2) {
			//Menu test
			if (!validate())
				test();
		} else {
			return super.onOptionsItemSelected(item);
		}
        return true;
    }

    // Save the tab state when activity killed by android
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
       // Stores the tab index and the three data fields so onCreate can restore them. Edits that
       // exist only in the fragments' views are not part of these fields.
       try { 
           savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex()); 
           savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);
           savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
           savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) { 
        } 
        super.onSaveInstanceState(savedInstanceState); 
    }
    
    
    /**
     * Returns true when a check fails, after that check has shown its own alert, and false when
     * both tabs pass. General is checked first, and Advanced is skipped if General fails; for
     * example, an empty name returns true with only the General alert. If either fragment is
     * missing, the null dereference lands in the catch, which alerts and also returns true.
     */
    public boolean validate() {
    	try {
        	GeneralFragment f0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment f1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            
            if (f0.validateGeneral())
            	return true;
            if (f1.validateAdvanced())
            	return true;
            
			return false;
    	} catch (Exception ex) {
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: "+ex.getMessage());
    		return true;
    	}
    }
    
    /**
     * Returns true as soon as either tab differs from the loaded record. Any exception, such as a
     * missing fragment, falls through to false, so confirmExit closes without asking.
     */
    public boolean hasChanges() {
    	try {
			GeneralFragment f0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if(f0.hasGeneralChanges())
				return true;
			if(f1.hasAdvancedChanges())
				return true;
				
		} catch (Exception ex) { }
    	return false;
    }
    
    
    /**
     * Any exception here shows an alert and keeps the activity open with the edits still in place.
     */
    public void save() {
    	try {
			//main
			GeneralFragment f0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			// The record loaded in onCreate is passed in and filled in place by both tabs in turn.
			// Fields that neither fragment writes, such as uniqueid and the statistics, keep their
			// loaded values.
			remoteAccount = f0.fillRemoteAccount(remoteAccount);
			remoteAccount = f1.fillRemoteAccount(remoteAccount);

			// The creation time is set only when the stored value is below 1, as for a new record.
			// The edit time is refreshed on every save, and both are epoch milliseconds.
			if(remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime();

			remoteAccount.statistics_edited = new Date().getTime();

			Intent ret = new Intent();
			ret.putExtra("_DataRemoteaccounts", remoteAccount);
			ret.putExtra("_servertype", serverType);
			// The caller receives the filled record and the server type. finish() follows
			// immediately, so the activity cannot save twice.
			setResult(RESULT_OK, ret);
			finish();
		} catch (Exception ex) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+ex.getMessage());
		}
    }
    
    public void test() {
    	// Builds a separate record so testing never touches the one being edited. It carries this
    	// type and the edited record's uniqueid.
    	DataRemoteaccounts c = new DataRemoteaccounts();
		try {
			//test variables
			c.general_remoteaccounttype = serverType;
			c.general_uniqueid = remoteAccount.general_uniqueid;
			
			//main
			GeneralFragment f0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			c = f0.fillRemoteAccount(c);
			c = f1.fillRemoteAccount(c);
			
		} catch (Exception e) { }

		// If filling throws partway, the test still runs with whatever fields were set before the
		// failure.
		RemoteAccountTester.testConnection(this, saveSettings, c);
    }
    
	public void confirmExit() {
		// With no changes, the activity cancels straight away. Otherwise the dialog's Save runs
		// the same validate-then-save sequence as the menu; if validation fails, the dialog closes
		// and the activity stays open. Cancelling the dialog does nothing.
		if (hasChanges()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
				// set title
				alertDialogBuilder.setTitle("Save");
		 
				// set dialog message
				alertDialogBuilder
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							//save
							if(!validate())
								save();
						}
					  })
					.setNegativeButton("Disregard",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							//finish, nothing to do here
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					})
					.setCancelable(true);
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
		 
					// show it
					alertDialog.show();
		} else {
			//finish, nothing to do here
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * General tab: holds the name field and the connect button. It runs the OAuth flow, whose
	 * service and request token must survive in this same instance between the connect click and
	 * onActivityResult.
	 */
	public static class GeneralFragment extends Fragment {
		
		ViewFactory layoutHelper = new ViewFactory();
	    DataRemoteaccounts remoteAccount = null;
 	    ArrayList<DataRemoteaccounts> remoteAccounts = null;
	    DataSaveSettings saveSettings = null;

	    /**
	     * Request code passed to startActivityForResult by the connect flow. onActivityResult
	     * ignores results carrying any other code.
	     */
	    int requestCode = 5;
		String serverFullName = "", serverType = "";

		/**
		 * OAuth state written on background threads. The connect click sets oauthService and
		 * oauthRequest; the result handler sets oauthResult and needs the first two already set in
		 * this instance.
		 */
		OAuth1AccessToken oauthResult = null;
		OAuth1RequestToken oauthRequest = null;
		OAuth10aService oauthService = null;
		String oauthToken = "";
	    /**
	     * Set on the worker thread just before it posts the alert runnable that reads it.
	     */
	    String errorMessage = "";
        /**
         * The client, throwaway record and authorization URL are built by the connect click.
         * authUrl is then read by the UI runnable that launches the web view.
         */
        RemoteClient testHelper = null;
        DataRemoteaccounts testAccount = null;
        String authUrl = "";

	    /**
	     * Assigned in onCreateView. fillRemoteAccount, validateGeneral and hasGeneralChanges read
	     * it, and each falls into its catch block while it is still null.
	     */
	    EditText nameEdit;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
									   ViewGroup container, Bundle savedInstanceState) {
			//create the main layout
			LinearLayout ll = layoutHelper.createLinearLayout(getActivity());

			//put all layouts in a scroller
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			// Fields go into an inner layout inside the ScrollView because a ScrollView takes a
			// single direct child.
			LinearLayout fields = layoutHelper.createLinearLayout(getActivity());
			scrollView.addView(fields);
			ll.addView(scrollView);
			
			// Applies 10 dp of horizontal padding, converted to pixels for the current screen
			// density.
			fields.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);


			
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "Name"));
			// Prefilled from the record read in onCreate, which runs before onCreateView.
			nameEdit = layoutHelper.createEditText(getActivity(), remoteAccount.general_name);
			fields.addView(nameEdit);

			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "Connect"));


			Button b = layoutHelper.createButton(getActivity());
			b.setText("Connect with your 4shared");
			b.setOnClickListener(new ConnectClickListener());
			fields.addView(b);

			return ll;
		}
		
		/**
		 * Writes only the trimmed name onto the passed object and returns that same object. If
		 * nameEdit is missing, the record comes back unchanged.
		 */
		public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts remoteaccount) {
			DataRemoteaccounts c = remoteaccount;
			try {
				c.general_name = nameEdit.getText().toString().trim();
				
			} catch (Exception ex) { }
			
			return c;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only results for this fragment's request code are handled. A cancelled web view ends
			// here with no message.
			if(requestCode==this.requestCode) {
				if(resultCode==RESULT_CANCELED)
					return;
				
				final ProgressDialogHelper pd = new ProgressDialogHelper(getActivity(), true);
				// Dialog calls are wrapped to ignore both exceptions and errors, so a dialog
				// failure never stops the connect flow.
				try { pd.setMessage("Connecting..."); } catch (Exception e) {} catch (Error e) {}

				try {
					// The web view returns the full address it stopped at, and its oauth_token
					// query parameter is used as the verifier. For example, a query of
					// oauth_token=abc&x=1 gives "abc". A missing parameter gives null and an empty
					// one gives "", and both end here with an alert.
					String url_rough = data.getStringExtra("_rough_url");
					Uri u = Uri.parse(url_rough);
					oauthToken = u.getQueryParameter("oauth_token");
					if(oauthToken==null || oauthToken.equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
						return;
					}
				} catch (Exception e) {
					Log.e("onActivityResult", "err", e);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
				}
				
				try { pd.showDialog(); } catch (Exception e) {} catch (Error e) {}

				// getAccessToken makes a network request, so it runs off the UI thread. Every UI
				// change is posted back with runOnUiThread.
				new Thread(new Runnable() {
					public void run() {
						try {
							//get final sessions data
							oauthResult = oauthService.getAccessToken(oauthRequest, oauthToken);

							
							// On success, the token and secret go into the Advanced tab's custom
							// connect fields. That satisfies validateAdvanced's check that at
							// least one of them is filled, and AdvancedFragment.fillRemoteAccount
							// later copies them into the saved record.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
								    // Fill in the received token and secret
									AdvancedFragment f1 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
									f1.tokenEdit.setText(oauthResult.getToken());
									f1.secretEdit.setText(oauthResult.getTokenSecret());
									
									String accessTokenInfo = "OAuth1AccessToken: "+oauthResult.toString();
									
									AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
								}
							});
						} catch (Exception e) {
							Log.e("onActivityResult", "exception", e);
							
							errorMessage = "An error occured while verifying:\n\n"+e.getMessage();
							// Posting is wrapped because getActivity() returns null once the
							// fragment is detached.
							try { getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.showAlert(getActivity(), "Error", errorMessage);
								}
							}); } catch (Exception | Error e2) {}
						} 
						// Runs after either outcome, so the progress dialog is closed in both
						// cases. Hide and dismiss are tried separately, so one failing does not
						// skip the other.
						try { getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try { pd.hideDialog(); } catch (Exception e) {} catch (Error e) {}
								try { pd.dismissDialog(); } catch (Exception e) {} catch (Error e) {}
							}
						}); } catch (Exception e) {} catch (Error e) {}
					}
				}).start();
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

	        //data can be send like this as instance (with global var to save it later on resume), to the sub layouts
	        try {
				// Reads all values from the bundle the activity built for both tabs. Missing
				// records and lists are replaced with empty objects below so later code can
				// dereference them.
				if (getArguments()!=null) {
					serverFullName = getArguments().getString("_serverfullname");
					serverType = getArguments().getString("_servertype");
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
			        remoteAccounts = (ArrayList<DataRemoteaccounts>)getArguments().getSerializable("_DataRemoteaccounts_Array");
			        saveSettings = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) { }
	        
	        if (remoteAccount==null) {
	        	remoteAccount = new DataRemoteaccounts();
	        }
	        
	        if (saveSettings==null) {
	        	saveSettings = new DataSaveSettings();
	        }

	        if (remoteAccounts==null) {
				remoteAccounts = new ArrayList<DataRemoteaccounts>();
	        }
	    }
		
		/**
		 * Shows an alert and returns true when the trimmed name is empty, and returns false when
		 * the name is usable. This follows the same true-means-failed convention as the activity's
		 * validate(); for example, "  " trims to "" and fails.
		 */
		public boolean validateGeneral() {
			try {
				if(nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
			} catch(Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
			return false;
		}
		
	    /**
	     * Compares the trimmed edit text with the loaded name. A loaded null name compares unequal
	     * and so counts as a change, while any exception falls back to false.
	     */
	    public boolean hasGeneralChanges() {
	    	try {
				if(!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
					return true;
	    	} catch (Exception e) { }
			return false;
	    }


		/**
		 * Starts the OAuth flow. On a worker thread it builds a throwaway account from both tabs
		 * and obtains a request token and authorization URL, then opens the web view activity for
		 * a result.
		 */
		final class ConnectClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				try {
					new Thread(new Runnable() {
						public void run() {
							try {
								testAccount = new DataRemoteaccounts();
								
								//test variables
								testAccount.general_name = serverFullName;
								testAccount.general_remoteaccounttype = serverType;
								// The test record gets a fresh random 24-character uniqueid rather
								// than the edited record's.
								testAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);
								
								
								//main
								GeneralFragment f0 = (GeneralFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
								AdvancedFragment f1 = (AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
								
								// The Advanced fill copies the custom connect and API fields onto
								// the record handed to createRemoteAccount. The General fill
								// overwrites the name, which is why the name is set back to
								// serverFullName afterwards.
								testAccount = f0.fillRemoteAccount(testAccount);
								testAccount = f1.fillRemoteAccount(testAccount);
								
								testAccount.general_name = serverFullName;


								// Logger tied to the edited record and this type, handed to the
								// client factory.
								EventLogger el = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount);
								
								testHelper  = AccountIcons.createRemoteAccount(getActivity(), el, testAccount);
								// These calls make the request-token network round trip. Their
								// results stay in fields for onActivityResult.
								oauthService = testHelper.getOAuth1Service();
								oauthRequest = oauthService.getRequestToken();

								authUrl = oauthService.getAuthorizationUrl(oauthRequest);

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent viewActivity = new Intent(getActivity(), viewRemoteaccountWebview.class);
										
										viewActivity.putExtra("_DataRemoteaccounts", testAccount);
										viewActivity.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
										viewActivity.putExtra("_DataSaveSettings", saveSettings);
										viewActivity.putExtra("_url_auth", authUrl);
										viewActivity.putExtra("_url_callback", FourSharedStorage.callbackUrl);
										viewActivity.putExtra("_invisible", new String[]{FourSharedStorage.apiKey, FourSharedStorage.apiSecret});

										// Started through GeneralFragment.this so the result is
										// delivered to this fragment's onActivityResult, where
										// requestCode is matched.
										GeneralFragment.this.startActivityForResult(viewActivity, requestCode);
									}
								});
							} catch (Exception e) {
								Log.e("doTest", "exception", e);
								errorMessage = "An error occured while verifying:\n\n"+e.getMessage();
								try { getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.showAlert(getActivity(), "Error", errorMessage);
									}
								}); } catch (Exception | Error e2) {}
							}
						}
					}).start();
				} catch (Exception e) {
					// Covers only failures in creating or starting the thread. Work inside the
					// thread reports through its own catch.
					Log.e("ERROR SCRIBE 1", "AA", e);
					AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+e.getMessage());
				}
			}
			
		}
		

	}
	
	/**
	 * Advanced tab: edits the charset, connection flags, timeouts and start folder. It also holds
	 * two optional blocks, custom connect data and custom API data, each shown only while its
	 * checkbox is checked.
	 */
	public static class AdvancedFragment extends Fragment {
		
		Spinner charsetSpinner;
		/**
		 * Parallel arrays of one length, where the same index gives the display label and the
		 * stored value. Index 0 is "Automatic", mapped to the empty string.
		 */
		String[] charsetNames, charsetValues;

		CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck;
		
		EditText connectTimeoutEdit, readTimeoutEdit;

		EditText startFolderEdit;

		CheckBox customLoginCheck; 
		LinearLayout customLoginLayout;
        /**
         * The token and secret fields are package-visible so GeneralFragment can fill them after
         * OAuth.
         */
        EditText tokenEdit;
        EditText secretEdit;
        
        CheckBox customApiCheck; 
        LinearLayout customApiLayout;
        EditText apiKeyEdit;
        EditText apiSecretEdit;
        EditText apiScopeEdit;
        EditText apiCallbackEdit;

		ViewFactory layoutHelper = new ViewFactory();
	    /**
	     * Only the account record is read from the arguments. It seeds every widget, serves as the
	     * baseline for hasAdvancedChanges and is the fallback for unparsable timeouts.
	     */
	    DataRemoteaccounts remoteAccount = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
									   ViewGroup container, Bundle savedInstanceState) {
			//create the main layout
			LinearLayout ll = layoutHelper.createLinearLayout(getActivity());

			//put all layouts in a scroller
			ScrollView scrollView = layoutHelper.createScrollView(getActivity());
			LinearLayout fields = layoutHelper.createLinearLayout(getActivity());
			scrollView.addView(fields);
			ll.addView(scrollView);
			
			fields.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			// Both optional blocks are created up front so the checkbox listeners below can
			// reference them.
			customLoginLayout = layoutHelper.createLinearLayout(getActivity());
			customApiLayout = layoutHelper.createLinearLayout(getActivity());
			
			//CHARSET
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "Charset"));

			charsetSpinner = new Spinner(getActivity());

			
			ArrayList<String> l = new ArrayList<String>();
            // availableCharsets is sorted by name, so the list after the leading empty entry is
            // alphabetical.
            SortedMap<String,Charset> s = Charset.availableCharsets();

            l.add("");
            for(String ss : s.keySet())
            	l.add(ss);

            // Both arrays start as copies of the same list, and only entry 0 then differs. For
            // example, names becomes ["Automatic","UTF-8",...] while values becomes
            // ["","UTF-8",...].
            charsetNames = l.toArray(new String[0]);
            charsetValues = l.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";
			        
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            		android.R.layout.simple_spinner_item, charsetNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            charsetSpinner.setAdapter(adapter);            
            // Selects the entry whose value equals the stored charset name. With no match,
            // including a null name, the spinner stays on its first item, "Automatic".
            for(int i=0; i<charsetValues.length; i++) {
            	if(charsetValues[i].equals(remoteAccount._charset_name)) {
            		charsetSpinner.setSelection(i);
            		break;
            	}
            }
			
			fields.addView(charsetSpinner);


			//CONNECTION
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "Connection"));

			keepAliveCheck = layoutHelper.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			fields.addView(keepAliveCheck);

			followRedirectsCheck = layoutHelper.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			fields.addView(followRedirectsCheck);
			
			sslVerifyCheck = layoutHelper.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			fields.addView(sslVerifyCheck);
			
			
			//TIMEOUTS
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createLabel(getActivity(), "Connect timeout (ms)"));
			connectTimeoutEdit = layoutHelper.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			fields.addView(connectTimeoutEdit);
			
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutEdit = layoutHelper.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			fields.addView(readTimeoutEdit);


			//START FOLDER
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createLabel(getActivity(), "Start folder"));
			startFolderEdit = layoutHelper.createEditText(getActivity(), remoteAccount._dest_startfolder);
			fields.addView(startFolderEdit);
			
			
			//LOGIN CUSTOM
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "Connect data"));

			customLoginCheck = layoutHelper.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
			fields.addView(customLoginCheck);
			// Attached after the checkbox exists with its stored state, so only later toggles
			// reach it. Checking the box shows the info alert each time.
			customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						customLoginLayout.setVisibility(View.GONE);
					} else {
						customLoginLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
					}
				}
			});

			customLoginLayout.addView(layoutHelper.createSpacer(getActivity()));
			customLoginLayout.addView(layoutHelper.createLabel(getActivity(), "Token"));
            tokenEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_token);
            customLoginLayout.addView(tokenEdit);

			customLoginLayout.addView(layoutHelper.createSpacer(getActivity()));
			customLoginLayout.addView(layoutHelper.createLabel(getActivity(), "Secret"));
            secretEdit = layoutHelper.createEditText(getActivity(), remoteAccount._login_secret);
            customLoginLayout.addView(secretEdit);

			// Hidden by default and shown only when the stored flag is set, so the block's
			// visibility matches the checkbox on first display.
			customLoginLayout.setVisibility(View.GONE);
			fields.addView(customLoginLayout);
			if(remoteAccount._login_custom)
				customLoginLayout.setVisibility(View.VISIBLE);

			//API CUSTOM
			fields.addView(layoutHelper.createSpacer(getActivity()));
			fields.addView(layoutHelper.createSectionTitle(getActivity(), "API data"));

			customApiCheck = layoutHelper.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
			fields.addView(customApiCheck); 
			customApiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						customApiLayout.setVisibility(View.GONE);
					} else {
						customApiLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					}
				}
			});

			customApiLayout.addView(layoutHelper.createSpacer(getActivity()));
			customApiLayout.addView(layoutHelper.createLabel(getActivity(), "Key"));
            apiKeyEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyEdit);

			customApiLayout.addView(layoutHelper.createSpacer(getActivity()));
			customApiLayout.addView(layoutHelper.createLabel(getActivity(), "Secret"));
            apiSecretEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_secret);
            customApiLayout.addView(apiSecretEdit);

			customApiLayout.addView(layoutHelper.createSpacer(getActivity()));
			customApiLayout.addView(layoutHelper.createLabel(getActivity(), "Scope"));
            apiScopeEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_scope1);
            customApiLayout.addView(apiScopeEdit);

			customApiLayout.addView(layoutHelper.createSpacer(getActivity()));
			customApiLayout.addView(layoutHelper.createLabel(getActivity(), "Callback"));
            apiCallbackEdit = layoutHelper.createEditText(getActivity(), remoteAccount._api_callback1);
            customApiLayout.addView(apiCallbackEdit);
            
            // Same rule as the connect block: the API block's visibility follows the stored
            // custom-backend flag until the user toggles it.
            customApiLayout.setVisibility(View.GONE);
			fields.addView(customApiLayout);
			if(remoteAccount._api_custombackend1)
				customApiLayout.setVisibility(View.VISIBLE);
            
			
		    return ll;
		}
		
		/**
		 * Copies every Advanced widget onto the passed record and returns that record. Timeouts
		 * are parsed as integers and turned back into strings; text that cannot be parsed keeps
		 * the value loaded into this fragment. For example, " 0300 " becomes "300", while "abc" or
		 * "" keeps the stored string. Any other exception stops copying midway, leaving the
		 * earlier fields set.
		 */
		public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts remoteaccount) {
			DataRemoteaccounts c = remoteaccount;
			
			try { 
				String connectTimeout = remoteAccount._connection_timeout1_string;
				try {
					connectTimeout =""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim());
				} catch (Exception e) {			}

				String readTimeout = remoteAccount._connection_readtimeout1_string;
				try {
					readTimeout =""+Integer.parseInt(readTimeoutEdit.getText().toString().trim());
				} catch (Exception e) {			}
				
				
				// The selected position indexes charsetValues, so choosing "Automatic" stores "".
				c._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				
				c._connection_keepalive1 = keepAliveCheck.isChecked();
				c._connection_followredirects1 = followRedirectsCheck.isChecked();
				c._connection_enablesslverification1 = sslVerifyCheck.isChecked();

				c._dest_startfolder = startFolderEdit.getText().toString().trim();
				
				c._connection_timeout1_string = connectTimeout;
				c._connection_readtimeout1_string = readTimeout;
				

				c._login_custom = customLoginCheck.isChecked();
				c._login_token = tokenEdit.getText().toString().trim();
				c._login_secret = secretEdit.getText().toString().trim();
				
				c._api_custombackend1 = customApiCheck.isChecked();
				c._api_key = apiKeyEdit.getText().toString().trim();
				c._api_secret = apiSecretEdit.getText().toString().trim();
				c._api_scope1 = apiScopeEdit.getText().toString().trim();
				c._api_callback1 = apiCallbackEdit.getText().toString().trim();
				
			} catch (Exception ex) { }
			
			return c;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        
	        //data can be send like this as instance (with global var to save it later on resume), to the sub layouts
	        try {
				if (getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception e) { }
	        
	        if (remoteAccount==null) {
	        	remoteAccount = new DataRemoteaccounts();
	        }
	    }
	    
	    public boolean validateAdvanced() {
	    	try {
	    		// Connect data counts as present when either the token or the secret is non-empty,
	    		// which the OAuth result normally supplies.
	    		if(tokenEdit.getText().toString().trim().equals("") && secretEdit.getText().toString().trim().equals("")) {
	    			AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
	    			return true;
	    		}
	    		// The trimmed start folder must begin and end with a slash. For example, "/" and
	    		// "/docs/" pass, while "/docs" and "docs/" fail.
	    		if(!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
	    			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
	    			return true;
	    		}

	    	} catch(Exception e) {
	    		AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
	    		return true;
	        }
			return false;
	    }
	    
	    /**
	     * Compares field by field against the loaded record in widget order, returning true at the
	     * first difference. Text is trimmed first, so added spaces alone are not a change, but a
	     * stored null compares unequal to any text. Exceptions return false.
	     */
	    public boolean hasAdvancedChanges() {
	    	try {
				if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name))
					return true;
				
				if(keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1)
					return true;
				if(followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1)
					return true;
				if(sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1)
					return true;
				
				if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
					return true;
				
				// Raw trimmed text is compared. "0300" against a stored "300" therefore counts as
				// a change, even though fillRemoteAccount would save "300".
				if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string))
					return true;
				if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string))
					return true;


				if(customLoginCheck.isChecked() != remoteAccount._login_custom)
					return true;
				if(!tokenEdit.getText().toString().trim().equals(remoteAccount._login_token))
					return true;
				if(!secretEdit.getText().toString().trim().equals(remoteAccount._login_secret))
					return true;
				
				if(customApiCheck.isChecked() != remoteAccount._api_custombackend1)
					return true;
				if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key))
					return true;
				if(!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret))
					return true;
				if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1))
					return true;
				if(!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1))
					return true;
			} catch (Exception e) { }
			return false;
	    }
	}

}
