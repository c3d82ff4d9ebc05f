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
	private XmlUtils[] pool;
	private XmlUtils boundA;
	private XmlUtils boundB;

	/**
	 * The pool of 1024 slot objects is created up front. glEsFallback is forced to true, so the
	 * config chooser always takes its boolean form and the 8-8-8-8 depth-16 branch is never taken.
	 */
	GlRenderer(final GameActivity game) {
		super(game);
		this.poolSize = 1024;
		this.pool = new XmlUtils[this.poolSize];
		this.boundA = null;
		this.boundB = null;
		// These are GL enum values: 9728 NEAREST, 9729 LINEAR, 33071 CLAMP_TO_EDGE. Texture.load
		// passes them to setFilter and setWrap despite the field names.
		this.drawMode = 9728;
		this.textureCount = 9729;
		this.vertexCount = 33071;
		for (int i = 0; i < (this.poolSize); ++i) {
			this.pool[i] = new XmlUtils(this, i);
		}
		this.surfaceView = new GLSurfaceView(game);
		game.glEsFallback = true;
		if (game.glEsFallback) {
			this.surfaceView.setEGLConfigChooser(true);
		} else {
			this.surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
		this.surfaceView.setRenderer(this);
		// The surface view is attached only when the activity has no layout yet; an existing
		// layout is left as it is.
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
		// The base call and the GL call are skipped when the color has not changed. The value goes
		// to glColor4f, not glClearColor.
		if (this.clearAlpha != a || this.clearBlue != b || this.clearGreen != g || this.clearRed != r) {
			super.setClearColor(r, g, b, a);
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
		GLES10.glTexParameterf(3553, 10242, (float) s);
		GLES10.glTexParameterf(3553, 10243, (float) t);
	}

	@Override
	public final void setViewport(final int x, final int y, final int width, final int height) {
		GLES10.glViewport(x, y, width, height);
	}

	@Override
	public final void drawIndexed(final int count, final ShortBuffer indices) {
		this.setModelView(this.game.screenMatrix);
		Matrix4.multiply(this.matrix, this.game.worldMatrix, this.game.viewMatrix);
		this.setProjection(this.matrix);
		GLES10.glDrawElements(4, 6, 5123, indices);
	}

	@Override
	public final void setTexCoordEnabled(final int stage, final boolean enabled) {
		// Stages at or beyond stageCount are ignored. 33984 is GL_TEXTURE0, so stage n selects
		// unit n, and 32888 is the texture-coordinate array.
		if (stage < this.stageCount) {
			GLES10.glClientActiveTexture(33984 + stage);
			if (enabled) {
				if (!this.stageEnabled[stage]) {
					GLES10.glEnableClientState(32888);
				}
			} else if (this.stageEnabled[stage]) {
				GLES10.glDisableClientState(32888);
			}
			this.stageEnabled[stage] = enabled;
			// Tracker state is mirrored only while no reset is pending.
			if (!this.needsReset) {
				this.stateTracker.enabled[stage] = enabled;
			}
		}
	}

	@Override
	public final void bindTexture(final Texture tex) {
		if (tex != null) {
			if (GameActivity.pendingScene != tex) {
				GLES10.glActiveTexture(33984);
				GLES10.glBindTexture(3553, tex.textureId);
			}
			tex.setSmoothing(GameActivity.adsEnabled);
			GameActivity.pendingScene = tex;
		}
	}

	@Override
	public final void setBlendMode(final BlendMode blendMode) {
		// Additive uses ONE,ONE. Multiply uses DST_COLOR,ZERO. All other modes use
		// ONE,ONE_MINUS_SRC_ALPHA, which is premultiplied alpha.
		if (blendMode != this.blendMode) {
			if (blendMode == BlendMode.Additive) {
				GLES10.glBlendFunc(1, 1);
			} else if (blendMode == BlendMode.Multiply) {
				GLES10.glBlendFunc(774, 0);
			} else {
				GLES10.glBlendFunc(1, 771);
			}
			this.blendMode = blendMode;
		}
	}

	/**
	 * 5888 is GL_MODELVIEW, so this loads the modelview matrix despite its name. setModelView
	 * likewise loads 5889, GL_PROJECTION.
	 */
	@Override
	public final void setProjection(final Matrix4 matrix) {
		GLES10.glMatrixMode(5888);
		GLES10.glLoadMatrixf(matrix.values, 0);
	}

	@Override
	public final void setTransform(final Matrix4 scaleMatrix, final Matrix4 translationMatrix) {
		this.setModelView(this.game.screenMatrix);
		Matrix4.multiply(this.matrix, translationMatrix, scaleMatrix);
		this.setProjection(this.matrix);
	}

	@Override
	public final void setTexCoordPointer(final FloatBuffer buffer) {
		GLES10.glTexCoordPointer(2, 5126, 0, buffer);
	}

	@Override
	public final void setAlphaTest(final boolean enabled) {
		if (this.blendEnabled) {
			GLES10.glDisable(3008);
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
		GLES10.glTexParameterf(3553, 10241, (float) min);
		GLES10.glTexParameterf(3553, 10240, (float) mag);
	}

	@Override
	public final void drawIndices(final int count, final ShortBuffer indices) {
		GLES10.glDrawElements(4, 6, 5123, indices);
	}

	@Override
	public final void setTextureEnabled(final int target, final boolean enabled) {
		if (this.stageCount > 0) {
			GLES10.glActiveTexture(33984);
			if (!this.stageTexEnabled[0]) {
				GLES10.glEnable(3553);
			}
			this.stageTexEnabled[0] = true;
		}
	}

	@Override
	public final void setModelView(final Matrix4 matrix) {
		GLES10.glMatrixMode(5889);
		GLES10.glLoadMatrixf(matrix.values, 0);
	}

	@Override
	public final void setVertexPointer(final FloatBuffer buffer) {
		GLES10.glVertexPointer(3, 5126, 0, buffer);
	}

	@Override
	public final void setDepthTest(final boolean enabled) {
		if (this.depthEnabled) {
			GLES10.glDisable(2929);
		}
		this.depthEnabled = false;
	}

	@Override
	public final int createTexture() {
		final int[] textures = new int[1];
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
			GLES10.glDisableClientState(32886);
		}
		this.fogEnabled = false;
	}

	@Override
	public final void drawScene() {
		super.drawScene();
		// Clears to black with alpha taken from scaleY. Depth test stays off, texturing and
		// blending are enabled, and the blend function is reset to premultiplied alpha. 3024 is
		// GL_DITHER.
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, this.scaleY);
		GLES10.glClear(16384);
		GLES10.glDisable(2929);
		GLES10.glDepthFunc(515);
		GLES10.glEnable(3553);
		GLES10.glEnable(3042);
		if (this.game.glEsFallback) {
			GLES10.glEnable(3024);
		}
		GLES10.glBlendFunc(1, 771);
	}

	@Override
	public final void setVertexArrayEnabled(final boolean enabled) {
		if (!this.lightingEnabled) {
			GLES10.glEnableClientState(32884);
		}
		this.lightingEnabled = true;
	}

	@Override
	public final void clearScreen() {
		GLES10.glClear(16384);
	}

	@Override
	public final void setNormalArrayEnabled(final boolean enabled) {
		if (this.cullEnabled) {
			GLES10.glDisableClientState(32885);
		}
		this.cullEnabled = false;
	}

	@Override
	public final void restoreDefaults() {
		if (!this.needsReset) {
			this.boundA = null;
			this.boundB = null;
		}
		super.restoreDefaults();
	}

	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, this.scaleY);
	}
}
