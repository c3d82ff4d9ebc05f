package com.prilanor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A sprite font made from a font asset: the 256 glyphs of codes 0 to 255 are drawn into one
 * 16 by 16 atlas texture, and each glyph keeps its own quad, texture coordinates and advance.
 */
public final class Font {
	/**
	 * SIZE is the Paint text size in pixels. CELL is the side of each glyph's square cell in the
	 * atlas, so the atlas is 16 * 32 = 512 pixels a side.
	 */
	private static final int SIZE = 20, CELL = 32;

	public static final class Glyph {
		public FloatBuffer vertices, texCoords;
		public ShortBuffer indices;
	}

	public Texture texture;
	/** A shared glyph quad; null, so each glyph draws with its own. */
	public FloatBuffer vertices = null;
	public int width;
	public int[] advances = new int[256];
	public int lineHeight;
	public Matrix4 baseMatrix = new Matrix4();
	public Texture[] pages = new Texture[256];
	public Glyph[] glyphs = new Glyph[256];

	public static Font load(GameActivity game, SpritePool pool, String name) {
		Font font = new Font();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.createFromAsset(game.getAssets(), name));
		paint.setTextSize(SIZE);
		paint.setColor(0xffffffff);
		// Rounded up, so lines never overlap by a fraction of a pixel.
		font.lineHeight = (int) Math.ceil(paint.getFontSpacing());
		Bitmap atlas = Bitmap.createBitmap(16 * CELL, 16 * CELL, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(atlas);
		// every glyph's quad has QuadMesh's two triangles
		QuadMesh quad = new QuadMesh();
		quad.createBuffers();
		// The loop takes the index and position of each cell from the code: cell x is code % 16
		// and cell y is code / 16.
		for (int code = 0; code < 256; code++) {
			String text = String.valueOf((char) code);
			// The advance is capped at CELL, so a quad never samples the next cell. A glyph
			// measured at 40 pixels gets 32.
			int advance = Math.min(CELL, (int) Math.ceil(paint.measureText(text)));
			int x = (code % 16) * CELL, y = (code / 16) * CELL;
			// drawText places the baseline. ascent is negative, so y - ascent puts the glyph's top
			// at the top of its cell.
			canvas.drawText(text, x, y - paint.ascent(), paint);
			font.advances[code] = advance;
			// width is the widest advance of all 256 codes, and never more than CELL.
			font.width = Math.max(font.width, advance);
			Glyph glyph = new Glyph();
			// The quad is four x, y, z corners: advance wide, CELL tall, with z fixed at 1.
			glyph.vertices = floats(0, 0, 1, advance, 0, 1, advance, CELL, 1, 0, CELL, 1);
			// Example: code 65 sits at x 32, y 128, giving u0 = 32/512 = 0.0625 and v0 = 0.25. An
			// advance of 20 gives u1 = 52/512.
			float u0 = x / (16f * CELL), v0 = y / (16f * CELL), u1 = (x + advance) / (16f * CELL), v1 = (y + CELL) / (16f * CELL);
			glyph.texCoords = floats(u0, v0, u1, v0, u1, v1, u0, v1);
			// Every glyph shares this one index buffer.
			glyph.indices = quad.indexBuffer;
			font.glyphs[code] = glyph;
		}
		// The atlas is uploaded once, after all 256 glyphs are drawn into it.
		font.texture = pool.load(name, atlas);
		return font;
	}

	static FloatBuffer floats(float... values) {
		// Four bytes per float. The buffer is direct and in native order, as OpenGL ES vertex
		// pointers need.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewound so a reader starts at the first float. The cast to Buffer keeps the call linking
		// on runtimes without FloatBuffer.position(int).
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}
}
