/*
 * Integer rectangle with inclusive edges, plus a snapshot for change detection and references to a
 * mesh and its vertex buffer.
 */
package com.prilanor.engine;

import java.nio.FloatBuffer;

public final class Rect
{
	public int x, y, width, height;
	QuadMesh texture = null;
	FloatBuffer vertices = null;
	private int savedX, savedY, savedWidth, savedHeight;

	public Rect()
	{
		x = 0;
		y = 0;
		width = 0;
		height = 0;
	}

	/**
	 * The casts truncate toward zero: 2.7 becomes 2 and -2.7 becomes -2.
	 */
	public Rect(float x, float y, float width, float height)
	{
		this.x = (int)x;
		this.y = (int)y;
		this.width = (int)width;
		this.height = (int)height;
	}

	public Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void saveState()
	{
		savedX=x;
		savedY=y;
		savedWidth=width;
		savedHeight=height;
	}

	public final boolean contains(Vector2 p)
	{
		// Both edges count as inside: with x 0 and width 10, a p.x of 10 passes.
		if ((p.x<x)||(p.x>x+width))
		{
			return false;
		}
		else if ((p.y<y)||(p.y>y+height))
		{
			return false;
		}
		return true;
	}

	public final boolean intersects(Rect rect)
	{
		return (rect.x + rect.width >= x && rect.x <= x + width
		&& rect.y + rect.height >= y && rect.y <= y + height);
	}

	public final boolean isChanged()
	{
		// Before any saveState the snapshot is all zero, so only a zero rectangle reports
		// unchanged.
		return savedX != x || savedY != y || savedWidth != width || savedHeight != height;
	}

	final void clearRefs()
	{
		texture = null;
		vertices = null;
	}
}
