package android.support.v4.a;

import com.prilanor.engine.Color;
import com.prilanor.engine.SpritePool;

/**
 * The base of the game's screens: load, update and draw hand on to the screen's own a(...)
 * methods. activate and deactivate are called when a screen is switched to and when it has
 * faded out; no screen needs more than the call.
 */
public abstract class a_2 {
	/** update */
	public abstract void a(float deltaTime);

	/** draw */
	public abstract void a(Color color);

	/** load */
	public abstract void a(SpritePool resources);

	public final void load(SpritePool resources) {
		a(resources);
	}

	public final void update(float deltaTime) {
		a(deltaTime);
	}

	public final void draw(Color color) {
		a(color);
	}

	public void activate() {
	}

	public void deactivate() {
	}
}
