/*
 * Plays one animation sequence from the AnimData tables. setSequence chooses the sequence, and
 * rebuild loads its frame durations, picks a follow-on sequence and measures a bounding box over
 * both. advance steps the frame timers and switches to requestedSeq when the current sequence
 * ends. paint draws either sequence through drawFrame and can report the box to DirtyRegions.
 * Sheet and remap choices read Settings.character and Settings.variant on every call.
 */
import javax.microedition.lcdui.Graphics;

// Animation player bound to a sequence of frames
public final class Sprite
{
	/**
	 * -1 means nothing is playing.
	 */
	int			currentSeq;
	/**
	 * Follow-on sequence, timed in parallel and looping on its own; -1 means none.
	 */
	private int		nextSeq;
	/**
	 * Sequence taken when the current one finishes its last frame; equal to currentSeq means the
	 * current one loops.
	 */
	int			requestedSeq;
	/**
	 * The frame is drawn at originX and originY, and minX to maxY are offsets from this point.
	 */
	int originX;
	int originY;
	private int minX;
	private int maxX;
	int	minY;
	private int maxY;
	int[]		frameDurations;
	private int[]		nextFrameDurations;
	int			frameTicks;
	private int			nextTicks;
	int			frameIndex;
	private int			nextIndex;
	/**
	 * Top-left of the last part drawn by drawFrame.
	 */
	public static int drawX;
	public static int drawY;

	public Sprite()
	{
		reset();
	}

	public final boolean isPlaying()
	{
		return currentSeq != -1;
	}

	// Stop playback and clear requested sequence.
	public final void reset()
	{
		currentSeq	= -1;
		requestedSeq = -1;
	}

	// Sequences past the character's own sheet come from the shared sheet 5.
	private static int sheetOf(int seq)
	{
		return seq >= AnimData.frameDurations[Settings.character].length ? 5 : Settings.character;
	}

	private static int firstSlotOf(int seq)
	{
		// Remap slot: the shared sheet uses character * 5 + variant, so character 2 with variant 1
		// gives slot 11; a character's own sheet uses variant alone.
		return seq >= AnimData.frameDurations[Settings.character].length ? Settings.character * 5 + Settings.variant : Settings.variant;
	}

	private void rebuild()
	{
		if (currentSeq == -1)
		{
			return;
		}
		frameTicks  = 0;
		frameIndex  = 0;
		frameDurations = AnimData.frameDurations[sheetOf(currentSeq)][currentSeq];
		// A sequence with no frames stops playback.
		if (frameDurations.length == 0)
		{
			currentSeq = -1;
			return;
		}
		// Chooses the follow-on: none for the listed ids and for 136 to 166, 65 after 160, 108
		// after 271 to 286, and seq + 1 otherwise (50 is followed by 51).
		switch (currentSeq)
		{
		case 121:
		case 132:
		case 126:
		case 133:
		case 134:
		case 127:
		case 135:
		case 167:
		case 168:
		case 169:
		case 170:
		case 171:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 1:
		case 309:
		case 310:
		case 313:
		case 314:
		case 269:
		case 270:
		case 257:
		case 299:
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 264:
		case 265:
		case 266:
		case 267:
		case 268:
		case 347:
			nextSeq = -1;
			break;
		case 160:
			nextSeq = 65;
			break;
		default:
			if (currentSeq >= 136 && currentSeq < 167)
			{
				nextSeq = -1;
			}
			else if (currentSeq >= 271 && currentSeq < 287)
			{
				nextSeq = 108;
			}
			else
			{
				nextSeq = currentSeq + 1;
			}
			break;
		}
		if (nextSeq != -1)
		{
			nextTicks  = 0;
			nextIndex  = 0;
			nextFrameDurations = AnimData.frameDurations[sheetOf(nextSeq)][nextSeq];
			if (nextFrameDurations.length == 0)
			{
				nextSeq = -1;
			}
		}
		Sprite self = this;
		if (self.currentSeq == -1)
		{
			return;
		}
		// Bounding box over all frames of the current and following sequence
		self.minX = Integer.MAX_VALUE;
		self.minY = Integer.MAX_VALUE;
		self.maxX = Integer.MIN_VALUE;
		self.maxY = Integer.MIN_VALUE;
		int sequenceCount = self.nextSeq == -1 ? 1 : 2;
		for (int s = 0; s < sequenceCount; s++)
		{
			int seq = s == 0 ? self.currentSeq : self.nextSeq;
			int sheet = sheetOf(seq);
			int firstSlot = firstSlotOf(seq);
			int cellCount = AnimData.frameDurations[sheet][seq].length;
			for (int c = 0; c < cellCount; c++)
			{
				int cellIndex = AnimData.frameCells[sheet][seq][c];
				for (int p = AnimData.cellParts[sheet][cellIndex].length - 1; p >= 0; p--)
				{
					int spriteIdx = AnimData.cellParts[sheet][cellIndex][p];
					int dx = 0 + AnimData.partOffsetX[sheet][cellIndex][p];
					int dy = 0 + AnimData.partOffsetY[sheet][cellIndex][p];
					// If the slot has a remap set, a part whose image id is in remapKeys is
					// replaced with another image and shifted by its offset.
					byte setIdx = AnimData.remapSetOf[sheet][firstSlot];
					if (setIdx != -1)
					{
						int match = indexOfShort(AnimData.remapKeys[setIdx], spriteIdx);
						if (match != -1)
						{
							spriteIdx = AnimData.remapImages[setIdx][match];
							dx     += AnimData.remapOffsetX[setIdx][match];
							dy     += AnimData.remapOffsetY[setIdx][match];
						}
					}
					int w = AnimData.imageWidth[spriteIdx];
					int h = AnimData.imageHeight[spriteIdx];
					self.minX = dx <  self.minX ? dx : self.minX;
					self.maxX = dx + w < self.maxX ? self.maxX : dx + w;
					self.minY = dy <  self.minY ? dy : self.minY;
					self.maxY = dy + h < self.maxY ? self.maxY : dy + h;
				}
			}
		}
	}

	// Request a new sequence; falls back to requested if unavailable.
	public final void setSequence(int seq, int requested)
	{
		currentSeq	  = seq;
		requestedSeq = requested;
		rebuild();
		// If seq has no frames, the requested sequence is tried instead. If requested is -1, the
		// sprite stays stopped.
		if (currentSeq == -1 && requestedSeq != -1)
		{
			currentSeq = requestedSeq;
			rebuild();
		}
	}

	// Draw a sequence frame without timing (static utility).
	public static void drawFrame(Graphics g, int seq, int x, int y, int frame)
	{
		if (seq == -1)
		{
			return;
		}
		int sheet       = sheetOf(seq);
		int firstSlot   = firstSlotOf(seq);
		short[] frames  = AnimData.frameCells[sheet][seq];
		// A frame index outside the sequence draws nothing.
		if (frame < 0 || frame >= frames.length)
		{
			return;
		}
		short cellIdx = frames[frame];
		// Parts are drawn from last to first, so part 0 ends up on top.
		for (int part = AnimData.cellParts[sheet][cellIdx].length - 1; part >= 0; part--)
		{
			int imgId = AnimData.cellParts[sheet][cellIdx][part];
			int dx = x + AnimData.partOffsetX[sheet][cellIdx][part];
			int dy = y + AnimData.partOffsetY[sheet][cellIdx][part];
			byte setIdx = AnimData.remapSetOf[sheet][firstSlot];
			if (setIdx != -1)
			{
				int match = indexOfShort(AnimData.remapKeys[setIdx], imgId);
				if (match != -1)
				{
					imgId = AnimData.remapImages[setIdx][match];
					dx += AnimData.remapOffsetX[setIdx][match];
					dy += AnimData.remapOffsetY[setIdx][match];
				}
			}
			drawX = dx;
			drawY = dy;
			int w = AnimData.imageWidth[imgId];
			int h = AnimData.imageHeight[imgId];
			// Ids below 1653 are images, the rest are filled rectangles
			if (imgId < 1653)
			{
				SpriteImage si = AnimData.images[imgId];
				if (si != null)
				{
					byte palette = AnimData.imagePalette[imgId];
					// The palette is set on the image just before each draw, so every draw uses
					// this image id's palette.
					si.palette = palette;
					int regionWidth = si.width;
					// 20 is Graphics.TOP | Graphics.LEFT.
					si.drawRegion(g, 0, 0, regionWidth, si.height, dx, dy, 20);
				}
			}
			else
			{
				g.setColor(AnimData.imageColor[imgId]);
				g.fillRect(dx, dy, w, h);
			}
		}
	}

	/**
	 * Width and height come from the box computed by the last rebuild that had a sequence.
	 */
	public final int getWidth()
	{
		return maxX - minX;
	}

	public final int getHeight()
	{
		return maxY - minY;
	}

	public final void paint(Graphics g, boolean useNext, boolean trackDamage)
	{
		// A negative frameTicks suppresses drawing.
		if (currentSeq == -1 || frameTicks < 0)
		{
			return;
		}
		drawFrame(g, useNext ? nextSeq : currentSeq, originX, originY, useNext ? nextIndex : frameIndex);
		if (trackDamage)
		{
			// Marks the box, in screen coordinates, for redraw.
			DirtyRegions.addDirtyRect(originX + minX, originY + minY, maxX - minX, maxY - minY);
		}
	}

	/**
	 * Binary search that needs arr sorted ascending; it returns -1 when target is absent.
	 */
	private static int indexOfShort(short[] arr, int target)
	{
		int lo = 0;
		int hi	  = arr.length - 1;
		while (lo <= hi)
		{
			int mid	  = (lo + hi) >> 1;
			short val = arr[mid];
			if (val == target)
			{
				return mid;
			}
			else if (target < val)
			{
				hi = mid - 1;
			}
			else if (target > val)
			{
				lo = mid + 1;
			}
		}
		return -1;
	}

	// Advance animation timers and switch to the requested sequence when finished.
	public final void advance(int ticks)
	{
		if (currentSeq == -1)
		{
			return;
		}
		frameTicks += ticks;
		// The loop can pass several frames in one call. For example, durations [3, 2] with 4 ticks
		// from the start end on frame 1 with 1 tick left.
		while (frameTicks >= frameDurations[frameIndex])
		{
			frameTicks -= frameDurations[frameIndex];
			if (frameIndex < frameDurations.length - 1)
			{
				frameIndex++;
			}
			else
			{
				if (requestedSeq != currentSeq)
				{
					int req = requestedSeq;
					// The new sequence is its own request, so it loops. Any leftover ticks are
					// lost because rebuild zeroes frameTicks.
					setSequence(req, req);
					break;
				}
				frameIndex = 0;
			}
		}
		// After a switch, this advances the new sequence's follow-on by the same ticks.
		if (nextSeq != -1)
		{
			nextTicks += ticks;
			while (nextTicks >= nextFrameDurations[nextIndex])
			{
				nextTicks -= nextFrameDurations[nextIndex];
				nextIndex = (nextIndex + 1) % nextFrameDurations.length;
			}
		}
	}
}
