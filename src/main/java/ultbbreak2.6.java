import java.io.DataInput;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static boolean running;
    private static boolean exitRequested;
    private static int screenWidth;
    private static int screenHeight;
    private static int gameState;
    private static int nextState;
    private static int frameCounter;
    private static int keyState;
    private static int keyCode;
    private static boolean repaintNeeded;
    private static int menuCursor;
    private static char[] textBuffer;
    private static boolean resumePending;
    private static int pendingScore;
    private static int pendingPower;
    private static int pendingLives;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int loadStep;
    static short[] spriteIds;
    static Sprite[] spriteSheets;
    static short[][][] frameRects;
    static short[][][] frameOffsets;
    static short[][][] frameLayers;
    static int[][][] animations;
    private static int animationCount;
    private static Object[] resourceCache;
    private static int resourceCount;
    private static int[] highScores;
    private static int[] menuItems;
    private static int[] menuValues;
    private static int[] textOffsets;
    private static int[] levelIds;
    public static int selection;
    private static Sprite fontSheet;
    private static Sprite tileSheet;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static byte[] brickTypes;
    private static short[] brickData;
    private static int levelTheme;
    private static Random random;
    private static byte[] sineTable;
    private static int[] arcTable;
    private static int fontBaseline;
    private static int charSpacing;
    private static int glyphCount;
    private static int[] glyphChars;
    private static int[] glyphIndices;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static byte[] glyphAdvances;
    private static byte[] spaceWidths;
    private static int skillLevel;
    private static int gameMode;
    private static int ballCount;
    private static int score;
    private static boolean stageCleared;
    private static int bestScore;
    private static int comboCount;
    private static int optionFlags;
    private static int paddleWidth;
    private static int paddleSpan;
    private static boolean widePaddleBonus;
    private static boolean powerActive;
    private static int[] colorCounts;
    private static int activeBalls;
    private static int[] ballFracX;
    private static int[] ballFracY;
    private static int[] ballAngles;
    private static int[] ballTypes;
    private static int[] ballSpeeds;
    private static int[] capsuleFracX;
    private static int[] capsuleFracY;
    private static int[] capsuleTypes;
    private static int bonusTimer;
    private static boolean hasSpecialBrick;
    private static int bricksLeft;
    private static int bricksTotal;
    private static int[] brickAnimCells;
    private static int[] effectData;
    private static Animation paddle;
    private static Animation paddleOverlay;
    private static Animation paddleEffect;
    private static Animation paddleEffectOverlay;
    private static Animation[] balls;
    private static Animation[] brickAnimations;
    private static Animation[] effects;
    private static Animation[] capsules;

    private static String recordName(int recordId) {
        return "breakout" + "_" + String.valueOf(recordId);
    }

    private static boolean hasRecord(int recordId) {
        RecordStore rs = null;
        int nRecords = 0;
        try {
            rs = RecordStore.openRecordStore(recordName(recordId), false);
            nRecords = rs.getNumRecords();
        } catch (RecordStoreException rse) {
        }
        closeStore(rs);
        if (nRecords != 0) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(int recordId, int param) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordName(recordId), false);
            data = rs.getRecord(1);
        } catch (RecordStoreException rse) {
        }
        closeStore(rs);
        return data;
    }

    private static boolean writeRecord(int recordId, int param, byte[] data) {
        boolean success = false;
        RecordStore rs2 = null;
        try {
            rs2 = RecordStore.openRecordStore(recordName(recordId), false);
            rs2.setRecord(1, data, 0, data.length);
            success = true;
        } catch (InvalidRecordIDException irie) {
            // the record does not exist yet, so add it
            try {
                rs2.addRecord(data, 0, data.length);
                success = true;
            } catch (RecordStoreException rse) {
            }
        } catch (RecordStoreException rse) {
        }
        closeStore(rs2);
        return success;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
    }

    private static int randomDelay(int param, int param2) {
        return Math.min(2000, 3000) + randomInt(1 + Math.abs(1000));
    }

    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Binary search over masked values; returns the index or -1.
    private static int binarySearch(int[] values, int key, int mask, int high) {
        if (mask < 0) {
            mask = -1;
        }
        if (high < 0) {
            high = values.length;
        }
        int low = 0;
        int maskedKey = key & mask;
        while (low <= high) {
            int mid = low + high >> 1;
            int value;
            if ((value = values[mid] & mask) == maskedKey) {
                return mid;
            }
            if (maskedKey < value) {
                high = mid - 1;
                continue;
            }
            if (maskedKey > value) {
                low = mid + 1;
            }
        }
        return -1;
    }

    private static String getTrimmedProperty(MIDlet midlet, String key) {
        String value;
        if ((value = midlet.getAppProperty(key)) != null) {
            value = value.trim();
        }
        return value;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Sorts values[low..high] in place, comparing masked values.
    private static void quickSort(int[] values, int low, int high, int mask) {
        int left = low;
        int right = high;
        if (high - low >= 1) {
            int pivot = values[low] & mask;
            while (right > left) {
                for (; (values[left] & mask) <= pivot && left <= high && right > left; left++) {}
                for (; (values[right] & mask) > pivot && right >= low && right >= left; right--) {}
                if (right > left) {
                    int swap = values[left];
                    values[left] = values[right];
                    values[right] = swap;
                }
            }
            int swap = values[low];
            values[low] = values[right];
            values[right] = swap;
            quickSort(values, low, right - 1, mask);
            quickSort(values, right + 1, high, mask);
        }
    }

    // Sine of an angle in degrees, scaled so that 1.0 is 1024.
    private static int sinFixed(int angle) {
        boolean mirrored = false;
        boolean negative = false;
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }
        for (; angle >= 360; angle -= 360) {}
        if (angle > 180) {
            angle = 360 - angle;
            mirrored = true;
        }
        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }
        int index;
        int value;
        if ((index = angle * 90 / 90) < 90) {
            if (sineTable == null) {
                sineTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                        95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                        -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                        -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }
            // table entries are unsigned bytes
            int entry = sineTable[index];
            if (entry < 0) {
                entry += 256;
            }
            value = entry;
        } else {
            value = 256;
        }
        if (mirrored) {
            value = -value;
        }
        if (negative) {
            value = -value;
        }
        return value << 2;
    }

    // Arc cosine in degrees of a value scaled so that 1.0 is 1024.
    private static int acosDegrees(int ratio) {
        boolean negative = false;
        int value = ratio;
        if (ratio < -1024) {
            value = -1024;
        } else if (value > 1024) {
            value = 1024;
        }
        int magnitude = value;
        if (value < 0) {
            magnitude = -magnitude;
            negative = true;
        }
        if (arcTable == null) {
            arcTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28,
                    30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78,
                    90};
        }
        int index = magnitude * (arcTable.length - 1) >> 10;
        int angle = arcTable[index];
        if (negative) {
            angle = -angle;
        }
        return 90 - angle;
    }

    // Integer square root by Newton's method.
    private static int isqrt(int value) {
        if (value < 0) {
            return 65535;
        }
        if (value == 0) {
            return 0;
        }
        int scaled = value << 2;
        int estimate = scaled;
        while (true) {
            int next = (estimate + scaled / estimate) / 2;
            if (estimate <= next) {
                return next >>> 1;
            }
            estimate = next;
        }
    }

    private static int[] readInts(DataInput input, int count) throws IOException {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = input.readInt();
        }
        return values;
    }

    private static Sprite createSprite(byte[] data) {
        return new Sprite(data);
    }

    private static Sprite loadSprite(int id) {
        if ((id & 0x1f000000) == 100663296) {
            // build the sprite from a base resource with a patch copied in at offset 41
            int index = id & 0x7fff;
            int baseId = resourceId("\ufffd\ufffd\ufffd\ufffd", index);
            int patchId = resourceId("\ufffd\ufffd\ufffd\ufffd", index + 1);
            byte[] base = loadResource(baseId, true);
            byte[] patch = loadResource(patchId, true);
            int length;
            byte[] saved = new byte[length = patch.length];
            System.arraycopy(base, 41, saved, 0, length);
            System.arraycopy(patch, 0, base, 41, length);
            Sprite sprite = createSprite(base);
            System.arraycopy(saved, 0, base, 41, length);
            return sprite;
        }
        return createSprite(loadResource(id, true));
    }

    private static int glyphIndex(char c) {
        int found;
        if ((found = binarySearch(glyphChars, c, -1, glyphCount - 1)) >= 0) {
            return glyphIndices[found];
        }
        return 0;
    }

    private static int charWidth(char c) {
        if (c == '\u0001') {
            return 0;
        }
        if (c == '\u0002') {
            return 1;
        }
        int width = 0;
        int glyph;
        if ((glyph = glyphIndex(c)) > 0) {
            width = glyphAdvances[glyph - 1] + charSpacing;
        } else if (glyph < 0) {
            width = spaceWidths[-1 - glyph];
        }
        return width;
    }

    private static int textWidth(char[] text, int start, int count) {
        int width = 0;
        int end = start + count;
        char c;
        for (int pos = start; pos < end && (c = text[pos]) != '\0'; pos++) {
            width += charWidth(c);
        }
        return width;
    }

    private static void drawText(Graphics graphics, Object font, char[] text, int x, int y, int anchor) {
        drawTextRange(graphics, font, text, 0, textLength(text), x, y, anchor);
    }

    private static void drawTextRange(Graphics graphics, Object font, char[] text, int start, int count, int x, int y,
            int anchor) {
        int top = y;
        if ((anchor & 1) != 0) {
            x -= textWidth(text, start, count) / 2;
        }
        if ((anchor & 8) != 0) {
            x -= textWidth(text, start, count);
        }
        if ((anchor & 0x20) != 0) {
            top -= fontBaseline;
        }
        int end = start + count;
        char c;
        for (int pos = start; pos < end && (c = text[pos]) != '\0'; pos++) {
            if (c != '\u0001') {
                if (c == '\u0002') {
                    x++;
                } else {
                    int glyph;
                    if ((glyph = glyphIndex(c)) > 0) {
                        glyph--;
                        byte offsetX = glyphOffsetX[glyph];
                        byte offsetY = glyphOffsetY[glyph];
                        ((Sprite) font).drawRegion(graphics, glyphX[glyph], glyphY[glyph], glyphWidths[glyph],
                                glyphHeights[glyph], x + offsetX, top + offsetY, 20);
                        x += glyphAdvances[glyph] + charSpacing;
                    } else if (glyph < 0) {
                        x += spaceWidths[-1 - glyph];
                    }
                }
            }
        }
    }

    private static void saveState(boolean resumeFlag) {
        ultbbreak2.resumePending = resumeFlag;
        ultbbreak2.pendingScore = score;
        ultbbreak2.pendingPower = ballCount;
        ultbbreak2.pendingLives = bestScore;
        saveSettings();
    }

    private static void setPaddleWidth(int width) {
        int animation = 66;
        int effect = -1;
        if (width == 0) {
            width = gameMode != 4 && skillLevel == 2 ? 20 : 24;
            if (widePaddleBonus) {
                width = 28;
                widePaddleBonus = false;
            }
            if (paddleWidth == 0) {
                animation = 108;
            }
        } else if (width < paddleWidth) {
            effect = 249;
        } else if (width > paddleWidth) {
            effect = 250;
        }
        paddleWidth = width;
        setPaddleAnimation(-1, animation, 66, effect);
        movePaddle(paddle.x);
    }

    private static boolean isBreakable(int cell) {
        // -2 marks the right half of a two-cell brick
        if (brickTypes[cell] == -2) {
            cell--;
        }
        switch (brickTypes[cell]) {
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
                if ((brickData[cell] & 0x100) != 0) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    private static void loadLevel() {
        int levelId = 0;
        switch (gameMode) {
            case 0:
            case 1:
                levelId = 587399597;
                break;
            case 2:
                levelId = 587399598;
                break;
            case 3:
                levelId = 587399599;
                break;
            case 4:
                levelId = levelIds[ballCount];
                break;
            default:
                break;
        }
        byte[] data = loadResource(levelId, true);
        for (int cell = 0; cell < 520; cell++) {
            brickTypes[cell] = -1;
            brickData[cell] = 0;
        }
        int cell = 0;
        int type = -1;
        levelTheme = data[0] >> 1 & 7;
        int pos = 2 + (data[1] << 2);
        // run-length encoded grid of 26 x 20 cells
        while (cell < 520) {
            int run = 1;
            int code;
            if ((code = data[pos++] & 0xff) < 31) {
                type = code;
            } else if (code < 57) {
                type = -1;
                run = code - 31 + 1;
            } else if (code < 65) {
                run = 0;
            } else {
                run = code - 65 + 1;
            }
            if (type == -1) {
                cell += run;
                continue;
            }
            for (int count = 0; count < run; count++) {
                int extra = 0;
                switch (type) {
                    case 13:
                    case 22:
                        extra = (data[pos++] & 0xff) << 8;
                        // falls through to read the low byte
                    case 21:
                    case 24:
                    case 30:
                        extra |= data[pos++] & 0xff;
                        break;
                    default:
                        break;
                }
                brickData[cell] = (short) extra;
                brickTypes[cell++] = (byte) type;
                brickTypes[cell++] = -2;
            }
        }
        prepareLevel(levelId);
        bricksLeft = 0;
        for (int color = 0; color < 6; color++) {
            colorCounts[color] = 0;
        }
        hasSpecialBrick = false;
        for (int index = 0; index < 520; index++) {
            byte brick;
            switch (brick = brickTypes[index]) {
                case -2:
                case -1:
                    break;
                case 19:
                    // a ball start marker, not a brick
                    brickTypes[index] = -1;
                    brickTypes[index + 1] = -1;
                    addBall(((index + 1) % 26 << 2) - 2, (index / 26 << 2) + 2 - 2, 45, 1, 256);
                    break;
                default:
                    {
                        switch (brick) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                colorCounts[brick]++;
                                break;
                            case 23:
                                hasSpecialBrick = true;
                                break;
                            default:
                                break;
                        }
                        int animation = brick + 120;
                        if (animations[4][animation].length > 1) {
                            spawnBrickAnimation(index, animation, animation);
                        }
                        if (isBreakable(index)) {
                            bricksLeft++;
                        }
                        break;
                    }
            }
        }
        bricksTotal = bricksLeft;
        initLevelState();
    }

    private static int paddleFrame(int animation) {
        switch (animation) {
            case 66:
            case 68:
                switch (paddleWidth) {
                    case 24:
                        animation += 4;
                        return animation;
                    case 28:
                        animation += 8;
                        return animation;
                    default:
                        return animation;
                }
            default:
                break;
        }
        return animation;
    }

    private static int overlayFrame(int animation) {
        switch (animation) {
            case 66:
            case 68:
            case 70:
            case 72:
            case 74:
            case 76:
            case 78:
                animation += 14;
                break;
            case 112:
            case 114:
                animation = 294;
                break;
            case 249:
            case 250:
                animation += 2;
                break;
            default:
                break;
        }
        return animation;
    }

    // layers: 0 updates the paddle only, 1 the overlay only, anything else both
    private static void setPaddleAnimation(int layers, int animation, int nextAnimation, int effect) {
        if (layers != 1) {
            int frame = paddleFrame(66);
            paddle.play(frame, frame);
            paddleSpan = paddle.boundsRight - paddle.boundsLeft;
        }
        int first = paddleFrame(animation);
        int next = paddleFrame(nextAnimation);
        if (layers != 1) {
            paddle.play(first, next);
            paddleEffect.play(effect, next == -1 ? -1 : paddleEffect.nextAnimation);
        }
        if (layers != 0) {
            paddleOverlay.play(overlayFrame(first), overlayFrame(next));
            paddleEffectOverlay.play(overlayFrame(effect), next == -1 ? -1 : paddleEffectOverlay.nextAnimation);
        }
    }

    private static void resetPower() {
        powerActive = false;
        comboCount = 0;
    }

    private static void startGame(int mode) {
        selection = -1;
        gameMode = mode;
        bestScore = 0;
        score = (optionFlags & 2) != 0 ? 10 : 5;
        stageCleared = false;
        resetPower();
    }

    private static Animation spawnBrickAnimation(int cell, int animation, int nextAnimation) {
        for (int slot = 0; slot < 30; slot++) {
            if (!brickAnimations[slot].isActive()) {
                brickAnimations[slot].play(animation, nextAnimation);
                brickAnimations[slot].x = cell % 26 << 2;
                brickAnimations[slot].y = cell / 26 << 2;
                if (nextAnimation == -1) {
                    brickAnimCells[slot] = -1;
                } else {
                    brickAnimCells[slot] = cell;
                    if (brickAnimations[slot].isActive() && brickTypes[cell] != -1) {
                        refreshBrick(cell);
                    }
                }
                return brickAnimations[slot];
            }
        }
        return null;
    }

    private static void spawnEffect(int x, int y, int animation, int data) {
        for (int slot = 0; slot < 15; slot++) {
            if (!effects[slot].isActive()) {
                effects[slot].x = x;
                effects[slot].y = y;
                effects[slot].play(animation, -1);
                effectData[slot] = data;
                return;
            }
        }
    }

    private static void spawnCapsule(int cell, int type) {
        for (int slot = 0; slot < 5; slot++) {
            if (!capsules[slot].isActive()) {
                capsules[slot].x = Math.min(Math.max(6, (cell % 26 << 2) + 4), 98);
                capsules[slot].y = (cell / 26 << 2) + 9;
                int animation = type + 253;
                capsules[slot].play(animation, animation);
                capsuleFracX[slot] = 0;
                capsuleFracY[slot] = 0;
                capsuleTypes[slot] = type;
                return;
            }
        }
    }

    private static void dropCapsules() {
        for (int slot = 0; slot < 5; slot++) {
            if (capsules[slot].isActive() && capsuleTypes[slot] != -1) {
                capsules[slot].play(299, -1);
                capsuleTypes[slot] = -1;
            }
        }
    }

    private static void setBallAnimation(int ball, int state) {
        int type = ballTypes[ball];
        int next;
        int animation = next = 163 + type * 6;
        if (isNormalBall(ball)) {
            switch (state) {
                case 1:
                    animation = 165 + type * 6;
                    break;
                case 2:
                    animation = 167 + type * 6;
                    break;
                case 3:
                    next = -1;
                    animation = 167 + type * 6;
                    break;
                default:
                    break;
            }
        } else {
            type -= 12;
            animation = next = 235 + type * 7;
            switch (state) {
                case 1:
                    animation = 237 + type * 7;
                    break;
                case 2:
                    animation = 239 + type * 7;
                    break;
                case 3:
                    next = -1;
                    animation = 239 + type * 7;
                    break;
                default:
                    break;
            }
        }
        balls[ball].play(animation, next);
    }

    private static void setBallType(int ball, int type) {
        ballTypes[ball] = type;
        setBallAnimation(ball, 0);
    }

    private static boolean isNormalBall(int ball) {
        if (ballTypes[ball] != 12 && ballTypes[ball] != 13) {
            return true;
        }
        return false;
    }

    private static void setAllBallTypes(int type) {
        for (int ball = 0; ball < activeBalls; ball++) {
            if (isNormalBall(ball)) {
                ballTypes[ball] = type;
                setBallAnimation(ball, 0);
            }
        }
    }

    private static void addBall(int x, int y, int angle, int type, int speed) {
        if (activeBalls < 20) {
            ballSpeeds[activeBalls] = speed;
            balls[activeBalls].x = x;
            balls[activeBalls].y = y;
            ballFracX[activeBalls] = 0;
            ballFracY[activeBalls] = 0;
            ballAngles[activeBalls] = angle;
            ballTypes[activeBalls] = type;
            setBallAnimation(activeBalls, gameMode == 4 ? 1 : 0);
            activeBalls++;
        }
    }

    // Angle of a ball leaving the paddle, depending on where it hit.
    private static int bounceAngle(int hitMode, int ball) {
        int ballX = balls[ball].x;
        int left = paddle.x - paddleWidth / 2 - 2;
        int right = paddle.x + paddleWidth / 2 - 1 + 2;
        int outerLeft = left - 4;
        int outerRight = right + 4;
        int hit = Math.min(Math.max(left, ballX), right);
        if (hitMode == 7 || hitMode == 8) {
            int depth = balls[ball].y - (paddle.y - 2);
            if (hitMode == 8) {
                depth = balls[ball].y - (paddleOverlay.y - 2);
            }
            if (ballX < paddle.x) {
                hit = Math.max(outerLeft, left - 1 - depth);
            } else {
                hit = Math.min(outerRight, right + 1 + depth);
            }
        }
        int angle = (acosDegrees((outerRight - hit) * 1945 / (outerRight - outerLeft) - 972) + 180) % 360;
        if (isNormalBall(ball)) {
            angle = adjustAngle(angle);
        }
        return angle;
    }
}
