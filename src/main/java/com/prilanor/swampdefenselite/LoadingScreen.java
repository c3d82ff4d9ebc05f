package com.prilanor.swampdefenselite;

import android.support.v4.a.a_2;

import com.prilanor.engine.Color;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

/** Simple loading screen displayed while assets are prepared. */
public final class LoadingScreen extends a_2
{
	/**
	 * There is no update logic; the screen draws one full-screen texture until the mode changes.
	 */
	Texture loadingTexture;
	SpritePool resources;
	private SceneManager batch;

	public LoadingScreen(SwampDefenseLite context)
	{
		this.batch = SwampDefenseLite.sceneManager;
	}


	@Override
	public final void a(final float deltaTime)
	{
	}
	
	@Override
	public final void a(final Color color)
	{
		batch.begin();
		// The texture is always drawn in white, ignoring the colour passed in, so screen fades
		// have no effect on it.
		batch.draw(loadingTexture,Vector2.zero,Color.WHITE);
	}
	
	@Override
	public final void a(final SpritePool resources)
	{
		this.resources = resources;	
		loadingTexture = resources.load("gfx/LoadingScreen");
	}
	
}
