// Stand-in for the Consent SDK's com.google.ads.consent.ConsentStatus (served by no registry).
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
