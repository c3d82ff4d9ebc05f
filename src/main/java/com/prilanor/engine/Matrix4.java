/*
 * Wraps a 16-float matrix for android.opengl.Matrix, which uses column-major order; each mutating
 * helper sets dirty so the renderer sends it again as a uniform and clears the flag after the
 * upload.
 */
package com.prilanor.engine;

import android.opengl.Matrix;

public final class Matrix4
{
	public float[] values;
	public boolean dirty;
	/**
	 * Room for two matrices: 0..15 receives a rotation and 16..31 a copy of the target.
	 */
	private static float[] scratch;
	static
	{
		new Matrix4();
		scratch = new float[32];
	}

	public Matrix4()
	{
		values = new float[16];
		dirty = true;
		setIdentity(this);
		dirty = true;
	}

	public static void setIdentity(Matrix4 world)
	{
		Matrix.setIdentityM(world.values, 0);
		world.dirty = true;
	}

	public static void translate(Matrix4 target, float x, float y, float z)
	{
		Matrix.translateM(target.values, 0, x, y, 0);
		target.dirty = true;
	}

	public static void rotate(Matrix4 matrix, float angle, float x, float y, float z)
	{
		if (angle != 0)
		{
			Matrix.setRotateM(scratch, 0, angle, 0, 0, 1f);
			// multiplyMM must not write over its inputs, so the target is copied aside before
			// being overwritten with copy times rotation.
			System.arraycopy(matrix.values, 0, scratch, 16, 16);
			Matrix.multiplyMM(matrix.values, 0, scratch, 16, scratch, 0);
			matrix.dirty = true;
		}
	}

	public static void ortho(Matrix4 target, float left, float right, float bottom, float top, float near, float far)
	{
		Matrix.orthoM(target.values, 0, 0, right, bottom, 0, -1, 1f);
		target.dirty = true;
	}

	public static void multiply(Matrix4 result,Matrix4 matrix, Matrix4 matrix2)
	{
		Matrix.multiplyMM(result.values, 0, matrix.values, 0, matrix2.values, 0);
		result.dirty = true;
	}

	public static void scale(Matrix4 target, float x, float y, float z)
	{
		Matrix.scaleM(target.values, 0, x, y, z);
		target.dirty = true;
	}
}
