package com.prilanor.swampdefenselite;

import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.Vector2;

/** Ground enemy which walks along the path and takes lives
 * when it makes it to the destination   */
public final class Enemy{
	

	public Rect healthBar;
	public Rect hitBox;
	SwampDefenseLite game;
	SceneManager batch;
	
	/**  Health left by this beetle */
	public float health;
	/**  Heading and target heading of this enemy   */
	public float heading, targetHeading;
	/**  Maximum  health of this beetle */
	int maxHealth;
	/**  Speed of this beetle */
	private float speed;
	
	/**Level of this enemy*/
	public int level;
	
	/** Path this goblin must follow */
	private Path path;
	/**  Index of the waypoint this enemy is heading to  */
	public int waypointIndex;
	
	/**  Position of this beetle */
	public Vector2 position;
	
	/** Temporary vectors */
	private Vector2 scratch, scratch2;
	
	/**Center point of this enemy */
	public Vector2 centerOffset;
	public Vector2 spriteCenter;

	/**Rectangle which is directly used for health rendering*/
	Rect healthBarFill;
	public Rect touchArea;
	
	/**Amount of armor which this enemy posses*/
	public int armor;
	
	/** Is this enemy still alive*/
	public boolean alive;
	
	/** Stores type of this enemy (speed, attacks etc) */
	public EnemyType type;
	
	/** If this enemy is slowed, it will have set value which will start counting down */
	public float hitTimer;
	
	/** Animation set for this beetle*/
	SpriteAnimation walkAnim;
	public Enemy(SwampDefenseLite _game){		
		game = _game;
		batch = SwampDefenseLite.sceneManager;
		alive = false;		
		scratch = new Vector2();
		scratch2 = new Vector2();
	}
	
	/** Removes given health points from this beetle and
	 * marks it for removal by setting alive to false  */
	public final void takeDamage(float intensity){
		// Damage to dead enemies is ignored, so a removed enemy is never counted twice.
		if(alive){		
			health -= intensity;			
			Vector2.add(position, centerOffset, scratch);	
			
			game.gameScreen.spawnParticle(scratch);	
							
			if(health <= 0){
				
				// Removal is reported before alive is cleared, while the enemy still reads as
				// alive.
				game.gameScreen.onEnemyRemoved(this, false);	

				alive = false;			
			}		
			
			//Resize health bar to match remaining health points
			healthBarFill.width = (int)(health/maxHealth*healthBar.width);
		}
	}
	
	/** Prepares this enemy for path transversal, setting its 
	 * default values such as spawn location, path, animation etc
	 */
	public final void spawn(EnemyType _type, int _level){
		level = _level;
		path = _type.path;
		walkAnim = new SpriteAnimation(_type.animation);		
		speed = _type.speed;
		// Health grows with the wave; base 100, scale 0.5 at wave 3 gives 100 + 100*0.5*2*1.3 =
		// 230.
		maxHealth = _type.baseHealth + (int)(_type.baseHealth*_type.healthScale*(game.gameScreen.wave-1)*1.3f);
		health = (float)maxHealth;
		alive = true;
		armor = _type.armor;
		type = _type;

		position = new Vector2();
		
		position.x = path.pointAt(0).x;
		position.y = path.pointAt(0).y;
		
		// Requires a path of at least two points; enemies start at point 0 heading to point 1.
		waypointIndex = 1;
		Vector2.subtract(path.pointAt(waypointIndex), path.pointAt(waypointIndex-1), scratch);
		scratch.normalize();
		
		// This initial heading is not normalized to 0..2pi, unlike headings set on later
		// waypoints.
		targetHeading = heading = (float)((Math.atan2(scratch.x, scratch.y) -(Math.PI/2)));
		
		//Health bar should be positioned so its exactly at bottom middle of beetle
		healthBar = new Rect((int)position.x + walkAnim.currentFrame().width/2, (int)position.y + walkAnim.currentFrame().height, walkAnim.currentFrame().width, walkAnim.currentFrame().height);
		
		hitBox = new Rect((int)position.x + type.sprite.width/2, (int)position.y + type.sprite.height, type.sprite.width, type.sprite.height);
		
		centerOffset = new Vector2();
		centerOffset.x = walkAnim.currentFrame().width/2f;
		centerOffset.y = walkAnim.currentFrame().height/2f;	
		
 		// A fixed 58 pixel square centred on the sprite centre.
 		touchArea = new Rect((int)(position.x + centerOffset.x - 29), (int)(position.y + centerOffset.y - 29), 58, 58);
		
		spriteCenter = new Vector2();
		spriteCenter.x = type.sprite.width/2f;
		spriteCenter.y = type.sprite.height/2f;		
		
		healthBarFill = new Rect((int)position.x, (int)position.y, healthBar.width, 2);	
 		
		hitTimer = 0;
	}
	
	/**Moves this enemy along the path from one waypoint to another, subtracting
	 * reward amount of lives from game if it makes it to last waypoint
	 * @param _deltaTime - Elapsed frame time 
	 *  */
	public final void moveAlongPath(float _deltaTime){
		
		if(alive){

			Vector2.subtract(path.pointAt(waypointIndex), path.pointAt(waypointIndex-1), scratch);				
			scratch.normalize();
			
			//Turn current heading towards the target heading
			if(targetHeading != heading){
				if(targetHeading > heading){
           			// Headings crossing the wrap point are shifted by 2pi so the enemy turns the
           			// short way at 8 radians per second.
           			if(targetHeading-heading > (float)Math.PI){
           				if(targetHeading > (float)Math.PI){
           					heading += (float)(Math.PI*2);
           				}
           				heading -= (_deltaTime * 8);
           			}else{
           				heading += (_deltaTime * 8);
           			}
				}else if(targetHeading < heading){
           			if(heading-targetHeading > (float)Math.PI){
           				if(heading > (float)Math.PI){
           					targetHeading += (float)(Math.PI*2);
           				}
           				heading += (_deltaTime * 8);
           			}else{
           				heading -= (_deltaTime * 8);
           			}
				}
				
    			//Snap to destination
    			if(Math.max(heading,targetHeading)-Math.min(heading,targetHeading) < 0.2){
    				heading = targetHeading;
    			}				
			}
	
			
			// Distance to the waypoint is measured before moving so overshoot can be detected.
			Vector2.subtract(position, path.pointAt(waypointIndex), scratch2);
			float dist = scratch2.length();			
			scratch.scaleInPlace(speed*_deltaTime);	
			
			position.addInPlace(scratch);			
			
			healthBar.x = (int)(position.x + centerOffset.x);
			healthBar.y = (int)(position.y + centerOffset.y);
			
			touchArea.x = healthBar.x;
			touchArea.y = healthBar.y;
			
			Vector2.subtract(position, path.pointAt(waypointIndex), scratch);
			// If the enemy is farther after moving, it passed the waypoint and is snapped onto it.
			if(dist < scratch.length()){
				position.x = path.pointAt(waypointIndex).x;
				position.y = path.pointAt(waypointIndex).y;

				waypointIndex++;				
				if(waypointIndex != path.count){					
					//Remember: scratch value is normalized vector
					Vector2.subtract(path.pointAt(waypointIndex), path.pointAt(waypointIndex-1), scratch);						
					scratch.normalize();
					//Calculate heading rotation
					targetHeading =	(float)(( Math.atan2(scratch.x, scratch.y) - Math.PI/2));
					while(targetHeading < 0){
						targetHeading += (float)(Math.PI*2);
					}
					while(targetHeading > (float)(Math.PI*2)){
						targetHeading -= (float)(Math.PI*2);
					}
						
				}else{
					//We are at end of path waypoint array
					game.gameScreen.onEnemyRemoved(this, true);
					alive = false;
					// Lives are only reduced while positive, but a reward larger than the
					// remaining lives can push them below zero.
					if(game.gameScreen.lives > 0){						
						game.gameScreen.lives -= type.reward;	
					}
				}
			}
			
			healthBarFill.x = (int)position.x;
			healthBarFill.y = (int)position.y;
			
			walkAnim.advance(_deltaTime);		

			if(hitTimer > 0){//enemy is slowed
				// Slow strength is hitTimer over 20; a timer of 10 halves speed, and timers of 20
				// or more stop the enemy.
				speed = type.speed - type.speed*(hitTimer/20);
				hitTimer -= _deltaTime;
				if(hitTimer < 0){
					hitTimer = 0;
					speed = type.speed;
				}
				hitBox.x = healthBar.x;
				hitBox.y = healthBar.y;
			}
		
		}

	}
}
