package com.prilanor.swampdefenselite;

/** Tower effect which can modify enemy stats
 * */
public final class Effect{
	
	/** Sprite which is used to initialize its animation */
	public SpriteAnimation idleAnim, shootAnim;
	
	/** Power of this effect*/
	public float damage;
	
	/** Cooldown of this effect */
	public float cooldown;

	public float range;	
	public boolean flying;
	
	/** Creates effect with specified attributes
	 * */
	public Effect(SpriteAnimation _idle, float _range, boolean _flying, float _cd, SpriteAnimation _shoot,  float  _dmg){		
		// Range and flying are stored for other code to read; Effect itself only holds values.
		range = _range;
		idleAnim = _idle;
		cooldown = _cd;
		shootAnim = _shoot;
		flying = _flying;
		damage = _dmg;
	}
}
