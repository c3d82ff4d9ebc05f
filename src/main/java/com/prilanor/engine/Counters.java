package com.prilanor.engine;

/**
 * Plain mutable counters with public fields and no synchronisation.
 */
final public class Counters {
	  public int hits = 0;
	  public int misses = 0;
	  public int slot = 0;
	  public boolean active = false;

}
