/*
 * Drives rendering through the fixed-function OpenGL ES 1.0 API on top of GameRenderer. The
 * constructor creates a GLSurfaceView and registers this object as both its renderer and its touch
 * listener. Most state setters compare against flags inherited from the base class and make a GL
 * call only when the cached value changes, so a GL state change made outside these methods leaves
 * the cache stale. setTransform and drawIndexed both build their modelview in one shared scratch
 * matrix. GLES10 calls act on the current context, which GLSurfaceView provides on its render
 * thread.
 */
package com.prilanor.engine;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderer extends GameRenderer {
	private int poolSize;
	/**
	 * Holds poolSize XmlUtils entries built in the constructor; selectTexture and
	 * selectSecondTexture read only entry 0.
	 */
	private XmlUtils[] pool;
	/**
	 * Records the last pool entries set by selectTexture and selectSecondTexture; restoreDefaults
	 * clears both to null.
	 */
	private XmlUtils boundA;
	private XmlUtils boundB;

	GlRenderer(final GameActivity game) {
		super(game);
		this.poolSize = 1024;
		this.pool = new XmlUtils[this.poolSize];
		this.boundA = null;
		this.boundB = null;
		this.nearestFilter = GLES10.GL_NEAREST;
		this.linearFilter = GLES10.GL_LINEAR;
		this.clampWrap = GLES10.GL_CLAMP_TO_EDGE;
		// Each pool entry receives this renderer and its own index, from 0 to 1023.
		for (int i = 0; i < (this.poolSize); ++i) {
			this.pool[i] = new XmlUtils(this, i);
		}
		this.surfaceView = new GLSurfaceView(game);
		// The flag is set true just before the test, so the depth-requesting chooser branch runs,
		// and drawScene later enables dithering.
		game.glEsFallback = true;
		if (game.glEsFallback) {
			// setEGLConfigChooser(true) asks GLSurfaceView for a config that has a depth buffer.
			this.surfaceView.setEGLConfigChooser(true);
		} else {
			this.surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
		// The chooser must be set before setRenderer, because GLSurfaceView rejects chooser
		// changes once a renderer is attached.
		this.surfaceView.setRenderer(this);
		// The layout is created and set as the content view only when the activity has none.
		if (game.layout == null) {
			game.layout = new RelativeLayout(game);
			game.layout.addView(this.surfaceView);
			game.setContentView(game.layout);
		}
		this.surfaceView.setOnTouchListener(this);
	}

	@Override
	public final void resetTextureSlots() {
		super.resetTextureSlots();
		for (int i = 0; i < (this.poolSize); ++i) {
			final XmlUtils c = this.pool[i];
		}
	}

	@Override
	public final void setClearColor(final float r, final float g, final float b, final float a) {
		// Skips the GL call when all four components equal the inherited clearRed, clearGreen,
		// clearBlue and clearAlpha fields.
		if (this.clearAlpha != a || this.clearBlue != b || this.clearGreen != g || this.clearRed != r) {
			super.setClearColor(r, g, b, a);
			// glColor4f sets the current vertex colour used by the draws that follow.
			GLES10.glColor4f(r, g, b, a);
		}
	}

	@Override
	public final void selectTexture(final int target) {
		if (this.pool[0] != this.boundA) {
			this.boundA = this.pool[0];
		}
	}

	@Override
	public final void setWrap(final int s, final int t) {
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, (float) s);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, (float) t);
	}

	@Override
	public final void setViewport(final int x, final int y, final int width, final int height) {
		GLES10.glViewport(x, y, width, height);
	}

	@Override
	public final void drawIndexed(final int count, final ShortBuffer indices) {
		// Loads screenMatrix through setModelView, then puts world times view into the scratch
		// matrix and loads it through setProjection. Every call here and in setTransform
		// overwrites that scratch matrix.
		this.setModelView(this.game.screenMatrix);
		Matrix4.multiply(this.matrix, this.game.worldMatrix, this.game.viewMatrix);
		this.setProjection(this.matrix);
		// Six unsigned-short indices form the two triangles of one quad, which matches QuadMesh's
		// index layout.
		GLES10.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, indices);
	}

	@Override
	public final void setTexCoordEnabled(final int stage, final boolean enabled) {
		// Stages at or beyond stageCount are ignored. Stage n selects texture unit n.
		if (stage < this.stageCount) {
			// Client array state is kept per texture unit, so the unit must be selected before the
			// array is toggled.
			GLES10.glClientActiveTexture(GLES10.GL_TEXTURE0 + stage);
			if (enabled) {
				if (!this.stageEnabled[stage]) {
					GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
				}
			} else if (this.stageEnabled[stage]) {
				GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			}
			this.stageEnabled[stage] = enabled;
			// The state tracker mirrors the flag only while no reset is pending.
			if (!this.needsReset) {
				this.stateTracker.enabled[stage] = enabled;
			}
		}
	}

	@Override
	public final void bindTexture(final Texture tex) {
		if (tex != null) {
			// boundTexture is a process-wide static, and the rebind is skipped when it already
			// holds tex.
			if (GameActivity.boundTexture != tex) {
				GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
				GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex.textureId);
			}
			// Filter parameters apply to whichever texture is bound, so smoothing is reapplied
			// after every bind, including one that was skipped.
			tex.setSmoothing(GameActivity.textureSmoothing);
			GameActivity.boundTexture = tex;
		}
	}

	@Override
	public final void setBlendMode(final BlendMode blendMode) {
		if (blendMode != this.blendMode) {
			// Additive adds source to destination, so 0.4 plus 0.5 gives 0.9 per channel. Multiply
			// gives source times destination, so 0.5 times 0.8 gives 0.4. Every other mode uses
			// premultiplied alpha blending.
			if (blendMode == BlendMode.Additive) {
				GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE);
			} else if (blendMode == BlendMode.Multiply) {
				GLES10.glBlendFunc(GLES10.GL_DST_COLOR, GLES10.GL_ZERO);
			} else {
				GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
			}
			this.blendMode = blendMode;
		}
	}

	/**
	 * This loads the modelview matrix despite its name; setModelView likewise loads the
	 * projection matrix.
	 */
	@Override
	public final void setProjection(final Matrix4 matrix) {
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glLoadMatrixf(matrix.values, 0);
	}

	@Override
	public final void setTransform(final Matrix4 scaleMatrix, final Matrix4 translationMatrix) {
		this.setModelView(this.game.screenMatrix);
		// The projection again comes from screenMatrix, and the modelview is translation and scale
		// combined by Matrix4.multiply in the scratch matrix.
		Matrix4.multiply(this.matrix, translationMatrix, scaleMatrix);
		this.setProjection(this.matrix);
	}

	@Override
	public final void setTexCoordPointer(final FloatBuffer buffer) {
		// Reads two floats per vertex, tightly packed (stride 0).
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, buffer);
	}

	@Override
	public final void setAlphaTest(final boolean enabled) {
		if (this.blendEnabled) {
			GLES10.glDisable(GLES10.GL_ALPHA_TEST);
		}
		this.blendEnabled = false;
	}

	@Override
	public final void resetState() {
		super.resetState();
	}

	@Override
	public final void selectSecondTexture(final int target) {
		if (this.pool[0] != this.boundB) {
			this.boundB = this.pool[0];
		}
	}

	@Override
	public final void setFilter(final int min, final int mag) {
		// These parameters act on the texture bound to the active unit, so callers bind first, as
		// Texture.load does. glTexParameterf takes the enum as a float, and a float holds these
		// small integer values exactly.
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, (float) min);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, (float) mag);
	}

	@Override
	public final void drawIndices(final int count, final ShortBuffer indices) {
		// Unlike drawIndexed, this leaves the loaded matrices unchanged.
		GLES10.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, indices);
	}

	@Override
	public final void setTextureEnabled(final int target, final boolean enabled) {
		// Only unit 0 is touched, and texturing is never turned off here; with zero stages nothing
		// happens.
		if (this.stageCount > 0) {
			GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
			if (!this.stageTexEnabled[0]) {
				GLES10.glEnable(GLES10.GL_TEXTURE_2D);
			}
			this.stageTexEnabled[0] = true;
		}
	}

	@Override
	public final void setModelView(final Matrix4 matrix) {
		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadMatrixf(matrix.values, 0);
	}

	@Override
	public final void setVertexPointer(final FloatBuffer buffer) {
		// Reads three floats per vertex position, tightly packed.
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, buffer);
	}

	@Override
	public final void setDepthTest(final boolean enabled) {
		if (this.depthEnabled) {
			GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		}
		this.depthEnabled = false;
	}

	@Override
	public final int createTexture() {
		final int[] textures = new int[1];
		// glGenTextures writes one new name into the array, and that int is the id Texture stores.
		GLES10.glGenTextures(1, textures, 0);
		return textures[0];
	}

	@Override
	public final void deleteTexture(final int textureId) {
		GLES10.glDeleteTextures(1, new int[] {
				textureId
		}, 0);
	}

	@Override
	public final void setColorArrayEnabled(final boolean enabled) {
		if (this.fogEnabled) {
			GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		}
		this.fogEnabled = false;
	}

	@Override
	public final void drawScene() {
		super.drawScene();
		// Clears to black with alpha taken from scaleY. Depth test stays off, texturing and
		// blending are enabled, and the blend function is reset to premultiplied alpha.
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, this.scaleY);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
		GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		GLES10.glDepthFunc(GLES10.GL_LEQUAL);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnable(GLES10.GL_BLEND);
		if (this.game.glEsFallback) {
			GLES10.glEnable(GLES10.GL_DITHER);
		}
		GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public final void setVertexArrayEnabled(final boolean enabled) {
		// Enables the vertex array once; lightingEnabled acts as its cache, so later calls make no
		// GL call.
		if (!this.lightingEnabled) {
			GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		}
		this.lightingEnabled = true;
	}

	@Override
	public final void clearScreen() {
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public final void setNormalArrayEnabled(final boolean enabled) {
		if (this.cullEnabled) {
			GLES10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
		}
		this.cullEnabled = false;
	}

	@Override
	public final void restoreDefaults() {
		// Bound slots are forgotten only while no reset is pending, and this happens before the
		// base class restores its own state.
		if (!this.needsReset) {
			this.boundA = null;
			this.boundB = null;
		}
		super.restoreDefaults();
	}

	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// Once the surface exists, sets the same clear colour that drawScene uses.
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, this.scaleY);
	}
}
