/*
 * Drives a MIDlet's screen-and-menu state machine. Each frame, handleInput reads the key bits in
 * inputMask and updates mode-specific screens such as loading, splash, code entry and
 * confirmation. On list screens it moves the selected row in boardWidth and dispatches that row's
 * action id from logLevels into state changes. paintScreen draws the current mode, centring up to
 * visibleRows rows from scrollTop, which clampScroll keeps around the selection. Helpers append
 * into a shared zero-terminated textBuffer, format numbers into numberBuffer, classify slot codes
 * in groups of 14 and open record stores, and all of them share the class's static fields.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ultbbreak2 extends MIDlet implements Runnable {
	/**
	 * While true, handleInput calls handleKeys each frame and list navigation and row selection
	 * are skipped; the demo paths of mode 108 and actions 9 and 13 clear it.
	 */
	private static boolean exiting;
	private static boolean dirty;
	private static boolean active;
	private static int ballCount2;
	private static int lastBreak;
	private static int frameDelay3;
	private static int buttonWidth;
	private static int lives;
	private static boolean optionEnabled;
	/**
	 * With choice equal to 1, a value of 2 makes the confirm key pick altRow instead of defaultRow
	 * when no list row applies.
	 */
	private static int bonusPoints;
	private static int colorNormal;
	private static int colorSelected;
	private static int choice;
	private static int bonus;
	private static int boxY;
	private static char[] scratchChars;
	private static int animStep;
	private static int menuIndex;
	private static int cursorRow;
	private static int cursorCol;
	private static int score2;
	/**
	 * Unlock bits per group of 14 slots.
	 */
	private static int[] levelUnlocks;
	private static int[] itemCosts;
	private static int[] rowOffsets;
	private static byte[][] tileData;
	static int[] itemIds;
	static short[] glyphLengths;
	static short[] digitWidths;
	static byte[] itemFlags;
	static SpriteImage[] sprites;
	static short[][][] collisionMap;
	private static int fallbackSection;
	private static int[] ballIndexes;
	/**
	 * Slot codes read by classifyCode; indexes at or past its length classify as 0.
	 */
	private static int[] cellValues;
	private static boolean confirmExit;
	private static boolean confirmRetry;
	private static int cursorBlink;
	private static Object commonImage;
	private static SpriteImage cellLookup;
	private static SpriteImage boardImage;
	private static SpriteImage bannerImage;
	private static SpriteImage auxSprite;
	private static SpriteImage downArrowSprite;
	private static SpriteImage iconSprite;
	private static SpriteImage bonusSprite;
	/**
	 * Labels of the menu rows.
	 */
	private static char[][] levelNames;
	/**
	 * Action ids of the menu rows.
	 */
	private static int[] logLevels;
	private static int mode;
	/**
	 * Currently selected menu row.
	 */
	private static int boardWidth;
	private static int boardHeight;
	private static int cellSize;
	private static int menuState;
	private static int headerTextId;
	private static int iconWidth;
	/**
	 * Maximum visible menu rows.
	 */
	private static int visibleRows;
	private static int headerY;
	private static int listTop;
	private static int listBottom;
	/**
	 * List scroll offset.
	 */
	private static int scrollTop;
	/**
	 * Accumulates frame deltas; navigation resets it to 0, resetIdleTime sets it to 500,
	 * paintScreen derives the box frame from it and modes 104 and 105 wait for 2500.
	 */
	private static int idleTime;
	private static boolean painted;
	private static int defaultRow;
	private static int altRow;
	/**
	 * Number of menu rows.
	 */
	private static int logCount;
	/**
	 * Action 1 queues screen 2 when this is zero; action 3 decrements it.
	 */
	private static int retries;
	private static boolean touchHeld;
	/**
	 * Digits typed so far for a numeric code.
	 */
	private static int pendingCode;
	/**
	 * Write position in textBuffer, always pointing at the terminating zero after an append.
	 */
	private static int actionCode;
	/**
	 * Shared number conversion buffer.
	 */
	private static char[] numberBuffer;
	private static char[] textBuffer;
	private static int fontHeight;
	private static int lineSpacing;
	/**
	 * Numeric codes that toggle the bits of flags.
	 */
	private static int[] codeValues;
	private static int ballStyle;
	private static int playMode;
	private static int currentRow;
	private static int deathCount;
	private static int moveTimer;
	private static int characterType;
	private static int animTimer;
	public static boolean musicOn;
	private static int flags;
	private static int bannerType;
	private static int bannerTextId;
	private static int bestScore;
	private static boolean cheat;
	private static boolean muted;
	private static boolean vibrateOn;
	private static int nextState;
	/**
	 * MIDlet instance.
	 */
	private static ultbbreak2 instance;
	public static int screenHeight;
	private static int screenWidth;
	private static boolean demoEnabled;
	/**
	 * Left soft label.
	 */
	private static char[] leftSoftLabel;
	/**
	 * Right soft label.
	 */
	private static char[] rightSoftLabel;
	private static String exitMessage;
	private static String demoUrl;
	private static char[] blockedRows;
	private static boolean firstRun;
	private static boolean boostActive;
	private static int inputMask;
	/**
	 * A value of -1 disables the confirm key on list screens.
	 */
	private static int leftArrow;
	private static int difficulty;
	private static int animTick;
	private static int bonusValue;
	private static int bonusCount;

	/**
	 * Handles input each frame.
	 * @param delta time delta from canvas loop
	 */
	private static void handleInput(int delta) {
		int action = 0;
		int direction = 0;
		idleTime += delta;
		if (hasPending()) {
			updateView();
		}
		if (exiting) {
			handleKeys(delta);
		}
		switch (mode) {
		case 1:
			{
				// Bit 0x200 restarts code entry, even after a finished code has left pendingCode
				// at -1.
				if ((inputMask & 0x200) != 0) {
					pendingCode = 0;
					break;
				}
				int key;
				if (pendingCode != -1 && (key = inputMask & 0x1ff800) != 0) {
					// Each digit shifts the code one decimal place. Because of the fallthrough,
					// key 0x800 adds 9 and key 0x80000 adds 1, so 0x1000 then 0x800 from 0 give 8
					// and then 89. Bit 0x100000, or several bits at once, reaches default and adds
					// 0.
					pendingCode *= 10;
					// Digit keys fall through so each adds its digit value
					switch (key) {
					case 0x800:
						pendingCode++;
					case 0x1000:
						pendingCode++;
					case 0x2000:
						pendingCode++;
					case 0x4000:
						pendingCode++;
					case 0x8000:
						pendingCode++;
					case 0x10000:
						pendingCode++;
					case 0x20000:
						pendingCode++;
					case 0x40000:
						pendingCode++;
					case 0x80000:
						pendingCode++;
						break;
					default:
						break;
					}
					// Four or more digits end entry: a matching code toggles its flag bit and sets
					// one of two states, depending on whether the bit is now set. Then -1 blocks
					// more digits.
					if (pendingCode >= 1000) {
						for (int i = 0; i < codeValues.length; i++) {
							if (pendingCode == codeValues[i]) {
								setNextState(((flags ^= 1 << i) & 1 << i) != 0 ? 721748465 : 721748466);
							}
						}
						pendingCode = -1;
					}
				}
				break;
			}
		case 15:
		case 16:
			return;
		case 45:
			// Only bit 0x200000 leaves this screen, back to mode 1.
			if ((inputMask & 0x200000) != 0) {
				switchState(1, 0, 0);
				commitState();
				return;
			}
			return;
		case 100:
			// Loading runs only after paintScreen has set painted, so this screen has been drawn
			// once. Resources then load in this order before mode 1 starts.
			if (painted) {
				initDisplay();
				loadImages();
				loadTexts();
				loadSounds();
				loadLevels();
				loadRecords();
				if (demoEnabled && bonusCount > 0) {
					if (hasRecord(1)) {
						byte[] record;
						// A stored record overrides bonusCount, and its first byte is
						// sign-extended to int.
						bonusValue = (record = readRecord(1, 1))[0];
					} else {
						bonusValue = bonusCount;
					}
					if (bonusValue > 0) {}
				}
				switchState(1, 0, 0);
				return;
			}
			return;
		case 103:
			if (inputMask != 0) {
				switchState(100, 0, 0);
				return;
			}
			return;
		case 104:
			// The screen stays until idleTime reaches 2500 or any key bit is set, then moves to
			// 103.
			if (idleTime < 2500 && inputMask == 0) {
				return;
			}
			switchState(103, 0, 0);
			return;
		case 105:
			{
				int done = inputMask == 0 && idleTime < 2500 ? 0 : 1;
				if (done != 0) {
					switchState(103, 0, 0);
				}
				return;
			}
		case 108:
			// Only bits 0x400000 or 0x10 start play from here; bits in 0x2200000 alone set
			// nextState 3.
			if ((inputMask & 0x400000) == 0 && (inputMask & 0x10) == 0) {
				if ((inputMask & 0x2200000) != 0) {
					nextState = 3;
					return;
				}
				return;
			}
			if (demoEnabled) {
				exiting = false;
				sendCounter();
				commitState();
				boardWidth = cellSize;
			}
			// Starts from row 0's item, on the same path that action 13 takes for the selected
			// row.
			currentRow = getItemCost(0);
			prepareScreen();
			initLevel(4);
			nextState = 2;
			return;
		default:
			break;
		}
		// Moving back wraps: with 5 rows, row 0 gives (0 + 5 - 1) % 5 = 4. Adding logCount first
		// keeps the operand non-negative.
		if ((inputMask & 0x100) != 0) {
			if (!exiting && logCount > 0) {
				boardWidth = (boardWidth + logCount - 1) % logCount;
				idleTime = 0;
			}
		} else if ((inputMask & 0x80) != 0) {
			if (!exiting && logCount > 0) {
				boardWidth = (boardWidth + 1) % logCount;
				idleTime = 0;
			}
		} else if ((inputMask & 0x400010) != 0 && leftArrow != -1) {
			if (logCount > 0 && !exiting) {
				action = logLevels[boardWidth];
			} else {
				action = defaultRow;
				if (bonusPoints == 2 && choice == 1) {
					action = altRow;
				}
			}
		} else if ((inputMask & 0x40) != 0 && touchHeld) {
			direction = -1;
			action = logLevels[boardWidth];
		} else if ((inputMask & 0x20) != 0 && touchHeld) {
			direction = 1;
			action = logLevels[boardWidth];
		} else if ((inputMask & 0x2200000) != 0 && mode != 106 && mode != 110 && mode != 111) {
			action = altRow;
		} else if (mode == 13 && boostActive && (inputMask & 0x200) != 0) {
			cheat = !cheat;
			updateView();
		}
		// Re-clamped every frame, after the selection may have moved.
		clampScroll();
		// Actions above 1000 open the screen with that offset
		if (action > 1000 && direction == 0) {
			// For example, id 1014 queues state 14.
			queueState(action - 1000);
			return;
		}
		switch (action) {
		case -3:
			showError(exitMessage);
			instance.notifyDestroyed();
			return;
		case -2:
			muted = false;
			switchState(105, 0, 0);
			return;
		case -1:
			muted = true;
			switchState(105, 0, 0);
			return;
		case 1:
			if (retries == 0) {
				queueState(2);
				return;
			}
			commitState();
			return;
		case 2:
			nextState = 3;
			return;
		case 3:
			// Leaving a playMode 4 game saves it first; then one retry is spent and the board is
			// reset, and demo builds queue screen 45.
			if (playMode == 4) {
				saveState(true);
			}
			retries--;
			commitState();
			resetBoard();
			if (demoEnabled) {
				queueState(45);
				return;
			}
			break;
		case 4:
			stopSound();
			prepareScreen();
			playMode = 4;
			// Copies menuIndex, cursorRow and cursorCol into deathCount, currentRow and moveTimer
			// before initGame.
			deathCount = menuIndex;
			currentRow = cursorRow;
			moveTimer = cursorCol;
			initGame();
			nextState = 2;
			return;
		case 5:
			resetSettings();
			loadSettings();
			switchState(7, 0, 0);
			return;
		case 6:
			commitState();
			// For character types 8 and 9, animTimer is set to 8 unless bannerType is not -1 and
			// bannerTextId equals 1644102001.
			if ((characterType == 9 || characterType == 8) && (bannerType == -1 || bannerTextId != 1644102001)) {
				animTimer = 8;
			}
			nextState = 2;
			return;
		case 7:
			// The assignment flips muted and the branch tests the new value.
			if (muted = !muted) {
				setNextState(721748466);
			} else {
				cursorBlink = 0;
				stopSound();
			}
			resetIdleTime();
			loadSettings();
			return;
		case 8:
			// Vibrate toggle.
			if (vibrateOn = !vibrateOn) {
				stopSound();
				// Turning vibration on calls vibrate(200) at once; both branches stop sound first.
				vibrate(200);
			} else {
				stopSound();
			}
			resetIdleTime();
			loadSettings();
			return;
		case 9:
			if (demoEnabled) {
				exiting = false;
				sendCounter();
			}
			prepareScreen();
			// Actions 9 to 12 call initLevel with 0 to 3; action 13 uses 4 and takes currentRow
			// from the selected row.
			initLevel(0);
			nextState = 2;
			return;
		case 10:
			prepareScreen();
			initLevel(1);
			nextState = 2;
			return;
		case 11:
			prepareScreen();
			initLevel(2);
			nextState = 2;
			return;
		case 12:
			prepareScreen();
			initLevel(3);
			nextState = 2;
			return;
		case 13:
			stopSound();
			if (demoEnabled) {
				exiting = false;
				sendCounter();
				commitState();
				boardWidth = cellSize;
			}
			currentRow = getItemCost(boardWidth);
			prepareScreen();
			initLevel(4);
			nextState = 2;
			return;
		case 14:
			// The selected row is taken as a group number: group 2 starts at slot 2 * 14 + 1 = 29.
			currentRow = rowStartIndex(boardWidth);
			queueState(14);
			return;
		case 15:
			ballStyle = boardWidth;
			queueState(12);
			return;
		case 16:
			commitState();
			queueState(13);
			return;
		case 17:
			// The target depends on the current screen: on 13, row 3 opens 23 and other rows open
			// 22; on 14, rows 10 and up open 25 and other rows open 24.
			switch (mode) {
			case 13:
				if (boardWidth == 3) {
					queueState(23);
					return;
				}
				queueState(22);
				return;
			case 14:
				if (boardWidth >= 10) {
					queueState(25);
					return;
				}
				queueState(24);
				break;
			default:
				break;
			}
			return;
		case 40:
			showError(new String((char[]) null));
			return;
		case 41:
			prepareScreen();
			queueState(1);
			return;
		case 42:
			showError(demoUrl);
			return;
		case 100:
			// Actions 100 to 106 differ only in difficulty (100 gives 0, 102 gives 1, 103 gives 2,
			// 101 gives 3, 104 to 106 give 4 to 6). Each shows screen 111 on a first run, else
			// 106.
			difficulty = 0;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 101:
			difficulty = 3;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 102:
			difficulty = 1;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 103:
			difficulty = 2;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 104:
			difficulty = 4;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 105:
			difficulty = 5;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			return;
		case 106:
			difficulty = 6;
			confirmExit = false;
			confirmRetry = false;
			initGameState();
			prepareScreen();
			if (firstRun) {
				switchState(111, 0, 0);
				return;
			}
			switchState(106, 0, 0);
			break;
		case 110:
			return;
		case 111:
			switchState(106, 0, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Clamps scroll to list bounds.
	 */
	private static void clampScroll() {
		if (boardWidth < scrollTop) {
			scrollTop = boardWidth;
		}
		// With visibleRows 4, selection 6 and scrollTop 0, scrollTop becomes 6 - 4 + 1 = 3, so
		// rows 3 to 6 show.
		if (boardWidth >= scrollTop + visibleRows) {
			scrollTop = boardWidth - visibleRows + 1;
		}
		// Caps scrollTop at logCount minus visibleRows, and at 0 when every row fits.
		scrollTop = Math.min(scrollTop, Math.max(0, logCount - visibleRows));
	}

	/**
	 * Computes row height (text plus padding).
	 */
	private static int getRowHeight() {
		// Font height plus 10 pixels; paintScreen draws each box 2 pixels shorter, leaving a gap
		// between rows.
		return fontHeight + 2 + 6 + 2;
	}

	/**
	 * Fills a triangle widening downwards (dir > 0) or upwards (dir < 0).
	 */
	private static void fillTriangle(Graphics g, int x, int y, int dir, int c) {
		// Row k is 2k + 1 pixels wide and centred on x, for |dir| rows: dir 3 draws widths 1, 3
		// and 5 going down from y, and dir 0 draws nothing.
		int h = 0;
		g.setColor(c);
		while (dir != 0) {
			g.fillRect(x - h, y, (h << 1) + 1, 1);
			h++;
			if (dir > 0) {
				dir--;
				y++;
				continue;
			}
			dir++;
			y--;
		}
	}

	/**
	 * Main paint entry; renders based on mode.
	 */
	private static void paintScreen(Graphics g) {
		// Setting painted is what lets mode 100 in handleInput start loading.
		painted = true;
		switch (mode) {
		case 0:
			return;
		case 45:
			drawTitle(g);
			// The label swaps sides with GameCanvas.active; 36 and 40 equal Graphics BOTTOM|LEFT
			// and BOTTOM|RIGHT.
			drawText(g, commonImage, getText(1644102037), GameCanvas.active ? 0 : screenWidth, screenHeight,
					GameCanvas.active ? 36 : 40);
			break;
		case 100:
			drawTitle(g);
			return;
		case 103:
			{
				fillBackground(g, 1574490);
				bannerImage.draw(g, screenWidth / 2, screenHeight / 2, 3);
				if (demoEnabled) {
					// The demo line sits one and a quarter line spacings above the three-quarter
					// line.
					int y = screenHeight * 3 / 4 - (lineSpacing + (lineSpacing >> 2));
					drawText(g, commonImage, getText(1644102031), screenWidth >> 1, y, 17);
				}
				// The prompt blinks, shown for ticks 0 to 8 of every 16.
				if (animTick % 16 <= 8) {
					char[] chs = getText(1644102032);
					if (textWidth(chs, 0, chs.length) <= screenWidth) {
						drawText(g, commonImage, chs, screenWidth >> 1, screenHeight * 3 / 4, 17);
						return;
					}
					// Too wide: wrap at spaces into several lines
					try {
						Vector list = new Vector();
						String str = new String(chs);
						int lastSpace = 0;
						int lineStart = 0;
						// Greedy wrap: lineStart marks the current line and lastSpace the last
						// break that still fits. When a segment reaches screenWidth, the line up
						// to lastSpace is emitted, and a single overlong word is emitted alone.
						while (true) {
							int space;
							if ((space = str.indexOf(" ", lastSpace + 1)) < 0) {
								char[] rest = str.substring(lineStart).trim().toCharArray();
								// At the end, an overflowing tail is split once more at lastSpace.
								if (textWidth(rest, 0, rest.length) > screenWidth && lastSpace != lineStart) {
									list.addElement(str.substring(lineStart, lastSpace).trim().toCharArray());
									list.addElement(str.substring(lastSpace).trim().toCharArray());
								} else {
									list.addElement(rest);
								}
								// Lines start at three quarters of the height but move up so that
								// the last one ends 2 pixels above the bottom.
								int y = Math.min(screenHeight * 3 / 4, screenHeight - lineSpacing * list.size() - 2);
								int line = 0;
								while (line < list.size()) {
									char[] text = (char[]) list.elementAt(line);
									drawText(g, commonImage, text, screenWidth >> 1, y, 17);
									line++;
									y += lineSpacing;
								}
								list.removeAllElements();
								return;
							}
							char[] part = str.substring(lineStart, space).trim().toCharArray();
							if (textWidth(part, 0, part.length) >= screenWidth) {
								if (lastSpace <= lineStart) {
									list.addElement(part);
									lastSpace = space;
									lineStart = space;
									continue;
								}
								list.addElement(str.substring(lineStart, lastSpace).trim().toCharArray());
								lineStart = lastSpace;
								continue;
							}
							lastSpace = space;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				return;
			}
		case 104:
			fillBackground(g, 16777215);
			((SpriteImage) null).draw(g, screenWidth / 2, screenHeight / 2, 3);
			return;
		case 105:
			fillBackground(g, 0);
			boardImage.draw(g, screenWidth / 2, screenHeight / 2, 3);
			return;
		case 106:
		case 110:
			fillBackground(g, 1574490);
			break;
		case 107:
			drawTitle(g);
			break;
		case 108:
			drawTitle(g);
			drawText(g, commonImage, leftSoftLabel, GameCanvas.active ? screenWidth : 0, screenHeight,
					GameCanvas.active ? 40 : 36);
			drawText(g, commonImage, rightSoftLabel, GameCanvas.active ? 0 : screenWidth, screenHeight,
					GameCanvas.active ? 36 : 40);
			break;
		default:
			drawTitle(g);
			break;
		}
		int itemHeight = getRowHeight();
		if (headerTextId != 0) {
			drawText(g, commonImage, getText(headerTextId), screenWidth / 2, headerY, 17);
		}
		drawArrows(g, cellLookup, 0);
		if (mode != 15 && mode != 16) {
			// Rows are centred between listTop and listBottom: with 40 and 200, itemHeight 20 and
			// 4 rows, y is (240 - 80) / 2 = 80.
			int count = Math.min(visibleRows, logCount);
			int y = (listTop + listBottom - itemHeight * count) / 2;
			if (logCount > 0) {
				auxSprite.draw(g, screenWidth / 2, y - 2, 33);
				downArrowSprite.draw(g, screenWidth / 2, y + itemHeight * count, 17);
				int boxWidth = iconWidth + 6;
				int x = (screenWidth - boxWidth) / 2;
				// The box animation frame advances every 200 units of idleTime.
				int frame = idleTime / 200;
				for (int j = 0; j < count; j++) {
					int index = (scrollTop + j) % logCount;
					int fcol = index == boardWidth ? 16236052 : 6494323;
					// On mode 1 with blockedRows set, unselected rows with ids -3, 1101 or 1102
					// get their own colour.
					if (blockedRows != null && mode == 1 && index != boardWidth
							&& (logLevels[index] == -3 || logLevels[index] == 1102 || logLevels[index] == 1101)) {
						fcol = 15818161;
					}
					drawBox(g, x, y, boxWidth, itemHeight - 2, index == boardWidth, frame, fcol);
					// These rows blink
					if (logLevels[index] != 1102 && logLevels[index] != -3 && logLevels[index] != 1101
							|| animTick % 14 < 7) {
						drawText(g, commonImage, levelNames[index], screenWidth / 2, y + 3 + 1, 17);
					}
					switch (logLevels[index]) {
					case 13:
						{
							// Unlock mark: item 17 is in group (17 - 1) / 14 = 1, which starts at
							// 15, so bit 2 of levelUnlocks[1] is tested. Group 0 uses bits 0 to
							// 14.
							int item = getItemCost(index);
							int group = (item - 1) / 14;
							int bit = item - rowStartIndex(group);
							if ((levelUnlocks[group] & 1 << bit) != 0) {
								bonusSprite.draw(g, x + boxWidth - 4, y + (itemHeight - 2) / 2, 10);
							}
							break;
						}
					case 17:
						iconSprite.draw(g, x + 3 + 4, y + (itemHeight - 2) / 2, 6);
						break;
					default:
						break;
					}
					y += itemHeight;
				}
			}
		}
	}

	private static void resetIdleTime() {
		updateView();
		// A settings toggle sets 500 here, whereas navigation resets idleTime to 0.
		idleTime = 500;
	}

	/**
	 * Start index for a level group (first used slot index).
	 */
	private static int rowStartIndex(int x) {
		// Group 0 covers slots 0 to 14 and group x starts at 14x + 1, so group 1 covers slots 15
		// to 28.
		if (x == 0) {
			return 0;
		}
		return x * 14 + 1;
	}

	/**
	 * Counts the slots from x back to the start of its group whose code classifies as 0.
	 */
	private static int countZeroFlags(int x) {
		// Walks down from x, excluding the group start: for x 20, the start is 15, so slots 20 to
		// 16 are checked.
		int start = rowStartIndex((x - 1) / 14);
		int count = 0;
		for (; x > start; x--) {
			if (classifyCode(x) == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Maps the code at a slot to a type from 1 to 4, or 0 if none.
	 */
	private static int classifyCode(int x) {
		// Codes other than those listed also give 0.
		if (x < cellValues.length) {
			switch (cellValues[x]) {
			case 587399602:
			case 587399607:
			case 587399620:
			case 587399634:
			case 587399648:
				return 1;
			case 587399612:
			case 587399626:
			case 587399640:
			case 587399654:
				return 2;
			case 587399613:
			case 587399627:
			case 587399641:
			case 587399655:
				return 3;
			case 587399614:
			case 587399628:
			case 587399642:
			case 587399656:
				return 4;
			default:
				break;
			}
		}
		return 0;
	}

	/**
	 * Fills screen with background color.
	 */
	private static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Initializes the text buffer.
	 */
	private static void initTextBuffer() {
		// Holds 1200 usable characters plus the terminating zero.
		textBuffer = new char[1201];
	}

	/**
	 * Appends a character to the text buffer.
	 */
	private static void appendChar(char addition) {
		// Writing a zero after every append keeps the buffer readable by charsLength.
		textBuffer[actionCode++] = addition;
		textBuffer[actionCode] = '\0';
	}

	/**
	 * Appends characters to the text buffer.
	 */
	private static void appendChars(char[] addition) {
		// Copies only the characters before the first zero in addition.
		int length = charsLength(addition);
		System.arraycopy(addition, 0, textBuffer, actionCode, length);
		actionCode += length;
		textBuffer[actionCode] = '\0';
	}

	/**
	 * Appends a string to the text buffer.
	 */
	private static void appendString(String addition) {
		for (int i = 0; i < addition.length(); i++) {
			textBuffer[actionCode++] = addition.charAt(i);
		}
		textBuffer[actionCode] = '\0';
	}

	/**
	 * Writes the decimal digits of a number into the shared buffer, zero-terminated.
	 */
	private static char[] intToChars(int x) {
		// Example: -45 writes '-', counts 2 digits and puts the zero at index 3, then writes '5'
		// at index 2 and '4' at index 1. The do-while makes 0 a single digit.
		int offset = 0;
		if (x < 0) {
			x = -x;
			offset++;
			numberBuffer[0] = '-';
		}
		int rest = x;
		int digits = 0;
		do {
			rest /= 10;
			digits++;
		} while (rest > 0);
		numberBuffer[offset + digits] = '\0';
		while (digits-- > 0) {
			numberBuffer[offset + digits] = (char) (48 + x % 10);
			x /= 10;
		}
		return numberBuffer;
	}

	/**
	 * Returns length up to '\0' or the array length.
	 */
	private static int charsLength(char[] x) {
		for (int i = 0; i < x.length; i++) {
			if (x[i] == '\0') {
				return i;
			}
		}
		return x.length;
	}

	/**
	 * Finds character from start.
	 */
	private static int indexOfChar(char[] x, char c, int start) {
		// Returns -1 if the zero terminator comes before c.
		for (int i = start; i < x.length; i++) {
			if (x[i] == c) return i;
			else if (x[i] == '\0') return -1;
		}
		return -1;
	}

	/**
	 * Reads an int from a packed string at index i.
	 */
	private static int readIntAt(String s, int at) {
		// Each int takes two chars, high 16 bits first: index 3 reads chars 6 and 7.
		return (s.charAt(at << 1) << 16 | s.charAt((at << 1) + 1));
	}

	/**
	 * Reads Boolean.
	 */
	private static boolean parseBoolean(String pr) {
		// The comparison ignores case, and null gives false.
		return pr != null && pr.toLowerCase().equals("true");
	}

	/**
	 * Formats a message by replacing %0s, %1s, ... tokens.
	 */
	private static String formatMessage(String s, String[] actions) {
		// Replaces %0s, %1s and so on in order, then turns any remaining %s into a literal s.
		for (int i = 0; i < actions.length; i++) {
			s = replaceAllOf(s, "%" + i + "s", actions[i]);
		}
		return replaceAllOf(s, "%s", "s");
	}

	/**
	 * Replaces all occurrences of find with replace.
	 */
	private static String replaceAllOf(String value, String find, String replace) {
		int index;
		while ((index = value.indexOf(find)) != -1) {
			// Each hit rebuilds the string, and the next search starts from its beginning.
			value = value.substring(0, index) + replace + value.substring(index + find.length());
		}
		return value;
	}

	/**
	 * Loads all record stores, from the last to the first.
	 */
	private static void loadRecordStores(int x) {
		// Opens stores 2, 1 and 0 in that order, each first without create.
		for (int i = 2; i >= 0; i--) {
			loadRecordStore(recordName(i), false);
		}
	}

	/**
	 * Opens a record store and loads it; if opening fails, retries once with create.
	 */
	private static void loadRecordStore(String name, boolean create) {
		RecordStore store = null;
		try {
			// If opening fails, the catch still passes store to loadStore and then retries once
			// with create set; the create attempt does not retry again.
			loadStore((store = RecordStore.openRecordStore(name, create)));
			return;
		} catch (RecordStoreException e) {
			loadStore(store);
			if (!create) {
				loadRecordStore(name, true);
			}
			return;
		}
	}

}
