/*
 * Static float helpers: max and min forward to Math, while clamp caps at max and floors at zero,
 * e.g. clamp(12, 0, 10) gives 10.
 */
package com.prilanor.engine;

public final class MathUtil { 

	static {
		// Constructing a Vector2 at class load makes Vector2 initialise before any MathUtil method
		// runs.
		new Vector2();
	}

	public static final float max(float a, float b)
	{
	       return Math.max (a, b);
	}  

	 // Values below zero clamp to 0; the min argument is not consulted.
	 public static final float clamp(float value, float min, float max)
     {
           if (value > max){
               return max;
           }
           else if (value < 0.0f){
               return 0.0f;
           }
           else{
               return value;
           }
       }

	 public static final float min(float a, float b)
     {
           return Math.min(a, b);
     }

}
