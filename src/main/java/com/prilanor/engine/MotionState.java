/*
 * Holds a 25-entry float array of input values and an optional vibrator, with static ints
 * numbering axes and buttons 0 to 21. copyTo overwrites another state with this one's values and
 * vibrator, while mergeInto folds this state into another, keeping the stronger non-zero reading
 * per entry.
 */
package com.prilanor.engine;

import android.os.Vibrator;

public final class MotionState {
	public float[] values;
	public boolean active;
	public static int  
	    NONE = 0,
	    LEFT_X = 1,
	    RIGHT_X = 2,
	    LEFT_Y = 3,
	    RIGHT_Y = 4,
	    LEFT_TRIGGER = 5,
	    RIGHT_TRIGGER = 6,
	    DPAD_RIGHT = 7,
	    DPAD_LEFT = 8,
	    DPAD_UP = 9,
	    DPAD_DOWN = 10,
	    BUTTON_SELECT = 11,
	    BUTTON_START = 12,
	    BUTTON_MENU = 13,
	    BUTTON_CENTER = 14,
	    BUTTON_B = 15,
	    BUTTON_X = 16,
	    BUTTON_Y = 17,
	    BUTTON_L1 = 18,
	    BUTTON_R1 = 19,
	    BUTTON_THUMBL = 20,
	    BUTTON_THUMBR = 21;
	int id;

	boolean refreshed = true;
	
	Vibrator vibrator = null;
	
	 public MotionState()
	 {
		 values = new float[25];
	 }

	 public final void clearValues()
	 {
		for (int i = 0; i < 25; i++) {
			values[i] = 0;
		}
	 }
	
	 public final void copyTo(MotionState item)
	 {
		for (int i = 0; i < 25; i++) {
			item.values[i] = values[i];
		}
		// The vibrator reference is always replaced, even with null.
		item.vibrator = vibrator;
	 }

	 // Takes over each value whose magnitude exceeds 0.1 and the target's current magnitude.
	 public final void mergeInto(MotionState item)
	 {
		 for (int i = 0; i < 25; i++) {
			 // Zero entries are skipped, so the target keeps its value there.
			 if (this.values[i] != 0) {

                 float magnitude = 0, targetMagnitude = 0;

                 if (this.values[i] > 0) {
                     magnitude = this.values[i];
                 } else {
                     magnitude = -this.values[i];
                 }

                 if (item.values[i] > 0) {
                     targetMagnitude = item.values[i];
                 } else {
                     targetMagnitude = -item.values[i];
                 }

                 // E.g. source -0.6 over target 0.4 copies -0.6; source 0.05 never copies; equal
                 // magnitudes keep the target's value.
                 if (magnitude > 0.1f && magnitude > targetMagnitude) {


                     item.values[i] = this.values[i];

                     // Only fills an empty vibrator, so the first merged source that has one keeps
                     // it.
                     if (item.vibrator == null) {
                         item.vibrator = this.vibrator;
                     }
                 }

             }
		 }	
	 }
}
