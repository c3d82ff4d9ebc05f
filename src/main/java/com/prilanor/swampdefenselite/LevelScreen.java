/*
 * Runs one level of a tower defense game. load builds the textures, animations, tower and enemy
 * types, and fixed pools of 50 towers and 50 pulse effects. applyLevel or loadGame then binds a
 * level's grid, map and enemy paths. Each frame, update turns taps into builds, upgrades, sales,
 * target choices and menu actions, then counts down to the next wave, spawns from the queue
 * startWave filled, moves enemies and updates towers. finishWave runs when the last wave is passed
 * or lives run out. draw renders the world through renderWorld, dimmed behind any overlay, and
 * saveGame and loadGame store a run as XML.
 */
package com.prilanor.swampdefenselite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.prilanor.engine.BlendMode;
import com.prilanor.engine.Color;
import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SoundEffect;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;
import com.prilanor.engine.XmlUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * All per-level state lives in fields shared by update, draw and the save code. load must run once
 * before any other method, because it creates the pools, types, panels and positions that the rest
 * reads without null checks.
 */
public final class LevelScreen extends Screen {

    /**
     * Single-frame animation drawn for every active pulse effect; renderWorld reaches it through
     * game.gameScreen.
     */
    private SpriteAnimation explosionAnim;
    /**
     * Set by finishWave when the level is won or lost. While it is true, update skips the
     * simulation and runs the end menus instead, and draw dims the world and shows the result
     * screen.
     */
    private boolean waveOver;
    private Texture gameOverTex;
    /**
     * Position in enemyQueue of the next enemy to spawn; startWave sets it to 0, each spawn
     * advances it by one, and it is saved so a loaded run resumes the queue where it stopped.
     */
    private int spawnIndex = 0;
    private SpriteAnimation rocket2Anim, rocket3Anim;
    private Vector2 scoreValuePos, scoreLabelPos, missedLabelPos, killedLabelPos, waveLabelPos, timeLabelPos,
            spentLabelPos, missedValuePos, killedValuePos, waveValuePos, timeValuePos, spentValuePos,
            highscoreLabelPos, highscoreValuePos;
    /**
     * Run counters. onEnemyRemoved raises killedEnemies and moneyBonus for kills and lostEnemies
     * for escapes, and every build and upgrade adds its price to spentMoney; finishWave turns the
     * first three and the wave into the score.
     */
    private int killedEnemies, lostEnemies, moneyBonus, spentMoney;
    /**
     * Seconds of unpaused play, counted once per frame; the game over screen shows it as minutes
     * and seconds and saveGame stores it.
     */
    private float gameTime;
    private Texture pauseTex;
    private Vector2 gameOverPos, reachedWavePos, unlockedPos;

    /**
     * Money given when the level is loaded and again on reset.
     */
    private int startMoney = 300;
    /**
     * Size of the tower pool; a build always takes the first slot whose tower is not built, so at
     * most this many towers can stand at once.
     */
    private int towerCount = 50;
    /**
     * Set once the wave limit is passed; update then reuses pauseMenu's buttons and the purchase
     * button in place of play, and draw dims the world behind them.
     */
    private boolean showMenu = false;
    private Texture stopTex;
    /**
     * Fades the stop sign: a tap on a blocked tile sets it to 1 and each simulation pass lowers it
     * by 2 per second, so at normal speed the sign shows for half a second.
     */
    private float flashTimer;
    private Vector2 stopOffset;
    /**
     * Set by finishWave when the win unlocked the next level, so the end screen can announce it.
     */
    private boolean unlockedNextLevel;
    /**
     * previousHighscore stays -1 unless finishWave just beat the stored score; draw uses that to
     * choose between the Score and New Highscore labels.
     */
    private int maxWave, previousHighscore, score;
    private ButtonGroup levelEndMenu, pauseMenu;
    /**
     * Pool of 50 explosion effects, reused by spawnParticle and drawn with additive blending.
     */
    private PulseEffect[] particles;
    public Texture healthBarTex;
    private Texture purchaseButtonTex;
    /**
     * Enemy types in spawn order for the current wave, one entry per enemy slot.
     */
    private EnemyType[] enemyQueue;
    private Tower2[] towers;
    /**
     * Enemies per wave. startWave sizes both the enemy pool and the queue from it, so enemySlots,
     * the starting enemiesToSpawn and the queue length all equal it.
     */
    private int enemyLimit = 10;
    /**
     * spawnInterval is the wait between spawns and waveDelay the pause before a wave; newWaveTimer
     * counts that pause down to 0, and spawning and movement run only while it is 0.
     */
    private float spawnCooldown = 0.0f, spawnInterval = 1f, waveDelay = 5f, newWaveTimer = 5f;
    /**
     * Each tower type's sound wrapped in a Cooldown and handed to its TowerLevel; update ticks all
     * five once per frame, outside the fast-forward passes.
     */
    private Cooldown busterSound, maggieSound, joeSound, hankSound, flintSound;
    private Vector2 nextWaveIconPos, livesTextPos, nextWaveTextPos;

    /**
     * Screen rectangle of the speed toggle: renderWorld draws maxSpeedIcon0 or maxSpeedIcon1 in
     * it, and update flips fastForward when a new press lands inside.
     */
    private Rect sellRect;
    private Vector2 moneyIconPos, wavesIconPos, moneyTextPos, wavesTextPos, heartIconPos;
    /**
     * When true, update runs the simulation twice per frame; an enemy reaching the end turns it
     * off.
     */
    private boolean fastForward = false;

    /**
     * Scratch colour filled each frame from the scene colour and flashTimer before the stop sign
     * is drawn.
     */
    private Color flashColor;
    /**
     * towerPanel offers the tower types on a free tile; upgradePanel offers sell and upgrade for a
     * selected tower. update hit-tests both with indexAt, and the slot indexes must match the
     * layouts.
     */
    private LabeledSprites towerPanel, upgradePanel;
    private Texture sellIcon, upgradeIcon, noUpgradeIcon, maxUpgradeIcon, maxSpeedIcon0, maxSpeedIcon1, heartIcon,
            moneyIcon, wavesIcon, speedReducerTex, speedReducerBossTex, pointerTex;
    private SpriteAnimation enemy1Anim, enemy2Anim, enemy3Anim, enemy4Anim, enemy5Anim, enemy6Anim, boss1Anim, boss2Anim;
    private Texture positionCircleTex, positionSquareTex;
    private SpriteAnimation revolverShot, speedShotAnim, electroShotAnim, siebShot, nudelholzShot, pfanneShot,
            rocket1Shot, smokeAnim;

    Texture mapTex;
    SpritePool resources;
    public int enemySlots;
    public int lives = 10;
    public int wave = 1;
    public Enemy[] enemies;
    /**
     * Tile grid from the level data, indexed [column][row]; update opens the build panel only on
     * tiles holding 0 and shows the stop sign on tiles holding neither 0 nor 2.
     */
    public int[][] grid;
    /**
     * Enemy marked by the pointer; a second tap on it clears it, and onEnemyRemoved clears it when
     * that enemy leaves play.
     */
    public Enemy targetEnemy;
    public boolean paused = false;
    Vector2 scratchPosition;

    /**
     * Enemies of the current wave not yet spawned; the wave can only end once it reaches 0.
     */
    private int enemiesToSpawn;
    private int money;
    /**
     * Index of the tower whose upgrade panel is open or that was just built, -1 for none. It must
     * hold a valid index while upgradePanel is enabled, since update reads towers[selectedTower]
     * on every frame then.
     */
    private int selectedTower = -1;
    /**
     * Free play continues past maxWave; finishWave then leaves the stored score and unlocks alone.
     */
    private boolean freePlay = false;
    /**
     * Recomputed after each spawn step as no enemy being alive; together with enemiesToSpawn at 0
     * it ends the wave on the next pass.
     */
    private boolean allSpawned = false;
    /**
     * The five tower types, compared by identity when saving and rebuilt by code in loadGame.
     */
    private TowerLevel revolverTower, siebTower, rocketTower, electroTower, slowTower;
    private EnemyType enemy1Type, enemy2Type, enemy3Type, enemy4Type, enemy5Type, enemy6Type, boss1Type, boss2Type;
    private Vector2 pointerPos = new Vector2();
    // colour of the text shadow drawn behind the hud labels
    private Color shadowColor = new Color(Color.BLACK);
    private Vector2 pausePos, purchasePos;
    /**
     * HUD strings, rebuilt in renderWorld every frame from the current values.
     */
    private String moneyText, waveText, nextWaveText, livesText;
    private SwampDefenseLite game;
    private SceneManager batch;

    /**
     * Only stores the game and the shared scene manager; everything else is created in load, which
     * has to run before update or draw.
     */
    public LevelScreen(SwampDefenseLite game) {
        this.game = game;
        this.batch = SwampDefenseLite.sceneManager;
        this.scratchPosition = new Vector2();
    }

    /**
     * Computes the score and records results on the current LevelData. The score is 20 per kill,
     * minus 20 per miss, plus 10 per point of moneyBonus, plus 600 per wave: 30 kills, 2 misses, a
     * bonus of 450 and wave 6 give 600 - 40 + 4500 + 3600 = 8660.
     */
    private void finishWave() {
        this.waveOver = true;
        this.score = (this.killedEnemies * 20 + -this.lostEnemies * 20 + this.moneyBonus * 10 + this.wave * 600);
        // Both are reset before the checks, so a run that does not beat the stored score shows the
        // plain Score label and no unlock message.
        this.previousHighscore = -1;
        this.unlockedNextLevel = false;
        // Free play never touches the stored highscore or unlocks levels; it only updates
        // bestWave below.
        if (!this.freePlay) {
            // Only a strictly higher score replaces the stored one. The old value moves into
            // previousHighscore; even a stored 0 is >= 0, so draw then shows New Highscore.
            if (this.score > this.game.levels[this.game.currentLevel].score) {
                this.previousHighscore = this.game.levels[this.game.currentLevel].score;
                this.game.levels[this.game.currentLevel].score = this.score;
            }
            // On a win update has already advanced wave one past maxWave, which applyLevel sets
            // from difficulty, so wave - 1 == difficulty means every wave was beaten: with 20
            // waves this runs with wave 21. A loss leaves wave at the wave being played. The next
            // level must exist and still be locked.
            if ((this.wave - 1 == this.game.levels[this.game.currentLevel].difficulty) && (this.game.currentLevel < this.game.levelCount - 1)
                    && this.game.levels[(this.game.currentLevel + 1)].locked) {
                this.unlockedNextLevel = true;
                this.game.levels[(this.game.currentLevel + 1)].locked = false;
            }
        }
        // bestWave holds the highest wave reached on this level, whether the game was won, lost
        // or in free play.
        if (this.wave > this.game.levels[this.game.currentLevel].bestWave) {
            this.game.levels[this.game.currentLevel].bestWave = this.wave;
        }
    }


    /**
     * Prepares wave number wave: allocates enemySlots fresh Enemy objects and a queue of the same
     * length, resets spawnIndex and enemiesToSpawn, and fills the queue by wave number. It does
     * not touch newWaveTimer or the run counters, so callers set the countdown themselves.
     */
    private void startWave(int wave) {
        this.enemySlots = this.enemyLimit;
        this.enemiesToSpawn = this.enemySlots;
        this.wave = wave;
        // Replacing the array drops any enemy still alive; loadGame relies on this, calling
        // startWave before it respawns the saved enemies.
        this.enemies = new Enemy[this.enemySlots];
        this.spawnIndex = 0;
        this.enemyQueue = new EnemyType[this.enemySlots];
        int k = 0;
        while (k < this.enemySlots) {
            this.enemies[k] = new Enemy(this.game);
            k++;
        }
        int j;
        // Waves 1 and 2 are all enemy1Type; the waves listed next are split into thirds, multiples
        // of 10 up to 200 into halves with a boss last, and every other wave into sixths.
        switch (wave) {
            case 1:
            case 2:
                j = 0;
                while (j < this.enemySlots) {
                    this.enemyQueue[j] = this.enemy1Type;
                    j++;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 15:
            case 25:
            case 35:
            case 45:
            case 55:
                j = 0;
                // Integer thirds: with enemySlots 10, 10 / 3 = 3, so slots 0-2 get enemy1Type, 3-5
                // enemy2Type and 6-9 enemy4Type; the last band takes the remainder.
                while (j < this.enemySlots / 3) {
                    this.enemyQueue[j] = this.enemy1Type;
                    j++;
                }
                j = this.enemySlots / 3;
                // enemySlots / 3 << 1 parses as (enemySlots / 3) * 2, because division binds
                // tighter than the shift.
                while (j < this.enemySlots / 3 << 1) {
                    this.enemyQueue[j] = this.enemy2Type;
                    j++;
                }
                j = this.enemySlots / 3 << 1;
                while (j < this.enemySlots) {
                    this.enemyQueue[j] = this.enemy4Type;
                    j++;
                }
                break;
            case 10:
            case 20:
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
            case 110:
            case 120:
            case 130:
            case 140:
            case 150:
            case 160:
            case 170:
            case 180:
            case 190:
            case 200:
                j = 0;
                // With enemySlots 10, slots 0-4 get enemy1Type and 5-9 enemy3Type before the last
                // slot is replaced by a boss.
                while (j < this.enemySlots / 2) {
                    this.enemyQueue[j] = this.enemy1Type;
                    j++;
                }
                j = this.enemySlots / 2;
                while (j < this.enemySlots) {
                    this.enemyQueue[j] = this.enemy3Type;
                    j++;
                }
                // the last enemy of every tenth wave is a boss
                switch (wave) {
                    // boss2Type is used on waves 30, 50 and 200; every other wave in this branch,
                    // including those reaching the default, gets boss1Type.
                    case 10:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 20:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 30:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss2Type;
                        break;
                    case 40:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 50:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss2Type;
                        break;
                    case 60:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 70:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 80:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 90:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 100:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                    case 200:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss2Type;
                        break;
                    default:
                        this.enemyQueue[(this.enemySlots - 1)] = this.boss1Type;
                        break;
                }
                break;
            default:
                j = 0;
                // Each band starts at the truncated float boundary of the one before, so its first
                // slot replaces that band's last entry. With enemySlots 10 the bounds are 1.67,
                // 3.33, 5, 6.67, 8.33 and 10, giving e1, e2, e2, e3, e3, e4, e5, e5, e6, e6 in
                // slots 0-9.
                while (j < this.enemySlots / 6.0f) {
                    this.enemyQueue[j] = this.enemy1Type;
                    j++;
                }
                j = (int) (this.enemySlots / 6.0f);
                while (j < this.enemySlots / 6.0f * 2.0f) {
                    this.enemyQueue[j] = this.enemy2Type;
                    j++;
                }
                j = (int) (this.enemySlots / 6.0f * 2.0f);
                while (j < this.enemySlots / 6.0f * 3.0f) {
                    this.enemyQueue[j] = this.enemy3Type;
                    j++;
                }
                j = (int) (this.enemySlots / 6.0f * 3.0f);
                while (j < this.enemySlots / 6.0f * 4.0f) {
                    this.enemyQueue[j] = this.enemy4Type;
                    j++;
                }
                j = (int) (this.enemySlots / 6.0f * 4.0f);
                while (j < this.enemySlots / 6.0f * 5.0f) {
                    this.enemyQueue[j] = this.enemy5Type;
                    j++;
                }
                j = (int) (this.enemySlots / 6.0f * 5.0f);
                // For enemySlots 10, 6 * (10 / 6f) rounds back to 10.0 in float, so the last band
                // ends at the queue's last slot.
                while (j < 6.0f * (this.enemySlots / 6.0f)) {
                    this.enemyQueue[j] = this.enemy6Type;
                    j++;
                }
                break;
        }
    }


    /**
     * Draws the play view tinted by c, back to front: map, range circles, enemies, stop flash,
     * towers, their shots, additive explosions, target pointer, open panels and HUD. Later draws
     * cover earlier ones, so reordering changes what sits on top. draw passes a dimmed colour
     * behind overlays.
     */
    private void renderWorld(Color c) {
        Color color;
        float f;
        int i;

        // Keeps the text shadow as transparent as the scene, so dimming fades the shadows with
        // everything else.
        this.shadowColor.alpha = c.alpha;
        this.batch.draw(this.mapTex, Vector2.zero, c);
        i = 0;
        while (i < this.towerCount) {
            Tower2 t = this.towers[i];
            // idle marks the tower chosen for the upgrade panel. Its range box grows with
            // buildProgress, which update resets to 0 on selection: range 80 at progress 0.5 gives
            // an 80-pixel square, centred by setting origin to half its width.
            if ((t.built && t.idle)) {
                t.rangeBox.height = t.rangeBox.width = (int) (t.range * 2.0f * t.buildProgress);
                t.origin.x = t.origin.y = t.rangeBox.width / 2.0f;
                t.batch.draw(t.canvas, t.rangeBox, null, c, 0.0f, t.origin, 0);
            }
            ++i;
        }
        int k = 0;
        while (k < this.enemySlots) {
            if (this.enemies[k].alive) {
                Enemy e = this.enemies[k];
                if (e.alive) {
                    // Each enemy is drawn from its walk frame in the healthBar rectangle, rotated
                    // by -heading about centerOffset; the type sprite is laid over it while
                    // hitTimer is positive, then the bar fill goes on top.
                    Texture frame = e.walkAnim.currentFrame();
                    e.batch.draw(frame, e.healthBar, null, c, -e.heading, e.centerOffset, 0);

                    if (e.hitTimer > 0.0f)
                        e.batch.draw(e.type.sprite, e.hitBox, null, c, -e.heading, e.spriteCenter, 0);

                    e.batch.draw(e.game.gameScreen.healthBarTex, e.healthBarFill, c);
                }
            }
            k++;
        }
        // The stop sign is drawn only while flashTimer is positive, at stopOffset, in a colour
        // built from c and the timer.
        if (this.flashTimer > 0.0f) {
            XmlUtils.fillColor(c, this.flashColor, this.flashTimer);
            this.batch.draw(this.stopTex, this.stopOffset, this.flashColor);
        }

        int l = 0;
        while (l < this.towerCount) {
            Tower2 q = this.towers[l];
            // Towers use the animation for their level, which is 1-based: level 1 draws
            // animations[0].
            if (q.built)
                q.batch.draw(q.animations[q.level - 1].currentFrame(), q.hitbox, null, c, -q.facing, q.pivot, 0);
            l++;
        }

        for (int m = 0; m < this.towerCount; m++) {

            if (this.towers[m].built) {
                Tower2 tower = this.towers[m];
                if (tower.built) {
                    // Trail bullets are drawn only when the projectile of the tower's current
                    // level has a shootAnim; they form a grid of 5 rows by projectileCount.
                    if ((tower.type.projectiles[tower.level - 1].shootAnim != null)) {
                        for (int c1 = 0; c1 < 5; c1++) {

                            for (int s = 0; s < tower.projectileCount; s++) {

                                if (tower.bullets[c1][s].active) {
                                    // trail particles never get more opaque than the scene
                                    if ((tower.bullets[c1][s].tint.alpha > c.alpha)) {
                                        // The clamp writes all four channels of the bullet's own
                                        // tint to the scene alpha, not of a copy.
                                        color = tower.bullets[c1][s].tint;
                                        f = c.alpha;
                                        color.green = f;
                                        color.red = f;
                                        color.blue = f;
                                        color.alpha = f;
                                    }
                                    tower.batch.draw(tower.type.projectiles[tower.level - 1].shootAnim.currentFrame(), tower.bullets[c1][s].bounds, null, tower.bullets[c1][s].tint, tower.bullets[c1][s].angle, tower.bullets[c1][s].center, 0);
                                }
                            }

                        }

                    }

                    // Each tower also has five main projectiles. One whose anim is active gets its
                    // own begin and end pair with the animation's attachment; the rest go straight
                    // into the current batch.
                    for (int i1 = 0; i1 < 5; i1++) {
                        if (tower.projectiles[i1].active) {
                            Tower bullet = tower.projectiles[i1];
                            if (bullet.active) {

                                if (bullet.anim.active) {

                                    bullet.batch.begin(bullet.anim.attachment);
                                    bullet.batch.draw(bullet.anim.currentFrame(), bullet.bounds, null, c, bullet.angle, bullet.center, 0);
                                    bullet.batch.end();
                                } else {

                                    bullet.batch.draw(bullet.anim.currentFrame(), bullet.bounds, null, c, bullet.angle, bullet.center, 0);

                                }

                            }
                        }
                    }
                }
            }
        }


        // Explosions use additive blending; the batch is ended right after, so the pointer and HUD
        // are drawn outside this blend pass.
        this.batch.begin(BlendMode.Additive);
        for (i = 0; i < 50; i++) {

            // As with trails, each effect's own tint is lowered to the scene alpha before it is
            // drawn.
            if (this.particles[i].tint.alpha > c.alpha) {
                color = this.particles[i].tint;
                f = c.alpha;
                color.green = f;
                color.red = f;
                color.blue = f;
                color.alpha = f;
            }
            if (this.particles[i].active) {
                this.batch.draw(this.game.gameScreen.explosionAnim.currentFrame(), this.particles[i].bounds, null, this.particles[i].tint, this.particles[i].angle, this.particles[i].center, 0);
            }
        }

        this.batch.end();
        if (this.targetEnemy != null) {
            // Centres the pointer horizontally on the healthBar rectangle's x and stands it one
            // pointer height above the enemy's position.
            this.pointerPos.x = this.targetEnemy.healthBar.x - this.pointerTex.width / 2;
            this.pointerPos.y = this.targetEnemy.position.y - this.pointerTex.height;
            this.batch.draw(this.pointerTex, this.pointerPos, c);
        }
        // Both panels are drawn whenever either one is enabled.
        if (this.towerPanel.enabled || this.upgradePanel.enabled) {
            this.towerPanel.draw(c);
            this.upgradePanel.draw(c);
        }


        this.batch.draw(this.moneyIcon, this.moneyIconPos, c);
        // The leading spaces push the number right of the icon, since the main text starts at the
        // icon's position. The shadow copy at moneyTextPos sits 2 pixels right and down and is
        // drawn first, so the main text covers it.
        this.moneyText = "     " + this.money;
        this.batch.drawString(this.game.font, this.moneyText, this.moneyTextPos, this.shadowColor);
        this.batch.drawString(this.game.font, this.moneyText, this.moneyIconPos, c);
        this.batch.draw(this.wavesIcon, this.wavesIconPos, c);
        // Past maxWave, which only free play reaches, the counter shows the wave alone instead of
        // wave / maxWave.
        if (this.wave <= this.maxWave) {
            this.waveText = ("       " + this.wave + " / " + this.maxWave);
            this.batch.drawString(this.game.font, this.waveText, this.wavesTextPos, this.shadowColor);
            this.batch.drawString(this.game.font, this.waveText, this.wavesIconPos, c);
        } else {
            this.waveText = ("       " + this.wave);
            this.batch.drawString(this.game.font, this.waveText, this.wavesTextPos, this.shadowColor);
            this.batch.drawString(this.game.font, this.waveText, this.wavesIconPos, c);
        }
        if ((this.newWaveTimer > 0.0f)) {
            // The (int) cast truncates, so 4.7 seconds reads 4, and the line disappears once the
            // timer reaches 0.
            this.nextWaveText = "next wave in: " + (int) this.newWaveTimer;
            this.batch.drawString(this.game.font, this.nextWaveText, this.nextWaveTextPos, this.shadowColor);
            this.batch.drawString(this.game.font, this.nextWaveText, this.nextWaveIconPos, c);
        }
        this.batch.draw(this.heartIcon, this.heartIconPos, c);
        this.livesText = "      " + this.lives;
        this.batch.drawString(this.game.font, this.livesText, this.livesTextPos, this.shadowColor);
        this.batch.drawString(this.game.font, this.livesText, this.heartIconPos, c);
        // The speed icon in sellRect shows whether fast forward is on.
        if (fastForward) {
            this.batch.draw(this.maxSpeedIcon1, this.sellRect, c);
        } else {
            this.batch.draw(this.maxSpeedIcon0, this.sellRect, c);
        }

    }

    /**
     * Restarts the current level from wave 1 without reloading assets: it clears the target and
     * both panels, refills lives and money, zeroes the kill, miss, bonus and time counters, and
     * demolishes every tower. spentMoney and score are left alone here; applyLevel zeroes
     * spentMoney.
     */
    public final void reset() {
        this.targetEnemy = null;
        // Set before startWave because startWave leaves the countdown alone, so the first wave
        // waits the full waveDelay.
        this.newWaveTimer = this.waveDelay;
        this.startWave(1);
        this.lives = 10;
        this.money = this.startMoney;
        this.killedEnemies = 0;
        this.lostEnemies = 0;
        this.moneyBonus = 0;
        this.gameTime = 0.0f;
        this.towerPanel.enabled = false;
        this.upgradePanel.enabled = false;
        this.freePlay = false;
        this.paused = false;
        this.waveOver = false;
        this.showMenu = false;
        int i = 0;
        while (i < this.towerCount) {
            this.towers[i].demolish();
            ++i;
        }
    }

    /**
     * Advances one frame. Checks run in order of priority: a level touch while the limit menu is
     * up, the pause toggle, the pause menu, the limit menu, then live play or, once waveOver is
     * set, the end menus. In live play at most one new tap is handled per frame, and most tap
     * branches return early, which skips that frame's simulation.
     */
    @Override
    public final void update(float elapsedTime) {
        int mask;
        // Written as a negated comparison: nothing happens until game.transitionTime is at least
        // 0.1.
        if (!(this.game.transitionTime < 0.1)) {
            if ((this.game.isLevelTouched() && this.showMenu)) {
                this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                this.showMenu = false;
            } else {

                // Each update in which isKeyHeld reports true flips paused; the toggle is ignored
                // once the level has ended.
                if (this.game.isKeyHeld() && !this.waveOver) {
                    if (!this.paused) {
                        this.paused = true;
                    } else {
                        this.paused = false;
                    }
                }
                if (this.paused) {
                    this.pauseMenu.update(elapsedTime);
                    // A choice is acted on only once the menu reports idle after a selection.
                    // Index 0 resumes; index 1 saves the run under the level's hint and leaves for
                    // the level chooser. The menu is reset first so it starts unselected next
                    // time.
                    if (this.pauseMenu.selectedIndex != -1) {
                        if (this.pauseMenu.idle) {
                            switch (this.pauseMenu.selectedIndex) {
                                case 0:
                                    this.pauseMenu.reset();
                                    this.paused = false;
                                    break;
                                case 1:
                                    this.pauseMenu.reset();
                                    this.saveGame(this.game.levels[this.game.currentLevel].hint);
                                    // bestWave is raised here too, because leaving mid-level never
                                    // reaches finishWave.
                                    if (this.wave > this.game.levels[this.game.currentLevel].bestWave) {
                                        this.game.levels[this.game.currentLevel].bestWave = this.wave;
                                    }
                                    this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                } else {
                    // showMenu reuses pauseMenu's two buttons: 0 goes to the main menu, 1 to the
                    // level chooser. While a selection is pending the method returns, so play
                    // stays frozen.
                    if (this.showMenu) {
                        this.pauseMenu.update(elapsedTime);
                        if (this.pauseMenu.selectedIndex != -1) {

                            if (this.pauseMenu.idle) {
                                switch (this.pauseMenu.selectedIndex) {
                                    case 0:
                                        this.pauseMenu.reset();
                                        this.game.setMode(GameMode.GMODE_MENU);
                                        this.showMenu = false;
                                        return;
                                    case 1:
                                        this.pauseMenu.reset();
                                        this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                                        this.showMenu = false;
                                        return;
                                    default:
                                        return;
                                }
                            }

                            return;
                        }
                        // A new press with y below 350 opens fullVersionUrl and exits the app; any
                        // other new press is swallowed. With no press and no selection, control
                        // falls through to the play block, whose wave limit check sets showMenu
                        // again and returns.
                        if (!this.game.currentFrame.isDown() && this.game.nextFrame.isDown()) {
                            // tapping the purchase button opens the full version in the browser
                            if (this.game.getFrameSprite().y < 350.0f) {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.game.fullVersionUrl));
                                    this.game.startActivity(browserIntent);
                                    this.game.exitOnPause = true;
                                    this.game.exitApp();
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    if (!this.waveOver) {
                        // Play time goes both to the global stats and to this run's gameTime,
                        // counted once per frame even under fast forward.
                        this.game.statsManager.playTime += elapsedTime;
                        this.gameTime += elapsedTime;
                        // While the upgrade panel is open it is refreshed every frame. Label 0
                        // shows (int) power, the amount a sale refunds, and label 1 the next
                        // level's price. The upgrade icon becomes maxUpgradeIcon at the top level,
                        // or noUpgradeIcon when money is short.
                        if (this.upgradePanel.enabled) {
                            this.upgradePanel.animate(elapsedTime);
                            this.upgradePanel.setLabel(0, Integer.toString((int) this.towers[this.selectedTower].power));
                            if ((this.towers[this.selectedTower].level < this.towers[this.selectedTower].type.levelCount)) {
                                this.upgradePanel.setLabel(1, Integer.toString(this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level]));
                            }
                            if ((this.towers[this.selectedTower].level == this.towers[this.selectedTower].type.levelCount))
                                this.upgradePanel.sprites[1] = this.maxUpgradeIcon;
                            else {
                                if ((this.money < this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level])) {
                                    this.upgradePanel.sprites[1] = this.noUpgradeIcon;
                                } else {
                                    this.upgradePanel.sprites[1] = this.upgradeIcon;
                                }
                            }
                        }
                        // Each frame the build panel shows a type's upgradeIcon in place of its
                        // icon when its damages[0] price exceeds money. It lists revolverTower and
                        // slowTower on level 0 of the banner or compact build, adds siebTower on
                        // later levels, and offers all five types otherwise.
                        if (this.towerPanel.enabled) {
                            this.towerPanel.animate(elapsedTime);
                            if ((this.game.showFullVersionBanner || this.game.isCompactStore)) {
                                if ((this.game.currentLevel == 0)) {
                                    if ((this.revolverTower.damages[0] > this.money)) {
                                        this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                    } else {
                                        this.towerPanel.sprites[0] = this.revolverTower.icon;
                                    }
                                    if ((this.slowTower.damages[0] > this.money)) {
                                        this.towerPanel.sprites[1] = this.slowTower.upgradeIcon;
                                    } else {
                                        this.towerPanel.sprites[1] = this.slowTower.icon;
                                    }
                                } else {
                                    if ((this.revolverTower.damages[0] > this.money)) {
                                        this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                    } else {
                                        this.towerPanel.sprites[0] = this.revolverTower.icon;
                                    }
                                    if ((this.siebTower.damages[0] > this.money)) {
                                        this.towerPanel.sprites[1] = this.siebTower.upgradeIcon;
                                    } else {
                                        this.towerPanel.sprites[1] = this.siebTower.icon;
                                    }
                                    if ((this.slowTower.damages[0] > this.money)) {
                                        this.towerPanel.sprites[2] = this.slowTower.upgradeIcon;
                                    } else {
                                        this.towerPanel.sprites[2] = this.slowTower.icon;
                                    }
                                }
                            } else {
                                if ((this.revolverTower.damages[0] > this.money)) {
                                    this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                } else {
                                    this.towerPanel.sprites[0] = this.revolverTower.icon;
                                }
                                if ((this.siebTower.damages[0] > this.money)) {
                                    this.towerPanel.sprites[1] = this.siebTower.upgradeIcon;
                                } else {
                                    this.towerPanel.sprites[1] = this.siebTower.icon;
                                }
                                if ((this.rocketTower.damages[0] > this.money)) {
                                    this.towerPanel.sprites[2] = this.rocketTower.upgradeIcon;
                                } else {
                                    this.towerPanel.sprites[2] = this.rocketTower.icon;
                                }
                                if ((this.electroTower.damages[0] > this.money)) {
                                    this.towerPanel.sprites[3] = this.electroTower.upgradeIcon;
                                } else {
                                    this.towerPanel.sprites[3] = this.electroTower.icon;
                                }
                                if ((this.slowTower.damages[0] > this.money)) {
                                    this.towerPanel.sprites[4] = this.slowTower.upgradeIcon;
                                } else {
                                    this.towerPanel.sprites[4] = this.slowTower.icon;
                                }
                            }
                        }
                        // A tap is handled only on the frame where nextFrame is down and
                        // currentFrame is not. The speed toggle is tested first, at currentFrame's
                        // position, and a hit there ends the frame.
                        if (this.game.nextFrame.isDown() && !this.game.currentFrame.isDown()) {
                            if (this.sellRect.intersects(new Rect((int) this.game.currentFrame.getPosition(0).x, (int) this.game.currentFrame.getPosition(0).y, 1, 1))) {
                                this.fastForward = !this.fastForward ? true : false;
                                return;
                            }

                            int selX = (int) this.game.nextFrame.getPosition(0).x;
                            int selY = (int) this.game.nextFrame.getPosition(0).y;
                            // The tap box is 5 by 5 pixels, offset by half a tile from the touch
                            // point; the enemy and tower tests below both use it.
                            Rect selBox = new Rect(((int) (this.game.tileSize.x / 2.0f)) + selX, ((int) (this.game.tileSize.y / 2.0f)) + selY, 5, 5);
                            int k = 0;

                            // tapping an enemy toggles it as the pointer target
                            boolean endProgramm = false;
                            // endProgramm records that the tap hit an enemy, so the same tap
                            // cannot also open a build panel on the tile beneath.
                            while (k < this.enemySlots) {
                                if ((this.enemies[k].alive && this.enemies[k].touchArea.intersects(selBox))) {
                                    if (this.targetEnemy != this.enemies[k]) {
                                        this.targetEnemy = this.enemies[k];
                                    } else {
                                        this.targetEnemy = null;
                                    }
                                    endProgramm = true;
                                    break;
                                }
                                k++;
                            }
                            // With the upgrade panel open, indexAt picks the button: 0 sells, 1
                            // upgrades, and anything else closes the panel and deselects the
                            // tower.
                            if (this.upgradePanel.enabled) {
                                mask = this.upgradePanel.indexAt(this.game.nextFrame.getPosition(0));
                                if (mask == 0) {
                                    // A sale refunds (int) power and demolishes the tower, freeing
                                    // its pool slot for the next build.
                                    this.money += (int) this.towers[this.selectedTower].power;
                                    this.upgradePanel.enabled = false;
                                    this.towers[this.selectedTower].demolish();
                                    this.selectedTower = -1;
                                    this.targetEnemy = null;
                                    return;
                                }
                                if (mask == 1) {
                                    // An upgrade needs a level below levelCount and money of at
                                    // least the price type.damages[level]. Levels are 1-based, so
                                    // with prices 100, 200, 335 a level 1 tower pays 200 to reach
                                    // level 2. An unaffordable tap keeps the panel open and
                                    // changes nothing.
                                    if ((this.towers[this.selectedTower].level < this.towers[this.selectedTower].type.levelCount)
                                            && (this.money >= this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level])) {
                                        this.money -= this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level];
                                        this.game.statsManager.addSpentMoney(this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level]);
                                        this.spentMoney += this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level];
                                        final Tower2 towerr = this.towers[this.selectedTower];
                                        ++towerr.level;
                                        towerr.upgrade(towerr.level);
                                        // At the top level the price label is cleared, since
                                        // damages has no entry past it.
                                        if ((this.towers[this.selectedTower].level != this.towers[this.selectedTower].type.levelCount))
                                            this.upgradePanel.setLabel(1, Integer.toString(this.towers[this.selectedTower].type.damages[this.towers[this.selectedTower].level]));
                                        else
                                            this.upgradePanel.setLabel(1, null);
                                        this.upgradePanel.enabled = false;
                                        this.targetEnemy = null;
                                    }
                                    return;
                                }
                                this.upgradePanel.enabled = false;
                                this.towers[this.selectedTower].idle = false;
                                this.selectedTower = -1;

                            } else if (this.towerPanel.enabled) {
                                // The build panel closes on any tap. A hit on one of its icons
                                // builds into the first tower slot that is not built; the method
                                // returns after that slot, and with every slot built the tap does
                                // nothing.
                                this.towerPanel.enabled = false;
                                mask = this.towerPanel.indexAt(this.game.nextFrame.getPosition(0));
                                if (mask != -1) {
                                    this.targetEnemy = null;
                                    k = 0;
                                    while (k < this.towerCount) {
                                        if (!this.towers[k].built) {
                                            // stays true unless the chosen tower could be paid for
                                            boolean endWave = true;

                                            // mask follows the icon order of the layouts further
                                            // down, so each switch here must list the same types
                                            // in the same order as its matching layout.
                                            if ((this.game.showFullVersionBanner || this.game.isCompactStore)) {

                                                if (this.game.currentLevel == 0) {

                                                    switch (mask) {

                                                        case 0:
                                                            if (this.revolverTower.damages[0] <= this.money) {
                                                                this.towers[k].setType(this.revolverTower);
                                                                this.money -= this.revolverTower.damages[0];
                                                                this.game.statsManager.addSpentMoney(this.revolverTower.damages[0]);
                                                                this.spentMoney += this.revolverTower.damages[0];
                                                                endWave = false;
                                                            }
                                                            break;
                                                        case 1:
                                                            if ((this.slowTower.damages[0] <= this.money)) {
                                                                this.towers[k].setType(this.slowTower);
                                                                this.money -= this.slowTower.damages[0];
                                                                this.game.statsManager.addSpentMoney(this.slowTower.damages[0]);
                                                                this.spentMoney += this.slowTower.damages[0];
                                                                endWave = false;
                                                            }
                                                            break;
                                                        default:
                                                            endWave = true;
                                                            break;
                                                    }
                                                } else {

                                                    switch (mask) {

                                                        case 0:
                                                            if ((this.revolverTower.damages[0] <= this.money)) {
                                                                this.towers[k].setType(this.revolverTower);
                                                                this.money -= this.revolverTower.damages[0];
                                                                this.game.statsManager.addSpentMoney(this.revolverTower.damages[0]);
                                                                this.spentMoney += this.revolverTower.damages[0];
                                                                endWave = false;
                                                            }
                                                            break;

                                                        case 1:
                                                            if ((this.siebTower.damages[0] <= this.money)) {
                                                                this.towers[k].setType(this.siebTower);
                                                                this.money -= this.siebTower.damages[0];
                                                                this.game.statsManager.addSpentMoney(this.siebTower.damages[0]);
                                                                this.spentMoney += this.siebTower.damages[0];
                                                                endWave = false;
                                                            }
                                                            break;

                                                        case 2:
                                                            if ((this.slowTower.damages[0] <= this.money)) {
                                                                this.towers[k].setType(this.slowTower);
                                                                this.money -= this.slowTower.damages[0];
                                                                this.game.statsManager.addSpentMoney(this.slowTower.damages[0]);
                                                                this.spentMoney += this.slowTower.damages[0];
                                                                endWave = false;
                                                            }
                                                            break;

                                                        default:
                                                            endWave = true;
                                                            break;
                                                    }
                                                }
                                            } else {

                                                switch (mask) {

                                                    case 0:
                                                        if ((this.revolverTower.damages[0] <= this.money)) {
                                                            this.towers[k].setType(this.revolverTower);
                                                            this.money -= this.revolverTower.damages[0];
                                                            this.game.statsManager.addSpentMoney(this.revolverTower.damages[0]);
                                                            this.spentMoney += this.revolverTower.damages[0];
                                                            endWave = false;
                                                        }
                                                        break;

                                                    case 1:
                                                        if ((this.siebTower.damages[0] <= this.money)) {
                                                            this.towers[k].setType(this.siebTower);
                                                            this.money -= this.siebTower.damages[0];
                                                            this.game.statsManager.addSpentMoney(this.siebTower.damages[0]);
                                                            this.spentMoney += this.siebTower.damages[0];
                                                            endWave = false;
                                                        }
                                                        break;

                                                    case 2:
                                                        if ((this.rocketTower.damages[0] <= this.money)) {
                                                            this.towers[k].setType(this.rocketTower);
                                                            this.money -= this.rocketTower.damages[0];
                                                            this.game.statsManager.addSpentMoney(this.rocketTower.damages[0]);
                                                            this.spentMoney += this.rocketTower.damages[0];
                                                            endWave = false;
                                                        }
                                                        break;

                                                    case 3:
                                                        if ((this.electroTower.damages[0] <= this.money)) {
                                                            this.towers[k].setType(this.electroTower);
                                                            this.money -= this.electroTower.damages[0];
                                                            this.game.statsManager.addSpentMoney(this.electroTower.damages[0]);
                                                            this.spentMoney += this.electroTower.damages[0];
                                                            endWave = false;
                                                        }
                                                        break;

                                                    case 4:
                                                        if ((this.slowTower.damages[0] <= this.money)) {
                                                            this.towers[k].setType(this.slowTower);
                                                            this.money -= this.slowTower.damages[0];
                                                            this.game.statsManager.addSpentMoney(this.slowTower.damages[0]);
                                                            this.spentMoney += this.slowTower.damages[0];
                                                            endWave = false;
                                                        }
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }

                                            // Only a paid build places the tower at the panel's
                                            // origin and selects it; a refused build leaves the
                                            // slot empty.
                                            if (!endWave) {
                                                this.towers[k].place(this.towerPanel.origin.x, this.towerPanel.origin.y);
                                                this.selectedTower = k;
                                            }
                                            return;
                                        }
                                        ++k;
                                    }
                                    return;
                                }
                            } else if (!endProgramm) {
                                // Snaps the touch to the tile's top-left corner: with a 57-pixel
                                // tile, x = 130 gives 130 - 16 = 114, which is column 2.
                                int gridX = selX - selX % ((int) this.game.tileSize.x);
                                int gridY = selY - selY % ((int) this.game.tileSize.y);
                                // Only taps inside the level grid are looked up in grid.
                                if (gridY / this.game.tileSize.x < this.game.gridSize.y && gridX / this.game.tileSize.y < this.game.gridSize.x && gridY / this.game.tileSize.y >= 0.0f && gridX / this.game.tileSize.x >= 0.0f) {
                                    if ((this.grid[gridX / (int) this.game.tileSize.x][gridY / (int) this.game.tileSize.y] == 0)) {

                                        if ((this.game.showFullVersionBanner || this.game.isCompactStore)) {

                                            if ((this.game.currentLevel == 0)) {

                                                this.towerPanel.layout(new Texture[]{this.revolverTower.icon, this.slowTower.icon}, 2, gridX, gridY);

                                                if ((!this.towerPanel.hasLabel(0))) {
                                                    this.towerPanel.setLabel(0, Integer.toString(this.revolverTower.damages[0]));
                                                    this.towerPanel.setLabel(1, Integer.toString(this.slowTower.damages[0]));
                                                }
                                                if ((this.revolverTower.damages[0] > this.money)) {
                                                    this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                                } else {
                                                    this.towerPanel.sprites[0] = this.revolverTower.icon;
                                                }
                                                if ((this.slowTower.damages[0] > this.money)) {
                                                    this.towerPanel.sprites[1] = this.slowTower.upgradeIcon;
                                                } else {
                                                    this.towerPanel.sprites[1] = this.slowTower.icon;
                                                }
                                            } else {
                                                this.towerPanel.layout(new Texture[]{this.revolverTower.icon, this.siebTower.icon, this.slowTower.icon}, 3, gridX, gridY);

                                                if ((!this.towerPanel.hasLabel(0))) {
                                                    this.towerPanel.setLabel(0, Integer.toString(this.revolverTower.damages[0]));
                                                    this.towerPanel.setLabel(1, Integer.toString(this.siebTower.damages[0]));
                                                    this.towerPanel.setLabel(2, Integer.toString(this.slowTower.damages[0]));
                                                }
                                                if ((this.revolverTower.damages[0] > this.money)) {
                                                    this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                                } else {
                                                    this.towerPanel.sprites[0] = this.revolverTower.icon;
                                                }
                                                if ((this.siebTower.damages[0] > this.money)) {
                                                    this.towerPanel.sprites[1] = this.siebTower.upgradeIcon;
                                                } else {
                                                    this.towerPanel.sprites[1] = this.siebTower.icon;
                                                }
                                                if ((this.slowTower.damages[0] > this.money)) {
                                                    this.towerPanel.sprites[2] = this.slowTower.upgradeIcon;
                                                } else {
                                                    this.towerPanel.sprites[2] = this.slowTower.icon;
                                                }
                                            }
                                        } else {
                                            this.towerPanel.layout(new Texture[]{this.revolverTower.icon, this.siebTower.icon, this.rocketTower.icon, this.electroTower.icon, this.slowTower.icon}, 5, gridX, gridY);

                                            if ((!this.towerPanel.hasLabel(0))) {
                                                this.towerPanel.setLabel(0, Integer.toString(this.revolverTower.damages[0]));
                                                this.towerPanel.setLabel(1, Integer.toString(this.siebTower.damages[0]));
                                                this.towerPanel.setLabel(2, Integer.toString(this.rocketTower.damages[0]));
                                                this.towerPanel.setLabel(3, Integer.toString(this.electroTower.damages[0]));
                                                this.towerPanel.setLabel(4, Integer.toString(this.slowTower.damages[0]));
                                            }

                                            if ((this.revolverTower.damages[0] > this.money)) {
                                                this.towerPanel.sprites[0] = this.revolverTower.upgradeIcon;
                                            } else {
                                                this.towerPanel.sprites[0] = this.revolverTower.icon;
                                            }
                                            if ((this.siebTower.damages[0] > this.money)) {
                                                this.towerPanel.sprites[1] = this.siebTower.upgradeIcon;
                                            } else {
                                                this.towerPanel.sprites[1] = this.siebTower.icon;
                                            }
                                            if ((this.rocketTower.damages[0] > this.money)) {
                                                this.towerPanel.sprites[2] = this.rocketTower.upgradeIcon;
                                            } else {
                                                this.towerPanel.sprites[2] = this.rocketTower.icon;
                                            }
                                            if ((this.electroTower.damages[0] > this.money)) {
                                                this.towerPanel.sprites[3] = this.electroTower.upgradeIcon;
                                            } else {
                                                this.towerPanel.sprites[3] = this.electroTower.icon;
                                            }
                                            if ((this.slowTower.damages[0] > this.money)) {
                                                this.towerPanel.sprites[4] = this.slowTower.upgradeIcon;
                                            } else {
                                                this.towerPanel.sprites[4] = this.slowTower.icon;
                                            }
                                        }
                                    } else if ((this.grid[gridX / (int) this.game.tileSize.x][gridY / (int) this.game.tileSize.y] != 2)) {
                                        // blocked tile: flash the stop sign over it
                                        this.stopOffset.x = (gridX + this.game.tileSize.x / 2.0f - (this.stopTex.width / 2));
                                        this.stopOffset.y = (gridY + this.game.tileSize.y / 2.0f - (this.stopTex.height / 2));
                                        this.flashTimer = 1.0f;
                                    }
                                }
                            }
                            // First pass: a tap on the already selected tower lays the upgrade
                            // panel out at it again and keeps it selected; otherwise every idle
                            // tower is deselected.
                            int j = 0;
                            while (j < this.towerCount) {
                                if (this.towers[j].idle) {
                                    if (this.towers[j].intersects(selBox)) {
                                        this.upgradePanel.layout(new Texture[]{this.sellIcon, this.upgradeIcon}, 2, (int) this.towers[j].position.x, (int) this.towers[j].position.y);
                                        if ((this.towers[j].level != this.towers[j].type.levelCount)) {
                                            this.upgradePanel.setLabel(1, Integer.toString(this.towers[j].type.damages[this.towers[j].level]));
                                            return;
                                        }
                                        this.upgradePanel.setLabel(1, null);
                                        return;
                                    }
                                    this.towers[j].idle = false;
                                    this.selectedTower = -1;
                                }
                                ++j;
                            }
                            j = 0;
                            // Second pass: the first tower under the tap is selected, with
                            // buildProgress reset to 0 so its range circle grows again, and each
                            // tower checked before it is marked not idle.
                            while (j < this.towerCount) {
                                if (this.towers[j].intersects(selBox)) {
                                    this.upgradePanel.layout(new Texture[]{this.sellIcon, this.upgradeIcon}, 2, (int) this.towers[j].position.x, (int) this.towers[j].position.y);

                                    if ((this.towers[j].level != this.towers[j].type.levelCount)) {
                                        this.upgradePanel.setLabel(1, Integer.toString(this.towers[j].type.damages[this.towers[j].level]));
                                    } else {
                                        this.upgradePanel.setLabel(1, null);
                                    }

                                    Tower2 towerr = this.towers[j];
                                    towerr.idle = true;
                                    towerr.buildProgress = 0.0f;
                                    this.selectedTower = j;
                                    if (this.towerPanel.enabled) {
                                        this.towerPanel.enabled = false;
                                    }
                                    return;
                                }
                                this.towers[j].idle = false;
                                j++;
                            }
                        }

                        // fast forward runs the simulation twice per frame
                        for (int mm = this.fastForward ? 2 : 3; mm < 4; mm++) {

                            for (int jj = 0; jj < 50; jj++) {
                                if (this.particles[jj].active) {
                                    // Pulse effects age six times faster than real time.
                                    this.particles[jj].update(6.0f * elapsedTime);
                                }
                            }

                            if (this.flashTimer > 0.0f) {
                                this.flashTimer -= 2.0f * elapsedTime;
                                if ((this.flashTimer < 0.0f)) {
                                    this.flashTimer = 0.0f;
                                }
                            }

                            // The wave limit ends play: past wave 80, or past 40 in the banner or
                            // compact build, showMenu is set and the frame stops here.
                            if (this.game.resourcesLoaded) {

                                if (!this.game.showFullVersionBanner && !this.game.isCompactStore) {
                                    if ((this.wave > 80)) {
                                        this.showMenu = true;
                                        return;
                                    }
                                } else if ((this.wave > 40)) {
                                    this.showMenu = true;
                                    return;
                                }

                            }

                            if ((this.newWaveTimer <= 0.0f)) {

                                // allSpawned was computed at the end of the previous pass, so the
                                // wave ends one pass after the last enemy dies or escapes,
                                // provided nothing is left to spawn.
                                if (this.allSpawned && this.enemiesToSpawn == 0) {
                                    ++this.wave;
                                    // Free play goes on indefinitely; otherwise passing maxWave
                                    // wins the level. wave is then left one past maxWave, which
                                    // finishWave's unlock check expects.
                                    if (this.wave <= this.maxWave || this.freePlay) {
                                        this.newWaveTimer = this.waveDelay;
                                        this.startWave(this.wave);
                                    } else {
                                        this.finishWave();
                                        this.game.statsManager.levelsWon++;
                                    }
                                    // wavesPlayed counts both a new wave and the winning one.
                                    this.game.statsManager.wavesPlayed++;
                                    return;
                                }

                                if (this.enemiesToSpawn > 0) {

                                    // One enemy per spawnInterval goes into the first dead slot,
                                    // using the next queued type. If no slot is free the spawn is
                                    // skipped, but the cooldown still restarts.
                                    if ((this.spawnCooldown <= 0.0f)) {
                                        mask = 0;
                                        while (mask < this.enemySlots) {
                                            if ((!this.enemies[mask].alive)) {
                                                this.enemies[mask].spawn(this.enemyQueue[this.spawnIndex], this.spawnIndex);
                                                ++this.spawnIndex;
                                                this.enemiesToSpawn--;
                                                break;
                                            }
                                            ++mask;
                                        }
                                        this.spawnCooldown = this.spawnInterval;
                                    } else {
                                        this.spawnCooldown -= elapsedTime;
                                    }

                                }
                                // Moves every live enemy; finding any alive clears allSpawned for
                                // the wave-end test on the next pass.
                                this.allSpawned = true;
                                for (int m = 0; m < this.enemySlots; m++) {
                                    if ((this.enemies[m].alive)) {
                                        this.allSpawned = false;
                                        this.enemies[m].moveAlongPath(elapsedTime);
                                    }
                                }

                            } else {
                                // Clamped at 0 so the next pass enters the spawning branch.
                                this.newWaveTimer -= elapsedTime;
                                if ((this.newWaveTimer < 0.0f)) {
                                    this.newWaveTimer = 0.0f;
                                }
                            }

                            // Losing is checked after movement, on the pass that brings lives to 0
                            // or below. lives is clamped so that draw's lives == 0 test picks the
                            // game over screen.
                            if ((this.lives <= 0)) {
                                this.lives = 0;
                                this.finishWave();
                                this.game.statsManager.gamesLost++;
                                return;
                            }

                            int qq = 0;
                            while (qq < this.towerCount) {
                                // Towers update once per pass, so fast forward doubles their
                                // firing too.
                                this.towers[qq].update(elapsedTime);
                                qq++;
                            }
                        }
                        // Sound cooldowns tick once per frame at real speed, whatever the pass
                        // count.
                        this.busterSound.tick(elapsedTime);
                        this.maggieSound.tick(elapsedTime);
                        this.joeSound.tick(elapsedTime);
                        this.flintSound.tick(elapsedTime);
                        this.hankSound.tick(elapsedTime);
                        return;
                    }

                    // A win shows levelEndMenu; lives at 0 shows the game over screen, which any
                    // new press or level touch leaves.
                    if ((this.lives > 0)) {
                        if (this.game.isLevelTouched()) {
                            // The run is saved before freePlay is set, so this file keeps the
                            // freeMode value it had during play.
                            this.saveGame(this.game.levels[this.game.currentLevel].hint);
                            this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                            this.freePlay = true;
                            this.levelEndMenu.reset();
                        } else {
                            this.levelEndMenu.update(elapsedTime);
                            if (this.levelEndMenu.selectedIndex != -1 && this.levelEndMenu.idle) {
                                switch (this.levelEndMenu.selectedIndex) {
                                    case 0:
                                        // Continue switches to free play and restarts at the
                                        // current wave, one past maxWave, after the full wave
                                        // delay.
                                        this.freePlay = true;
                                        this.levelEndMenu.reset();
                                        this.waveOver = false;
                                        this.newWaveTimer = this.waveDelay;
                                        this.startWave(this.wave);
                                        break;
                                    case 1:
                                        this.levelEndMenu.reset();
                                        this.waveOver = false;
                                        this.freePlay = true;
                                        // freePlay is set before saving here, so this file is
                                        // written with freeMode true, unlike the level-touch path
                                        // above.
                                        this.saveGame(this.game.levels[this.game.currentLevel].hint);
                                        if (this.wave > this.game.levels[this.game.currentLevel].bestWave) {
                                            this.game.levels[this.game.currentLevel].bestWave = this.wave;
                                        }
                                        this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    } else {
                        if (!this.game.currentFrame.isDown() && this.game.nextFrame.isDown()) {
                            this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                            this.levelEndMenu.reset();
                        }
                        if (this.game.isLevelTouched()) {
                            this.game.setMode(GameMode.GMODE_LEVELCHOOSER);
                            this.levelEndMenu.reset();
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts the first inactive of the 50 pulse effects at position; when all are active the
     * request is dropped. A size from SwampDefenseLite.randomDelay(20, 57) is halved by integer
     * division into center, bounds.x and y come back to position itself, and at scale 0.5 the box
     * is center pixels wide: 41 gives center 20 and a 20 by 20 box.
     */
    public final void spawnParticle(Vector2 position) {
        int k = 0;
        while (k < 50) {

            if (this.particles[k].active) {
                k++;
            } else {

                PulseEffect effect = this.particles[k];
                final int i = SwampDefenseLite.randomDelay(20, 57);
                effect.center.x = (i / 2);
                effect.center.y = (i / 2);
                effect.position.x = (position.x - effect.center.x);
                effect.position.y = (position.y - effect.center.y);
                effect.bounds.x = (int) (effect.position.x + effect.center.x);
                effect.bounds.y = (int) (effect.position.y + effect.center.y);
                effect.active = true;
                effect.timeLeft = effect.duration;
                effect.scale = 0.5f;
                effect.angle = 0.0f;
                // The tint starts fully opaque white; renderWorld lowers it to the scene alpha
                // while an overlay dims the view.
                effect.tint.alpha = (effect.tint.blue = (effect.tint.green = (effect.tint.red = 1.0f)));
                effect.bounds.width = (int) (effect.center.x * 2.0f * effect.scale);
                effect.bounds.height = (int) (effect.scale * (effect.center.y * 2.0f));
                return;
            }

        }
    }

    /**
     * Ends the batch first, then draws the world. With no overlay it uses c; otherwise a grey
     * whose three channels and alpha all equal half of c.red, so white becomes 0.5. The pause
     * banner, end screens and limit screen then go on top in c.
     */
    @Override
    public final void draw(Color c) {
        this.batch.end();
        if (!this.waveOver && !this.paused && !this.showMenu) {
            this.renderWorld(c);
        } else {
            // the scene is dimmed behind any overlay
            final Color col = new Color(c);

            col.green = col.blue = col.red = col.alpha = c.red / 2f;

            this.renderWorld(col);
        }

        if (this.paused) {
            this.batch.draw(this.pauseTex, this.pausePos, c);
            this.pauseMenu.draw(c);
        }

        if (this.waveOver) {
            if ((this.lives == 0)) {
                this.batch.draw(this.gameOverTex, this.gameOverPos, c);
                this.batch.drawString(this.game.font, "Missed Enemies:", this.missedLabelPos, c);
                this.batch.drawString(this.game.font, Integer.toString(this.lostEnemies), this.missedValuePos, c);
                this.batch.drawString(this.game.font, "Killed Enemies:", this.killedLabelPos, c);
                this.batch.drawString(this.game.font, Integer.toString(this.killedEnemies), this.killedValuePos, c);
                this.batch.drawString(this.game.font, "Wave:", this.waveLabelPos, c);
                this.batch.drawString(this.game.font, Integer.toString(this.wave), this.waveValuePos, c);
                this.batch.drawString(this.game.font, "Time Played", this.timeLabelPos, c);
                // Minutes and leftover seconds: 125 seconds shows as 2 min 5 sec.
                int i = (int) this.gameTime;
                this.batch.drawString(this.game.font, (i / 60) + " min " + (i - (i / 60) * 60) + " sec ", this.timeValuePos, c);
                this.batch.drawString(this.game.font, "Spent Money:", this.spentLabelPos, c);
                this.batch.drawString(this.game.font, Integer.toString(this.spentMoney), this.spentValuePos, c);
                // In free play the game over screen shows no score line.
                if (!this.freePlay) {
                    if ((this.previousHighscore >= 0)) {
                        this.batch.drawString(this.game.font, "New Highscore", this.highscoreLabelPos, c);
                    } else {
                        this.batch.drawString(this.game.font, "Score", this.highscoreLabelPos, c);
                    }
                    this.batch.drawString(this.game.font, Integer.toString(this.score), this.highscoreValuePos, c);
                }
            } else {
                // The win screen shows the two levelEndMenu buttons, the reached-wave line, any
                // unlock and the score.
                this.levelEndMenu.draw(c);

                this.batch.drawString(this.game.font, "You reached wave " + (this.game.levels[this.game.currentLevel].difficulty) + " / " + (this.game.levels[this.game.currentLevel].difficulty), this.reachedWavePos, c);
                if (this.unlockedNextLevel) {
                    this.batch.drawString(this.game.font, "Level " + Integer.toString((this.game.currentLevel + 2)) + " unlocked", this.unlockedPos, c);
                }

                // previousHighscore is -1 unless finishWave just replaced the stored score.
                if ((this.previousHighscore >= 0)) {
                    this.batch.drawString(this.game.font, "New Highscore", this.scoreLabelPos, c);
                } else {
                    this.batch.drawString(this.game.font, "Score", this.scoreLabelPos, c);
                }
                this.batch.drawString(this.game.font, Integer.toString(this.score), this.scoreValuePos, c);

            }
        }

        if (this.showMenu) {
            this.batch.draw(this.purchaseButtonTex, this.purchasePos, c);
            this.pauseMenu.draw(c);
        }
    }

    /**
     * Builds every asset and object the screen uses, in the order later steps need. Tower
     * animations and shot effects come before the TowerLevels that take them, enemy animations
     * before the EnemyTypes, and all types before startWave fills the first queue. HUD, button and
     * overlay positions are set last; most are scaled by unitScale.y, while the HUD icons, buttons
     * and sellRect use fixed coordinates.
     */
    @Override
    public final void load(SpritePool resList) {
        this.resources = resList;
        // Set before startWave runs further down, since it sizes the pools from enemyLimit.
        this.enemySlots = this.enemyLimit;

        this.positionCircleTex = resList.load("gfx/Tower/positionCircle");
        this.towers = new Tower2[this.towerCount];

        SpriteAnimation t1_1, t1_2, t1_3;
        t1_1 = new SpriteAnimation();
        t1_2 = new SpriteAnimation();
        t1_3 = new SpriteAnimation();
        SpriteAnimation t2_1, t2_2, t2_3;
        t2_1 = new SpriteAnimation();
        t2_2 = new SpriteAnimation();
        t2_3 = new SpriteAnimation();
        SpriteAnimation t3_1, t3_2, t3_3;
        t3_1 = new SpriteAnimation();
        t3_2 = new SpriteAnimation();
        t3_3 = new SpriteAnimation();
        SpriteAnimation t4_1, t4_2, t4_3;
        t4_1 = new SpriteAnimation();
        t4_2 = new SpriteAnimation();
        t4_3 = new SpriteAnimation();
        SpriteAnimation t5_1, t5_2, t5_3;
        t5_1 = new SpriteAnimation();
        t5_2 = new SpriteAnimation();
        t5_3 = new SpriteAnimation();
        t1_1.setFrames(new Texture[]{resList.load("gfx/Tower/tower1_1_1"), resList.load("gfx/Tower/tower1_1_2")}, 2, 20, 0);
        t1_2.setFrames(new Texture[]{resList.load("gfx/Tower/tower1_2_1"), resList.load("gfx/Tower/tower1_2_2")}, 2, 20, 0);
        t1_3.setFrames(new Texture[]{resList.load("gfx/Tower/tower1_3_1"), resList.load("gfx/Tower/tower1_3_2")}, 2, 20, 0);
        t2_1.setFrames(new Texture[]{resList.load("gfx/Tower/tower2_1_1"), resList.load("gfx/Tower/tower2_1_2"), resList.load("gfx/Tower/tower2_1_3"), resList.load("gfx/Tower/tower2_1_4")}, 4, 15, 0);
        t2_2.setFrames(new Texture[]{resList.load("gfx/Tower/tower2_2_1"), resList.load("gfx/Tower/tower2_2_2"), resList.load("gfx/Tower/tower2_2_3"), resList.load("gfx/Tower/tower2_2_4")}, 4, 15, 0);
        t2_3.setFrames(new Texture[]{resList.load("gfx/Tower/tower2_3_1"), resList.load("gfx/Tower/tower2_3_2"), resList.load("gfx/Tower/tower2_3_3"), resList.load("gfx/Tower/tower2_3_4")}, 4, 15, 0);
        t3_1.setFrames(new Texture[]{resList.load("gfx/Tower/tower3_1_1"), resList.load("gfx/Tower/tower3_1_2")}, 2, 15, 0);
        t3_2.setFrames(new Texture[]{resList.load("gfx/Tower/tower3_2_1"), resList.load("gfx/Tower/tower3_2_2")}, 2, 15, 0);
        t3_3.setFrames(new Texture[]{resList.load("gfx/Tower/tower3_3_1"), resList.load("gfx/Tower/tower3_2_2")}, 2, 15, 0);
        t4_1.setFrames(new Texture[]{resList.load("gfx/Tower/tower4_1_1"), resList.load("gfx/Tower/tower4_1_2")}, 2, 5, 0);
        t4_2.setFrames(new Texture[]{resList.load("gfx/Tower/tower4_2_1"), resList.load("gfx/Tower/tower4_2_2")}, 2, 5, 0);
        t4_3.setFrames(new Texture[]{resList.load("gfx/Tower/tower4_3_1"), resList.load("gfx/Tower/tower4_3_2")}, 2, 5, 0);
        t5_1.setFrames(new Texture[]{resList.load("gfx/Tower/tower5_1_1"), resList.load("gfx/Tower/tower5_1_2")}, 2, 4, 0);
        t5_2.setFrames(new Texture[]{resList.load("gfx/Tower/tower5_2_1"), resList.load("gfx/Tower/tower5_2_2")}, 2, 4, 0);
        t5_3.setFrames(new Texture[]{resList.load("gfx/Tower/tower5_3_1"), resList.load("gfx/Tower/tower5_3_2")}, 2, 4, 0);

        this.revolverShot = new SpriteAnimation();
        this.siebShot = new SpriteAnimation();
        this.nudelholzShot = new SpriteAnimation();
        this.pfanneShot = new SpriteAnimation();
        this.rocket1Shot = new SpriteAnimation();
        this.rocket2Anim = new SpriteAnimation();
        this.rocket3Anim = new SpriteAnimation();
        this.speedShotAnim = new SpriteAnimation();
        this.electroShotAnim = new SpriteAnimation();

        this.revolverShot.setFrames(new Texture[]{resList.load("gfx/bullets/shotRevolver")}, 1, 5, -1);
        this.siebShot.setFrames(new Texture[]{resList.load("gfx/bullets/shotSieb")}, 1, 5, -1);
        this.nudelholzShot.setFrames(new Texture[]{resList.load("gfx/bullets/shotNudelholz")}, 1, 5, -1);
        this.pfanneShot.setFrames(new Texture[]{resList.load("gfx/bullets/shotPfanne")}, 1, 5, -1);
        this.rocket1Shot.setFrames(new Texture[]{resList.load("gfx/bullets/shotRocket1")}, 1, 5, -1);
        this.rocket2Anim.setFrames(new Texture[]{resList.load("gfx/bullets/shotRocket2")}, 1, 5, -1);
        this.rocket3Anim.setFrames(new Texture[]{resList.load("gfx/bullets/shotRocket3")}, 1, 5, -1);
        this.speedShotAnim.setFrames(new Texture[]{resList.load("gfx/bullets/shotSpeedReducer")}, 1, 5, -1);
        this.electroShotAnim.setFrames(new Texture[]{resList.load("gfx/bullets/shotElectro1"), resList.load("gfx/bullets/shotElectro2"), resList.load("gfx/bullets/shotElectro3")}, 3, 5, -1);
        this.smokeAnim = new SpriteAnimation();
        this.smokeAnim.setFrames(new Texture[]{resList.load("gfx/bullets/rauch1")}, 1, 5, -1);

        // The three rocket effects are shared by the rocket tower's levels and by boss2Type.
        Effect rev = new Effect(this.revolverShot, 200 * this.game.unitScale.y, false, 0f, null, 0f);
        Effect sieb = new Effect(this.siebShot, 90 * this.game.unitScale.y, false, 1f, null, 80 * this.game.unitScale.y);
        Effect not = new Effect(this.nudelholzShot, 90 * this.game.unitScale.y, false, 1f, null, 80 * this.game.unitScale.y);
        Effect pfanne = new Effect(this.pfanneShot, 90 * this.game.unitScale.y, false, 1f, null, 80 * this.game.unitScale.y);
        Effect rocket1 = new Effect(this.rocket1Shot, 150 * this.game.unitScale.y, true, 0f, this.smokeAnim, 80 * this.game.unitScale.y);
        Effect rocket2 = new Effect(this.rocket2Anim, 150 * this.game.unitScale.y, true, 0f, this.smokeAnim, 80 * this.game.unitScale.y);
        Effect rocket3 = new Effect(this.rocket3Anim, 150 * this.game.unitScale.y, true, 0f, this.smokeAnim, 80 * this.game.unitScale.y);
        Effect electro = new Effect(this.electroShotAnim, 100 * this.game.unitScale.y, false, 0f, null, -1f);
        Effect speedReduce = new Effect(this.speedShotAnim, 100 * this.game.unitScale.y, false, 0f, null, 1f);

        this.busterSound = new Cooldown(new SoundEffect(this.game, "snd/busterSnd"));
        this.maggieSound = new Cooldown(new SoundEffect(this.game, "snd/maggieSnd"));
        this.joeSound = new Cooldown(new SoundEffect(this.game, "snd/JoeSnd"));
        this.hankSound = new Cooldown(new SoundEffect(this.game, "snd/hankSnd"));
        this.flintSound = new Cooldown(new SoundEffect(this.game, "snd/flintSnd"));

        // The banner or compact build passes 2 here and the other build 3, as each TowerLevel's
        // first argument.
        int lvlCount = (this.game.showFullVersionBanner || this.game.isCompactStore) ? 2 : 3;
        // Each type's int array is its price list as update reads it: damages[0] is the build
        // price and the later entries are upgrade prices.
        this.revolverTower = new TowerLevel(lvlCount, 50, 1f, 0f, 1.4f, .1f, new SpriteAnimation[]{t1_1, t1_2, t1_3}, this.busterSound, 80 * this.game.unitScale.y, new int[]{100, 200, 335}, new Effect[]{rev, rev, rev}, resList.load("gfx/icons/towerIcon1"), resList.load("gfx/icons/towerIcon1_0"));
        this.siebTower = new TowerLevel(lvlCount, 85, 1f, .6f, 1.2f, .2f, new SpriteAnimation[]{t2_1, t2_2, t2_3}, this.maggieSound, this.game.unitScale.y * 90, new int[]{300, 500, 600}, new Effect[]{sieb, not, pfanne}, resList.load("gfx/icons/towerIcon2"), resList.load("gfx/icons/towerIcon2_0"));
        this.rocketTower = new TowerLevel(lvlCount, 100, 1.1f, .8f, 1.2f, .3f, new SpriteAnimation[]{t3_1, t3_2, t3_3}, this.joeSound, 150 * this.game.unitScale.y, new int[]{600, 700, 900}, new Effect[]{rocket1, rocket2, rocket3}, resList.load("gfx/icons/towerIcon3"), resList.load("gfx/icons/towerIcon3_0"));
        this.electroTower = new TowerLevel(lvlCount, 3, 2f, .8f, 1.2f, .1f, new SpriteAnimation[]{t4_1, t4_2, t4_3}, this.hankSound, 100 * this.game.unitScale.y, new int[]{350, 575, 700}, new Effect[]{electro, electro, electro}, resList.load("gfx/icons/towerIcon4"), resList.load("gfx/icons/towerIcon4_0"));
        this.slowTower = new TowerLevel(lvlCount, 7, 1f, .1f, 1.1f, .1f, new SpriteAnimation[]{t5_1, t5_2, t5_3}, this.flintSound, 80 * this.game.unitScale.y, new int[]{180, 270, 300}, new Effect[]{speedReduce, speedReduce, speedReduce}, resList.load("gfx/icons/towerIcon5"), resList.load("gfx/icons/towerIcon5_0"));

        this.explosionAnim = new SpriteAnimation();
        this.explosionAnim.setFrames(new Texture[]{resList.load("gfx/explosion/explosion1")}, 1, 5, -1);
        this.healthBarTex = resList.load("gfx/Enemy/healthBar");
        int tw = 0;
        // All 50 tower slots exist from the start, unbuilt; building only gives one of them a type
        // and a position.
        while (tw < 50) {
            this.towers[tw] = new Tower2(this.game, this.positionCircleTex);
            tw++;
        }

        this.enemy1Anim = new SpriteAnimation();
        this.enemy2Anim = new SpriteAnimation();
        this.enemy3Anim = new SpriteAnimation();
        this.enemy4Anim = new SpriteAnimation();
        this.enemy5Anim = new SpriteAnimation();
        this.enemy6Anim = new SpriteAnimation();
        this.boss1Anim = new SpriteAnimation();
        this.boss2Anim = new SpriteAnimation();

        this.boss1Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/boss1_1"), resList.load("gfx/Enemy/boss1_2"), resList.load("gfx/Enemy/boss1_3"), resList.load("gfx/Enemy/boss1_4")}, 4, 8, -1);
        this.boss2Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/boss2_1"), resList.load("gfx/Enemy/boss2_2"), resList.load("gfx/Enemy/boss2_3"), resList.load("gfx/Enemy/boss2_4")}, 4, 8, -1);
        this.enemy1Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy1_1"), resList.load("gfx/Enemy/enemy1_2"), resList.load("gfx/Enemy/enemy1_3"), resList.load("gfx/Enemy/enemy1_4")}, 4, 10, -1);
        this.enemy2Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy2_1"), resList.load("gfx/Enemy/enemy2_2"), resList.load("gfx/Enemy/enemy2_3"), resList.load("gfx/Enemy/enemy2_4")}, 4, 5, -1);
        this.enemy3Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy3_1"), resList.load("gfx/Enemy/enemy3_2"), resList.load("gfx/Enemy/enemy3_3"), resList.load("gfx/Enemy/enemy3_4")}, 4, 10, -1);
        this.enemy4Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy4_1"), resList.load("gfx/Enemy/enemy4_2"), resList.load("gfx/Enemy/enemy4_3"), resList.load("gfx/Enemy/enemy4_4")}, 4, 10, -1);
        this.enemy5Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy5_1"), resList.load("gfx/Enemy/enemy5_2"), resList.load("gfx/Enemy/enemy5_3"), resList.load("gfx/Enemy/enemy5_4")}, 4, 5, -1);
        this.enemy6Anim.setFrames(new Texture[]{resList.load("gfx/Enemy/enemy6_1"), resList.load("gfx/Enemy/enemy6_2"), resList.load("gfx/Enemy/enemy6_3"), resList.load("gfx/Enemy/enemy6_4"), resList.load("gfx/Enemy/enemy6_5"), resList.load("gfx/Enemy/enemy6_6")}, 6, 15, -1);

        this.speedReducerTex = resList.load("gfx/Enemy/speedReducer");
        this.speedReducerBossTex = resList.load("gfx/Enemy/speedReducerBoss");

        // No type has a path yet; applyLevel assigns them all, so it must run before any enemy
        // spawns.
        this.enemy1Type = new EnemyType(1, 75, .35f, 100 * this.game.unitScale.y, this.enemy1Anim, this.speedReducerTex, 15, null);
        this.enemy2Type = new EnemyType(1, 60, .35f, 150 * this.game.unitScale.y, this.enemy2Anim, this.speedReducerTex, 17, null);
        this.enemy3Type = new EnemyType(1, 150, .35f, 55 * this.game.unitScale.y, this.enemy3Anim, this.speedReducerTex, 17, null);
        this.enemy4Type = new EnemyType(1, 50, .35f, 85 * this.game.unitScale.y, this.enemy4Anim, this.speedReducerTex, 16, null);
        this.enemy5Type = new EnemyType(1, 200, .35f, 50 * this.game.unitScale.y, this.enemy5Anim, this.speedReducerTex, 17, null);
        this.enemy6Type = new EnemyType(1, 85, .35f, 90 * this.game.unitScale.y, this.enemy6Anim, this.speedReducerTex, 16, null);
        this.boss1Type = new EnemyType(2, 1500, .17f, 25 * this.game.unitScale.y, this.boss1Anim, this.speedReducerBossTex, 100, null);
        this.boss2Type = new EnemyType(2, 1500, .17f, 25 * this.game.unitScale.y, this.boss2Anim, this.speedReducerBossTex, 100, new Effect[]{rocket1, rocket2, rocket3});

        this.positionSquareTex = resList.load("gfx/icons/positionSquare");
        this.sellIcon = resList.load("gfx/icons/iconSell");
        this.upgradeIcon = resList.load("gfx/icons/iconUpgrade");
        this.noUpgradeIcon = resList.load("gfx/icons/iconNoUpgrade");
        this.maxUpgradeIcon = resList.load("gfx/icons/iconMaxUpgrade");
        this.maxSpeedIcon0 = resList.load("gfx/icons/iconMaxSpeed0");
        this.maxSpeedIcon1 = resList.load("gfx/icons/iconMaxSpeed1");
        this.heartIcon = resList.load("gfx/icons/iconHeart");
        this.moneyIcon = resList.load("gfx/icons/iconMoney");
        this.wavesIcon = resList.load("gfx/icons/iconWaves");
        this.pointerTex = resList.load("gfx/pointer");
        this.gameOverTex = resList.load("gfx/textGameOver");
        this.pauseTex = resList.load("gfx/textPause");
        this.stopTex = resList.load("gfx/icons/stop");
        this.stopOffset = new Vector2(0.0f, 0.0f);
        this.flashTimer = 0.0f;
        // Fills the first wave's queue now, so update and renderWorld find the enemy arrays even
        // before reset or loadGame.
        this.startWave(this.wave);
        this.money = this.startMoney;
        this.purchaseButtonTex = resList.load("gfx/menu/buttons/buttonPurchase");
        this.particles = new PulseEffect[50];

        int b = 0;
        while (b < 50) {
            // Each effect is created at 57 units square, scaled by unitScale.y.
            this.particles[b] = new PulseEffect(1, (int) (57 * this.game.unitScale.y), (int) (57 * this.game.unitScale.y));
            b++;
        }

        // Both menus have the same two buttons; update reads index 0 as continue and index 1 as
        // choose level.
        this.levelEndMenu = new ButtonGroup(this.game, 2);
        this.levelEndMenu.addButton(0, new Vector2(126.0f, 300.0f), resList.load("gfx/menu/buttons/buttonContinue"), 1.7f);
        this.levelEndMenu.addButton(1, new Vector2(419.0f, 300.0f), resList.load("gfx/menu/buttons/buttonChooseLevel"), 1.7f);
        this.pauseMenu = new ButtonGroup(this.game, 2);
        this.pauseMenu.addButton(0, new Vector2(126.0f, 300.0f), resList.load("gfx/menu/buttons/buttonContinue"), 1.7f);
        this.pauseMenu.addButton(1, new Vector2(419.0f, 300.0f), resList.load("gfx/menu/buttons/buttonChooseLevel"), 1.7f);

        this.gameOverPos = new Vector2(535 * this.game.unitScale.y, 44 * this.game.unitScale.y);
        this.reachedWavePos = new Vector2(275 * this.game.unitScale.y, 150 * this.game.unitScale.y);
        this.unlockedPos = new Vector2(300 * this.game.unitScale.y, 200 * this.game.unitScale.y);

        this.missedLabelPos = new Vector2(100 * this.game.unitScale.y, 100 * this.game.unitScale.y);
        this.killedLabelPos = new Vector2(100 * this.game.unitScale.y, 150 * this.game.unitScale.y);
        this.waveLabelPos = new Vector2(100 * this.game.unitScale.y, 200 * this.game.unitScale.y);
        this.timeLabelPos = new Vector2(100 * this.game.unitScale.y, 250 * this.game.unitScale.y);
        this.spentLabelPos = new Vector2(100 * this.game.unitScale.y, 300 * this.game.unitScale.y);
        this.scoreLabelPos = new Vector2(270 * this.game.unitScale.y, 250 * this.game.unitScale.y);
        this.missedValuePos = new Vector2(330 * this.game.unitScale.y, 100 * this.game.unitScale.y);
        this.killedValuePos = new Vector2(330 * this.game.unitScale.y, 150 * this.game.unitScale.y);
        this.waveValuePos = new Vector2(330 * this.game.unitScale.y, 200 * this.game.unitScale.y);
        this.timeValuePos = new Vector2(330 * this.game.unitScale.y, 250 * this.game.unitScale.y);
        this.spentValuePos = new Vector2(330 * this.game.unitScale.y, 300 * this.game.unitScale.y);
        this.scoreValuePos = new Vector2(450 * this.game.unitScale.y, 250 * this.game.unitScale.y);
        this.highscoreLabelPos = new Vector2(100 * this.game.unitScale.y, 350 * this.game.unitScale.y);
        this.highscoreValuePos = new Vector2(330 * this.game.unitScale.y, 350 * this.game.unitScale.y);

        new Vector2(-1f, -1f);
        this.moneyIconPos = new Vector2(40.0f, 45.0f);
        this.wavesIconPos = new Vector2(230.0f, 45.0f);
        this.nextWaveIconPos = new Vector2(530.0f, 45.0f);
        this.heartIconPos = new Vector2(400.0f, 45.0f);
        this.moneyTextPos = new Vector2(42.0f, 47.0f);
        this.wavesTextPos = new Vector2(232.0f, 47.0f);
        this.nextWaveTextPos = new Vector2(532.0f, 47.0f);
        this.livesTextPos = new Vector2(402.0f, 47.0f);
        // The speed toggle's hit box, in fixed screen pixels.
        this.sellRect = new Rect(736, 25, 64, 64);

        // The build panel gets the square marker texture; the upgrade panel gets none.
        this.towerPanel = new LabeledSprites(this.game, this.positionSquareTex);
        this.upgradePanel = new LabeledSprites(this.game);

        this.flashColor = new Color(Color.WHITE);

        this.pausePos = new Vector2(336 * this.game.unitScale.y, 150 * this.game.unitScale.y);
        this.purchasePos = new Vector2(213 * this.game.unitScale.y, 120 * this.game.unitScale.y);
    }


    /**
     * Called when an enemy leaves play: toEnd false means killed, true means it reached the end. A
     * kill adds enemy.armor to both money and moneyBonus; an escape counts a miss and turns fast
     * forward off. Lives are not changed here. Every tower, projectile and the pointer then drop
     * any reference to the enemy.
     */
    public final void onEnemyRemoved(Enemy enemy, boolean toEnd) {
        if (!toEnd) {
            this.money += enemy.armor;
            this.game.statsManager.killedEnemies++;
            this.moneyBonus += enemy.armor;
            this.killedEnemies++;
        } else {
            this.lostEnemies++;
            this.fastForward = false;
            this.game.statsManager.missedEnemies++;
        }
        int j = 0;
        while (j < this.towerCount) {
            if ((this.towers[j].built)) {
                final Tower2 towerr = this.towers[j];
                if ((enemy == towerr.target)) {
                    towerr.target = null;
                }

                // A projectile homing on the enemy switches to advancing with no target instead of
                // being removed.
                for (int jj = 0; jj < 5; jj++) {
                    if (towerr.projectiles[jj].active && towerr.projectiles[jj].aiming) {
                        if ((enemy == towerr.projectiles[jj].target)) {
                            towerr.projectiles[jj].advancing = true;
                            towerr.projectiles[jj].target = null;
                        }
                    }
                }
            }
            ++j;
        }
        if ((enemy == this.targetEnemy)) {
            this.targetEnemy = null;
        }
    }

    //========================= APPLY LEVEL DATA  ================================//

    public final void applyLevel(LevelData level) {
        // Binds a level to the screen: zeroes spentMoney, uses the level's own layout array as
        // grid, so changes show in both, loads its map texture, sets maxWave from difficulty and
        // clears waveOver. It then makes path copies offset per sprite size; with unitScale.y 1
        // and a 40-pixel frame the x offset is 28.5 - 20 = 8.5.
        this.spentMoney = 0;
        this.grid = level.layout;
        this.mapTex = this.resources.load(level.name);
        this.maxWave = level.difficulty;
        this.waveOver = false;
        // each path is shifted so the enemy sprite is centred on the tile
        Path newPath = level.path.copyWithOffset(this.game.unitScale.y * 28.5f - this.enemy1Anim.currentFrame().width / 2.0f, this.game.unitScale.y * 28.5f - this.enemy1Anim.currentFrame().height / 2.0f);
        Path newPath2 = level.path.copyWithOffset(this.game.unitScale.y * 28.5f - this.enemy2Anim.currentFrame().width / 2.0f, this.game.unitScale.y * 28.5f - this.enemy2Anim.currentFrame().height / 2.0f);
        Path newPath5 = level.path.copyWithOffset(this.game.unitScale.y * 28.5f - this.enemy5Anim.currentFrame().width / 2.0f, this.game.unitScale.y * 28.5f - this.enemy5Anim.currentFrame().height / 2.0f);
        Path newPathBoss = level.path.copyWithOffset(this.game.unitScale.y * 28.5f - this.boss1Anim.currentFrame().width / 2.0f, this.game.unitScale.y * 28.5f - this.boss1Anim.currentFrame().height / 2.0f);

        // enemy3Type, enemy4Type and enemy6Type reuse the copy made for enemy1's frame size, and
        // both bosses the one for boss1's.
        this.enemy1Type.path = newPath;
        this.enemy2Type.path = newPath2;
        this.enemy3Type.path = newPath;
        this.enemy4Type.path = newPath;
        this.enemy5Type.path = newPath5;
        this.enemy6Type.path = newPath;

        this.boss1Type.path = newPathBoss;
        this.boss2Type.path = newPathBoss;
    }


    /**
     * Writes the run into the private app file named hint, replacing its contents. A SaveGame root
     * holds money, counters, wave and spawn state as attributes, with one Tower child per built
     * tower and one Enemy child per live enemy. loadGame reads the same attribute names, so
     * renaming one only here loses that value on load. Any exception is only printed.
     */
    public final void saveGame(String hint) {
        int i = 0;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "SaveGame");
            serializer.attribute("", "money", Integer.toString(this.money));
            serializer.attribute("", "spentMoney", Integer.toString(this.spentMoney));
            serializer.attribute("", "lives", Integer.toString(this.lives));
            serializer.attribute("", "freeMode", Boolean.toString(this.freePlay));
            serializer.attribute("", "killedEnemy", Integer.toString(this.killedEnemies));
            serializer.attribute("", "lostEnemy", Integer.toString(this.lostEnemies));
            serializer.attribute("", "moneyBonus", Integer.toString(this.moneyBonus));
            serializer.attribute("", "gameTime", Float.toString(this.gameTime));
            serializer.attribute("", "wave", Integer.toString(this.wave));
            serializer.attribute("", "newWaveTimer", Float.toString(this.newWaveTimer));
            serializer.attribute("", "neededSpawnedEnemys", Integer.toString(this.enemiesToSpawn));
            serializer.attribute("", "currentLevelArrayIndex", Integer.toString(this.spawnIndex));
            for (int t = 0; t < this.towerCount; t++) {

                if ((this.towers[t].built)) {

                    // Tower types are stored as codes 1 to 5 by identity with the five TowerLevel
                    // objects, in the same order as loadGame's switch; a type matching none is
                    // written as 0.
                    int tempType = 0;
                    if (this.towers[t].type == this.revolverTower) {
                        tempType = 1;
                    } else if ((this.towers[t].type == this.siebTower)) {
                        tempType = 2;
                    } else if ((this.towers[t].type == this.rocketTower)) {
                        tempType = 3;
                    } else if ((this.towers[t].type == this.electroTower)) {
                        tempType = 4;
                    } else if ((this.towers[t].type == this.slowTower)) {
                        tempType = 5;
                    }

                    serializer.startTag("", "Tower");
                    serializer.attribute("", "type", Integer.toString(tempType));
                    serializer.attribute("", "level", Integer.toString(this.towers[t].level));
                    // Positions are saved as tilePos, which loadGame multiplies by tileSize when
                    // placing the tower.
                    serializer.attribute("", "XPos", Integer.toString((int) this.towers[t].tilePos.x));
                    serializer.attribute("", "YPos", Integer.toString((int) this.towers[t].tilePos.y));
                    serializer.endTag("", "Tower");
                }

            }
            for (; i < this.enemySlots; i++) {

                if (this.enemies[i].alive) {
                    serializer.startTag("", "Enemy");
                    serializer.attribute("", "health", Float.toString(this.enemies[i].health));
                    // The value written as index is enemies[i].level; loadGame uses it both as the
                    // enemyQueue position for the type and as spawn's second argument.
                    serializer.attribute("", "index", Integer.toString(this.enemies[i].level));
                    serializer.attribute("", "slowtime", Float.toString(this.enemies[i].hitTimer));
                    serializer.attribute("", "rotation", Float.toString(this.enemies[i].targetHeading));
                    serializer.attribute("", "currentRotation", Float.toString(this.enemies[i].heading));
                    serializer.attribute("", "waypoint", Integer.toString(this.enemies[i].waypointIndex));
                    serializer.attribute("", "XPos", Float.toString(this.enemies[i].position.x));
                    serializer.attribute("", "YPos", Float.toString(this.enemies[i].position.y));
                    serializer.endTag("", "Enemy");
                }

            }
            serializer.endTag("", "SaveGame");
            serializer.endDocument();

            // MODE_PRIVATE replaces any earlier save under the same name.
            FileOutputStream fos = this.game.openFileOutput(hint, Context.MODE_PRIVATE);

            fos.write(writer.toString().getBytes());
            // The level is marked saved only after the bytes are written. Any error is only
            // printed, and the level is left unmarked.
            this.game.levels[this.game.currentLevel].saved = true;
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores a run written by saveGame on top of applyLevel for the current level. Towers go
     * into free slots and are upgraded; startWave rebuilds the enemy pool and queue for the saved
     * wave; then spawn counters and saved enemies are restored over it. An exception such as a
     * missing file or attribute is printed and leaves whatever was already loaded in place.
     */
    public final void loadGame(String hint) {
        try {
            this.applyLevel(this.game.levels[this.game.currentLevel]);

            FileInputStream fis = this.game.openFileInput(hint);

            // The DOM parser reads through a second stream on the same file descriptor; both are
            // closed at the end of a successful load.
            FileInputStream fileIS = new FileInputStream(fis.getFD());
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document xmlDocument = builder.parse(fileIS);

            Element list = xmlDocument.getDocumentElement();

            this.money = Integer.parseInt(list.getAttribute("money"));
            this.spentMoney = Integer.parseInt(list.getAttribute("spentMoney"));
            this.lives = Integer.parseInt(list.getAttribute("lives"));
            this.freePlay = Boolean.parseBoolean(list.getAttribute("freeMode"));
            // wave is read before the towers, and startWave later uses it to rebuild the queue
            // that saved enemies index into.
            this.wave = Integer.parseInt(list.getAttribute("wave"));
            this.killedEnemies = Integer.parseInt(list.getAttribute("killedEnemy"));
            this.lostEnemies = Integer.parseInt(list.getAttribute("lostEnemy"));
            this.moneyBonus = Integer.parseInt(list.getAttribute("moneyBonus"));
            this.gameTime = Float.parseFloat(list.getAttribute("gameTime"));

            NodeList towerList = list.getElementsByTagName("Tower");

            int i;
            for (i = 0; i < towerList.getLength(); i++) {

                NamedNodeMap aItemList = towerList.item(i).getAttributes();

                for (int j = 0; j < this.towerCount; j++) {

                    if ((!this.towers[j].built)) {
                        int tempType = Integer.parseInt(aItemList.getNamedItem("type").getNodeValue());

                        switch (tempType) {
                            case 1:
                                this.towers[j].setType(this.revolverTower);
                                break;
                            case 2:
                                this.towers[j].setType(this.siebTower);
                                break;
                            case 3:
                                this.towers[j].setType(this.rocketTower);
                                break;
                            case 4:
                                this.towers[j].setType(this.electroTower);
                                break;
                            case 5:
                                this.towers[j].setType(this.slowTower);
                                break;
                            default:
                                break;
                        }
                        Tower2 tower = this.towers[j];
                        int x = Integer.parseInt(aItemList.getNamedItem("XPos").getNodeValue());
                        int y = Integer.parseInt(aItemList.getNamedItem("YPos").getNodeValue());
                        // Tile coordinates become pixels by multiplying by tileSize.
                        tower.place(x * tower.game.tileSize.x, y * tower.game.tileSize.y);
                        this.towers[j].upgrade(Integer.parseInt(aItemList.getNamedItem("level").getNodeValue()));
                        break;
                    }
                }
            }

            // startWave must run after wave is known and before the spawn counters are read,
            // because it resets enemiesToSpawn and spawnIndex and would undo values restored
            // earlier.
            this.startWave(this.wave);
            this.newWaveTimer = Float.parseFloat(list.getAttribute("newWaveTimer"));
            this.enemiesToSpawn = Integer.parseInt(list.getAttribute("neededSpawnedEnemys"));
            String att = list.getAttribute("currentLevelArrayIndex");
            // getAttribute returns an empty string for an attribute that is absent, and spawnIndex
            // then stays at the 0 startWave set.
            if ((att.length() > 0)) {
                this.spawnIndex = Integer.parseInt(att);
            }
            NodeList enemyList = list.getElementsByTagName("Enemy");

            for (i = 0; i < enemyList.getLength(); i++) {

                NamedNodeMap aItemList = enemyList.item(i).getAttributes();

                for (int j = 0; j < this.enemySlots; j++) {

                    if ((!this.enemies[j].alive)) {

                        float t1 = Float.parseFloat(aItemList.getNamedItem("health").getNodeValue());
                        int index = Integer.parseInt(aItemList.getNamedItem("index").getNodeValue());
                        float t2 = Float.parseFloat(aItemList.getNamedItem("slowtime").getNodeValue());
                        float t3 = Float.parseFloat(aItemList.getNamedItem("rotation").getNodeValue());
                        float t4 = Float.parseFloat(aItemList.getNamedItem("currentRotation").getNodeValue());
                        int ptIndex = Integer.parseInt(aItemList.getNamedItem("waypoint").getNodeValue());
                        float x = Float.parseFloat(aItemList.getNamedItem("XPos").getNodeValue());
                        float y = Float.parseFloat(aItemList.getNamedItem("YPos").getNodeValue());

                        // spawn sets up the enemy from its queued type first; the saved fields are
                        // written after it, so they replace whatever spawn set.
                        this.enemies[j].spawn(this.enemyQueue[index], index);
                        this.enemies[j].hitTimer = t2;
                        this.enemies[j].waypointIndex = ptIndex;
                        Enemy e = this.enemies[j];
                        e.position.x = x;
                        e.position.y = y;
                        // The rectangles are rebuilt from the saved position: healthBar and hitBox
                        // at position plus centerOffset, touchArea and healthBarFill at the
                        // position itself.
                        e.healthBar.x = (int) (e.position.x + e.centerOffset.x);
                        e.healthBar.y = (int) (e.position.y + e.centerOffset.y);
                        e.touchArea.x = (int) e.position.x;
                        e.touchArea.y = (int) e.position.y;
                        e.healthBarFill.x = (int) e.position.x;
                        e.healthBarFill.y = (int) e.position.y;
                        e.hitBox.x = e.healthBar.x;
                        e.hitBox.y = e.healthBar.y;
                        this.enemies[j].targetHeading = t3;
                        this.enemies[j].heading = t4;

                        Enemy q = this.enemies[j];
                        q.health = t1;
                        Rect fill = q.healthBarFill;
                        // The bar fill is rescaled to the saved health: a 40-pixel bar at 30 of 75
                        // health is 16 pixels wide.
                        fill.width = (int) (q.healthBar.width * (q.health / q.maxHealth));

                        break;
                    }
                }
            }

            fileIS.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
