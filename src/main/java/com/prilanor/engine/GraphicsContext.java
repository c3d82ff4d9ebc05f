package com.prilanor.engine;

public class GraphicsContext
{
	static GameActivity game;
	/**
	 * Returns a new snapshot of the current input. game must be set before this is called.
	 */
	public static PingPongBuffer createState()
	{
		PingPongBuffer state = new PingPongBuffer();
		loadState(state);
		return state;
	}

	/**
	 * Captures two pointers: down state, position and per-frame delta. Clearing
	 * the queues afterwards means each event is read only once.
	 */
	public static void loadState(PingPongBuffer state)
	{
		game.collectTouches();
		state.down[0] = game.isTouchDown(0);
		state.down[1] = game.isTouchDown(1);
		state.inputMode = game.getActiveInputMode();
		state.position[0].x = game.getTouchX(0);
		state.position[0].y = game.getTouchY(0);
		state.position[1].x = game.getTouchX(1);
		state.position[1].y = game.getTouchY(1);
		state.delta[0].x = game.getTouchDeltaX(0);
		state.delta[0].y = game.getTouchDeltaY(0);
		state.delta[1].x = game.getTouchDeltaX(1);
		state.delta[1].y = game.getTouchDeltaY(1);
		game.clearTouchQueues();
	}
}
