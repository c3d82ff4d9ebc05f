/*
 * Stand-in for the ad service's request builder, which is not rebuilt here.
 */
package com.google.android.gms.ads;

public final class e_2 {
	/** builds the request */
	public d_2 a() {
		return new d_2();
	}
}
