package com.prilanor.swampdefenselite;

import android.content.DialogInterface;

/** "Rate": opens this lite version's store page; the dialog is not asked again. */
final class RatingNeutralListener implements DialogInterface.OnClickListener {
	private SwampDefenseLite game;

	RatingNeutralListener(SwampDefenseLite game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The answer is saved before the browser opens, so it holds even if the app is left.
		RatingNegativeListener.keepAnswer(game);
		game.openUrl(game.liteVersionUrl);
	}
}
