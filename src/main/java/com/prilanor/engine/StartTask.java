package com.prilanor.engine;

/**
 * Shows GameActivity.scene's rating dialog when run; the scene must be non-null by then.
 */
final class StartTask implements Runnable {

	StartTask(GameActivity activity) {
	}
	   
	@Override
	public final void run() 
	{
	    GameActivity.scene.showRatingDialog();
	}
}
