/*
 * Runs one placed tower. setType loads stats, per-level animations, the hitbox and the pooled
 * shots from a TowerLevel. place puts the tower on a grid cell and marks that cell 2, upgrade
 * recomputes range, damage, reload and power for a level, and demolish resets the tower and clears
 * its cell. Each update picks a target, turns toward it, launches a pooled shot once reload has
 * run out, and spawns pulses beside flying shots when the level's projectile has a shoot
 * animation. setType must run before place or upgrade, since it creates the rects they use.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

public final class Tower2
{
  /**
   * Taken from the TowerLevel, so every tower of one type shares this object and its throttling.
   */
  private Cooldown cooldown;
  SceneManager batch;
  float power;
  private float reloadTimer;
  private float reloadTime;
  private float angle;
  float facing;
  private int damage;
  private float rangeSq;
  public float range;
  SpriteAnimation[] animations;
  public Vector2 pivot;
  public Vector2 position;
  Rect hitbox;
  Rect rangeBox;
  Vector2 origin;
  public int level;
  public boolean idle;
  private Vector2 scratchA;
  private Vector2 scratchB;
  public boolean built;
  Texture canvas;
  float buildProgress;
  public Vector2 tilePos;
  private float pulseTimer;
  SwampDefenseLite game;
  int projectileCount;
  /**
   * Pulse pool with one row of projectileCount entries per shot slot; entries stay null until
   * setType or upgrade fills them, which happens only when the level's projectile has a shoot
   * animation.
   */
  PulseEffect[][] bullets;
  /**
   * Pool of five shots reused by update; a shot is free when it is not active.
   */
  public Tower[] projectiles;
  public Enemy target;
  public TowerLevel type;
  private Rect bounds;

  /**
   * Builds the shot pool and the pulse array; rects, animations and stats are left to setType.
   */
  public Tower2(SwampDefenseLite game, Texture towerCanvas)
  {
    this.level = 1;
    this.projectileCount = 30;
    this.tilePos = new Vector2();
    this.game = game;
    this.batch = SwampDefenseLite.sceneManager;
    this.built = false;
    this.canvas = towerCanvas;
    this.projectiles = new Tower[5];
    this.position = new Vector2();
    this.bullets = new PulseEffect[5][this.projectileCount];
    for (int i = 0; i < 5; i++)
      this.projectiles[i] = new Tower(game);
    this.scratchA = new Vector2();
    this.scratchB = new Vector2();
  }

  /**
   * Keeps range, rangeSq and the square range box in step: range 60 gives rangeSq 3600, a 120 by
   * 120 box and origin (60, 60). Needs rangeBox and hitbox from setType.
   */
  private void setRange(float newRange)
  {
    this.range = newRange;
    this.rangeSq = (newRange * newRange);
    Rect box = this.rangeBox;
    this.rangeBox.width = ((int)newRange << 1);
    box.height = this.rangeBox.width;
    this.rangeBox.x = this.hitbox.x;
    this.rangeBox.y = this.hitbox.y;
    this.origin.x = (this.rangeBox.width / 2);
    this.origin.y = (this.rangeBox.width / 2);
  }

  /**
   * Resets stats to level one and frees the grid cell; the cell column is divided by tileSize.x
   * and the row by tileSize.y.
   */
  public final void demolish()
  {
    if (!this.built)
      return;
    this.damage = this.type.damage;
    this.reloadTime = this.type.cooldownTime;
    setRange(this.type.range);
    this.level = 1;
    this.built = false;
    this.target = null;
    this.game.gameScreen.grid[((int)(this.position.x / this.game.tileSize.x))][((int)(this.position.y / this.game.tileSize.y))] = 0;
  }

  public final void update(float dt)
  {
    if (!this.built)
      return;
    if (this.buildProgress < 1.0F)
    {
      // Build progress rises by 8 per second and is capped at 1, so a full build takes 0.125 s.
      this.buildProgress += dt * 8.0F;
      if (this.buildProgress > 1.0F)
        this.buildProgress = 1.0F;
    }
    this.animations[(this.level - 1)].advance(dt);
    for (int i = 0; i < 5; i++)
      if (this.projectiles[i].active)
        this.projectiles[i].update(dt);
    // scratchA holds the tower centre, position plus pivot, which is used for targeting and as the
    // muzzle below.
    Vector2.add(this.position, this.pivot, this.scratchA);
    LevelScreen gameScreen = this.game.gameScreen;
    Vector2 towerPos = this.scratchA;
    // The squared range is widened by 1.25, about 1.118 on distance: range 100 gives 12500, so
    // enemies up to about 111.8 away count.
    float rangeSq = this.rangeSq * 1.25F;
    Enemy selected = null;
    float closest = 1E08F;
    // the marked enemy wins while in range, otherwise the closest living enemy in range
    search:
    {
      if ((gameScreen.targetEnemy != null) && (gameScreen.targetEnemy.alive))
      {
        Vector2.add(gameScreen.targetEnemy.position, gameScreen.targetEnemy.centerOffset, gameScreen.scratchPosition);
        gameScreen.scratchPosition.subtractInPlace(towerPos);
        if (gameScreen.scratchPosition.lengthSquared() <= rangeSq)
        {
          selected = gameScreen.targetEnemy;
          break search;
        }
      }
      for (int i = 0; i < gameScreen.enemySlots; i++)
      {
        if (gameScreen.enemies[i].alive)
        {
          Vector2.add(gameScreen.enemies[i].position, gameScreen.enemies[i].centerOffset, gameScreen.scratchPosition);
          gameScreen.scratchPosition.subtractInPlace(towerPos);
          float distSq = gameScreen.scratchPosition.lengthSquared();
          if (distSq < closest)
          {
            selected = gameScreen.enemies[i];
            closest = distSq;
          }
        }
      }
      // closest starts at 1E08, so with no living enemy, or none near enough, nothing is selected.
      if (closest > rangeSq)
        selected = null;
    }
    // The marked enemy, or null when both are null, replaces the target at once. Otherwise a held
    // target is kept until it leaves the widened radius, and only then is it swapped for the
    // search result.
    if (selected == gameScreen.targetEnemy)
      this.target = selected;
    else if (this.target == null)
    {
      this.target = selected;
    }
    else
    {
      Vector2.add(this.target.position, this.target.centerOffset, this.scratchB);
      this.scratchB.subtractInPlace(this.scratchA);
      if (this.scratchB.lengthSquared() > this.rangeSq * 1.25F)
        this.target = selected;
    }
    if (this.target != null)
    {
      Vector2.add(this.target.position, this.target.centerOffset, this.scratchB);
      Vector2.subtract(this.scratchA, this.scratchB, this.scratchB);
      // scratchB points from the target to the tower, atan2 takes x before y, 3pi/2 is subtracted,
      // and the result is wrapped into 0 to 2pi. A target straight to the right gives -pi/2 -
      // 3pi/2 = -2pi, wrapped to about 0; a target at larger y straight below gives pi - 3pi/2,
      // wrapped to 3pi/2.
      this.angle = ((float)(Math.atan2(this.scratchB.x, this.scratchB.y) - 4.71238898038469));
      while (this.angle > 6.2831855F)
        this.angle -= 6.2831855F;
      while (this.angle < 0.0F)
        this.angle += 6.2831855F;
      this.facing = this.angle;
      if (this.reloadTimer <= 0.0F)
      {
        // The timer restarts before the search for a free shot, so with all five shots in flight
        // this reload passes without firing.
        this.reloadTimer = this.reloadTime;
        for (int i = 0; i < 5; i++)
        {
          if (this.projectiles[i].active)
            continue;
          Tower shot = this.projectiles[i];
          Vector2 muzzle = this.scratchA;
          // Shot angle is pi/2 minus facing, so facing 0 fires with angle pi/2.
          float shotAngle = -(this.facing - 1.5707964F);
          Enemy shotTarget = this.target;
          int shotDamage = this.damage;
          float shotRangeSq = this.rangeSq;
          Effect effect = this.type.projectiles[(this.level - 1)];
          shot.active = true;
          shot.effect = effect;
          shot.position = new Vector2(muzzle.x, muzzle.y);
          shot.damage = shotDamage;
          shot.speed = effect.range;
          shot.anim = new SpriteAnimation(effect.idleAnim);
          shot.advancing = false;
          shot.aiming = effect.flying;
          shot.angle = shotAngle;
          SpriteAnimation trail = effect.shootAnim;
          shot.splashRadius = effect.damage;
          shot.turnRate = effect.cooldown;
          // The shot gets the squared range without the 1.25 widening.
          shot.range = shotRangeSq;
          shot.target = shotTarget;
          // The aim point is the target centre at the moment of firing, and velocity is the unit
          // vector from the muzzle toward it.
          shot.aimPoint = new Vector2(shotTarget.position.x, shotTarget.position.y);
          shot.aimPoint.addInPlace(shotTarget.centerOffset);
          shot.center = new Vector2();
          shot.bounds = new Rect((int)shot.position.x, (int)shot.position.y, shot.anim.currentFrame().width, shot.anim.currentFrame().height);
          shot.center.x = shot.anim.currentFrame().width / 2.0F;
          shot.center.y = shot.anim.currentFrame().height / 2.0F;
          shot.velocity = new Vector2();
          Vector2.subtract(shot.aimPoint, shot.position, shot.velocity);
          shot.velocity.normalize();
          // a spin speed of -1 means the shot faces its flight direction
          if (shot.turnRate == -1.0F)
            shot.angle = (float)(Math.atan2(shot.velocity.y, shot.velocity.x) + 1.5707963705062866);
          // Restarts the current level's tower animation so it plays once per shot.
          SpriteAnimation shootAnim = this.animations[(this.level - 1)];
          shootAnim.elapsed = 0.0F;
          shootAnim.loopsDone = 0;
          shootAnim.loopCount = 1;
          Cooldown sound = this.cooldown;
          // The sound plays only when the shared cooldown has run out, and then restarts it, so
          // towers of one type firing together play it once.
          if (sound.remaining <= 0.0F)
          {
            sound.owner.play();
            sound.remaining = sound.duration;
          }
          // At most one shot leaves per reload.
          break;
        }
      }
      else
      {
        this.reloadTimer -= dt;
      }
    }
    else if (this.reloadTimer > 0.0F)
    {
      this.reloadTimer -= dt;
    }
    // Levels whose projectile has no shoot animation get no pulses, and the pulse timer does not
    // run for them.
    if (this.type.projectiles[(this.level - 1)].shootAnim == null)
      return;
    this.type.projectiles[(this.level - 1)].shootAnim.advance(dt);
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < this.projectileCount; j++)
        if (this.bullets[i][j].active)
          this.bullets[i][j].update(dt);
    // Every 0.04 s each active shot activates its first free pulse, so each shot gets at most 25
    // pulses per second.
    if (this.pulseTimer <= 0.0F)
    {
      for (int i = 0; i < 5; i++)
      {
        if (!this.projectiles[i].active)
          continue;
        for (int j = 0; j < this.projectileCount; j++)
        {
          if (this.bullets[i][j].active)
            continue;
          Vector2 pos = new Vector2(this.projectiles[i].position.x, this.projectiles[i].position.y);
          // The pulse sits 30 units from the shot along (sin(-angle), cos(-angle)), so angle 0
          // adds 30 to y.
          pos.x += ((float)Math.sin(-this.projectiles[i].angle) * 30.0F);
          pos.y += ((float)Math.cos(-this.projectiles[i].angle) * 30.0F);
          PulseEffect pulse = this.bullets[i][j];
          // position is set so the pulse centre lands on pos, and bounds take that centre point.
          pulse.position.x = pos.x - pulse.center.x;
          pulse.position.y = pos.y - pulse.center.y;
          pulse.bounds.x = (int)(pulse.position.x + pulse.center.x);
          pulse.bounds.y = (int)(pulse.position.y + pulse.center.y);
          pulse.active = true;
          pulse.timeLeft = pulse.duration;
          pulse.scale = 0.5F;
          pulse.angle = 0.0F;
          pulse.tint.red = 1.0F;
          pulse.tint.alpha = 1.0F;
          pulse.tint.blue = 1.0F;
          pulse.tint.green = 1.0F;
          // At scale 0.5 the bounds equal the centre values: centre 16 gives width 16, half of a
          // 32-wide frame.
          pulse.bounds.width = (int)(pulse.center.x * 2.0F * pulse.scale);
          pulse.bounds.height = (int)(pulse.scale * (pulse.center.y * 2.0F));
          break;
        }
      }
      this.pulseTimer = 0.04F;
    }
    this.pulseTimer -= dt;
  }

  public final void place(float worldX, float worldY)
  {
    this.position.x = worldX;
    this.position.y = worldY;
    // The hitbox corner sits half its size right and down of position, matching setType.
    this.hitbox.x = ((int)worldX + this.hitbox.width / 2);
    this.hitbox.y = ((int)worldY + this.hitbox.height / 2);
    this.built = true;
    this.rangeBox.width = ((int)this.range << 1);
    this.rangeBox.height = this.rangeBox.width;
    this.rangeBox.x = this.hitbox.x;
    this.rangeBox.y = this.hitbox.y;
    // tilePos keeps the fractional cell and the grid index truncates it: tile 40 and world (120,
    // 80) give cell (3, 2), which stays 2 until demolish sets it back to 0.
    this.tilePos.x = (worldX / this.game.tileSize.x);
    this.tilePos.y = (worldY / this.game.tileSize.y);
    this.game.gameScreen.grid[((int)this.tilePos.x)][((int)this.tilePos.y)] = 2;
    this.bounds.x = ((int)this.position.x);
    this.bounds.y = ((int)this.position.y);
  }

  public final void upgrade(int newLevel)
  {
    // newLevel must be at least 1, since level - 1 indexes the per-level arrays; values above
    // levelCount clamp to it.
    if (newLevel > this.type.levelCount)
      newLevel = this.type.levelCount;
    setRange(this.type.range);
    // Range compounds from the base, pass i multiplying by 1 + rangeGrowth * i: base 100 and
    // growth 0.1 give 100, 110, then 132 at level 3.
    for (int i = 0; i < newLevel; i++)
      setRange(this.range + this.range * this.type.rangeGrowth * i);
    // Damage is base * (1 + damageScale * (level - 1) * 1.1): base 10, scale 0.5 and level 3 give
    // 10 + 11 = 21.
    this.damage = (int)(this.type.damage + this.type.damage * (this.type.damageScale * (newLevel - 1) * 1.1F));
    this.reloadTime = this.type.cooldownTime;
    // Reload time is divided by reloadScale once per level above the first, so reloadScale above 1
    // fires faster.
    for (int i = 1; i < newLevel; i++)
      this.reloadTime /= this.type.reloadScale;
    this.power = 0.0F;
    // Power is the sum of the damages for levels 1 to newLevel, divided by 1.25: {8, 12} at level
    // 2 gives 16.
    for (int i = 0; i < newLevel; i++)
      this.power += (float)this.type.damages[i];
    this.power /= 1.25F;
    this.idle = false;
    this.level = newLevel;
    if (this.type.projectiles[(this.level - 1)].shootAnim == null)
      return;
    // Pulses are rebuilt from the new level's shoot frame, with half its width and height as the
    // centre.
    for (int j = 0; j < this.projectileCount; j++)
      for (int i = 0; i < 5; i++)
        this.bullets[i][j] = new PulseEffect(1, this.type.projectiles[(this.level - 1)].shootAnim.currentFrame().width / 2, this.type.projectiles[(this.level - 1)].shootAnim.currentFrame().height / 2);
  }

  public final void setType(TowerLevel towerType)
  {
    this.cooldown = towerType.cooldown;
    this.type = towerType;
    this.rangeBox = new Rect();
    this.animations = new SpriteAnimation[towerType.levelCount];
    for (int i = 0; i < towerType.levelCount; )
    {
      this.animations[i] = new SpriteAnimation(towerType.frames[i]);
      i++;
    }
    this.damage = towerType.damage;
    this.reloadTime = towerType.cooldownTime;
    // The hitbox and pivot come from the first level's current frame.
    this.hitbox = new Rect((int)this.position.x + this.animations[0].currentFrame().width / 2, (int)this.position.y + this.animations[0].currentFrame().height / 2, this.animations[0].currentFrame().width, this.animations[0].currentFrame().height);
    this.pivot = new Vector2(this.animations[0].currentFrame().width / 2, this.animations[0].currentFrame().height / 2);
    this.range = towerType.range;
    this.rangeSq = (towerType.range * towerType.range);
    // Replacing the whole pool drops any shots in flight.
    this.projectiles = new Tower[5];
    int j;
    if (towerType.projectiles[0].shootAnim != null)
    {
      for (j = 0; j < this.projectileCount; j++)
        for (int i = 0; i < 5; i++)
          this.bullets[i][j] = new PulseEffect(1, towerType.projectiles[0].shootAnim.currentFrame().width / 2, towerType.projectiles[0].shootAnim.currentFrame().height / 2);
    }
    for (j = 0; j < 5; j++)
      this.projectiles[j] = new Tower(this.game);
    // Starting power is the first level's damage divided by 1.25, the value upgrade computes for
    // level 1.
    this.power = (towerType.damages[0] / 1.25F);
    this.target = null;
    this.buildProgress = 1.0F;
    this.origin = new Vector2();
    Vector2 center = this.origin;
    this.origin.x = (this.canvas.width / 2);
    center.y = (this.canvas.width / 2);
    this.bounds = new Rect((int)this.position.x, (int)this.position.y, this.hitbox.width, this.hitbox.height);
  }

  public final boolean intersects(Rect rect)
  {
    // An unbuilt tower never collides.
    if (!this.built)
      return false;
    return this.hitbox.intersects(rect);
  }
}
