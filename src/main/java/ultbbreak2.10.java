/*
 * Drives a MIDlet game from one static paint routine: each call advances the logic by the real
 * time since the previous call, then draws a loading screen or the current state's view, into the
 * back buffer when one exists. State changes are queued in nextState and applied at the start of a
 * tick, so the loading or exit work runs before that state's per-tick update. pauseGame and
 * resumeGame toggle the shared suspended flag and drop or restart the thread that runs gameCanvas.
 * Key and command handlers OR bits into inputMask and inputMaskPrev. addDirtyRect and
 * resetDirtyRects keep up to thirty rectangles, which the playfield repaint clears and maps onto a
 * 26-column grid of 4-pixel cells.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {

	private static boolean isDirty;
	private static char[] charBuffer;
	private static boolean initialized;
	private static boolean isPaused;
	private static int cursorIndex;
	private static int lineCount;
	private static int itemCount;
	private static boolean dataLoaded;
	private static int startOffset;
	private static int readPosition;
	private static int selection;
	private static char[] nameChars;
	private static int currentValue;
	private static int yOffset;
	private static int xOffset;
	private static byte[][] dataTables;
	static short[] digitWidths;
	private static byte[] rawData;
	private static int[] ballIndexes;
	private static Object[] cacheObjects;
	private static int ballCount;
	private static boolean muted;
	private static int[] colorPalette;
	private static int[] cellValues;
	private static boolean levelLoaded;
	private static boolean hasLevelEnd;
	private static int levelRestart;
	private static int suspendedState;
	public static int levelNumber;
	private static int levelCount;
	private static int charWidth;
	private static Object commonImage;
	private static Object[] commonImages;
	private static SpriteImage arrowSprite;
	private static SpriteImage menuSprite;
	private static int gameState;
	private static int stateParam;
	private static int stateValue;
	private static int stateTimer;
	private static boolean paintPending;
	private static byte[] cellKinds;
	private static int textLength;
	private static char[] textBuffer;
	private static int fontHeight;
	private static int lineSpacing;
	private static int[] barColors;
	private static Object hudFont;
	private static int hintShowTime;
	private static int elapsedMs;
	private static int mode;
	private static int stageNumber;
	private static int lives;
	private static int score;
	private static int phase;
	public static boolean optionFlag;
	private static int bannerType;
	private static int bannerArg;
	private static int bannerPos;
	private static int bannerLimit;
	private static int bannerTextId;
	private static int bannerParam;
	private static int viewX;
	private static int gridHeight;
	private static boolean fullRedraw;
	private static boolean hudVisible;
	private static boolean needsRedraw;
	private static boolean scoreDirty;
	private static int arrowBarTop;
	private static int hudHeight;
	private static Animation boardAnim;
	private static Animation scoreBar;
	private static Animation messageLabel;
	private static int barY;
	private static boolean levelEndPending;
	private static boolean soundEnabled;
	private static Player currentPlayer;
	private static Hashtable resourceCache;
	private static GameCanvas gameCanvas;
	/**
	 * Active top-level state: 0 runs initGame, 1 runs the menu, 2 runs the level, 3 ends the
	 * MIDlet.
	 */
	private static int state;
	/**
	 * Queued state, applied and reset to 0 at the start of the next logic tick; 0 means nothing is
	 * pending.
	 */
	private static int nextState;
	/**
	 * Milliseconds during which logic updates are held back; paint subtracts each frame's delta
	 * until it reaches zero or below.
	 */
	private static int delayTimer;
	/**
	 * paint returns at once while this is false and clears it after drawing, so each frame has to
	 * be requested again.
	 */
	private static boolean painted;
	private static ultbbreak2 instance;
	public static int frameDelay2;
	private static boolean suspended;
	public static int screenHeight;
	private static int screenWidth;
	private static Image backBuffer;
	private static long lastFrameTime;
	private static long lastTickTime;
	private static Thread gameThread;
	private static boolean firstRun;
	private static boolean skipFrame;
	private static int inputMask;
	private static int inputMaskPrev;
	private static Command leftCommand;
	private static Command rightCommand;
	private static int leftArrow;
	private static int rightArrow;
	private static int leftCmdPriority;
	private static int rightCmdPriority;
	private static int blinkIndex;
	private static int blinkColorIndex;
	private static boolean hasSave;
	private static int animTick;
	private static int counterValue;
	private static int counterLimit;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Number of live entries in dirtyRects; addDirtyRect never lets it pass 30, because it
	 * collapses the list into one full-area rectangle when full.
	 */
	private static int spriteRectCount;
	/**
	 * Packed rectangles of four ints (left, top, width, height) in playfield coordinates; entry i
	 * starts at index i << 2.
	 */
	private static int[] dirtyRects;
	/**
	 * Baseline per-cell flags, 26 per row, copied over dirtyMask before and after each playfield
	 * paint so every frame starts marking from the same state.
	 */
	private static boolean[] baseMask;
	/**
	 * Cells whose tile must be redrawn this frame: set from dirtyRects, cleared for cells returned
	 * by getCellValue, then restored from baseMask.
	 */
	private static boolean[] dirtyMask;

	public static void paint(Graphics g) {
		if (!painted) {
			return;
		}
		try {
			Graphics gf;
			long now = System.currentTimeMillis();
			// The delta is clamped to at least 1 ms, so two calls in the same millisecond, or a
			// clock stepping back, never give a zero or negative step.
			int deltaTime = Math.max((int) (now - lastTickTime), 1);
			lastTickTime = now;
			frame: {
				// skipFrame drops exactly one tick's logic, and animTick is not advanced for that
				// frame either.
				if (skipFrame) {
					skipFrame = false;
				} else {
					if (frameDelay2 > 0) {
						boolean wasActive = suspended;
						GameCanvas.active(deltaTime);
						// Resumes only when GameCanvas.active turns suspended from false to true
						// during this call; the labelled break then skips the rest of this tick's
						// logic.
						if (!wasActive && suspended) {
							resumeGame();
							break frame;
						}
					}
					if (suspended) {
						sleep(50L);
					} else if (delayTimer > 0) {
						delayTimer -= deltaTime;
					} else {
						// Each nonzero levelRestart flips hasLevelEnd and clears currentPlayer on
						// every second occurrence, plays the sound when enabled, and is then
						// consumed.
						if (levelRestart != 0) {
							if (hasLevelEnd) {
								currentPlayer = null;
								hasLevelEnd = false;
							} else {
								hasLevelEnd = true;
							}
							if (soundEnabled && levelRestart != 0) playSound(levelRestart, 1);
							levelRestart = 0;
						}
						// The switch runs once per transition; both input masks are zeroed
						// afterwards so keys pressed before the change cannot act in the new
						// state.
						if (nextState != 0) {
							state = nextState;
							nextState = 0;
							switch (state) {
								case 1:
									releaseTemp();
									ensureLoaded();
									isAvailable();
									startMenu();
									break;
								case 2:
									// The body sets levelLoaded, so it runs at most once per
									// entry. The 104-pixel playfield is centred, e.g. on a
									// 176-wide screen viewX = (176 - 104) / 2 = 36, and takes the
									// height below the 18-pixel HUD.
									while (!levelLoaded) {
										unloadLevel();
										if (levelNumber != -1) {
											loadLevelData();
										}
										viewX = (screenWidth - 104) / 2;
										gridHeight = screenHeight - 18;
										clipWidth = 104;
										clipHeight = gridHeight;
										System.out.println("GRID_W = 104");
										System.out.println("m_gridH = " + gridHeight);
										// Vertically centres text on the bar; with fontHeight 12,
										// barY = 5 - 6 + 3 = 2.
										barY = 5 - fontHeight / 2 + 3;
										System.gc();
										levelLoaded = true;
									}
									fullRedraw = true;
									// Resetting lastTickTime keeps the time spent loading out of
									// the next frame's delta.
									if (frameDelay2 > 0) {
										lastTickTime = System.currentTimeMillis();
									}
									break;
								case 3:
									gameThread = null;
									instance.notifyDestroyed();
									break;
							}
							System.gc();
							inputMaskPrev = 0;
							inputMask = 0;
						}
						// While isDirty and isPaused are both set, keys go to handleKeys and the
						// state's own update is skipped.
						if (isDirty && isPaused) {
							handleKeys(deltaTime);
						} else {
							switch (state) {
								case 0:
									initGame();
									// State 0 initialises once, picks the first game state from
									// hasSave and firstRun, and queues the menu for the next tick.
									if (!hasSave) {
										if (firstRun) {
											setGameState(111, 0, 0);
										} else {
											setGameState(106, 0, 0);
										}
									} else {
										ballIndexes = new int[8];
										cacheObjects = new Object[8];
										ballCount = 0;
										setGameState(110, 0, 0);
									}
									nextState = 1;
									break;
								case 1:
									handleInput(deltaTime);
									break;
								case 2:
									stepGame(deltaTime);
									break;
							}
						}
						// inputMask is cleared on every tick that runs logic, so its bits act
						// once; inputMaskPrev persists until clearKeyFlags or a state change.
						inputMask = 0;
					}
					animTick++;
				}
			}
			if (suspended) return;
			// Drawing goes to the back buffer when one exists and is copied to the screen at the
			// end; otherwise it goes straight to g.
			if (backBuffer != null) {
				gf = backBuffer.getGraphics();
			} else {
				gf = g;
			}

			// The loading screen covers any queued transition except exit, the case where
			// stateParam is 1 in game state 103, and level phase 0, but never state 0.
			if (((nextState != 0 && nextState != 3)
					|| (stateParam == 1 && gameState == 103)
					|| (state == 2 && phase == 0)) && state != 0) {
				// loading screen
				setSoftKeys(0);
				fillBackground(gf, 0x18065A);
				int y = (screenHeight - lineSpacing) / 2;
				drawText(gf, commonImage, loadChars(1644102022), screenWidth / 2, y - lineSpacing - 2, 17);
				// Five 5-pixel squares spaced 15 pixels span 4 * 15 + 5 = 65 pixels, so this
				// centres the row.
				int centerX = (screenWidth - 25 - 40) >> 1;

				for (int i = 0; i < 5; i++) {
					// The highlighted square moves one place per frame and takes the next palette
					// colour each time.
					if (blinkIndex == i) {
						gf.setColor(colorPalette[(blinkColorIndex++) % colorPalette.length]);
					} else {
						gf.setColor(0xFFFFFF);
					}
					gf.drawRect(centerX + i * 15, y + 5, 5, 5);
				}
				blinkIndex = (blinkIndex + 1) % 5;
			} else if (suspended) {
				fillBackground(gf, 0);
				drawText(gf, commonImage, loadChars(1644102020), screenWidth / 2, 0, 17);
			} else {
				switch (state) {
					case 0:
						// draw empty state
						gf.setColor(0x000000);
						gf.fillRect(0, 0, screenWidth, screenHeight);
						gf.setColor(0xFFFFFF);
						gf.drawString("...", screenWidth >> 1, screenHeight >> 1, 17);
						break;
					case 1:
						drawTitle(gf);
						break;
					case 2:
						if (levelNumber == -1) {
							break;
						}
						// resetDirtyRects queues the whole clip area, so this frame repaints every
						// playfield cell.
						fullRedraw = false;
						hudVisible = false;
						scoreDirty = false;
						needsRedraw = false;
						hudHeight = 0;
						resetDirtyRects();
						fillBackground(gf, 0x000000);
						Animation.drawFrame(gf, 1, 0, 0, 0);
						if (messageLabel.isPlaying() && (levelNumber == 1 || levelNumber == 2)) {
							messageLabel.x = 0;
							messageLabel.y = 0;
							messageLabel.draw(gf, false, false);
						}
						// mark the 4x4 cells covered by the dirty rectangles
						for (int i = 0; i < spriteRectCount; i++) {
							// Pixel edges map to 4-pixel cells; right and bottom use (edge - 1) /
							// 4 so an edge on a boundary does not mark the next cell, e.g. left 8
							// and width 8 mark cells 2 and 3. Bottom is capped at 80 pixels, which
							// is 20 rows.
							int left = dirtyRects[i << 2];
							int top = dirtyRects[(i << 2) + 1];
							int right = left + dirtyRects[(i << 2) + 2];
							int bottom = top + dirtyRects[(i << 2) + 3];
							int cellLeft = left / 4;
							int cellTop = top / 4;
							int cellRight = (right - 1) / 4;
							int cellBottom = (Math.min(bottom, 80) - 1) / 4;

							for (int y = cellTop; y <= cellBottom; y++) {
								// The row stride is 26 cells, which is 104 pixels divided by 4.
								int idx = y * 26 + cellLeft;
								for (int x = cellLeft; x <= cellRight; x++) {
									dirtyMask[idx++] = true;
								}
							}
						}
						gf.translate(viewX, 18);
						gf.setClip(0, 0, 104, gridHeight);
						// Each dirty rectangle is filled black before the scene and tiles are
						// drawn over it.
						for (int i = 0, j = 0; i < spriteRectCount; i++) {
							gf.setColor(0);
							gf.fillRect(dirtyRects[j], dirtyRects[j + 1],
									dirtyRects[j + 2], dirtyRects[j + 3]);
							j += 4;
						}
						spriteRectCount = 0;
						// drawScene is called with true before the tiles and with false after
						// them, which sets the layering against the tile layer.
						drawScene(gf, true);
						int sky = 0;
						int bottom = 20;
						// Phase 1 hides a growing number of rows from the top and phase 2 raises
						// the bottom limit; e.g. elapsedMs 400 gives 400 / 40 = 10 rows.
						switch (phase) {
							case 1:
								sky = Math.max(0, elapsedMs / 40);
								break;
							case 2:
								bottom = Math.min(20, elapsedMs / 40);
								break;
						}

						for (int i = 0; i < 30; i++) {
							int cell = getCellValue(i);
							// Cells returned by getCellValue at or below the sky line, together
							// with their right neighbour, are not redrawn; -1 entries are ignored.
							if (cell == -1 || cell < sky * 26) {
								continue;
							}
							dirtyMask[cell] = dirtyMask[cell + 1] = false;
						}
						for (int i = 0; i < dirtyMask.length; i++) {
							if (!dirtyMask[i]) {
								continue;
							}
							int idx = i;
							byte code = cellKinds[idx];
							int y = idx / 26;
							// -2 marks the right half of a two-cell block
							if (code == -2) {
								code = cellKinds[--idx];
							}
							int x = idx % 26;
							gf.setColor(0);
							if (y < sky || code == -1) {
								continue;
							}
							// In phase 1, or at rows from bottom down, frame 288 is drawn in place
							// of the tile frame code + 120.
							if (phase == 1 || y >= bottom) {
								Animation.drawFrame(gf, 288, x << 2, y << 2, 0);
							} else {
								Animation.drawFrame(gf, code + 120, x << 2, y << 2, 0);
							}
							// After the loop increment, scanning resumes at idx + 2, past the
							// second cell of the block just drawn.
							i = idx + 1;
						}
						System.arraycopy(baseMask, 0, dirtyMask, 0, dirtyMask.length);
						drawScene(gf, false);
						gf.translate(-viewX, -18);
						gf.setClip(0, 0, screenWidth, screenHeight);
						// HUD
						scoreBar.x = 0;
						scoreBar.y = 18 + boardAnim.y;
						scoreBar.draw(gf, false, false);
						if (phase >= 4) {
							int timeout = hintShowTime;
							if (isDirty) {
								timeout = 0;
							}
							if (state == 2 && timeout < 2000) {
								int cellH = arrowSprite.height + 1 + 1;
								// Between 1000 and 2000 ms the arrows slide down out of view; e.g.
								// cellH 12 and timeout 1500 give h = 6, half hidden. Below 1000
								// they are fully shown, and isDirty forces that.
								int h = cellH * Math.max(0, timeout - 1000) / 1000;
								// Draw arrows
								drawArrows(gf, arrowSprite, h);
								// Queues the arrow strip's area for clearing on the next playfield
								// paint.
								addDirtyRect(0, screenHeight - 18 - cellH + h, 104, cellH - h);
								arrowBarTop = screenHeight - cellH;
								hudHeight = cellH;
							}
						}
						gf.setClip(0, 0, screenWidth, screenHeight);
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(0, barY, screenWidth, lineSpacing);
						if (mode == 4) {
							// Print stage info
							int stageType = classifyCode(stageNumber);
							textLength = 0;
							// The first number is (stageNumber - 1) / 14 + 1, e.g. stage 15 gives
							// "2.".
							appendChars(intToChars(((stageNumber - 1) / 14) + 1));
							appendChar('.');
							switch (stageType) {
								case 0:
									appendChars(intToChars((countZeroFlags(stageNumber) + 1)));
									break;
								case 1:
									appendChars(loadChars(1644101926));
									if (cellValues[stageNumber] == 587399607) {
										appendChars(intToChars(2));
									}
									break;
								case 2:
								case 3:
								case 4:
									appendChars(loadChars(1644101928));
									appendChars(intToChars(stageType - 2 + 1));
									break;
							}
							// Each HUD value first has a bar-coloured box cleared behind it: four
							// characters wide here, six for the score and two for lives.
							int w = charWidth << 2;
							gf.setColor(barColors[levelNumber]);
							gf.fillRect(14 - w / 2, barY, w, lineSpacing);
							drawText(gf, hudFont, textBuffer, 14, barY, 17);
						}
						if (mode != 4) {
							int w = charWidth * 6;
							gf.setColor(barColors[levelNumber]);
							gf.fillRect(14 - w / 2, barY, w, lineSpacing);
							drawText(gf, hudFont, intToChars(score), 14, barY, 17);
						}
						int w = charWidth << 1;
						int x = screenWidth - 1 - 14;
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(x - w / 2, barY, w, lineSpacing);
						// Lives are shown minus one and never below 0.
						drawText(gf, hudFont, intToChars(Math.max(0, lives - 1)), x, barY, 17);
						int v = screenWidth / 2 - 33;
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(v, barY, 66, lineSpacing);
						if (phase > 8 && bannerType != -1) {
							// scrolling banner text
							gf.setClip(v, barY, 66, lineSpacing);
							// The banner scrolls 66 pixels for every 3000 units of bannerPos, e.g.
							// bannerPos 1500 gives off1 = 33; it resets once the text has fully
							// passed the left edge.
							int off1 = 66 - bannerPos * 66 / 3000;
							int off2 = v + off1;
							if (off1 <= -bannerLimit) {
								bannerPos = 0;
								if (bannerType == 0) {
									markRedraw();
									if (bannerArg != -1) onBannerDone(bannerParam, bannerArg);
								}
							} else if (bannerTextId != 0) {
								drawText(gf, hudFont, loadChars(bannerTextId), off2, barY, 20);
							}
							gf.setClip(0, 0, screenWidth, screenHeight);
						} else if (phase == 8) {
							// Phase 8 chooses one of three strings by the elapsed time, switching
							// at 1000 and 2000 ms.
							int id = 1644101949;
							if (elapsedMs <= 1000) {
								id = 1644101951;
							} else if (elapsedMs <= 2000) {
								id = 1644101950;
							}
							drawText(gf, hudFont, loadChars(id), screenWidth / 2, barY, 17);
						} else if (mode == 4) {
							drawText(gf, hudFont, intToChars(score), screenWidth / 2, barY, 17);
						}
						break;
				}
				if (isDirty) {
					drawOverlay(gf);
				}
			}
			if (backBuffer != null) {
				g.drawImage(backBuffer, 0, 0, 0);
			}
			painted = false;
		} catch (Exception e) {
			e.printStackTrace();
			logDebug("Ex in Control.paint() (trace=\"null\"): " + e.toString(), true);
			logDebug("State " + gameState, true);
		}
	}

	/**
	 * Sound is stopped and a full redraw forced even when already suspended. The first call
	 * suspends, arms a 500 ms hold and levelEndPending during an active level, and drops the
	 * thread reference.
	 */
	protected static void pauseGame() {
		stopSound();
		paintPending = (fullRedraw = true);
		if (suspended) return;
		suspended = true;
		if (state == 2 && !isDirty && phase != 0) {
			delayTimer = 500;
			levelEndPending = true;
		}
		muted = true;
		inputMaskPrev = 0;
		gameThread = null;
	}

	/**
	 * Does nothing unless suspended. It restores levelRestart in the two listed cases so that
	 * sound plays again, resets the frame clock and starts a new thread on gameCanvas.
	 */
	protected static void resumeGame() {
		if (!suspended) return;
		muted = false;
		suspended = false;
		fullRedraw = true;
		if ((suspendedState == 721748467 && gameState == 1) || gameState == 105) {
			levelRestart = suspendedState;
		}
		lastFrameTime = System.currentTimeMillis();
		gameThread = new Thread(gameCanvas);
		gameThread.start();
	}

	public static void addInputFlags(int flags) {
		inputMask |= flags;
	}

	/**
	 * The two soft-key bits are ignored here; they reach the game only through addInputFlags from
	 * handleCommand.
	 */
	public static void addKeyFlag(int key) {
		if (key == 4194304 || key == 2097152) return;
		inputMaskPrev |= key;
	}

	public static void clearKeyFlags() {
		inputMaskPrev = 0;
	}

	/**
	 * Maps a command's priority to a soft-key bit; left is checked first, so it wins if both
	 * priorities are equal.
	 */
	public static void handleCommand(Command cmd) {
		if ((cmd != null && !cmd.getLabel().trim().equals(" ")) || gameState == 108 || gameState == 45 || gameState == 44) {
			int priority = cmd.getPriority();
			if (priority == leftCmdPriority) {
				addInputFlags(4194304);
				return;
			}
			if (priority == rightCmdPriority) {
				addInputFlags(2097152);
			}
		}
	}

	/**
	 * The sprite strip holds three frames side by side, chosen by leftArrow and rightArrow;
	 * xFlipped swaps the sides, and anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
	 */
	private static void drawArrows(Graphics g, SpriteImage spriteImg, int offset) {
		int w = arrowSprite.width / 3;
		int h = arrowSprite.height;
		int right = screenWidth - 1 - w;
		if (leftArrow != -1) {
			spriteImg.drawRegion(g,
					leftArrow * w, 0, w, h,
					GameCanvas.xFlipped ? right : 1,
					screenHeight - 1 - 1 + offset,
					36);
		}
		if (rightArrow != -1) {
			spriteImg.drawRegion(g,
					rightArrow * w, 0, w, h,
					GameCanvas.xFlipped ? 1 : right,
					screenHeight - 1 - 1 + offset,
					36);
		}
	}

	/**
	 * Values 8 and 16 only replace both commands with blank-labelled ones and leave the arrows as
	 * they were. Otherwise bit 0 shows left arrow frame 1, and bits 1 and 2 show right arrow frame
	 * 0 or 2; with both bits set the right arrow stays hidden.
	 */
	private static void setSoftKeys(int keys) {
		if (keys == 8) {
			leftCommand = new Command(" ", Command.SCREEN, leftCmdPriority);
			rightCommand = new Command(" ", Command.SCREEN, rightCmdPriority);
			return;
		}
		if (keys == 16) {
			leftCommand = new Command(" ", Command.SCREEN, leftCmdPriority);
			rightCommand = new Command(" ", Command.SCREEN, rightCmdPriority);
			return;
		}
		rightArrow = (leftArrow = -1);
		switch (keys & 1) {
			case 1:
				leftArrow = 1;
				break;
		}
		switch (keys & 6) {
			case 2:
				rightArrow = 0;
				return;
			case 4:
				rightArrow = 2;
				break;
		}
	}

	/**
	 * Does nothing when counterLimit is 0 or less; otherwise it decrements counterValue and sends
	 * its low byte.
	 */
	private static void sendCounter() {
		if (counterLimit <= 0) return;
		counterValue--;
		sendData(1, 1, new byte[]{(byte) counterValue});
	}

	private static void resetDirtyRects() {
		spriteRectCount = 0;
		System.arraycopy(baseMask, 0, dirtyMask, 0, dirtyMask.length);
		addDirtyRect(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Does nothing until the clip size is set. Each rectangle is clipped to the playfield and
	 * dropped if empty, then merged into the first overlapping entry whose overlap width plus
	 * height is at least a quarter of both rectangles' widths plus heights. E.g. an existing
	 * 0,0,20,20 and a new 10,10,20,20 overlap 10 by 10; 20 >= 80 / 4, so they merge into
	 * 0,0,30,30.
	 */
	public static void addDirtyRect(int left, int top, int width, int height) {
		if (clipWidth == 0 || clipHeight == 0) {
			return;
		}
		// when the list is full, fall back to one rectangle covering everything
		if (spriteRectCount == 30) {
			left = top = spriteRectCount = 0;
			width = clipWidth;
			height = clipHeight;
		}
		int right = left + width;
		int bottom = top + height;
		int left2 = Math.max(0, left);
		int top2 = Math.max(0, top);
		int right2 = Math.min(right, clipWidth);
		int bottom2 = Math.min(bottom, clipHeight);
		int width2 = right2 - left2;
		int height2 = bottom2 - top2;
		if (left2 >= right2 || top2 >= bottom2) return;
		int unionIndex = spriteRectCount;
		// merge with an existing rectangle that overlaps enough
		for (int i = 0; i < spriteRectCount; i++) {
			int index = i << 2;
			int curLeft = dirtyRects[index + 0];
			int curTop = dirtyRects[index + 1];
			int curWidth = dirtyRects[index + 2];
			int curHeight = dirtyRects[index + 3];
			int curRight = curLeft + curWidth;
			int curBottom = curTop + curHeight;

			int unionRight = Math.min(right2, curRight);
			int unionLeft = Math.max(left2, curLeft);
			int unionBottom = Math.min(bottom2, curBottom);
			int unionTop = Math.max(top2, curTop);
			int unionWidth = unionRight - unionLeft;
			int unionHeight = unionBottom - unionTop;
			if (unionWidth > 0 && unionHeight > 0) {
				int curArea = curWidth + curHeight + width2 + height2;
				if (unionWidth + unionHeight >= curArea / 4) {
					unionIndex = i;
					left2 = Math.min(left2, curLeft);
					top2 = Math.min(top2, curTop);
					width2 = Math.max(right2, curRight) - left2;
					height2 = Math.max(bottom2, curBottom) - top2;
					break;
				}
			}
		}
		dirtyRects[unionIndex << 2] = left2;
		dirtyRects[(unionIndex << 2) + 1] = top2;
		dirtyRects[(unionIndex << 2) + 2] = width2;
		dirtyRects[(unionIndex << 2) + 3] = height2;
		// A new slot is used only when no merge happened.
		if (unionIndex == spriteRectCount) {
			spriteRectCount++;
		}
	}

}
