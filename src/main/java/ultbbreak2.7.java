import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static Displayable currentScreen;
    private static int gameState;
    private static int nextState;
    private static int frameCount;
    private static int tickTime;
    private static int keyState;
    private static int keyPressed;
    private static int screenWidth;
    private static int screenHeight;
    private static int menuIndex;
    private static boolean repaintNeeded;
    private static int cursorRow;
    private static int choice;
    private static int coinCount;
    private static char[] textBuffer;
    private static int buttonWidth;
    private static int colorSelected;
    private static boolean bonusActive;
    private static byte[][] tileData;
    static int[][][] frameDelay;
    private static int[][][] frameOffsets;
    private static int[] slotStates;
    private static int[] slotTimers;
    private static int levelIndex;
    private static int levelCount;
    private static int[] scoreTable;
    private static int[] levelScores;
    private static int livesLeft;
    public static int totalCollected;
    private static int stageNumber;
    private static SpriteSet tileSet;
    private static SpriteSet effectSet;
    private static char[][] textLines;
    private static String statusText;
    private static byte[] cellKinds;
    private static short[] cellFlags;
    private static int weaponLevel;
    private static int mode;
    private static int bonusIndex;
    private static int animStep;
    private static int pulseCounter;
    private static int pulseIndex;
    private static int brickWidth;
    private static boolean dualFire;
    private static int nextDeadline;
    private static int nextSpawnTime;
    private static int powerTimer;
    private static int bannerType;
    private static int bannerArg;
    private static int bannerPos;
    private static int bannerLimit;
    private static int bonusBallTimer;
    private static int resetPending;
    private static int powerUpActive;
    private static int lastMoveTime;
    private static int bannerTextId;
    private static int bannerParam;
    private static int ballSpread;
    private static boolean hudVisible;
    private static int[] typeCounts;
    private static int lastBrickValue;
    private static int difficulty;
    private static int[] angleDeg;
    private static int[] ballDy;
    private static int[] ballCooldown;
    private static int[] pendingBallIdx;
    private static int pendingCount;
    private static int probeX0;
    private static int probeY0;
    private static int probeX1;
    private static int probeY1;
    private static int minX;
    private static int maxX;
    private static int bestScore;
    private static int maxY;
    private static int bestDist;
    private static int bestKind;
    private static boolean hasSpecial;
    private static int fadeStep;
    private static int fadeTarget;
    private static int bonusCheck;
    private static Sprite paddle;
    private static Sprite[] balls;
    private static Sprite[] ballPool;
    private static Hashtable resourceCache;

    private static void setBanner(int id, int arg) {
        if (bannerType == -1 || bannerType == Integer.MAX_VALUE) {
            bannerTextId = id;
            bannerType = arg;
            char[] chars = loadChars(id);
            bannerLimit = textWidth(chars, 0, chars.length);
            bannerPos = 0;
            bannerArg = -1;
        } else {
            bannerParam = id;
            bannerArg = arg;
        }
    }

    private static void resetRound() {
        setCursorX(52);
        brickWidth = 0;
        clearState();
        setMode(0);
        ballSpread = 0;
        pulseCounter = 0;
        pulseIndex = 0;
        lastMoveTime = -500;
        lastBrickValue = 256;
        fadeStep = 1;
        fadeTarget = 0;
        resetPending = 0;
        dualFire = mode == 1 || mode == 2;
        nextDeadline = 0;
        nextSpawnTime = 0;
        markRedraw();
        setBanner(1644102001, Integer.MAX_VALUE);
        if (mode == 4) {
            addSlot(paddle.x, paddle.y - 2, 0, weaponLevel == 0 ? 0 : 3 + weaponLevel - 1, 0);
        }
    }

    private static boolean probeX(int kind, int pos, int lo, int hi) {
        if (probeX1 != probeX0 && pos >= minX && pos <= maxX) {
            int dx;
            if ((dx = pos - probeX0) > 0) {
                --dx;
            }
            if (dx < 0) {
                ++dx;
            }
            int dy = dx * (probeY1 - probeY0) / (probeX1 - probeX0);
            int dist2;
            if (probeY0 + dy >= lo && probeY0 + dy <= hi && (dist2 = dx * dx + dy * dy) < bestDist && bestKind != 3) {
                bestDist = dist2;
                bestKind = kind;
                return true;
            }
        }
        return false;
    }

    private static boolean probeY(int kind, int pos, int lo, int hi) {
        if (probeY1 != probeY0 && pos >= bestScore && pos <= maxY) {
            int dy;
            if ((dy = pos - probeY0) > 0) {
                --dy;
            }
            if (dy < 0) {
                ++dy;
            }
            int dx = dy * (probeX1 - probeX0) / (probeY1 - probeY0);
            int dist2;
            if (probeX0 + dx >= lo && probeX0 + dx <= hi && (dist2 = dx * dx + dy * dy) < bestDist && bestKind != 3) {
                bestDist = dist2;
                bestKind = kind;
                return true;
            }
        }
        return false;
    }

    private static void probePaddle(int rowY) {
        probeY(rowY == paddle.y ? 5 : 6, rowY - 2, paddle.x - brickWidth / 2 - 2, paddle.x + brickWidth / 2 - 1 + 2);
        probeX(rowY == paddle.y ? 7 : 8, paddle.x - (brickWidth / 2) - 2, rowY - 2, rowY + 6);
        probeX(rowY == paddle.y ? 7 : 8, paddle.x + (brickWidth / 2) - 1 + 2, rowY - 2, rowY + 6);
    }

    private static void addBonus(int amount) {
        bonusIndex += amount * fadeStep;
        hudVisible = true;
    }

    private static void markCellDirty(int cell) {
        addDirtyRect(cell % 26 << 2, cell / 26 << 2, 10, 6);
    }

    private static void placeCellKind(int cell, int kind) {
        int col = cell % 26;
        allocBall(Math.max(8, cell / 26) * 26 + Math.max(3, Math.min(col, 21)), kind, -1);
    }

    private static void clearCell(int cell, int newKind) {
        byte type;
        if ((type = cellKinds[cell]) == -2) {
            type = cellKinds[--cell];
        }
        if (newKind == -1) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (--typeCounts[type] == 0) {
                        for (int c2 = 0; c2 < 520; ++c2) {
                            if (cellKinds[c2] == type + 7) {
                                clearCell(c2, -1);
                            }
                        }
                    }
                    if (mode == 4) {
                        addBonus(20);
                        break;
                    }
                    int bids = "".charAt(type);
                    if (mode == 1 && difficulty == 2) {
                        bids <<= 1;
                    }
                    addBonus(bids);
                    break;
                case 6: {
                    addBonus(30);
                    break;
                }
                case 14: {
                    addBonus(100);
                    break;
                }
                case 15:
                case 16:
                case 17:
                case 18: {
                    addBonus(40);
                    break;
                }
                case 20: {
                    addBonus(50);
                    break;
                }
                default: {
                    break;
                }
            }
            ++fadeTarget;
        }
        done:
        {
            if (type == 25) {
                int c2 = cell;
                if (pendingCount == 0) {
                    bonusBallTimer = 250;
                }
                if (pendingCount < 10) {
                    for (int c3 = 0; c3 < pendingCount; ++c3) {
                        if (pendingBallIdx[c3] == c2) {
                            break done;
                        }
                    }
                    pendingBallIdx[pendingCount] = c2;
                    ++pendingCount;
                }
            } else if (type != -1) {
                if (isSolidCell(cell)) {
                    --bonusCheck;
                }
                type = -1;
                cellKinds[cell] = -1;
                cellKinds[cell + 1] = -1;
                for (int c2 = 0; c2 < 30; ++c2) {
                    if (getCellValue(c2) == cell) {
                        ballPool[c2].reset();
                    }
                }
            }
        }
        if (newKind != -1) {
            cellKinds[cell] = (byte) newKind;
            cellKinds[cell + 1] = -2;
            if (type == -1 && isSolidCell(cell)) {
                ++bonusCheck;
            }
            int frame = newKind + 120;
            if (frameDelay[4][frame].length > 1) {
                allocBall(cell, frame, frame);
            }
        }
        markCellDirty(cell);
        if (!hasSpecial) {
            int prevFade = fadeStep;
            switch (fadeTarget) {
                case 6: {
                    fadeStep = 2;
                    break;
                }
                case 12: {
                    fadeStep = 3;
                    break;
                }
                case 18: {
                    fadeStep = 4;
                    break;
                }
            }
            if (fadeStep > prevFade) {
                placeCellKind(cell, 285 + fadeStep - 2);
                if (!bonusActive) {
                    bonusActive = true;
                    animStep = 7;
                } else {
                    setBanner(1644101962, 0);
                }
            }
        }
    }

    private static boolean isWalkable(int cell) {
        byte type;
        if ((type = cellKinds[cell]) == -2) {
            type = cellKinds[--cell];
        }
        switch (type) {
            case -1:
            case 30: {
                return false;
            }
            case 24: {
                return cell != powerUpActive;
            }
            default: {
                return true;
            }
        }
    }

    private static void toggleCellsByMask(int mask) {
        for (int cell = 0; cell < 520; ++cell) {
            switch (cellKinds[cell]) {
                case 21: {
                    if ((mask & 1 << cellFlags[cell]) != 0) {
                        clearCell(cell, 30);
                        break;
                    }
                    break;
                }
                case 30: {
                    if ((mask & 1 << cellFlags[cell]) != 0) {
                        clearCell(cell, 21);
                        break;
                    }
                    break;
                }
            }
        }
    }

    private static void explodeCell(int cell, int unused) {
        clearCell(cell, -1);
        spawnBlast((cell % 26 << 2) + 4, (cell / 26 << 2) + 2, 2);
    }

    private static void spawnBlast(int x, int y, int radius) {
        spawnEffect(x, y, 103, radius);
    }

    private static void blastArea(int x, int y, int radius) {
        int cellX0 = (x - 2) / 4;
        int cellY0 = y / 4;
        for (int dy = -radius; dy <= radius; ++dy) {
            int span;
            for (int dx = -(span = radius - Math.abs(dy)); dx <= span + 1; ++dx) {
                int cx = cellX0 + dx;
                int cy = cellY0 + dy;
                if (cx >= 0 && cx < 26 && cy >= 0 && cy < 20) {
                    int cell = cy * 26 + cx;
                    if (cellKinds[cell] == -2) {
                        --cell;
                    }
                    switch (cellKinds[cell]) {
                        case 13: {
                            triggerRandomFlag(cell);
                            clearCell(cell, -1);
                            continue;
                        }
                        case 20: {
                            explodeCell(cell, 2);
                            continue;
                        }
                        case 22: {
                            toggleCellsByMask(cellFlags[cell]);
                            break;
                        }
                    }
                    if (isSolidCell(cell)) {
                        clearCell(cell, -1);
                    }
                }
            }
        }
    }

    private static void armCell(int cell, boolean mark) {
        if (!isSolidCell(cell)) {
            ++bonusCheck;
        }
        cellKinds[cell] = 20;
        clearCell(cell, -1);
        for (int n = 0; n < 6; ++n) {
            int ny = cell / 26 + (n < 4 ? (n & 2) - 1 : 0);
            int nx;
            if ((nx = cell % 26 + (n < 4 ? n & 1 : n * 3 - 13)) >= 0 && nx < 26 && ny >= 0 && ny < 20) {
                int ncell = ny * 26 + nx;
                byte type;
                if ((type = cellKinds[ncell]) == -2) {
                    type = cellKinds[--ncell];
                }
                boolean hit = type >= 0 && type <= 5;
                if (type == 13) {
                    triggerRandomFlag(ncell);
                    hit = true;
                }
                if (hit) {
                    if (mark) {
                        cellKinds[ncell] = 25;
                    }
                    clearCell(ncell, -1);
                }
            }
        }
        spawnEffect((cell % 26 << 2) + 4, (cell / 26 << 2) + 2, 105, 2);
    }

    // Picks one of the set bits in the cell's flags at random and spawns it.
    private static void triggerRandomFlag(int cell) {
        int f;
        int picked;
        int n;
        if ((f = cellFlags[cell] & 0xFFFF) == 0 || f == 65535) {
            picked = -1;
        } else {
            n = 0;
            int count = f;
            while (count > 0) {
                n += count & 1;
                count >>= 1;
            }
            int idx = nextRandom(n) + 1;
            int pos = -1;
            while (idx > 0) {
                while ((f & 1 << ++pos) == 0) {
                }
                --idx;
            }
            picked = pos;
        }
        n = picked;
        if (picked != -1) {
            spawnFloater(cell, n);
        }
    }

    private static int clampAngle(int angle) {
        if (angle == 270 && (bannerType == -1 || bannerTextId != 1644102001)) {
            angle += (nextRandom(2) << 1) - 1;
        }
        for (int pass = 0; pass < 2; ++pass) {
            int clamped;
            angle = ((clamped = Math.min(Math.max(20, angle), 340)) + 180) % 360;
        }
        return angle;
    }

    private static void setAngle(int slot, int angle) {
        if (isSlotActive(slot)) {
            angleDeg[slot] = clampAngle(angle);
        } else {
            ballCooldown[slot] = -1;
        }
    }

    private static void clearPowerUp() {
        if (powerUpActive != -1) {
            cellKinds[powerUpActive] = 24;
            for (int i = 0; i < 30; ++i) {
                if (getCellValue(i) == powerUpActive) {
                    int frame = 144;
                    ballPool[i].play(frame, frame);
                }
            }
            powerUpActive = -1;
        }
    }

    private static boolean tryBreakCell(int ball, int angle, int cell) {
        if (cellKinds[cell] == -2) {
            --cell;
        }
        byte type = cellKinds[cell];
        int brick;
        boolean fromSide;
        boolean fromTop;
        int newKind = 3 + (type << 1);
        boolean swap = false;
        fromSide = ((brick = ballDy[ball]) == 2);
        fromTop = (brick == 13);
        if (!(brick == 1 && type != 24)) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (brick >= 3 && brick <= 8 && brick - 3 != type) {
                        newKind = 107;
                    } else {
                        if (mode != 4 && (type == 0 || type == 4)) {
                            lastBrickValue = ballCooldown[ball] = 384;
                        }
                        clearCell(cell, -1);
                    }
                    break;
                }
                case 6: {
                    clearCell(cell, -1);
                    if (!fromSide && !fromTop) {
                        clearCell(cell, 2);
                        addBonus(-20);
                        break;
                    }
                    newKind = 7;
                    swap = fromSide;
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: {
                    if (isSlotActive(ball)) {
                        setSlotKind(ball, type + 3 - 7);
                        break;
                    }
                    break;
                }
                case 13: {
                    triggerRandomFlag(cell);
                    clearCell(cell, -1);
                    break;
                }
                case 14: {
                    if (fromSide || fromTop) {
                        clearCell(cell, -1);
                        swap = fromSide;
                        break;
                    }
                    newKind = 107;
                    break;
                }
                case 15: {
                    boolean match;
                    if (!(match = (bestKind == 9 || bestKind == 10)) && (!fromSide && !fromTop)) {
                        newKind = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    swap = (fromSide && !match);
                    break;
                }
                case 16: {
                    boolean match;
                    if (!(match = (bestKind == 11 || bestKind == 12)) && (!fromSide && !fromTop)) {
                        newKind = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    swap = (fromSide && !match);
                    break;
                }
                case 17: {
                    boolean match;
                    if (!(match = (bestKind == 13 || bestKind == 9 || bestKind == 11)) && (!fromSide && !fromTop)) {
                        newKind = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    swap = (fromSide && !match);
                    break;
                }
                case 18: {
                    boolean match;
                    if (!(match = (bestKind == 14 || bestKind == 10 || bestKind == 12)) && (!fromSide && !fromTop)) {
                        newKind = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    swap = (fromSide && !match);
                    break;
                }
                case 20: {
                    explodeCell(cell, 2);
                    break;
                }
                case 21: {
                    newKind = 107;
                    break;
                }
                case 22: {
                    short flags;
                    if (((flags = cellFlags[cell]) & 256) != 0) {
                        clearCell(cell, -1);
                    }
                    toggleCellsByMask(cellFlags[cell]);
                    break;
                }
                case 23: {
                    int percent = getCollectedPercent();
                    clearCell(cell, -1);
                    addBonus(500);
                    if (percent == 100) {
                        fadeStep = 4;
                        placeCellKind(cell, 284);
                    } else if (percent >= 50) {
                        fadeStep = percent < 75 ? 2 : 3;
                        placeCellKind(cell, 285 + fadeStep - 2);
                    }
                    newKind = 292;
                    break;
                }
                case 24: {
                    if (isSlotActive(ball)) {
                        clearPowerUp();
                        int key = cellFlags[cell] >> 4;

                        // find the paired teleport cell
                        int target = -1;
                        for (int scan = 0; scan < 520; ++scan) {
                            if (cellKinds[scan] == 24 && (cellFlags[scan] & 15) == key) {
                                target = scan;
                                break;
                            }
                        }
                        if (target != -1) {
                            powerTimer = 5000;
                            powerUpActive = target;
                            for (int slot = 0; slot < 30; ++slot) {
                                if (getCellValue(slot) == target) {
                                    int frame = 289;
                                    ballPool[slot].play(frame, frame);
                                }
                            }
                            balls[ball].x = (target % 26 << 2) + 4;
                            balls[ball].y = (target / 26 << 2) + 2;
                            angle = (359 + angleDeg[ball] + (nextRandom(2) << 1)) % 360;
                            bestDist = 0;
                        }
                        break;
                    }
                    newKind = -1;
                    angle = -1;
                    break;
                }
                case 25: {
                    armCell(cell, true);
                    break;
                }
            }
            if (!(fromSide || fromTop) && newKind != -1) {
                allocBall(cell, newKind, -1);
            }
        }
        if ((fromSide || fromTop) && cellKinds[cell] == -1 && !swap) {
            bestDist = 0;
            return true;
        } else if (angle != -1) {
            setAngle(ball, angle);
            return true;
        } else {
            return false;
        }
    }

}
