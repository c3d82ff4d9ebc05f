/*
 * Drives OpenGL ES 2.0 through GLES20 behind the GameRenderer interface, standing in for
 * fixed-function style calls (texture stages, client arrays, blend modes) with shader attributes
 * and uniforms. The constructor builds a GLSurfaceView with an ES 2 context and registers this
 * object as both its renderer and its touch listener. On the GL thread, onSurfaceCreated then
 * compiles four shader programs, caches the attribute and uniform locations of the plain program
 * and makes that program current. Most setters compare against fields that mirror GL state (bound
 * buffers, active unit, blend mode, enabled arrays) and make a GL call only on a change, so those
 * fields must be reset whenever the real state may differ. Matrices reach the shader on draw
 * calls, where a dirty flag decides whether the world and screen matrices are sent again.
 */
package com.prilanor.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GLRendererLegacy extends GameRenderer
{
	/**
	 * Program built from the plain shaders; its locations fill the per-draw location fields, and
	 * it is the program made current in cacheUniformLocations.
	 */
	private int programHandle;
	private boolean[] attribEnabled;
	/**
	 * The two buffer fields hold the name last bound to GL_ARRAY_BUFFER and
	 * GL_ELEMENT_ARRAY_BUFFER, with -1 meaning unknown so the next select call binds 0 again;
	 * boundTextureUnit is the unit last passed to glActiveTexture, while clientTextureUnit is the
	 * unit last requested, which may be at or above stageCount and then never reaches GL.
	 */
	private int arrayBufferBound, elementBufferBound, boundTextureUnit, clientTextureUnit, textureUnitCount;
	/**
	 * False until locations are cached for the current surface; onSurfaceCreated clears it so
	 * cacheUniformLocations runs its body again.
	 */
	private boolean stateValid;

	private boolean[] attribDirty;
	private int[] cachedSrcBlend, cachedDstBlend, cachedWrapS, cachedWrapT, cachedMinFilter,
		cachedMagFilter,cachedStride, cachedOffset, cachedTexCoordUnit;

	private int[] cachedBufferType, cachedBufferSlot, cachedBufferHandle;

	/**
	 * Raw locations read from programHandle; locationsCached limits the lookup to once per
	 * surface, and the values are copied into the fields below whenever state is rebuilt.
	 */
	private int posHandle = -1, texCoordHandle= -1, colorUniform= -1, viewUniform= -1,
	modelUniform= -1, projUniform = -1;
	private boolean locationsCached = false;

	private int[] shaderPrograms;
	/**
	 * Locations used by the draw and state calls, -1 until cacheUniformLocations assigns them; GL
	 * ignores uniform writes to location -1.
	 */
	private int colorLoc = -1;
	private int textureUnit1Loc = -1;
	private int posAttrib= -1, texCoord2Attrib= -1, colorAttrib= -1;
	private int texCoordLoc= -1;
	private int texCoord2Loc= -1;
	private int textureUnit0Loc= -1;
	private int fogLoc= -1;
	private int alphaTestLoc= -1;
	private int viewMatrixLoc= -1, modelMatrixLoc= -1, projMatrixLoc= -1;

	GLRendererLegacy(GameActivity game)
	{
		super(game);
		// Sizes every per-slot array below and shaderPrograms, so it must be set before they are
		// allocated.
		textureUnitCount = 3;
		// -1 never equals 0, so the first selectTexture and the first selectSecondTexture each
		// issue their unbind.
		arrayBufferBound = -1;
		elementBufferBound = -1;
		boundTextureUnit = 0;
		clientTextureUnit = 0;
		stateValid = false;
		attribEnabled = new boolean[textureUnitCount];
		attribDirty = new boolean[textureUnitCount];
		cachedSrcBlend = new int[textureUnitCount];
		cachedDstBlend = new int[textureUnitCount];
		cachedWrapS = new int[textureUnitCount];
		cachedWrapT = new int[textureUnitCount];
		cachedMinFilter = new int[textureUnitCount];
		cachedMagFilter = new int[textureUnitCount];
		cachedStride = new int[textureUnitCount];
		cachedOffset = new int[textureUnitCount];
		cachedTexCoordUnit = new int[textureUnitCount];
		cachedBufferType = new int[textureUnitCount];
		cachedBufferSlot = new int[textureUnitCount];
		cachedBufferHandle = new int[textureUnitCount];

		shaderPrograms = new int[textureUnitCount];

		// API level 10 or older gets a single texture stage, so unit-1 texture coordinate calls in
		// setTexCoordEnabled and setTexCoordPointer make no GL call there.
		if(Build.VERSION.SDK_INT<=10)
		{
			stageCount = 1;
		}

		// GLES20 constants for the base class's filter and wrap fields.
		nearestFilter = GLES20.GL_NEAREST;

		linearFilter = GLES20.GL_LINEAR;
		clampWrap = GLES20.GL_CLAMP_TO_EDGE;

		surfaceView = new GLSurfaceView(game);

		// Both the ES 2 client version and the config chooser (true asks for a depth buffer) must
		// be set before setRenderer, which starts the GL thread that later calls onSurfaceCreated.
		surfaceView.setEGLContextClientVersion(2);

		surfaceView.setEGLConfigChooser(true);

		surfaceView.setRenderer(this);

		// A reqGlEsVersion of 0 in the device configuration is recorded on the activity as
		// glVersionMissing.
		ActivityManager actManager = (ActivityManager)game.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo confInfo = actManager.getDeviceConfigurationInfo();
		int glEs = confInfo.reqGlEsVersion;
		game.glVersionMissing = confInfo.reqGlEsVersion==0;

		// The surface view is added to the activity only when it has no layout yet; with an
		// existing layout the view is not attached here.
		if(game.layout==null)
		{
			game.layout = new RelativeLayout(game);
			game.layout.addView(surfaceView);
			game.setContentView(game.layout);
		}

		// Touches on the surface are delivered to this object.
		surfaceView.setOnTouchListener(this);

		// -1 marks each cached slot value as unset, and no slot starts dirty.
		for(int i=0;i<textureUnitCount;i++)
		{
			attribDirty[i] = false;
			cachedSrcBlend[i] =	-1;
			cachedDstBlend[i] = -1;
			cachedWrapS[i] = -1;
			cachedWrapT[i] = -1;
			cachedMinFilter[i] = -1;
			cachedMagFilter[i] = -1;
			cachedStride[i] = -1;
			cachedOffset[i] = -1;
			cachedTexCoordUnit[i] = -1;

			cachedBufferType[i] = -1;
			cachedBufferSlot[i] = -1;
			cachedBufferHandle[i] = -1;
		}
	}

	/**
	 * Compiles both stages and links them into a new program, returning the program name even when
	 * a stage or the link failed; failures show only in the log, and a failed stage is deleted and
	 * its handle replaced by 0 before it is attached.
	 */
	private static int compileProgram(final String vsSource, final String fsSource)
	{
		// 0 serves both as the index into the one-element status array and as the failure value,
		// since GL_FALSE is 0.
		final int PROCESS_ERROR = 0;
		int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		int programError = PROCESS_ERROR;
		int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		int status[] = new int[1];

		GLES20.glShaderSource(vertexShaderHandle, vsSource);
		GLES20.glCompileShader(vertexShaderHandle);

		GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, status, PROCESS_ERROR);
		if(status[PROCESS_ERROR] == GLES20.GL_FALSE)
		{
			Log.e("Shader", "Could not compile vshader");
			Log.v("Shader", "Could not compile vshader:" + GLES20.glGetShaderInfoLog(vertexShaderHandle));
			GLES20.glDeleteShader(vertexShaderHandle);
			vertexShaderHandle = PROCESS_ERROR;
		}

		GLES20.glShaderSource(fragmentShaderHandle, fsSource);
		GLES20.glCompileShader(fragmentShaderHandle);

		GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, status, PROCESS_ERROR);
		if(status[PROCESS_ERROR] == GLES20.GL_FALSE)
		{
			Log.e("Shader", "Could not compile fshader");
			Log.v("Shader", "Could not compile fshader:" + GLES20.glGetShaderInfoLog(fragmentShaderHandle));
			GLES20.glDeleteShader(fragmentShaderHandle);
			fragmentShaderHandle = PROCESS_ERROR;
		}

		// The program is created and linked whatever the compile results were.
		programError = GLES20.glCreateProgram();
		GLES20.glAttachShader(programError, vertexShaderHandle);
		GLES20.glAttachShader(programError, fragmentShaderHandle);
		GLES20.glLinkProgram(programError);

		GLES20.glGetProgramiv(programError, GLES20.GL_LINK_STATUS, status, PROCESS_ERROR);
		if(status[PROCESS_ERROR]==PROCESS_ERROR)
		{
			Log.e("Shader", "Could not link shader");
			Log.v("Shader", "Could not link shader:" + GLES20.glGetProgramInfoLog(programError));
		}
		return programError;
	}

	/**
	 * Records the requested unit in clientTextureUnit but calls glActiveTexture only for units
	 * below stageCount that differ from boundTextureUnit. With stageCount 1, a request for unit 1
	 * sets clientTextureUnit to 1 and makes no GL call; a later request for 0 counts as a change
	 * but finds boundTextureUnit already 0, so again no call is made.
	 */
	private void setActiveTexture(int slot)
	{
		if(clientTextureUnit!=slot)
		{
			clientTextureUnit = slot;

			if(slot<stageCount)
			{
				if(boundTextureUnit!=slot)
				{
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0+slot);
					boundTextureUnit = slot;
				}
			}
		}
	}

	/**
	 * Runs only while stateValid is false. It resets the tracked locations, queries attribute and
	 * uniform locations once for each new surface's program, then makes the program current and
	 * points the samplers at unit 0.
	 */
	private void cacheUniformLocations()
	{
		if(!stateValid)
		{
			// The base state is reset before the locations are rebuilt.
			super.resetState();
			posAttrib = -1;
			colorAttrib = -1;
			viewMatrixLoc = -1;
			modelMatrixLoc = -1;
			projMatrixLoc = -1;
			texCoordLoc = -1;
			texCoord2Loc = -1;
			colorLoc = -1;
			textureUnit1Loc = -1;
			texCoord2Attrib = -1;
			fogLoc = -1;
			alphaTestLoc = -1;
			stateValid = false;
			// Every tracked vertex attribute is treated as disabled after the rebuild.
			for(int i=0;i<textureUnitCount;i++)
			{
				attribEnabled[i] = false;
			}

			if(!locationsCached)
			{
				posHandle = GLES20.glGetAttribLocation(programHandle, "vPosition");
				texCoordHandle = GLES20.glGetAttribLocation(programHandle, "vTexCoord");
				colorUniform = GLES20.glGetUniformLocation(programHandle, "sColor");
				viewUniform = GLES20.glGetUniformLocation(programHandle, "uVMatrix");
				modelUniform = GLES20.glGetUniformLocation(programHandle, "uMMatrix");
				projUniform = GLES20.glGetUniformLocation(programHandle, "uPMatrix");
				GLES20.glGetUniformLocation(programHandle, "textureUnit0");
				locationsCached = true;
			}
			// Copying from the cached raw locations lets a rebuild within the same surface skip
			// the GL queries.
			posAttrib = posHandle;
			texCoordLoc = texCoordHandle;
			colorLoc = colorUniform;
			viewMatrixLoc = viewUniform;
			modelMatrixLoc = modelUniform;
			projMatrixLoc = projUniform;
			fogLoc = fogLoc;
			stateValid = true;

			// glUniform calls affect the current program, so it is made current before the sampler
			// and fog uniforms are written.
			GLES20.glUseProgram(programHandle);
			GLES20.glUniform1i(this.fogLoc, 0);
			GLES20.glUniform1i(textureUnit0Loc, 0);
		}
	}

	@Override
	public final void resetTextureSlots()
	{
		// Both buffer bindings become unknown, so the next selectTexture and selectSecondTexture
		// bind 0 again even if the real binding was changed elsewhere.
		arrayBufferBound = -1;
		elementBufferBound = -1;
		super.resetTextureSlots();
	}

	@Override
	public final void setClearColor(float r, float g, float b, float a)
	{
		// Only a changed colour passes this check; the values are also written to the sColor
		// uniform of the current program, which the plain fragment shader multiplies with each
		// texel.
		if (clearAlpha != a
		|| clearBlue != b
		|| clearGreen != g
		|| clearRed!=r)
		{
			super.setClearColor(r, g, b, a);
			GLES20.glUniform4f(colorLoc, r, g, b, a);
		}
	}

	@Override
	public final void selectSecondTexture(int count)
	{
		// count is not used; unbinding the element array buffer makes glDrawElements read indices
		// from the client ShortBuffer instead of treating it as an offset into a buffer object.
		if(elementBufferBound != 0)
		{
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			elementBufferBound=0;
		}
	}

	@Override
	public final void setWrap(int wrapS, int wrapT)
	{
		// Applies to the texture bound on the active unit; nothing is cached, so each call makes
		// two GL calls.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);
	}

	@Override
	public final void setViewport(int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);
	}

	@Override
	public final void drawIndexed(int count, ShortBuffer inds)
	{
		selectSecondTexture(0);
		// worldMatrix goes to uVMatrix and screenMatrix to uPMatrix only when their dirty flag is
		// set, and clearing the flag lets the next draw skip the upload; viewMatrix goes to
		// uMMatrix on every call, so the shader computes screen * world * view * position.
		if(game.worldMatrix.dirty)
		{
			GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, game.worldMatrix.values, 0);
			game.worldMatrix.dirty = false;
		}
		GLES20.glUniformMatrix4fv(modelMatrixLoc, 1, false, game.viewMatrix.values, 0);
		if(game.screenMatrix.dirty)
		{
			game.screenMatrix.dirty = false;
			GLES20.glUniformMatrix4fv(projMatrixLoc, 1, false, game.screenMatrix.values, 0);
		}
		// Six indices draw one quad as two triangles; count is not read.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, inds);
	}

	@Override
	public final void setTexCoordEnabled(int index, boolean enable)
	{
		// The active unit is switched first so that a later setTexCoordPointer writes the matching
		// attribute. GL calls happen only when stageEnabled changes for that index: index 0 maps
		// to vTexCoord, index 1 to vTexCoord2 (only when stageCount is above 1), and other indices
		// only update the flags.
		setActiveTexture(index);
		if (enable)
		{
			if(!stageEnabled[index])
			{
				if(index==0)
				{
					GLES20.glEnableVertexAttribArray(texCoordLoc);
				}
				else if(index==1)
				{
					if(stageCount>1)
					{
						GLES20.glEnableVertexAttribArray(texCoord2Loc);
					}
				}
			}
		}
		else
		{
			if(stageEnabled[index])
			{
				if(index==0)
				{
					GLES20.glDisableVertexAttribArray(this.texCoordLoc);
				}
				else if(index==1)
				{
					if(stageCount>1)
					{
						GLES20.glDisableVertexAttribArray(this.texCoord2Loc);
					}
				}
			}
		}
		stageEnabled[index] = enable;
		// stateTracker mirrors the flag only while needsReset is false.
		if(!needsReset)
		{
			stateTracker.enabled[index] = enable;
		}
	}

	@Override
	public final void bindTexture(Texture texture)
	{
		// null is ignored. Binding the texture that is already bound costs no GL call, while
		// smoothing is reapplied on every call.
		if(texture!=null)
		{
			if (GameActivity.boundTexture!=texture)
			{
				// The texture is bound on unit 0.
				setActiveTexture(0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
			}
			texture.setSmoothing(GameActivity.textureSmoothing);
			GameActivity.boundTexture = texture;
		}
	}

	@Override
	public final void setBlendMode(BlendMode mode)
	{
		// Cached in blendMode, so a repeated mode makes no GL call. Additive adds source to
		// destination, Multiply gives source times destination colour, and every other mode is
		// premultiplied-alpha over, src + dst * (1 - src alpha): a texel of alpha 0.25 keeps 75%
		// of what is behind it.
		if(mode!=blendMode)
		{
			if(mode == BlendMode.Additive)
			{
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			}
			else if(mode == BlendMode.Multiply)
			{
				GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
			}
			else
			{
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			blendMode = mode;
		}
	}

	@Override
	public final void setTransform(Matrix4 view, Matrix4 world)
	{
		// Same upload rule as drawIndexed, with the view argument sent to uMMatrix on each call;
		// no drawing happens here.
		if(game.worldMatrix.dirty)
		{
			GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, game.worldMatrix.values, 0);
			game.worldMatrix.dirty = false;
		}
		GLES20.glUniformMatrix4fv(modelMatrixLoc, 1, false, view.values, 0);

		if(game.screenMatrix.dirty)
		{
			GLES20.glUniformMatrix4fv(projMatrixLoc, 1, false, game.screenMatrix.values, 0);
			game.screenMatrix.dirty = false;
		}
	}

	@Override
	public final void setTexCoordPointer(FloatBuffer vertices)
	{
		// Unbinding GL_ARRAY_BUFFER makes the FloatBuffer count as client memory. Two tightly
		// packed floats per vertex (stride 0) go to the attribute of the unit last chosen by
		// setActiveTexture, and unit 1 is written only when stageCount is above 1.
		selectTexture(0);
		 // texture pointer
		if(clientTextureUnit==0)
		{
			GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT,
			false, 0, vertices);
		}
		else if(clientTextureUnit==1)
		{
			if(stageCount>1)
			{
				GLES20.glVertexAttribPointer(texCoord2Loc, 2, GLES20.GL_FLOAT,
				false, 0, vertices);
			}
		}
	}

	@Override
	public final void setAlphaTest(boolean alphaEnabled)
	{
		if(blendEnabled)
		{
			GLES20.glUniform1i(alphaTestLoc, 0);
		}
		blendEnabled = false;
	}

	@Override
	public final void resetState()
	{
		super.resetState();
	}

	@Override
	public final void setVertexPointer(FloatBuffer vertices)
	{
		// Three floats per vertex go into vPosition, read from client memory once the array buffer
		// is unbound.
		selectTexture(0);
		GLES20.glVertexAttribPointer(posAttrib, 3, GLES20.GL_FLOAT, false, 0, vertices);
	}

	@Override
	public final void setDepthTest(boolean alphaEnabled)
	{
		if(depthEnabled)
		{
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		depthEnabled = false;

		if(!needsReset)
		{
		}
	}

	@Override
	public final void setProjection(Matrix4 matrix)
	{
		// Hands the matrix to the activity; nothing reaches GL in this call.
		game.setCurrentMatrix(matrix, true);
	}

	@Override
	public final void selectTexture(int buffer)
	{
		// Vertex data comes from client-side buffers, so only the unbound state is used
		if(arrayBufferBound != 0)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			arrayBufferBound=0;
		}
	}

	@Override
	public final void drawIndices(int count, ShortBuffer inds)
	{
		// Unlike drawIndexed, no matrix is uploaded; the program keeps the values last sent.
		selectSecondTexture(0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, inds);
	}

	@Override
	public final void setTextureEnabled(final int id, boolean enable)
	{
		setActiveTexture(0);
		if (!stageTexEnabled[0])
		{
			if (stageCount<0)
			{
				GLES20.glEnable(GLES20.GL_TEXTURE_2D);
			}
		}
		stageTexEnabled[0] = true;
	}

	@Override
	public final void setFilter(final int min, final int mag)
	{
		// Like setWrap, this acts on the texture currently bound and caches nothing.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, min);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mag);
	}

	@Override
	public final int createTexture()
	{
		// Returns one name from glGenTextures; the texture has no storage until data is uploaded
		// to it.
		int[] texNames = new int[1];
		GLES20.glGenTextures(1, texNames, 0);
		return texNames[0];
	}

	@Override
	public final void deleteTexture(int id)
	{
		final int[] textures = new int[] { id };
		GLES20.glDeleteTextures(1, textures, 0);
	}

	@Override
	public final void setNormalArrayEnabled(boolean alphaEnabled)
	{
		if(cullEnabled)
		{
			GLES20.glDisableVertexAttribArray(texCoord2Attrib);
			GLES20.glUniform1i(textureUnit1Loc, 0);
		}
		cullEnabled= false;
	}

	@Override
	public final void drawScene()
	{
		// Per-frame setup after the base class: clears the colour buffer, turns depth testing off
		// while setting LEQUAL for any later depth use, enables blending, adds dithering only in
		// fallback mode, and sends the world and screen matrices if they changed.
		super.drawScene();
		GLES20.glClearColor(0, 0, 0, scaleY);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		GLES20.glEnable(GLES20.GL_BLEND);

		if(game.glEsFallback)
		{
			GLES20.glEnable(GLES20.GL_DITHER);
		}
		// The blend function is set directly, not through setBlendMode, so blendMode is not
		// updated here.
		GLES20.glBlendFunc (GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		if(game.worldMatrix.dirty)
		{
			GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, game.worldMatrix.values, 0);
			game.worldMatrix.dirty = false;
		}
		if(game.screenMatrix.dirty)
		{
			GLES20.glUniformMatrix4fv(projMatrixLoc, 1, false, game.screenMatrix.values, 0);
			game.screenMatrix.dirty = false;
		}
	}

	@Override
	public final void setVertexArrayEnabled(boolean alphaEnabled)
	{
		// Enables vPosition only when lightingEnabled is false; the flag then stays true, so later
		// calls make no GL call.
		if(!lightingEnabled)
		{
			GLES20.glEnableVertexAttribArray(posAttrib);
		}
		lightingEnabled = true;
		if(!needsReset)
		{
		}
	}

	@Override
	public final void clearScreen()
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public final void setColorArrayEnabled(boolean alphaEnabled)
	{
		// Disables the colour attribute only when fogEnabled records it as on, then clears the
		// flag.
		if(fogEnabled)
		{
			GLES20.glDisableVertexAttribArray(colorAttrib);
		}
		fogEnabled = false;
		if(!needsReset)
		{
		}
	}

	@Override
	public final void restoreDefaults()
	{
		// Skipped entirely while needsReset is true. Otherwise locations are rebuilt only if
		// stateValid was cleared, both buffer bindings become unknown so the next select calls
		// rebind 0, and unit 0 is requested before the base class restores its defaults.
		if(!needsReset)
		{
			cacheUniformLocations();
			elementBufferBound = -1;
			arrayBufferBound = -1;
			setActiveTexture(0);
		}
		super.restoreDefaults();
	}

	/**
	 * Plain program: the position is transformed by uPMatrix * uVMatrix * uMMatrix and the texture
	 * coordinate passes through; its fragment stage tints the unit-0 texel with sColor.
	 */
	private final static String plainVertexShader =
	"#version 100\n" +
	"attribute   vec3 vPosition;\n" +
	"attribute   vec2 vTexCoord;\n" +
	"uniform mat4 uMMatrix;\n" +
	"uniform mat4 uVMatrix;\n" +
	"uniform mat4 uPMatrix;\n" +
	"varying   vec2 tex_coord;\n" +
	"void main() {\n" +
	"tex_coord = vTexCoord;\n" +
	"vec4 viewPos = (uPMatrix * uVMatrix* uMMatrix* vec4(vPosition, 1.0));\n"
	+"gl_Position = viewPos;\n" +
	"}\n";

	private final static String plainFragmentShader =
	"#version 100\n" +
	"precision mediump float;\n" +
	"uniform vec4 sColor;\n" +
	"uniform sampler2D textureUnit0;\n" +
	"varying   vec2 tex_coord;\n" +
	"void main() {\n" +
	"vec4 texCol = texture2D(textureUnit0, tex_coord);"
	+"gl_FragColor  = sColor*texCol;\n" +
	"}\n";

	/**
	 * Textured program: adds a per-vertex colour and keeps the view-space position for fog.
	 */
	private final static String texVertexShader =
	"#version 100\n" +
	"attribute   vec3 vPosition;\n" +
	"attribute   vec2 vTexCoord;\n" +
	"attribute   vec4 vColor;\n" +
	"attribute   vec2 vTexCoord2;\n" +
	"uniform mat4 uMMatrix;\n" +
	"uniform mat4 uVMatrix;\n" +
	"uniform mat4 uPMatrix;\n" +
	"varying   vec2 tex_coord;\n" +
	"varying   vec4 color;\n" +
	"varying   vec4 viewSpace;\n" +
	"void main() {\n" +
	"tex_coord = vTexCoord;\n" +
	"color = vColor;\n" +
	"viewSpace = uMMatrix * vec4(vPosition, 1.0);\n" +
	"viewSpace = uVMatrix * viewSpace;\n" +
	"gl_Position = uPMatrix * viewSpace;\n" +
	"}\n";

	/**
	 * With fogEnabled 1, fog is linear in view-space depth from 12 to 70: fogFactor = (70 - d) /
	 * 58, clamped to 0..1, so d = 12 keeps the lit colour, d = 41 gives an even mix and d = 70 or
	 * more gives pure fog. The fog colour is scaled by texel alpha first, so a transparent texel
	 * adds no fog under premultiplied-alpha blending.
	 */
	private final static String texFragmentShader =
	"#version 100\n" +
	"precision mediump float;\n" +
	"uniform sampler2D textureUnit0;\n" +
	"uniform sampler2D textureUnit1;\n" +
	"uniform int fogEnabled;\n" +
	"varying   vec2 tex_coord;\n" +
	"varying   vec2 tex_coord2;\n" +
	"varying   vec4 color;\n" +
	"varying   vec4 viewSpace;\n" +
	"void main() {\n" +
	"vec4 texCol = texture2D(textureUnit0, tex_coord);"
	+ "if (fogEnabled==1)\n"
	+"{\n"
	+"float dist = 0.0;\n"
	+"float start = 12.0;\n"
	+"float end = 70.0;\n"
	+"dist = abs(viewSpace.z);\n"
	 + "vec3 fogColor = vec3(0.35, 0.78, 1.0);\n"
	+"float fogFactor = (end - dist)/(end - start);\n"
	+"fogFactor = clamp( fogFactor, 0.0, 1.0 );\n"
	+"gl_FragColor  = texCol * color;\n"
	+"fogColor.rgb*=texCol.a;\n"
	+"gl_FragColor.rgb = mix(fogColor, gl_FragColor.rgb, fogFactor);\n"
	+"}\n"
	+"else\n"
	+"gl_FragColor  = texCol * color;\n"
	+ "}\n";

	/**
	 * Terrain program: position only, and every fragment takes sColor.
	 */
	private final static String terrainVertexShader =
	"#version 100\n" +
	"attribute   vec3 vPosition;\n" +
	"uniform mat4 uMMatrix;\n" +
	"uniform mat4 uVMatrix;\n" +
	"uniform mat4 uPMatrix;\n" +
	"varying   vec4 viewSpace;\n" +
	"void main() {\n" +
	"viewSpace = uMMatrix * vec4(vPosition, 1.0);\n" +
	"viewSpace = uVMatrix * viewSpace;\n" +
	"gl_Position = uPMatrix * viewSpace;\n" +
	"}\n";

	private final static String terrainFragmentShader =
	"#version 100\n" +
	"precision mediump float;\n" +
	"uniform vec4 sColor;\n" +
	"void main() {\n" +
	"gl_FragColor  = sColor;\n" +
	"}\n";

	/**
	 * Two-texture program: the unit-0 texel is multiplied by the unit-1 texel at the second
	 * coordinate before the same colour and fog step.
	 */
	private final static String multiTexVertexShader =
	"#version 100\n" +
	"attribute   vec3 vPosition;\n" +
	"attribute   vec2 vTexCoord;\n" +
	"attribute   vec4 vColor;\n" +
	"attribute   vec2 vTexCoord2;\n" +
	"uniform mat4 uMMatrix;\n" +
	"uniform mat4 uVMatrix;\n" +
	"uniform mat4 uPMatrix;\n" +
	"varying   vec2 tex_coord;\n" +
	"varying   vec2 tex_coord2;\n" +
	"varying   vec4 color;\n" +
	"varying   vec4 viewSpace;\n" +
	"void main() {\n" +
	"tex_coord = vTexCoord;\n" +
	"tex_coord2 = vTexCoord2;\n" +
	"color = vColor;\n" +
	"viewSpace = uMMatrix * vec4(vPosition, 1.0);\n" +
	"viewSpace = uVMatrix * viewSpace;\n" +
	"gl_Position = uPMatrix * viewSpace;\n" +
	"}\n";

	private final static String multiTexFragmentShader =
	"#version 100\n" +
	"precision mediump float;\n" +
	"uniform sampler2D textureUnit0;\n" +
	"uniform sampler2D textureUnit1;\n" +
	"uniform int fogEnabled;\n" +
	"varying   vec2 tex_coord;\n" +
	"varying   vec2 tex_coord2;\n" +
	"varying   vec4 viewSpace;\n" +
	"varying   vec4 color;\n" +
	"void main() {\n" +
	"vec4 texCol = texture2D(textureUnit0, tex_coord);"
	+"texCol *= texture2D(textureUnit1, tex_coord2);\n"
	+"if (fogEnabled==1)\n"
	+"{\n"
	+"float dist = 0.0;\n"
	+"float start = 12.0;\n"
	+"float end = 70.0;\n"
	+"dist = abs(viewSpace.z);\n"
	 + "vec3 fogColor = vec3(0.35, 0.78, 1.0);\n"
	+"float fogFactor = (end - dist)/(end - start);\n"
	+"fogFactor = clamp( fogFactor, 0.0, 1.0 );\n"
	+"gl_FragColor  = texCol * color;\n"
	+"fogColor.rgb*=texCol.a;\n"
	+"gl_FragColor.rgb = mix(fogColor, gl_FragColor.rgb, fogFactor);\n"
	+"}\n"
	+"else\n"
	+"gl_FragColor  = texCol * color;\n"
	+"}\n";


	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// A new surface means a new GL context with no programs. The programs are compiled first
		// because cacheUniformLocations queries programHandle, and the old locations are dropped.
		stateValid = locationsCached = false;
		programHandle = compileProgram(plainVertexShader, plainFragmentShader);
		shaderPrograms[0] = compileProgram(texVertexShader, texFragmentShader);
		shaderPrograms[1] = compileProgram(terrainVertexShader, terrainFragmentShader);
		shaderPrograms[2] = compileProgram(multiTexVertexShader, multiTexFragmentShader);

		cacheUniformLocations();
		// The base class sets up after the programs exist and the plain program is current.
		super.onSurfaceCreated(gl, config);
		GLES20.glClearColor(0, 0, 0, scaleY);
	}
}
