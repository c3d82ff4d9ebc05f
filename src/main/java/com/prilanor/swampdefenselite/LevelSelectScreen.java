/*
 * Lets the player drag a strip of level previews, then coasts and snaps it so one level sits at
 * listOrigin, and offers a two-button start menu for that level. update either waits for a pressed
 * menu button to finish animating and then starts the game, or scrolls. While scrolling, drag
 * input sets scrollVelocity, release decays it and then snaps to the level under touchRect, and
 * scrollX is pinned between minScroll and 0. All bounds arrays are then rebuilt from scrollX for
 * draw, and load supplies the textures and menu buttons that draw uses.
 */
package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

/** Level selection screen that scrolls horizontally through level thumbnails. */
public final class LevelSelectScreen extends Screen
{
	/**
	 * Set once a released coast slows below 20 in either direction; from then on the velocity is
	 * recomputed each frame from the snap distance instead of decaying.
	 */
	private boolean snapping;
	SwampDefenseLite game;
	Vector2 levelGap;
	/**
	 * Thumbnail stride width and hit size, picked by unitScale.y: above 1.5 gives 800x480, above 1
	 * gives 533x320, and otherwise 355x213.
	 */
	Vector2 designSize;

	private Vector2 newGameButtonPos;
	private Vector2 lockedButtonPos;

    /** X position of level list. */
	float     scrollX;
	/** True while the level start menu is shown. */
	boolean   menuOpen;
	/**
	 * Added straight to scrollX in each update, so it is a distance per frame.
	 */
	private float scrollVelocity;

	ButtonGroup menuButtons;
	Texture   glowTexture;
	Texture   shadowTexture;
	private SceneManager batch;

	private Rect[] buttonBounds;
	private Rect[] hitBounds;
	private Rect[] shadowBounds;
	private Rect[] glowBounds;
	
	private String highScoreText = " ";
	private String wavesText = " ";
	private String levelText = " ";
	
	private Vector2 highScorePos;
	private Vector2 wavesPos;
	private Vector2 levelPos;
	
	/**
	 * Lets the first still frame of a drag keep the last velocity, while a second still frame sets
	 * it to 0 (traced in update).
	 */
	private boolean resetPending = true;

	/**
	 * A 1x1 probe; the first level whose hitBounds intersect it becomes the snap target.
	 */
	private Rect touchRect;
	private Vector2 listOrigin;
	private Rect backgroundRect = new Rect(0,0,355,212);
	/**
	 * The most negative scrollX, which puts the last level at listOrigin; with a stride of 385 and
	 * 4 levels it is -1155.
	 */
	private int minScroll;

	SpritePool resources;

	public LevelSelectScreen(final SwampDefenseLite context)
	{
		menuOpen=false;
			
	    this.game = context;
	    this.batch = SwampDefenseLite.sceneManager;

	    this.buttonBounds = new Rect[game.levelCount];
	    this.hitBounds = new Rect[game.levelCount];
	    this.shadowBounds = new Rect[game.levelCount];
	    this.glowBounds = new Rect[game.levelCount];

	    
	    this.listOrigin =  new Vector2(249.0f * game.unitScale.y, 150.0f * game.unitScale.y);
	    this.levelGap = new Vector2(30.0f * game.unitScale.y, 0);
	    this.highScorePos =  new Vector2(300.0f * game.unitScale.y, 75.0f * game.unitScale.y);
	    this.wavesPos =  new Vector2(300.0f * game.unitScale.y, 45.0f * game.unitScale.y);
	    this.levelPos =  new Vector2(300.0f * game.unitScale.y, 105.0f * game.unitScale.y);

	    int y = (int)this.listOrigin.y;
	    int x;
	    this.designSize = new Vector2(355,213);
	    
	    if (game.unitScale.y > 1.5){
	    this.designSize.x = 800;
	    this.designSize.y = 480;
	    }
	    else if (game.unitScale.y > 1){
	    this.designSize.x = 533;
	    this.designSize.y = 320;
	    }						
	    
	    for (int i = 0; i < game.levelCount; i++) 
	    {
	      // Each level starts one stride (levelGap.x + designSize.x) further right; with
	      // unitScale.y 1 the stride is 385, so level 1 sits at x 634.
	      x = (int)this.listOrigin.x + i * ((int)this.levelGap.x + (int)this.designSize.x);
	      	      
	      this.buttonBounds[i] = new Rect(x, y, this.backgroundRect.width, this.backgroundRect.height);
	      this.hitBounds[i] = new Rect(x, y, (int)this.designSize.x, (int)this.designSize.y);
	      
	      
	      this.glowBounds[i] = new Rect(x, y, 256 * 2, 256);
	      
		  if (game.unitScale.y > 1.5){
			  this.glowBounds[i].width = 256 * 4;
			  this.glowBounds[i].height = 512;
		      }
		  else if (game.unitScale.y > 1){
			  this.glowBounds[i].width = 256 * 4;
			  this.glowBounds[i].height = 512;
		      }
	      
		  if (game.unitScale.y > 1.5){
		      this.shadowBounds[i] = new Rect(x - (int)(16.0f * game.unitScale.y), y - (int)(16.0f * game.unitScale.y), 256 * 4, 256 * 4);
		      }
		  else if (game.unitScale.y > 1){
			  this.shadowBounds[i] = new Rect(x - (int)(16.0f * game.unitScale.y), y - (int)(16.0f * game.unitScale.y), 256 * 4, 256 * 2);
		      }
		  else
		  {
		      this.shadowBounds[i] = new Rect(x - (int)(16.0f * game.unitScale.y), y - (int)(16.0f * game.unitScale.y), 256 * 2, 256 * 1);
		  }
	    }


	    this.scrollVelocity = 0.0f;
	    this.snapping = false;

	    // The probe defaults to the scaled point (400, 240); the two larger tiers replace it with
	    // fixed coordinates.
	    this.touchRect = new Rect((int)(400.0f * game.unitScale.y), (int)(240.0f * game.unitScale.y), 1, 1);
	    
	    if (game.unitScale.y > 1.5){
		    this.touchRect.x = 960; 
		    this.touchRect.y = 540;

		    }
		else if (game.unitScale.y > 1){
			    this.touchRect.x = 256 * 2 * 1; 
			    this.touchRect.y = 360 * 1;

			    }
	   
	    this.menuButtons = new ButtonGroup(game, 2);
	    
	    minScroll = ((int)this.designSize.x + (int)this.levelGap.x) * (game.levelCount - 1);
	    minScroll = -minScroll;
	  }

	/**
	 * Returns listOrigin.x minus the hit level's x, truncated to an int, and makes that level
	 * current, updating its info and opening the menu if it is unlocked. With no hit it closes the
	 * menu and returns -99, which update reads as no level.
	 */
	private float snapToTouchedLevel()
	{
		int sel=-1;
		for (int i = 0; i < game.levelCount; i++) 
		{
			if (this.hitBounds[i].intersects(this.touchRect)) 
			{
		      sel = i;
		      break;
		    }
		}
		float snapSpeed;
		if (sel != -1) 
		{
			snapSpeed = (int) (listOrigin.x - buttonBounds[sel].x);
 
			showLevelInfo(sel);
			game.currentLevel = sel;
			// The start menu opens only for levels that are not locked.
			if (!game.levels[sel].locked)
				menuOpen=true;
		}
		else 
		{
			menuOpen=false;
			snapSpeed = -99.0f;
		}
		return snapSpeed;
	}

	@Override
	public final void update(final float deltaTime)
	{
		if(menuOpen)
		{
			this.menuButtons.update(deltaTime);
			
			// While a pressed button is still animating, update returns early, so the strip does
			// not scroll until the action runs.
			if (this.menuButtons.selectedIndex != -1)
			{
				if (this.menuButtons.idle)
				{
					
					switch(this.menuButtons.selectedIndex)
					{
					case 0:
						game.gameScreen.reset();
						game.setMode(GameMode.GMODE_GAME);
						game.gameScreen.applyLevel(game.levels[game.currentLevel]);
						// Both cases reset the buttons and close the menu, so the next visit
						// starts with no selection and a fresh fade-in.
						menuButtons.reset();
						menuOpen=false;
						return;
					case 1:
						game.gameScreen.reset();
						game.gameScreen.loadGame(game.levels[game.currentLevel].hint);
						game.setMode(GameMode.GMODE_GAME);
						menuButtons.reset();
						menuOpen=false;
						return;
					default:
						return;
					}
				}
				else
					return;
			}	
		}
		
		if (game.isKeyHeld()) 
		{
		      // Does not return, so the rest of this update still runs in the same frame.
		      game.setMode(GameMode.GMODE_MENU);
		}
	
		if (game.currentFrame.isDown() && game.nextFrame.isDown()) 
		{
		      Vector2 axes = game.listJoystickIds();
		      if (axes.x != 0) 
		      {
		        resetPending = true;
		        menuOpen=false;
		      }
		      // Tracing axes.x: a nonzero value sets velocity to axes.x * 90 * deltaTime (-1 at
		      // 0.016 gives -1.44); the next zero frame only clears resetPending and keeps that
		      // velocity, and a further zero frame sets it to 0.
		      if (axes.x == 0 && resetPending)
		        resetPending = false;
		      else
		        scrollVelocity = (axes.x * 90.0f) * deltaTime;
		      snapping = false;
		}
		else
		    if (scrollVelocity < 0) 
		    {
		      // A drag velocity such as -1.44 is already inside this band, so snapping starts on
		      // the first released frame.
		      if (scrollVelocity > -20.0f) 
		      {
		        snapping = true;
		      }
		      if (!snapping) 
		      {
		        // Without snapping, the speed decays by 100 per unit of deltaTime toward 0 and
		        // stops there.
		        scrollVelocity += (100.0f * deltaTime);
		        if (scrollVelocity > 0)
		          scrollVelocity = 0;
		      }
		      else{
		        float t = snapToTouchedLevel();
		        if (t != -99) 
		        {
		          // Moving 20% of the remaining distance each frame eases in: a gap of -100 moves
		          // -20, then -16.
		          scrollVelocity = t * 0.2f;
		        }
		        else 
		        {
		          scrollVelocity = -15.0f;
		        }	
		        }
		    }
		  
		    else if (scrollVelocity > 0) 
		    {
		      if (scrollVelocity < 20.0f) 
		      {
		        snapping = true;
		      }
		      if (!snapping) 
		      {
		        scrollVelocity -= (100.0f * deltaTime);
		        if (scrollVelocity < 0)
		          scrollVelocity = 0;
		      }
		      else {
		        float t = snapToTouchedLevel();
		        if (t != -99) 
		        {
		          scrollVelocity = t * 0.2f;
		        }
		        else {
		          scrollVelocity = 15.0f;
		        }
		        }
		    }
		    else
		      if (!snapping) 
		      {
		        scrollVelocity = -15.0f;
		      }

		    scrollX += scrollVelocity;
		
			// Pinning at either end also selects that end level, as a snap would.
			if (scrollX > 0) 
		    {
		      scrollX=0;
		      showLevelInfo(0);
		      if (!game.levels[0].locked)
		    	  menuOpen=true;
	    	  game.currentLevel=0;
		    }
		    else if (scrollX < minScroll)
		    {
		      scrollX=minScroll ;
		      showLevelInfo(game.levelCount - 1);
		      if (!game.levels[game.levelCount-1].locked)
		    	  menuOpen=true;
	    	  game.currentLevel=game.levelCount - 1;
		    }
			
		    int x;
		    
			for (int i = 0; i < game.levelCount; i++) 
		    {
		      // Positions are rebuilt from listOrigin each frame rather than shifted, so scrollX
		      // alone decides them; the shadow sits 16 * unitScale.y left of its thumbnail.
		      x = (int)listOrigin.x + ((int)this.levelGap.x + (int)designSize.x) * i;
		      buttonBounds[i].x = x;
		      buttonBounds[i].x += (int)scrollX;
		      hitBounds[i].x = buttonBounds[i].x;
		      glowBounds[i].x = buttonBounds[i].x;
		      shadowBounds[i].x = (int)listOrigin.x + ((int)this.levelGap.x + (int)designSize.x) * i - (int)(16.0f * game.unitScale.y);
		      shadowBounds[i].x += (int)scrollX;		    
		    }
	}
	
	@Override
	public final void draw(final Color color)
	{
		this.batch.begin();
		this.batch.draw(game.standardBackImage,Vector2.zero,color);
		this.batch.drawString(game.font, "Waves: " + wavesText, wavesPos, color);
		this.batch.drawString(game.font, "HighScore: " + highScoreText, highScorePos, color);
		this.batch.drawString(game.font, "Level: " + levelText, levelPos, color);
		  
		for (int i = 0; i < game.levelCount; i++) 
		{
			// Every thumbnail is drawn. Glow is added only for locked levels, and the
			// shadow is drawn on top of all of them.
			this.batch.drawRegion(game.levels[i].preview, buttonBounds[i], backgroundRect, color, 0, Vector2.zero, 0);
			
			if (game.levels[i].locked)
				this.batch.drawStretched(glowTexture, glowBounds[i], color);
			this.batch.drawStretched(shadowTexture, shadowBounds[i], color);
		}
 
		if(menuOpen)
	      menuButtons.draw(color);
	}
	
	@Override
	public final void load(final SpritePool resources)
	{
		this.resources = resources;
		glowTexture = resources.load("gfx/menu/levelGlow");
		shadowTexture = resources.load("gfx/menu/levelShadow");
		
		// These positions are not scaled by unitScale; newGameButtonPos and lockedButtonPos are
		// the two x positions showLevelInfo picks for button 0.
		newGameButtonPos = new Vector2(200.0f,370.0f);
		lockedButtonPos = new Vector2(300.0f,370.0f);
		
		menuButtons.addButton(0,newGameButtonPos, resources.load("gfx/menu/buttons/buttonNewGame"), 1.7f);
		menuButtons.addButton(1, new Vector2(400.0f,370.0f), resources.load("gfx/menu/buttons/buttonResume"), 1.7f);
	}
	


	public final void showLevelInfo(final int levelIndex)
	{
		highScoreText = Integer.toString(game.levels[levelIndex].score);
		
		// Waves shows "best wave / difficulty" until bestWave goes past difficulty, and after that
		// only the count.
		if (game.levels[levelIndex].difficulty >= game.levels[levelIndex].bestWave)
			wavesText =  Integer.toString(game.levels[levelIndex].bestWave) + " / " + Integer.toString(game.levels[levelIndex].difficulty);
		else
			wavesText =  Integer.toString(game.levels[levelIndex].bestWave);
		
		levelText = Integer.toString(levelIndex + 1);
		
		// Buttons are reset only while the menu is closed, so an open menu keeps its selection and
		// any running animation.
		if(!menuOpen)
			menuButtons.reset();
		
		// For an unsaved level, resume is disabled and button 0 moves to x 300; for a saved one it
		// returns to 200, beside resume at 400.
		if (!game.levels[levelIndex].saved)
		{
			menuButtons.buttons[0].bounds.x = (int) lockedButtonPos.x;
			menuButtons.buttons[1].disabled=true;
		}
		else
		{
			menuButtons.buttons[0].bounds.x = (int) newGameButtonPos.x;
			menuButtons.buttons[1].disabled=false;
		}
	}
}
