/*
 * Draws one sprite or text run through the static GameActivity.renderer and the engine's matrices.
 * In Begin mode draw only restores renderer defaults, passes null to setPendingMatrixB and sets
 * the blend mode. Otherwise it saves viewMatrix into uiMatrix, applies pivot, rotation, scale,
 * offset and flip transforms, then lays out text glyph by glyph or draws the image quad, and
 * restores viewMatrix. The static lastMesh records which texture-coordinate mesh was last sent and
 * is shared by every sprite.
 */
package com.prilanor.engine;

import java.nio.FloatBuffer;

public final class SpriteObject {

	public Color colour;
	public float x,
	 pivotX,
	 pivotY,
	 offsetX,
	 offsetY,
	 scaleY, 
	 scaleX;
	public BlendMode blendMode;
	public DrawMode mode;
	FloatBuffer vertexBuffer;
	public QuadMesh meshRef;
	public QuadMesh meshOverride;
	public Texture image;
	/**
	 * Equal to meshRef means the texture-coordinate pointer is not resent; the font path and
	 * SpritePool.unload reset it to null.
	 */
	static QuadMesh lastMesh = null; //- cuidado!
	static Texture sharedImage; //- cuidado!
	public Font font;
	Matrix4 tint = null;
	/**
	 * 6 mirrors both axes, 2 mirrors x only, 4 mirrors y only; any other value draws unmirrored.
	 */
	int flip;
	String text;
	boolean visible;
	private GameActivity engine; 

	public SpriteObject(GameActivity gameActivity) {
		this.flip = 0;
		this.meshOverride = null;
		this.vertexBuffer = null;
		this.visible = false;
		engine = gameActivity;
		colour = new Color(0,0,0,0); 
		tint = null;
	}

	/**
	 * Every call writes this sprite's visible flag into GameActivity.textureSmoothing, whatever the
	 * mode.
	 */
	public final void draw() {

		float fontX;
		int fontVertexCount, numChars;
		char character;
		FloatBuffer arrayToDraw;
		QuadMesh mesh;
		int advance;

		GameActivity.textureSmoothing = visible;
		
		if (mode == DrawMode.Begin) {
			GameActivity.renderer.restoreDefaults();
			engine.setPendingMatrixB((Matrix4) null);
			GameActivity.renderer.setBlendMode(blendMode);
		} else {
			GameActivity.copyMatrix(engine.viewMatrix,
					engine.uiMatrix);
			
			
			Matrix4.translate(engine.viewMatrix,
					pivotX, pivotY, 0.0f);

			// x is the rotation angle about the z axis; zero skips the call, as an identity scale
			// and zero offset skip theirs.
			if (x != 0)
			Matrix4.rotate(engine.viewMatrix,
			x, 0.0f, 0.0f, 1.0f);
			
			if (scaleX != 1.0f || scaleY!= 1.0f)
			Matrix4.scale(engine.viewMatrix, scaleX, scaleY, 0.0f);
			
			if (offsetX != 0.0f || offsetY != 0.0f)
			Matrix4.translate(engine.viewMatrix,
			-offsetX, -offsetY, 0.0f);

			if (flip == 6) {
				Matrix4.scale(engine.viewMatrix,
						-1.0f, -1.0f, 1.0f);

				// Mirroring is followed by a shift back by the image size; when meshRef is not
				// meshOverride the padding is taken off, e.g. scaledWidth 128 and width 100 give
				// -128 + 28 = -100.
				if (meshRef == this.meshOverride)
					Matrix4.translate(engine.viewMatrix,
							-image.scaledWidth,
							-image.scaledHeight,
							0.0f);
				else
					Matrix4
							.translate(
									engine.viewMatrix,
									-image.scaledWidth
											+ (image.scaledWidth - image.width),
									-image.scaledHeight
											+ (image.scaledHeight - image.height),
									0.0f);
			} else {

				// Reached only when flip is not 6, and 2 and 4 exclude each other, so at most one
				// single-axis mirror applies.
				if (flip == 2) {
					Matrix4.scale(engine.viewMatrix, -1.0f,
							1.0f, 1.0f);

					if (meshRef == this.meshOverride)
						Matrix4.translate(engine.viewMatrix,
								-image.scaledWidth,
								0.0f, 0.0f);
					else
						Matrix4
								.translate(
										engine.viewMatrix,
										-image.scaledWidth
												+ (image.scaledWidth - image.width),
										0.0f, 0.0f);
				}

				if (flip == 4) {
					Matrix4.scale(engine.viewMatrix, 1.0f,
					-1.0f, 1.0f);

					if (meshRef == this.meshOverride)
						Matrix4.translate(engine.viewMatrix,
						0.0f, -image.scaledHeight,
						0.0f);
					else
						Matrix4
								.translate(
										engine.viewMatrix,
										0.0f,
										-image.scaledHeight
												+ (image.scaledHeight - image.height),
										0.0f);
				}
			}

			if (mode == DrawMode.Font) {

				fontX = 0.0f;
				// Fonts with a shared vertex buffer lay out each line centred.
				fontVertexCount = 0;
				
				String x = this.text;
				
				if (font.vertices != null) {
					// fontVertexCount is only a flag: 1 when the font has shared vertices, 0 when
					// each glyph carries its own meshes.
					fontVertexCount = 1;
				}

				GameActivity.renderer.bindTexture(font.texture);

    		    if (font.vertices != null) {
    		    	GameActivity.renderer.setVertexPointer(font.vertices);
    		    }

				numChars = x.length();
               
                    textBlock:
                    if (numChars > 0) {
                        
                        try {
                            if (fontVertexCount == 1) {
                                // The first line starts half the unused width to the left, e.g.
                                // width 200 and advance 20 give -90; in this layout a first
                                // character outside advances ends the whole text block.
                                fontX = -(this.font.width - this.font.advances[(int) x.charAt(0)]) / 2f;
                            } else {
                                fontX = 0.0f;
                            }
                        } 
                        catch (Exception ex) {
                            break textBlock;
                        }

						// Each glyph translates from this saved matrix and is restored from it at
						// the loop end, so translations do not accumulate.
						GameActivity.copyMatrix(engine.viewMatrix,
								font.baseMatrix);

						float fontY = 0f;
						
						for (int i = 0; 
                                i < numChars;
                                i++) 
                        {
                            try {
                                // A character outside the advances table gets advance 0 and is not
                                // drawn.
                                advance = this.font.advances[(int) x.charAt(i)];
                            } catch (Exception ex) {
                                advance = 0;
                            }

                                Matrix4.translate(engine.viewMatrix,
                                fontX, fontY, 0.0f);

                                if (advance > 0) {
                                character = x
                                        .charAt(i);

                                if (this.font.vertices != null) {
                                    int code = (int) character
									& 0xff;

                                    // Spaces and glyphs scrolled above the top edge are skipped.
                                    if ((code & 0x7f) != 32 && !(pivotY <= -this.font.lineHeight)) {
                                        lastMesh = null;
                                        // The page index reduces to the 0-255 character code
                                        // itself, e.g. 65 gives 1 + 4 * 16 = 65.
                                        GameActivity.renderer.bindTexture(this.font.pages[(code & 0xf) + ((code >> 4) * 16)]);
                                        
                                        GameActivity.renderer.drawIndexed(6, this.meshRef.indexBuffer);
                                    }
                                } else {
                                	lastMesh = null;
                                	// Without shared vertices each glyph supplies its own vertex,
                                	// texture-coordinate and index buffers.
                                	GameActivity.renderer.setVertexPointer(this.font.glyphs[(int) character].vertices);
    		    					GameActivity.renderer.setTexCoordPointer(this.font.glyphs[(int) character].texCoords);
                                    GameActivity.renderer.drawIndexed(6, this.font.glyphs[(int) character].indices);

                                }

                                // Centred layout adds half of this glyph's advance here and half
                                // of the next at the step below, e.g. advances 20 then 10 move
                                // fontX by 10 + 5 = 15; the halves are integer, so odd advances
                                // lose 0.5.
                                if (fontVertexCount == 1) {
                                    fontX += (float) (this.font.advances[(int) x.charAt(i)] / 2);
                                } else {
                                    fontX += (float)this.font.advances[(int) x.charAt(i)];
                                }
                            }


                            if (i + 1 == numChars) {
                                break;
                            }

                            if (fontVertexCount ==  1 && advance > 0) {

                                try {
                                    fontX = this.font.advances[(int) x.charAt(i + 1)] / 2 + fontX;
                                } 
                                catch (Exception ex) {

                                }
                            }


                            // A newline moves down one lineHeight and i++ skips it; centred layout
                            // re-centres on the character after it, or uses 0 if the newline is
                            // last, while the other layout returns to x = 0.
                            if (x.charAt(i + 1) ==  '\n') {
                                if (fontVertexCount ==  1) {
                                    if (i + 1 <  numChars - 1) {
                                        int nextAdvance = 0;
                                    	
                                        try {
                                            nextAdvance = this.font.advances[(int) x.charAt(i + 2)];
                                        } 
                                        catch (Exception ex) {

                                        }

                                        fontX = -(this.font.width - nextAdvance) / 2f;
                                    } else {
                                        fontX = 0.0f;
                                    }
                                    
                                fontY +=  this.font.lineHeight;
                                i++;
                                } else {
                                    i++;
                                    fontY += this.font.lineHeight;
                                    fontX = 0.0f;
                                }
                            }

                            GameActivity.copyMatrix(font.baseMatrix,
    								engine.viewMatrix);
                        }

					}

				} else {
					// A null image.uvBuffer draws nothing; with no vertexBuffer of its own the
					// sprite sends image.uvBuffer as the vertex pointer.
					GameActivity.renderer.setTransform(engine.viewMatrix,engine.worldMatrix);

					GameActivity.renderer.bindTexture(image);
				
					if (image.uvBuffer != null) {
						mesh = this.meshRef;
						arrayToDraw = mesh.texCoordBuffer;
						
						if (vertexBuffer == null) {
						arrayToDraw = image.uvBuffer;
						GameActivity.renderer.setVertexPointer(arrayToDraw);
						}
						else
						{
						GameActivity.renderer.setVertexPointer(vertexBuffer);
						}
                                
						// The texture-coordinate pointer is resent only when the mesh differs from
						// the last one drawn by any sprite.
						if (lastMesh != this.meshRef) {
							mesh = this.meshRef;
							
							GameActivity.renderer.setTexCoordPointer(mesh.texCoordBuffer);
							lastMesh = mesh;
						}

						GameActivity.renderer.drawIndices(6, this.meshRef.indexBuffer);
					}

				}

			// Restores the viewMatrix saved at the start, so one sprite's transforms never leak
			// into the next.
			GameActivity.copyMatrix(engine.uiMatrix,
					engine.viewMatrix);
		}

	}
}
