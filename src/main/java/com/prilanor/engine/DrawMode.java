/*
 * Lists the drawing modes as a fixed set of enum constants.
 */
package com.prilanor.engine;

public enum DrawMode {
	BackToFront, Begin, Deferred, Font, FrontToBack, Immediate, Texture
}
