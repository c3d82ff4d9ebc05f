/*
 * One SpritePool entry: an inUse flag and the Texture it holds.
 */
package com.prilanor.engine;

final class PoolSlot {

	boolean inUse = false;
	Texture image = null;

	PoolSlot(SpritePool spritePool) {
	}
}
