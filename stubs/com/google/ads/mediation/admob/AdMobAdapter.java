// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads 19.x, served by no registry):
// only its class is used, as the key of the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
