/*
 * When run, applies a fixed combination of system UI visibility flags to the renderer's surface
 * view, if both exist.
 */
package com.prilanor.engine;

final class HideUiTask implements Runnable {

	HideUiTask(GameActivity activity) {
	}
	   
	@Override
	public final void run() 
	{
		if (GameActivity.renderer != null && GameActivity.renderer.surfaceView != null) {
			GameActivity.renderer.surfaceView
				.setSystemUiVisibility(0x00000002 | 0x00001000);
		}
	}
}
