// Stand-in for the Consent SDK's com.google.ads.consent.AdProvider (served by no registry).
package com.google.ads.consent;

public class AdProvider {
	private final String id, name, privacyPolicyUrlString;

	AdProvider(String id, String name, String privacyPolicyUrlString) {
		this.id = id;
		this.name = name;
		this.privacyPolicyUrlString = privacyPolicyUrlString;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getPrivacyPolicyUrlString() { return privacyPolicyUrlString; }
}
