package com.prilanor.engine;

import android.os.Vibrator;

public final class TransformState {
	public float[] values;
	int id;
	Vibrator vibrator = null;

		public TransformState()
		{
			values = new float[12];
		}
	
		/**
		 * Copies all 12 values and the vibrator reference into t; id is not copied.
		 */
		public final void copyTo(TransformState t)
		{
			for (int i = 0; i < 12; i++) {
				t.values[i] = values[i];
			}

			t.vibrator = vibrator;

		}
	
}
