package com.prilanor.swampdefenselite;

import android.content.Context;
import android.content.DialogInterface;

import java.io.FileOutputStream;

/** "No Thanks": the dialog is not asked again. */
final class RatingNegativeListener implements DialogInterface.OnClickListener {
	private SwampDefenseLite game;

	RatingNegativeListener(SwampDefenseLite game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is not read. Only the kept answer matters.
		keepAnswer(game);
	}

	/**
	 * Writes the byte 1 to "buyDialog", which GameActivity.showStartupDialog reads as "never ask
	 * again". A failed write only means the dialog comes back.
	 */
	static void keepAnswer(SwampDefenseLite game) {
		try {
			// MODE_PRIVATE replaces any earlier content.
			FileOutputStream fos = game.openFileOutput("buyDialog", Context.MODE_PRIVATE);
			// write(int) writes the low byte, so the file is one byte long.
			fos.write(1);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
