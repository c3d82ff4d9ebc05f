/*
 * Loads one asset into the activity's SoundPool and plays it, subject to the pause flag and a
 * low-memory throttle.
 */
package com.prilanor.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

public final class SoundEffect
{
	private GameActivity game;
	private int soundId;

	public SoundEffect(GameActivity game, String filename)
	{
		this.game = game;
		if(this.game.soundPool!=null)
		{
			try
			{
				// Names are tried as name.wav, then as given, then as name.ogg; each later try
				// runs only if the earlier one threw, and if all fail soundId stays 0.
				soundId=loadSound(filename + ".wav", 1);
			}
			catch(Exception e)
			{
				try
				{
					soundId=loadSound(filename, 1);
				}
				catch(Exception ex)
				{
					try
					{
						soundId=loadSound(filename + ".ogg", 1);
					}
					catch(Exception exc)
					{
						exc.printStackTrace();
					}
				}
			}
		}
	}

	private int loadSound(String filename, int priority) throws IOException
	{
		AssetManager assetManager = this.game.getAssets();
		AssetFileDescriptor descriptor = assetManager
			.openFd(filename);
		int id = this.game.soundPool.load(descriptor, 1);
		descriptor.close();
		return id;
	}

	public final int play()
	{
		int id = 0;
		if(!game.audioPaused && game.soundPool!=null)
		{
			if(game.lowMemory)
			{
				// In low-memory mode a sound plays only once elapsedTime is above 0.1, and it is
				// then reset, so the gap is shared by all effects; a skipped play returns 0, while
				// a pause or a missing pool returns -1.
				if(game.elapsedTime>0.1f)
				{
					game.elapsedTime=0.0f;
					id=game.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1f);
				}
			}
			else
			{
				id=game.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1f);
			}
		}
		else
		{
			id = -1;
		}
		return id;
	}
}
