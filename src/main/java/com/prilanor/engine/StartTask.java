package com.prilanor.engine;

/**
 * Starts GameActivity.scene when run, which must be non-null by then.
 */
final class StartTask implements Runnable {

	StartTask(GameActivity activity) {
	}
	   
	@Override
	public final void run() 
	{
	    GameActivity.scene.start2();
	}
}
