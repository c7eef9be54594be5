/*
 * Edits one remote account of the PHP script MySQL type in a three-tab screen and returns it to
 * the caller. The activity takes the account, the account list and the save settings from its
 * intent, or from saved state on re-creation. It passes them to the General, Advanced and Script
 * fragments through one shared argument bundle. Save and Test first ask the General and Advanced
 * fragments to validate, then have each fragment copy its widget values into an account object.
 * Save returns that object with RESULT_OK, and Test passes a newly built object to the connection
 * tester. Closing compares the widgets with the stored account and asks before dropping edits.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * Holds the account being edited and the objects shared with its tabs. The result intent is built
 * from these fields.
 */
public class viewRemoteaccountPHPScriptMySQL extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Pager that hosts the three tab fragments. Its id also keys the fragment lookups.
     */
    ViewPager pager;
    ActionBarPagerAdapter pagerAdapter;

    /**
     * Label for the title bar. onCreate replaces it with the registered name when AccountIcons
     * knows serverType.
     */
    String serverFullName = "PHP Script MySQL";
    /**
     * Type key used to look up the name and icon. It is also stamped on new accounts and on test
     * accounts, and sent back in the result intent.
     */
    String serverType = "phpscript1_mysql1";

    /**
     * Account being edited, never null once onCreate has run. Widget edits reach it only when
     * saveAndFinish fills it from both tabs.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Account list handed through to the General tab. This activity only carries it and saves it
     * in instance state.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features can only be requested before content is set, so this call and the theme
        // come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Reads the launching extras. A failed cast or read is swallowed and leaves nulls, which
		// the defaults below replace.
		try {
			if (getIntent().getExtras()!=null) {
		     	remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");   
		     	remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");   	     	     	
		     	saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		// Read after the extras so that, on re-creation, the objects stored in onSaveInstanceState
		// replace the ones first passed in.
		if (savedInstanceState!=null) {
			try {
				remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");   	     	     	
			     remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");   
			     saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
			
		if (remoteAccounts==null) {
			remoteAccounts = new ArrayList<DataRemoteaccounts>();
		}
		// A missing account means a new one. It gets this screen's type and starter values, so the
		// Advanced tab opens with SSL verification and server to server checked, and the URL field
		// prefilled with the scheme.
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype = serverType;
			remoteAccount._connection_enablesslverification1 = true;			
			remoteAccount._dest_url = "http://";
			remoteAccount._login_token = "YOUR_TOKEN";
			
			remoteAccount._connection_enableserver2server1 = true;
		}
		if (saveSettings==null) {
			saveSettings = new DataSaveSettings();
		}
		
		// The name and icon come from the registry only when the type is registered; otherwise the
		// defaults above stay.
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes type = AccountIcons.getAccountTypes(this).get(serverType);
			serverFullName = type._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, type._remoteaccount_type1));
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverFullName);

		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);

        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code. Its fixed id R.id.pager is passed with a page index to
        // AppUtils.getFragmentTag for every fragment lookup below, so these lookups depend on this
        // id.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is far above the three pages, so no tab fragment is torn down while
        // swiping. The validation, change and fill calls can then reach both form tabs.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerAdapter = new ActionBarPagerAdapter(this, pager);
        
        // One bundle serves as the arguments for all three tabs. Each fragment reads only the keys
        // it uses.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_serverfullname", serverFullName);
        bundle.putSerializable("_servertype", serverType);
        bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        bundle.putSerializable("_DataSaveSettings", saveSettings);
        
        // Adding order fixes the page indices: General is 0, Advanced is 1, Script is 2. The
        // findFragmentByTag calls rely on indices 0 and 1 matching General and Advanced.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerAdapter.addTab(generalTab, GeneralFragment.class, bundle);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        pagerAdapter.addTab(advancedTab, AdvancedFragment.class, bundle);
        ActionBar.Tab scriptTab = getSupportActionBar().newTab();
        scriptTab.setText("Script");
        pagerAdapter.addTab(scriptTab, ScriptFragment.class, bundle);

        // Restores the tab that was selected when state was saved. A missing or bad index is
        // ignored and the default tab stays.
        if (savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {}
        }
	}

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 1 and 2 are the values onOptionsItemSelected checks for Save and Test.
    	MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and the back key both go through confirmClose, so neither drops edits
        // without the prompt.
        if (item.getItemId() == android.R.id.home) {
        	confirmClose();
        } else if (item.getItemId() == 1) {
        	// Validation gates both Save and Test. A failing tab has already shown its own alert,
        	// so the item is simply consumed.
        	if (hasValidationError())
        		return true;
        	
        	saveAndFinish();
        } else if (item.getItemId() == 2) {
        	if (hasValidationError())
        		return true;
        	
        	testConnection();
        } else {
        	// Any other item id goes to the default handling.
        	return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    
    @Override
    public void onBackPressed() {
    	confirmClose();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	try {
    		// Keys match those read in onCreate. The account stored here holds the values it was
    		// opened with, because widget edits are copied into it only in saveAndFinish.
    		savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	         savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);   
	         savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
	         savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception e) {}
        super.onSaveInstanceState(savedInstanceState);
    }



    /**
     * Checks General first, then Advanced, and stops at the first tab with an error so only one
     * alert appears. Any exception, including a lookup that finds no fragment and so dereferences
     * null, is shown in an alert and counts as an error. This keeps Save and Test from going
     * ahead.
     */
    public boolean hasValidationError() {
    	try {
        	GeneralFragment av1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedFragment av2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
        	if (av1.hasGeneralErrors()==true)
        		return true;
        	if (av2.hasAdvancedErrors()==true)
        		return true;
        	
        	return false;
        	
    	} catch (Exception e) {
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    	}
    }
    
    /**
     * Returns true as soon as either tab differs from its stored account. An exception yields
     * false, which lets confirmClose finish without asking.
     */
    public boolean hasUnsavedChanges() {
    	try {
        	GeneralFragment av1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedFragment av2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
        	
        	if (av1.hasGeneralChanges()==true) {
        		return true;
        	}
        	if (av2.hasAdvancedChanges()==true) {
        		return true;
        	}
        	
        	return false;
        	
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Copies General's widgets, then Advanced's, into the same remoteAccount object. The two fill
     * methods write disjoint fields, so their order does not change the result. On an exception
     * the alert is shown and the activity stays open.
     */
    public void saveAndFinish() {
    	try {
    		GeneralFragment av1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
    		AdvancedFragment av2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
    		
    		DataRemoteaccounts temp1 = remoteAccount;
    		temp1 = av1.fillRemoteAccount(temp1);
    		remoteAccount = temp1;
    		
    		DataRemoteaccounts temp2 = remoteAccount;
    		temp2 = av2.fillRemoteAccount(temp2);
    		remoteAccount = temp2;    
    		
    		// A created time below 1 marks an account never stamped. For example, with created at
    		// 0, both created and edited get the same current millisecond time; on later saves
    		// only edited moves.
    		if (remoteAccount.statistics_created<1)
    			remoteAccount.statistics_created = new Date().getTime();
    		remoteAccount.statistics_edited = new Date().getTime();  
			
    		// The caller receives the edited account and the type key. The account list and save
    		// settings are not sent back.
    		Intent intent = new Intent();
			intent.putExtra("_DataRemoteaccounts", remoteAccount);    			
			intent.putExtra("_servertype", serverType);    			
			
			setResult(RESULT_OK, intent);
			
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
    }
    
    /**
     * Builds a new account from the widgets, so a test never alters remoteAccount. Only the type
     * and unique id come from the stored account; the rest is written by the two fill methods.
     */
    public void testConnection() {
    	DataRemoteaccounts remoteaccounts = new DataRemoteaccounts();
    	try {
    		remoteaccounts.general_remoteaccounttype = serverType;
    		remoteaccounts.general_uniqueid = remoteAccount.general_uniqueid;
        	
        	GeneralFragment av1 = (GeneralFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
        	AdvancedFragment av2 = (AdvancedFragment)getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));        	
        	
			DataRemoteaccounts temp1 = remoteaccounts;
			temp1 = av1.fillRemoteAccount(temp1);
			remoteaccounts = temp1;
			
			DataRemoteaccounts temp2 = remoteaccounts;
			temp2 = av2.fillRemoteAccount(temp2);
			remoteaccounts = temp2;
			
		} catch (Exception e) {}
		
    	// Any failure while filling is ignored above, so the tester still runs with whichever
    	// fields were set before the failure.
    	RemoteAccountTester.testConnection(this, saveSettings, remoteaccounts);
    }
    
    /**
     * Prompts only when a tab reports changes; otherwise the screen closes straight away with
     * RESULT_CANCELED. Cancelling the dialog leaves the user editing.
     */
    public void confirmClose() {
    	if (hasUnsavedChanges()==true) {
    		new AlertDialog.Builder(this)
    				.setTitle("Save")
    				.setMessage("Do you want to save or disregard all the made changes and close?")
    				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    			        	// Save in the dialog runs validation again. When it fails, the dialog
    			        	// has already closed and the user stays on the screen to correct the
    			        	// field.
    			        	if (hasValidationError())
    			        		return; 
    						saveAndFinish();
    					}
    				})
    				.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// Disregard ends with RESULT_CANCELED and no data, so the caller keeps
    						// its own account unchanged.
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
     * General tab: name, URL, login and .htaccess login fields. The activity uses three calls on
     * it: fillRemoteAccount copies values out, hasGeneralErrors validates, and hasGeneralChanges
     * compares with the account it was given.
     */
    public static class GeneralFragment extends Fragment {
		ViewFactory layoutBuilder = new ViewFactory();
	    
    	/**
    	 * Account from the arguments. It seeds the widgets and is the baseline for
    	 * hasGeneralChanges.
    	 */
    	DataRemoteaccounts remoteAccount = null;
    	ArrayList<DataRemoteaccounts> remoteAccounts = null;
    	DataSaveSettings saveSettings = null;
    	
    	/**
    	 * Widgets set in onCreateView and null before it. Calls that run earlier throw, and those
    	 * exceptions end in the callers' catch blocks.
    	 */
    	EditText nameField, urlField, usernameField, passwordField;
    	LinearLayout loginLayout;
    	CheckBox anonymousCheck, md5Check;

    	EditText htaccessUsernameField, htaccessPasswordField;
    	LinearLayout htaccessLayout;
    	CheckBox htaccessCheck;
    	
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// The outer layout holds a scroll view, which holds innerLayout where every row is
    		// added, so the whole form scrolls as one.
    		LinearLayout layout = layoutBuilder.createVerticalLayout(getActivity());
    		ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
    		LinearLayout innerLayout = layoutBuilder.createVerticalLayout(getActivity());
    		scrollView.addView(innerLayout);
    		layout.addView(scrollView);

    		innerLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

    		// Created before the checkboxes so their listeners below can refer to them before they
    		// are filled and added.
    		loginLayout = layoutBuilder.createVerticalLayout(this.getActivity());
    		htaccessLayout = layoutBuilder.createVerticalLayout(this.getActivity());

    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
    		nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
    		innerLayout.addView(nameField);

    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "URL"));
    		urlField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_url);
    		innerLayout.addView(urlField);

    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Login"));
    		md5Check = layoutBuilder.createCheckBox(getActivity(), "Enable MD5 encryption", remoteAccount._login_md5_use);
    		innerLayout.addView(md5Check);
    		anonymousCheck = layoutBuilder.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
    		innerLayout.addView(anonymousCheck);
    		// Anonymous login hides the username and password rows, and unchecking shows them
    		// again. Hidden fields keep their text and are still saved by fillRemoteAccount.
    		anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (isChecked == false) {
    					loginLayout.setVisibility(View.VISIBLE);
    				} else {
    					loginLayout.setVisibility(View.GONE);
    				}
    			}
    		});

    		loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Username"));
    		usernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
    		loginLayout.addView(usernameField);

    		loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Password"));
    		passwordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
    		// Combining TYPE_CLASS_TEXT with the password variation masks the typed characters.
    		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    		loginLayout.addView(passwordField);

    		innerLayout.addView(loginLayout);

    		// The listener is attached after the checkbox gets its stored state, so it never fires
    		// for it. The starting visibility is therefore set here.
    		if (remoteAccount._login_anonymous == true) {
    			loginLayout.setVisibility(View.GONE);
    		}
    		
    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		
    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Login .htaccess"));
    		htaccessCheck = layoutBuilder.createCheckBox(getActivity(), "Enable .htaccess login", remoteAccount._login_htaccess_enabled);
    		innerLayout.addView(htaccessCheck);
    		// Opposite sense to the anonymous box: the .htaccess rows show only while this box is
    		// checked.
    		htaccessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (isChecked == true) {
    					htaccessLayout.setVisibility(View.VISIBLE);
    				} else {
    					htaccessLayout.setVisibility(View.GONE);
    				}
    			}
    		});
    		
    		htaccessLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		htaccessLayout.addView(layoutBuilder.createTextView(getActivity(), "Username"));
    		htaccessUsernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_htaccess_username);
    		htaccessLayout.addView(htaccessUsernameField);

    		htaccessLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		htaccessLayout.addView(layoutBuilder.createTextView(getActivity(), "Password"));
    		htaccessPasswordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_htaccess_password);
    		htaccessPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    		htaccessLayout.addView(htaccessPasswordField);
    		
    		innerLayout.addView(htaccessLayout);

    		// Initial visibility from the stored flag, for the same reason as the login rows
    		// above.
    		if (remoteAccount._login_htaccess_enabled == false) {
    			htaccessLayout.setVisibility(View.GONE);
    		}
    		
    		return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
    		try {
    			if (this.getArguments()!=null) {
    		     	this.getArguments().getString("_serverfullname");
    		     	this.getArguments().getString("_servertype");
    		     	remoteAccount = (DataRemoteaccounts) this.getArguments().getSerializable("_DataRemoteaccounts");   
    		     	remoteAccounts = (ArrayList<DataRemoteaccounts>) this.getArguments().getSerializable("_DataRemoteaccounts_Array");   	     	     	
    		     	saveSettings = (DataSaveSettings) this.getArguments().getSerializable("_DataSaveSettings");
    			}
    		} catch (Exception e) {}
    		
    		if (this.remoteAccount==null) {
    			this.remoteAccount = new DataRemoteaccounts();
    		}
    		if (this.saveSettings==null) {
    			this.saveSettings = new DataSaveSettings();
    		}
    		if (this.remoteAccounts==null) {
    			this.remoteAccounts = new ArrayList<DataRemoteaccounts>();
    		}
        }
        
        /**
         * Writes trimmed text and checkbox states into r and returns that same object. It touches
         * none of the fields the Advanced tab writes. If an exception stops it part way, the
         * fields set so far stay and r is still returned.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts r) {
        	try {
        		r.general_name = nameField.getText().toString().trim();
        		r._dest_url = urlField.getText().toString().trim();
        		
        		r._login_anonymous = anonymousCheck.isChecked();
        		r._login_md5_use = md5Check.isChecked();
        		r._login_username = usernameField.getText().toString().trim();
        		r._login_password = passwordField.getText().toString().trim();
        		
        		r._login_htaccess_enabled = htaccessCheck.isChecked();
        		r._login_htaccess_username = htaccessUsernameField.getText().toString().trim();
        		r._login_htaccess_password = htaccessPasswordField.getText().toString().trim();
			} catch (Exception e) {}
        	return r;   	
        }
        
        @Override
    	public void onDestroy() {
        	super.onDestroy();
    	}
        
        /**
         * Name and URL must only be non-blank after trimming. A field of spaces fails, while the
         * prefilled scheme for a new account passes.
         */
        public boolean hasGeneralErrors() {
        	try {
				if (nameField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				
				if (urlField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid URL on the 'General' tab.");
					return true;
				}
				
				return false;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}
        }
        
        /**
         * Compares each trimmed widget value with the stored value and stops at the first
         * difference. A stored null never equals the field text, so it counts as a change. An
         * exception counts as no change.
         */
        public boolean hasGeneralChanges() {
        	try {
				if (nameField.getText().toString().trim().equals(remoteAccount.general_name)==false)
					return true;
				if (urlField.getText().toString().trim().equals(remoteAccount._dest_url)==false)
					return true;
				if (anonymousCheck.isChecked() != remoteAccount._login_anonymous)
					return true;
				if (md5Check.isChecked() != remoteAccount._login_md5_use)
					return true;
				if (usernameField.getText().toString().trim().equals(remoteAccount._login_username)==false)
					return true;
				if (passwordField.getText().toString().trim().equals(remoteAccount._login_password)==false)
					return true;
				if (htaccessCheck.isChecked() != remoteAccount._login_htaccess_enabled)
					return true;
				if (htaccessUsernameField.getText().toString().trim().equals(remoteAccount._login_htaccess_username)==false)
					return true;
				if (htaccessPasswordField.getText().toString().trim().equals(remoteAccount._login_htaccess_password)==false)
					return true;
				
				return false;
			} catch (Exception e) {
				return false;
			}
        }                

    }

    /**
     * Advanced tab: charset choice, MySQL and connection options, timeouts, start folder and
     * token. It offers the same fill, error and change calls as the General tab.
     */
    public static class AdvancedFragment extends Fragment {
		ViewFactory layoutBuilder = new ViewFactory();
	    
    	DataRemoteaccounts remoteAccount = null;
    	Spinner charsetSpinner;
    	/**
    	 * Parallel arrays: index i of charsetNames is the label shown and index i of charsetValues
    	 * is the value stored. They differ only at index 0.
    	 */
    	String[] charsetNames, charsetValues;
    	CheckBox disableFilesizeCheck, truncateOnDeleteCheck;
    	CheckBox sslVerificationCheck, keepAliveCheck, followRedirectsCheck, jniCheck, server2serverCheck;
    	EditText connectTimeoutField, readTimeoutField;
    	EditText startFolderField;
    	
    	EditText tokenField;
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		LinearLayout layout = layoutBuilder.createVerticalLayout(getActivity());
    		ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
    		LinearLayout innerLayout= layoutBuilder.createVerticalLayout(getActivity());
    		scrollView.addView(innerLayout);
    		layout.addView(scrollView);
    		
    		innerLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

    		//CHARSET
    		charsetSpinner = new Spinner(getActivity());
    		ArrayList<String> list = new ArrayList<String>();
        	// Index 0 is a blank placeholder, followed by every charset name the runtime reports,
        	// in the map's sorted key order.
        	SortedMap<String, Charset> charsets = Charset.availableCharsets();
        	Iterator<String> it = charsets.keySet().iterator();
        	list.add("");
        	while (it.hasNext()) {
        		String temp = it.next();
        		list.add(temp);
        	}   
        	charsetNames = list.toArray(new String[list.size()]);
        	charsetValues = list.toArray(new String[list.size()]);
        	// Position 0 is labelled Automatic but stores an empty string.
        	charsetNames[0] = "Automatic";
        	charsetValues[0] = "";
        	ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
        	spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	charsetSpinner.setAdapter(spinnerArrayAdapter3);
        	// Selects the first position whose value equals the stored name. With no match,
        	// including a null stored name, the spinner stays at position 0. For example, a stored
        	// 'UTF-8' selects the position where that name was added, and saving writes 'UTF-8'
        	// back.
        	for (int i=0; i<charsetValues.length; i++) {
        		if (charsetValues[i].equals(remoteAccount._charset_name)) {
        			charsetSpinner.setSelection(i);
        			break;
        		}
        	}

    		//MYSQL
    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "MySQL"));
    		truncateOnDeleteCheck = layoutBuilder.createCheckBox(getActivity(), "Do truncate when deleting", remoteAccount._phpscriptmysql_delete_dotruncate);
    		innerLayout.addView(truncateOnDeleteCheck);

    		disableFilesizeCheck = layoutBuilder.createCheckBox(getActivity(), "Disable filesize", remoteAccount._list_size_disabled);
    		innerLayout.addView(disableFilesizeCheck);
    		
    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		//CONNECTION
    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
    		keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
    		innerLayout.addView(keepAliveCheck);
    		followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
    		innerLayout.addView(followRedirectsCheck);
    		sslVerificationCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);    		
    		innerLayout.addView(sslVerificationCheck);
    		server2serverCheck = layoutBuilder.createCheckBox(getActivity(), "Enable server to server", remoteAccount._connection_enableserver2server1);    		
    		innerLayout.addView(server2serverCheck);
    		// The JNI box is always created and read by the fill and change checks, but only shown
    		// from API 17 up. Below that it keeps its stored state unchanged.
    		jniCheck = layoutBuilder.createCheckBox(getActivity(), "Enable JNI", remoteAccount._connection_enablejni1);
			if (Build.VERSION.SDK_INT >= 17) {				
				innerLayout.addView(jniCheck);
			}
    		
    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		innerLayout.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
    		// Timeouts are kept as strings on the account. fillRemoteAccount parses them before
    		// storing.
    		connectTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
    		innerLayout.addView(connectTimeoutField);

    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		innerLayout.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
    		readTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
    		innerLayout.addView(readTimeoutField);

    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

    		//START FOLDER
    		innerLayout.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
    		startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
    		innerLayout.addView(startFolderField);
    		
    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		
    		//TOKEN
    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Token"));
    		tokenField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_token);
    		innerLayout.addView(tokenField);	
    		
    		return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
    		try {
    			if (this.getArguments()!=null) {
    		     	// This tab reads only the account. The other arguments are ignored.
    		     	remoteAccount = (DataRemoteaccounts) this.getArguments().getSerializable("_DataRemoteaccounts");   
    			}
    		} catch (Exception e) {}
    		
    		if (this.remoteAccount==null) {
    			this.remoteAccount = new DataRemoteaccounts();
    		}
        }
        
        /**
         * Timeouts are handled first. Each is parsed as an int and stored in its plain form, and
         * on a parse failure the stored string is kept. For example, ' 5000 ' gives '5000', '007'
         * gives '7', and 'abc' or an empty field keeps the previous value.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts r) {
        	try {
        		String connectTimeout = remoteAccount._connection_timeout1_string;
            	try {
            		connectTimeout = "" + Integer.parseInt(connectTimeoutField.getText().toString().trim());
				} catch (Exception e) {}
        		String readTimeout = remoteAccount._connection_readtimeout1_string;
            	try {
            		readTimeout = "" + Integer.parseInt(readTimeoutField.getText().toString().trim());
				} catch (Exception e) {}
   		
        		// Maps the spinner position back through charsetValues, so Automatic is saved as
        		// an empty string.
        		r._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];        		
        		r._phpscriptmysql_delete_dotruncate = truncateOnDeleteCheck.isChecked();        		
        		r._list_size_disabled = disableFilesizeCheck.isChecked();        		
        		r._connection_keepalive1 = keepAliveCheck.isChecked();        		
        		r._connection_followredirects1 = followRedirectsCheck.isChecked();        		
        		r._connection_enablesslverification1 = sslVerificationCheck.isChecked();        		
        		r._connection_enablejni1 = jniCheck.isChecked();
        		r._connection_enableserver2server1 = server2serverCheck.isChecked();
        		r._connection_timeout1_string = connectTimeout;
        		r._connection_readtimeout1_string = readTimeout;
        		r._dest_startfolder = startFolderField.getText().toString().trim();        		
        		
        		r._login_token = tokenField.getText().toString().trim();        		
			} catch (Exception e) {}
        	return r;   	
        }
        
        @Override
    	public void onDestroy() {
        	super.onDestroy();
    	}
        

        
        /**
         * The token must be non-blank, and the trimmed start folder must both begin and end with a
         * slash. '/' and '/data/' pass, while '/data' and an empty field fail. Only the first
         * problem is reported.
         */
        public boolean hasAdvancedErrors() {
	       	try {				
	       		if (tokenField.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to add a valid token on the 'Advanced'.");
					return true;
	       		}

				if (startFolderField.getText().toString().trim().startsWith("/")==false 
						|| startFolderField.getText().toString().trim().endsWith("/")==false) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
	       		}
				
				return false;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
        }
        
        /**
         * Compares the raw trimmed timeout text, not the parsed number. So '007' against a stored
         * '7' counts as a change even though saving would store '7'. Any exception falls through
         * to false.
         */
        public boolean hasAdvancedChanges() {
        	try {        		
        		if (charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)==false)
					return true;
        		if (truncateOnDeleteCheck.isChecked() != remoteAccount._phpscriptmysql_delete_dotruncate)
        			return true;
        		if (disableFilesizeCheck.isChecked() != remoteAccount._list_size_disabled)
        			return true;
        		if (keepAliveCheck.isChecked() != remoteAccount._connection_keepalive1)
        			return true;
        		if (followRedirectsCheck.isChecked() != remoteAccount._connection_followredirects1)
        			return true;
        		if (sslVerificationCheck.isChecked() != remoteAccount._connection_enablesslverification1)
        			return true;
        		if (jniCheck.isChecked() != remoteAccount._connection_enablejni1)
        			return true;
        		if (server2serverCheck.isChecked() != remoteAccount._connection_enableserver2server1)
        			return true;
       		
	           	if (connectTimeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)==false)
	        		return true;
	           	if (readTimeoutField.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)==false)
	        		return true;
	           	if (startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)==false)
					return true;
	
	        	if (tokenField.getText().toString().trim().equals(remoteAccount._login_token)==false)
					return true;
			} catch (Exception e) {}
        	return false;
        }        

    }

    /**
     * Script tab: only points the user at the server-side script download, with a tappable address
     * and an Email button. It loads the account, but none of the activity's calls use this tab.
     */
    public static class ScriptFragment extends Fragment {
		ViewFactory layoutBuilder = new ViewFactory();
	    
    	DataRemoteaccounts remoteAccount = null;
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		LinearLayout layout = layoutBuilder.createVerticalLayout(getActivity());
    		ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
    		LinearLayout innerLayout= layoutBuilder.createVerticalLayout(getActivity());
    		scrollView.addView(innerLayout);
    		layout.addView(scrollView);
    		
    		innerLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

    		innerLayout.addView(layoutBuilder.createSeparatorTextView(getActivity(), "MySQL PHP Script"));
    		innerLayout.addView(layoutBuilder.createTextView(getActivity(), "You can download the MySQL PHP Script from our servers on the below mentioned URL. You can also email the URL to yourself."));
    		innerLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
    		
    		LayoutInflater lf = inflater;   
    		// The address row comes from a layout resource holding a text view and a button.
    		// innerLayout is used only for layout parameters; the row is added at the end.
    		View v = lf.inflate(com.seldetra.synchronizeultimate.R.layout.part_textviewbutton1, innerLayout, false);
	    	((TextView)v.findViewById(com.seldetra.synchronizeultimate.R.id.TextView01)).setText("https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscriptmysql.zip");
	    	((TextView)v.findViewById(com.seldetra.synchronizeultimate.R.id.TextView01)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Opens the address in whichever app handles a view intent. Failures to
						// start, such as no app handling it, are ignored.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscriptmysql.zip"));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(i);
					} catch (Exception e) {
						
					}
				}
			});
	    	((Button)v.findViewById(com.seldetra.synchronizeultimate.R.id.Button01)).setText("Email");
	    	((Button)v.findViewById(com.seldetra.synchronizeultimate.R.id.Button01)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Shares the address as the message text, with a subject built from the
						// app name, through a chooser. Failures to start are ignored.
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT, AppFlavor.getAppName(getActivity(), "current") + " - MySQL PHP Script");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.vendor.example/files/synchronizeultimate/synchronizeultimate_phpscriptmysql.zip");
						sharingIntent.setType("text/html");
						Intent i = Intent.createChooser(sharingIntent, "How to send");
						startActivity(i);
					} catch (Exception e) {
						
					}
				}
			});
    		innerLayout.addView(v);

    		return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
    		try {
    			if (this.getArguments()!=null) {
    		     	remoteAccount = (DataRemoteaccounts) this.getArguments().getSerializable("_DataRemoteaccounts");
    			}
    		} catch (Exception e) {}
    		
    		if (this.remoteAccount==null) {
    			this.remoteAccount = new DataRemoteaccounts();
    		}
        }
        
        
        @Override
    	public void onDestroy() {
        	super.onDestroy();
    	}
        

        
    }
}
