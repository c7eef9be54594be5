/*
 * Wraps the Google Mobile Ads SDK and the Consent SDK for one screen. It gates ads on build flags,
 * API level and connectivity, puts a single banner into a layout, and prepares and shows a single
 * interstitial. It also asks the consent service what the device needs. Consent state flows
 * through AdsSettings: requestConsent stores the outcome there, and loadBanner and
 * requestInterstitial read it back to decide whether to attach the non-personalized flag to each
 * request. Callers create the ad objects first (addBanner, prepareInterstitial) and then load them
 * (loadBanner, requestInterstitial), and loads before that do nothing. Most SDK calls swallow
 * exceptions and Errors, so failures surface only through return values or callbacks.
 */
package com.seldetra.synchronizeultimate.ads;

import android.content.Context;
import android.os.Build;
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

public class AdsManager {

    /**
     * Publisher list passed to requestConsentInfoUpdate; the consent lookup is made for these
     * accounts.
     */
    final static String[] publisherIds = {"pub-0000000000000000"};
    /**
     * Receives interstitial events. The ad listener in prepareInterstitial reads this field when
     * each event fires, not when the ad is prepared, so a later setListener also redirects events
     * of an ad already prepared.
     */
    InterstitialCallback listener;
    /**
     * Passed to every SDK and settings lookup. destroy sets it to null, and methods called after
     * that pass null on.
     */
    Context context;
    /**
     * The one banner this manager owns. addBanner refuses to create a second while this is set,
     * and destroyBanner clears it.
     */
    AdView banner;
    /**
     * Consent flags that the load methods read and the consent callbacks write.
     */
    AdsSettings consentSettings;
    /**
     * The one interstitial. It is null until prepareInterstitial runs, and is set back to null on
     * a failed load or, depending on the close flags, on close, so the next prepareInterstitial
     * builds a new one.
     */
    InterstitialAd interstitial = null;
    /**
     * True only after the consent service has answered. isConsentPersonalized returns false until
     * then, and a failed update sets this back to false.
     */
    boolean consentUpdated = false;
    /**
     * Reset to true on every consent answer, and set to false only when the status stays UNKNOWN
     * past the retry count; it is handed to onProvidersLoadedUnknown.
     */
    boolean consentAllowed = true;

    public AdsManager(Context context) {
        this.context = context;
        consentSettings = new AdsSettings(context);
        if (!FlavorConfig.isAdsSupported(context)) {
            // do nothing for now
        }
    }

    /**
     * Initializes the Mobile Ads SDK only when the flavor allows ads; test mode and unsupported
     * flavors skip it. Any exception or Error from the SDK is swallowed, so startup goes on
     * without ads.
     */
    public static void initAds(Context context) {
        if (FlavorConfig.isTestMode(context)) {
            return;
        }
        if (!FlavorConfig.isAdsSupported(context)) {
            return;
        }

        try {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Writes the choice both to the app's own settings and to the Consent SDK, so later loads
     * (which read AdsSettings) and the SDK agree.
     */
    public void setPersonalizedAds(boolean val) {
        consentSettings.setPersonalized(val);

        if (val) {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }

    /**
     * Does nothing when no banner exists. Call it from the host's onPause, with resumeBanner from
     * onResume, so the banner follows the screen's lifecycle.
     */
    public void pauseBanner() {
        try {
            if (banner != null) {
                banner.pause();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public void resumeBanner() {
        try {
            if (banner != null) {
                banner.resume();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public boolean isAdsEnabled() {
        return canShowAds();
    }

    /**
     * Destroys the banner first, while the reference is still set, and then drops the context,
     * banner and interstitial references. After this, canShowAds and the consent calls receive a
     * null context.
     */
    public void destroy() {
        destroyBanner();

        try {
            context = null;
        } catch (Exception e) {
        }

        try {
            banner = null;
        } catch (Exception e) {
        }

        try {
            interstitial = null;
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Returns true only when every gate passes: not test mode, the flavor supports ads, the API
     * level is above 8, and the device is online. The connectivity check runs on each call, so the
     * answer can change from one call to the next.
     */
    public boolean canShowAds() {
        if (FlavorConfig.isTestMode(context)) {
            return false;
        }

        if (!FlavorConfig.isAdsSupported(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= 8) { // too old for ads
            return false;
        }

        if (!ConnectionUtils.isOnline(context))
            return false;

        return true;
    }

    /**
     * Returns the stored consent-finished flag. When it is true, loads take the branch that
     * attaches the npa extra.
     */
    public boolean isConsentNeeded() {
        return consentSettings.isConsentFinished();
    }

    public boolean isPersonalizedSetting() {
        return consentSettings.isPersonalized();
    }

    /**
     * Loads the prepared interstitial, adding the npa extra only once consent has been stored. It
     * returns true even when no interstitial exists (nothing is loaded then), and false only if
     * building or loading the request throws.
     */
    public boolean requestInterstitial() {
        try {

            if (interstitial != null) {
                if (!isConsentNeeded()) {
                    interstitial.loadAd(new AdRequest.Builder().build());
                } else {
                    // "npa" = "1" asks for non-personalized ads
                    Bundle extras = new Bundle();
                    if (isPersonalizedSetting())
                        extras.putString("npa", "0");
                    else
                        extras.putString("npa", "1");
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    // The extras bundle is keyed to the AdMob adapter class, which is how the SDK
                    // attaches it to AdMob requests.
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    interstitial.loadAd(adRequest.build());
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    public boolean isInterstitialEnabled() {
        return canShowAds();
    }

    /**
     * Wall-clock time in milliseconds of the last show attempt. It starts at 0, so the first call
     * passes the one-minute gate.
     */
    long lastInterstitialTime = 0;

    /**
     * The timestamp is updated before checking whether an ad is loaded, so an attempt with no
     * loaded ad still starts a new wait. Example: a call at t=100000 ms stores 100000; a call at
     * t=150000 ms sees a gap of 50000, which is at most 60000, and returns false without touching
     * the ad.
     */
    public boolean showInterstitial() {
        try {
            // show at most once a minute
            if (new Date().getTime() - lastInterstitialTime <= (1000 * 60)) {
                return false;
            }
            lastInterstitialTime = new Date().getTime();
        } catch (Exception e) {
            return false;
        }

        try {
            if (interstitial != null) {
                // An ad that has not finished loading is not shown; the method then returns false.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                    return true;
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }

        return false;
    }

    public boolean isConsentUpdated() {
        return consentUpdated;
    }

    /**
     * Returns the SDK's EEA-or-unknown location result, but only after a successful consent
     * update. Before that it returns false, which requestConsent treats as outside the EEA.
     */
    public boolean isConsentPersonalized() {
        if (isConsentUpdated()) {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        }
        return false;
    }

    /**
     * Maps a screen tag to its ad unit id, for both banners and interstitials. An unknown tag
     * returns null, and a null tag throws inside the try and also ends with null.
     */
    public static String getBannerAdUnitId(String tag) {
        try {
            if (tag.equals("banner_top_about"))
                return "ca-app-pub-0000000000000000/0000000001";
            else if (tag.equals("banner_top_log"))
                return "ca-app-pub-0000000000000000/0000000002";
            else if (tag.equals("banner_top_logfiles"))
                return "ca-app-pub-0000000000000000/0000000003";
            else if (tag.equals("banner_top_overview"))
                return "ca-app-pub-0000000000000000/0000000004";
            else if (tag.equals("banner_top_settings"))
                return "ca-app-pub-0000000000000000/0000000005";
            else if (tag.equals("banner_top_informationspecific"))
                return "ca-app-pub-0000000000000000/0000000006";
            else if (tag.equals("banner_top_import"))
                return "ca-app-pub-0000000000000000/0000000007";
            else if (tag.equals("banner_top_startpage"))
                return "ca-app-pub-0000000000000000/0000000008";

            else if (tag.equals("interstitial_syncprofiles"))
                return "ca-app-pub-0000000000000000/0000000009";
            else if (tag.equals("interstitial_remoteaccounts"))
                return "ca-app-pub-0000000000000000/0000000010";
            else if (tag.equals("interstitial_filemanagersessions"))
                return "ca-app-pub-0000000000000000/0000000011";
            else if (tag.equals("interstitial_app_started"))
                return "ca-app-pub-0000000000000000/0000000012";

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Loads the banner that addBanner created, using the same npa rule as requestInterstitial. It
     * does nothing if no banner exists and swallows any exception from the request.
     */
    public void loadBanner() {
        try {
            if (banner != null) {
                if (!isConsentNeeded()) {
                    banner.loadAd(new AdRequest.Builder().build());
                } else {
                    // "npa" = "1" asks for non-personalized ads
                    Bundle extras = new Bundle();
                    if (isPersonalizedSetting())
                        extras.putString("npa", "0");
                    else
                        extras.putString("npa", "1");
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    banner.loadAd(adRequest.build());
                }
            }

        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Stores the consent-finished flag; the personalized choice itself is saved by
     * setPersonalizedAds. Each PERSONALIZED or NON_PERSONALIZED answer stores true here.
     */
    public void storePersonalized(boolean val) {
        consentSettings.setConsentFinished(val);
    }

    /**
     * Asks the consent service for the device's status and reports through the callback. Outside
     * the EEA, as isConsentPersonalized reports it, ads are allowed at once. PERSONALIZED and
     * NON_PERSONALIZED save the choice, report it, and then load the provider list. UNKNOWN counts
     * attempts in AdsSettings and reports the providers together with consentAllowed.
     * onProvidersLoaded and onProvidersLoadedUnknown run on a new worker thread, so UI work in
     * them must be posted to the main thread.
     */
    public void requestConsent(final ConsentCallback listener) {
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                try {
                    // Must be set before the check below, because isConsentPersonalized returns
                    // false until consentUpdated is true.
                    consentUpdated = true;
                    consentAllowed = true;

                    if (!isConsentPersonalized()) { // not in EEA
                        // show ads anyway
                        listener.onConsentResult(true);
                        return;
                    }

                    if (consentStatus == ConsentStatus.PERSONALIZED) { // in EEA, allowed
                        // The SDK and the settings are written before the result is reported, so a
                        // listener that loads ads right away sees the stored consent.
                        setPersonalizedAds(true);
                        storePersonalized(true);
                        listener.onConsentResult(true);
                        // The provider lookup runs on its own thread. If the lookup fails, the
                        // list built so far, possibly empty, is still delivered.
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> ArrayListAds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> ap = ConsentInformation.getInstance(context).getAdProviders();
                                        if (ap != null) {
                                            for (int i = 0; i < ap.size(); i++) {
                                                AdProvider adProvider = ap.get(i);
                                                HashMap<String, Object> t = new HashMap<String, Object>();
                                                // Each provider becomes a map with keys id, line1
                                                // (the provider name) and url (its privacy policy
                                                // address).
                                                t.put("id", adProvider.getId());
                                                t.put("line1", adProvider.getName());
                                                t.put("url", adProvider.getPrivacyPolicyUrlString());
                                                ArrayListAds.add(t);
                                            }
                                        }
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                    listener.onProvidersLoaded(ArrayListAds);
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                        }.start();
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) { // in EEA, not allowed
                        setPersonalizedAds(false);
                        // Consent is recorded as finished even though personalization is refused,
                        // so later loads send npa = 1.
                        storePersonalized(true);
                        listener.onConsentResult(false);
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> ArrayListAds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> ap = ConsentInformation.getInstance(context).getAdProviders();
                                        if (ap != null) {
                                            for (int i = 0; i < ap.size(); i++) {
                                                AdProvider adProvider = ap.get(i);
                                                HashMap<String, Object> t = new HashMap<String, Object>();
                                                t.put("id", adProvider.getId());
                                                t.put("line1", adProvider.getName());
                                                t.put("url", adProvider.getPrivacyPolicyUrlString());
                                                ArrayListAds.add(t);
                                            }
                                        }
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                    listener.onProvidersLoaded(ArrayListAds);

                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                        }.start();
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        try {
                            // Counts UNKNOWN answers in AdsSettings, checking the count before it
                            // is raised. Example: stored counts 0, 1 and 2 keep consentAllowed
                            // true; the fourth UNKNOWN answer sees 3 and sets it false.
                            if (consentSettings.getConsentLoadState() > 2) {
                                consentAllowed = false;
                                String loadconsent = "consentCheck onConsentInfoUpdated UNKNOWN: " + Integer.toString(consentSettings.getConsentLoadState());
                            }
                            // Raised on every UNKNOWN answer, whether or not the limit was
                            // reached, so the check above always sees the count from earlier
                            // answers.
                            consentSettings.setConsentLoadState(consentSettings.getConsentLoadState() + 1);
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList<HashMap<String, Object>> ArrayListAds = new ArrayList<HashMap<String, Object>>();
                                    try {
                                        List<AdProvider> ap = ConsentInformation.getInstance(context).getAdProviders();
                                        if (ap != null) {
                                            for (int i = 0; i < ap.size(); i++) {
                                                AdProvider adProvider = ap.get(i);
                                                HashMap<String, Object> t = new HashMap<String, Object>();
                                                t.put("id", adProvider.getId());
                                                t.put("line1", adProvider.getName());
                                                t.put("url", adProvider.getPrivacyPolicyUrlString());
                                                ArrayListAds.add(t);
                                            }
                                        }
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                    // consentAllowed is read when this thread runs. It was written
                                    // on the callback thread before start(), and Thread.start
                                    // makes that write visible here.
                                    listener.onProvidersLoadedUnknown(ArrayListAds, consentAllowed);
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                        }.start();
                    }
                } catch (Exception e) {
                } catch (Error e) {
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String consentFail) {

                try {
                    // Clears the flag, so isConsentPersonalized returns false until a later update
                    // succeeds.
                    consentUpdated = false;
                    listener.onConsentFailed(consentFail);
                    String consent_failed = "consentCheck onFailedToUpdateConsentInfo: " + consentFail;

                } catch (Exception e) {
                } catch (Error e) {
                }
            }

        });
    }

    /**
     * Creates the single banner and adds it to the layout, but does not load it; call loadBanner
     * afterwards. It returns silently when ads are disabled, when a banner already exists, or when
     * ActivityResultHandler.canUse rejects the context.
     */
    public void addBanner(Context context, LinearLayout layout, String tag) {
        if (!isAdsEnabled())
            return;
        if (banner != null)
            return;
        if (!ActivityResultHandler.canUse(context))
            return;

        try {
            // The banner is built with the context passed in, not the manager's own field.
            banner = new AdView(context);
            banner.setAdUnitId(getBannerAdUnitId(tag));
            banner.setAdSize(AdSize.SMART_BANNER);
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        String banner_load_fail = "onAdFailedToLoad banner: " + Integer.toString(errorCode);
                        // A failed load hides the banner so it takes no layout space; onAdLoaded
                        // shows it again after a later successful load.
                        if (banner != null)
                            banner.setVisibility(View.GONE);
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }

                @Override
                public void onAdLoaded() {
                    try {
                        if (banner != null)
                            if (banner.getVisibility() == View.GONE)
                                banner.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });

            layout.addView(banner);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Destroys and forgets the banner so that a later addBanner can create a new one.
     */
    public void destroyBanner() {
        try {
            if (banner != null) {
                banner.destroy();
                banner = null;
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public void setListener(InterstitialCallback listener) {
        this.listener = listener;
    }

    /**
     * Creates the single interstitial and its listener but does not load it; call
     * requestInterstitial next. When ads are disabled or an interstitial already exists, it sends
     * onAdClosed at once so callers waiting on the ad can go on. If ActivityResultHandler.canUse
     * rejects the context, it returns with no callback at all. The flags decide what happens on
     * close: finish the activity, drop the ad, or load the next one.
     */
    public void prepareInterstitial(final AppCompatActivity activity,
                                    final String tag,
                                    final boolean finishActivity,
                                    final boolean clearOnClose,
                                    final boolean reloadAfterClose) {
        if (!isInterstitialEnabled()) {
            if (listener != null)
                listener.onAdClosed();
            return;
        }
        if (interstitial != null) { // already prepared
            if (listener != null)
                listener.onAdClosed();
            return;
        }

        try {
            if (!ActivityResultHandler.canUse(context))
                return;

            interstitial = new InterstitialAd(context);
            // Interstitial tags are looked up in the same table as banner tags.
            interstitial.setAdUnitId(getBannerAdUnitId(tag));


            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        if (listener != null)
                            listener.onAdLoaded();
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        String inter_load_fail = "onAdFailedToLoad int: " + Integer.toString(errorCode);


                        if (activity != null) {
                            if (!activity.isFinishing()) {
                                interstitial = null;

                                try {
                                    System.gc();
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                        }

                        // The reference is cleared whether or not the activity is finishing, so
                        // the next prepareInterstitial builds a new ad.
                        interstitial = null;

                        if (listener != null)
                            listener.onInterstitialFailed(errorCode);
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }

                @Override
                public void onAdClosed() {
                    try {

                        // The listener hears onAdClosed before any finish, clear or reload below.
                        if (listener != null)
                            listener.onAdClosed();

                        // With finishActivity set, the ad is always dropped; the activity is
                        // finished only if it is not already finishing.
                        if (finishActivity) {
                            if (activity != null) {

                                if (!activity.isFinishing()) {
                                    interstitial = null;

                                    try {
                                        System.gc();
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                    try {
                                        activity.finish();
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                }

                            }
                            interstitial = null;
                        }

                        if (clearOnClose) {
                            interstitial = null;
                            try {
                                System.gc();
                            } catch (Exception e) {
                            } catch (Error e) {
                            }
                        }

                        // Reloads only the ad still held: when clearOnClose or finishActivity has
                        // cleared it, requestInterstitial finds null and loads nothing.
                        if (reloadAfterClose) {
                            requestInterstitial();
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });

        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    /**
     * onConsentResult tells whether ads may run, the two provider methods carry provider maps from
     * a worker thread, and onConsentFailed carries the SDK's error text.
     */
    public interface ConsentCallback {
        void onConsentFailed(String result);

        void onProvidersLoaded(ArrayList<HashMap<String, Object>> result);

        void onProvidersLoadedUnknown(ArrayList<HashMap<String, Object>> result, boolean consentAllowed);

        void onConsentResult(boolean result);
    }

    /**
     * onAdClosed is also sent when no ad will be shown, so it means the caller may move on.
     */
    public interface InterstitialCallback {
        void onInterstitialFailed(int error_code);

        void onAdLoaded();

        void onAdClosed();
    }


}
