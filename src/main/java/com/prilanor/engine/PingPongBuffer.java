package com.prilanor.engine;

public final class PingPongBuffer {
	public boolean[] busy;

	public int index;
	Vector2[] back;
	Vector2[] front;

	public PingPongBuffer() {
		this.busy = new boolean[2];
		this.index = 0;
		this.front = new Vector2[2];
		this.front[0] = new Vector2();
		this.front[1] = new Vector2();
		this.back = new Vector2[2];
		this.back[0] = new Vector2();
		this.back[1] = new Vector2();
	}

	/**
	 * The index argument is ignored; this always returns front[0].
	 */
	public final Vector2 getFront(final int index) {
		return this.front[0];
	}

	public final boolean isBusy() {
		return busy[0] || busy[1];
	}
}
