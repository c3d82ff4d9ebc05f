package com.prilanor.swampdefenselite;

/**
 * Run on the UI thread once loading has ended and when the player comes back from a level to the
 * chooser: shows the interstitial that AdLoadTask loaded, if one is ready.
 */
final class UiPostRunnable implements Runnable {
	private SwampDefenseLite game;

	UiPostRunnable(SwampDefenseLite game) {
		this.game = game;
	}

	@Override
	public final void run() {
		// The null check covers runs where no interstitial was made.
		if (game.interstitialAd != null && game.interstitialAd.b()) {
			game.interstitialAd.c();
		}
	}
}
