/*
 * Lists the remote accounts held by a bound serviceAll instance and lets the user add, edit,
 * export, sort and remove them. The fragment binds to the service when its view is created. Once
 * connected, refreshList sorts service.remoteAccounts in place and gives that same list to the
 * adapter, so a row position is also an index into the service list, which the edit, options and
 * remove handlers rely on. Adding and editing start an account type's own activity under
 * editRequestCode, and onActivityResult replaces the entry with the same unique id and saves
 * through the service. Add and edit wait behind an interstitial ad: the action runs when the ad
 * closes, or at once if no ad is shown.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.Log;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.adapters.RemoteAccountsAdapter;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.database.SyncFilesDao;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.ui.GridFragment;
import com.seldetra.synchronizeultimate.ui.PickerClickListener;
import com.seldetra.synchronizeultimate.ui.PickerConfig;
import com.seldetra.synchronizeultimate.ui.PickerItem;
import com.seldetra.synchronizeultimate.ui.ViewPagerFragment;
import com.seldetra.synchronizeultimate.util.AesCipher;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteAccountsFragment extends Fragment {
	View rootView;
	RecyclerView recyclerView;
	PreferenceStore settings;

	AdManager ads;
	SyncFilesDao syncFilesDao;
	
	/**
	 * Set by serviceConnection once bound and reset to null on disconnect; most handlers read and
	 * change its remoteAccounts, syncProfiles and fileManagerSessions lists directly, so they
	 * assume the service is connected.
	 */
	serviceAll service = null;
	/**
	 * Filled from the "_startup_viewwhat" argument in onActivityCreated; a missing value becomes
	 * the empty string.
	 */
	String startupView = "";
	/**
	 * One of six sort keys chosen in handleMenuItem action 4 and kept in preferences under
	 * "remoteaccountsdefault_sort"; refreshList falls back to name ascending for any other value.
	 */
	String sortOrder = "nameasc";
	String[] optionLabels;
	String[] exportLabels;
	String[] sortLabels;
	/**
	 * Index into service.remoteAccounts of the row last tapped or long-pressed. Ad and dialog
	 * callbacks read this field when they fire instead of capturing the position, so it has to
	 * stay valid until then.
	 */
	int selectedIndex = 0;
	/**
	 * Last visibility applied by updateContentVisibility, so repeated calls with the same value
	 * return early and do not replay the fade animations.
	 */
	boolean contentShown = false;

	/**
	 * Holds the file save dialog from the export flow so its cancel button can dismiss it; the
	 * type picker's click listener also dismisses it when set.
	 */
	AlertDialog dialog = null;
	/**
	 * Request code for the account editor activities started by editRemoteAccount and by the type
	 * picker; onActivityResult merges their results into the service list.
	 */
	int editRequestCode = 5;
	/**
	 * Builds the file save dialog used before Lollipop; its fileNameField and displayPath are read
	 * back when that dialog's save button is pressed.
	 */
	PickerDialogs layoutHelper = new PickerDialogs();
	/**
	 * Account chosen for export; it is kept in a field because the document picker's result
	 * reaches onActivityResult later, and the bytes are serialized from it then.
	 */
	DataRemoteaccounts exportAccount = null;
	/**
	 * Request code for the ACTION_CREATE_DOCUMENT picker; onActivityResult writes the exported
	 * bytes when this code comes back.
	 */
	int exportRequestCode = 12;

	
	/**
	 * Stores both startup values in the argument Bundle so they survive fragment recreation;
	 * onActivityCreated reads them back, but it keeps only the view string.
	 */
	static RemoteAccountsFragment newInstance(boolean _startup, String _startup_viewwhat) {
		RemoteAccountsFragment fragment = new RemoteAccountsFragment();
		Bundle args = new Bundle();
		args.putBoolean("_startup", _startup);
		args.putString("_startup_viewwhat", _startup_viewwhat);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Unbinds the service and releases the ad resources. Each step has its own try, so a failure
	 * in one step (for example unbindService throwing because no binding was made) does not skip
	 * the later steps or super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		try {getActivity().unbindService(serviceConnection);} catch (Exception ex) {}
		try {if (ads!=null) ads.releaseAds();} catch (Exception ex) {}
		// A null ads field throws here and the catch absorbs it, so the banner is destroyed only
		// while the manager still exists.
		try {ads.destroyBanner();} catch (Exception ex) {} catch (Error e) {}
		try {ads = null;} catch (Exception ex) {} catch (Error e) {}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Pauses the banner together with the fragment; onResume resumes it after super.onResume.
		try {if (ads!=null) ads.pauseBanner();} catch (Exception ex) {}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {if (ads!=null) ads.resumeBanner();} catch (Exception ex) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.list_view_fab1, container, false);
		// Kept so that setEmptyText, updateContentVisibility and updateEmptyView can look up the
		// empty text and content views later.
		rootView = v;
		recyclerView = v.findViewById(R.id.listview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// While the service is still unbound, setContentVisible does nothing and updateEmptyView
		// hides the empty text, so no content or "nothing yet" message shows until the list is
		// known.
		setEmptyText(getString(R.string.nothing_yet));
		setContentVisible(false);
		updateEmptyView();

		// Fallback color for the button, used only if the theme's colorPrimary cannot be resolved.
		int color = Color.parseColor("#008AD5");

		try {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			// With resolveRefs set to true, typedValue.data holds the final color integer, even
			// when the attribute points to a color resource.
			theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
			color = typedValue.data;
		} catch (Exception | Error e) {}

		((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setBackgroundColor(color);
		((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setBackgroundTintList(ColorStateList.valueOf(color));
		((FloatingActionButton) rootView.findViewById(R.id.fab_1)).setImageResource(R.drawable.ic_action_new_dark);
		
		// The callback is set before showInterstitial so that closing the ad opens the top-level
		// picker; when no ad is shown, the picker opens directly. The empty parent string asks for
		// the tabbed top-level picker. ads is created in onActivityCreated, which runs before the
		// user can tap.
		rootView.findViewById(R.id.fab_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ads.setCallback(new AdManager.InterstitialCallback() {
					@Override public void onAdClosed() {  showAccountTypePicker(""); ads.reloadInterstitial(); }
					@Override public void onAdFailedToLoad(int errorCode) {};
					@Override public void onAdLoaded() {};
				});
				if (!ads.showInterstitial())
					showAccountTypePicker("");
			}
		});

		// If the view is recreated while the fragment still holds a connected service, it rebuilds
		// the list directly instead of binding again; otherwise onServiceConnected calls
		// refreshList once the binding completes.
		if (service==null) {
			try {getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch (Exception ex) {}
		} else refreshList();
		
		return v;
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder _service) {
			// Gets the service object through the local binder, then fills the list now that the
			// data exists.
			service = ((com.seldetra.synchronizeultimate.LocalBinder) _service).getService();
			refreshList();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		Menu action_menu = menu;
		// The item ids 1, 2 and 4 are the action codes that handleMenuItem switches on: add,
		// remove all, and sort.
		MenuItemCompat.setShowAsAction(action_menu.add(0, 1, 0, getString(R.string.add)).setIcon(R.drawable.ic_action_new_dark), 4);
		MenuItemCompat.setShowAsAction(action_menu.add(0, 2, 0, getString(R.string.delete_all)).setIcon(R.drawable.ic_action_remove_dark), 4);
		MenuItemCompat.setShowAsAction(action_menu.add(0, 4, 0, getString(R.string.sort)).setIcon(R.drawable.ic_action_import_export_dark), 4);
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	
	/**
	 * Remembers the account and offers two exports: send by email through a share chooser, or save
	 * to a file. Both paths serialize the account with SettingsStorage and encrypt it with
	 * AesCipher before writing a .syncult file.
	 */
	public void showExportDialog(DataRemoteaccounts item) {
		exportAccount = item;

		exportLabels = new String[]{getString(R.string.email), getString(R.string.save)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(exportLabels, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	try {
			    	if (which == 0) {
			    		final Calendar cal = Calendar.getInstance();
			    		// Name pattern is remoteaccount_YYYYMMDD_HHMMSS.syncult. Calendar.MONTH
			    		// counts from zero, hence the +1, and every field is left-padded with "0",
			    		// so month 3 becomes "03" and minute 7 becomes "07", giving a fixed-width
			    		// stamp.
			    		String textx = "remoteaccount_"+AppUtils.leftPad(cal.get(Calendar.YEAR)+"",  "0", 4)+AppUtils.leftPad((cal.get(Calendar.MONTH)+1)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.DAY_OF_MONTH)+"",  "0", 2)+"_"+AppUtils.leftPad(cal.get(Calendar.HOUR_OF_DAY)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.MINUTE)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.SECOND)+"",  "0", 2)+".syncult";
	    				// The file goes in a temp folder under the app's external cache. The
	    				// folder is created if missing, and any earlier file with the same name is
	    				// deleted before writing.
	    				String cacheDirPath = getActivity().getExternalCacheDir() + "/temp/"+textx;
		    			File cacheDir = new File(cacheDirPath);
				        File parent = cacheDir.getParentFile();
				        if (!parent.exists())
				            parent.mkdirs();
				    
				        FileUtils.deleteRecursively(new File(cacheDirPath));

						byte[] data_writetofile = SettingsStorage.serialize(exportAccount);
						try {data_writetofile = AesCipher.encryptBytes(data_writetofile, "EXPORT_KEY_PLACEHOLDER");} catch (Exception e) {}
						FileUtils.writeBytesToFile(cacheDir, data_writetofile);

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    					intent.setType("application/octet-stream");
    					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
    					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
    					intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
    					// FileProvider turns the cache file into a content Uri. The authority is
    					// the package name plus ".fileprovider.genericfileprovider" and must match
    					// a provider declared for the app, or getUriForFile throws.
    					Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider.genericfileprovider", cacheDir);
    					intent.putExtra(Intent.EXTRA_STREAM, path);
    					// Without the read grant, the receiving app could not open the content Uri
    					// attached as EXTRA_STREAM.
    					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    					getActivity().startActivity(Intent.createChooser(intent, getString(R.string.send)));
			    	} else if (which == 1) {            	
		            	//Prepare string for today//
		            	String textx = "remoteaccount";
		        		final Calendar cal = Calendar.getInstance();
			    		textx += "_"+AppUtils.leftPad(cal.get(Calendar.YEAR)+"",  "0", 4)+AppUtils.leftPad((cal.get(Calendar.MONTH)+1)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.DAY_OF_MONTH)+"",  "0", 2)+"_"+AppUtils.leftPad(cal.get(Calendar.HOUR_OF_DAY)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.MINUTE)+"",  "0", 2)+AppUtils.leftPad(cal.get(Calendar.SECOND)+"",  "0", 2);
			    		textx += ".syncult";
			    		
			    		// From Lollipop on, the system document picker chooses the target and the
			    		// write happens later in onActivityResult under exportRequestCode. Older
			    		// devices use the in-app file save dialog below.
			    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			    			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			    	        intent.addCategory(Intent.CATEGORY_OPENABLE);
			    	        intent.setType("application/octet-stream");
			    	        intent.putExtra(Intent.EXTRA_TITLE, textx);
			    	        RemoteAccountsFragment.this.startActivityForResult(intent, exportRequestCode);
		    	        } else {
		        			// Start folder: the last folder saved in preferences, else the
		        			// external storage root, and "/" if that path no longer exists.
		        			String exportsaveloc = "/";
							try {exportsaveloc = Environment.getExternalStorageDirectory().getAbsolutePath();} catch (Exception ex) {}
			            	exportsaveloc = settings.getString("remoteaccountsdefault_exportsaveloc", exportsaveloc);
							if (!FileUtils.exists2(exportsaveloc)) exportsaveloc = "/";
							AlertDialog.Builder builder2 = layoutHelper.createFileSaveDialog(getActivity(), getString(R.string.save), textx, null, exportsaveloc, null);
							builder2.setPositiveButton(getString(R.string.save),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Adds the .syncult extension when the user left it out;
										// the target is the dialog's current folder plus "/" plus
										// the name.
										String textx = layoutHelper.fileNameField.getText().toString();
										if (!textx.endsWith(".syncult")) textx += ".syncult";
										String filenamesave = layoutHelper.displayPath + "/" + textx;

										// The folder is remembered before the checks, so the next
										// export starts there even if this save is refused.
										settings.putString("remoteaccountsdefault_exportsaveloc", layoutHelper.displayPath + "/");
										// Refuses an unwritable folder or an existing file with an
										// alert and returns without writing, so the user has to
										// start the export again.
										if (!FileUtils.isWritable(layoutHelper.displayPath + "/")) {
											AppUtils.showAlert(getActivity(), getString(R.string.error), "It seems like the directory isn't writable.");
											return;
										}if (FileUtils.exists2(filenamesave)) {
											AppUtils.showAlert(getActivity(), getString(R.string.error), "There already exists a file with the same name in that folder. Please try again.");
											return;
										}

										byte[] data_writetofile = SettingsStorage.serialize(exportAccount);
										try {data_writetofile = AesCipher.encryptBytes(data_writetofile, "EXPORT_KEY_PLACEHOLDER");} catch (Exception e) {}
										FileUtils.writeBytesToFile(new File(filenamesave), data_writetofile);
										
										try {Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();} catch (Exception ex) {}
									}
								});
							builder2.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (RemoteAccountsFragment.this.dialog!=null) {
											RemoteAccountsFragment.this.dialog.dismiss();        	
										}
									}
								});
							RemoteAccountsFragment.this.dialog = builder2.show();
		    	        }
			    	}
		    	} catch (Exception ex) {}	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == exportRequestCode) {
			// A cancelled picker leaves nothing to write; data is also checked for null because
			// the result may carry no Uri.
			if (resultCode == Activity.RESULT_CANCELED) return;

			if (data!=null) {
				try {
					Uri uri = data.getData();
					String stringUri = "Uri: " + uri.toString();
					
					// Opens the picked document in write mode through a file descriptor and writes
					// the freshly serialized and encrypted bytes of exportAccount. Any failure is
					// only logged.
					ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");  
					FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

					byte[] data_writetofile = SettingsStorage.serialize(exportAccount);
					try {data_writetofile = AesCipher.encryptBytes(data_writetofile, "EXPORT_KEY_PLACEHOLDER");} catch (Exception e) {}
					fileOutputStream.write(data_writetofile);
					fileOutputStream.flush();
					fileOutputStream.close();

					pfd.close();
				
				} catch (Exception e) {
					Log.e("URI", "err", e);
				}
			}
		}
		
		// Result from an account editor, either a new account from the type picker or an edit of
		// an existing one.
		if (requestCode == editRequestCode) {
			if (resultCode==Activity.RESULT_CANCELED) return;
			// Removes the picker dialogs by the tags showAccountTypePicker used,
			// "dialog_view_grid" and "dialog_view_pager", so they do not stay open after a
			// successful edit.
			try {FragmentManager fm = getActivity().getSupportFragmentManager(); Fragment fetch = fm.findFragmentByTag("dialog_view_grid"); if (fetch!=null) { FragmentTransaction ft = fm.beginTransaction(); ft.remove(fetch); ft.commit(); } Fragment fetch2 = fm.findFragmentByTag("dialog_view_pager"); if (fetch2!=null) { FragmentTransaction ft = fm.beginTransaction(); ft.remove(fetch2); ft.commit(); }} catch (Exception ex) {}
			try {
				// The editor returns the account under "_DataRemoteaccounts"; without it nothing
				// changes. A missing Intent makes this throw, and the catch ends the handler.
				DataRemoteaccounts returnValue = (DataRemoteaccounts) data.getSerializableExtra("_DataRemoteaccounts");
				if (returnValue==null) return;
				// Drops every stored entry with the same unique id, so a saved edit replaces the
				// old copy instead of adding a duplicate; a new account matches none of them.
				for (Iterator<DataRemoteaccounts> iterator = service.remoteAccounts.iterator(); iterator.hasNext(); ) {
					DataRemoteaccounts listTmp = iterator.next();
					if (listTmp.general_uniqueid.equals(returnValue.general_uniqueid)) {
						iterator.remove();
					}
				}
				// An id shorter than 3 characters after trimming counts as unassigned. A fresh one
				// is generated against the list after the removal above.
				if (returnValue.general_uniqueid.trim().length()<3)
					returnValue.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);
				
				// Appended, persisted through the service, then re-sorted by refreshList, so where
				// the entry is appended does not matter.
				service.remoteAccounts.add(returnValue);
				service.saveData();
				refreshList();
					
			} catch (Exception ex) {}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The ad manager is created here, after onCreateView, and the FAB, menu and row handlers
		// all use it later.
		ads = new AdManager(getActivity());

		try {
			if (getArguments()!=null) {
				boolean _startup = getArguments().getBoolean("_startup", false);
				startupView = getArguments().getString("_startup_viewwhat");
			}
		} catch (Exception ex) {}
		
		if (startupView==null) startupView = "";
		syncFilesDao = new SyncFilesDao(getActivity());
		// An open failure is swallowed. The later deleteByProfile calls run inside their own try,
		// so a closed DAO only skips the cleanup.
		try {syncFilesDao.open();} catch (Exception | Error ex) {}

		settings = new PreferenceStore(getActivity());
		sortOrder = settings.getString("remoteaccountsdefault_sort", "nameasc");
		
		// Sets the title only when an action bar exists and the layout has no fragment_right pane,
		// meaning a single-pane screen. In two-pane layouts the title is left alone.
		if (
			(((AppCompatActivity) getActivity()).getSupportActionBar()!=null) && 
			(getActivity().findViewById(R.id.fragment_right) == null)
			)
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(this)+"Remote accounts");
		setHasOptionsMenu(true);

		// Heap headroom is maxMemory minus the used part (totalMemory minus freeMemory). The
		// interstitial is loaded only when more than 15*1024*1024 = 15,728,640 bytes remain; for
		// example a 256 MiB limit with 200 MiB in use leaves 56 MiB, so the ad loads.
		try {
			long freemem = 0;
			if (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > 15*1024*1024)
				freemem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			if (freemem>0) {
				ads.loadInterstitial((AppCompatActivity) getActivity(), "interstitial_remoteaccounts", false, false, true);
				ads.reloadInterstitial();
			}
		} catch (Exception | Error ex) {}
	}
	
	
	public void editRemoteAccount(DataRemoteaccounts data) {
		try {
			// Account types come from AccountIcons keyed by general_remoteaccounttype. A type with
			// no entry shows an alert instead of starting an editor.
			if (AccountIcons.getAccountTypes(getActivity()).get(data.general_remoteaccounttype)==null) {
				AppUtils.showAlert(getActivity(), getString(R.string.error), "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
				return;
			}
			// Each account type names its own editor activity class. The editor receives the
			// account, the full account list, the service settings and the type key, and it
			// returns its result to onActivityResult under editRequestCode.
			Class<?> cls = AccountIcons.getAccountTypes(getActivity()).get(data.general_remoteaccounttype)._remoteaccount_class1;
	    	Intent out = new Intent(getActivity(), cls);
		    out.putExtra("_DataRemoteaccounts", data);
		    out.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
		    out.putExtra("_DataSaveSettings", service.settings);
		    out.putExtra("_servertype", data.general_remoteaccounttype);
		    startActivityForResult(out, editRequestCode);
		} catch (Exception ex) {
			Log.e("editRemoteAccount", "error", ex);
		}
	}
	
	public void showAccountTypePicker(final String _parent) {
		// Each of the four known host activities has a helper whose hasItemQuota gets the current
		// account count; a true result stops the picker. Any other host skips the check.
		if (getActivity() instanceof viewStart1) {
			if (((viewStart1) getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size()))
				return;} else if (getActivity() instanceof viewStart2) {
			if (((viewStart2) getActivity()).activityHelper.hasItemQuota(service.remoteAccounts.size()))
				return;} else if (getActivity() instanceof viewSyncProfile) {
			if (((viewSyncProfile) getActivity()).activityResultHandler.hasItemQuota(service.remoteAccounts.size()))
				return;} else if (getActivity() instanceof viewWizardSyncProfile) {
			if (((viewWizardSyncProfile) getActivity()).activityResultHelper.hasItemQuota(service.remoteAccounts.size()))
				return;
		}

		// itemss1 collects every shown type. The four category lists hold the same PickerItem
		// objects split by _category, so a type with any other category appears only under the All
		// tab.
		List<PickerItem> itemss1 = new ArrayList<>();
		List<PickerItem> itemss2_cloud = new ArrayList<>();
		List<PickerItem> itemss2_protocol = new ArrayList<>();
		List<PickerItem> itemss2_android = new ArrayList<>();
		List<PickerItem> itemss2_other = new ArrayList<>();

		Map<String, DataRemoteAccountsTypes> remoteaccounttypes = AccountIcons.getAccountTypes(getActivity());
		for (Map.Entry<String, DataRemoteAccountsTypes> item1:remoteaccounttypes.entrySet()) {
			String key = item1.getKey();
			DataRemoteAccountsTypes value = item1.getValue();
			// Types of kind "browser1" never appear in the picker.
			if (value._remoteaccount_type1.equals("browser1")) continue;
			// With an empty parent, only top-level types (empty _parent) are shown; with a parent
			// key, only types whose _parent equals it are shown.
			if (!value._parent.equals("") && (_parent.equals(""))) continue;
			if ((_parent!=null) && (!_parent.equals("")) && (!value._parent.equals(_parent))) continue;
			
			PickerItem item = new PickerItem();
			String remoteaccounttype = value._remoteaccount_type1;

			item.accountType = value;
			item.name = value._remoteaccount_name1;
			// The subtitle is set only when the type has extra text, leaving PickerItem's default
			// otherwise.
			if (!value._remoteaccount_extra1.equals("")) {
				item.subtitle = value._remoteaccount_extra1;
			}
			item.icon = AccountIcons.getAccountTypeIcon(getActivity(), value);
			itemss1.add(item);

			if (value._category.equals("cloud")) itemss2_cloud.add(item);
			if (value._category.equals("protocol")) itemss2_protocol.add(item);
			if (value._category.equals("android")) itemss2_android.add(item);
			if (value._category.equals("other")) itemss2_other.add(item);
		}

		// The five sorts use the same comparator, ordering by name case-insensitively through
		// toLowerCase.
		Collections.sort(itemss1, new Comparator<PickerItem>() {
	        @Override
	        public int compare(PickerItem p1, PickerItem p2) {
				String x = p1.name;
				String y = p2.name;
	            return x.toLowerCase().compareTo(y.toLowerCase());
	        }
	    });

		Collections.sort(itemss2_cloud, new Comparator<PickerItem>() {
	        @Override
	        public int compare(PickerItem p1, PickerItem p2) {
				String x = p1.name;
				String y = p2.name;
	            return x.toLowerCase().compareTo(y.toLowerCase());
	        }
	    });

		Collections.sort(itemss2_protocol, new Comparator<PickerItem>() {
	        @Override
	        public int compare(PickerItem p1, PickerItem p2) {
				String x = p1.name;
				String y = p2.name;
	            return x.toLowerCase().compareTo(y.toLowerCase());
	        }
	    });

		Collections.sort(itemss2_android, new Comparator<PickerItem>() {
	        @Override
	        public int compare(PickerItem p1, PickerItem p2) {
				String x = p1.name;
				String y = p2.name;
	            return x.toLowerCase().compareTo(y.toLowerCase());
	        }
	    });

		Collections.sort(itemss2_other, new Comparator<PickerItem>() {
	        @Override
	        public int compare(PickerItem p1, PickerItem p2) {
				String x = p1.name;
				String y = p2.name;
	            return x.toLowerCase().compareTo(y.toLowerCase());
	        }
	    });
		
		PickerClickListener listener = new PickerClickListener() {
            @Override
            public void onItemClick(int position, PickerItem item) {
                // Wordt aangeroepen als op een item geklikt wordt
				DataRemoteAccountsTypes item1 = (DataRemoteAccountsTypes) item.accountType;
				// A type without an editor class acts as a group. The picker is dismissed and
				// opened again with this type as the parent, which lists its children in a single
				// grid.
				if (item1._remoteaccount_class1 == null) {
					if (dialog != null)
						dialog.dismiss();
					showAccountTypePicker(item1._remoteaccount_type1);
					return;
				}

				try {
					// The device's SDK level must reach the type's _min_api; otherwise an
					// information alert explains the gap and nothing starts.
					if (Build.VERSION.SDK_INT < item1._min_api) {
						AppUtils.showAlert(getActivity(), getString(R.string.information), "The minimum required API to add this remote account is API " + item1._min_api + " while your device has API " + Build.VERSION.SDK_INT + ", so please try again when you have updated your Android version.");
						return;
					}
				} catch (Exception ex) {}

				// A new account starts with no _DataRemoteaccounts extra unless the type supplies
				// a preset account, in which case the editor opens prefilled.
				Intent out = new Intent(getActivity(), item1._remoteaccount_class1);
				out.putExtra("_DataRemoteaccounts_Array", service.remoteAccounts);
				out.putExtra("_DataSaveSettings", service.settings);
				out.putExtra("_servertype", item1._remoteaccount_type1);
				if (item1._DataRemoteaccounts != null)
					out.putExtra("_DataRemoteaccounts", item1._DataRemoteaccounts);
				// The picker fragments are removed in onActivityResult only when the editor does
				// not cancel; after a cancel they remain open for another choice.
				startActivityForResult(out, editRequestCode);
				if (dialog != null)
					dialog.dismiss();
            }
			
			@Override
			public void onItemSelected(int position, PickerItem item) {
				// Wordt aangeroepen als een item geselecteerd of gedeselecteerd wordt
			}
		};


        FragmentManager fm = getActivity().getSupportFragmentManager();
		// A child picker is a single grid shown as a dialog tagged "dialog_view_grid"; the
		// top-level picker is a tabbed pager tagged "dialog_view_pager".
		if ((_parent!=null) && (!_parent.equals(""))) {
			GridFragment grid_1 = new GridFragment();
			// The grid gets a shallow copy of the list, holding the same PickerItem objects.
			grid_1.setItems((ArrayList<PickerItem>) ((ArrayList) itemss1).clone());

			PickerConfig config1 = new PickerConfig();
			config1.layoutResId = R.layout.list_item1;
			config1.context = getActivity();
			config1.clickListener = listener;
			// One column when there is no fragment_right pane and two when there is; every grid
			// below uses the same rule.
			config1.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2; // optioneel, voor grid: aantal kolommen
			grid_1.setConfig(config1);
			grid_1.show(fm, "dialog_view_grid");
		} else {
			GridFragment grid_1 = new GridFragment();
			grid_1.setItems((ArrayList<PickerItem>) ((ArrayList) itemss1).clone());

			PickerConfig config1 = new PickerConfig();
			config1.layoutResId = R.layout.list_item1;
			config1.context = getActivity();
			config1.clickListener = listener;
			config1.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2;// optioneel, voor grid: aantal kolommen
			grid_1.setConfig(config1);

			GridFragment grid_2 = new GridFragment();
			grid_2.setItems((ArrayList<PickerItem>) ((ArrayList) itemss2_cloud).clone());

			PickerConfig config2 = new PickerConfig();
			config2.layoutResId = R.layout.list_item1;
			config2.context = getActivity();
			config2.clickListener = listener;
			config2.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2;// optioneel, voor grid: aantal kolommen
			grid_2.setConfig(config2);

			GridFragment grid_3 = new GridFragment();
			grid_3.setItems((ArrayList<PickerItem>) ((ArrayList) itemss2_protocol).clone());

			PickerConfig config3 = new PickerConfig();
			config3.layoutResId = R.layout.list_item1;
			config3.context = getActivity();
			config3.clickListener = listener;
			config3.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2;// optioneel, voor grid: aantal kolommen
			grid_3.setConfig(config3);

			GridFragment grid_2x = new GridFragment();
			grid_2x.setItems((ArrayList<PickerItem>) ((ArrayList) itemss2_android).clone());

			PickerConfig config2x = new PickerConfig();
			config2x.layoutResId = R.layout.list_item1;
			config2x.context = getActivity();
			config2x.clickListener = listener;
			config2x.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2;// optioneel, voor grid: aantal kolommen
			grid_2x.setConfig(config2x);

			GridFragment grid_3x = new GridFragment();
			grid_3x.setItems((ArrayList<PickerItem>) ((ArrayList) itemss2_other).clone());

			PickerConfig config3x = new PickerConfig();
			config3x.layoutResId = R.layout.list_item1;
			config3x.context = getActivity();
			config3x.clickListener = listener;
			config3x.columnCount = (getActivity().findViewById(R.id.fragment_right) == null) ? 1 : 2;// optioneel, voor grid: aantal kolommen
			grid_3x.setConfig(config3x);

			// Five tabs in a fixed order: All, Cloud, Protocols, Android and Other, each holding
			// its own grid with the shared click listener.
			ArrayList<ViewPagerFragment.Tab> tabs = new ArrayList<>();
			ViewPagerFragment.Tab a = new ViewPagerFragment.Tab();
			a.title = getString(R.string.all);
			a.fragment = grid_1;
			tabs.add(a);

			ViewPagerFragment.Tab b = new ViewPagerFragment.Tab();
			b.title = getString(R.string.cloud);
			b.fragment = grid_2;
			tabs.add(b);

			ViewPagerFragment.Tab c = new ViewPagerFragment.Tab();
			c.title = getString(R.string.protocols);
			c.fragment = grid_3;
			tabs.add(c);

			ViewPagerFragment.Tab d = new ViewPagerFragment.Tab();
			d.title = "Android";
			d.fragment = grid_2x;
			tabs.add(d);

			ViewPagerFragment.Tab e = new ViewPagerFragment.Tab();
			e.title = getString(R.string.other);
			e.fragment = grid_3x;
			tabs.add(e);


			ViewPagerFragment pagerFragment = new ViewPagerFragment();
			pagerFragment.setTabs(tabs);

			ViewPagerFragment.EmptyHolder erl = new ViewPagerFragment.EmptyHolder();
			pagerFragment.onResult(erl);


			// commitAllowingStateLoss lets the pager be added even after the activity has saved
			// its state, where a plain commit would throw.
			FragmentTransaction t = fm.beginTransaction();
			t.add(pagerFragment, "dialog_view_pager");
			t.commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Menu ids double as action codes, so any item handleMenuItem does not claim goes to the
		// default handling.
		if (handleMenuItem(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
	}

	public void setEmptyText(String value) {
		((TextView) rootView.findViewById(R.id.tv_empty_id)).setText(value);
	}

	/**
	 * Stores the tapped row index in selectedIndex before any ad shows, because the ad-closed
	 * callback reads selectedIndex only when it runs.
	 */
	public void editRemoteAccountAt(int index) {
		selectedIndex = index;
		ads.setCallback(new AdManager.InterstitialCallback() {
			@Override public void onAdClosed() {  editRemoteAccount(service.remoteAccounts.get(selectedIndex)); ads.reloadInterstitial(); }
			@Override public void onAdFailedToLoad(int errorCode) {};
			@Override public void onAdLoaded() {};
		});
		if (!ads.showInterstitial())
			editRemoteAccount(service.remoteAccounts.get(selectedIndex));
	}

	public boolean handleMenuItem(int action) {
			// Built on every call; index order must match the which values in action 4: name,
			// created and edited, each ascending then descending.
			sortLabels = new String[]{
				getString(R.string.asc_x).replace("%item%", getString(R.string.name)),
				getString(R.string.desc_x).replace("%item%", getString(R.string.name)),
				getString(R.string.asc_x).replace("%item%", getString(R.string.created)),
				getString(R.string.desc_x).replace("%item%", getString(R.string.created)),
				getString(R.string.asc_x).replace("%item%", getString(R.string.edited)),
				getString(R.string.desc_x).replace("%item%", getString(R.string.edited))
			};
		
			if (action==1) {
				ads.setCallback(new AdManager.InterstitialCallback() {
					@Override public void onAdClosed() {  showAccountTypePicker(""); ads.reloadInterstitial(); }
					@Override public void onAdFailedToLoad(int errorCode) {};
					@Override public void onAdLoaded() {};
				});
				if (!ads.showInterstitial())
					showAccountTypePicker("");
				return true;
			}
		
			// Lists every sync profile that references any account through either connection id,
			// so the warning names what removing all accounts will take with it.
			if (action==2) {
				boolean show = false;
				String message = getString(R.string.sync_profiles)+":";
				for (DataSyncprofiles toremove:service.syncProfiles) {
					for (DataRemoteaccounts data:service.remoteAccounts) {
						if (toremove._connection1_uniqueid.equals(data.general_uniqueid) || (toremove._connection2_uniqueid.equals(data.general_uniqueid))) {
							message += "\n- "+toremove.general_name;
							show = true;
						}
					}
				}
				
				boolean show2 = false;
				String message2 = getString(R.string.file_manager_sessions)+":";
				// The labelled continue moves on to the next session at the first matching entry,
				// so each file manager session is named at most once.
				sessionsLoop:
				for (DataFilemanagerSessions toremovex:service.fileManagerSessions)
					for (DataFilemanager datax:toremovex.general_data_filemanager)
						for (DataRemoteaccounts data:service.remoteAccounts) {
							if (datax._DataRemoteaccounts.general_uniqueid.equals(data.general_uniqueid)) {
								message2 += "\n- "+toremovex.general_name;
								show2 = true;
								continue sessionsLoop;
							}
						}

				// The "will be removed" text is added only when at least one profile or session
				// depends on the accounts.
				String message3 = "";
				if ((show)&&(show2)) {
					message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message+"\n\n"+message2;
				} else if ((show)) {
					message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message;
				} else if ((show2)) {
					message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message2;
				}

				new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.remove_all))
				.setMessage(getString(R.string.sure_remove_cant_be_undone)+message3)
				.setPositiveButton(getString(R.string.remove_all), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	try {
				    		// Collects the ids of removed profiles for the cache cleanup. The
				    		// break after iterator.remove stops further matches for the same
				    		// profile, since removing twice through one iterator throws
				    		// IllegalStateException.
				    		final ArrayList<String> alldeletedsyncprofiles = new ArrayList<>();
							for (Iterator<DataSyncprofiles> iterator = service.syncProfiles.iterator(); iterator.hasNext(); ) {
								DataSyncprofiles toremove = iterator.next();
					    		for (DataRemoteaccounts data:service.remoteAccounts) {
									if (toremove._connection1_uniqueid.equals(data.general_uniqueid) || (toremove._connection2_uniqueid.equals(data.general_uniqueid))) {
										alldeletedsyncprofiles.add(toremove.general_uniqueid);
										iterator.remove();
										break;
									}
					    		}
							}
							// Cached sync file rows for the removed profiles are deleted on a
							// background thread; errors there are ignored and do not affect the
							// removal.
							new Thread(new Runnable() { public void run() { try {
									for (String _general_uniqueid:alldeletedsyncprofiles)
										syncFilesDao.deleteByProfile(_general_uniqueid);
								} catch (Exception | Error e) {}}}).start();

							// Drops every file manager entry tied to any account, then drops any
							// session left with no entries.
							for (Iterator<DataFilemanagerSessions> iterator = service.fileManagerSessions.iterator(); iterator.hasNext(); ) {
								DataFilemanagerSessions toremovex = iterator.next();

								for (Iterator<DataFilemanager> iterator2 = toremovex.general_data_filemanager.iterator(); iterator2.hasNext(); ) {
									DataFilemanager datax = iterator2.next();

									for (DataRemoteaccounts data:service.remoteAccounts)
										if (datax._DataRemoteaccounts.general_uniqueid.equals(data.general_uniqueid)) {
											iterator2.remove();
											break;
										}

								}
								if (toremovex.general_data_filemanager.size()<1) { iterator.remove(); }
							}

							// Accounts are cleared only after the dependents are filtered, because
							// those loops compare against this list's ids.
							service.remoteAccounts.clear();
					    	service.saveData();
					    	refreshList();

					    	Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
				    	} catch (Exception ex) {}
				    }})
				 .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int number) {
					}
				 }).setCancelable(true).create().show();
				return true;
			}

			// Maps the picked label to a sort key, saves it in preferences so later visits keep
			// it, and re-sorts the list.
			if (action==4) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(sortLabels, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	if (which==0) {
				    		sortOrder = "nameasc";
				    	} else if (which==1) {
				    		sortOrder = "namedesc";
				    	} else if (which==2) {
				    		sortOrder = "createdasc";
				    	} else if (which==3) {
				    		sortOrder = "createddesc";
				    	} else if (which==4) {
				    		sortOrder = "editedasc";
				    	} else if (which==5) {
				    		sortOrder = "editeddesc";
				    	}
				    	settings.putString("remoteaccountsdefault_sort",sortOrder);

						refreshList();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
			// Action 3 only rebuilds the list from the service data.
			if (action==3) {
				refreshList();
				return true;
			}
		// Unknown codes return false, so onOptionsItemSelected passes them on to super.
		return false;
	}

	/**
	 * Long-press options for one row: edit, information, export and remove, chosen by the tapped
	 * index. selectedIndex is a valid service index because the adapter shows
	 * service.remoteAccounts itself.
	 */
	public void showItemOptions(int _index) {
		selectedIndex = _index;
		optionLabels = new String[]{getString(R.string.edit), getString(R.string.information), getString(R.string.export), getString(R.string.remove)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(optionLabels, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (which==0) {
		    		editRemoteAccount(service.remoteAccounts.get(selectedIndex));
		    	} else if (which==1) {
		    		try {
						Intent out = new Intent(getActivity(), viewInformationSpecific.class);
						out.putExtra("_DataRemoteaccounts", service.remoteAccounts.get(selectedIndex));
						out.putExtra("_DataSaveSettings", service.settings);
						startActivity(out);
					} catch (Exception ex) {}
		    	} else if (which==2) {
		    		showExportDialog(service.remoteAccounts.get(selectedIndex));
		    	} else if (which==3) {
		    		// Collects sync profiles whose connections use this account, for the warning
		    		// text.
		    		boolean show = false;
					String message = getString(R.string.sync_profiles)+":";
					for (DataSyncprofiles toremove:service.syncProfiles) {
						if (toremove._connection1_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid) || (toremove._connection2_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid))) {
							message += "\n- "+toremove.general_name;
							show = true;
						}
					}
						
					// For file manager sessions, the break stops at the first matching entry
					// within each session, and the line added carries the account's name from that
					// entry.
					boolean show2 = false;
					String message2 = getString(R.string.file_manager_sessions)+":";
					for (DataFilemanagerSessions toremovex:service.fileManagerSessions)
						for (DataFilemanager datax:toremovex.general_data_filemanager)
							if (datax._DataRemoteaccounts.general_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid)) {
								message2 += "\n- "+datax._DataRemoteaccounts.general_name;
								show2 = true;
								break;
							}

					String message3 = "";
					if ((show)&&(show2)) {
						message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message+"\n\n"+message2;
					} else if ((show)) {
						message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message;
					} else if ((show2)) {
						message3 = " "+getString(R.string.following_will_be_removed)+"\n\n"+message2;
					}
					
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.remove))
					.setMessage(getString(R.string.sure_remove_cant_be_undone)+message3)
					.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	try {
					    		final ArrayList<String> alldeletedsyncprofiles = new ArrayList<>();
					    		// Each profile is tested once, so one iterator.remove per step is
					    		// enough; the removed profile ids feed the background cache
					    		// cleanup.
					    		for (Iterator<DataSyncprofiles> iterator = service.syncProfiles.iterator(); iterator.hasNext(); ) {
									DataSyncprofiles toremove = iterator.next();
						    		if (toremove._connection1_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid) || (toremove._connection2_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid))) {
						    			alldeletedsyncprofiles.add(toremove.general_uniqueid);
						    			iterator.remove();
						    		}
					    		}
								new Thread(new Runnable() { public void run() { try {
									for (String _general_uniqueid:alldeletedsyncprofiles)
										syncFilesDao.deleteByProfile(_general_uniqueid);
								} catch (Exception | Error e) {}}}).start();
	
					    		for (Iterator<DataFilemanagerSessions> iterator = service.fileManagerSessions.iterator(); iterator.hasNext(); ) {
									DataFilemanagerSessions toremovex = iterator.next();
									for (Iterator<DataFilemanager> iterator2 = toremovex.general_data_filemanager.iterator(); iterator2.hasNext(); ) {
										DataFilemanager datax = iterator2.next();
										if (datax._DataRemoteaccounts.general_uniqueid.equals(service.remoteAccounts.get(selectedIndex).general_uniqueid))
											iterator2.remove();
									}
									if (toremovex.general_data_filemanager.size()<1) { iterator.remove(); }
								}

					    		// The account is removed last because every filter above looks it
					    		// up with get(selectedIndex); removing it first would shift the
					    		// indices and match the wrong account.
					    		service.remoteAccounts.remove(selectedIndex);
						    	service.saveData();
						    	refreshList();

						    	Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
					    	} catch (Exception ex) {}
					    }})
					 .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int number) {
						}
					 }).setCancelable(true).create().show();
	    		}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void setContentVisible(boolean visible) {
		// Always animates; refreshList calls this first with false and then with true.
		updateContentVisibility(visible, true);
	}

	public void updateContentVisibility(boolean visible, boolean animate) {
		// Does nothing while the service is unbound, while the list is empty, or when visibility
		// already matches. With no accounts, only updateEmptyView changes what is shown.
		if (service==null) return;
		if (service.remoteAccounts.size() < 1) return;
		if (contentShown == visible) return;
		contentShown = visible;

		if (visible) {
			if (animate) {
				rootView.findViewById(R.id.tv_empty_id).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				rootView.findViewById(R.id.cl_content).startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			// Content is hidden with INVISIBLE, not GONE, so its layout space stays reserved while
			// the empty text shows.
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

	public void updateEmptyView() {
		// The empty text shows only when the service is bound and holds no accounts; while unbound
		// it stays hidden, so no message appears before the data is known.
		if (service==null)
			((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
		else if (service.remoteAccounts.size() < 1)
			((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.VISIBLE);
		else
			((TextView) rootView.findViewById(R.id.tv_empty_id)).setVisibility(View.GONE);
	}

	public void refreshList() {
		try {
			setContentVisible(false);
			if (service!=null) {
				// Not a copy: the sort reorders the service's own list. This keeps adapter
				// positions equal to service indices, which editRemoteAccountAt and
				// showItemOptions depend on.
				ArrayList<DataRemoteaccounts> clone = service.remoteAccounts;
				
				Collections.sort(clone, new Comparator<DataRemoteaccounts>() {
		            @Override
		            public int compare(DataRemoteaccounts o1, DataRemoteaccounts o2) {
						// Names compare case-insensitively. Created and edited values compare by
						// their String.valueOf forms, and String.valueOf turns a null into "null"
						// instead of throwing.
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

				// A tap goes to editRemoteAccountAt, which may show an ad first; a long press
				// opens the options dialog for that position.
				RemoteAccountsAdapter adapter = new RemoteAccountsAdapter(getActivity(), clone, 0);
				adapter.setActionListener(new ItemActionListener(){
					@Override
					public void onItemClick(String id, int position) {
						editRemoteAccountAt(position);
					}

					@Override
					public void onItemLongClick(String id, int position) {
						showItemOptions(position);
					}
				});

				recyclerView.setAdapter(adapter);
			}

			// Hidden before the rebuild and shown after it, so a non-empty list fades in again on
			// each refresh; updateEmptyView then sets the empty text for the current count.
			setContentVisible(true);
			updateEmptyView();
		} catch (Exception ex) {}
	}
}
