/*
 * Runnable that keeps a GameActivity reference and does nothing when run.
 */
package com.prilanor.engine;

final class ReloadTask implements Runnable {
	private GameActivity activity;

	ReloadTask(GameActivity gameActivity) {
		activity = gameActivity;
	}

	@Override
	public final void run() {
	}
}
