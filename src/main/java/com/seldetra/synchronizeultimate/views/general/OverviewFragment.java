/*
 * Shows a device status panel and a live list of synchronization jobs held by the bound
 * serviceAll. onCreate registers a receiver for the package's ".status" broadcast and binds the
 * service. onServiceConnected stores the service, fills the app run time row and calls
 * refreshList. refreshList sorts the service's own syncThreads list in place, rebuilds the adapter
 * and starts a one-second timer that redraws or rebuilds the list. Menu items, list clicks and the
 * adapter's button callback all work through the service by list index, then refresh the list and
 * call service.saveData.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.adapters.ProfileListAdapter;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OverviewFragment extends Fragment {
	/**
	 * Ad helper, created in onCreate or onCreateView, whichever finds it still null.
	 */
	AdManager adsHelper;
	ViewFactory layoutHelper = new ViewFactory();
	
	/**
	 * Read for "stats_servicestarted" whenever the app run time row is built.
	 */
	PreferenceStore statsStore;
	
	/**
	 * placeholderLayout takes the app run time row's position in the status column when the view
	 * is built before the service is bound; onServiceConnected later adds the row into it.
	 */
	LinearLayout contentLayout, placeholderLayout;
	ListView syncListView;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	serviceAll service = null;
	
	/**
	 * Startup view value from the arguments, forced to "" when absent.
	 */
	String startupViewWhat = "";
	
	/**
	 * Items of the open long-press dialog; the clicked index is mapped back to an action in
	 * showItemDialog.
	 */
	String[] currentMenuItems;
	/**
	 * Running job: index 0 stops it, index 1 opens its files log.
	 */
	String[] runningMenuItems = new String[] {
		      "Stop", "Files log",
		    };
	/**
	 * Finished job: index 0 opens its files log.
	 */
	String[] finishedMenuItems = new String[] {
		      "Files log",
		    };
	/**
	 * Index into service.syncThreads of the item last clicked, long-pressed or tapped; the dialog
	 * listener reads it later, so it must match the list order that refreshList sets.
	 */
	int selectedPosition = 0;
	ItemActionListener statusCallback;

	
	public OverviewFragment() {
		new PickerDialogs();
	}
	
	/**
	 * Values stored here are read back from the arguments in onCreate.
	 */
	static OverviewFragment newInstance(boolean boolStartup, String viewWhat) {
		
		OverviewFragment f = new OverviewFragment();

		Bundle args = new Bundle();
		args.putBoolean("_startup", boolStartup);
		args.putString("_startup_viewwhat", viewWhat);

		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		statsStore = new PreferenceStore(getActivity());
		if(adsHelper==null) adsHelper = new AdManager(getActivity());
		
		try {
			if(getArguments()!=null) {
				getArguments().getBoolean("_startup", false);
				startupViewWhat = getArguments().getString("_startup_viewwhat");
			}
		} catch(Exception ex) {
			
		}
		if(startupViewWhat==null) startupViewWhat = "";
		
		// The title is set only when the activity has no view with id fragment_right.
		if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null && getActivity().findViewById(R.id.fragment_right)==null) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(this) + "Overview");
		}
		
		statusCallback = new StatusUpdateListener();
		setHasOptionsMenu(true);
		
		try {
			// Exceptions are swallowed, so if registration fails the list is updated only by the
			// timer and by user actions.
			getActivity().registerReceiver(statusReceiver, new IntentFilter(AppFlavor.getPackageName(getActivity(), "current") + ".status"));
		} catch(Exception ex) { }
		
		// Binding is skipped when a service is already held, and the list is refreshed at once
		// instead.
		if(service==null) {
			try {
				Intent intent = new Intent(getActivity(), serviceAll.class);
				getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch(Exception ex) { }
		} else refreshList();
	}
	
	// Tear down: stop the refresh timer, unbind the service and unregister the receiver
	@Override
	public void onDestroy() {
		// Cancelling stops the per-second ticks that refreshList scheduled.
		try {
			 if(refreshTimer!=null) {
				 try { refreshTimer.cancel(); } catch(Exception ex) { }
				 try { refreshTimer = null; } catch(Exception ex) { }
			 }
		} catch(Exception ex) { }
		
		// Each call has its own try, so a failed unbind does not stop the receiver from being
		// unregistered.
		try { getActivity().unbindService(serviceConnection); } catch(Exception ex) { }
		try { getActivity().unregisterReceiver(statusReceiver); } catch(Exception ex) { }
		
		super.onDestroy();
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(adsHelper==null) adsHelper = new AdManager(getActivity());
		
		// The root holds the content area, which has weight 1 and height 0 so it takes the space
		// left over, and an ad strip below it.
		LinearLayout layoutFragment = layoutHelper.createVerticalLayout(getActivity());
		layoutFragment.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		
		contentLayout = layoutHelper.createVerticalLayout(getActivity());
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
	    contentLayout.setLayoutParams(layoutParams);
	    contentLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
	    
	    placeholderLayout = layoutHelper.createVerticalLayout(getActivity());
	    
	    LinearLayout contentLayout1 = layoutHelper.createVerticalLayout(getActivity());
	    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	    contentLayout1.setLayoutParams(layoutParams1);
	    
	    contentLayout1.addView(layoutHelper.createSeparatorTextView(getActivity(), "Status"));
	    
	    ScrollView scrollView = layoutHelper.createScrollView(getActivity());
	    scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    
	    LinearLayout layoutLeft = layoutHelper.createVerticalLayout(getActivity());
	    
	    
        // Each network type is queried on its own; if one lookup fails or returns null, the
        // exception is caught and that type is just left out.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
        String connectionStatus = "";
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		try {
	        if (info.isConnectedOrConnecting()) {
	        	connectionStatus += "WIFI, ";
	        }
		} catch(Exception ex) { }
		
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		        if (netInfo.isConnectedOrConnecting()) {
		        	connectionStatus += "2G/3G, ";
		        }
			}
		} catch(Exception ex) { }
		
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		        if (netInfo.isConnectedOrConnecting()) {
		        	connectionStatus += "4G, ";
		        }
			}
		} catch(Exception ex) { }
		
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		        if (netInfo.isConnectedOrConnecting()) {
		        	connectionStatus += "Ethernet, ";
		        }
			}
		} catch(Exception ex) { }
		// Empty means no type was connected. "-" has no trailing ", ", so the next step leaves it
		// unchanged. Example: WIFI and mobile give "WIFI, 2G/3G, ", which is trimmed to "WIFI,
		// 2G/3G".
		if(connectionStatus.equals("")) connectionStatus = "-";
		
		if(connectionStatus.endsWith(", "))	connectionStatus = connectionStatus.substring(0, connectionStatus.length()-2);
		
	    layoutLeft.addView(createTextRow(getActivity(), "Connection", connectionStatus));
		try {
			// If there is no active network the call fails, the exception is caught and no Roaming
			// row is added.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    if(activeNetwork.isRoaming()) layoutLeft.addView(createTextRow(getActivity(), "Roaming", "yes"));
	    } catch(Exception ex) { }
	 
		
		
		// Passing a null receiver only returns the sticky battery intent and registers nothing; a
		// missing status gives -1, which counts as not charging.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
	    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	    if(isCharging)
	    	layoutLeft.addView(createTextRow(getActivity(), "Charging", "yes"));
	    else
	    	layoutLeft.addView(createTextRow(getActivity(), "Charging", "no"));
	    
	    
	    // Run time is now minus the stored start time; a missing preference defaults to now, which
	    // gives 0.
	    if(service==null) {
	    	layoutLeft.addView(placeholderLayout);
	    } else {
	    	layoutLeft.addView(createTextRow(getActivity(), "App run time", AppUtils.formatElapsed(getActivity(), new Date().getTime() - statsStore.getLong("stats_servicestarted",new Date().getTime()) )));
	    }
	    // elapsedRealtime counts from boot and includes time spent asleep.
	    layoutLeft.addView(createTextRow(getActivity(), "Device run time", AppUtils.formatElapsed(getActivity(), SystemClock.elapsedRealtime()) ));
	    
		
	    if(!FileUtils.isExternalStorageMounted())
	    	layoutLeft.addView(createTextRow(getActivity(), "SDcard", "no"));
	    
	    
	    // Candidate mount points; paths that do not exist are skipped in both loops below.
	    ArrayList<String> paths = new ArrayList<String>();
	    paths.add(Environment.getRootDirectory().getAbsolutePath());
	    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
	    paths.add("/mnt/external_sd/");
	    paths.add("/mnt/extSdCard/");
	    
		long freeSpace = 0;
		long totalSpace = 0;
	    
		// The first pass counts existing paths, so the labels know whether to number external
		// entries.
		int fetchedpaths = 0;
	    for(String tpath : paths) {
	    	if(!(new File(tpath).exists())) continue;
	    	fetchedpaths++;
	    }
	    
	    int number = 0;
	    
	    // number counts only existing paths. Example: if three exist, fetchedpaths is 3 and the
	    // labels are "Internal space", "External space (1)" and "External space (2)"; if two
	    // exist, they are "Internal space" and "External space".
	    for(String tpath : paths) {
	    	if(!(new File(tpath).exists())) continue;
	    	number++;
	    	
			freeSpace = 0;
			totalSpace = 0;
	    	
	    	StatFs stat = null;
			try { 
				stat = new StatFs(tpath);
			} catch(Exception ex) {
				stat = null;
			}
			
			// From API 18 the long getters are used. Older versions cast the int results to long
			// before multiplying, so the byte product cannot overflow int.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if(stat==null) {
					freeSpace = 0;
					totalSpace = 0;
				} else {
					try { freeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong(); } catch(Exception ex) { freeSpace = 0; }
					try { totalSpace = stat.getBlockCountLong() * stat.getBlockSizeLong(); } catch(Exception ex) { totalSpace = 0; }
				}
		    } else {
		    	if(stat==null) {
					freeSpace = 0;
					totalSpace = 0;
				} else {
					try { freeSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize(); } catch(Exception ex) { freeSpace = 0; }
					try { totalSpace = (long)stat.getBlockCount() * (long)stat.getBlockSize(); } catch(Exception ex) { totalSpace = 0; }
				}
		    }
			
			String description = "Internal space";
			if(number==1) description = "Internal space";
			else {
				if(fetchedpaths>2) description = "External space ("+(number-1)+")";
				else description = "External space";
			}
			
			try {
			
				// Free space above 0 shows "free / total", a known total alone shows "- / total",
				// and a failed StatFs, which gives 0 and 0, shows "-".
				if(freeSpace>0)
					layoutLeft.addView(createTextRow(getActivity(), description, FileUtils.formatSize(freeSpace) + " / " + FileUtils.formatSize(totalSpace)));
				else if(totalSpace>0)
					layoutLeft.addView(createTextRow(getActivity(), description, "- / " + FileUtils.formatSize(totalSpace)));
				else
					layoutLeft.addView(createTextRow(getActivity(), description, "-"));
			
			} catch(Exception ex) { }
	    }
	    
	    
	    scrollView.addView(layoutLeft);
	    contentLayout1.addView(scrollView);
	    
	    
	    LinearLayout contentLayout2 = layoutHelper.createVerticalLayout(getActivity());
	    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	    contentLayout2.setLayoutParams(layoutParams2);
	    
	    contentLayout2.addView(layoutHelper.createSeparatorTextView(getActivity(), "Synchronization history"));

		syncListView = new ListView(getActivity());
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		syncListView.setLayoutParams(layoutParams3);
		// setEmptyView makes the ListView show this text and hide itself when the adapter is
		// empty.
		TextView emptyView = layoutHelper.createTextView(getActivity(), "No running synchronization profiles.");
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		contentLayout2.addView(syncListView);
		contentLayout2.addView(emptyView);
		syncListView.setEmptyView(emptyView);
		syncListView.setOnItemClickListener(new ItemClickListener());
		syncListView.setOnItemLongClickListener(new ItemLongClickListener());
		syncListView.setDividerHeight(0);
		syncListView.setDivider(null);
		// When the view is rebuilt after refreshList has run, the existing adapter is reattached
		// at once instead of waiting for the next refresh.
		if(profileAdapter!=null) syncListView.setAdapter(profileAdapter);
	    
	    
	    contentLayout.addView(contentLayout1);
	    contentLayout.addView(contentLayout2);
	    layoutFragment.addView(contentLayout);
	    
	    
	    LinearLayout adsView = new LinearLayout(getActivity());
	    adsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    try {
	    	// The banner loads only when the activity has no fragment_right view.
	    	if(getActivity().findViewById(R.id.fragment_right)==null) {
	    		adsHelper.loadBanner(getActivity(), adsView, "banner_top_overview");
	    		adsHelper.refreshBanner();
	    	}
	    } catch(Exception ex) { }
	    
	    layoutFragment.addView(adsView);
	    
		return layoutFragment;
	}
	
	/**
	 * The description gets weight 0.6 and grey text, and the value view is added as given.
	 * createTextRow gives values weight 0.4, which makes a 60/40 split.
	 */
	public LinearLayout createRow(Context context, String description, TextView value) {
		LinearLayout panelTitle = new LinearLayout(context);
		panelTitle.setOrientation(LinearLayout.HORIZONTAL);
		panelTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		TextView descriptionView = layoutHelper.createTextView(context, description);
		descriptionView.setTextColor(Color.parseColor("#949494")); 
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.6);
		descriptionView.setLayoutParams(itemParams);
		panelTitle.addView(descriptionView);
		
		panelTitle.addView(value);
		
		return panelTitle;
		
	}
	
	public LinearLayout createTextRow(Context context, String description, String value) {
		TextView valueView = layoutHelper.createTextView(context, value);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.4);
		valueView.setLayoutParams(itemParams);
		
		return createRow(context, description, valueView);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Ids 1, 2 and 3 are the ones handleMenuAction acts on.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Start all").setIcon(R.drawable.ic_action_play_dark), 4);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Stop all").setIcon(R.drawable.ic_action_stop_dark), 4);
		MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, "Clean").setIcon(R.drawable.ic_action_remove_dark), 4);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handleMenuAction returns true for ids 1 to 3; any other id goes to the superclass.
		if(handleMenuAction(item.getItemId()))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the log viewer with the service settings and the selected thread's uniqueid. Any
	 * exception, such as a null service or an index out of range, is swallowed and the click does
	 * nothing.
	 */
	public void openLogFiles(int position) {
		selectedPosition = position;
		try {
			Intent detailIntent = new Intent(getActivity(), viewLogFiles.class);
			detailIntent.putExtra("_DataSaveSettings", service.settings);
			detailIntent.putExtra("_DataWorkerThread_uniqueid", service.syncThreads.get(selectedPosition).general_uniqueid);
			startActivity(detailIntent);
			
		} catch(Exception ex) { }
		
	}
	
	/**
	 * Returns true for ids 1 to 3 even when no service is bound, so the menu event counts as
	 * handled. Each branch runs the service action, shows a toast, refreshes the list and calls
	 * saveData.
	 */
	public boolean handleMenuAction(int id) {
		if (id == 1) {
			//Start all
			if(service!=null) {
				service.startAllSyncs(false);
				try { Toast.makeText(getActivity(), "All started!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
				
				refreshList();
				service.saveData();
			}
			return true;
		} else if (id == 2) {
			//Stop all
			if(service!=null) {
				service.stopAllSyncs(false);
				try { Toast.makeText(getActivity(), "All stopped!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
				
				refreshList();
				service.saveData();
			}
			return true;
		} else if (id == 3) {
			//Clean: drop finished syncs
			if(service!=null) {
				// temp is the service's own list, so the removals change service.syncThreads
				// itself. Removing through the iterator avoids a ConcurrentModificationException.
				List<DataWorkerThread> temp = service.syncThreads;
				Iterator it = temp.iterator();
			    while(it.hasNext()) {
			    	DataWorkerThread itemT = (DataWorkerThread) it.next();
			    	if(itemT._futuredata.isDone()) {
			    		it.remove();
			    	}
			    }
			    
			    try { Toast.makeText(getActivity(), "Cleaned!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
				
				refreshList();
				service.saveData();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Picks the running or finished menu from the selected job's _futuredata.isDone().
	 */
	public void showItemDialog(int position) {
		selectedPosition = position;
		if(!service.syncThreads.get(selectedPosition)._futuredata.isDone()) {
			currentMenuItems = runningMenuItems;
		} else {
			currentMenuItems = finishedMenuItems;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(currentMenuItems, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			       // which is interpreted by checking isDone again at click time. If the job
			       // finishes while the dialog is open, index 0 then opens the log instead of
			       // stopping.
			       if((which==0 && service.syncThreads.get(selectedPosition)._futuredata.isDone())
			    		   || (which==1 && !service.syncThreads.get(selectedPosition)._futuredata.isDone())) {
			    	   //Files log
			    	    try {
							Intent detailIntent = new Intent(getActivity(), viewLogFiles.class);
							detailIntent.putExtra("_DataSaveSettings", service.settings);
							detailIntent.putExtra("_DataWorkerThread_uniqueid", service.syncThreads.get(selectedPosition).general_uniqueid);
							startActivity(detailIntent);
							
						} catch(Exception ex) { }
			       }
			       else if(which==0 && !service.syncThreads.get(selectedPosition)._futuredata.isDone()) {
			    	   //Stop
			    	   
				    	try {
				    		// Stopping uses the profile's general_uniqueid from _DataSyncprofiles,
				    		// while the log viewer gets the thread's own general_uniqueid.
				    		service.stopSync(service.syncThreads.get(selectedPosition)._DataSyncprofiles.general_uniqueid);
							
				    		refreshList();
				    		service.saveData();
				    		
				    		try { Toast.makeText(getActivity(), "Stopped!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
				    		
						} catch(Exception ex) { }
			       }
			   } }
			);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void refreshList() {
		try {
			if(service!=null) {
				ArrayList<DataWorkerThread> profiles = service.syncThreads;
				// Sorting in place keeps adapter positions equal to service.syncThreads indexes,
				// which selectedPosition relies on. Running jobs come before finished ones; jobs
				// with the same status are ordered by ascending statistics_finishedlast, so times
				// 100 and 200 list as 100 first.
				Collections.sort(profiles, new Comparator<DataWorkerThread>() {
				    @Override
				    public int compare(DataWorkerThread one, DataWorkerThread other) {
				    	if(other._futuredata.isDone() == one._futuredata.isDone()) { //Compare last finish times
				    		return (other._DataSyncprofiles.statistics_finishedlast > one._DataSyncprofiles.statistics_finishedlast) ? -1 : ((other._DataSyncprofiles.statistics_finishedlast == one._DataSyncprofiles.statistics_finishedlast) ? 0 : 1);
				        } else if(other._futuredata.isDone() ^ one._futuredata.isDone()) { //Compare status
				        	return one._futuredata.isDone() ? 1 : -1;
				        }
				        
				        return 0;
				    }
				});
				
				// A new adapter is built on each call, with the current theme color as its
				// background.
				int background = ThemeHelper.getThemeColor(getActivity());
				profileAdapter = new ProfileListAdapter(getActivity(), R.layout.list_item_overview_syncprofiles, profiles, statusCallback, background);
				syncListView.setAdapter(profileAdapter);
			}
			
			// The old timer is cancelled first, so only one refresh timer ticks at a time.
			if(refreshTimer!=null) {
				try { refreshTimer.cancel(); } catch(Exception ex) { }
			}
			// The first tick comes after 1000 ms and then one comes every 1000 ms on the timer
			// thread. Each tick posts to the UI thread: if the item count differs from
			// syncThreads, the list is fully rebuilt (which also replaces this timer); otherwise
			// the adapter only redraws.
			refreshTimer = new java.util.Timer();
			refreshTimer.schedule(
			    new TimerTask() {
			        @Override
			        public void run() {
			            getActivity().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	if(service==null || profileAdapter==null) return;
			                	if(profileAdapter.items.size()!=service.syncThreads.size()) {
			                		refreshList();
			            		} else
			            			profileAdapter.notifyDataSetChanged();
			                }
			            });
			        }
			    }, 1000, 1000
			);
		} catch(Exception ex) { }
	}
	/**
	 * Kept across view rebuilds; onCreateView reattaches it.
	 */
	ProfileListAdapter profileAdapter = null;
	/**
	 * Owned by refreshList and cancelled in onDestroy.
	 */
	Timer refreshTimer = null;
	
	/**
	 * A long press opens the action dialog for the pressed row.
	 */
	final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition = position;
			showItemDialog(selectedPosition);
			return true;
		}
	}
	
	/**
	 * A plain tap opens the files log directly.
	 */
	final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openLogFiles(position);
        }
	}
	
	/**
	 * Callback from the adapter's row buttons. Only "imageright1" has an action, which stops that
	 * row's job; long presses do nothing.
	 */
	final class StatusUpdateListener implements ItemActionListener {
		
		@Override
		public void onItemClick(String buttonName, int position) {
			selectedPosition = position;
			if(buttonName.equals("imageright1")) {
	    		try {
					//Stop this sync
					service.stopSync(service.syncThreads.get(selectedPosition)._DataSyncprofiles.general_uniqueid);
					
		    		refreshList();
		    		service.saveData();
		    		
		    		try { Toast.makeText(getActivity(), "Stopped!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
		    		
				} catch(Exception ex) { }
	    	}
		}

		@Override
		public void onItemLongClick(String buttonName, int position) {
			
		}
	}
	
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
         try {
        	 // A missing data_type extra throws inside the try and the broadcast is ignored. Only
        	 // "stopped" and "started" trigger a refresh, after a 100 ms pause on the receiving
        	 // thread.
        	 if(intent.getStringExtra("data_type").equals("stopped") ||
        			 intent.getStringExtra("data_type").equals("started")) {
					try {
						Thread.sleep(100);
					} catch (Exception ex) { }
        		 
        		 refreshList();
				}
         } catch(Exception ex) { }
        }
	};
	
	ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to LocalBinder to get the service instance directly.
            service = ((com.seldetra.synchronizeultimate.LocalBinder) iBinder).getService();
            
            try {
            
            	// If placeholderLayout is still null, the exception is swallowed and the run time
            	// row is skipped.
            	placeholderLayout.addView(createTextRow(getActivity(), "App run time", AppUtils.formatElapsed(getActivity(), new Date().getTime() - statsStore.getLong("stats_servicestarted",new Date().getTime()) )));
            } catch(Exception ex) { }
            
            refreshList();
        }
  
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// After this, timer ticks return early and the service-guarded menu actions do
        	// nothing.
        	service = null;
        }
	};
}
