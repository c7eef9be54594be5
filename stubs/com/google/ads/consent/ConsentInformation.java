// Stand-in for the Consent SDK's com.google.ads.consent.ConsentInformation (served by no registry): no consent
// server is asked; every update answers the fixed status UNKNOWN (location unknown, no ad providers).
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
	private static ConsentInformation instance;

	private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	private ConsentInformation() { }

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null) instance = new ConsentInformation();
		return instance;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		// Called synchronously, before this returns; the real SDK answers after a network request.
		listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
	}

	public List<AdProvider> getAdProviders() { return new ArrayList<AdProvider>(); }

	public boolean isRequestLocationInEeaOrUnknown() { return true; }

	public void setConsentStatus(ConsentStatus consentStatus) { this.consentStatus = consentStatus; }
	public ConsentStatus getConsentStatus() { return consentStatus; }
}
