/*
 * Ordinals index the main menu's buttons; EMENUITEM_END's ordinal is their count.
 */
package com.prilanor.swampdefenselite;

public enum MenuItem 
{
	 EMENUITEM_STARTGAME,
	 EMENUITEM_HOWTOPLAY,
	 EMENUITEM_STATISTICS,
	 EMENUITEM_NOSOUND,
	 EMENUITEM_FACEBOOK,
	 EMENUITEM_END
}
