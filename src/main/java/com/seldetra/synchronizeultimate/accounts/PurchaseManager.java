/*
 * Tracks what a user has unlocked, both store purchases and server-verified unlock codes, and
 * turns that into an item allowance and an ad flag. Purchases live in one list. It is loaded from
 * a data file at construction, rebuilt from the billing library in onBillingInitialized, extended
 * by onProductPurchased and by a "verify" server request, and written back by saveData.
 * refreshPurchases drives the usual sequence: init creates the BillingProcessor, its callback
 * triggers a "list" server request, and that request's callback posts showOptionsDialog to the
 * main thread. Worker-thread callbacks reach the UI only through handler, and the active flag
 * decides whether progress and dialogs appear at all.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.WebRequests;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;
import com.seldetra.synchronizeultimate.library.dataserializable.DataPersonal;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAllPersonal;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own billing listener. The BillingProcessor created in init reports initialization,
 * purchases and errors to the overridden methods below, which forward to the Callback stored by
 * init.
 */
public class PurchaseManager implements BillingProcessor.IBillingHandler {

    WebRequests serverClient = null;
    ViewFactory layoutHelper = new ViewFactory();

    /**
     * Created in the constructor on the calling thread. Posting to it is how worker-thread and
     * billing callbacks get Toasts and dialogs onto that thread. It stays null if construction
     * fails, for example on a thread without a Looper.
     */
    public Handler handler;

    PreferenceStore prefs = null;

    public Context context = null;
    public Activity activity = null;

    /**
     * Only when true do setProgress, showOptionsDialog and onBillingError show anything.
     * refreshPurchases sets it to its argument, so a refresh with false updates and saves data
     * without any UI.
     */
    public boolean active = false;

    /**
     * Set when the "list" request reports an error through onSuccess. Together with listFailed it
     * makes showOptionsDialog show a plain alert instead of the offer list.
     */
    public boolean loadFailed = false;
    /**
     * Set when billing setup reports an error through init's callback onSuccess.
     */
    public boolean listFailed = false;
    /**
     * Epoch millis of the last showOptionsDialog call, recorded before the active check so
     * inactive calls update it too.
     */
    public long lastUpdateTime = 0;

    /**
     * Offer rows built by onBillingInitialized from unowned products; showOptionsDialog copies
     * them into optionItems.
     */
    public ArrayList<DataList> listItems = new ArrayList<DataList>();
    /**
     * The single source for getAllowedItems and isAdFree. After loadSavedData it is the same list
     * object as saveData._data_purchases. Entries of type "inapp" are replaced on every billing
     * initialization, while "unlockcode" entries are kept.
     */
    public ArrayList<DataPersonal> purchases = new ArrayList<DataPersonal>();

    public PurchaseManager(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;

        // progress must exist before any setProgress call, and prefs and serverClient are needed
        // by runServerRequest.
        progress = new ProgressDialogHelper(this.context);
        prefs = new PreferenceStore(context);
        serverClient = new WebRequests(this.context);

        // Handler() binds to the current thread's Looper. The empty catch leaves handler null
        // instead of failing construction.
        try {
            handler = new Handler();
        } catch (Exception ex){
        }

        // Loads the saved purchases at once so getAllowedItems and isAdFree answer before any
        // billing or server round trip.
        loadSavedData();
        String test = "loaded: "+getAllowedItems();
    }

    // Reads the stored purchases without creating an instance
    public static boolean isAdFreeSaved(Context c)
    {
        // Applies the rule of isAdFree to the purchase file directly. The path and password must
        // match loadSavedData and saveData, otherwise nothing loads and the method returns true.
        // Paid builds return false before any file access.
        if(com.seldetra.synchronizeultimate.accounts.AppFlavor.isPaid())
            return false;

        ArrayList<DataPersonal> purchases = new ArrayList<DataPersonal>();

        Object obj = com.seldetra.synchronizeultimate.util.SettingsStorage.loadDataFile(c, new File(com.seldetra.synchronizeultimate.util.SettingsStorage.getInternalDirPath(c)+"SynchronizeUltimateDataSaveAllPersonal"), true, "YOUR_DATA_FILE_PASSWORD");
        if(obj != null && obj instanceof  DataSaveAllPersonal)
        {
            DataSaveAllPersonal saveData = (DataSaveAllPersonal)obj;

            // Any enabled purchase with _ads false ends the scan with false. Disabled entries are
            // ignored, and a missing or unreadable file yields true. Example: enabled entries with
            // _ads true and _ads false give false.
            for(DataPersonal purchase: saveData._data_purchases)
            {
                if(!purchase._enabled)
                    continue;

                if(!purchase._ads)
                    return false;
            }
        }

        return true;
    }

    /**
     * Maps the server's "message" code to user text and falls back to "message_rough" for unknown
     * codes. JSONObject.getString throws JSONException when a key is missing, which
     * runServerRequest catches and reports through callback.onSuccess.
     */
    public String getErrorMessage(JSONObject data) throws Exception
    {
        String status = data.getString("message");

        if(status.equals("notypedata"))
        {
            return "No type data received.";
        }
        else if(status.equals("nodatareceived"))
        {
            return "No data received.";
        }
        else if(status.equals("codealreadyuseddevice"))
        {
            return "The code has already been used by your device.";
        }
        else if(status.equals("codemaxtimesused"))
        {
            return "The code has been used the maximum amount of times allowed.";
        }
        else if(status.equals("codeisallowed"))
        {
            return "The code is allowed.";
        }
        else if(status.equals("codenotfounddatabase"))
        {
            return "The code was not found in our database.";
        }
        else if(status.equals("unknownerror"))
        {
            return "An unknown error occured.";
        }
        else if(status.equals("codedisabled"))
        {
            return "The code is disabled.";
        }
        else
        {
            return data.getString("message_rough");
        }
    }

    /**
     * Lets onBillingError show only its first error per refreshPurchases call; refreshPurchases
     * resets it.
     */
    boolean errorShown = false;
    /**
     * Rows backing the options list adapter. The click handler looks up an entry here by its
     * position, so the list must only be rebuilt together with the adapter in showOptionsDialog.
     */
    ArrayList<Map<String, Object>> optionItems = new ArrayList<Map<String, Object>>();

    ProgressDialogHelper progress;
    /**
     * Holds the most recent request thread. A new call replaces the reference without stopping an
     * earlier thread.
     */
    Thread workerThread = null;
    /**
     * Parsed body of the latest successful response, written on the worker thread.
     */
    JSONObject lastResponse = null;

    /**
     * Does nothing while inactive, so refreshes without UI never show the progress dialog.
     */
    void setProgress(boolean show)
    {
        if(!active)
            return;

        if(show)
            progress.showDialog();
        else
            progress.dismissDialog();
    }


    /**
     * Sends a request of the given type on a new thread, and every path ends by calling the
     * callback on that thread. As the interface comment notes, problems go to onSuccess and a
     * server status of "ok" goes to onFailure. A "verify" call reads codeInput and emailInput, so
     * showUnlockDialog must have created them first.
     */
    public void runServerRequest(final String type, final Callback callback) {
        workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Every request carries the device info and the ANDROID_ID; the type decides
                    // which extra fields follow.
                    HashMap<String, String> sv = AppUtils.collectDeviceInfo(context);
                    sv.put("uniqueid_device_1", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                    sv.put("type_1", type);

                    if(type.equals("list"))
                    {
                        // "list" sends the email stored by the last Submit in showUnlockDialog, or
                        // an empty string if none was stored.
                        sv.put("email_1", prefs.getString("inapp_email_1", ""));
                    }
                    else if(type.equals("verify"))
                    {
                        // Read straight from the unlock dialog's fields on this worker thread. The
                        // trimming matches the duplicate check in the Submit handler.
                        sv.put("code_1", codeInput.getText().toString().trim());
                        sv.put("email_1", emailInput.getText().toString().trim());
                    }

                    serverClient.setParams(sv);
                    WebRequests.WebResponse response = serverClient.fetchLocation("unlockcodes.all");

                    // A failed response may still carry a server error message in its body.
                    // Without parseable JSON, a fixed text is reported instead.
                    if(!response.isSuccess()) {
                        if(response.parseJson() == null)
                        {
                            callback.onSuccess("JSON data empty.");
                            return;
                        }
                        else
                        {
                            callback.onSuccess(getErrorMessage(response.getDataObject()));
                            return;
                        }
                    }

                    lastResponse = response.getDataObject();
                    if(lastResponse == null)
                    {
                        callback.onSuccess("JSON data empty.");
                        return;
                    }

                    // Only status "ok" counts as success. For any other status, getErrorMessage
                    // translates the message and it goes to onSuccess.
                    if(lastResponse.getString("status").equals("ok")) {

                        if(type.equals("verify"))
                        {
                            // The first entry of "list1" describes the redeemed code. Its
                            // "items_max" becomes the entry's item grant, which getAllowedItems
                            // adds to its base of 2 when the entry is enabled. For example, 3
                            // gives 5 and -1 gives unlimited.
                            JSONObject singleitem = (JSONObject) lastResponse.getJSONArray("list1").get(0);

                            DataPersonal datapers = new DataPersonal();
                            datapers.statistics_created = new Date().getTime();
                            datapers.statistics_edited = new Date().getTime();
                            datapers._type = "unlockcode";
                            datapers._ads = singleitem.getBoolean("ads");
                            datapers._trial = singleitem.getBoolean("trial");
                            datapers._code = singleitem.getString("code");
                            datapers._data_data = singleitem.getString("data");
                            datapers._data_data_rough = singleitem.getString("data_rough");
                            datapers._items = singleitem.getInt("items_max");

                            // Added from the worker thread to the shared list. It reaches the file
                            // only when the caller's callback runs saveData.
                            purchases.add(datapers);
                        }

                        // The success path reports the server's message through onFailure for both
                        // "list" and "verify".
                        callback.onFailure(getErrorMessage(lastResponse));
                        return;
                    } else {
                        callback.onSuccess(getErrorMessage(lastResponse));
                        return;
                    }

                }
                catch (Exception ex)
                {
                    // Any exception, including JSONException from missing keys, ends up as
                    // onSuccess with the exception's message.
                    callback.onSuccess(ex.getMessage());
                    return;
                }
            }
        });
        workerThread.start();
    }

    // onSuccess receives error messages, onFailure receives the result of a completed request
    public interface Callback {
        /**
         * runServerRequest calls both methods on its worker thread, and billing callbacks call
         * them too, so implementations post UI work through handler.
         */
        void onSuccess(String message);

        void onFailure(String message);
    }

    /**
     * Passed to the BillingProcessor constructor in init.
     */
    String publicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Store product recorded with _items -1, which makes getAllowedItems unlimited.
     */
    String unlimitedProductId = "syncult_noads_unlimited_1";
    /**
     * Store product recorded with _items 2.
     */
    String itemsProductId = "syncult_noads_items_2_1";

    /**
     * Null until init runs on a store build; onActivityResult checks for that.
     */
    public BillingProcessor billing;

    /**
     * Set by init and used by all billing callbacks; a later init call replaces it.
     */
    Callback callback;

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the two known products are recorded. itemsMax ends as 2 for the items product and
        // -1 for the unlimited one. Any other product id is logged and toasted without saving.
        if(productId.equals(itemsProductId) || productId.equals(unlimitedProductId))
        {
            int itemsMax = 2;
            if(productId.equals(itemsProductId))
                itemsMax = 2;
            else
                itemsMax = -1;

            DataPersonal datapers = new DataPersonal();
            datapers.statistics_created = new Date().getTime();
            datapers.statistics_edited = new Date().getTime();
            datapers._type = "inapp";
            datapers._ads = false;
            datapers._trial = false;
            datapers._code = productId;
            datapers._items = itemsMax;
            purchases.add(datapers);
        }
        else
        {
            logError("Error purchasing. Purchase type not found.");
            return;
        }

        // Saved immediately so the grant survives a restart even before the next billing
        // initialization rebuilds the "inapp" entries.
        saveData();

        showToast("Your purchase has been completed!");

        // Closes the offer dialog if it is open; dismissal errors are swallowed.
        try {if(purchaseDialog!=null) purchaseDialog.dismiss();} catch (Exception ex) {}
    }

    // Rebuilds the in-app purchases and the list of products still available
    @Override
    public void onBillingInitialized() {
        // An uninitialized processor still completes the chain through onFailure, so
        // refreshPurchases goes on to the server request.
        if (!billing.isInitialized()) {
            callback.onFailure("");
            return;
        }

        // Refreshes the library's record of owned products so the isPurchased checks below reflect
        // the store.
        billing.loadOwnedPurchasesFromGoogle();

        // All "inapp" entries are dropped before owned products are re-added. This prevents
        // duplicates from onProductPurchased or earlier runs and removes products no longer
        // reported as owned; "unlockcode" entries stay.
        for(Iterator<DataPersonal> iterator = purchases.iterator(); iterator.hasNext(); ) {
            DataPersonal curitem = iterator.next();
            if(curitem._type.equals("inapp"))
                iterator.remove();
        }

        // Example: owning both products adds two entries, and getAllowedItems then returns -1
        // because the unlimited entry has _items -1.
        if(billing.isPurchased(unlimitedProductId))
        {
            DataPersonal datapers = new DataPersonal();
            datapers.statistics_created = new Date().getTime();
            datapers.statistics_edited = new Date().getTime();
            datapers._type = "inapp";
            datapers._ads = false;
            datapers._trial = false;
            datapers._code = unlimitedProductId;
            datapers._items = -1;
            purchases.add(datapers);
        }
        if(billing.isPurchased(itemsProductId))
        {
            DataPersonal datapers = new DataPersonal();
            datapers.statistics_created = new Date().getTime();
            datapers.statistics_edited = new Date().getTime();
            datapers._type = "inapp";
            datapers._ads = false;
            datapers._trial = false;
            datapers._code = itemsProductId;
            datapers._items = 2;
            purchases.add(datapers);
        }

        listItems.clear();

        DataList datal;
        // An offer is listed only while unowned, and the 2-item offer only while the unlimited one
        // is also unowned. Example: owning just the 2-item product leaves a single row,
        // "Unlimited!".
        if(!billing.isPurchased(unlimitedProductId))
        {
            datal = new DataList();
            datal.general_uniqueid = unlimitedProductId;
            datal._line1_left = "Unlimited!";
            // Uses the store's description and price text when listing details are available,
            // otherwise a built-in description with no price.
            datal._line2_left = (billing.getPurchaseListingDetails(unlimitedProductId)!=null ? billing.getPurchaseListingDetails(unlimitedProductId).description : "Add unlimited items and remove those annoying ads.");
            datal._line2_left += (billing.getPurchaseListingDetails(unlimitedProductId)!=null ? " Only for "+billing.getPurchaseListingDetails(unlimitedProductId).priceText+"!" : "");
            listItems.add(datal);

            if(!billing.isPurchased(itemsProductId))
            {
                datal = new DataList();
                datal.general_uniqueid = itemsProductId;
                datal._line1_left = "2 items";
                datal._line2_left = (billing.getPurchaseListingDetails(itemsProductId)!=null ? billing.getPurchaseListingDetails(itemsProductId).description : "Add 2 extra items and as a bonus the ads will be removed.");
                datal._line2_left += (billing.getPurchaseListingDetails(itemsProductId)!=null ? " Only for "+billing.getPurchaseListingDetails(itemsProductId).priceText+"!" : "");
                listItems.add(datal);
            }
        }

        // Reported through onFailure, matching the convention that completed steps use onFailure.
        callback.onFailure("");
        return;
    }

    @Override
    public void onBillingError(int errorCode, Throwable err) {
        // Error codes 1 and 112 are ignored
        if(errorCode==1 || errorCode==112) {
            return;
        }

        // Errors are hidden when no UI was requested, and after the first one until the next
        // refreshPurchases.
        if(!active)
            return;
        if(errorShown)
            return;
        errorShown = true;

        String message = "";
        if(err!=null)
            message = err.getMessage();

        // Goes to init's callback, which in refreshPurchases sets listFailed and still sends the
        // "list" request. The error alert is shown as well.
        callback.onSuccess("Error ("+errorCode+"): "+message);
        showErrorDialog("Error ("+errorCode+"): "+message);
    }


    /**
     * Left empty; owned products are read in onBillingInitialized instead.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Logs the reason and shows it as a Toast. Because showToast posts through handler, this can
     * be called from any thread.
     */
    void logError(String reason) {
        Log.e("complain", "**** Error: " + reason);
        showToast(reason);
    }

    /**
     * Stores the callback. Non-store builds then complete at once with onFailure; store builds
     * create the BillingProcessor, and its onBillingInitialized or onBillingError calls back
     * later.
     */
    public void init(Callback callback) {
        this.callback = callback;
        if(!com.seldetra.synchronizeultimate.accounts.AppFlavor.isStoreBuild())
        {
            this.callback.onFailure("");
            return;
        }

        billing = new BillingProcessor(context, publicKey, this);
    }

    /**
     * Must be forwarded from the host activity's onActivityResult so the billing library can
     * finish a purchase flow. Returns false when billing was never created or the library did not
     * handle the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(billing==null)
            return false;
        return billing.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs init, then on a refresh asks the server for the list and finally posts
     * showOptionsDialog; with refresh false it only saves. Every completion path ends in saveData,
     * so the current purchases list is written to disk.
     */
    public void refreshPurchases(boolean refresh) {
        errorShown = false;
        active = refresh;

        setProgress(true);

        // A final copy so the anonymous callbacks can read the argument.
        final boolean refresh2 = refresh;

        // Receives the "list" result. Errors set loadFailed and toast the message. Both paths
        // still post showOptionsDialog, which decides between the offer list and the failure
        // alert.
        final Callback listCallback = new Callback() {
            @Override
            public void onSuccess(String message) {
                setProgress(false);

                loadFailed = true;
                logError(message);

                // showOptionsDialog builds dialogs, so it is posted to handler's thread instead of
                // running on the request's worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        try  {
                            showOptionsDialog();
                        } catch (Exception ex) {}
                    }
                });
                saveData();

                return;
            }

            @Override
            public void onFailure(String message) {
                setProgress(false);

                handler.post(new Runnable() {
                    public void run() {
                        try  {
                            showOptionsDialog();
                        } catch (Exception ex) {}
                    }
                });
                saveData();

                return;
            }
        };

        // After billing is set up, the unlock codes are fetched from the server
        init(new Callback() {
            @Override
            public void onSuccess(String message) {
                // Without a refresh, billing data may still have changed, so it is saved and no
                // server call follows.
                if(!refresh2) {
                    saveData();
                    return;
                }

                listFailed = true;
                logError(message);

                sendServerRequest("list", listCallback);
                return;
            }

            @Override
            public void onFailure(String message) {
                if(!refresh2) {
                    saveData();
                    return;
                }

                sendServerRequest("list", listCallback);
                return;
            }
        });
    }

    /**
     * Returns true when the allowance does not exceed quotaToPass, and in that case also starts
     * the refresh and offer flow. Example: with an allowance of 4, quotaToPass 3 returns false and
     * quotaToPass 4 returns true. An unlimited allowance (-1) always returns false.
     */
    public boolean hasItemQuota(int quotaToPass)
    {
        if(getAllowedItems()==-1)
            return false;

        if(getAllowedItems() > quotaToPass)
            return false;

        refreshPurchases(true);
        return true;
    }

    /**
     * Thin entry point over runServerRequest, used by refreshPurchases.
     */
    public void sendServerRequest(String type, Callback callback) {
        runServerRequest(type, callback);
    }

    /**
     * Shows the offer list when active, but if both billing setup and the list request have failed
     * it shows a contact alert instead. It builds dialogs, so callers post it to the UI thread.
     */
    public void showOptionsDialog()
    {
        lastUpdateTime = Calendar.getInstance().getTimeInMillis();
        if(!active)
            return;

        if(listFailed && loadFailed)
        {
            AppUtils.showAlert(context, "Error", "At this moment it is not possible to display in-app purchases. Make sure you have an internet connection and if you continue having this error contact us at "+com.seldetra.synchronizeultimate.accounts.AppFlavor.getContactEmail(context)+".");
            return;
        }

        try {

            AlertDialog.Builder dialogOne = new AlertDialog.Builder(context);
            dialogOne.setTitle("Extend functionality");

            LinearLayout mainLayout = layoutHelper.createVerticalLayout(context);
            mainLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            // Rebuilt on every call so positions match the adapter created below. Store offers
            // come first, then the "buy_pro" row on non-store free builds, then the unlock code
            // row, which is always present.
            optionItems.clear();

            for(DataList remotec : listItems)
            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", remotec.general_uniqueid);
                item.put("line1", remotec._line1_left);
                item.put("line2", remotec._line2_left);
                optionItems.add(item);
            }


            if (!com.seldetra.synchronizeultimate.accounts.AppFlavor.isStoreBuild() && !com.seldetra.synchronizeultimate.accounts.AppFlavor.isPaid()) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", "buy_pro");
                item.put("line1", "Buy");
                item.put("line2", "Buy the Pro version.");
                optionItems.add(item);
            }

            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", "website_unlock_code");
                item.put("line1", "Code");
                item.put("line2", "Use an unlock code you received.");
                optionItems.add(item);
            }

            // Serves as the list's empty view. The theme check below picks both its style and the
            // row layout.
            TextView tv3 = layoutHelper.createTextView(context, "No options...");
            if (!(new PreferenceStore(context)).getString("settings_themetype", "light").equals("dark")) {
                tv3.setTextAppearance(context, R.style.AlertDialogCustom);
            }
            mainLayout.addView(tv3);

            ListView listviewkk = new ListView(context);
            listviewkk.setCacheColorHint(0);
            listviewkk.setEmptyView(tv3);
            SimpleAdapter listadapterkk;
            if (!(new PreferenceStore(context)).getString("settings_themetype", "light").equals("dark")) {
                listadapterkk = new SimpleAdapter(context, optionItems, R.layout.list_item3_popup, new String[]{"line1", "line2"}, new int[]{R.id.text1, R.id.text2});
            } else {
                listadapterkk = new SimpleAdapter(context, optionItems, R.layout.list_item3, new String[]{"line1", "line2"}, new int[]{R.id.text1, R.id.text2});
            }
            listviewkk.setAdapter(listadapterkk);

            listviewkk.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mainLayout.addView(listviewkk);


            listviewkk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Dispatches on the "id" stored in the row map. A missing or non-string id
                        // becomes "", and the click then does nothing.
                        Map<String, Object> data = optionItems.get(position);
                        String itemid = "";
                        try {itemid = (String)data.get("id"); } catch (Exception ex) {}
                        if(itemid==null) itemid = "";

                        if(itemid.equals(unlimitedProductId)) {
                            billing.purchase(activity, unlimitedProductId);
                        } else if(itemid.equals(itemsProductId)) {
                            billing.purchase(activity, itemsProductId);
                        } else if(itemid.equals("website_unlock_code")) {
                            showUnlockDialog();
                        } else if(itemid.equals("buy_pro")) {
                            // Opens the store listing of the paid package.
                            StoreLauncher.openStoreListing(activity, com.seldetra.synchronizeultimate.accounts.AppFlavor.getPackageName(activity, "paid"));
                        }

                    } catch (Exception ex) {
                        try { AppUtils.showAlert(context, "Error", "Error: " + ex.getMessage()); } catch (Exception ex2) {}
                    }
                }
            });

            mainLayout.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);


            dialogOne.setView(mainLayout);

            dialogOne.setPositiveButton("Information", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Builds a summary of the allowance, the ad state, every redeemed unlock code
                    // and the ANDROID_ID, which the user can then share by email.
                    String info = "";

                    if(getAllowedItems()==-1)
                        info += "Allowed items: Unlimited\n";
                    else
                        info += "Allowed items: "+getAllowedItems()+"\n";

                    if(isAdFree())
                        info += "Has ads: yes\n";
                    else
                        info += "Has ads: no\n";

                    String codeslist = "";
                    for(DataPersonal iteeeeemdd : purchases)
                    {
                        // Only unlock code entries are listed; store entries are left out.
                        if(!iteeeeemdd._type.equals("unlockcode"))
                            continue;

                        codeslist += iteeeeemdd._code+"\n";
                    }
                    if(!codeslist.equals(""))
                        info += "\nUnlock codes:\n"+codeslist+"\n";
                    else
                        info += "\n";


                    info += "Unique ID: "+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    final String shareText = info;

                    new AlertDialog.Builder(context)
                            .setTitle("Information")
                            .setMessage(info)
                            .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // Builds an email with the summary and an empty recipient.
                                        // The chooser lets the user pick an app, and failures are
                                        // ignored.
                                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, com.seldetra.synchronizeultimate.accounts.AppFlavor.getAppName(context, "current") + " - Information");
                                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                        emailIntent.setType("message/rfc822");
                                        context.startActivity(Intent.createChooser(emailIntent, "Send"));
                                    } catch (Exception ex) {}
                                }})
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {dialog.dismiss();} catch (Exception ex) {}
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
            });
            
            dialogOne.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {purchaseDialog.dismiss(); } catch (Exception ex) {}
                }
            });

            // The shown dialog is kept so that Close and onProductPurchased can dismiss it.
            purchaseDialog = dialogOne.show();
        } catch (Exception e) {
            // Any failure while building the dialog is only logged.
            Log.e("a", "b", e);
        }
    }

    Dialog purchaseDialog;
    /**
     * Returns false as soon as an enabled purchase has _ads false. Paid builds return false
     * immediately, and an empty list returns true. isAdFreeSaved applies the same rule to the
     * stored file.
     */
    public boolean isAdFree() {
        if(com.seldetra.synchronizeultimate.accounts.AppFlavor.isPaid())
            return false;

        for(DataPersonal purchase: purchases)
        {
            if(!purchase._enabled)
                continue;

            if(!purchase._ads)
                return false;
        }
        return true;
    }

    // Returns -1 for unlimited items
    public int getAllowedItems() {
        // Paid builds are always unlimited.
        if(com.seldetra.synchronizeultimate.accounts.AppFlavor.isPaid())
            return -1;

        // Starts from a base allowance of 2 and adds each enabled purchase's _items, but any
        // enabled entry of -1 makes the result -1. Example: enabled entries with 2 and 3 give 7,
        // and adding a -1 entry anywhere gives -1.
        int allowed = 2;
        for(DataPersonal purchase: purchases)
        {
            if(!purchase._enabled)
                continue;

            if(purchase._items==-1) {allowed = -1; break;}
            allowed += purchase._items;
        }
        return allowed;
    }

    /**
     * Container written to the data file; besides the purchase list it holds creation and edit
     * times.
     */
    public DataSaveAllPersonal saveData;
    /**
     * Reads the same file as isAdFreeSaved. If the file is missing or unreadable, a fresh
     * container and empty list are used, so a first run has only the base allowance.
     */
    public void loadSavedData() {
        Object saveDataKK = SettingsStorage.loadDataFile(context, new File(SettingsStorage.getInternalDirPath(context) + "SynchronizeUltimateDataSaveAllPersonal"), true, "YOUR_DATA_FILE_PASSWORD");
        if (saveDataKK != null && saveDataKK instanceof DataSaveAllPersonal) {
            saveData = (DataSaveAllPersonal) saveDataKK;
            // purchases becomes the loaded list itself, not a copy, so later additions change the
            // container's list directly.
            purchases = saveData._data_purchases;
        } else {
            saveData = new DataSaveAllPersonal();
            saveData.statistics_created = new Date().getTime();
            purchases = new ArrayList<DataPersonal>();
        }
    }

    /**
     * Points the container at the current purchases list, since loadSavedData may have replaced
     * it, stamps the edit time and writes the file.
     */
    public void saveData() {
        saveData._data_purchases = purchases;
        saveData.statistics_edited = new Date().getTime();
        SettingsStorage.saveDataFile(context, saveData, new File(SettingsStorage.getInternalDirPath(context) + "SynchronizeUltimateDataSaveAllPersonal"), true, "YOUR_DATA_FILE_PASSWORD");
    }

    /**
     * Created by showUnlockDialog and read by runServerRequest on its worker thread for "verify"
     * requests.
     */
    EditText codeInput;
    EditText emailInput;
    Dialog unlockDialog;
    /**
     * Collects a code and an email and rejects input that is empty or already stored. It then
     * remembers the email for later "list" requests and sends "verify".
     */
    public void showUnlockDialog()
    {
        try {
            AlertDialog.Builder dialogOne2 = new AlertDialog.Builder(context);
            dialogOne2.setTitle("Unlock");

            LinearLayout mainLayoutlkk = layoutHelper.createVerticalLayout(context);
            mainLayoutlkk.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            LayoutInflater vi = LayoutInflater.from(context);
            View partB = vi.inflate(R.layout.part_textviewedittext1, mainLayoutlkk, false);
            ((TextView)partB.findViewById(R.id.TextView01)).setText("Code");
            codeInput = (EditText)partB.findViewById(R.id.EditText01);
            mainLayoutlkk.addView(partB);

            View partB2 = vi.inflate(R.layout.part_textviewedittext1, mainLayoutlkk, false);
            ((TextView)partB2.findViewById(R.id.TextView01)).setText("Email");
            emailInput = (EditText)partB2.findViewById(R.id.EditText01);
            mainLayoutlkk.addView(partB2);

            mainLayoutlkk.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

            dialogOne2.setView(mainLayoutlkk);

            dialogOne2.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Reject codes that were already redeemed
                    for(DataPersonal iteeeeemdd : purchases)
                    {
                        if(!iteeeeemdd._type.equals("unlockcode"))
                            continue;

                        // Compared after trimming, as the request does, so " ABC " and "ABC" count
                        // as the same code.
                        if(iteeeeemdd._code.equals(codeInput.getText().toString().trim())) {
                            AppUtils.showAlert(context, "Error", "The code has already been used.");
                            return;
                        }
                    }

                    // Runs after the duplicate check.
                    if(codeInput.getText().toString().trim().equals("") || emailInput.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(context, "Error", "Please enter both fields.");
                        return;
                    }

                    // Stored before the request, so the next "list" request includes it whether or
                    // not the code is accepted.
                    prefs.putString("inapp_email_1", emailInput.getText().toString().trim());

                    setProgress(true);
                    runServerRequest("verify", new Callback() {
                        @Override
                        public void onSuccess(final String message) {
                            // Both outcomes save, since a successful verify has already appended
                            // the new entry to purchases on the worker thread. The server message
                            // is toasted either way.
                            saveData();

                            setProgress(false);
                            handler.post(new Runnable() {
                                public void run() {
                                    try  {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {}
                                }
                            });

                            return;
                        }

                        @Override
                        public void onFailure(final String message) {
                            saveData();

                            setProgress(false);
                            handler.post(new Runnable() {
                                public void run() {
                                    try  {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {}
                                }
                            });

                            return;
                        }
                    });

                }
            });

            dialogOne2.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {unlockDialog.dismiss(); } catch (Exception ex) {}
                }
            });

            // The field lets the Close button dismiss this dialog.
            unlockDialog = dialogOne2.show();
        } catch (Exception e) {

        }
    }

    /**
     * Posting to handler lets worker-thread and billing callbacks show Toasts; exceptions while
     * showing are swallowed.
     */
    public void showToast(final String message)
    {
        handler.post(new Runnable() {
            public void run() {
                try  {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {}
            }
        });
    }


    /**
     * Logs with the same tag as logError but shows a modal alert containing the raw message.
     */
    void showErrorDialog(String message) {
        Log.e("complain", "**** Error: " + message);
        AppUtils.showAlert(context, "Error", "An error occured, please try again later.\n\nMessage:\n\n" + message);
    }
}
