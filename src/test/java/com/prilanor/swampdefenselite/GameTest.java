package com.prilanor.swampdefenselite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the game once, through SwampDefenseLite as the device runs it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void startReachesTheMenuWithItsResourcesAndALaterStartRestoresTheMode() {
		Host host = Host.atMenu();
		assertEquals(GameMode.GMODE_MENU, host.mode());
		SwampDefenseLite game = host.game;
		assertNotNull(game.font.texture);
		assertNotNull(game.iconFont.texture);
		assertNotNull(game.standardBackImage);
		assertEquals(19, game.levels.length);
		host.frame();
		host.tap(120, 190);
		assertTrue(host.stepUntil(GameMode.GMODE_LEVELCHOOSER, 2));
		host.controller.pause().stop().destroy();
		assertTrue(new Host().stepUntil(GameMode.GMODE_LEVELCHOOSER, 10));
	}
}
