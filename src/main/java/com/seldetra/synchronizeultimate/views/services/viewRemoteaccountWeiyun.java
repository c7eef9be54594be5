/*
 * Builds the settings screen for one remote account of the type held in serverType, as two tabs
 * whose fragments read the account from their arguments and write edits back into it. The activity
 * takes the account, the list of existing accounts and the save settings from its intent or saved
 * state, and gets a filled-in account by asking the General fragment and then the Advanced
 * fragment through collectSettings. Save and Test both run the two tabs' validators first; Save
 * returns the account to the caller with result OK, while Test passes a fresh copy to
 * RemoteAccountTester. The General tab's Connect button runs an OAuth 2.0 login in a web view
 * activity and exchanges the returned code for tokens on a worker thread. It then puts the refresh
 * token into the Advanced tab, whose validator requires it.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.AppConstants;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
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
 * Owns the account being edited and hosts the two tabs. Every fragment lookup treats pager index 0
 * as GeneralFragment and index 1 as AdvancedFragment, so the tab order set up in onCreate must
 * stay as it is.
 */
public class viewRemoteaccountWeiyun extends androidx.appcompat.app.AppCompatActivity {

	ActionBarPagerAdapter tabHelper;
	ViewPager pager;
	/**
	 * Replaced in onCreate by the name from the account types table when that table has an entry
	 * for serverType.
	 */
	String serverFullName = "Weiyun Client";
	/**
	 * Key into the account types table, the type stamped on new and test accounts, and the type
	 * returned to the caller on save.
	 */
	String serverType  = "weiyun1";
	
	/**
	 * Null until onCreate fills it from the intent, the saved state or a new default. It only
	 * receives the tab values in saveAndFinish.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	/**
	 * Existing accounts, used to generate a unique id for a new account and passed on to the login
	 * web view.
	 */
	ArrayList<DataRemoteaccounts> remoteAccounts = null;
	
	@Override
	public void onBackPressed() {
		// Back goes through the same unsaved-changes prompt as the home button.
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(viewRemoteaccountWeiyun.this);
		super.onCreate(savedInstanceState);

		// Intent extras give the starting objects. A failed read or cast is ignored, and the
		// defaults below fill the gap.
		try {
			if(getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}

		// Read after the extras, so a recreated activity uses the objects it stored in
		// onSaveInstanceState over the ones in its intent.
		if (savedInstanceState != null) {
			try {
				remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		if(remoteAccounts==null) {
			remoteAccounts = new ArrayList<DataRemoteaccounts>();
		}
		// A new account gets SSL verification and both timestamp-preservation options switched on.
		// Its id is generated with the list of existing accounts.
		if(remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			remoteAccount._connection_enablesslverification1 = true;
			remoteAccount._preserve_modifiedtimestamp = true;
			remoteAccount._preserve_createdtimestamp = true;
			remoteAccount.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(remoteAccounts);
		}
		if(saveSettings==null) {
			saveSettings = new DataSaveSettings();
		}
		
		
		
		// Without an entry for serverType, the default name stays and no icon is set.
		if(AccountIcons.getAccountTypes(viewRemoteaccountWeiyun.this).get(serverType)!=null) {
			DataRemoteAccountsTypes tmpAT = AccountIcons.getAccountTypes(viewRemoteaccountWeiyun.this).get(serverType);
			serverFullName = tmpAT._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountWeiyun.this, tmpAT._remoteaccount_type1));
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewRemoteaccountWeiyun.this)+""+serverFullName);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The pager is built in code. Its id R.id.pager is the same id passed to
		// AppUtils.getFragmentTag in every fragment lookup, so the two must match.
		pager = new ViewPager(viewRemoteaccountWeiyun.this);
		pager.setId(R.id.pager);
		// The limit is far above the two pages, so ViewPager keeps both fragments and their views
		// alive. The lookups, validators and collectSettings all read those views.
		pager.setOffscreenPageLimit(20);
		
		setContentView(pager);
		tabHelper = new ActionBarPagerAdapter(viewRemoteaccountWeiyun.this, pager);

		// One bundle serves both tabs. General reads the name, type, account, list and settings
		// from it, while Advanced reads only the account.
		Bundle b = null;
		b = new Bundle();
		b.putSerializable("_serverfullname", serverFullName);
		b.putSerializable("_servertype", serverType);
		b.putSerializable("_DataRemoteaccounts", remoteAccount);
		b.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		b.putSerializable("_DataSaveSettings", saveSettings);
		// General is added first and Advanced second, which gives them the indices 0 and 1 used in
		// the lookups.
		androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		tabHelper.addTab(generalTab, GeneralFragment.class, b);

		androidx.appcompat.app.ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		tabHelper.addTab(advancedTab, AdvancedFragment.class, b);
		
		// Restores the selected tab only after both tabs exist. A bad or missing index is ignored.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the values onOptionsItemSelected tests for Save and Test.
		MenuItem mi1 = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
		MenuItemCompat.setShowAsAction(mi1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem mi2 = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
		MenuItemCompat.setShowAsAction(mi2, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like back.
		if (item.getItemId() == android.R.id.home) {
			confirmClose();
        } else if (item.getItemId() == 1) {
        	// validateTabs returns true on failure and has already shown an alert, so the empty
        	// branch just leaves the screen open.
        	if(validateTabs()) {
        		
        	} else {
        		saveAndFinish();
        	}
        } else if (item.getItemId() == 2) {
        	// Test goes through the same validation gate as Save.
        	if(validateTabs()) {
        		
        	} else {
        		runTest();
        	}
	    } else {
	        // Other items go to the superclass, and its answer is returned instead of true.
	        return super.onOptionsItemSelected(item);
	    }
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the selected tab and the three objects under the same keys onCreate reads them
		// back from.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Checks General first and then Advanced, stopping at the first failure so only one alert
	 * appears. It returns true when a check fails, or when a lookup or cast throws (for example a
	 * fragment that is not created yet gives null), and false only when both tabs pass.
	 */
	public boolean validateTabs() {
		try {
			GeneralFragment frag0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if(frag0.validateGeneral()) return true;
			if(frag1.validateAdvanced()) return true;
			
		} catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountWeiyun.this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * If anything here throws, the result is false, and confirmClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralFragment frag0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if(frag0.hasChanged()) return true;
			if(frag1.hasChanged()) return true;
			
			return false;
		} catch (Exception e) {
			
		}
		return false;
	}

	public void saveAndFinish() {
		try {
			GeneralFragment frag0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			// Both fragments write into the same account object, General first and then Advanced.
			remoteAccount = frag0.collectSettings(remoteAccount);
			remoteAccount = frag1.collectSettings(remoteAccount);
			
			// The created stamp is set only while it is below 1, so it is written once, while the
			// edited stamp is refreshed on every save.
			if(remoteAccount.statistics_created < 1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();

			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
			returnIntent.putExtra("_servertype", serverType);
			// -1 is Activity.RESULT_OK. The caller receives the account and its type.
			setResult(-1, returnIntent);
			finish();
		} catch (Exception e) {
			// On failure the activity stays open with the alert.
			AppUtils.showAlert(viewRemoteaccountWeiyun.this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}

	public void runTest() {
		// The test uses a separate object that copies only the type and unique id from the edited
		// account, so testing never changes remoteAccount.
		DataRemoteaccounts rA = new DataRemoteaccounts();

		try {
			rA.general_remoteaccounttype = serverType;
			rA.general_uniqueid = remoteAccount.general_uniqueid;

			GeneralFragment frag0 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment frag1 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			rA = frag0.collectSettings(rA);
			rA = frag1.collectSettings(rA);

		} catch (Exception e) {}
		
		// Collection errors above are ignored, so the tester gets whatever fields were filled
		// before the failure.
		RemoteAccountTester.testConnection(viewRemoteaccountWeiyun.this, saveSettings, rA);
	}
	
	public void confirmClose() {
		// Without changes the activity closes straight away as cancelled. With changes the user
		// chooses between saving and discarding.
		if(hasUnsavedChanges()) {
			new AlertDialog.Builder(viewRemoteaccountWeiyun.this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) {
		            // Save from the dialog validates again. On failure the dialog is gone but the
		            // activity stays open with the alert.
		            if(validateTabs()) {
		        	} else {
		        		saveAndFinish();
		        	}
		        }
		    })
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) {
		        	// 0x00 is Activity.RESULT_CANCELED, so the caller gets no account back.
		        	setResult(0x00, null);
		        	finish();
		        }
		    })
		    .setCancelable(true)
		    .create()
		    .show();
		} else {
			setResult(0x00, null);
			finish();
		}
	}
	
	/**
	 * Holds the account name and the Connect button that starts the OAuth login. Its state comes
	 * from the arguments bundle that the activity builds in onCreate.
	 */
	public static class GeneralFragment extends Fragment {

		ViewFactory layoutBuilder = new ViewFactory();
		
		EditText nameEdit;

		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccounts = null;
		DataSaveSettings saveSettings = null;
		/**
		 * Ties the startActivityForResult call in ConnectListener to the check at the top of
		 * onActivityResult.
		 */
		int requestCode = 5;
		String serverFullName = "";
		String serverType = "";
		
		/**
		 * Token produced by the code exchange on the worker thread and read on the UI thread
		 * afterwards.
		 */
		OAuth2AccessToken oauthToken = null;
		/**
		 * Set by ConnectListener. It is lost when the fragment is recreated, and onActivityResult
		 * rebuilds it in that case.
		 */
		OAuth20Service oauthService = null;
		String authCode = "";
		/**
		 * Written on the worker thread and read by the UI-thread runnable that shows the error.
		 */
		String errorMessage = "";
		RemoteClient authSession = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The outer column holds a scroll view, which holds the padded column that all fields
			// go into.
			LinearLayout lv1 = layoutBuilder.createVerticalLayout(getActivity());
				
			ScrollView sv = layoutBuilder.createScrollView(getActivity());
			LinearLayout lv = layoutBuilder.createVerticalLayout(getActivity());
			sv.addView(lv);
			lv1.addView(sv);
			
			int pad = AppUtils.dpToPx(getActivity(), 10);
			lv.setPadding(pad, 0, pad, 0);
			
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));

			// remoteAccount is never null here, because onCreate runs before onCreateView and
			// replaces a missing account with a new one.
			nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
			lv.addView(nameEdit);
			
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect"));

			Button connectB = layoutBuilder.inflateButton(getActivity());
			connectB.setText("Connect with your Weiyun");
			connectB.setOnClickListener(new ConnectListener());
			lv.addView(connectB);
			
			return lv1;
		}
		
		/**
		 * Copies only the trimmed name. If the view has not been built, the exception is swallowed
		 * and the object comes back unchanged.
		 */
		public DataRemoteaccounts collectSettings(DataRemoteaccounts remoteaccounts) {
			try {
				remoteaccounts.general_name = nameEdit.getText().toString().trim();
			} catch (Exception e) {}
			
			return remoteaccounts;
		}
	    
		/**
		 * Builds a throwaway account from the current tab values, creates a client for it, and
		 * opens the authorization page in viewRemoteaccountWebview.
		 */
		final class ConnectListener implements View.OnClickListener {
			public void onClick(View v) {
				try {
					// A temporary account with a random 24-character id, kept apart from the
					// account being edited.
					DataRemoteaccounts rA = new DataRemoteaccounts();
					rA.general_name = serverFullName;
					rA.general_remoteaccounttype = serverType;
					rA.general_uniqueid = AppUtils.randomAlphanumeric(24);

					GeneralFragment frag0 = (GeneralFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
					AdvancedFragment frag1 = (AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
					// Pulling in the Advanced tab means the custom API key, secret, scope and
					// callback entered there are part of the account handed to
					// createRemoteAccount.
					rA = frag0.collectSettings(rA);
					rA = frag1.collectSettings(rA);

					// The name is reset after collecting, because General's collectSettings copied
					// the typed name over it.
					rA.general_name = serverFullName;
				
					EventLogger eventlogger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount);
					authSession = AccountIcons.createRemoteAccount(getActivity(), eventlogger, rA);
					// The service is kept in a field so onActivityResult can exchange the code
					// with the same service.
					oauthService = authSession.getOAuth2Service();
					getArguments().putSerializable("_connect_DataRemoteaccounts", rA);
				
			    	Intent myIntent = new Intent(getActivity(), viewRemoteaccountWebview.class);
			    	myIntent.putExtra("_DataRemoteaccounts", rA);
			    	myIntent.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
			    	myIntent.putExtra("_DataSaveSettings", saveSettings);
			    	// ScribeJava's getAuthorizationUrl gives the login page that the web view
			    	// opens.
			    	myIntent.putExtra("_url_auth", oauthService.getAuthorizationUrl());
			    	myIntent.putExtra("_url_callback", AppConstants.urlCallback);
			    	myIntent.putExtra("_invisible", new String[] { AppConstants.invisible1, AppConstants.invisible2 });
			    	
			    	// Started from the fragment, so the result comes back to this fragment's
			    	// onActivityResult with requestCode.
			    	startActivityForResult(myIntent, requestCode);

				} catch (final Exception e) {
					Log.e("ERROR SCRIBE 1", "AA", e);
					AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+e.getMessage());
				}
			}
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Results for other request codes are ignored. A cancelled login returns before any
	        // dialog is created or shown.
	        if (requestCode == this.requestCode) {
	        	if(resultCode == RESULT_CANCELED)
	        		return;

		        // The dialog is created here but shown only after a code has been read.
		        final ProgressDialogHelper mProgressDialog = new ProgressDialogHelper(getActivity(), true);
		        try { mProgressDialog.setMessage("Connecting..."); } catch (Exception | Error e) {}

		        try {
					// The web view returns the URL it stopped at, and the code is its "code" query
					// parameter. For example, a URL ending in "?code=abc&state=x" gives "abc".
					String _rough_url = data.getStringExtra("_rough_url");
					String _url = "rough url: >"+_rough_url+"<";
					Uri _uri = Uri.parse(_rough_url);

					this.authCode = _uri.getQueryParameter("code");
					// A missing or empty code shows an alert and returns before the dialog is
					// shown or the thread is started.
					if(this.authCode==null || this.authCode.equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
			        	return;
					}
					
					_url = "code: >"+this.authCode+"<";
					
				} catch (Exception e) {
					Log.e("onActivityResult","err", e );
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+e.getMessage());
				}
		        		        
		        try { mProgressDialog.showDialog(); } catch (Exception | Error e) {}

		        // exchange the verification code for the tokens off the UI thread
		        final Thread t = new Thread(new Runnable() {
		            @Override
		            public void run() {

		    	        try {
		    		        // A screen recreated during the login (e.g. rotated) has a new fragment without the service
		    		        // Connect built; it is built again from the copy Connect left in the arguments.
		    		        if (oauthService == null)
		    		        	oauthService = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
		    		        // ScribeJava's getAccessToken sends the code to the token endpoint and
		    		        // blocks, which is why it runs on this thread and not the UI thread.
		    		        oauthToken = oauthService.getAccessToken(authCode);
		        			
		        	        // View and dialog changes must run on the main thread.
		        	        getActivity().runOnUiThread(new Runnable() {
		                		public void run() {
		                			// The fragment may have been detached while the request was
		                			// running.
		                			if (getActivity() == null) return;
		                			AdvancedFragment frag1 = (AdvancedFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
		                			// Filling the Advanced tab's refresh token field is what lets
		                			// validateAdvanced pass and saveAndFinish store the token.
		                			frag1.refreshTokenEdit.setText(oauthToken.getRefreshToken());
		                			
		                			// The store is keyed by the unique id of the account being
		                			// edited, not by the random id of the temporary account used
		                			// for the login.
		                			PreferenceStore pStore = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
	        		                String output = "OAuth2AccessToken: "+oauthToken.toString();
		        			        pStore.putString("access_token", oauthToken.getAccessToken());
		        			        pStore.putString("refresh_token", oauthToken.getRefreshToken());
		        			        pStore.putInt("expires_in", oauthToken.getExpiresIn().intValue());
		        			        // Expiry is now plus expires_in seconds converted to
		        			        // milliseconds, so an expires_in of 3600 gives a moment
		        			        // 3,600,000 ms ahead. The 1000L makes the multiplication run
		        			        // in long.
		        			        pStore.putLong("expiry", new Date().getTime() + oauthToken.getExpiresIn().intValue()*1000L);
	        		                pStore.putLong("date_time", new Date().getTime());
	        		                pStore.putString("rawresponse", oauthToken.getRawResponse());
		                			
		        					AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
		                		}
		                    });
	        			}catch (Exception e) {
	        				Log.e("doTest","exception",e);
	        				// The message goes through a field so the runnable can read it. The
	        				// activity is captured once and checked again inside the runnable.
	        				errorMessage = "An error occured while verifying:\n\n"+e.getMessage();
	        				final android.app.Activity act = getActivity();
	        		        if (act != null) act.runOnUiThread(new Runnable() {
	                    		public void run() {
	            					if (getActivity() != null) AppUtils.showAlert(getActivity(), "Error", errorMessage);
	                    		}
	                        });
	        			}

		    	        // Runs after both the success path and the failure path, so the dialog
		    	        // closes either way. The outer catch covers getActivity() returning null
		    	        // after the fragment is detached.
		    	        try {
		    	        	getActivity().runOnUiThread(new Runnable() {
		    	        		public void run() {
			    	        		try {
			    	        			// Hide and dismiss each have their own try, so a failure
			    	        			// in one does not skip the other.
			    	        			mProgressDialog.hideDialog();
			    	        		} catch (Exception | Error e) {}
			    	        		try {
			    	        			mProgressDialog.dismissDialog();
			    	        		} catch (Exception | Error e) {}
		    	    			}
		    	            });
		    			} catch (Exception | Error e) {}
		    	        
		            }		       
		        });		        
		        t.start();
	        }
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The activity's bundle supplies the name, type, account, list and settings. The
			// defaults below keep every field non-null for the rest of the fragment.
			try {
				if(getArguments()!=null) {
					serverFullName = getArguments().getString("_serverfullname");
					serverType = getArguments().getString("_servertype");
				    
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
					remoteAccounts = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
					saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
				}
			} catch (Exception e) {}
			
			if(remoteAccount==null) {
				remoteAccount = new DataRemoteaccounts();
			}
			if(saveSettings==null) {
				saveSettings = new DataSaveSettings();
			}
			if(remoteAccounts==null) {
				remoteAccounts = new ArrayList<DataRemoteaccounts>();
			}
		}
		
		/**
		 * True means the tab is invalid. A name that is empty or only spaces fails, and an
		 * exception such as a missing view also fails with its own alert.
		 */
		public boolean validateGeneral() {
			try {
				if(nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				
				return false;
			}catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares the trimmed text with the stored name, so " Home " against "Home" is unchanged.
		 * A null stored name never equals the text, so it counts as changed, while an exception
		 * counts as unchanged.
		 */
		public boolean hasChanged() {
			try {
				if(!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
					return true;
			} catch (Exception e) {}
			
			return false;
		}

	}
	
	/**
	 * Holds the charset, connection, start folder, timestamp, timeout, custom login and custom API
	 * settings. It compares them against the account from its arguments to detect changes.
	 */
	public static class AdvancedFragment extends Fragment {

		ViewFactory layoutBuilder = new ViewFactory();

		/**
		 * These two arrays run in parallel: charsetNames is shown in the spinner and charsetValues
		 * is what gets stored. They differ only at index 0.
		 */
		String[] charsetNames;
		String[] charsetValues;
		Spinner charsetSpinner;

		CheckBox keepAliveCheck;
		CheckBox followRedirectsCheck;
		CheckBox sslVerifyCheck;
		EditText startFolderEdit;
		CheckBox preserveModifiedCheck;
		CheckBox preserveCreatedCheck;
		EditText connectTimeoutEdit;
		EditText readTimeoutEdit;

		LinearLayout customLoginLayout;
		CheckBox customLoginCheck;
		/**
		 * Filled by GeneralFragment after a successful login, as well as by hand when the custom
		 * login section is shown.
		 */
		EditText refreshTokenEdit;

		LinearLayout customBackendLayout;
		CheckBox customBackendCheck;
		EditText apiKeyEdit;
		EditText apiSecretEdit;
		EditText apiScopeEdit;
		EditText apiCallbackEdit;
		
		/**
		 * The account as it was when the tab was built. hasChanged compares against it and
		 * collectSettings falls back on its timeout strings.
		 */
		DataRemoteaccounts remoteAccount = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout lv1 = layoutBuilder.createVerticalLayout(getActivity());

			ScrollView sv = layoutBuilder.createScrollView(getActivity());
			LinearLayout lv = layoutBuilder.createVerticalLayout(getActivity());
			sv.addView(lv);
			lv1.addView(sv);
			
			int pad = AppUtils.dpToPx(getActivity(), 10);
			lv.setPadding(pad, 0, pad, 0);

			// Both optional sections are created up front, filled below, and hidden unless their
			// stored flag is set.
			customLoginLayout = layoutBuilder.createVerticalLayout(getActivity());
			customBackendLayout = layoutBuilder.createVerticalLayout(getActivity());

			//charset
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Charset"));
			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> charsetL = new ArrayList<String>();
			// availableCharsets returns a map sorted by charset name, so the list after the
			// leading entry is in alphabetical order.
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
		    charsetL.add("");
		    for (String charsetName : charsets.keySet()) {
		    	charsetL.add(charsetName);
		    }
			// Two separate arrays are made so that changing entry 0 of one leaves the other
			// untouched. For example, the name "Automatic" maps to the value "".
			charsetNames = charsetL.toArray(new String[0]);
			charsetValues = charsetL.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames); 
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(spinnerArrayAdapter);
			// Selects the stored charset's position. If the stored name is null or not in the
			// list, nothing matches and the spinner stays on its first item, "Automatic".
			for (int i = 0; i < charsetValues.length; i++) {
				if(charsetValues[i].equals(remoteAccount._charset_name)) {
					charsetSpinner.setSelection(i);
					break;
				}
			}
			lv.addView(charsetSpinner);
			//connection
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));

			keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			lv.addView(keepAliveCheck);
			followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			lv.addView(followRedirectsCheck);
			sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			lv.addView(sslVerifyCheck);
			
			//start folder
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));

			startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
			lv.addView(startFolderEdit);
			
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Preserve"));
			preserveModifiedCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
			lv.addView(preserveModifiedCheck);
			preserveCreatedCheck = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp created", remoteAccount._preserve_createdtimestamp);
			lv.addView(preserveCreatedCheck);

			//connect timeout
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));

			// Timeouts are edited and kept as strings. collectSettings turns anything that is not
			// an integer back into the stored value.
			connectTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			lv.addView(connectTimeoutEdit);

			//read timeout
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));

			readTimeoutEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			lv.addView(readTimeoutEdit);
			
			//custom login
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect data"));
			
			customLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
			lv.addView(customLoginCheck);
			// Shows or hides the section to match the box, with the warning appearing only when
			// the box is turned on.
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
			customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Refresh token"));

			refreshTokenEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_refreshtoken);
			customLoginLayout.addView(refreshTokenEdit);
			
			// Hidden first, then shown if the stored flag is on, so the section starts out
			// matching the checkbox.
			customLoginLayout.setVisibility(View.GONE);
			lv.addView(customLoginLayout);
			
			if(remoteAccount._login_custom) customLoginLayout.setVisibility(View.VISIBLE);

			//custom backend api
			lv.addView(layoutBuilder.createSpacerTextView(getActivity()));
			lv.addView(layoutBuilder.createSeparatorTextView(getActivity(), "API data"));
			
			customBackendCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
			lv.addView(customBackendCheck);
			// Same show, hide and warn pattern as the custom login section.
			customBackendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
					if(!isChecked) {
						customBackendLayout.setVisibility(View.GONE);
					} else {
						customBackendLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					}
				}
			});
			customBackendLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			customBackendLayout.addView(layoutBuilder.createTextView(getActivity(), "Key"));

			apiKeyEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key);
			customBackendLayout.addView(apiKeyEdit);
			
			customBackendLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			customBackendLayout.addView(layoutBuilder.createTextView(getActivity(), "Secret"));

			apiSecretEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_secret);
			customBackendLayout.addView(apiSecretEdit);

			customBackendLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			customBackendLayout.addView(layoutBuilder.createTextView(getActivity(), "Scope"));

			apiScopeEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
			customBackendLayout.addView(apiScopeEdit);

			customBackendLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
			customBackendLayout.addView(layoutBuilder.createTextView(getActivity(), "Callback"));

			apiCallbackEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._api_callback1);
			customBackendLayout.addView(apiCallbackEdit);

			customBackendLayout.setVisibility(View.GONE);
			lv.addView(customBackendLayout);
			
			if(remoteAccount._api_custombackend1) customBackendLayout.setVisibility(View.VISIBLE);

			return lv1;
		}
		
		/**
		 * Writes every field of this tab into the given object. The timeout text is parsed as an
		 * integer and rewritten, so " 0300 " becomes "300", while text like "abc" or an empty box
		 * keeps the stored string.
		 */
		public DataRemoteaccounts collectSettings(DataRemoteaccounts remoteaccounts) {
			try {
				String connect_timeout_t = remoteAccount._connection_timeout1_string;
				try { connect_timeout_t = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception e) { }
				String read_timeout_t = remoteAccount._connection_readtimeout1_string;
				try { read_timeout_t = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch (Exception e) { }
				
				// The spinner position indexes charsetValues, so position 0 stores "" and not
				// "Automatic".
				remoteaccounts._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				
				// If anything in this block throws, copying stops at that point and later fields
				// keep the values the object already had.
				remoteaccounts._connection_keepalive1 = keepAliveCheck.isChecked();
				remoteaccounts._connection_followredirects1 = followRedirectsCheck.isChecked();
				remoteaccounts._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				remoteaccounts._dest_startfolder = startFolderEdit.getText().toString().trim();
				remoteaccounts._preserve_modifiedtimestamp = preserveModifiedCheck.isChecked();
				remoteaccounts._preserve_createdtimestamp = preserveCreatedCheck.isChecked();
				remoteaccounts._connection_timeout1_string = connect_timeout_t;
				remoteaccounts._connection_readtimeout1_string = read_timeout_t;

				remoteaccounts._login_custom = customLoginCheck.isChecked();
				remoteaccounts._login_refreshtoken = refreshTokenEdit.getText().toString().trim();
				
				remoteaccounts._api_custombackend1 = customBackendCheck.isChecked();
				remoteaccounts._api_key = apiKeyEdit.getText().toString().trim();
				remoteaccounts._api_secret = apiSecretEdit.getText().toString().trim();
				remoteaccounts._api_scope1 = apiScopeEdit.getText().toString().trim();
				remoteaccounts._api_callback1 = apiCallbackEdit.getText().toString().trim();
			} catch (Exception e) {}
			
			return remoteaccounts;
		}
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				if(getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception e) {}
			
			if(remoteAccount==null) {
				remoteAccount = new DataRemoteaccounts();
			}
		}
		
		/**
		 * True means invalid. A blank refresh token fails first, because it is only present after
		 * connecting or being entered by hand.
		 */
		public boolean validateAdvanced() {
			try { 
				if(refreshTokenEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
					return true;
				}

				// The start folder must begin and end with "/". For example, "/" and "/docs/"
				// pass, while "/docs" and "docs/" fail.
				if(!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
				return true;
			}
			return false;
		}

		/**
		 * Compares each view with the stored account field by field. Timeouts are compared as raw
		 * trimmed text, so "0300" against a stored "300" counts as changed. A null stored string
		 * also counts as changed, while an exception counts as no change.
		 */
		public boolean hasChanged() {
			try {
				if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;

				if(keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1) return true;
				if(followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1) return true;
				if(sslVerifyCheck.isChecked() != remoteAccount._connection_enablesslverification1) return true;
				if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
				if(preserveModifiedCheck.isChecked() != remoteAccount._preserve_modifiedtimestamp) return true;
				if(preserveCreatedCheck.isChecked() != remoteAccount._preserve_createdtimestamp) return true;
				if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
				if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;

				if(customLoginCheck.isChecked() != remoteAccount._login_custom) return true;
				if(!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)) return true;

				if(customBackendCheck.isChecked() != remoteAccount._api_custombackend1) return true;
				if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key)) return true;
				if(!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret)) return true;
				if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1)) return true;
				if(!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1)) return true;
			} catch (Exception e) {}
			
			return false;
		}

	}
	
}
