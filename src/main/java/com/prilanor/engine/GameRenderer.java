/*
 * Serves as the GL surface renderer and touch listener by handing callbacks to a GameActivity:
 * surface creation resets texture slots and state flags, stores a white clear colour and calls
 * initGame; resizes recompute the viewport; each frame runs updateFrame; touches go to
 * onTouchInput. needsReset makes restoreDefaults do its full work once per resetTextureSlots.
 */
package com.prilanor.engine;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer,
	    View.OnTouchListener {

	   private int slotCount = 8;
	   private Texture[] textureSlots;
	   public int nearestFilter = 0;
	   float clearRed = 0.0f;
	   float clearGreen = 0.0f;
	   float clearBlue = 0.0f;
	   float clearAlpha = 1.0f;
	   public int linearFilter = 0;
	   public int clampWrap = 0;
	   
	   GLSurfaceView surfaceView = null;
	   GameActivity game;
	   BlendMode blendMode = BlendMode.AlphaBlend;
	   KeyState stateTracker;
	   boolean blendEnabled = false;
	   boolean depthEnabled = false;
	   boolean cullEnabled = false;
	   boolean lightingEnabled = false;
	   boolean fogEnabled = false;
	   /**
	    * Both stage arrays take their length from stageCount when the constructor runs; resetState
	    * sets every entry false.
	    */
	   boolean[] stageEnabled;
	   boolean[] stageTexEnabled;
	   /**
	    * Sizes stageEnabled, stageTexEnabled and KeyState.enabled, so it must be set before the
	    * constructor builds KeyState.
	    */
	   int stageCount = 4;
	   float offsetX = 0.0f;
	   float offsetY = 0.0f;
	   float scaleX = 0.0f;
	   float scaleY = 1.0f;
	   Matrix4 matrix = new Matrix4();
	   boolean dirty = false;
	   /**
	    * Starts true so the first restoreDefaults call does the full reset; resetTextureSlots sets
	    * it again.
	    */
	   boolean needsReset = true;
	  
	   
	   GameRenderer(GameActivity gameActivity) {
	   	
	    	int i;
		    
	        stateTracker = new KeyState(this);
	    	  
		    textureSlots = new Texture[slotCount];
		    for (i = 0;i<slotCount;i++) 
		    {
		     	textureSlots[i] = null;
		    }
		   
		   stageEnabled = new boolean[stageCount];
		   stageTexEnabled = new boolean[stageCount];
		   
		   game = gameActivity;
	   }

	   public void resetTextureSlots() 
	   {
		    int i;
		    for (i = 0;i<slotCount;i++) 
		    {
		     	textureSlots[i] = null;
		    }
		    
		    this.needsReset = true;
	   }
	  
	   public void selectTexture(int unit)
	   {}
	   
	   public void selectSecondTexture(int unit)
	   {}

	   /**
	    * Arguments arrive as red, blue, green, alpha and each is stored in its matching field:
	    * setClearColor(0.2f, 0.5f, 0.8f, 1) gives clearRed 0.2, clearBlue 0.5, clearGreen 0.8.
	    */
	   public void setClearColor(float red, float blue, float green, float alpha)
	   {
		   this.clearRed = red;
		   this.clearGreen = green; 
		   this.clearBlue = blue;
		   this.clearAlpha = alpha;
	   }
	   
	   public void clearScreen()
	   {}
	   
	   public void setBlendMode(BlendMode mode) 
	   {}

	   /**
	    * Returns early unless needsReset is set; the flag is cleared, so only the first call after
	    * resetTextureSlots runs the full reset.
	    */
	   public void restoreDefaults() 
	   {
		   if (needsReset == false)
		   return;
		   
		   needsReset = false;

		   setAlphaTest(false);
		   setTextureEnabled(0, true);
		   setColorArrayEnabled(false);


		   // Texture coordinates are requested for stage 0 only, with stages 1 to 3 turned off
		   // first.
		   setTexCoordEnabled(1, false);
		   setTexCoordEnabled(2, false);
		   setTexCoordEnabled(3, false);
		   setTexCoordEnabled(0, true);


		   setVertexArrayEnabled(true);
		   setNormalArrayEnabled(false);
		 

		   game.clearPendingMatrix(null);
		   game. setPendingMatrixB((Matrix4)null);
		   game.restoreWorldMatrix((Matrix4)null);
		   setDepthTest(false);
	   }

	   public void resetState() 
	   {
		   // Drops the game's three texture references and clears blend, cull, lighting, fog and
		   // every stage flag; depthEnabled and the texture slots are left as they are.
		   game.boundTexture = null;
		   game.spareTexture = null;
		   game.reserveTexture = null;

		   this.blendEnabled = false;
		   this.cullEnabled = false;
		   this.lightingEnabled = false;
		   this.fogEnabled = false;

		   int i;
		   for (i = 0;i<this.stageCount;i++) 
		   {
			   stageEnabled[i] = false;
			   stageTexEnabled[i] = false;
		   }
	   }
	  
	   public void setTextureEnabled(int stage, boolean enabled)
	   {}
	   
	   public void bindTexture(Texture image)
	   {}
	   
	   public int createTexture()
	   {
		   return 0;
	   }
	   
	   public void deleteTexture(int texture)
	   {}

	   public void setTexCoordEnabled(int stage, boolean enabled) 
	   {}

	   public void setAlphaTest(boolean enabled)
	   {}
	   
	   
	   
	   public void setFilter(int minify, int magnify) 
	   {}

	   public void setWrap(int x, int y) 
	   {}

	   public void setVertexArrayEnabled(boolean b)
	   {}

	   public void setNormalArrayEnabled(boolean b)
	   {}
	   
	   public void setColorArrayEnabled(boolean b) 
	   {}
	   
	   public void setViewport(int x, int y, int w, int h) 
	   {}

	   public void setProjection(Matrix4 matrix)
	   {}
	   
	   public void setModelView(Matrix4 matrix)
	   {}
	   
	   public void setTransform(Matrix4 project, Matrix4 modelview)
	   {}
	   
	   public void setTexCoordPointer(FloatBuffer buffer)
	   {}
	   
	   public void setVertexPointer(FloatBuffer buffer)
	   {}

	   public void drawIndexed(int vertexCount, ShortBuffer index) {
	   
	   }
	   
	   public void drawIndices(int vertexCount, ShortBuffer index)
	   {
		  
	   }

	   public void setDepthTest(boolean enabled) 
	   {}

	   public void drawScene()
	   {
		  // Reads the live surface size, so surfaceView must be set before this runs;
		  // updateViewport fills viewport_values, which then feed setViewport.
		  game.updateViewport(surfaceView.getWidth(),
					surfaceView.getHeight());
		  this.setViewport(game.viewport_values[0], game.viewport_values[1], game.viewport_values[2], game.viewport_values[3]);
		  // The projection depends only on designWidth and designHeight, so scene coordinates stay
		  // in design units whatever the surface size.
		  Matrix4.ortho(game.screenMatrix, 0, game.designWidth, game.designHeight, 0, -1, 1);
		  GameActivity.copyMatrix(game.screenMatrix, game.projectionMatrix);
		  // touchMatrix is reset to identity and copied to worldMatrix, so each scene starts with
		  // no world transform.
		  Matrix4.setIdentity(game.touchMatrix);  
		  GameActivity.copyMatrix(game.touchMatrix, game.worldMatrix);
		  this.setProjection(game.screenMatrix);
		  // this.matrix is reused as scratch for the combined world and view matrix, avoiding an
		  // allocation per call.
		  Matrix4.multiply(this.matrix, game.worldMatrix, game.viewMatrix);
		  this.setModelView(this.matrix);
	   }
	   

	     @Override
	   public void onDrawFrame(GL10 glUnused) 
	   {
		   // All per-frame update and drawing is delegated to the game.
		   game.updateFrame();
	   }
	
	   @Override
	   public void onSurfaceChanged(GL10 gl, int width, int height)
	   {
		   // Runs on the GL thread after every resize; the letterboxed viewport goes to GL.
		   game.updateViewport(width, height);
		  
		   this.setViewport(game.viewport_values[0], game.viewport_values[1], game.viewport_values[2], game.viewport_values[3]);
	   }

	   @Override
	   public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	   {
		   // Order matters: clearing slots arms restoreDefaults, state flags are cleared, and
		   // initGame runs last so the game starts from that reset state.
		   this.resetTextureSlots();
		   this.resetState();
		   this.setClearColor(1,1,1,1);
		   
		   this.setVertexArrayEnabled(true);
		   this.setTexCoordEnabled(0, true);
		   
		   game.initGame();
	   }
   
   @Override
   public boolean onTouch(View v, MotionEvent motion)
   {
	   // The game's return value tells the view whether the touch was consumed.
	   return game.onTouchInput(motion);
   }

   
}
