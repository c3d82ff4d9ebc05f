/*
 * Mutable 2D float vector whose static operations write into a result supplied by the caller,
 * while the in-place variants change this vector. Each result component depends only on the
 * matching input components, so a result may alias an input; for example, add(a, b, a) adds b into
 * a.
 */
package com.prilanor.engine;

public final class Vector2 {
	/**
	 * One shared instance is made in the static block, and because its fields are public, any
	 * write to it is seen wherever it is used.
	 */
	public static Vector2 zero;
	public float x;
	public float y;

	public Vector2() {
		this.x = 0.0f;
		this.y = 0.0f;
	}

	public Vector2(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	public static void scale(final Vector2 q, final float scale, final Vector2 r) {
		r.x = q.x * scale;
		r.y = q.y * scale;
	}

	public static void subtract(final Vector2 left, final Vector2 right, final Vector2 result) {
		result.x = left.x - right.x;
		result.y = left.y - right.y;
	}

	public static void add(final Vector2 left, final Vector2 right, final Vector2 result) {
		result.x = left.x + right.x;
		result.y = left.y + right.y;
	}

	// Returns 1 instead of 0 for a zero vector so callers can divide by it safely
	public final float length() {
		float result = (float) Math.sqrt(this.x * this.x + this.y * this.y);
		if (result == 0.0f) {
			result = 1.0f;
		}
		return result;
	}

	public final void scaleInPlace(final float scale) {
		this.x *= scale;
		this.y *= scale;
	}

	public final void subtractInPlace(final Vector2 right) {
		this.x -= right.x;
		this.y -= right.y;
	}

	/**
	 * Multiplies by the reciprocal of length, so (3, 4) has length 5 and becomes (0.6, 0.8), while
	 * a zero vector stays zero.
	 */
	public final Vector2 normalize() {
		final float length = this.length();
		this.x *= 1.0f / length;
		this.y *= 1.0f / length;
		return this;
	}

	public final void addInPlace(final Vector2 right) {
		this.x += right.x;
		this.y += right.y;
	}

	/**
	 * Uses no square root and, unlike length, returns 0 for a zero vector.
	 */
	public final float lengthSquared() {
		return this.x * this.x + this.y * this.y;
	}

	static {
		Vector2.zero = new Vector2();
	}
}
