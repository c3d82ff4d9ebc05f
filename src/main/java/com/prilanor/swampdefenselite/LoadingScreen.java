/*
 * Shows one full-screen loading texture at the origin; update does nothing, and load must run
 * before draw because draw uses the texture it loads.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

/** Simple loading screen displayed while assets are prepared. */
public final class LoadingScreen extends Screen
{
	Texture loadingTexture;
	SpritePool resources;
	private SceneManager batch;

	public LoadingScreen(SwampDefenseLite context)
	{
		this.batch = SwampDefenseLite.sceneManager;
	}


	@Override
	public final void update(final float deltaTime)
	{
	}
	
	@Override
	public final void draw(final Color color)
	{
		batch.begin();
		// The color passed to draw is ignored, and the texture is always drawn white.
		batch.draw(loadingTexture,Vector2.zero,Color.WHITE);
	}
	
	@Override
	public final void load(final SpritePool resources)
	{
		this.resources = resources;	
		loadingTexture = resources.load("gfx/LoadingScreen");
	}
	
}
