// Stand-in for the Consent SDK's com.google.ads.consent.ConsentInfoUpdateListener (served by no registry).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
	void onConsentInfoUpdated(ConsentStatus consentStatus);
	void onFailedToUpdateConsentInfo(String reason);
}
