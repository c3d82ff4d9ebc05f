/*
 * Animates a growing, rotating, fading pulse: each update while active sets the tint from timeLeft
 * / duration, advances angle and scale, resizes bounds from center and scale, and deactivates once
 * timeLeft reaches 0. Callers must set timeLeft and active themselves, since the constructor
 * leaves timeLeft at 0.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.Rect;
import com.prilanor.engine.Vector2;

/** Expanding and fading pulse effect. */
public final class PulseEffect
{

	    public boolean active;
	    public float duration;
	    public float scale;
	    public float angle;
	    public Vector2 position;
	    public Rect bounds;
	    public Vector2 center;
	    public Color tint;
	    public float timeLeft;

	    public PulseEffect( final int cx,final int width,final int height)
	    {
	      this.active = false;
	      
	      duration = 1.0f;
	      scale = 0.5f;
	      angle = 0.0f;
	      position = new Vector2();
	      tint = new Color(255,255,255,255);
	      bounds = new Rect(0, 0, width, height);
	      // These are integer halves of the size, so at scale 1.0 an odd width of 7 gives a bounds
	      // width of 6.
	      center = new Vector2(width/2, height/2);
	    }

	    public final void update(final float deltaTime)
	    {
	      if (this.active) 
	      {
		         
	    		// With duration 1.0 and timeLeft 0.25, alpha and every colour channel become 0.25.
	    		this.tint.alpha = tint.blue = tint.green = tint.red = timeLeft / this.duration;
	        
	        this.angle = this.angle + 1.0f * deltaTime;
	        if (this.angle >= 6.2831854820251465f) 
	        {
	          this.angle = 0.0f;
	        }
	     
	        scale = scale + deltaTime;
	        bounds.width = (int)((center.x * 2) * scale);
	        bounds.height = (int)((center.y * 2) * scale);
	     
	        this.timeLeft -= deltaTime;
	        if (this.timeLeft <= 0.0f)
	          this.active = false;
	      }
	    }
	    
	
}
