/*
 * Title screen that draws a background, an optional promo image and a ButtonGroup menu, and routes
 * menu presses to mode changes, a sound toggle or a link. Outside the two excluded store types,
 * update also checks taps on two screen areas and opens the matching URL with an ACTION_VIEW
 * intent, ignoring any exception from starting it. Menu actions run only after the pressed
 * button's animation ends, when the group reports idle. load must run before update, since it
 * creates the menu and one of the tap areas.
 */
package com.prilanor.swampdefenselite;

import android.content.Intent;
import android.net.Uri;
import com.prilanor.engine.Color;
import com.prilanor.engine.Rect;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;

import java.util.Locale;

/** Main menu screen using title art, store links and menu buttons. */
public final class MainMenuScreen extends Screen
{
	SwampDefenseLite game;
	ButtonGroup menu;
	Texture backgroundTexture;
	Texture extraTexture;
	SpritePool resources;
	Vector2 extraPos;
	private SceneManager batch;
	/**
	 * The promo image is drawn at this area's top-left; a tap here opens extraMarketUrl only when
	 * that URL is non-empty.
	 */
	private Rect storeArea = new Rect(505, 255, 295, 107);
	Rect facebookArea;
	

	public MainMenuScreen(final SwampDefenseLite context)
	{
	    this.game = context;
	    this.batch = SwampDefenseLite.sceneManager;
	}
	  
	@Override
	public final void update(final float deltaTime)
	{
		 if (game.isKeyHeld()) 
		 {
			 game.exitApp();
		 }
		 
		 if (game.storeType != Market.EMARKET_JAPANTAIWAN && game.storeType != Market.EMARKET_TSTORE)
		 {
			 // Taps use the opposite edge to ButtonGroup's presses: currentFrame not down while
			 // nextFrame is down.
			 if (!game.currentFrame.isDown() && game.nextFrame.isDown()) 
			    {
			      Vector2 touch = game.getFrameSprite();
			      
			       if (facebookArea.contains(touch))
		            {
		                try
		                {
		                	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( game.fullVersionUrl ) );
		            		game.startActivity(browse);
		                } 
		                catch (Exception e) { } 
		            }
			      
			      else if (storeArea.contains(touch) && game.extraMarketUrl.length() > 0)
			      {
			            try
			            {
			            	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( game.extraMarketUrl ) );
			            	game.startActivity(browse);
			            } 
			            catch (Exception e) { } 
			      }
			    }  
			 
		  }

		    // The menu updates every frame, including frames in which a tap opened a URL.
		    this.menu.update(deltaTime);
		    if (this.menu.selectedIndex != -1) 
		    {
		      if (this.menu.idle) 
		      {
		        // Case numbers match the MenuItem ordinals; every case clears the selection, so
		        // it doesn't fire again when the menu is back on screen.
		        switch (this.menu.selectedIndex) 
		        {
		          case 0: 
		            game.setMode(GameMode.GMODE_LEVELCHOOSER);
		            menu.reset();
		            break;
				case 1:
					game.setMode(GameMode.GMODE_HOWTOPLAY);
					menu.reset();
					break;
				// Cases 3 and 4 clear selectedIndex without calling reset, so the menu's fade-in
				// progress is not restarted.
				case 4:
					 try
			            {
			                final String facebookUrl = "http://www.facebook.com/GameStudioPage";
			                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( facebookUrl ) );
			        		game.startActivity(browse);
			            } 
			            catch (Exception e) { } 
					menu.selectedIndex=-1;
					break;
				case 2:
		            game.setMode(GameMode.GMODE_STATISTICS);
		            menu.reset();
					break;
					
		          case 3:
		            // The press has already advanced the sound button's frame, so its image flips
		            // together with audioPaused.
		            game.audioPaused = !game.audioPaused;
		            game.refreshInputDevices();
		            this.menu.selectedIndex = -1;
		            if (game.audioPaused) {
		            	game.pauseMusic();
		            }
		            else {
		               game.resumeMusic();
		            }
		            break;
		          default:
		            break;
		        }
		      }
		    }
	}
	
	@Override
	public final void draw(final Color color)
	{
	    this.batch.begin();
	    this.batch.draw(backgroundTexture,Vector2.zero,color);	
	    
	    if(game.storeType != Market.EMARKET_JAPANTAIWAN && game.storeType != Market.EMARKET_TSTORE)
	    {
		    // The promo is drawn only once resourcesLoaded is set.
		    if (game.resourcesLoaded)
		    {
		    	// the locale check does not decide whether the promo is drawn
		    	game.locale.equals(Locale.GERMANY);
		    	
				this.batch.draw(extraTexture, extraPos,color);
		    }
	    }
	    
	    menu.draw(color);
	}
	
	@Override
	public final void load(final SpritePool resources)
	{
	    this.resources = resources;
	    backgroundTexture = resources.load("gfx/menu/menuBack");
	    // the promo for the other game sits on the store area; the full version's area is below it
	    extraTexture = resources.load("gfx/menu/extraGame");
	    extraPos = new Vector2(storeArea.x, storeArea.y);
	    facebookArea = new Rect(505, 362, 295, 107);
	    
	    // EMENUITEM_END's ordinal gives five slots, indexes 0 to 4, each of which is filled below.
	    this.menu = new ButtonGroup(game, MenuItem.EMENUITEM_END.ordinal());
	    
	    // Both layouts use the same y positions; the other layout shifts the three main buttons
	    // left by 12, 6 and 23.
	    if (game.storeType == Market.EMARKET_JAPANTAIWAN)
	    {
		    menu.addButton(MenuItem.EMENUITEM_STARTGAME.ordinal(),  new Vector2(0.0f,157.0f), resources.load("gfx/menu/buttons/buttonStart"), 1.7f);
		    menu.addButton(MenuItem.EMENUITEM_HOWTOPLAY.ordinal(),  new Vector2(0.0f,309.0f), resources.load("gfx/menu/buttons/buttonHowToPlay"), 1.7f);
		    menu.addButton(MenuItem.EMENUITEM_STATISTICS.ordinal(),  new Vector2(0.0f,228.0f), game.statisticsButtonImage, 1.7f);
	    }
	    else
	    {
		    menu.addButton(MenuItem.EMENUITEM_HOWTOPLAY.ordinal(),  new Vector2(0.0f-12.0f,309.0f), resources.load("gfx/menu/buttons/buttonHowToPlay"), 1.7f);
		    menu.addButton(MenuItem.EMENUITEM_STARTGAME.ordinal(),  new Vector2(0.0f-6.0f,157.0f), resources.load("gfx/menu/buttons/buttonStart"), 1.7f);
		    menu.addButton(MenuItem.EMENUITEM_STATISTICS.ordinal(),  new Vector2(0.0f-23.0f,228.0f), game.statisticsButtonImage, 1.7f);
	    }
	    
	    Texture[] soundImages = {resources.load("gfx/menu/buttons/buttonSound"), resources.load("gfx/menu/buttons/buttonSoundOff")};

	    // The sound button has two frames: frame 0 is the sound image and frame 1 the sound-off
	    // image.
	    this.menu.setupButton(MenuItem.EMENUITEM_NOSOUND.ordinal(), new Vector2(715.0f,45.0f), 2, soundImages, 1.7f, 1.0f);
	    
	    
	    menu.addButton(MenuItem.EMENUITEM_FACEBOOK.ordinal(),  new Vector2(648.0f,45.0f), resources.load("gfx/menu/buttons/buttonFacebook"), 1.7f);
	    

	    // ButtonGroup only toggles the frame on a press, so the starting frame has to match the
	    // stored audio state.
	    this.menu.buttons[MenuItem.EMENUITEM_NOSOUND.ordinal()].frame = game.audioPaused ? 1 : 0;
	}
	
}
