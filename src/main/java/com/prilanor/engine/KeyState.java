package com.prilanor.engine;

/**
 * One flag per texture stage, with stage 0 starting enabled.
 */
final class KeyState {
	  boolean[] enabled;

	  KeyState(GameRenderer renderer) {
	    
		    enabled = new boolean[renderer.stageCount];
		    enabled[0] = true;
	  }
	}
