package com.prilanor.engine;

/**
 * One flag per texture stage, with stage 0 starting pressed.
 */
final class KeyState {
	  boolean[] pressed;

	  KeyState(GameRenderer renderer) {
	    
		    pressed = new boolean[renderer.stageCount];
		    pressed[0] = true;
	  }
	}
