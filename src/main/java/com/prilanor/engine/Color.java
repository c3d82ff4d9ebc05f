/*
 * Mutable RGBA colour in four public floats: the no-argument constructor gives all zeros, alpha
 * included; the others take r, g, b, a or copy a colour, and set() overwrites in place.
 */
package com.prilanor.engine;

public final class Color {
	
	/**
	 * Shared instances with writable fields; changing one changes it for every user.
	 */
	public static final Color 
		 WHITE = new Color(1.0f,1.0f,1.0f,1.0f),
		 BLACK = new Color(0.0f,0.0f,0.0f,1.0f);

	public float alpha,
	   red,
	   green,
	   blue;
	   
	   public Color()
	   {
		   this.alpha = 0.0f;
		   this.red = 0.0f;
		   this.green = 0.0f;
		   this.blue = 0.0f;
	   }
	   
	   public Color(float r,float g,float b,float a) 
	   {
		   this.red = r; 
		   this.green = g; 
		   this.blue = b; 
		   this.alpha = a; 
	   }
	   
	   public Color(Color rgb) 
	   {
		   this.alpha = rgb.alpha; 
		   this.red = rgb.red; 
		   this.green = rgb.green; 
		   this.blue = rgb.blue; 
	   }
	   
	   public final void set(Color c)
	   {
		   alpha = c.alpha; 
		   red = c.red; 
		   green = c.green; 
		   blue = c.blue; 
	   }
	   
}
