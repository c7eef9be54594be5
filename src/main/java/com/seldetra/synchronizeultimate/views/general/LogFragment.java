/*
 * Shows the sync service's log as a scrolling column of text rows, optionally limited to the one
 * sync profile passed in the arguments. The fragment binds to serviceAll while started. Once the
 * binder arrives, refreshLog takes a snapshot of the service's logEntries on a worker thread,
 * formats and filters each entry, and builds the plain-text logText used by Copy and Email. It
 * then posts a UI update that rebuilds logContainer. The options menu clears, refreshes, copies,
 * emails or searches the log, and a search stays in searchQuery so every later refresh applies it.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.serviceAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LogFragment extends Fragment {

    /**
     * Extra string read from the arguments; onCreate turns an absent value into an empty string.
     */
    String urlData = "";
    PickerDialogs dialogFactory = new PickerDialogs();
    ViewFactory viewFactory = new ViewFactory();
    PreferenceStore prefs = null;
    /**
     * Created by whichever of onCreate or onCreateView runs first; a banner is only loaded when
     * the activity has no fragment_right view.
     */
    AdManager bannerLoader;

    /**
     * Stores the profile under "_DataSyncprofiles", the key onCreate reads back; a null profile
     * makes the log show entries of every profile.
     */
    static LogFragment newInstance(DataSyncprofiles _DataSyncprofiles) {
        LogFragment f = new LogFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("_DataSyncprofiles", _DataSyncprofiles);
        f.setArguments(bdl);
        return f;
    }


    @Override
    public void onDestroy() {
        // Each call has its own catch so a failure in the first still lets the second run and
        // super.onDestroy be reached.
        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
        try { refreshTimer.cancel(); } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // BIND_AUTO_CREATE starts the service if needed; the first render happens in
            // onServiceConnected, since syncService stays null until the binder arrives.
            getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the bind in onStart so the service is held only while the fragment is
        // started; unbinding does not clear syncService.
        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
    }

    serviceAll syncService = null;
    DataSyncprofiles syncProfile = null;
    /**
     * Casts the binder to LocalBinder to reach the service in-process, and a successful connection
     * triggers the first refreshLog.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            syncService = ((com.seldetra.synchronizeultimate.LocalBinder) service).getService();
            if (syncService!=null) {
                refreshLog();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
        }
    };

    /**
     * refreshLog empties and refills this layout; it stays null until onCreateView runs, and
     * refreshLog checks for that before doing anything.
     */
    LinearLayout logContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //load bannerloader
        if (bannerLoader==null) {
            bannerLoader = new AdManager(getActivity());
        }

        // Weight 1 with zero height lets the scroll view take all space left over by the banner
        // row below it, which keeps its natural height.
        LinearLayout rootView = viewFactory.createVerticalLayout(getActivity());
        rootView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ScrollView scrollView = viewFactory.createScrollView(getActivity());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        logContainer = viewFactory.createVerticalLayout(getActivity());
        scrollView.addView(logContainer);

        rootView.addView(scrollView);

        logContainer.setPadding(AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10));
        // Placeholder row, replaced by the first refresh that reaches the UI thread.
        logContainer.addView(viewFactory.createTextView(getActivity(), "Loading..."));

        LinearLayout bannerView = new LinearLayout(getActivity());
        bannerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        try {
            // With no fragment_right view, the layout is single-pane, and only then is a banner
            // loaded. Errors while loading it leave the banner row empty.
            if (getActivity().findViewById(R.id.fragment_right)==null) {
                bannerLoader.loadBanner(getActivity(), bannerView, "banner_top_log");
                bannerLoader.refreshBanner();
            }
        } catch (Exception e) { }

        rootView.addView(bannerView);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Ids 1 to 5 are the ids onOptionsItemSelected dispatches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Clear").setIcon(R.drawable.ic_action_remove_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Refresh").setIcon(R.drawable.ic_action_refresh_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, "Copy").setIcon(R.drawable.ic_action_copy_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 4, 0, "Email").setIcon(R.drawable.ic_action_email_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 5, 0, "Search").setIcon(R.drawable.ic_action_search_dark), 4);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == 3) { // Copy
            // API levels below 11 lack ClipData, so the older text clipboard is used there. Both
            // paths copy logText, where error lines are wrapped in double asterisks instead of
            // being shown in red.
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(logText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Log", logText);
                clipboard.setPrimaryClip(clip);
            }

            try { Toast.makeText(getActivity(), "Copied!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
            return true;
        } else if (item.getItemId() == 4) { // Email

            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The empty recipient leaves the address to the user, the body starts with two
                // blank lines ahead of the log, and any failure starting the chooser is ignored.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppFlavor.getAppName(getActivity(), "current")+" - Log");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + logText);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "How to send"));
            } catch (Exception e) {
            }

            return true;
        } else if (item.getItemId() == 2) { // Refresh

            // The toast shows even when refreshLog returned early because the service was unbound
            // or the throttle applied.
            refreshLog();

            try { Toast.makeText(getActivity(), "Log has been refreshed!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
            return true;
        } else if (item.getItemId() == 1) { // Clear

            if (syncService!=null) {
                // Empties the service's own list, so the entries are gone from the service itself;
                // the refresh then shows the empty-state row.
                syncService.logEntries.clear();
            }

            refreshLog();

            try { Toast.makeText(getActivity(), "Log has been cleared!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
            return true;
        } else if (item.getItemId() == 5) { // Search

            // The dialog is prefilled with the current query, so reopening it edits the search
            // rather than starting blank.
            AlertDialog.Builder loginDialog = dialogFactory.createInputDialog(getActivity(), "Search for", searchQuery);
            loginDialog.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The query is stored before refreshing because the worker thread in
                    // refreshLog reads searchQuery directly; an empty string turns filtering off.
                    searchQuery = dialogFactory.inputField.getText().toString();
                    refreshLog();

                    // With no query, the subtitle falls back to the profile name, or is cleared
                    // when no profile is set; otherwise it reads "Searching: " plus the query.
                    if (searchQuery.equals("")) {
                        if (syncProfile!=null) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentPadding(LogFragment.this)+syncProfile.general_name);
                        } else {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                        }
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentPadding(LogFragment.this)+"Searching: "+searchQuery);
                    }

                    // Shown after every confirmed search, including one that cleared the query.
                    AppUtils.showAlert(getActivity(), "Information", "If you want disable the search fill in an empty value on the search for popup.");
                }
            });
            loginDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = loginDialog.create();
            dialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the stuff out of the bundle
        try {
            if (getArguments()!=null) {
                // A missing key yields null for both values; a null url string is normalised to
                // empty below, and a null profile means the unfiltered view.
                syncProfile = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                urlData = getArguments().getString("_url_data_string");
            }
        } catch (Exception e) { }
        if (syncProfile==null) {
            syncProfile = null;
        }

        if (urlData==null) {
            urlData = "";
        }

        prefs = new PreferenceStore(getActivity());


        //load bannerloader
        if (bannerLoader==null) {
            bannerLoader = new AdManager(getActivity());
        }

        //set titles
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // Titles are only set in single-pane layouts; when fragment_right exists the action
            // bar is left as it is.
            if (getActivity().findViewById(R.id.fragment_right)==null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(this)+"Log");
                if (syncProfile!=null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeHelper.getFragmentPadding(this)+syncProfile.general_name);
                }
            }
        }

        //enable options menu
        setHasOptionsMenu(true);

        // Resetting here lets the first refresh of this instance run without waiting out the
        // throttle window.
        lastRefreshTime = 0;
        refreshing = false;
    }

    /**
     * Wall-clock milliseconds of the last refresh start or finish, compared against the current
     * time by the throttle in refreshLog.
     */
    long lastRefreshTime = 0;
    /**
     * True from the start of a refresh until its UI update or its error path finishes.
     */
    boolean refreshing = false;
    /**
     * Plain-text form of the displayed log, rebuilt on every refresh.
     */
    String logText = "";
    /**
     * Current filter text; the empty string means no filter.
     */
    String searchQuery = "";

    Timer refreshTimer = null;

    /**
     * When run, posts a refresh to the UI thread and skips it while no service is bound.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (syncService!=null) {
                        refreshLog();
                    }
                }
            });
        }
    };

    /**
     * Formatted lines for the screen, newest first; error lines keep an "err_" prefix that the UI
     * pass strips before rendering them in red.
     */
    ArrayList<String> logItems = new ArrayList<String>();

    /**
     * Set by the worker thread's catch block and read by the UI runnable that block posts.
     */
    String errorMessage = "";
    Thread refreshThread = null;

    // True when the value is set and contains the query
    private static boolean containsQuery(String value, String query) {
        // Null fields never match, and the test is case-sensitive, unlike the match against the
        // formatted line in refreshLog.
        return value != null && value.contains(query);
    }

    public void refreshLog() {
        // Returns quietly until both the view exists and a service is bound; onServiceConnected
        // calls again once the binder arrives.
        if (logContainer==null || syncService==null) return;

        long currenttime = new Date().getTime();
        // The throttle only applies when the log_timer_refresh preference is nonzero. Then a call
        // is dropped while another refresh runs, or within 1000 ms of the last one: a last refresh
        // at 5000 and a call at 5600 gives 600 < 1000, so it returns. With the preference at 0,
        // every call runs.
        if ((refreshing || (currenttime-lastRefreshTime)<1000) && prefs.getInt("log_timer_refresh", 0)!=0) {
            return;
        }
        refreshing = true;
        lastRefreshTime = new Date().getTime();

        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Copies the service's list so the loop works on a snapshot, then reverses it
                    // so the most recently stored entry is listed first.
                    ArrayList<HashMap<String, String>> dlist = new ArrayList<HashMap<String, String>>(syncService.logEntries);
                    Collections.reverse(dlist);

                    logItems.clear();
                    logText = "";

                    for (HashMap<String, String> data : dlist) {
                        // When scoped to a profile, any entry whose sync_uniqueid differs is
                        // dropped, and so is one with no sync_uniqueid at all.
                        if (syncProfile!=null && !syncProfile.general_uniqueid.equals(data.get("sync_uniqueid"))) {
                            continue;
                        }

                        long time = 0;
                        try {
                            // A missing or malformed time falls back to 0 instead of skipping the
                            // entry.
                            time = Long.parseLong(data.get("time"));
                        } catch (Exception e) { }
                        String from = data.get("from");
                        String filemanager_uniqueid = data.get("filemanager_uniqueid");
                        String filemanager_name = data.get("filemanager_name");
                        String sync_uniqueid = data.get("sync_uniqueid");
                        String sync_name = data.get("sync_name");
                        String other_uniqueid = data.get("other_uniqueid");
                        String other_name = data.get("other_name");
                        String data_type = data.get("data_type");
                        String data_message = data.get("data_message");
                        String append = data.get("data_append");

                        String workerThread_time_short = AppUtils.formatDateTime(getActivity(), time);

                        String worker_add_msg = "";
                        // Extra text goes between the tags and the dash, after a space; null or
                        // empty adds nothing.
                        if (append!=null && !append.equals("")) {
                            worker_add_msg = " "+append;
                        }

                        String item = "";
                        // Tags follow a precedence: a file manager name wins, then a sync name,
                        // then another source name, else no tag. For example, filemanager_name
                        // "Drive", append "retry" and message "done" give "<time> [filemanager]
                        // [Drive] retry - done".
                        if (filemanager_name!=null) {
                            item = workerThread_time_short+" [filemanager] ["+filemanager_name+"]"+worker_add_msg+" - "+data_message;
                        } else if (sync_name!=null) {
                            // A view already limited to one profile omits the sync tag, since
                            // every shown entry belongs to that profile.
                            if (syncProfile!=null) {
                                item = workerThread_time_short + worker_add_msg + " - " + data_message;
                            } else {
                                item = workerThread_time_short + " [sync] [" + sync_name + "]" + worker_add_msg + " - " + data_message;
                            }
                        } else if (other_name!=null) {
                            item = workerThread_time_short+" ["+other_name+"]"+worker_add_msg+" - "+data_message;
                        } else {
                            item = workerThread_time_short+worker_add_msg+" - "+data_message;
                        }

                        // The "err_" prefix marks error lines for the later steps. A null
                        // data_type throws here and sends the whole refresh to the outer catch,
                        // which shows an error message in place of the list.
                        if (data_type.equals("error") || data_type.equals("error_stop")) {
                            item = "err_"+item;
                        }

                        // Without a query, every entry is kept. In logText the marker becomes
                        // asterisks around the line, so "err_<time> - failed" becomes "**<time> -
                        // failed**".
                        if (searchQuery.equals("")) {
                            if (item.startsWith("err_")) {
                                String item2 = item.substring(4);
                                logText= logText+ "**" + item2 + "**\n";
                            } else {
                                logText += item + "\n";
                            }

                            logItems.add(item);
                        } else {
                            // A query matches any raw field case-sensitively, or the formatted
                            // line case-insensitively. For example, "drive" misses
                            // filemanager_name "Drive" but matches the line containing "[Drive]"
                            // once both are lowercased. The line still carries "err_", so that
                            // text matches error entries.
                            if (containsQuery(from, searchQuery) || containsQuery(filemanager_uniqueid, searchQuery) || containsQuery(filemanager_name, searchQuery) || containsQuery(sync_uniqueid, searchQuery) || containsQuery(sync_name, searchQuery) || containsQuery(other_uniqueid, searchQuery) || containsQuery(other_name, searchQuery) || containsQuery(data_type, searchQuery) || containsQuery(data_message, searchQuery)) {
                                // matches one of the fields
                            } else if (item.toLowerCase().contains(searchQuery.toLowerCase())) {
                                // matches the log line
                            } else {
                                continue;
                            }

                            if (item.startsWith("err_")) {
                                String item2 = item.substring(4);
                                logText= logText+ "**" + item2 + "**\n";
                            } else {
                                logText += item + "\n";
                            }
                            logItems.add(item);
                        }
                    }

                    try {
                        // Views can only be changed on the UI thread, so the rebuild is posted
                        // there; the flags are reset after it, so the throttle window counts from
                        // completion.
                        getActivity().runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                try {
                                    logContainer.removeAllViews();

                                    // An empty result, whether from an empty log, the profile
                                    // filter or the search, shows one placeholder row.
                                    if (logItems.size() == 0) {
                                        logContainer.addView(viewFactory.createTextView(getActivity(), "No log items yet..."));
                                    } else {
                                        for (String item : logItems) {
                                            if (item.startsWith("err_")) {
                                                TextView t = viewFactory.createRedTextView(getActivity(), item.substring(4));
                                                // Text selection is only available from API level
                                                // 11.
                                                if (Build.VERSION.SDK_INT >= 11) {
                                                    t.setTextIsSelectable(true);
                                                }
                                                logContainer.addView(t);
                                            } else {
                                                TextView t = viewFactory.createTextView(getActivity(), item);
                                                if (Build.VERSION.SDK_INT >= 11) {
                                                    t.setTextIsSelectable(true);
                                                }
                                                logContainer.addView(t);
                                            }
                                        }
                                    }
                                } catch (Exception e) { }
                                refreshing = false;
                                lastRefreshTime = new Date().getTime();
                            }
                        });
                    } catch (Exception e) {
                        // If posting fails, for instance because getActivity returns null after
                        // detaching, the flags are still reset so later refreshes are not blocked.
                        refreshing = false;
                        lastRefreshTime = new Date().getTime();
                    }
                } catch (final Exception e) {
                    // Any failure while building the list replaces the rows with "Error: " plus
                    // the exception message; the flags are reset whether or not that display
                    // succeeds.
                    try {
                        errorMessage = "Error: " + e.getMessage();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    logContainer.removeAllViews();
                                    logContainer.addView(viewFactory.createTextView(getActivity(), errorMessage));
                                } catch (Exception e) { }
                            }
                        });
                    } catch (Exception e2) { }
                    refreshing = false;
                    lastRefreshTime = new Date().getTime();
                }
            }
        });
        refreshThread.start();
    }

}
