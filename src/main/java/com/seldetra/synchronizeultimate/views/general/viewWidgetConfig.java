/*
 * Configures a home-screen widget by letting the user pick sync profiles and name the widget. The
 * activity presets a cancelled result and reads the widget id, finishing at once when that id is
 * invalid. Otherwise it binds to serviceAll and, once connected, shows ProfileListFragment with
 * the service's profile list. The fragment tracks checked rows by position in the adapter's
 * checkedItems. Its Save action asks for a name, appends one record to the "data_widgets"
 * preference, returns RESULT_OK with the widget id, broadcasts "added" to providerWidget and
 * closes the activity.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.adapters.SyncProfileAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.widget.providerWidget;

import java.util.ArrayList;
import java.util.HashMap;

public class viewWidgetConfig extends AppCompatActivity {

	/**
	 * Filled by serviceConnection; showFragment reads its syncProfiles, so it must be connected
	 * first.
	 */
	serviceAll service = null;

	/**
	 * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without extras
	 * also leads to finish().
	 */
	int appWidgetId = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        String prefix = ThemeHelper.getActivitySubtitlePadding(this);
        getSupportActionBar().setTitle(prefix + "Widget");
		getSupportActionBar().setSubtitle((CharSequence) null);
        
        // The widget host treats a cancelled result as "do not add", so leaving by back or finish
        // before saving discards the widget.
        setResult(RESULT_CANCELED);
        
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
    		finish();
        }else{
        	if (service==null) {
   				try {
   					// BIND_AUTO_CREATE starts the service if needed; the fragment appears only
   					// from onServiceConnected.
   					bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
   				}catch (Exception e) {}
   			}else{
   				showFragment();
   			}
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Casts the binder to the app's LocalBinder to reach the service instance directly.
			service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();
			showFragment();
		}
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
    
    @Override
    public void onDestroy() {
        try {
        	// Wrapped in try because the activity may finish before ever binding, and unbinding an
        	// unbound connection throws.
        	unbindService(serviceConnection);
        }catch (Exception e) {}
        super.onDestroy();
    }

    
    /**
     * Replaces the whole content area with a fresh fragment built from the service's current
     * profile list.
     */
    public void showFragment() {
    	setSupportProgressBarIndeterminateVisibility(false);
        String prefix = ThemeHelper.getActivityPadding(this);
		getSupportActionBar().setSubtitle(prefix + "Local");
    	FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
    	String tag = "Widget";
    	fm.replace(android.R.id.content, ProfileListFragment.newInstance(appWidgetId, service.syncProfiles), tag);
    	fm.commit();
    }
	
	
	/**
	 * Receives the widget id and profiles through its arguments, shows them in a RecyclerView and
	 * saves the checked ones as a widget record.
	 */
	public static class ProfileListFragment extends Fragment {
		View view;
		RecyclerView listView;
		PickerDialogs ph = new PickerDialogs();
		ArrayList<DataSyncprofiles> syncProfiles = new ArrayList<DataSyncprofiles>();
		SyncProfileAdapter adapter = null;
		int mAppWidgetId = 0;
		PreferenceStore prefs;
		
		/**
		 * The arguments bundle survives fragment recreation. onCreate() reads back the same two keys.
		 */
		static ProfileListFragment newInstance(int mAppWidgetId, ArrayList<DataSyncprofiles> syncProfiles) {
			ProfileListFragment f = new ProfileListFragment();
			
			Bundle args = new Bundle();
			args.putInt("mAppWidgetId", mAppWidgetId);
			args.putSerializable("_DataSyncprofiles_Array", syncProfiles);
			f.setArguments(args);
			
			return f;
		}
		
		@Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
		
        @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.list_view_1, container, false);
			
            listView = (RecyclerView)view.findViewById(R.id.listview);
			listView.setLayoutManager(new LinearLayoutManager(getActivity()));

			setEmptyMessage("No synchronization profiles yet");
			

			// contentVisible already starts false, so this call returns without changing anything.
			setContentVisibleAnimated(false);
			updateEmptyView();
			setupList();

			return view;
	    }
	    
        @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        	MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
			super.onCreateOptionsMenu(menu, inflater);
	    }

	    boolean contentVisible = false;

		/**
		 * Returns early when there are no profiles, leaving the empty-text view as updateEmptyView
		 * sets it. It also returns when the state is already the requested one, so animations run
		 * only on a real change.
		 */
		public void setContentVisible(boolean show, boolean animate) {
			if (syncProfiles.size()<1)
				return;

			if (contentVisible == show)
				return;
			contentVisible = show;

			if (show) {
				if (animate) {
					view.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
					view.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}
				view.findViewById(R.id.tv_empty_id).setVisibility(View.GONE);
				view.findViewById(R.id.cl_content).setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					view.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
					view.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}
				view.findViewById(R.id.tv_empty_id).setVisibility(View.VISIBLE);
				view.findViewById(R.id.cl_content).setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Example: id 7, name "Home", with rows 0 and 2 checked, holding profile ids A and C,
		 * yields "7#a#Home#a#2x1#a#A#b#C" after the trailing separator is cut. The record is then
		 * appended with "#XX#" as a terminator.
		 */
		public void saveWidget(String name) {

			// Format: id#a#name#a#size#a#profile#b#profile...
			String toSave = mAppWidgetId+"#a#"+name+"#a#2x1#a#";

			HashMap<Integer, Boolean> checkedItems = adapter.checkedItems;

			boolean started = true;

			for (int i=0; i < adapter.getItemCount(); i++) {
				// checkedItems is keyed by row position; a present key means the row is checked.
				if (checkedItems.get(i)!=null) {
					DataSyncprofiles ds = adapter.syncProfiles.get(i);
					toSave+=ds.general_uniqueid+"#b#";
					// started stays true only if every checked profile is started, because once it
					// is false it is never reassigned.
					if (started)
						started = ds.general_is_started;
				}
     		}

			if (toSave.endsWith("#b#"))
				toSave = toSave.substring(0, toSave.length()-3);

			// Earlier widgets' records are kept; the new one is added at the end.
			String data = prefs.getString("data_widgets", "");
			prefs.putString("data_widgets", data+toSave+"#XX#");

            try {
				Toast.makeText(getActivity(), "Widget saved!", Toast.LENGTH_LONG).show();
			}catch (Exception e) {}

	        // The host needs RESULT_OK together with the widget id to keep the widget.
	        Intent slaveIntent = new Intent();
	        slaveIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        getActivity().setResult(Activity.RESULT_OK, slaveIntent);

            // Push the new widget to the widget provider
            Intent udpateIntent = new Intent(getActivity(), providerWidget.class);
            // The "added" broadcast tells providerWidget the name and combined started state so it
            // can draw the new widget.
            udpateIntent.setAction("added");
            udpateIntent.putExtra("_started", started);
            udpateIntent.putExtra("_name", name);
            udpateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            getActivity().sendBroadcast(udpateIntent);

			getActivity().finish();

		}

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only the Save item (id 1) is handled here; anything else goes to the default
            // handling.
            if (handleMenuItem(item.getItemId())) return true;
            return super.onOptionsItemSelected(item);
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

            prefs = new PreferenceStore(getActivity());

			try {
				if (getArguments() != null) {
					mAppWidgetId = getArguments().getInt("mAppWidgetId");
					// The arguments bundle holds the list put there by newInstance; a missing
					// entry is replaced by an empty list below.
					syncProfiles = (ArrayList<DataSyncprofiles>)getArguments().getSerializable("_DataSyncprofiles_Array");					
				}
			}catch (Exception e) {} 
			if (syncProfiles == null) {
				syncProfiles = new ArrayList<DataSyncprofiles>();
			}

			new SelectionListener();

            String prefix = ThemeHelper.getFragmentSubtitlePadding(this);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(prefix + "Widget");
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);

		    // Without this, onCreateOptionsMenu is not called and the Save item never appears.
		    setHasOptionsMenu(true);
		}





		/**
		 * A click toggles the row's checked state; long clicks are ignored.
		 */
		final class SelectionListener implements ItemActionListener {

			@Override
			public void onItemClick(String uniqueId, int position) {
				toggleSelection(position);
			}

			@Override
			public void onItemLongClick(String uniqueId, int position) {

			}
		}


		public void setEmptyMessage(String tekst) {
			((TextView) this.view.findViewById(R.id.tv_empty_id)).setText(tekst);
		}

		/**
		 * Removes the key when present, otherwise stores true, so the map holds only checked
		 * positions.
		 */
		public void toggleSelection(int index) {

			if (adapter.checkedItems.get(index) != null)
				adapter.checkedItems.remove(index);
			else
				adapter.checkedItems.put(index, true);
		}

		/**
		 * Returns true only for id 1, after opening the save dialog.
		 */
		public boolean handleMenuItem(int menuItemId) {
			boolean result = false;

			if (menuItemId == 1) {
				showSaveDialog();
				result = true;
			}

			return result;
		}

		public void setContentVisibleAnimated(boolean visible) {
			setContentVisible(visible, true);
		}

		/**
		 * Shows the empty message only when the list has no profiles.
		 */
		public void updateEmptyView() {
			if (syncProfiles.size() < 1) {
				((TextView) this.view.findViewById(R.id.tv_empty_id)).setVisibility(View.VISIBLE);
			} else {
				((TextView) this.view.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
			}
		}

		/**
		 * Refuses to open the name prompt until at least one profile is checked.
		 */
		public void showSaveDialog() {

			if (adapter.checkedItems.size()==0) {
				AppUtils.showAlert(getActivity(), "Error", "Before you can save you need to select some profiles which will be linked to the widget.");
				return;
			}

			AlertDialog.Builder b = ph.createInputDialog(getActivity(), "Widget name", "");
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {

			    	// Reads the name typed into the input field built by createInputDialog; an
			    	// empty name shows a notice and saves nothing.
			    	String pass = ph.inputField.getText().toString();
					if (pass.equals("")) {
						AppUtils.showAlert(getActivity(), "Information", "Please fill in a name for the widget.");
						return;
					}

					saveWidget(pass);
			    }
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {}
			});
			b.show();
		}

		/**
		 * Builds a new adapter over syncProfiles, so all checks start cleared. Toggling visibility
		 * off and then on makes the list fade in when profiles exist.
		 */
		public void setupList() {
			setContentVisibleAnimated(false);
			int color = ThemeHelper.getThemeColor(getActivity());
			adapter = new SyncProfileAdapter(getActivity(), syncProfiles, new ArrayList<>(), "viewWidgetConfig", color);
			adapter.setListener(new SelectionListener());
			listView.setAdapter(adapter);
			setContentVisibleAnimated(true);
			updateEmptyView();
		}

	}
}
