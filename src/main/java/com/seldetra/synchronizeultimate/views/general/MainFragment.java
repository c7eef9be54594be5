/*
 * Shows the app's navigation list and opens the chosen section. On layouts without
 * R.id.fragment_right, a section opens as a viewStart2 activity; on layouts with it, the section
 * replaces the fragment in that container. onActivityCreated builds the menu, registers a status
 * broadcast receiver and binds to serviceAll. Once the service connects, the action bar subtitle
 * counts unfinished sync threads, the configured start screen is opened and an optional password
 * prompt appears. The service reference is shared by the receiver, the password dialog and the
 * exit path, and it stays null until onServiceConnected runs; the receiver and binding are
 * released in onDestroy or on exit.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.adapters.ItemAdapter;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.viewStart1;

import java.util.ArrayList;

public class MainFragment extends ListFragment {
    com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutHelper = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
    com.seldetra.synchronizeultimate.classes.layout.PickerDialogs pickerDialogs = new com.seldetra.synchronizeultimate.classes.layout.PickerDialogs();

    PreferenceStore preferences;

    /**
     * Index into menuItems of the current section. It is read from the "tab" argument and
     * reselected on two-pane layouts when no startup view is given; it defaults to 0, the Overview
     * entry.
     */
    public int selectedTab;
    /**
     * Rebuilt on every onActivityCreated, and its order matches the ListView rows, so a row
     * position from a click indexes it directly.
     */
    ArrayList<DataOther> menuItems = new ArrayList<DataOther>();

    /**
     * An empty value means no requested start view. When set, it takes priority over the service's
     * start screen setting and is forwarded to the opened section.
     */
    String startupView = "";
    String fileManagerSession = "";

    /**
     * The argument keys written here are read back in onActivityCreated, where null strings become
     * "".
     */
    public static MainFragment newInstance(int _tabselected, String startup_viewwhat, String filemanager_session) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt("tab", _tabselected);
        args.putString("_startup_viewwhat", startup_viewwhat);
        args.putString("_startup_filemanager_session", filemanager_session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Each release sits in its own try so that a failure in one does not skip the other.
        // Unregistering a receiver that the exit path already removed throws, and that exception
        // is swallowed here.
        try {
            getActivity().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * Position must be a valid index into menuItems. The startup flag is true for automatic
     * selection (start screen or requested view) and false for a user tap, and it is passed on to
     * the opened section.
     */
    public void selectItem(int position, boolean startup) {
        selectedTab = position;

        DataOther plugInfo = menuItems.get(position);
        // _start_tag1 is the single key used for the exit check, the viewStart2 extra, the
        // fragment tag and the fragment choice below.
        if (plugInfo._start_tag1.equals("exit")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Exit")
                    .setMessage("When exiting the app like this the service will be stopped, including all running profiles. If you want to keep the app running in the background use the back key on the start screen.")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        // Order matters here: work is stopped and data saved before the service is
                        // stopped, and the receiver and binding are released before finish. If the
                        // service has not connected yet, the stopWork call throws, the outer catch
                        // swallows it, and the activity stays open.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Toast.makeText(getActivity(), "Closing...", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                            try {
                                service.stopWork();
                                service.saveData();
                                try {
                                    getActivity().stopService(new Intent(getActivity(), serviceAll.class));
                                } catch (Exception e) {
                                }

                                try {
                                    getActivity().unregisterReceiver(statusReceiver);
                                } catch (Exception e) {
                                }
                                try {
                                    getActivity().unbindService(serviceConnection);
                                } catch (Exception e) {
                                }

                                getActivity().finish();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else if (getActivity().findViewById(R.id.fragment_right) == null) {
            // Single-pane layout: the section gets its own activity. The start view and
            // file-manager session go with it so a requested target still reaches the section.
            Intent myIntent = new Intent(getActivity(), viewStart2.class);
            myIntent.putExtra("_start_what", plugInfo._start_tag1);

            myIntent.putExtra("_startup_viewwhat", startupView);
            myIntent.putExtra("_startup_filemanager_session", fileManagerSession);

            myIntent.putExtra("_startup", startup);
            startActivity(myIntent);
        } else {
            // Highlights the row; onActivityCreated put the list in single-choice mode on this
            // layout.
            getListView().setItemChecked(position, true);
            // This finds whatever fragment is registered under the target tag. It is the same tag
            // that the replace call below assigns, so it is the previous instance of this section,
            // if any.
            Fragment mainview = getActivity().getSupportFragmentManager().findFragmentByTag(plugInfo._start_tag1);
            try {
                if (mainview instanceof SyncProfilesFragment) {
                }
            } catch (Exception e) {
            }
            // Refresh timers on the outgoing instance are cancelled so it stops updating once
            // replaced. Each type check has its own try so one failure does not skip the rest.
            try {
                if (mainview instanceof OverviewFragment)
                    if (((OverviewFragment) mainview).refreshTimer != null)
                        ((OverviewFragment) mainview).refreshTimer.cancel();
            } catch (Exception e) {
            }
            try {
                if (mainview instanceof SyncProfilesFragment)
                    if (((SyncProfilesFragment) mainview).refreshTimer != null)
                        ((SyncProfilesFragment) mainview).refreshTimer.cancel();
            } catch (Exception e) {
            }
            try {
                if (mainview instanceof AboutFragment)
                    if (((AboutFragment) mainview).refreshTimer != null)
                        ((AboutFragment) mainview).refreshTimer.cancel();
            } catch (Exception e) {
            }
            // An attached previous instance is hidden before the replace transaction is built.
            if (mainview != null)
                if (mainview.isAdded()) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(mainview);
                    ft.commit();
                }

            // The ternary chain maps the tag to a new fragment, and any tag not listed falls back
            // to OverviewFragment. For example, "log" gives a LogFragment with a null profile. The
            // tag is passed as the fragment tag so later findFragmentByTag lookups find it.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_right, plugInfo._start_tag1.equals("overview") ? OverviewFragment.newInstance(startup, startupView) :
                    plugInfo._start_tag1.equals("filemanager") ? FileManagerFragment.newInstance(startup, startupView, fileManagerSession) :
                            plugInfo._start_tag1.equals("syncprofiles") ? SyncProfilesFragment.newInstance(startup, startupView) :
                                    plugInfo._start_tag1.equals("remoteaccounts") ? RemoteAccountsFragment.newInstance(startup, startupView) :
                                            plugInfo._start_tag1.equals("log") ? LogFragment.newInstance((DataSyncprofiles) null) :
                                                    plugInfo._start_tag1.equals("settings") ? SettingsFragment.newInstance() :
                                                            plugInfo._start_tag1.equals("help") ? HelpFragment.newInstance() :
                                                                    plugInfo._start_tag1.equals("about") ? AboutFragment.newInstance() :
                                                                            OverviewFragment.newInstance(startup, startupView),
                    plugInfo._start_tag1);
            ft.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
        try {
            // Item id 2 is removed first because onPrepareOptionsMenu calls this method every time
            // the menu is prepared; without the removal, the item would be added again on each
            // pass. If removal throws, only the super call runs.
            menu1.removeItem(2);
        } catch (Exception e) {
            Log.e("MainFrag", "err", e);
            super.onCreateOptionsMenu(menu1, inflater);
            return;
        }
        try {
            // The item is added only when all four checks pass: the feature is enabled, the host
            // is viewStart1, its ads are ready, and the ad-free flag is saved.
            if (AppFlavor.isFeatureEnabled(getActivity()))
                if (getActivity() instanceof viewStart1)
                    if (((viewStart1) getActivity()).isAdsReady())
                        if (PurchaseManager.isAdFreeSaved(getActivity())) {
                            // Group 0, id 2, order 0. Id 2 is the value that onOptionsItemSelected
                            // matches.
                            MenuItem menuItem1 = menu1.add(0, 2, 0, R.string.ads_consent).
                                    setIcon(R.drawable.ic_lock_open_black_24dp).
                                    setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                            ThemeHelper.tintMenuIcon(menuItem1);
                        }
        } catch (Exception e) {
        }

        super.onCreateOptionsMenu(menu1, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Id 2 asks a viewStart1 host to show its loading dialog and consumes the event. Any
            // other id, or a failure, falls through to super.
            switch (item.getItemId()) {
                case 2:
                    try {
                        if (getActivity() instanceof viewStart1)
                            ((viewStart1) getActivity()).showLoadingDialog();
                    } catch (Exception e) {
                    }
                    return true;
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilding here means the id 2 item reflects the current conditions each time the menu
        // is shown. The cast requires an AppCompatActivity host.
        onCreateOptionsMenu(menu, ((AppCompatActivity) getActivity()).getMenuInflater());
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectItem(position, false);
    }

    public void selectItemByTag(String tag, boolean startup) {
        // Only the text before the first underscore is matched. For example, "filemanager_x"
        // becomes "filemanager", which is found at index 3 and leads to selectItem(3, startup). A
        // tag with no matching entry selects nothing.
        if (tag.contains("_"))
            tag = tag.split("_")[0];

        int i = 0;
        for (DataOther item : menuItems) {
            if (tag.equals(item._start_tag1)) {
                selectItem(i, startup);
                return;
            }
            i++;
        }
    }

    /**
     * Runs once bindService in onActivityCreated succeeds. It stores the service first, because
     * everything after it reads the service's threads and settings.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder mService) {
            service = ((com.seldetra.synchronizeultimate.LocalBinder) mService).getService();

            // Counts worker threads whose future has not finished. For example, 3 threads with 2
            // still pending give a subtitle of padding + "2 running...", and 0 pending clears the
            // subtitle.
            int lol = 0;
            for (DataWorkerThread item1 : service.syncThreads) {
                if (!item1._futuredata.isDone())
                    lol++;
            }

            try {
                if (lol == 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentSubtitlePadding(MainFragment.this) + lol + " running...");
                }
            } catch (Exception e) {
            }

            // The service's start screen is applied only when no startup view was requested, so a
            // requested view always wins.
            if (startupView.equals("")) {
                selectItemByTag(service.settings.settings_start_startscreen, true);
            }

            // The password prompt comes after navigation, so it covers the section that was just
            // opened.
            if (service.settings.settings_protect_enable)
                showPasswordDialog();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so later users of the field see null rather than a disconnected service.
            service = null;
        }
    };

    public void showAdsConsent()
    {
    }


    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the receiver, exit path
     * and password check all read it.
     */
    serviceAll service = null;

    /**
     * Registered for the action built from the package name plus ".status". The receiver pauses
     * 100 ms and then recounts unfinished threads as onServiceConnected does. A null service or a
     * detached activity throws inside the try, and the subtitle is then left unchanged.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            try {
                int lol = 0;
                for (DataWorkerThread item1 : service.syncThreads) {
                    if (!item1._futuredata.isDone())
                        lol++;
                }

                if (lol == 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentSubtitlePadding(MainFragment.this) + lol + " running...");
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Kept as a field so the Apply handler reads the field of the dialog it belongs to. Each call
     * to showPasswordDialog replaces it.
     */
    EditText passwordInput;

    /**
     * The dialog cannot be cancelled. A wrong password opens a fresh dialog, Exit finishes the
     * activity, and only an exact match lets the dialog close for good.
     */
    public void showPasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Password");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        passwordInput = layoutHelper.createEditText(getActivity(), "");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordInput);

        alert.setView(layout);

        alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = passwordInput.getText().toString();
                // Exact, case-sensitive comparison against the password stored in the service
                // settings.
                if (!value.equals(service.settings.settings_protect_password))
                    showPasswordDialog();
            }
        });

        alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                }
            }
        });

        alert.setCancelable(false);
        alert.show();
    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = new PreferenceStore(getActivity());


        try {
            if (getArguments() != null) {
                // Missing arguments leave the field defaults, and any exception while reading them
                // is swallowed.
                selectedTab = getArguments().getInt("tab");

                startupView = getArguments().getString("_startup_viewwhat");

                fileManagerSession = getArguments().getString("_startup_filemanager_session");
            }
        } catch (Exception e) {
        }
        // Null strings from the arguments become "", so the later equals("") checks cannot throw.
        if (startupView == null)
            startupView = "";

        if (fileManagerSession == null)
            fileManagerSession = "";

        setEmptyText("Loading...");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentPadding(this) + AppFlavor.getAppName(getActivity(), "current"));

        // Cleared first so that recreating the view does not append a second copy of every entry.
        menuItems.clear();

        int testcolor = ThemeHelper.getThemeColor(getActivity());

        // The add order fixes the row positions: overview 0, syncprofiles 1, remoteaccounts 2,
        // filemanager 3, log 4, settings 5, about 6, exit 7. selectedTab and selectItemByTag
        // depend on this order.
        menuItems.add(new DataOther("Overview", "View Synchronize Ultimate status", "overview", "", R.drawable.icon1_eye_white, testcolor));
        menuItems.add(new DataOther("Profiles", "Create/view profiles", "syncprofiles", "", R.drawable.icon1_profiles_white, testcolor));
        menuItems.add(new DataOther("Remote accounts", "Add/edit remote accounts", "remoteaccounts", "", R.drawable.icon1_cloud_white, testcolor));
        menuItems.add(new DataOther("File manager", "Browse and manage files", "filemanager", "", R.drawable.icon1_folder_white, testcolor));
        menuItems.add(new DataOther("Log", "Synchronize Ultimate log", "log", "", R.drawable.icon1_menu1_white, testcolor));
        menuItems.add(new DataOther("Settings", "General settings", "settings", "", R.drawable.icon1_settings_white, testcolor));
        menuItems.add(new DataOther("About", "Contact, version and licensing", "about", "", R.drawable.icon1_mark1_white, testcolor));
        // Exit is the only entry with a fixed colour instead of the theme colour.
        menuItems.add(new DataOther("Exit", "Kill Synchronize Ultimate and services", "exit", "", R.drawable.icon1_power_white, 0xFFE20E37));

        ItemAdapter mAdapter = new ItemAdapter(getActivity(), R.layout.list_item1_activated, menuItems);

        setListAdapter(mAdapter);

        try {
            // The receiver is registered before the bind, so status broadcasts update the subtitle
            // once the service reference exists.
            getActivity().registerReceiver(statusReceiver,
                    new IntentFilter(AppFlavor.getPackageName(getActivity(), "current") + ".status"));
        } catch (Exception e) {
        }

        // With no service, bind and let onServiceConnected finish setup. With a service already
        // set, repeat its subtitle and start-screen steps here, without the password prompt.
        if (service == null) {
            try {
                getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        } else {
            int lol = 0;
            for (DataWorkerThread item1 : service.syncThreads) {
                if (!item1._futuredata.isDone())
                    lol++;
            }

            try {
                if (lol == 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentSubtitlePadding(MainFragment.this) + lol + " running...");
                }
            } catch (Exception e) {
            }

            if (startupView.equals(""))
                selectItemByTag(service.settings.settings_start_startscreen, true);
        }

        // Hides every section fragment the fragment manager still holds under a menu tag, so only
        // the section chosen below is visible.
        for (DataOther menuItem : menuItems) {
            Fragment mainview = getActivity().getSupportFragmentManager().findFragmentByTag(menuItem._start_tag1);
            if (mainview != null)
                if (mainview.isAdded()) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(mainview);
                    ft.commit();
                }
        }


        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Two-pane layout: an empty selector and single-choice mode let the checked state mark the
        // row. A requested view wins; otherwise selectedTab is restored. Single-pane layouts open
        // something here only for a requested view.
        if (getActivity().findViewById(R.id.fragment_right) != null) {
            getListView().setSelector(new StateListDrawable());
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (!startupView.equals(""))
                selectItemByTag(startupView, true);
            else
                selectItem(selectedTab, false);


        } else {
            if (!startupView.equals(""))
                selectItemByTag(startupView, true);
        }

        // Runs only on first creation, not on restore from saved state, so "started_app" counts
        // launches rather than recreations.
        if (savedInstanceState == null) {
            try {
                preferences.putInt("started_app", preferences.getInt("started_app", 0) + 1);
            } catch (Exception e) {
            }

            if (AppFlavor.isPaid() == false && AppFlavor.isFeatureEnabled(getActivity())) {
                showAdsConsent();
            }
        }

        //Create an unique ID (if required)
        try {
            // An ID is generated only while the stored value is empty, so after the first run the
            // same 21-character value persists.
            if (preferences.getString("unique_id_gen", "").equals("")) {
                String funique = AppUtils.randomString(21);
                preferences.putString("unique_id_gen", funique);
            }
        } catch (Exception e) {
        }


        //Create an unique ID (if required)
        try {
            // A second, independent ID of 19 characters, kept under the same rule.
            if (preferences.getString("unique_id_user_gen", "").equals("")) {
                String funique = AppUtils.randomString(19);
                preferences.putString("unique_id_user_gen", funique);
            }
        } catch (Exception e) {
        }

        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // When the "apphacked" flag is true, the app shuts down with the same steps as
                    // the exit path. Here each step has its own try, so one failing step does not
                    // stop the rest.
                    if (preferences.getBoolean("apphacked", false)) {
                        try {
                            Toast.makeText(getActivity(), "Closing...", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                        try {
                            service.stopWork();
                        } catch (Exception e) {
                        }

                        try {
                            service.saveData();
                        } catch (Exception e) {
                        }
                        try {
                            getActivity().stopService(new Intent(getActivity(), serviceAll.class));
                        } catch (Exception e) {
                        }

                        try {
                            getActivity().unregisterReceiver(statusReceiver);
                        } catch (Exception e) {
                        }
                        try {
                            getActivity().unbindService(serviceConnection);
                        } catch (Exception e) {
                        }
                        try {
                            getActivity().finish();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
