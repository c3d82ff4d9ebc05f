package com.prilanor.engine;

public final class CookieBanner
{
	Texture pendingBatch;
	Rect viewRect, clipRect;
	GameActivity renderer;
	SceneManager colorState;

	CookieBanner(GameActivity renderer)
	{
		new Vector2(0,0);
		this.renderer = renderer;
		this.colorState = GameActivity.sceneManager;
	}

	/**
	 * Any loaded texture is unloaded before the banner detaches itself from the renderer.
	 */
	final void release()
	{
		renderer.finishFirstRun();
		if(this.pendingBatch!=null)
		{
			renderer.textureManager.unload(this.pendingBatch);
		}
		renderer.cookieBanner=null;
	}
}
