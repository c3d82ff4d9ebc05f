/*
 * Screen states the game switches between; HowToPlayScreen returns to GMODE_MENU through setMode.
 */
package com.prilanor.swampdefenselite;

/** Enumeration of game modes */
public enum GameMode{
	GMODE_START,
	GMODE_GAME,
	GMODE_LEVELCHOOSER,
	GMODE_STATISTICS,
	GMODE_COMERCIAL,
	GMODE_MENU,
	GMODE_GAMEOVER,
	GMODE_HOWTOPLAY,
	GMODE_SPLASHSCREEN,
	GMODE_END
}
