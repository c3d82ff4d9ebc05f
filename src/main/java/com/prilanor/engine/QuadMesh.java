/*
 * Builds direct index and texture-coordinate buffers for one textured quad; both stay null until
 * createBuffers runs.
 */
package com.prilanor.engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class QuadMesh {
	public ShortBuffer indexBuffer;
	FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;

	public QuadMesh() {
		this.indexBuffer = null;
		this.vertexBuffer = null;
		this.texCoordBuffer = null;
	}

	public final void createBuffers() {
		// The two triangles, 0-1-3 and 1-2-3, share the diagonal from corner 1 to corner 3.
		final short[] indices = {
			0,
			1,
			3,
			1,
			2,
			3
		};
		final float[] texCoords = {
			0.0f,
			0.0f,
			1.0f,
			0.0f,
			1.0f,
			1.0f,
			0.0f,
			1.0f
		};
		// GL needs direct, native-order buffers; 6 shorts take 12 bytes and 8 floats take 32.
		final ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length << 1);
		ibb.order(ByteOrder.nativeOrder());
		this.indexBuffer = ibb.asShortBuffer();
		final ByteBuffer mptb = ByteBuffer.allocateDirect(texCoords.length << 2);
		mptb.order(ByteOrder.nativeOrder());
		this.texCoordBuffer = mptb.asFloatBuffer();
		// put advances each buffer's position, so both positions are reset to 0 afterwards for GL
		// to read from the start. The Buffer casts bind to Buffer.position(int) rather than the
		// covariant overrides added in Java 9.
		this.indexBuffer.put(indices);
		this.texCoordBuffer.put(texCoords);
		((Buffer) this.indexBuffer).position(0);
		((Buffer) this.texCoordBuffer).position(0);
	}
}
