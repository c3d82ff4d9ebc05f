package com.prilanor.engine;

import java.nio.Buffer;
import java.util.ArrayList;

/**
 * The sprite batch. Screens queue begin, image and text commands while a frame is built; update
 * draws them in that order through SpriteObject on the GL thread and empties the queue.
 * Rotations arrive in radians, origins in source pixels, and effects are SpriteObject's flip
 * bits (2 mirrors x, 4 mirrors y).
 */
public final class SceneManager {
	private GameActivity game;
	/**
	 * Holds this frame's commands. spare keeps drawn objects so later frames reuse them instead of
	 * allocating.
	 */
	private ArrayList<SpriteObject> queue = new ArrayList<>();
	private ArrayList<SpriteObject> spare = new ArrayList<>();
	private QuadMesh fullMesh = new QuadMesh();

	public SceneManager(GameActivity game) {
		this.game = game;
		fullMesh.createBuffers();
	}

	/**
	 * The engine asks only for state 0, on resume: what was queued before the pause is dropped,
	 * and so is the shared mesh cache, since the GL context may be new.
	 */
	public final synchronized void setState(int state) {
		// Dropped commands go to spare for reuse.
		spare.addAll(queue);
		queue.clear();
		SpriteObject.lastMesh = null;
	}

	/**
	 * Locks the same monitor as next, so commands are not added while the loop runs.
	 */
	public final synchronized void update() {
		for (SpriteObject s : queue) {
			// SpriteObject never reads its colour, so the tint goes to the renderer here.
			if (s.mode != DrawMode.Begin)
				GameActivity.renderer.setClearColor(s.colour.red, s.colour.green, s.colour.blue, s.colour.alpha);
			s.draw();
		}
		spare.addAll(queue);
		queue.clear();
	}

	private synchronized SpriteObject next(DrawMode mode) {
		// Taking from the end keeps the removal constant-time.
		SpriteObject s = spare.isEmpty() ? new SpriteObject(game) : spare.remove(spare.size() - 1);
		s.mode = mode;
		queue.add(s);
		return s;
	}

	public final void begin() {
		begin(BlendMode.AlphaBlend);
	}

	public final void begin(BlendMode blendMode) {
		next(DrawMode.Begin).blendMode = blendMode;
	}

	/**
	 * Not a flush: drawing goes on after it, back in the default alpha-blended state.
	 */
	public final void end() {
		begin(BlendMode.AlphaBlend);
	}

	public final void draw(Texture texture, Vector2 position, Color color) {
		drawScaled(texture, position, null, color, 0.0f, Vector2.zero, 1.0f, 0);
	}

	public final void draw(Texture texture, Rect destination, Color color) {
		draw(texture, destination, null, color, 0.0f, Vector2.zero, 0);
	}

	public final void drawStretched(Texture texture, Rect destination, Color color) {
		draw(texture, destination, null, color, 0.0f, Vector2.zero, 0);
	}

	public final void drawRegion(Texture texture, Rect destination, Rect source, Color color, float rotation, Vector2 origin, int effects) {
		draw(texture, destination, source, color, rotation, origin, effects);
	}

	/**
	 * The destination sets the size: the source part (the whole texture when null) is scaled to
	 * it.
	 */
	public final void draw(Texture texture, Rect destination, Rect source, Color color, float rotation, Vector2 origin, int effects) {
		// Example: a 64 by 32 source drawn to a 128 by 64 destination gives scale 2 on both axes.
		float width = source == null ? texture.width : source.width;
		float height = source == null ? texture.height : source.height;
		queue(next(DrawMode.Texture), texture, destination.x, destination.y, source, color, rotation, origin,
				destination.width / width, destination.height / height, effects);
	}

	public final void drawScaled(Texture texture, Vector2 position, Rect source, Color color, float rotation, Vector2 origin, float scale, int effects) {
		queue(next(DrawMode.Texture), texture, position.x, position.y, source, color, rotation, origin, scale, scale, effects);
	}

	public final void drawString(Font font, String text, Vector2 position, Color color) {
		drawString(font, text, position, color, 0.0f, Vector2.zero, 1.0f, 0);
	}

	public final void drawString(Font font, String text, Vector2 position, Color color, float rotation, Vector2 origin, float scale, int effects) {
		SpriteObject s = next(DrawMode.Font);
		s.font = font;
		s.text = text;
		// Text has no texture of its own. The font brings its atlas.
		queue(s, null, position.x, position.y, null, color, rotation, origin, scale, scale, effects);
	}

	private void queue(SpriteObject s, Texture texture, float x, float y, Rect source, Color color, float rotation, Vector2 origin, float scaleX, float scaleY, int effects) {
		s.image = texture;
		s.colour.set(color);
		s.pivotX = x;
		s.pivotY = y;
		// Radians are stored as degrees, so PI / 2 becomes 90.
		s.x = (float) Math.toDegrees(rotation);
		s.offsetX = origin.x;
		s.offsetY = origin.y;
		s.scaleX = scaleX;
		s.scaleY = scaleY;
		s.flip = effects;
		// These are reset because a reused object would otherwise keep the last draw's mesh and
		// vertices.
		s.meshRef = fullMesh;
		s.meshOverride = null;
		s.vertexBuffer = null;
		if (source != null) {
			// The source rectangle keeps its own quad and texture coordinates until it changes.
			if (source.texture == null || source.isChanged()) {
				source.saveState();
				source.texture = new QuadMesh();
				source.texture.createBuffers();
				// Divided by the scaled span, not width. Example: source x 64 on a 256 span gives
				// u0 0.25, u1 0.5, and v1 32/256 = 0.125.
				float u0 = source.x / (float) texture.scaledWidth, v0 = source.y / (float) texture.scaledHeight;
				float u1 = (source.x + source.width) / (float) texture.scaledWidth, v1 = (source.y + source.height) / (float) texture.scaledHeight;
				source.texture.texCoordBuffer.put(new float[] {u0, v0, u1, v0, u1, v1, u0, v1});
				((Buffer) source.texture.texCoordBuffer).position(0);
				// The quad is in source pixels, so scaleX and scaleY stretch it to the
				// destination.
				source.vertices = Font.floats(0, 0, 1, source.width, 0, 1, source.width, source.height, 1, 0, source.height, 1);
			}
			s.meshRef = s.meshOverride = source.texture;
			s.vertexBuffer = source.vertices;
		}
	}
}
