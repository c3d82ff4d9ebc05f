package com.prilanor.swampdefenselite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game the way a device does, with Robolectric as the host (README: the start
 * command). System properties: start.seconds, the run time; start.taps, "seconds:x,y;..." in
 * 800x480 design coordinates; start.back, "seconds;...". It prints each change of game mode and,
 * while a level is played, its wave, money and lives once a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		double seconds = Double.parseDouble(System.getProperty("start.seconds", "12"));
		List<double[]> taps = new ArrayList<>();
		// Entries are "seconds:x,y"; a malformed one throws before the run starts.
		for (String tap : System.getProperty("start.taps", "").split(";"))
			if (!tap.trim().isEmpty()) {
				String[] p = tap.split("[:,]");
				taps.add(new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])});
			}
		List<Double> backs = new ArrayList<>();
		for (String back : System.getProperty("start.back", "").split(";"))
			if (!back.trim().isEmpty())
				backs.add(Double.parseDouble(back));
		Host host = new Host();
		long start = System.currentTimeMillis();
		GameMode shown = null;
		double nextReport = 0;
		// The loop runs on the wall clock, so game time matches real time, not the number of
		// frames.
		for (double t = 0; t < seconds; t = (System.currentTimeMillis() - start) / 1000.0) {
			// Only the head of each list is checked, so entries must be given in time order; one
			// action is taken per pass.
			if (!taps.isEmpty() && taps.get(0)[0] <= t) {
				double[] tap = taps.remove(0);
				System.out.printf("%6.2f s  tap %.0f,%.0f%n", t, tap[1], tap[2]);
				host.tap((float) tap[1], (float) tap[2]);
			} else if (!backs.isEmpty() && backs.get(0) <= t) {
				backs.remove(0);
				System.out.printf("%6.2f s  Back%n", t);
				host.back();
			} else {
				host.frame();
			}
			if (host.mode() != shown) {
				shown = host.mode();
				System.out.printf("%6.2f s  mode %s%n", t, shown);
			}
			if (shown == GameMode.GMODE_GAME && t >= nextReport) {
				nextReport = t + 1;
				LevelScreen level = host.game.gameScreen;
				System.out.printf("%6.2f s  level %d  wave %d  money %s  lives %d%n", t, host.game.currentLevel + 1, level.wave, Host.field(level, "money"), level.lives);
			}
			// About 30 passes a second; a tap takes four frames of its own.
			Thread.sleep(33);
		}
	}
}
