import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2
extends MIDlet
implements Runnable {
    private static boolean isDirty;
    private static char[] titleChars;
    private static boolean soundEnabled;
    private static boolean active;
    private static int animTime;
    private static int keyState;
    private static int health;
    private static int lineCount;
    private static int lastBreak;
    private static int visibleLines;
    private static int buttonWidth;
    private static int lives;
    private static int contentHeight;
    private static boolean dirty;
    private static int bonusPoints;
    private static int colorNormal;
    private static int colorSelected;
    private static boolean dialogFlag;
    private static Object cachedResource;
    private static int dirtyFlag;
    private static int bonus;
    private static int boxY;
    private static char[] textBuffer;
    private static char[] buttonLabels = new char[3];
    private static int nameCursor;
    private static String[] labelTexts;
    private static boolean enabled;
    private static int cursorRow;
    private static int cursorCol;
    private static int mapWidth;
    private static boolean mapHeight;
    private static boolean turret;
    private static int score2;
    private static int level;
    private static int[] levelUnlocks;
    private static int[] itemCosts;
    private static int[] rowOffsets;
    private static byte[][] tileData;
    private static byte[] tileFlags;
    static int[] itemIds;
    static short[] glyphLengths;
    static short[] digitWidths;
    static byte[] itemFlags;
    private static byte[] saveData;
    static SpriteImage[] sprites;
    static short[][][] brickLayout;
    static short[][][] frameY;
    static short[][][] frameIndex;
    static short[][][] collisionMap;
    static int[][][] frameDelay;
    private static int[][][] collisionGrid;
    private static int loadPhase;
    private static int[] angles;
    private static int[] progressValue;
    private static int[] progressWeight;
    private static int[] progressTotals;
    private static int[] cellValues;
    private static int charCellWidth;
    private static Object commonImage;
    private static boolean resetScroll;
    private static int fontHeight;
    private static int lineSpacing;
    private static char[] singleChar;
    private static Object altFont;
    private static boolean isPaused;
    private static int tickCount;
    private static boolean allUnlocked;
    private static int state;
    public static int screenHeight;
    private static int screenWidth;
    private static int keysPressed;

    // Breaks text into lines of at most maxWidth pixels and stores them in textBuffer.
    private static void wrapText(char[] text, int maxWidth) {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int length = charsLength(text);
        int out = 0;
        lineCount = 0;
        boolean centered = false;
        for (; pos < length; pos++) {
            char c1;
            switch (c1 = text[pos]) {
                case '\n':
                    {
                        centered = false;
                        lineWidth = 0;
                        System.arraycopy(text, lineStart, textBuffer, out, pos - lineStart);
                        out = insertLineBreak(out + (pos - lineStart));
                        breakPos = lineStart = pos + 1;
                        break;
                    }
                case '\u000b':
                    centered = true;
                    // fall through: also a break position
                case '\f':
                case ' ':
                case '@':
                    breakPos = pos;
                    // fall through: the character still counts towards the width
                default:
                    if ((lineWidth += charAdvance(c1)) > maxWidth) {
                        if (lineStart == breakPos) {
                            System.arraycopy(text, lineStart, textBuffer, out, pos - lineStart);
                            out = insertLineBreak(out + (pos - lineStart));
                            if (centered) {
                                textBuffer[out++] = '\u000b';
                            }
                            breakPos = pos;
                            lineWidth = charAdvance(c1);
                        } else {
                            System.arraycopy(text, lineStart, textBuffer, out, breakPos - lineStart);
                            out = insertLineBreak(out + (breakPos - lineStart));
                            if (centered) {
                                textBuffer[out++] = '\u000b';
                            }
                            if (text[breakPos] == ' ') {
                                breakPos++;
                            }
                            lineWidth = textWidth(text, breakPos, pos + 1 - breakPos);
                        }
                        lineStart = breakPos;
                    }
                    break;
            }
        }
        System.arraycopy(text, lineStart, textBuffer, out, length - lineStart);
        int end = insertLineBreak(insertLineBreak(out + (length - lineStart)));
        while (end > 0 && textBuffer[end - 1] == '\n') {
            end--;
            lineCount--;
        }
        lineCount++;
        textBuffer[end] = '\0';
    }

    private static void showDialog(char[] title, char[] text, int mode) {
        if (mode == 1) {
            setSoftKeys(1);
        } else {
            setSoftKeys(3);
        }
        initDialog(title, text, mode);
        active = true;
    }

    private static void initDialog(char[] title, char[] text, int mode) {
        nameCursor = 0;
        for (int j = 0; j < buttonLabels.length; j++) {
            buttonLabels[j] = '-';
        }
        isDirty = true;
        active = false;
        lastBreak = 0;
        keyState = 0;
        soundEnabled = false;
        titleChars = null;
        labelTexts = null;
        int k = screenHeight - 6 - 20 + 2;
        int l = 0;
        int j = 0;
        if (title != null) {
            int maxWidth = screenWidth - 8 - 6 - 8;
            if (textWidth(title, 0, title.length) <= maxWidth) {
                j += 2;
            } else {
                Vector vector = new Vector(4);
                StringBuffer stringbuffer = new StringBuffer();
                int j2 = 0;
                for (int i1 = 0; i1 < title.length; i1++) {
                    int i2;
                    if ((i2 = j2 + charAdvance(title[i1])) < maxWidth) {
                        stringbuffer.append(title[i1]);
                        j2 = i2;
                    } else {
                        String s1 = stringbuffer.toString();
                        int space;
                        if ((space = s1.lastIndexOf(' ')) < 0) {
                            vector.addElement(s1);
                            stringbuffer = new StringBuffer();
                            stringbuffer.append(title[i1]);
                            j2 = charAdvance(title[i1]);
                        } else {
                            vector.addElement(s1.substring(0, space + 1));
                            int restStart = space + 1;
                            if (space + 1 <= s1.length()) {
                                stringbuffer = new StringBuffer();
                                String s2 = s1.substring(restStart);
                                stringbuffer.append(s2);
                                char[] ac1 = s2.toCharArray();
                                int restWidth = textWidth(ac1, 0, ac1.length);
                                stringbuffer.append(title[i1]);
                                j2 = restWidth + charAdvance(title[i1]);
                            }
                        }
                    }
                }
                if (stringbuffer.length() > 0) vector.addElement(stringbuffer.toString());
                String as[] = new String[vector.size()];
                vector.copyInto(as);
                labelTexts = as;
                j += 1 + labelTexts.length;
            }
        }
        switch (mode) {
            case 1:
            case 2:
                {
                    int k1 = fontHeight + 6 + 2 + 2;
                    k -= k1;
                    l -= k1 / 2;
                    char[] first = loadChars(1644102025);
                    char[] second = loadChars(1644102026);
                    char[] third = loadChars(1644102024);
                    buttonWidth = Math.max(Math.max(textWidth(first, 0, first.length),
                            textWidth(second, 0, second.length)), textWidth(third, 0, third.length));
                    break;
                }
            case 3:
                j += 2;
                break;
            default:
                break;
        }
        visibleLines = (k + (lineSpacing - fontHeight)) / lineSpacing - j;
        soundEnabled = true;
        if (labelTexts == null) {
            titleChars = title;
        }
        lives = screenWidth - 8 - 6 - 8;
        bonusPoints = mode;
        cachedResource = commonImage;
        colorNormal = 6494323;
        colorSelected = 16236052;
        dialogFlag = false;
        if (state == 2) cachedResource = altFont;
        dirty = mode != 0;
        dirtyFlag = mode == 2 ? 1 : 0;
        wrapText(text, lives - 2 - 3);
        health = Math.max(0, (lineCount - 1) / visibleLines);
        contentHeight = (Math.min(lineCount, visibleLines) + j) * lineSpacing - (lineSpacing - fontHeight);
        if (title != null) contentHeight -= 6;
        bonus = (screenWidth - lives) / 2;
        boxY = (screenHeight - contentHeight) / 2 + l;
        if (resetScroll) {
            boxY = boxY;
            resetScroll = false;
        }
    }

    private static void paint2(Graphics g) {
        int y = boxY;
        int width = lives;
        if (soundEnabled)
            drawBox(g, bonus - 4 - 3, boxY - 1 - 3, lives + 8 + 6, contentHeight + 2 + 6, false, animTime / 200, colorNormal);
        if (health > 0) width -= 5;
        if (titleChars != null) {
            drawText(g, cachedResource, titleChars, screenWidth / 2, y, 17);
            y += (lineSpacing << 1) - 6;
        } else if (labelTexts != null) {
            for (int k = 0; k < labelTexts.length; k++)
                drawTextAligned(g, cachedResource, labelTexts[k].toCharArray(), 0, labelTexts[k].length(), screenWidth / 2, y + k * lineSpacing, 17);

            y += lineSpacing * (labelTexts.length + 1) - 6;
        }
        int x = bonus;
        boolean centered = dirty;
        Object font = cachedResource;
        int skipLines = keyState * visibleLines;
        int linesLeft = visibleLines;
        int lineY = y;
        int lineEnd = 0;
        int length = charsLength(textBuffer);
        for (int lineStart = 0; lineEnd < length && length > lineStart; lineStart = lineEnd + 1) {
            if ((lineEnd = indexOfChar(textBuffer, '\n', lineStart)) == -1)
                lineEnd = length;
            if (skipLines > 0) {
                skipLines--;
            } else {
                if (linesLeft <= 0)
                    break;
                linesLeft--;
                switch (textBuffer[lineStart]) {
                    case '\u000b':
                        drawTextAligned(g, font, textBuffer, lineStart + 1, lineEnd - lineStart - 1, x + width / 2, lineY, 17);
                        break;

                    case '\f':
                        drawTextAligned(g, font, textBuffer, lineStart + 1, lineEnd - lineStart - 1, x + width, lineY, 24);
                        break;

                    default:
                        {
                            int tab = indexOfChar(textBuffer, '\f', lineStart);
                            boolean split = tab != -1 && tab < lineEnd;
                            if (split) lineEnd = tab;
                            int offset = 0;
                            int anchor = 20;
                            if (centered) {
                                offset = width / 2;
                                anchor = 17;
                            }
                            drawTextAligned(g, font, textBuffer, lineStart, lineEnd - lineStart, x + offset, lineY, anchor);
                            // the part after '\f' is drawn on the same line
                            if (split) {
                                lineEnd--;
                                lineY -= lineSpacing;
                                linesLeft++;
                            }
                            break;
                        }
                }
                lineY += lineSpacing;
            }
        }

        if (health > 0) {
            y += 4;
            int barHeight = visibleLines * lineSpacing - (lineSpacing - fontHeight) - 8;
            int thumbHeight = barHeight / (health + 1);
            g.setColor(0xffffff);
            g.fillRect(bonus + width + 2, y + (barHeight - thumbHeight) * keyState / health, 3, thumbHeight);
            fillTriangle(g, bonus + width + 2 + 1, y - 2 - 2, 2, keyState > 0 ? 0xffffff : 0xcccccc);
            fillTriangle(g, bonus + width + 2 + 1, y + barHeight - 1 + 2 + 2, -2, keyState < health ? 0xffffff : 0xcccccc);
        }

        if (bonusPoints != 0) {
            int buttonY = boxY + contentHeight;
            switch (bonusPoints) {
                case 1:
                    buttonY += 6;
                    drawBox(g, (screenWidth - buttonWidth) / 2 - 4 - 3, buttonY, buttonWidth + 8 + 6, fontHeight + 2 + 6, true, animTime / 200, colorNormal);
                    drawText(g, cachedResource, loadChars(1644102024), screenWidth / 2, buttonY + 1 + 3, 17);
                    return;

                case 2:
                    {
                        int boxW = 14 + buttonWidth;
                        int boxH = fontHeight + 2 + 6;
                        int leftX = (screenWidth - 2) / 2 - boxW;
                        int rightX = (screenWidth - 2) / 2 + 2;
                        buttonY += 6;
                        drawBox(g, leftX, buttonY, boxW, boxH, dirtyFlag == 0, animTime / 200, dirtyFlag == 0 ? colorSelected : colorNormal);
                        drawBox(g, rightX, buttonY, boxW, boxH, dirtyFlag == 1, animTime / 200, dirtyFlag == 1 ? colorSelected : colorNormal);
                        buttonY += 4;
                        drawText(g, cachedResource, loadChars(1644102025), leftX + boxW / 2, buttonY, 17);
                        drawText(g, cachedResource, loadChars(1644102026), rightX + boxW / 2, buttonY, 17);
                        break;
                    }

                case 3:
                    {
                        int cellX = (screenWidth - charCellWidth * 3) / 2;
                        for (int k1 = 0; k1 < 3; k1++) {
                            singleChar[0] = buttonLabels[k1];
                            drawTextAligned(g, cachedResource, singleChar, 0, 1, cellX + charCellWidth / 2, buttonY - lineSpacing, 17);
                            if (nameCursor == k1) {
                                g.setColor(0xffffff);
                                g.fillRect(cellX, buttonY - (lineSpacing - fontHeight), charCellWidth, 1);
                            }
                            cellX += charCellWidth;
                        }
                        return;
                    }

                default:
                    break;
            }
        }
    }

    private static void cycleNameChar(int step) {
        char current = buttonLabels[nameCursor];
        char[] chars = loadChars(1644102019);
        int index = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == current) {
                index = i;
                break;
            }
        }
        int next = (index + step + chars.length) % chars.length;
        buttonLabels[nameCursor] = chars[next];
    }

    private static void updateDialog(int elapsed) {
        boolean cursorMoved = false;
        animTime += elapsed;
        if ((keysPressed & 0x100) != 0 && keyState > 0) {
            keyState--;
        }
        if ((keysPressed & 0x80) != 0 && keyState < health) {
            keyState++;
        }
        switch (bonusPoints) {
            case 2:
                if ((keysPressed & 0x60) != 0) {
                    dirtyFlag = 1 - dirtyFlag;
                }
                if (active && (keysPressed & 0x2200000) != 0) {
                    dirtyFlag = 1;
                }
                break;
            case 3:
                if ((keysPressed & 0x40) != 0) {
                    nameCursor = (nameCursor + 3 - 1) % 3;
                }
                if ((keysPressed & 0x20) != 0) {
                    nameCursor = (nameCursor + 1) % 3;
                }
                if ((keysPressed & 0x100) != 0) {
                    cycleNameChar(1);
                }
                if ((keysPressed & 0x80) != 0) {
                    cycleNameChar(-1);
                }
                if ((keysPressed & 0x400010) != 0 && nameCursor < 2) {
                    nameCursor++;
                    cursorMoved = true;
                }
                if ((keysPressed & 0x2200000) != 0 && nameCursor > 0) {
                    nameCursor--;
                    cursorMoved = true;
                }
                break;
            default:
                break;
        }
        if (bonusPoints == 1 ? !cursorMoved && active && (keysPressed & 0x400010) != 0
                : !cursorMoved && active && ((keysPressed & 0x400010) != 0 || (keysPressed & 0x2200000) != 0)) {
            isPaused = true;
            isDirty = false;
            cachedResource = null;
            setSoftKeys(4);
        }
    }

    private static boolean checkCode() {
        if (allUnlocked) return true;
        return level == rowStartIndex(4);
    }

    private static boolean isAvailable(int index) {
        if (allUnlocked) return true;
        if (index == 3) {
            int count = 0;
            for (int i = 0; i < 4; i++) count += bitCount(i);
            if (count < 15) return false;
        }
        return level >= rowStartIndex(index);
    }

    private static boolean isLevelOpen(int level) {
        if (level >= cellValues.length || cellValues[level] == 0) {
            return false;
        }
        if (allUnlocked) {
            return true;
        }
        if (level > ultbbreak2.level) {
            return false;
        }
        int count = bitCount((level - 1) / 14);
        switch (classifyCode(level)) {
            case 2:
                if (count < 1) return false;
                break;
            case 3:
                if (count < 3) return false;
                break;
            case 4:
                if (count < 5) return false;
                break;
            default:
                break;
        }
        return true;
    }

    private static int bitCount(int index) {
        int result = 0;
        for (int value = levelUnlocks[index]; value > 0; value >>= 1) {
            result += value & 1;
        }
        return result;
    }

    private static void load(DataInputStream buffer) throws IOException {
        enabled = buffer.readBoolean();
        cursorRow = buffer.readUnsignedByte();
        cursorCol = buffer.readUnsignedByte();
        mapWidth = buffer.readInt();
        mapHeight = buffer.readBoolean();
        turret = buffer.readBoolean();
        score2 = buffer.readInt();
        ultbbreak2.level = buffer.readInt();
        for (int i = 0; i < levelUnlocks.length; i++)
            levelUnlocks[i] = buffer.readInt();
        for (int i = 0; i < itemCosts.length; i++)
            itemCosts[i] = buffer.readInt();
    }

    private static void save(DataOutputStream buffer) throws IOException {
        buffer.writeBoolean(enabled);
        buffer.writeByte(cursorRow);
        buffer.writeByte(cursorCol);
        buffer.writeInt(mapWidth);
        buffer.writeBoolean(mapHeight);
        buffer.writeBoolean(turret);
        buffer.writeInt(score2);
        buffer.writeInt(ultbbreak2.level);
        for (int i = 0; i < levelUnlocks.length; i++)
            buffer.writeInt(levelUnlocks[i]);
        for (int i = 0; i < itemCosts.length; i++)
            buffer.writeInt(itemCosts[i]);
    }

    private static void clearData() {
        rowOffsets = null;
        brickLayout = null;
        frameY = null;
        frameIndex = null;
        collisionMap = null;
        frameDelay = null;
        collisionGrid = null;
        tileData = null;
        tileFlags = null;
        itemIds = null;
        glyphLengths = null;
        digitWidths = null;
        itemFlags = null;
        saveData = null;
        sprites = null;
    }

    private static void loadLevel(int level) throws IOException {
        DataInputStream buffer = new DataInputStream(openStream(level + 50332150));
        int groups = buffer.readShort();
        brickLayout[level] = new short[groups][];
        frameY[level] = new short[groups][];
        frameIndex[level] = new short[groups][];
        for (int i = 0; i < groups; i++) {
            int frames = buffer.readByte();
            brickLayout[level][i] = new short[frames];
            frameY[level][i] = new short[frames];
            frameIndex[level][i] = new short[frames];
            for (int j = 0; j < frames; j++) {
                brickLayout[level][i][j] = buffer.readShort();
                frameY[level][i][j] = buffer.readShort();
                frameIndex[level][i][j] = buffer.readShort();
            }
        }
        groups = buffer.readShort();
        collisionMap[level] = new short[groups][];
        frameDelay[level] = new int[groups][];
        for (int i = 0; i < groups; i++) {
            int frames = buffer.readByte();
            collisionMap[level][i] = new short[frames];
            frameDelay[level][i] = new int[frames];
            for (int j = 0; j < frames; j++) {
                collisionMap[level][i][j] = buffer.readShort();
                frameDelay[level][i][j] = 10 * buffer.readShort();
            }
        }
        groups = buffer.readByte();
        collisionGrid[level] = new int[groups][];
        for (int i = 0; i < groups; i++) {
            // bit mask over the 260 sprite slots
            int[] flags = new int[9];
            for (int j = 0; j < 9; j++)
                flags[j] = buffer.readInt();
            collisionGrid[level][i] = flags;
        }
        buffer.close();
    }

    private static void loadImages(int level, int group) {
        for (int phase = 0; phase < 2; phase++) {
            for (int i = 0; i < 260; i++) {
                int[] mask = collisionGrid[level][group];
                if ((mask[i / 32] & 1 << i % 32) != 0 && sprites[i] == null) {
                    SpriteImage image = null;
                    int id = itemIds[i];
                    if (phase == 0) {
                        addPending(id);
                    } else {
                        byte[] imageData = loadBytes(id, true);
                        if (tileFlags[i] != -1) {
                            byte[] levelData = tileData[tileFlags[i]];
                            System.arraycopy(levelData, 0, imageData, 41, levelData.length);
                        }
                        image = new SpriteImage(imageData);
                    }
                    if (image != null) {
                        sprites[i] = image;
                        glyphLengths[i] = (short) ((itemFlags[i] & 4) != 0 ? image.height : image.width);
                        digitWidths[i] = (short) ((itemFlags[i] & 4) != 0 ? image.width : image.height);
                    }
                }
            }
            if (phase == 0) {
                flushPending();
            }
        }
        releasePending();
    }

    private static void setLimit(int index, int o) {
        angles[index] = o;
        progressValue[index] = 0;
    }

    private static void addProgress(int i, int p) {
        progressValue[i] += p;
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < 3; i1++) {
            if (angles[i1] > 0) k += (progressValue[i1] * progressWeight[i1]) / angles[i1];
            l += progressWeight[i1];
        }

        progressTotals[0] = k;
        progressTotals[1] = l;
        isRunning();
    }

    private static void fillProgress(int index) {
        addProgress(index, angles[index] - progressValue[index]);
    }

    private static void start(int k) {
        if ((k & 0x40000000) != 0) return;
        freeResource(k);
    }
}
