package com.prilanor.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class SoundEffect
{
	private GameActivity renderer;
	private int soundId;

	public SoundEffect(GameActivity renderer, String filename)
	{
		this.renderer = renderer;
		// Without a sound pool nothing is loaded and soundId stays 0.
		if(this.renderer.soundPool!=null)
		{
			File root = Environment.getExternalStorageDirectory();
			root.getAbsolutePath();
			// Tries name.wav, then the bare name, then name.ogg; the first one that opens wins. If
			// all three fail, soundId stays 0.
			try
			{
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

	/**
	 * openFd only works on assets stored uncompressed. SoundPool loads asynchronously, so the
	 * returned id may not be playable yet.
	 */
	private int loadSound(String filename, int priority) throws IOException
	{
		GameActivity act = renderer;
		AssetManager assetManager = this.renderer.getAssets();
		AssetFileDescriptor descriptor = assetManager
			.openFd(filename);
		int id = this.renderer.soundPool.load(descriptor, 1);
		descriptor.close();
		return id;
	}

	/**
	 * Returns -1 when audio is paused or there is no pool. In low-memory mode, at most one sound
	 * plays per 0.1 s of elapsedTime, and a throttled call returns 0, the same value SoundPool
	 * uses for failure.
	 */
	public final int play()
	{
		int id = 0;
		if(!renderer.audioPaused && renderer.soundPool!=null)
		{
			if(renderer.lowMemory)
			{
				if(renderer.elapsedTime>0.1f)
				{
					renderer.elapsedTime=0.0f;
					// Full volume on both channels, priority 1, no loop, normal rate.
					id=renderer.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1f);
				}
			}
			else
			{
				id=renderer.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1f);
			}
		}
		else
		{
			id = -1;
		}
		return id;
	}
}
