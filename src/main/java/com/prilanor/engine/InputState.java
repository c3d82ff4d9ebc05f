package com.prilanor.engine;

import android.os.Vibrator;

/**
 * Holds 25 float channels; clearValues, copyTo and mergeInto all assume at least 25 entries on
 * both sides.
 */
public final class InputState {
	public float[] values;
	public boolean active;
	public static int  
	    NONE = 0,
	    CODE_1 = 1,
	    CODE_2 = 2,
	    CODE_3 = 3,
	    CODE_4 = 4,
	    CODE_5 = 5,
	    CODE_6 = 6,
	    CODE_7 = 7,
	    CODE_8 = 8,
	    CODE_9 = 9,
	    CODE_10 = 10,
	    CODE_11 = 11,
	    CODE_12 = 12,
	    CODE_13 = 13,
	    CODE_14 = 14,
	    CODE_15 = 15,
	    CODE_16 = 16,
	    CODE_17 = 17,
	    CODE_18 = 18,
	    CODE_19 = 19,
	    CODE_20 = 20,
	    CODE_21 = 21;
	int sensorCount;

	boolean enabled = true;
	
	Vibrator vibrator = null;
	
	 public InputState()
	 {
		 values = new float[25];
	 }

	 public final void clearValues()
	 {
		for (int i = 0; i < 25; i++) {
			values[i] = 0;
		}
	 }
	
	 /**
	  * Overwrites all 25 values and the vibrator reference in item, including with null.
	  */
	 public final void copyTo(InputState item)
	 {
		for (int i = 0; i < 25; i++) {
			item.values[i] = values[i];
		}
		item.vibrator = vibrator;
	 }

	 // Takes over each value whose magnitude exceeds 0.1 and the target's current magnitude.
	 public final void mergeInto(InputState item)
	 {
		 for (int i = 0; i < 25; i++) {
			 // A zero in this state never overwrites the target. The target also keeps its
			 // vibrator unless it has none.
			 if (this.values[i] != 0) {

                 float val1 = 0, val2 = 0;

                 if (this.values[i] > 0) {
                     val1 = this.values[i];
                 } else {
                     val1 = -this.values[i];
                 }

                 if (item.values[i] > 0) {
                     val2 = item.values[i];
                 } else {
                     val2 = -item.values[i];
                 }

                 // Example: this = -0.5 and target = 0.3 gives 0.5 > 0.1 and 0.5 > 0.3, so the
                 // target becomes -0.5 and the sign is kept. This = 0.05 is never copied.
                 if (val1 > 0.1f && val1 > val2) {


                     item.values[i] = this.values[i];

                     if (item.vibrator == null) {
                         item.vibrator = this.vibrator;
                     }
                 }

             }
		 }	
	 }
}
