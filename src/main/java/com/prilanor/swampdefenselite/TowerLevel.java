/*
 * Holds one tower type's stats, which Tower2 reads: base damage, reload time and range for level
 * one, the factors upgrade applies per level, and per-level animations, effects and damages
 * indexed by level minus one. It also holds a Cooldown that every tower of this type shares for
 * its firing sound.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

public final class TowerLevel
{
  public int levelCount;
  public int damage;
  public float reloadScale;
  public float rangeGrowth;
  public float damageScale;
  public float cooldownTime;
  public SpriteAnimation[] frames;
  public float range;
  public Texture icon;
  public Texture upgradeIcon;
  public int[] damages;
  public Effect[] projectiles;
  public Cooldown cooldown;

  /**
   * Arrays and the Cooldown are kept as passed rather than copied, so every tower given this
   * instance reads the same objects.
   */
  public TowerLevel(int levels, int damage, float cooldown, float damageScale, float reloadScale, float rangeGrowth, SpriteAnimation[] frames, Cooldown cr, float range, int[] damages, Effect[] projectiles, Texture icon, Texture upgradeIcon)
  {
    this.levelCount = levels;
    this.damageScale = damageScale;
    this.reloadScale = reloadScale;
    this.rangeGrowth = rangeGrowth;
    this.cooldown = cr;
    this.damage = damage;
    this.cooldownTime = cooldown;
    this.frames = frames;
    this.range = range;
    new Vector2(frames[0].currentFrame().width / 2, frames[0].currentFrame().height / 2);
    this.icon = icon;
    this.upgradeIcon = upgradeIcon;
    this.damages = damages;
    this.projectiles = projectiles;
  }
}
