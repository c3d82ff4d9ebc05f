/*
 * Plays the first level through the Host driver: each test goes from the menu into the first
 * level, then taps tiles and panel entries, advances the scene in fixed time steps, and reads
 * private state by name through Host.field. Some tests write a save file and load it to start
 * mid-game with a chosen wave, towers and timers. The checks cover money, lives, waves, the stats
 * manager, mode changes and the files written on leaving.
 */
package com.prilanor.swampdefenselite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prilanor.engine.Rect;
import com.prilanor.engine.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

/** A level as it is played: building, waves, shots, the end of a level and saving. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {
	/**
	 * Set by play(), which every test calls first; the restart test replaces both with a second
	 * Host.
	 */
	private Host host;
	private LevelScreen level;

	private void play() {
		host = Host.atMenu();
		level = host.startFirstLevel();
	}

	private int money() {
		return (Integer) Host.field(level, "money");
	}

	/**
	 * Turns a tile into design coordinates 57 units per tile; tile (5,3), for example, is tapped
	 * at 305,191.
	 */
	private static void tapTile(Host host, int x, int y) {
		host.tap(x * 57 + 20, y * 57 + 20);
	}

	/** Taps entry index of an open build or upgrade panel once it has grown to full size. */
	private void pick(String panel, int index) {
		// The 0.2 s step lets the panel reach full size before its boxes are read. The tap point
		// is the box corner minus the panel's offset, plus 2 on each axis.
		host.step(0.2f);
		LabeledSprites sprites = (LabeledSprites) Host.field(level, panel);
		Rect box = ((Rect[]) Host.field(sprites, "boxes"))[index];
		Vector2 offset = (Vector2) Host.field(sprites, "offset");
		host.tap(box.x - offset.x + 2, box.y - offset.y + 2);
	}

	/** Resumes the first level from a saved game, as the chooser's Resume does. */
	private void resume(String attributes, String towers) throws IOException {
		// The save sets money 5000 and lives 10, then appends the caller's attributes and tower
		// elements. reset() runs before loadGame so the loaded values go into a reset level.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("swampDefenceLevel3", 0);
		out.write(("<SaveGame money=\"5000\" spentMoney=\"0\" lives=\"10\" freeMode=\"false\" killedEnemy=\"0\" lostEnemy=\"0\" moneyBonus=\"0\" gameTime=\"0\" "
				+ attributes + ">" + towers + "</SaveGame>").getBytes());
		out.close();
		level.reset();
		level.loadGame("swampDefenceLevel3");
	}

	@Test
	public void buildUpgradeSellAndAWaveThatPaysForItsKills() {
		play();
		tapTile(host, 5, 3);
		pick("towerPanel", 0);
		// After the first build money is 200. The pick at tile 8,3 leaves it at 200, and the tap
		// on tile 12,3 sets flashTimer above 0.9.
		assertTrue(level.grid[5][3] == 2);
		assertEquals(200, money());
		tapTile(host, 8, 3);
		pick("towerPanel", 2);
		assertEquals(200, money());
		tapTile(host, 12, 3);
		assertTrue((Float) Host.field(level, "flashTimer") > 0.9f);

		tapTile(host, 5, 3);
		// The upgrade takes the 200 and raises the tower to level 2; selling it then returns 240
		// and clears its grid cell.
		pick("upgradePanel", 1);
		assertEquals(0, money());
		Tower2[] towers = (Tower2[]) Host.field(level, "towers");
		assertEquals(2, towers[0].level);
		tapTile(host, 5, 3);
		pick("upgradePanel", 0);
		assertEquals(240, money());
		assertFalse(towers[0].built);
		assertEquals(0, level.grid[5][3]);

		tapTile(host, 5, 3);
		pick("towerPanel", 0);
		tapTile(host, 2, 2);
		pick("towerPanel", 0);
		// Two builds leave 40 of the 240. The loop steps up to 40 s until wave 2 begins. Each of
		// wave 1's ten enemies is either killed for 15 or missed for a life: seven kills give 40 +
		// 7 × 15 = 145.
		for (int i = 0; i < 400 && level.wave == 1; i++)
			host.step(0.1f);
		host.frame();
		assertEquals(2, level.wave);
		int killed = host.game.statsManager.killedEnemies, missed = host.game.statsManager.missedEnemies;
		assertEquals(10, killed + missed);
		assertTrue(killed > 0);
		assertEquals(40 + killed * 15, money());
		assertEquals(10 - missed, level.lives);
	}

	@Test
	public void eachTowerKindFiresItsOwnShotAndPlaysItsSound() throws IOException {
		play();
		// enemies of a late wave live long enough to pass every tower
		resume("wave=\"25\" newWaveTimer=\"0\" neededSpawnedEnemys=\"10\" currentLevelArrayIndex=\"0\"",
				"<Tower type=\"1\" level=\"1\" XPos=\"1\" YPos=\"2\"/><Tower type=\"2\" level=\"1\" XPos=\"2\" YPos=\"2\"/>"
				+ "<Tower type=\"3\" level=\"1\" XPos=\"1\" YPos=\"4\"/><Tower type=\"4\" level=\"1\" XPos=\"2\" YPos=\"4\"/>"
				+ "<Tower type=\"5\" level=\"1\" XPos=\"3\" YPos=\"4\"/>");
		Tower2[] towers = (Tower2[]) Host.field(level, "towers");
		Tower[] shots = new Tower[5];
		boolean[] sounded = new boolean[5];
		// Ten seconds in 0.05 s steps; for each tower kind it keeps the first projectile that has
		// an effect.
		for (int i = 0; i < 200; i++) {
			host.step(0.05f);
			for (int k = 0; k < 5; k++) {
				// a shot keeps its effect once fired
				for (Tower shot : towers[k].projectiles)
					if (shot.effect != null && shots[k] == null)
						shots[k] = shot;
				// A positive cooldown remaining counts as the kind's sound having played at least
				// once.
				sounded[k] |= towers[k].type.cooldown.remaining > 0;
			}
		}
		host.frame();
		for (int k = 0; k < 5; k++) {
			assertTrue("tower kind " + (k + 1), shots[k] != null && sounded[k]);
		}
		assertEquals(0, shots[0].splashRadius, 0);
		assertEquals(80, shots[1].splashRadius, 0);
		assertEquals(1, shots[1].turnRate, 0);
		assertTrue(shots[2].aiming);
		assertEquals(-1, shots[3].splashRadius, 0);
		assertEquals(1, shots[4].splashRadius, 0);
		assertFalse(shots[0].aiming || shots[1].aiming || shots[3].aiming || shots[4].aiming);
		// a plain shot flies its speed once a step
		Tower shot = null;
		// Steps in 0.01 s until the first tower has an active projectile.
		for (int i = 0; i < 100 && shot == null; i++) {
			host.step(0.01f);
			for (Tower s : towers[0].projectiles)
				shot = s.active ? s : shot;
		}
		// at is the projectile's own position vector, which the next step moves, so its value is
		// copied first.
		Vector2 at = shot.position, from = new Vector2(at.x, at.y);
		host.step(0.01f);
		assertEquals(shot.speed * 0.01f, Math.hypot(at.x - from.x, at.y - from.y), 0.01f);
	}

	@Test
	public void losingEveryLifeEndsTheGameAndATapLeavesForTheChooser() {
		play();
		// Up to 60 s with no towers built, until waveOver is set; by then every life is gone.
		for (int i = 0; i < 600 && !(Boolean) Host.field(level, "waveOver"); i++)
			host.step(0.1f);
		assertEquals(0, level.lives);
		assertEquals(1, host.game.statsManager.gamesLost);
		host.frame();
		host.tap(400, 240);
		assertEquals(GameMode.GMODE_LEVELCHOOSER, host.mode());
	}

	@Test
	public void theLastWaveWinsFreesTheNextLevelAndKeepsTheBest() throws IOException {
		play();
		assertTrue(host.game.levels[1].locked);
		// Wave 30 with nothing left to spawn; after half a second the level is won, the best wave
		// is 31 and the score is 31 × 600 = 18600.
		resume("wave=\"30\" newWaveTimer=\"0\" neededSpawnedEnemys=\"0\" currentLevelArrayIndex=\"10\"", "");
		for (int i = 0; i < 5; i++)
			host.step(0.1f);
		assertTrue((Boolean) Host.field(level, "waveOver"));
		assertFalse(host.game.levels[1].locked);
		assertEquals(1, host.game.statsManager.levelsWon);
		assertEquals(31, host.game.levels[0].bestWave);
		assertEquals(31 * 600, host.game.levels[0].score);
		host.frame();
		// Continue plays on in free play
		host.tap(200, 330);
		host.step(1f);
		host.step(1f);
		assertFalse((Boolean) Host.field(level, "waveOver"));
		assertTrue((Boolean) Host.field(level, "freePlay"));
	}

	@Test
	public void fastForwardDoublesTheStepAndThePauseMenuContinuesOrLeaves() throws IOException {
		play();
		// The tap at 760,50 turns on fast forward, so a 0.1 s step lowers newWaveTimer by 0.2.
		host.tap(760, 50);
		float timer = (Float) Host.field(level, "newWaveTimer");
		host.step(0.1f);
		assertEquals(timer - 0.2f, (Float) Host.field(level, "newWaveTimer"), 0.001f);
		host.back();
		assertTrue(level.paused);
		// Two half-second steps let the pause menu's buttons fade in before the Continue tap at
		// 200,330.
		host.step(0.5f);
		host.step(0.5f);
		// the second button fades in fully too
		assertEquals(1, ((ButtonGroup) Host.field(level, "pauseMenu")).buttons[1].progress, 0);
		host.tap(200, 330);
		host.step(0.5f);
		host.step(0.5f);
		assertFalse(level.paused);
		host.back();
		// The tap at 540,330 is Choose Level; leaving the level writes the save file checked
		// below.
		host.tap(540, 330);
		host.step(0.5f);
		host.step(0.5f);
		assertEquals(GameMode.GMODE_LEVELCHOOSER, host.mode());
		assertTrue(Host.file("swampDefenceLevel3").contains("<SaveGame"));
	}

	@Test
	public void pastTheLastWaveOfThisVersionThePurchaseScreenOpensTheStore() throws IOException {
		play();
		// Wave 81 makes showMenu true after one step; the tap at 400,200 starts an activity for
		// fullVersionUrl and sets exitOnPause.
		resume("wave=\"81\" newWaveTimer=\"3\" neededSpawnedEnemys=\"10\" currentLevelArrayIndex=\"0\"", "");
		host.step(0.1f);
		assertTrue((Boolean) Host.field(level, "showMenu"));
		host.frame();
		host.tap(400, 200);
		assertEquals(host.game.fullVersionUrl, shadowOf(host.game).getNextStartedActivity().getDataString());
		assertTrue(host.game.exitOnPause);
	}

	@Test
	public void goingToTheBackgroundSavesAndTheNextStartResumesMidWave() throws IOException {
		play();
		tapTile(host, 5, 3);
		pick("towerPanel", 0);
		// Nine seconds after the build, the wave is partway through spawning; the number of live
		// enemies is recorded for comparison after the restart.
		for (int i = 0; i < 90; i++)
			host.step(0.1f);
		int spawned = (Integer) Host.field(level, "spawnIndex");
		assertTrue(spawned > 0 && spawned < 10);
		int alive = 0;
		for (Enemy e : level.enemies)
			alive += e.alive ? 1 : 0;
		// Pause, stop and destroy write the game state file with GameMode="1"; the new Host then
		// starts a fresh activity, which must return to the level within 10 s, paused, with the
		// same spawn index, money, tower and live enemies.
		host.controller.pause().stop().destroy();
		assertTrue(Host.file("SwapDefenseGameState").contains("GameMode=\"1\""));

		host = new Host();
		assertTrue(host.stepUntil(GameMode.GMODE_GAME, 10));
		level = host.game.gameScreen;
		assertTrue(level.paused);
		assertEquals(spawned, Host.field(level, "spawnIndex"));
		assertEquals(200, money());
		assertTrue(((Tower2[]) Host.field(level, "towers"))[0].built);
		int restored = 0;
		for (Enemy e : level.enemies)
			restored += e.alive ? 1 : 0;
		assertEquals(alive, restored);
		host.frame();
	}
}
