/*
 * Keeps ads consent state in the preference group named by getPreferenceName: whether consent is
 * finished, whether ads are personalized, and an integer load state, each read with a default when
 * unset.
 */
package com.seldetra.synchronizeultimate.ads2;

import android.content.Context;

import com.seldetra.synchronizeultimate.data.preferences.PreferencesManager;

public class AdsSettings extends PreferencesManager {

    public AdsSettings(Context context) {
        super(context);
    }

    /**
     * Defaults to false, so consent counts as unfinished until true has been written through
     * setConsentFinished.
     */
    public boolean isConsentFinished() {
        return getStore(getPreferenceName()).getBoolean("ads_consent_finished", false);
    }
    public void setPersonalized(boolean isPersonalized) {
        getStore(getPreferenceName()).putBoolean("ads_personalized", isPersonalized);
    }
    /**
     * Defaults to true when nothing has been written yet.
     */
    public boolean isPersonalized() {
        return getStore(getPreferenceName()).getBoolean("ads_personalized", true);
    }
    public String getPreferenceName() {
        return adsGroup;
    }

    public void setConsentFinished(boolean consentFinished) {
        getStore(getPreferenceName()).putBoolean("ads_consent_finished", consentFinished);
    }

    /**
     * Returns 0 when no state has been saved.
     */
    public int getConsentLoadState() {
        return getStore(getPreferenceName()).getInt("ads_consent_loaded_unknown", 0);
    }

    public void setConsentLoadState(int state) {
        getStore(getPreferenceName()).putInt("ads_consent_loaded_unknown", state);
    }

}
