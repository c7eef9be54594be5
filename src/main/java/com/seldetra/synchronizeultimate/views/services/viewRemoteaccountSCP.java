/*
 * Edits one SCP remote-account record on a two-tab screen and returns it to the caller as an
 * activity result. The activity takes the account, the account list and the save settings from the
 * launching intent or from saved state, fills in defaults, and passes one shared argument bundle
 * to a General fragment and an Advanced fragment hosted in a ViewPager. Each fragment keeps the
 * account it was given as a baseline, builds its widgets from it, and exposes validate, hasChanges
 * and applyTo. Save, Test and close find the fragments by their pager tag and call these methods:
 * validate first, then applyTo on the stored account or on a fresh test copy.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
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
import java.util.SortedMap;

/**
 * Owns the account being edited. The fields of remoteAccount here change only when saveAndFinish
 * copies the widget values from both fragments into it, just before the activity finishes.
 */
public class viewRemoteaccountSCP extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Built in code in onCreate rather than inflated. Its id is what the fragment-tag lookups
	 * depend on.
	 */
	ViewPager pager;
	ActionBarPagerAdapter pagerAdapter;

	/**
	 * Replaced by the account type's display name in onCreate when AccountIcons knows the current
	 * serverType.
	 */
	String title = "SCP Client";
	/**
	 * Decides the account type given to a new account and the title and icon lookup, and is
	 * returned to the caller with the saved account.
	 */
	String serverType = "scp1";

	/**
	 * Null until onCreate fills it from the extras, from saved state or with a new default
	 * account. After that it is the instance that saveAndFinish writes into.
	 */
	DataRemoteaccounts remoteAccount = null;
	DataSaveSettings saveSettings = null;

	/**
	 * Carried into the fragment bundle and into saved state. Its entries are not read anywhere in
	 * this class.
	 */
	ArrayList<DataRemoteaccounts> remoteAccounts = null;

	@Override
	public void onBackPressed() {
		// Back goes through the same unsaved-changes prompt as the home button, so pressing back
		// does not drop edits without asking.
		closeWithConfirmation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before content is set. The theme is applied before
		// super.onCreate so the views created afterwards use it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		// The try swallows bad extras, such as a value of the wrong type under a known key. The
		// affected fields stay null and the defaults below fill them in.
		try {
			if (getIntent().getExtras()!=null) {
				serverType = getIntent().getExtras().getString("_servertype");
				remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) {}
		// When the activity is recreated, the saved-state values replace the ones just read from
		// the extras. A key that is missing from the bundle gives null here, and the null is then
		// handled by the fallbacks below.
		if (savedInstanceState!=null) {
			try {
				serverType = savedInstanceState.getString("_servertype");
				remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
				remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
				saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ex) {}
		}

		// A missing "_servertype" in the extras or in saved state leaves null. This fallback keeps
		// the AccountIcons lookup, the new-account type and the result extra non-null.
		if (serverType==null) serverType = "scp1";

		if (remoteAccounts==null) remoteAccounts = new ArrayList<DataRemoteaccounts>();
		// Defaults for a brand-new account: port 22, cipher "auto", empty start folder, metadata
		// preservation off. For example, "auto" matches cipherValues[0] in AdvancedFragment, so
		// that spinner opens on "Automatically".
		if (remoteAccount==null) {
			remoteAccount = new DataRemoteaccounts();
			remoteAccount.general_remoteaccounttype  = serverType;
			remoteAccount._dest_port1 = 22;
			remoteAccount._ssh_cipher_type = "auto";
			remoteAccount._dest_startfolder = "";
			remoteAccount._other_file_preservermetadata = false;
		}
		if (saveSettings==null) saveSettings = new DataSaveSettings();

		// If serverType is not a known type, the title stays "SCP Client" and no icon is set.
		if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
			DataRemoteAccountsTypes currType = AccountIcons.getAccountTypes(this).get(serverType);
			title = currType._remoteaccount_name1;
			getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, currType._remoteaccount_type1));
		}

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The padding string from ThemeHelper goes in front of the type name.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);

		// tab navigation mode
		getSupportActionBar().setNavigationMode(2);
		setSupportProgressBarIndeterminateVisibility(false);
		// The id has to be R.id.pager because every fragment lookup below passes that same id to
		// AppUtils.getFragmentTag. With a different id those lookups would find no fragment.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// Keeps the view of every tab built while the user is on the other tab. validate,
		// hasChanges and applyTo read the EditText and CheckBox fields of both fragments, and
		// those fields are only set once onCreateView has run.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);

		pagerAdapter = new ActionBarPagerAdapter(this, pager);

		// Both tabs receive this one bundle. Each fragment reads "_DataRemoteaccounts" from it as
		// the baseline for its widgets and for hasChanges.
		Bundle currentFragConfig = new Bundle();
		currentFragConfig.putSerializable("_DataRemoteaccounts", remoteAccount);
		currentFragConfig.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
		currentFragConfig.putSerializable("_DataSaveSettings", saveSettings);
		// The order in which tabs are added sets the pager index: General is 0 and Advanced is 1.
		// Those are the indexes the lookups pass to getFragmentTag.
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, currentFragConfig);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, currentFragConfig);

		// Restores the tab that was open. An out-of-range stored index throws, the exception is
		// swallowed, and the default tab stays selected.
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ex) {}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is Save and id 2 is Test. onOptionsItemSelected matches these numeric ids.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
        .setIcon(R.drawable.ic_action_save_dark), 5);

		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test")
                .setIcon(R.drawable.ic_action_about_dark), 5);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The up arrow behaves like back and may show the save-or-disregard prompt.
			case android.R.id.home:
				closeWithConfirmation();
				return true;
			case 1:
				// When validation fails, the failing fragment has already shown its alert, so the
				// screen just stays open.
				if (!hasValidationErrors()) {
					saveAndFinish();
				}
				return true;
			case 2:
				// Test validates with the same rules as Save, so an incomplete account is never
				// sent to RemoteAccountTester.
				if (!hasValidationErrors()) {
					testRemoteAccount();
				}
				return true;
		}
		// Any other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the selected tab index and the three objects under the keys that onCreate reads back
	 * in place of the intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataRemoteaccounts", remoteAccount);
			outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
			outState.putSerializable("_DataSaveSettings", saveSettings);
		} catch (Exception ex) {}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true as soon as one tab reports an error, so the user sees at most one alert.
	 * General is checked before Advanced. A fragment that cannot be found fails in the cast or the
	 * call, is reported in an alert, and counts as invalid.
	 */
	public boolean hasValidationErrors() {
		try {
			
			GeneralFragment f1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
	
			if (f1.validate()) return true;
			if (f2.validate()) return true;
		} catch (Exception ex) {
			AppUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true at the first tab that differs from its baseline. An exception, such as a
	 * fragment that cannot be found, is swallowed and reported as no changes, so closing then goes
	 * ahead without a prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			
			GeneralFragment f1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
			
			if (f1.hasChanges()) return true;
			if (f2.hasChanges()) return true;
		} catch (Exception ex) {}
		return false;
	}

	/**
	 * General and Advanced each write their own set of account fields; no field is written by
	 * both. The order of the two applyTo calls therefore does not change the result.
	 */
	public void saveAndFinish() {
		try {
			GeneralFragment f1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
	
			remoteAccount = f1.applyTo(remoteAccount);
			remoteAccount = f2.applyTo(remoteAccount);
			
			// The created time is set only while it is below 1, for example 0 on a new account.
			// The edited time is reset on every save. Both are milliseconds since the epoch.
			if (remoteAccount.statistics_created<1) remoteAccount.statistics_created = new Date().getTime();
			remoteAccount.statistics_edited = new Date().getTime();
			
			// The caller gets the updated account and the server type under the same keys used for
			// input.
			Intent i = new Intent();
			i.putExtra("_DataRemoteaccounts", remoteAccount);
			i.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, i);
	        finish();
		} catch (Exception ex) {
			// When saving fails, no result is set and the activity stays open, so the user can
			// correct the input and try again.
			AppUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
		}
	}

	/**
	 * Builds a throwaway account from the current widgets so that testing leaves remoteAccount
	 * untouched. Only the type and the unique id come from the stored account. Any field that
	 * neither tab writes keeps its DataRemoteaccounts default.
	 */
	public void testRemoteAccount() {
		DataRemoteaccounts tempAccount = new DataRemoteaccounts();
		try {
			tempAccount.general_remoteaccounttype = serverType;
            tempAccount.general_uniqueid = remoteAccount.general_uniqueid;
			
			GeneralFragment f1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedFragment f2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
	
			// If either applyTo or a lookup throws, the exception is swallowed and the account as
			// filled so far is still tested.
			tempAccount = f1.applyTo(tempAccount);
			tempAccount = f2.applyTo(tempAccount);
		} catch (Exception ex) {}
		RemoteAccountTester.testConnection(this, saveSettings, tempAccount);
	}
	
	/**
	 * Prompts only when some tab has changes. Save in the prompt validates first; on an error the
	 * dialog is gone but the activity stays open. Disregard, or no changes at all, ends with
	 * RESULT_CANCELED. Since the prompt is cancelable, dismissing it keeps the user editing.
	 */
	public void closeWithConfirmation() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
	        .setTitle("Save")
	        .setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!hasValidationErrors()) {
						saveAndFinish();
					}
				}
	        })
	        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				}
			})
	        .setCancelable(true)
	        .create().show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * General tab: name, host, port and the login methods. The account from its arguments is only
	 * read, as the source of initial widget values and as the baseline for hasChanges.
	 */
	public static class GeneralFragment extends Fragment {



		/**
		 * Builds the plain widgets used throughout onCreateView.
		 */
		ViewFactory vf = new ViewFactory();
		/**
		 * Provides the Bonjour search and file-browser dialogs. The click handlers read
		 * pd.listView and pd's item lists right after asking it for a dialog.
		 */
		PickerDialogs pd = new PickerDialogs();

		DataRemoteaccounts remoteAccount = null;



		/**
		 * The widget fields are set in onCreateView. validate, hasChanges and applyTo throw if
		 * they are called before that, and their catch blocks then decide the result.
		 */
		EditText nameField;



		EditText hostField;
		EditText portField;

		/**
		 * Holds username, password and key settings. It is hidden while anonymous login is
		 * checked.
		 */
		LinearLayout loginLayout;
		CheckBox anonymousCheck;
		EditText usernameField;
		CheckBox passwordCheck;
		EditText passwordField;

		/**
		 * Nested inside loginLayout, so hiding the login section hides the key fields too,
		 * whatever keyCheck says.
		 */
		LinearLayout keyLayout;
		CheckBox keyCheck;
		EditText keyPassphraseField;
		EditText privateKeyField;
		EditText publicKeyField;



		/**
		 * The two request codes must differ. onActivityResult(int, int, Intent) uses them to decide which key
		 * field receives the picked document.
		 */
		int privateKeyRequestCode = 12;
		int publicKeyRequestCode = 13;



		/**
		 * The dialog shown most recently, whether the server search or a file browser. Item and
		 * button handlers use it to dismiss that dialog.
		 */
		android.app.AlertDialog searchDialog = null;



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The tree is an outer layout, then a scroll view, then a padded column ll1 that
			// receives every section, with 10 dp of padding at each side.
			LinearLayout ll = vf.createLinearLayout(getActivity());

			ScrollView sv = vf.createScrollView(getActivity());
			LinearLayout ll1 = vf.createLinearLayout(getActivity());
			sv.addView(ll1);
			ll.addView(sv);

			ll1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);



			// LOGIN //
			{
				// Both layouts are created before the checkbox listeners below because those
				// listeners refer to them.
				loginLayout = vf.createLinearLayout(getActivity());
				keyLayout = vf.createLinearLayout(getActivity());


	        	nameField = vf.createEditText(getActivity(), remoteAccount.general_name);
	        	ll1.addView(vf.createHeader(getActivity(), "Name"));
	        	ll1.addView(nameField);
				
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createHeader(getActivity(), "Connection"));
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Host"));
				
				// Inflated without attaching to container. The view is added to ll1 by hand, and
				// container only supplies the layout parameters.
				View hostConfig = inflater.inflate(R.layout.part_edittextbutton1, container, false);
				hostField = (EditText) hostConfig.findViewById(R.id.EditText01);
	        	hostField.setText(remoteAccount._dest_host);
	        	((Button) hostConfig.findViewById(R.id.Button01)).setText("Search");
	        	((Button) hostConfig.findViewById(R.id.Button01)).setOnClickListener(new SearchClickListener());
	        	ll1.addView(hostConfig);
	        	
	        	ll1.addView(vf.createSpacer(getActivity()));
	        	ll1.addView(vf.createLabel(getActivity(), "Port"));
				portField = vf.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
				ll1.addView(portField);
				
				// Login
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createHeader(getActivity(), "Login"));
				// The listener is attached after the box is created with its stored state, so
				// building the view does not run it; only toggles made afterwards do.
				anonymousCheck = vf.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
				ll1.addView(anonymousCheck);


				// Only visibility changes here. validate's authentication rule reads the checkbox
				// states, not the visibility.
				anonymousCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
						if (isChecked) loginLayout.setVisibility(View.GONE);
						else loginLayout.setVisibility(View.VISIBLE);
					}

				});

				loginLayout.addView(vf.createSpacer(getActivity()));
				loginLayout.addView(vf.createLabel(getActivity(), "Username"));
				usernameField = vf.createEditText(getActivity(), remoteAccount._login_username);
				loginLayout.addView(usernameField);
				
				// password
				loginLayout.addView(vf.createSpacer(getActivity()));
				loginLayout.addView(vf.createLabel(getActivity(), "Password"));
				passwordCheck = vf.createCheckBox(getActivity(), "Enable password login", remoteAccount._login_password_enabled);
				loginLayout.addView(passwordCheck);


				// Shows the password field only while password login is checked. Its text is kept
				// and still saved when it is hidden.
				passwordCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
						if (isChecked) passwordField.setVisibility(View.VISIBLE);
						else passwordField.setVisibility(View.GONE);
					}

				});

				passwordField = vf.createEditText(getActivity(), remoteAccount._login_password);
				passwordField.setInputType(129);
				loginLayout.addView(passwordField);
				
				// Matches the initial visibility to the stored flag, because the listener above
				// does not run for the initial state.
				if (!remoteAccount._login_password_enabled) passwordField.setVisibility(View.GONE);

				// key
				loginLayout.addView(vf.createSpacer(getActivity()));
				loginLayout.addView(vf.createLabel(getActivity(), "Key"));
				keyCheck = vf.createCheckBox(getActivity(), "Enable key login", remoteAccount._login_key_enabled);
				loginLayout.addView(keyCheck);


				// Shows the reminder each time key login is turned on, since the key is read again
				// from the stored location whenever the app authenticates.
				keyCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							keyLayout.setVisibility(View.VISIBLE);
							AppUtils.showAlert(getActivity(), "Information", "Make sure you don't remove the key on your device. When we try to authenticate we will use the key and for that we will need to load the key from the path given.");
						} else {
							keyLayout.setVisibility(View.GONE);
						}
					}

				});
				
				keyLayout.addView(vf.createSpacer(getActivity()));
				keyLayout.addView(vf.createLabel(getActivity(), "Key password"));
				keyPassphraseField = vf.createEditText(getActivity(), remoteAccount._login_key_passphrase);
				keyPassphraseField.setInputType(129);
				keyLayout.addView(keyPassphraseField);
				
				keyLayout.addView(vf.createSpacer(getActivity()));
				keyLayout.addView(vf.createLabel(getActivity(), "Private key location"));
				View keyLocationConfig1 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
				privateKeyField = (EditText) keyLocationConfig1.findViewById(R.id.EditText01);
	        	privateKeyField.setText(remoteAccount._login_key_privatekeyloc);
	        	((Button) keyLocationConfig1.findViewById(R.id.Button01)).setText("Browse");
	        	((Button) keyLocationConfig1.findViewById(R.id.Button01)).setOnClickListener(new PrivateKeyBrowseListener());
	        	keyLayout.addView(keyLocationConfig1);
				
				keyLayout.addView(vf.createSpacer(getActivity()));
				keyLayout.addView(vf.createLabel(getActivity(), "Public key location"));
				View keyLocationConfig2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
				publicKeyField = (EditText) keyLocationConfig2.findViewById(R.id.EditText01);
	        	publicKeyField.setText(remoteAccount._login_key_publickeyloc);
	        	((Button) keyLocationConfig2.findViewById(R.id.Button01)).setText("Browse");
	        	((Button) keyLocationConfig2.findViewById(R.id.Button01)).setOnClickListener(new PublicKeyBrowseListener());
	        	keyLayout.addView(keyLocationConfig2);
	        	
	        	// The key section goes in last, below username and password, and sits inside the
	        	// login section.
	        	loginLayout.addView(keyLayout);
	        	
	        	if (!remoteAccount._login_key_enabled) {
	        		keyLayout.setVisibility(View.GONE);
	        	}


				// Hidden first and then shown unless anonymous is stored. The result is the same
				// as setting visibility from the flag.
				loginLayout.setVisibility(View.GONE);
				ll1.addView(loginLayout);

				if (!remoteAccount._login_anonymous) {
					loginLayout.setVisibility(View.VISIBLE);
				}

			}


			return ll;
		}



		/**
		 * Handles the document picker result for either key field, matched by request code. A
		 * cancel returns without touching the field. If data is null or the permission call fails,
		 * the exception is logged and shown in an alert, and the field keeps its old text.
		 */
		@SuppressLint("NewApi")
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			if (requestCode==privateKeyRequestCode) {
				if (resultCode == RESULT_CANCELED) return;

				try {
					Uri uri = data.getData();

					// The persistable read grant keeps the picked content URI readable after the
					// app restarts. The key is loaded from this stored location later.
					getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The field holds the content URI string, not a file path. Older devices use
					// the in-app browser, which stores a plain path instead.
					privateKeyField.setText(uri.toString());
					String data2 = uri.toString();
					data2 = "data:" + data2;

				} catch (Exception e) {
					Log.e("onActivityResult", "err", e);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
				}
			}

			// Same handling as above for the public key, which goes into publicKeyField.
			if (requestCode==publicKeyRequestCode) {
				if (resultCode == RESULT_CANCELED) return;

				try {
					Uri uri = data.getData();

					getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					publicKeyField.setText(uri.toString());
					String data2 = uri.toString();
					data2 = "data:" + data2;

				} catch (Exception e) {
					Log.e("onActivityResult", "err", e);
					AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
				}
			}

		}



		/**
		 * Reads "_DataRemoteaccounts" from the bundle returned by getArguments(). If it is absent or
		 * unreadable, an empty account is used so the view code never meets a null.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			new PreferenceStore(getActivity());

			try {
				if (getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception ex) {
			}

			if (remoteAccount==null) remoteAccount = new DataRemoteaccounts();

		}

		/**
		 * Copies the General-tab widgets into da and returns the same object. Text is trimmed.
		 * Port text that does not parse falls back to the baseline port; for example, an empty
		 * field on a new account gives 22. If an exception occurs part way, fields already
		 * assigned stay written and the rest keep their previous values in da.
		 */
		public DataRemoteaccounts applyTo(DataRemoteaccounts da) {

			try {

                // Starts from the baseline port so that unparseable text keeps the stored value
                // instead of failing the whole apply.
                Integer port = remoteAccount._dest_port1;
                try { port = Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}

				// other
				da.general_name = nameField.getText().toString().trim();

				// login
				da._dest_host = hostField.getText().toString().trim();
				da._dest_port1 = port;
				da._login_anonymous = anonymousCheck.isChecked();
				da._login_username = usernameField.getText().toString().trim();
				da._login_password_enabled = passwordCheck.isChecked();
				da._login_password = passwordField.getText().toString().trim();
				da._login_key_enabled = keyCheck.isChecked();
				da._login_key_passphrase = keyPassphraseField.getText().toString().trim();
				da._login_key_privatekeyloc = privateKeyField.getText().toString().trim();
				da._login_key_publickeyloc = publicKeyField.getText().toString().trim();


			} catch (Exception e) {}

			return da;
		}

		/**
		 * Returns true and shows an alert at the first failed rule. The order is name, host, port,
		 * then authentication. Authentication needs either key login with a private key location
		 * or password login enabled; the password text itself is not required. Anonymous login
		 * needs neither.
		 */
		public boolean validate() {

			// check everything
			try {

				if (nameField.getText().toString().trim().equals("")) {
				    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}

	        	// Host must be non-blank and contain no '/'. For example, "example.org/files" is
	        	// rejected while "example.org" passes.
	        	if (hostField.getText().toString().trim().equals("")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
	        	} else if (hostField.getText().toString().trim().contains("/")) {
	        		AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
					return true;
	        	}

	        	if (portField.getText().toString().trim().equals("")) {
	        		AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
					return true;
	        	} else {
	        		// The untrimmed text is parsed. Text that does not parse, such as a number
	        		// beyond int range, falls back to the baseline port and passes. "0" or a
	        		// negative number fails.
	        		Integer temp1 = remoteAccount._dest_port1;
                    try { temp1 = Integer.parseInt(portField.getText().toString()); } catch (Exception e) {}
	        		if (temp1<=0) {
	        			AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
		        		return true;
	        		}
	        	}
	        	
	        	if (keyCheck.isChecked()) {
		        	if (privateKeyField.getText().toString().trim().equals("")) {
		        		AppUtils.showAlert(getActivity(), "Error", "You did not select a valid private key location on the 'General' tab.");
						return true;
		        	} 
	        	} else {
	        		if (!anonymousCheck.isChecked() && !passwordCheck.isChecked()) {
	        			AppUtils.showAlert(getActivity(), "Error", "You need to enable at least one type of authentication on the 'General' tab.");
						return true;
	        		}
	        	}

			} catch (Exception ex) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + ex.getMessage());
				return true;
			}

			return false;
		}

		/**
		 * Compares the trimmed widget values with the baseline and returns at the first
		 * difference. A null string in the baseline never equals the text, so an empty field
		 * against a null name counts as a change. Any exception is swallowed and reported as no
		 * changes.
		 */
		public boolean hasChanges() {
			try {
                // Uses the same parse fallback as applyTo, so port text that does not parse is not
                // by itself reported as a change.
                Integer port = remoteAccount._dest_port1;
                try { port = Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}

	        	if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) return true;
	        	if (!hostField.getText().toString().trim().equals(remoteAccount._dest_host)) return true;
	        	if (port!=remoteAccount._dest_port1) return true;
	        	if (anonymousCheck.isChecked()!=remoteAccount._login_anonymous) return true;
	        	if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username)) return true;
	        	if (passwordCheck.isChecked()!=remoteAccount._login_password_enabled) return true;
	        	if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password)) return true;
	        	if (keyCheck.isChecked()!=remoteAccount._login_key_enabled) return true;
	        	if (!keyPassphraseField.getText().toString().trim().equals(remoteAccount._login_key_passphrase)) return true;
	        	if (!privateKeyField.getText().toString().trim().equals(remoteAccount._login_key_privatekeyloc)) return true;
	        	if (!publicKeyField.getText().toString().trim().equals(remoteAccount._login_key_publickeyloc)) return true;
			} catch (Exception ex) {}
			return false;
		}



		/**
		 * Opens a DNS-SD browse dialog for the "_ssh._tcp.local." service type. Tapping a result
		 * fills the host when it is non-empty and the port when it is non-zero, and fills the name
		 * only while the name field is blank, so a name the user typed is kept.
		 */
		public void showServerSearchDialog() {

			AlertDialog.Builder ab = pd.createBonjourDialog(getActivity(), "SCP Servers", "_ssh._tcp.local.");

			pd.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					// The dialog is dismissed before the item is read, and any failure in reading
					// the item is ignored.
					if (searchDialog!=null) {
						try { searchDialog.dismiss(); } catch (Exception e) {}
					}
					try{
						DataOther b = pd.bonjourItems.get(position);

						if (nameField.getText().toString().trim().equals(""))
							nameField.setText(b._bonjourlist_name);

						if (!b._bonjourlist_hostaddress.equals(""))
							hostField.setText(b._bonjourlist_hostaddress);

						if (b._bonjourlist_port!=0)
							portField.setText(""+b._bonjourlist_port);
					} catch (Exception e) { }
				}
			});

			// Refresh stops the current discovery and calls this method again, which builds a new
			// builder and a new dialog and replaces searchDialog.
			ab.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (searchDialog!=null) {
						try { searchDialog.dismiss(); } catch (Exception e) {}
					}
	            	pd.stopDiscovery();
	            	showServerSearchDialog();
	            }
	        });

			// Close and cancel both stop discovery. Close also dismisses the dialog explicitly.
			ab.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (searchDialog!=null) {
						try { searchDialog.dismiss(); } catch (Exception e) {}
					}
	            	pd.stopDiscovery();
	            }
	        });

			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	pd.stopDiscovery();
	            }
	        });

			try {
				// The shown dialog is kept so the handlers above can dismiss it. If show throws,
				// the exception is swallowed and searchDialog keeps its previous value.
				searchDialog = ab.show();
			} catch (Exception e) {}

			return;
		}

		/**
		 * Wired to the Search button next to the host field.
		 */
		final class SearchClickListener implements View.OnClickListener {
			@Override
			public void onClick(View arg0) {
				
				showServerSearchDialog();

	        	return;
			}

		}

		/**
		 * Mirrors PublicKeyBrowseListener except for the dialog title, the request code and the
		 * target field.
		 */
		final class PrivateKeyBrowseListener implements View.OnClickListener {
			@Override
			public void onClick(View arg0) {

				// From API 21 the system document picker is used and the result arrives in onActivityResult(int,
				// int, Intent) under privateKeyRequestCode. Older devices use the in-app browser,
				// which stores a plain path.
				if (Build.VERSION.SDK_INT >= 21) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, privateKeyRequestCode);
				} else {

					AlertDialog.Builder ab = pd.createFileBrowserDialog(getActivity(), "Select private key", null, "", null);

					// In the in-app browser, tapping a folder lists it and keeps the dialog open.
					// Tapping a file puts its path into the field and closes the dialog.
					pd.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

							DataOther b = pd.fileItems.get(position);

							if (!b._filelist_file_isfile) {
								try {
									pd.listDirectory(b._filelist_file_path);
								} catch (Exception e) {
									// If listing by the item's own path throws, the entry in
									// folderPaths at the same position is listed instead.
									// fileItems and folderPaths are read with the same index.
									pd.listDirectory(pd.folderPaths.get(position));
								}
							} else {
								// The path for a file comes from folderPaths at the tapped
								// position, not from the DataOther item.
								String omp = pd.folderPaths.get(position);
								privateKeyField.setText(omp);
								if (searchDialog!=null) {
									searchDialog.dismiss();
								}
							}
						}
					});

					// Cancelling only shows a notice. The private key field keeps its old text.
					ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
						}
					});

					// Stored in searchDialog so that the file-click handler can dismiss it.
					searchDialog = ab.show();

				}

	        	return;
			}

		}

		/**
		 * Same flow as the private key browser, but the result goes to publicKeyField and the
		 * picker uses publicKeyRequestCode.
		 */
		final class PublicKeyBrowseListener implements View.OnClickListener {
			@Override
			public void onClick(View arg0) {

				if (Build.VERSION.SDK_INT >= 21) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, publicKeyRequestCode);
				} else {

					AlertDialog.Builder ab = pd.createFileBrowserDialog(getActivity(), "Select public key", null, "", null);

					pd.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

							DataOther b = pd.fileItems.get(position);

							if (!b._filelist_file_isfile) {
								try {
									pd.listDirectory(b._filelist_file_path);
								} catch (Exception e) {
									pd.listDirectory(pd.folderPaths.get(position));
								}
							} else {
								String omp = pd.folderPaths.get(position);
								publicKeyField.setText(omp);
								if (searchDialog!=null) {
									searchDialog.dismiss();
								}
							}
						}
					});

					ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
						}
					});

					searchDialog = ab.show();

				}

	        	return;
			}

		}

	}

	/**
	 * Advanced tab: connection tuning, charset, cipher, forwarding, custom commands, X11, client
	 * version, metadata and proxy. Like GeneralFragment, it reads its baseline account from the
	 * arguments and compares against it in hasChanges.
	 */
	public static class AdvancedFragment extends Fragment {

		

		ViewFactory vf = new ViewFactory();

		DataRemoteaccounts remoteAccount = null;



		/**
		 * Visible only while the selected proxy type value is not the empty string.
		 */
		LinearLayout proxyLayout;
        Spinner proxyTypeSpinner;
        /**
         * Parallel arrays: a spinner position indexes both, with the label shown and the value
         * stored. Value "" means no proxy.
         */
        String[] proxyTypeLabels;
        String[] proxyTypeValues;
		EditText proxyHostField;
		EditText proxyPortField;
        /**
         * Nested inside proxyLayout, so it is hidden whenever the proxy section is hidden,
         * whatever the anonymous checkbox says.
         */
        LinearLayout proxyLoginLayout;
        CheckBox proxyAnonymousCheck;
        EditText proxyUsernameField;
        EditText proxyPasswordField;

		CheckBox strictHostKeyCheck;

		CheckBox compressionCheck;

		EditText connectTimeoutField;
		EditText connectionTimeoutField;

		EditText aliveCountMaxField;
		EditText aliveIntervalField;

		EditText startFolderField;

        Spinner charsetSpinner;
        /**
         * Parallel to charsetValues. Index 0 is "Automatic", with value "".
         */
        String[] charsetLabels;
        String[] charsetValues;

        Spinner cipherSpinner;
        String[] cipherLabels;
        /**
         * Parallel to cipherLabels. The stored values are "auto", "none", "default" and "aes".
         */
        String[] cipherValues;

		CheckBox xForwardingCheck;
		CheckBox agentForwardingCheck;

		/**
		 * Visible only while custom commands are enabled. validate requires the text only while it
		 * is visible.
		 */
		LinearLayout customCommandsLayout;
		CheckBox customCommandsCheck;
		EditText customCommandsField;

		/**
		 * Holds the X11 host, port and cookie fields. It is visible only while X11 is enabled.
		 */
		LinearLayout x11Layout;
		CheckBox x11Check;
		EditText x11HostField;
		EditText x11PortField;
		EditText x11CookieField;

		EditText clientVersionField;

		CheckBox preserveMetadataCheck;



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout ll = vf.createLinearLayout(getActivity());

			ScrollView sv = vf.createScrollView(getActivity());
			LinearLayout ll1 = vf.createLinearLayout(getActivity());
			sv.addView(ll1);
			ll.addView(sv);

			ll1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);



			// WIDGETS START
			{
				x11Layout = vf.createLinearLayout(getActivity());
				customCommandsLayout = vf.createLinearLayout(getActivity());

				proxyLayout = vf.createLinearLayout(getActivity());
				proxyLoginLayout = vf.createLinearLayout(getActivity());

				ll1.addView(vf.createHeader(getActivity(), "Connection"));



				// Connection
				compressionCheck = vf.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
				ll1.addView(compressionCheck);

                strictHostKeyCheck = vf.createCheckBox(getActivity(), "Enable strict host key checking", remoteAccount._login_key_stricthostkeychecking);
                ll1.addView(strictHostKeyCheck);

				// Connect timout
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Connect timeout (ms)"));
				// Both timeouts use plain text fields and are stored as strings. applyTo
				// normalises them through an int parse.
				connectTimeoutField = vf.createEditText(getActivity(), remoteAccount._ssh_connect_timeout_string);
				ll1.addView(connectTimeoutField);
				
				// Conection timeout
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Connection timeout (ms)"));
				connectionTimeoutField = vf.createEditText(getActivity(), remoteAccount._ssh_connection_timeout_string);
				ll1.addView(connectionTimeoutField);

				// Connetion alive
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Connection alive max count"));
				// Count and interval use number fields, and validate requires them to be
				// non-blank.
				aliveCountMaxField = vf.createNumberEditText(getActivity(), remoteAccount._ssh_server_alivecountmax, 0, 999999);
				ll1.addView(aliveCountMaxField);
				
				// Connetion alive interval
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Connection alive interval"));
				aliveIntervalField = vf.createNumberEditText(getActivity(), remoteAccount._ssh_server_aliveinterval, 0, 999999);
				ll1.addView(aliveIntervalField);

				// start folder
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createLabel(getActivity(), "Start folder"));
				startFolderField = vf.createEditText(getActivity(), remoteAccount._dest_startfolder);
				ll1.addView(startFolderField);

				// charset
				ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createHeader(getActivity(), "Charset"));

				// create charset labels/values
                charsetSpinner = new Spinner(getActivity());
                ArrayList<String> arrCharset = new ArrayList<String>();
                SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
                arrCharset.add("");
                for (String str : availableCharsets.keySet()) {
                    arrCharset.add(str);
                }
                charsetLabels = arrCharset.toArray(new String[0]);
                charsetValues = arrCharset.toArray(new String[0]);
                charsetLabels[0] = "Automatic";
                charsetValues[0] = "";

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                charsetSpinner.setAdapter(adapter);

                // Selects the entry whose value equals the stored name. If nothing matches,
                // including a null name, the spinner stays at position 0, "Automatic".
                for (int i = 0; i<charsetValues.length; i++) {
                    if (charsetValues[i].equals(remoteAccount._charset_name)) {
                        charsetSpinner.setSelection(i);
                        break;
                    }
                }
                ll1.addView(charsetSpinner);

                // cipher
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "Cipher"));

                cipherSpinner = new Spinner(getActivity());

                // Four fixed choices. A new account arrives with "auto", which selects position 0.
                cipherLabels = new String[4];
                cipherValues = new String[4];

                cipherLabels[0] = "Automatically";
                cipherLabels[1] = "None";
                cipherLabels[2] = "Default";
                cipherLabels[3] = "AES";

                cipherValues[0] = "auto";
                cipherValues[1] = "none";
                cipherValues[2] = "default";
                cipherValues[3] = "aes";

                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cipherLabels);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cipherSpinner.setAdapter(adapter2);

                // Same matching as for the charset: the first equal value wins, and no match
                // leaves position 0.
                for (int i = 0; i<cipherValues.length; i++) {
                    if (cipherValues[i].equals(remoteAccount._ssh_cipher_type)) {
                        cipherSpinner.setSelection(i);
						break;
                    }
                }
                ll1.addView(cipherSpinner);

                // forwarding
                ll1.addView(vf.createSpacer(getActivity()));
				ll1.addView(vf.createHeader(getActivity(), "Forwarding"));

				xForwardingCheck = vf.createCheckBox(getActivity(), "Enable X forwarding", remoteAccount._ssh_xforwarding_enable);
                ll1.addView(xForwardingCheck);

                agentForwardingCheck = vf.createCheckBox(getActivity(), "Enable agent forwarding", remoteAccount._ssh_agentforwarding_enable);
                ll1.addView(agentForwardingCheck);

                // custom command
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "Custom commands"));

				customCommandsCheck = vf.createCheckBox(getActivity(), "Enable custom commands", remoteAccount._scp_customcommands_enable);
				ll1.addView(customCommandsCheck);

                // Visibility is all this listener changes. The visibility then decides whether
                // validate requires the commands text.
                customCommandsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            customCommandsLayout.setVisibility(View.GONE);
                        } else {
                            customCommandsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                });

				customCommandsLayout.addView(vf.createSpacer(getActivity()));
				customCommandsLayout.addView(vf.createLabel(getActivity(), "Commands"));

                customCommandsField = vf.createEditText(getActivity(), remoteAccount._scp_customcommands_data);
                customCommandsLayout.addView(customCommandsField);

				ll1.addView(customCommandsLayout);

				// Matches the initial visibility to the stored flag, because the listener does not
				// run for the initial state.
				if (!remoteAccount._scp_customcommands_enable) {
					customCommandsLayout.setVisibility(View.GONE);
				}

                // x11
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "X11"));

				x11Check = vf.createCheckBox(getActivity(), "Enable X11", remoteAccount._ssh_x11_enable);
                ll1.addView(x11Check);

				// Same visibility pattern as custom commands. The visibility decides whether
				// validate requires the X11 host and port.
				x11Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							x11Layout.setVisibility(View.GONE);
						} else {
							x11Layout.setVisibility(View.VISIBLE);
						}
					}

				});

                x11Layout.addView(vf.createSpacer(getActivity()));
                x11Layout.addView(vf.createLabel(getActivity(), "Host"));

                x11HostField = vf.createEditText(getActivity(), remoteAccount._ssh_x11_host);
				x11Layout.addView(x11HostField);

				x11Layout.addView(vf.createSpacer(getActivity()));
				x11Layout.addView(vf.createLabel(getActivity(), "Port"));

				x11PortField = vf.createNumberEditText(getActivity(), remoteAccount._ssh_x11_port, 0, 999999);
				x11Layout.addView(x11PortField);

				x11Layout.addView(vf.createSpacer(getActivity()));
				x11Layout.addView(vf.createLabel(getActivity(), "Cookie"));

				x11CookieField = vf.createEditText(getActivity(), remoteAccount._ssh_x11_cookie);
				x11Layout.addView(x11CookieField);

				ll1.addView(x11Layout);

				// Matches the initial visibility of the X11 section to the stored flag.
				if (!remoteAccount._ssh_x11_enable) {
					x11Layout.setVisibility(View.GONE);
				}

				// client version
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "Client version"));

                clientVersionField = vf.createEditText(getActivity(), remoteAccount._ssh_client_version);
                ll1.addView(clientVersionField);

                // other
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "Other"));

				preserveMetadataCheck = vf.createCheckBox(getActivity(), "Preserve file metadata", remoteAccount._other_file_preservermetadata);
				ll1.addView(preserveMetadataCheck);

				// proxy
                ll1.addView(vf.createSpacer(getActivity()));
                ll1.addView(vf.createHeader(getActivity(), "Proxy"));

				// create proxy type labels/values
                proxyTypeSpinner = new Spinner(getActivity());

                proxyTypeLabels = new String[4];
                proxyTypeValues = new String[4];

                proxyTypeLabels[0] = "None";
                proxyTypeLabels[1] = "HTTP Tunnel";
                proxyTypeLabels[2] = "Socks v4";
                proxyTypeLabels[3] = "Socks v5";

                proxyTypeValues[0] = "";
                proxyTypeValues[1] = "httptunnel";
                proxyTypeValues[2] = "socks4";
                proxyTypeValues[3] = "socks5";

                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                proxyTypeSpinner.setAdapter(adapter3);

                // Selects the stored proxy type. A type that does not match leaves position 0,
                // "None".
                for (int i = 0; i<proxyTypeValues.length; i++) {
                    if (proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
                        proxyTypeSpinner.setSelection(i);
						break;
                    }
                }
                ll1.addView(proxyTypeSpinner);

                // Shows the proxy section for any type other than None. The catch covers a
                // position outside proxyTypeValues.
                proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (proxyTypeValues[position].equals("")) {
                                proxyLayout.setVisibility(View.GONE);
                            } else {
                                proxyLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {}
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                proxyLayout.addView(vf.createSpacer(getActivity()));
                proxyLayout.addView(vf.createLabel(getActivity(), "Host"));

                proxyHostField = vf.createEditText(getActivity(), remoteAccount._proxy_host);
                proxyLayout.addView(proxyHostField);

                proxyLayout.addView(vf.createSpacer(getActivity()));
                proxyLayout.addView(vf.createLabel(getActivity(), "Port"));

                proxyPortField = vf.createNumberEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
                proxyLayout.addView(proxyPortField);

				proxyAnonymousCheck = vf.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._proxy_login_anonymous);
				proxyLayout.addView(proxyAnonymousCheck);

				proxyAnonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) proxyLoginLayout.setVisibility(View.GONE);
						else proxyLoginLayout.setVisibility(View.VISIBLE);
					}

				});

                proxyLoginLayout.addView(vf.createSpacer(getActivity()));
                proxyLoginLayout.addView(vf.createLabel(getActivity(), "Username"));

                proxyUsernameField = vf.createEditText(getActivity(), remoteAccount._proxy_username);
                proxyLoginLayout.addView(proxyUsernameField);

                // password
                proxyLoginLayout.addView(vf.createSpacer(getActivity()));
                proxyLoginLayout.addView(vf.createLabel(getActivity(), "Password"));

				proxyPasswordField = vf.createEditText(getActivity(), remoteAccount._proxy_password);
				proxyPasswordField.setInputType(129);
                proxyLoginLayout.addView(proxyPasswordField);

				// Hidden first and shown below for a stored non-empty type. The proxy host, port
				// and anonymous checkbox were added above, so the login block is appended after
				// them.
				proxyLayout.setVisibility(View.GONE);
                ll1.addView(proxyLayout);

                if (!remoteAccount._proxy_type.equals("")) {
                    proxyLayout.setVisibility(View.VISIBLE);
                }

				// Shown unless the stored proxy login is anonymous. It still stays hidden while
				// proxyLayout is hidden.
				proxyLoginLayout.setVisibility(View.GONE);
				proxyLayout.addView(proxyLoginLayout);

                if (!remoteAccount._proxy_login_anonymous) {
                    proxyLoginLayout.setVisibility(View.VISIBLE);
                }
			}
			// WIDGETS END
			
			return ll;
		}

		/**
		 * Loads the baseline account from the bundle returned by getArguments(), falling back to an empty one
		 * when it is absent.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null) {
					remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
				}
			} catch (Exception ex) {}
			if (remoteAccount==null) remoteAccount = new DataRemoteaccounts();
			
		}

		/**
		 * Copies the Advanced-tab widgets into da and returns it. Numeric text that does not parse
		 * keeps the baseline value. Spinner positions map back through the value arrays; for
		 * example, cipher position 3 stores "aes" and proxy position 0 stores "". An exception
		 * part way leaves the earlier assignments in place.
		 */
		public DataRemoteaccounts applyTo(DataRemoteaccounts da) {

			try {

                String connectTimeout = remoteAccount._ssh_connect_timeout_string;
                // Parsing and re-stringifying normalises the text. For example, " 0300 " becomes
                // "300", while "abc" keeps the baseline string.
                try { connectTimeout = Integer.parseInt(connectTimeoutField.getText().toString().trim()) + ""; } catch (Exception e) {}
                String connectionTimeout = remoteAccount._ssh_connection_timeout_string;
                try { connectionTimeout = Integer.parseInt(connectionTimeoutField.getText().toString().trim()) + ""; } catch (Exception e) {}
                Integer serverAliveCount = remoteAccount._ssh_server_alivecountmax;
                try { serverAliveCount = Integer.parseInt(aliveCountMaxField.getText().toString().trim()); } catch (Exception e) {}
                Integer serverAliveInterval = remoteAccount._ssh_server_aliveinterval;
                try { serverAliveInterval = Integer.parseInt(aliveIntervalField.getText().toString().trim()); } catch (Exception e) {}
                Integer x11Port = remoteAccount._ssh_x11_port;
                try { x11Port = Integer.parseInt(x11PortField.getText().toString().trim()); } catch (Exception e) {}
                
                Integer proxyPort = remoteAccount._proxy_port;
                try { proxyPort = Integer.parseInt(proxyPortField.getText().toString().trim()); } catch (Exception e) {}

                da._login_key_stricthostkeychecking = strictHostKeyCheck.isChecked();

				// compression
                da._compression_enabled = compressionCheck.isChecked();

				// connection
                da._ssh_connect_timeout_string = connectTimeout;
                da._ssh_connection_timeout_string = connectionTimeout;
                da._ssh_server_alivecountmax = serverAliveCount;
                da._ssh_server_aliveinterval = serverAliveInterval;

				// start folder
                da._dest_startfolder = startFolderField.getText().toString().trim();

				// charset
                da._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];

				// cipher
                da._ssh_cipher_type = cipherValues[cipherSpinner.getSelectedItemPosition()];

				// forwarding
                da._ssh_xforwarding_enable = xForwardingCheck.isChecked();
                da._ssh_agentforwarding_enable = agentForwardingCheck.isChecked();

				// custom
				da._scp_customcommands_enable = customCommandsCheck.isChecked();
                da._scp_customcommands_data = customCommandsField.getText().toString().trim();

				// X11
				da._ssh_x11_enable = x11Check.isChecked();
                da._ssh_x11_host = x11HostField.getText().toString().trim();
                da._ssh_x11_port = x11Port;
                da._ssh_x11_cookie = x11CookieField.getText().toString().trim();

				// client version
                da._ssh_client_version = clientVersionField.getText().toString().trim();

				// other
                da._other_file_preservermetadata = preserveMetadataCheck.isChecked();

				// proxy
                da._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                da._proxy_host = proxyHostField.getText().toString().trim();
                da._proxy_port = proxyPort;
                da._proxy_login_anonymous = proxyAnonymousCheck.isChecked();
                da._proxy_username = proxyUsernameField.getText().toString().trim();
                da._proxy_password = proxyPasswordField.getText().toString().trim();


			} catch (Exception e) {}

			return da;
		}

		/**
		 * Checks blank fields in a fixed order and alerts at the first one found. Most checks
		 * depend on isShown, so a field is required only while it and every enclosing layout are
		 * visible. For example, proxy type "socks5" with anonymous off needs host, port, username
		 * and password; type None needs none of them. The two timeout fields are not checked.
		 */
		public boolean validate() {

			// check everything
			try {

				// Count and interval are always shown, so they are required whatever the other
				// settings are.
				if (aliveCountMaxField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a connection alive count (or 0 to be unlimited) on the 'Advanced' tab.");
					return true;
				}

                if (aliveIntervalField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a connection interval (or 0 to disable) on the 'Advanced' tab.");
                    return true;
                }

                // isShown is false while customCommandsLayout is gone, so a disabled
                // custom-commands section is skipped.
                if (customCommandsField.isShown()) {
                    if (customCommandsField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter custom commands on the 'Advanced' tab.");
                        return true;
                    }
                }

                if (x11HostField.isShown()) {
                    if (x11HostField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter an X11 host on the 'Advanced' tab.");
                        return true;
                    }
                }

                if (x11PortField.isShown()) {
                    if (x11PortField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter an X11 port on the 'Advanced' tab.");
                        return true;
                    }
                }

                // The proxy host and port checks apply only while proxyLayout is visible, that is,
                // while the proxy type is not None.
                if (proxyHostField.isShown()) {
                    if (proxyHostField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                        return true;
                    }
                }

                if (proxyPortField.isShown()) {
                    if (proxyPortField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
                        return true;
                    }
                }

                // The username and password checks also need proxyLoginLayout to be visible, which
                // means proxy anonymous login is unchecked.
                if (proxyUsernameField.isShown()) {
                    if (proxyUsernameField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
                        return true;
                    }
                }

                if (proxyPasswordField.isShown()) {
                    if (proxyPasswordField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
                        return true;
                    }
                }

            } catch (Exception ex) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + ex.getMessage());
				return true;
			}

			return false;
		}

		/**
		 * Rebuilds the values applyTo would write and compares each with the baseline, returning
		 * at the first difference. Integer.parseInt rejects surrounding spaces, so such text keeps
		 * the baseline value here. Any exception is swallowed and reported as no changes.
		 */
		public boolean hasChanges() {
			try {
                String connectTimeout = remoteAccount._ssh_connect_timeout_string;
                // Normalising through an int means "0300" in the field equals a stored "300" and
                // is not reported as a change.
                try { connectTimeout = Integer.parseInt(connectTimeoutField.getText().toString()) + ""; } catch (Exception e) {}
                String connectionTimeout = remoteAccount._ssh_connection_timeout_string;
                try { connectionTimeout = Integer.parseInt(connectionTimeoutField.getText().toString()) + ""; } catch (Exception e) {}
                Integer serverAliveCount = remoteAccount._ssh_server_alivecountmax;
                try { serverAliveCount = Integer.parseInt(aliveCountMaxField.getText().toString()); } catch (Exception e) {}
                Integer serverAliveInterval = remoteAccount._ssh_server_aliveinterval;
                try { serverAliveInterval = Integer.parseInt(aliveIntervalField.getText().toString()); } catch (Exception e) {}
            	Integer x11Port = remoteAccount._ssh_x11_port;
                try { x11Port = Integer.parseInt(x11PortField.getText().toString()); } catch (Exception e) {}
            	
            	Integer proxyPort = remoteAccount._proxy_port;
                try { proxyPort = Integer.parseInt(proxyPortField.getText().toString()); } catch (Exception e) {}

            	if (strictHostKeyCheck.isChecked()!=remoteAccount._login_key_stricthostkeychecking) return true;

				// compression
				if (compressionCheck.isChecked()!=remoteAccount._compression_enabled) return true;

				// connection
	        	if (!connectTimeout.equals(remoteAccount._ssh_connect_timeout_string)) return true;
	        	if (!connectionTimeout.equals(remoteAccount._ssh_connection_timeout_string)) return true;
	        	if (serverAliveCount!=remoteAccount._ssh_server_alivecountmax) return true;
	        	if (serverAliveInterval!=remoteAccount._ssh_server_aliveinterval) return true;

				// start folder
	        	if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;

				// charset
	        	if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;

				// cipher
	        	if (!cipherValues[cipherSpinner.getSelectedItemPosition()].equals(remoteAccount._ssh_cipher_type)) return true;

				// forwarding
	        	if (xForwardingCheck.isChecked()!=remoteAccount._ssh_xforwarding_enable) return true;
	        	if (agentForwardingCheck.isChecked()!=remoteAccount._ssh_agentforwarding_enable) return true;

				// custom
				if (customCommandsCheck.isChecked()!=remoteAccount._scp_customcommands_enable) return true;
	        	if (!customCommandsField.getText().toString().trim().equals(remoteAccount._scp_customcommands_data)) return true;

				// X11
	        	if (x11Check.isChecked()!=remoteAccount._ssh_x11_enable) return true;
	        	if (!x11HostField.getText().toString().trim().equals(remoteAccount._ssh_x11_host)) return true;
	        	if (x11Port!=remoteAccount._ssh_x11_port) return true;
	        	if (!x11CookieField.getText().toString().trim().equals(remoteAccount._ssh_x11_cookie)) return true;

				// client version
	        	if (!clientVersionField.getText().toString().trim().equals(remoteAccount._ssh_client_version)) return true;

				// other
	        	if (preserveMetadataCheck.isChecked()!=remoteAccount._other_file_preservermetadata) return true;

				// proxy
	        	if (!proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type)) return true;
	        	if (!proxyHostField.getText().toString().trim().equals(remoteAccount._proxy_host)) return true;
	        	if (proxyPort!=remoteAccount._proxy_port) return true;
	        	if (proxyAnonymousCheck.isChecked()!=remoteAccount._proxy_login_anonymous) return true;
	        	if (!proxyUsernameField.getText().toString().trim().equals(remoteAccount._proxy_username)) return true;
	        	if (!proxyPasswordField.getText().toString().trim().equals(remoteAccount._proxy_password)) return true;

			} catch (Exception ex) {}

			return false;
		}
	}
}
