/*
 * Runs the app's start screen, which starts and binds a background service, hosts the main
 * fragment and shows banner ads and an ad consent popup. After the service connects, a fixed chain
 * runs: terms dialog, storage permission request, SD card folder dialog, folder picker, and then
 * one of the changelog, rate or social prompts. The bound service is shared state: back press,
 * permission results and folder results read or change its profiles, accounts and settings, then
 * save them. Flags in the preference store make the terms and SD card dialogs show only until they
 * are answered.
 */
package com.seldetra.synchronizeultimate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.accounts.AppRater;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.ChangelogDialog;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.accounts.SocialMediaPrompt;
import com.seldetra.synchronizeultimate.accounts.StoreLauncher;
import com.seldetra.synchronizeultimate.ui.dialog.popup.ConsentPopup;
import com.seldetra.synchronizeultimate.ui.dialog.popup.DialogPopup.ResultCallback;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.views.general.MainFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class viewStart1 extends AppCompatActivity {

	/**
	 * Set by the connection callback once binding completes and cleared on disconnect; code that
	 * uses it sits inside try blocks, so while it is null that work is skipped.
	 */
	serviceAll service = null;

	/**
	 * The two prompts that showStartupDialogs may show after the changelog check.
	 */
	AppRater startupPromptA = new AppRater();
	SocialMediaPrompt startupPromptB = new SocialMediaPrompt();

	/**
	 * Restored from the "tab" key that onSaveInstanceState writes, then passed to MainFragment.
	 */
	int tabIndex = 0;
	String startupViewWhat = "";
	String fileManagerSession = "";

	/**
	 * Banner container; setupBanner fills it only while it has no children.
	 */
	public LinearLayout bannerLayout = null;
	public PurchaseManager activityHelper;
	PreferenceStore prefs;
	AdManager adsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that it is in place
		// when the layout is inflated.
		ThemeHelper.applyTheme(this);
		prefs = new PreferenceStore(this);
		super.onCreate(savedInstanceState);

		// Starting the service as well as binding it keeps it running after this activity unbinds;
		// a BIND_AUTO_CREATE binding alone would tie its life to the binding.
		if (!AppUtils.isServiceRunning(this)) {
			startService(new Intent(this, serviceAll.class));
		}

		activityHelper = new PurchaseManager(this, this);
		// Failures while setting up ads are swallowed, so adsManager can stay null; later uses
		// either check for null or catch the exception.
		try {
			adsManager = new AdManager(this);
		} catch (Exception e) {
		}
		try {
			AdManager.initializeAds(this);
		} catch (Exception e) {
		}

		try {
			if (getIntent().getExtras() != null) {
				startupViewWhat = getIntent().getExtras().getString("_startup_viewwhat");
				fileManagerSession = getIntent().getExtras().getString("_startup_filemanager_session");
			}
		} catch (Exception e) {
		}

		// getString returns null for a missing key; both values become "" so MainFragment always
		// gets non-null strings.
		if (startupViewWhat == null)
			startupViewWhat = "";
		if (fileManagerSession == null)
			fileManagerSession = "";


		// The tab is restored only when the activity is recreated; a fresh start uses tab 0.
		if (savedInstanceState != null) {
			try {
				tabIndex = savedInstanceState.getInt("tab");
			} catch (Exception e) {
			}
		}

		setContentView(R.layout.start_panels);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(AppFlavor.getLauncherIcon("current"));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + AppFlavor.getAppName(this, "current"));

		try {
			bannerLayout = (LinearLayout) findViewById(R.id.StartllHoriz14);
		} catch (Exception e) {
		}

		// The "Start" tag is how onSaveInstanceState finds this fragment again to read its
		// selected tab.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_left, MainFragment.newInstance(tabIndex, startupViewWhat, fileManagerSession), "Start");
		ft.commit();

		activityHelper.refreshPurchases(false);

		// Besides the banner, this is the only call that starts runStartupChecks, which is guarded
		// to run once.
		setupBanner();

		// connect to service from start up.
		if (service == null) {
			try {
				// The terms dialog is not shown here but from onServiceConnected, so every step of
				// the startup chain has the service available.
				bindService(new Intent(this, serviceAll.class), serviceConnection, android.content.Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			}
		} else {
			this.showTermsDialog();
		}
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceBind) {
			// The cast works only because the service runs in this process and hands back a
			// LocalBinder.
			com.seldetra.synchronizeultimate.LocalBinder binder = (com.seldetra.synchronizeultimate.LocalBinder) serviceBind;
			service = binder.getService();
			showTermsDialog();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// After a disconnect, calls through service throw and are caught, so their work is
			// silently skipped.
			service = null;
		}
	};

	@Override
	protected void onPause() {
		// The banner is paused and resumed in step with the activity lifecycle; adsManager may be
		// null if its setup failed.
		try { if (adsManager != null) { adsManager.pauseBanner(); } } catch (Exception e) { }
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try { if (adsManager != null) { adsManager.resumeBanner(); } } catch (Exception e) { }
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed and the ads released before the reference is dropped.
		try { if (adsManager != null) { adsManager.destroyBanner(); } } catch (Exception e) { }
		try {
			try { adsManager.releaseAds(); } catch (Exception e) { }
			try { adsManager = null; } catch (Exception e) { }
		} catch (Error e) { }

		try {
			// unbindService throws IllegalArgumentException when the connection is no longer
			// bound, for example after onBackPressed already unbound it; the catch absorbs that.
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// skip turns true when any profile has a non-empty general_data_startstop list; with two
		// profiles whose lists hold 0 and 2 entries, skip is true and the service keeps running.
		Boolean skip = false;
		try {
			for (DataSyncprofiles sync : service.syncProfiles) {
				if (sync.general_data_startstop.size() != 0) {
					skip = true;
				}
			}
		} catch (Exception e) {
		}

		if (!skip) {
			try {
				Toast.makeText(this, "Closing...", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}

			try {
				// Work is stopped before saving so the saved data reflects the stopped state. If
				// service is null, stopWork throws, and stopping, unbinding and finish are all
				// skipped.
				service.stopWork();
				service.saveData();

				try {
					stopService(new Intent(this, serviceAll.class));
				} catch (Exception e) {
				}
				try {
					unbindService(serviceConnection);
				} catch (Exception e) {
				}
				finish();
			} catch (Exception e) {
			}
		}

		// Runs in both branches, so back always performs its default action as well.
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			MainFragment mainFrag = (MainFragment) getSupportFragmentManager().findFragmentByTag("Start");
			if (mainFrag != null) {
				// Saves the fragment's current tab so that onCreate can restore it.
				savedInstanceState.putInt("tab", mainFrag.selectedTab);
			}
		} catch (Exception e) {
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	// request code of the document tree picker
	int RC_OPEN_document_tree = 16;

	/**
	 * Called only from onActivityResult for the tree picker. It keeps persistent read/write access
	 * to the chosen tree, adds a remote account for it, saves and continues with the startup
	 * dialogs. Any exception is logged and the account is not added.
	 */
	public void handleFolderResult(int requestCode, int resultCode, Intent resultData) {

		// Document tree URIs and persistable permissions need API 21.
		if (Build.VERSION.SDK_INT < 21)
			return;

		try {

			Uri uri = resultData.getData();
			// Persisting the grant keeps the URI usable after the app restarts.
			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			String a = ">" + uri.getEncodedPath() + "<";
			String b = ">" + uri.getPath() + "<";
			String c = ">" + uri.getLastPathSegment() + "<";

			// name the account after the last folder of the picked tree
			String name = "Storage (Read/Write)";
			// Example: last segment "primary:Documents/Backup/" gives "Documents/Backup/" from
			// split(":")[1], then "Documents/Backup" once the slash is trimmed, then "Backup", so
			// the name is "Storage Backup (Read/Write)". A segment ending in ":" keeps the default
			// name.
			try {
				String d = uri.getLastPathSegment();
				if (d.contains(":") && !d.endsWith(":")) {
					d = d.split(":")[1];
					if (d.endsWith("/"))
						d = d.substring(0, d.length() - 1);
					if (!d.trim().equals("")) {
						if (d.contains("/")) {
							String[] d1 = d.split("/");
							d = d1[d1.length - 1];
							name = "Storage " + d.substring(0, 1).toUpperCase() + d.substring(1) + " (Read/Write)";
						} else {
							name = "Storage " + d.substring(0, 1).toUpperCase() + d.substring(1) + " (Read/Write)";
						}
					}
				}

			} catch (Exception e) {
				Log.e("patherr", "patherr", e);
			}

			// The account type "internalpermission1" marks a tree picked here; created and edited
			// get the same current time.
			DataRemoteaccounts newg = new DataRemoteaccounts();
			newg.general_remoteaccounttype = "internalpermission1";
			newg.statistics_created = new Date().getTime();
			newg.statistics_edited = new Date().getTime();

			newg.general_name = name;
			newg._dest_uri_string = uri.toString();
			// The id is generated against the list before the new account is added.
			newg.general_uniqueid = SettingsStorage.generateUniqueIdForRemoteAccounts(service.remoteAccounts);

			service.remoteAccounts.add(newg);
			service.saveData();

			// Moves the startup chain on to the changelog, rate or social prompt.
			showStartupDialogs();

		} catch (Exception e) {
			Log.e("onActivityResult", "err", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		if (requestCode == RC_OPEN_document_tree) {

			// A cancelled picker returns here, so this path shows no startup dialogs.
			if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}

			handleFolderResult(requestCode, resultCode, resultData);

		} else {

			// PurchaseManager sees every other result first; true means it handled it.
			if (activityHelper.onActivityResult(requestCode, resultCode, resultData)) {
				return;
			}

			super.onActivityResult(requestCode, resultCode, resultData);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ties requestStoragePermission to its result in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 9;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST: {

			// permissions and grantResults are parallel arrays, so index i pairs each permission
			// with its result.
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						// Only when the stored started_app value is 1 are the sync and file
						// manager temp folders moved to the internal directory and created if
						// missing. The service then applies and saves the settings.
						if (prefs.getInt("started_app", 0) == 1) {
							// without write access the temp folders move to the internal directory

							try {
								service.settings._DataSyncprofilesSettings.settings_sync_tempfolder = SettingsStorage.getInternalDirPath(this) + "synchronizetemp/";
								if (!FileUtils.exists2(service.settings._DataSyncprofilesSettings.settings_sync_tempfolder))
									new File(service.settings._DataSyncprofilesSettings.settings_sync_tempfolder).mkdirs();
							} catch (Exception e) {
							}

							try {
								service.settings._DataFilemanagerSettings.settings_filemanager_tempfolder = SettingsStorage.getInternalDirPath(this) + "filemanagertemp/";
								if (!FileUtils.exists2(service.settings._DataFilemanagerSettings.settings_filemanager_tempfolder))
									new File(service.settings._DataFilemanagerSettings.settings_filemanager_tempfolder).mkdirs();
							} catch (Exception e) {
							}

							service.applyServiceSettings();
							service.saveData();

						}
					}
				}
			}

			// Whether the permission was granted or not, the chain continues to the SD card
			// dialog.
			showSdCardDialog();
			return;
		}
		}
	}

	/**
	 * On API 23 and above, when write access is missing, read and write are both requested and the
	 * chain resumes in onRequestPermissionsResult; otherwise it goes straight to the SD card
	 * dialog.
	 */
	public void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				List<String> PERMISSIONS = new ArrayList<String>();
				if (Build.VERSION.SDK_INT >= 17)
					PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (PERMISSIONS.size() > 0) {
					String[] PERMISSIONS2 = PERMISSIONS.toArray(new String[0]);
					ActivityCompat.requestPermissions(this, PERMISSIONS2, MY_PERMISSIONS_REQUEST);
				}

			} else {

				showSdCardDialog();

			}

		} else {
			showSdCardDialog();
		}
	}

	public void showSdCardDialog() {
		if (Build.VERSION.SDK_INT < 21) {
			showStartupDialogs();
			return;
		}
		// Both buttons set this flag, and on later starts the dialog is skipped and the chain goes
		// straight to the startup dialogs.
		if (prefs.getBoolean("didsdcardcountfhoweg", false)) {
			showStartupDialogs();
			return;
		}

		// Not cancelable, so the user must press one of the buttons. Cancel only records the flag
		// and does not go on to the startup dialogs.
		new AlertDialog.Builder(this).setTitle("Access SDCard").setMessage("If you want to be able to read/write on your internal storage please select the folder you want to be able to access using this app.").setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				try {
					prefs.putBoolean("didsdcardcountfhoweg", true);
				} catch (Exception e) { }
				
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

				// The result comes back through onActivityResult under request code 16.
				startActivityForResult(intent, RC_OPEN_document_tree);

			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					prefs.putBoolean("didsdcardcountfhoweg", true);
				} catch (Exception e) { }
			}
		}).setCancelable(false).create().show();
	}

	/**
	 * The consent check runs only when isFeatureEnabled and isAdFreeSaved both return true; an
	 * exception in either check is swallowed and the check goes ahead.
	 */
	public void runStartupChecks() {
		try {
			if (!AppFlavor.isFeatureEnabled(this)) {
				return;
			}
		} catch (Exception e) {
		}
		try {
			if (!PurchaseManager.isAdFreeSaved(this)) {
				return;
			}
		} catch (Exception e) {
		}

		try {
			adsManager.checkConsent(new AdManager.ConsentCallback() {

				@Override
				public void onProvidersLoaded(ArrayList<HashMap<String, Object>> listOption) {
					try {
						// The provider list is stored for showLoadingDialog. Menu invalidation is
						// posted with runOnUiThread because it must run on the UI thread.
						adStatusList = listOption;
						if (viewStart1.this == null)
							return;
						viewStart1.this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (viewStart1.this == null)
										return;
									if (Build.VERSION.SDK_INT >= 11) {
										viewStart1.this.invalidateOptionsMenu();
									} else {
										viewStart1.this.supportInvalidateOptionsMenu();
									}
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}

				@Override
				public void onProvidersLoadedWithStatus(
						ArrayList<HashMap<String, Object>> listOption,
						boolean providersUpdated) {
					try {
						adStatusList = listOption;
						if (viewStart1.this == null)
							return;
						viewStart1.this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (viewStart1.this == null)
										return;
									// Only an update of the providers opens the consent popup;
									// otherwise the menu is just refreshed.
									if (providersUpdated) {
										showLoadingDialog();
									}
									if (Build.VERSION.SDK_INT >= 11) {
										viewStart1.this.invalidateOptionsMenu();
									} else {
										viewStart1.this.supportInvalidateOptionsMenu();
									}
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}

				@Override
				public void onConsentResult(boolean callbackOk) {
					String message = "a callbackOk:" + (callbackOk ? "true" : "false");
					try {
						if (viewStart1.this == null)
							return;
						viewStart1.this.runOnUiThread(new Runnable() {
							public void run() {
								final AppCompatActivity activity = viewStart1.this;
								if (activity == null)
									return;
								try {
									if (Build.VERSION.SDK_INT >= 11) {
										activity.invalidateOptionsMenu();
									} else {
										activity.supportInvalidateOptionsMenu();
									}
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}

				@Override
				public void onConsentFailed(String error) {
					try {
						String message = "a callbackError: " + error;
					} catch (Exception e) {
					} catch (Error e) {
					}
				}

			});
		} catch (Exception e) {
		}
	}

	public boolean isAdsReady() {
		return adsManager.isConsentUpdated();
	}

	/**
	 * The child-count test stops repeated calls from adding a second banner, and startupChecked
	 * limits runStartupChecks to one run per activity instance.
	 */
	public void setupBanner() {
		try {
			if (bannerLayout != null && bannerLayout.getChildCount() == 0) {
				adsManager.loadBanner(this, bannerLayout, "banner_top_startpage");
				adsManager.refreshBanner();
			}
		} catch (Exception e) { } catch (Error ea) { }
		
		if (!startupChecked) {
			startupChecked = true;
			runStartupChecks();
		}
	}

	boolean startupChecked = false;


	public void onLoadingDone() {
	}

	/**
	 * Starts empty and is replaced by the consent callbacks before the popup reads it.
	 */
	ArrayList<HashMap<String, Object>> adStatusList = new ArrayList<HashMap<String, Object>>();

	ConsentPopup loadingDialog = null;

	/**
	 * Shown only once AdManager reports an updated consent state. Positive saves consent with
	 * personalized ads on, negative saves it with them off, and neutral opens the store listing
	 * named by package_name_paid. Each button dismisses the popup first.
	 */
	public void showLoadingDialog() {
		try {
			if (!adsManager.isConsentUpdated()) {
				return;
			}

			loadingDialog = new ConsentPopup(this);
			loadingDialog.setTitle(getString(R.string.gdpr));

			loadingDialog.setListItems(adStatusList);

			loadingDialog.setPage(1);
			loadingDialog.setPositiveButton(getString(R.string.loading), new ResultCallback() {
				public void onResult(HashMap<String, Object> result) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
					}
					try {
						adsManager.setPersonalizedAds(true);
						adsManager.setConsentPreference(true);
						onLoadingDone();
					} catch (Exception e) {
					}
				}
			});
			loadingDialog.setNegativeButton(getString(R.string.loading), new ResultCallback() {
				public void onResult(HashMap<String, Object> result) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
					}
					try {
						adsManager.setPersonalizedAds(false);
						adsManager.setConsentPreference(true);
						onLoadingDone();
					} catch (Exception e) {
					}
				}
			});
			loadingDialog.setNeutralButton(getString(R.string.loading), new ResultCallback() {
				public void onResult(HashMap<String, Object> result) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
					}
					try {
						StoreLauncher.openStoreListing(viewStart1.this, getString(R.string.package_name_paid));
					} catch (Exception e) {
					}
				}
			});

			loadingDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows at most one dialog per call, in this order: the changelog when the stored version
	 * differs from the current one and canUseWebViewCache allows it, else the rate prompt, else
	 * the social prompt. An exception in the rate prompt still returns, so the social prompt is
	 * not tried after it.
	 */
	public void showStartupDialogs() {
		runOnUiThread(new Runnable() {
			public void run() {
				// changelog first, otherwise the rate prompt, otherwise the social media prompt
				ChangelogDialog changelog = new ChangelogDialog(viewStart1.this);
				if (!changelog.getCurrentVersion().equals(changelog.getLastVersion()) && AppUtils.canUseWebViewCache(viewStart1.this)) {
					changelog.getDialog().show();
					return;
				}
				if (startupPromptA.shouldShowRate(viewStart1.this)) {
					try {
						startupPromptA.initAndShow(viewStart1.this);
						return;
					} catch (Exception e) {
						return;
					}
				}
				if (startupPromptB.shouldShowSocialPrompt(viewStart1.this)) {
					try {
						startupPromptB.showSocialPrompt(viewStart1.this);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Until accepted, the terms must be answered: Accept stores the flag and continues to the
	 * permission step, Decline finishes the activity. Once the flag is stored, the dialog is
	 * skipped and the chain moves straight on.
	 */
	public void showTermsDialog() {
		if (prefs.getBoolean("mssg_acceptriscew4", false) == false) {

			new AlertDialog.Builder(this).setTitle("Terms").setMessage("By using this app, you acknowledge that you have read and agreed to the following terms of use and our Privacy Policy. We reserve the right to amend these terms from time to time.\n\n" +

					"TERMS OF USE\n" +

					"We do not take any responsibility for wrongly deleted folders and/or files, so be carefull when you enable certain delete options and or delete folders/files.\n\n" +

					"We do not take any responsibility and we are not liable for any damage caused through use of this app, be it indirect, special, incidental or consequential damages (including but not limited to damages for loss of business, loss of profits, interruption or the like). If you have any questions regarding the terms of use outlined here, please do not hesitate to contact us.\n\n" +

					"You agree not to modify, copy, distribute, transmit, display, perform, reproduce, publish, broadcast, license, create derivative works from, transfer this app or sell any information, software, products or services obtained from the app.\n\n"+
					"You agree not to use the app for any unlawful purpose.")
					.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								prefs.putBoolean("mssg_acceptriscew4", true);
							} catch (Exception e) {
							}

							requestStoragePermission();
						}
					}).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setCancelable(false).create().show();
		} else {
			requestStoragePermission();
		}
	}

}
