package com.prilanor.engine;

/**
 * One queued touch in design coordinates, with public fields and no synchronisation.
 */
final public class TouchSlot {
	  /**
	   * A fresh slot is at the design origin, with no pointers and not pressed.
	   */
	  public int x = 0;
	  public int y = 0;
	  public int pointerCount = 0;
	  public boolean pressed = false;

}
