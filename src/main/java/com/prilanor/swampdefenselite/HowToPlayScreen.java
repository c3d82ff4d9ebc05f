package com.prilanor.swampdefenselite;

import com.prilanor.engine.Color;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;
import com.prilanor.engine.XmlUtils;

/** 
 * A simple instruction class which displays several bitmaps
 * in order to depict main game story and element functions*/
public final class HowToPlayScreen extends Screen {
	
	/** Game instance*/
	private SwampDefenseLite game;	
	/** Sprite batch which draws this page*/
	private SceneManager batch;
	
	/** Holds bitmaps which depict different story parts*/
	Texture[] pages;	
	private int pageCount;	
	
	/** Index of the page currently shown*/
	int pageIndex;
	
	/** Color computed from the cooldown, used to draw the first page over the current one*/
	private Color fadeColor; 
	/**Cooldown which tracks how much time has passed since user last touched the screen*/
	float cooldown;	
	SpritePool resources;
	
	public HowToPlayScreen(SwampDefenseLite _game){
		fadeColor = new Color();
		game = _game;
		batch = SwampDefenseLite.sceneManager;
		
		// Fixed two pages; textures are loaded into the array elsewhere.
		pageCount = 2;
		
		cooldown = 0f;
		pageIndex = 0;
		
	}
	
	@Override
	public final void update(float _deltaTime){
		// Cooldown fades from 1 to 0 in half a second and drives the fade of the first page.
		if(cooldown > 0){
			cooldown -= (_deltaTime*2);
		}
		if(cooldown < 0){
			cooldown = 0;
		}
		// Advances on the frame the press starts: current frame pressed, next not.
		if(game.currentFrame.isDown() && !game.nextFrame.isDown()){
			pageIndex++;
			cooldown = 1;
			// Leaving after the last page resets the index, so a later visit starts on the first
			// page.
			if(pageIndex > pageCount-1){
				cooldown = 0;
				pageIndex = 0;
				game.setMode(GameMode.GMODE_MENU);
			}
		}
		// Holding a key exits to the menu immediately.
		if(game.isKeyHeld()){
			cooldown = 0;
			pageIndex = 0;
			game.setMode(GameMode.GMODE_MENU);
		}
	}

	@Override
	public final void draw(Color color){

		batch.begin();
		
		//Draw current page		
		batch.draw(pages[pageIndex], Vector2.zero, color);
		
		// Colour derived from the cooldown fades the first page over the second after a page
		// change.
		XmlUtils.fillColor(color, fadeColor, cooldown);
		
		if(pageIndex == 1){
			batch.draw(pages[0], Vector2.zero, fadeColor);
		}
		
		batch.end();
	}

	@Override
	public final void load(SpritePool _resources){
		resources = _resources;
		// Resizing allocates a fresh empty texture array, discarding previously loaded pages.
		pages = new Texture[pageCount];
		for (int i = 0; i < pageCount; i++)
			pages[i] = resources.load("gfx/howtoplay/page" + (i + 1));
	}	
}
