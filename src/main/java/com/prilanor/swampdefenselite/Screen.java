package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.SpritePool;

/**
 * The base of the game's screens. activate and deactivate are called when a screen is switched
 * to and when it has faded out; no screen needs more than the call.
 */
public abstract class Screen {
	public abstract void update(float deltaTime);

	public abstract void draw(Color color);

	public abstract void load(SpritePool resources);

	/**
	 * Empty by default, so a screen overrides only the hook it needs.
	 */
	public void activate() {
	}

	public void deactivate() {
	}
}
