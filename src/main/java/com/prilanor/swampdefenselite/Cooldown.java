/*
 * Throttles a shared sound: tick counts remaining down by frame time, and a caller plays the sound
 * only once remaining is zero or below, then restarts it from duration.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.SoundEffect;
import com.prilanor.engine.GameActivity;

public final class Cooldown
{
  float duration;
  float remaining;
  SoundEffect owner;

  public Cooldown(SoundEffect owner)
  {
    duration = 0.1F;
    this.owner = owner;
    if (((SwampDefenseLite)GameActivity.scene).storeType == Market.EMARKET_BLACKBERRY)
      duration = 0.5F;
  }

  final void tick(float dt)
  {
    if (this.remaining > 0.0F)
      this.remaining -= dt;
  }
}
