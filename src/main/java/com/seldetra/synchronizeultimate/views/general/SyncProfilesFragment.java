/*
 * Shows the sync profiles held by a bound serviceAll instance in a RecyclerView and lets the user
 * create, edit, clone, export, start, stop, sort and remove them. onCreateView binds to the
 * service, and onServiceConnected calls refreshList. refreshList sorts the service's own profile
 * and worker lists in place, builds a SyncProfileAdapter over those same lists, and starts a
 * one-second timer that redraws or rebuilds the list. Results from the editor and the wizard
 * return to onActivityResult under editRequestCode; that code replaces the profile with the same
 * unique id, saves, and reschedules its rules. Creating a profile or opening the wizard first
 * tries to show an interstitial ad, and runs the action directly when none is shown. Export
 * serializes and encrypts one profile, then writes it either to a document the user picks or to a
 * cache file shared through a send intent.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.AesCipher;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.adapters.SyncProfileAdapter;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SyncProfilesFragment extends Fragment {

    /**
     * The same PickerDialogs instance builds the pre-API-21 save dialog, and the save button later
     * reads its fileNameField and displayPath. Creating and reading must therefore go through this
     * one object.
     */
    PickerDialogs pickerDialogs = new PickerDialogs();

    // Array of choices
    boolean [] cloneChoices;
    /**
     * Labels for the export chooser. Index 0 is email and index 1 is save, which are the
     * arrayPosition values that showExportDialog branches on.
     */
    String[] exportOptions;

    /**
     * Opened in onActivityCreated. The remove actions use it from background threads to delete the
     * stored file records of removed profiles.
     */
    SyncFilesDao syncFilesDao;

    /**
     * Null until onServiceConnected and set back to null on disconnect. Its syncProfiles,
     * syncThreads, remoteAccounts and settings are the live objects this screen reads, sorts and
     * changes.
     */
    serviceAll syncService = null;
    /**
     * Holds the persisted sort key under "syncprofilesdefault_sort" and the last export folder
     * under "syncprofilesdefault_exportsaveloc".
     */
    PreferenceStore prefs;

    View rootView;
    RecyclerView recyclerView;
    /**
     * The four animations are loaded once in onCreateView and replayed by toggleFabMenu each time
     * the floating menu opens or closes.
     */
    Animation fabOpenAnim;
    Animation fabCloseAnim;
    Animation rotateForward;
    Animation rotateBackward;
    /**
     * fabMain only expands or collapses the menu; fabWizard and fabNew start the actual actions.
     */
    FloatingActionButton fabMain;
    FloatingActionButton fabWizard;
    FloatingActionButton fabNew;

    /**
     * Created in onActivityCreated, which runs after onCreateView. The button listeners set up in
     * onCreateView therefore reach it only when clicked, not while the view is being built.
     */
    AdManager adManager;
    /**
     * Read from the "_startup_viewwhat" argument in onActivityCreated; a missing value is turned
     * into an empty string there.
     */
    String startupViewWhat = "";
    /**
     * Request code shared by the editor and the wizard, so onActivityResult handles both kinds of
     * result in one branch.
     */
    int editRequestCode = 5;
    /**
     * Position of the last clicked or long-clicked row, read as an index into
     * syncService.syncProfiles. Dialog callbacks read it later, so it must still point at the same
     * profile when they run.
     */
    int selectedIndex = 0;
    /**
     * One of ten keys that the comparator in refreshList compares against; any other value falls
     * back to case-insensitive name ascending.
     */
    String sortOrder = "nameasc";
    /**
     * The visibility setContentVisible last applied, so a repeated call with the same value
     * returns without touching the views.
     */
    boolean contentShown = false;
    /**
     * True while the wizard and new buttons are expanded. onFabMainClick passes it as
     * toggleFabMenu's hidden flag, so each click flips the state.
     */
    Boolean fabMenuOpen = false;

    /**
     * Factory storing both values in the argument bundle under "_startup" and "_startup_viewwhat",
     * which onActivityCreated reads back.
     */
    static SyncProfilesFragment newInstance(boolean startup, String startupViewWhat) {
        SyncProfilesFragment f = new SyncProfilesFragment();

        Bundle args = new Bundle();
        args.putBoolean("_startup", startup);
        args.putString("_startup_viewwhat", startupViewWhat);
        f.setArguments(args);

        return f;
    }

    /**
     * Teardown stops the refresh timer first so no further tick posts work to an activity being
     * destroyed. It then unbinds the service, unregisters the status receiver and releases the
     * ads. Each step has its own try, so one failure does not skip the later steps. For example,
     * unregisterReceiver throws when registration never succeeded, and the ads are still released.
     * super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {

        if (refreshTimer != null) {

            try {
                refreshTimer.cancel();
            } catch (Exception ignored) {
            }

            try {
                refreshTimer = null;
            } catch (Exception ignored) {
            }
        }

        try {
            // Undoes the bindService call from onCreateView; an exception here, such as when the
            // bind never happened, is ignored.
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(statusReceiver);
        }catch (Exception ignored) { }
        try {
            if(adManager!=null)adManager.destroyBanner();
        }catch (Exception ignored) { }
        try {
            try{adManager.releaseAds();}catch(Exception ignored){}
            try{adManager=null;} catch(Exception ignored){}
        }catch (Error ignored) { }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        // The banner pauses before the fragment's own pause runs; onResume resumes it only after
        // super.onResume.
        try {
            if(adManager!=null)adManager.pauseBanner();
        }catch (Exception ignored) { }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if(adManager!=null)adManager.resumeBanner();
        }catch (Exception ignored) { }
    }

    /**
     * Builds the list screen, styles and wires the three floating buttons, registers the status
     * receiver and binds the service. When the fragment instance already holds a service reference
     * because its view is being rebuilt, the list is refreshed directly instead of binding again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.list_view_fabmenu1, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // These three calls need rootView to be inflated. While the service is unbound,
        // showContent(false) returns early inside setContentVisible, and updateEmptyState hides
        // the empty text.
        setEmptyText(getString(R.string.nothing_yet));
        showContent(false);
        updateEmptyState();

        // color
        int colorPrimary = Color.parseColor("#008AD5");
        // Reads the theme's colorPrimary; resolveAttribute with resolveRefs true puts the resolved
        // color in typedValue.data. If anything fails, the parsed fallback color stays in place.
        try{
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            colorPrimary = typedValue.data;
        }catch (Exception | Error ex) {};
        // The same lookup for colorPrimaryDark, which becomes the ripple color of all three
        // buttons.
        int colorPrimaryDark = Color.parseColor("#008AD5");
        try{
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            colorPrimaryDark = typedValue.data;
        }catch (Exception | Error ex) {};

        fabMain = rootView.findViewById(R.id.fab_1);
        // Setting both the background color and the tint list makes the theme color apply to the
        // button body.
        fabMain.setBackgroundColor(colorPrimary);
        fabMain.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
        fabMain.setRippleColor(colorPrimaryDark);
        fabMain.setImageResource(R.drawable.ic_action_new_dark);
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabMainClick();
            }
        });


        fabWizard = rootView.findViewById(R.id.fab_2);
        fabWizard.setBackgroundColor(colorPrimary);
        fabWizard.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
        fabWizard.setRippleColor(colorPrimaryDark);
        fabWizard.setImageResource(R.drawable.icon_wizard_white);
        fabWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback is registered before showInterstitial so that closing an ad opens
                // the wizard and preloads the next ad. When showInterstitial returns false, no ad
                // was shown and the wizard opens at once, so it opens exactly once on either path.
                adManager.setCallback(new AdManager.InterstitialCallback() {
                    @Override
                    public void onAdLoaded() {}

                    @Override
                    public void onAdFailedToLoad(int errorCode) {}

                    @Override
                    public void onAdClosed() {
                        openWizard();
                        adManager.reloadInterstitial();
                    }
                });
                if(!adManager.showInterstitial()){
                    openWizard();
                }
            }
        });


        fabNew = rootView.findViewById(R.id.fab_3);
        fabNew.setBackgroundColor(colorPrimary);
        fabNew.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
        fabNew.setRippleColor(colorPrimaryDark);
        fabNew.setImageResource(R.drawable.ic_action_new_dark);
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same ad-then-action pattern as the wizard button, but leading to openNewProfile.
                adManager.setCallback(new AdManager.InterstitialCallback() {
                    @Override
                    public void onAdLoaded() {}

                    @Override
                    public void onAdFailedToLoad(int errorCode) {}

                    @Override
                    public void onAdClosed() {
                        openNewProfile();
                        adManager.reloadInterstitial();
                    }
                });
                if(!adManager.showInterstitial()) {
                    openNewProfile();
                }
            }
        });

        // Loaded after the buttons exist; toggleFabMenu uses them and is only reached through
        // clicks or an edit result.
        fabOpenAnim = AnimationUtils.loadAnimation(getActivity(),  R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(getActivity(),  R.anim.fab_close);
        rotateForward = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_forward);
        rotateBackward = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_backward);


        try {
            // Listens for broadcasts whose action is the package name for "current" plus
            // ".status". Registration failures are ignored, and onDestroy() unregisters it.
            getActivity().registerReceiver(statusReceiver, new IntentFilter(AppFlavor.getPackageName(getActivity(), "current") + ".status"));
        } catch (Exception e) {
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The list is first filled when
        // onServiceConnected calls refreshList.
        if (syncService == null) {
            try {
                Intent mIntent = new Intent(getActivity(), serviceAll.class);
                getActivity().bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        } else {
            refreshList();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids 1 to 7 belong to the items added in onCreateOptionsMenu. Any other id, or one
        // handleMenuAction rejects, goes to the default handling.
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The seven items use ids 1 to 7, in the same order as the branches in handleMenuAction:
        // add, wizard, start all, stop all, delete all, refresh and sort.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 1, 0, getString(R.string.add)).setIcon(R.drawable.ic_action_new_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 2, 0, getString(R.string.wizard)).setIcon(R.drawable.ic_action_new_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 3, 0, getString(R.string.start_all)).setIcon(R.drawable.ic_action_play_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 4, 0, getString(R.string.stop_all)).setIcon(R.drawable.ic_action_stop_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 5, 0, getString(R.string.delete_all)).setIcon(R.drawable.ic_action_remove_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 6, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_action_refresh_dark),
                4
        );

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 7, 0, getString(R.string.sort)).setIcon(R.drawable.ic_action_import_export_dark),
                4
        );


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, after onCreateView, because the ad manager is built from the activity; the
        // button listeners only use it once clicked.
        adManager = new AdManager(getActivity());

        try {
            // Both arguments are read defensively. Missing arguments or a failure leave
            // startupViewWhat at its field default, and a null string value is then replaced by an
            // empty string.
            if(getArguments() != null) {
                getArguments().getBoolean("_startup", false);
                startupViewWhat = getArguments().getString("_startup_viewwhat");
            }
        } catch (Exception e) { }
        if(startupViewWhat==null) startupViewWhat="";

        syncFilesDao = new SyncFilesDao(getActivity());
        // Opening the DAO may fail; the error is ignored, and the delete threads later catch their
        // own failures.
        try{syncFilesDao.open();}catch(Exception | Error ignored){}

        prefs = new PreferenceStore(getActivity());
        // Restores the sort chosen last time; "nameasc" applies when nothing has been saved.
        sortOrder = prefs.getString("syncprofilesdefault_sort", "nameasc");

        ProfileItemCallback itemCallback = new ProfileItemCallback();
        //set title
        if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null && getActivity().findViewById(R.id.fragment_right)==null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(SyncProfilesFragment.this) + "Sync profiles");

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        //load the interstitial if enough memory is free.
        try{
            // Heap headroom is the maximum heap minus the used part (totalMemory minus
            // freeMemory). For example, with a 256 MiB maximum, 100 MiB allocated and 40 MiB free,
            // 60 MiB is used and the headroom is 196 MiB. That is above the 15 MiB threshold
            // (15,728,640 bytes), so the interstitial is loaded.
            if((Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))>(15*1024*1024)) {
                adManager.loadInterstitial((AppCompatActivity)getActivity(), "interstitial_syncprofiles", false, false, true);
                adManager.reloadInterstitial();
            }
        }catch(Exception | Error ex){}

    }

    /**
     * Two request codes are handled. exportRequestCode writes the pending export into the document
     * the user created. editRequestCode merges a profile returned by the editor or the wizard into
     * the service list. A cancelled result returns early in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == exportRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            // The returned intent carries the URI of the document the user created.
            if (data != null) {
                try {
                    Uri uri = data.getData();
                    String PathHolder = "Uri: " + uri.toString();


                    // The document URI is opened in "w" mode through the content resolver, and a
                    // FileOutputStream on its descriptor receives the raw bytes.
                    ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w"); // open
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());


                    //write to file
                    byte[] data1 = SettingsStorage.serialize(exportProfile);

                    try {
                        data1 = AesCipher.encryptBytes(data1, "EXPORT_KEY_PLACEHOLDER");
                    } catch (Exception e) {
                    }


                    // The stream is flushed and closed before the descriptor, so all bytes are
                    // handed over before the document is released.
                    fileOutputStream.write(data1);
                    fileOutputStream.flush();
                    fileOutputStream.close(); // close
                    pfd.close(); // close


                }catch (Exception e) {
                }
            }

        }

        if (requestCode == editRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            try {
                // Passing true collapses the floating menu, so the wizard and new buttons are
                // folded away after a completed edit.
                toggleFabMenu(true);
            }catch (Exception e) {
            }

            try {
                // The returned "_DataSyncprofiles" extra holds the edited or newly built profile;
                // a null extra means there is nothing to merge.
                DataSyncprofiles _dataSyncprofiles = (DataSyncprofiles) data.getSerializableExtra("_DataSyncprofiles");

                if (_dataSyncprofiles==null)return;

                // first stop & remove.
                syncService.stopSync(_dataSyncprofiles.general_uniqueid);
                // The old copy's running sync and its alarms are stopped by unique id before the
                // list entry is replaced.
                syncService.cancelAlarms(_dataSyncprofiles.general_uniqueid);
                // An explicit iterator is needed to remove entries while walking the list. Every
                // entry with the same unique id is dropped, so an edited profile replaces its old
                // copy, and a profile with a new id is simply appended.
                Iterator<DataSyncprofiles> iterator = syncService.syncProfiles.iterator();
                while (iterator.hasNext()) {
                    DataSyncprofiles dataSyncprofiles = iterator.next();
                    if (dataSyncprofiles.general_uniqueid.equals(_dataSyncprofiles.general_uniqueid))iterator.remove();
                }

                // An id shorter than three characters after trimming, such as an empty one from a
                // new profile, gets a freshly generated id. A uniqueint below 10 gets the next
                // free value. Both are computed against the list after the old copy was removed.
                if (_dataSyncprofiles.general_uniqueid.trim().length()<3) _dataSyncprofiles.general_uniqueid = SettingsStorage.generateUniqueIdForProfiles(syncService.syncProfiles);
                if (_dataSyncprofiles.general_uniqueint<10) _dataSyncprofiles.general_uniqueint = SettingsStorage.nextFreeUniqueInt(syncService.syncProfiles);

                // The profile is appended, the whole list is saved, and its rules are rescheduled.
                // The append position does not matter because refreshList re-sorts the list.
                syncService.syncProfiles.add(_dataSyncprofiles);
                syncService.saveData();
                syncService.rescheduleSyncRules(_dataSyncprofiles);

                refreshList();

            } catch (Exception e) {
            }
        }
    }

    /**
     * When the hosting activity is a viewStart1 or viewStart2 and its activityHelper.hasItemQuota
     * returns true for the current profile count, nothing happens. Otherwise any open clone dialog
     * is dismissed, and a new one asks which parts to keep. Pressing clone copies the profile with
     * a new id and a free name, then saves and reschedules it.
     */
    public void cloneProfile(final DataSyncprofiles dataSyncprofiles){
        try {
            if(getActivity() instanceof viewStart1){
                if(((viewStart1)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
            }else if(getActivity() instanceof viewStart2){
                if(((viewStart2)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
            }

            if (dataSyncprofiles==null)return;
            if(cloneDialog!=null)cloneDialog.dismiss();

            // Defaults on first use: keep include/exclude rules, conditions and notifications, and
            // drop start/stop rules. The array lives in a field, so later clones in the same
            // fragment start from the user's last choices.
            if(cloneChoices==null){
                cloneChoices = new boolean[4];
                cloneChoices[0]=true;
                cloneChoices[1]=false;
                cloneChoices[2]=true;
                cloneChoices[3]=true;
            }

            // The item order must match the cloneChoices indices 0 to 3 read by the positive
            // button.
            final CharSequence[] items = {
                    getString(R.string.keep_item).replace("%item%", getString(R.string.incl_excl_rule)),
                    getString(R.string.keep_item).replace("%item%", getString(R.string.start_stop_rules)),
                    getString(R.string.keep_item).replace("%item%", getString(R.string.conditions)),
                    getString(R.string.keep_item).replace("%item%", getString(R.string.notifications))
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.clone));
            builder.setMultiChoiceItems(items, cloneChoices,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                            // remember the state of the toggled choice
                            if (isChecked) {
                                cloneChoices[indexSelected] = true;
                            } else {
                                cloneChoices[indexSelected] = false;
                            }
                        }
                    })
                    // Set the action buttons
                    .setPositiveButton(getString(R.string.clone), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                boolean keep_inclexcl = cloneChoices[0];
                                boolean keep_startstop = cloneChoices[1];
                                boolean keep_conditions = cloneChoices[2];
                                boolean keep_notifications = cloneChoices[3];

                                // The copy gets a newly generated unique id so it never shares
                                // alarms, records or list replacement with its source.
                                DataSyncprofiles tempprofile = (DataSyncprofiles) dataSyncprofiles.clone();
                                tempprofile.general_uniqueid = SettingsStorage.generateUniqueIdForProfiles(syncService.syncProfiles);

                                // Each part the user chose not to keep is emptied on the copy.
                                if(!keep_inclexcl)tempprofile.general_data_inclexcl.clear();
                                if(!keep_startstop)tempprofile.general_data_startstop.clear();
                                if(!keep_conditions)tempprofile.general_data_conditions.clear();
                                if(!keep_notifications)tempprofile.general_data_notifications.clear();

                                //name
                                String old_name = tempprofile.general_name+" - 1";
                                // Suffixes are tried from " - 1" upward until no profile has that
                                // name. For example, with source "Photos" and "Photos - 1" already
                                // present, the first check fails, cop supplies 2, "Photos - 2" is
                                // free, and the copy takes that name.
                                int cop = 2;
                                while(SettingsStorage.hasProfileNamed(syncService.syncProfiles, old_name)){
                                    old_name = tempprofile.general_name+" - "+cop;
                                    cop++;
                                }
                                tempprofile.general_name = old_name;

                                // Added, saved and rescheduled in the same order as an edit
                                // result, then redrawn.
                                syncService.syncProfiles.add(tempprofile);
                                syncService.saveData();
                                syncService.rescheduleSyncRules(tempprofile);

                                refreshList();

                                Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) { }

                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The dialog is dismissed through the field assigned below, which
                                // holds the dialog currently showing.
                                cloneDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    })
            ;
            cloneDialog = builder.create();
            cloneDialog.show();
        } catch (Exception e) { }
    }

    /**
     * Kept so that a second cloneProfile call can dismiss a clone dialog that is still open before
     * showing a new one.
     */
    AlertDialog cloneDialog;

    /**
     * Switches between the empty-text view and the content container, with optional fades. It
     * returns early while the service is unbound or has no profiles, and when the requested state
     * equals contentShown. Hiding sets the content to INVISIBLE rather than GONE, so it keeps its
     * layout space.
     */
    public void setContentVisible(boolean visible, boolean animate) {
        if (syncService==null) return;
        if (syncService.syncProfiles.size()<1) return;
        if (contentShown == visible) {
            return;
        }
        contentShown = visible;
        if (visible) {
            if (animate) {
                rootView.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                rootView.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            rootView.findViewById(R.id.tv_empty_id).setVisibility(View.GONE);
            rootView.findViewById(R.id.cl_content).setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                rootView.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                rootView.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            rootView.findViewById(R.id.tv_empty_id).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cl_content).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The pre-API-21 save dialog, kept so its cancel button can dismiss it.
     */
    AlertDialog saveDialog=null;
    /**
     * Rebuilt on every handleMenuAction call. Its ten entries go in pairs, ascending then
     * descending, for name, created, edited, running and started last, matching the index mapping
     * in the sort dialog.
     */
    String[] sortOptions;

    /**
     * The profile being exported, kept in a field because on API 21+ the document picker's result
     * arrives later in onActivityResult, which reads it from here.
     */
    DataSyncprofiles exportProfile = null;
    int exportRequestCode = 12;
    /**
     * Offers email or save. Email writes an encrypted file to the cache and shares it. Save uses
     * the document picker on API 21+, and on older systems a file dialog that writes directly.
     */
    public void showExportDialog(final DataSyncprofiles _dataSyncprofiles) {
        exportProfile = _dataSyncprofiles;

        exportOptions = new String[]{
                getString(R.string.email),
                getString(R.string.save)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(exportOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arrayPosition) {
                try {

                    if (arrayPosition == 0) {
                        //email
                        Calendar c = Calendar.getInstance();
                        // The name is "syncprofile_" plus a four-digit year, two-digit month and
                        // day, "_", two-digit hour, minute and second, then ".servrsult".
                        // Calendar.MONTH counts from zero, hence the +1, and leftPad turns a month
                        // of 3 into "03" and an hour of 9 into "09".
                        String file_name = "syncprofile_" + AppUtils.leftPad("" + c.get(Calendar.YEAR), "0", 4) + AppUtils.leftPad("" + (c.get(Calendar.MONTH) + 1), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.DAY_OF_MONTH), "0", 2) + "_" + AppUtils.leftPad("" + c.get(Calendar.HOUR_OF_DAY), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.MINUTE), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.SECOND), "0", 2) + ".servrsult";


                        // Written under a "temp" folder in the external cache directory. The
                        // folder is created when missing, and any earlier file at the same path is
                        // deleted before writing.
                        String FileName = getActivity().getExternalCacheDir()+"/temp/"+file_name;
                        File file = new File(FileName);
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) parentFile.mkdirs();
                        FileUtils.deleteRecursively(new File(FileName));

                        byte[] data1 = SettingsStorage.serialize(exportProfile);

                        try {
                            data1 = AesCipher.encryptBytes(data1, "EXPORT_KEY_PLACEHOLDER");
                        } catch (Exception e) {
                        }

                        FileUtils.writeBytesToFile(file, data1);

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("application/octet-stream");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        i.putExtra(Intent.EXTRA_SUBJECT, "");
                        i.putExtra(Intent.EXTRA_TEXT, "");
                        // The file goes out as a content URI from FileProvider. The authority is
                        // the package name plus ".fileprovider.genericfileprovider", and
                        // getUriForFile throws when no configured provider matches that authority
                        // and path.
                        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider", file));
                        // Lets the receiving app read the content URI without any storage
                        // permission of its own.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        getActivity().startActivity(Intent.createChooser(i, getString(R.string.send)));

                    } else if (arrayPosition == 1) {



                        Calendar c = Calendar.getInstance();
                        String file_name = "syncprofile_" + AppUtils.leftPad("" + c.get(Calendar.YEAR), "0", 4) + AppUtils.leftPad("" + (c.get(Calendar.MONTH) + 1), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.DAY_OF_MONTH), "0", 2) + "_" + AppUtils.leftPad("" + c.get(Calendar.HOUR_OF_DAY), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.MINUTE), "0", 2) + AppUtils.leftPad("" + c.get(Calendar.SECOND), "0", 2) + ".servrsult";

                        // On API 21 and above, the user creates the target document; the actual
                        // write happens in onActivityResult under exportRequestCode.
                        if (Build.VERSION.SDK_INT >= 21) {

                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/octet-stream");
                            intent.putExtra(Intent.EXTRA_TITLE, file_name);

                            startActivityForResult(intent, exportRequestCode);
                        }else{

                            // The folder comes from the last export location, or the external
                            // storage root when none is stored. It falls back to "/" when the
                            // stored path does not exist or the storage root could not be read.
                            String name = "/";
                            try {
                                name = Environment.getExternalStorageDirectory().getAbsolutePath();
                            }catch(Exception ignored){}
                            String dirr = prefs.getString("syncprofilesdefault_exportsaveloc", name);
                            if(!FileUtils.exists2(dirr))dirr="/";

                            AlertDialog.Builder builder = pickerDialogs.createFileSaveDialog(getActivity(), getString(R.string.save), file_name, null, dirr, null);
                            // Add the buttons
                            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The extension is added when missing, so "backup" is saved as
                                    // "backup.servrsult".
                                    String file_name_2 = pickerDialogs.fileNameField.getText().toString();
                                    if (!file_name_2.endsWith(".servrsult"))file_name_2+=".servrsult";
                                    String file_save_to2 = pickerDialogs.displayPath + "/" + file_name_2;


                                    // The chosen folder is stored before the checks, so it becomes
                                    // the next default even when writing is then refused.
                                    prefs.putString("syncprofilesdefault_exportsaveloc", pickerDialogs.displayPath+"/");
                                    if (!FileUtils.isWritable(pickerDialogs.displayPath+"/")) {
                                        AppUtils.showAlert(getActivity(), getString(R.string.error), "It seems like the directory isn't writable.");
                                        return;
                                    }
                                    // An existing file with that name is reported and left
                                    // untouched instead of being overwritten.
                                    if(FileUtils.exists2(file_save_to2)){
                                        AppUtils.showAlert(getActivity(), getString(R.string.error), "There already exists a file with the same name in that folder. Please try again.");
                                        return;
                                    }


                                    byte[] data1 = SettingsStorage.serialize(exportProfile);

                                    try {
                                        data1 = AesCipher.encryptBytes(data1, "EXPORT_KEY_PLACEHOLDER");
                                    } catch (Exception e) {
                                    }

                                    FileUtils.writeBytesToFile(new File(file_save_to2), data1);
                                    try {
                                        Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (saveDialog != null)
                                        saveDialog.dismiss();

                                }
                            });
                            // builder.show returns the created dialog, which is kept for the
                            // cancel button.
                            saveDialog = builder.show();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Only valid after onCreateView has inflated rootView.
     */
    public void setEmptyText(String str) {
        ((TextView) rootView.findViewById(R.id.tv_empty_id)).setText(str);
    }

    /**
     * Passes the profile together with the full profile list, the remote accounts and the
     * settings. The edited profile comes back through onActivityResult under editRequestCode.
     */
    public void openEditor(DataSyncprofiles _dataSyncprofiles){
        try {
            Intent myIntent = new Intent(getActivity(), viewSyncProfile.class);
            myIntent.putExtra("_DataSyncprofiles", _dataSyncprofiles);
            myIntent.putExtra("_DataSyncprofiles_Array", syncService.syncProfiles);
            myIntent.putExtra("_DataRemoteaccounts_Array", syncService.remoteAccounts);
            myIntent.putExtra("_DataSaveSettings", syncService.settings);
            startActivityForResult(myIntent, editRequestCode);
        }catch (Exception e){}
    }

    /**
     * A running profile opens the action menu, where stop, information and log are offered; a
     * stopped profile goes straight to the editor.
     */
    public void onProfileClicked(int index){
        selectedIndex = index;
        if (syncService.syncProfiles.get(index).general_is_started) {
            showProfileMenu(index);
        }else {
            openEditor(syncService.syncProfiles.get(selectedIndex));
        }
    }

    /**
     * Handles option ids 1 to 7 and returns true for each, or false for any other id. Add and
     * wizard go through the interstitial. Start all, stop all and remove all ask for confirmation
     * first. Refresh redraws the list. Sort shows a chooser and stores the chosen key.
     */
    public boolean handleMenuAction(int menu_id){
        sortOptions = new String[] {
                getString(R.string.asc_x).replace("%item%", getString(R.string.name)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.name)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.created)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.created)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.edited)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.edited)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.running)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.running)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.started_last)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.started_last))
        };
        if (menu_id==1){
            adManager.setCallback(new AdManager.InterstitialCallback() {
                @Override
                public void onAdLoaded() {}

                @Override
                public void onAdFailedToLoad(int errorCode) {}

                @Override
                public void onAdClosed() {
                    openNewProfile();
                    adManager.reloadInterstitial();
                }
            });
            if(!adManager.showInterstitial()){
                openNewProfile();
            }
            return true;
        }else if (menu_id==2){
            adManager.setCallback(new AdManager.InterstitialCallback() {
                @Override
                public void onAdLoaded() {}

                @Override
                public void onAdFailedToLoad(int errorCode) {}

                @Override
                public void onAdClosed() {
                    openWizard();
                    adManager.reloadInterstitial();
                }
            });
            if(!adManager.showInterstitial()){
                openWizard();
            }
            return true;
        }else if (menu_id==3){
            // Starts every profile after confirmation; the list is redrawn before the state is
            // saved.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.start_all))
                    .setMessage(getString(R.string.sure_start_all))
                    .setPositiveButton(getString(R.string.start_all), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                syncService.startAllSyncs(true);

                                refreshList();
                                syncService.saveData();
                                Toast.makeText(getActivity(), getString(R.string.started), Toast.LENGTH_SHORT).show();
                            }catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create().show();
            return true;
        }else if (menu_id==4){
            // The stop-all counterpart of the branch above, using stopAllSyncs.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.stop_all))
                    .setMessage(getString(R.string.sure_stop_all))
                    .setPositiveButton(getString(R.string.stop_all), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                syncService.stopAllSyncs(true);

                                refreshList();
                                syncService.saveData();
                                Toast.makeText(getActivity(), getString(R.string.stopped), Toast.LENGTH_SHORT).show();
                            }catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create().show();
            return true;
        }else if (menu_id==5){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.remove_all))
                    .setMessage(getString(R.string.sure_remove_all_cannot_undone))
                    .setPositiveButton(getString(R.string.remove_all), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // The snapshot is cloned before clearing, so the background thread
                                // still knows which profiles' file records to delete after the
                                // live list is empty.
                                final ArrayList<DataSyncprofiles> profilesCopy = (ArrayList<DataSyncprofiles>) syncService.syncProfiles.clone();
                                syncService.cancelAlarms("");
                                syncService.syncProfiles.clear();
                                syncService.saveData();

                                // delete the stored file records of the removed profiles in the background
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            for (DataSyncprofiles dataSyncprofiles : profilesCopy) {
                                                syncFilesDao.deleteByProfile(dataSyncprofiles.general_uniqueid);
                                            }
                                        }catch(Exception | Error ignored){}
                                    }
                                }).start();

                                // Auto rules are rescheduled because the set of profiles has
                                // changed.
                                syncService.rescheduleAutoRules();

                                refreshList();
                                Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                            }catch (Exception e) {
                            }
                        }
                    })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(true)
                .create().show();
            return true;
        }else if (menu_id==6){
            refreshList();
            return true;
        }else if (menu_id==7){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    // Each dialog index maps to one comparator key in refreshList; an index
                    // outside 0 to 9 leaves sortOrder unchanged.
                    if(item==0)sortOrder = "nameasc";
                    else if(item==1)sortOrder = "namedesc";
                    else if(item==2)sortOrder = "createdasc";
                    else if(item==3)sortOrder = "createddesc";
                    else if(item==4)sortOrder = "editedasc";
                    else if(item==5)sortOrder = "editeddesc";
                    else if(item==6)sortOrder = "runningasc";
                    else if(item==7)sortOrder = "runningdesc";
                    else if(item==8)sortOrder = "laststartedasc";
                    else if(item==9)sortOrder = "laststarteddesc";

                    // The choice is persisted and read back in onActivityCreated() as the starting sort.
                    prefs.putString("syncprofilesdefault_sort", sortOrder);

                    refreshList();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        }


        return false;
    }

    /**
     * Routes row events from the adapter. "imageright1_stop" stops a sync, "imageright1_start"
     * starts one, and anything else counts as a plain click. For stop the position is read against
     * syncService.syncThreads, while for start and clicks it is read against syncProfiles.
     */
    final class ProfileItemCallback implements ItemActionListener {
        @Override
        public void onItemClick(String action, int position) {
            selectedIndex = position;
            if (action.equals("imageright1_stop")) {
                try {
                    // The unique id comes from the worker thread's attached profile, then the list
                    // is redrawn and saved.
                    syncService.stopSync(syncService.syncThreads.get(selectedIndex)._DataSyncprofiles.general_uniqueid);

                    refreshList();
                    syncService.saveData();
                    Toast.makeText(getActivity(), getString(R.string.stopped) + "!", Toast.LENGTH_SHORT).show();
                }catch (Exception e) {
                }
            } else if (action.equals("imageright1_start")) {
                try {
                    syncService.startSync(syncService.syncProfiles.get(selectedIndex).general_uniqueid);

                    refreshList();
                    syncService.saveData();
                    Toast.makeText(getActivity(), getString(R.string.started) + "!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            } else {
                onProfileClicked(position);
            }
        }

        @Override
        public void onItemLongClick(String action, int position) {
            // A long click always opens the action menu, whether or not the profile is running.
            showProfileMenu(position);
        }
    }


    /**
     * stopMenuItems is the menu for a running profile and startMenuItems the menu for a stopped
     * one; activeMenuItems is whichever one the dialog shows.
     */
    String[] stopMenuItems;
    String[] startMenuItems;
    String[] activeMenuItems;

    /**
     * The entries shown depend on whether the profile is running. Running: 0 stop, 1 information,
     * 2 log. Stopped: 0 edit, 1 start, 2 information, 3 log, 4 export, 5 clone, 6 remove. The
     * click handler decides by the pair of index and general_is_started at click time. For
     * example, a stopped profile with get_pos 4 reaches the export branch.
     */
    public void showProfileMenu(final int position){

        stopMenuItems = new String[]{
                getString(R.string.stop),
                getString(R.string.information),
                getString(R.string.log),
        };

        startMenuItems = new String[]{
                getString(R.string.edit),
                getString(R.string.start),
                getString(R.string.information),
                getString(R.string.log),
                getString(R.string.export),
                getString(R.string.clone),
                getString(R.string.remove)
        };



        selectedIndex = position;
        // The running flag picks the label set, and the same flag is checked again in every click
        // branch.
        if(syncService.syncProfiles.get(selectedIndex).general_is_started){
            activeMenuItems = stopMenuItems;
        }else {
            activeMenuItems = startMenuItems;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(activeMenuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int get_pos) {


                if (get_pos==0 && syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        syncService.stopSync(syncService.syncProfiles.get(selectedIndex).general_uniqueid);

                        refreshList();
                        syncService.saveData();
                        Toast.makeText(getActivity(), getString(R.string.stopped)+"!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else if (get_pos==1 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        syncService.startSync(syncService.syncProfiles.get(selectedIndex).general_uniqueid);

                        refreshList();
                        syncService.saveData();
                        Toast.makeText(getActivity(), getString(R.string.started)+"!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }

                else if (get_pos==0 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    openEditor(syncService.syncProfiles.get(selectedIndex));
                }

                else if (get_pos==1 && syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        // Information for a running profile opens viewInformationSpecific with the
                        // profile and the settings.
                        Intent myIntent2 = new Intent(getActivity(), viewInformationSpecific.class);
                        myIntent2.putExtra("_DataSyncprofiles", syncService.syncProfiles.get(selectedIndex));
                        myIntent2.putExtra("_DataSaveSettings", syncService.settings);
                        startActivity(myIntent2);
                    }catch (Exception e) {
                    }
                }


                else if (get_pos==2 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        Intent myIntent2 = new Intent(getActivity(), viewInformationSpecific.class);
                        myIntent2.putExtra("_DataSyncprofiles", syncService.syncProfiles.get(selectedIndex));
                        myIntent2.putExtra("_DataSaveSettings", syncService.settings);
                        startActivity(myIntent2);
                    }catch (Exception e) {
                    }
                } else if (get_pos==2 && syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        // Log opens viewStart2 with "_start_what" set to "log".
                        Intent myIntent2 = new Intent(getActivity(), viewStart2.class);
                        myIntent2.putExtra("_DataSyncprofiles", syncService.syncProfiles.get(selectedIndex));
                        myIntent2.putExtra("_start_what", "log");
                        startActivity(myIntent2);
                    }catch (Exception e) {
                    }
                }


                else if (get_pos==3 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    try {
                        Intent myIntent2 = new Intent(getActivity(), viewStart2.class);
                        myIntent2.putExtra("_DataSyncprofiles", syncService.syncProfiles.get(selectedIndex));
                        myIntent2.putExtra("_start_what", "log");
                        startActivity(myIntent2);
                    }catch (Exception e) {
                    }
                }


                else if (get_pos==4 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    showExportDialog(syncService.syncProfiles.get(selectedIndex));
                }

                else if (get_pos==5 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    cloneProfile(syncService.syncProfiles.get(selectedIndex));
                }

                // remove
                else if (get_pos==6 && !syncService.syncProfiles.get(selectedIndex).general_is_started) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.remove))
                            .setMessage(getString(R.string.sure_remove_cant_be_undone))
                            .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {

                                        // The id is read before removal, because after
                                        // remove(selectedIndex) that index points at another
                                        // profile or past the end.
                                        final String uniqueId = syncService.syncProfiles.get(selectedIndex).general_uniqueid;

                                        syncService.cancelAlarms(uniqueId);
                                        // Alarms are cancelled first, then the entry is removed by
                                        // position and the list is saved; the file records are
                                        // deleted off the main thread.
                                        syncService.syncProfiles.remove(selectedIndex);
                                        syncService.saveData();

                                        // delete the stored file records of the profile in the background
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    syncFilesDao.deleteByProfile(uniqueId);
                                                }catch(Exception | Error ignored){}
                                            }
                                        }).start();

                                        syncService.rescheduleAutoRules();

                                        refreshList();
                                        Toast.makeText(getActivity(), getString(R.string.removed)+"!", Toast.LENGTH_SHORT).show();
                                    }catch(Exception e){
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true)
                            .create().show();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Replaced on every refreshList. The refresh timer compares its list sizes with the service's
     * to decide between redrawing and rebuilding.
     */
    SyncProfileAdapter mAdapter = null;

    /**
     * The binder is cast to LocalBinder to reach the service object directly. Once connected, the
     * list is filled for the first time.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

        // bound to the service, keep its instance
        com.seldetra.synchronizeultimate.LocalBinder binder = (com.seldetra.synchronizeultimate.LocalBinder) service;
        syncService = binder.getService();

        refreshList();
    }

        public void onServiceDisconnected(ComponentName arg0) {
            syncService = null;
        }
    };

    /**
     * Refreshes the list when the status broadcast's data_type is "stopped" or "started". The 100
     * ms sleep runs on the thread delivering the broadcast before the refresh. An intent without
     * data_type throws inside the try and is ignored.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started")) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    refreshList();
                }
            } catch (Exception e) { }
        }
    };

    /**
     * The periodic refresh timer; refreshList replaces it and onDestroy cancels it.
     */
    Timer refreshTimer = null;

    /**
     * Sorts the service's profile and worker lists in place by reference, so the service keeps
     * that order and adapter positions equal indices into syncService.syncProfiles. It then builds
     * a new adapter over the same lists and restarts the refresh timer. While the service is
     * unbound, only the timer restarts.
     */
    public void refreshList() {
        try {
            showContent(false);

            if(syncService!=null) {

                ArrayList<DataSyncprofiles> _temp = syncService.syncProfiles;
                ArrayList<DataWorkerThread> _temp2 = syncService.syncThreads;

                // Name keys compare case-insensitively. The created, edited and started-last keys
                // compare the values' string forms in character order, so, for instance, "9" sorts
                // after "10".
                Collections.sort(_temp, new Comparator<DataSyncprofiles>() {
                    public int compare(DataSyncprofiles o1, DataSyncprofiles o2) {
                        if (sortOrder.equals("nameasc")) {
                            return String.valueOf(o1.general_name).compareToIgnoreCase(String.valueOf(o2.general_name));
                        } else if (sortOrder.equals("namedesc")) {
                            return String.valueOf(o2.general_name).compareToIgnoreCase(String.valueOf(o1.general_name));
                        } else if (sortOrder.equals("createdasc")) {
                            return String.valueOf(o1.statistics_created).compareTo(String.valueOf(o2.statistics_created));
                        } else if (sortOrder.equals("createddesc")) {
                            return String.valueOf(o2.statistics_created).compareTo(String.valueOf(o1.statistics_created));
                        } else if (sortOrder.equals("editedasc")) {
                            return String.valueOf(o1.statistics_edited).compareTo(String.valueOf(o2.statistics_edited));
                        } else if (sortOrder.equals("editeddesc")) {
                            return String.valueOf(o2.statistics_edited).compareTo(String.valueOf(o1.statistics_edited));
                        } else if (sortOrder.equals("laststartedasc")) {
                            return String.valueOf(o1.statistics_startedlast).compareTo(String.valueOf(o2.statistics_startedlast));
                        } else if (sortOrder.equals("laststarteddesc")) {
                            return String.valueOf(o2.statistics_startedlast).compareTo(String.valueOf(o1.statistics_startedlast));
                        } else if (sortOrder.equals("runningasc")) {
                            // For "runningasc", running profiles come first: o1 running and o2
                            // stopped gives -1. For "runningdesc", stopped profiles come first.
                            // Two profiles in the same state compare equal, so Collections.sort,
                            // which is stable, keeps their previous order.
                            if (o1.general_is_started && o2.general_is_started) {
                                return 0;
                            } else if (!o1.general_is_started && !o2.general_is_started) {
                                return 0;
                            } else if (o1.general_is_started && !o2.general_is_started) {
                                return -1;
                            } else if (!o1.general_is_started && o2.general_is_started) {
                                return 1;
                            }
                            return 0;
                        } else if (sortOrder.equals("runningdesc")) {
                            if (o1.general_is_started && o2.general_is_started) {
                                return 0;
                            } else if (!o1.general_is_started && !o2.general_is_started) {
                                return 0;
                            } else if (o1.general_is_started && !o2.general_is_started) {
                                return 1;
                            } else if (!o1.general_is_started && o2.general_is_started) {
                                return -1;
                            }
                            return 0;
                        }
                        return String.valueOf(o1.general_name).compareToIgnoreCase(String.valueOf(o2.general_name));
                    }
                });

                // Unfinished workers, whose futures are not done, come before finished ones: when
                // the states differ, a done o1 yields 1. Workers in the same state are ordered by
                // their profile's statistics_finishedlast string, largest first.
                Collections.sort(_temp2, new Comparator<DataWorkerThread>() {
                    public int compare(DataWorkerThread o1, DataWorkerThread o2) {

                        if (o2._futuredata.isDone() == o1._futuredata.isDone()) {
                            return String.valueOf(o2._DataSyncprofiles.statistics_finishedlast).compareTo(String.valueOf(o1._DataSyncprofiles.statistics_finishedlast));
                        }

                        return o2._futuredata.isDone() ^ o1._futuredata.isDone()
                                ? o1._futuredata.isDone() ? 1 : -1
                                : 0;

                    }
                });


                // The value from ThemeHelper.getThemeColor is passed as the adapter's last
                // argument.
                int usePadding = ThemeHelper.getThemeColor(getActivity());

                mAdapter = new SyncProfileAdapter(getActivity(), _temp, _temp2, "viewListSyncprofilesFrag", usePadding);
                // Each new adapter gets its own callback, so row events reach the current
                // selectedIndex handling.
                mAdapter.setListener(new ProfileItemCallback());
                recyclerView.setAdapter(mAdapter);
            }

            // Each refreshList() cancels the earlier timer before scheduling a new one, so only
            // one periodic refresh is active at a time. The timer is also cancelled in onDestroy().
            if(refreshTimer != null){
                try{refreshTimer.cancel();}catch(Exception ignored){}
            }
            refreshTimer = new Timer();
            // The first run is after 1000 ms and then every 1000 ms. TimerTask runs on the timer's
            // own thread, so UI work is posted with runOnUiThread. When both list sizes still
            // match, the rows are only redrawn. When either differs, refreshList rebuilds the
            // adapter and replaces this timer.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mAdapter==null || syncService==null) return;
                            // rebuild the list when entries were added or removed, else only redraw it
                            if(mAdapter.workerThreads.size()==syncService.syncThreads.size() && mAdapter.syncProfiles.size()==syncService.syncProfiles.size()) {
                                mAdapter.notifyDataSetChanged();
                            }else{
                                refreshList();
                            }
                        }
                    });
                }
            }, 1000, 1000);

            // Shows the content with a fade and sets the empty text to match the current profile
            // count.
            showContent(true);
            updateEmptyState();
        }catch (Exception e) { }
    }

    /**
     * Always animates.
     */
    public void showContent(boolean display) {
        setContentVisible(display, true);
    }

    /**
     * Runs the same hosting-activity quota check as cloning. The editor then opens with the lists
     * and settings but without a "_DataSyncprofiles" extra. The returned profile is merged in
     * onActivityResult, where a short id and a low uniqueint are filled in.
     */
    public void openNewProfile(){
        if(getActivity() instanceof viewStart1){
            if(((viewStart1)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
        }else if(getActivity() instanceof viewStart2){
            if(((viewStart2)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
        }

        try {
            Intent myIntent = new Intent(getActivity(), viewSyncProfile.class);
            myIntent.putExtra("_DataRemoteaccounts_Array", syncService.remoteAccounts);
            myIntent.putExtra("_DataSyncprofiles_Array", syncService.syncProfiles);
            myIntent.putExtra("_DataSaveSettings", syncService.settings);
            startActivityForResult(myIntent, editRequestCode);
        }catch (Exception e) {}
    }

    /**
     * Runs the same quota check, then opens the wizard with no extras; its result arrives under
     * editRequestCode like an editor result.
     */
    public void openWizard(){
        try {
            if(getActivity() instanceof viewStart1){
                if(((viewStart1)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
            }else if(getActivity() instanceof viewStart2){
                if(((viewStart2)getActivity()).activityHelper.hasItemQuota(syncService.syncProfiles.size()))return;
            }

            Intent myIntent = new Intent(getActivity(), viewWizardSyncProfile.class);
            startActivityForResult(myIntent, editRequestCode);
        }catch (Exception e) {}
    }

    public void onFabMainClick() {
        // While the menu is open, fabMenuOpen is true and is passed as hidden, so the menu
        // collapses; while it is closed, the menu expands.
        toggleFabMenu(fabMenuOpen);
    }

    /**
     * While the service is unbound the empty text is hidden. It shows for zero profiles and is
     * hidden for one or more.
     */
    public void updateEmptyState() {
        if(syncService==null)((TextView)rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
        else if(syncService.syncProfiles.size()<1)((TextView)rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.VISIBLE);
        else if(syncService.syncProfiles.size()>=1)((TextView)rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
    }

    /**
     * Both secondary buttons are made VISIBLE first so either animation can play on them.
     * Collapsing also turns off their clickability so they stop taking taps, and expanding turns
     * it back on. fabMenuOpen records the new state.
     */
    public void toggleFabMenu(boolean hidden) {
        try{
            fabWizard.setVisibility(View.VISIBLE);
            fabNew.setVisibility(View.VISIBLE);
        }catch(Exception ignored){}catch(Error ignored){}
        if(hidden) {
            fabMain.startAnimation(rotateBackward);
            fabWizard.startAnimation(fabCloseAnim);
            fabNew.startAnimation(fabCloseAnim);

            fabWizard.setClickable(false);
            fabNew.setClickable(false);
            this.fabMenuOpen = false;
        }else{
            fabMain.startAnimation(rotateForward);
            fabWizard.startAnimation(fabOpenAnim);
            fabNew.startAnimation(fabOpenAnim);

            fabWizard.setClickable(true);
            fabNew.setClickable(true);
            this.fabMenuOpen = true;
        }
    }

}
