/*
 * Keeps up to 1000 textures in fixed slots. load puts a new Texture in the first empty slot,
 * recording its path and slot index, or returns null; unload releases a texture and empties its
 * slot; activate and deactivate reload or release in place, using reloadable as the loaded flag.
 */
package com.prilanor.engine;

import android.graphics.Bitmap;

import java.util.Vector;

public final class SpritePool {

	private GameActivity engine;
	PoolSlot[] slots;
	private Vector freeList = new Vector();

	SpritePool(GameActivity gameActivity) {
		int i;

		slots = new PoolSlot[1000];

		for (i = 0; i < 1000; i++) {
			slots[i] = new PoolSlot(this);
		}
		engine = gameActivity;
	}

	public final Texture load(String path) {
		return load(path, null);
	}

	/**
	 * As load(path), with a bitmap made in memory in place of the file.
	 */
	final Texture load(String path, Bitmap source) {
		Texture result;
		int i;

		result = null;
		// Only the first empty slot is tried: a failed load leaves it empty and returns null, as
		// does a full pool.
		for (i = 0; i < 1000; i++) {
			if (slots[i].image == null) {
				PoolSlot slot = slots[i];
				Texture texture = new Texture(this.engine);
				texture.source = source;
				if (!texture.load(path, false)) {
					texture = null;
				} else {
					texture.dirty = false;
				}
				slot.image = texture;
				if (slots[i].image != null) {
					slots[i].image.path = path;
					slots[i].image.reloadable = true;
					// Stores the slot index in the texture; i is unchanged by this assignment.
					i = slots[i].image.slot = i;
					result = slots[i].image;
				}
				break;
			}
		}
		return result;
	}

	public final void unload(Texture texture) {
		Texture image;

		if (texture != null) {
			// Static sprite caches and the engine's texture references are cleared so none refers
			// to the released texture.
			SpriteObject.sharedImage = null;
			SpriteObject.lastMesh = null;
			engine.boundTexture = null;
			engine.spareTexture = null;
			engine.reserveTexture = null;
			image = slots[texture.slot].image;
			image.release();
			if (image.bitmap != null)
				image.bitmap.recycle();
			image.bitmap = null;
			image.reloadable = false;
			image.uvBuffer = null;
			slots[texture.slot].image = null;
		}
	}

	public final void activate(Texture image) {
		// Repeated calls are no-ops because each method checks reloadable first.
		if (!slots[image.slot].image.reloadable) {
			slots[image.slot].image.reload();
			slots[image.slot].image.reloadable = true;
		}

	}

	public final void deactivate(Texture image) {
		if (slots[image.slot].image.reloadable) {
			slots[image.slot].image.release();
			slots[image.slot].image.reloadable = false;
		}

	}
}
