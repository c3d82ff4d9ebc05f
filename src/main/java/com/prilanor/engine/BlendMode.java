/*
 * Names the blend modes that the renderer's setBlendMode chooses among.
 */
package com.prilanor.engine;

public enum BlendMode {
	Additive, AlphaBlend, Multiply, NonPremultiplied, Opaque
}
