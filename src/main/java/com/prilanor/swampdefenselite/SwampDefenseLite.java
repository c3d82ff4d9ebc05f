/*
 * Runs the game as an activity that is also its own scene: onCreate picks store-specific URLs,
 * flags and the level count, and update then runs a timed start-up that enters GMODE_COMERCIAL
 * (which loads the remaining resources and builds the level layouts), then builds the LevelData
 * array, and only after that loads stats and the saved game state. setMode switches between screen
 * objects, saves progress when leaving the game, and starts a cross-fade. During the fade, draw
 * paints the previous screen over the current one with fadeColor, while update lowers its alpha to
 * zero and then deactivates that screen. Progress lives in two private XML files, one for the
 * sound setting and one for the mode, the current level and per-level lock, save, wave and score
 * values. Each level layout is a path point list plus a 14 by 8 grid of cell flags, and only the
 * first two exist on stores that set levelCount to 2.
 */
package com.prilanor.swampdefenselite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;

import com.prilanor.engine.Color;
import com.prilanor.engine.Font;
import com.prilanor.engine.GameActivity;
import com.prilanor.engine.Rect;
import com.prilanor.engine.Scene;
import com.prilanor.engine.SpritePool;
import com.prilanor.engine.Texture;
import com.prilanor.engine.Vector2;
import com.google.android.gms.ads.e_2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * onCreate sets the engine's scene field to this same object, so the scene methods below and the
 * activity lifecycle methods share every field.
 */
public class SwampDefenseLite extends GameActivity implements Scene
{
	//********************************* FIELDS **********************************//
	String extraMarketUrl = "";
	/**
	 * Stays null until buildRatingDialog runs, which leaves showRatingDialog doing nothing before
	 * then.
	 */
	private AlertDialog.Builder ratingDialog;
	private String ratingMessage;
	private String buyButtonText;
	private String rateButtonText;
	private String noThanksText;
	//textures
	public Texture standardBackImage;
	public Texture statisticsButtonImage;
	private Texture fullVersionBanner;
	private Texture backButtonImage;
	//fonts
	public Font font;
	public Font iconFont;
	
	/**
	 * Tint for the outgoing screen. setMode sets all four channels to 1, update lowers them
	 * together, and draw paints previousMode's screen with it while alpha is above 0.
	 */
	private Color fadeColor;
	StatsManager statsManager;
	
	/**
	 * The screen that update and draw dispatch to; onCreate sets it to GMODE_START or
	 * GMODE_SPLASHSCREEN depending on the store.
	 */
	private GameMode currentMode = GameMode.GMODE_SPLASHSCREEN;
	/**
	 * The screen being faded out; setMode copies currentMode here just before replacing it.
	 */
	private  GameMode previousMode = GameMode.GMODE_SPLASHSCREEN;
	/**
	 * Number of levels in use: onCreate sets 19, or 2 on the two stores handled separately.
	 * loadResources, createLevels, saveGameState and loadGameState all size their arrays or bound
	 * their loops by it.
	 */
	public int levelCount = 0;
	public LevelData[] levels;
	
	/**
	 * Passed to the object in interstitialAd when setMode creates it.
	 */
	private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	
	/**
	 * Set once update has loaded stats and game state, so that block runs a single time.
	 */
	private boolean statsLoaded=false;
	/**
	 * Set at the end of createLevels. It gates the stats load in update and all saving in onPause,
	 * because levels is null before then.
	 */
	private boolean levelsReady=false;
	public int currentLevel = 0;
	public boolean resourcesLoaded;
	
	/**
	 * Lazily built table from Market ordinal to the store case number switched on in onCreate;
	 * getStoreOrdinalMap fills it.
	 */
	private static int[] storeOrdinalMap;

	
	/**
	 * Seconds since start-up. update uses it to time the switch to GMODE_COMERCIAL and the later
	 * call to createLevels.
	 */
	private float splashTimer=0;
	/**
	 * Set to true by store cases 3 and 4 and to false by case 6 in onCreate; loadResources calls
	 * showStartupDialog when it is true.
	 */
	private boolean showRatingDialog = false;
	
	
	//screen size
	public Vector2 screenSize;
	// the HUD strip over the top tile row of a level
	Rect hud = new Rect(0, 0, 800, 57);
	public Vector2 gridSize;
	public Vector2 tileSize;
	Vector2 unitScale;
	
	/**
	 * Seconds since the last mode change: setMode resets it to 0, and update counts it up until it
	 * reaches 10.
	 */
	float transitionTime;
	
	//input managing
	private Vector2 touchOffset = new Vector2(0,45);
	/**
	 * Stays false until loadResources has started the music, so onWindowFocusChanged neither
	 * pauses nor resumes music before then.
	 */
	private boolean canLoadSettings = false;
	/**
	 * Reused by listJoystickIds as its return value, so every caller receives the same object,
	 * which the next call overwrites.
	 */
	private Vector2 midpoint = new Vector2();
	
	//path data
	private Path[] levelLayouts;
	/**
	 * Per-level cell grid indexed [level][x][y], with x from 0 to 13 and y from 0 to 7.
	 * loadResources fills it and createLevels hands each slice to a LevelData.
	 */
	private int[][][] tileGrid;
	
	//screens
	private MainMenuScreen menuScreen;
	private HowToPlayScreen howToPlayScreen;
	/**
	 * The LoadingScreen is the only screen created in load; the others wait for loadResources.
	 */
	private LoadingScreen adScreen;
	private LevelSelectScreen chooserScreen;
	LevelScreen gameScreen;

	//********************************* METHODS *********************************//
	@Override
	public final void load(SpritePool pool)
	{
		// Only the back button, the optional banner and the loading screen are loaded here; fonts,
		// the other textures and the other screens wait until setMode first enters
		// GMODE_COMERCIAL.
		backButtonImage = pool.load("gfx/menu/buttons/buttonBack");
		if(showFullVersionBanner) {
			fullVersionBanner = pool.load("gfx/forall");
		}
		unitScale = new Vector2(1.0f, 1.0f);
		tileSize = new Vector2(57.0f, 57.0f);
		// A 14 by 8 grid of 57-pixel tiles covers 798 by 456 pixels of the 800 by 480 design
		// screen.
		gridSize = new Vector2(14.0f, 8.0f);
		screenSize = new Vector2(800.0f, 480.0f);
		new Rect(0, 0, 800, 480);
		
		adScreen = new LoadingScreen(this);
		adScreen.load(pool);
	}

	@Override
	public final void update(float timeStep)
	{
		// fadeStep counts in 1/256 alpha units at one unit per 0.002 s, so a full fade from 256
		// lasts 0.512 s at any frame rate. Example: a 0.016 s frame gives 8 units, taking alpha
		// 1.0 to 248/256, about 0.97.
		double fadeStep = timeStep / 0.002d;
		if (transitionTime < 10.0f)
		{
			transitionTime += timeStep;
		}
		double fadedAlpha = fadeColor.alpha * 256.0d - fadeStep;
		// This only runs while a fade is in progress, and the previous screen is deactivated in
		// the same frame its alpha reaches zero.
		if (fadeColor.alpha * 256.0d > 0)
		{
			if (fadedAlpha <= 0.0d)
			{
				// GMODE_STATISTICS, GMODE_SPLASHSCREEN and any other unlisted mode have no case
				// here, so nothing is deactivated for them.
				switch(previousMode)
				{
					case GMODE_LEVELCHOOSER:
						chooserScreen.deactivate();
						break;
					case GMODE_GAME:
						gameScreen.deactivate();
						break;
					case GMODE_HOWTOPLAY:
						howToPlayScreen.deactivate();
						break;
					case GMODE_MENU:
						menuScreen.deactivate();
						break;
					case GMODE_COMERCIAL:
						adScreen.deactivate();
						break;
				}				
			}

			// All four channels stay equal and are clamped to the range 0 to 1.
			if (fadedAlpha >= 255.0d)
			{
				fadeColor.blue = fadeColor.green = fadeColor.red = fadeColor.alpha = 1.0f;
			}
			else if (fadedAlpha <= 0.0d)
			{
				fadeColor.blue = fadeColor.green = fadeColor.red = fadeColor.alpha = 0.0f;
			}
			else
			{
				fadeColor.blue = fadeColor.green = fadeColor.red = fadeColor.alpha = (float) (fadedAlpha / 256);
			}

		}
		// Start-up timeline: with the banner, GMODE_COMERCIAL is set at 5 s and createLevels runs
		// at 7 s; without it, at 2 s and 5 s. The gap matters, because entering GMODE_COMERCIAL
		// runs loadResources, which fills the levelLayouts and tileGrid arrays that createLevels
		// reads.
		if (showFullVersionBanner)
		{
			if (splashTimer < 5)
			{
				splashTimer += timeStep;
				if (splashTimer >= 5)
				{
					setMode(GameMode.GMODE_COMERCIAL);
				}
			}
			else
			{
				// If the timer is already past the level step but levelsReady is still false, it
				// is set back just below the threshold so a later frame crosses it again and calls
				// createLevels once more.
				if (splashTimer < 7)
				{
					splashTimer += timeStep;
					if (splashTimer >= 7)
					{
						createLevels();
					}
				}
				else
					if (!levelsReady) splashTimer = 6.9f;
			}
		}
		else
		{
			if (splashTimer < 2)
			{
				splashTimer += timeStep;
				if (splashTimer >= 2)
				{
					setMode(GameMode.GMODE_COMERCIAL);
				}
			}
			else
			{
				if (splashTimer < 5)
				{
					splashTimer += timeStep;
					if (splashTimer >= 5)
					{
						createLevels();
					}
				}
				else
					if (!levelsReady) splashTimer = 4.9f;
			}
		}
		
		// Runs once, after createLevels. Stats and saved state need levels to exist, and
		// loadGameState calls setMode with the saved mode. A restored game is reset, paused and
		// loaded through loadGame with the level's hint string, and then the UI is refreshed on
		// its thread.
		if (levelsReady && !statsLoaded)
		{
			statsManager.load();
			loadGameState();
			if (currentMode == GameMode.GMODE_GAME)
			{
				gameScreen.reset();
				gameScreen.paused = true;
				gameScreen.loadGame(levels[currentLevel].hint);
			}
			statsLoaded = true;
			refreshUi();
		}

		// GMODE_SPLASHSCREEN and GMODE_START have no case, so during start-up nothing is updated
		// except the timers above.
		switch (currentMode)
		{
			case GMODE_GAME:
				gameScreen.update(timeStep);
				break;
			case GMODE_LEVELCHOOSER:
				chooserScreen.update(timeStep);
				break;
			case GMODE_HOWTOPLAY:
				howToPlayScreen.update(timeStep);
				break;
			case GMODE_STATISTICS:
				statsManager.update();
				break;
			case GMODE_MENU:
				menuScreen.update(timeStep);
				break;
			case GMODE_COMERCIAL:
				adScreen.update(timeStep);
				break;
		}
		
		

	}


	/**
	 * Asking for the mode already shown skips the fade reset, but the save and activate steps
	 * below still run.
	 */
	public final void setMode(GameMode mode)
	{
		if (mode != currentMode)
		{
			transitionTime = 0;
			fadeColor.blue = fadeColor.green = fadeColor.red = fadeColor.alpha = 1.0f;
		}
		// Leaving the game writes the game state file and then the stats, before the new screen is
		// activated.
		switch (currentMode)
		{
			case GMODE_GAME:
				saveGameState();
				statsManager.save();
				break;
		}
		switch (mode)
		{
			// On first entry, the object in interstitialAd is created with this activity and given
			// adUnitId. The loading screen is then activated and loadResources runs, which creates
			// every other screen; the other cases below assume this has already happened.
			case GMODE_COMERCIAL:
				if(interstitialAd==null)
				{
					interstitialAd = new com.google.android.gms.ads.i(this);
					interstitialAd.a(adUnitId);
				}
				showInterstitialAd();
		        adScreen.activate();
		        loadResources(textureManager);
				break;
			case GMODE_LEVELCHOOSER:
				chooserScreen.activate();
				// Coming back from the game refreshes the UI through refreshUi.
				if (currentMode == GameMode.GMODE_GAME) refreshUi();
			
				break;
			case GMODE_HOWTOPLAY:
				howToPlayScreen.activate();
				break;
			case GMODE_MENU:
				menuScreen.activate();
				break;
			case GMODE_GAME:
				gameScreen.activate();
				// Only a move from the level chooser into the game posts showInterstitialAd here.
				if (currentMode == GameMode.GMODE_LEVELCHOOSER) showInterstitialAd();
				break;			
		}

		// previousMode is the screen drawn fading out in draw and deactivated in update.
		previousMode = currentMode;
		currentMode = mode;
	}


	@Override
	public final void showRatingDialog()
	{
		if(ratingDialog!=null)
		{
			ratingDialog.show();
		}
	}

	@Override
	public final void buildRatingDialog()
	{
		// This builds the localized rating dialog, German for "deu" and English otherwise.
		// showRatingDialog shows it only once it has been built.
		if(locale.getISO3Language().equals("deu"))
		{
			ratingMessage = "Wenn Du Swamp Defense magst, bitte unterst\u00fctze uns, mit einer Bewertung oder dem Kauf der Vollversion";
			buyButtonText = "zur Vollversion";
			rateButtonText = "zur Bewertung";
			noThanksText = "Nein Danke";
		}
		else
		{
			ratingMessage = "If you like Swamp Defense, please support us. Please rate it or buy fullversion";
			buyButtonText = "Buy Fullversion";
			rateButtonText = "Rate";
			noThanksText = "No Thanks";
		}
		// Each button gets its own listener object holding this activity.
		ratingDialog = new AlertDialog.Builder(this);
		ratingDialog.setMessage(ratingMessage);
		ratingDialog.setPositiveButton(buyButtonText, new RatingPositiveListener(this));
		ratingDialog.setNeutralButton(rateButtonText, new RatingNeutralListener(this));
		ratingDialog.setNegativeButton(noThanksText, new RatingNegativeListener(this));
	}

	@Override
	public final void exitApp() {
		finish();
	}
	
	@Override
	public final boolean isKeyHeld()
	{
		// If keyReleased is true and backPressed is false, the method returns true at once.
		// Otherwise it returns true only for a new touch (not down in currentFrame but down in
		// nextFrame) in the game or the level chooser with x below 64 and y below 95, the corner
		// where draw puts the back button at touchOffset (0, 45).
		if (!keyReleased || backPressed)
		{
			if (currentMode == GameMode.GMODE_GAME || currentMode == GameMode.GMODE_LEVELCHOOSER)
			{
				if (!currentFrame.isDown() && nextFrame.isDown())
				{

					Vector2 touch = nextFrame.getPosition(0);
					if (touch.x < 64 + touchOffset.x && touch.y < 50 + touchOffset.y)
					{
						return true;
					}
					
				}
			}
			return false;
		}
		return true;

	}
	
	/**
	 * Gives the same result as isKeyHeld.
	 */
	public final boolean isLevelTouched()
	{
		return isKeyHeld();

	}

	@Override
	public final Vector2 getFrameSprite() {
		// Position of the first pointer in currentFrame.
		return currentFrame.getPosition(0);
	}

	@Override
	public final void draw()
	{
		// The current mode's screen is drawn with a white tint. The back button is added only in
		// the game and the level chooser, the same two modes that isKeyHeld checks for the button
		// area.
		switch (currentMode)
		{
			case GMODE_GAME:
				gameScreen.draw(Color.WHITE);
				sceneManager.draw(backButtonImage, touchOffset, Color.WHITE);
				break;
			case GMODE_LEVELCHOOSER:
				chooserScreen.draw(Color.WHITE);
				sceneManager.draw(backButtonImage, touchOffset, Color.WHITE);
				break;
			case GMODE_HOWTOPLAY:
				howToPlayScreen.draw(Color.WHITE);
				break;
			case GMODE_COMERCIAL:
				adScreen.draw(Color.WHITE);
				break;
			case GMODE_MENU:
				menuScreen.draw(Color.WHITE);
				break;
			case GMODE_STATISTICS:
				statsManager.draw(Color.WHITE);
				break;
			case GMODE_SPLASHSCREEN:
				if(showFullVersionBanner)
				{
					sceneManager.draw(fullVersionBanner, Vector2.zero ,Color.WHITE);
				}
				break;
		}
		
		// While fading, previousMode's screen is drawn on top with fadeColor, so it fades out over
		// the incoming screen as update lowers the alpha.
		if (fadeColor.alpha > 0)
		{
			switch (previousMode)
			{
				case GMODE_GAME:
					gameScreen.draw(fadeColor);
					sceneManager.draw(backButtonImage, touchOffset, fadeColor);
					break;
				case GMODE_LEVELCHOOSER:
					chooserScreen.draw(fadeColor);
					sceneManager.draw(backButtonImage, touchOffset,fadeColor );
					break;
				case GMODE_HOWTOPLAY:
					howToPlayScreen.draw( fadeColor);
					break;
				case GMODE_COMERCIAL:
					adScreen.draw(fadeColor);
					break;
				case GMODE_MENU:
					menuScreen.draw(fadeColor);
					break;
				case GMODE_SPLASHSCREEN:
					if(showFullVersionBanner)	{
						sceneManager.draw(fullVersionBanner, Vector2.zero ,fadeColor);
					}
					break;
				case GMODE_STATISTICS:
					statsManager.draw(fadeColor);
					break;
			}
		
		}
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Nothing is saved before createLevels has run, since levels, stats and the screens may
		// not exist yet.
		if(levelsReady)
		{
			if (currentMode == GameMode.GMODE_GAME)
			{
				// The best wave reached is kept in bestWave, and only ever raised.
				if (gameScreen.wave > levels[currentLevel].bestWave) levels[currentLevel].bestWave = gameScreen.wave;
				// The running game is saved through saveGame with the level's hint string and
				// marked paused, after bestWave has been raised to the wave reached.
				gameScreen.saveGame(levels[currentLevel].hint);
				gameScreen.paused=true;
			}
			saveGameState();
			statsManager.save();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	// writes the sound setting to the config file
	public final void refreshInputDevices()
	{
		 // Builds a Config element with a noSound attribute from audioPaused in memory, then
		 // writes it to the private file configswampdefense that loadConfig reads. Mode 0 replaces
		 // the old file, and any failure is rethrown unchecked.
		 XmlSerializer serializer = Xml.newSerializer();
	     StringWriter writer = new StringWriter();
	     try
	     {
	         serializer.setOutput(writer);
	         serializer.startDocument("UTF-8", true);
	         serializer.startTag("", "Config");
	         serializer.attribute("", "noSound", Boolean.toString(audioPaused));
	         
	         serializer.endTag("", "Config");
	         serializer.endDocument();
	         FileOutputStream fos = openFileOutput("configswampdefense", 0);
	        
	         fos.write(writer.toString().getBytes());
	         fos.close();
	     }
	     catch (Exception e)
	     {throw new RuntimeException(e);}
	}
	

	/**
	 * Called from setMode when GMODE_COMERCIAL is entered. audioPaused is reset to false first, so
	 * it stays false when loadConfig finds no readable config file.
	 */
	private void loadResources(SpritePool pool)
	{
		audioPaused=false;
		resourcesLoaded = true;
	
		font = Font.load(this,pool,"Font");
		iconFont = Font.load(this,pool,"iconFont");

		standardBackImage = pool.load("gfx/standardBack");
		statisticsButtonImage = pool.load("gfx/menu/buttons/buttonStatistics");

		loadConfig();
		
		// Music starts only after loadConfig has set audioPaused. canLoadSettings then lets focus
		// changes pause and resume it.
		playMusic("0");
		resumeMusic();
		canLoadSettings = true;

		// Stats are only created here; update loads them later, once levels exist.
		statsManager = new StatsManager("swampdefencestats",this);
		
		menuScreen = new MainMenuScreen(this);
		menuScreen.load(pool);	
		
		chooserScreen = new LevelSelectScreen(this);
		chooserScreen.load(pool);
		gameScreen = new LevelScreen(this);
		gameScreen.load(pool);
		howToPlayScreen = new HowToPlayScreen(this);
		howToPlayScreen.load(pool);
		
		//paths
		tileGrid = new int[levelCount][(int) gridSize.x][(int) gridSize.y];
		for (int i = 0; i < levelCount; i++)
			tileGrid[i][(int) gridSize.x - 1][(int) gridSize.y - 1] = 2;

		// Every layout below follows one pattern. A Path gets its point count and tile size, then
		// points in grid cells running from x = -1 to x = 14, one cell outside each side of the
		// 14-wide grid. The grid gets its top row and left and right columns set to 1, plus cells
		// specific to the level, and finally the Path's own markPath is applied to it. In every
		// layout here, the count passed to init equals the number of addPoint calls that follow.
		levelLayouts = new Path[levelCount];

		levelLayouts[0] = new Path();
		levelLayouts[0].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[0].addPoint(-1, 3);
		levelLayouts[0].addPoint(3, 3);
		levelLayouts[0].addPoint(3, 2);
		levelLayouts[0].addPoint(11, 2);
		levelLayouts[0].addPoint(11, 4);
		levelLayouts[0].addPoint(4, 4);
		levelLayouts[0].addPoint(4, 6);
		levelLayouts[0].addPoint(6, 6);
		levelLayouts[0].addPoint(6, 5);
		levelLayouts[0].addPoint(9, 5);
		levelLayouts[0].addPoint(9, 6);
		levelLayouts[0].addPoint((int) gridSize.x, 6);
		// Example: markPath(tileGrid[0], 0, 0, 13, 0) sets cells (0, 0) to (13, 0), the top row
		// under the HUD strip; the next two calls set columns 0 and 13 for rows 0 to 7.
		markPath(tileGrid[0], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[0], 0, 0, 0, 7);
		markPath(tileGrid[0], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		markPath(tileGrid[0], 1, 1, 2, 1);
		tileGrid[0][1][5] = 1;
		markPath(tileGrid[0], 6, 3, 7, 3);
		tileGrid[0][11][1] = 1;
		tileGrid[0][12][1] = 1;
		markPath(tileGrid[0], 12, 2, 13, 2);
		markPath(tileGrid[0], 12, 3, 13, 3);
		markPath(tileGrid[0], 12, 4, 13, 4);
		markPath(tileGrid[0], 11, 5, 13, 3);
		markPath(tileGrid[0], 12, 7, 13, 7);		
		levelLayouts[0].markPath(tileGrid[0]);
		
		levelLayouts[1] = new Path();
		levelLayouts[1].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[1].addPoint(-1, 6);
		levelLayouts[1].addPoint(3, 6);
		levelLayouts[1].addPoint(3, 3);
		levelLayouts[1].addPoint(2, 3);
		levelLayouts[1].addPoint(2, 2);
		levelLayouts[1].addPoint(8, 2);
		levelLayouts[1].addPoint(8, 3);
		levelLayouts[1].addPoint(7, 3);
		levelLayouts[1].addPoint(7, 5);
		levelLayouts[1].addPoint(10, 5);
		levelLayouts[1].addPoint(10, 4);
		levelLayouts[1].addPoint((int) gridSize.x, 4);

		markPath(tileGrid[1], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[1], 0, 0, 0, 7);
		markPath(tileGrid[1], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		
		tileGrid[1][1][1] = 1;
		tileGrid[1][1][4] = 1;
		markPath(tileGrid[1], 1, 7, 9, 7);
		
		markPath(tileGrid[1], 5, 6, 6, 6);
		tileGrid[1][6][5] = 1;
		
		markPath(tileGrid[1], 8, 4, 9, 4);
		
		markPath(tileGrid[1], 8, 6, 9, 6);
		
		markPath(tileGrid[1], 11, 3, 13, 3);
		tileGrid[1][13][2] = 1;
		
		levelLayouts[1].markPath(tileGrid[1]);
		// With levelCount 2, both arrays have only two entries, so these stores stop after levels
		// 0 and 1.
		if(storeType==Market.EMARKET_TSTORE||storeType ==Market.EMARKET_JAPANTAIWAN)
		{
		
		}
		else
		{
		// Levels 2 to 18 repeat the pattern with their own points and cells.
		levelLayouts[2] = new Path();
		levelLayouts[2].init(this, 8, tileSize.x, tileSize.y);
		levelLayouts[2].addPoint(-1, 4);
		levelLayouts[2].addPoint(5, 4);
		levelLayouts[2].addPoint(5, 2);
		levelLayouts[2].addPoint(8, 2);
		levelLayouts[2].addPoint(8, 5);
		levelLayouts[2].addPoint(10, 5);
		levelLayouts[2].addPoint(10, 3);
		levelLayouts[2].addPoint((int) gridSize.x, 3);

		markPath(tileGrid[2], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[2], 0, 0, 0, 7);
		markPath(tileGrid[2], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		markPath(tileGrid[2], 1, 1, 1, 3);
		markPath(tileGrid[2], 2, 1, 2, 3);
		markPath(tileGrid[2], 3, 2, 3, 3);
		markPath(tileGrid[2], 4, 2, 4, 3);
		markPath(tileGrid[2], 5, 1, 7, 1);
		markPath(tileGrid[2], 3, 1, 4, 1);
		tileGrid[2][1][7] = 1;
		
		levelLayouts[2].markPath(tileGrid[2]);
		
		levelLayouts[3] = new Path();
		levelLayouts[3].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[3].addPoint(-1, 4);
		levelLayouts[3].addPoint(2, 4);
		levelLayouts[3].addPoint(2, 2);
		levelLayouts[3].addPoint(4, 2);
		levelLayouts[3].addPoint(4, 4);
		levelLayouts[3].addPoint(6, 4);
		levelLayouts[3].addPoint(6, 2);
		levelLayouts[3].addPoint(8, 2);
		levelLayouts[3].addPoint(8, 6);
		levelLayouts[3].addPoint(10, 6);
		levelLayouts[3].addPoint(10, 4);
		levelLayouts[3].addPoint((int) gridSize.x, 4);
		

		markPath(tileGrid[3], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[3], 0, 0, 0, 7);
		markPath(tileGrid[3], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		tileGrid[3][3][3] = 1;
		
		markPath(tileGrid[3], 1, 1, 5, 1);
		markPath(tileGrid[3], 1, 2, 1, 3);
		
		markPath(tileGrid[3], 2, 7, 6, 7);
		tileGrid[3][5][5] = 1;
		tileGrid[3][6][6] = 1;
		
		tileGrid[3][8][1] = 1;		
		markPath(tileGrid[3], 9, 1, 9, 5);		
		markPath(tileGrid[3], 10, 1, 10, 2);
		markPath(tileGrid[3], 11, 1, 11, 3);
		markPath(tileGrid[3], 12, 1, 13, 1);
		markPath(tileGrid[3], 12, 3, 13, 3);
		tileGrid[3][13][2] = 1;
		markPath(tileGrid[3], 11, 5, 11, 6);
		markPath(tileGrid[3], 12, 5, 12, 7);
		markPath(tileGrid[3], 13, 5, 13, 7);
		levelLayouts[3].markPath(tileGrid[3]);
		
		levelLayouts[4] = new Path();
		levelLayouts[4].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[4].addPoint(-1, 3);
		levelLayouts[4].addPoint(2, 3);
		levelLayouts[4].addPoint(2, 2);
		levelLayouts[4].addPoint(4, 2);
		levelLayouts[4].addPoint(4, 3);
		levelLayouts[4].addPoint(5, 3);
		levelLayouts[4].addPoint(5, 5);
		levelLayouts[4].addPoint(6, 5);
		levelLayouts[4].addPoint(6, 6);
		levelLayouts[4].addPoint(10, 6);
		levelLayouts[4].addPoint(10, 5);
		levelLayouts[4].addPoint((int) gridSize.x, 5);
		
		markPath(tileGrid[4], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[4], 0, 0, 0, 7);
		markPath(tileGrid[4], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[4][1][7] = 1;
		tileGrid[4][1][6] = 1;
		
		markPath(tileGrid[4], 3, 7, 13, 7);
		
		tileGrid[4][12][6] = 1;
		tileGrid[4][13][6] = 1;
		
		markPath(tileGrid[4], 11, 4, 13, 4);
		markPath(tileGrid[4], 11, 3, 13, 3);
		markPath(tileGrid[4], 9, 2, 13, 2);
		markPath(tileGrid[4], 6, 1, 13, 1);
		markPath(tileGrid[4], 11, 3, 13, 3);
		
		tileGrid[4][9][3] = 1;
		tileGrid[4][9][2] = 1;
		
		tileGrid[4][8][5] = 1;
		tileGrid[4][9][5] = 1;
		levelLayouts[4].markPath(tileGrid[4]);
		
		levelLayouts[5] = new Path();
		levelLayouts[5].init(this, 8, tileSize.x, tileSize.y);
		levelLayouts[5].addPoint(-1, 5);
		levelLayouts[5].addPoint(5, 5);
		levelLayouts[5].addPoint(5, 3);
		levelLayouts[5].addPoint(4, 3);
		levelLayouts[5].addPoint(4, 2);
		levelLayouts[5].addPoint(7, 2);
		levelLayouts[5].addPoint(7, 4);
		levelLayouts[5].addPoint((int) gridSize.x, 4);
		
		markPath(tileGrid[5], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[5], 0, 0, 0, 7);
		markPath(tileGrid[5], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		markPath(tileGrid[5], 1, 1, 6, 1);
		tileGrid[5][9][1] = 1;
		tileGrid[5][11][1] = 1;
		tileGrid[5][12][1] = 1;
		markPath(tileGrid[5], 1, 2, 3, 2);
		tileGrid[5][11][2] = 1;
		tileGrid[5][12][2] = 1;
		
		tileGrid[5][2][3] = 1;
		
		tileGrid[5][1][4] = 1;
		tileGrid[5][2][4] = 1;
		
		tileGrid[5][8][6] = 1;
		tileGrid[5][8][7] = 1;		
		
		tileGrid[5][9][6] = 1;
		tileGrid[5][9][7] = 1;
		
		tileGrid[5][12][5] = 1;
		
		levelLayouts[5].markPath(tileGrid[5]);
		
		levelLayouts[6] = new Path();
		levelLayouts[6].init(this, 8, tileSize.x, tileSize.y);
		levelLayouts[6].addPoint(-1, 4);
		levelLayouts[6].addPoint(2, 4);
		levelLayouts[6].addPoint(2, 6);
		levelLayouts[6].addPoint(9, 6);
		levelLayouts[6].addPoint(9, 4);
		levelLayouts[6].addPoint(6, 4);
		levelLayouts[6].addPoint(6, 2);
		levelLayouts[6].addPoint((int) gridSize.x, 2);
		
		markPath(tileGrid[6], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[6], 0, 0, 0, 7);
		markPath(tileGrid[6], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		markPath(tileGrid[6], 1, 7, 11, 7);
		tileGrid[6][1][1] = 1;
		tileGrid[6][2][1] = 1;
		
		tileGrid[6][5][5] = 1;
		tileGrid[6][6][5] = 1;
		tileGrid[6][7][5] = 1;
		
		tileGrid[6][13][4] = 1;
		

		levelLayouts[6].markPath(tileGrid[6]);
		levelLayouts[7] = new Path();
		levelLayouts[7].init(this, 8, tileSize.x, tileSize.y);
		levelLayouts[7].addPoint(-1, 2);
		levelLayouts[7].addPoint(8, 2);
		levelLayouts[7].addPoint(8, 4);
		levelLayouts[7].addPoint(9, 4);
		levelLayouts[7].addPoint(9, 6);
		levelLayouts[7].addPoint(11, 6);
		levelLayouts[7].addPoint(11, 4);
		levelLayouts[7].addPoint((int) gridSize.x, 4);
		
		markPath(tileGrid[7], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[7], 0, 0, 0, 7);
		markPath(tileGrid[7], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		markPath(tileGrid[7], 1, 4, 3, 4);
		tileGrid[7][3][5] = 1;
		tileGrid[7][4][1] = 1;
		
		tileGrid[7][6][5] = 1;
		tileGrid[7][6][7] = 1;
		tileGrid[7][7][6] = 1;
		tileGrid[7][7][7] = 1;
		tileGrid[7][8][6] = 1;
		tileGrid[7][8][7] = 1;
		
		tileGrid[7][9][7] = 1;
		tileGrid[7][10][2] = 1;
		tileGrid[7][11][2] = 1;
		
		tileGrid[7][12][6] = 1;
		tileGrid[7][12][7] = 1;
		tileGrid[7][13][1] = 1;
		tileGrid[7][13][5] = 1;
		tileGrid[7][13][6] = 1;
		tileGrid[7][13][7] = 1;
		
		levelLayouts[7].markPath(tileGrid[7]);
		levelLayouts[8] = new Path();
		levelLayouts[8].init(this, 10, tileSize.x, tileSize.y);
		levelLayouts[8].addPoint(-1, 5);
		levelLayouts[8].addPoint(3, 5);
		levelLayouts[8].addPoint(3, 4);
		levelLayouts[8].addPoint(5, 4);
		levelLayouts[8].addPoint(5, 1);
		levelLayouts[8].addPoint(7, 1);
		levelLayouts[8].addPoint(7, 2);
		levelLayouts[8].addPoint(9, 2);
		levelLayouts[8].addPoint(9, 5);
		levelLayouts[8].addPoint((int) gridSize.x, 5);
		
		markPath(tileGrid[8], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[8], 0, 0, 0, 7);
		markPath(tileGrid[8], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[8][1][4] = 1;
		
		tileGrid[8][1][6] = 1;
		tileGrid[8][2][6] = 1;
		tileGrid[8][3][6] = 1;
		tileGrid[8][4][6] = 1;
		tileGrid[8][5][6] = 1;
		tileGrid[8][6][6] = 1;
		
		tileGrid[8][1][7] = 1;
		tileGrid[8][2][7] = 1;
		tileGrid[8][3][7] = 1;
		tileGrid[8][4][7] = 1;
		tileGrid[8][5][7] = 1;
		tileGrid[8][6][7] = 1;
		tileGrid[8][7][7] = 1;
		
		tileGrid[8][7][3] = 1;
		tileGrid[8][8][4] = 1;
		
		tileGrid[8][12][1] = 1;
		tileGrid[8][13][1] = 1;
		tileGrid[8][13][2] = 1;
		
		levelLayouts[8].markPath(tileGrid[8]);
		levelLayouts[9] = new Path();
		levelLayouts[9].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[9].addPoint(-1, 1);
		levelLayouts[9].addPoint(5, 1);
		levelLayouts[9].addPoint(5, 4);
		levelLayouts[9].addPoint(4, 4);
		levelLayouts[9].addPoint(4, 3);
		levelLayouts[9].addPoint(2, 3);
		levelLayouts[9].addPoint(2, 5);
		levelLayouts[9].addPoint(6, 5);
		levelLayouts[9].addPoint(6, 2);
		levelLayouts[9].addPoint(10, 2);
		levelLayouts[9].addPoint(10, 6);
		levelLayouts[9].addPoint((int) gridSize.x, 6);
		
		markPath(tileGrid[9], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[9], 0, 0, 0, 7);
		markPath(tileGrid[9], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[9][3][2] = 1;
		tileGrid[9][3][6] = 1;		
		tileGrid[9][4][7] = 1;
		
		tileGrid[9][7][7] = 1;
		tileGrid[9][8][6] = 1;
		
		tileGrid[9][8][1] = 1;
		tileGrid[9][9][1] = 1;
		tileGrid[9][10][1] = 1;
		tileGrid[9][11][1] = 1;
		tileGrid[9][12][1] = 1;
		tileGrid[9][13][1] = 1;
		tileGrid[9][11][2] = 1;
		tileGrid[9][13][2] = 1;
		tileGrid[9][9][3] = 1;
		tileGrid[9][11][3] = 1;
		tileGrid[9][11][4] = 1;
		tileGrid[9][12][4] = 1;
		tileGrid[9][13][4] = 1;
		
		tileGrid[9][11][5] = 1;
		tileGrid[9][12][5] = 1;
		tileGrid[9][13][5] = 1;
		
		levelLayouts[9].markPath(tileGrid[9]);
		levelLayouts[10] = new Path();
		levelLayouts[10].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[10].addPoint(-1, 3);
		levelLayouts[10].addPoint(2, 3);
		levelLayouts[10].addPoint(2, 5);
		levelLayouts[10].addPoint(6, 5);
		levelLayouts[10].addPoint(6, 2);
		levelLayouts[10].addPoint(8, 2);
		levelLayouts[10].addPoint(8, 4);
		levelLayouts[10].addPoint(9, 4);
		levelLayouts[10].addPoint(9, 3);
		levelLayouts[10].addPoint(10, 3);
		levelLayouts[10].addPoint(10, 5);
		levelLayouts[10].addPoint((int) gridSize.x, 5);
		
		markPath(tileGrid[10], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[10], 0, 0, 0, 7);
		markPath(tileGrid[10], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[10][3][1] = 1;
		tileGrid[10][4][2] = 1;
		
		tileGrid[10][6][7] = 1;
		tileGrid[10][7][6] = 1;
		tileGrid[10][7][7] = 1;
		tileGrid[10][8][6] = 1;
		tileGrid[10][8][7] = 1;
		tileGrid[10][9][6] = 1;
		tileGrid[10][9][7] = 1;
		tileGrid[10][10][6] = 1;
		tileGrid[10][10][7] = 1;
		tileGrid[10][11][6] = 1;
		tileGrid[10][11][7] = 1;
		tileGrid[10][12][6] = 1;
		tileGrid[10][12][7] = 1;
		tileGrid[10][13][6] = 1;
		tileGrid[10][12][2] = 1;
		tileGrid[10][13][4] = 1;
		tileGrid[10][13][5] = 1;		
		
		levelLayouts[10].markPath(tileGrid[10]);
		levelLayouts[11] = new Path();
		// This is the longest path here, with 16 points, so its init count is 16.
		levelLayouts[11].init(this, 16, tileSize.x, tileSize.y);
		levelLayouts[11].addPoint(-1, 1);
		levelLayouts[11].addPoint(2, 1);
		levelLayouts[11].addPoint(2, 5);
		levelLayouts[11].addPoint(4, 5);
		levelLayouts[11].addPoint(4, 3);
		levelLayouts[11].addPoint(5, 3);
		levelLayouts[11].addPoint(5, 4);
		levelLayouts[11].addPoint(6, 4);
		levelLayouts[11].addPoint(6, 1);
		levelLayouts[11].addPoint(10, 1);
		levelLayouts[11].addPoint(10, 3);
		levelLayouts[11].addPoint(9, 3);
		levelLayouts[11].addPoint(9, 2);
		levelLayouts[11].addPoint(8, 2);
		levelLayouts[11].addPoint(8, 5);
		levelLayouts[11].addPoint((int) gridSize.x, 5);
		
		markPath(tileGrid[11], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[11], 0, 0, 0, 7);
		markPath(tileGrid[11], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[11][8][7] = 1;
		
		tileGrid[11][11][1] = 1;
		tileGrid[11][11][2] = 1;
		tileGrid[11][11][3] = 1;
		tileGrid[11][12][1] = 1;
		tileGrid[11][12][2] = 1;
		tileGrid[11][12][3] = 1;
		tileGrid[11][13][1] = 1;
		tileGrid[11][13][2] = 1;
		levelLayouts[11].markPath(tileGrid[11]);
		
		
		levelLayouts[12] = new Path();
		levelLayouts[12].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[12].addPoint(-1, 2);
		levelLayouts[12].addPoint(3, 2);
		levelLayouts[12].addPoint(3, 3);
		levelLayouts[12].addPoint(6, 3);
		levelLayouts[12].addPoint(6, 5);
		levelLayouts[12].addPoint(9, 5);
		levelLayouts[12].addPoint(9, 2);
		levelLayouts[12].addPoint(10, 2);
		levelLayouts[12].addPoint(10, 5);
		levelLayouts[12].addPoint(12, 5);
		levelLayouts[12].addPoint(12, 3);
		levelLayouts[12].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[12], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[12], 0, 0, 0, 7);
		markPath(tileGrid[12], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[12][1][1] = 1;
		tileGrid[12][1][6] = 1;
		
		tileGrid[12][2][7] = 1;
		
		tileGrid[12][4][4] = 1;
		
		tileGrid[12][5][5] = 1;		
		
		tileGrid[12][7][6] = 1;
		tileGrid[12][8][6] = 1;
		tileGrid[12][9][6] = 1;
		tileGrid[12][10][6] = 1;
		tileGrid[12][11][6] = 1;
		tileGrid[12][12][6] = 1;
		tileGrid[12][13][6] = 1;
		
		tileGrid[12][6][7] = 1;
		tileGrid[12][7][7] = 1;
		tileGrid[12][8][7] = 1;
		tileGrid[12][9][7] = 1;
		tileGrid[12][10][7] = 1;
		tileGrid[12][11][7] = 1;
		tileGrid[12][12][7] = 1;
		tileGrid[12][13][7] = 1;
		
		tileGrid[12][12][1] = 1;
		tileGrid[12][11][4] = 1;
		tileGrid[12][13][5] = 1;
		
		levelLayouts[12].markPath(tileGrid[12]);
		
		levelLayouts[13] = new Path();
		levelLayouts[13].init(this, 10, tileSize.x, tileSize.y);
		levelLayouts[13].addPoint(-1, 3);
		levelLayouts[13].addPoint(4, 3);
		levelLayouts[13].addPoint(4, 2);
		levelLayouts[13].addPoint(7, 2);
		levelLayouts[13].addPoint(7, 1);
		levelLayouts[13].addPoint(8, 1);
		levelLayouts[13].addPoint(8, 5);
		levelLayouts[13].addPoint(9, 5);
		levelLayouts[13].addPoint(9, 3);
		levelLayouts[13].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[13], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[13], 0, 0, 0, 7);
		markPath(tileGrid[13], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[13][2][1] = 1;
		tileGrid[13][3][2] = 1;
		tileGrid[13][1][6] = 1;
		tileGrid[13][5][4] = 1;
		tileGrid[13][6][5] = 1;
		tileGrid[13][11][5] = 1;
		tileGrid[13][12][6] = 1;
		
		
		levelLayouts[13].markPath(tileGrid[13]);
		levelLayouts[14] = new Path();
		levelLayouts[14].init(this, 12, tileSize.x, tileSize.y);
		levelLayouts[14].addPoint(-1, 4);
		levelLayouts[14].addPoint(3, 4);
		levelLayouts[14].addPoint(3, 1);
		levelLayouts[14].addPoint(6, 1);
		levelLayouts[14].addPoint(6, 6);
		levelLayouts[14].addPoint(9, 6);
		levelLayouts[14].addPoint(9, 4);
		levelLayouts[14].addPoint(8, 4);
		levelLayouts[14].addPoint(8, 2);
		levelLayouts[14].addPoint(11, 2);
		levelLayouts[14].addPoint(11, 3);
		levelLayouts[14].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[14], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[14], 0, 0, 0, 7);
		markPath(tileGrid[14], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		markPath(tileGrid[14], 1, 1, 2, 1);
		markPath(tileGrid[14], 1, 2, 2, 2);
		
		tileGrid[14][1][7] = 1;
		
		markPath(tileGrid[14], 3, 6, 5, 6);
		
		tileGrid[14][13][6] = 1;
		tileGrid[14][10][6] = 1;
		markPath(tileGrid[14], 3, 7, 10, 7);
		
		
		levelLayouts[14].markPath(tileGrid[14]);
		levelLayouts[15] = new Path();
		levelLayouts[15].init(this, 10, tileSize.x, tileSize.y);
		levelLayouts[15].addPoint(-1, 5);
		levelLayouts[15].addPoint(4, 5);
		levelLayouts[15].addPoint(4, 3);
		levelLayouts[15].addPoint(2, 3);
		levelLayouts[15].addPoint(2, 2);
		levelLayouts[15].addPoint(1, 2);
		levelLayouts[15].addPoint(1, 1);
		levelLayouts[15].addPoint(8, 1);
		levelLayouts[15].addPoint(8, 3);
		levelLayouts[15].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[15], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[15], 0, 0, 0, 7);
		markPath(tileGrid[15], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[15][1][3] = 1;
		tileGrid[15][1][4] = 1;
		
		tileGrid[15][10][5] = 1;
		tileGrid[15][11][5] = 1;
		tileGrid[15][10][6] = 1;
		
		tileGrid[15][1][6] = 1;
		tileGrid[15][1][7] = 1;
		
		levelLayouts[15].markPath(tileGrid[15]);
		levelLayouts[16] = new Path();
		levelLayouts[16].init(this, 14, tileSize.x, tileSize.y);
		levelLayouts[16].addPoint(-1, 3);
		levelLayouts[16].addPoint(3, 3);
		levelLayouts[16].addPoint(3, 5);
		levelLayouts[16].addPoint(5, 5);
		levelLayouts[16].addPoint(5, 6);
		levelLayouts[16].addPoint(8, 6);
		levelLayouts[16].addPoint(8, 2);
		levelLayouts[16].addPoint(5, 2);
		levelLayouts[16].addPoint(5, 3);
		levelLayouts[16].addPoint(6, 3);
		levelLayouts[16].addPoint(6, 4);
		levelLayouts[16].addPoint(7, 4);
		levelLayouts[16].addPoint(7, 3);
		levelLayouts[16].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[16], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[16], 0, 0, 0, 7);
		markPath(tileGrid[16], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);
		
		tileGrid[16][1][1] = 1;
		markPath(tileGrid[16], 1, 4, 2, 4);
		
		tileGrid[16][2][6] = 1;
		tileGrid[16][3][6] = 1;
		
		tileGrid[16][6][1] = 1;
		tileGrid[16][7][1] = 1;
		
		tileGrid[16][10][4] = 1;
		
		markPath(tileGrid[16], 12, 1, 13, 1);
		tileGrid[16][13][2] = 1;		
		markPath(tileGrid[16], 11, 6, 13, 6);
		markPath(tileGrid[16], 11, 7, 13, 7);
		
		levelLayouts[16].markPath(tileGrid[16]);
		levelLayouts[17] = new Path();
		levelLayouts[17].init(this, 10, tileSize.x, tileSize.y);
		levelLayouts[17].addPoint(-1, 2);
		levelLayouts[17].addPoint(2, 2);
		levelLayouts[17].addPoint(2, 4);
		levelLayouts[17].addPoint(6, 4);
		levelLayouts[17].addPoint(6, 3);
		levelLayouts[17].addPoint(9, 3);
		levelLayouts[17].addPoint(9, 6);
		levelLayouts[17].addPoint(12, 6);
		levelLayouts[17].addPoint(12, 3);
		levelLayouts[17].addPoint((int) gridSize.x, 3);
		
		markPath(tileGrid[17], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[17], 0, 0, 0, 7);
		markPath(tileGrid[17], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);		
		
		markPath(tileGrid[17], 1, 3, 1, 6);
		markPath(tileGrid[17], 2, 5, 2, 7);
		markPath(tileGrid[17], 4, 7, 5, 7);
		markPath(tileGrid[17], 4, 1, 11, 1);
		
		tileGrid[17][8][6] = 1;
		
		tileGrid[17][13][6] = 1;
		
		tileGrid[17][8][7] = 1;
		tileGrid[17][9][7] = 1;
		tileGrid[17][11][7] = 1;
		markPath(tileGrid[17], 11, 7, 13, 7);
		
		tileGrid[17][13][2] = 1;
		
		levelLayouts[17].markPath(tileGrid[17]);
		levelLayouts[18] = new Path();
		levelLayouts[18].init(this, 8, tileSize.x, tileSize.y);
		levelLayouts[18].addPoint(-1, 1);
		levelLayouts[18].addPoint(4, 1);
		levelLayouts[18].addPoint(4, 4);
		levelLayouts[18].addPoint(7, 4);
		levelLayouts[18].addPoint(7, 3);
		levelLayouts[18].addPoint(11, 3);
		levelLayouts[18].addPoint(11, 4);
		levelLayouts[18].addPoint((int) gridSize.x, 4);
		
		markPath(tileGrid[18], 0, 0, (int) gridSize.x - 1, 0);
		markPath(tileGrid[18], 0, 0, 0, 7);
		markPath(tileGrid[18], (int) gridSize.x - 1, 0, (int) gridSize.x - 1, 7);		
		
		
		markPath(tileGrid[18], 6, 1, 7, 1);
		tileGrid[18][9][1] = 1;
		markPath(tileGrid[18], 11, 1, 13, 1);
		
		tileGrid[18][2][2] = 1;
		
		markPath(tileGrid[18], 5, 2, 8, 2);
		markPath(tileGrid[18], 10, 2, 13, 2);
		markPath(tileGrid[18], 1, 3, 5, 3);
		markPath(tileGrid[18], 1, 5, 8, 5);
		
		tileGrid[18][7][6] = 1;
		
		tileGrid[18][8][4] = 1;
		
		
		levelLayouts[18].markPath(tileGrid[18]);
		}
		// The start-up dialog appears only on stores whose onCreate case set showRatingDialog, and
		// only after all the screens above exist.
		if(showRatingDialog)
		{showStartupDialog();}
	}

	/**
	 * Must run after loadResources, because each LevelData takes the levelLayouts and tileGrid
	 * entries with the same index. Every index from 0 to levelCount - 1 must be filled, since the
	 * preview loop below reads each one.
	 */
	private void createLevels() {
		levels = new LevelData[levelCount];
		levels[0] = new LevelData(levelLayouts[0], tileGrid[0], "gfx/level03", "gfx/level03t", 30, "swampDefenceLevel3");
		// Level 0 is unlocked here. loadGameState only ever sets locked to false, so the flag is
		// not raised anywhere in this class.
		levels[0].locked = false;
		levels[1] = new LevelData(levelLayouts[1], tileGrid[1], "gfx/level06", "gfx/level06t", 20, "swampDefenceLevel6");
		// Same store split as in loadResources: only levels 0 and 1 exist when levelCount is 2.
		if(storeType==Market.EMARKET_TSTORE||storeType ==Market.EMARKET_JAPANTAIWAN) {
		
		}
		else {
		levels[2] = new LevelData(levelLayouts[2], tileGrid[2], "gfx/level07", "gfx/level07t", 20, "swampDefenceLevel7");
		levels[3] = new LevelData(levelLayouts[3], tileGrid[3], "gfx/level11", "gfx/level11t", 30, "swampDefenceLevel11");
		levels[4] = new LevelData(levelLayouts[4], tileGrid[4], "gfx/level16", "gfx/level16t", 30, "swampDefenceLevel16");
		levels[5] = new LevelData(levelLayouts[5], tileGrid[5], "gfx/level17", "gfx/level17t", 30, "swampDefenceLevel17");
		levels[6] = new LevelData(levelLayouts[6], tileGrid[6], "gfx/level18", "gfx/level18t", 30, "swampDefenceLevel18");
		levels[7] = new LevelData(levelLayouts[7], tileGrid[7], "gfx/level19", "gfx/level19t", 40, "swampDefenceLevel19");
		levels[8] = new LevelData(levelLayouts[8], tileGrid[8], "gfx/level20", "gfx/level20t", 40, "swampDefenceLevel20");
		levels[9] = new LevelData(levelLayouts[9], tileGrid[9], "gfx/level21", "gfx/level21t", 40, "swampDefenceLevel21");
		levels[10] = new LevelData(levelLayouts[10], tileGrid[10], "gfx/level22", "gfx/level22t", 40, "swampDefenceLevel22");
		levels[11] = new LevelData(levelLayouts[11], tileGrid[11], "gfx/level23", "gfx/level23t", 40, "swampDefenceLevel23");
		levels[12] = new LevelData(levelLayouts[12], tileGrid[12], "gfx/level24", "gfx/level24t", 40, "swampDefenceLevel24");
		levels[13] = new LevelData(levelLayouts[13], tileGrid[13], "gfx/level25", "gfx/level25t", 40, "swampDefenceLevel25");
		levels[14] = new LevelData(levelLayouts[14], tileGrid[14], "gfx/level26", "gfx/level26t", 35, "swampDefenceLevel26");

		levels[15] = new LevelData(levelLayouts[15], tileGrid[15], "gfx/level27", "gfx/level27t", 35, "swampDefenceLevel27");
		levels[16] = new LevelData(levelLayouts[16], tileGrid[16], "gfx/level28", "gfx/level28t", 40, "swampDefenceLevel28");
		levels[17] = new LevelData(levelLayouts[17], tileGrid[17], "gfx/level29", "gfx/level29t", 40, "swampDefenceLevel29");
		levels[18] = new LevelData(levelLayouts[18], tileGrid[18], "gfx/level30", "gfx/level30t", 35, "swampDefenceLevel30");

		}
		// Each level's preview texture is loaded through textureManager from that level's
		// subtitle.
		for (int i = 0; i < levelCount; i++)
			levels[i].preview = textureManager.load(levels[i].subtitle);
		// Starts at level 0; loadGameState, called next from update, may replace this with the
		// saved level.
		currentLevel = 0;
		// This flag lets update stop holding the splash timer and start loading the stats and
		// the game state.
		levelsReady = true;
	}


	/**
	 * Reads noSound from configswampdefense into audioPaused. A missing or malformed file only
	 * prints the stack trace, leaving the false that loadResources set. A missing attribute gives
	 * an empty string, which Boolean.parseBoolean turns into false.
	 */
	private void loadConfig()
    {
       try
       {
    	 FileInputStream infile = openFileInput("configswampdefense");
    	 // The parser reads from a second stream over the same file descriptor; both streams are
    	 // closed after parsing.
    	 FileInputStream fis = new FileInputStream(infile.getFD());
     
    	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	 DocumentBuilder builder = factory.newDocumentBuilder(); 
    	 Document dom = builder.parse(fis);
    	 Element root = dom.getDocumentElement();	
    	 audioPaused = Boolean.parseBoolean(root.getAttribute("noSound"));

    	fis.close();
    	infile.close();
      }
      catch(Exception e)
      {
    	  e.printStackTrace();
    	  
      }
    }



	/**
	 * Writes a GameState element holding the mode and the current level, plus one Level element
	 * per level in index order, to SwapDefenseGameState. loadGameState matches those elements to
	 * levels by position. Any exception is ignored, and levels must already exist, as it does at
	 * both call sites.
	 */
	private void saveGameState()
    {
		 XmlSerializer serializer = Xml.newSerializer();
	     StringWriter writer = new StringWriter();
	     try
	     {
	         serializer.setOutput(writer);
	         serializer.startDocument("UTF-8", true);
	         serializer.startTag("", "GameState");
	         // The mode is stored as currentMode.ordinal(), and loadGameState maps it back with
	         // its own numeric switch, so the order of the GameMode constants and that switch must
	         // agree.
	         serializer.attribute("", "GameMode", Integer.toString(currentMode.ordinal()));
	         serializer.attribute("", "currentlevel", Integer.toString(currentLevel));
	         for (int i = 0; i < levelCount; i++) {
	             serializer.startTag("", "Level");
	             // The attribute named "maxWave" holds bestWave.
	             serializer.attribute("", "locked", Boolean.toString(levels[i].locked));
	             serializer.attribute("", "saved", Boolean.toString(levels[i].saved));
	             serializer.attribute("", "maxWave", Integer.toString(levels[i].bestWave));
	             serializer.attribute("", "highscore", Integer.toString(levels[i].score));
	             serializer.endTag("", "Level");
	     }
	     serializer.endTag("", "GameState");
	     serializer.endDocument();
	         FileOutputStream fos = openFileOutput("SwapDefenseGameState", 0);
	        
	         fos.write(writer.toString().getBytes());
	         fos.close();
	     }
	     catch (Exception e)
	     {}
    }   
    
    /**
     * Restores progress and then switches to the saved mode through setMode. Any failure, such as
     * no file on the first run, a missing attribute or a non-numeric value, switches to GMODE_MENU
     * instead.
     */
    private void loadGameState()
    {
       try
       {
    	 FileInputStream infile = openFileInput("SwapDefenseGameState");
    	 FileInputStream fis = new FileInputStream(infile.getFD());
     
    	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	 DocumentBuilder builder = factory.newDocumentBuilder(); 
    	 Document dom = builder.parse(fis);
    	 Element root = dom.getDocumentElement();
    	 // Numbers 0, 5 and 8 all lead to the menu, and an unlisted number keeps GMODE_START.
    	 GameMode gamestate = GameMode.GMODE_START;
    	 switch(Integer.parseInt(root.getAttribute("GameMode")))
 		{
         case 0:
        	 gamestate = GameMode.GMODE_MENU;
        	 break;
	 		case 1:
	 			gamestate = GameMode.GMODE_GAME;
	 			break;
	 		case 2:
	 			gamestate = GameMode.GMODE_LEVELCHOOSER;
	 			break;
	 		case 3:
	 			gamestate = GameMode.GMODE_STATISTICS;
	 			break;
	 		case 4:
	 			gamestate = GameMode.GMODE_COMERCIAL;
	 			break;
	 		case 5:
	 			gamestate = GameMode.GMODE_MENU;
	 			break;
	 		case 6:
	 			gamestate = GameMode.GMODE_GAMEOVER;
	 			break;
	 		case 7:
	 			gamestate = GameMode.GMODE_HOWTOPLAY;
	 			break;    		         
	         case 8:
	        	 gamestate = GameMode.GMODE_MENU;
		 		break;
	         default:
	        	 break;
	 	}
         
         currentLevel = Integer.parseInt(root.getAttribute("currentlevel"));
         // The level is clamped only from above: a saved level 25 with levelCount 2 becomes 1.
         if (currentLevel > levelCount - 1) currentLevel = levelCount - 1;
         NodeList nodes = root.getElementsByTagName("Level");
		// At most levelCount Level elements are read, so a file written with 19 levels loads only
		// its first two on a two-level store.
		for (int i = 0; i < nodes.getLength()&&i<levelCount; i++)
		{
			NamedNodeMap attributes = nodes.item(i).getAttributes();
			// A saved lock can only open a level, never close one; createLevels has already opened
			// level 0.
			if (!Boolean.parseBoolean(attributes.getNamedItem("locked").getNodeValue())) levels[i].locked = false;
			levels[i].saved = Boolean.parseBoolean(attributes.getNamedItem("saved").getNodeValue());
			levels[i].bestWave = Integer.parseInt(attributes.getNamedItem("maxWave").getNodeValue());
			// Beating more waves than the difficulty unlocks the next level.
			if (levels[i].bestWave > levels[i].difficulty)
			{
				// Example: with difficulty 20, a bestWave of 21 unlocks the next level and 20 does
				// not. The last level has no next level to unlock.
				if (i < levelCount - 1) levels[i + 1].locked = false;
			}
			levels[i].score = Integer.parseInt(attributes.getNamedItem("highscore").getNodeValue());
		}
    	fis.close();
    	infile.close();
    	// setMode runs only after every level has been read, so the new screen sees the restored
    	// values.
    	setMode( gamestate);
    	
      }
      catch(Exception e)
      {
       setMode( GameMode.GMODE_MENU);
      }
      
    }
	/**
	 * Sets cells to 1 in an L shape: first row y1 from x1 to x2 in either order, then column x1
	 * from y1 to y2 in either order; x2 plays no part in the column. Example: (11, 5, 13, 3) sets
	 * (11, 5), (12, 5) and (13, 5), then (11, 3), (11, 4) and (11, 5). Indices outside the array
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static void markPath(int[][] matrix, int x1, int y1, int x2, int y2) {

		if (x1 < x2) {
			for (int x = x1; x <= x2; x++)
				matrix[x][y1] = 1;
		} else {
			for (int x = x2; x <= x1; x++)
				matrix[x][y1] = 1;
		}

		if (y1 < y2) {
			for (int y = y1; y <= y2; y++)
				matrix[x1][y] = 1;
		} else {
			for (int y = y2; y <= y1; y++)
				matrix[x1][y] = 1;
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_bRenderTextureOk = true;
		markLandscape(true);
		designWidth = 800.0f;
		designHeight = 480.0f;
		
		scene = this;
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);
		
		// The sensor landscape request is made only on API level 9 or later, where
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists.
		if (Build.VERSION.SDK_INT >= 9) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Starts fully transparent, so nothing fades until the first setMode.
		fadeColor = new Color(0.0f, 0.0f, 0.0f, 0.0f);
		// Maps storeType to a case number through getStoreOrdinalMap. A store with no entry maps
		// to 0 and keeps the default URLs and flags. With the default EMARKET_ANDROID the table
		// gives 3, which also turns on showRatingDialog and showCookieBanner.
		switch (getStoreOrdinalMap()[storeType.ordinal()])
		{
			case 1:
				storeName = "amazon";
				fullVersionUrl="amzn://apps/android?p=com.prilanor.swampdefense";
				liteVersionUrl="amzn://apps/android?p=com.prilanor.swampdefenselite";
				break;
			case 2:
				fullVersionUrl = "market://details?id=com.prilanor.swampdefense";
				liteVersionUrl="market://details?id=com.prilanor.swampdefenselite";
				showFullVersionBanner = true;
				break;
				case 3:
					fullVersionUrl = "market://details?id=com.prilanor.swampdefense";
					liteVersionUrl = "market://details?id=com.prilanor.swampdefenselite";
					extraMarketUrl = "market://details?id=de.prilanor.swampdefence2";
					showRatingDialog = true;
					showCookieBanner=true;
					break;
			case 4:// apit
				fullVersionUrl = "appcenter://package/com.prilanor.swampdefense";
				liteVersionUrl = "appcenter://package/com.prilanor.swampdefenselite";
				showRatingDialog = true;
				break;
			case 5:// japan/taiwan
				isCompactStore = true;
				break;
			case 6:// bb
				fullVersionUrl = "http://appworld.blackberry.com/webstore/content/53897887";
				liteVersionUrl = "http://appworld.blackberry.com/webstore/content/53897889";
				storeName = "blackberry";
				maxSoundStreams = 8;
				showRatingDialog = false;
				break;
		}

	    
	    
		// The two separately handled stores set levelCount to 2. TSTORE also starts in GMODE_START
		// instead of GMODE_SPLASHSCREEN; draw has no case for GMODE_START, but update still runs
		// the splash timer.
		if(storeType==Market.EMARKET_TSTORE)
		{
			currentMode = GameMode.GMODE_START;
			previousMode = GameMode.GMODE_START;
			levelCount=2;
		}
		else
		{
			if(storeType ==Market.EMARKET_JAPANTAIWAN)
			{
				levelCount=2;
			}
			else
			{
			levelCount = 19;
			}
			currentMode = GameMode.GMODE_SPLASHSCREEN;
			previousMode = GameMode.GMODE_SPLASHSCREEN;
		}
		new e_2().a();
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// If neither Wi-Fi nor mobile data is connected, or the check throws, onCreate ends here
		// and the first-start handling below is skipped.
		try
		{
            ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean wifiConnected = (networkInfo == null) ? false : networkInfo.isConnected();
            boolean mobileConnected = (mobileNetworkInfo == null) ? false : mobileNetworkInfo.isConnected();
            if(!(wifiConnected||mobileConnected)) return;
        }
        catch(Exception e)
        {
        	return;
        }	    
		

		// firstStart holds one byte. When that byte is not 1 (a missing file leaves 0 here), 1 is
		// written and NewsFetcher starts on a new thread, so the fetch happens on the first start
		// with a network. If the write fails, the thread is not started.
		int firstStartMark =0;
		 try
	       {
	    	 FileInputStream firstStart = openFileInput("firstStart");
	    	 firstStartMark= firstStart.read();
	    	 firstStart.close();
	       }
		 catch(Exception e)
	       {
				
	       }
		 if(firstStartMark!=1)
		 {
		 try
		 {		  
		 FileOutputStream fos = openFileOutput("firstStart", 0);
			 fos.write(1);
	         fos.close();
	     }
	     catch (Exception e)
	     {
	    	 return;
	     }
		 
		 new Thread(new NewsFetcher(this)).start();
		 }

	}

	/**
	 * Returns a quarter of the difference that Vector2.subtract forms from the first positions of
	 * currentFrame and nextFrame, stored in the shared midpoint. Example: a difference of (40, 20)
	 * is returned as (10, 5).
	 */
	public final Vector2 listJoystickIds()
	{		
		Vector2.subtract(currentFrame.getPosition(0), nextFrame.getPosition(0),midpoint);
		midpoint.x/=4;
		midpoint.y/=4;
		return midpoint;
	}
	
	private void refreshUi() {
		// Posts a UiPostRunnable holding this activity to the UI thread with runOnUiThread.
		runOnUiThread(new UiPostRunnable(this));

	}
	/**
	 * Created on the first entry to GMODE_COMERCIAL in setMode and null until then.
	 */
	com.google.android.gms.ads.i interstitialAd=null;
	/**
	 * Does nothing while interstitialAd is null; otherwise it posts an AdLoadTask holding this
	 * activity to the UI thread.
	 */
	private void showInterstitialAd() {
		if(interstitialAd==null) return;
		runOnUiThread(new AdLoadTask(this));
	
	}
	
	/**
	 * The store this build targets. onCreate switches on it to choose URLs, flags, the start mode
	 * and levelCount.
	 */
	public Market storeType = Market.EMARKET_ANDROID;
	
	
	public String fullVersionUrl = "market://details?id=com.prilanor.swampdefense";
	public String liteVersionUrl = "market://details?id=com.prilanor.swampdefenselite";
    /**
     * Set by store case 2 in onCreate. It lengthens the start-up timeline in update and makes draw
     * show fullVersionBanner during the splash.
     */
    public boolean showFullVersionBanner = false;
    /**
     * Set only by store case 5 in onCreate.
     */
    public boolean isCompactStore =false;
    String storeName = "android";

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Music follows window focus only after loadResources has set canLoadSettings, and
		// immersive mode is applied again each time focus returns.
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			if(canLoadSettings==true) resumeMusic();
			setImmersiveMode();
		}
		else
		{
			if(canLoadSettings==true) pauseMusic();
		}
	}
		
	 /**
	  * Builds a table from Market ordinal to store case number once and caches it in the static
	  * field, with 0 for constants that are not listed. Each entry has its own try block catching
	  * NoSuchFieldError, so if a Market constant is missing at run time, only that entry stays 0
	  * instead of the whole table failing.
	  */
	 static private int[] getStoreOrdinalMap()
	 {
		  int[] storeOrdinalMap = SwampDefenseLite.storeOrdinalMap;
		  if(storeOrdinalMap==null)
		  {
		   storeOrdinalMap = new int[Market.values().length];
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_AMAZON.ordinal()] = 1;
		   }
		   catch (NoSuchFieldError e){}
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_BLACKBERRY.ordinal()] = 6;
		   }
		   catch (NoSuchFieldError e){}
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_APIT.ordinal()] = 4;
		   }
		   catch (NoSuchFieldError e){}
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_JAPANTAIWAN.ordinal()] = 5;
		   }
		   catch (NoSuchFieldError e){}
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_ANDROID.ordinal()] = 3;
		   }
		   catch (NoSuchFieldError e){}
		   try
		   {
			   storeOrdinalMap[Market.EMARKET_TSTORE.ordinal()] = 2;
		   }
		   catch (NoSuchFieldError e){}
		   SwampDefenseLite.storeOrdinalMap = storeOrdinalMap;
		  }
		  return storeOrdinalMap;
	}	
	
}
