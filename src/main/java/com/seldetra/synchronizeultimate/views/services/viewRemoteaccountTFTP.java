/*
 * Edits the settings of a TFTP remote account in a two-tab screen and hands the result back to the
 * caller. onCreate loads the account, the account list and the save settings from the intent
 * extras, or from the saved state after recreation, and fills defaults for a new account. It then
 * puts the same bundle into both tab fragments, so each fragment has the same baseline account.
 * The Save and Test actions, and closing with changes, find the fragments by pager tag: General at
 * index 0 and Advanced at index 1. Each fragment validates its own fields and copies them into an
 * account object that is returned with the result or passed to the connection tester.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Activity that hosts the General and Advanced tabs and keeps the account being edited until it is
 * saved.
 */
public class viewRemoteaccountTFTP extends androidx.appcompat.app.AppCompatActivity {

	// the titles for this specific tab activity
    String title = "TFTP Client";
    /**
     * Type key used three ways: as the type of a new account, as the lookup key for the title and
     * icon, and as the "_servertype" extra in the result.
     */
    String typeId = "tftp1";

    // save all the settings in this object
    DataRemoteaccounts account = null;
    /**
     * Passed unchanged to RemoteAccountTester when testing; only saved and restored here
     * otherwise.
     */
    DataSaveSettings saveSettings = null;
    /**
     * Carried through the intent, the saved state and the fragment bundle, but never read by this
     * activity's own logic.
     */
    ArrayList<DataRemoteaccounts> accountsList = null;

    // our page-swiper object and its adapter
    ActionBarPagerAdapter tabs;
    ViewPager pager;

    @Override
    public void onBackPressed() {
        // The back key goes through the same unsaved-changes prompt as the home arrow, so edits
        // are not dropped silently.
        confirmClose();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
            
        super.onCreate(savedInstanceState);
        
        // depending which object is sended, save/accounts
        try {
        	// A missing or wrongly typed extra is swallowed, and the null checks below replace any
        	// field that stays null.
        	if(getIntent().getExtras()!=null) {
	        	account = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
	        	accountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
	        	saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
        } catch (Exception e) {
		}
        
        // After recreation the saved state wins over the intent extras; a key missing there reads
        // as null and falls through to the defaults below.
        if(savedInstanceState!=null) {
        	try {
        		accountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
        		account = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
        		saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
    		}
        }
        
        if(accountsList==null)
        	accountsList = new ArrayList<DataRemoteaccounts>();
        
        // set default variables if needed
        if(account==null) {
        	account = new DataRemoteaccounts();
        	account.general_remoteaccounttype = typeId;
        	account._dest_port1 = 69;
        	account._connection_filetransfer_type = "binary";
        }
        
        if(saveSettings==null)
        	saveSettings = new DataSaveSettings();
        
        // get the title and dynamically change the activity icon
        if(AccountIcons.getAccountTypes(this).get(typeId)!=null) {
        	DataRemoteAccountsTypes item2 = AccountIcons.getAccountTypes(this).get(typeId);
        	title = item2._remoteaccount_name1;
        	
        	getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, item2._remoteaccount_type1));
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        // The fragment tags used by validateTabs, hasUnsavedChanges, saveAndFinish and
        // testConnection are built from R.id.pager, so the pager must carry this id.
        pager.setId(R.id.pager);
        // A limit well above the two tabs keeps both pages' views alive, so validation and saving
        // can read the EditTexts of the tab that is not on screen.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabs = new ActionBarPagerAdapter(this, pager);
     
        // save info for the fragments in this bundle
        Bundle bundle = new Bundle();
        // Both tabs get this same bundle; each fragment reads "_DataRemoteaccounts" from it as the
        // baseline for change checks and parse fallbacks.
        bundle.putSerializable("_DataRemoteaccounts", account);
        bundle.putSerializable("_DataRemoteaccounts_Array", accountsList);
        bundle.putSerializable("_DataSaveSettings", saveSettings);

        // and add some tabs to our tab-swiper/actionbar
        tabs.addTab(
        		getSupportActionBar().newTab().setText("General"),
        		GeneralTabFragment.class, 
        		bundle);

        // Added second, so it sits at pager index 1; the tag lookups depend on this order.
        tabs.addTab(
        		getSupportActionBar().newTab().setText("Advanced"),
        		AdvancedTabFragment.class, 
        		bundle);

        // if there was any data saved
        if(savedInstanceState!=null) {
            try {
            	// Brings back the tab chosen before recreation; an invalid index or a missing
            	// action bar is ignored.
            	getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
    		}
        }
        
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Item id 1 is matched as Save in onOptionsItemSelected.
    	MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
    			.setIcon(R.drawable.ic_action_save_dark), 
    			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	// Item id 2 is matched as Test in onOptionsItemSelected.
    	MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test")
    			.setIcon(R.drawable.ic_action_about_dark), 
    			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
        return true;
    }
    
    // when clicking on a button in our titlebar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The up arrow in the action bar behaves like the back key.
    	if (item.getItemId() == android.R.id.home) {
        	confirmClose();
        } else if(item.getItemId()==1) {
			// validateTabs returns true when something is invalid, so the action runs only when
			// both tabs pass.
			if(!validateTabs())
				saveAndFinish();
        } else if(item.getItemId()==2) {
			if(!validateTabs())
				testConnection();
        } else
        	return super.onOptionsItemSelected(item);
        // Reached after any of the three handled items, marking the event as consumed.
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
        	// Stored under "tab" so onCreate can reselect it; the three objects are stored under
        	// the same keys the intent uses.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	
        	outState.putSerializable("_DataRemoteaccounts", account);
        	outState.putSerializable("_DataRemoteaccounts_Array", accountsList);
        	outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
		}
        
        super.onSaveInstanceState(outState);
    }


    /**
     * Tab holding the name, host and port, plus a Search button that fills these from network
     * service discovery.
     */
    public static class GeneralTabFragment extends Fragment {
    	
    	ViewFactory formFactory = new ViewFactory();
    	PickerDialogs discovery = new PickerDialogs();
    	AlertDialog discoveryDialog = null;
    	/**
    	 * Baseline from the arguments bundle; the fields show it on creation, and it is the
    	 * reference for hasChanges and the fallback for an unparseable port.
    	 */
    	DataRemoteaccounts account = null;
    	
    	EditText nameEdit;
    	EditText hostEdit;
    	EditText portEdit;

        /**
         * A public no-argument constructor is needed for the framework to recreate the fragment;
         * its data comes only from getArguments.
         */
        public GeneralTabFragment() { }
        
        @Override 
        public void onDestroy() {
        	super.onDestroy();

        }
        
        /**
         * onCreate runs first in the fragment lifecycle and always leaves account non-null, so the
         * dereferences here do not fail on a missing argument.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
        	LinearLayout view = formFactory.createVerticalLayout(getActivity());
        	ScrollView s = formFactory.createScrollView(getActivity());
        	LinearLayout l = formFactory.createVerticalLayout(getActivity());
        	s.addView(l);
        	view.addView(s);
            
    		l.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);


    		l.addView(formFactory.createSeparatorTextView(getActivity(), "Name"));
    		nameEdit = formFactory.createEditText(getActivity(), account.general_name);
    		l.addView(nameEdit);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createSeparatorTextView(getActivity(), "Connection"));
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Host"));
    		// The inflated row supplies the host field (EditText01) and a button (Button01) that
    		// is relabelled Search and opens the discovery dialog.
    		View viewl1 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
    		hostEdit = (EditText) viewl1.findViewById(R.id.EditText01);
    		hostEdit.setText(account._dest_host);
    		((Button) viewl1.findViewById(R.id.Button01)).setText("Search");
    		((Button) viewl1.findViewById(R.id.Button01)).setOnClickListener(new SearchClickListener());
    		l.addView(viewl1);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Port"));
    		portEdit = formFactory.createIntEditText(getActivity(), account._dest_port1, 1, 999999);
    		l.addView(portEdit);
    		
            return view;
        }
        
        final class SearchClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
            	showDiscoveryDialog();
            }
        }
		
		/**
		 * Copies the trimmed name and host and the parsed port into items, then returns it. A port
		 * that fails to parse keeps the baseline, so "abc" on a new account stores 69. An
		 * exception leaves items partly filled and still returns it.
		 */
		public DataRemoteaccounts saveToAccount(DataRemoteaccounts items) {
			
			try {
				int _dest_port1 = account._dest_port1;
				try { _dest_port1 = Integer.parseInt(portEdit.getText().toString().trim()); } catch (Exception e) {	}

				items.general_name = nameEdit.getText().toString().trim();
				items._dest_host = hostEdit.getText().toString().trim();
				items._dest_port1 = _dest_port1;
				
			} catch (Exception e) {
			}
			
			return items;
		}
		
		/**
		 * Reads the baseline account before the view is built; a missing or wrongly typed argument
		 * falls back to an empty account.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
	        	if(getArguments()!=null) {
					account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	        	}
	        } catch (Exception e) {
			}
			
			if(account==null)
				account = new DataRemoteaccounts();

		}

		/**
		 * Returns true after showing one alert for the first failed check, in order: name, host,
		 * slash in host, empty port, then port value. A parse failure falls back to the baseline
		 * port, so the range test catches entries such as "0" or "-5", which parse to values of
		 * zero or less.
		 */
		public boolean validateInput() {

			try {
				
				if(nameEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
					return true;
				}
				
				if(hostEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
					return true;
				}
				
				// A host like "server/files" is rejected, since the host field holds only a host.
				if(hostEdit.getText().toString().trim().contains("/")) {
					AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
					return true;
				}

				if(portEdit.getText().toString().trim().equals("")) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
					return true;
				}
				
				int _dest_port1 = account._dest_port1;
				try { _dest_port1 = Integer.parseInt(portEdit.getText().toString()); } catch (Exception e) {	}
				
				if(_dest_port1<=0) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
					return true;
				}
				
				return false;
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
				return true;
			}
			
		}

		/**
		 * True when the trimmed name or host differs from the baseline, or the parsed port
		 * differs. An unparseable port counts as unchanged, and any exception, such as views not
		 * yet built, reports no changes.
		 */
		public boolean hasChanges() {
			try {
				
				int _dest_port1 = account._dest_port1;
				try { _dest_port1 = Integer.parseInt(portEdit.getText().toString().trim()); } catch (Exception e) {	}
				
				if(!nameEdit.getText().toString().trim().equals(account.general_name) ||
						!hostEdit.getText().toString().trim().equals(account._dest_host) ||
						_dest_port1!=account._dest_port1)
					return true;
				
			} catch (Exception e) {
			}
			
			return false;
		}
		

        /**
         * Opens a picker for services of type "_tftp._udp.local.". discoveryDialog keeps the shown
         * dialog so each button and item handler can dismiss it, and every way out stops
         * discovery.
         */
        public void showDiscoveryDialog() {
            AlertDialog.Builder alertDialog = discovery.createBonjourDialog(getActivity(), "TFTP Servers", "_tftp._udp.local.");
            discovery.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if(discoveryDialog!=null)
						try {	discoveryDialog.dismiss(); } catch (Exception e) {	}
					try {
						// The clicked row position indexes bonjourItems, so the list rows must
						// stay in the same order as that list. The name is filled only when empty,
						// the host only when non-empty, and the port only when nonzero, so a
						// partial result keeps what the user typed.
						DataOther item = discovery.bonjourItems.get(arg2);
						
						if(nameEdit.getText().toString().trim().equals(""))
							nameEdit.setText(item._bonjourlist_name);
						if(!item._bonjourlist_hostaddress.equals(""))
							hostEdit.setText(item._bonjourlist_hostaddress);
						if(item._bonjourlist_port!=0)
							portEdit.setText(item._bonjourlist_port + "");
						
					} catch (Exception e) {
					}
				}
            });
            
            alertDialog.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	if(discoveryDialog!=null)
        				try {	discoveryDialog.dismiss(); } catch (Exception e) {	}
        	    	// The running search is stopped before showDiscoveryDialog builds a fresh
        	    	// dialog for the refresh.
        	    	discovery.stopDiscovery();

                	showDiscoveryDialog();
        	    }
        	  });
            alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	if(discoveryDialog!=null)
        				try {	discoveryDialog.dismiss(); } catch (Exception e) {	}
					discovery.stopDiscovery();
        	    }
        	  });
                // Dismissing with back or by touching outside takes neither button path, so
                // discovery is stopped here too.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        discovery.stopDiscovery();
                    }
                });
                try {
                	// A failed show is swallowed, and discoveryDialog keeps its previous value.
                	discoveryDialog = alertDialog.show();
                } catch (Exception e) {
				}
        }
        
    }

    /**
     * Tab holding the timeouts, the retry count, the start folder, the transfer type and the
     * charset.
     */
    public static class AdvancedTabFragment extends Fragment {
    	
    	ViewFactory formFactory = new ViewFactory();
    	DataRemoteaccounts account = null;
    	
    	EditText connectTimeoutEdit;
    	EditText socketTimeoutEdit;
    	EditText retryEdit;
    	EditText startFolderEdit;
    	Spinner transferTypeSpinner;
    	/**
    	 * Labels and values are parallel arrays: the spinner position picks the label shown and
    	 * the value stored. Position 0 is "Binary" and "binary".
    	 */
    	String[] transferTypeLabels;
    	String[] transferTypeValues;
    	Spinner charsetSpinner;
    	String[] charsetLabels;
    	/**
    	 * The charset arrays work the same way, with position 0 as "Automatic" and an empty value.
    	 */
    	String[] charsetValues;

        public AdvancedTabFragment() { }
        
        @Override 
        public void onDestroy() {
        	super.onDestroy();

        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
        	LinearLayout view = formFactory.createVerticalLayout(getActivity());
        	ScrollView s = formFactory.createScrollView(getActivity());
        	LinearLayout l = formFactory.createVerticalLayout(getActivity());
        	s.addView(l);
        	view.addView(s);
            
    		l.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

    		
    		l.addView(formFactory.createSeparatorTextView(getActivity(), "Connection"));
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Connect timeout (ms)"));
    		// The timeout and retry values live in the account as strings and are shown without
    		// conversion.
    		connectTimeoutEdit = formFactory.createEditText(getActivity(), account._connection_timeout1_string);
    		l.addView(connectTimeoutEdit);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Connection timeout (ms)"));
    		socketTimeoutEdit = formFactory.createEditText(getActivity(), account._connection_sockettimeout1_string);
    		l.addView(socketTimeoutEdit);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Error retry"));
    		retryEdit = formFactory.createEditText(getActivity(), account._connection_maxerrorretry1_string);
    		l.addView(retryEdit);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createTextView(getActivity(), "Start folder"));
    		startFolderEdit = formFactory.createEditText(getActivity(), account._dest_startfolder);
    		l.addView(startFolderEdit);
    		l.addView(formFactory.createSpacerTextView(getActivity()));

    		
    		l.addView(formFactory.createSeparatorTextView(getActivity(), "Transfer type"));
    		transferTypeSpinner = new Spinner(getActivity());
    		transferTypeLabels = new String[] { "Binary", "Textual" };
    		transferTypeValues = new String[] { "binary", "textual" };
    		ArrayAdapter<String> transferTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, transferTypeLabels);
    		transferTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		transferTypeSpinner.setAdapter(transferTypeAdapter);
	        // The first matching value is selected; with no match, such as a null type, the
	        // spinner stays at position 0, which is "binary".
	        for (int i = 0; i < transferTypeValues.length; i++)
	            if(transferTypeValues[i].equals(account._connection_filetransfer_type)) {
	            	transferTypeSpinner.setSelection(i);
	            	break;
	            }
    		l.addView(transferTypeSpinner);
    		l.addView(formFactory.createSpacerTextView(getActivity()));
    		
    		l.addView(formFactory.createSeparatorTextView(getActivity(), "Charset"));
    		charsetSpinner = new Spinner(getActivity());
    		ArrayList<String> items = new ArrayList<String>();
			// availableCharsets is sorted by name, so the list is "" followed by the charset names
			// in that order.
			SortedMap<String, Charset> charsets = Charset.availableCharsets();
            items.add("");
            for (String charsetName : charsets.keySet()) {
                items.add(charsetName);
            }
            
            // Two separate arrays are made, so renaming entry 0 to "Automatic" for display leaves
            // the stored value as "".
            charsetLabels = items.toArray(new String[0]);
            charsetValues = items.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            
    		ArrayAdapter<String> charsetSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
    		charsetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		charsetSpinner.setAdapter(charsetSpinnerAdapter);
	        // A null or unavailable charset name matches nothing and leaves "Automatic" selected.
	        for (int i = 0; i < charsetValues.length; i++)
	            if(charsetValues[i].equals(account._charset_name)) {
	            	charsetSpinner.setSelection(i);
	            	break;
	            }
    		l.addView(charsetSpinner);

            return view;
        }
		
		/**
		 * Each numeric text is run through parseInt and back to a string, so "0100" is stored as
		 * "100", and an unparseable entry keeps the baseline string. The spinner positions are
		 * turned into stored values through the value arrays.
		 */
		public DataRemoteaccounts saveToAccount(DataRemoteaccounts items) {
			
			try {
				String _connection_timeout1_string = account._connection_timeout1_string;
				try { _connection_timeout1_string = "" + Integer.parseInt(connectTimeoutEdit.getText().toString().trim()); } catch (Exception e) {	}

				String _connection_sockettimeout1_string = account._connection_sockettimeout1_string;
				try { _connection_sockettimeout1_string = "" + Integer.parseInt(socketTimeoutEdit.getText().toString().trim()); } catch (Exception e) {	}

				String _connection_maxerrorretry1_string = account._connection_maxerrorretry1_string;
				try { _connection_maxerrorretry1_string = "" + Integer.parseInt(retryEdit.getText().toString().trim()); } catch (Exception e) {	}

				items._connection_timeout1_string = _connection_timeout1_string;
				items._connection_sockettimeout1_string = _connection_sockettimeout1_string;
				items._connection_maxerrorretry1_string = _connection_maxerrorretry1_string;
				items._dest_startfolder = startFolderEdit.getText().toString().trim();
				items._connection_filetransfer_type = transferTypeValues[transferTypeSpinner.getSelectedItemPosition()];
				items._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];

			} catch (Exception e) {
			}
			return items;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
	        	if(getArguments()!=null) {
					account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
	        	}
	        } catch (Exception e) {
			}
			
			if(account==null)
				account = new DataRemoteaccounts();

		}

		/**
		 * The trimmed start folder must begin and end with '/': "/" and "/data/" pass, while ""
		 * and "/data" show the alert and return true.
		 */
		public boolean validateInput() {
			
			try {
				if(startFolderEdit.getText().toString().trim().startsWith("/")==false || startFolderEdit.getText().toString().trim().endsWith("/")==false) {
					AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
					return true;
				}


				return false;
			
			} catch (Exception e) {
				AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
				return true;
			}
			
		}

		/**
		 * Compares the raw trimmed text with the baseline strings, unlike saveToAccount. So "0100"
		 * against a baseline of "100" counts as a change, as does any text against a null
		 * baseline. Any exception reports no changes.
		 */
		public boolean hasChanges() {
			try {

				if(!connectTimeoutEdit.getText().toString().trim().equals(account._connection_timeout1_string) ||
						!socketTimeoutEdit.getText().toString().trim().equals(account._connection_sockettimeout1_string) ||
						!retryEdit.getText().toString().trim().equals(account._connection_maxerrorretry1_string) ||
						!startFolderEdit.getText().toString().trim().equals(account._dest_startfolder) ||
						!transferTypeValues[transferTypeSpinner.getSelectedItemPosition()].equals(account._connection_filetransfer_type) ||
						!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(account._charset_name))
					return true;
				
			} catch (Exception e) {
			}
			
			return false;
		}
		
    }



	/**
	 * Returns true when any tab is invalid. General is checked first, so only one alert appears. A
	 * fragment not found by its tag gives an exception, which is shown as an alert and also
	 * returns true.
	 */
	public boolean validateTabs() {
		try {
			GeneralTabFragment GeneralTabFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment AdvancedTabFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			if(GeneralTabFragment.validateInput())
				return true;

			if(AdvancedTabFragment.validateInput())
				return true;
			
		} catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountTFTP.this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * True if either tab differs from its baseline; an exception such as a missing fragment
	 * returns false, so closing then skips the prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			GeneralTabFragment GeneralTabFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment AdvancedTabFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			if(GeneralTabFragment.hasChanges())
				return true;

			if(AdvancedTabFragment.hasChanges())
				return true;
			
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * Merges both tabs into the activity's account, General first and then Advanced. It sets the
	 * created time only while it is still below 1 and the edited time on every save. The account
	 * and typeId go back with RESULT_OK; on an exception an alert is shown and the activity stays
	 * open.
	 */
	public void saveAndFinish() {
		try {
			GeneralTabFragment GeneralTabFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment AdvancedTabFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			account = GeneralTabFragment.saveToAccount(account);
			account = AdvancedTabFragment.saveToAccount(account);

			if(account.statistics_created<1)
				account.statistics_created = new Date().getTime();
			account.statistics_edited = new Date().getTime();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataRemoteaccounts", account);
			returnIntent.putExtra("_servertype", typeId);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			AppUtils.showAlert(viewRemoteaccountTFTP.this, "Error", "An error occured during the saving: " + e.getMessage());
		}
		
	}

	/**
	 * Fills a new account with the type, the unique id and both tabs' fields, leaving the stored
	 * account and its timestamps unchanged. A failure here is swallowed, and the tester still gets
	 * whatever was filled.
	 */
	public void testConnection() {
		DataRemoteaccounts item = new DataRemoteaccounts();
		try {
			item.general_remoteaccounttype = typeId;
			item.general_uniqueid = account.general_uniqueid;
			
			GeneralTabFragment GeneralTabFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
			AdvancedTabFragment AdvancedTabFragment = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

			item = GeneralTabFragment.saveToAccount(item);
			item = AdvancedTabFragment.saveToAccount(item);
			
		} catch (Exception e) {
		}
		RemoteAccountTester.testConnection(viewRemoteaccountTFTP.this, saveSettings, item);
	}
	
	/**
	 * Prompts only when a tab has changes. Save runs the same validation as the menu, so invalid
	 * input closes only the dialog. Disregard, or having no changes, finishes with RESULT_CANCELED
	 * and no data.
	 */
	public void confirmClose() {
        if(hasUnsavedChanges()) {
        	AlertDialog.Builder myAlertDialog = new android.app.AlertDialog.Builder(viewRemoteaccountTFTP.this);
        	myAlertDialog.setTitle("Save");
        	myAlertDialog.setMessage("Do you want to save or disregard all the made changes and close?");
        	myAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	if(!validateTabs())
        	    		saveAndFinish();
        	    }
        	  });
        	myAlertDialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	viewRemoteaccountTFTP.this.setResult(RESULT_CANCELED, null);
        	    	finish();
        	    }
        	  });
        	myAlertDialog.setCancelable(true);
        	myAlertDialog.create().show();
        } else {
        	setResult(RESULT_CANCELED, null);
        	finish();
        }
	}
	
}
