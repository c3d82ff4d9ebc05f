package com.prilanor.swampdefenselite;

import com.prilanor.engine.MathUtil;
import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.Vector2;

/** A shot sprite, fired from the pool of a placed tower (Tower2) */
public final class Tower{
	
	/**Animation for this tower */
	SpriteAnimation anim;
	SceneManager batch;	
	
	private SwampDefenseLite game;
	public boolean active;
	
	/** Which enemy is this tower looking for */
	public Enemy target;
	
	/** How much damage can this tower project */
	int damage;
	
	/** Position, velocity and center of this tower */
	Vector2 position, velocity, center;
	/** Temporary vectors used for vector operations */
	private Vector2 scratch, scratch2;
	
	/** Effect which this tower projects onto enemy */
	Effect effect;
	
	/** Speed of this tower */
	float speed;
	/** Spin rate which is added to the angle on every update */
	float turnRate;
	/** Current rotation of this tower */
	float angle;
	/** Range used when searching for a new target */
	float range;
	/**  Is tower moving without a target */
	boolean advancing;
	/**  Is tower in aiming state   */
	boolean aiming;
	
	/**Size of this tower's explosion area; 0, -1 and 1 select special hit behaviours*/
	float splashRadius;
	/**Where is this tower aiming*/
	Vector2 aimPoint;
	/**Bounding box of this tower*/
	Rect bounds;
	
	/** Creates tower and sets its basic attributes
	* @param _g - game instance
	*/
	public Tower(SwampDefenseLite _g){
		game = _g;
		batch = SwampDefenseLite.sceneManager;		
		scratch = new Vector2();
		scratch2 = new Vector2();
	}
	
	/**
	 * If enemy is immune to this tower's effect, damage gets halved
	 * 
	 * @param _e - Enemy to check for effect immunity
	 * @param damage - Potential damage which would be applied to this enemy
	 * */
	private final int applyResistance(Enemy _e, int damage){
		// A null immunity list means full damage against every effect.
		if(_e.type.immunities != null){
			for(int i = 0; i < _e.type.immunities.length; i++){
				if(_e.type.immunities[i] == effect){
					// Integer division via float; damage 7 becomes 3.
					damage /= 2f;
					return damage;
				}				
			}
			return damage;
		}else{
			return damage;
		}
			
	}
	
	/** Updates all tower information (its position, angle of rotation, what does it shoot at etc.)*/
	public final void update(float _deltaTime){
		
		if(active){
			anim.advance(_deltaTime);
			
			if(turnRate > 0){
				angle += (turnRate) * _deltaTime;
				if(angle >= (float)(Math.PI*2)){
					angle = 0;
				}
			}
			
			if(aiming){//tower is capable of shooting at enemies
				
				if(advancing){//If we are advancing and aiming simultaneously
					//we must detect enemy and chase only it

					LevelScreen screen = game.gameScreen;
					{
						Vector2 pos = position;
						
						Enemy closest = null;
						//Squared distance is compared against 1.25 times the range
						float maxRange = range*1.25f;
						
						//If theres an enemy targeted, enemy is close and alive follow that one
						if(screen.targetEnemy != null && screen.targetEnemy.alive){
							
							Vector2.add(screen.targetEnemy.position, screen.targetEnemy.centerOffset, screen.scratchPosition);
							screen.scratchPosition.subtractInPlace(pos);							
							float dist = screen.scratchPosition.lengthSquared();
							// The screen's selected enemy wins while close enough; otherwise the
							// farthest living enemy inside the range is chosen.
							if(dist <= maxRange){
								closest = screen.targetEnemy;
							}else{//If targeted enemy is not close enough, select new enemy
								float reset_dist=0f;
								//Pick the farthest living enemy that is still in range
								for(int i = 0; i < screen.enemySlots; i++){
									//Don't update dead enemies
									if(screen.enemies[i].alive){
										Vector2.add(screen.enemies[i].position, screen.enemies[i].centerOffset, screen.scratchPosition);
										screen.scratchPosition.subtractInPlace(pos);
										dist = screen.scratchPosition.lengthSquared();
										
										if(dist > reset_dist && dist < maxRange){
											closest = screen.enemies[i];
											reset_dist = dist;	
										}
									}									
								}
							}
						
						}else{//Pick the farthest living enemy that is still in range
							float reset_dist=0f;
							for(int i = 0; i < screen.enemySlots; i++){
								//Don't update dead enemies
								if(screen.enemies[i].alive){
									Vector2.add(screen.enemies[i].position, screen.enemies[i].centerOffset, screen.scratchPosition);
									screen.scratchPosition.subtractInPlace(pos);
									float dist = screen.scratchPosition.lengthSquared();
									
									if(dist > reset_dist && dist < maxRange){
										closest = screen.enemies[i];
										reset_dist = dist;
									}
								}
							}
						}
						//Only pick a new target if we have none
						if(target == null){
							target = closest;					
						}
					}
					//If we have a target
					if(target != null){
						// Once a target exists the tower stops advancing and homes on it from then
						// on.
						advancing = false;
						aimPoint.x = target.position.x;
						aimPoint.y = target.position.y;
						aimPoint.addInPlace(target.centerOffset);					
					}
				}else{
					// Aiming without advancing assumes a target was set earlier; a null target
					// here would fail.
					aimPoint.x = target.position.x;
					aimPoint.y = target.position.y;
					aimPoint.addInPlace(target.centerOffset);
				}
			}
			
			if(advancing){
				// Moves along the facing angle; the minus angle minus pi offset matches the
				// sprite's forward direction.
				position.x += (float)Math.sin(-angle-(float)Math.PI)*speed*_deltaTime;		
				position.y += (float)Math.cos(-angle-(float)Math.PI)*speed*_deltaTime;
				angle+=_deltaTime;
				
				while(angle > (float)(Math.PI*2)){angle -= (float)(Math.PI*2);};
				while(angle < 0){angle += (float)(Math.PI*2);};

			}else if(aiming){
				
				Vector2.subtract(aimPoint, position, scratch);
				scratch.normalize();

				while(angle > (float)(Math.PI*2)){angle -= (float)(Math.PI*2);};
				while(angle < 0){angle += (float)(Math.PI*2);};
				
				// Adds a quarter turn so the result uses the same zero direction as the movement
				// formula above.
				float desiredRotation =	(float)((Math.atan2(scratch.y, scratch.x)) +((float)Math.PI/2));

				
				while(desiredRotation < 0){desiredRotation += (float)(Math.PI*2);}
				while(desiredRotation > (float)(Math.PI*2)){desiredRotation -= (float)(Math.PI*2);}
		
				if(desiredRotation > angle){
           			// Turns the short way round: a gap over pi is crossed by turning the opposite
           			// direction, at 2 radians per second.
           			if(desiredRotation-angle > (float)Math.PI){
              			angle -= (_deltaTime * 2);
           			}else{
              			angle += (_deltaTime * 2);
           			}
				}else if(desiredRotation < angle){
           			if(angle-desiredRotation > (float)Math.PI){
              			angle += (_deltaTime * 2);
           			}else{
              			angle -= (_deltaTime * 2);
           			}
				}
				
    			//Snap to destination
    			if(MathUtil.max(desiredRotation,angle)-MathUtil.min(desiredRotation,angle) < 0.1){
    				angle = desiredRotation;
    			}
				
				//Move towards the aim point
				position.x += (float)Math.sin(-angle-(float)Math.PI) *speed *_deltaTime;		
				position.y += (float)Math.cos(-angle-(float)Math.PI) *speed *_deltaTime;
				
			}else{
				
				//Spin while flying, except for damage-over-time shots (splashRadius -1)
				if(splashRadius != -1){
					angle +=_deltaTime;					
						if(angle > (float)(Math.PI*2)){
							angle -= (float)(Math.PI*2);
						}
				}
					
					Vector2.scale(velocity, (speed *_deltaTime), scratch);
					position.addInPlace(scratch);				
			}				
			
			bounds.x = (int)position.x;
			bounds.y = (int)position.y;
			
			// Distance to the aim point is used both for arrival of aimed shots and for exploding
			// plain shots.
			Vector2.subtract(aimPoint, position, scratch);
			float dist = scratch.length();

			if(aiming && !advancing){
				
				//Arrived at the aim point, check for enemy contact
				
				if(dist < game.tileSize.x){

						if(splashRadius > 0){
							for(int i = 0; i < game.gameScreen.enemySlots; i++){
								if(game.gameScreen.enemies[i].alive){
									
									Vector2.add(game.gameScreen.enemies[i].position, game.gameScreen.enemies[i].centerOffset, scratch2);
									Vector2.subtract(scratch2, position, scratch2);
									float centDist = scratch2.length();
									
									//Apply more damage if enemy is closer to splash centre
									if(centDist <= splashRadius){
										// Damage falls off linearly from the centre; with radius
										// 100, an enemy 25 away takes 75 percent.
										game.gameScreen.enemies[i].takeDamage((int)((splashRadius-centDist)/splashRadius*applyResistance(game.gameScreen.enemies[i], damage)));
									}
								}
							}					

						}else{//not splash radius
							// Non-splash aimed shots assume the target is still set; it may
							// already be dead, which takeDamage ignores.
							target.takeDamage(applyResistance(target, damage));
							
						}
					active = false;		
				}
			}else{//Classic tower type with effects
				if(!aiming){
					
					// Splash radius 0 is a plain bullet that hits the first living enemy within
					// one tile minus 10 and disappears.
					if(splashRadius == 0){
						//No need to check for enemy contact if tower is way off the screen
						if(position.x > game.screenSize.x + 100 || position.y > game.screenSize.y + 100 
						|| position.x < -100 || position.y < -100){
							active = false;
						}else{			
							for(int i = 0; i < game.gameScreen.enemySlots; i++){
								if(game.gameScreen.enemies[i].alive){
									
									Vector2.add(game.gameScreen.enemies[i].position, game.gameScreen.enemies[i].centerOffset, scratch2);
									Vector2.subtract(scratch2, position, scratch2);
									dist = scratch2.length();
									
									if(dist < game.tileSize.x - 10){
										game.gameScreen.enemies[i].takeDamage(applyResistance(game.gameScreen.enemies[i], damage));
										active = false;
										break;
									}
								}
							}									
						}
						
					}else if(splashRadius == -1){ //Damage over time while in contact
						
						if(position.x > game.screenSize.x + 100 || position.y > game.screenSize.y + 100 
						|| position.x < -100 || position.y < -100){
							active = false;
						}else{	
							for(int i = 0; i < game.gameScreen.enemySlots; i++){
								if(game.gameScreen.enemies[i].alive){									
									Vector2.add(game.gameScreen.enemies[i].position, game.gameScreen.enemies[i].centerOffset, scratch2);
									Vector2.subtract(scratch2, position, scratch2);
									dist = scratch2.length();
									
									if(dist < game.tileSize.x - 20){
										// Contact damage scales with frame time, about 50 times
										// the damage per second, and the shot keeps flying.
										float d = applyResistance(game.gameScreen.enemies[i], damage)*_deltaTime*50f;
										game.gameScreen.enemies[i].takeDamage(d);
									}
								}
							}								
							
						}
					
					}else if(splashRadius == 1){//Slow effect
						if(position.x > game.screenSize.x + 100 || position.y > game.screenSize.y + 100 
						|| position.x < -100 || position.y < -100){
							active = false;
						}else{	
							for(int i = 0; i < game.gameScreen.enemySlots; i++){
								if(game.gameScreen.enemies[i].alive){
									
									Vector2.add(game.gameScreen.enemies[i].position, game.gameScreen.enemies[i].centerOffset, scratch2);
									Vector2.subtract(scratch2, position, scratch2);
									dist = scratch2.length();
									
									if(dist < game.tileSize.x - 10){
												int d = applyResistance(game.gameScreen.enemies[i], damage);
												Enemy e = game.gameScreen.enemies[i];
												
												//Do not stack slow effect
												if(d > e.hitTimer){
													e.hitTimer = d;
												}
												game.gameScreen.enemies[i].takeDamage(d);
												// The loop does not break, so every enemy in contact
												// this frame is hit before the shot ends.
												active = false;										
									}
								}
							}								
							
						}
					
					}else{
						//Any other splash radius: explode when near the aim point
						if(dist < game.tileSize.x - 10){
							for(int i = 0; i < game.gameScreen.enemySlots; i++){
								if(game.gameScreen.enemies[i].alive){											
									
									Vector2.add(game.gameScreen.enemies[i].position, game.gameScreen.enemies[i].centerOffset, scratch2);
									Vector2.subtract(scratch2, position, scratch2);
									float centDist = scratch2.length();
									
									if(splashRadius > 0){
										//Apply more damage if enemy is closer to splash center
										if(centDist <= splashRadius){
											// Falloff is applied before resistance here, unlike
											// the aimed splash where resistance is applied first.
											int damageTotal = (int)((splashRadius-centDist)/splashRadius*damage);								
											game.gameScreen.enemies[i].takeDamage(applyResistance(game.gameScreen.enemies[i], damageTotal));
										}
									}else if(centDist < game.tileSize.x){
										game.gameScreen.enemies[i].takeDamage(applyResistance(game.gameScreen.enemies[i], damage));
									}					
									
								}
							}	
							// The particle spawns once at the explosion point whether or not any
							// enemy was hit.
							game.gameScreen.spawnParticle(position);
							active = false;
						}					
					}
				}
				
			}	
		}			
	}	
}
