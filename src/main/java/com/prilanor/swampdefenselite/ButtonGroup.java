/*
 * Runs a fixed-size set of tappable image buttons that fade in one after another and play a
 * grow-and-fade overlay when pressed. update records a press in selectedIndex, advances that
 * button's frame and restarts its animation, then advances fade-in progress and clears idle while
 * any enabled button is still animating. Callers act on selectedIndex only once idle is true, and
 * call reset to clear the selection and restart the fade-in. draw reads the progress, frame and
 * animTime that update leaves behind.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.GameActivity;
import com.prilanor.engine.MathUtil;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

public final class ButtonGroup
{
	/**
	 * True after an update in which no enabled button had animTime below its duration.
	 */
	public boolean idle;
	/**
	 * Shared fade-in clock; button i gets progress elapsed - 0.1 * i, so each button starts 0.1
	 * later than the one before it.
	 */
	private float elapsed;
	private boolean touchHeld;
	private GameActivity game;
	private int buttonCount;
	public ButtonState[] buttons;
	/**
	 * Index of the last pressed button, or -1 when none has been pressed since construction or the
	 * last reset.
	 */
	public int selectedIndex;
	
	public ButtonGroup(final GameActivity context, final int buttonCount)
	{
		   this.buttonCount = buttonCount;
		   this.game = context;

		    this.buttons = new ButtonState[this.buttonCount];
		    for (int i = 0; i < this.buttonCount; i++) 
		    {
			      this.buttons[i]= new ButtonState();
			      this.buttons[i].progress = 0.0f;
		    }
		    this.elapsed = 0.0f;
		    this.selectedIndex = -1;
	}
	
	public final void reset()
	{
		    this.touchHeld = false;
		    this.elapsed = 0.0f;
		    for (int i = 0; i < this.buttonCount; i++) 
		    {
		      this.buttons[i].progress = 0.0f;
		      this.buttons[i].animTime = this.buttons[i].duration;
		    }
		    this.selectedIndex = -1;
	}
	
	public final void update(final float deltaTime)
	{
		  this.idle = true;
		  // A press registers only when currentFrame reports down and nextFrame does not; a mouseX
		  // of -1 is skipped.
		  if (	this.game.currentFrame.isDown() && !this.game.nextFrame.isDown()) 
		  {
				    int mouseX = (int)this.game.currentFrame.getPosition(0).x;
				    int mouseY = (int)this.game.currentFrame.getPosition(0).y;
				    if (mouseX != -1) 
				    {
				      for (int i = 0; i < this.buttonCount; i++) 
				      {
				    	  
				        if (this.buttons[i].disabled)
				          continue;
				          // Edges are inclusive, and the break makes the first enabled,
				          // non-animating button hit the winner; a hit button that is still
				          // animating is passed over.
				          if (mouseX >= buttons[i].bounds.x &&
				                    mouseY >= buttons[i].bounds.y &&
				                    mouseX <= buttons[i].bounds.x + buttons[i].bounds.width &&
				                    mouseY <= buttons[i].bounds.y + buttons[i].bounds.height) 
				                {
				                  if (this.buttons[i].animTime < this.buttons[i].duration)
				                    continue;
				                  this.selectedIndex = i;
				                  this.buttons[i].frame++;
				                  // Frames cycle: with frameCount 2, frame goes from 0 to 1 and
				                  // back to 0 on the next press.
				                  this.buttons[i].frame = (this.buttons[i].frame > this.buttons[i].frameCount - 1) ? 0 : this.buttons[i].frame;
				                  // The press animation runs animTime from 1.0 up to duration at
				                  // speed per unit of deltaTime; with speed and duration both 1.7
				                  // it lasts 0.7 / 1.7, about 0.41 units.
				                  this.buttons[i].animTime = 1.0f;
				                  break;
				                }
				          }
				    }
		    }		  
		    for (int i = 0; i < this.buttonCount; i++)
		    {
		      if (this.buttons[i].disabled)
		        continue;
		      // Progress is recomputed only until it reaches 1.0 and is then held; a negative
		      // value for a later button is clamped to 0.
		      if (this.buttons[i].progress < 1.0f)
		        this.buttons[i].progress = this.elapsed - (i * 0.1f);
		      // elapsed is advanced once per enabled button in every update and clamped to
		      // buttonCount, past the point where the last button is fully shown.
		      this.elapsed += deltaTime;
		      this.elapsed = MathUtil.clamp(this.elapsed, 0, this.buttonCount);
		      this.buttons[i].progress = MathUtil.clamp(this.buttons[i].progress, 0.0f, 1.0f);
		      
		      if (this.buttons[i].animTime < this.buttons[i].duration) 
		      {
		        this.idle = false;
		        this.buttons[i].animTime += (this.buttons[i].speed * deltaTime);
		      }
		    }
		  
	}
	
	public final void setupButton(final int index, final Vector2 pos, final int frameCount, final Texture[] frames, final float speed, final float scale)
	{
		  this.buttons[index].frames = frames;
		  this.buttons[index].frameCount = frameCount;
		  this.buttons[index].disabled = false;		  
		  this.buttons[index].bounds.x = (int)pos.x;
		  this.buttons[index].bounds.y = (int)pos.y;		    
		  this.buttons[index].bounds.width = buttons[index].frames[0].width;
		  this.buttons[index].bounds.height = buttons[index].frames[0].height;
		  this.buttons[index].speed = speed;

 
		  this.buttons[index].scale = 1.0f;

		  
		  // Duration equals speed, so the animation range is 1.0 to speed; draw divides by
		  // duration - 1.0 and therefore needs speed above 1.0.
		  this.buttons[index].duration = speed;
		   this.buttons[index].animTime = this.buttons[index].duration;
	}
	
	public final void addButton(final int index, Vector2 position, Texture texture, final float scale)
	{
		Texture[] single = {texture};
		setupButton(index, position, 1, single, 1.7f, 1.0f);
	}
	
	public final void draw(final Color color)
	{
		  for (int i = 0; i < buttonCount; i++)
		  {
		    if (buttons[i].disabled)
		      continue;
		    
		    Color newColor = new Color(color.red,color.green,color.blue,color.alpha);
		    
		    if (buttons[i].progress > 0) 
		    {
		      newColor.alpha *= buttons[i].progress;
		      // Red, green and blue all take the faded alpha, giving a grey tint at the fade level
		      // instead of the caller's hue.
		      newColor.red =
		      newColor.green =
		      newColor.blue = newColor.alpha;
		      GameActivity.sceneManager.drawStretched(buttons[i].frames[buttons[i].frame], buttons[i].bounds , newColor);
		      if (buttons[i].animTime < buttons[i].duration) 
		      {
		    	  if (buttons[i].animTime < buttons[i].duration) 
			      {
		    		  // Overlay alpha falls linearly from newColor.alpha at animTime 1.0 to 0 at
		    		  // duration; with alpha 1 and duration 1.7, animTime 1.35 gives 0.5.
		    		  newColor.alpha = 1.0f - ((newColor.alpha *(1.0f/(buttons[i].duration-1.0f))) * (buttons[i].animTime-1.0f));
		    		  newColor.red = newColor.green = newColor.blue = newColor.alpha;
		    		  
		    		  // update already advanced frame on the press, so the previous frame is the
		    		  // image shown before it, wrapping from 0 to the last frame.
		    		  int prevframe = buttons[i].frame - 1;
			    	    if (prevframe < 0)
			    	      prevframe = buttons[i].frameCount - 1;
				    // The offsets keep the scaled overlay centred: width 100 at scale 1.35 draws
				    // 135 wide, shifted left by 17.5.
				    float scaleX = buttons[i].bounds.width * (buttons[i].animTime + buttons[i].scale - 1.0f);
				    scaleX = scaleX - buttons[i].bounds.width;
				    scaleX = scaleX / 2.0f;
				    float scaleY = buttons[i].bounds.height * (buttons[i].animTime + buttons[i].scale - 1.0f);
				    scaleY = scaleY - buttons[i].bounds.height;
				    scaleY = scaleY / 2.0f;

				    GameActivity.sceneManager.drawScaled(buttons[i].frames[prevframe], new Vector2(buttons[i].bounds.x - scaleX, buttons[i].bounds.y - scaleY),null, newColor, 0, Vector2.zero, (buttons[i].animTime+buttons[i].scale-1), 0);
			      }
		      }
		    }
		  }
}
	
	
	}
