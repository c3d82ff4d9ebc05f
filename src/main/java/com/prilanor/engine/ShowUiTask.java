/*
 * When run, sets a single system UI visibility flag on the renderer's surface view, if both exist.
 */
package com.prilanor.engine;

final class ShowUiTask implements Runnable {

	ShowUiTask(GameActivity activity) {
	}

	   
	@Override
	public final void run() 
	{
		if (GameActivity.renderer != null && GameActivity.renderer.surfaceView != null) {
			GameActivity.renderer.surfaceView.setSystemUiVisibility(0x00000001);
		}
	}
}
