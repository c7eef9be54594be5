/*
 * Hosts UnlockFragment under the tag "purchase", passing it the caller's source string and the
 * saved settings taken from the intent extras. Back and the Up button both go through
 * finishWithResult. The caller therefore receives the same RESULT_OK, with no data, however the
 * screen is closed.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

public class viewPurchase extends AppCompatActivity {
	DataSaveSettings saveSettings = null;
	DataFilemanagerSettings filemanagerSettings = null;
	String fromSource = "";

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		// Missing or mistyped extras are swallowed. Each field then gets a non-null default, so
		// the fragment never receives null.
		try {
			if (getIntent().getExtras() != null) {
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
				filemanagerSettings = (DataFilemanagerSettings)getIntent().getExtras().getSerializable("_DataFilemanagerSettings");
				fromSource = getIntent().getExtras().getString("_from");
			}
		} catch (Exception e) {	}

		if (saveSettings == null) saveSettings = new DataSaveSettings();
		if (filemanagerSettings==null) filemanagerSettings = new DataFilemanagerSettings();
		if (fromSource==null) fromSource = "";

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// The title is the subtitle padding from ThemeHelper followed by "Purchase".
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Purchase");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, UnlockFragment.newInstance(fromSource, saveSettings), "purchase");
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithResult();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shared exit path: it sets RESULT_OK with no intent data, then finishes.
	 */
	public void finishWithResult() {
		setResult(RESULT_OK);

		finish();
	}
}
