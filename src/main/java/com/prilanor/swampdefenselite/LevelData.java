package com.prilanor.swampdefenselite;

import com.prilanor.engine.Texture;

/**
 * Contains data which is used to store game level layout, possible paths and large view
 * image*/
public final class LevelData {	
	
	/** Path which this level contains and a level layout which will be used by tile engine*/
	public Path path;
	public int[][] layout;
	/** Score stored for this level*/
	public int score;
	/** Highest wave reached on this level*/
	public int bestWave;
	/** Is a game of this level saved*/
	public boolean saved;
	/** Difficulty of this level*/
	public int difficulty;
	
	/** Is this level locked*/
	public boolean locked;
	/** Name of this level*/
	public String name;
	/** Additional level description*/
	public String subtitle;
	/** Hint text of this level*/
	public String hint;
	
	/** Preview image of this level*/
	public Texture preview;

	public LevelData(Path _p, int[][] _l, String _n, String _st, int _d, String hint){
		path = _p;
		layout = _l;
		name = _n;
		subtitle = _st;
		difficulty = _d;
		// Every level starts locked and not saved; score and best wave start at zero.
		locked = true;
		saved = false;
		this.hint = hint;
	}
}
