/*
 * Loads a bitmap font from a binary resource into static tables, then measures and draws text by
 * looking up each character in them. load must run first, since every other method reads the
 * arrays it fills. It merges two tables, drawn glyphs and advance-only entries, into charCodes and
 * glyphIndices in code order for the search in glyphIndexOf. getCharWidth and drawCharsAligned
 * handle character codes the same way: 0 ends the text, 1 has zero width and 2 is a one-pixel gap.
 * As a result, measured widths match how far drawing moves the pen.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Bitmap font renderer
public final class Font
{
	// Font metrics and glyph tables
	private static int ascent;
	private static int descent;
	private static int spacing;
	private static int glyphCount;
	private static int[] charCodes;
	/**
	 * Parallel to charCodes: a value k > 0 selects entry k - 1 of the glyph arrays, and k < 0
	 * selects entry -1 - k of the advance-only arrays. 0 is never stored, so glyphIndexOf can
	 * return it for a character that is not found.
	 */
	private static int[] glyphIndices;
	private static short[] glyphX;
	private static short[] glyphY;
	private static byte[] glyphWidth;
	private static byte[] glyphHeight;
	private static byte[] glyphOffsetX;
	private static byte[] glyphOffsetY;
	private static byte[] glyphAdvance;
	private static byte[] advanceOnlyWidths;
	private static byte[] advanceOnlyAdvances;
	/**
	 * Shared one-element buffer that each drawChar call overwrites, so that drawing a single
	 * character allocates no array.
	 */
	private static char[] charBuffer = new char[1];
	private static boolean loaded = false;

	static
	{
		new Vector();
	}

	// Load font metrics and glyph tables from a binary resource
	public static void load(int resourceId)
	{
		try
		{
			DataInputStream in = new DataInputStream(ultbbreak2.openStream(resourceId));
			// 4 skipped bytes, then ascent, descent, spacing
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			ascent   = in.readUnsignedByte();
			descent  = in.readUnsignedByte();
			// Read signed, so a negative spacing narrows every drawn glyph's advance.
			spacing  = in.readByte();
			in.readByte();

			// Both counts are unsigned 16-bit, so each table holds at most 65535 entries and
			// glyphCount is their sum.
			int charCount = in.readUnsignedShort();
			int advanceOnlyCount = in.readUnsignedShort();

			glyphCount = charCount + advanceOnlyCount;
			charCodes  = new int[glyphCount];
			glyphIndices   = new int[glyphCount];

			char[] glyphCodes = new char[charCount];
			glyphX	= new short[charCount];
			glyphY	= new short[charCount];
			glyphWidth		= new byte[charCount];
			glyphHeight		= new byte[charCount];
			glyphOffsetX	= new byte[charCount];
			glyphOffsetY	= new byte[charCount];
			glyphAdvance	= new byte[charCount];

			char[] advanceOnlyCodes = new char[advanceOnlyCount];
			advanceOnlyWidths = new byte[advanceOnlyCount];
			advanceOnlyAdvances	= new byte[advanceOnlyCount];

			for (int i = 0; i < charCount; i++)
			{
				// Each drawn-glyph record is 12 bytes: a 2-byte char code, a 2-byte x and a 2-byte
				// y into the sprite sheet, five metric bytes and one skipped byte.
				glyphCodes[i] = in.readChar();
				glyphX[i]  = in.readShort();
				glyphY[i]  = in.readShort();
				glyphWidth[i]		= in.readByte();
				glyphHeight[i]		= in.readByte();
				glyphOffsetX[i]	= in.readByte();
				glyphOffsetY[i]	= in.readByte();
				glyphAdvance[i]		= in.readByte();
				in.readByte();
			}
			for (int i = 0; i < advanceOnlyCount; i++)
			{
				// Each advance-only record is 4 bytes: a char code, a width and an advance.
				advanceOnlyCodes[i] = in.readChar();
				advanceOnlyWidths[i]	= in.readByte();
				advanceOnlyAdvances[i]	= in.readByte();
			}
			in.close();

			// Merge both character tables into one sorted lookup table:
			// positive entries index glyphs, negative ones the advance-only table
			int merged = 0;
			int glyph = 0;
			int advanceOnly = 0;
			while (merged < glyphCount)
			{
				// On equal codes the advance-only entry is taken first. For example, glyph codes
				// [65, 67] and advance-only codes [32, 66] merge to codes 32, 65, 66, 67 with
				// indices -1, 1, -2, 2.
				if (advanceOnly != advanceOnlyCount && (glyph >= charCount || glyphCodes[glyph] >= advanceOnlyCodes[advanceOnly]))
				{
					glyphIndices[merged] = -advanceOnly - 1;
					charCodes[merged++] = advanceOnlyCodes[advanceOnly++];
				}
				else
				{
					glyphIndices[merged] = 1 + glyph;
					charCodes[merged++] = glyphCodes[glyph++];
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns the encoded index from glyphIndices, or 0 when the search gives a negative result.
	 */
	private static int glyphIndexOf(char c)
	{
		int idx;
		if ((idx = Utils.binarySearchMasked(charCodes, c, -1, glyphCount - 1)) >= 0)
		{
			return glyphIndices[idx];
		}
		return 0;
	}

	public static int getDescent()
	{
		return descent;
	}

	public static int getAscent()
	{
		return ascent;
	}

	public static int getLineHeight()
	{
		// Computed as descent minus ascent, exactly as both were read from the resource.
		return descent - ascent;
	}

	public static int getStringWidth(String s)
	{
		char[] chars = s.toCharArray();
		return getCharsRangeWidth(chars, 0, chars.length);
	}

	/**
	 * A drawn glyph's width includes spacing, but an advance-only entry's does not. For example,
	 * an advance of 6 with spacing -1 gives 5, and an unknown character gives 0.
	 */
	public static int getCharWidth(char c)
	{
		if (c == 1)	return 0;
		if (c == 2)	return 1;
		int gidx;
		if ((gidx = glyphIndexOf(c)) > 0)
		{
			return glyphAdvance[gidx - 1] + spacing;
		}
		else if (gidx < 0)
		{
			return advanceOnlyAdvances[-1 - gidx];
		}
		return 0;
	}

	/**
	 * Stops at the first 0 char, so a zero-terminated buffer is measured only up to its
	 * terminator. offset + len must stay within the array.
	 */
	public static int getCharsRangeWidth(char[] chars, int offset, int len)
	{
		int width = 0;
		int end = offset + len;
		for (int i = offset; i < end; i++)
		{
			char c = chars[i];
			if (c == 0) break;
			width += getCharWidth(c);
		}
		return width;
	}

	public static int getCharsWidth(char[] chars)
	{
		return getCharsRangeWidth(chars, 0, chars.length);
	}

	// Draw a single character
	public static void drawChar(Graphics g, Object spriteImage, char c, int x, int y, int anchor)
	{
		charBuffer[0] = c;
		// The anchor argument is ignored; a single char is always drawn with HCENTER | TOP.
		drawCharsAligned(g, spriteImage, charBuffer, 0, 1, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	// Draw a character array
	public static void drawChars(Graphics g, Object spriteImage, char[] chars, int x, int y, int anchor)
	{
		drawCharsAligned(g, spriteImage, chars, 0, ultbbreak2.charsLength(chars), x, y, anchor);
	}

	// Draw a string
	public static void drawString(Graphics g, Object spriteImage, String s, int x, int y, int anchor)
	{
		drawCharsAligned(g, spriteImage, s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	// Draw characters honoring anchor rules
	public static void drawCharsAligned(Graphics g, Object spriteImage, char[] chars, int offset, int len, int x, int y, int anchor)
	{
		// If both HCENTER and RIGHT are set, both shifts apply. For example, a width of 11 with
		// HCENTER moves x left by 5.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// With odd widths the half rounds toward zero.
			x -= getCharsRangeWidth(chars, offset, len) / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= getCharsRangeWidth(chars, offset, len);
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// BOTTOM shifts the line up by descent so y acts as the baseline.
			y -= descent;
		}
		int end = offset + len;
		// The pen moves the same way getCharWidth counts, so the text's measured width equals the
		// distance drawn.
		for (int i = offset; i < end; i++)
		{
			char c = chars[i];
			if (c == 0) break;
			if (c == 1)
			{
			}
			else if (c == 2)
			{
				x++;
			}
			else
			{
				int gidx;
				if ((gidx = glyphIndexOf(c)) > 0)
				{
					// Converts the 1-based encoded index into an array position.
					gidx--;
					((SpriteImage) spriteImage).drawRegion(g, glyphX[gidx], glyphY[gidx], glyphWidth[gidx], glyphHeight[gidx], x + glyphOffsetX[gidx], y + glyphOffsetY[gidx], Graphics.TOP | Graphics.LEFT);
					x += glyphAdvance[gidx] + spacing;
				}
				else if (gidx < 0)
				{
					// Advance-only entries move the pen without drawing anything.
					x += advanceOnlyAdvances[-1 - gidx];
				}
			}
		}
	}
}
