/*
 * Plays frame-timed animations whose data lives in static tables on ultbbreak2, selected by an
 * animation id and a table set. play stores the current and queued ids and calls loadAnimation,
 * which resets timing, picks a follow-on animation and computes one bounding box covering every
 * frame of both. update advances both timers, and draw renders either one at x, y, optionally
 * registering that box as a dirty rectangle. An id of -1 means idle, so play must come before
 * update or draw does anything.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
	int x, y;
	private int nextAnimId;
	int queuedAnimId;
	int animId;
	int minX, maxX, minY;
	private int maxY;
	int[] frameDurations;
	private int nextFrameTime;
	private int[] nextFrameDurations;
	int frameTime;
	int frameIndex;
	private int nextFrameIndex;
	
	public Animation() {
		reset();
	}
	
	public final boolean isPlaying() {
		if (animId != -1) {
			return true;
		}
		return false;
	}
	
	public final void reset() {
		queuedAnimId = -1;
		animId = -1;
	}
	
	/**
	 * Uses the current levelNumber's set unless the id lies past that set's table, in which case
	 * set 4 is used.
	 */
	private static int getSetIndex(int id) {
		if (id >= ultbbreak2.frameDelay[ultbbreak2.levelNumber].length) {
			return 4;
		}
		return ultbbreak2.levelNumber;
	}
	
	private void loadAnimation() {
		if (animId == -1) {
			return;
		}
		frameTime = 0;
		frameIndex = 0;
		frameDurations = ultbbreak2.frameDelay[getSetIndex(animId)][animId];
		// update reads frameDurations[frameIndex] at once, so an animation with no frames is
		// turned off here instead.
		if (frameDurations.length == 0) {
			animId = -1;
			return;
		}
		// Follow-on choice: the listed ids and 120 to 150 have none, 144 goes to 65, 253 to 268 go
		// to 94, and any other id goes to the next id, so 40 is followed by 41.
		switch (animId) {
		case 1:
		case 107:
		case 110:
		case 111:
		case 116:
		case 117:
		case 118:
		case 119:
		case 151:
		case 152:
		case 153:
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159:
		case 160:
		case 161:
		case 162:
		case 241:
		case 248:
		case 249:
		case 250:
		case 251:
		case 252:
		case 281:
		case 282:
		case 283:
		case 284:
		case 285:
		case 286:
		case 287:
		case 288:
		case 291:
		case 294:
		case 327:
			nextAnimId = -1;
			break;
		case 144:
			nextAnimId = 65;
			break;
		default:
			if (animId >= 120 && animId < 151) {
				nextAnimId = -1;
			} else if (animId >= 253 && animId < 269) {
				nextAnimId = 94;
			} else {
				nextAnimId = animId + 1;
			}
			break;
		}
		if (nextAnimId != -1) {
			nextFrameTime = 0;
			nextFrameIndex = 0;
			nextFrameDurations = ultbbreak2.frameDelay[getSetIndex(nextAnimId)][nextAnimId];
			// An empty follow-on is dropped because update steps its index modulo the array
			// length.
			if (nextFrameDurations.length == 0) {
				nextAnimId = -1;
			}
		}
		// The extremes make the first part seen set the box, which then grows over every part of
		// every frame; a part at px -5 with width 20 gives minX -5 and maxX 15.
		if (animId != -1) {
			minX = Integer.MAX_VALUE;
			minY = Integer.MAX_VALUE;
			maxX = Integer.MIN_VALUE;
			maxY = Integer.MIN_VALUE;
			int count = nextAnimId == -1 ? 1 : 2;
			for (int n = 0; n < count; n++) {
				int id;
				int set = getSetIndex(id = n == 0 ? animId : nextAnimId);
				int frameCount = ultbbreak2.frameDelay[set][id].length;
				for (int frame = 0; frame < frameCount; frame++) {
					short cellIndex = ultbbreak2.animFrameIds[set][id][frame];
					for (int p = ultbbreak2.framePartIds[set][cellIndex].length - 1; p >= 0; p--) {
						short spriteId = ultbbreak2.framePartIds[set][cellIndex][p];
						int px = ultbbreak2.framePartXs[set][cellIndex][p];
						int py = ultbbreak2.framePartYs[set][cellIndex][p];
						short spriteWidth = ultbbreak2.frameWidths[spriteId];
						short spriteHeight = ultbbreak2.frameHeights[spriteId];
						minX = px < minX ? px : minX;
						maxX = px + spriteWidth < maxX ? maxX : px + spriteWidth;
						minY = py < minY ? py : minY;
						maxY = py + spriteHeight < maxY ? maxY : py + spriteHeight;
					}
				}
			}
		}
	}
	
	/**
	 * If the requested id ends up -1 (passed as -1 or having no frames), the queued id is loaded
	 * in its place.
	 */
	public final void play(int anim, int queued) {
		animId = anim;
		queuedAnimId = queued;
		loadAnimation();
		if (animId == -1 && queuedAnimId != -1) {
			animId = queuedAnimId;
			loadAnimation();
		}
	}
	
	/**
	 * Frames outside the id's frame list draw nothing, and parts are drawn from last to first.
	 */
	public static void drawFrame(Graphics g, int id, int offsetX, int offsetY, int frame) {
		if (id == -1) {
			return;
		}
		int set = getSetIndex(id);
		short[] cells = ultbbreak2.animFrameIds[set][id];
		if (frame >= 0 && frame < cells.length) {
			short cellIndex = cells[frame];
			for (int p = ultbbreak2.framePartIds[set][cellIndex].length - 1; p >= 0; p--) {
				short spriteId = ultbbreak2.framePartIds[set][cellIndex][p];
				int px = offsetX + ultbbreak2.framePartXs[set][cellIndex][p];
				int py = offsetY + ultbbreak2.framePartYs[set][cellIndex][p];
				short spriteWidth = ultbbreak2.frameWidths[spriteId];
				short spriteHeight = ultbbreak2.frameHeights[spriteId];
				// Ids below 260 draw an image with its transform from itemFlags; other ids fill
				// the part's rectangle in the colour from itemIds.
				if (spriteId < 260) {
					SpriteImage sprite;
					if ((sprite = ultbbreak2.sprites[spriteId]) != null) {
						sprite.transform = ultbbreak2.itemFlags[spriteId];
						sprite.drawRegion(g, 0, 0, sprite.width, sprite.height, px, py, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.setColor(ultbbreak2.itemIds[spriteId]);
					g.fillRect(px, py, spriteWidth, spriteHeight);
				}
			}
			return;
		}
	}
	
	/**
	 * Only meaningful after loadAnimation has computed the box.
	 */
	public final int getHeight() {
		return maxY - minY;
	}
	
	public final void draw(Graphics g, boolean followOn, boolean clip) {
		// followOn picks the follow-on animation and its own frame index instead of the current one.
		if (animId != -1 && frameTime >= 0) {
			drawFrame(g, followOn ? nextAnimId : animId, x, y, followOn ? nextFrameIndex : frameIndex);
			// The dirty rectangle is the precomputed box shifted to x, y, so it covers every
			// frame, not only the one drawn.
			if (clip) {
				ultbbreak2.addDirtyRect(x + minX, y + minY, maxX - minX, maxY - minY);
			}
			return;
		}
	}
	
	/**
	 * Leftover time carries into the next frame; with durations {100, 100}, frame 0, time 50 and
	 * delta 170 the time runs 220, 120, 20 and, when looping, ends at frame 0 with 20.
	 */
	public final void update(int delta) {
		if (animId == -1) {
			return;
		}
		frameTime += delta;
		while (frameTime >= frameDurations[frameIndex]) {
			frameTime -= frameDurations[frameIndex];
			if (frameIndex < frameDurations.length - 1) {
				frameIndex++;
			} else if (queuedAnimId != animId) {
				play(queuedAnimId, queuedAnimId);
				break;
			} else {
				frameIndex = 0;
			}
		}
		// The follow-on always loops, independent of the current animation's progress.
		if (nextAnimId != -1) {
			nextFrameTime += delta;
			while (nextFrameTime >= nextFrameDurations[nextFrameIndex]) {
				nextFrameTime -= nextFrameDurations[nextFrameIndex];
				nextFrameIndex = (nextFrameIndex + 1) % nextFrameDurations.length;
			}
		}
	}
}
