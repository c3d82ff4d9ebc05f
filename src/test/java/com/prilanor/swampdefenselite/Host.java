package com.prilanor.swampdefenselite;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prilanor.engine.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Plays the host's part that Robolectric leaves out: the GL thread's surface and frame calls, and
 * the player's taps and Back presses, sent the way the device sends them.
 */
final class Host {
	final ActivityController<SwampDefenseLite> controller;
	final SwampDefenseLite game;

	/**
	 * Each Host stands for a fresh process. It clears the engine's statics, builds the activity
	 * and gives it a surface of the 800x480 design size that the tap coordinates here use.
	 */
	Host() {
		// a new process: the engine's statics start empty
		GameActivity.renderer = null;
		GameActivity.sceneManager = null;
		// the device's media player plays any music file; Robolectric's needs to be told
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(SwampDefenseLite.class).setup();
		game = controller.get();
		// setup() must have set the renderer again, since it was cleared above; if the start
		// fails, that shows here as a NullPointerException.
		GameActivity.renderer.onSurfaceCreated(null, null);
		GameActivity.renderer.onSurfaceChanged(null, 800, 480);
	}

	/** A start after the first, with the consent banner already answered, stepped to the menu. */
	static Host atMenu() {
		// Written before the activity is built, so this start is not a first run.
		RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun", false).commit();
		Host host = new Host();
		host.stepUntil(GameMode.GMODE_MENU, 10);
		return host;
	}

	/** One frame as the GL thread runs it, on the engine's real-time clock. */
	void frame() {
		// Runs main-thread work posted during the frame, so its effects are visible when frame()
		// returns.
		GameActivity.renderer.onDrawFrame(null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the game's scene by dt seconds at once, as a long frame would. */
	void step(float dt) {
		// Skips the renderer's clock, so the same dt gives the same result on every run.
		game.update(dt);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps in tenths of a second until the game is in mode or the time runs out. */
	boolean stepUntil(GameMode mode, float seconds) {
		// Runs about seconds * 10 steps; returns false if the mode was not reached in that time.
		for (float t = 0; t < seconds && mode() != mode; t += 0.1f)
			step(0.1f);
		return mode() == mode;
	}

	void touch(int action, float x, float y) {
		View view = game.layout.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta state; the event is recycled after
		// dispatch, so the view must not keep it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press and a release at design coordinates; the scene sees each edge once. */
	void tap(float x, float y) {
		// Two frames after each edge let the scene handle it before the next edge comes.
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
		frame();
	}

	/** Presses and releases Back; the scene sees it in the frame that follows. */
	void back() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** From a level back to the chooser through the pause menu's Choose Level. */
	void leaveLevel() {
		back();
		tap(540, 330);
		stepUntil(GameMode.GMODE_LEVELCHOOSER, 1);
	}

	GameMode mode() {
		return (GameMode) field(game, "currentMode");
	}

	/** A field of owner's class or of a superclass, whatever its access. */
	static Object field(Object owner, String name) {
		// Walks from the runtime class upward, so a subclass field hides a superclass field of the
		// same name; primitives come back boxed.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}

	static String file(String name) throws java.io.IOException {
		// Reads the app's private file in the default charset; a missing file throws.
		return new String(java.nio.file.Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath()));
	}

	/** From the menu into the first level, the way a player does: Start, then New Game. */
	LevelScreen startFirstLevel() {
		tap(120, 190);
		stepUntil(GameMode.GMODE_LEVELCHOOSER, 2);
		// Spends three more seconds in the chooser before tapping New Game.
		for (int i = 0; i < 30; i++)
			step(0.1f);
		tap(390, 400);
		stepUntil(GameMode.GMODE_GAME, 2);
		step(0.1f);
		return game.gameScreen;
	}
}
