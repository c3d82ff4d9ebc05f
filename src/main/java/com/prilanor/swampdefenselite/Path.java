/*
 * Stores a polyline as points scaled per axis and shifted by an origin. init must run first to
 * allocate storage. addPoint appends a point and grows the array one slot at a time when it is
 * full, and pointAt reads a point back. copyWithOffset rebuilds the path at scale 1 around a new
 * origin, and markPath rasterises each consecutive pair of points into a grid.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.MathUtil;
import com.prilanor.engine.Vector2;

public final class Path
{
  private Vector2[] points;
  int count = 0;
  private float scaleX;
  private float scaleY;
  private Vector2 origin;
  private int capacity;
  private SwampDefenseLite game;

  /**
   * An index at or past capacity returns Vector2.zero instead of throwing.
   */
  public final Vector2 pointAt(int index) {
    if (index >= this.capacity)
      return Vector2.zero;
    return this.points[index];
  }

  public final Path copyWithOffset(float x, float y)
  {
    // The copy has scale 1, so the stored points, already scaled, are truncated to int and shifted
    // by the new origin: at scale 2, an input of (3, 4) is stored as (6, 8), and an offset of (10,
    // 0) copies it as (16, 8).
    Path path = new Path();
    path.init(this.game, this.capacity, 1.0F, 1.0F);
    path.origin.x = x;
    path.origin.y = y;
    for (int i = 0; i < this.capacity; i++) {
      path.addPoint((int)this.points[i].x, (int)this.points[i].y);
    }
    return path;
  }

  public final void addPoint(int x, int y)
  {
    // When full, storage grows by exactly one slot and every point is copied, so each append past
    // the initial capacity copies the whole array.
    if (this.count == this.capacity) {
      Vector2[] newPoints = new Vector2[this.capacity + 1];
      for (int i = 0; i < this.capacity; i++) {
        newPoints[i] = new Vector2(this.points[i].x, this.points[i].y);
      }
      this.capacity += 1;
      this.points = newPoints;
    }
    // Stored as origin plus input scaled per axis: with origin (0, 0), scaleX 2 and scaleY 3, an
    // input of (5, 5) is stored as (10, 15).
    this.points[(this.count++)] = new Vector2(this.origin.x + x * this.scaleX, this.origin.y + y * this.scaleY);
  }

  public final void init(SwampDefenseLite game, int capacity, float scaleX, float scaleY)
  {
    this.capacity = capacity;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.points = new Vector2[capacity];
    // origin starts at zero; copyWithOffset sets it before adding points.
    this.origin = new Vector2(0.0F, 0.0F);
    this.game = game;
  }

  /**
   * Converts each segment back to grid cells clamped to the grid; each axis divides by its own
   * scale.
   */
  public final void markPath(int[][] grid) {
    // Needs at least two points; each pair i, i+1 is one segment, so three points mark two
    // segments.
    for (int i = 0; i < this.count - 1; i++) {
      int x0 = (int)MathUtil.clamp(this.points[i].x / this.scaleX - this.origin.x, 0.0F, this.game.gridSize.x - 1.0F);
      int y0 = (int)MathUtil.clamp(this.points[i].y / this.scaleY - this.origin.y, 0.0F, this.game.gridSize.y - 1.0F);
      int x1 = (int)MathUtil.clamp(this.points[(i + 1)].x / this.scaleX - this.origin.x, 0.0F, this.game.gridSize.x - 1.0F);
      int y1 = (int)MathUtil.clamp(this.points[(i + 1)].y / this.scaleY - this.origin.y, 0.0F, this.game.gridSize.y - 1.0F);
      SwampDefenseLite.markPath(grid, x0, y0, x1, y1);
    }
  }
}
