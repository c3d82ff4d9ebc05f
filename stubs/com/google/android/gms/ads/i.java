/*
 * Stand-in for the ad service's interstitial ad, which is not rebuilt here: no ad is fetched or
 * shown. A loaded request makes it ready; showing it counts the show and uses it up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class i {
	public String adUnitId;
	public boolean loaded;
	public int shown;

	public i(Context context) {
	}

	/** sets the ad unit id */
	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** loads an ad for the request */
	public void a(d_2 request) {
		loaded = true;
	}

	/** whether an ad is ready */
	public boolean b() {
		return loaded;
	}

	/** shows the ready ad */
	public void c() {
		shown++;
		loaded = false;
	}
}
