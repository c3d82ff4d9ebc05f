/*
 * Runs SceneManager and Font under Robolectric with a GameRenderer subclass that logs what would
 * reach GL instead of drawing. Each test queues commands, calls update, then compares the ordered
 * call log and the view matrix saved at every draw. The helper at maps those matrices to screen
 * points. The last two tests check the letterboxed viewport after a resize and how MotionState
 * merges gamepad values.
 */
package com.prilanor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.prilanor.swampdefenselite.SwampDefenseLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/** The sprite batch, the font and the engine's input rules, seen from the renderer's side. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/** Records what reaches the renderer: tints, bound textures, blend modes and each draw's transform. */
	static final class Recorder extends GameRenderer {
		/**
		 * Compared whole against List.of, so a missing, extra or reordered call fails the test.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * One copy of the view matrix per draw; the array is cloned because the same matrix is
		 * rewritten for the next sprite.
		 */
		final List<float[]> transforms = new ArrayList<>();
		FloatBuffer vertices, texCoords;

		Recorder(GameActivity game) {
			super(game);
		}

		@Override
		public void setClearColor(float r, float g, float b, float a) {
			calls.add("tint " + r + " " + g + " " + b + " " + a);
		}

		@Override
		public void bindTexture(Texture image) {
			calls.add("bind " + image.path);
		}

		@Override
		public void setBlendMode(BlendMode mode) {
			calls.add("blend " + mode);
		}

		@Override
		public void setViewport(int x, int y, int w, int h) {
			calls.add("viewport " + x + " " + y + " " + w + " " + h);
		}

		@Override
		public void setVertexPointer(FloatBuffer buffer) {
			vertices = buffer;
		}

		@Override
		public void setTexCoordPointer(FloatBuffer buffer) {
			texCoords = buffer;
		}

		@Override
		public void drawIndices(int count, ShortBuffer index) {
			// Texture draws arrive here and log only their transform; the tint and bind before
			// them are already in calls.
			transforms.add(game.viewMatrix.values.clone());
		}

		@Override
		public void drawIndexed(int count, ShortBuffer index) {
			// Index 3 is the x of the quad's second corner, which Font.load sets to the glyph's
			// advance, so each glyph logs its own width.
			calls.add("glyph " + vertices.get(3));
			transforms.add(game.viewMatrix.values.clone());
		}
	}

	private SwampDefenseLite game;
	private Recorder recorder;
	private SceneManager batch;

	@Before
	public void setUp() {
		game = new SwampDefenseLite();
		recorder = new Recorder(game);
		// SpriteObject reaches the renderer through this static, so it is swapped before anything
		// is queued.
		GameActivity.renderer = recorder;
		batch = new SceneManager(game);
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}

	/**
	 * Builds a texture with no GL work: width and height are the image size, and span is the
	 * scaled size that source rectangles divide by to get texture coordinates.
	 */
	private Texture texture(String path, int width, int height, int span) {
		Texture t = new Texture(game);
		t.path = path;
		t.width = width;
		t.height = height;
		t.scaledWidth = t.scaledHeight = span;
		t.uvBuffer = floats(0, 0, 1, span, 0, 1, span, span, 1, 0, span, 1);
		return t;
	}

	/** Where a draw's transform puts the sprite's local point (x, y). */
	private static float[] at(float[] transform, float x, float y) {
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, transform, 0, new float[] {x, y, 0, 1}, 0);
		// Rounding to two decimals absorbs float error from the rotation, so 99.9999 compares as
		// 100.
		return new float[] {Math.round(out[0] * 100) / 100f, Math.round(out[1] * 100) / 100f};
	}

	@Test
	public void batchDrawsInQueueOrderWithTintRotationScaleFlipAndSourceRect() {
		// A leftover translation that the first draw must not carry.
		Matrix4.translate(game.viewMatrix, 99, 99, 0);
		Texture a = texture("a", 50, 20, 64), b = texture("b", 50, 20, 64), c = texture("c", 200, 100, 256);
		batch.begin();
		batch.draw(a, new Vector2(10, 20), new Color(1, 0.5f, 0.25f, 1));
		// pi/2 becomes 90 degrees in queue; the local point (1, 0), scaled by 2 and turned a
		// quarter, lands at (100, 102).
		batch.drawScaled(b, new Vector2(100, 100), null, Color.WHITE, (float) (Math.PI / 2), Vector2.zero, 2, 0);
		batch.draw(a, new Rect(300, 0, 50, 20), null, Color.WHITE, 0, Vector2.zero, 2);
		// Scale is destination over source, 128/64 and 64/32, so both are 2 and the local corner
		// (64, 32) lands at (0 + 128, 200 + 64).
		batch.drawRegion(c, new Rect(0, 200, 128, 64), new Rect(64, 0, 64, 32), Color.WHITE, 0, Vector2.zero, 0);
		batch.update();

		// begin logs only its blend, since update sends a tint only for image and text commands;
		// each texture then logs a tint and a bind.
		assertEquals(List.of("blend AlphaBlend", "tint 1.0 0.5 0.25 1.0", "bind a", "tint 1.0 1.0 1.0 1.0", "bind b",
				"tint 1.0 1.0 1.0 1.0", "bind a", "tint 1.0 1.0 1.0 1.0", "bind c"), recorder.calls);
		// begin reset the transform left over from before
		assertArrayEquals(new float[] {10, 20}, at(recorder.transforms.get(0), 0, 0), 0);
		// a quarter turn given in radians, at twice the size
		assertArrayEquals(new float[] {100, 102}, at(recorder.transforms.get(1), 1, 0), 0);
		// effect 2 mirrors x inside the sprite's own width
		assertArrayEquals(new float[] {350, 0}, at(recorder.transforms.get(2), 0, 0), 0);
		assertArrayEquals(new float[] {300, 0}, at(recorder.transforms.get(2), 50, 0), 0);
		// the source part is scaled to the destination and sampled from its own coordinates
		assertArrayEquals(new float[] {128, 264}, at(recorder.transforms.get(3), 64, 32), 0);
		float[] uv = new float[8];
		recorder.texCoords.get(uv);
		// Taken from c's span of 256: u runs from 64/256 = 0.25 to 128/256 = 0.5, and v from 0 to
		// 32/256 = 0.125.
		assertArrayEquals(new float[] {0.25f, 0, 0.5f, 0, 0.5f, 0.125f, 0.25f, 0.125f}, uv, 0);
		assertEquals(0, recorder.vertices.position());
		// The source quad's second corner sits at the source width, 64, and the buffer was left
		// rewound.
		assertEquals(64, recorder.vertices.get(3), 0);
	}

	@Test
	public void endIsNoFlushButReturnsToAlphaBlending() {
		Texture a = texture("a", 8, 8, 8);
		batch.begin(BlendMode.Additive);
		batch.draw(a, Vector2.zero, Color.WHITE);
		batch.end();
		batch.draw(a, Vector2.zero, Color.WHITE);
		// Commands only queue until update.
		assertTrue(recorder.calls.isEmpty());
		batch.update();
		assertEquals(List.of("blend Additive", "tint 1.0 1.0 1.0 1.0", "bind a", "blend AlphaBlend", "tint 1.0 1.0 1.0 1.0", "bind a"), recorder.calls);
		recorder.calls.clear();
		// The first update emptied the queue, so a second one has nothing to send.
		batch.update();
		assertTrue(recorder.calls.isEmpty());
	}

	@Test
	public void textIsDrawnGlyphByGlyphWithTheFontsAdvances() {
		SwampDefenseLite started = Robolectric.buildActivity(SwampDefenseLite.class).create().get();
		// Set again after the activity is built, so the glyph draws below are logged here.
		GameActivity.renderer = recorder;
		Font font = Font.load(started, started.textureManager, "Font");
		assertNotNull(font.texture);
		int a = font.advances['A'], w = font.advances['W'];
		assertTrue(a > 0 && w > 0);
		recorder.calls.clear();
		// The newline draws no glyph and starts the next line back at x 10, one lineHeight lower.
		batch.drawString(font, "AW\nA", new Vector2(10, 50), Color.WHITE);
		batch.update();
		assertEquals(List.of("tint 1.0 1.0 1.0 1.0", "bind Font", "glyph " + a + ".0", "glyph " + w + ".0", "glyph " + a + ".0"), recorder.calls);
		assertArrayEquals(new float[] {10, 50}, at(recorder.transforms.get(0), 0, 0), 0);
		assertArrayEquals(new float[] {10 + a, 50}, at(recorder.transforms.get(1), 0, 0), 0);
		assertArrayEquals(new float[] {10, 50 + font.lineHeight}, at(recorder.transforms.get(2), 0, 0), 0);
	}

	@Test
	public void aResizedSurfaceGetsTheLetterboxedViewportAndKeepsTheTint() {
		game.viewport = new Rect();
		game.markLandscape(true);
		game.designWidth = 800;
		game.designHeight = 480;
		// Fitting 800 by 480 into 1600 by 1200 scales by 2 to 1600 by 960, leaving (1200 - 960) /
		// 2 = 120 above and below.
		recorder.onSurfaceChanged(null, 1600, 1200);
		assertEquals(List.of("viewport 0 120 1600 960"), recorder.calls);
		// The offset goes only to the GL viewport; game.viewport keeps y 0.
		assertEquals(0, game.viewport.y);
	}

	@Test
	public void gamepadValuesMergeIntoTheSharedStateOnlyWhenStronger() {
		MotionState pad = new MotionState(), shared = new MotionState();
		pad.values[MotionState.LEFT_X] = -0.5f;
		pad.values[MotionState.RIGHT_X] = 0.05f;
		shared.values[MotionState.LEFT_X] = 0.3f;
		shared.values[MotionState.DPAD_UP] = 1;
		// -0.5 outweighs the shared 0.3; 0.05 is not carried over even though shared holds 0;
		// DPAD_UP keeps 1 against the pad's 0.
		pad.mergeInto(shared);
		assertEquals(-0.5f, shared.values[MotionState.LEFT_X], 0);
		assertEquals(0, shared.values[MotionState.RIGHT_X], 0);
		assertEquals(1, shared.values[MotionState.DPAD_UP], 0);
		assertNull(shared.vibrator);
	}
}
