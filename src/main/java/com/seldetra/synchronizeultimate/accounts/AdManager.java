/*
 * Manages banner and interstitial ads and the ad consent flow for one Context. AdsSettings
 * persists whether a consent decision is finished and whether ads are personalized. checkConsent
 * fills that state through the consent SDK, and refreshBanner and reloadInterstitial read it to
 * build each request. A banner must be created by loadBanner before refreshBanner, pauseBanner or
 * resumeBanner act on it. An interstitial must be created by loadInterstitial and requested by
 * reloadInterstitial before showInterstitial can display it. Most ad calls catch and drop any
 * exception or error, so failures show up only as missing ads or callback events.
 */
package com.seldetra.synchronizeultimate.accounts;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.seldetra.synchronizeultimate.ads2.AdsSettings;
import com.seldetra.synchronizeultimate.network.ConnectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdManager {

    /**
     * Publisher ids sent with the consent info request in checkConsent.
     */
    static final String[] PUBLISHER_IDS = {"pub-0000000000000000"};

    /**
     * Persistent store for the consent-finished flag, the personalized flag and the UNKNOWN
     * counter that checkConsent updates.
     */
    AdsSettings prefs;
    /**
     * Used for the consent SDK, the interstitial and the isAdsEnabled checks; releaseAds sets it
     * to null, so the manager should be discarded after that.
     */
    Context context;

    /**
     * True only after the latest consent info request succeeded; isConsentNeeded reports false
     * while it is false.
     */
    boolean consentUpdated=false;
    /**
     * Reset to true on each successful consent update; only the UNKNOWN branch lowers it, and only
     * onProvidersLoadedWithStatus reports it.
     */
    boolean adsAllowed=true;

    /**
     * Keeps the context and builds the AdsSettings store that the consent and request methods
     * read.
     */
    public AdManager(Context context) {
        this.context = context;
        prefs = new AdsSettings(context);

        if (!AppFlavor.isFeatureEnabled(context)) return;
    }

    // maps an ad placement key to its ad unit id, null when the key is unknown
    public static String getAdUnitId(String key) {
        // A null key throws inside the try and is caught, so it also yields null rather than an
        // exception.
        try {
            // Keys are compared exactly and case-sensitively, in this order, and the first match
            // returns.
            if (key.equals("banner_top_about")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_log")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_logfiles")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_overview")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_settings")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_informationspecific")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_import")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("banner_top_startpage")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("interstitial_syncprofiles")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("interstitial_remoteaccounts")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("interstitial_filemanagersessions")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
            if (key.equals("interstitial_app_started")) {
                return "ca-app-pub-0000000000000000~0000000000";
            }
        }catch (Exception ignored) {}
        return null;
    }

    /**
     * Initializes the mobile ads SDK with the app id unless this is a debug build or the flavor
     * turns the feature off; any failure is dropped so the caller carries on.
     */
    public static void initializeAds(Context context) {
        if (AppFlavor.isDebugBuild(context)) return;
        if (!AppFlavor.isFeatureEnabled(context)) return;

        try {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        }catch (Exception | Error ignored) {}
    }

    /**
     * Clearing the field after destroy matters because loadBanner returns early while a banner
     * exists, so this is what allows a new one to be built.
     */
    public void destroyBanner() {
        try {
            if (bannerView!=null) {
                bannerView.destroy();
                bannerView = null;
            }
        }catch (Exception | Error ignored) {}
    }

    /* banner */
    AdView bannerView;
    /**
     * Builds at most one banner, adds it to the given layout, and gives it a listener that shows
     * it on load and hides it on failure. It returns without doing anything when ads are off, when
     * a banner already exists, or when PurchaseManager.isAdFreeSaved is false. No request is sent
     * here; refreshBanner sends it with the consent extras.
     */
    public void loadBanner(final Context context, LinearLayout layout, String id) {
        if (!canShowBanner()) return;
        if (bannerView!=null) return;
        if (!PurchaseManager.isAdFreeSaved(context)) return;

        try {
            bannerView = new AdView(context);
            bannerView.setAdUnitId( getAdUnitId(id) );
            bannerView.setAdSize(AdSize.SMART_BANNER);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        // Only a banner hidden by an earlier failure is made visible again, so a
                        // later successful refresh brings it back.
                        if (bannerView!=null && bannerView.getVisibility()==View.GONE) bannerView.setVisibility(View.VISIBLE);
                    }catch (Exception | Error ignored) {}
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    try {
                        String mg = "onAdFailedToLoad banner: "+errorCode;
                        // GONE removes the empty banner from the layout so it takes no space.
                        if (bannerView!=null) bannerView.setVisibility(View.GONE);
                    }catch (Exception | Error ignored) {}
                }
            });
            // The view joins the layout before any ad has loaded; the listener toggles its
            // visibility afterwards.
            layout.addView(bannerView);
        }catch (Exception | Error ignored) {}
    }


    /* interstitial */
    InterstitialCallback callback;
    /**
     * At most one interstitial exists at a time; the listener clears this on load failure, and on
     * close when closeActivity or collectGarbage is set, so a later loadInterstitial can build a
     * new one.
     */
    InterstitialAd interstitial=null;
    /**
     * Both early exits report onAdClosed, so a caller waiting on it can carry on. An
     * existing interstitial is never replaced. The ad is created from the manager's context, and
     * the activity is only used for the isFinishing check and finish(). The load request is sent
     * by reloadInterstitial.
     */
    public void loadInterstitial(final AppCompatActivity activity, String id, final boolean closeActivity, final boolean collectGarbage, final boolean reloadOnClose) {
        if (!canShowInterstitial()) {
            if (callback!=null) callback.onAdClosed();
            return;
        }
        if (interstitial!=null) {
            if (callback!=null) callback.onAdClosed();
            return;
        }

        try {
            // The ad and its listener are made only when PurchaseManager.isAdFreeSaved is true;
            // otherwise nothing is created and no callback fires.
            if (PurchaseManager.isAdFreeSaved(context)) {
                interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId(getAdUnitId(id));
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        try {
                            String mg = "onAdFailedToLoad int: " + errorCode;

                            // The garbage collection hint runs only while the activity is alive,
                            // but the field is cleared on every failure by the line after this
                            // block.
                            if (activity != null && !activity.isFinishing()) {
                                interstitial = null;
                                try {
                                    System.gc();
                                } catch (Exception | Error ignored) {
                                }
                            }

                            interstitial = null;

                            // The callback receives the SDK error code as given, after the ad is
                            // dropped, so it may call loadInterstitial again.
                            if (callback != null) callback.onAdFailedToLoad(errorCode);
                        } catch (Exception | Error ignored) {
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            // The caller hears about the close before the activity is finished or
                            // the ad is reloaded.
                            if (callback != null) callback.onAdClosed();
                            // With closeActivity the ad is dropped even when the activity is
                            // already finishing; finish() is only called on an activity that is
                            // still live.
                            if (closeActivity) {
                                if (activity != null && !activity.isFinishing()) {
                                    interstitial = null;
                                    try {
                                        System.gc();
                                    } catch (Exception | Error ignored) {
                                    }
                                    try {
                                        activity.finish();
                                    } catch (Exception | Error ignored) {
                                    }
                                }
                                interstitial = null;
                            }
                            if (collectGarbage) {
                                interstitial = null;
                                try {
                                    System.gc();
                                } catch (Exception | Error ignored) {
                                }
                            }
                            // reloadOnClose only sends a request when neither closeActivity nor
                            // collectGarbage is set, because both clear the field first and
                            // reloadInterstitial skips a null ad.
                            if (reloadOnClose) reloadInterstitial();
                        } catch (Exception | Error ignored) {
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        try {
                            // Forwards the load so the caller can now call showInterstitial, which
                            // checks isLoaded itself.
                            if (callback != null) callback.onAdLoaded();
                        } catch (Exception | Error ignored) {
                        }
                    }
                });
            }
        } catch (Exception | Error ignored) {}
    }
    /**
     * One callback serves every interstitial; the field is read when each event fires, so
     * replacing it redirects events from an ad already loading.
     */
    public void setCallback(InterstitialCallback callback) {
        this.callback = callback;
    }

    /**
     * Requests consent info and sorts the result into four outcomes: no consent needed,
     * personalized, non-personalized or unknown. Only the no-consent and the two stored-choice
     * outcomes call onConsentResult. The personalized, non-personalized and unknown outcomes also
     * collect the ad provider list on a new background thread, so those callbacks do not arrive on
     * the main thread.
     */
    public void checkConsent(final ConsentCallback callback) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        consentInformation.requestConsentInfoUpdate(PUBLISHER_IDS, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                try {
                    // Both flags are reset on each success, so an earlier UNKNOWN result does not
                    // keep ads blocked once a later check succeeds.
                    consentUpdated=true;
                    adsAllowed=true;

                    /**
                     * ConsentStatus.UNKNOWN
                     * ConsentStatus.PERSONALIZED
                     * ConsentStatus.NON_PERSONALIZED
                     */
                    if (isConsentNeeded()==false) {
                        // no EU consent needed
                        callback.onConsentResult(true);

                    } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                        // Stores the choice in prefs and in the consent SDK, then marks consent
                        // finished so refreshBanner and reloadInterstitial send npa 0.
                        setPersonalizedAds(true);
                        setConsentPreference(true);

                        callback.onConsentResult(true);
                        
                        // Each provider becomes a map with id, line1 (the name) and url keys; if
                        // the lookup throws partway, the list built so far is still delivered.
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> adds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> adProviderList = ConsentInformation.getInstance(context).getAdProviders();
                                        if (adProviderList!=null) {
                                            for (int i = 0; i < adProviderList.size(); i++) {
                                                AdProvider ap = adProviderList.get(i);
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("id", ap.getId());
                                                map.put("line1", ap.getName());
                                                map.put("url", ap.getPrivacyPolicyUrlString());
                                                adds.add(map);
                                            }
                                        }
                                    }catch (Exception | Error ignored) {}
                                    callback.onProvidersLoaded(adds);
                                }catch (Exception | Error ignored) {}
                            }
                        }.start();

                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        // Same steps as the personalized case but stores non-personalized, so
                        // later requests send npa 1.
                        setPersonalizedAds(false);
                        setConsentPreference(true);

                        callback.onConsentResult(false);

                        // Delivers the same provider maps as the personalized branch, from its own
                        // thread.
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> adds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> adProviderList = ConsentInformation.getInstance(context).getAdProviders();
                                        if (adProviderList!=null) {
                                            for (int i = 0; i < adProviderList.size(); i++) {
                                                AdProvider ap = adProviderList.get(i);
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("id", ap.getId());
                                                map.put("line1", ap.getName());
                                                map.put("url", ap.getPrivacyPolicyUrlString());
                                                adds.add(map);
                                            }
                                        }
                                    }catch (Exception | Error ignored) {}
                                    callback.onProvidersLoaded(adds);
                                }catch (Exception | Error ignored) {}
                            }
                        }.start();
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        // UNKNOWN sends no onConsentResult and leaves the stored consent flags
                        // alone; it only bumps a persisted counter, checked before the bump.
                        // Starting from 0, the first three UNKNOWN results read 0, 1 and 2 and
                        // keep ads allowed, while the fourth reads 3 and sets adsAllowed to false.
                        try {
                            if (prefs.getConsentLoadState()>2) {
                                adsAllowed=false;
                                String mg = "consentCheck onConsentInfoUpdated UNKNOWN: "+prefs.getConsentLoadState();
                            }
                            prefs.setConsentLoadState( prefs.getConsentLoadState()+1 );
                        }catch (Exception | Error ignored) {}

                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> adds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> adProviderList = ConsentInformation.getInstance(context).getAdProviders();
                                        if (adProviderList != null) {
                                            for (int i = 0; i < adProviderList.size(); i++) {
                                                AdProvider ap = adProviderList.get(i);
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("id", ap.getId());
                                                map.put("line1", ap.getName());
                                                map.put("url", ap.getPrivacyPolicyUrlString());
                                                adds.add(map);
                                            }
                                        }
                                    } catch (Exception | Error ignored) {}
                                    // This is the only branch that reports adsAllowed, and it
                                    // reads the value after the counter update above.
                                    callback.onProvidersLoadedWithStatus(adds, adsAllowed);
                                } catch (Exception | Error ignored) {}
                            }
                        }.start();
                    }
                    
                }catch (Exception | Error ignored) {}
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                try {
                    // Stored consent stays untouched, but isConsentNeeded now reports false until
                    // a later request succeeds.
                    consentUpdated=false;

                    callback.onConsentFailed(errorDescription);

                    String mg = "consentCheck onFailedToUpdateConsentInfo: "+errorDescription;
                }catch (Exception | Error ignored) {}
            }
        });
    }

    /**
     * isConsentStored reads this flag back to decide whether requests carry the npa extra.
     */
    public void setConsentPreference(boolean isReady) {
        prefs.setConsentFinished(isReady);
    }

    /**
     * Sends a new request for the existing banner and does nothing before loadBanner has created
     * one. Without a stored consent decision the request has no extras; otherwise npa is 0 for
     * personalized and 1 for non-personalized.
     */
    public void refreshBanner()  {
        try {
            if (bannerView!=null) {
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                AdRequest adRequest;
                if (!isConsentStored()) {
                    adRequest = adBuilder.build();
                    bannerView.loadAd(adRequest);
                } else {
                    Bundle extras = new Bundle();
                    if (isPersonalized()) {
                        extras.putString("npa", "0");
                    } else {
                        extras.putString("npa", "1");
                    }
                    // The npa value reaches the network as an extras bundle tied to the AdMob
                    // adapter.
                    adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = adBuilder.build();
                    bannerView.loadAd(adRequest);
                }
            }
        }catch (Exception | Error ignored) {}
    }

    /**
     * Writes the choice to prefs, which the request methods read, and to the consent SDK's own
     * status; this method has no catch, so an SDK exception reaches the caller.
     */
    public void setPersonalizedAds(boolean isPersonalized) {
        prefs.setPersonalized(isPersonalized);

        if (isPersonalized) {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }



    /**
     * Forwards a pause to the banner; does nothing when there is no banner.
     */
    public void pauseBanner() {
        try {
            if (bannerView != null) bannerView.pause();
        }catch (Exception | Error ignored) {}
    }

    /**
     * Forwards a resume to the banner; does nothing when there is no banner.
     */
    public void resumeBanner() {
        try {
            if (bannerView!=null) bannerView.resume();
        }catch (Exception | Error ignored) {}
    }

    /**
     * Same answer as isAdsEnabled; banners and interstitials share one gate.
     */
    public boolean canShowBanner()  {
        if (isAdsEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Destroys the banner first, while its field is still set, then drops the context and both
     * ads.
     */
    public void releaseAds()  {
        destroyBanner();
        try { context = null; } catch (Exception | Error ignored) {}
        try { bannerView = null; } catch (Exception | Error ignored) {}
        try { interstitial = null; } catch (Exception | Error ignored) {}
    }

    /**
     * Checks run in order and the first failing one decides: debug build, feature off, platform
     * older than Gingerbread, then no network. The network check runs on each call, so ads are off
     * whenever the device is offline at that moment.
     */
    public boolean isAdsEnabled()  {
        if (AppFlavor.isDebugBuild(context)) {
            return false;
        } else if (!AppFlavor.isFeatureEnabled(context)) {
            return false;
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            return false;
        } else if (!ConnectionUtils.isOnline(context)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isConsentStored() {
        return prefs.isConsentFinished();
    }

    public boolean isPersonalized() {
        return prefs.isPersonalized();
    }

    /**
     * Requests an ad for the current interstitial with the same npa rule as refreshBanner. Returns
     * true also when there is no interstitial and nothing was sent; returns false only when
     * building or sending the request threw.
     */
    public boolean reloadInterstitial()  {
        try {
            if (interstitial!=null) {
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                AdRequest adRequest;
                if (!isConsentStored()) {
                    adRequest = adBuilder.build();
                    interstitial.loadAd(adRequest);
                } else {
                    Bundle extras = new Bundle();
                    if (isPersonalized()) {
                        extras.putString("npa", "0");
                    } else {
                        extras.putString("npa", "1");
                    }
                    adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = adBuilder.build();
                    interstitial.loadAd(adRequest);
                }
            }
            return true;
        }catch (Exception | Error ex) {}
        return false;
    }

    /**
     * Same answer as isAdsEnabled, the gate loadInterstitial checks first.
     */
    public boolean canShowInterstitial()  {
        if (isAdsEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Time of the last show attempt in epoch milliseconds; 0 lets the first attempt through.
     */
    long lastInterstitialTime=0;
    /**
     * Allows one attempt per 60 seconds, and the time is stamped before the loaded check, so an
     * attempt with no ad ready still starts the wait. Example: an attempt at 0 s with nothing
     * loaded blocks calls at 30 s and at exactly 60 s, even if the ad has loaded by then; a call
     * at 61 s can show it.
     */
    public boolean showInterstitial()  {
        try {
            if (new Date().getTime()-lastInterstitialTime <= (60*1000)) return false;
            lastInterstitialTime = new Date().getTime();

            if (interstitial!=null && interstitial.isLoaded()) {
                interstitial.show();
                return true;
            }
            return false;
        }catch (Exception | Error ex) {}
        return false;
    }

    public boolean isConsentUpdated() {
        return consentUpdated;
    }

    /**
     * Asks the SDK about an EEA or unknown location only after a successful update; before that,
     * or after a failure, it reports that no consent is needed.
     */
    public boolean isConsentNeeded() {
        if (isConsentUpdated()) {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();

        } else {
            return false;
        }
    }

    /* callback consent */

    public interface ConsentCallback {
        /**
         * True means personalized; it is also true when no consent is needed.
         */
        void onConsentResult(boolean isPersonalized);
        /**
         * Receives the provider maps from a background thread, in the personalized and
         * non-personalized cases.
         */
        void onProvidersLoaded(ArrayList<HashMap<String, Object>> providers);
        /**
         * Used only for UNKNOWN results; adsEnabled turns false once the stored counter has passed
         * 2.
         */
        void onProvidersLoadedWithStatus(ArrayList<HashMap<String, Object>> providers, boolean adsEnabled);

        /**
         * Gets the SDK's error description when the consent request fails.
         */
        void onConsentFailed(String errorMessage);
    }

    /* callback interstitial */
    public interface InterstitialCallback {
        /**
         * Also fired when loadInterstitial returns early, so it does not always mean an ad was
         * shown.
         */
        void onAdClosed();
        /**
         * Fired after the failed ad is dropped, so loadInterstitial can be called again from here.
         */
        void onAdFailedToLoad(int errorCode);
        /**
         * Fired when a requested interstitial is ready for showInterstitial.
         */
        void onAdLoaded();
    }

}
