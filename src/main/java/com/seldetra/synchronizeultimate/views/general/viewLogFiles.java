/*
 * Hosts SyncLogFragment for one worker. It reads a worker id, a start tag, a URL data string and
 * serialized settings from the intent extras, and replaces each missing value with an empty string
 * or a new DataSaveSettings. It then places the fragment in the content area under the start tag.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.os.Bundle;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

public class viewLogFiles extends AppCompatActivity {
	DataSaveSettings saveSettings = null;

	String urlDataString = "";
	String startWhat = "";
	String workerUniqueId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		// Any failure reading extras, such as a wrong serialized type, is swallowed, and the
		// fields fall back to their defaults below.
		try {
			if (getIntent().getExtras() != null) {
				workerUniqueId = getIntent().getExtras().getString("_DataWorkerThread_uniqueid");
				startWhat = getIntent().getExtras().getString("_start_what");
				urlDataString = getIntent().getExtras().getString("_url_data_string");

				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }

		if (workerUniqueId==null) workerUniqueId="";
		if (startWhat==null) startWhat="";
		if (urlDataString==null) urlDataString="";
		if (saveSettings == null) saveSettings = new DataSaveSettings();

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace swaps in a new fragment instance on every onCreate, including after recreation;
		// the tag may be an empty string.
		transaction.replace(android.R.id.content, SyncLogFragment.newInstance(saveSettings, workerUniqueId), startWhat);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up performs the plain back action, so no result is set.
				super.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
