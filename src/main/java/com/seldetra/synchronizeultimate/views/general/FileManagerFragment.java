/*
 * Shows the file-manager sessions kept by a bound service in a sorted list, and lets the user
 * open, create, remove or make launcher shortcuts for them. onCreateView binds the service, and
 * once connected (or straight away if already held) refreshList sorts service.fileManagerSessions
 * in place and hands that same list to the adapter, so a clicked position is an index into the
 * service list. handleStartup then may open or create a session based on the fragment arguments or
 * a saved start-screen setting. Opening and creating both start viewFileManager for a result, and
 * onActivityResult refreshes the list on return.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.adapters.SessionsAdapter;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.DialogBuilder;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.filemanager.viewFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileManagerFragment extends Fragment {
    /**
     * Created in onActivityCreated, so it is null before that and again after onDestroy; click and
     * menu handlers use it without a null check.
     */
    AdManager adManager;

    PreferenceStore preferences;

    {
        new PickerDialogs();
    }

    /**
     * Null until onServiceConnected runs, and reset to null by onServiceDisconnected; showContent
     * and updateEmptyView treat null as nothing to show yet.
     */
    serviceAll service = null;
    /**
     * Filled from the arguments in onActivityCreated, and normalized from null to "" there so the
     * equals calls in handleStartup and onServiceConnected cannot hit a null.
     */
    String startViewWhat = "";
    String startSessionId = "";
    boolean startupMode = false;
    /**
     * Built again on each showSessionMenu call; its order (open, remove, shortcut) fixes the
     * indexes 0, 1 and 2 checked in that dialog's listener.
     */
    String[] fileOptionLabels;
    /**
     * Shared by openSession and createNewSession. onActivityResult refreshes only for this
     * value.
     */
    int requestCode = 5;
    /**
     * One of nameasc, namedesc, createdasc, createddesc, editedasc or editeddesc; any other value
     * is sorted as nameasc by refreshList's comparator.
     */
    String sortOrder = "nameasc";
    String[] sortLabels;
    View rootView;
    /**
     * Last state set by showContent, so repeated calls with the same value do nothing and do not
     * replay the fade animations.
     */
    boolean contentShown = false;
    RecyclerView recyclerView;

    /**
     * These argument keys must match those read in onActivityCreated and the shortcut extras in
     * showSessionMenu.
     */
    static FileManagerFragment newInstance(boolean startup, String viewWhat, String sessionId) {
        // The fragment is returned unattached; the arguments are only read in onActivityCreated
        // after the fragment is added.
        FileManagerFragment fragment = new FileManagerFragment();

        Bundle args = new Bundle();
        args.putBoolean("_startup", startup);
        args.putString("_startup_viewwhat", viewWhat);
        args.putString("_startup_filemanager_session", sessionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try so a failure in one still lets the later ones run.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }

        try {
            if (adManager != null) {
                adManager.destroyBanner();
            }
        } catch (Exception e) {
        }
        // If releaseAds throws an Error, super.onDestroy is still called before returning, so the
        // lifecycle contract holds on both paths; only the null assignment is skipped.
        try {
            adManager.releaseAds();
        } catch (Exception e) {
        } catch (Error e) {
            super.onDestroy();
            return;
        }
        try {
            adManager = null;
        } catch (Exception e) {
        } catch (Error e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, while onResume resumes it only after
        // super.onResume, mirroring the lifecycle order.
        try {
            if (adManager != null) {
                adManager.pauseBanner();
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (adManager != null) {
                adManager.resumeBanner();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_view_fab1, container, false);
        recyclerView = rootView.findViewById(R.id.listview);
        // At this point service is normally null, so setContentVisible returns at once and
        // updateEmptyView hides the empty text until the service connects.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setEmptyText(getString(R.string.no_sessions_yet));
        setContentVisible(false);
        updateEmptyView();
        // Fallback color kept if resolving colorPrimary from the activity theme throws; on success
        // typedValue.data holds the resolved color instead.
        int color = Color.parseColor("#008AD5");
        try {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            color = typedValue.data;
        } catch (Exception e) {
        }
        catch (Error e) {
        }
        ((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setBackgroundColor(color);
        ((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setBackgroundTintList(ColorStateList.valueOf(color));
        ((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setImageResource(R.drawable.ic_action_new_dark);
        rootView.findViewById(R.id.fab_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is set before showInterstitial so that closing the ad creates the
                // session and queues the next ad; when no ad is shown the session is created
                // straight away instead.
                adManager.setCallback(new AdManager.InterstitialCallback() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }

                    @Override
                    public void onAdClosed() {
                        createNewSession();
                        adManager.reloadInterstitial();
                    }
                });
                if (!adManager.showInterstitial()) {
                    createNewSession();
                }
            }
        });

        // If the service is already held, for example when the view is rebuilt while the fragment
        // stays alive, the list and startup handling run immediately instead of waiting for
        // onServiceConnected.
        if (service == null) {
            try {
                getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        } else {
            refreshList();
            if (startViewWhat.equals(""))
                handleStartup(service.settings.settings_start_startscreen, "");
            else
                handleStartup(startViewWhat, startSessionId);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCodeT, int resultCode, Intent data) {
        // Refreshes whatever resultCode is returned, so a cancelled viewFileManager also leads to
        // a resort and a new adapter.
        if (requestCodeT == requestCode) {
            refreshList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1, 2 and 4 here are the values dispatched by handleMenuAction: add, delete all
        // and sort.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, getString(R.string.add)).setIcon(R.drawable.ic_action_new_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, getString(R.string.delete_all)).setIcon(R.drawable.ic_action_remove_dark), 4);
        MenuItemCompat.setShowAsAction(menu.add(0, 4, 0, getString(R.string.sort)).setIcon(R.drawable.ic_action_import_export_dark), 4);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adManager = new AdManager(getActivity());

        try {
            if (getArguments() != null) {
                // The three keys match those written by newInstance; a missing key leaves the view
                // and session values null, which the checks below turn into "".
                startupMode = getArguments().getBoolean("_startup", false);
                startViewWhat = getArguments().getString("_startup_viewwhat");
                startSessionId = getArguments().getString("_startup_filemanager_session");
            }
        } catch (Exception e) {
        }
        if (startViewWhat == null)
            startViewWhat = "";
        if (startSessionId == null)
            startSessionId = "";
        new DialogBuilder(getActivity());
        preferences = new PreferenceStore(getActivity());
        // The order chosen in the sort dialog is saved under this same key, so it survives across
        // fragment instances.
        sortOrder = preferences.getString("filemanagersessionsdefault_sort", "nameasc");
        // The title is set only when the activity has a support action bar and has no view with
        // the id fragment_right.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right) == null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(this) + "File manager sessions");
        setHasOptionsMenu(true);

        // only load the interstitial when more than 15 MB of heap is still free
        try {
            long maxMem = Runtime.getRuntime().maxMemory();
            long usedMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            // For example, with a max heap of 256 MB and 245 MB in use, 11 MB is left, which is
            // not over 15,728,640 bytes, so no interstitial is loaded.
            if ((maxMem - usedMem) > 15 * 1024 * 1024) {
                adManager.loadInterstitial((AppCompatActivity) getActivity(), "interstitial_filemanagersessions", false, false, true);
                adManager.reloadInterstitial();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public void setEmptyText(String text) {
        ((TextView) rootView.findViewById(R.id.tv_empty_id)).setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    int selectedPosition = 0;

    /**
     * Relies on the index matching service.fileManagerSessions, which holds because refreshList
     * gives the adapter that same list after sorting it.
     */
    public void openSessionAt(int positionOfClick) {
        selectedPosition = positionOfClick;
        openSession(service.fileManagerSessions.get(selectedPosition));
    }

    public boolean handleMenuAction(int which) {
        // Labels are rebuilt on every call by filling the %item% placeholder, giving name, created
        // and edited each in ascending then descending order.
        sortLabels = new String[]{
                getString(R.string.asc_x).replace("%item%", getString(R.string.name)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.name)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.created)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.created)),
                getString(R.string.asc_x).replace("%item%", getString(R.string.edited)),
                getString(R.string.desc_x).replace("%item%", getString(R.string.edited))
        };

        // Returns true for ids 1 to 4 so onOptionsItemSelected stops there; any other id returns
        // false and goes to the superclass.
        if (which == 1) {
            adManager.setCallback(new AdManager.InterstitialCallback() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdClosed() {
                    createNewSession();
                    adManager.reloadInterstitial();
                }
            });
            if (!adManager.showInterstitial()) {
                createNewSession();
            }
            return true;
        } else if (which == 2) {
            // Removal happens only on the positive button; the list is cleared, saved through the
            // service and then redrawn.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.remove))
                    .setMessage(getString(R.string.sure_remove_cant_be_undone))
                    .setPositiveButton(getString(R.string.remove_all), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                service.fileManagerSessions.clear();
                                service.saveData();
                                refreshList();
                                Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
            return true;
        } else if (which == 3) {
            refreshList();
            return true;
        } else if (which == 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(sortLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which1) {
                    // Indexes 0 to 5 follow the order of sortLabels built in handleMenuAction. The
                    // chosen key is saved under the same preference that onActivityCreated reads.
                    if (which1 == 0)
                        sortOrder = "nameasc";
                    else if (which1 == 1)
                        sortOrder = "namedesc";
                    else if (which1 == 2)
                        sortOrder = "createdasc";
                    else if (which1 == 3)
                        sortOrder = "createddesc";
                    else if (which1 == 4)
                        sortOrder = "editedasc";
                    else if (which1 == 5)
                        sortOrder = "editeddesc";
                    preferences.putString("filemanagersessionsdefault_sort", sortOrder);
                    refreshList();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

    /**
     * The chosen session, the whole session list, the remote accounts and the settings all travel
     * as intent extras; requestCode makes onActivityResult refresh on return.
     */
    public void openSession(DataFilemanagerSessions item) {
        try {
            Intent viewScheduler = new Intent(getActivity(), viewFileManager.class);
            viewScheduler.putExtra("_DataFilemanagerSessions", item);
            viewScheduler.putExtra("_DataFilemanagerSessions_Array", service.fileManagerSessions);
            viewScheduler.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
            viewScheduler.putExtra("_DataSaveSettings", service.settings);
            startActivityForResult(viewScheduler, requestCode);
        } catch (Exception e) {
        }
    }

    /**
     * Acts only in startup mode and only for values that start with filemanager_. For
     * filemanager_firstsession it opens index 0 of the list as last sorted, if any;
     * filemanager_newsession creates one; filemanager_session opens the first item whose
     * general_uniqueid equals startViewId, and does nothing on no match or an empty id.
     */
    public void handleStartup(String startViewWhat, String startViewId) {
        if (startupMode == false)
            return;

        if (startViewWhat.equals(""))
            return;

        if (!startViewWhat.startsWith("filemanager_"))
            return;


        if (startViewWhat.equals("filemanager_firstsession")) {
            if (service.fileManagerSessions.size() == 0) {
                return;
            }
            // Index 0 is the first item in the current sort order, because the callers run
            // refreshList before this.
            openSession(service.fileManagerSessions.get(0));
        } else if (startViewWhat.equals("filemanager_newsession")) {
            createNewSession();
        } else if (startViewWhat.equals("filemanager_session") && !startViewId.equals("")) {
            for (DataFilemanagerSessions item : service.fileManagerSessions) {
                if (item.general_uniqueid.equals(startViewId)) {
                    openSession(item);
                    break;
                }
            }
        }
    }

    // Cross-fades between the empty text and the list content.
    public void showContent(boolean show, boolean animate) {
        // With no service or an empty list, nothing changes and contentShown keeps its old value;
        // updateEmptyView then decides whether the empty text shows.
        if (service == null)
            return;

        if (service.fileManagerSessions.size() < 1)
            return;

        if (contentShown == show)
            return;

        contentShown = show;
        // Showing hides the empty text and shows cl_content; hiding makes cl_content INVISIBLE
        // rather than GONE, so its space in the layout is kept.
        if (show) {
            if (animate) {
                rootView.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                rootView.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            rootView.findViewById(R.id.tv_empty_id).setVisibility(View.GONE);
            rootView.findViewById(R.id.cl_content).setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                rootView.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                rootView.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            rootView.findViewById(R.id.tv_empty_id).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cl_content).setVisibility(View.INVISIBLE);
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // After binding, the list is filled first so handleStartup works on the sorted list;
            // with no startup view in the arguments, the saved start-screen setting is used with
            // an empty id, so only the firstsession and newsession values can act.
            service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();
            refreshList();
            if (startViewWhat.equals(""))
                handleStartup(service.settings.settings_start_startscreen, "");
            else
                handleStartup(startViewWhat, startSessionId);
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    public void showSessionMenu(int positionOfClick) {
        // Saved in a field because the dialog listeners below read it later, when the user picks
        // an option.
        selectedPosition = positionOfClick;
        fileOptionLabels = new String[]{
                getString(R.string.open),
                getString(R.string.remove),
                getString(R.string.create_shortcut)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(fileOptionLabels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openSession(service.fileManagerSessions.get(selectedPosition));
                } else if (which == 1) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.remove))
                            .setMessage(getString(R.string.sure_remove_cant_be_undone))
                            .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // Removes by the index saved when the menu opened, then
                                        // saves through the service and redraws the list.
                                        service.fileManagerSessions.remove(selectedPosition);
                                        service.saveData();
                                        refreshList();
                                        Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true)
                            .create()
                            .show();
                } else if (which == 2) {
                    try {
                        DataFilemanagerSessions item = service.fileManagerSessions.get(selectedPosition);

                        // The extras use the same keys that newInstance writes as arguments, with
                        // filemanager_session and the session's unique id, so handleStartup can
                        // reopen that session.
                        Intent shortcutIntent = new Intent(getActivity(), viewStart1.class);
                        shortcutIntent.setAction(Intent.ACTION_MAIN);
                        shortcutIntent.putExtra("_startup_viewwhat", "filemanager_session");
                        shortcutIntent.putExtra("_startup_filemanager_session", item.general_uniqueid);
                        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.general_name);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                                getActivity(), AppFlavor.getLauncherIcon("current")));
                        // The shortcut is requested by broadcasting the launcher's
                        // install-shortcut action with the target intent, name and icon; the toast
                        // shows after the broadcast is sent.
                        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        getActivity().sendBroadcast(intent);
                        Toast.makeText(getActivity(), getString(R.string.created), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setContentVisible(boolean visible) {
        showContent(visible, true);
    }

    /**
     * Three cases: no service hides the empty text, an empty list shows it, and a non-empty list
     * hides it again.
     */
    public void updateEmptyView() {
        if (service == null)
            ((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
        else if (service.fileManagerSessions.size() < 1)
            ((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.VISIBLE);
        else
            ((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
    }

    public void refreshList() {
        try {
            // Hiding and then showing again makes showContent run both fades when the list has
            // items; for example with contentShown true it goes to false, then back to true,
            // leaving cl_content visible and the empty text gone.
            setContentVisible(false);
            if (service != null) {
                ArrayList<DataFilemanagerSessions> service_fileManagerSessions = service.fileManagerSessions;
                // Sorting changes service.fileManagerSessions itself, not a copy, so the order
                // seen by openSession, the removal dialog and handleStartup follows sortOrder.
                // Created and edited values are compared through their string forms with
                // compareTo, names with compareToIgnoreCase, so alpha comes before Beta.
                Collections.sort(service_fileManagerSessions, new Comparator<DataFilemanagerSessions>() {
                    public int compare(DataFilemanagerSessions o1, DataFilemanagerSessions o2) {
                        if (sortOrder.equals("nameasc"))
                            return String.valueOf(o1.general_name).compareToIgnoreCase(String.valueOf(o2.general_name));
                        else if (sortOrder.equals("namedesc"))
                            return String.valueOf(o2.general_name).compareToIgnoreCase(String.valueOf(o1.general_name));
                        else if (sortOrder.equals("createdasc"))
                            return String.valueOf(o1.statistics_created).compareTo(String.valueOf(o2.statistics_created));
                        else if (sortOrder.equals("createddesc"))
                            return String.valueOf(o2.statistics_created).compareTo(String.valueOf(o1.statistics_created));
                        else if (sortOrder.equals("editedasc"))
                            return String.valueOf(o1.statistics_edited).compareTo(String.valueOf(o2.statistics_edited));
                        else if (sortOrder.equals("editeddesc"))
                            return String.valueOf(o2.statistics_edited).compareTo(String.valueOf(o1.statistics_edited));
                        else
                            return String.valueOf(o1.general_name).compareToIgnoreCase(String.valueOf(o2.general_name));
                    }
                });

                int color = ThemeHelper.getThemeColor(getActivity());
                SessionsAdapter adapter = new SessionsAdapter(getActivity(), service_fileManagerSessions, color);
                // Tap opens the session at that position and long press opens the options menu;
                // both treat the position as an index into the sorted service list.
                adapter.setActionListener(new ItemActionListener() {
                    @Override
                    public void onItemClick(String action, int position) {
                        openSessionAt(position);
                    }

                    @Override
                    public void onItemLongClick(String action, int position) {
                        showSessionMenu(position);
                    }
                });
                recyclerView.setAdapter(adapter);
            }
            setContentVisible(true);
            updateEmptyView();
        } catch (Exception e) {
        }
    }

    /**
     * Stops without creating anything when the hosting activity's activityHelper.hasItemQuota
     * returns true for the current session count.
     */
    public void createNewSession() {
        if (getActivity() instanceof viewStart1) {
            if (((viewStart1) getActivity()).activityHelper.hasItemQuota(service.fileManagerSessions.size())) {
                return;
            }
        } else if (getActivity() instanceof viewStart2) {
            if (((viewStart2) getActivity()).activityHelper.hasItemQuota(service.fileManagerSessions.size())) {
                return;
            }
        }

        DataFilemanagerSessions currItem = new DataFilemanagerSessions();

        try {
            // The new session starts from a clone of the service's default file-manager settings,
            // so the edits below do not change the defaults; the fragment counts are set to 0 and
            // the name to the session string.
            currItem._DataFilemanagerSettings = (DataFilemanagerSettings) service.settings._DataFilemanagerSettings.clone();
            try {
                currItem._DataFilemanagerSettings.settings_filemanager_fragments_number_x = 0;
            } catch (Exception e) {
            }
            try {
                currItem._DataFilemanagerSettings.settings_filemanager_fragments_number_y = 0;
            } catch (Exception e) {
            }
            try {
                currItem._DataFilemanagerSettings.settings_filemanager_session_name = getString(R.string.session);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // The general fields are copied from the cloned settings, so they are 0, 0 and the session
        // string when every step above succeeded.
        currItem.general_fragments_number_x = currItem._DataFilemanagerSettings.settings_filemanager_fragments_number_x;
        currItem.general_fragments_number_y = currItem._DataFilemanagerSettings.settings_filemanager_fragments_number_y;
        currItem.general_name = currItem._DataFilemanagerSettings.settings_filemanager_session_name;
        Intent viewScheduler = new Intent(getActivity(), viewFileManager.class);
        viewScheduler.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
        viewScheduler.putExtra("_DataFilemanagerSessions_Array", service.fileManagerSessions);
        viewScheduler.putExtra("_DataSaveSettings", service.settings);
        // The new item is only passed to viewFileManager in the intent; this method does not add
        // it to service.fileManagerSessions.
        viewScheduler.putExtra("_DataFilemanagerSessions", currItem);
        startActivityForResult(viewScheduler, requestCode);
    }


}
