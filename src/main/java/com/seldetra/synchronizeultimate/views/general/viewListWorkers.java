/*
 * Hosts SyncWorkersFragment in the left panel of a single-panel layout and starts the background
 * service if it is not already running. The fragment is added under the tag "Start". When the
 * state is saved, the selected tab is read from that tagged fragment and stored under the key
 * "tab".
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

public class viewListWorkers extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		// Starts the service only when DialogHelper reports it is not running, so no second start
		// request is sent.
		if (!DialogHelper.isServiceRunning(this)) {
			startService(new Intent(this, serviceAll.class));
		}
		
		if (savedInstanceState!=null) {
			try {
				savedInstanceState.getInt("tab");
			} catch (Exception e) {
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppFlavor.getAppName(this, "current"));

		setContentView(R.layout.start_panels_single);

		// The tag "Start" is the one onSaveInstanceState uses to find this fragment again.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_left, SyncWorkersFragment.newInstance(), "Start");
		ft.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())
	    {
	    	case android.R.id.home:
				// Up closes this activity instead of navigating to a parent.
				this.finish();
				return true;
	    }
	    return super.onOptionsItemSelected(item);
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
		try {
			// The tab is stored only when the tagged fragment can be cast to MainFragment;
			// otherwise the exception is caught and nothing is stored.
			MainFragment fragmentLeft = (MainFragment) getSupportFragmentManager().findFragmentByTag("Start");
			if (fragmentLeft!=null)
				outState.putInt("tab", fragmentLeft.selectedTab);
		} catch (Exception e) {
		}
        // Called after the tab is added so the superclass saves it along with its own state.
        super.onSaveInstanceState(outState);
    }
	
}
