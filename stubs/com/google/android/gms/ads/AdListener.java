// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdListener (served by no registry).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() { }
	public void onAdFailedToLoad(int errorCode) { }
	public void onAdLoaded() { }
}
