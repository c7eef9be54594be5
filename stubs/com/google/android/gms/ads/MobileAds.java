// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.MobileAds (served by no registry): no ad
// network is reached; initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
