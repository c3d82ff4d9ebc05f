package com.prilanor.swampdefenselite;

import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

/** Contains common information of certain enemy type */
public final class EnemyType{
	
	/** This beetle's speed*/
	public float speed;
	
	/** This enemy type's path*/
	public Path path;
	
	/** This goblin's health points*/
	public int baseHealth;
	
	/** Armor which this enemy posseses*/
	public int armor;
	
	/** Effects which deal only half damage to this enemy*/
	public Effect[] immunities;
	
	/** Used for calculating actual enemy health according to current wave (Health = BaseHealth + BaseHealth*HealthScale*(wave-1)*1.3)*/
	public float healthScale;
	
	/** Sprite for this beetle type*/
	public Texture sprite;
	
	/** Animation for this beetle type*/
	public SpriteAnimation animation;
	
	/** Lives taken when this enemy reaches the end of its path*/
	public int reward;
	
	/**  Creates enemy configuration using specified parameters   */
	public EnemyType(int _reward, int _baseHealth, float _hs, float _speed, SpriteAnimation _anim, Texture _sprite, int _armor, Effect[] _imn){				
		// Path is not set here; it must be assigned before any enemy spawns with this type.
		baseHealth = _baseHealth;
		speed = _speed;
		animation = _anim;
		armor = _armor;
		
		healthScale = _hs;
		
		sprite = _sprite;
		// Reads the current frame, so the animation must already have frames; the vector itself is
		// discarded.
		new Vector2(animation.currentFrame().width/2, animation.currentFrame().height/2);
		// Null immunities means no effect is resisted.
		immunities = _imn;		
		reward = _reward;
	}
}
