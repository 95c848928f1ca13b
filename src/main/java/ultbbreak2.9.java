/*
 * A MIDlet game's static core. A frame loop thread paces repaints of the shared GameCanvas, and
 * drawScene draws the playfield objects back to front on each paint. Sound players are built from
 * packed resource ids, and descriptor properties set softkeys, the demo and upsell state. Settings
 * go into a fixed-size record. All state is static and shared between the loop thread and canvas
 * callbacks. readAppProperties and loadSettings need instance and the record helpers ready, and
 * logDebug needs textFont and gameCanvas set before its first call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and helper is static, so the one MIDlet object matters only through instance, which
 * the descriptor reads pass to getTrimmedProperty.
 */
public class ultbbreak2 extends MIDlet implements Runnable {

    private static char[]          inputChars;
    private static boolean         suspended;
    private static int             tick;
    private static int             selection;
    private static int             scrollOffset;
    private static int             timerValue;
    private static int             stepValue;
    private static char[]          textChars;
    private static boolean         enabled;
    private static boolean         dirtyFlag;
    private static boolean         updatePending;
    private static int             savedMode;
    private static int             ballCount2;
    private static int[]           levelUnlocks;
    private static int[]           itemCosts;
    static byte[]              itemFlags;

    // ── animation data ────────────────────────────────────────────────────────
    static SpriteImage[]       sprites;
    static short[][][]         frameY;
    static short[][][]         collisionMap;

    private static int         animFrame;
    private static int[]       slotValues;
    public static int         coinCount;
    private static Object      syncLock;

    // ── playfield geometry ────────────────────────────────────────────────────
    private static int        boardLeft;
    private static int        boardTop;
    private static int        boardWidth;
    private static int        boardHeight;
    private static int        cellSize;
    private static int        boardMargin;
    private static Random     random;

    // ── hud / timers ──────────────────────────────────────────────────────────
    private static int        elapsedMs;
    private static int        elapsedMs2;
    private static int        characterType;
    public static boolean     resumePending;
    private static int        flags;
    private static int        brickWidth;
    private static boolean    dualFire;
    private static int        nextSpawnTime;
    private static int        hudTop;
    private static int        hudHeight;
    private static int        hudGap;
    private static int        hudRowY;

    private static int        ballTotal;
    /**
     * Per-ball counter. A ball only gets motion trails in drawScene while its entry is 0.
     */
    private static int[]           ballCooldown;
    /**
     * Selects the bar layout. Mode 14 uses only ceiling, mode 2 uses ceiling plus goalLine, and
     * mode 3 also enables trails.
     */
    private static int        ballCollisionMode;
    private static int        bonusScore;
    private static int        activeCount;
    private static int        bonusCheck;
    /**
     * Per-pool-slot value that getCellValue reports only while that slot's animation is live.
     */
    private static int[]           ballSlotCells;

    // ── game objects ──────────────────────────────────────────────────────────
    private static Animation       paddle;
    private static Animation       board;
    private static Animation       borderSprite;
    private static Animation       bottomBar;
    private static Animation[]     balls;
    private static Animation[]     ballPool;
    private static Animation[]     coinSprites;
    private static Animation[]     blockSprites;
    private static Animation       ceiling;
    private static Animation       goalLine;
    private static Animation       scoreBar;
    private static Animation       ghostSprite;

    private static boolean         isLargeFont;
    private static boolean         vibrateOn;
    private static Player          currentPlayer;

    private static Hashtable       resourceCache;
    private static Font            textFont;

    // scrolling debug log
    private static String[]        debugLines;
    /**
     * Write position in the debugLines ring buffer. It wraps to 0 after the last row, so the
     * oldest line is overwritten.
     */
    private static int             debugIndex;

    // Canvas / Displayable references
    private static GameCanvas      gameCanvas;
    private static int             nextState;
    private static boolean         paintPending;
    private static ultbbreak2      instance;
    public static int              frameDelay2;

    private static Display         display;
    private static Displayable     pendingScreen;
    public static int              screenHeight;
    private static int             screenWidth;

    private static Image           backBuffer;
    private static long            lastFrameTime;

    // threads
    private static Thread          gameThread;
    /**
     * Set by runGameLoop to the thread actually looping, and cleared when it exits. A replacement
     * thread waits on this before it starts.
     */
    private static Thread          loopThread;   // actual thread currently running

    // demo / upsell state
    private static boolean         demoEnabled;
    private static int             demoTimeLimit;
    private static int             scoreValue;
    private static String          exitMessage;
    private static String          demoUrl;
    private static String          upsellEnabledValue;
    private static char[]          blockedRows;
    private static int             textMode;
    private static int             wapTypeUpsell;

    // app-descriptor values read in readAppProperties()
    private static boolean         firstRun;
    private static boolean         boostActive;
    private static boolean         gameOverFlag;
    private static boolean         settingsHidden;
    private static boolean         doubleBuffer;
    private static String          appVersion;

    // softkey remapping (read from descriptor)
    private static Command         leftCommand;
    private static Command         rightCommand;
    public static boolean          reverseSoftkeys;
    private static int             leftKeyCode;
    /**
     * Softkey codes from the descriptor, with defaults -6, -7 and -11. handleKey matches each one
     * with either sign.
     */
    private static int             rightKeyCode;
    public static int              backKeyCode;

    private static long            frameIntervalMs;
    private static boolean         multiLocale;
    private static int             difficulty;
    private static int             bonusCount;

    //  Drawing helpers

    private static void positionBars(int ballX) {
        if (ballCollisionMode == 14) {
            ceiling.x = ballX;
        } else {
            // two bars on either side of the given x
            ceiling.x  = ballX - brickWidth / 2 + 2;
            goalLine.x = ballX + brickWidth / 2 - 2;
        }
    }

    /**
     * Draws back to front: trails, pool objects, score bar, blocks, coins, then border, paddle,
     * bars and balls. drawLow goes to every draw call, and most calls also get !drawLow as the
     * third argument.
     */
    private static void drawScene(Graphics g, boolean drawLow) {
        int i;

        // ── trails on balls whose cooldown is 0 ──────────────────────────────
        if (characterType > 4) {
            for (i = 0; i < ballTotal; i++) {
                if (ballCooldown[i] == 0
                        && (ballCollisionMode == 3 || (flags & 8) != 0)
                        && !drawLow) {
                    // 5 trail copies stepping along the slot's angle
                    int speed   = integerSqrt(screenWidth * screenWidth + screenHeight * screenHeight);
                    int baseA   = computeSlotAngle(5, i);
                    int angle   = baseA;
                    int dx      = sinFixed(baseA + 90);
                    int dy      = sinFixed(angle);
                    // phase runs 1 to 500 and repeats every 500 ms, so the five copies slide
                    // outward. Step 0 starts near the ball and step 4 with phase 500 reaches the
                    // full diagonal.
                    int phase   = (elapsedMs % 500) + 1;
                    for (int step = 0; step < 5; step++) {
                        ghostSprite.x = balls[i].x + (dx * speed * (step * 500 + phase) / 2500 >> 10);
                        ghostSprite.y = balls[i].y + (dy * speed * (step * 500 + phase) / 2500 >> 10);
                        ghostSprite.draw(g, false, true);
                    }
                }
            }
        }

        // ── pool objects ──────────────────────────────────────────────────────
        // characterType 1: only playing ones at or below elapsedMs2 / 40 drawn as frame 288
        //               2: playing ones above that line animated, the rest as frame 288
        //               3+: all animated
        if (characterType == 1) {
            for (i = 0; i < 30; i++)
                if (ballPool[i].isPlaying() && (ballPool[i].y / 4) >= (elapsedMs2 / 40))
                    Animation.drawFrame(g, 288, ballPool[i].x, ballPool[i].y, 0);
        } else if (characterType == 2) {
            for (i = 0; i < 30; i++) {
                if (ballPool[i].isPlaying()) {
                    if ((ballPool[i].y / 4) < (elapsedMs2 / 40))
                        ballPool[i].draw(g, drawLow, !drawLow);
                    else
                        Animation.drawFrame(g, 288, ballPool[i].x, ballPool[i].y, 0);
                }
            }
        } else {
            for (i = 0; i < 30; i++)
                ballPool[i].draw(g, drawLow, !drawLow);
        }

        // ── scorebar (drawn just over the ball pool) ──────────────────────────
        scoreBar.draw(g, drawLow, true);

        // ── blocks (5 sprites) ────────────────────────────────────────────────
        for (i = 0; i < 5; i++)
            blockSprites[i].draw(g, drawLow, !drawLow);

        // ── coin items (15 items) ─────────────────────────────────────────────
        for (i = 0; i < 15; i++)
            coinSprites[i].draw(g, drawLow, !drawLow);

        // Border, paddle, bars and bottom bar share one visibility test. Before nextSpawnTime they
        // show only while the remaining ms mod 2000 is under 200. For example, 4150 remaining
        // gives 150 and they are drawn, while 3500 gives 1500 and they are hidden.
        if (characterType >= 3) {
            // blink before nextSpawnTime, steady afterwards
            if (elapsedMs >= nextSpawnTime || (nextSpawnTime - elapsedMs) % 2000 < 200) {
                borderSprite.draw(g, drawLow, !drawLow);

                paddle.draw(g, drawLow, !drawLow);

                // These mode checks match positionBars. Mode 14 places and draws only ceiling, and
                // mode 2 places and draws both bars.
                if (ballCollisionMode == 2 || ballCollisionMode == 14)
                    ceiling.draw(g, drawLow, !drawLow);
                if (ballCollisionMode == 2)
                    goalLine.draw(g, drawLow, !drawLow);

                if (dualFire) {
                    bottomBar.draw(g, drawLow, !drawLow);
                    board.draw(g, drawLow, !drawLow);
                }
            }

            for (i = 0; i < ballTotal; i++) {
                // In characterType 8, balls with a queued animation are skipped during even
                // half-seconds of elapsedMs2. For example, 0–499 ms hides them and 500–999 shows
                // them.
                if (characterType == 8 && (elapsedMs2 / 500) % 2 == 0
                        && balls[i].queuedAnimId != -1)   // blink balls with a queued animation
                    continue;
                balls[i].draw(g, drawLow, !drawLow);
            }
        }
    }

    /**
     * Marks three dirty rectangles around the score bar: its animated area 100 px wide at x 4, and
     * two 4 px strips at x 0 and x 100 that are hudRowY tall, starting at scoreBar.y + hudGap. It
     * then places the HUD 18 px below that start.
     */
    private static void layoutHud() {
        int sbAnimTop = scoreBar.y + scoreBar.minY;
        int sbAnimH   = scoreBar.getHeight();
        addDirtyRect(4, sbAnimTop, 100, sbAnimH);
        int sbBottom = scoreBar.y + hudGap;
        addDirtyRect(0,   sbBottom, 4, hudRowY);   // left boundary strip
        addDirtyRect(100, sbBottom, 4, hudRowY);   // right boundary strip
        hudTop    = sbBottom + 18;
        hudHeight = hudRowY;
    }

    /**
     * Returns -1 when the slot's animation has stopped or is animId 107. Otherwise it returns the
     * stored ballSlotCells entry.
     */
    private static int getCellValue(int slot) {
        Animation slotAnim = ballPool[slot];
        return (!slotAnim.isPlaying() || slotAnim.animId == 107)
                ? -1
                : ballSlotCells[slot];
    }

    /**
     * Integer percentage that truncates, so 7 of 9 gives 77. It returns 0 when activeCount is 0 to
     * avoid dividing by zero.
     */
    private static int getCollectedPercent() {
        return (activeCount == 0) ? 0 : (bonusCheck * 100 / activeCount);
    }

    /**
     * Starts the 45 timer and requests state 1 through nextState.
     */
    private static void initLevel() {
        startTimer(45);
        nextState = 1;
    }

    /**
     * The bits under mask 0x1F000000 choose the MIME type: 0x0B000000 means MIDI, 0x0A000000 means
     * MPEG, and anything else means WAV. For example, 0x0B000123 opens as audio/midi. Any failure
     * is swallowed and null is returned.
     */
    private static Player createPlayer(int resId) {
        Player player = null;
        try {
            String mimeType;
            int    typeCode = resId & 0x1F000000;
            if (typeCode == 0x0B000000) mimeType = "audio/midi";
            else if (typeCode == 0x0A000000) mimeType = "audio/mpeg";
            else mimeType = "audio/x-wav";
            player = Manager.createPlayer(openStream(resId), mimeType);
        } catch (Exception e) {}
        return player;
    }

    /**
     * Does nothing when isLargeFont is false or resId is 0. Otherwise it stops the previous player
     * first, so only one currentPlayer exists at a time.
     */
    private static void playSound(int resId, int repeatCount) {
        if (!isLargeFont || resId == 0) return;
        stopSound();
        currentPlayer = createPlayer(resId);
        try {
            // A count of 1 keeps the player's default single play. A count of 0 becomes -1, which
            // setLoopCount treats as endless looping. Any other count is passed through.
            // Exceptions, including a null player, end up in the catch.
            if (repeatCount != 1) {
                if (repeatCount == 0) repeatCount = -1;
                currentPlayer.setLoopCount(repeatCount);
            }
            currentPlayer.start();
        } catch (Exception e) {}
    }

    /**
     * Errors from stop and deallocate are ignored, but close still runs and the reference is
     * cleared, so repeated calls are no-ops.
     */
    public static void stopSound() {
        if (currentPlayer != null) {
            try { currentPlayer.stop();  currentPlayer.deallocate(); } catch (Exception e) {}
            currentPlayer.close();
            currentPlayer = null;
        }
    }

    private static void vibrate(int ms) {
        if (vibrateOn) display.vibrate(ms);
    }

    /**
     * Echoes the message to the console, then word-wraps it by pixel width into the ring buffer
     * and repaints synchronously. The buffer is sized once, on the first call, as screenHeight /
     * (font height + 2) rows. Later size changes do not resize it.
     */
    private static void logDebug(String msg, boolean forceFlush) {
        if (msg == null) msg = "(null)";
        System.out.println("DEBUG> " + msg);
        if (debugLines == null)
            debugLines = new String[screenHeight / (textFont.getHeight() + 2)];
        int charWidth;
        while (msg.length() > 0) {
            // Extends the chunk while the next prefix is still narrower than screenWidth - 4. That
            // prefix is measured with textFont, not by character count.
            for (charWidth = 0;
                    charWidth < msg.length()
                    && textFont.stringWidth(msg.substring(0, charWidth + 1)) < screenWidth - 4;
                    charWidth++)
                ;
            debugLines[debugIndex] = msg.substring(0, charWidth);
            debugIndex = (debugIndex + 1) % debugLines.length;
            msg = msg.substring(charWidth);
        }
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    /**
     * The sizes are compared before they are stored, so the back buffer is reallocated only under
     * double buffering and only when the size actually changes.
     */
    public static void setScreenSize(int w, int h) {
        if (doubleBuffer && (h != screenHeight || w != screenWidth))
            backBuffer = Image.createImage(w, h);
        screenWidth  = w;
        screenHeight = h;
        System.out.println("w = " + w);
        System.out.println("h = " + h);
    }

    //  Application properties
    private static void readAppProperties() {
        String val;

        val = getTrimmedProperty(ultbbreak2.instance, "Glu-Sprint_Enable");
        if (val != null && val.equals("true")) firstRun = true;

        appVersion = getTrimmedProperty(ultbbreak2.instance, "MIDlet-Version");
        if (appVersion == null) appVersion = "0.0.0";

        val = getTrimmedProperty(ultbbreak2.instance, "Glu-Softkey-Reverse");
        GameCanvas.setActive(parseBoolean(val));

        val = getTrimmedProperty(ultbbreak2.instance, "Glu-Ignore-Notify");
        reverseSoftkeys = parseBoolean(val);

        // demo config
        val = getTrimmedProperty(instance, "Glu-Demo-Enabled");
        if (val != null) {
            textMode = Integer.parseInt(getTrimmedProperty(instance, "Glu-Wap-Type"));
            demoUrl  = getTrimmedProperty(instance, "Glu-Demo-URL");
            if (textMode != 0) {
                if (demoUrl != null && val.equals("true")) demoEnabled = true;
                else textMode = 0;
            }
        }
        if (demoEnabled) {
            val = getTrimmedProperty(instance, "Glu-Demo-Time-Limit");
            // Demo limits default to 60000, 5 and 3 when their keys are absent.
            demoTimeLimit = (val == null) ? 60000 : Integer.parseInt(val);
            val = getTrimmedProperty(instance, "Glu-Demo-Game-Limit");
            scoreValue = (val == null) ? 5 : Integer.parseInt(val);
            val = getTrimmedProperty(instance, "Glu-Demo-Play-Limit");
            bonusCount = (val == null) ? 3 : Integer.parseInt(val);
        }

        val = getTrimmedProperty(instance, "Glu-Canvas-Variance");
        if (val != null) Integer.parseInt(val);
        
        try {
            // Re-reads the wap type. The upsell URL and flag are fetched only when it equals
            // wapTypeUpsell. Any exception clears textMode, blockedRows and exitMessage together.
            textMode = Integer.parseInt(getTrimmedProperty(instance, "Glu-Wap-Type"));
            if (textMode == 0) {
                blockedRows = null;
            } else {
                if (textMode == wapTypeUpsell) {
                    exitMessage      = getTrimmedProperty(instance, "Glu-Upsell-URL");
                    upsellEnabledValue = getTrimmedProperty(instance, "Glu-Upsell-Enabled");
                }
                if (exitMessage == null || !upsellEnabledValue.equals("true"))
                    textMode = 0;
            }
        } catch (Exception e) {
            blockedRows = null;
            textMode   = 0;
            exitMessage  = null;
        }
        
        val = getTrimmedProperty(instance, "Glu-Wap-Menu");
        // Runs after the try block, so a non-empty wap menu value sets blockedRows even where the
        // block above cleared it.
        blockedRows = (val != null && val.length() > 0) ? val.toCharArray() : null;
        
        gameOverFlag    = parseBoolean(getTrimmedProperty(instance, "Glu-No-Vibration"));
        settingsHidden   = parseBoolean(getTrimmedProperty(instance, "Glu-No-Settings"));
        doubleBuffer       = parseBoolean(getTrimmedProperty(instance, "Glu-Use-Double-Buffer"));
        doubleBuffer       = false;
        boostActive          = parseBoolean(getTrimmedProperty(instance, "Glu-Cheats-Enable"));

        // rebind softkeys if descriptor overrides
        val = getTrimmedProperty(instance, "Glu-Left-Key-Code");
        leftKeyCode = (val == null) ? -6 : Integer.parseInt(val);
        val  = getTrimmedProperty(instance, "Glu-Right-Key-Code");
        rightKeyCode = (val == null) ? -7 : Integer.parseInt(val);
        val  = getTrimmedProperty(instance, "Glu-Back-Key-Code");
        backKeyCode = (val == null) ? -11 : Integer.parseInt(val);

        val = getTrimmedProperty(instance, "Glu-Idle-Threshold");
        if (val != null) frameDelay2 = Integer.parseInt(val);

        getTrimmedProperty(instance, "Glu-Sound-Type");

        val = getTrimmedProperty(instance, "Glu-Locale");
        // An absent locale reads as "en". Only "multi" changes state, and difficulty is always
        // reset to 0.
        if (val == null) val = "en";

        if (val.equals("multi")) multiLocale = true;
        difficulty = 0;
    }

    //  Save / Load
    // Record layout: [version byte = 17][vibration bool][game data], zero-padded to 256 bytes
    private static void resetSettings() {
        vibrateOn = true;

        enabled = false;
        dirtyFlag  = false;

        savedMode  = 0;
        ballCount2  = 0;

        for (int i = 0; i < levelUnlocks.length; i++)  levelUnlocks[i] = 0;
        for (int i = 0; i < itemCosts.length; i++)  itemCosts[i] = 0;
    }

    /**
     * Reads record 0, slot 1. Only version byte 17 is accepted, followed by the vibration flag and
     * then load's data in the same order saveSettings writes them. Any other version falls back to
     * resetSettings.
     */
    private static void loadSettings() {
        boolean loaded = false;
        if (hasRecord(0)) {
            try {
                byte[] buf   = readRecord(0, 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis  = new DataInputStream(bais);
                byte ver = dis.readByte();
                if (ver == 17) {
                    vibrateOn = dis.readBoolean();
                    System.out.println("Language: " + difficulty);
                    System.out.println("Sound: "    + isLargeFont);
                    System.out.println("Vibration: " + vibrateOn);
                    load(dis);
                    loaded = true;
                }
                bais.close();
                dis.close();
            } catch (IOException e) {
                // On a read failure the store is deleted and recreated empty, and a
                // RuntimeException still propagates to the caller.
                String storeName = recordName(0);
                try { RecordStore.deleteRecordStore(storeName); } catch (RecordStoreException re) {}
                loadRecordStore(storeName, true);
                throw new RuntimeException();
            }
        }
        if (!loaded) resetSettings();
    }

    /**
     * Writes version 17, the vibration flag and save's data, then pads with zeros to 256 bytes.
     * When the data already reach 256 bytes, no padding is added.
     */
    private static void saveSettings() {
        final int RECORD_SIZE = 256;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            DataOutputStream dos  = new DataOutputStream(baos);
            dos.writeByte(17);   // version
            dos.writeBoolean(vibrateOn);
            save(dos);
            int remaining = RECORD_SIZE - baos.size();
            while (remaining-- > 0) baos.write(0);
            writeRecord(0, 1, baos.toByteArray());
            baos.close();
            dos.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /**
     * A new thread polls every 20 ms until the previous loop clears loopThread. It quits early if
     * gameThread has meanwhile been given to another thread. It then loops for as long as it
     * remains gameThread.
     */
    public static void runGameLoop() {
        Thread me = Thread.currentThread();
        while (loopThread != null) {                 // wait for old loop to die
            sleep(20L);
            if (gameThread != me) return;
        }
        loopThread = me;
        while (gameThread == loopThread) {
            try {
                long now = System.currentTimeMillis();
                long d   = now - lastFrameTime;
                // Paints only once frameIntervalMs has passed. With an interval of 50, d = 30
                // gives no paint and a 20 ms sleep, while d = 70 paints and does not sleep.
                if (d >= frameIntervalMs) {
                    lastFrameTime = now;
                    // Screen switches queued in pendingScreen are applied here on the loop thread,
                    // just before the next paint.
                    if (pendingScreen != null) {
                        display.setCurrent(pendingScreen);
                        pendingScreen = null;
                    }
                    paintPending = true;
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                }
                long wait = Math.max(frameIntervalMs - d, 0);
                if (wait > 0) sleep(wait);
            } catch (Exception e) {
                // Any exception ends the loop by dropping gameThread, and loopThread is then
                // cleared below.
                gameThread = null;
            }
        }
        // Clearing this releases any replacement thread waiting in the loop at the top.
        loopThread = null;
    }

    private static synchronized boolean isRunning() {
        return true;
    }

    /**
     * Stops sound first, then hands msg to GameCanvas.launchUrl with instance.
     */
    private static void showError(String msg) {
        stopSound();
        GameCanvas.launchUrl(instance, msg);
    }

    /**
     * Matches the configured codes with either sign. When GameCanvas.active is set
     * (readAppProperties passes the softkey-reverse value to setActive), left and right commands
     * are swapped. It returns false for other keys so the caller can handle them.
     */
    protected static boolean handleKey(int keyCode) {
        Command c = null;
        if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
            c = GameCanvas.active ? rightCommand : leftCommand;
        } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
            c = GameCanvas.active ? leftCommand : rightCommand;
        } else { return false; }
        handleCommand(c);
        return true;
    }
}
