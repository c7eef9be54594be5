/*
 * Shows an unlock dialog with Purchase and Refresh buttons, built in code through ViewFactory.
 * onCreate reads the settings and source tag from the arguments and binds to the in-app billing
 * service in package com.android.vending; when that binding connects, connectBilling is called.
 * onActivityResult handles request code 1001. On RESULT_OK it parses the product id from the
 * purchase JSON, writes a preference flag and runs showPurchaseSuccess; otherwise it shows an
 * error message. showPurchaseSuccess notifies the user, lets a viewPurchase host finish with a
 * result, and dismisses the dialog only if it was shown as one.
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
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import org.json.JSONObject;

public class PurchaseFragment extends DialogFragment {
    com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutHelper = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
    com.seldetra.synchronizeultimate.classes.layout.PickerDialogs pickerDialogs = new com.seldetra.synchronizeultimate.classes.layout.PickerDialogs();

    /**
     * Never null after onCreate, because a missing argument is replaced by a new DataSaveSettings.
     */
    DataSaveSettings settings = null;
    String sourceTag = "";

    /**
     * Set only in onCreateDialog, so it stays false when the fragment is embedded rather than
     * shown as a dialog, and showPurchaseSuccess then skips dismiss.
     */
    boolean dialogShown = false;

    String purchasePrice = "";
    String unlockMessage = "In order to add more items you will need to unlock the app. If you purchased the app before you can press the refresh button.";
    String unlockMessageTemplate = "In order to add more items you will need to unlock the app for %purchaseprice%. If you purchased the app before you can press the refresh button.";

    TextView statusText;

    /**
     * The settings object is stored as a Serializable, and the source tag under "_from"; both are
     * read back in onCreate.
     */
    public static PurchaseFragment newInstance(String from, DataSaveSettings _settings) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveSettings", _settings);
        args.putString("_from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                sourceTag = getArguments().getString("_from");
            }
        } catch (Exception e) {
        }
        if (settings == null)
            settings = new DataSaveSettings();
        if (sourceTag == null)
            sourceTag = "";

        // Binding an implicit service intent needs an explicit package on current Android
        // versions, hence setPackage before bindService.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        getActivity().bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        dialogShown = true;
        // requestFeature must run before the dialog's content is set, which is why it is called
        // here, before DialogFragment attaches the view.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree is outer layout, then scroll view, then a vertical layout holding the
        // title, the message and a relative row with Purchase on the left and Refresh on the
        // right.
        LinearLayout ll = layoutHelper.createLinearLayout(getActivity());

        ScrollView scrollView = layoutHelper.createScrollView(getActivity());
        LinearLayout layout1 = layoutHelper.createLinearLayout(getActivity());
        scrollView.addView(layout1);
        ll.addView(scrollView);

        TextView textView = layoutHelper.createTitle(getActivity(), "Unlock");
        layout1.addView(textView);

        if (!purchasePrice.equals(""))
            unlockMessageTemplate.replace("%purchaseprice%", purchasePrice);
        statusText = layoutHelper.createText(getActivity(), unlockMessage);
        layout1.addView(statusText);

        RelativeLayout layout2 = layoutHelper.createRelativeLayout(getActivity());
        Button button_purchase = layoutHelper.createButton(getActivity());
        button_purchase.setText("Purchase");
        button_purchase.setOnClickListener(new PurchaseListener());
        // The cast requires the button's layout params to be RelativeLayout.LayoutParams; any
        // other type throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button_purchase.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        button_purchase.setLayoutParams(params);

        Button button_refresh = layoutHelper.createButton(getActivity());
        button_refresh.setText("Refresh");
        button_refresh.setOnClickListener(new RefreshListener());
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) button_refresh.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button_refresh.setLayoutParams(params2);

        layout2.addView(button_purchase);
        layout2.addView(button_refresh);

        layout1.addView(layout2);

        // Ten dp of horizontal padding is converted to pixels on each side; top and bottom stay at
        // 0.
        ll.setPadding(com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0, com.seldetra.synchronizeultimate.util.AppUtils.dpToPx(getActivity(), 10), 0);
        return ll;
    }

    final class RefreshListener implements View.OnClickListener {
        public RefreshListener() {
        }

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                public void run() {
                }
            }).start();
        }
    }

    final class PurchaseListener implements View.OnClickListener {
        public PurchaseListener() {
        }

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                public void run() {
                }
            }).start();
        }
    }

    /**
     * A successful connection calls connectBilling, and a disconnect is ignored.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectBilling();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled; results with any other code are ignored.
        if (requestCode == 1001) {
            try {
                final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == Activity.RESULT_OK) {
                    // A null or malformed purchaseData string, or one without "productId", throws
                    // here. The catch then shows an error that includes the exception message.
                    final String sku = new JSONObject(purchaseData).getString("productId");

                    PreferenceStore store = new PreferenceStore(getActivity());
                    // The flag under this key is set to false before the success message is shown.
                    store.putBoolean("triadhi4r783rff", false);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPurchaseSuccess();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.seldetra.synchronizeultimate.util.AppUtils.showMessage(getActivity(), "Error", "It seems like the purchase was not completed succesfull. Please try again later.");
                        }
                    });
                }
            } catch (final Exception e) {
                // Failures are logged and then reported in a dialog on the UI thread.
                Log.e("onActivityResult2", "onActivityResult error", e);

                final String message = e.getMessage();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.seldetra.synchronizeultimate.util.AppUtils.showMessage(getActivity(), "Error", "Error getting the result, please try again later.\n\nError: " + message);
                    }
                });
            }
        }
    }

    /**
     * Each step is wrapped separately, so a detached activity or a host that is not viewPurchase
     * does not stop the remaining steps.
     */
    public void showPurchaseSuccess() {
        try {
            Toast.makeText(getActivity(), "Purchase completed! Restart the app to remove all the ads.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }

        try {
            if (getActivity() instanceof viewPurchase)
                ((viewPurchase) getActivity()).finishWithResult();
        } catch (Exception e) {
        }

        try {
            if (dialogShown)
                dismiss();
        } catch (Exception e) {
        }
    }

    public void connectBilling() {
        new Thread(new Runnable() {
            public void run()
            {
            }
        }).start();
    }
}
