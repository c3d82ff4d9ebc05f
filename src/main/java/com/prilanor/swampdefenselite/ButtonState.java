/*
 * Plain per-button record used by ButtonGroup: bounds, frame textures, press-animation timing, the
 * disabled flag and fade-in progress.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Rect;
import com.prilanor.engine.Texture;

public final class ButtonState
{
			public Rect bounds=new Rect();
			public Texture[] frames;
			public int frameCount;
			public int frame;
			public float duration;
			public float speed;
			public float animTime;
			
			public boolean disabled;
			public float scale;
			public float progress;
}
