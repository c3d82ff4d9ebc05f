package com.prilanor.engine;

public final class CookieBanner
{
	Texture image;
	Rect acceptRect, declineRect;
	GameActivity activity;
	SceneManager spriteBatch;

	CookieBanner(GameActivity activity)
	{
		new Vector2(0,0);
		this.activity = activity;
		this.spriteBatch = GameActivity.sceneManager;
	}

	/**
	 * Any loaded texture is unloaded before the banner detaches itself from the activity.
	 */
	final void hide()
	{
		activity.finishFirstRun();
		if(this.image!=null)
		{
			activity.textureManager.unload(this.image);
		}
		activity.cookieBanner=null;
	}
}
