/*
 * Scene contract: load from a SpritePool, update by deltaTime, draw, and rating-dialog hooks.
 */
package com.prilanor.engine;

public interface Scene {
	public void showRatingDialog();
	public void draw();
	public void buildRatingDialog();
	public void load(SpritePool pool);
	public void update(float deltaTime);
}
