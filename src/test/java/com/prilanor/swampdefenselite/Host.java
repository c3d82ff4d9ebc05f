package com.prilanor.swampdefenselite;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prilanor.engine.GameActivity;

import org.robolectric.Robolectric;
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

	Host() {
		// the device's media player plays any music file; Robolectric's needs to be told
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(SwampDefenseLite.class).setup();
		game = controller.get();
		GameActivity.renderer.onSurfaceCreated(null, null);
		GameActivity.renderer.onSurfaceChanged(null, 800, 480);
	}

	/** One frame as the GL thread runs it, on the engine's real-time clock. */
	void frame() {
		GameActivity.renderer.onDrawFrame(null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the game by dt seconds at once, then runs a frame. */
	void step(float dt) {
		game.setScale(dt);
		frame();
	}

	/** Steps in frames of dt until the game is in mode or the game time runs out. */
	boolean stepUntil(GameMode mode, float seconds, float dt) {
		for (float t = 0; t < seconds && mode() != mode; t += dt)
			step(dt);
		return mode() == mode;
	}

	void touch(int action, float x, float y) {
		View view = game.layout.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press and a release at design coordinates, each seen by a frame. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	void back() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	GameMode mode() {
		return (GameMode) field(game, "currentMode");
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
