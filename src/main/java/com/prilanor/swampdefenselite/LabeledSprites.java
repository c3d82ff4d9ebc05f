/*
 * Shows a small pop-up grid of sprites in cells around an origin tile, each with an optional text
 * label, growing in from a tenth of full size. layout must run first: it sizes every array, places
 * the boxes and sets the draw offset from the first sprite. animate then scales the boxes up each
 * frame until they reach full size. draw renders the sprites and labels, indexAt maps a point to
 * the box under it, and setLabel positions text against a box that layout has already placed.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

public final class LabeledSprites
{
  private SwampDefenseLite game;
  private String[] texts;
  public boolean enabled;
  private int count;
  private float scale;
  public Texture[] sprites;
  private Rect[] boxes;
  private Texture icon = null;
  private SceneManager batch;
  public Vector2 origin;
  private Vector2[] textOffsets;
  private Vector2 offset;

  public LabeledSprites(SwampDefenseLite game)
  {
    this.game = game;
    this.batch = SwampDefenseLite.sceneManager;
    this.offset = new Vector2();
  }

  public LabeledSprites(SwampDefenseLite game, Texture icon)
  {
    this.game = game;
    this.batch = SwampDefenseLite.sceneManager;
    this.icon = icon;
    this.offset = new Vector2();
  }

  /**
   * Returns the first box hit by a one-pixel rect at the point. The point is shifted by offset
   * because draw uses offset as the sprite origin, so each sprite appears up and left of its
   * stored rect. A miss, or a call before layout, gives -1.
   */
  public final int indexAt(Vector2 point) {
    for (int i = 0; i < this.count; i++) {
      if (this.boxes[i].intersects(new Rect((int)(point.x + this.offset.x), (int)(point.y + this.offset.y), 1, 1)))
        return i;
    }
    return -1;
  }

  public final void animate(float dt)
  {
    if ((!this.enabled) || (this.scale >= 1.0F))
      return;
    // Scale grows by 10 per second, so from layout's 0.1 it reaches full size in 0.09 s; with dt
    // 0.016 one step takes it from 0.1 to 0.26.
    this.scale += 10.0F * dt;
    // Past full size the scale clamps to 1 and each box takes the exact sprite size, which the int
    // casts in the scaled branch can fall short of.
    if (this.scale > 1.0F)
    {
      this.scale = 1.0F;
      for (int i = 0; i < this.count; i++)
      {
        this.boxes[i].height = this.sprites[i].height;
        this.boxes[i].width = this.sprites[i].width;
      }
      return;
    }
    for (int i = 0; i < this.count; i++)
    {
      this.boxes[i].height = (int)(this.sprites[i].height * this.scale);
      this.boxes[i].width = (int)(this.sprites[i].width * this.scale);
    }
  }

  public final void setLabel(int index, String text)
  {
    this.texts[index] = text;
    if (text == null)
      return;
    // Shorter labels start further right inside the box: four or more characters at the box x,
    // three at +3, two or fewer at +8, with y 30 below the box top. Offset is subtracted so the
    // text lines up with sprites drawn around that origin. Reads box positions, so layout must run
    // first; a null text only clears the label.
    if (text.length() > 3)
      this.textOffsets[index].x = (this.boxes[index].x - this.offset.x);
    else if (text.length() > 2)
      this.textOffsets[index].x = (this.boxes[index].x + 3.0F - this.offset.x);
    else
      this.textOffsets[index].x = (this.boxes[index].x + 8.0F - this.offset.x);
    this.textOffsets[index].y = (this.boxes[index].y + 30.0F - this.offset.y);
  }

  public final void draw(Color color)
  {
    if (!this.enabled)
      return;
    for (int i = 0; i < this.count; i++)
    {
      if (this.icon != null)
        this.batch.draw(this.icon, this.origin, color);
      this.batch.draw(this.sprites[i], this.boxes[i], null, color, 0.0F, this.offset, 0);
      if (this.texts[i] == null)
        continue;
      // Labels grow with the same scale as the sprites.
      this.batch.drawString(this.game.iconFont, this.texts[i], this.textOffsets[i], color, 0, Vector2.zero, this.scale, 0);
    }
  }

  public final void layout(Texture[] sprites, int count, int originX, int originY)
  {
    this.enabled = true;
    this.sprites = sprites;
    this.count = count;
    this.texts = new String[count];
    this.textOffsets = new Vector2[count];
    for (int i = 0; i < count; i++) 
      this.textOffsets[i] = new Vector2();
    this.origin = new Vector2(originX, originY);
    this.scale = 0.1F;
    this.boxes = new Rect[count];
    // baseX is one tile left of origin; all three cases start two tiles left, and only a count of
    // three or more starts one row higher.
    int baseX = originX - (int)this.game.tileSize.x;
    int startX;
    int startY;
    switch (count) {
      case 1:
        startX = baseX - (int)this.game.tileSize.x;
        startY = originY;
        break;
      case 2:
        startX = baseX - (int)this.game.tileSize.x;
        startY = originY;
        break;
      default:
        startX = baseX - (int)this.game.tileSize.x;
        startY = originY - (int)this.game.tileSize.y;
        break;
    }
    // A start row above the HUD height moves down one tile.
    int cy = startY < this.game.hud.height ? (int)(startY + this.game.tileSize.y) : startY;
    startX += 5;
    int cx = startX;
    // boxes fill a grid around the origin, skipping the origin cell itself
    for (int i = 0; i < count; i++) {
        this.boxes[i] = new Rect();
        this.texts[i] = null;
        // cx steps one tile before each box, so a row's first box lands at baseX + 5. With tile
        // 40, origin (200, 200), count 4 and a HUD shorter than 160, boxes go to x 165, 205 and
        // 245 on row 160, then the row wraps and box four sits at 165 on row 200; all of them then
        // get half a tile added.
        cx += (int)this.game.tileSize.x;
        this.boxes[i].x = cx;
        // The skip moves cx only after this box's x is set, so it pushes the next box past the
        // origin cell.
        if ((cx == baseX + 5) && (cy == originY))
            cx += (int)this.game.tileSize.x;

        this.boxes[i].y = cy;
        // A row holds three cells, from baseX + 5 to one tile right of origin; reaching that last
        // column wraps cx to startX on the next row.
        if (cx >= ((int)this.game.tileSize.x << 1) + baseX)
        {
            cy = (int)this.game.tileSize.y + cy;
            cx = startX;
        }
        this.boxes[i].height = ((int)(this.sprites[i].height * this.scale));
        this.boxes[i].width = ((int)(this.sprites[i].width * this.scale));
        this.boxes[i].x += ((int)(this.game.tileSize.x / 2.0F));
        this.boxes[i].y += ((int)(this.game.tileSize.y / 2.0F));
    }

    // Every box uses half of the first sprite's size as its draw origin, so count must be at least
    // one.
    this.offset.x = (this.sprites[0].width / 2);
    this.offset.y = (this.sprites[0].height / 2);
  }

  public final boolean hasLabel(int index)
  {
    return this.texts[index] != null;
  }
}
