package com.prilanor.swampdefenselite;

import android.content.DialogInterface;

/** "Buy Fullversion": opens the full version's store page; the dialog is not asked again. */
final class RatingPositiveListener implements DialogInterface.OnClickListener {
	private SwampDefenseLite game;

	RatingPositiveListener(SwampDefenseLite game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// As with Rate, the answer is kept first, then the full version's page opens.
		RatingNegativeListener.keepAnswer(game);
		game.openUrl(game.fullVersionUrl);
	}
}
