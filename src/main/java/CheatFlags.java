import javax.microedition.lcdui.Graphics;

public final class CheatFlags
{
	public static final int[] emptyInts = {};
	private static int[] colors = {};
	private static int[] rewardChances = {};
	private static int[] thresholds = { 0, 1, 3, 17, 24 };
	private static int[] levelIds = {};
	private static int[] messageIds = {
	1644102002, 1644102003, 1644102004, 1644102005, 1644102006, 1644102007, 1644102008,
	1644102009, 1644102010, 1644102011, 1644102012, 1644102013, 1644102014, 1644102015, 1644102016, 1644102017 };
	public static final int[] musicIds;
	private static int maxScrollSpeed = 325;
	private static int decayRate = 25;
	public static Object imageSet;
	private static int tickCount;
	private static int lastSpawnTick;
	private static int nextSpawnTime;
	private static int nextPulseTime;
	public static int scrollOffset;
	public static int difficulty;
	public static int mode;
	public static int levelIndex;
	private static int selectedIndex;
	private static int lives;
	private static boolean levelDone;
	private static int failCount;
	private static boolean hasBonus;
	private static int roundScore;
	private static int timeBonus;
	private static int roundTotal;
	private static int totalScore;
	private static boolean scoreMilestone;
	public static int state;
	private static int pendingState = -1;
	public static boolean paused;
	private static boolean stateChanged;
	private static int enemyBonus;
	private static int noHitBonus;
	private static int pendingState2;
	private static int summaryId;
	public static int flags;
	private static int comboCounter;
	private static int comboIndex;
	private static int rowShift;
	private static int currentPhase;
	private static int gridSize;
	private static boolean easyMode;
	private static boolean startHint;
	private static boolean startFlag;
	private static int slowUntil;
	private static int fastUntil;
	private static int pauseTimer;
	private static int messageTimer;
	private static int messageArg;
	private static int messageElapsed;
	private static int messageDuration;
	private static int modeTimer;
	private static int pulseTimer;
	private static int flipSide;
	private static int comboLevel;
	private static int specialCell;
	private static int lastEventTick;
	private static int messageId;
	private static int pendingMessage;
	private static int scrollVelocity;
	private static int offsetX;
	private static int height;
	private static boolean needsRestart;
	public static boolean repaintAll;
	private static boolean dirtyFlag;
	private static boolean redrawHud;
	private static boolean redrawBoard;
	private static int hudTop;
	private static int hudHeight;
	private static int hudGap;
	private static int hudWidth;
	private static int[] typeCounts = new int[6];
	private static int shotPower;
	private static int enemyCount;
	private static int[] enemyXFrac = new int[20];
	private static int[] enemyYFrac = new int[20];
	private static int[] enemyAngle = new int[20];
	private static int[] enemyKind = new int[20];
	private static int[] enemyTimer = new int[20];
	private static int[] probeXFrac = new int[5];
	private static int[] probeYFrac = new int[5];
	private static int[] probeKind = new int[5];
	private static int activePhase;
	private static int phaseCounter;
	private static int musicIndex;
	private static int[] pendingCells = new int[10];
	private static int[] pendingCellsCopy = new int[10];
	private static int pendingCount;
	private static int[] cellOffsetX = new int[8];
	private static int[] cellOffsetY = new int[8];
	private static int lineX0;
	private static int lineY0;
	private static int lineX1;
	private static int lineY1;
	private static int minX;
	private static int maxX;
	private static int minY;
	private static int maxY;
	private static int bestDist;
	private static int bestKind;
	private static boolean hasSpecial;
	private static int scoreMultiplier;
	private static int cellsFilled;
	private static int totalCells;
	public static int remainingCells;
	private static int[] randomCells = new int[3];
	private static int[] spriteCellIndex = new int[30];
	private static int[] effectFrames = new int[15];
	private static Sprite bonusSprite = new Sprite();
	public static Sprite playerSprite = new Sprite();
	private static Sprite shadowSprite = new Sprite();
	private static Sprite ballSprite = new Sprite();
	private static Sprite aimSprite = new Sprite();
	private static Sprite[] enemies = new Sprite[20];
	private static Sprite[] spriteSlots = new Sprite[30];
	private static Sprite[] effects = new Sprite[15];
	private static Sprite[] probes = new Sprite[5];
	private static Sprite leftMarker = new Sprite();
	private static Sprite rightMarker = new Sprite();
	private static Sprite scrollSprite = new Sprite();
	private static Sprite trailSprite = new Sprite();
	private static Sprite hudSprite = new Sprite();
	private static Sprite flashSprite = new Sprite();
	private static boolean loaded = false;
	public static boolean soundEnabled = false;
	private static int hudY;
	private static boolean hasPending = false;
	private static int pageIndex = 0;
	public static boolean exitRequested = false;
	public static int playerDrawX;
	public static int playerDrawY;
	private static int spareCounter = 0;
	private static String errorLog = "";

	public static void syncState(final boolean save)
	{
		SaveData.enabled = save;
		SaveData.difficulty = lives;
		SaveData.maxDifficulty = levelIndex;
		SaveData.coins = totalScore;
		Game.relayout();
	}

	private static void setPhase(int value)
	{
		int frame = 66;
		int sound = -1;
		if (value == 0)
		{
			value = ((mode == 4) || (difficulty != 2) ? 36 : 30);
			if (startHint)
			{
				value = 42;
				startHint = false;
			}
			if (currentPhase == 0)
			{
				frame = 122;
			}
		}
		else if (value < currentPhase)
		{
			sound = 265;
		}
		else if (value > currentPhase)
		{
			sound = 266;
		}
		currentPhase = value;
		updateCursor(-1, frame, 66, sound);
		setCameraX(playerSprite.originX);
	}

	private static boolean isOccupied(int index)
	{
		if (SkillLevels.cells[index] == -2)
		{
			--index;
		}
		switch (SkillLevels.cells[index])
		{
			case -1:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 21:
			case 24:
			case 30:
				return false;
			case 22:
				if ((SkillLevels.cellData[index] & 0x100) != 0)
				{
					return true;
				}
				return false;
		}
		return true;
	}

	private static void buildBoard()
	{
		int resId = 0;
		switch (mode)
		{
			case 0:
			case 1:
				resId = 1661141431;
				break;
			case 2:
				resId = 1661141432;
				break;
			case 3:
				resId = 1661141433;
				break;
			case 4:
				resId = Settings.levelTypes[levelIndex];
				break;
		}
		SkillLevels.setLayout(Resources.layoutOf(resId));
		Resources.loadLayout(resId);
		totalCells = 0;
		for (int j = 0; j < 6; ++j)
		{
			typeCounts[j] = 0;
		}
		hasSpecial = false;
		SkillLevels.spriteCount = Math.min(SkillLevels.spriteCount, 30);
		for (int j = 0; j < SkillLevels.spriteCount; ++j)
		{
			final byte b = SkillLevels.cells[j + 676];
			final int n3 = b + 136;
			spriteCellIndex[j] = j + 676;
			spriteSlots[j].setSequence(n3, n3);
			if (isOccupied(j + 676))
			{
				++totalCells;
			}
			switch (b)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					++typeCounts[b];
					break;
				default:
					break;
			}
		}
		for (int j = 0; j < 676; ++j)
		{
			byte b;
			switch (b = SkillLevels.cells[j])
			{
				case -2:
				case -1:
					break;
				case 19:
					SkillLevels.cells[j] = -1;
					SkillLevels.cells[j + 1] = -1;
					addEnemy((j + 1) % 26 * 6 - 3, j / 26 * 6 + 3 - 3, 45, 1, 256);
					break;
				default:
				{
					switch (b)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							++typeCounts[b];
							break;
						case 23:
							hasSpecial = true;
							break;
					}
					final int n4 = b + 136;
					if (SpriteData.frameData[5][n4].length > 1)
					{
						allocSprite(j, n4, n4);
					}
					if (isOccupied(j))
					{
						++totalCells;
					}
					break;
				}
			}
		}
		remainingCells = totalCells;
		DirtyRegions.reset();
	}

	private static int adjustFrame(int n)
	{
		switch (n)
		{
			case 66:
			case 68:
				switch (currentPhase)
				{
					case 36:
						n += 4;
						break;
					case 42:
						n += 8;
						break;
				}
				break;
		}
		return n;
	}

	private static int scaleForSize(int n)
	{
		switch (n)
		{
			case 66:
			case 68:
			case 70:
			case 72:
			case 74:
			case 76:
			case 78:
				if (SkillLevels.flipped)
				{
					n += 28;
					break;
				}
				n += 14;
				break;
			case 122:
				if (SkillLevels.flipped)
				{
					n = 124;
					break;
				}
				break;
			case 128:
			case 130:
				if (SkillLevels.flipped)
				{
					n = 314;
					break;
				}
				n = 313;
				break;
			case 265:
			case 266:
				if (SkillLevels.flipped)
				{
					n += 4;
					break;
				}
				n += 2;
				break;
		}
		return n;
	}

	private static void updateCursor(final int n, int n2, int n3, final int n4)
	{
		if (n != 1)
		{
			final Sprite sprite = playerSprite;
			final int n5 = adjustFrame(66);
			sprite.setSequence(n5, n5);
			gridSize = playerSprite.getWidth();
		}
		n2 = adjustFrame(n2);
		n3 = adjustFrame(n3);
		if (n != 1)
		{
			playerSprite.setSequence(n2, n3);
			ballSprite.setSequence(n4, (n3 == -1) ? -1 : ballSprite.nextAnim);
		}
		if (n != 0)
		{
			shadowSprite.setSequence(scaleForSize(n2), scaleForSize(n3));
			aimSprite.setSequence(scaleForSize(n4), (n3 == -1) ? -1 : aimSprite.nextAnim);
		}
	}

	private static void resetState()
	{
		needsRestart = false;
		pendingState = 0;
	}

	public static void startGame(final int mode)
	{
		Settings.screenIndex = -1;
		CheatFlags.mode = mode;
		totalScore = 0;
		lives = (((flags & 0x2) != 0x0) ? 10 : 5);
		levelDone = false;
		resetState();
	}

	public static void resume()
	{
		mode = 4;
		lives = SaveData.difficulty;
		levelIndex = SaveData.maxDifficulty;
		totalScore = SaveData.coins;
		resetState();
	}

	private static Sprite allocSprite(final int n, final int n2, final int n3)
	{
		for (int i = SkillLevels.spriteCount; i < 30; ++i)
		{
			if (!spriteSlots[i].isActive())
			{
				spriteSlots[i].setSequence(n2, n3);
				spriteSlots[i].originX = n % 26 * 6;
				spriteSlots[i].originY = n / 26 * 6;
				if (n3 == -1)
				{
					spriteCellIndex[i] = -1;
				}
				else
				{
					spriteCellIndex[i] = n;
					if (spriteSlots[i].isActive() && SkillLevels.cells[n] != -1)
					{
						markDirty(n);
					}
				}
				return spriteSlots[i];
			}
		}
		return null;
	}

	private static void allocEffect(final int originX, final int originY, final int n, final int n2)
	{
		for (int i = 0; i < 15; ++i)
		{
			if (!effects[i].isActive())
			{
				effects[i].originX = originX;
				effects[i].originY = originY;
				effects[i].setSequence(n, -1);
				effectFrames[i] = n2;
				break;
			}
		}
	}

	private static void allocProbe(int n, final int n2)
	{
		for (int i = 0; i < 5; ++i)
		{
			if (!probes[i].isActive())
			{
				int n3 = 6;
				int n4 = 13;
				if (n >= 676)
				{
					final byte b = SkillLevels.slotKinds[n - 676];
					n = SkillLevels.slotCells[n - 676];
					n3 = 6 + cellOffsetX[b];
					n4 = 13 + cellOffsetY[b];
				}
				probes[i].originX = Math.min(Math.max(9, n % 26 * 6 + n3), 147);
				probes[i].originY = n / 26 * 6 + n4;
				final int n5 = n2 + 271;
				probes[i].setSequence(n5, n5);
				probeXFrac[i] = 0;
				probeYFrac[i] = 0;
				probeKind[i] = n2;
				break;
			}
		}
	}

	private static void clearProbes()
	{
		for (int i = 0; i < 5; ++i)
		{
			if (probes[i].isActive() && probeKind[i] != -1)
			{
				probes[i].setSequence(319, -1);
				probeKind[i] = -1;
			}
		}
	}

	private static void setSpriteKind(final int n, final int n2)
	{
		int n3 = enemyKind[n];
		int loop;
		int start = loop = 179 + n3 * 6;
		if (isEnemy(n))
		{
			switch (n2)
			{
				case 1:
					start = 181 + n3 * 6;
					break;
				case 2:
					start = 183 + n3 * 6;
					break;
				case 3:
					loop = -1;
					start = 183 + n3 * 6;
					break;
			}
		}
		else
		{
			n3 -= 12;
			start = loop = 251 + n3 * 7;
			switch (n2)
			{
				case 1:
					start = 253 + n3 * 7;
					break;
				case 2:
					start = 255 + n3 * 7;
					break;
				case 3:
					loop = -1;
					start = 255 + n3 * 7;
					break;
			}
		}
		enemies[n].setSequence(start, loop);
	}

	private static void setEnemyKind(final int n, final int n2)
	{
		enemyKind[n] = n2;
		setSpriteKind(n, 0);
	}

	private static boolean isEnemy(final int n)
	{
		return enemyKind[n] != 12 && enemyKind[n] != 13;
	}

	private static void setAllEnemies(final int n)
	{
		for (int i = 0; i < enemyCount; ++i)
		{
			if (isEnemy(i))
			{
				enemyKind[i] = n;
				setSpriteKind(i, 0);
			}
		}
	}

	private static void addEnemy(final int originX, final int originY, final int angle, final int kind, final int timer)
	{
		if (enemyCount < 20)
		{
			enemyTimer[enemyCount] = timer;
			enemies[enemyCount].originX = originX;
			enemies[enemyCount].originY = originY;
			enemyXFrac[enemyCount] = 0;
			enemyYFrac[enemyCount] = 0;
			enemyAngle[enemyCount] = angle;
			enemyKind[enemyCount] = kind;
			setSpriteKind(enemyCount, (mode == 4) ? 1 : 0);
			++enemyCount;
		}
	}

	private static int computeAngle(int kind, int n2)
	{
		final int originX = enemies[n2].originX;
		final int min = playerSprite.originX - currentPhase / 2 - 3;
		final int max = playerSprite.originX + currentPhase / 2 - 1 + 3;
		int n3 = min - 6;
		int n4 = max + 6;
		int min2 = Math.min(Math.max(min, originX), max);
		if (kind == 7 || kind == 8)
		{
			int n5 = enemies[n2].originY - (playerSprite.originY - 3);
			if (kind == 8)
			{
				n5 = enemies[n2].originY - (shadowSprite.originY - 3);
			}
			if (originX < playerSprite.originX)
			{
				min2 = Math.max(n3, min - 1 - n5);
			}
			else
			{
				min2 = Math.min(n4, max + 1 + n5);
			}
		}
		int n6 = Trig.acos((n4 - min2) * 1945 / (n4 - n3) - 972);
		if (SkillLevels.flipped && kind == 6)
		{
			n6 = (360 - n6) % 360;
		}
		n6 = (n6 + 180) % 360;
		if (isEnemy(n2))
		{
			n6 = clampAngle(n6);
		}
		return n6;
	}

	private static void showMessage(final int id, final int duration)
	{
		// a running timed message queues the new one
		if (messageTimer != -1 && messageTimer != Integer.MAX_VALUE)
		{
			pendingMessage = id;
			messageArg = duration;
			return;
		}
		messageId = id;
		messageTimer = duration;
		messageDuration = TextRenderer.textWidth(Resources.text(id));
		messageElapsed = 0;
		messageArg = -1;
	}

	private static void initLevel()
	{
		setCameraX(78);
		currentPhase = 0;
		stopPhases();
		setPhase(0);
		scrollVelocity = 0;
		comboCounter = 0;
		comboIndex = 0;
		lastEventTick = -500;
		shotPower = 256;
		scoreMultiplier = 1;
		cellsFilled = 0;
		comboLevel = 0;
		easyMode = (mode == 1 || mode == 2);
		slowUntil = 0;
		fastUntil = 0;
		cancelTimer();
		showMessage(1644102001, Integer.MAX_VALUE);
		if (mode == 4)
		{
			addEnemy(playerSprite.originX, playerSprite.originY - 3, 0, (SkillLevels.bonusTier == 0) ? 0 : (3 + SkillLevels.bonusTier - 1), 0);
		}
	}

	private static boolean checkHorizontal(final int kind, final int x, final int low, final int high)
	{
		if (lineX1 != lineX0 && x >= minX && x <= maxX)
		{
			int dx;
			if ((dx = x - lineX0) > 0)
			{
				--dx;
			}
			if (dx < 0)
			{
				++dx;
			}
			final int dy = dx * (lineY1 - lineY0) / (lineX1 - lineX0);
			int dist;
			if (lineY0 + dy >= low && lineY0 + dy <= high && (dist = dx * dx + dy * dy) < bestDist && bestKind != 3)
			{
				bestDist = dist;
				bestKind = kind;
				return true;
			}
		}
		return false;
	}

	private static boolean checkVertical(final int kind, final int y, final int low, final int high)
	{
		if (lineY1 != lineY0 && y >= minY && y <= maxY)
		{
			int dy;
			if ((dy = y - lineY0) > 0)
			{
				--dy;
			}
			if (dy < 0)
			{
				++dy;
			}
			final int dx = dy * (lineX1 - lineX0) / (lineY1 - lineY0);
			int dist;
			if (lineX0 + dx >= low && lineX0 + dx <= high && (dist = dx * dx + dy * dy) < bestDist && bestKind != 3)
			{
				bestDist = dist;
				bestKind = kind;
				return true;
			}
		}
		return false;
	}

	private static void checkPaddle(final int n)
	{
		int n3 = 1;
		if (SkillLevels.flipped && n == shadowSprite.originY)
		{
			n3 = -1;
		}
		checkVertical((n == playerSprite.originY) ? 5 : 6, n - n3 * 3, playerSprite.originX - currentPhase / 2 - 3, playerSprite.originX + currentPhase / 2 - 1 + 3);
		checkHorizontal((n == playerSprite.originY) ? 7 : 8, playerSprite.originX - currentPhase / 2 - 3, n - n3 * 3, n + n3 * 9);
		checkHorizontal((n == playerSprite.originY) ? 7 : 8, playerSprite.originX + currentPhase / 2 - 1 + 3, n - n3 * 3, n + n3 * 9);
	}

	private static void addScore(final int n)
	{
		roundScore += n * scoreMultiplier;
		dirtyFlag = true;
	}

	public static void clearCell(final int n)
	{
		fillCell(n, -1);
	}

	private static void markDirty(final int n)
	{
		DirtyRegions.addDirtyRect(n % 26 * 6, n / 26 * 6, 15, 9);
	}

	private static void placeAt(final int n, final int n2)
	{
		int n5;
		int n6;
		if (n >= 676)
		{
			n5 = (cellX(n - 676) + 3) / 6;
			n6 = (cellY(n - 676) + 3) / 6;
		}
		else
		{
			n5 = n % 26;
			n6 = n / 26;
		}
		allocSprite(Math.max(8, n6) * 26 + Math.max(3, Math.min(n5, 21)), n2, -1);
	}

	private static void fillCell(int n, final int n2)
	{
		byte b;
		if ((b = SkillLevels.cells[n]) == -2)
		{
			b = SkillLevels.cells[--n];
		}
		if (n2 == -1)
		{
			switch (b)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				{
					if (--typeCounts[b] == 0)
					{
						for (int i = 0; i < 676 + SkillLevels.spriteCount; ++i)
						{
							if (SkillLevels.cells[i] == (b + 7))
							{
								fillCell(i, -1);
							}
						}
					}
					if (mode == 4)
					{
						addScore(20);
						break;
					}
					int n3 = "".charAt(b);
					if (mode == 1 && enemyCount == 2)
					{
						n3 <<= 1;
					}
					addScore(n3);
					break;
				}
				case 6:
				{
					addScore(30);
					break;
				}
				case 14:
				{
					addScore(100);
					break;
				}
				case 15:
				case 16:
				case 17:
				case 18:
				{
					addScore(40);
					break;
				}
				case 20:
				{
					addScore(50);
					break;
				}
			}
			++cellsFilled;
		}
		pending:
		{
			if (b == 25)
			{
				if (pendingCount == 0)
				{
					pulseTimer = 250;
				}
				if (pendingCount < 10)
				{
					for (int k = 0; k < pendingCount; ++k)
					{
						if (pendingCells[k] == n)
						{
							break pending;
						}
					}
					pendingCells[pendingCount] = n;
					++pendingCount;
				}
			}
			else if (b != -1)
			{
				if (isOccupied(n))
				{
					--remainingCells;
				}
				b = -1;
				SkillLevels.cells[n] = -1;
				if (n < 676)
				{
					SkillLevels.cells[n + 1] = -1;
					for (int l = SkillLevels.spriteCount; l < 30; ++l)
					{
						if (getSlotId(l) == n)
						{
							spriteSlots[l].reset();
						}
					}
				}
				else
				{
					spriteSlots[n - 676].reset();
				}
			}
		}
		if (n2 != -1)
		{
			SkillLevels.cells[n] = (byte)n2;
			if (n < 676)
			{
				SkillLevels.cells[n + 1] = -2;
			}
			if (b == -1 && isOccupied(n))
			{
				++remainingCells;
			}
			final int n5 = n2 + 136;
			if (n >= 676)
			{
				spriteSlots[n - 676].setSequence(n5, n5);
			}
			else if (SpriteData.frameData[5][n5].length > 1)
			{
				allocSprite(n, n5, n5);
			}
		}
		if (n < 676)
		{
			markDirty(n);
		}
		if (!hasSpecial)
		{
			final int previous = scoreMultiplier;
			switch (cellsFilled)
			{
				case 6:
					scoreMultiplier = 2;
					break;
				case 12:
					scoreMultiplier = 3;
					break;
				case 18:
					scoreMultiplier = 4;
					break;
			}
			if (scoreMultiplier > previous)
			{
				placeAt(n, 303 + scoreMultiplier - 2);
				if (!SaveData.tutorialDone)
				{
					SaveData.tutorialDone = true;
					pendingState = 7;
					return;
				}
				showMessage(1644101962, 0);
			}
		}
	}

	private static boolean isPassable(int n)
	{
		byte b;
		if ((b = SkillLevels.cells[n]) == -2)
		{
			b = SkillLevels.cells[--n];
		}
		switch (b)
		{
			case -1:
			case 30:
				return false;
			case 24:
				if (n != specialCell)
				{
					return true;
				}
				return false;
		}
		return true;
	}

	private static void setAllEnemiesByFlags(final int n)
	{
		for (int i = 0; i < 676 + SkillLevels.spriteCount; ++i)
		{
			switch (SkillLevels.cells[i])
			{
				case 21:
					if ((n & 1 << SkillLevels.cellData[i]) != 0x0)
					{
						fillCell(i, 30);
					}
					break;
				case 30:
					if ((n & 1 << SkillLevels.cellData[i]) != 0x0)
					{
						fillCell(i, 21);
					}
					break;
			}
		}
	}

	private static void activateCell(int n)
	{
		if (SkillLevels.cells[n] == -2)
		{
			--n;
		}
		switch (SkillLevels.cells[n])
		{
			case 13:
				pickRandomBit(n);
				fillCell(n, -1);
				return;
			case 20:
				triggerCell(n, 2);
				return;
			case 22:
				setAllEnemiesByFlags(SkillLevels.cellData[n]);
				break;
		}
		if (isOccupied(n))
		{
			fillCell(n, -1);
		}
	}

	private static void triggerCell(final int n, final int n2)
	{
		fillCell(n, -1);
		if (n < 676)
		{
			scanRadius(n % 26 * 6 + 6, n / 26 * 6 + 3, 2);
			return;
		}
		scanRadius(cellX(n - 676) + 6, cellY(n - 676) + 3, 2);
	}

	private static void scanRadius(final int n, final int n2, final int n3)
	{
		allocEffect(n, n2, 117, n3);
	}

	private static void scanArea(final int originX, final int originY, final int n7)
	{
		final int r = 6 * (n7 * 4 + 1) / 4;
		final int n3 = (originX - 3) / 6;
		final int n4 = originY / 6;
		for (int i = -n7; i <= n7; ++i)
		{
			final int n5 = n7 - Math.abs(i);
			for (int j = -n5; j <= n5 + 1; ++j)
			{
				final int n8 = n3 + j;
				final int n9 = n4 + i;
				if (n8 >= 0 && n8 < 26 && n9 >= 0 && n9 < 26)
				{
					activateCell(n9 * 26 + n8);
				}
			}
		}
		for (int k = 0; k < SkillLevels.spriteCount; ++k)
		{
			final int n10 = cellX(k) + 6;
			final int n11 = cellY(k) + 3;
			if (Math.abs(n10 - originX) + Math.abs(n11 - originY) <= r)
			{
				activateCell(k + 676);
			}
		}
	}

	private static void fillCellRing(final int n, final boolean b)
	{
		if (!isOccupied(n))
		{
			++remainingCells;
		}
		SkillLevels.cells[n] = 20;
		fillCell(n, -1);
		for (int i = 0; i < 6; ++i)
		{
			final int n3 = n / 26 + ((i < 4) ? ((i & 0x2) - 1) : 0);
			final int n4 = n % 26 + ((i < 4) ? (i & 0x1) : (i * 3 - 13));
			if (n4 >= 0 && n4 < 26 && n3 >= 0 && n3 < 26)
			{
				int n5 = n3 * 26 + n4;
				byte b2;
				if ((b2 = SkillLevels.cells[n5]) == -2)
				{
					b2 = SkillLevels.cells[--n5];
				}
				boolean b3 = b2 >= 0 && b2 <= 5;
				if (b2 == 13)
				{
					pickRandomBit(n5);
					b3 = true;
				}
				if (b3)
				{
					if (b)
					{
						SkillLevels.cells[n5] = 25;
					}
					fillCell(n5, -1);
				}
			}
		}
		allocEffect(n % 26 * 6 + 6, n / 26 * 6 + 3, 119, 2);
	}

	public static void pickRandomBit(final int n)
	{
		int n2;
		int bit;
		if ((n2 = (SkillLevels.cellData[n] & 0xFFFF)) != 0 && n2 != 65535)
		{
			int n3 = 0;
			for (int i = n2; i > 0; i >>= 1)
			{
				n3 += (i & 0x1);
			}
			int n4 = Utils.nextRandom(n3) + 1;
			int index = -1;
			for (; n4 > 0; --n4)
			{
				do
				{
					++index;
				}
				while ((n2 & 1 << index) == 0x0);
			}
			bit = index;
		}
		else
		{
			bit = -1;
		}
		if (bit != -1)
		{
			allocProbe(n, bit);
		}
	}

	private static int clampAngle(int n)
	{
		if (n == 270 && (messageTimer == -1 || messageId != 1644102001))
		{
			n += (Utils.nextRandom(2) << 1) - 1;
		}
		for (int i = 0; i < 2; ++i)
		{
			n = (Math.min(Math.max(20, n), 340) + 180) % 360;
		}
		return n;
	}

	private static void setEnemyAngle(final int n, final int n2)
	{
		if (isEnemy(n))
		{
			enemyAngle[n] = clampAngle(n2);
			return;
		}
		enemyTimer[n] = -1;
	}

	private static void releaseTarget()
	{
		if (specialCell != -1)
		{
			SkillLevels.cells[specialCell] = 24;
			for (int i = SkillLevels.spriteCount; i < 30; ++i)
			{
				if (getSlotId(i) == specialCell)
				{
					final Sprite sprite = spriteSlots[i];
					final int n = 160;
					sprite.setSequence(n, n);
				}
			}
			specialCell = -1;
		}
	}

	private static boolean moveEnemy(int n, int n2, int n3)
	{
		if (SkillLevels.cells[n3] == -2)
		{
			--n3;
		}
		final byte b = SkillLevels.cells[n3];
		boolean passThrough = false;
		final int n4 = enemyKind[n];
		final boolean piercing = n4 == 2;
		final boolean b2 = n4 == 13;
		if (n4 != 1 || b == 24)
		{
			int n6 = 3 + (b << 1);
			switch (b)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				{
					if (n4 >= 3 && n4 <= 8 && n4 - 3 != b)
					{
						n6 = 121;
						break;
					}
					if (mode != 4 && (b == 0 || b == 4))
					{
						enemyTimer[n] = 384;
						shotPower = 384;
					}
					fillCell(n3, -1);
					break;
				}
				case 6:
				{
					fillCell(n3, -1);
					if (!piercing && !b2)
					{
						fillCell(n3, 2);
						addScore(-20);
						break;
					}
					n6 = 7;
					passThrough = piercing;
					break;
				}
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					if (isEnemy(n))
					{
						setEnemyKind(n, b + 3 - 7);
					}
					break;
				case 13:
				{
					pickRandomBit(n3);
					fillCell(n3, -1);
					break;
				}
				case 14:
				{
					if (!piercing && !b2)
					{
						n6 = 121;
						break;
					}
					fillCell(n3, -1);
					passThrough = piercing;
					break;
				}
				case 15:
				{
					final boolean b3 = bestKind == 9 || bestKind == 10;
					if (!b3 && !piercing && !b2)
					{
						n6 = 121;
						break;
					}
					fillCell(n3, -1);
					passThrough = piercing && !b3;
					break;
				}
				case 16:
				{
					final boolean b4 = bestKind == 11 || bestKind == 12;
					if (!b4 && !piercing && !b2)
					{
						n6 = 121;
						break;
					}
					fillCell(n3, -1);
					passThrough = piercing && !b4;
					break;
				}
				case 17:
				{
					final boolean b5 = bestKind == 13 || bestKind == 9 || bestKind == 11;
					if (!b5 && !piercing && !b2)
					{
						n6 = 121;
						break;
					}
					fillCell(n3, -1);
					passThrough = piercing && !b5;
					break;
				}
				case 18:
				{
					final boolean b6 = bestKind == 14 || bestKind == 10 || bestKind == 12;
					if (!b6 && !piercing && !b2)
					{
						n6 = 121;
						break;
					}
					fillCell(n3, -1);
					passThrough = piercing && !b6;
					break;
				}
				case 20:
				{
					triggerCell(n3, 2);
					break;
				}
				case 21:
					n6 = 121;
					break;
				case 22:
				{
					if ((SkillLevels.cellData[n3] & 0x100) != 0x0)
					{
						fillCell(n3, -1);
					}
					setAllEnemiesByFlags(SkillLevels.cellData[n3]);
					break;
				}
				case 23:
				{
					final int rewardPercent = getPercent();
					fillCell(n3, -1);
					addScore(500);
					if (rewardPercent == 100)
					{
						scoreMultiplier = 4;
						placeAt(n3, 302);
					}
					else if (rewardPercent >= 50)
					{
						scoreMultiplier = ((rewardPercent >= 75) ? 3 : 2);
						placeAt(n3, 303 + scoreMultiplier - 2);
					}
					n6 = 311;
					break;
				}
				case 24:
					if (isEnemy(n))
					{
						releaseTarget();
						// teleport to the linked cell of the same group
						final int group = SkillLevels.cellData[n3] >> 4;
						int target = -1;
						for (int i = 0; i < 676 + SkillLevels.spriteCount; ++i)
						{
							if (SkillLevels.cells[i] == 24 && (SkillLevels.cellData[i] & 0xF) == group)
							{
								target = i;
								break;
							}
						}
						if (target != -1)
						{
							pauseTimer = 5000;
							specialCell = target;
							for (int j = SkillLevels.spriteCount; j < 30; ++j)
							{
								if (getSlotId(j) == target)
								{
									final Sprite sprite = spriteSlots[j];
									final int n14 = 307;
									sprite.setSequence(n14, n14);
								}
							}
							if (target < 676)
							{
								enemies[n].originX = target % 26 * 6 + 6;
								enemies[n].originY = target / 26 * 6 + 3;
							}
							else
							{
								target -= 676;
								enemies[n].originX = cellX(target) + 6;
								enemies[n].originY = cellY(target) + 3;
							}
							n2 = (359 + enemyAngle[n] + (Utils.nextRandom(2) << 1)) % 360;
							bestDist = 0;
						}
						break;
					}
					n6 = -1;
					n2 = -1;
					break;
				case 25:
				{
					fillCellRing(n3, true);
					break;
				}
			}
			if (!piercing && !b2 && n6 != -1)
			{
				if (n3 < 676)
				{
					allocSprite(n3, n6, -1);
				}
				else
				{
					final Sprite sprite2 = spriteSlots[n3 - 676];
					sprite2.setSequence(n6, sprite2.nextAnim);
				}
			}
		}
		if (!piercing && !b2 || SkillLevels.cells[n3] != -1 || passThrough)
		{
			if (n2 != -1)
			{
				setEnemyAngle(n, n2);
				return true;
			}
			return false;
		}
		bestDist = 0;
		return true;
	}

	private static int cellX(final int n)
	{
		final short n2 = SkillLevels.slotCells[n];
		final byte b = SkillLevels.slotKinds[n];
		return n2 % 26 * 6 + cellOffsetX[b];
	}

	private static int cellY(final int n)
	{
		final short n2 = SkillLevels.slotCells[n];
		final byte b = SkillLevels.slotKinds[n];
		return n2 / 26 * 6 + cellOffsetY[b];
	}

	private static void updateEnemies(final boolean b)
	{
		for (int i = 0; i < 8; ++i)
		{
			final int n;
			if ((n = SkillLevels.slotW[i]) > 0)
			{
				int n2 = tickCount % n;
				switch (SkillLevels.slotMotion[i])
				{
					case 0:
						cellOffsetX[i] = Trig.cos(n2 * 360 / n) * SkillLevels.slotH[i] >> 10;
						cellOffsetY[i] = Trig.sin(n2 * 360 / n) * SkillLevels.slotSize[i] >> 10;
						break;
					case 1:
					{
						final int n3 = n / 2;
						if (n2 >= n3)
						{
							n2 = (n3 << 1) - 1 - n2;
						}
						cellOffsetX[i] = n2 * SkillLevels.slotH[i] / n3;
						cellOffsetY[i] = n2 * SkillLevels.slotSize[i] / n3;
						break;
					}
				}
			}
		}
		for (int j = 0; j < SkillLevels.spriteCount; ++j)
		{
			if (spriteSlots[j].isActive())
			{
				final int n5 = spriteCellIndex[j] - 676;
				final short n6 = SkillLevels.slotCells[n5];
				final byte b2 = SkillLevels.slotKinds[n5];
				final int n10 = cellOffsetX[b2] + n6 % 26 * 6;
				final int n11 = cellOffsetY[b2] + n6 / 26 * 6;
				if (b)
				{
					int n12;
					if (spriteSlots[j].nextAnim != -1 && isPassable(n12 = spriteCellIndex[j]))
					{
						// push balls out of a moving block's way
						final int n13 = n10 - spriteSlots[j].originX;
						final int n14 = n11 - spriteSlots[j].originY;
						final int n15 = n10 - 3;
						final int n16 = n10 + 12 + 3 - 1;
						final int n17 = n11 - 3;
						final int n18 = n11 + 6 + 3 - 1;
						for (int k = 0; k < enemyCount; ++k)
						{
							final int originX2 = enemies[k].originX;
							final int originY2 = enemies[k].originY;
							if (originX2 > n15 && originX2 < n16 && originY2 > n17 && originY2 < n18 && enemyTimer[k] > 0)
							{
								int n19 = enemyAngle[k];
								if (isEnemy(k))
								{
									if (n13 < 0)
									{
										enemies[k].originX = n15 - 1;
										if (n19 < 90 || n19 > 270)
										{
											n19 = (539 - enemyAngle[k] + (Utils.nextRandom(2) << 1)) % 360;
										}
									}
									else if (n13 > 0)
									{
										enemies[k].originX = n16 + 1;
										if (n19 > 90 && n19 < 270)
										{
											n19 = (539 - enemyAngle[k] + (Utils.nextRandom(2) << 1)) % 360;
										}
									}
									if (n14 < 0)
									{
										enemies[k].originY = n17 - 1;
										if (n19 < 180)
										{
											n19 = (359 - enemyAngle[k] + (Utils.nextRandom(2) << 1)) % 360;
										}
									}
									else if (n14 > 0)
									{
										enemies[k].originY = n18 + 1;
										if (n19 > 180)
										{
											n19 = (359 - enemyAngle[k] + (Utils.nextRandom(2) << 1)) % 360;
										}
									}
								}
								if (moveEnemy(k, n19, n12))
								{
									setSpriteKind(k, (enemyTimer[k] > 0) ? 2 : 3);
									enemyXFrac[k] = 0;
									enemyYFrac[k] = 0;
								}
							}
						}
					}
					spriteSlots[j].originX = n10;
					spriteSlots[j].originY = n11;
				}
				else
				{
					spriteSlots[j].originX = n10;
					spriteSlots[j].originY = n11;
				}
			}
		}
	}

	private static void stepEnemy(final int n, final int n2)
	{
		int n3 = n2 * enemyTimer[n] / 256;
		if (mode == 4)
		{
			final int n4 = 100 - getPercent();
			int n5 = 0;
			if (n4 >= 75)
			{
				n5 = 4;
			}
			else if (n4 >= 50)
			{
				n5 = 3;
			}
			else if (n4 >= 25)
			{
				n5 = 2;
			}
			else if (n4 >= 10)
			{
				n5 = 1;
			}
			n3 += n3 * n5 / 8;
		}
		if (tickCount < slowUntil && isEnemy(n))
		{
			n3 = n3 * 3 / 4;
		}
		enemyXFrac[n] += Trig.cos(enemyAngle[n]) * n3 >> 10;
		enemyYFrac[n] += Trig.sin(enemyAngle[n]) * n3 >> 10;
		final int n6 = enemyXFrac[n] / 256;
		final int n7 = enemyYFrac[n] / 256;
		final int n8 = n6 * n6 + n7 * n7;
		lineX0 = enemies[n].originX;
		lineY0 = enemies[n].originY;
		lineX1 = lineX0 + n6;
		lineY1 = lineY0 + n7;
		minX = Math.min(lineX0, lineX1);
		maxX = Math.max(lineX0, lineX1);
		minY = Math.min(lineY0, lineY1);
		maxY = Math.max(lineY0, lineY1);
		bestDist = Integer.MAX_VALUE;
		bestKind = 0;
		int n9 = -1;
		checkVertical(SkillLevels.flipped ? 3 : 1, 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
		if (isEnemy(n))
		{
			if (comboLevel > 0)
			{
				checkVertical(2, height - 3 - 3, Integer.MIN_VALUE, Integer.MAX_VALUE);
			}
			checkVertical(3, height + 3, Integer.MIN_VALUE, Integer.MAX_VALUE);
			checkHorizontal(4, 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
			checkHorizontal(4, 153, Integer.MIN_VALUE, Integer.MAX_VALUE);
			if (SkillLevels.flipped && enemyAngle[n] > 180)
			{
				checkPaddle(shadowSprite.originY);
			}
			if (enemyAngle[n] < 180)
			{
				checkPaddle(playerSprite.originY);
				if (easyMode)
				{
					checkPaddle(shadowSprite.originY);
				}
			}
		}
		final int max = Math.max(0, (minX - 3) / 6);
		final int min = Math.min(25, (maxX + 3) / 6);
		final int max2 = Math.max(0, (minY - 3) / 6);
		final int min2 = Math.min(25, (maxY + 3) / 6);
		if (n6 != 0)
		{
			final int n10 = (n6 < 0) ? 14 : 13;
			for (int i = max; i <= min; ++i)
			{
				final int n11 = i * 6 - 3 + ((n10 == 14) ? 11 : 0);
				for (int j = max2; j <= min2; ++j)
				{
					if (isPassable(j * 26 + i))
					{
						final int n12 = j * 6 + ((j != max2 && isPassable((j - 1) * 26 + i)) ? 0 : -3);
						final int n13 = j * 6 + 6 - 1 + ((j != min2 && isPassable((j + 1) * 26 + i)) ? 0 : 3);
						if (checkHorizontal(n10, n11, n12, n13))
						{
							n9 = j * 26 + i;
						}
					}
				}
			}
		}
		if (n7 != 0)
		{
			final int n14 = (n7 < 0) ? 11 : 9;
			for (int k = max2; k <= min2; ++k)
			{
				final int n15 = k * 6 - 3 + ((n14 == 11) ? 11 : 0);
				for (int l = max; l <= min; ++l)
				{
					if (isPassable(k * 26 + l))
					{
						final int n16 = l * 6 + ((l != max && isPassable(k * 26 + l - 1)) ? 0 : -3);
						final int n17 = l * 6 + 6 - 1 + ((l != min && isPassable(k * 26 + l + 1)) ? 0 : 3);
						final int n18 = n14 + ((SkillLevels.cells[k * 26 + l] == -2) ? 1 : 0);
						if (checkVertical(n18, n15, n16, n17))
						{
							n9 = k * 26 + l;
						}
					}
				}
			}
		}
		for (int n19 = 0; n19 < SkillLevels.spriteCount; ++n19)
		{
			if (isPassable(n19 + 676))
			{
				final int cellX = cellX(n19);
				final int cellY = cellY(n19);
				if (checkHorizontal(13, cellX - 3, cellY - 3, cellY + 6 - 1 + 3))
				{
					n9 = n19 + 676;
				}
				if (checkHorizontal(14, cellX + 12 - 1 + 3, cellY - 3, cellY + 6 - 1 + 3))
				{
					n9 = n19 + 676;
				}
				if (checkVertical(9, cellY - 3, cellX - 3, cellX + 6 - 1))
				{
					n9 = n19 + 676;
				}
				if (checkVertical(10, cellY - 3, cellX + 6, cellX + 12 - 1 + 3))
				{
					n9 = n19 + 676;
				}
				if (checkVertical(11, cellY + 6 - 1 + 3, cellX - 3, cellX + 6 - 1))
				{
					n9 = n19 + 676;
				}
				if (checkVertical(12, cellY + 6 - 1 + 3, cellX + 6, cellX + 12 - 1 + 3))
				{
					n9 = n19 + 676;
				}
			}
		}
		boolean b = false;
		if (bestKind != 0)
		{
			b = true;
			switch (bestKind)
			{
				case 1:
				{
					if (mode == 4)
					{
						if (tickCount >= lastSpawnTick + 10000 && isEnemy(n) && remainingCells > 0 && remainingCells <= rewardChances.length)
						{
							final int n22 = remainingCells - 1;
							if (Utils.nextRandom(100) < rewardChances[n22])
							{
								int n23;
								for (n23 = 5; levelIndex < thresholds[n23 - 1]; --n23)
								{
								}
								allocProbe(Utils.nextRandom(26) << 1, levelIds[Utils.nextRandom(n23)]);
								lastSpawnTick = tickCount;
							}
						}
					}
					else if (difficulty != 0 && currentPhase == 36)
					{
						setPhase(30);
					}
					setEnemyAngle(n, (360 - enemyAngle[n]) % 360);
					break;
				}
				case 2:
				{
					--comboLevel;
					setEnemyAngle(n, (360 - enemyAngle[n]) % 360);
					if (comboLevel == 1)
					{
						scrollSprite.setSequence(115, 109);
						break;
					}
					scrollSprite.setSequence(111, -1);
					final int n26 = 126;
					hudSprite.setSequence(n26, n26);
					break;
				}
				case 3:
				{
					enemies[n].reset();
					b = false;
					break;
				}
				case 4:
				{
					setEnemyAngle(n, (540 - enemyAngle[n]) % 360);
					break;
				}
				case 5:
				case 6:
				case 7:
				case 8:
				{
					if (!hasSpecial)
					{
						scoreMultiplier = 1;
						cellsFilled = 0;
					}
					updateCursor((bestKind != 5 && bestKind != 7) ? 1 : 0, 68, 66, -1);
					setEnemyAngle(n, computeAngle(bestKind, n));
					enemyTimer[n] = shotPower;
					switch (enemyKind[n])
					{
						case 1:
							setEnemyKind(n, (SkillLevels.bonusTier == 0) ? 0 : (3 + SkillLevels.bonusTier - 1));
							break;
						case 10:
							setEnemyKind(n, 9);
							break;
					}
					if (activePhase == 3 || (flags & 0x8) != 0x0)
					{
						// the ball sticks only when no other ball is already held
						boolean noneHeld = true;
						for (int n27 = 0; n27 < enemyCount; ++n27)
						{
							if (enemyTimer[n27] == 0)
							{
								noneHeld = false;
							}
						}
						if (noneHeld)
						{
							enemyTimer[n] = 0;
							cancelTimer();
							showMessage(1644102001, Integer.MAX_VALUE);
						}
					}
					if (mode == 3 && ++comboCounter == "".charAt(comboIndex))
					{
						if (comboCounter > 1)
						{
							++comboIndex;
						}
						comboCounter = 0;
						for (int n28 = 0; n28 < 26; n28 += 2)
						{
							if (SkillLevels.cells[n28 + 650] != -1)
							{
								--remainingCells;
							}
						}
						for (int n29 = 675; n29 >= 26; --n29)
						{
							switch (SkillLevels.cells[n29 - 26])
							{
								case -2:
									SkillLevels.cells[n29] = -2;
									break;
								case -1:
									SkillLevels.cells[n29] = -1;
									break;
								default:
									SkillLevels.cells[n29] = (byte)"".charAt(n29 / 26 / 4 % "".length());
									break;
							}
						}
						if (rowShift / 4 % 2 == 0)
						{
							for (int n30 = 0; n30 < 26; ++n30)
							{
								SkillLevels.cells[n30] = -1;
							}
						}
						else
						{
							for (int n31 = 0; n31 < 26; n31 += 2)
							{
								SkillLevels.cells[n31] = (byte)"".charAt(0);
								SkillLevels.cells[n31 + 1] = -2;
								++remainingCells;
							}
						}
						++rowShift;
						DirtyRegions.reset();
					}
					if (mode != 4 && remainingCells == 0)
					{
						setPhase(0);
						buildBoard();
						if (Game.timed && Game.limit != 0 && ++Game.count >= Game.limit)
						{
							endGame();
						}
					}
					break;
				}
				case 9:
				case 10:
				case 11:
				case 12:
				{
					b = moveEnemy(n, (359 - enemyAngle[n] + (Utils.nextRandom(2) << 1)) % 360, n9);
					break;
				}
				case 13:
				case 14:
				{
					b = moveEnemy(n, (539 - enemyAngle[n] + (Utils.nextRandom(2) << 1)) % 360, n9);
					break;
				}
			}
		}
		if (b)
		{
			if (n8 > 0)
			{
				enemies[n].originX += n6 * bestDist / n8;
				enemies[n].originY += n7 * bestDist / n8;
			}
			enemyXFrac[n] = 0;
			enemyYFrac[n] = 0;
			if (bestKind != 3 && enemyTimer[n] != 0)
			{
				setSpriteKind(n, (enemyTimer[n] > 0) ? 2 : 3);
				return;
			}
		}
		else
		{
			enemies[n].originX += n6;
			enemies[n].originY += n7;
			enemyXFrac[n] -= n6 << 8;
			enemyYFrac[n] -= n7 << 8;
		}
	}

	private static void startPhase(final int activePhase, final int modeTimer)
	{
		stopPhases();
		CheatFlags.activePhase = activePhase;
		CheatFlags.modeTimer = modeTimer;
		phaseCounter = 0;
		for (int i = 0; i < enemyCount; ++i)
		{
			if (isEnemy(i) && enemyTimer[i] == 0 && CheatFlags.activePhase != 3)
			{
				setEnemyAngle(i, computeAngle(5, i));
				enemyTimer[i] = shotPower;
			}
		}
	}

	private static void stopPhases()
	{
		if (ballSprite.nextAnim != -1)
		{
			ballSprite.reset();
		}
		if (aimSprite.nextAnim != -1)
		{
			aimSprite.reset();
		}
		if (activePhase == 8 || activePhase == 9)
		{
			setAllEnemies((SkillLevels.bonusTier == 0) ? 0 : (3 + SkillLevels.bonusTier - 1));
		}
		activePhase = -1;
	}

	private static void beginPhase(final int n, final int n2)
	{
		flipSide = ((activePhase == n && n == 2) ? -1 : 0);
		startPhase(n, -1);
		leftMarker.setSequence(n2 + 289 - 287, n2);
		leftMarker.originY = playerSprite.originY + 12;
		rightMarker.setSequence(n2 + 289 - 287, n2);
		rightMarker.originY = playerSprite.originY + 12;
		setWindowPos(playerSprite.originX);
	}

	private static void boostLevel()
	{
		if (comboLevel < 2)
		{
			++comboLevel;
			final int anim = (comboLevel == 1) ? 109 : 113;
			scrollSprite.setSequence(anim, anim);
			final Sprite sprite = hudSprite;
			final int n = 127;
			sprite.setSequence(n, n);
		}
	}

	private static void handleMenu(final int n)
	{
		showMessage(messageIds[n], 0);
		addScore((n == 12) ? 500 : 100);
		switch (n)
		{
			case 0:
				switch (currentPhase)
				{
					case 30:
						setPhase(36);
						return;
					case 36:
						setPhase(42);
						break;
				}
				return;
			case 1:
				switch (currentPhase)
				{
					case 36:
						setPhase(30);
						return;
					case 42:
						setPhase(36);
						break;
				}
				return;
			case 2:
				beginPhase(2, 287);
				return;
			case 3:
			{
				startPhase(3, -1);
				if (easyMode || SkillLevels.flipped)
				{
					final Sprite sprite = aimSprite;
					final int n2 = 300;
					sprite.setSequence(n2, n2);
					return;
				}
				final Sprite sprite2 = ballSprite;
				final int n3 = 300;
				sprite2.setSequence(n3, n3);
				return;
			}
			case 4:
			{
				if (!SkillLevels.flipped)
				{
					easyMode = true;
					updateCursor(1, 122, 66, -1);
					return;
				}
				break;
			}
			case 5:
			{
				if (enemyCount > 0)
				{
					int firstFound;
					int n20 = firstFound = Utils.nextRandom(enemyCount);
					while (!isEnemy(n20))
					{
						if ((n20 = (n20 + 1) % enemyCount) == firstFound)
						{
							n20 = -1;
							break;
						}
					}
					if (n20 != -1)
					{
						for (int k = 0; k < 2; ++k)
						{
							addEnemy(enemies[n20].originX, enemies[n20].originY, 225 + k * 90, enemyKind[n20], enemyTimer[n20]);
						}
					}
					return;
				}
				break;
			}
			case 6:
				slowUntil = tickCount + 30000;
				return;
			case 7:
				setAllEnemies(2);
				return;
			case 8:
				startPhase(8, -1);
				setAllEnemies(9);
				return;
			case 9:
			{
				startPhase(9, 20000);
				setAllEnemies(11);
				final Sprite sprite3 = ballSprite;
				final int n4 = 299;
				sprite3.setSequence(n4, n4);
				return;
			}
			case 10:
				boostLevel();
				return;
			case 11:
				++lives;
				redrawBoard = true;
				return;
			case 12:
				hasBonus = true;
				return;
			case 13:
				fastUntil = tickCount + 20000;
				return;
			case 14:
				beginPhase(14, 293);
				return;
			case 15:
				addScore(500);
				break;
		}
	}

	private static void updateTimers(final int n, final int n2)
	{
		if (tickCount - lastEventTick >= 500)
		{
			if (flipSide != 1)
			{
				addEnemy(leftMarker.originX, leftMarker.originY, 270, n, 384);
				leftMarker.setSequence(n2 + 291 - 287, n2);
			}
			if (flipSide != 0)
			{
				addEnemy(rightMarker.originX, rightMarker.originY, 270, n, 384);
				rightMarker.setSequence(n2 + 291 - 287, n2);
			}
			if (flipSide != -1 && n == 12)
			{
				flipSide = 1 - flipSide;
			}
			lastEventTick = tickCount;
		}
	}

	private static boolean hasFreeEnemy()
	{
		for (int i = 0; i < enemyCount; ++i)
		{
			if (isEnemy(i) && enemyKind[i] != 1)
			{
				return true;
			}
		}
		return false;
	}

	public static int getMode()
	{
		if (mode == 4)
		{
			return 3;
		}
		return 0 + difficulty;
	}

	private static void cancelTimer()
	{
		messageTimer = -1;
		redrawHud = true;
	}

	private static void setCameraX(final int n)
	{
		final Sprite aimSprite = CheatFlags.aimSprite;
		final Sprite ballSprite = CheatFlags.ballSprite;
		final Sprite shadowSprite = CheatFlags.shadowSprite;
		final Sprite playerSprite = CheatFlags.playerSprite;
		final int max = Math.max(gridSize / 2, Math.min(n, 155 - gridSize / 2));
		aimSprite.originX = max;
		ballSprite.originX = max;
		shadowSprite.originX = max;
		playerSprite.originX = max;
	}

	private static void updateGame(final int n)
	{
		tickCount += n;
		if (Game.timed && Game.limitTicks != 0 && (Game.ticks += n) > Game.limitTicks)
		{
			endGame();
		}
		boolean b = false;
		for (int i = 0; i < 5; ++i)
		{
			if (probes[i].isActive())
			{
				switch (probeKind[i])
				{
					case 11:
					case 12:
					case 15:
						b = true;
						break;
				}
			}
		}
		if (mode == 4 && (remainingCells == 0 && !b || Game.cheats && (Game.keyMask & 0x400) != 0x0))
		{
			pendingState = 10;
			return;
		}
		if (Game.timed && Game.limit != 0 && mode != 4 && Game.cheats && (Game.keyMask & 0x400) != 0x0 && ++Game.count > Game.limit)
		{
			endGame();
		}
		if (Game.cheats && (Game.keyMask & 0x200) != 0x0)
		{
			for (int j = 0; j < 676 + SkillLevels.spriteCount; ++j)
			{
				if (SkillLevels.cells[j] == 13 && SkillLevels.cellData[j] == 4096)
				{
					pickRandomBit(j);
					fillCell(j, -1);
				}
			}
		}
		if (Game.cheats && (Game.keyMask & 0x100000) != 0x0)
		{
			musicIndex = (musicIndex + 1) % (musicIds.length - 1);
			Popup.show(null, Resources.text(musicIds[musicIndex]), 1);
		}
		if (!hasFreeEnemy() && mode != 4 && (Game.keyMask & 0x10) != 0x0)
		{
			final boolean b4 = playerSprite.originX > 78;
			final int n5 = playerSprite.originX;
			final int n6 = (SkillLevels.rowCount() + 1) * 6 + 3;
			int originX;
			if (b4)
			{
				originX = Math.max(3, n5 - (shadowSprite.originY - n6) / 2);
			}
			else
			{
				originX = Math.min(152, n5 + (shadowSprite.originY - n6) / 2);
			}
			addEnemy(originX, n6, b4 ? 64 : 116, 0, shotPower);
			hasPending = true;
			if (mode == 1)
			{
				addEnemy(originX, n6 + (playerSprite.originY - shadowSprite.originY), b4 ? 64 : 116, 0, shotPower);
			}
			cancelTimer();
		}
		final int min = Math.min(100, n);
		if (((Game.heldMask | Game.keyMask) & 0x60) == 0x40 && playerSprite.originX > gridSize / 2)
		{
			if (scrollVelocity > 0)
			{
				scrollVelocity = 0;
			}
			scrollVelocity = Math.max(-312, scrollVelocity - min * 312 / maxScrollSpeed);
		}
		else if (((Game.heldMask | Game.keyMask) & 0x60) == 0x20 && playerSprite.originX < 155 - gridSize / 2)
		{
			if (scrollVelocity < 0)
			{
				scrollVelocity = 0;
			}
			scrollVelocity = Math.min(scrollVelocity + min * 312 / maxScrollSpeed, 312);
		}
		else if (scrollVelocity > 0)
		{
			scrollVelocity = Math.max(0, scrollVelocity - min * 312 / decayRate);
		}
		else
		{
			scrollVelocity = Math.min(0, scrollVelocity + min * 312 / decayRate);
		}
		setCameraX(playerSprite.originX + scrollVelocity * min / 1000);
		if (activePhase != -1)
		{
			switch (activePhase)
			{
				case 2:
				{
					updateTimers(12, 287);
					break;
				}
				case 8:
				{
					if ((Game.keyMask & 0x10) != 0x0)
					{
						for (int l = 0; l < enemyCount; ++l)
						{
							if (enemyKind[l] == 9)
							{
								scanRadius(enemies[l].originX, enemies[l].originY, 3);
								setEnemyKind(l, 10);
							}
						}
						if (++phaseCounter == 5)
						{
							stopPhases();
						}
					}
					break;
				}
				case 9:
				{
					if (modeTimer <= 4000 && ballSprite.anim != 310)
					{
						final Sprite ballSprite = CheatFlags.ballSprite;
						final int n7 = 310;
						ballSprite.setSequence(n7, n7);
					}
					if ((Game.keyMask & 0x10) != 0x0)
					{
						for (int n8 = 0; n8 < enemyCount; ++n8)
						{
							final int n9 = playerSprite.originX - enemies[n8].originX;
							final int n10 = playerSprite.originY - (enemies[n8].originY + 3);
							final int sqrt;
							final int acos;
							if ((sqrt = Trig.sqrt(n9 * n9 + n10 * n10)) > 0 && (acos = Trig.acos((n9 << 10) / sqrt)) > 0 && acos < 180)
							{
								setEnemyAngle(n8, acos);
							}
						}
					}
					break;
				}
				case 14:
				{
					if ((Game.keyMask & 0x10) != 0x0)
					{
						updateTimers(13, 293);
						stopPhases();
					}
					break;
				}
			}
			if (modeTimer >= 0 && (modeTimer = Math.max(0, modeTimer - n)) == 0)
			{
				stopPhases();
			}
		}
		if (mode == 4 && tickCount >= nextSpawnTime && remainingCells > 0)
		{
			nextSpawnTime = tickCount + Utils.randomDelay(2000, 3000);
			final int min2 = Math.min(3, remainingCells);
			// pick distinct random occupied cells in ascending order
			for (int n11 = 0; n11 < min2; ++n11)
			{
				randomCells[n11] = Utils.nextRandom(remainingCells);
				for (int n12 = 0; n12 < n11; ++n12)
				{
					if (randomCells[n11] == randomCells[n12])
					{
						randomCells[n11] = (randomCells[n11] + 1) % remainingCells;
						n12 = -1;
					}
				}
				for (int n13 = n11; n13 > 0 && randomCells[n13] < randomCells[n13 - 1]; --n13)
				{
					final int n14 = randomCells[n13];
					randomCells[n13] = randomCells[n13 - 1];
					randomCells[n13 - 1] = n14;
				}
			}
			int n15 = 0;
			int n16 = 0;
			int n17 = -2;
			while (true)
			{
				if (n17 < 675)
				{
					n17 += 2;
				}
				else
				{
					++n17;
				}
				if (isOccupied(n17))
				{
					if (n16 == randomCells[n15])
					{
						if (n17 >= 676)
						{
							spriteSlots[n17 - 676].setSequence(347, spriteSlots[n17 - 676].nextAnim);
						}
						else
						{
							int n18 = n17;
							if (SkillLevels.cells[n17] == -2)
							{
								--n18;
							}
							final Sprite sprite;
							if ((sprite = allocSprite(n18, 347, -1)) != null && sprite.isActive())
							{
								sprite.time -= n15 * sprite.frameDurations[0];
							}
						}
						++n15;
					}
					++n16;
					if (n15 >= min2)
					{
						break;
					}
				}
			}
		}
		if (mode == 4 && tickCount >= nextPulseTime)
		{
			final int n19 = Utils.nextRandom(2);
			nextPulseTime = tickCount + Utils.randomDelay(2000, 3000);
			flashSprite.setSequence(132 + (n19 << 1), 133 + (n19 << 1));
		}
	}

	private static boolean isAligned()
	{
		if (playerSprite.anim == playerSprite.nextAnim && ballSprite.anim == ballSprite.nextAnim)
		{
			for (int i = 0; i < enemyCount; ++i)
			{
				if (enemies[i].anim != enemies[i].nextAnim)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static void enterPlay()
	{
		scrollSprite.reset();
		scrollSprite.originY = height;
		final Sprite hudSprite = CheatFlags.hudSprite;
		final int n = 126;
		hudSprite.setSequence(n, n);
		pendingState = 3;
		needsRestart = true;
	}

	public static void updateFrame(int n)
	{
		if (pendingState != -1)
		{
			final int next = pendingState;
			stateChanged = true;
			state = next;
			switch (next)
			{
				case 1:
					scrollOffset = height * 40 / 6;
					break;
				case 2:
					scrollOffset = scrollSprite.getHeight() * 40 / 6;
					break;
				case 3:
					if (needsRestart)
					{
						repaintAll = true;
					}
					if (mode != 4)
					{
						hasPending = false;
					}
					break;
				case 4:
					TextBuffer.clear();
					TextBuffer.appendChar('\u000b');
					if (mode == 4)
					{
						switch (Settings.levelTypes[selectedIndex])
						{
							case 1661141436:
								TextBuffer.appendText(1644101959);
								break;
							case 1661141441:
								TextBuffer.appendText(1644101960);
								break;
							default:
							{
								final int type = SkillLevels.levelType(selectedIndex);
								final int tier = SkillLevels.tierOf(selectedIndex);
								TextBuffer.appendText(1644101923);
								TextBuffer.appendChar(' ');
								TextBuffer.appendNumber(tier + 1);
								TextBuffer.appendChar('\n');
								TextBuffer.appendChar('\u000b');
								switch (type)
								{
									case 0:
										TextBuffer.appendText(1644101924);
										TextBuffer.appendChar(' ');
										TextBuffer.appendNumber(SkillLevels.levelInTier(selectedIndex) + 1);
										break;
									case 1:
										TextBuffer.appendText(1644101925);
										break;
									case 2:
									case 3:
									case 4:
										TextBuffer.appendText(1644101927);
										TextBuffer.appendChar(' ');
										TextBuffer.appendNumber(type - 2 + 1);
										break;
								}
								break;
							}
						}
					}
					else
					{
						switch (mode)
						{
							case 0:
								TextBuffer.appendText(1644101917);
								break;
							case 1:
								TextBuffer.appendText(1644101918);
								break;
							case 2:
								TextBuffer.appendText(1644101919);
								break;
							case 3:
								TextBuffer.appendText(1644101920);
								break;
						}
						TextBuffer.appendChar('\n');
						TextBuffer.appendChar('\u000b');
						switch (difficulty)
						{
							case 0:
								TextBuffer.appendText(1644101914);
								break;
							case 1:
								TextBuffer.appendText(1644101915);
								break;
							case 2:
								TextBuffer.appendText(1644101916);
								break;
						}
					}
					Popup.show(Resources.text(1644101952), TextBuffer.text, 1);
					Settings.setNextScreen(721814036);
					break;
				case 6:
					Popup.show(null, Resources.text(musicIds[musicIndex]), 1);
					break;
				case 7:
					Popup.show(null, Resources.text(1644101991), 1);
					break;
				case 8:
					cancelTimer();
					scrollOffset = 3000;
					break;
				case 9:
					redrawHud = true;
					if (startFlag)
					{
						boostLevel();
						startFlag = false;
					}
					break;
				case 10:
				{
					final int tier = SkillLevels.tierOf(levelIndex);
					final int type = SkillLevels.levelType(levelIndex);
					summaryId = (type == 1) ? 1644101961 : 1644101946;
					cancelTimer();
					pendingState2 = -1;
					for (int i = 0; i < enemyCount; ++i)
					{
						if (enemies[i].isActive())
						{
							enemies[i].reset();
						}
					}
					clearProbes();
					stopPhases();
					SaveData.completeLevel(levelIndex);
					timeBonus = 0;
					if (remainingCells == 0)
					{
						timeBonus = 500;
					}
					int balls = 0;
					for (int i = 0; i < enemyCount; ++i)
					{
						if (isEnemy(i))
						{
							++balls;
						}
					}
					enemyBonus = 100 * Math.max(0, balls - 1);
					noHitBonus = 0;
					if (failCount == 0 && type != 1)
					{
						noHitBonus = 1000;
					}
					final int previousTotal = totalScore;
					roundTotal = timeBonus + enemyBonus + noHitBonus;
					totalScore += roundScore + roundTotal;
					scoreMilestone = false;
					// an extra life every 25000 points
					if (previousTotal / 25000 < totalScore / 25000)
					{
						scoreMilestone = true;
						++lives;
					}
					if (hasBonus && SaveData.claimBonus(levelIndex))
					{
						pendingState2 = 1644101954;
					}
					if (!SaveData.bonusSeen)
					{
						SaveData.bonusSeen = true;
					}
					if (!SaveData.isLevelAvailable(++levelIndex))
					{
						levelIndex = SkillLevels.levelStart(tier + 1);
					}
					final int nextTier;
					if ((nextTier = SkillLevels.tierOf(levelIndex)) == 5 || !SaveData.isTierAvailable(nextTier))
					{
						levelDone = true;
					}
					updateCursor(-1, (type < 2 && SkillLevels.levelType(levelIndex) < 2) ? 128 : 130, -1, -1);
					syncState(true);
					break;
				}
				case 11:
					TextBuffer.clear();
					if (enemyBonus != 0)
					{
						TextBuffer.appendText(1644102019);
						TextBuffer.appendString("");
						TextBuffer.appendNumber(enemyBonus);
						TextBuffer.appendChar('\n');
					}
					if (noHitBonus != 0)
					{
						TextBuffer.appendText(570360196);
						TextBuffer.appendString("");
						TextBuffer.appendNumber(noHitBonus);
						TextBuffer.appendChar('\n');
					}
					if (timeBonus != 0)
					{
						TextBuffer.appendText(1644102018);
						TextBuffer.appendString("");
						TextBuffer.appendNumber(timeBonus);
						TextBuffer.appendChar('\n');
					}
					if (roundTotal > 0)
					{
						TextBuffer.appendChar('\n');
					}
					TextBuffer.appendText(1644101941);
					TextBuffer.appendString("");
					TextBuffer.appendNumber(roundScore + roundTotal);
					TextBuffer.appendChar('\n');
					TextBuffer.appendText(1644101942);
					TextBuffer.appendString("");
					TextBuffer.appendNumber(totalScore);
					if (hasBonus)
					{
						TextBuffer.appendChar('\n');
						TextBuffer.appendText(1644101943);
					}
					if (scoreMilestone)
					{
						TextBuffer.appendChar('\n');
						TextBuffer.appendText(1644101944);
					}
					Popup.show(Resources.text(summaryId), TextBuffer.text, 1);
					Settings.setNextScreen(721814035);
					break;
				case 12:
					Popup.show(null, Resources.text(pendingState2), 1);
					break;
				case 13:
				{
					final int count = pendingCount;
					System.arraycopy(pendingCells, 0, pendingCellsCopy, 0, count);
					pendingCount = 0;
					for (int i = 0; i < count; ++i)
					{
						fillCellRing(pendingCellsCopy[i], false);
					}
					for (int i = 0; i < enemyCount; ++i)
					{
						if (enemies[i].isActive() && !isEnemy(i))
						{
							enemies[i].reset();
						}
					}
					--lives;
					++failCount;
					stopPhases();
					clearProbes();
					hasPending = false;
					redrawBoard = true;
					updateCursor(-1, 78, -1, -1);
					if (Feedback.enabled && !Game.silent)
					{
						Feedback.pulse(1000);
						Settings.setNextScreen(721814032);
						break;
					}
					Settings.setNextScreen(721814032);
					break;
				}
				case 16:
					TextBuffer.clear();
					TextBuffer.appendText(1644101942);
					TextBuffer.appendString("");
					TextBuffer.appendNumber(totalScore);
					TextBuffer.appendChar('\n');
					TextBuffer.appendChar('\n');
					TextBuffer.appendText(1644101940);
					Popup.show(Resources.text(1644101945), TextBuffer.text, 2);
					Popup.state = 0;
					if (mode == 4)
					{
						syncState(false);
					}
					Settings.setNextScreen((mode == 4 && SkillLevels.tierOf(levelIndex) >= 2) ? 721814034 : 721814033);
					break;
				case 17:
					TextBuffer.clear();
					TextBuffer.appendText(1644101958);
					TextBuffer.appendChar('\n');
					TextBuffer.appendChar('\n');
					TextBuffer.appendText(1644101942);
					TextBuffer.appendString("");
					TextBuffer.appendNumber(totalScore);
					Popup.show(Resources.text(1644101957), TextBuffer.text, 1);
					syncState(false);
					break;
				case 18:
					TextBuffer.clear();
					TextBuffer.appendText(1644101956);
					TextBuffer.appendChar('\n');
					TextBuffer.appendChar('\n');
					TextBuffer.appendText(1644101942);
					TextBuffer.appendString("");
					TextBuffer.appendNumber(totalScore);
					Popup.show(Resources.text(1644101955), TextBuffer.text, 1);
					syncState(false);
					break;
			}
			pendingState = -1;
			if (Popup.active)
			{
				return;
			}
		}
		final boolean b = stateChanged;
		if (b)
		{
			n = 0;
			stateChanged = false;
		}
		if (state != 0 && ((Game.keyMask & 0x6200000) != 0x0 || exitRequested))
		{
			if (state != 1 && state != 2 || exitRequested)
			{
				messageId = 0;
				MenuManager.pushScreen(3);
				Game.goTo(1);
				exitRequested = false;
				return;
			}
			enterPlay();
			return;
		}
		if (specialCell != -1 && (pauseTimer = Math.max(0, pauseTimer - n)) == 0)
		{
			releaseTarget();
		}
		if (state > 8 && messageTimer != -1)
		{
			if (messageTimer > 0 && messageTimer != Integer.MAX_VALUE && (messageTimer = Math.max(0, messageTimer - n)) == 0)
			{
				cancelTimer();
			}
			messageElapsed += n;
		}
		switch (state)
		{
			case 0:
			{
				if (b)
				{
					new Thread(Game.loop).start();
				}
				Utils.sleep(300L);
				break;
			}
			case 1:
			{
				final int oldTop = Math.max(0, Math.min(26, scrollOffset / 40));
				scrollOffset -= n;
				final int newTop = Math.max(0, Math.min(26, scrollOffset / 40));
				if (oldTop > newTop)
				{
					DirtyRegions.addDirtyRect(0, newTop * 6, 156, (oldTop - newTop) * 6);
				}
				drawHudRows();
				scrollSprite.originY = Math.max(scrollSprite.getHeight(), scrollOffset * 6 / 40);
				if ((Game.keyMask & 0x10) != 0x0)
				{
					enterPlay();
					break;
				}
				if (scrollSprite.originY == scrollSprite.getHeight())
				{
					pendingState = 2;
				}
				break;
			}
			case 2:
			{
				final int oldTop = Math.min(26, (scrollOffset - scrollSprite.getHeight()) / 40);
				scrollOffset += n;
				final int newTop = Math.min(26, (scrollOffset - scrollSprite.getHeight()) / 40);
				if (newTop > oldTop)
				{
					DirtyRegions.addDirtyRect(0, oldTop * 6, 156, (newTop - oldTop) * 6);
				}
				final int scaledOffset = scrollOffset * 6 / 40;
				drawHudRows();
				scrollSprite.originY = scaledOffset;
				if (scrollSprite.originY > height - hudGap)
				{
					scrollSprite.reset();
					scrollSprite.originY = (height - hudGap << 1) - scrollSprite.originY;
				}
				if (scaledOffset < height - (hudGap << 1) && (Game.keyMask & 0x10) == 0x0)
				{
					break;
				}
				enterPlay();
				break;
			}
			case 3:
			case 5:
			{
				if (isAligned())
				{
					pendingState = (state == 3) ? 4 : 9;
				}
				break;
			}
			case 4:
			{
				pendingState = 9;
				break;
			}
			case 6:
			{
				handleMenu(musicIndex);
				pendingState = 8;
				break;
			}
			case 7:
			{
				pendingState = 8;
				break;
			}
			case 8:
			{
				if (scrollOffset / 1000 != scrollOffset - n / 1000)
				{
					redrawHud = true;
				}
				if ((scrollOffset -= n) <= 0)
				{
					pendingState = 9;
					slowUntil = Math.max(slowUntil, tickCount + 3000);
					Game.notifyEvent(4);
				}
				break;
			}
			case 9:
				if (!hasFreeEnemy() && (hasPending || mode == 4))
				{
					pendingState = 13;
				}
				updateGame(n);
				break;
			case 10:
			{
				if (isAligned())
				{
					pendingState = 11;
				}
				break;
			}
			case 11:
			{
				if (levelDone)
				{
					pendingState = (levelIndex > SkillLevels.levelStart(4)) ? 17 : 18;
					break;
				}
				pendingState = (pendingState2 == -1) ? 0 : 12;
				break;
			}
			case 12:
			{
				pendingState = 0;
				break;
			}
			case 13:
				if (!playerSprite.isActive())
				{
					if (lives == 0)
					{
						totalScore += roundScore;
						if (Game.timed)
						{
							endGame();
						}
						pendingState = 16;
						break;
					}
					initLevel();
					pendingState = 5;
				}
				break;
			case 16:
			{
				if (Popup.state == 0)
				{
					startGame(mode);
					break;
				}
				Settings.resetProgress();
			}
			case 17:
			case 18:
			{
				Game.goTo(1);
				break;
			}
		}
		scrollSprite.advance(n);
		hudSprite.advance(n);
		bonusSprite.advance(n);
		flashSprite.advance(n);
		if (flashSprite.anim == flashSprite.nextAnim)
		{
			flashSprite.nextAnim = -1;
		}
		if (state >= 3)
		{
			playerSprite.advance(n);
			shadowSprite.advance(n);
			ballSprite.advance(n);
			aimSprite.advance(n);
			leftMarker.advance(n);
			rightMarker.advance(n);
		}
		for (int i = 0; i < enemyCount; ++i)
		{
			if (state != 8 || enemies[i].nextAnim != -1)
			{
				enemies[i].advance(n);
			}
		}
		if (state > 4)
		{
			for (int i = 0; i < 30; ++i)
			{
				spriteSlots[i].advance(n);
			}
			for (int i = 0; i < 5; ++i)
			{
				probes[i].advance(n);
			}
			for (int i = 0; i < 15; ++i)
			{
				if (effects[i].isActive())
				{
					final int anim = effects[i].anim;
					final int frame = effects[i].frame;
					effects[i].advance(n);
					// an explosion takes effect once its first frame has passed
					if (state == 9 && anim == 117 && frame == 0 && (!effects[i].isActive() || effects[i].frame > 0))
					{
						scanArea(effects[i].originX, effects[i].originY, effectFrames[i]);
					}
				}
			}
		}
		if (state == 9)
		{
			updateEnemies(true);
			final int fall = (height * n << 8) / 4000;
			for (int i = 0; i < 5; ++i)
			{
				if (probes[i].isActive() && probeKind[i] != -1)
				{
					Sprite paddle = playerSprite;
					if (easyMode && probes[i].originY < shadowSprite.originY + 6 + 7)
					{
						paddle = shadowSprite;
					}
					final int px = probes[i].originX;
					final int py = probes[i].originY;
					final int dx = paddle.originX - px;
					final int dy = paddle.originY - py;
					final int dist = (dx * dx + dy * dy) / 36;
					if (probeKind[i] != 13 && probeKind[i] != 1 && dist > 0 && dist <= 36)
					{
						probeXFrac[i] += fall * dx / dist;
						probeYFrac[i] += fall * dy / dist;
					}
					else
					{
						probeYFrac[i] += fall;
					}
					final int stepX = probeXFrac[i] / 256;
					final int stepY = probeYFrac[i] / 256;
					final int nx = px + stepX;
					final int ny = py + stepY;
					probes[i].originX = nx;
					probes[i].originY = ny;
					probeXFrac[i] -= stepX << 8;
					probeYFrac[i] -= stepY << 8;
					if (nx >= paddle.originX - currentPhase / 2 - 7 && nx < paddle.originX + currentPhase / 2 + 7 && ny >= paddle.originY - 7
							&& ny - stepY < paddle.originY + 6 + 7)
					{
						probes[i].setSequence(315 + (probeKind[i] << 1), -1);
						musicIndex = probeKind[i];
						probeKind[i] = -1;
						if (SaveData.firstPickup(musicIndex) && musicIds[musicIndex] != 0)
						{
							pendingState = 6;
						}
						else
						{
							handleMenu(musicIndex);
						}
					}
					else if (ny >= height + 7)
					{
						probes[i].reset();
					}
				}
			}
			if (pendingCount > 0 && (pulseTimer -= n) <= 0)
			{
				final int count = pendingCount;
				System.arraycopy(pendingCells, 0, pendingCellsCopy, 0, count);
				pendingCount = 0;
				for (int i = 0; i < count; ++i)
				{
					fillCellRing(pendingCellsCopy[i], true);
				}
			}
			final int step = (height << 8) * n / 4000;
			for (int i = enemyCount - 1; i >= 0; --i)
			{
				if (!enemies[i].isActive())
				{
					if (--enemyCount > 0)
					{
						final Sprite sprite = enemies[i];
						enemies[i] = enemies[enemyCount];
						enemies[enemyCount] = sprite;
						enemyTimer[i] = enemyTimer[enemyCount];
						enemyXFrac[i] = enemyXFrac[enemyCount];
						enemyYFrac[i] = enemyYFrac[enemyCount];
						enemyAngle[i] = enemyAngle[enemyCount];
						enemyKind[i] = enemyKind[enemyCount];
					}
					if (!hasFreeEnemy())
					{
						if (comboLevel > 0)
						{
							comboLevel = 0;
							scrollSprite.setSequence(111, -1);
							final int anim = 126;
							hudSprite.setSequence(anim, anim);
						}
						if (mode == 4 && (SkillLevels.levelType(levelIndex) == 1 || remainingCells == 0))
						{
							pendingState = 10;
							break;
						}
						pendingState = 13;
						break;
					}
				}
				else if (state == 9)
				{
					if (isEnemy(i) && enemyTimer[i] == 0)
					{
						enemies[i].originX = Math.max(playerSprite.originX - currentPhase / 2, Math.min(enemies[i].originX, playerSprite.originX + currentPhase / 2 - 1));
						if ((Game.keyMask & 0x10) != 0x0)
						{
							setEnemyAngle(i, computeAngle(5, i));
							enemyTimer[i] = shotPower;
							cancelTimer();
							if (activePhase == 3 && ++phaseCounter == 5)
							{
								stopPhases();
							}
						}
					}
					else if (enemyTimer[i] > 0)
					{
						stepEnemy(i, step);
					}
				}
			}
			if (activePhase != 2 && activePhase != 14)
			{
				return;
			}
			setWindowPos(playerSprite.originX - scrollVelocity * Math.min(100, n) / 1000);
		}
	}

	private static void setWindowPos(final int x)
	{
		if (activePhase == 14)
		{
			leftMarker.originX = x;
			return;
		}
		leftMarker.originX = x - currentPhase / 2 + 3;
		rightMarker.originX = x + currentPhase / 2 - 3;
	}

	private static void drawScene(final Graphics graphics, final boolean shadow)
	{
		if (state > 4)
		{
			for (int i = 0; i < enemyCount; ++i)
			{
				if (enemyTimer[i] == 0 && (activePhase == 3 || (flags & 0x8) != 0) && !shadow)
				{
					// aiming trail of a held ball
					final int length = Trig.sqrt(Game.width * Game.width + Game.height * Game.height);
					final int angle = computeAngle(5, i);
					final int x = enemies[i].originX;
					final int y = enemies[i].originY;
					final int cos = Trig.cos(angle);
					final int sin = Trig.sin(angle);
					final int phase = tickCount % 500 + 1;
					for (int k = 0; k < 5; ++k)
					{
						trailSprite.originX = x + (cos * length * (k * 500 + phase) / 2500 >> 10);
						trailSprite.originY = y + (sin * length * (k * 500 + phase) / 2500 >> 10);
						trailSprite.draw(graphics, false, true);
					}
				}
			}
		}
		if (state == 1)
		{
			for (int i = 0; i < 30; ++i)
			{
				if (spriteSlots[i].isActive() && spriteSlots[i].originY / 6 >= scrollOffset / 40)
				{
					Sprite.drawFrame(graphics, 306, spriteSlots[i].originX, spriteSlots[i].originY, 0);
				}
			}
		}
		else if (state == 2)
		{
			for (int i = 0; i < 30; ++i)
			{
				if (spriteSlots[i].isActive())
				{
					if (spriteSlots[i].originY / 6 < scrollOffset / 40)
					{
						spriteSlots[i].draw(graphics, shadow, !shadow);
					}
					else
					{
						Sprite.drawFrame(graphics, 306, spriteSlots[i].originX, spriteSlots[i].originY, 0);
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < 30; ++i)
			{
				final Sprite sprite = spriteSlots[i];
				if (i < SkillLevels.spriteCount && (sprite.anim == 121 || sprite.anim == 347) && !shadow)
				{
					Sprite.drawFrame(graphics, shadow ? 2 : sprite.nextAnim, sprite.originX, sprite.originY, 0);
					if (shadow)
					{
						DirtyRegions.addDirtyRect(sprite.originX, sprite.originY, 14, 8);
					}
				}
				spriteSlots[i].draw(graphics, shadow, !shadow);
			}
		}
		scrollSprite.draw(graphics, shadow, true);
		for (int i = 0; i < 5; ++i)
		{
			probes[i].draw(graphics, shadow, !shadow);
		}
		for (int i = 0; i < 15; ++i)
		{
			effects[i].draw(graphics, shadow, !shadow);
		}
		if (state >= 3)
		{
			// the paddle blinks while fastUntil is running
			if (tickCount >= fastUntil || (fastUntil - tickCount) % 2000 < 200)
			{
				ballSprite.draw(graphics, shadow, !shadow);
				playerSprite.draw(graphics, shadow, !shadow);
				playerDrawX = Sprite.lastX;
				playerDrawY = Sprite.lastY;
				if (activePhase == 2 || activePhase == 14)
				{
					leftMarker.draw(graphics, shadow, !shadow);
				}
				if (activePhase == 2)
				{
					rightMarker.draw(graphics, shadow, !shadow);
				}
				if (easyMode || SkillLevels.flipped)
				{
					aimSprite.draw(graphics, shadow, !shadow);
					shadowSprite.draw(graphics, shadow, !shadow);
				}
			}
			for (int i = 0; i < enemyCount; ++i)
			{
				if (state != 8 || scrollOffset / 500 % 2 != 0 || enemies[i].nextAnim == -1)
				{
					enemies[i].draw(graphics, shadow, !shadow);
				}
			}
		}
	}

	private static void drawHudRows()
	{
		final int originY = scrollSprite.originY;
		DirtyRegions.addDirtyRect(6, originY + scrollSprite.minY, 150, scrollSprite.getHeight());
		final int n = originY + hudGap;
		DirtyRegions.addDirtyRect(0, n, 6, hudWidth);
		DirtyRegions.addDirtyRect(150, n, 6, hudWidth);
		hudTop = n + 24;
		hudHeight = hudWidth;
	}

	public static void paint(final Graphics graphics)
	{
		if (Settings.screenIndex == -1)
		{
			return;
		}
		final boolean full = repaintAll;
		final boolean drawScore = full || dirtyFlag;
		final boolean drawLives = full || redrawBoard;
		final boolean drawMessage = full || redrawHud;
		final int clipHeight = full ? 0 : hudHeight;
		repaintAll = false;
		dirtyFlag = false;
		redrawBoard = false;
		redrawHud = false;
		hudHeight = 0;
		if (full)
		{
			DirtyRegions.reset();
			Background.draw(graphics, 0);
			Sprite.drawFrame(graphics, 1, 0, 0, 0);
		}
		else if (clipHeight > 0)
		{
			graphics.setClip(0, hudTop, Game.width, clipHeight);
			Sprite.drawFrame(graphics, 1, 0, 0, 0);
			graphics.setClip(0, 0, Game.width, Game.height);
		}
		if (mode == 4)
		{
			final int type = SkillLevels.levelType(selectedIndex);
			TextBuffer.clear();
			TextBuffer.appendNumber(SkillLevels.tierOf(selectedIndex) + 1);
			TextBuffer.appendChar('.');
			switch (type)
			{
				case 0:
					TextBuffer.appendNumber(SkillLevels.levelInTier(selectedIndex) + 1);
					break;
				case 1:
					TextBuffer.appendText(1644101926);
					if (Settings.levelTypes[selectedIndex] == 1661141441)
					{
						TextBuffer.appendNumber(2);
					}
					break;
				case 2:
				case 3:
				case 4:
					TextBuffer.appendText(1644101928);
					TextBuffer.appendNumber(type - 2 + 1);
					break;
			}
			final int width = Settings.digitWidth << 2;
			graphics.setColor(colors[Settings.screenIndex]);
			graphics.fillRect(19 - width / 2, hudY, width, TextRenderer.lineHeight());
			TextRenderer.draw(graphics, imageSet, TextBuffer.text, 19, hudY, 17);
		}
		if (mode != 4 && drawScore)
		{
			final int width = Settings.digitWidth * 6;
			graphics.setColor(colors[Settings.screenIndex]);
			graphics.fillRect(19 - width / 2, hudY, width, TextRenderer.lineHeight());
			TextRenderer.draw(graphics, imageSet, TextBuffer.format(roundScore), 19, hudY, 17);
		}
		if (drawLives)
		{
			final int width = Settings.digitWidth << 1;
			final int x = Game.width - 1 - 19;
			graphics.setColor(colors[Settings.screenIndex]);
			graphics.fillRect(x - width / 2, hudY, width, TextRenderer.lineHeight());
			TextRenderer.draw(graphics, imageSet, TextBuffer.format(Math.max(0, lives - 1)), x, hudY, 17);
		}
		if (drawMessage || mode == 4 && drawScore || state > 8 && messageTimer != -1 || state == 8)
		{
			final int left = Game.width / 2 - 45;
			graphics.setColor(colors[Settings.screenIndex]);
			graphics.fillRect(left, hudY, 90, TextRenderer.lineHeight());
			if (state > 8 && messageTimer != -1)
			{
				// scrolling message line
				graphics.setClip(left, hudY, 89, TextRenderer.lineHeight());
				final int offset = 90 - messageElapsed * 90 / 3000;
				final int x = left + offset;
				if (offset <= -messageDuration)
				{
					messageElapsed = 0;
					if (messageTimer == 0)
					{
						cancelTimer();
						if (messageArg != -1)
						{
							showMessage(pendingMessage, messageArg);
						}
					}
				}
				else if (messageId != 0)
				{
					TextRenderer.draw(graphics, imageSet, Resources.text(messageId), x, hudY, 20);
				}
				graphics.setClip(0, 0, Game.width, Game.height);
			}
			else if (state == 8)
			{
				int text = 1644101949;
				if (scrollOffset <= 1000)
				{
					text = 1644101951;
				}
				else if (scrollOffset <= 2000)
				{
					text = 1644101950;
				}
				TextRenderer.draw(graphics, imageSet, Resources.text(text), Game.width / 2, hudY, 17);
			}
			else if (mode == 4)
			{
				TextRenderer.draw(graphics, imageSet, TextBuffer.format(roundScore), Game.width / 2, hudY, 17);
			}
		}
		if (flashSprite.isActive() && (Settings.screenIndex == 1 || Settings.screenIndex == 2))
		{
			flashSprite.originX = 0;
			flashSprite.originY = 0;
			flashSprite.draw(graphics, false, false);
		}
		DirtyRegions.beginFrame();
		graphics.translate(offsetX, 24);
		graphics.setClip(0, 0, 156, height);
		DirtyRegions.draw(graphics);
		drawScene(graphics, true);
		DirtyRegions.flush(graphics);
		drawScene(graphics, false);
		if (bonusSprite.isActive())
		{
			Sprite.drawFrame(graphics, bonusSprite.anim, 0, 0, bonusSprite.frame);
		}
		graphics.translate(-offsetX, -24);
		graphics.setClip(0, 0, Game.width, Game.height);
		hudSprite.originX = 0;
		hudSprite.originY = 24 + scrollSprite.originY;
		hudSprite.draw(graphics, false, false);
		if (state >= 4)
		{
			int elapsed = tickCount;
			if (Popup.active)
			{
				elapsed = 0;
			}
			if (Game.layout == 2 && elapsed < 2000)
			{
				final int bannerHeight = Settings.banner.height + 1 + 1;
				final int hidden = bannerHeight * Math.max(0, elapsed - 1000) / 1000;
				Game.drawBanner(graphics, Settings.banner, hidden);
				DirtyRegions.addDirtyRect(0, Game.height - 24 - bannerHeight + hidden, 156, bannerHeight - hidden);
				hudTop = Game.height - bannerHeight;
				hudHeight = bannerHeight;
			}
		}
	}

	public static int getSlotId(final int n)
	{
		final Sprite sprite;
		if ((sprite = spriteSlots[n]).isActive() && sprite.anim != 121)
		{
			return spriteCellIndex[n];
		}
		return -1;
	}

	private static int getPercent()
	{
		if (totalCells == 0)
		{
			return 0;
		}
		return remainingCells * 100 / totalCells;
	}

	public static void checkGameOver()
	{
		if ((state == 9 || state == 8) && (messageTimer == -1 || messageId != 1644102001))
		{
			pendingState = 8;
		}
	}

	public static void initScreen()
	{
		offsetX = (Game.width - 156) / 2;
		height = Game.height - 24;
		DirtyRegions.setSize(156, height);
		System.out.println("");
		System.out.println("" + height);
		hudY = 5 - TextRenderer.ascent() / 2 + 3 - 3;
	}

	private static void endGame()
	{
		MenuManager.pushScreen(45);
		Game.goTo(1);
	}

	public static void newGame()
	{
		try
		{
			errorLog = "";
			if (Game.timed)
			{
				if ((mode == 4 && Settings.levelTypes[levelIndex] > 1661141436) || (Game.limit != 0 && Game.count >= Game.limit))
				{
					endGame();
				}
				else
				{
					++Game.count;
				}
			}
			errorLog = "";
			selectedIndex = levelIndex;
			Label_0166:
			{
				if (mode == 4)
				{
					int tier = SkillLevels.tierOf(selectedIndex) + 1;
					final int n2 = Settings.levelTypes[selectedIndex];
					if (tier == 1)
					{
						switch (n2)
						{
							case 1661141436:
							case 1661141441:
								break Label_0166;
						}
					}
					else if (tier == 5)
					{
						"".charAt(selectedIndex - SkillLevels.levelStart(tier - 1));
						break Label_0166;
					}
					if (tier >= 5)
					{
						tier = 4;
					}
				}
			}
			int page = 1;
			pageIndex = 1;
			errorLog = "";
			if (1 >= Settings.imageSets.length)
			{
				page = pageIndex;
			}
			else
			{
				pageIndex = 1;
			}
			imageSet = Settings.imageSets[0];
			errorLog = "";
			errorLog = "";
			Settings.setPage(page, 0);
			errorLog = "";
			paused = false;
			repaintAll = true;
			Game.resetGame();
			errorLog = "";
			tickCount = 0;
			lastSpawnTick = 0;
			errorLog = "";
			nextSpawnTime = Utils.nextRandom(3000);
			nextPulseTime = Utils.nextRandom(3000);
			startHint = ((flags & 0x1) != 0x0);
			startFlag = ((flags & 0x4) != 0x0);
			roundScore = 0;
			hasBonus = false;
			failCount = 0;
			enemyCount = 0;
			rowShift = 0;
			pendingCount = 0;
			specialCell = -1;
			currentPhase = 0;
			errorLog = "";
			ballSprite.reset();
			errorLog = "";
			aimSprite.reset();
			errorLog = "";
			flashSprite.reset();
			errorLog = "";
			hudSprite.setSequence(127, 127);
			errorLog = "";
			hudGap = hudSprite.minY;
			hudWidth = hudSprite.getHeight();
			errorLog = "";
			scrollSprite.setSequence(113, 113);
			errorLog = "";
			scrollSprite.originX = 0;
			scrollSprite.originY = height;
			trailSprite.setSequence(301, 301);
			errorLog = "";
			for (int j = 0; j < 30; ++j)
			{
				spriteSlots[j].reset();
			}
			errorLog = "";
			for (int k = 0; k < 15; ++k)
			{
				effects[k].reset();
			}
			errorLog = "";
			for (int l = 0; l < 5; ++l)
			{
				probes[l].reset();
			}
			errorLog = "";
			buildBoard();
			errorLog = "";
			playerSprite.originY = (ballSprite.originY = height - 12 - 6);
			if (SkillLevels.flipped)
			{
				aimSprite.originY = 18;
				shadowSprite.originY = 18;
				bonusSprite.setSequence(309, 309);
			}
			else
			{
				shadowSprite.originY = (aimSprite.originY = height - 42 - 6);
				bonusSprite.reset();
			}
			errorLog = "";
			errorLog = "";
		}
		catch (Exception e)
		{
			errorLog = errorLog + "" + e.toString().substring(0, 14) + "";
		}
		try
		{
			initLevel();
		}
		catch (Exception e2)
		{
			errorLog = errorLog + "" + e2.toString().substring(10, 14);
		}
		updateEnemies(false);
		if (mode == 4)
		{
			pendingState = 1;
			return;
		}
		enterPlay();
	}

	static
	{
		musicIds = new int[] {
		1644101971, 1644101972, 1644101973, 1644101974, 1644101975, 1644101976, 1644101977, 1644101978,
		1644101979, 1644101980, 1644101981, 1644101982, 1644101983, 1644101984, 1644101985, 0 };
		for (int i = 0; i < 20; ++i)
		{
			CheatFlags.enemies[i] = new Sprite();
		}
		for (int j = 0; j < 30; ++j)
		{
			CheatFlags.spriteSlots[j] = new Sprite();
		}
		for (int k = 0; k < 15; ++k)
		{
			CheatFlags.effects[k] = new Sprite();
		}
		for (int l = 0; l < 5; ++l)
		{
			CheatFlags.probes[l] = new Sprite();
		}
	}
}
