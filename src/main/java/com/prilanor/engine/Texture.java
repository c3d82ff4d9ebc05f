/*
 * Loads an image from app assets or external storage, scales it by the activity's scaleFactor, and
 * uploads it as a GL texture padded to power-of-two sides with a matching UV buffer. load records
 * the path and location so that reload can repeat it, and GameActivity.renderer does the GL work.
 * The bind must come before the filter and wrap calls, since those act on the bound texture. The
 * smoothing flag tracks which filter was last set: true for nearest, false for linear.
 */
package com.prilanor.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Texture {
	public FloatBuffer uvBuffer;
	int textureId;
	public int width;
	public int height;
	public int scaledWidth;
	public int scaledHeight;
	public int slot;
	boolean reloadable;
	public Bitmap bitmap;
	// a bitmap made in memory, such as a font atlas, stands in for the file on every (re)load
	Bitmap source;
	String path;
	boolean externalFile;
	boolean dirty;
	private GameActivity game;
	private boolean smoothing;

	public Texture(GameActivity game) {
		this.smoothing = false;
		this.game = null;
		this.reloadable = false;
		this.externalFile = false;
		// -9999 marks that no GL texture exists yet.
		this.textureId = -9999;
		this.game = game;
	}

	/**
	 * Returns the smallest power of two that is at least n, with a floor of 4, so 3 gives 4, 5
	 * gives 8 and 16 stays 16.
	 */
	private static int nextPowerOfTwo(int n) {
		if (n < 4) {
			n = 4;
		} else {
			int x = 4;
			while (true) {
				if (n == x) {
					break;
				} else if (n < x) {
					n = x;
					break;
				} else {
					x <<= 1;
				}
			}
		}
		return n;
	}

	private Bitmap loadBitmap(final String fileName, final BitmapFactory.Options opts, final boolean externalFile) {
		InputStream is = null;
		Bitmap tex = null;
		// External names get the language tag under the storage root and are tried as given, then
		// with .png, then with .jpg. Asset names are tried as given, then with .jpg, then with
		// .png. If nothing opens, the result is null.
		if (externalFile) {
			final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			try {
				is = new FileInputStream(sdcard + "/" + GameActivity.languageTag + fileName);
			} catch (Exception ex) {
			}
			if (is == null) {
				try {
					is = new FileInputStream(sdcard + "/" + GameActivity.languageTag + fileName + ".png");
				} catch (Exception ex) {
				}
			}
			if (is == null) {
				try {
					is = new FileInputStream(sdcard + "/" + GameActivity.languageTag + fileName + ".jpg");
				} catch (Exception ex) {
				}
			}
		} else {
			try {
				is = this.game.getAssets().open(fileName);
			} catch (Exception ex) {
				try {
					is = this.game.getAssets().open(fileName + ".jpg");
				} catch (Exception jpgEx) {
					try {
						is = this.game.getAssets().open(fileName + ".png");
					} catch (Exception pngEx) {
					}
				}
			}
		}
		if (is != null) {
			final float scaleFactor = 1.0f / this.game.scaleFactor;
			// A factor between 0.5 and 1 decodes at full size and then resamples with filtering,
			// so 0.75 turns 100x60 into 75x45. Bitmaps of 4 pixels or fewer on a side are kept as
			// decoded.
			if (scaleFactor > 1.0 && scaleFactor < 2.0f) {
				final Bitmap tmp = BitmapFactory.decodeStream(is, null, opts);
				if (tmp.getWidth() > 4 && tmp.getHeight() > 4) {
					tex = Bitmap.createScaledBitmap(tmp, (int) Math.ceil(tmp.getWidth() * this.game.scaleFactor),
							(int) Math.ceil(tmp.getHeight() * this.game.scaleFactor), true);
					// createScaledBitmap can return its input when the size is unchanged, so the
					// source is recycled only when a new bitmap came back.
					if (tex != tmp) {
						tmp.recycle();
					}
				} else {
					tex = tmp;
				}
			} else {
				// Otherwise decoding subsamples by the integer inverse: 0.5 gives 2 (half size)
				// and 1 gives 1. Factors above 1 give 0, which BitmapFactory treats as 1. The
				// option is reset afterwards so opts does not keep the sample size.
				opts.inSampleSize = (int) (1.0f / this.game.scaleFactor);
				tex = BitmapFactory.decodeStream(is, null, opts);
				opts.inSampleSize = 1;
			}
			try {
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return tex;
	}

	public final void reload() {
		this.load(this.path, this.externalFile);
	}

	public final void setSmoothing(final boolean smoothing) {
		// Linear is chosen only when the GL version is present and smoothing is not requested;
		// every other case switches to nearest. Each GL call hits the currently bound texture.
		if (!this.game.glVersionMissing && !smoothing) {
			if (this.smoothing) {
				GameActivity.renderer.setFilter(GLES10.GL_LINEAR, GLES10.GL_LINEAR);
				this.smoothing = false;
			}
		} else if (!this.smoothing) {
			GameActivity.renderer.setFilter(GLES10.GL_NEAREST, GLES10.GL_NEAREST);
			this.smoothing = true;
		}
	}

	/**
	 * externalFile selects external storage rather than assets. Returns true once a
	 * bitmap is decoded, even if the GL upload that follows throws.
	 */
	public final boolean load(final String fileName, final boolean externalFile) {
		boolean result = false;
		this.path = fileName;
		this.externalFile = externalFile;
		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			this.path = fileName;
			// A source bitmap is copied so that the copy can be recycled after upload while source
			// stays usable for later reloads.
			this.bitmap = this.source != null ? this.source.copy(Bitmap.Config.ARGB_8888, false) : this.loadBitmap(fileName, opts, externalFile);
			if (this.bitmap == null) {
				Log.e("DemoKit", fileName + " not found");
			} else {
				// The logical size undoes the scaling, so a bitmap 75 pixels wide at scaleFactor
				// 0.75 gives a width of 100.
				this.height = (int) (this.bitmap.getHeight() / this.game.scaleFactor);
				this.width = (int) (this.bitmap.getWidth() / this.game.scaleFactor);
				try {
					this.textureId = GameActivity.renderer.createTexture();
					// Binding first makes the setFilter and setWrap calls that follow apply to
					// this new texture.
					GameActivity.renderer.bindTexture(this);
					if (this.game.glVersionMissing) {
						GameActivity.renderer.setFilter(GameActivity.renderer.nearestFilter, GameActivity.renderer.nearestFilter);
						this.smoothing = true;
					} else {
						GameActivity.renderer.setFilter(GameActivity.renderer.linearFilter, GameActivity.renderer.linearFilter);
						this.smoothing = false;
					}
					GameActivity.renderer.setWrap(GameActivity.renderer.clampWrap, GameActivity.renderer.clampWrap);
					int potW = nextPowerOfTwo(this.bitmap.getWidth());
					int potH = nextPowerOfTwo(this.bitmap.getHeight());
					if (potW != this.bitmap.getWidth() || potH != this.bitmap.getHeight()) {
						// Upload into a power-of-two sized texture, then copy the bitmap into its corner
						final Bitmap tmp = Bitmap.createBitmap(potW, potH, Bitmap.Config.ARGB_8888);
						// The blank upload allocates the full padded storage, and texSubImage2D
						// then fills it from the origin, leaving the rest transparent.
						GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, tmp, 0);
						tmp.recycle();
						GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, this.bitmap);
						++potW;
						++potH;
					} else {
						GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, this.bitmap, 0);
					}
					// U and V end up in texel units. A 128x64 bitmap at scaleFactor 1 gives 128
					// and 64. A padded texture gets one more than its padded size, so 100x60 gives
					// 129 and 65.
					float u1 = potW;
					float v1 = potH;
					// Textures with 4 or fewer logical pixels on a side keep the unscaled values.
					if (this.game.scaleFactor != 1.0f && this.height > 4 && this.width > 4) {
						u1 = potW / this.game.scaleFactor;
						v1 = potH / this.game.scaleFactor;
					}
					this.scaledWidth = (int) u1;
					this.scaledHeight = (int) v1;
					// Lists the four corners as (u, v, 1) triples in the order (0,0), (u1,0),
					// (u1,v1), (0,v1), which is the same corner order as QuadMesh's texture
					// coordinates.
					final float[] uvCoords = {0.0f, 0.0f, 1.0f, u1, 0.0f, 1.0f, u1, v1, 1.0f, 0.0f, v1, 1.0f};
					final ByteBuffer mptb = ByteBuffer.allocateDirect(uvCoords.length << 2);
					mptb.order(ByteOrder.nativeOrder());
					this.uvBuffer = mptb.asFloatBuffer();
					this.uvBuffer.put(uvCoords);
					((Buffer) this.uvBuffer).position(0);
					// The pixels now live in GL, so the bitmap is recycled, and a reload decodes
					// again from path or source.
					this.bitmap.recycle();
					this.bitmap = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public final void release() {
		// Because of the sentinel check, a second release does nothing.
		if (this.textureId != -9999) {
			GameActivity.renderer.deleteTexture(this.textureId);
			this.textureId = -9999;
		}
	}
}
