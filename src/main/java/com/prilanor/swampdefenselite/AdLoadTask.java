/*
 * Passes a freshly built request to the game's interstitial ad object each time this task runs.
 */
package com.prilanor.swampdefenselite;

import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;

/** A task that loads the interstitial ad */
final class AdLoadTask implements Runnable {
	private SwampDefenseLite game;
	
	AdLoadTask(SwampDefenseLite _g){
		game = _g;
	}
	
	@Override
	public final void run(){
		// Does nothing while the ad object is null.
		if(game.interstitialAd != null){
			d_2 request = new e_2().a();
			game.interstitialAd.a(request);
		}
	};
}
