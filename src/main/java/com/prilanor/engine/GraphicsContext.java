package com.prilanor.engine;

public class GraphicsContext
{
	static GameActivity renderer;
	/**
	 * Returns a new snapshot of the current input. renderer must be set before this is called.
	 */
	public static PingPongBuffer createState()
	{
		PingPongBuffer state = new PingPongBuffer();
		loadState(state);
		return state;
	}

	/**
	 * Captures two pointers: down state, position in front and per-frame delta in back. Clearing
	 * the queues afterwards means each event is read only once.
	 */
	public static void loadState(PingPongBuffer state)
	{
		renderer.collectTouches();
		state.busy[0] = renderer.isTouchDown(0);
		state.busy[1] = renderer.isTouchDown(1);
		state.index = renderer.getActiveInputMode();
		state.front[0].x = renderer.getTouchX(0);
		state.front[0].y = renderer.getTouchY(0);
		state.front[1].x = renderer.getTouchX(1);
		state.front[1].y = renderer.getTouchY(1);
		state.back[0].x = renderer.getTouchDeltaX(0);
		state.back[0].y = renderer.getTouchDeltaY(0);
		state.back[1].x = renderer.getTouchDeltaX(1);
		state.back[1].y = renderer.getTouchDeltaY(1);
		renderer.clearTouchQueues();
	}
}
