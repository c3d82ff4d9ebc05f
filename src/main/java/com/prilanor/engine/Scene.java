package com.prilanor.engine;

public interface Scene {
	public void start2();
	public void finish2();
	public void pause();
	public void setPool(SpritePool pool);
	public void setScale(float value);
}
