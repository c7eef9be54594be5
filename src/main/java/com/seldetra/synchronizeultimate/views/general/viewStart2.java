/*
 * An activity that reads start-up options from its launching intent and shows one screen fragment
 * filling the content area, picked by a string key. onCreate applies the theme, builds a
 * PurchaseManager, copies the intent extras into fields (turning nulls into empty strings), then
 * replaces the content with the chosen fragment tagged by that key. Activity results are offered
 * to the PurchaseManager first, and the action bar's up button acts as back.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

public class viewStart2 extends AppCompatActivity {
    /**
     * Created in onCreate and consulted first for every activity result.
     */
    public PurchaseManager activityHelper;
    /**
     * Stays null when there are no extras or reading them fails; only the log fragment receives
     * it.
     */
    DataSyncprofiles syncProfiles;
    boolean startup = false;
    /**
     * The empty-string defaults let the equals checks in onCreate run even when no extras arrive.
     */
    String viewWhat = "";
    String filemanagerSession = "";
    String startWhat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity starts with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        activityHelper = new PurchaseManager(this, this);

        // Any exception while reading extras, such as a failed cast of "_DataSyncprofiles", is
        // caught and ignored, keeping whatever fields were already set.
        try {
            if (getIntent().getExtras() != null) {

                startup = getIntent().getExtras().getBoolean("_startup", false);
                viewWhat = getIntent().getExtras().getString("_startup_viewwhat");
                filemanagerSession = getIntent().getExtras().getString("_startup_filemanager_session");
                startWhat = getIntent().getExtras().getString("_start_what");
                syncProfiles = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");

            }
        } catch (Exception e) {
        }

        // getString returns null for a missing key, overwriting the defaults; these checks restore
        // them. Example: an intent with only "_startup" gives startWhat null, reset to "", so the
        // overview fragment is shown.
        if (viewWhat == null) {
            viewWhat = "";
        }
        if (filemanagerSession == null) {
            filemanagerSession = "";
        }
        if (startWhat == null) {
            startWhat = "";
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Show the fragment named by "_start_what", the overview by default
        ft.replace(android.R.id.content,
                startWhat.equals("overview") ? OverviewFragment.newInstance(startup, viewWhat) :
                        startWhat.equals("filemanager") ? FileManagerFragment.newInstance(startup, viewWhat, filemanagerSession) :
                                startWhat.equals("syncprofiles") ? SyncProfilesFragment.newInstance(startup, viewWhat) :
                                        startWhat.equals("remoteaccounts") ? RemoteAccountsFragment.newInstance(startup, viewWhat) :
                                                startWhat.equals("log") ? LogFragment.newInstance(syncProfiles) :
                                                        startWhat.equals("settings") ? SettingsFragment.newInstance() :
                                                                startWhat.equals("help") ? HelpFragment.newInstance() :
                                                                        startWhat.equals("about") ? com.seldetra.synchronizeultimate.views.general.AboutFragment.newInstance() :
                                                                                OverviewFragment.newInstance(startup, viewWhat), startWhat);
        // commit schedules the replacement to run later instead of performing it immediately.
        ft.commit();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the PurchaseManager consumed the result, so the superclass never
        // sees it.
        if (activityHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button in the action bar: go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
