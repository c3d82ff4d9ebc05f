/*
 * Stand-in for the ad service's ad request, which is not rebuilt here: it carries nothing.
 */
package com.google.android.gms.ads;

public final class d_2 {
}
