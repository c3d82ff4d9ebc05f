package com.prilanor.swampdefenselite;

import com.prilanor.engine.BlendMode;
import com.prilanor.engine.Texture;

/** 
 * A simple sprite animation which can animate images with any number of frames which are provided by Texture array<br>
 * (each frame spans one texture). Animation speed and number of loops can be set
 * */
public final class SpriteAnimation{
	
	/**Textures which make up individual frames */
	private Texture frames[];
	/**Frame duration computed from frame rate*/
	private double frameDuration;
	/**Time which one animation cycle takes to complete*/
	private float cycleLength;
	
	/** Is animation active */
	public boolean active;
	/** Number of animation loops for this animation */
	int loopCount;
	/** Number of times animation has been looped */
	int loopsDone;
	/** How many seconds has this animation advanced */
	float elapsed;
	/**Number of frames in this animation */
	private int frameCount;
	
	/** Attachment which is copied along with this animation*/
	public BlendMode attachment;
	
	public SpriteAnimation(){
		
	}
	
	/**
	 * 
	 * Copy constructor
	 * 
	 * @param _anim - Copies given animation
	 */
	public SpriteAnimation(SpriteAnimation _anim){
		// Frames array is shared with the source, not copied; loopsDone and elapsed start at zero.
		frames = _anim.frames;
	    frameCount = _anim.frameCount;
	    frameDuration = _anim.frameDuration;  
	    cycleLength = _anim.cycleLength;
	    loopCount = _anim.loopCount;
	    attachment = _anim.attachment;
	    active = _anim.active;
	}
	
	public final Texture currentFrame(){
		// Index is elapsed divided by frame duration; at 10 fps, elapsed 0.25 gives frame 2.
		// Elapsed must stay below the cycle length or this runs past the array.
		return frames[(int) Math.floor(elapsed/frameDuration)];
	}
	
	public final void advance(float _deltaTime){
		// A negative loop count loops forever; otherwise the animation freezes once loopsDone
		// reaches loopCount.
		if(loopCount < 0 || loopsDone < loopCount){
			elapsed += _deltaTime;
			// Elapsed is reset to zero rather than wrapped, so any overshoot past the cycle end is
			// dropped.
			if(elapsed >= cycleLength){
				if(loopCount < 0){
					elapsed = 0;
				}else{					
					loopsDone++;
					if(loopsDone >= loopCount){						
						// Finishing the last loop leaves elapsed at zero, so a finished animation
						// shows its first frame.
						elapsed = 0;
						return;					
					}else{
						elapsed = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Set animation frames
	 * 
	 * @param aFrames   - An array of images which make up this animation
	 * @param count   - Number of frames in this animation
	 * @param fps     - Speed of this animation (frames per second)
	 * @param loop   - Number of times this animation should loop (negative = loop indefinitely)
	 */
	public final void setFrames(Texture aFrames[], int count, int fps, int loop){
		frames = aFrames;
	    frameCount = count;
	    // An fps of zero yields an infinite frame duration, so every frame lookup resolves to
	    // index 0.
	    frameDuration = (float)(1.0/fps);	    
	    // For example, 8 frames at 10 fps give a 0.8 second cycle.
	    cycleLength = (float)(frameDuration * frameCount);
	    loopCount = loop;
	    loopsDone = 0;
	}
	
}
