/*
 * Draws text from one sprite-sheet image, using glyph rectangles and font metrics that the
 * constructor loads from a binary resource. measure and charWidth compute pixel widths. The draw
 * methods turn their input into a char array; drawAligned shifts the origin by the anchor, and
 * drawChars blits each glyph through a temporary clip. findGlyph maps a char to its slot in the
 * parallel glyph arrays for both measuring and drawing. alignMode and specialChars are public and
 * read on every call, so changing them changes measurement and drawing together.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int letterSpacing;

	public int spaceWidth;

	public int ascent;

	public int maxWidth;

	public int lineHeight;

	public int alignMode = 0;

	public char[] specialChars = null;

	private char[] chars;

	private short hashMask;

	private int glyphCount;

	private short[] glyphX;

	private short[] glyphY;

	private byte[] glyphWidth;

	private byte[] glyphHeight;

	private byte[] glyphTop;

	private Image sheet;

	/**
	 * Reads, in order: one ignored byte, five signed metric bytes, the glyph characters as a UTF
	 * string, the probe mask, one 7-byte record per glyph, then a short length and the image
	 * bytes. Any exception is printed and swallowed, so fields not yet read keep their defaults.
	 */
	public BitmapFont(String name) {
		try {
			DataInputStream s = new DataInputStream(getClass().getResourceAsStream(name));
			s.readByte();
			this.letterSpacing = s.readByte();
			this.spaceWidth = s.readByte();
			this.ascent = s.readByte();
			this.maxWidth = s.readByte();
			this.lineHeight = s.readByte();
			this.chars = s.readUTF().toCharArray();
			this.hashMask = s.readShort();
			this.glyphCount = this.chars.length;
			this.glyphX = new short[this.glyphCount];
			this.glyphY = new short[this.glyphCount];
			this.glyphWidth = new byte[this.glyphCount];
			this.glyphHeight = new byte[this.glyphCount];
			this.glyphTop = new byte[this.glyphCount];
			for (int i = 0; i < this.glyphCount; i++) {
				this.glyphX[i] = s.readShort();
				this.glyphY[i] = s.readShort();
				this.glyphWidth[i] = s.readByte();
				this.glyphHeight[i] = s.readByte();
				this.glyphTop[i] = s.readByte();
			}

			byte[] b = new byte[s.readShort()];
			s.readFully(b);
			this.sheet = Image.createImage(b, 0, b.length);
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int measure(String s) {
		return this.measure(s.toCharArray(), 0, s.length());
	}

	/**
	 * Adds letterSpacing only between glyphs: it is skipped at the last position and after
	 * zero-width chars. With widths 5 and 6 and spacing 1, "ab" measures 5 + 1 + 6 = 12.
	 */
	public final int measure(char[] text, int offset, int length) {
		int width = 0;
		int i = length;
		while (--i >= 0) {
			int charW;
			if ((charW = this.charWidth(text[offset])) != 0) {
				width += charW;
				if (i != 0) {
					width += this.letterSpacing;
				}
			}

			offset++;
		}

		return width;
	}

	/**
	 * A space always uses spaceWidth, even in fixed-width modes, and a missing glyph gives 0. If
	 * alignMode is nonzero and specialChars is null, every other char reports maxWidth. If
	 * specialChars is set, only the listed chars report maxWidth, including missing ones.
	 */
	public final int charWidth(char ch) {
		int w = this.spaceWidth;
		if (ch != ' ') {
			int slot;
			if ((slot = this.findGlyph(ch)) < 0) {
				w = 0;
			} else {
				w = this.glyphWidth[slot];
			}

			if (this.alignMode != 0) {
				if (this.specialChars != null) {
					int j = this.specialChars.length;
					do {
						if (--j < 0) {
							return w;
						}
					} while (this.specialChars[j] != ch);

					return this.maxWidth;
				}

				w = this.maxWidth;
			}
		}

		return w;
	}

	// Open-addressing lookup: starts at the masked char code and probes linearly.
	private final int findGlyph(int charCode) {
		// Compares up to glyphCount + 1 slots, wrapping to slot 0, before giving up with -1.
		for (int idx = charCode & this.hashMask, remaining = this.glyphCount;; idx++) {
			if (idx >= this.glyphCount) {
				idx = 0;
			}

			if (this.chars[idx] == charCode) {
				return idx;
			}

			if (remaining == 0) {
				return -1;
			}

			remaining--;
		}
	}

	public final void draw(Graphics g, String text, int x, int y, int anchor) {
		this.drawAligned(g, text.toCharArray(), x, y, anchor);
	}

	public final void drawNumber(Graphics g, int number, int x, int y,
			int anchor) {
		this.drawAligned(g, Integer.toString(number).toCharArray(), x, y,
				anchor);
	}

	public final void drawSubstring(Graphics g, String text, int startIndex,
			int length, int x, int y, int anchor) {
		this.drawAligned(g, text.substring(startIndex, startIndex + length)
				.toCharArray(), x, y, anchor);
	}

	public final void drawAligned(Graphics g, char[] text, int x, int y,
			int anchor) {
		// Only right, centered or bottom anchors need the width; a plain top-left anchor draws at
		// x, y unchanged.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0) {
			int w = this.measure(text, 0, text.length);
			if ((anchor & Graphics.RIGHT) > 0) {
				x -= w;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				// For example, a width of 31 moves the start 15 pixels left.
				x -= w / 2;
			}

			if ((anchor & Graphics.BOTTOM) > 0) {
				y -= this.lineHeight;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				y -= this.lineHeight / 2;
			}
		}

		this.drawChars(g, text, x, y);
	}

	private final void drawChars(Graphics g, char[] text, int x, int y) {
		// Saves the caller's clip so each glyph can be narrowed to its own cell and the clip
		// restored afterwards; a zero-size clip draws nothing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (clipW != 0 && clipH != 0) {
			g.setClip(clipX, clipY, clipW, clipH);

			for (int i = 0; i < text.length; i++) {
				char ch;
				if ((ch = text[i]) == ' ') {
					x += this.spaceWidth;
				} else {
					int slot;
					if ((slot = this.findGlyph(ch)) < 0) {
						// Cancels the spacing added at the end of the loop, so an unknown char
						// takes no room.
						x -= this.letterSpacing;
					} else {
						short srcX = this.glyphX[slot];
						short srcY = this.glyphY[slot];
						int drawY = y + this.glyphTop[slot];
						byte w = this.glyphWidth[slot];
						byte h = this.glyphHeight[slot];
						boolean isSpecial = this.alignMode != 0;
						int adjust = this.maxWidth - w;
						check: if (isSpecial && this.specialChars != null) {
							isSpecial = false;
							int j = this.specialChars.length;
							do {
								if (--j < 0) {
									break check;
								}
							} while (this.specialChars[j] != ch);

							isSpecial = true;
						}

						// Each char gets a fixed cell of maxWidth: mode 1 aligns left, mode 2
						// centers by falling through with half the spare room, and mode 3 aligns
						// right. With maxWidth 8 and width 5 in mode 2, adjust goes from 3 to 1, x
						// moves 1, and the advance below adds 7, for a total of 8.
						if (isSpecial) {
							switch (this.alignMode) {
							case 1:
								adjust = 0;
								break;
							case 2:
								adjust >>= 1;
							case 3:
								x += adjust;
							}
						}

						// Skips glyphs that lie fully outside the saved clip.
						if (x + w > clipX && x < clipX + clipW && drawY + h > clipY
								&& drawY < clipY + clipH) {
							g.clipRect(x, drawY, w, h);
							// Offsets the sheet so the glyph at srcX, srcY lands at x, drawY,
							// while clipRect hides the rest of the image; 20 is TOP | LEFT.
							g.drawImage(this.sheet, x - srcX, drawY - srcY, 20);
							g.setClip(clipX, clipY, clipW, clipH);
						}

						x = isSpecial ? x + (this.maxWidth - adjust) : x + w;
					}
				}

				x += this.letterSpacing;
			}

		}
	}
}
