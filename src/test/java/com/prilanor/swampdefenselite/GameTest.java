/*
 * End-to-end tests that start SwampDefenseLite under Robolectric through Host and drive it with
 * taps at design coordinates, timed steps, frames and back presses. State that must exist before a
 * start, such as the start counter or the licence, is first written into the app's private files.
 * Many tests build a second Host to check what the first one saved. Results are read from the
 * game's mode and fields, from the intents the activity started and from the private files it
 * wrote.
 */
package com.prilanor.swampdefenselite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.prilanor.engine.GameActivity;
import com.prilanor.engine.Rect;
import com.prilanor.engine.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Each job of the game once, through SwampDefenseLite as the device runs it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Takes the next started activity, so each call consumes one intent and a second call sees the
	 * one after it.
	 */
	private static String opened(Host host) {
		Intent intent = shadowOf(host.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Writes into the same private files directory the game reads, so it must run before the Host
	 * is built.
	 */
	private static void write(String name, byte[] bytes) throws IOException {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0);
		out.write(bytes);
		out.close();
	}

	@Test
	public void startReachesTheMenuWithItsResourcesAndALaterStartRestoresTheMode() {
		Host host = Host.atMenu();
		SwampDefenseLite game = host.game;
		assertNotNull(game.font.texture);
		assertNotNull(game.iconFont.texture);
		assertNotNull(game.standardBackImage);
		assertEquals(19, game.levels.length);
		host.frame();
		// The button at (120, 190) opens the level chooser.
		host.tap(120, 190);
		assertTrue(host.stepUntil(GameMode.GMODE_LEVELCHOOSER, 2));
		android.media.MediaPlayer music = (android.media.MediaPlayer) Host.field(game, "mPlayer");
		// Tearing the activity down must also release the music player.
		host.controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		// A fresh start returns to the chooser, the mode the first run left.
		assertTrue(new Host().stepUntil(GameMode.GMODE_LEVELCHOOSER, 10));
	}

	@Test
	public void menuButtonsOpenTheirScreensAndLinksAndBackLeavesTheGame() throws IOException {
		Host host = Host.atMenu();
		SwampDefenseLite game = host.game;
		host.tap(120, 190);
		assertTrue(host.stepUntil(GameMode.GMODE_LEVELCHOOSER, 2));
		host.back();
		assertEquals(GameMode.GMODE_MENU, host.mode());
		host.tap(120, 340);
		assertTrue(host.stepUntil(GameMode.GMODE_HOWTOPLAY, 2));
		host.back();
		host.tap(120, 260);
		assertTrue(host.stepUntil(GameMode.GMODE_STATISTICS, 2));
		host.back();
		assertEquals(GameMode.GMODE_MENU, host.mode());

		// The sound toggle pauses audio and writes noSound into the config file straight away.
		host.tap(740, 70);
		host.stepUntil(null, 1);
		assertTrue(game.audioPaused);
		assertTrue(Host.file("configswampdefense").contains("noSound=\"true\""));

		// The button beside the sound toggle opens the studio's page.
		host.tap(675, 70);
		host.stepUntil(null, 1);
		assertEquals("http://www.facebook.com/GameStudioPage", opened(host));
		host.tap(600, 300);
		assertEquals(game.extraMarketUrl, opened(host));
		host.tap(600, 400);
		assertEquals(game.fullVersionUrl, opened(host));

		// Back at the menu finishes the activity; the sound choice outlives it.
		host.back();
		assertTrue(game.isFinishing());
		host.controller.pause().stop().destroy();
		assertTrue(Host.atMenu().game.audioPaused);
	}

	@Test
	public void chooserSnapsToALevelStartsOrResumesAFreeOneAndScrolls() {
		Host host = Host.atMenu();
		SwampDefenseLite game = host.game;
		host.tap(120, 190);
		host.stepUntil(GameMode.GMODE_LEVELCHOOSER, 2);
		LevelSelectScreen chooser = (LevelSelectScreen) Host.field(game, "chooserScreen");
		// Thirty steps of 0.1 let the chooser settle on the first level and open its menu; button
		// 1, Resume, is disabled because no game is saved yet.
		for (int i = 0; i < 30; i++)
			host.step(0.1f);
		assertEquals(0, game.currentLevel);
		assertEquals("1", Host.field(chooser, "levelText"));
		assertTrue(chooser.menuOpen);
		assertTrue(chooser.menuButtons.buttons[1].disabled);
		// (390, 400) is New Game in the level menu.
		host.tap(390, 400);
		assertTrue(host.stepUntil(GameMode.GMODE_GAME, 2));
		host.step(0.1f);
		host.leaveLevel();
		assertEquals(GameMode.GMODE_LEVELCHOOSER, host.mode());

		// a saved game offers Resume
		host.tap(400, 240);
		for (int i = 0; i < 30; i++)
			host.step(0.1f);
		// Leaving the level saved it, so Resume at (490, 400) is now enabled.
		assertFalse(chooser.menuButtons.buttons[1].disabled);
		host.tap(490, 400);
		assertTrue(host.stepUntil(GameMode.GMODE_GAME, 2));
		host.step(0.1f);
		host.leaveLevel();

		// a drag to the left, with a frame of real time in which the scene sees it
		host.touch(android.view.MotionEvent.ACTION_DOWN, 600, 240);
		// Two frames let the scene see the press before the move.
		host.frame();
		host.frame();
		host.touch(android.view.MotionEvent.ACTION_MOVE, 200, 240);
		host.frame();
		sleep();
		host.frame();
		host.touch(android.view.MotionEvent.ACTION_UP, 200, 240);
		host.frame();
		host.frame();
		// A negative scrollX means the drag moved the levels left.
		assertTrue(chooser.scrollX < 0);
		for (int i = 0; i < 100; i++)
			host.step(0.1f);
		// After a hundred steps of 0.1 the chooser has snapped to a later level, whose button sits
		// at x 249 within one pixel.
		int level = game.currentLevel;
		assertTrue(level > 0);
		assertTrue(Math.abs(((Rect[]) Host.field(chooser, "buttonBounds"))[level].x - 249) <= 1);
		assertEquals(Integer.toString(level + 1), Host.field(chooser, "levelText"));
		// later levels are locked: no menu, and a tap where New Game stands starts nothing
		assertFalse(chooser.menuOpen);
		host.tap(390, 400);
		host.stepUntil(null, 1);
		assertEquals(GameMode.GMODE_LEVELCHOOSER, host.mode());
		// The top-left corner goes back to the menu at once, with no steps.
		host.tap(30, 60);
		assertEquals(GameMode.GMODE_MENU, host.mode());
	}

	private static void sleep() {
		try {
			// 40 ms of wall time between the move frames.
			Thread.sleep(40);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void howToPlayTurnsItsTwoPagesAndStartsOnTheFirstAgain() {
		Host host = Host.atMenu();
		HowToPlayScreen howTo = (HowToPlayScreen) Host.field(host.game, "howToPlayScreen");
		host.tap(120, 340);
		host.stepUntil(GameMode.GMODE_HOWTOPLAY, 2);
		// Each tap turns a page, and a tap on the second page returns to the menu.
		host.tap(400, 240);
		assertEquals(1, howTo.pageIndex);
		host.tap(400, 240);
		assertEquals(GameMode.GMODE_MENU, host.mode());
		host.tap(120, 340);
		host.stepUntil(GameMode.GMODE_HOWTOPLAY, 2);
		// Reopening starts again at page 0.
		assertEquals(0, howTo.pageIndex);
		host.frame();
		host.tap(400, 240);
		// Back from the second page also resets it.
		host.back();
		assertEquals(GameMode.GMODE_MENU, host.mode());
		host.tap(120, 340);
		host.stepUntil(GameMode.GMODE_HOWTOPLAY, 2);
		assertEquals(0, howTo.pageIndex);
	}

	@Test
	public void statisticsKeepWhatPlayAdds() throws IOException {
		Host host = Host.atMenu();
		LevelScreen level = host.startFirstLevel();
		level.saveGame("unused");
		host.game.statsManager.addSpentMoney(100);
		host.game.statsManager.killedEnemies = 3;
		// Twenty steps of 0.1 add up to 2.0, which is why playTime is checked above 1.5.
		for (int i = 0; i < 20; i++)
			host.step(0.1f);
		host.leaveLevel();
		assertEquals(GameMode.GMODE_LEVELCHOOSER, host.mode());
		// Leaving the level wrote the stats file.
		String stats = Host.file("swampdefencestats");
		assertTrue(stats.contains("killedEnemies=\"3\""));
		assertTrue(stats.contains("spentMoney=\"100\""));
		assertTrue(host.game.statsManager.playTime > 1.5);
		host.controller.pause().stop().destroy();

		host = Host.atMenu();
		// The first step after a new start loads the stats.
		host.step(0.1f);
		assertEquals(3, host.game.statsManager.killedEnemies);
		host.tap(120, 260);
		host.stepUntil(GameMode.GMODE_STATISTICS, 2);
		host.frame();
		host.back();
		assertEquals(GameMode.GMODE_MENU, host.mode());
	}

	@Test
	public void ratingDialogComesOnEveryFifthStartAndItsAnswerIsKept() throws IOException {
		// A stored count of 4 makes this the fifth start, which shows the dialog.
		write("startCounter", new byte[] {4});
		Host host = Host.atMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The positive button opens the full version page and records the answer.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(host.game.fullVersionUrl, opened(host));
		// The answer file holds a single byte.
		assertEquals(1, RuntimeEnvironment.getApplication().getFileStreamPath("buyDialog").length());
		host.controller.pause().stop().destroy();

		ShadowAlertDialog.reset();
		// The counter is 4 again, so only the stored answer keeps the dialog away.
		write("startCounter", new byte[] {4});
		Host.atMenu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void consentBannerOnAFirstRunOpensThePrivacyPageOrIsDeclinedOnce() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Host host = new Host();
		host.frame();
		assertNotNull(Host.field(host.game, "cookieBanner"));
		// (400, 340) opens the privacy page and leaves the banner up; (400, 405) declines and
		// removes it.
		host.tap(400, 340);
		assertEquals("http://www.gamestudio.example/privacy", opened(host));
		host.tap(400, 405);
		assertNull(Host.field(host.game, "cookieBanner"));
		host.frame();
		assertTrue(host.stepUntil(GameMode.GMODE_MENU, 10));
		host.controller.pause().stop().destroy();
		// A declined banner does not come back on the next start.
		host = new Host();
		assertNull(Host.field(host.game, "cookieBanner"));
	}

	@Test
	public void licenceCountsConsecutiveDaysOnResume() throws IOException {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, -1);
		// The licence is 96 bytes: the start of a day as a long at offset 0 and a count as an int
		// at offset 64.
		ByteBuffer licence = ByteBuffer.allocate(96);
		licence.putLong(day.getTimeInMillis());
		licence.putInt(64, 3);
		write("licence", licence.array());
		// Starting the day after the stored day raises the count from 3 to 4.
		Host host = new Host();
		ByteBuffer saved = ByteBuffer.wrap(readLicence());
		assertEquals(4, saved.getInt(64));
		// A resume on the same day leaves the count at 4.
		host.controller.pause().resume();
		assertEquals(4, ByteBuffer.wrap(readLicence()).getInt(64));
		host.controller.pause().stop().destroy();

		// a gap of more than a day starts the count again
		day.add(Calendar.DATE, -2);
		// The stored day is now three days before today, a gap of more than one day, so the count
		// becomes 0.
		licence.putLong(0, day.getTimeInMillis());
		write("licence", licence.array());
		new Host();
		assertEquals(0, ByteBuffer.wrap(readLicence()).getInt(64));
	}

	private static byte[] readLicence() throws IOException {
		return java.nio.file.Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("licence").toPath());
	}

	/**
	 * Static because the stream handler factory can be set only once per JVM and outlives this
	 * test; locked because the request is made off the test thread.
	 */
	private static final List<String> requested = new ArrayList<>();

	@Test
	@Config(qualifiers = "+es")
	public void firstStartWithANetworkRequestsTheNewsOnce() throws Exception {
		try {
			// Every http connection is recorded and then fails, so no network is used.
			URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					synchronized (requested) {
						requested.add(url.toString());
					}
					throw new IOException("no network here");
				}
			} : null);
		} catch (Error alreadySet) {
			// one factory a JVM
		}
		Host host = new Host();
		// Polls for up to 50 × 20 ms = 1 s for the background request.
		for (int i = 0; i < 50 && requested.isEmpty(); i++)
			Thread.sleep(20);
		synchronized (requested) {
			assertEquals(1, requested.size());
			// The language comes from the +es qualifier in Config.
			assertTrue(requested.get(0).contains("platform=android&game=com.prilanor.swampdefenselite&language=es&"));
		}
		// The first start leaves a one-byte firstStart file.
		assertEquals(1, RuntimeEnvironment.getApplication().getFileStreamPath("firstStart").length());
		host.controller.pause().stop().destroy();
		new Host();
		// Gives a second start time to send a request; none comes once firstStart exists.
		Thread.sleep(200);
		assertEquals(1, requested.size());
	}

	@Test
	public void interstitialIsLoadedAndShownWhereTheCodeSays() {
		Host host = Host.atMenu();
		host.step(0.1f);
		// The first step after reaching the menu shows one interstitial.
		assertEquals(1, host.game.interstitialAd.shown);
		host.startFirstLevel();
		assertTrue(host.game.interstitialAd.b());
		host.leaveLevel();
		// Returning from the level shows a second.
		assertEquals(2, host.game.interstitialAd.shown);
	}

	@Test
	public void touchesLandInDesignSpaceThroughTheLetterboxAndBackIsSeenOncePerPress() {
		Host host = Host.atMenu();
		// 1600 by 960 is exactly twice 800 by 480, so there are no bars and (800, 480) maps to
		// (400, 240).
		GameActivity.renderer.onSurfaceChanged(null, 1600, 960);
		host.touch(android.view.MotionEvent.ACTION_DOWN, 800, 480);
		host.frame();
		assertEquals(400, host.game.currentFrame.getPosition(0).x, 1);
		assertEquals(240, host.game.currentFrame.getPosition(0).y, 1);

		host.game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		host.game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		// Down and up both arrive before a frame, yet the press is still seen.
		assertTrue(host.game.isKeyHeld());
		host.frame();
		// One frame clears it, so a press is handled only once.
		assertFalse(host.game.isKeyHeld());
	}

	@Test
	public void aNewSurfaceLoadsEveryTextureAgain() {
		Host host = Host.atMenu();
		Texture back = host.game.standardBackImage, font = host.game.font.texture;
		java.nio.FloatBuffer backUv = back.uvBuffer, fontUv = font.uvBuffer;
		// A new surface reloads the textures, giving each one new texture coordinate buffers.
		GameActivity.renderer.onSurfaceCreated(null, null);
		assertNotSame(backUv, back.uvBuffer);
		assertNotSame(fontUv, font.uvBuffer);
		assertNotNull(font.uvBuffer);
		host.frame();
	}
}
