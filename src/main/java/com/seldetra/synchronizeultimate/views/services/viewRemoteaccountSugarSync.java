/*
 * Shows a two-tab editor for creating or changing a SugarSync remote account. The activity gets
 * the account, the account list and the save settings from the intent extras or from saved state,
 * and passes them to a General and an Advanced fragment inside a ViewPager. Each fragment builds
 * its form from the account and offers validation, change-detection and writeToAccount methods.
 * The activity finds both fragments by tag and calls them in General-then-Advanced order when it
 * saves, tests or closes. Saving returns the account with RESULT_OK, and closing without saving
 * returns RESULT_CANCELED. The General tab's connect button posts the login on a background thread
 * and puts the returned token into the Advanced tab, which the Advanced validation requires before
 * a save.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.SugarSyncProvider;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuthService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Holds the activity-level account data that the fragments receive through their argument bundles.
 * Only saveAndFinish writes the form values back into remoteAccount.
 */
public class viewRemoteaccountSugarSync extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Default title, replaced in onCreate by the display name registered for serverType when
	 * AccountIcons knows that type.
	 */
	String serverName = "SugarSync Client";
	/**
	 * Key used to look up the account type. It is also stamped on new and tested accounts and
	 * returned with the saved result.
	 */
	String serverType = "sugarsync1";
	
	/**
	 * The account being edited. It stays null until onCreate fills it from saved state, from the
	 * intent, or with a fresh default.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;
	ArrayList<DataRemoteaccounts> remoteAccounts = null;
	
	/**
	 * Binds each action bar tab to a pager page. Page 0 is General and page 1 is Advanced, the
	 * indices used in every fragment lookup below.
	 */
	ActionBarPagerAdapter tabHelper;
	ViewPager pager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A window feature has to be requested before any content is set, so this call comes ahead
    	// of super.onCreate and setContentView. The spinner it enables is switched off again
    	// further down.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        // Get the data from the other view.
        try {
        	// Extras are read first. A missing bundle leaves every field null so the defaults
        	// below apply, and a failed read or cast is swallowed with the same result.
        	if (getIntent().getExtras()==null) {
        		// do nothing here
        	} else {
        		remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
        		
        		remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
        		saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        		
	        }
        } catch (Exception e) {
        }
        
        // Get the saved data.
        if (savedInstanceState!=null) {
            try {
            	// Saved state is read after the intent, so on re-creation the values stored by
            	// onSaveInstanceState replace what the intent carried.
            	remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                
            	remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
                
            } catch (Exception e) {
            }
        }
        
        // Set the default values.
        if (remoteAccounts==null)
        	remoteAccounts = new ArrayList<DataRemoteaccounts>();
        
        // A new account starts with this screen's type and SSL verification on, which is what the
        // Advanced tab's checkbox then shows.
        if (remoteAccount==null) {
        	remoteAccount = new DataRemoteaccounts();
        	remoteAccount.general_remoteaccounttype = serverType;
        	remoteAccount._connection_enablesslverification1 = true;
        }
        
        if (saveSettings==null)
        	saveSettings = new DataSaveSettings();
    	
        // When the type is unknown, the default serverName is kept and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
	        DataRemoteAccountsTypes temp5 = AccountIcons.getAccountTypes(this).get(serverType);
	        serverName = temp5._remoteaccount_name1;
	        getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, temp5._remoteaccount_type1));
        }
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        
        // tabs navigation mode
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);
		
	    // The id set here, R.id.pager, is the same one passed with the page index to
	    // AppUtils.getFragmentTag in every fragment lookup in this file.
	    pager = new ViewPager(this);
	    pager.setId(R.id.pager);
	    // With only two pages, a limit of 20 keeps both pages in the retained range. Their form
	    // fields therefore exist for validation and saving even for the tab not on screen.
	    pager.setOffscreenPageLimit(20);
	    setContentView(pager);

	    tabHelper = new ActionBarPagerAdapter(this, pager);
	    
		// tabs
	    Bundle arguments1 = new Bundle();
		// Both tabs get identical bundles, and each fragment reads only the keys it needs in its
		// own onCreate.
		arguments1.putSerializable("_serverfullname", serverName);
		arguments1.putSerializable("_servertype", serverType);
		arguments1.putSerializable("_DataRemoteaccounts", remoteAccount);
		arguments1.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		arguments1.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		// Adding General first and Advanced second matches the indices 0 and 1 that the lookups
		// cast to GeneralTabFragment and AdvancedTabFragment.
		tabHelper.addTab(generalTab, GeneralTabFragment.class, arguments1);
		
		Bundle arguments2 = new Bundle();
		arguments2.putSerializable("_serverfullname", serverName);
		arguments2.putSerializable("_servertype", serverType);
		arguments2.putSerializable("_DataRemoteaccounts", remoteAccount);
		arguments2.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		arguments2.putSerializable("_DataSaveSettings", saveSettings);
		ActionBar.Tab advancedTab = getSupportActionBar().newTab();
		advancedTab.setText("Advanced");
		tabHelper.addTab(advancedTab, AdvancedTabFragment.class, arguments2);
		
		// select the correct tab
		if (savedInstanceState!=null) {
            try {
            	// Restores the tab that was selected before re-creation. A failure here is ignored
            	// by the empty catch.
            	getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
		}

    }

    
    @Override
    @SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (Save) and 2 (Test) are the ids handled in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The up arrow goes through the same unsaved-changes check as the back key.
    	if (item.getItemId()==android.R.id.home) {
    		confirmClose();
        } else if (item.getItemId()==1) {
        	// Save and Test both run the full validation first, and this method goes on to save or
        	// test only when neither tab reports an error.
        	if (!hasValidationErrors()) {
        		saveAndFinish();
        	}
        } else if (item.getItemId()==2) {
        	if (!hasValidationErrors()) {
        		testAccount();
        	}
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Stores the tab index that onCreate reads back. All writes sit in one try, so a
    		// failure skips the remaining keys but still reaches super.onSaveInstanceState.
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	    	
	    	outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			
    		outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
			
			outState.putSerializable("_DataSaveSettings", saveSettings);
    	} catch (Exception e) {}
    	
        super.onSaveInstanceState(outState);
    }
    
    
    /**
     * Advanced page with the charset, connection flags and timeouts, the start folder, an optional
     * refresh token and optional custom API data. Its view fields are assigned in onCreateView, so
     * writeToAccount, validateAdvancedTab and hasAdvancedChanges depend on the view having been
     * created.
     */
    public static class AdvancedTabFragment extends Fragment {
		ViewFactory layoutBuilder = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
    	/**
    	 * charsetNames feeds the spinner's display and charsetValues holds the stored value at the
    	 * same index. The two arrays differ only at index 0.
    	 */
    	Spinner charsetSpinner;
    	String[] charsetNames;
    	String[] charsetValues;
    	CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck, customLoginCheck, customBackendCheck;
    	EditText connectTimeoutInput, readTimeoutInput, startFolderInput, refreshTokenInput, apiKeyInput, apiSecretInput, scopeInput, appIdInput;
    	LinearLayout customLoginLayout, apiLayout;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
            	if (getArguments()!=null) {
	            	// Any failure reading the arguments falls through to an empty account, so the
	            	// view can still be built.
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            }
            }catch(Exception e){}
            
            if (remoteAccount==null)
            	remoteAccount = new DataRemoteaccounts();
        }
        @Override
		public void onDestroy() {
			super.onDestroy();
		}
		
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	LinearLayout linlayout00 = layoutBuilder.createVerticalLayout(getActivity());
        	ScrollView scroll = layoutBuilder.createScrollView(getActivity());
        	
        	LinearLayout linlayout0 = layoutBuilder.createVerticalLayout(getActivity());
        	scroll.addView(linlayout0);
        	linlayout00.addView(scroll);
        	
        	linlayout0.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
        	
        	// Both optional sections are built up front and only their visibility is toggled.
        	// Their fields therefore exist for saving and comparison whether they are shown or
        	// not.
        	customLoginLayout = layoutBuilder.createVerticalLayout(getActivity());
        	apiLayout = layoutBuilder.createVerticalLayout(getActivity());
        	
       		// Charset.
        	linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Charset"));
        	
        	charsetSpinner = new Spinner(getActivity());
        	
        	ArrayList<String> spinnerList=new ArrayList<String>();
    		// Charset.availableCharsets returns a map sorted by canonical name, so the spinner
    		// lists charsets alphabetically after the blank entry added at index 0.
    		SortedMap<String, Charset> charsets = Charset.availableCharsets();
    		spinnerList.add("");
    		for (String key : charsets.keySet()){
    			spinnerList.add(key);
    		}
    		// Two separate arrays let index 0 show 'Automatic' while storing an empty string.
    		// Every other index holds the same charset name in both arrays.
    		charsetNames = spinnerList.toArray(new String[0]);
    		charsetValues = spinnerList.toArray(new String[0]);
    		
    		charsetNames[0] = "Automatic";
    		charsetValues[0] = ""; 
    		
    		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
    		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		charsetSpinner.setAdapter(adapter1);        
    		
    		// Selects the entry whose value equals the stored charset name, so an empty stored
    		// name matches index 0. A name that is not found, or a null one, leaves the spinner on
    		// its first entry, 'Automatic'.
    		int i=0;
    		while(i<charsetValues.length) {
    			if (charsetValues[i].equals(remoteAccount._charset_name)) {
    				charsetSpinner.setSelection(i);
    				break;
    			}
    			i++;
    		}
    		
    		linlayout0.addView(charsetSpinner);
    		
    		// Connection settings.
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
    		keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
    		linlayout0.addView(keepAliveCheck);
    		followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
    		linlayout0.addView(followRedirectsCheck);
    		sslVerifyCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
    		linlayout0.addView(sslVerifyCheck);
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
    		// The timeout fields show the stored strings as they are. writeToAccount later keeps
    		// only values that parse as integers.
    		connectTimeoutInput = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
    		linlayout0.addView(connectTimeoutInput);
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
    		readTimeoutInput = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
    		linlayout0.addView(readTimeoutInput);
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
    		startFolderInput = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
    		linlayout0.addView(startFolderInput);
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect data"));
    		customLoginCheck = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
    		linlayout0.addView(customLoginCheck);
    		// Shows or hides the refresh-token section as the box is toggled. The information
    		// alert appears only when it is switched on.
    		customLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	if (!isChecked) {
		        		customLoginLayout.setVisibility(View.GONE);
		        	} else {
		        		customLoginLayout.setVisibility(View.VISIBLE);
		        		AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
		        	}
		        }
		    });
    		
    		customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Refresh token"));
    		refreshTokenInput = layoutBuilder.createEditText(getActivity(), remoteAccount._login_refreshtoken);
    		customLoginLayout.addView(refreshTokenInput);
    		
    		// Hidden first and then shown only when the stored flag is set. The starting state
    		// matches the checkbox without firing the listener and its alert, because the checkbox
    		// already had its value before the listener was attached.
    		customLoginLayout.setVisibility(View.GONE);
    		linlayout0.addView(customLoginLayout);
    		if (remoteAccount._login_custom)
    			customLoginLayout.setVisibility(View.VISIBLE);
    		
    		// API settings.
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "API data"));
    		customBackendCheck = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
    		linlayout0.addView(customBackendCheck);
    		// Same toggle as the connect-data section, applied to the custom API fields.
    		customBackendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	if (!isChecked) {
		        		apiLayout.setVisibility(View.GONE);
		        	} else {
		        		apiLayout.setVisibility(View.VISIBLE);
		        		AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
		        	}
		        }
		    });
    		
    		apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Access key ID"));
    		apiKeyInput = layoutBuilder.createEditText(getActivity(), remoteAccount._api_key);
    		apiLayout.addView(apiKeyInput);
    		
    		apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Private access key"));
    		apiSecretInput = layoutBuilder.createEditText(getActivity(), remoteAccount._api_secret);
    		apiLayout.addView(apiSecretInput);
    		
    		apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		apiLayout.addView(layoutBuilder.createTextView(getActivity(), "Scope"));
    		scopeInput = layoutBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
    		apiLayout.addView(scopeInput);
    		
    		apiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		apiLayout.addView(layoutBuilder.createTextView(getActivity(), "App ID"));
    		appIdInput = layoutBuilder.createEditText(getActivity(), remoteAccount._api_appid1);
    		apiLayout.addView(appIdInput);
    		
    		// Visibility follows the stored flag in the same way as the connect-data section,
    		// without showing the alert.
    		apiLayout.setVisibility(View.GONE);
    		linlayout0.addView(apiLayout);
    		if (remoteAccount._api_custombackend1)
    			apiLayout.setVisibility(View.VISIBLE);
    		
	        return linlayout00;
        }
        
        
		/**
		 * Writes every advanced field into the given account and returns that same object, so
		 * callers can chain the General and Advanced writes on one account. Text fields are
		 * trimmed. An exception stops the copy partway, and the account is returned with the
		 * fields set so far.
		 */
		public DataRemoteaccounts writeToAccount(DataRemoteaccounts oldRemoteaccounts) {
	    	DataRemoteaccounts newRemoteaccounts = oldRemoteaccounts;
	    	
	    	try {
	    		// Timeouts are kept only if they parse as integers: ' 3000 ' is stored as '3000',
	    		// '0300' as '300', and 'abc' keeps the value this fragment loaded rather than the
	    		// incoming account's value.
	    		String _connection_timeout1_string = remoteAccount._connection_timeout1_string;
    			try {_connection_timeout1_string = "" + Integer.parseInt(connectTimeoutInput.getText().toString().trim());} catch (Exception e) {}
    			
    			String _connection_readtimeout1_string = remoteAccount._connection_readtimeout1_string;
    			try {_connection_readtimeout1_string = "" + Integer.parseInt(readTimeoutInput.getText().toString().trim());} catch (Exception e) {}
    			
    			// Maps the spinner position back to the stored value, so 'Automatic' is saved as
    			// an empty string.
    			newRemoteaccounts._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
    			newRemoteaccounts._connection_keepalive1 = keepAliveCheck.isChecked();
    			newRemoteaccounts._connection_followredirects1 = followRedirectsCheck.isChecked();
    			newRemoteaccounts._connection_enablesslverification1 = sslVerifyCheck.isChecked();
    			newRemoteaccounts._connection_timeout1_string = _connection_timeout1_string;
    			newRemoteaccounts._connection_readtimeout1_string = _connection_readtimeout1_string;
    			newRemoteaccounts._dest_startfolder = startFolderInput.getText().toString().trim();
    			newRemoteaccounts._login_custom = customLoginCheck.isChecked();
    			newRemoteaccounts._login_refreshtoken = refreshTokenInput.getText().toString().trim();
    			newRemoteaccounts._api_custombackend1 = customBackendCheck.isChecked();
    			newRemoteaccounts._api_key = apiKeyInput.getText().toString().trim();
    			newRemoteaccounts._api_secret = apiSecretInput.getText().toString().trim();
    			newRemoteaccounts._api_scope1 = scopeInput.getText().toString().trim();
    			newRemoteaccounts._api_appid1 = appIdInput.getText().toString().trim();
			} catch (Exception e) {}
			
			return newRemoteaccounts;
		}

		
		/**
		 * Returns true when an error was found and shown, and false when the tab is valid. The
		 * refresh token is checked first, so with an empty token the start folder is not examined.
		 * A folder passes only if it both starts and ends with '/': '/' and '/docs/' pass, '/docs'
		 * and 'docs/' do not.
		 */
		public boolean validateAdvancedTab() {
			try {
				if (refreshTokenInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
				} else {
					if (!startFolderInput.getText().toString().trim().startsWith("/") || !startFolderInput.getText().toString().trim().endsWith("/")) {
						AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
	        		} else {
	        			return false;
	        		}
				}
        		return true;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
        		return true;
			}
		}

		
		/**
		 * Returns true at the first field that differs from the loaded account, comparing trimmed
		 * text so surrounding spaces alone do not count. A timeout typed as '0300' against a
		 * stored '300' counts as a change even though writeToAccount would store the same number.
		 * Any exception reports no changes.
		 */
		public boolean hasAdvancedChanges() {
			try {
				// Compares the stored value rather than the displayed name, so 'Automatic' matches
				// an empty stored charset.
				if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name))
					return true;
				if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1)
					return true;
				if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1)
					return true;
				if (sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1)
					return true;
				if (!connectTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_timeout1_string))
					return true;
				if (!readTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string))
					return true;
				if (!startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder))
					return true;
				
				if (customLoginCheck.isChecked()!=remoteAccount._login_custom)
					return true;
				if (!refreshTokenInput.getText().toString().trim().equals(remoteAccount._login_refreshtoken))
					return true;
				
				if (customBackendCheck.isChecked()!=remoteAccount._api_custombackend1)
					return true;
				if (!apiKeyInput.getText().toString().trim().equals(remoteAccount._api_key))
					return true;
				if (!apiSecretInput.getText().toString().trim().equals(remoteAccount._api_secret))
					return true;
				if (!scopeInput.getText().toString().trim().equals(remoteAccount._api_scope1))
					return true;
				if (!appIdInput.getText().toString().trim().equals(remoteAccount._api_appid1))
					return true;
				return false;
			} catch (Exception e) {
        		return false;
			}
		}
		
		
    }
    
    
    /**
     * General page with the account name, the connect button, and the username and password.
     * Besides editing, it runs the connect flow that fetches a refresh token and writes it into
     * the Advanced page.
     */
    public static class GeneralTabFragment extends Fragment {
		ViewFactory layoutBuilder = new ViewFactory();
    	DataRemoteaccounts remoteAccount = null;
    	ArrayList<DataRemoteaccounts> remoteAccountsList = null;
    	DataSaveSettings saveSettings = null;
    	String serverFullName = "";
    	String serverType = "";
    	/**
    	 * Set on the worker thread and read by the UI-thread runnable that shows the error.
    	 */
    	String errorMessage = "";
    	EditText nameInput, usernameInput, passwordInput;
    	
    	/**
    	 * Rebuilt on each connect click from both tabs' current values. refreshToken holds the
    	 * Location header from the last successful response.
    	 */
    	DataRemoteaccounts connectedAccount = null;
    	String refreshToken = "";
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
            	if (getArguments()!=null) {
	            	// Unlike the Advanced tab, this fragment also keeps the server name and type,
	            	// which the connect flow stamps onto the account it sends.
	            	serverFullName = getArguments().getString("_serverfullname");
	            	serverType = getArguments().getString("_servertype");
	            	remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	            	remoteAccountsList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
	            	saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            	}
            }catch(Exception e){}
            
            if (remoteAccount==null)
            	remoteAccount = new DataRemoteaccounts();
            
            if (saveSettings==null)
            	saveSettings = new DataSaveSettings();
            
            if (remoteAccountsList==null)
            	remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        }

        @Override
		public void onDestroy() {
			super.onDestroy();
		}
		
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	LinearLayout linlayout00 = layoutBuilder.createVerticalLayout(getActivity());
        	ScrollView scroll = layoutBuilder.createScrollView(getActivity());
        	
        	LinearLayout linlayout0 = layoutBuilder.createVerticalLayout(getActivity());
        	scroll.addView(linlayout0);
        	linlayout00.addView(scroll);
        	
        	linlayout0.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
        	
            // Name.
            linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
    		nameInput = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
    		linlayout0.addView(nameInput);
    		
        	// Connect.
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect"));
        	Button connect = layoutBuilder.inflateButton(getActivity());
        	connect.setText("Connect with your SugarSync");
        	connect.setOnClickListener(new ConnectButtonListener());
        	linlayout0.addView(connect);
    		
        	// Login.
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Login"));
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createTextView(getActivity(), "Username"));
    		usernameInput = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
    		linlayout0.addView(usernameInput);
    		
    		linlayout0.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		linlayout0.addView(layoutBuilder.createTextView(getActivity(), "Password"));
    		passwordInput = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
    		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		linlayout0.addView(passwordInput);    		
    		return linlayout00;
        }
        
		/**
		 * Copies the name, username and password into the given account and returns that same
		 * object. A failure leaves the remaining fields as they were.
		 */
		public DataRemoteaccounts writeToAccount(DataRemoteaccounts oldRemoteaccounts) {
	    	DataRemoteaccounts newRemoteaccounts = oldRemoteaccounts;
	    	
	    	try {
	    		newRemoteaccounts.general_name = nameInput.getText().toString().trim();
	    		newRemoteaccounts._login_username = usernameInput.getText().toString().trim();
	    		newRemoteaccounts._login_password = passwordInput.getText().toString().trim();
			} catch (Exception e) {}
			return newRemoteaccounts;
		}

		
		/**
		 * Returns true and shows one alert for the first empty field, checked in the order name,
		 * username, password. False means all three are filled after trimming.
		 */
		public boolean validateGeneralTab() {
			try {
				if (nameInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				if (usernameInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
					return true;
				}
				if (passwordInput.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
					return true;
				}
        		return false;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
        		return true;
			}
		}

		
		/**
		 * Reports a change as soon as any trimmed field differs from the loaded account. An
		 * exception reports no changes.
		 */
		public boolean hasGeneralChanges() {
			try {
				if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name))
					return true;
				if (!usernameInput.getText().toString().trim().equals(remoteAccount._login_username))
					return true;
				if (!passwordInput.getText().toString().trim().equals(remoteAccount._login_password))
					return true;
				return false;
			} catch (Exception e) {
        		return false;
			}
		}
        
		
        /**
         * Runs the connect flow in this order: validate this tab, build a new account from both
         * tabs, and post the credentials on a background thread. The returned token then goes into
         * the Advanced tab and the progress dialog is closed on the UI thread.
         */
        final class ConnectButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
            	// Stops before any dialog is created when the name, username or password is empty.
            	if (validateGeneralTab())
            		return;
            	
            	final ProgressDialogHelper progress = new ProgressDialogHelper(getActivity(), true);
            	
            	try {
                    progress.setMessage("Connecting...");
                } catch (Exception e) {
                } catch (Error e) {
                }
        	    
            	try {
	            	connectedAccount = new DataRemoteaccounts();
	        		connectedAccount.general_name = serverFullName;
	        		connectedAccount.general_remoteaccounttype = serverType;
	        		// A new 24-character unique id keeps connectedAccount separate from the
	        		// account being edited.
	        		connectedAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);
	            	
	        		// Both forms are read so the request uses the current connection and API
	        		// settings.
	        		GeneralTabFragment fragment0 = (GeneralTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
	            	AdvancedTabFragment fragment1 = (AdvancedTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
	            	
	            	connectedAccount = fragment0.writeToAccount(connectedAccount);
	            	connectedAccount = fragment1.writeToAccount(connectedAccount);
	            	// Restores the server name that the General tab's writeToAccount replaced with
	            	// the typed name.
	            	connectedAccount.general_name = serverFullName;
	            	
            	} catch (Exception e2) {
                	// A missing fragment or a failed write ends the flow here, before the dialog
                	// is shown and before any request is sent.
                	Log.e("ERROR 1", "AA", e2);
                	AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e2.getMessage());
                	return;
            	}
        	    
        	    try {
                	progress.showDialog();
                } catch (Exception e) {
                } catch (Error e) {
                }
			    
				// The request runs off the UI thread. Every view change it causes is posted back
				// with runOnUiThread.
				new Thread(
		        new Runnable() {
		            @Override
		            public void run() {
		            	try {
		            		// Username and password are escaped so they cannot break the XML body.
		            		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization><username>" + TextUtils.htmlEncode(String.valueOf(connectedAccount._login_username)) + "</username><password>" + TextUtils.htmlEncode(String.valueOf(connectedAccount._login_password)) + "</password><application>" + SugarSyncProvider.rootPath + "</application><accessKeyId>" + SugarSyncProvider.apiKey + "</accessKeyId><privateAccessKey>" + SugarSyncProvider.apiSecret + "</privateAccessKey></appAuthorization>";
		            		// The logger is tied to the edited account and the save settings,
		            		// while the request itself is built for connectedAccount.
		            		EventLogger e = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", remoteAccount);
		            		// The request runs through the OAuth service of a remote account
		            		// created for connectedAccount, so the connection settings copied from
		            		// both tabs apply.
		            		OAuthService httpclient = AccountIcons.createRemoteAccount(getActivity(), e, connectedAccount).getOAuth2Service();

		            		// Posts the XML body to the app-authorization path under
		            		// SugarSyncProvider.apiBaseUrl.
		            		OAuthRequest httpPost = new OAuthRequest(Verb.POST, SugarSyncProvider.apiBaseUrl + "/app-authorization");
		            		httpPost.addHeader("Content-Type", "application/xml");
		            		httpPost.setPayload(data);
		                    
		            		Response response = httpclient.execute(httpPost);
		            		
		                    // The code and message are kept for the error text used when the reply
		                    // is not successful.
		                    int statusCode = response.getCode();
		                    String statusText = response.getMessage();
		                    
		                    if (response.isSuccessful()) {
		                    	// On success the token is taken from the Location response header.
		                    	// A missing header leaves refreshToken null, which the UI step
		                    	// treats like an empty one.
		                    	refreshToken = response.getHeader("Location");
		                    	
		                    	getActivity().runOnUiThread(new Runnable() {
		    		            	@Override
		    		            	public void run() {
		    		            		// The activity may be gone by the time this runs, in which
		    		            		// case nothing is touched.
		    		            		if (getActivity()==null)
		    		            			return;
		    		            		if (refreshToken!=null && !refreshToken.equals("")) {
		    		            			// Put the token into the 'Advanced' tab.
				    						AdvancedTabFragment fragment1 = (AdvancedTabFragment)getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
				    		            	// Filling the Advanced field is what lets
				    		            	// validateAdvancedTab pass on the next Save.
				    		            	fragment1.refreshTokenInput.setText(refreshToken);
				    		            	
				    		            	AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
		    		            		} else {
		    		            			try {
		    		                			progress.hideDialog();
		    		                        } catch (Exception e) {
		    		                        } catch (Error e) {
		    		                        }
		    		                        
		    		                        try {
		    		                			progress.dismissDialog();
		    		                        } catch (Exception e) {
		    		                        } catch (Error e) {
		    		                        }
		    		            			AppUtils.showAlert(getActivity(), "Error", "An error occured while connecting:\n\nYou're refresh token returned empty.");
		    		            		}
		    		            	}
		    					});

		                    } else {
		                    	// An unsuccessful reply is turned into an exception so it takes
		                    	// the same error path as a network failure, with the code and
		                    	// message in the text.
		                    	throw new Exception("Received error code " + statusCode + ": " + statusText);
		                    }
                	        
		            	} catch (Exception e) {
		            		Log.e("doTest", "exception", e);
		            		errorMessage = "An error occured while connecting:\n\n" + e.getMessage();
		            		
	    		        	// The activity is read once into a local before use, because
	    		        	// getActivity can return null while the thread runs.
	    		        	final android.app.Activity activity = getActivity();
	    		        	if (activity!=null)
	    		        	activity.runOnUiThread(new Runnable() {
	    		            	@Override
	    		            	public void run() {
	    		            		if (getActivity()!=null)
	    				        	AppUtils.showAlert(getActivity(), "Error", errorMessage);
	    		            	}
	    					});
		            	}
	                	
			        	// Runs after both the success and the error path, so the dialog is closed
			        	// either way. Any failure to post, such as a null activity, is swallowed.
			        	try {
			        		getActivity().runOnUiThread(new Runnable() {
			            		@Override
			            		public void run() {
			            			try {
			                			progress.hideDialog();
			                        } catch (Exception e) {
			                        } catch (Error e) {
			                        }
			                        
			                        try {
			                			progress.dismissDialog();
			                        } catch (Exception e) {
			                        } catch (Error e) {
			                        }
			            		}
			        		});
			            } catch (Exception e) {
			            } catch (Error e) {
			            }
		            }
		        }).start();
            }
        	
	        
        }
        
        
    }
    
    /**
     * With unsaved changes the user chooses Save or Disregard; otherwise the screen closes at once
     * with RESULT_CANCELED. Cancelling the dialog leaves the screen open.
     */
    public void confirmClose() {
    	if (hasUnsavedChanges()) {
	        new AlertDialog.Builder(this)
	        .setTitle("Save")
	        .setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                // A validation error keeps the screen open after the dialog closes, with the
	                // error alert shown.
	                if (!hasValidationErrors()) {
	                	saveAndFinish();
	                }
	            }
	        })
	        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                setResult(RESULT_CANCELED, null);
	                finish();
	            }
	        })
	        .setCancelable(true)
	        .create()
	        .show();
    	} else {
    		setResult(RESULT_CANCELED, null);
            finish();
    	}
    }
    
    /**
     * Returns true when either tab found an error. General is checked first, so only one alert
     * appears. A missing fragment raises an exception that is also reported as an error.
     */
    public boolean hasValidationErrors() {
    	try {
    		GeneralTabFragment fragment0 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedTabFragment fragment1 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
    		if (fragment0.validateGeneralTab())
	    		return true;
	    	if (fragment1.validateAdvancedTab())
	    		return true;
    	} catch (Exception e1) {
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e1.getMessage());
    		return true;
    	}
    	return false;
    }
    
    /**
     * Any exception, such as a fragment that cannot be found, is read as no changes, so the screen
     * then closes without asking.
     */
    public boolean hasUnsavedChanges() {
    	try {
    		GeneralTabFragment fragment0 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedTabFragment fragment1 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
    		if (fragment0.hasGeneralChanges())
	    		return true;
	    	if (fragment1.hasAdvancedChanges())
	    		return true;
    	} catch (Exception e1) {
    	}
    	return false;
    }
    
    /**
     * Writes General and then Advanced into remoteAccount, stamps the times and returns the
     * account with RESULT_OK. On any exception the error is shown and the screen stays open.
     */
    public void saveAndFinish() {
    	try {
    		GeneralTabFragment fragment0 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedTabFragment fragment1 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
        	remoteAccount = fragment0.writeToAccount(remoteAccount);
        	remoteAccount = fragment1.writeToAccount(remoteAccount);
        	
        	// statistics_created is set only while it is below 1, so a new account gets the
        	// current time once and later saves keep it. statistics_edited is updated on every
        	// save, and both hold milliseconds since the epoch.
        	if (remoteAccount.statistics_created<1)
        		remoteAccount.statistics_created = (new Date()).getTime();
        	remoteAccount.statistics_edited = (new Date()).getTime();
        	
			Intent i = new Intent();
			// The caller gets the edited account and the server type in the result intent.
			i.putExtra("_DataRemoteaccounts", remoteAccount);
			i.putExtra("_servertype", serverType);
			setResult(RESULT_OK, i);
	        finish();
        } catch (Exception e1) {
        	AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e1.getMessage());
        }
    }
    
    /**
     * Tests the values currently on screen without touching remoteAccount. A fresh account gets
     * the type and the edited account's unique id, then both forms are written into it. A write
     * failure is swallowed, and the test runs with whatever was copied.
     */
    public void testAccount() {
    	DataRemoteaccounts remoteaccounts = new DataRemoteaccounts();
    	
    	try {
    		remoteaccounts.general_remoteaccounttype = serverType;
        	remoteaccounts.general_uniqueid = remoteAccount.general_uniqueid;
    		
    		GeneralTabFragment fragment0 = (GeneralTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedTabFragment fragment1 = (AdvancedTabFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
	    	remoteaccounts = fragment0.writeToAccount(remoteaccounts);
	    	remoteaccounts = fragment1.writeToAccount(remoteaccounts);
    	} catch (Exception e) {}
    	
    	RemoteAccountTester.testConnection(this, saveSettings, remoteaccounts);
    }
    
    /**
     * Back goes through confirmClose, so unsaved changes trigger the same prompt as the up arrow.
     */
    @Override
    public void onBackPressed() {
    	confirmClose();
        return;
    }
}
