// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdRequest (served by no registry): keeps the
// network extras; no request is ever sent.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Map<Class<?>, Bundle> networkExtras) { this.networkExtras = networkExtras; }

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

	public static final class Builder {
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			this.networkExtras.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build() { return new AdRequest(networkExtras); }
	}
}
