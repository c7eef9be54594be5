/*
 * Edits file manager settings. FileManagerSettingsFragment, tagged "settings", holds the editable
 * state, while this activity adds the Save item and the close handling. Save calls
 * validateSettings, and only a false result leads to saveAndReturn, which copies the fragment's
 * values into a new DataFilemanagerSettings and returns it with the incoming DataSaveSettings and
 * source string. Back and Up go through confirmClose, which asks whether to save or disregard only
 * when the fragment reports changes.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

public class viewSettingsFilemanager extends AppCompatActivity {
	DataSaveSettings saveSettings = null;
	DataFilemanagerSettings filemanagerSettings = null;
	String fromSource = "";

	@Override
	public void onBackPressed() {
		confirmClose();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		// Read failures are swallowed; the null fields get defaults below, so the fragment always
		// receives non-null arguments.
		try {
			if (getIntent().getExtras()!=null) {
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
				filemanagerSettings = (DataFilemanagerSettings)getIntent().getExtras().getSerializable("_DataFilemanagerSettings");
				fromSource = getIntent().getExtras().getString("_from");
			}
		}catch(Exception e) {}

		if (saveSettings==null) saveSettings = new DataSaveSettings();
		if (filemanagerSettings==null) filemanagerSettings = new DataFilemanagerSettings();
		if (fromSource==null) fromSource = "";

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Settings");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, FileManagerSettingsFragment.newInstance(fromSource, saveSettings, filemanagerSettings), "settings");
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the only custom item; 5 combines show-if-room with with-text.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
                .setIcon(R.drawable.ic_action_save_dark), 5);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		confirmClose();
	    		return true;
	    	case 1:
	    		// A true result, whether from a validation error or an exception, keeps the screen
	    		// open.
	    		if (!validateSettings()) saveAndReturn();
	    		return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Returns the fragment's hasValidationError() result. Any exception shows an error and returns true,
	 * which also stops the save.
	 */
	public boolean validateSettings() { 
		try {
			// The fragment is looked up by the tag set in onCreate. If it is missing, the call
			// throws and is reported as an error.
			boolean allDone = ((FileManagerSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings")).hasValidationError();
			if (allDone)
				return true;
			else
				return false;

		} catch(Exception e) {
			DialogHelper.showMessage(viewSettingsFilemanager.this,"Error","An error occured during the validation: " + e.getMessage());
			return true;
		}		
	}
	
	public boolean hasUnsavedChanges() {
		try {
			// Any exception, such as the fragment not being found, counts as no changes, so
			// closing then skips the prompt.
			return ((FileManagerSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings")).settingsChanged();

		} catch(Exception e) {
		}
		return false;
	}
	
	public void saveAndReturn() {
    	//fill filemanagersettings
    	try {
    		FileManagerSettingsFragment fragment = (FileManagerSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings");
    		// A fresh object is filled instead of the incoming filemanagerSettings, so the result
    		// holds only what saveToSettings writes.
    		DataFilemanagerSettings dataFilemanagerSettings = new DataFilemanagerSettings();
    		fragment.saveToSettings(dataFilemanagerSettings);
    		
    		Intent i = new Intent();
    		i.putExtra("_DataFilemanagerSettings", dataFilemanagerSettings);
    		// saveSettings and fromSource are passed back as this activity holds them, so the
    		// caller gets its context along with the new settings.
    		i.putExtra("_DataSaveSettings", saveSettings);
    		i.putExtra("_from", fromSource);
    		setResult(RESULT_OK,i);
		    finish();

		} catch(Exception e) {
			// On failure the screen stays open with an error message, and no result is set.
			DialogHelper.showMessage(viewSettingsFilemanager.this,"Error","An error occured during the saving: " + e.getMessage());
		}
    }
	
	public void confirmClose() {		
		// The Save button repeats the menu's validate-then-save step. Disregard and the no-changes
		// path both return RESULT_CANCELED with no data.
		if (hasUnsavedChanges()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewSettingsFilemanager.this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	                if (!validateSettings()) saveAndReturn();
				}
			}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED,null); 
			    	finish();
				}
			}).setCancelable(true);
			AlertDialog ad = alertDialog.create();
			ad.show();
		} else {
			setResult(RESULT_CANCELED,null); 
	    	finish();
		}
    }
}
