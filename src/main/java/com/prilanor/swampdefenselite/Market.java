package com.prilanor.swampdefenselite;

/** The store this build is made for; SwampDefenseLite maps each to its case number. */
public enum Market {
	/**
	 * Declared first, so this is ordinal 0 and values()[0].
	 */
	EMARKET_ANDROID,
	EMARKET_AMAZON,
	EMARKET_TSTORE,
	EMARKET_APIT,
	EMARKET_JAPANTAIWAN,
	EMARKET_BLACKBERRY
}
