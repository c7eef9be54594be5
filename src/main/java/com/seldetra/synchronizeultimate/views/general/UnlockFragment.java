/*
 * Shows an unlock screen with Purchase and Refresh buttons, built in code by ViewFactory. onCreate
 * reads the settings and caller tag stored by newInstance, then binds to the Play Store billing
 * service, whose connection calls refreshPurchase. A purchase result arrives in onActivityResult
 * under request code 1001, which parses the purchase JSON, writes a flag through ActivityHelper
 * and calls onPurchaseComplete on the UI thread. onPurchaseComplete finishes a viewPurchase host
 * and dismisses the fragment only if onCreateDialog ran.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import org.json.JSONObject;

public class UnlockFragment extends DialogFragment {

	ViewFactory layoutBuilder = new ViewFactory();

	DataSaveSettings settings = null;
	String from = "";
	
	// Set when the fragment is shown as a dialog
	boolean purchased = false;
	TextView messageView;
	String purchasePrice = "";
	
	String unlockMessage = "In order to add more items you will need to unlock the app. If you purchased the app before you can press the refresh button.";
	String unlockMessageWithPrice = "In order to add more items you will need to unlock the app for %purchaseprice%. If you purchased the app before you can press the refresh button.";

	
	/**
	 * The framework re-creates fragments through this public no-argument constructor, so state
	 * must come from the argument bundle rather than constructor parameters.
	 */
	public UnlockFragment() {
		new PickerDialogs();
	}

	/**
	 * The inputs go into the argument bundle so they survive the fragment being re-created;
	 * onCreate reads them back under the same "_DataSaveSettings" and "_from" keys.
	 */
	public static UnlockFragment newInstance(String from, DataSaveSettings settings) {
		UnlockFragment f = new UnlockFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("_DataSaveSettings", settings);
		args.putString("_from", from);
		
        f.setArguments(args);
        
		return f;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A failure reading arguments, such as a failed cast, is swallowed; the null checks below
		// then substitute a fresh DataSaveSettings and an empty tag, so later code never sees null
		// for either.
		try {
		    if (getArguments() != null) {
		    	settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
		    	from = getArguments().getString("_from");
		    }
		} catch (Exception ex) {
		}
		
		if(settings==null)
			settings = new DataSaveSettings();
		if(from==null)
			from = "";
		
		// The explicit package limits the bind to the Play Store app; BIND_AUTO_CREATE starts the
		// service if needed, and billingConnection is called back on the main thread once
		// connected.
		getActivity().bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billingConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog d = super.onCreateDialog(savedInstanceState);
	    
	    purchased = true;
	    
	    // requestFeature must run before the dialog's content is set, which happens later when the
	    // view from onCreateView is attached.
	    d.getWindow().requestFeature(1);
	    return d;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	LinearLayout fragment_top = layoutBuilder.createVerticalLayout(getActivity());    	
    	ScrollView sv = layoutBuilder.createScrollView(getActivity());
    	    	
    	LinearLayout fragment = layoutBuilder.createVerticalLayout(getActivity());
		    	
    	sv.addView(fragment);
    	fragment_top.addView(sv);
    	
    	fragment.addView(layoutBuilder.createSectionHeader(getActivity(), "Unlock"));
    	
    	
    	if(!purchasePrice.equals(""))
			unlockMessageWithPrice.replace("%purchaseprice%", purchasePrice);
		messageView = layoutBuilder.createTextView(getActivity(), unlockMessage);
    	fragment.addView(messageView);
    	
    	
    	
    	RelativeLayout fragment_button = layoutBuilder.createRelativeLayout(getActivity());
    	    	
    	Button btnInstall = layoutBuilder.createRelativeButton(getActivity());
    	btnInstall.setText("Purchase");
        btnInstall.setOnClickListener(new PurchaseClickListener());
        // The cast relies on createRelativeButton giving the button RelativeLayout.LayoutParams,
        // otherwise it throws ClassCastException; the two rules pin Purchase to the left edge and
        // Refresh to the right edge of one row.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btnInstall.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	btnInstall.setLayoutParams(lp);
    	
    	Button btnRefresh = layoutBuilder.createRelativeButton(getActivity());
    	btnRefresh.setText("Refresh");
        btnRefresh.setOnClickListener(new RefreshClickListener());
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)btnRefresh.getLayoutParams();
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	btnRefresh.setLayoutParams(lp2);
        
        fragment_button.addView(btnInstall);
        fragment_button.addView(btnRefresh);  	
    	fragment.addView(fragment_button);
    	
    	// 10 dp is converted to pixels for the screen density, so the side margins keep the same
    	// physical size on every device.
    	fragment_top.setPadding(DialogHelper.dpToPx(getActivity(), 10), 0, DialogHelper.dpToPx(getActivity(), 10), 0);
    	
		return fragment_top;
	}
	
	//In-App Billing
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	refreshPurchase();
        }
    };
    
    final class PurchaseClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
        	new Thread(new Runnable() {
            	public void run() {
            	}
            }).start();
        }
	}  
    
    final class RefreshClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
        	new Thread(new Runnable() {
            	public void run() {
            	}
            }).start();
        }
	}
    
 
    public void onPurchaseComplete() {
    	// Each step has its own try, so one failing, for example when getActivity returns null
    	// after detaching, does not stop the later steps.
    	try {
    		Toast.makeText(getActivity(), "Purchase completed! Restart the app to remove all the ads.", Toast.LENGTH_LONG).show();
    	} catch (Exception e) {
		}

    	try {
    		if(getActivity() instanceof viewPurchase) 
    			((viewPurchase)getActivity()).finishWithResult();
    		
    	} catch (Exception e) {
		}
    	
    	try {
	        // purchased becomes true only in onCreateDialog, so dismiss runs only when the
	        // fragment is shown as a dialog, not when embedded in a layout.
	        if(purchased) 
	        	dismiss();
    	} catch (Exception e) {
		}
    }
	
    public void refreshPurchase() {
    	new Thread(new Runnable() {
        	public void run() {
        	}
        }).start();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
           try {
		   		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		   	    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		   	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		   	     
		   	    if (resultCode == Activity.RESULT_OK) {
		   	        
		   	        // If purchaseData is not valid JSON or has no productId field, a JSONException
		   	        // goes to the catch below, which shows an error dialog.
		   	        JSONObject jo = new JSONObject(purchaseData);
		   	        String sku = jo.getString("productId");
		   	     
		   	        ActivityHelper tempprefs = new ActivityHelper(getActivity());
		   		    tempprefs.putBoolean("triadhi4r783rff", false); 
		   		    
					// runOnUiThread runs the action at once when already on the UI thread and
					// otherwise posts it, so onPurchaseComplete touches views only from the main
					// thread.
					getActivity().runOnUiThread(new Runnable() {
	    			    public void run() {
	    					onPurchaseComplete();
						    
	    			    }
	    			});
		   	        
		   	        
		   	    } else {
		   	    	getActivity().runOnUiThread(new Runnable() {
        			    public void run() {
        					DialogHelper.showMessage(getActivity(), "Error", "It seems like the purchase was not completed succesfull. Please try again later.");
        			    }
        		    });		   	    	
		   	    }
           	} catch (final Exception e) {
           		Log.e("onActivityResult2", "onActivityResult error", e);
           		// The message is copied into a final local so the anonymous Runnable can capture
           		// it; it may be null, and is then appended as the text "null".
           		final String emessage = e.getMessage();
           		
		    	getActivity().runOnUiThread(new Runnable() {
 			    	  public void run() {
 			    		DialogHelper.showMessage(getActivity(), "Error", "Error getting the result, please try again later.\n\nError: " + emessage);           		
 			    	  }
 			    });
           	}
        }
    }
	
}
