/*
 * Holds two-entry arrays of pressed flags, positions and deltas, with each Vector2 allocated once
 * so callers update it in place; isDown is true when either entry is pressed.
 */
package com.prilanor.engine;

public final class PingPongBuffer {
	public boolean[] down;

	public int inputMode;
	Vector2[] delta;
	Vector2[] position;

	public PingPongBuffer() {
		this.down = new boolean[2];
		this.inputMode = 0;
		this.position = new Vector2[2];
		this.position[0] = new Vector2();
		this.position[1] = new Vector2();
		this.delta = new Vector2[2];
		this.delta[0] = new Vector2();
		this.delta[1] = new Vector2();
	}

	/**
	 * The index argument is ignored; this always returns position[0].
	 */
	public final Vector2 getPosition(final int index) {
		return this.position[0];
	}

	public final boolean isDown() {
		return down[0] || down[1];
	}
}
