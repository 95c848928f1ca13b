import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static Displayable currentDisplayable;
    private static boolean exitRequested;
    private static char[] textChars;
    private static boolean paintPending;
    private static int lastTick;
    private static int frameCounter;
    private static int keyCode;
    private static int messageId;
    private static int messageLength;
    private static boolean soundOn;
    private static int optionIndex;
    private static Object lockObject;
    private static int gameOverChoice;
    private static char[] nameChars;
    private static char[] digitChars = new char[3];
    private static int scrollOffset;
    private static int textLineCount;
    private static boolean continueFlag;
    private static int seenBonusMask;
    private static int maxLevelReached;
    private static int[] move;
    private static int[] groupOffsets;
    private static byte[][] resourceData;
    static short[] levelData;
    static short[][][] brickLayouts;
    private static int selectedItem;
    private static int[] itemOffsets;
    private static int itemCount;
    private static int[] itemValues;
    private static int menuTop;
    private static int menuHeight;
    private static int[] levelCodes;
    private static int lineHeight;
    private static int fontHeight;
    private static int textWidth;
    private static int textHeight;
    private static int textTop;
    private static char[][] textLines;
    private static int lineCount;
    private static int textLength;
    private static char[] softKeys;
    private static int[] bonusTextIds;
    private static int currentTime;
    private static int stateTimer;
    private static int difficulty;
    private static int gameMode;
    private static int currentLevel;
    private static int selectedLevel;
    private static int life;
    private static boolean journeyFinished;
    private static int livesLost;
    private static boolean bonusRowCleared;
    private static int levelScore;
    private static int clearBonus;
    private static int levelBonus;
    private static int score;
    private static boolean extraLifeAwarded;
    private static int state;
    private static int pendingState;
    private static boolean stateEntered;
    private static int multiBallBonus;
    private static int noLossBonus;
    private static int rewardTextId;
    private static int levelEndTextId;
    private static int paddleWidth;
    private static boolean twinPaddle;
    private static boolean deferredActionPending;
    private static int inputLockUntil;
    private static int powerTimer;
    private static int hintTimer;
    private static int hintElapsed;
    private static int pendingDelay;
    private static int alertLevel;
    private static int powerType;
    private static int menuIndex;
    private static int paddleSpeed;
    private static int screenHeight;
    private static boolean musicEnabled;
    private static boolean musicRequested;
    private static boolean redrawNeeded;
    private static boolean respawned;
    private static int bottomMargin;
    private static int holdTime;
    private static int ballCount;
    private static int[] ballSpeedX;
    private static int[] ballSpeedY;
    private static int[] ballSubX;
    private static int[] ballSubY;
    private static int[] ballHold;
    private static int[] dropFracX;
    private static int[] dropFracY;
    private static int[] dropTypes;
    private static int paddleMode;
    private static int launchCount;
    private static int bonusType;
    private static int[] pendingQueue;
    private static int[] pendingCopy;
    private static int pendingCount;
    private static int bricksLeft;
    private static int[] explosionParams;
    private static GameSprite paddle;
    private static GameSprite upperPaddle;
    private static GameSprite leftCannon;
    private static GameSprite rightCannon;
    private static GameSprite[] balls;
    private static GameSprite[] brickSprites;
    private static GameSprite[] explosions;
    private static GameSprite[] bonusDrops;
    private static GameSprite gateSprite;
    private static GameSprite bossSprite;
    private static GameSprite logoSprite;
    private static GameSprite titleSprite;
    private static GameSprite cursorSprite;
    private static boolean lifeLost;
    private static boolean pauseRequested;
    private static boolean vibrationEnabled;
    private static Hashtable resourceCache;
    private static int screenRequest;
    private static ultbbreak2 instance;
    private static boolean highScoresEnabled;
    private static boolean vibrationMuted;
    private static int keyState;

    // Runs one frame: enters a pending state first, then advances the current one.
    private static void update(int delta) {
        if (pendingState != -1) {
            int newState = pendingState;
            stateEntered = true;
            state = newState;
            switch (newState) {
                case 1:
                    stateTimer = screenHeight * 40 / 4;
                    break;
                case 2:
                    stateTimer = logoSprite.getHeight() * 40 / 4;
                    break;
                case 3:
                    if (musicEnabled) {
                        musicRequested = true;
                    }
                    if (gameMode != 4) {
                        lifeLost = false;
                    }
                    break;
                case 4:
                    textLength = 0;
                    appendChar('\u000b');
                    if (gameMode == 4) {
                        switch (levelCodes[selectedLevel]) {
                            case 587399602:
                                appendChars(loadChars(1644101959));
                                break;
                            case 587399607:
                                appendChars(loadChars(1644101960));
                                break;
                            default: {
                                final int levelType = classifyCode(selectedLevel);
                                final int group = (selectedLevel - 1) / 14;
                                appendChars(loadChars(1644101923));
                                appendChar(' ');
                                appendChars(intToChars(group + 1));
                                appendChar('\n');
                                appendChar('\u000b');
                                switch (levelType) {
                                    case 0:
                                        appendChars(loadChars(1644101924));
                                        appendChar(' ');
                                        appendChars(intToChars(countZeroFlags(selectedLevel) + 1));
                                        break;
                                    case 1:
                                        appendChars(loadChars(1644101925));
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        appendChars(loadChars(1644101927));
                                        appendChar(' ');
                                        appendChars(intToChars(levelType - 2 + 1));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    } else {
                        switch (gameMode) {
                            case 0:
                                appendChars(loadChars(1644101917));
                                break;
                            case 1:
                                appendChars(loadChars(1644101918));
                                break;
                            case 2:
                                appendChars(loadChars(1644101919));
                                break;
                            case 3:
                                appendChars(loadChars(1644101920));
                                break;
                            default:
                                break;
                        }
                        appendChar('\n');
                        appendChar('\u000b');
                        switch (difficulty) {
                            case 0:
                                appendChars(loadChars(1644101914));
                                break;
                            case 1:
                                appendChars(loadChars(1644101915));
                                break;
                            case 2:
                                appendChars(loadChars(1644101916));
                                break;
                            default:
                                break;
                        }
                    }
                    open(loadChars(1644101952), softKeys, 1);
                    setNextState(0);
                    break;
                case 6:
                    open(null, loadChars(bonusTextIds[bonusType]), 1);
                    break;
                case 7:
                    open(null, loadChars(1644101991), 1);
                    break;
                case 8:
                    resetHintTimer();
                    stateTimer = 3000;
                    break;
                case 9:
                    redrawNeeded = true;
                    if (deferredActionPending) {
                        runDeferredAction();
                        deferredActionPending = false;
                    }
                    break;
                case 10: {
                    final int group = (currentLevel - 1) / 14;
                    final int levelType = classifyCode(currentLevel);
                    levelEndTextId = levelType == 1 ? 1644101961 : 1644101946;
                    resetHintTimer();
                    rewardTextId = -1;
                    for (int k = 0; k < ballCount; k++) {
                        if (balls[k].isActive()) {
                            balls[k].reset();
                        }
                    }
                    resetPlayfield();
                    clearPaddleMode();
                    int lastLevel;
                    for (lastLevel = currentLevel; classifyCode(lastLevel + 1) >= 2; lastLevel++) {}
                    maxLevelReached = Math.max(lastLevel + 1, maxLevelReached);
                    clearBonus = 0;
                    if (bricksLeft == 0) {
                        clearBonus = 500;
                    }
                    int heldBalls = 0;
                    for (int k = 0; k < ballCount; k++) {
                        if (isSlotActive(k)) {
                            heldBalls++;
                        }
                    }
                    multiBallBonus = 100 * Math.max(0, heldBalls - 1);
                    noLossBonus = 0;
                    if (livesLost == 0 && levelType != 1) {
                        noLossBonus = 1000;
                    }
                    final int oldScore = score;
                    levelBonus = clearBonus + multiBallBonus + noLossBonus;
                    score += levelScore + levelBonus;
                    extraLifeAwarded = false;
                    // one extra life for every 25000 points
                    if (oldScore / 25000 < score / 25000) {
                        extraLifeAwarded = true;
                        life++;
                    }
                    if (bonusRowCleared) {
                        final int level = currentLevel;
                        final int levelGroup = (level - 1) / 14;
                        final int bit = level - groupStart(levelGroup);
                        final boolean newBrickFound;
                        if ((move[levelGroup] & 1 << bit) == 0) {
                            move[levelGroup] |= 1 << bit;
                            final int marked = countActiveBricks(levelGroup);
                            newBrickFound = marked == 1 || marked == 3 || marked == 5;
                        } else {
                            newBrickFound = false;
                        }
                        if (newBrickFound) {
                            rewardTextId = 1644101954;
                        }
                    }
                    if (!continueFlag) {
                        continueFlag = false;
                    }
                    if (!isLevelOpen(++currentLevel)) {
                        currentLevel = groupStart(group + 1);
                    }
                    final int nextGroup = (currentLevel - 1) / 14;
                    if (nextGroup == 4 || !isGroupUnlocked(nextGroup)) {
                        journeyFinished = true;
                    }
                    playTune(-1, levelType < 2 && classifyCode(currentLevel) < 2 ? 112 : 114, -1, -1);
                    saveProgress(true);
                    break;
                }
                case 11:
                    textLength = 0;
                    if (levelBonus > 0) {
                        appendChars(loadChars(1644102018));
                        append(": ");
                        appendChars(intToChars(levelBonus));
                        append("\n\n");
                    }
                    appendChars(loadChars(1644101941));
                    append(": ");
                    appendChars(intToChars(levelScore + levelBonus));
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    append(": ");
                    appendChars(intToChars(score));
                    if (bonusRowCleared) {
                        appendChar('\n');
                        appendChars(loadChars(1644101943));
                    }
                    if (extraLifeAwarded) {
                        appendChar('\n');
                        appendChars(loadChars(1644101944));
                    }
                    open(loadChars(levelEndTextId), softKeys, 1);
                    setNextState(721748465);
                    break;
                case 12:
                    open(null, loadChars(rewardTextId), 1);
                    break;
                case 13: {
                    final int queued = pendingCount;
                    System.arraycopy(pendingQueue, 0, pendingCopy, 0, queued);
                    pendingCount = 0;
                    for (int k = 0; k < queued; k++) {
                        queueEntry(pendingCopy[k], false);
                    }
                    for (int k = 0; k < ballCount; k++) {
                        if (balls[k].isActive() && !isSlotActive(k)) {
                            balls[k].reset();
                        }
                    }
                    life--;
                    livesLost++;
                    clearPaddleMode();
                    resetPlayfield();
                    lifeLost = false;
                    respawned = true;
                    playTune(-1, 78, -1, -1);
                    if (vibrationEnabled && !vibrationMuted) {
                        vibrate(500);
                        setNextState(0);
                        break;
                    }
                    setNextState(0);
                    break;
                }
                case 16:
                    textLength = 0;
                    appendChars(loadChars(1644101942));
                    append(": ");
                    appendChars(intToChars(score));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101940));
                    open(loadChars(1644101945), softKeys, 2);
                    gameOverChoice = 0;
                    if (gameMode == 4) {
                        saveProgress(false);
                    }
                    setNextState(gameMode == 4 && (currentLevel - 1) / 14 >= 2 ? 0 : 0);
                    break;
                case 17:
                    textLength = 0;
                    appendChars(loadChars(1644101958));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    append(": ");
                    appendChars(intToChars(score));
                    open(loadChars(1644101957), softKeys, 1);
                    saveProgress(false);
                    break;
                case 18:
                    textLength = 0;
                    appendChars(loadChars(1644101956));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    append(": ");
                    appendChars(intToChars(score));
                    open(loadChars(1644101955), softKeys, 1);
                    saveProgress(false);
                    break;
                default:
                    break;
            }
            pendingState = -1;
            if (exitRequested) {
                return;
            }
        }

        final boolean entered = stateEntered;
        if (entered) {
            delta = 0;
            stateEntered = false;
        }

        if (state != 0 && ((keyState & 0x6200000) != 0 || pauseRequested)) {
            if (state != 1 && state != 2 || pauseRequested) {
                menuIndex = 0;
                enterPhase(3);
                screenRequest = 1;
                pauseRequested = false;
                return;
            }
            skipIntro();
            return;
        }

        if (powerType != -1 && (powerTimer = Math.max(0, powerTimer - delta)) == 0) {
            onPowerTimeout();
        }
        if (state > 8 && hintTimer != -1) {
            if (hintTimer > 0 && hintTimer != Integer.MAX_VALUE
                    && (hintTimer = Math.max(0, hintTimer - delta)) == 0) {
                resetHintTimer();
            }
            hintElapsed += delta;
        }
        switch (state) {
            case 0:
                if (entered) {
                    new Thread(instance).start();
                }
                sleep(300L);
                break;
            case 1: {
                final int before = Math.max(0, Math.min(20, stateTimer / 40));
                stateTimer -= delta;
                final int after = Math.max(0, Math.min(20, stateTimer / 40));
                if (before > after) {
                    addDirtyRect(0, after << 2, 104, before - after << 2);
                }
                invalidateIntro();
                logoSprite.y = Math.max(logoSprite.getHeight(), (stateTimer << 2) / 40);
                if ((keyState & 0x10) != 0) {
                    skipIntro();
                    break;
                }
                if (logoSprite.y == logoSprite.getHeight()) {
                    pendingState = 2;
                }
                break;
            }
            case 2: {
                final int before = Math.min(20, (stateTimer - logoSprite.getHeight()) / 40);
                stateTimer += delta;
                final int after = Math.min(20, (stateTimer - logoSprite.getHeight()) / 40);
                if (after > before) {
                    addDirtyRect(0, before << 2, 104, after - before << 2);
                }
                final int logoY = (stateTimer << 2) / 40;
                invalidateIntro();
                logoSprite.y = logoY;
                if (logoSprite.y > screenHeight - bottomMargin) {
                    logoSprite.reset();
                    logoSprite.y = (screenHeight - bottomMargin << 1) - logoSprite.y;
                }
                if (logoY < screenHeight - (bottomMargin << 1) && (keyState & 0x10) == 0) {
                    break;
                }
                skipIntro();
                break;
            }
            case 3:
            case 5:
                if (transitionFinished()) {
                    pendingState = state == 3 ? 4 : 9;
                }
                break;
            case 4:
                pendingState = 9;
                break;
            case 6:
                handleMenuAction(bonusType);
                pendingState = 8;
                break;
            case 7:
                pendingState = 8;
                break;
            case 8:
                if (stateTimer / 1000 != stateTimer - delta / 1000) {
                    redrawNeeded = true;
                }
                if ((stateTimer -= delta) <= 0) {
                    pendingState = 9;
                    inputLockUntil = Math.max(inputLockUntil, currentTime + 3000);
                    triggerEffect(4);
                }
                break;
            case 9:
                if (!ballsRemaining() && (lifeLost || gameMode == 4)) {
                    pendingState = 13;
                }
                updatePlay(delta);
                break;
            case 10:
                if (transitionFinished()) {
                    pendingState = 11;
                }
                break;
            case 11:
                if (journeyFinished) {
                    pendingState = currentLevel > groupStart(3) ? 17 : 18;
                    break;
                }
                pendingState = rewardTextId == -1 ? 0 : 12;
                break;
            case 12:
                pendingState = 0;
                break;
            case 13:
                if (!paddle.isActive()) {
                    if (life == 0) {
                        score += levelScore;
                        if (highScoresEnabled) {
                            saveHighScore();
                        }
                        pendingState = 16;
                        break;
                    }
                    startNextLife();
                    pendingState = 5;
                }
                break;
            case 16:
                if (gameOverChoice == 0) {
                    initLevel(gameMode);
                    break;
                }
                closeLevel();
                // falls through
            case 17:
            case 18:
                screenRequest = 1;
                break;
            default:
                break;
        }
        logoSprite.update(delta);
        titleSprite.update(delta);
        cursorSprite.update(delta);
        if (cursorSprite.animation == cursorSprite.nextAnimation) {
            cursorSprite.nextAnimation = -1;
        }

        if (state >= 3) {
            paddle.update(delta);
            upperPaddle.update(delta);
            leftCannon.update(delta);
            rightCannon.update(delta);
            gateSprite.update(delta);
            bossSprite.update(delta);
        }
        for (int k = 0; k < ballCount; k++) {
            if (state != 8 || balls[k].nextAnimation != -1) {
                balls[k].update(delta);
            }
        }
        if (state > 4) {
            for (int k = 0; k < 30; k++) {
                brickSprites[k].update(delta);
            }
            for (int k = 0; k < 5; k++) {
                bonusDrops[k].update(delta);
            }
            for (int k = 0; k < 15; k++) {
                if (explosions[k].isActive()) {
                    final int anim = explosions[k].animation;
                    final int frame = explosions[k].frame;
                    explosions[k].update(delta);
                    if (state == 9 && anim == 103 && frame == 0
                            && (!explosions[k].isActive() || explosions[k].frame > 0)) {
                        spawnEffect(explosions[k].x, explosions[k].y, explosionParams[k]);
                    }
                }
            }
        }
        if (state == 9) {
            final int pull = (screenHeight * delta << 8) / 4000;
            for (int k = 0; k < 5; k++) {
                if (!bonusDrops[k].isActive() || dropTypes[k] == -1) {
                    continue;
                }
                GameSprite target = paddle;
                if (twinPaddle && bonusDrops[k].y < upperPaddle.y + 4 + 5) {
                    target = upperPaddle;
                }
                final int dropX = bonusDrops[k].x;
                final int dropY = bonusDrops[k].y;
                final int dx = target.x - dropX;
                final int dy = target.y - dropY;
                final int dist = (dx * dx + dy * dy) / 24;
                // bonuses close to the paddle are pulled towards it, others just fall
                if (dropTypes[k] != 13 && dropTypes[k] != 1 && dist > 0 && dist <= 24) {
                    dropFracX[k] += pull * dx / dist;
                    dropFracY[k] += pull * dy / dist;
                } else {
                    dropFracY[k] += pull;
                }
                final int stepX = dropFracX[k] / 256;
                final int stepY = dropFracY[k] / 256;
                final int newX = dropX + stepX;
                final int newY = dropY + stepY;
                bonusDrops[k].x = newX;
                bonusDrops[k].y = newY;
                dropFracX[k] -= stepX << 8;
                dropFracY[k] -= stepY << 8;
                if (newX >= target.x - paddleWidth / 2 - 5
                        && newX < target.x + paddleWidth / 2 + 5
                        && newY >= target.y - 5
                        && newY - stepY < target.y + 4 + 5) {
                    bonusDrops[k].play(295 + (dropTypes[k] << 1), -1);
                    bonusType = dropTypes[k];
                    dropTypes[k] = -1;
                    final boolean firstTime;
                    if ((seenBonusMask & 1 << bonusType) == 0) {
                        seenBonusMask |= 1 << bonusType;
                        firstTime = true;
                    } else {
                        firstTime = false;
                    }
                    if (firstTime && bonusTextIds[bonusType] != 0) {
                        pendingState = 6;
                    } else {
                        handleMenuAction(bonusType);
                    }
                } else if (newY >= screenHeight + 5) {
                    bonusDrops[k].reset();
                }
            }

            if (pendingCount > 0 && (pendingDelay -= delta) <= 0) {
                final int queued = pendingCount;
                System.arraycopy(pendingQueue, 0, pendingCopy, 0, queued);
                pendingCount = 0;
                for (int k = 0; k < queued; k++) {
                    queueEntry(pendingCopy[k], true);
                }
            }

            final int steer = (screenHeight << 8) * delta / 2400;
            for (int k = ballCount - 1; k >= 0; k--) {
                if (!balls[k].isActive()) {
                    // move the last ball into the freed slot
                    if (--ballCount > 0) {
                        final int last = ballCount;
                        final GameSprite tempSwap = balls[k];
                        balls[k] = balls[last];
                        balls[last] = tempSwap;
                        ballHold[k] = ballHold[last];
                        ballSpeedX[k] = ballSpeedX[last];
                        ballSpeedY[k] = ballSpeedY[last];
                        ballSubX[k] = ballSubX[last];
                        ballSubY[k] = ballSubY[last];
                    }
                    if (!ballsRemaining()) {
                        if (alertLevel > 0) {
                            alertLevel = 0;
                            logoSprite.play(97, -1);
                            titleSprite.play(110, 110);
                        }
                        if (gameMode == 4 && (classifyCode(currentLevel) == 1 || bricksLeft == 0)) {
                            pendingState = 10;
                            break;
                        }
                        pendingState = 13;
                        break;
                    }
                } else if (state == 9) {
                    if (isSlotActive(k) && ballHold[k] == 0) {
                        balls[k].x = Math.max(paddle.x - paddleWidth / 2,
                                Math.min(balls[k].x, paddle.x + paddleWidth / 2 - 1));
                        if ((keyState & 0x10) != 0) {
                            placeBall(k, computeSlotAngle(5, k));
                            ballHold[k] = holdTime;
                            resetHintTimer();
                            if (paddleMode == 3 && ++launchCount == 5) {
                                clearPaddleMode();
                            }
                        }
                    } else if (ballHold[k] > 0) {
                        steerEntity(k, steer);
                    }
                }
            }
            if (paddleMode == 2 || paddleMode == 14) {
                positionBars(paddle.x - paddleSpeed * Math.min(100, delta) / 1000);
            }
        }
    }
}
