/*
 * Edits one OneDrive remote account on a two-tab screen and returns it to the caller as an
 * activity result. The activity keeps the account, the account list and the save settings, and
 * passes them to both tab fragments through one arguments bundle. Validation, change checks,
 * saving and testing each find the two fragments by their pager tags and ask them in turn, General
 * first and then Advanced. Connecting starts a web view activity with the OAuth authorization URL.
 * The returned code is exchanged for tokens on a background thread, which writes them into the
 * Advanced tab's token fields and into a PreferenceStore under the account's unique id. Save then
 * copies every field from both tabs into the account and returns it.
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

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.OneDriveStorage;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Tab host activity. It finishes with RESULT_OK (-1) and an Intent holding the edited account and
 * its type, or with RESULT_CANCELED (0) and no data.
 */
public class viewRemoteaccountOneDrive extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * Shown as the title. It is replaced by the registered display name when AccountIcons knows
	 * remoteType, and this default stays only when it does not.
	 */
	String serverName = "OneDrive Client";
	/**
	 * Account type key. It is used to look up the name and icon, is stamped on new and test
	 * accounts, and is returned as "_servertype".
	 */
	String remoteType = "onedrive1";

	/**
	 * The account being edited. It comes from the launching Intent or the saved state, or is
	 * created new, and saveAndFinish replaces it with the filled copy.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
	
	/**
	 * Back goes through the same unsaved-changes check as the home button.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before super.onCreate and before any content is
		// set, which is why this line comes first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try {
			// The launching Intent's extras are read first. Any cast or lookup failure is
			// swallowed, so the null checks below supply defaults.
			if(getIntent().getExtras()!=null) {
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}
		try {
			// When the activity is recreated, the saved state overwrites the Intent values, so
			// edits kept in onSaveInstanceState win over the original input.
			if(savedInstanceState != null) {
				remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}
		
		// None of the three values is null past this point. The fragments and the save code rely
		// on that.
		if(remoteAccountsList==null)
			remoteAccountsList = new ArrayList<DataRemoteaccounts>();
		// A new account gets this screen's type and has SSL verification switched on by default.
		// The Advanced tab's checkbox starts from that value.
		if(remoteAccount == null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = remoteType;
			remoteAccount._connection_enablesslverification1 = true;
		}
		if(saveSettings==null)
			saveSettings = new DataSaveSettings();

		// The name and icon are only changed when the type is registered. Otherwise the default
		// serverName and the theme's icon stay.
		if(AccountIcons.getAccountTypes(this).get(remoteType) != null) {
			DataRemoteAccountsTypes tempinfo = AccountIcons.getAccountTypes(this).get(remoteType);
			serverName = tempinfo._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tempinfo._remoteaccount_type1));
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);

        getSupportActionBar().setNavigationMode(2); // tab navigation mode
		setSupportProgressBarIndeterminateVisibility(false);

		// The pager is built in code and given R.id.pager. The fragment tags used in validate,
		// hasChanges, saveAndFinish and startTest are built from that same id.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// With only two tabs, a limit of 20 keeps both tab fragments created at once. This lets
		// the tag lookups below find the fragment of the tab that is not on screen.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);

		// Cria uma instância do pager adapter do action bar
		pagerAdapter = new ActionBarPagerAdapter(this,pager);

		// One bundle is shared by both tabs. The fragments read their own copies of these values
		// in their onCreate(Bundle) methods.
		Bundle mArgs2 = new Bundle();
		// Keys read back by GeneralFragment.onCreate and AdvancedFragment.onCreate. Renaming a key
		// here means renaming it there too.
		mArgs2.putSerializable("_serverfullname", serverName);
		mArgs2.putSerializable("_servertype", remoteType);
		mArgs2.putSerializable("_DataRemoteaccounts", remoteAccount);
		mArgs2.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
		mArgs2.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		// Tab order fixes the pager positions: General is position 0 and Advanced is position 1.
		// The casts in the lookup methods depend on that order.
		pagerAdapter.addTab(generalTab, GeneralFragment.class, mArgs2);
		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		pagerAdapter.addTab(advancedTab, AdvancedFragment.class, mArgs2);
		
		// Restores the tab saved under "tab". A bad index is ignored, and the first tab stays
		// selected.
		if(savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch(Exception e) {}
		}
    }
	
	@SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (Save) and 2 (Test) are the ids matched in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow in the action bar is handled like Back.
		if(item.getItemId()==android.R.id.home) {
			confirmClose();
            return true;
        }
		else if(item.getItemId()==1) {
			// validate returns true when a tab reported a problem, so saving and testing run only
			// on false.
			if(!validate())
				saveAndFinish();
            return true;
        }
		else if(item.getItemId()==2) {
			if(!validate())
				startTest();
            return true;
        }
        
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Set in onCreate. The adapter owns the tabs and keeps them in step with the pager.
	 */
	ViewPager pager;
	ActionBarPagerAdapter pagerAdapter;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the selected tab together with the current objects. Field edits the user has
			// not saved yet are not copied into remoteAccount here.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch(Exception e) {
			
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true as soon as one tab reports a problem, so only the first problem is shown:
	 * General is checked before Advanced. If either fragment is missing, the lookup throws, an
	 * error alert appears and true is returned, which blocks save and test.
	 */
	public boolean validate() {
		try {
			GeneralFragment fragmentPosition0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedFragment fragmentPosition1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			// Each isValid shows its own alert before it returns true.
			if(fragmentPosition0.isValid())
				return true;
			if(fragmentPosition1.isValid())
				return true;
		} catch(Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * True when either tab's widgets differ from the account it was given. Any exception,
	 * including a missing fragment, makes the result false, so confirmClose then closes without
	 * asking.
	 */
	public boolean hasChanges() {
		try {
			GeneralFragment fragmentPosition0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedFragment fragmentPosition1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			if(fragmentPosition0.hasChanges())
				return true;
			if(fragmentPosition1.hasChanges())
				return true;
		} catch(Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Fills the current account from General and then from Advanced, stamps the times, and
	 * finishes with RESULT_OK. If anything throws, the activity stays open with an alert.
	 */
	public void saveAndFinish() {
		try {
			GeneralFragment fragmentPosition0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedFragment fragmentPosition1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			// Each fillAccount writes into the object it is given and returns it. The result is
			// kept so the chain of calls stays explicit.
			remoteAccount = fragmentPosition0.fillAccount(remoteAccount);
			remoteAccount = fragmentPosition1.fillAccount(remoteAccount);
			
			// The creation time is set only when it is still below 1, as with a new account. The
			// edit time is refreshed on every save.
			if(remoteAccount.statistics_created<1)
				remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
			Intent i = new Intent();
			i.putExtra("_DataRemoteaccounts", remoteAccount);
			i.putExtra("_servertype", remoteType);
			// -1 is Activity.RESULT_OK. The caller reads "_DataRemoteaccounts" and "_servertype"
			// from this Intent.
			setResult(-1, i);
			finish();
		} catch(Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Tests a copy that holds only the type and unique id of the edited account, plus whatever the
	 * two tabs fill in. The edited account itself is not changed.
	 */
	public void startTest() {
		DataRemoteaccounts remoteAccountTest = new DataRemoteaccounts();
		try {
			remoteAccountTest.general_remoteaccounttype = remoteType;
			// Keeping the edited account's unique id means the Advanced tab's PreferenceStore keys
			// and the test client refer to the same stored tokens.
			remoteAccountTest.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralFragment fragmentPosition0 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
			AdvancedFragment fragmentPosition1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
			
			// If a fragment lookup or fill throws, the error is swallowed and the test still runs
			// with the fields set so far.
			remoteAccountTest = fragmentPosition0.fillAccount(remoteAccountTest);
			remoteAccountTest = fragmentPosition1.fillAccount(remoteAccountTest);
		} catch(Exception e) {}
		
		RemoteAccountTester.testConnection(this, saveSettings, remoteAccountTest);
	}
	
	/**
	 * Closes at once with RESULT_CANCELED when nothing changed. Otherwise it asks whether to save
	 * or discard.
	 */
	public void confirmClose() {
		if(!hasChanges()) {
			setResult(0, null);
			finish();
			return;
		}
		// Cancelable: dismissing the dialog leaves the activity open with its edits.
		new AlertDialog.Builder(this)
		.setTitle("Save")
		.setMessage("Do you want to save or disregard all the made changes and close?")
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An invalid form keeps the activity open, and the tab's alert is shown instead of
				// finishing.
				if(!validate())
					saveAndFinish();
			}
		})
		.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(0, null);
				finish();
			}
		})
		.setCancelable(true)
		.create().show();
	}
	
	/**
	 * General tab: the account name and the OAuth connect flow. It stores tokens it receives both
	 * in the Advanced tab's fields and in the account's PreferenceStore.
	 */
	public static class GeneralFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();
		
		DataRemoteaccounts remoteAccount = null;
		ArrayList<DataRemoteaccounts> remoteAccountsList = null;
		DataSaveSettings saveSettings = null;
		
		String serverName = "";
		String remoteType = "";
		
		EditText nameEdit;
		
		/**
		 * Set by the background token exchange and read afterwards on the UI thread.
		 */
		OAuth2AccessToken oauthToken = null;
		OAuth20Service oauthService = null;
		/**
		 * Request code for the web view login. onActivityResult handles only this code.
		 */
		int connectRequestCode = 5;
		/**
		 * Read from the "code" query parameter of the URL returned by the web view. It is
		 * exchanged for tokens on the background thread.
		 */
		String authCode = "";
		/**
		 * Written on the worker thread and read inside the UI runnable that shows the alert.
		 */
		String errorMessage = "";
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ret = viewFactory.createLinearLayout(getActivity());
			ScrollView ret_scroll = viewFactory.createScrollView(getActivity());
			LinearLayout ret2 = viewFactory.createLinearLayout(getActivity());
			ret_scroll.addView(ret2);
			ret.addView(ret_scroll);
			
			ret2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			ret2.addView(viewFactory.createHeader(getActivity(), "Name"));
			// remoteAccount is never null here, because onCreate runs before onCreateView and
			// fills in defaults.
			nameEdit = viewFactory.createEditText(getActivity(), remoteAccount.general_name);
			ret2.addView(nameEdit);
			
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createHeader(getActivity(), "Connect"));
			Button mButton = viewFactory.createButton(getActivity());
			mButton.setText("Connect with your OneDrive");
			// Each tap builds a new test account and a new OAuth service. The last service built
			// is the one used for the token exchange.
			mButton.setOnClickListener(new ConnectClickListener());
			ret2.addView(mButton);
	        
	        return ret;
	    }
		
		/**
		 * Copies the trimmed name into the given account. If the view is not created yet, the
		 * account is returned unchanged.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount) {
			try {
				remoteAccount.general_name = nameEdit.getText().toString().trim();
			} catch(Exception e) {}
			
			return remoteAccount;
		}
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
			// Arguments come from the activity's shared bundle. A missing or mistyped value falls
			// back to a new default below.
			super.onCreate(savedInstanceState);
			try {
				if(getArguments()!=null) {
					serverName = getArguments().getString("_serverfullname");
					remoteType = getArguments().getString("_servertype");
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
					remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
					saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
				} 
		    } catch(Exception e) {}
		    
		    // These defaults keep onCreateView and the connect flow free of null checks on these
		    // fields.
		    if(remoteAccount == null) remoteAccount = new DataRemoteaccounts();
		    if(saveSettings == null) saveSettings = new DataSaveSettings();
		    if(remoteAccountsList == null) remoteAccountsList = new ArrayList<DataRemoteaccounts>();
			
		}
		
		/**
		 * Returns true, after showing an alert, when the name is blank or cannot be read. A name
		 * of only spaces counts as blank because it is trimmed.
		 */
		public boolean isValid() {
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
		 * Compares the trimmed text with the stored name. A null stored name never matches, so it
		 * counts as a change.
		 */
		public boolean hasChanges() {
			try {
				// Example: stored "Work", field "Work  " → trimmed equal, no change; field "Home"
				// → change.
				if(!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
					return true;
			} catch(Exception e) {}
			return false;
		}
		
		/**
		 * Builds a throwaway account, creates a remote client for it to get the OAuth service, and
		 * opens the web view login for a result.
		 */
		final class ConnectClickListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {
	        	try {
	        		DataRemoteaccounts remoteAccountTest = new DataRemoteaccounts();
					// The name is set before the tabs fill the account and set again after it.
					// General's fillAccount overwrites it with the typed name, so the second
					// assignment restores serverName.
					remoteAccountTest.general_name = serverName;
					remoteAccountTest.general_remoteaccounttype = remoteType;
					// A random 24-character id keeps this temporary login apart from the edited
					// account's unique id.
					remoteAccountTest.general_uniqueid = AppUtils.randomAlphanumeric(24);
					
					GeneralFragment fragmentPosition0 = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
					AdvancedFragment fragmentPosition1 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
					
					remoteAccountTest = fragmentPosition0.fillAccount(remoteAccountTest);
					remoteAccountTest = fragmentPosition1.fillAccount(remoteAccountTest);
					
					remoteAccountTest.general_name = serverName;
					EventLogger eventLogger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+remoteType, "", remoteAccount);
					// The client is built from the filled test account, so custom API key, secret,
					// scope and callback from the Advanced tab take part in building the OAuth
					// service.
					remoteClient = AccountIcons.createRemoteAccount(getActivity(), eventLogger, remoteAccountTest);
					oauthService = remoteClient.getOAuth2Service();
					// Kept in the arguments so the token exchange can rebuild the service if this
					// fragment is recreated before the result arrives.
					getArguments().putSerializable("_connect_DataRemoteaccounts", remoteAccountTest);
	    			
					Intent intent = new Intent(getActivity(), viewRemoteaccountWebview.class);
					intent.putExtra("_DataRemoteaccounts", remoteAccountTest);
					intent.putExtra("_DataRemoteaccounts_Array", remoteAccountsList);
					intent.putExtra("_DataSaveSettings", saveSettings);
					
					// The web view gets the authorization URL and the callback URL, and returns
					// the final URL as "_rough_url".
					intent.putExtra("_url_auth", oauthService.getAuthorizationUrl());
					intent.putExtra("_url_callback", OneDriveStorage.callbackUrl);
					// Passes OneDriveStorage's client id and client secret to the web view as a
					// two-element array under "_invisible".
					intent.putExtra("_invisible", new String[] {OneDriveStorage.clientId, OneDriveStorage.clientSecret});
					// The answer comes back in onActivityResult(int, int, Intent) under connectRequestCode.
					GeneralFragment.this.startActivityForResult(intent, connectRequestCode);
	        	} catch(Exception error) {
					Log.e("ERROR SCRIBE 1","AA", error);
					AppUtils.showAlert(getActivity(), "Information", "Error preparing data: "+error.getMessage());
				}
	        }
	    }
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results for other request codes are ignored.
			if(requestCode==connectRequestCode) {
				// A cancelled login leaves the fields as they are and shows nothing.
				if(resultCode==Activity.RESULT_CANCELED)
					return;
				
				// The dialog is created before the code is read, but it is only shown after a code
				// was found. An empty code returns before showDialog.
				final ProgressDialogHelper progressDialog = new ProgressDialogHelper(getActivity(), true);
				try {
					progressDialog.setMessage("Connecting...");
				} catch(Exception e) {
					
				} catch(Error e) {};
				try {
					// Example: a returned URL whose query holds code=X gives authCode "X"; a URL
					// without a code parameter gives null, which is caught by the check below.
					String url = data.getStringExtra("_rough_url");
					
					Uri uri = Uri.parse(url);
					authCode = uri.getQueryParameter("code");
					if(authCode==null || authCode.equals("")) {
						AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
						return;
					}
					
				} catch(Exception error) {
					Log.e("onActivityResult", "err", error);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: "+error.getMessage());
				}
				try {
					progressDialog.showDialog();
				} catch(Exception e) {
					
				} catch(Error e) {};
				
				// exchange the verification code for the tokens off the UI thread
				final Thread threadSyncProvider = new Thread(new Runnable() {
					public void run() {
						try {
							// A screen recreated during the login (e.g. rotated) has a new fragment without the service
							// Connect built; it is built again from the copy Connect left in the arguments.
							if (oauthService == null)
								oauthService = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+remoteType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
							// Blocking network call, which is the reason it runs on a worker
							// thread and not on the UI thread.
							oauthToken = oauthService.getAccessToken(authCode);
							
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// Fills the Advanced tab's token fields. That makes the
									// Advanced tab report changes and pass its token checks, and
									// fillAccount copies the tokens on save.
									AdvancedFragment fragmentPosition1 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));
									
									fragmentPosition1.accessTokenEdit.setText(oauthToken.getAccessToken());
									fragmentPosition1.refreshTokenEdit.setText(oauthToken.getRefreshToken());
									
									// Stored under the edited account's unique id, not the random
									// id of the login account, so the saved account finds these
									// tokens.
									PreferenceStore p = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
									String temp12 = "OAuth2AccessToken: "+oauthToken.toString();
									
									p.putString("access_token", oauthToken.getAccessToken());
									p.putString("refresh_token", oauthToken.getRefreshToken());
									p.putInt("expires_in", oauthToken.getExpiresIn());
									// Expiry is now plus the lifetime in milliseconds; the long
									// multiply avoids int overflow. Example: expiresIn 3600 → now
									// + 3,600,000 ms.
									p.putLong("expiry", new Date().getTime()+(oauthToken.getExpiresIn()*1000L));
									p.putLong("date_time", new Date().getTime());
									p.putString("rawresponse", oauthToken.getRawResponse());
									
									AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
								}
							});
						} catch(final Exception e) {
							Log.e("onActivityResult", "exception", e);
							// The message is built on the worker thread and shown on the UI thread
							// through the activity captured just below.
							errorMessage = "An error occured while verifying:\n\n"+e.getMessage();
							// The activity can be gone by the time the exchange fails, so the
							// alert is skipped when getActivity returns null.
							final Activity activity = getActivity();
							if(activity != null) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										AppUtils.showAlert(activity, "Error", errorMessage);
									};
								});
							}
							
						}
						
						// Runs after both success and failure, so the progress dialog is always
						// hidden. If the activity is gone, the resulting exception is swallowed.
						try {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// STOP THE PROGRESS DIALOG
									try {
										progressDialog.hideDialog();
									} catch(Exception e) {} catch(Error e) {};
									try {
										progressDialog.dismissDialog();
									} catch(Exception e) {} catch(Error e) {};
								}
							});
						} catch(Exception e) {
							
						} catch(Error e) {}
					};
				});
				// The thread is not joined. The UI changes arrive later through runOnUiThread.
				threadSyncProvider.start();
			}
		}
		
		/**
		 * Set by the connect listener, and source of the OAuth service used for the token
		 * exchange.
		 */
		RemoteClient remoteClient = null;
		
	}
	
	/**
	 * Advanced tab: charset, connection options, start folder, optional hand-entered tokens and
	 * optional custom API data. Each widget starts from the account given in the arguments.
	 */
	public static class AdvancedFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();
		
		DataRemoteaccounts remoteAccount = null;
		
		/**
		 * Spinner position i maps to charsetValues[i]. Names and values differ only at index 0:
		 * "Automatic" shows for the empty value.
		 */
		String[] charsetValues;
		String[] charsetNames;
		Spinner charsetSpinner;
		CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck;
		EditText connectTimeoutEdit, readTimeoutEdit, startFolderEdit;
		CheckBox customConnectCheck;
		EditText accessTokenEdit, refreshTokenEdit;
		LinearLayout customConnectLayout, customApiLayout;
		CheckBox customApiCheck;
		EditText apiKeyEdit, apiSecretEdit, apiScopeEdit, apiCallbackEdit;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ret = viewFactory.createLinearLayout(getActivity());
			ScrollView ret_scroll = viewFactory.createScrollView(getActivity());
			LinearLayout ret2 = viewFactory.createLinearLayout(getActivity());
			ret_scroll.addView(ret2);
			ret.addView(ret_scroll);
			
			ret2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
			
			customConnectLayout = viewFactory.createLinearLayout(getActivity());
			customApiLayout = viewFactory.createLinearLayout(getActivity());
			
			ret2.addView(viewFactory.createHeader(getActivity(), "Charset"));
			charsetSpinner = new Spinner(getActivity());
			ArrayList<String> namesArray = new ArrayList<String>();
			SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
			// Index 0 is the automatic entry, and the rest are the platform charset names in
			// sorted order.
			namesArray.add(""); for(String charsetName : availableCharsets.keySet()) namesArray.add(charsetName);
			charsetNames = namesArray.toArray(new String[0]);
			// toArray is called twice so that relabelling charsetNames[0] leaves charsetValues[0]
			// as the empty string.
			charsetValues = namesArray.toArray(new String[0]);
			charsetNames[0] = "Automatic";
			charsetValues[0] = "";
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charsetSpinner.setAdapter(adapter);
			
			// Selects the saved charset. A null or unknown name finds no match, and position 0
			// (Automatic) stays selected.
			for(int i=0; i<charsetValues.length; i++) {
				if(charsetValues[i].equals(remoteAccount._charset_name)) {
					charsetSpinner.setSelection(i); break;
				}
			}
			ret2.addView(charsetSpinner);
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createHeader(getActivity(), "Connection"));
			keepAliveCheck = viewFactory.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
			ret2.addView(keepAliveCheck);
			followRedirectsCheck = viewFactory.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
			ret2.addView(followRedirectsCheck);
			sslVerifyCheck = viewFactory.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
			ret2.addView(sslVerifyCheck);
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createLabel(getActivity(), "Connect timeout (ms)"));
			// Timeouts are edited as text. fillAccount keeps only text that parses as an int.
			connectTimeoutEdit = viewFactory.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
			ret2.addView(connectTimeoutEdit);
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createLabel(getActivity(), "Read timeout (ms)"));
			readTimeoutEdit = viewFactory.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
			ret2.addView(readTimeoutEdit);
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createLabel(getActivity(), "Start folder"));
			startFolderEdit = viewFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
			ret2.addView(startFolderEdit);
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createHeader(getActivity(), "Connect data"));
			customConnectCheck = viewFactory.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
			ret2.addView(customConnectCheck);
			// The listener fires only on user changes. The starting visibility is set from
			// _login_custom after the section is built.
			customConnectCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
					if(!paramBoolean)
						customConnectLayout.setVisibility(View.GONE);
					else {
						customConnectLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
					}
				}
			});
			customConnectLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customConnectLayout.addView(viewFactory.createLabel(getActivity(), "Access token"));
			accessTokenEdit = viewFactory.createEditText(getActivity(), remoteAccount._login_token);
			customConnectLayout.addView(accessTokenEdit);
			customConnectLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customConnectLayout.addView(viewFactory.createLabel(getActivity(), "Refresh token"));
			refreshTokenEdit = viewFactory.createEditText(getActivity(), remoteAccount._login_refreshtoken);
			customConnectLayout.addView(refreshTokenEdit);
			
			// The section is built hidden and shown only if custom connect data is already
			// enabled. The API section below follows the same pattern.
			customConnectLayout.setVisibility(View.GONE);
			ret2.addView(customConnectLayout);
			if(remoteAccount._login_custom) {
				customConnectLayout.setVisibility(View.VISIBLE);
			}
			ret2.addView(viewFactory.createSpacer(getActivity()));
			
			ret2.addView(viewFactory.createHeader(getActivity(), "API data"));
			// Ticking the box shows the key, secret, scope and callback fields with an information
			// alert, and unticking hides them. The values stay either way.
			customApiCheck = viewFactory.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
			ret2.addView(customApiCheck);
			customApiCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
					if(!paramBoolean)
						customApiLayout.setVisibility(View.GONE);
					else {
						customApiLayout.setVisibility(View.VISIBLE);
						AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
					}
				}
			});
			customApiLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customApiLayout.addView(viewFactory.createLabel(getActivity(), "Key"));
			apiKeyEdit = viewFactory.createEditText(getActivity(), remoteAccount._api_key);
			customApiLayout.addView(apiKeyEdit);
			customApiLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customApiLayout.addView(viewFactory.createLabel(getActivity(), "Secret"));
			apiSecretEdit = viewFactory.createEditText(getActivity(), remoteAccount._api_secret);
			customApiLayout.addView(apiSecretEdit);
			customApiLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customApiLayout.addView(viewFactory.createLabel(getActivity(), "Scope"));
			apiScopeEdit = viewFactory.createEditText(getActivity(), remoteAccount._api_scope1);
			customApiLayout.addView(apiScopeEdit);
			customApiLayout.addView(viewFactory.createSpacer(getActivity()));
			
			customApiLayout.addView(viewFactory.createLabel(getActivity(), "Callback"));
			apiCallbackEdit = viewFactory.createEditText(getActivity(), remoteAccount._api_callback1);
			customApiLayout.addView(apiCallbackEdit);
			
			// Hidden by default. It is shown below when the account already uses a custom backend.
			customApiLayout.setVisibility(View.GONE);
			ret2.addView(customApiLayout);
			if(remoteAccount._api_custombackend1) {
				customApiLayout.setVisibility(View.VISIBLE);
			}
			
	        return ret;
	    }
		
		
		/**
		 * Copies all Advanced widgets into the given account. Tokens that differ from that
		 * account's values are also written to the PreferenceStore of the account this tab was
		 * built with. Any exception stops the copying midway and returns the account as filled so
		 * far.
		 */
		public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount) {
			try {
				// The store is keyed by this tab's own account id, not by the id of the account
				// passed in. For the connect flow's temporary account, changed tokens therefore
				// still land under the edited account's id.
				PreferenceStore p = new PreferenceStore(getActivity(), this.remoteAccount.general_uniqueid);
				
				String _connection_timeout1 = this.remoteAccount._connection_timeout1_string;
				// Example: "  5000 " → "5000", "007" → "7", and "abc" or "" keeps the previously
				// saved string.
				try { _connection_timeout1 = ""+Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch(Exception e2) {}
				
				String _connection_readtimeout1_string = this.remoteAccount._connection_readtimeout1_string;
				try { _connection_readtimeout1_string = ""+Integer.parseInt(readTimeoutEdit.getText().toString().trim()); } catch(Exception e2) {}
				
				// The selected position is mapped back through charsetValues, so "Automatic" is
				// saved as the empty string.
				remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
				remoteAccount._connection_keepalive1 = keepAliveCheck.isChecked();
				remoteAccount._connection_followredirects1 = followRedirectsCheck.isChecked();
				remoteAccount._connection_enablesslverification1 = sslVerifyCheck.isChecked();
				remoteAccount._connection_timeout1_string = _connection_timeout1;
				remoteAccount._connection_readtimeout1_string = _connection_readtimeout1_string;
				remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
				remoteAccount._login_custom = customConnectCheck.isChecked();
				// The token is written only when the trimmed text differs from the account's
				// value. This keeps the stored token as it is when nothing changed.
				if(!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token)) {
					p.putString("access_token", accessTokenEdit.getText().toString().trim());
					remoteAccount._login_token = accessTokenEdit.getText().toString().trim();
				}
				if(!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken)) {
					p.putString("refresh_token", refreshTokenEdit.getText().toString().trim());
					remoteAccount._login_refreshtoken  = refreshTokenEdit.getText().toString().trim();
				}
				remoteAccount._api_custombackend1 = customApiCheck.isChecked();
				remoteAccount._api_key = apiKeyEdit.getText().toString().trim();
				remoteAccount._api_secret = apiSecretEdit.getText().toString().trim();
				remoteAccount._api_scope1 = apiScopeEdit.getText().toString().trim();
				remoteAccount._api_callback1 = apiCallbackEdit.getText().toString().trim();
			} catch(Exception e) {}
			
			return remoteAccount;
		}

        /**
         * Only the account is needed here. Its values seed the widgets in onCreateView and are the
         * baseline for hasChanges and fillAccount.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if(getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch(Exception e) {}
			
			// A missing argument falls back to a default account, so onCreateView can read its
			// fields.
			if(remoteAccount == null) remoteAccount = new DataRemoteaccounts();
        }
		
		/**
		 * Returns true with an alert on the first problem found: a blank access token, then a
		 * blank refresh token, then a start folder that is not wrapped in slashes.
		 */
		public boolean isValid() {
			try {
				if(accessTokenEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
					return true;
				}
				if(refreshTokenEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
					return true;
				}
				// Example: "/" and "/Photos/" pass; "Photos/" and "/Photos" fail.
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
		 * Returns true when any widget's value differs from the account given in the arguments. If
		 * anything throws, for example because the views are not built yet, it returns false.
		 */
		public boolean hasChanges() {
			try {
				// A null saved charset counts as changed even while Automatic is selected, because
				// the empty value never equals null.
				if(!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name))
					return true;
				if(!(keepAliveCheck.isChecked()==remoteAccount._connection_keepalive1))
					return true;
				if(!(followRedirectsCheck.isChecked()==remoteAccount._connection_followredirects1))
					return true;
				if(!(sslVerifyCheck.isChecked()==remoteAccount._connection_enablesslverification1))
					return true;
				// Raw trimmed text is compared with the stored string, so "05000" against "5000"
				// counts as a change, even though fillAccount would save "5000".
				if(!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string))
					return true;
				if(!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string))
					return true;
					
				if(!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
					return true;
				
				if(!(customConnectCheck.isChecked()==remoteAccount._login_custom))
					return true;
				if(!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token))
					return true;
				if(!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken))
					return true;
				
				if(!(customApiCheck.isChecked()==remoteAccount._api_custombackend1))
					return true;
				if(!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key))
					return true;
				if(!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret))
					return true;
				if(!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1))
					return true;
				if(!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1))
					return true;
				
				return false;
			} catch(Exception e) {
			}
			return false;
		}
	}
	
}
