import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static GameCanvas initialScreen;
    private static Displayable currentDisplay;
    /**
     * While true, handleInput calls updateDialog each frame and list navigation and row selection
     * are skipped; the demo paths of mode 108 and actions 9 and 13 clear it.
     */
    private static boolean isDirty;
    private static char[] titleChars;
    private static boolean initialized;
    private static boolean active;
    private static int animTime;
    private static int dialogPage;
    private static int dialogPageMax;
    private static int lineCount;
    private static int pageStartLine;
    private static int visibleLines;
    private static int buttonWidth;
    private static int dialogWidth;
    private static int contentHeight;
    private static boolean centerText;
    /**
     * With choice equal to 1, a value of 2 makes the confirm key pick backAction instead of okAction
     * when no list row applies.
     */
    private static int dialogMode;
    private static int colorNormal;
    private static int colorSelected;
    private static boolean dialogFlag;
    private static Object dialogFont;
    private static int choice;
    private static int dialogX;
    private static int boxY;
    private static char[] textBuffer;
    private static char[] buttonLabels = new char[3];
    private static int nameCursor;
    private static String[] labelTexts;
    private static boolean hasSavedGame;
    private static int savedLives;
    private static int savedLevel;
    private static int savedScore;
    private static boolean multiplierHintSeen;
    private static boolean continueFlag;
    private static int seenBonusMask;
    private static int maxLevelReached;
    /**
     * Unlock bits per group of 14 slots.
     */
    private static int[] levelUnlocks;
    private static int[] itemCosts;
    private static int[] rowOffsets;
    private static byte[][] tileData;
    private static byte[] tileFlags;
    static int[] itemIds;
    static short[] frameWidths;
    static short[] frameHeights;
    static byte[] itemFlags;
    private static byte[] player3_id;
    static SpriteImage[] sprites;
    static short[][][] framePartIds;
    static short[][][] framePartXs;
    static short[][][] framePartYs;
    static short[][][] animFrameIds;
    static int[][][] frameDelay;
    private static int[][][] spriteGroupMasks;
    private static int languagePackId;
    private static int[] cachedIds;
    private static Object[] cachedObjects;
    private static int cachedCount;
    private static int[] progressLimit;
    private static int[] progressValue;
    private static int[] progressWeight;
    private static int[] progressTotals;
    private static int[] pendingIds;
    private static int[] loadedIds;
    private static int pendingIdCount;
    private static boolean isBusy;
    private static int[] singleId;
    private static int expandDepth;
    private static int[] colorPalette;
    /**
     * Slot codes read by classifyCode; indexes at or past its length classify as 0.
     */
    private static int[] cellValues;
    private static boolean uiImagesLoaded;
    private static boolean levelLoaded;
    private static boolean hasLevelEnd;
    private static int pendingSound;
    private static int lastSound;
    public static int levelNumber;
    public static int loadedSubLevel;
    private static int charCellWidth;
    private static int digitWidth;
    private static Object menuFont;
    private static Object[] fonts;
    private static SpriteImage arrowSprite;
    private static SpriteImage backgroundImage;
    private static SpriteImage titleImage;
    private static SpriteImage headerImage;
    private static SpriteImage titleBarImage;
    private static SpriteImage footerImage;
    private static SpriteImage iconSprite;
    private static SpriteImage bonusSprite;
    private static boolean resourcesLoaded;
    private static int menuOrigin;
    /**
     * stateStack, selectionStack and paramStack are parallel arrays indexed by stackDepth, so
     * entry n of each together describes one saved screen.
     */
    private static int[] stateStack;
    private static int[] selectionStack;
    private static int[] paramStack;
    /**
     * Labels of the menu rows.
     */
    private static char[][] lines;
    /**
     * Action ids of the menu rows.
     */
    private static int[] menuActions;
    private static int menuState;
    /**
     * Currently selected menu row.
     */
    private static int selection;
    /**
     * The pending fields hold a staged transition; pendingMenuState 0 means nothing is staged, so
     * state 0 itself can never be committed through them.
     */
    private static int pendingMenuState;
    private static int pendingSelection;
    private static int pendingParam;
    private static int titleTextId;
    private static int menuWidth;
    /**
     * Maximum visible menu rows.
     */
    private static int visibleRows;
    private static int headerHeight;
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
    /**
     * okAction and backAction are action codes for the two keys; buildScreen resets both to 1 and
     * each case may override them.
     */
    private static int okAction;
    private static int backAction;
    /**
     * Count of menu lines built for the current screen; buildScreen resets it to 0 and uses it to
     * bound the width loop.
     * Number of menu rows.
     */
    private static int menuLineCount;
    /**
     * Action 1 queues screen 2 when this is zero; action 3 decrements it.
     */
    private static int stackDepth;
    private static boolean toggleMenu;
    /**
     * Digits typed so far for a numeric code.
     */
    private static int pendingCode;
    private static String resultText;
    private static String[] menuLabels;
    private static boolean resetScroll;
    private static byte[] cellKinds;
    private static short[] cellFlags;
    private static int levelTheme;
    /**
     * Write position in appendBuffer, always pointing at the terminating zero after an append.
     */
    private static int textLength;
    /**
     * Shared number conversion buffer.
     */
    private static char[] numberBuffer;
    private static char[] appendBuffer;
    private static Random random;
    private static byte[] sineTable;
    private static int[] arcTable;
    private static int fontHeight;
    private static int lineSpacing;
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
    private static byte[] spaceAdvances;
    private static char[] singleChar;
    private static boolean clearRequested;
    /**
     * Numeric codes that toggle the bits of flags.
     */
    private static int[] codeValues;
    private static int[] barColors;
    private static int[] dropChances;
    private static int[] capsuleUnlockLevels;
    private static int[] spawnTable;
    private static int[] messageIds;
    private static int[] bonusTextIds;
    private static int accelTime;
    private static int brakeTime;
    private static Object hudFont;
    private static int elapsedMs;
    private static int lastCapsuleDropTime;
    private static int nextFlashTime;
    private static int nextSideAnimationTime;
    private static int stateTimer;
    private static int skillLevel;
    private static int gameMode;
    private static int currentLevel;
    private static int stageNumber;
    private static int life;
    private static boolean journeyFinished;
    private static int livesLost;
    private static boolean bonusCapsuleCaught;
    private static int levelScore;
    private static int clearBonus;
    private static int levelBonus;
    private static int score;
    private static boolean extraLifeAwarded;
    private static int gamePhase;
    private static int pendingState;
    public static boolean musicOn;
    private static boolean stateEntered;
    private static int multiBallBonus;
    private static int noLossBonus;
    private static int rewardTextId;
    private static int levelEndTextId;
    private static int flags;
    private static int hitsSinceShift;
    private static int shiftStep;
    private static int rowsShifted;
    private static int paddleWidth;
    private static int paddleSpan;
    private static boolean twinPaddle;
    private static boolean widePaddleBonus;
    private static boolean startWithBarrier;
    private static int slowBallsUntil;
    private static int paddleHiddenUntil;
    private static int teleportTimer;
    private static int bannerTime;
    private static int queuedBannerTime;
    private static int bannerPos;
    private static int bannerTextWidth;
    private static int paddleModeTimer;
    private static int pendingDelay;
    private static int barToFire;
    private static int barrierLevel;
    private static int teleportTarget;
    private static int lastShotTime;
    private static int bannerTextId;
    private static int queuedBannerId;
    private static int paddleVelocity;
    private static int viewX;
    private static int gridHeight;
    private static boolean introSkipped;
    private static boolean fullRedraw;
    private static boolean hudVisible;
    private static boolean redrawNeeded;
    private static boolean respawned;
    private static int hudTop;
    private static int hudHeight;
    private static int bottomMargin;
    private static int hudRowY;
    private static int[] colorCounts;
    private static int ballSpeed;
    private static int activeBalls;
    private static int[] ballFracX;
    private static int[] ballFracY;
    private static int[] ballAngles;
    private static int[] ballTypes;
    /**
     * Per-ball speed; 0 holds the ball on the paddle, and drawScene draws trails only for such
     * balls.
     */
    private static int[] ballSpeeds;
    private static int[] dropFracX;
    private static int[] dropFracY;
    private static int[] dropTypes;
    /**
     * Selects the bar layout. Mode 14 uses only leftBar, mode 2 uses leftBar plus rightBar, and
     * mode 3 also enables trails.
     */
    private static int paddleMode;
    private static int launchCount;
    private static int bonusType;
    private static int[] pendingQueue;
    private static int[] pendingCopy;
    private static int pendingCount;
    private static int probeX0;
    private static int probeY0;
    private static int probeX1;
    private static int probeY1;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int bestDist;
    private static int bestKind;
    private static boolean hasSpecialBrick;
    private static int scoreMultiplier;
    private static int comboCount;
    private static int bricksTotal;
    private static int bricksLeft;
    private static int[] flashPicks;
    /**
     * Per-pool-slot value that getCellValue reports only while that slot's animation is live.
     */
    private static int[] brickAnimCells;
    private static int[] blastRadius;
    private static Animation paddle;
    private static Animation upperPaddle;
    private static Animation paddleEffect;
    private static Animation paddleEffectOverlay;
    private static Animation[] balls;
    private static Animation[] brickAnimations;
    private static Animation[] explosions;
    private static Animation[] bonusDrops;
    private static Animation leftBar;
    private static Animation rightBar;
    private static Animation logoSprite;
    private static Animation ghostSprite;
    private static Animation hudLabel;
    private static Animation messageLabel;
    private static boolean ballReleased;
    private static boolean allUnlocked;
    private static int barY;
    private static boolean ballServed;
    private static boolean pauseRequested;
    private static int progressStep;
    private static boolean soundEnabled;
    private static boolean vibrateOn;
    private static Player currentPlayer;
    private static Hashtable resourceCache;
    private static Font textFont;
    private static String[] debugLines;
    /**
     * Write position in the debugLines ring buffer. It wraps to 0 after the last row, so the
     * oldest line is overwritten.
     */
    private static int debugIndex;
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
    private static boolean paintPending;
    /**
     * MIDlet instance.
     */
    private static ultbbreak2 instance;
    public static int idleThreshold;
    private static boolean suspended;
    private static boolean pendingStop;
    private static Display display;
    private static Displayable pendingScreen;
    public static int screenHeight;
    private static int screenWidth;
    private static Image backBuffer;
    private static long lastFrameTime;
    private static long lastTickTime;
    private static Thread gameThread;
    /**
     * Set by runGameLoop to the thread actually looping, and cleared when it exits. A replacement
     * thread waits on this before it starts.
     */
    private static Thread loopThread;
    private static boolean demoMode;
    private static int textOffset;
    /**
     * Left soft label.
     */
    private static char[] leftSoftLabel;
    /**
     * Right soft label.
     */
    private static char[] rightSoftLabel;
    private static char[] statusText;
    private static char[] trialText;
    private static char[] trialTitle;
    private static int demoTimeLimit;
    private static int demoTimePlayed;
    private static int demoGameLimit;
    private static int demoGameCount;
    private static String linkUrl;
    private static String demoUrl;
    private static String upsellEnabledValue;
    private static char[] linkLabel;
    private static int wapType;
    private static int textModeDefault;
    private static int textModeExpected;
    private static int wapTypeUpsell;
    private static boolean sprintEnabled;
    private static boolean boostActive;
    private static boolean vibrationUnsupported;
    private static boolean skipFrame;
    private static boolean optionsDisabled;
    private static boolean doubleBuffer;
    private static String appVersion;
    private static int inputMask;
    private static int inputMaskPrev;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * A value of -1 disables the confirm key on list screens.
     */
    private static int leftArrow;
    private static int rightArrow;
    private static int leftCmdPriority;
    private static int rightCmdPriority;
    public static boolean ignoreNotify;
    /**
     * Softkey codes from the descriptor, with defaults -6, -7 and -11. handleKey matches each one
     * with either sign.
     */
    private static int leftKeyCode;
    private static int rightKeyCode;
    public static int backKeyCode;
    private static long frameIntervalMs;
    private static long timeoutMs;
    private static int blinkIndex;
    private static int blinkColorIndex;
    private static boolean multiLocale;
    private static int languageIndex;
    private static int animTick;
    private static int canvasHeight;
    private static int canvasWidth;
    private static boolean soundOnce;
    private static int remainingPlays;
    private static int playLimit;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Number of live entries in dirtyRects; addDirtyRect never lets it pass 30, because it
     * collapses the list into one full-area rectangle when full.
     */
    private static int dirtyRectCount;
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

    static {
        initBuffer();
        levelUnlocks = new int[4];
        itemCosts = new int[12];
        cachedIds = new int[8];
        cachedObjects = new Object[8];
        cachedCount = 0;
        progressLimit = new int[3];
        progressValue = new int[3];
        progressWeight = new int[]{20, 10, 70};
        progressTotals = new int[2];
        pendingIdCount = 0;
        isBusy = false;
        singleId = new int[1];
        expandDepth = 0;
        colorPalette = new int[]{6494323, 10477822, 16777215};
        cellValues = new int[]{587399600, 587399601, 587399602, 587399603, 587399604, 587399605, 587399606, 587399607,
                587399608, 587399609, 587399610, 587399611, 587399612, 587399613, 587399614, 587399615, 587399616,
                587399617, 587399618, 587399619, 587399620, 587399621, 587399622, 587399623, 587399624, 587399625,
                587399626, 587399627, 587399628, 587399629, 587399630, 587399631, 587399632, 587399633, 587399634,
                587399635, 587399636, 587399637, 587399638, 587399639, 587399640, 587399641, 587399642, 587399643,
                587399644, 587399645, 587399646, 587399647, 587399648, 587399649, 587399650, 587399651, 587399652,
                587399653, 587399654, 587399655, 587399656, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] bossBehaviours = {0, 0, 0, 0, 0};
        int[] bossTargets = {0, 0, 0, 0};
        int[] bossCraters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelNumber = -1;
        fonts = new Object[4];
        resourcesLoaded = false;
        int[] availableTypes = {1644101963, 1644101964, 1644101965, 1644101966};
        stateStack = new int[5];
        selectionStack = new int[5];
        paramStack = new int[5];
        menuState = 0;
        pendingMenuState = 0;
        resultText = "";
        menuLabels = new String[]{"", "", "", "", "", ""};
        int[] menuGap = {0, 1, 2, 3, 4, 5};
        resetScroll = false;
        cellKinds = new byte[520];
        cellFlags = new short[520];
        numberBuffer = new char[12];
        initTextBuffer();
        random = new Random(System.currentTimeMillis());
        singleChar = new char[1];
        clearRequested = false;
        new Vector();
        codeValues = new int[]{};
        barColors = new int[]{0x000080, 0x005000, 0x600000, 0x503000};
        dropChances = new int[]{};
        capsuleUnlockLevels = new int[]{0, 1, 3, 17, 24};
        spawnTable = new int[]{};
        int[] spawnCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        messageIds = new int[]{1644102002, 1644102003, 1644102004, 1644102005, 1644102006, 1644102007, 1644102008, 1644102009,
                1644102010, 1644102011, 1644102012, 1644102013, 1644102014, 1644102015, 1644102016, 1644102017};
        bonusTextIds = new int[]{1644101971, 1644101972, 1644101973, 1644101974, 1644101975, 1644101976, 1644101977, 1644101978,
                1644101979, 1644101980, 1644101981, 1644101982, 1644101983, 1644101984, 1644101985, 0};
        accelTime = 325;
        brakeTime = 25;
        pendingState = -1;
        colorCounts = new int[6];
        ballFracX = new int[20];
        ballFracY = new int[20];
        ballAngles = new int[20];
        ballTypes = new int[20];
        ballSpeeds = new int[20];
        dropFracX = new int[5];
        dropFracY = new int[5];
        dropTypes = new int[5];
        pendingQueue = new int[10];
        pendingCopy = new int[10];
        flashPicks = new int[3];
        brickAnimCells = new int[30];
        blastRadius = new int[15];
        paddle = new Animation();
        upperPaddle = new Animation();
        paddleEffect = new Animation();
        paddleEffectOverlay = new Animation();
        balls = new Animation[20];
        brickAnimations = new Animation[30];
        explosions = new Animation[15];
        bonusDrops = new Animation[5];
        leftBar = new Animation();
        rightBar = new Animation();
        logoSprite = new Animation();
        ghostSprite = new Animation();
        hudLabel = new Animation();
        messageLabel = new Animation();
        ballReleased = false;
        allUnlocked = false;
        ballServed = false;
        for (int i = 0; i < 20; i++) {
            balls[i] = new Animation();
        }
        for (int i = 0; i < 30; i++) {
            brickAnimations[i] = new Animation();
        }
        for (int i = 0; i < 15; i++) {
            explosions[i] = new Animation();
        }
        for (int i = 0; i < 5; i++) {
            bonusDrops[i] = new Animation();
        }
        pauseRequested = false;
        progressStep = 0;
        soundEnabled = true;
        vibrateOn = true;
        currentPlayer = null;
        resourceCache = null;
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        debugLines = null;
        String[] stateNames = {"NONE", "MENU", "GAME", "EXIT"};
        state = 0;
        nextState = 0;
        paintPending = true;
        idleThreshold = 0;
        pendingStop = false;
        backBuffer = null;
        demoMode = false;
        textOffset = 0;
        demoTimePlayed = 0;
        linkUrl = "";
        demoUrl = "";
        upsellEnabledValue = "";
        textModeDefault = 0;
        textModeExpected = 1;
        wapTypeUpsell = 2;
        sprintEnabled = false;
        boostActive = true;
        vibrationUnsupported = false;
        skipFrame = true;
        optionsDisabled = false;
        doubleBuffer = false;
        ignoreNotify = false;
        frameIntervalMs = 33L;
        timeoutMs = 2000L;
        blinkColorIndex = 0;
        canvasHeight = 0;
        canvasWidth = 0;
        soundOnce = false;
        String[] statusMessages = {"Turn the screen to continue", "Tourner à l'écran pour continuer", "Girare lo schermo per continuare", "Weiter: Schalten Sie den Bildschirm", "Gire la pantalla para continuar", "Vire o ecrão para continuar", "Vire a tela para continuar"};
        remainingPlays = 0;
        dirtyRects = new int[120];
        baseMask = new boolean[520];
        dirtyMask = new boolean[520];
    }

    public ultbbreak2() {
        try {
            instance = this;
            canvasHeight = (gameCanvas = new GameCanvas()).getHeight();
            canvasWidth = gameCanvas.getWidth();
            suspended = true;
            readAppProperties();
            if (GameCanvas.softkeysReversed) {
                leftCmdPriority = 2;
                rightCmdPriority = 1;
            } else {
                leftCmdPriority = 1;
                rightCmdPriority = 2;
            }
            leftCommand = new Command("+", Command.SCREEN, leftCmdPriority);
            rightCommand = new Command("-", Command.SCREEN, rightCmdPriority);
            loadRecordStores(3);
            setScreenSize(canvasWidth, canvasHeight);
            initialScreen = gameCanvas;
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(new StringBuffer().append("Ex in Control.event() [startup] (trace=\"").append((String) null).append("").append(e.toString()).toString(), true);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        stopSound();
        pauseGame();
    }

    private static void showScreen(Displayable screen) {
        if (screen != null) {
            if (suspended) {
                currentDisplay = screen;
                display.setCurrent(screen);
            } else {
                pendingScreen = screen;
            }
        }
    }

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            showScreen(initialScreen);
        } else if (currentDisplay != null && display.getCurrent() != currentDisplay) {
            showScreen(currentDisplay);
        }
        resumeGame();
    }

    public void run() {
        try {
            if (demoMode) {
                if (gameMode == 4 && cellValues[currentLevel] > 587399602 || demoGameLimit != 0 && demoGameCount >= demoGameLimit) {
                    initLevel();
                } else {
                    demoGameCount++;
                }
            }
            stageNumber = currentLevel;
            int level;
            resolve: {
                if (gameMode == 4) {
                    // levels are grouped in worlds of 14
                    int world = (stageNumber - 1) / 14 + 1;
                    int cellValue = cellValues[stageNumber];
                    if (world == 1) {
                        switch (cellValue) {
                            case 587399602:
                                level = 2;
                                break resolve;
                            case 587399607:
                                level = 3;
                                break resolve;
                            default:
                                break;
                        }
                    } else if (world == 4) {
                        level = "\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003".charAt(stageNumber - rowStartIndex(world - 1));
                        break resolve;
                    }
                    if (world >= 4) {
                        world = 3;
                    }
                    level = world;
                } else {
                    level = 0;
                }
            }
            int subLevel = 0;
            hudFont = fonts[0];
            if (gameMode == 4) {
                if (classifyCode(currentLevel) == 0) {
                    for (int index = rowStartIndex((currentLevel - 1) / 14); index < currentLevel; index++) {
                        if (classifyCode(index) == 0) {
                            subLevel++;
                        }
                    }
                    subLevel = 0 + subLevel % 3;
                } else {
                    subLevel = 3;
                }
            }
            if (level != levelNumber || subLevel != loadedSubLevel) {
                if (level != levelNumber) {
                    levelNumber = level;
                }
                loadedSubLevel = subLevel;
                loadLevelData();
            }
            musicOn = false;
            fullRedraw = true;
            inputMask = 0;
            elapsedMs = 0;
            lastCapsuleDropTime = 0;
            nextFlashTime = randomInt(3000);
            nextSideAnimationTime = randomInt(3000);
            widePaddleBonus = (flags & 1) != 0;
            startWithBarrier = (flags & 4) != 0;
            levelScore = 0;
            bonusCapsuleCaught = false;
            livesLost = 0;
            activeBalls = 0;
            rowsShifted = 0;
            pendingCount = 0;
            teleportTarget = -1;
            paddleWidth = 0;
            paddleEffect.reset();
            paddleEffectOverlay.reset();
            messageLabel.reset();
            hudLabel.play(111, 111);
            bottomMargin = hudLabel.minY;
            hudRowY = hudLabel.getHeight();
            logoSprite.play(99, 99);
            logoSprite.x = 0;
            logoSprite.y = gridHeight;
            ghostSprite.play(283, 283);
            for (int i = 0; i < 30; i++) {
                brickAnimations[i].reset();
            }
            for (int i = 0; i < 15; i++) {
                explosions[i].reset();
            }
            for (int i = 0; i < 5; i++) {
                bonusDrops[i].reset();
            }
            loadLevel();
            paddle.y = paddleEffect.y = gridHeight - 8 - 4;
            upperPaddle.y = paddleEffectOverlay.y = gridHeight - 28 - 4;
            resetRound();
            if (gameMode == 4) {
                pendingState = 1;
                return;
            }
            skipIntro();
        } catch (Exception e) {
        }
    }

    private static void initBuffer() {
        textBuffer = new char[1201];
    }

    // Appends a line break at pos; when a page boundary is reached, moves the last
    // partial line to the next page so that it is not split.
    private static int insertLineBreak(int pos) {
        int lineInPage = lineCount % visibleLines;
        if (pos != 0 && textBuffer[pos - 1] != '\n') {
            if (lineCount > 2 && lineInPage == 0) {
                int start;
                for (start = pos - 2; textBuffer[start] != '\n'; start--) {
                }
                if (textBuffer[start - 1] != '\n') {
                    for (; textBuffer[start - 1] != '\n'; start--) {
                    }
                    if (textBuffer[start - 2] == '\n') {
                        for (int index = pos; index > start; index--) {
                            textBuffer[index] = textBuffer[index - 1];
                        }
                        textBuffer[start] = '\n';
                        pos++;
                        lineCount++;
                    }
                }
            }
        } else {
            switch (lineInPage) {
                case 0:
                    pageStartLine = lineCount + 1;
                    return pos;
                case 1:
                    if (lineCount > pageStartLine && lineCount > 2) {
                        int start;
                        for (start = pos - 2; textBuffer[start] != '\n'; start--) {
                        }
                        if (textBuffer[start - 1] != '\n') {
                            for (; textBuffer[start - 1] != '\n'; start--) {
                            }
                            for (int index = pos; index > start; index--) {
                                textBuffer[index] = textBuffer[index - 1];
                            }
                            textBuffer[start] = '\n';
                            pos++;
                            lineCount++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        textBuffer[pos++] = '\n';
        lineCount++;
        return pos;
    }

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
            char c;
            switch (c = text[pos]) {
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
                    if ((lineWidth += charWidth(c)) > maxWidth) {
                        if (lineStart == breakPos) {
                            System.arraycopy(text, lineStart, textBuffer, out, pos - lineStart);
                            out = insertLineBreak(out + (pos - lineStart));
                            if (centered) {
                                textBuffer[out++] = '\u000b';
                            }
                            breakPos = pos;
                            lineWidth = charWidth(c);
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
        pageStartLine = 0;
        dialogPage = 0;
        initialized = false;
        titleChars = null;
        labelTexts = null;
        int textHeight = screenHeight - 6 - 20 + 2;
        int yShift = 0;
        int headerLines = 0;
        if (title != null) {
            int maxWidth = screenWidth - 8 - 6 - 8;
            if (textWidth(title, 0, title.length) <= maxWidth) {
                headerLines += 2;
            } else {
                Vector vector = new Vector(4);
                StringBuffer stringbuffer = new StringBuffer();
                int lineWidth = 0;
                for (int i = 0; i < title.length; i++) {
                    int width;
                    if ((width = lineWidth + charWidth(title[i])) < maxWidth) {
                        stringbuffer.append(title[i]);
                        lineWidth = width;
                    } else {
                        String line = stringbuffer.toString();
                        int space;
                        if ((space = line.lastIndexOf(' ')) < 0) {
                            vector.addElement(line);
                            stringbuffer = new StringBuffer();
                            stringbuffer.append(title[i]);
                            lineWidth = charWidth(title[i]);
                        } else {
                            vector.addElement(line.substring(0, space + 1));
                            int restStart = space + 1;
                            if (space + 1 <= line.length()) {
                                stringbuffer = new StringBuffer();
                                String rest = line.substring(restStart);
                                stringbuffer.append(rest);
                                char[] restChars = rest.toCharArray();
                                int restWidth = textWidth(restChars, 0, restChars.length);
                                stringbuffer.append(title[i]);
                                lineWidth = restWidth + charWidth(title[i]);
                            }
                        }
                    }
                }
                if (stringbuffer.length() > 0) vector.addElement(stringbuffer.toString());
                String titleLines[] = new String[vector.size()];
                vector.copyInto(titleLines);
                labelTexts = titleLines;
                headerLines += 1 + labelTexts.length;
            }
        }
        switch (mode) {
            case 1:
            case 2:
                {
                    int buttonHeight = fontHeight + 6 + 2 + 2;
                    textHeight -= buttonHeight;
                    yShift -= buttonHeight / 2;
                    char[] first = loadChars(1644102025);
                    char[] second = loadChars(1644102026);
                    char[] third = loadChars(1644102024);
                    buttonWidth = Math.max(Math.max(textWidth(first, 0, first.length),
                            textWidth(second, 0, second.length)), textWidth(third, 0, third.length));
                    break;
                }
            case 3:
                headerLines += 2;
                break;
            default:
                break;
        }
        visibleLines = (textHeight + (lineSpacing - fontHeight)) / lineSpacing - headerLines;
        initialized = true;
        if (labelTexts == null) {
            titleChars = title;
        }
        dialogWidth = screenWidth - 8 - 6 - 8;
        dialogMode = mode;
        dialogFont = menuFont;
        colorNormal = 6494323;
        colorSelected = 16236052;
        dialogFlag = false;
        if (state == 2) dialogFont = hudFont;
        centerText = mode != 0;
        choice = mode == 2 ? 1 : 0;
        wrapText(text, dialogWidth - 2 - 3);
        dialogPageMax = Math.max(0, (lineCount - 1) / visibleLines);
        contentHeight = (Math.min(lineCount, visibleLines) + headerLines) * lineSpacing - (lineSpacing - fontHeight);
        if (title != null) contentHeight -= 6;
        dialogX = (screenWidth - dialogWidth) / 2;
        boxY = (screenHeight - contentHeight) / 2 + yShift;
        if (resetScroll) {
            resetScroll = false;
        }
    }

    private static void paintDialog(Graphics g) {
        int y = boxY;
        int width = dialogWidth;
        if (initialized)
            drawBox(g, dialogX - 4 - 3, boxY - 1 - 3, dialogWidth + 8 + 6, contentHeight + 2 + 6, false, animTime / 200, colorNormal);
        if (dialogPageMax > 0) width -= 5;
        if (titleChars != null) {
            drawText(g, dialogFont, titleChars, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += (lineSpacing << 1) - 6;
        } else if (labelTexts != null) {
            for (int i = 0; i < labelTexts.length; i++)
                drawTextRange(g, dialogFont, labelTexts[i].toCharArray(), 0, labelTexts[i].length(), screenWidth / 2, y + i * lineSpacing, Graphics.TOP | Graphics.HCENTER);

            y += lineSpacing * (labelTexts.length + 1) - 6;
        }
        int x = dialogX;
        boolean centered = centerText;
        Object font = dialogFont;
        int skipLines = dialogPage * visibleLines;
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
                        drawTextRange(g, font, textBuffer, lineStart + 1, lineEnd - lineStart - 1, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                        break;

                    case '\f':
                        drawTextRange(g, font, textBuffer, lineStart + 1, lineEnd - lineStart - 1, x + width, lineY, Graphics.TOP | Graphics.RIGHT);
                        break;

                    default:
                        {
                            int tab = indexOfChar(textBuffer, '\f', lineStart);
                            boolean split = tab != -1 && tab < lineEnd;
                            if (split) lineEnd = tab;
                            int offset = 0;
                            int anchor = Graphics.TOP | Graphics.LEFT;
                            if (centered) {
                                offset = width / 2;
                                anchor = Graphics.TOP | Graphics.HCENTER;
                            }
                            drawTextRange(g, font, textBuffer, lineStart, lineEnd - lineStart, x + offset, lineY, anchor);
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

        if (dialogPageMax > 0) {
            y += 4;
            int barHeight = visibleLines * lineSpacing - (lineSpacing - fontHeight) - 8;
            int thumbHeight = barHeight / (dialogPageMax + 1);
            g.setColor(0xffffff);
            g.fillRect(dialogX + width + 2, y + (barHeight - thumbHeight) * dialogPage / dialogPageMax, 3, thumbHeight);
            fillTriangle(g, dialogX + width + 2 + 1, y - 2 - 2, 2, dialogPage > 0 ? 0xffffff : 0xcccccc);
            fillTriangle(g, dialogX + width + 2 + 1, y + barHeight - 1 + 2 + 2, -2, dialogPage < dialogPageMax ? 0xffffff : 0xcccccc);
        }

        if (dialogMode != 0) {
            int buttonY = boxY + contentHeight;
            switch (dialogMode) {
                case 1:
                    buttonY += 6;
                    drawBox(g, (screenWidth - buttonWidth) / 2 - 4 - 3, buttonY, buttonWidth + 8 + 6, fontHeight + 2 + 6, true, animTime / 200, colorNormal);
                    drawText(g, dialogFont, loadChars(1644102024), screenWidth / 2, buttonY + 1 + 3, Graphics.TOP | Graphics.HCENTER);
                    return;

                case 2:
                    {
                        int boxW = 14 + buttonWidth;
                        int boxH = fontHeight + 2 + 6;
                        int leftX = (screenWidth - 2) / 2 - boxW;
                        int rightX = (screenWidth - 2) / 2 + 2;
                        buttonY += 6;
                        drawBox(g, leftX, buttonY, boxW, boxH, choice == 0, animTime / 200, choice == 0 ? colorSelected : colorNormal);
                        drawBox(g, rightX, buttonY, boxW, boxH, choice == 1, animTime / 200, choice == 1 ? colorSelected : colorNormal);
                        buttonY += 4;
                        drawText(g, dialogFont, loadChars(1644102025), leftX + boxW / 2, buttonY, Graphics.TOP | Graphics.HCENTER);
                        drawText(g, dialogFont, loadChars(1644102026), rightX + boxW / 2, buttonY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }

                case 3:
                    {
                        int cellX = (screenWidth - charCellWidth * 3) / 2;
                        for (int i = 0; i < 3; i++) {
                            singleChar[0] = buttonLabels[i];
                            drawTextRange(g, dialogFont, singleChar, 0, 1, cellX + charCellWidth / 2, buttonY - lineSpacing, Graphics.TOP | Graphics.HCENTER);
                            if (nameCursor == i) {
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
        if ((inputMask & 0x100) != 0 && dialogPage > 0) {
            dialogPage--;
        }
        if ((inputMask & 0x80) != 0 && dialogPage < dialogPageMax) {
            dialogPage++;
        }
        switch (dialogMode) {
            case 2:
                if ((inputMask & 0x60) != 0) {
                    choice = 1 - choice;
                }
                if (active && (inputMask & 0x2200000) != 0) {
                    choice = 1;
                }
                break;
            case 3:
                if ((inputMask & 0x40) != 0) {
                    nameCursor = (nameCursor + 3 - 1) % 3;
                }
                if ((inputMask & 0x20) != 0) {
                    nameCursor = (nameCursor + 1) % 3;
                }
                if ((inputMask & 0x100) != 0) {
                    cycleNameChar(1);
                }
                if ((inputMask & 0x80) != 0) {
                    cycleNameChar(-1);
                }
                if ((inputMask & 0x400010) != 0 && nameCursor < 2) {
                    nameCursor++;
                    cursorMoved = true;
                }
                if ((inputMask & 0x2200000) != 0 && nameCursor > 0) {
                    nameCursor--;
                    cursorMoved = true;
                }
                break;
            default:
                break;
        }
        if (dialogMode == 1 ? !cursorMoved && active && (inputMask & 0x400010) != 0
                : !cursorMoved && active && ((inputMask & 0x400010) != 0 || (inputMask & 0x2200000) != 0)) {
            fullRedraw = true;
            isDirty = false;
            dialogFont = null;
            setSoftKeys(4);
        }
    }

    private static boolean allLevelsReached() {
        if (allUnlocked) return true;
        return maxLevelReached == rowStartIndex(4);
    }

    private static boolean isAvailable(int index) {
        if (allUnlocked) return true;
        if (index == 3) {
            int count = 0;
            for (int i = 0; i < 4; i++) count += bitCount(i);
            if (count < 15) return false;
        }
        return maxLevelReached >= rowStartIndex(index);
    }

    private static boolean isLevelOpen(int level) {
        if (level >= cellValues.length || cellValues[level] == 0) {
            return false;
        }
        if (allUnlocked) {
            return true;
        }
        if (level > maxLevelReached) {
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
        hasSavedGame = buffer.readBoolean();
        savedLives = buffer.readUnsignedByte();
        savedLevel = buffer.readUnsignedByte();
        savedScore = buffer.readInt();
        multiplierHintSeen = buffer.readBoolean();
        continueFlag = buffer.readBoolean();
        seenBonusMask = buffer.readInt();
        maxLevelReached = buffer.readInt();
        for (int i = 0; i < levelUnlocks.length; i++)
            levelUnlocks[i] = buffer.readInt();
        for (int i = 0; i < itemCosts.length; i++)
            itemCosts[i] = buffer.readInt();
    }

    private static void save(DataOutputStream buffer) throws IOException {
        buffer.writeBoolean(hasSavedGame);
        buffer.writeByte(savedLives);
        buffer.writeByte(savedLevel);
        buffer.writeInt(savedScore);
        buffer.writeBoolean(multiplierHintSeen);
        buffer.writeBoolean(continueFlag);
        buffer.writeInt(seenBonusMask);
        buffer.writeInt(maxLevelReached);
        for (int i = 0; i < levelUnlocks.length; i++)
            buffer.writeInt(levelUnlocks[i]);
        for (int i = 0; i < itemCosts.length; i++)
            buffer.writeInt(itemCosts[i]);
    }

    private static void clearData() {
        rowOffsets = null;
        framePartIds = null;
        framePartXs = null;
        framePartYs = null;
        animFrameIds = null;
        frameDelay = null;
        spriteGroupMasks = null;
        tileData = null;
        tileFlags = null;
        itemIds = null;
        frameWidths = null;
        frameHeights = null;
        itemFlags = null;
        player3_id = null;
        sprites = null;
    }

    private static void loadAnimations(int set) throws IOException {
        DataInputStream buffer = new DataInputStream(openStream(set + 50332150));
        int groups = buffer.readShort();
        framePartIds[set] = new short[groups][];
        framePartXs[set] = new short[groups][];
        framePartYs[set] = new short[groups][];
        for (int i = 0; i < groups; i++) {
            int frames = buffer.readByte();
            framePartIds[set][i] = new short[frames];
            framePartXs[set][i] = new short[frames];
            framePartYs[set][i] = new short[frames];
            for (int j = 0; j < frames; j++) {
                framePartIds[set][i][j] = buffer.readShort();
                framePartXs[set][i][j] = buffer.readShort();
                framePartYs[set][i][j] = buffer.readShort();
            }
        }
        groups = buffer.readShort();
        animFrameIds[set] = new short[groups][];
        frameDelay[set] = new int[groups][];
        for (int i = 0; i < groups; i++) {
            int frames = buffer.readByte();
            animFrameIds[set][i] = new short[frames];
            frameDelay[set][i] = new int[frames];
            for (int j = 0; j < frames; j++) {
                animFrameIds[set][i][j] = buffer.readShort();
                frameDelay[set][i][j] = 10 * buffer.readShort();
            }
        }
        groups = buffer.readByte();
        spriteGroupMasks[set] = new int[groups][];
        for (int i = 0; i < groups; i++) {
            // bit mask over the 260 sprite slots
            int[] flags = new int[9];
            for (int j = 0; j < 9; j++)
                flags[j] = buffer.readInt();
            spriteGroupMasks[set][i] = flags;
        }
        buffer.close();
    }

    private static void loadImages(int set, int group) {
        for (int phase = 0; phase < 2; phase++) {
            for (int i = 0; i < 260; i++) {
                int[] mask = spriteGroupMasks[set][group];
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
                        frameWidths[i] = (short) ((itemFlags[i] & 4) != 0 ? image.height : image.width);
                        frameHeights[i] = (short) ((itemFlags[i] & 4) != 0 ? image.width : image.height);
                    }
                }
            }
            if (phase == 0) {
                flushPending();
            }
        }
        releasePending();
    }

    private static void setLimit(int index, int limit) {
        progressLimit[index] = limit;
        progressValue[index] = 0;
    }

    private static void addProgress(int index, int amount) {
        progressValue[index] += amount;
        int done = 0;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if (progressLimit[i] > 0) done += (progressValue[i] * progressWeight[i]) / progressLimit[i];
            total += progressWeight[i];
        }

        progressTotals[0] = done;
        progressTotals[1] = total;
        isRunning();
    }

    private static void fillProgress(int index) {
        addProgress(index, progressLimit[index] - progressValue[index]);
    }

    private static void release(int id) {
        if ((id & 0x40000000) != 0) return;
        freeResource(id);
    }

    private static void freeResource(int id) {
        // composite resources (type 0x05) list other resources that are freed with them
        if ((id & 520093696) == 83886080) {
            loadIntArray(id);
        }
        int idx;
        if ((idx = binarySearch(cachedIds, id, 32767, cachedCount)) >= 0) {
            Object cached = cachedObjects[idx];
            cachedObjects[idx] = null;
            cachedIds[idx] = Integer.MAX_VALUE;
            sortCacheEntries(cachedIds, cachedObjects, 32767, idx, cachedCount);
            cachedCount--;
            growCache();
            switch (id & 520093696) {
                case 83886080: {
                    int[] members = (int[]) cached;
                    for (int i = 0; i < members.length; i++) {
                        freeResource(members[i]);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static Object getCachedObject(int id) {
        int idx = binarySearch(cachedIds, id, 32767, cachedCount);
        if (idx >= 0) {
            return cachedObjects[idx];
        }
        return null;
    }

    private static void putCachedObject(int id, Object obj) {
        int idx = binarySearch(cachedIds, id, 32767, cachedCount);
        if (idx < 0) {
            cachedObjects[cachedCount] = obj;
            cachedIds[cachedCount] = id & 32767;
            sortCacheEntries(cachedIds, cachedObjects, 32767, cachedCount, cachedCount + 1);
            cachedCount++;
            growCache();
            return;
        }
        cachedObjects[idx] = obj;
    }

    // doubles the cache when full, halves it when less than half is used
    private static void growCache() {
        int len = cachedObjects.length;
        int newLen = len;
        int half = len >> 1;
        if (cachedCount >= len) {
            newLen <<= 1;
        } else if (cachedCount < half) {
            newLen = half;
        }
        if (newLen != len && newLen >= 8) {
            int[] newIds = new int[newLen];
            System.arraycopy(cachedIds, 0, newIds, 0, cachedCount);
            cachedIds = newIds;
            Object[] newObjs = new Object[newLen];
            System.arraycopy(cachedObjects, 0, newObjs, 0, cachedCount);
            cachedObjects = newObjs;
        }
    }

    // insertion sort of the entries from i to end by their low 15 id bits
    private static void sortCacheEntries(int[] ids, Object[] objs, int mask, int i, int end) {
        while (i < end) {
            int id = ids[i];
            Object obj = objs[i];
            int val = id & 32767;
            int j = i;
            while (j > 0 && (ids[j - 1] & 32767) > val) {
                ids[j] = ids[j - 1];
                objs[j] = objs[j - 1];
                j--;
            }
            ids[j] = id;
            objs[j] = obj;
            i++;
        }
    }

    private static byte[] loadBytes(int id, boolean isData) {
        byte[] data;
        if (id == 32767 || id == 0) {
            return null;
        }
        Object cached = isData ? getCachedObject(id) : null;
        if (cached != null) {
            data = (byte[]) cached;
        } else {
            data = readPackedBytes(id);
            if (data == null) {
                waitWhileBusy();
                byte[] buffer = new byte[512];
                InputStream is = openResourceStream(id);
                ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                try {
                    int bytesRead = is.read(buffer);
                    while (bytesRead > 0) {
                        out.write(buffer, 0, bytesRead);
                        bytesRead = is.read(buffer);
                    }
                    is.close();
                    out.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    throw new RuntimeException();
                }
            }
        }
        return data;
    }

    static InputStream openStream(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object cached = getCachedObject(id);
        byte[] data = cached != null ? (byte[]) cached : readPackedBytes(id);
        return data == null ? openResourceStream(id) : new ByteArrayInputStream(data);
    }

    private static InputStream openResourceStream(int id) {
        waitWhileBusy();
        String name = new StringBuffer().append("/").append(Integer.toHexString(id & 32767)).toString();
        return "/".getClass().getResourceAsStream(name);
    }

    // resources flagged 0x20000000 live inside a packed chunk file
    private static byte[] readPackedBytes(int id) {
        byte[] data = null;
        if ((id & 536870912) != 0) {
            singleId[0] = id;
            loadChunk(singleId, 0);
            data = (byte[]) getCachedObject(id);
        }
        return data;
    }

    private static int[] loadIntArray(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object cached = getCachedObject(id);
        if (cached != null) {
            return expandArray((int[]) cached, 0, ((int[]) cached).length);
        }
        int count;
        int[] array;
        try {
            DataInputStream dis = new DataInputStream(openStream(id));
            count = dis.readUnsignedShort();
            array = readInts(dis, count);
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        putCachedObject(id, array);
        return expandArray(array, 0, count);
    }

    private static int[] expandArray(int[] ids, int start, int end) {
        int depth = expandDepth++;
        int count = end;
        int used = 0;
        int[] out = new int[count];
        Vector arrays = new Vector(count);
        int resultLength = count;
        for (int idx = start; idx < end; idx++) {
            int id = ids[idx];
            switch (id & 520093696) {
                case 83886080: {
                    // a composite is replaced by its members
                    int[] members = loadIntArray(id);
                    release(id);
                    arrays.addElement(members);
                    resultLength += members.length - 1;
                }
                // falls through
                case 100663296:
                    id = 0;
                    break;
                default:
                    break;
            }
            out[used] = id;
            if (depth == 0) {
                addProgress(0, 1);
            }
            used++;
        }
        arrays.addElement(out);
        int resultUsed = 0;
        int[] result = new int[resultLength];
        for (int i = 0; i < arrays.size(); i++) {
            int[] current = (int[]) arrays.elementAt(i);
            for (int j = 0; j < current.length; j++) {
                if (current[j] != 0) {
                    result[resultUsed++] = current[j];
                }
            }
        }
        expandDepth--;
        return result;
    }

    private static int loadChunk(int[] ids, int start) {
        int chunkId;
        int idx = start;
        int idCount = ids.length;
        if ((chunkId = ids[start] >> 16 & 255) == 255) {
            chunkId = languagePackId;
        }
        DataInputStream dis = new DataInputStream(openResourceStream(chunkId));
        try {
            int header = dis.readUnsignedShort();
            boolean sequential = (header & 32768) != 0;
            int entryCount = dis.readUnsignedShort();
            int[] entryIds = new int[entryCount];
            int[] offsets = new int[entryCount + 1];
            int firstId = 0;
            if (sequential) {
                firstId = dis.readUnsignedShort();
            }
            for (int i = 0; i < entryCount; i++) {
                if (sequential) {
                    entryIds[i] = firstId + i;
                } else {
                    entryIds[i] = dis.readUnsignedShort();
                }
                offsets[i] = dis.readInt();
            }
            offsets[entryCount] = dis.readInt();
            int toSkip = 0;
            for (int i = 0; i < entryCount && idx < idCount; i++) {
                waitWhileBusy();
                int size = offsets[i + 1] - offsets[i];
                if (entryIds[i] == (ids[idx] & 32767)) {
                    if (toSkip > 0) {
                        dis.skipBytes(toSkip);
                        toSkip = 0;
                    }
                    Object obj;
                    if ((ids[idx] & 520093696) == 16777216) {
                        obj = dis.readUTF().toCharArray();
                    } else {
                        byte[] bytes = new byte[size];
                        dis.readFully(bytes);
                        obj = bytes;
                    }
                    putCachedObject(ids[idx], obj);
                    idx++;
                    if (idCount > 1) {
                        addProgress(2, 1);
                    }
                } else {
                    toSkip += size;
                }
            }
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        if (idx == start) {
            throw new RuntimeException();
        }
        return idx;
    }

    private static int[] resolveDependencies(int[] ids) {
        if (ids.length > 0) {
            setLimit(1, 2);
            quickSort(ids, 0, ids.length - 1, 16744447);
            // drop duplicate ids from the sorted list
            int length = ids.length;
            int last = 0;
            for (int i = 1; i < length; i++) {
                if (ids[i] != ids[last]) {
                    last++;
                    ids[last] = ids[i];
                }
            }
            last++;
            int[] unique = new int[last];
            System.arraycopy(ids, 0, unique, 0, last);
            addProgress(1, 1);
            int count = unique.length;
            int newCount = count;
            for (int i = 0; i < count; i++) {
                if (getCachedObject(unique[i]) != null) {
                    unique[i] = 0;
                    newCount--;
                }
            }
            if (newCount != count) {
                if (newCount == 0) {
                    unique = null;
                } else {
                    int[] newIds = new int[newCount];
                    int used = -1;
                    for (int i = 0; i < count; i++) {
                        if (unique[i] != 0) {
                            used++;
                            newIds[used] = unique[i];
                        }
                    }
                    unique = newIds;
                }
            }
            ids = unique;
            fillProgress(1);
            if (ids != null) {
                setLimit(2, ids.length);
                int idx = 0;
                while (idx < ids.length) {
                    if ((ids[idx] & 536870912) != 0) {
                        idx = loadChunk(ids, idx);
                    } else {
                        int id = ids[idx];
                        putCachedObject(id, loadBytes(id, false));
                        idx++;
                        addProgress(2, 1);
                    }
                }
                fillProgress(2);
            }
        }
        return ids;
    }

    private static char[] loadChars(int id) {
        if (id == 32767 || id == 0) {
            return null;
        }
        Object array = getCachedObject(id);
        if (array == null) {
            singleId[0] = id;
            resolveDependencies(singleId);
            array = getCachedObject(id);
        }
        return (char[]) array;
    }

    private static void addPending(int id) {
        if (id == 32767 || id == 0) {
            return;
        }
        if (pendingIds == null) {
            pendingIds = new int[Math.max(8, pendingIdCount >> 1)];
            pendingIdCount = 0;
        }
        pendingIds[pendingIdCount] = id;
        pendingIdCount++;
        int size = pendingIds.length;
        if (pendingIdCount >= size) {
            int[] grown = new int[size << 1];
            System.arraycopy(pendingIds, 0, grown, 0, size);
            pendingIds = grown;
        }
    }

    private static void flushPending() {
        for (int i = 0; i < 3; i++) {
            progressLimit[i] = 0;
            progressValue[i] = 0;
        }
        addProgress(0, 0);
        if (pendingIds == null) {
            return;
        }
        setLimit(0, pendingIdCount);
        int[] array = expandArray(pendingIds, 0, pendingIdCount);
        fillProgress(0);
        pendingIdCount = 0;
        loadedIds = resolveDependencies(array);
    }

    private static void releasePending() {
        if (loadedIds != null) {
            for (int i = loadedIds.length - 1; i >= 0; i--) {
                release(loadedIds[i]);
            }
            loadedIds = null;
        }
    }

    private static void waitWhileBusy() {
        while (isBusy) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void initGame() {
        languagePackId = readIntAt("\u0000\u0006\u0000\u0006\u0000\u0006\u0000\u0006\u0000\u0006\u0000\u0006\u0000\u0006", languageIndex);
        addPending(621674907);
        addPending(621674985);
        addPending(621674908);
        flushPending();
        arrowSprite = loadSprite(587465196);
        int fontTableId = 50332061;
        try {
            DataInputStream dis = new DataInputStream(openStream(fontTableId));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            fontHeight = dis.readUnsignedByte();
            lineSpacing = dis.readUnsignedByte();
            charSpacing = dis.readByte();
            dis.readByte();
            int glyphTableSize = dis.readUnsignedShort();
            int advanceTableSize = dis.readUnsignedShort();
            glyphCount = glyphTableSize + advanceTableSize;
            glyphChars = new int[glyphCount];
            glyphIndices = new int[glyphCount];
            char[] glyphTableChars = new char[glyphTableSize];
            glyphX = new short[glyphTableSize];
            glyphY = new short[glyphTableSize];
            glyphWidths = new byte[glyphTableSize];
            glyphHeights = new byte[glyphTableSize];
            glyphOffsetX = new byte[glyphTableSize];
            glyphOffsetY = new byte[glyphTableSize];
            glyphAdvances = new byte[glyphTableSize];
            char[] advanceTableChars = new char[advanceTableSize];
            spaceWidths = new byte[advanceTableSize];
            spaceAdvances = new byte[advanceTableSize];
            for (int i = 0; i < glyphTableSize; i++) {
                glyphTableChars[i] = dis.readChar();
                glyphX[i] = dis.readShort();
                glyphY[i] = dis.readShort();
                glyphWidths[i] = dis.readByte();
                glyphHeights[i] = dis.readByte();
                glyphOffsetX[i] = dis.readByte();
                glyphOffsetY[i] = dis.readByte();
                glyphAdvances[i] = dis.readByte();
                dis.readByte();
            }
            for (int i = 0; i < advanceTableSize; i++) {
                advanceTableChars[i] = dis.readChar();
                spaceWidths[i] = dis.readByte();
                spaceAdvances[i] = dis.readByte();
            }
            dis.close();
            // merge both sorted tables; advance-only entries are marked by negative references
            int glyphNext = 0;
            int advanceNext = 0;
            int idx = 0;
            while (idx < glyphCount) {
                if (advanceNext != advanceTableSize && (glyphNext >= glyphTableSize || glyphTableChars[glyphNext] >= advanceTableChars[advanceNext])) {
                    glyphIndices[idx] = (-1) - advanceNext;
                    glyphChars[idx] = advanceTableChars[advanceNext];
                    advanceNext++;
                } else {
                    glyphIndices[idx] = glyphNext + 1;
                    glyphChars[idx] = glyphTableChars[glyphNext];
                    glyphNext++;
                }
                idx++;
            }
        } catch (Exception e) {
        }
        menuFont = fonts[0] = loadSprite(33554846);
        for (int i = 1; i < 4; i++) {
            fonts[i] = fonts[0];
        }
        char[] nameChars = loadChars(1644102019);
        for (int i = 0; i < nameChars.length; i++) {
            charCellWidth = Math.max(charCellWidth, charWidth(nameChars[i]));
        }
        for (int i = 0; i < 10; i++) {
            digitWidth = Math.max(digitWidth, charWidth((char) (48 + i)));
        }
        releasePending();
        if (wapType != 0) {
            linkLabel = loadChars(570360064);
        }
        if (wapType == wapTypeUpsell) {
            loadChars(570360066);
        }
        System.gc();
    }

    private static void clearCaches() {
        backgroundImage = null;
        titleImage = null;
        System.gc();
    }

    private static void unloadLevel() {
        uiImagesLoaded = false;
        headerImage = null;
        iconSprite = null;
        bonusSprite = null;
        titleBarImage = null;
        footerImage = null;
        lines = null;
        menuActions = null;
        freeResource(1644101988);
        freeResource(1644101990);
        freeResource(1644101968);
        System.gc();
    }

    // Drops every cached resource, resident strings included, so that texts and data load afresh
    // from the current language pack.
    private static void loadTexts() {
        cachedIds = new int[8];
        cachedObjects = new Object[8];
        cachedCount = 0;
    }

    private static void ensureLoaded() {
        if (!uiImagesLoaded) {
            releaseTemp();
            releaseTemp();
            preloadImages();
            flushPending();
            loadUiImages();
            releasePending();
            lines = new char[13][30];
            menuActions = new int[13];
            System.gc();
        }
    }

    private static void preloadImages() {
        addPending(621674985);
        addPending(621674913);
        addPending(621674906);
    }

    private static void loadUiImages() {
        uiImagesLoaded = true;
        iconSprite = loadSprite(570687978);
        bonusSprite = loadSprite(570687979);
        titleBarImage = loadSprite(570687982);
        footerImage = loadSprite(570687981);
    }

    private static void releaseTemp() {
        if (levelLoaded) {
            levelLoaded = false;
            clearData();
        }
        System.gc();
    }

    private static void loadLevelData() throws IOException {
        appendBuffer = null;
        textBuffer = null;
        unloadLevel();
        clearData();
        DataInputStream dis = new DataInputStream(openStream(50332149));
        rowOffsets = new int[1];
        for (int i = 0; i < rowOffsets.length; i++) {
            int[] list = loadIntArray(621675101);
            rowOffsets[i] = list[0];
            release(621675101);
        }
        framePartIds = new short[5][][];
        framePartXs = new short[5][][];
        framePartYs = new short[5][][];
        animFrameIds = new short[5][][];
        frameDelay = new int[5][][];
        spriteGroupMasks = new int[5][][];
        tileData = new byte[22][];
        for (int i = 0; i < 22; i++) {
            tileData[i] = new byte[dis.readShort()];
            dis.readFully(tileData[i]);
        }
        itemIds = new int[305];
        frameWidths = new short[305];
        frameHeights = new short[305];
        tileFlags = new byte[260];
        itemFlags = new byte[260];
        player3_id = new byte[260];
        sprites = new SpriteImage[260];
        for (int i = 0; i < 260; i++) {
            itemIds[i] = rowOffsets[dis.readByte()] + dis.readUnsignedByte();
            tileFlags[i] = dis.readByte();
            itemFlags[i] = dis.readByte();
            player3_id[i] = dis.readByte();
        }
        for (int i = 260; i < 305; i++) {
            itemIds[i] = dis.readInt();
            frameWidths[i] = dis.readShort();
            frameHeights[i] = dis.readShort();
        }
        dis.close();
        loadAnimations(4);
        loadAnimations(levelNumber);
        loadImages(levelNumber, loadedSubLevel);
        loadImages(4, (levelNumber * 5) + loadedSubLevel);
        initTextBuffer();
        initBuffer();
    }

    private static void drawHeader(Graphics g) {
        fillBackground(g, 1574490);
        if (headerImage == null) {
            try {
                switch (languageIndex) {
                    case 0:
                    case 3:
                        headerImage = loadSprite(570556839);
                        break;
                    case 1:
                        headerImage = loadSprite(570556840);
                        break;
                    case 2:
                        headerImage = loadSprite(570556841);
                        break;
                    case 4:
                        headerImage = loadSprite(570556842);
                        break;
                    case 5:
                    case 6:
                        headerImage = loadSprite(570556843);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Missing image IMG_TITLE ").append(languageIndex).toString());
            }
        }
        if (headerImage != null) {
            headerImage.drawAt(g, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void queueSound(int soundId) {
        if (soundId != 0) {
            stopSound();
            pendingSound = soundId;
            lastSound = soundId;
        }
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, boolean isFilled, int colorPhase, int fillColor) {
        int inset = colorPhase == -1 ? 6 : 0;
        while (inset < 3) {
            switch (inset) {
                case 0:
                case 1:
                    g.setColor(isFilled ? colorPalette[colorPhase % 3] : 6494323);
                    break;
                case 2:
                case 3:
                    g.setColor(isFilled ? colorPalette[(colorPhase + 1) % 3] : 10477822);
                    break;
                case 4:
                case 5:
                    g.setColor(isFilled ? colorPalette[(colorPhase + 2) % 3] : 6494323);
                    break;
                case 6:
                    g.setColor(0);
                    break;
                default:
                    break;
            }
            g.drawRect(x + inset, y + inset, (w - 1) - (inset << 1), (h - 1) - (inset << 1));
            inset++;
        }
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
    }

    // copies a line into the next menu slot, optionally followed by "  < name >"
    private static void addMenuLine(char[] str, int name_size, char[] name, int action) {
        int pos = charsLength(str);
        char[] buffer = lines[menuLineCount];
        System.arraycopy(str, 0, buffer, 0, pos);
        buffer[pos] = '\0';
        if (name != null) {
            int nameLength = charsLength(name);
            for (int i = 0; i < 2; i++) {
                buffer[pos++] = ' ';
            }
            buffer[pos++] = '<';
            buffer[pos++] = ' ';
            System.arraycopy(name, 0, buffer, pos, nameLength);
            int end = pos + nameLength;
            buffer[end++] = ' ';
            buffer[end++] = '>';
            buffer[end] = '\0';
        }
        menuActions[menuLineCount++] = action;
    }

    private static void queueText(int id, int action) {
        addMenuLine(loadChars(id), -1, null, action);
    }

    private static void queueTextWithArg(int id, char[] name, int action) {
        addMenuLine(loadChars(id), -1, name, action);
    }

    /**
     * Commit any staged transition first, so the saved entry is the screen actually shown and not
     * one that was only scheduled. stackDepth must stay below the stacks' length. The new screen
     * is staged with selection 0 and parameter 0.
     */
    private static void pushState(int newState){
        applyPending();
        stateStack[stackDepth] = menuState;
        selectionStack[stackDepth] = selection;
        paramStack[stackDepth] = scrollTop;
        stackDepth++;
        setPending(newState, 0, 0);
    }

    /**
     * Does nothing when the stack is empty. Otherwise it forces the depth to 1 so that popState
     * returns to the bottom entry, dropping every screen pushed since then in one step.
     */
    private static void unwindStack(){
        if (stackDepth > 0){
            stackDepth = 1;
            popState();
        }
    }

    /**
     * Precondition: stackDepth > 0. The saved state, selection and parameter are staged rather
     * than applied, so the restored selection arrives through pendingSelection.
     */
    private static void popState(){
        applyPending();
        stackDepth--;
        setPending(stateStack[stackDepth], selectionStack[stackDepth], paramStack[stackDepth]);
    }

    /**
     * Only records the values. Nothing changes on screen until applyPending copies them.
     */
    private static void setPending(int newState, int newSelection, int param){
        pendingMenuState = newState;
        pendingSelection = newSelection;
        pendingParam = param;
    }

    /**
     * Resets the per-screen fields before the switch so that no lines, title, scroll position or
     * actions carry over from the previous screen. softKeys defaults to 3 and is handed to
     * setSoftKeys once the layout is done.
     */
    private static void buildScreen(){
        isDirty = false;
        fullRedraw = true;
        painted = false;
        menuLineCount = 0;
        idleTime = 0;
        titleTextId = 0;
        toggleMenu = false;
        okAction = 1;
        backAction = 1;
        textLength = 0;
        int softKeys = 3;
        switch (menuState){
        case 1:
            queueSound(721748467);
            pendingCode = -1;
            titleTextId = 1644101897;
            ensureLoaded();
            // Demo mode gets its own two entries, and the normal play entry is added only outside
            // demo mode. Its action is 1010 when a saved game exists and 1013 otherwise.
            if (demoMode){
                queueText(1644102029, 42);
                queueText(1644102030, 1108);
            }
            if (!demoMode){
                if (hasSavedGame){
                    queueText(1644101900, 1010);
                } else{
                    queueText(1644101900, 1013);
                }
            }
            // The link line appears only when a label exists and the link text is non-empty;
            // linkUrl must be non-null whenever linkLabel is set.
            if (linkLabel != null && !linkUrl.equals("")){
                addMenuLine(linkLabel, -1, null, 1101);
            }
            if (!optionsDisabled){
                queueText(1644101901, 1004);
            }
            queueText(1644101902, 1017);
            queueText(1644101911, 1008);
            queueText(1644101903, 1);
            break;
        case 2:
            showDialog(loadChars(1644101903), loadChars(1644101935), 2);
            okAction = 2;
            break;
        case 3:
            titleTextId = 1644101904;
            queueText(1644101905, 6);
            if (!optionsDisabled){
                queueText(1644101901, 1009);
            }
            queueText(1644101902, 1017);
            queueText(1644101897, 1005);
            backAction = 6;
            break;
        // States 4 and 9 share the toggle list. Each toggle shows the on or off text for the
        // current flag, and only state 4 gets the extra item with action 1006.
        case 4:
        case 9:
            titleTextId = 1644101901;
            toggleMenu = true;
            queueTextWithArg(1644101907, loadChars(soundEnabled ? 1644101895 : 1644101896), 7);
            // The vibration toggle is left out when vibrationUnsupported is set.
            if (!vibrationUnsupported){
                queueTextWithArg(1644101908, loadChars(vibrateOn ? 1644101895 : 1644101896), 8);
            }
            if (menuState == 4){
                queueText(1644101909, 1006);
            }
            toggleMenu = true;
            break;
        case 5:
            showDialog(loadChars(1644101910), loadChars(1644101936), 2);
            okAction = 3;
            break;
        case 6:
            showDialog(loadChars(1644101909), loadChars(1644101938), 2);
            okAction = 5;
            break;
        case 7:
            showDialog(loadChars(1644101893), loadChars(1644101939), 1);
            break;
        // The about text is built in textBuffer from pieces separated by blank lines. The extra
        // block is appended only when boostActive is true.
        case 8:
            appendChars(loadChars(1644101969));
            appendChar('\n');
            appendChar('\n');
            appendChars(loadChars(1644101967));
            appendChar(' ');
            appendString(appVersion);
            appendChar('\n');
            appendChar('\n');
            appendChars(loadChars(1644101968));
            if (boostActive){
                appendChar('\n');
                appendChar('\n');
                appendString("$Name:  $");
                appendChar('\n');
                appendChar('\n');
                appendChars(loadChars(1644101970));
            }
            showDialog(loadChars(1644101911), appendBuffer, 0);
            softKeys = 2;
            break;
        case 10:
            titleTextId = 1644101900;
            queueText(1644101898, demoMode ? 1042 : 4);
            queueText(1644101899, demoMode ? 16 : 1021);
            break;
        case 11:
            titleTextId = 1644101913;
            if (demoMode){
                // In demo mode this records menuOrigin 2. Case 14 records 1, and case 43 uses that
                // value to choose its OK action.
                menuOrigin = 2;
            }
            queueText(1644101914, 15);
            queueText(1644101915, demoMode ? 1042 : 15);
            queueText(1644101916, demoMode ? 1042 : 15);
            break;
        case 12:
            titleTextId = 1644101913;
            queueText(1644101917, demoMode ? 1043 : 9);
            queueText(1644101918, demoMode ? 1042 : 10);
            queueText(1644101919, demoMode ? 1042 : 11);
            queueText(1644101920, demoMode ? 1042 : 12);
            break;
        case 13:
            titleTextId = 1644101921;
            // One line per difficulty 1 to 4. textLength is reset on every pass, so each label
            // starts from an empty buffer.
            for (int i = 0; i < 4; i++){
                textLength = 0;
                appendChars(loadChars(1644101923));
                appendChar(' ');
                appendChars(intToChars(i + 1));
                // Unlocked entries get action 14 and locked ones 17. Unless a selection was
                // restored, the cursor ends on the last unlocked entry, because each one
                // overwrites selection.
                if (isAvailable(i)){
                    addMenuLine(appendBuffer, -1, null, 14);
                    if (!allLevelsReached()){
                        selection = i;
                    }
                } else{
                    addMenuLine(appendBuffer, -1, null, 17);
                }
            }
            break;
        case 14:{
            if (demoMode){
                menuOrigin = 1;
            }
            titleTextId = 1644101922;
            int firstRow = currentLevel;
            // The loop runs from firstRow up to the row returned for index (firstRow - 1) / 14 + 1.
            // For example, with firstRow 15 the index is 14 / 14 + 1 = 2.
            int endRow = rowStartIndex((firstRow - 1) / 14 + 1);
            for (int row = firstRow; row < endRow; row++){
                int type = classifyCode(row);
                textLength = 0;
                switch (type){
                case 0:
                    appendChars(loadChars(1644101924));
                    appendChar(' ');
                    appendChars(intToChars(countZeroFlags(row) + 1));
                    break;
                case 2:
                case 3:
                case 4:
                    appendChars(loadChars(1644101927));
                    appendChar(' ');
                    // Types 2, 3 and 4 are numbered 1, 2 and 3 by type - 2 + 1, so type 3 prints
                    // 2.
                    appendChars(intToChars(type - 2 + 1));
                    break;
                default:
                    break;
                }
                // rows of type 1 get no menu line
                if (type != 1){
                    boolean unlocked = isLevelOpen(row);
                    // the demo only opens the first rows
                    if (demoMode && row > 1){
                        unlocked = false;
                    }
                    // selection is set to lineCount before the line is added, so it points at the
                    // line about to be added. The last unlocked row wins unless a selection was
                    // restored.
                    if (unlocked && !allLevelsReached()){
                        selection = menuLineCount;
                    }
                    // Locked rows get action 17. Unlocked rows get 1043 in demo mode and 13
                    // otherwise.
                    addMenuLine(appendBuffer, -1, null, unlocked ? demoMode ? 1043 : 13 : 17);
                }
            }
        } break;
        case 16:
            // Because of precedence this reads gameMode == 4 ? 3 : skillLevel, so mode 4
            // always selects entry 3. The case then falls through to 15 and takes two soft keys.
            selection = gameMode == 4 ? 3 : 0 + skillLevel;
        case 15:
            softKeys = 2;
            break;
        case 17:
            titleTextId = 1644101902;
            queueText(1644101987, 1018);
            queueText(1644101986, 1020);
            queueText(1644101989, 1019);
            break;
        case 18:
            if (sprintEnabled){
                appendChars(loadChars(1644101988));
                appendChar('\n');
                appendChar('\n');
                appendChars(loadChars(1644101969));
                appendChar(' ');
                appendChars(loadChars(1644102000));
            } else{
                appendChars(loadChars(1644101988));
            }
            showDialog(loadChars(1644101987), appendBuffer, 0);
            softKeys = 2;
            break;
        case 19:
            showDialog(loadChars(1644101989), loadChars(1644101990), 0);
            softKeys = 2;
            break;
        case 20:{
            boolean first = true;
            textLength = 0;
            // Joins the non-zero message ids with blank lines and skips zero entries. The first
            // flag keeps a separator from appearing before the first message.
            for (int info = 0; info < messageIds.length; info++){
                if (messageIds[info] != 0){
                    if (!first){
                        appendString("\n\n");
                    }
                    appendChars(loadChars(messageIds[info]));
                    first = false;
                }
            }
            showDialog(loadChars(1644101986), appendBuffer, 0);
            softKeys = 2;
        } break;
        case 21:
            showDialog(loadChars(1644101899), loadChars(1644101937), 2);
            okAction = 16;
            break;
        case 22:
            showDialog(null, loadChars(1644101931), 1);
            break;
        case 23:
            showDialog(null, loadChars(1644101932), 1);
            break;
        case 24:
            showDialog(null, loadChars(1644101933), 1);
            break;
        case 25:
            showDialog(null, loadChars(1644101934), 1);
            break;
        case 40:
            okAction = 40;
            showDialog(null, null, 2);
            break;
        case 41:
            backAction = 41;
            showDialog(null, null, 0);
            softKeys = 2;
            break;
        case 42:
            statusText = loadChars(1644102034);
            showDialog(null, statusText, 0);
            softKeys = 2;
            break;
        case 43:
            // When the play count is used up and playLimit is non-zero, the trial dialog replaces
            // the normal one. Its OK action is 1041 if the link text is empty and 40 otherwise,
            // and back is 41.
            if (remainingPlays <= 0 && playLimit != 0){
                okAction = linkUrl.equals("") ? 1041 : 40;
                backAction = 41;
                showDialog(trialTitle, trialText, 2);
                break;
            }
            // menuOrigin decides where OK leads: 1 gives action 13 and any other value gives 9.
            if (menuOrigin == 1){
                okAction = 13;
            } else{
                okAction = 9;
            }
            showDialog(null, formatMessage(String.valueOf(null), new String[]{Integer.toString(remainingPlays)}).toCharArray(), 2);
            break;
        case 45:
            softKeys = 0;
            loadChars(1644102037);
            trialTitle = loadChars(1644102041);
            resetScroll = true;
            break;
        case 100:
            showDialog(loadChars(1644102023), loadChars(1644102022), 0);
            // This screen leaves both actions at 0 and shows no soft keys.
            centerText = true;
            okAction = 0;
            backAction = 0;
            softKeys = 0;
            break;
        case 101:
            showDialog(linkLabel, loadChars(1644101999), 2);
            okAction = -3;
            break;
        case 102:
            showDialog(linkLabel, loadChars(570360066), 0);
            softKeys = 2;
            break;
        case 103:
            // Images are freed before the title image is chosen. Variants 0 and 3 share one image
            // and 5 and 6 share another, while any other value loads nothing. A failed load is
            // caught and printed, so the screen is still built with no soft keys.
            clearCaches();
            try{
                switch (languageIndex){
                case 0:
                case 3:
                    titleImage = loadSprite(570556834);
                    break;
                case 1:
                    titleImage = loadSprite(570556835);
                    break;
                case 2:
                    titleImage = loadSprite(570556836);
                    break;
                case 4:
                    titleImage = loadSprite(570556837);
                    break;
                case 5:
                case 6:
                    titleImage = loadSprite(570556838);
                    break;
                default:
                    break;
                }
            } catch (Exception e){
                System.out.println("Missing image IMG_TITLESCREEN " + languageIndex);
                System.out.println("- or missing image IMG_TITLE " + languageIndex);
            }
            softKeys = 0;
            break;
        case 104:
            softKeys = 0;
            break;
        case 105:
            queueSound(721748464);
            // Both resources are queued before flushPending runs. The background image is loaded
            // before releasePending, and System.gc follows the release.
            addPending(621674911);
            addPending(621674913);
            flushPending();
            backgroundImage = loadSprite(570491296);
            releasePending();
            System.gc();
            softKeys = 0;
            break;
        case 106:
            showDialog(loadChars(1644102027), loadChars(1644102028), 2);
            backAction = -2;
            okAction = -1;
            softKeys = 1;
            break;
        case 107:
            showDialog(loadChars(1644102029), loadChars(1644102034), 0);
            softKeys = 2;
            break;
        case 108:{
            softKeys = 0;
            leftSoftLabel = loadChars(1644102040);
            rightSoftLabel = loadChars(1644102038);
            String timePart = "";
            String gamesPart = "";
            // Each part is included only when its value is positive. The seconds come from integer
            // division, so 12500 ms shows as 12, and each part's %0s placeholder is replaced with
            // its number.
            if (demoTimeLimit > 0){
                timePart = replaceAllOf(String.valueOf(loadChars(1644102035)), "%0s", String.valueOf(demoTimeLimit / 1000));
            }
            if (demoGameLimit > 0){
                // The bonus part starts with a space, so it stays separated from the time part
                // when both are present.
                gamesPart = replaceAllOf(" " + String.valueOf(loadChars(1644102036)), "%0s", String.valueOf(demoGameLimit));
            }
            resultText = timePart + gamesPart;
            resetScroll = true;
            showDialog(loadChars(1644102031), resultText.toCharArray(), 0);
        } break;
        case 110:
            // Six labels map to the actions 100, 102, 103, 101, 104 and 105 in this order, so
            // menuLabels needs at least six entries.
            addMenuLine(menuLabels[0].toCharArray(), -1, null, 100);
            addMenuLine(menuLabels[1].toCharArray(), -1, null, 102);
            addMenuLine(menuLabels[2].toCharArray(), -1, null, 103);
            addMenuLine(menuLabels[3].toCharArray(), -1, null, 101);
            addMenuLine(menuLabels[4].toCharArray(), -1, null, 104);
            addMenuLine(menuLabels[5].toCharArray(), -1, null, 105);
            softKeys = 1;
            break;
        case 111:
            appendChars(loadChars(1644101969));
            appendChar(' ');
            appendChars(loadChars(1644102000));
            showDialog(null, appendBuffer, 0);
            okAction = 111;
            softKeys = 1;
            break;
        default:
            break;
        }
        menuWidth = 0;
        // Each line is measured and padded by 8 pixels, and menuWidth becomes the widest of them.
        for (int info = 0; info < menuLineCount; info++){
            char[] line = lines[info];
            menuWidth = Math.max(menuWidth, textWidth(line, 0, line.length) + 8);
        }
        // level lists get arrows on both sides
        if (menuState == 14 || menuState == 13){
            // Shift binds looser than +, so this adds (arrow width + 4) * 2. For example, an arrow
            // width of 6 adds 20.
            menuWidth += iconSprite.width + 4 << 1;
        }
        // The title also sets a minimum width, except in state 13, whose width comes only from its
        // lines.
        if (titleTextId != 0 && menuState != 13){
            char[] title = loadChars(titleTextId);
            menuWidth = Math.max(menuWidth, textWidth(title, 0, title.length) + 8);
        }
        // Without a header image the header takes a third of the screen height. State 110 has no
        // header at all.
        headerHeight = headerImage != null ? headerImage.height : screenHeight / 3;
        if (menuState == 110){
            headerHeight = 0;
        }
        listTop = headerHeight + fontHeight + 2 + titleBarImage.height;
        // listBottom is assigned inline as the top of the footer. For example, screenHeight 208,
        // footer 20, listTop 80 and a row height of 18 give (188 - 80) / 18 = 6 visible rows.
        visibleRows = ((listBottom = screenHeight - footerImage.height) - listTop) / getRowHeight();
        clampScroll();
        // A menu dialog stays open until its action leaves the screen; handleInput runs that action.
        active = false;
        setSoftKeys(softKeys);
    }

    /**
     * Returns true only when a staged state was committed. Only pendingState is cleared, and
     * pendingSelection and pendingParam stay until the next setPending overwrites them.
     */
    private static boolean applyPending(){
        if (pendingMenuState != 0){
            menuState = pendingMenuState;
            selection = pendingSelection;
            scrollTop = pendingParam;
            pendingMenuState = 0;
            return true;
        }
        return false;
    }

    // row of the given entry in the level list, skipping rows of type 1
    private static int rowForEntry(int entry){
        // Starts from the row returned for index (currentLevel - 1) / 14, with no + 1 here
        // unlike the loop in case 14. For each remaining entry it steps one row and then past any
        // type-1 rows, so entry 0 returns the start row without checking its type.
        int row = rowStartIndex((currentLevel - 1) / 14);
        for (; entry > 0; entry--){
            row++;
            while (classifyCode(row) == 1){
                row++;
            }
        }
        return row;
    }

	/**
	 * Handles input each frame.
	 * @param delta time delta from canvas loop
	 */
	private static void handleInput(int delta) {
		int action = 0;
		int direction = 0;
		idleTime += delta;
		if (applyPending()) {
			buildScreen();
		}
		if (isDirty) {
			updateDialog(delta);
		}
		switch (menuState) {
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
								queueSound(((flags ^= 1 << i) & 1 << i) != 0 ? 721748465 : 721748466);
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
				setPending(1, 0, 0);
				popState();
				return;
			}
			return;
		case 100:
			// Loading runs only after paintScreen has set painted, so this screen has been drawn
			// once. Resources then load in this order before mode 1 starts.
			if (painted) {
				clearCaches();
				unloadLevel();
				loadTexts();
				ensureLoaded();
				initGame();
				loadSettings();
				if (demoMode && playLimit > 0) {
					if (hasRecord(1)) {
						byte[] record;
						// A stored record overrides bonusCount, and its first byte is
						// sign-extended to int.
						remainingPlays = (record = readRecord(1, 1))[0];
					} else {
						remainingPlays = playLimit;
					}
					if (remainingPlays > 0) {}
				}
				setPending(1, 0, 0);
				return;
			}
			return;
		case 103:
			if (inputMask != 0) {
				setPending(100, 0, 0);
				return;
			}
			return;
		case 104:
			// The screen stays until idleTime reaches 2500 or any key bit is set, then moves to
			// 103.
			if (idleTime < 2500 && inputMask == 0) {
				return;
			}
			setPending(103, 0, 0);
			return;
		case 105:
			{
				int done = inputMask == 0 && idleTime < 2500 ? 0 : 1;
				if (done != 0) {
					setPending(103, 0, 0);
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
			if (demoMode) {
				isDirty = false;
				sendCounter();
				popState();
				selection = pendingSelection;
			}
			// Starts from row 0's item, on the same path that action 13 takes for the selected
			// row.
			currentLevel = rowForEntry(0);
			unwindStack();
			startGame(4);
			nextState = 2;
			return;
		default:
			break;
		}
		// Moving back wraps: with 5 rows, row 0 gives (0 + 5 - 1) % 5 = 4. Adding menuLineCount
		// first keeps the operand non-negative.
		if ((inputMask & 0x100) != 0) {
			if (!isDirty && menuLineCount > 0) {
				selection = (selection + menuLineCount - 1) % menuLineCount;
				idleTime = 0;
			}
		} else if ((inputMask & 0x80) != 0) {
			if (!isDirty && menuLineCount > 0) {
				selection = (selection + 1) % menuLineCount;
				idleTime = 0;
			}
		} else if ((inputMask & 0x400010) != 0 && leftArrow != -1) {
			if (menuLineCount > 0 && !isDirty) {
				action = menuActions[selection];
			} else {
				action = okAction;
				if (dialogMode == 2 && choice == 1) {
					action = backAction;
				}
			}
		} else if ((inputMask & 0x40) != 0 && toggleMenu) {
			direction = -1;
			action = menuActions[selection];
		} else if ((inputMask & 0x20) != 0 && toggleMenu) {
			direction = 1;
			action = menuActions[selection];
		} else if ((inputMask & 0x2200000) != 0 && menuState != 106 && menuState != 110 && menuState != 111) {
			action = backAction;
		} else if (menuState == 13 && boostActive && (inputMask & 0x200) != 0) {
			allUnlocked = !allUnlocked;
			buildScreen();
		}
		// Re-clamped every frame, after the selection may have moved.
		clampScroll();
		// Actions above 1000 open the screen with that offset
		if (action > 1000 && direction == 0) {
			// For example, id 1014 queues state 14.
			pushState(action - 1000);
			return;
		}
		switch (action) {
		case -3:
			openUrl(linkUrl);
			instance.notifyDestroyed();
			return;
		case -2:
			soundEnabled = false;
			setPending(105, 0, 0);
			return;
		case -1:
			soundEnabled = true;
			setPending(105, 0, 0);
			return;
		case 1:
			if (stackDepth == 0) {
				pushState(2);
				return;
			}
			popState();
			return;
		case 2:
			nextState = 3;
			return;
		case 3:
			// Leaving a gameMode 4 game saves it first; then one retry is spent and the board is
			// reset, and demo builds queue screen 45.
			if (gameMode == 4) {
				saveState(true);
			}
			stackDepth--;
			popState();
			releaseTemp();
			if (demoMode) {
				pushState(45);
				return;
			}
			break;
		case 4:
			stopSound();
			unwindStack();
			gameMode = 4;
			// Copies savedLives, savedLevel and savedScore into life, currentLevel and score
			// before resetIntro.
			life = savedLives;
			currentLevel = savedLevel;
			score = savedScore;
			resetIntro();
			nextState = 2;
			return;
		case 5:
			resetSettings();
			saveSettings();
			setPending(7, 0, 0);
			return;
		case 6:
			popState();
			// In game phases 8 and 9, pendingState is set to 8 unless bannerTime is not -1 and
			// bannerTextId equals 1644102001.
			if ((gamePhase == 9 || gamePhase == 8) && (bannerTime == -1 || bannerTextId != 1644102001)) {
				pendingState = 8;
			}
			nextState = 2;
			return;
		case 7:
			// The assignment flips muted and the branch tests the new value.
			if (soundEnabled = !soundEnabled) {
				queueSound(721748466);
			} else {
				pendingSound = 0;
				stopSound();
			}
			resetIdleTime();
			saveSettings();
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
			saveSettings();
			return;
		case 9:
			if (demoMode) {
				isDirty = false;
				sendCounter();
			}
			unwindStack();
			// Actions 9 to 12 call startGame with 0 to 3; action 13 uses 4 and takes currentLevel
			// from the selected row.
			startGame(0);
			nextState = 2;
			return;
		case 10:
			unwindStack();
			startGame(1);
			nextState = 2;
			return;
		case 11:
			unwindStack();
			startGame(2);
			nextState = 2;
			return;
		case 12:
			unwindStack();
			startGame(3);
			nextState = 2;
			return;
		case 13:
			stopSound();
			if (demoMode) {
				isDirty = false;
				sendCounter();
				popState();
				selection = pendingSelection;
			}
			currentLevel = rowForEntry(selection);
			unwindStack();
			startGame(4);
			nextState = 2;
			return;
		case 14:
			// The selected row is taken as a group number: group 2 starts at slot 2 * 14 + 1 = 29.
			currentLevel = rowStartIndex(selection);
			pushState(14);
			return;
		case 15:
			skillLevel = selection;
			pushState(12);
			return;
		case 16:
			popState();
			pushState(13);
			return;
		case 17:
			// The target depends on the current screen: on 13, row 3 opens 23 and other rows open
			// 22; on 14, rows 10 and up open 25 and other rows open 24.
			switch (menuState) {
			case 13:
				if (selection == 3) {
					pushState(23);
					return;
				}
				pushState(22);
				return;
			case 14:
				if (selection >= 10) {
					pushState(25);
					return;
				}
				pushState(24);
				break;
			default:
				break;
			}
			return;
		case 40:
			openUrl(new String((char[]) null));
			return;
		case 41:
			unwindStack();
			pushState(1);
			return;
		case 42:
			openUrl(demoUrl);
			return;
		case 100:
			// Actions 100 to 106 differ only in difficulty (100 gives 0, 102 gives 1, 103 gives 2,
			// 101 gives 3, 104 to 106 give 4 to 6). Each shows screen 111 on a first run, else
			// 106.
			languageIndex = 0;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 101:
			languageIndex = 3;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 102:
			languageIndex = 1;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 103:
			languageIndex = 2;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 104:
			languageIndex = 4;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 105:
			languageIndex = 5;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			return;
		case 106:
			languageIndex = 6;
			uiImagesLoaded = false;
			levelLoaded = false;
			initGame();
			unwindStack();
			if (sprintEnabled) {
				setPending(111, 0, 0);
				return;
			}
			setPending(106, 0, 0);
			break;
		case 110:
			return;
		case 111:
			setPending(106, 0, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Clamps scroll to list bounds.
	 */
	private static void clampScroll() {
		if (selection < scrollTop) {
			scrollTop = selection;
		}
		// With visibleRows 4, selection 6 and scrollTop 0, scrollTop becomes 6 - 4 + 1 = 3, so
		// rows 3 to 6 show.
		if (selection >= scrollTop + visibleRows) {
			scrollTop = selection - visibleRows + 1;
		}
		// Caps scrollTop at menuLineCount minus visibleRows, and at 0 when every row fits.
		scrollTop = Math.min(scrollTop, Math.max(0, menuLineCount - visibleRows));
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
		switch (menuState) {
		case 0:
			return;
		case 45:
			drawHeader(g);
			// The label swaps sides with GameCanvas.softkeysReversed.
			drawText(g, menuFont, loadChars(1644102037), GameCanvas.softkeysReversed ? 0 : screenWidth, screenHeight,
					GameCanvas.softkeysReversed ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 100:
			drawHeader(g);
			return;
		case 103:
			{
				fillBackground(g, 1574490);
				titleImage.drawAt(g, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				if (demoMode) {
					// The demo line sits one and a quarter line spacings above the three-quarter
					// line.
					int y = screenHeight * 3 / 4 - (lineSpacing + (lineSpacing >> 2));
					drawText(g, menuFont, loadChars(1644102031), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				}
				// The prompt blinks, shown for ticks 0 to 8 of every 16.
				if (animTick % 16 <= 8) {
					char[] chs = loadChars(1644102032);
					if (textWidth(chs, 0, chs.length) <= screenWidth) {
						drawText(g, menuFont, chs, screenWidth >> 1, screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER);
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
									drawText(g, menuFont, text, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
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
			((SpriteImage) null).drawAt(g, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 105:
			fillBackground(g, 0);
			backgroundImage.drawAt(g, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 106:
		case 110:
			fillBackground(g, 1574490);
			break;
		case 107:
			drawHeader(g);
			break;
		case 108:
			drawHeader(g);
			drawText(g, menuFont, leftSoftLabel, GameCanvas.softkeysReversed ? screenWidth : 0, screenHeight,
					GameCanvas.softkeysReversed ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
			drawText(g, menuFont, rightSoftLabel, GameCanvas.softkeysReversed ? 0 : screenWidth, screenHeight,
					GameCanvas.softkeysReversed ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			drawHeader(g);
			break;
		}
		int itemHeight = getRowHeight();
		if (titleTextId != 0) {
			drawText(g, menuFont, loadChars(titleTextId), screenWidth / 2, headerHeight, Graphics.TOP | Graphics.HCENTER);
		}
		drawArrows(g, arrowSprite, 0);
		if (menuState != 15 && menuState != 16) {
			// Rows are centred between listTop and listBottom: with 40 and 200, itemHeight 20 and
			// 4 rows, y is (240 - 80) / 2 = 80.
			int count = Math.min(visibleRows, menuLineCount);
			int y = (listTop + listBottom - itemHeight * count) / 2;
			if (menuLineCount > 0) {
				titleBarImage.drawAt(g, screenWidth / 2, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
				footerImage.drawAt(g, screenWidth / 2, y + itemHeight * count, Graphics.TOP | Graphics.HCENTER);
				int boxWidth = menuWidth + 6;
				int x = (screenWidth - boxWidth) / 2;
				// The box animation frame advances every 200 units of idleTime.
				int frame = idleTime / 200;
				for (int j = 0; j < count; j++) {
					int index = (scrollTop + j) % menuLineCount;
					int fcol = index == selection ? 16236052 : 6494323;
					// On mode 1 with linkLabel set, unselected rows with ids -3, 1101 or 1102
					// get their own colour.
					if (linkLabel != null && menuState == 1 && index != selection
							&& (menuActions[index] == -3 || menuActions[index] == 1102 || menuActions[index] == 1101)) {
						fcol = 15818161;
					}
					drawBox(g, x, y, boxWidth, itemHeight - 2, index == selection, frame, fcol);
					// These rows blink
					if (menuActions[index] != 1102 && menuActions[index] != -3 && menuActions[index] != 1101
							|| animTick % 14 < 7) {
						drawText(g, menuFont, lines[index], screenWidth / 2, y + 3 + 1, Graphics.TOP | Graphics.HCENTER);
					}
					switch (menuActions[index]) {
					case 13:
						{
							// Unlock mark: item 17 is in group (17 - 1) / 14 = 1, which starts at
							// 15, so bit 2 of levelUnlocks[1] is tested. Group 0 uses bits 0 to
							// 14.
							int item = rowForEntry(index);
							int group = (item - 1) / 14;
							int bit = item - rowStartIndex(group);
							if ((levelUnlocks[group] & 1 << bit) != 0) {
								bonusSprite.drawAt(g, x + boxWidth - 4, y + (itemHeight - 2) / 2, Graphics.VCENTER | Graphics.RIGHT);
							}
							break;
						}
					case 17:
						iconSprite.drawAt(g, x + 3 + 4, y + (itemHeight - 2) / 2, Graphics.VCENTER | Graphics.LEFT);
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
		buildScreen();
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
		appendBuffer = new char[1201];
	}

	/**
	 * Appends a character to the text buffer.
	 */
	private static void appendChar(char addition) {
		// Writing a zero after every append keeps the buffer readable by charsLength.
		appendBuffer[textLength++] = addition;
		appendBuffer[textLength] = '\0';
	}

	/**
	 * Appends characters to the text buffer.
	 */
	private static void appendChars(char[] addition) {
		// Copies only the characters before the first zero in addition.
		int length = charsLength(addition);
		System.arraycopy(addition, 0, appendBuffer, textLength, length);
		textLength += length;
		appendBuffer[textLength] = '\0';
	}

	/**
	 * Appends a string to the text buffer.
	 */
	private static void appendString(String addition) {
		for (int i = 0; i < addition.length(); i++) {
			appendBuffer[textLength++] = addition.charAt(i);
		}
		appendBuffer[textLength] = '\0';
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
	static int charsLength(char[] x) {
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
			// If opening fails, the catch still passes store to closeStore and then retries once
			// with create set; the create attempt does not retry again.
			closeStore((store = RecordStore.openRecordStore(name, create)));
			return;
		} catch (RecordStoreException e) {
			closeStore(store);
			if (!create) {
				loadRecordStore(name, true);
			}
			return;
		}
	}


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

    private static int randomDelay(int low, int high) {
        return Math.min(low, high) + randomInt(1 + Math.abs(high - low));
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
        if ((index = angle) < 90) {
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

    private static SpriteImage createSprite(byte[] data) {
        return new SpriteImage(data);
    }

    private static SpriteImage loadSprite(int id) {
        if ((id & 0x1f000000) == 100663296) {
            // build the sprite from a base resource with a patch copied in at offset 41
            int index = id & 0x7fff;
            int baseId = readIntAt("\ufffd\ufffd\ufffd\ufffd", index);
            int patchId = readIntAt("\ufffd\ufffd\ufffd\ufffd", index + 1);
            byte[] base = loadBytes(baseId, true);
            byte[] patch = loadBytes(patchId, true);
            int length;
            byte[] saved = new byte[length = patch.length];
            System.arraycopy(base, 41, saved, 0, length);
            System.arraycopy(patch, 0, base, 41, length);
            SpriteImage sprite = createSprite(base);
            System.arraycopy(saved, 0, base, 41, length);
            return sprite;
        }
        return createSprite(loadBytes(id, true));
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
        drawTextRange(graphics, font, text, 0, charsLength(text), x, y, anchor);
    }

    private static void drawTextRange(Graphics graphics, Object font, char[] text, int start, int count, int x, int y,
            int anchor) {
        int top = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, start, count) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, start, count);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= fontHeight;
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
                        ((SpriteImage) font).drawRegion(graphics, glyphX[glyph], glyphY[glyph], glyphWidths[glyph],
                                glyphHeights[glyph], x + offsetX, top + offsetY, Graphics.TOP | Graphics.LEFT);
                        x += glyphAdvances[glyph] + charSpacing;
                    } else if (glyph < 0) {
                        x += spaceWidths[-1 - glyph];
                    }
                }
            }
        }
    }

    private static void saveState(boolean resumeFlag) {
        hasSavedGame = resumeFlag;
        savedLives = life;
        savedLevel = currentLevel;
        savedScore = score;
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
        if (cellKinds[cell] == -2) {
            cell--;
        }
        switch (cellKinds[cell]) {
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
                if ((cellFlags[cell] & 0x100) != 0) {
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
                levelId = cellValues[currentLevel];
                break;
            default:
                break;
        }
        byte[] data = loadBytes(levelId, true);
        for (int cell = 0; cell < 520; cell++) {
            cellKinds[cell] = -1;
            cellFlags[cell] = 0;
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
                cellFlags[cell] = (short) extra;
                cellKinds[cell++] = (byte) type;
                cellKinds[cell++] = -2;
            }
        }
        release(levelId);
        bricksTotal = 0;
        for (int color = 0; color < 6; color++) {
            colorCounts[color] = 0;
        }
        hasSpecialBrick = false;
        for (int index = 0; index < 520; index++) {
            byte brick;
            switch (brick = cellKinds[index]) {
                case -2:
                case -1:
                    break;
                case 19:
                    // a ball start marker, not a brick
                    cellKinds[index] = -1;
                    cellKinds[index + 1] = -1;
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
                        if (frameDelay[4][animation].length > 1) {
                            spawnBrickAnimation(index, animation, animation);
                        }
                        if (isBreakable(index)) {
                            bricksTotal++;
                        }
                        break;
                    }
            }
        }
        bricksLeft = bricksTotal;
        resetDirtyRects();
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
            paddleSpan = paddle.maxX - paddle.minX;
        }
        int first = paddleFrame(animation);
        int next = paddleFrame(nextAnimation);
        if (layers != 1) {
            paddle.play(first, next);
            paddleEffect.play(effect, next == -1 ? -1 : paddleEffect.queuedAnimId);
        }
        if (layers != 0) {
            upperPaddle.play(overlayFrame(first), overlayFrame(next));
            paddleEffectOverlay.play(overlayFrame(effect), next == -1 ? -1 : paddleEffectOverlay.queuedAnimId);
        }
    }

    private static void resetIntro() {
        introSkipped = false;
        pendingState = 0;
    }

    private static void startGame(int mode) {
        levelNumber = -1;
        gameMode = mode;
        score = 0;
        life = (flags & 2) != 0 ? 10 : 5;
        journeyFinished = false;
        resetIntro();
    }

    private static Animation spawnBrickAnimation(int cell, int animation, int nextAnimation) {
        for (int slot = 0; slot < 30; slot++) {
            if (!brickAnimations[slot].isPlaying()) {
                brickAnimations[slot].play(animation, nextAnimation);
                brickAnimations[slot].x = cell % 26 << 2;
                brickAnimations[slot].y = cell / 26 << 2;
                if (nextAnimation == -1) {
                    brickAnimCells[slot] = -1;
                } else {
                    brickAnimCells[slot] = cell;
                    if (brickAnimations[slot].isPlaying() && cellKinds[cell] != -1) {
                        markCellDirty(cell);
                    }
                }
                return brickAnimations[slot];
            }
        }
        return null;
    }

    private static void spawnEffect(int x, int y, int animation, int radius) {
        for (int slot = 0; slot < 15; slot++) {
            if (!explosions[slot].isPlaying()) {
                explosions[slot].x = x;
                explosions[slot].y = y;
                explosions[slot].play(animation, -1);
                blastRadius[slot] = radius;
                return;
            }
        }
    }

    private static void spawnCapsule(int cell, int type) {
        for (int slot = 0; slot < 5; slot++) {
            if (!bonusDrops[slot].isPlaying()) {
                bonusDrops[slot].x = Math.min(Math.max(6, (cell % 26 << 2) + 4), 98);
                bonusDrops[slot].y = (cell / 26 << 2) + 9;
                int animation = type + 253;
                bonusDrops[slot].play(animation, animation);
                dropFracX[slot] = 0;
                dropFracY[slot] = 0;
                dropTypes[slot] = type;
                return;
            }
        }
    }

    private static void dropCapsules() {
        for (int slot = 0; slot < 5; slot++) {
            if (bonusDrops[slot].isPlaying() && dropTypes[slot] != -1) {
                bonusDrops[slot].play(299, -1);
                dropTypes[slot] = -1;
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
                depth = balls[ball].y - (upperPaddle.y - 2);
            }
            if (ballX < paddle.x) {
                hit = Math.max(outerLeft, left - 1 - depth);
            } else {
                hit = Math.min(outerRight, right + 1 + depth);
            }
        }
        int angle = (acosDegrees((outerRight - hit) * 1945 / (outerRight - outerLeft) - 972) + 180) % 360;
        if (isNormalBall(ball)) {
            angle = clampAngle(angle);
        }
        return angle;
    }

    private static void setBanner(int id, int time) {
        if (bannerTime == -1 || bannerTime == Integer.MAX_VALUE) {
            bannerTextId = id;
            bannerTime = time;
            char[] chars = loadChars(id);
            bannerTextWidth = textWidth(chars, 0, chars.length);
            bannerPos = 0;
            queuedBannerTime = -1;
        } else {
            queuedBannerId = id;
            queuedBannerTime = time;
        }
    }

    private static void resetRound() {
        movePaddle(52);
        paddleWidth = 0;
        clearPaddleMode();
        setPaddleWidth(0);
        paddleVelocity = 0;
        hitsSinceShift = 0;
        shiftStep = 0;
        lastShotTime = -500;
        ballSpeed = 256;
        scoreMultiplier = 1;
        comboCount = 0;
        barrierLevel = 0;
        twinPaddle = gameMode == 1 || gameMode == 2;
        slowBallsUntil = 0;
        paddleHiddenUntil = 0;
        hideBanner();
        setBanner(1644102001, Integer.MAX_VALUE);
        if (gameMode == 4) {
            addBall(paddle.x, paddle.y - 2, 0, levelTheme == 0 ? 0 : 3 + levelTheme - 1, 0);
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
        if (probeY1 != probeY0 && pos >= minY && pos <= maxY) {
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
        probeY(rowY == paddle.y ? 5 : 6, rowY - 2, paddle.x - paddleWidth / 2 - 2, paddle.x + paddleWidth / 2 - 1 + 2);
        probeX(rowY == paddle.y ? 7 : 8, paddle.x - (paddleWidth / 2) - 2, rowY - 2, rowY + 6);
        probeX(rowY == paddle.y ? 7 : 8, paddle.x + (paddleWidth / 2) - 1 + 2, rowY - 2, rowY + 6);
    }

    private static void addBonus(int amount) {
        levelScore += amount * scoreMultiplier;
        hudVisible = true;
    }

    private static void markCellDirty(int cell) {
        addDirtyRect(cell % 26 << 2, cell / 26 << 2, 10, 6);
    }

    private static void spawnCellAnimation(int cell, int animation) {
        int col = cell % 26;
        spawnBrickAnimation(Math.max(8, cell / 26) * 26 + Math.max(3, Math.min(col, 21)), animation, -1);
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
                    if (--colorCounts[type] == 0) {
                        for (int other = 0; other < 520; ++other) {
                            if (cellKinds[other] == type + 7) {
                                clearCell(other, -1);
                            }
                        }
                    }
                    if (gameMode == 4) {
                        addBonus(20);
                        break;
                    }
                    int points = "\u0014\u0014\u0014\u0014\u0014\u0014".charAt(type);
                    if (gameMode == 1 && activeBalls == 2) {
                        points <<= 1;
                    }
                    addBonus(points);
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
            ++comboCount;
        }
        done:
        {
            if (type == 25) {
                if (pendingCount == 0) {
                    pendingDelay = 250;
                }
                if (pendingCount < 10) {
                    for (int i = 0; i < pendingCount; ++i) {
                        if (pendingQueue[i] == cell) {
                            break done;
                        }
                    }
                    pendingQueue[pendingCount] = cell;
                    ++pendingCount;
                }
            } else if (type != -1) {
                if (isBreakable(cell)) {
                    --bricksLeft;
                }
                type = -1;
                cellKinds[cell] = -1;
                cellKinds[cell + 1] = -1;
                for (int slot = 0; slot < 30; ++slot) {
                    if (getCellValue(slot) == cell) {
                        brickAnimations[slot].reset();
                    }
                }
            }
        }
        if (newKind != -1) {
            cellKinds[cell] = (byte) newKind;
            cellKinds[cell + 1] = -2;
            if (type == -1 && isBreakable(cell)) {
                ++bricksLeft;
            }
            int frame = newKind + 120;
            if (frameDelay[4][frame].length > 1) {
                spawnBrickAnimation(cell, frame, frame);
            }
        }
        markCellDirty(cell);
        if (!hasSpecialBrick) {
            int prevMultiplier = scoreMultiplier;
            switch (comboCount) {
                case 6: {
                    scoreMultiplier = 2;
                    break;
                }
                case 12: {
                    scoreMultiplier = 3;
                    break;
                }
                case 18: {
                    scoreMultiplier = 4;
                    break;
                }
            }
            if (scoreMultiplier > prevMultiplier) {
                spawnCellAnimation(cell, 285 + scoreMultiplier - 2);
                if (!multiplierHintSeen) {
                    multiplierHintSeen = true;
                    pendingState = 7;
                } else {
                    setBanner(1644101962, 0);
                }
            }
        }
    }

    private static boolean isSolid(int cell) {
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
                return cell != teleportTarget;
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
                            spawnRandomCapsule(cell);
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
                    if (isBreakable(cell)) {
                        clearCell(cell, -1);
                    }
                }
            }
        }
    }

    private static void detonateCell(int cell, boolean chain) {
        if (!isBreakable(cell)) {
            ++bricksLeft;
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
                    spawnRandomCapsule(ncell);
                    hit = true;
                }
                if (hit) {
                    if (chain) {
                        cellKinds[ncell] = 25;
                    }
                    clearCell(ncell, -1);
                }
            }
        }
        spawnEffect((cell % 26 << 2) + 4, (cell / 26 << 2) + 2, 105, 2);
    }

    // Picks one of the set bits in the cell's flags at random and spawns it.
    private static void spawnRandomCapsule(int cell) {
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
            int idx = randomInt(n) + 1;
            int pos = -1;
            while (idx > 0) {
                while ((f & 1 << ++pos) == 0) {
                }
                --idx;
            }
            picked = pos;
        }
        if (picked != -1) {
            spawnCapsule(cell, picked);
        }
    }

    private static int clampAngle(int angle) {
        if (angle == 270 && (bannerTime == -1 || bannerTextId != 1644102001)) {
            angle += (randomInt(2) << 1) - 1;
        }
        for (int pass = 0; pass < 2; ++pass) {
            angle = (Math.min(Math.max(20, angle), 340) + 180) % 360;
        }
        return angle;
    }

    private static void setAngle(int slot, int angle) {
        if (isNormalBall(slot)) {
            ballAngles[slot] = clampAngle(angle);
        } else {
            ballSpeeds[slot] = -1;
        }
    }

    private static void closeTeleport() {
        if (teleportTarget != -1) {
            cellKinds[teleportTarget] = 24;
            for (int i = 0; i < 30; ++i) {
                if (getCellValue(i) == teleportTarget) {
                    brickAnimations[i].play(144, 144);
                }
            }
            teleportTarget = -1;
        }
    }

    private static boolean tryBreakCell(int ball, int angle, int cell) {
        if (cellKinds[cell] == -2) {
            --cell;
        }
        byte type = cellKinds[cell];
        int ballType;
        boolean piercingBall;
        boolean piercingShot;
        int hitAnimation = 3 + (type << 1);
        boolean mustBounce = false;
        piercingBall = ((ballType = ballTypes[ball]) == 2);
        piercingShot = (ballType == 13);
        if (!(ballType == 1 && type != 24)) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (ballType >= 3 && ballType <= 8 && ballType - 3 != type) {
                        hitAnimation = 107;
                    } else {
                        if (gameMode != 4 && (type == 0 || type == 4)) {
                            ballSpeed = ballSpeeds[ball] = 384;
                        }
                        clearCell(cell, -1);
                    }
                    break;
                }
                case 6: {
                    clearCell(cell, -1);
                    if (!piercingBall && !piercingShot) {
                        clearCell(cell, 2);
                        addBonus(-20);
                        break;
                    }
                    hitAnimation = 7;
                    mustBounce = piercingBall;
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: {
                    if (isNormalBall(ball)) {
                        setBallType(ball, type + 3 - 7);
                        break;
                    }
                    break;
                }
                case 13: {
                    spawnRandomCapsule(cell);
                    clearCell(cell, -1);
                    break;
                }
                case 14: {
                    if (piercingBall || piercingShot) {
                        clearCell(cell, -1);
                        mustBounce = piercingBall;
                        break;
                    }
                    hitAnimation = 107;
                    break;
                }
                case 15: {
                    boolean match;
                    if (!(match = (bestKind == 9 || bestKind == 10)) && (!piercingBall && !piercingShot)) {
                        hitAnimation = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    mustBounce = (piercingBall && !match);
                    break;
                }
                case 16: {
                    boolean match;
                    if (!(match = (bestKind == 11 || bestKind == 12)) && (!piercingBall && !piercingShot)) {
                        hitAnimation = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    mustBounce = (piercingBall && !match);
                    break;
                }
                case 17: {
                    boolean match;
                    if (!(match = (bestKind == 13 || bestKind == 9 || bestKind == 11)) && (!piercingBall && !piercingShot)) {
                        hitAnimation = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    mustBounce = (piercingBall && !match);
                    break;
                }
                case 18: {
                    boolean match;
                    if (!(match = (bestKind == 14 || bestKind == 10 || bestKind == 12)) && (!piercingBall && !piercingShot)) {
                        hitAnimation = 107;
                        break;
                    }
                    clearCell(cell, -1);
                    mustBounce = (piercingBall && !match);
                    break;
                }
                case 20: {
                    explodeCell(cell, 2);
                    break;
                }
                case 21: {
                    hitAnimation = 107;
                    break;
                }
                case 22: {
                    if ((cellFlags[cell] & 256) != 0) {
                        clearCell(cell, -1);
                    }
                    toggleCellsByMask(cellFlags[cell]);
                    break;
                }
                case 23: {
                    int percent = getRemainingPercent();
                    clearCell(cell, -1);
                    addBonus(500);
                    if (percent == 100) {
                        scoreMultiplier = 4;
                        spawnCellAnimation(cell, 284);
                    } else if (percent >= 50) {
                        scoreMultiplier = percent < 75 ? 2 : 3;
                        spawnCellAnimation(cell, 285 + scoreMultiplier - 2);
                    }
                    hitAnimation = 292;
                    break;
                }
                case 24: {
                    if (isNormalBall(ball)) {
                        closeTeleport();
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
                            teleportTimer = 5000;
                            teleportTarget = target;
                            for (int slot = 0; slot < 30; ++slot) {
                                if (getCellValue(slot) == target) {
                                    brickAnimations[slot].play(289, 289);
                                }
                            }
                            balls[ball].x = (target % 26 << 2) + 4;
                            balls[ball].y = (target / 26 << 2) + 2;
                            angle = (359 + ballAngles[ball] + (randomInt(2) << 1)) % 360;
                            bestDist = 0;
                        }
                        break;
                    }
                    hitAnimation = -1;
                    angle = -1;
                    break;
                }
                case 25: {
                    detonateCell(cell, true);
                    break;
                }
            }
            if (!(piercingBall || piercingShot) && hitAnimation != -1) {
                spawnBrickAnimation(cell, hitAnimation, -1);
            }
        }
        if ((piercingBall || piercingShot) && cellKinds[cell] == -1 && !mustBounce) {
            bestDist = 0;
            return true;
        } else if (angle != -1) {
            setAngle(ball, angle);
            return true;
        } else {
            return false;
        }
    }


    // Runs one frame: enters a pending state first, then advances the current one.
    private static void update(int delta) {
        if (pendingState != -1) {
            int newState = pendingState;
            stateEntered = true;
            gamePhase = newState;
            switch (newState) {
                case 1:
                    stateTimer = gridHeight * 40 / 4;
                    break;
                case 2:
                    stateTimer = logoSprite.getHeight() * 40 / 4;
                    break;
                case 3:
                    if (introSkipped) {
                        fullRedraw = true;
                    }
                    if (gameMode != 4) {
                        ballServed = false;
                    }
                    break;
                case 4:
                    textLength = 0;
                    appendChar('\u000b');
                    if (gameMode == 4) {
                        switch (cellValues[stageNumber]) {
                            case 587399602:
                                appendChars(loadChars(1644101959));
                                break;
                            case 587399607:
                                appendChars(loadChars(1644101960));
                                break;
                            default: {
                                final int levelType = classifyCode(stageNumber);
                                final int group = (stageNumber - 1) / 14;
                                appendChars(loadChars(1644101923));
                                appendChar(' ');
                                appendChars(intToChars(group + 1));
                                appendChar('\n');
                                appendChar('\u000b');
                                switch (levelType) {
                                    case 0:
                                        appendChars(loadChars(1644101924));
                                        appendChar(' ');
                                        appendChars(intToChars(countZeroFlags(stageNumber) + 1));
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
                        switch (skillLevel) {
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
                    showDialog(loadChars(1644101952), appendBuffer, 1);
                    queueSound(0);
                    break;
                case 6:
                    showDialog(null, loadChars(bonusTextIds[bonusType]), 1);
                    break;
                case 7:
                    showDialog(null, loadChars(1644101991), 1);
                    break;
                case 8:
                    hideBanner();
                    stateTimer = 3000;
                    break;
                case 9:
                    redrawNeeded = true;
                    if (startWithBarrier) {
                        raiseBarrier();
                        startWithBarrier = false;
                    }
                    break;
                case 10: {
                    final int group = (currentLevel - 1) / 14;
                    final int levelType = classifyCode(currentLevel);
                    levelEndTextId = levelType == 1 ? 1644101961 : 1644101946;
                    hideBanner();
                    rewardTextId = -1;
                    for (int k = 0; k < activeBalls; k++) {
                        if (balls[k].isPlaying()) {
                            balls[k].reset();
                        }
                    }
                    dropCapsules();
                    clearPaddleMode();
                    int lastLevel;
                    for (lastLevel = currentLevel; classifyCode(lastLevel + 1) >= 2; lastLevel++) {}
                    maxLevelReached = Math.max(lastLevel + 1, maxLevelReached);
                    clearBonus = 0;
                    if (bricksLeft == 0) {
                        clearBonus = 500;
                    }
                    int normalBalls = 0;
                    for (int k = 0; k < activeBalls; k++) {
                        if (isNormalBall(k)) {
                            normalBalls++;
                        }
                    }
                    multiBallBonus = 100 * Math.max(0, normalBalls - 1);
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
                    if (bonusCapsuleCaught) {
                        final int level = currentLevel;
                        final int levelGroup = (level - 1) / 14;
                        final int bit = level - rowStartIndex(levelGroup);
                        final boolean rewardEarned;
                        if ((levelUnlocks[levelGroup] & 1 << bit) == 0) {
                            levelUnlocks[levelGroup] |= 1 << bit;
                            final int marked = bitCount(levelGroup);
                            rewardEarned = marked == 1 || marked == 3 || marked == 5;
                        } else {
                            rewardEarned = false;
                        }
                        if (rewardEarned) {
                            rewardTextId = 1644101954;
                        }
                    }
                    continueFlag = true;
                    if (!isLevelOpen(++currentLevel)) {
                        currentLevel = rowStartIndex(group + 1);
                    }
                    final int nextGroup = (currentLevel - 1) / 14;
                    if (nextGroup == 4 || !isAvailable(nextGroup)) {
                        journeyFinished = true;
                    }
                    setPaddleAnimation(-1, levelType < 2 && classifyCode(currentLevel) < 2 ? 112 : 114, -1, -1);
                    saveState(true);
                    break;
                }
                case 11:
                    textLength = 0;
                    if (levelBonus > 0) {
                        appendChars(loadChars(1644102018));
                        appendString(": ");
                        appendChars(intToChars(levelBonus));
                        appendString("\n\n");
                    }
                    appendChars(loadChars(1644101941));
                    appendString(": ");
                    appendChars(intToChars(levelScore + levelBonus));
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    appendString(": ");
                    appendChars(intToChars(score));
                    if (bonusCapsuleCaught) {
                        appendChar('\n');
                        appendChars(loadChars(1644101943));
                    }
                    if (extraLifeAwarded) {
                        appendChar('\n');
                        appendChars(loadChars(1644101944));
                    }
                    showDialog(loadChars(levelEndTextId), appendBuffer, 1);
                    queueSound(721748465);
                    break;
                case 12:
                    showDialog(null, loadChars(rewardTextId), 1);
                    break;
                case 13: {
                    final int queued = pendingCount;
                    System.arraycopy(pendingQueue, 0, pendingCopy, 0, queued);
                    pendingCount = 0;
                    for (int k = 0; k < queued; k++) {
                        detonateCell(pendingCopy[k], false);
                    }
                    for (int k = 0; k < activeBalls; k++) {
                        if (balls[k].isPlaying() && !isNormalBall(k)) {
                            balls[k].reset();
                        }
                    }
                    life--;
                    livesLost++;
                    clearPaddleMode();
                    dropCapsules();
                    ballServed = false;
                    respawned = true;
                    setPaddleAnimation(-1, 78, -1, -1);
                    if (vibrateOn && !vibrationUnsupported) {
                        vibrate(500);
                        queueSound(0);
                        break;
                    }
                    queueSound(0);
                    break;
                }
                case 16:
                    textLength = 0;
                    appendChars(loadChars(1644101942));
                    appendString(": ");
                    appendChars(intToChars(score));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101940));
                    showDialog(loadChars(1644101945), appendBuffer, 2);
                    choice = 0;
                    if (gameMode == 4) {
                        saveState(false);
                    }
                    queueSound(gameMode == 4 && (currentLevel - 1) / 14 >= 2 ? 0 : 0);
                    break;
                case 17:
                    textLength = 0;
                    appendChars(loadChars(1644101958));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    appendString(": ");
                    appendChars(intToChars(score));
                    showDialog(loadChars(1644101957), appendBuffer, 1);
                    saveState(false);
                    break;
                case 18:
                    textLength = 0;
                    appendChars(loadChars(1644101956));
                    appendChar('\n');
                    appendChar('\n');
                    appendChars(loadChars(1644101942));
                    appendString(": ");
                    appendChars(intToChars(score));
                    showDialog(loadChars(1644101955), appendBuffer, 1);
                    saveState(false);
                    break;
                default:
                    break;
            }
            pendingState = -1;
            if (isDirty) {
                return;
            }
        }

        final boolean entered = stateEntered;
        if (entered) {
            delta = 0;
            stateEntered = false;
        }

        if (gamePhase != 0 && ((inputMask & 0x6200000) != 0 || pauseRequested)) {
            if (gamePhase != 1 && gamePhase != 2 || pauseRequested) {
                bannerTextId = 0;
                pushState(3);
                nextState = 1;
                pauseRequested = false;
                return;
            }
            skipIntro();
            return;
        }

        if (teleportTarget != -1 && (teleportTimer = Math.max(0, teleportTimer - delta)) == 0) {
            closeTeleport();
        }
        if (gamePhase > 8 && bannerTime != -1) {
            if (bannerTime > 0 && bannerTime != Integer.MAX_VALUE
                    && (bannerTime = Math.max(0, bannerTime - delta)) == 0) {
                hideBanner();
            }
            bannerPos += delta;
        }
        switch (gamePhase) {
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
                layoutHud();
                logoSprite.y = Math.max(logoSprite.getHeight(), (stateTimer << 2) / 40);
                if ((inputMask & 0x10) != 0) {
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
                layoutHud();
                logoSprite.y = logoY;
                if (logoSprite.y > gridHeight - bottomMargin) {
                    logoSprite.reset();
                    logoSprite.y = (gridHeight - bottomMargin << 1) - logoSprite.y;
                }
                if (logoY < gridHeight - (bottomMargin << 1) && (inputMask & 0x10) == 0) {
                    break;
                }
                skipIntro();
                break;
            }
            case 3:
            case 5:
                if (transitionFinished()) {
                    pendingState = gamePhase == 3 ? 4 : 9;
                }
                break;
            case 4:
                pendingState = 9;
                break;
            case 6:
                applyCapsule(bonusType);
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
                    slowBallsUntil = Math.max(slowBallsUntil, elapsedMs + 3000);
                    setSoftKeys(4);
                }
                break;
            case 9:
                if (!ballsRemaining() && (ballServed || gameMode == 4)) {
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
                    pendingState = currentLevel > rowStartIndex(3) ? 17 : 18;
                    break;
                }
                pendingState = rewardTextId == -1 ? 0 : 12;
                break;
            case 12:
                pendingState = 0;
                break;
            case 13:
                if (!paddle.isPlaying()) {
                    if (life == 0) {
                        score += levelScore;
                        if (demoMode) {
                            initLevel();
                        }
                        pendingState = 16;
                        break;
                    }
                    resetRound();
                    pendingState = 5;
                }
                break;
            case 16:
                if (choice == 0) {
                    startGame(gameMode);
                    break;
                }
                releaseTemp();
                // falls through
            case 17:
            case 18:
                nextState = 1;
                break;
            default:
                break;
        }
        logoSprite.update(delta);
        hudLabel.update(delta);
        messageLabel.update(delta);
        if (messageLabel.animId == messageLabel.queuedAnimId) {
            messageLabel.queuedAnimId = -1;
        }

        if (gamePhase >= 3) {
            paddle.update(delta);
            upperPaddle.update(delta);
            paddleEffect.update(delta);
            paddleEffectOverlay.update(delta);
            leftBar.update(delta);
            rightBar.update(delta);
        }
        for (int k = 0; k < activeBalls; k++) {
            if (gamePhase != 8 || balls[k].queuedAnimId != -1) {
                balls[k].update(delta);
            }
        }
        if (gamePhase > 4) {
            for (int k = 0; k < 30; k++) {
                brickAnimations[k].update(delta);
            }
            for (int k = 0; k < 5; k++) {
                bonusDrops[k].update(delta);
            }
            for (int k = 0; k < 15; k++) {
                if (explosions[k].isPlaying()) {
                    final int anim = explosions[k].animId;
                    final int frame = explosions[k].frameIndex;
                    explosions[k].update(delta);
                    if (gamePhase == 9 && anim == 103 && frame == 0
                            && (!explosions[k].isPlaying() || explosions[k].frameIndex > 0)) {
                        blastArea(explosions[k].x, explosions[k].y, blastRadius[k]);
                    }
                }
            }
        }
        if (gamePhase == 9) {
            final int pull = (gridHeight * delta << 8) / 4000;
            for (int k = 0; k < 5; k++) {
                if (!bonusDrops[k].isPlaying() || dropTypes[k] == -1) {
                    continue;
                }
                Animation target = paddle;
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
                        applyCapsule(bonusType);
                    }
                } else if (newY >= gridHeight + 5) {
                    bonusDrops[k].reset();
                }
            }

            if (pendingCount > 0 && (pendingDelay -= delta) <= 0) {
                final int queued = pendingCount;
                System.arraycopy(pendingQueue, 0, pendingCopy, 0, queued);
                pendingCount = 0;
                for (int k = 0; k < queued; k++) {
                    detonateCell(pendingCopy[k], true);
                }
            }

            final int steer = (gridHeight << 8) * delta / 2400;
            for (int k = activeBalls - 1; k >= 0; k--) {
                if (!balls[k].isPlaying()) {
                    // move the last ball into the freed slot
                    if (--activeBalls > 0) {
                        final int last = activeBalls;
                        final Animation tempSwap = balls[k];
                        balls[k] = balls[last];
                        balls[last] = tempSwap;
                        ballSpeeds[k] = ballSpeeds[last];
                        ballFracX[k] = ballFracX[last];
                        ballFracY[k] = ballFracY[last];
                        ballAngles[k] = ballAngles[last];
                        ballTypes[k] = ballTypes[last];
                    }
                    if (!ballsRemaining()) {
                        if (barrierLevel > 0) {
                            barrierLevel = 0;
                            logoSprite.play(97, -1);
                            hudLabel.play(110, 110);
                        }
                        if (gameMode == 4 && (classifyCode(currentLevel) == 1 || bricksLeft == 0)) {
                            pendingState = 10;
                            break;
                        }
                        pendingState = 13;
                        break;
                    }
                } else if (gamePhase == 9) {
                    if (isNormalBall(k) && ballSpeeds[k] == 0) {
                        balls[k].x = Math.max(paddle.x - paddleWidth / 2,
                                Math.min(balls[k].x, paddle.x + paddleWidth / 2 - 1));
                        if ((inputMask & 0x10) != 0) {
                            setAngle(k, bounceAngle(5, k));
                            ballSpeeds[k] = ballSpeed;
                            hideBanner();
                            if (paddleMode == 3 && ++launchCount == 5) {
                                clearPaddleMode();
                            }
                        }
                    } else if (ballSpeeds[k] > 0) {
                        moveBall(k, steer);
                    }
                }
            }
            if (paddleMode == 2 || paddleMode == 14) {
                positionBars(paddle.x - paddleVelocity * Math.min(100, delta) / 1000);
            }
        }
    }

    // Moves one ball by one step and resolves its collisions with the walls, the bottom, the
    // barrier, the paddle(s) and the bricks.
    private static void moveBall(int ball, int step) {
        int speed = step * ballSpeeds[ball] / 256;
        if (gameMode == 4) {
            final int cleared = 100 - getRemainingPercent();
            int boost = 0;
            if (cleared >= 75) {
                boost = 4;
            } else if (cleared >= 50) {
                boost = 3;
            } else if (cleared >= 25) {
                boost = 2;
            } else if (cleared >= 10) {
                boost = 1;
            }
            speed += speed * boost / 8;
        }
        if (elapsedMs < slowBallsUntil && isNormalBall(ball)) {
            speed = speed * 3 / 4;
        }
        ballFracX[ball] += sinFixed(ballAngles[ball] + 90) * speed >> 10;
        ballFracY[ball] += sinFixed(ballAngles[ball]) * speed >> 10;
        final int dx = ballFracX[ball] / 256;
        final int dy = ballFracY[ball] / 256;
        final int length2 = dx * dx + dy * dy;
        probeX0 = balls[ball].x;
        probeY0 = balls[ball].y;
        probeX1 = probeX0 + dx;
        probeY1 = probeY0 + dy;
        minX = Math.min(probeX0, probeX1);
        maxX = Math.max(probeX0, probeX1);
        minY = Math.min(probeY0, probeY1);
        maxY = Math.max(probeY0, probeY1);
        bestDist = Integer.MAX_VALUE;
        bestKind = 0;
        int hitCell = -1;
        probeY(1, 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (isNormalBall(ball)) {
            if (barrierLevel > 0) {
                probeY(2, gridHeight - 2 - 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            probeY(3, gridHeight + 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
            probeX(4, 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
            probeX(4, 102, Integer.MIN_VALUE, Integer.MAX_VALUE);
            if (ballAngles[ball] < 180) {
                probePaddle(paddle.y);
                if (twinPaddle) {
                    probePaddle(upperPaddle.y);
                }
            }
        }
        final int col0 = Math.max(0, (minX - 2) / 4);
        final int col1 = Math.min(25, (maxX + 2) / 4);
        final int row0 = Math.max(0, (minY - 2) / 4);
        final int row1 = Math.min(19, (maxY + 2) / 4);
        if (dx != 0) {
            final int kind = dx < 0 ? 14 : 13;
            for (int col = col0; col <= col1; col++) {
                final int x = col * 4 - 2 + (kind == 14 ? 7 : 0);
                for (int row = row0; row <= row1; row++) {
                    if (isSolid(row * 26 + col)) {
                        final int top = row * 4 + (row != row0 && isSolid((row - 1) * 26 + col) ? 0 : -2);
                        final int bottom = row * 4 + 4 - 1 + (row != row1 && isSolid((row + 1) * 26 + col) ? 0 : 2);
                        if (probeX(kind, x, top, bottom)) {
                            hitCell = row * 26 + col;
                        }
                    }
                }
            }
        }
        if (dy != 0) {
            final int kind = dy < 0 ? 11 : 9;
            for (int row = row0; row <= row1; row++) {
                final int y = row * 4 - 2 + (kind == 11 ? 7 : 0);
                for (int col = col0; col <= col1; col++) {
                    if (isSolid(row * 26 + col)) {
                        final int left = col * 4 + (col != col0 && isSolid(row * 26 + col - 1) ? 0 : -2);
                        final int right = col * 4 + 4 - 1 + (col != col1 && isSolid(row * 26 + col + 1) ? 0 : 2);
                        // the right half of a brick reports the next kind
                        final int side = kind + (cellKinds[row * 26 + col] == -2 ? 1 : 0);
                        if (probeY(side, y, left, right)) {
                            hitCell = row * 26 + col;
                        }
                    }
                }
            }
        }
        boolean hit = false;
        if (bestKind != 0) {
            hit = true;
            switch (bestKind) {
                case 1:
                    if (gameMode == 4) {
                        if (elapsedMs >= lastCapsuleDropTime + 10000 && isNormalBall(ball) && bricksLeft > 0
                                && bricksLeft <= dropChances.length) {
                            if (randomInt(100) < dropChances[bricksLeft - 1]) {
                                int types;
                                for (types = 5; currentLevel < capsuleUnlockLevels[types - 1]; types--) {}
                                spawnCapsule(randomInt(26) << 1, spawnTable[randomInt(types)]);
                                lastCapsuleDropTime = elapsedMs;
                            }
                        }
                    } else if (skillLevel != 0 && paddleWidth == 24) {
                        setPaddleWidth(20);
                    }
                    setAngle(ball, (360 - ballAngles[ball]) % 360);
                    break;
                case 2:
                    barrierLevel--;
                    setAngle(ball, (360 - ballAngles[ball]) % 360);
                    if (barrierLevel == 1) {
                        logoSprite.play(101, 95);
                        break;
                    }
                    logoSprite.play(97, -1);
                    hudLabel.play(110, 110);
                    break;
                case 3:
                    balls[ball].reset();
                    hit = false;
                    break;
                case 4:
                    setAngle(ball, (540 - ballAngles[ball]) % 360);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    if (!hasSpecialBrick) {
                        scoreMultiplier = 1;
                        comboCount = 0;
                    }
                    setPaddleAnimation(bestKind != 5 && bestKind != 7 ? 1 : 0, 68, 66, -1);
                    setAngle(ball, bounceAngle(bestKind, ball));
                    ballSpeeds[ball] = ballSpeed;
                    switch (ballTypes[ball]) {
                        case 1:
                            setBallType(ball, levelTheme == 0 ? 0 : 3 + levelTheme - 1);
                            break;
                        case 10:
                            setBallType(ball, 9);
                            break;
                        default:
                            break;
                    }
                    if (paddleMode == 3 || (flags & 8) != 0) {
                        // the ball sticks only when no other ball is already held
                        boolean noneHeld = true;
                        for (int k = 0; k < activeBalls; k++) {
                            if (ballSpeeds[k] == 0) {
                                noneHeld = false;
                            }
                        }
                        if (noneHeld) {
                            ballSpeeds[ball] = 0;
                            hideBanner();
                            setBanner(1644102001, Integer.MAX_VALUE);
                        }
                    }
                    // mode 3 shifts the bricks down one row; the three string tables are
                    // placeholders for lost data
                    if (gameMode == 3 && ++hitsSinceShift == "\u0001".charAt(shiftStep)) {
                        if (hitsSinceShift > 1) {
                            shiftStep++;
                        }
                        hitsSinceShift = 0;
                        for (int col = 0; col < 26; col += 2) {
                            if (cellKinds[col + 494] != -1) {
                                bricksLeft--;
                            }
                        }
                        for (int cell = 519; cell >= 26; cell--) {
                            switch (cellKinds[cell - 26]) {
                                case -2:
                                    cellKinds[cell] = -2;
                                    break;
                                case -1:
                                    cellKinds[cell] = -1;
                                    break;
                                default:
                                    cellKinds[cell] = (byte) "\u0000".charAt(cell / 26 / 4 % "\u0000".length());
                                    break;
                            }
                        }
                        if (rowsShifted / 4 % 2 == 0) {
                            for (int col = 0; col < 26; col++) {
                                cellKinds[col] = -1;
                            }
                        } else {
                            for (int col = 0; col < 26; col += 2) {
                                cellKinds[col] = (byte) "\u0000".charAt(0);
                                cellKinds[col + 1] = -2;
                                bricksLeft++;
                            }
                        }
                        rowsShifted++;
                        resetDirtyRects();
                    }
                    if (gameMode != 4 && bricksLeft == 0) {
                        setPaddleWidth(0);
                        loadLevel();
                        if (demoMode && demoGameLimit != 0 && ++demoGameCount >= demoGameLimit) {
                            initLevel();
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    hit = tryBreakCell(ball, (359 - ballAngles[ball] + (randomInt(2) << 1)) % 360, hitCell);
                    break;
                case 13:
                case 14:
                    hit = tryBreakCell(ball, (539 - ballAngles[ball] + (randomInt(2) << 1)) % 360, hitCell);
                    break;
                default:
                    break;
            }
        }
        if (hit) {
            if (length2 > 0) {
                balls[ball].x += dx * bestDist / length2;
                balls[ball].y += dy * bestDist / length2;
            }
            ballFracX[ball] = 0;
            ballFracY[ball] = 0;
            if (bestKind != 3 && ballSpeeds[ball] != 0) {
                setBallAnimation(ball, ballSpeeds[ball] > 0 ? 2 : 3);
            }
        } else {
            balls[ball].x += dx;
            balls[ball].y += dy;
            ballFracX[ball] -= dx << 8;
            ballFracY[ball] -= dy << 8;
        }
    }

    private static void setPaddleMode(int mode, int timer) {
        clearPaddleMode();
        paddleMode = mode;
        paddleModeTimer = timer;
        launchCount = 0;
        for (int k = 0; k < activeBalls; k++) {
            if (isNormalBall(k) && ballSpeeds[k] == 0 && paddleMode != 3) {
                setAngle(k, bounceAngle(5, k));
                ballSpeeds[k] = ballSpeed;
            }
        }
    }

    private static void clearPaddleMode() {
        if (paddleEffect.queuedAnimId != -1) {
            paddleEffect.reset();
        }
        if (paddleEffectOverlay.queuedAnimId != -1) {
            paddleEffectOverlay.reset();
        }
        if (paddleMode == 8 || paddleMode == 9) {
            setAllBallTypes(levelTheme == 0 ? 0 : 3 + levelTheme - 1);
        }
        paddleMode = -1;
    }

    // Starts a bar mode (2 or 14) with the bars' animation.
    private static void startBarMode(int mode, int animation) {
        barToFire = paddleMode == mode && mode == 2 ? -1 : 0;
        setPaddleMode(mode, -1);
        leftBar.play(animation + 271 - 269, animation);
        leftBar.y = paddle.y + 8;
        rightBar.play(animation + 271 - 269, animation);
        rightBar.y = paddle.y + 8;
        positionBars(paddle.x);
    }

    // Raises the barrier under the paddle by one level (at most 2).
    private static void raiseBarrier() {
        if (barrierLevel < 2) {
            barrierLevel++;
            final int animation = barrierLevel == 1 ? 95 : 99;
            logoSprite.play(animation, animation);
            hudLabel.play(111, 111);
        }
    }

    // Applies a caught capsule.
    private static void applyCapsule(int type) {
        setBanner(messageIds[type], 0);
        addBonus(type == 12 ? 500 : 100);
        switch (type) {
            case 0:
                switch (paddleWidth) {
                    case 20:
                        setPaddleWidth(24);
                        break;
                    case 24:
                        setPaddleWidth(28);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (paddleWidth) {
                    case 24:
                        setPaddleWidth(20);
                        break;
                    case 28:
                        setPaddleWidth(24);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                startBarMode(2, 269);
                break;
            case 3:
                setPaddleMode(3, -1);
                if (twinPaddle) {
                    paddleEffectOverlay.play(282, 282);
                    break;
                }
                paddleEffect.play(282, 282);
                break;
            case 4:
                twinPaddle = true;
                setPaddleAnimation(1, 108, 66, -1);
                break;
            case 5:
                if (activeBalls > 0) {
                    final int first;
                    int source = first = randomInt(activeBalls);
                    while (!isNormalBall(source)) {
                        if ((source = (source + 1) % activeBalls) == first) {
                            source = -1;
                            break;
                        }
                    }
                    if (source != -1) {
                        for (int k = 0; k < 2; k++) {
                            addBall(balls[source].x, balls[source].y, 225 + k * 90, ballTypes[source], ballSpeeds[source]);
                        }
                    }
                }
                break;
            case 6:
                slowBallsUntil = elapsedMs + 30000;
                break;
            case 7:
                setAllBallTypes(2);
                break;
            case 8:
                setPaddleMode(8, -1);
                setAllBallTypes(9);
                break;
            case 9:
                setPaddleMode(9, 20000);
                setAllBallTypes(11);
                paddleEffect.play(281, 281);
                break;
            case 10:
                raiseBarrier();
                break;
            case 11:
                life++;
                respawned = true;
                break;
            case 12:
                bonusCapsuleCaught = true;
                break;
            case 13:
                paddleHiddenUntil = elapsedMs + 20000;
                break;
            case 14:
                startBarMode(14, 275);
                break;
            case 15:
                addBonus(500);
                break;
            default:
                break;
        }
    }

    // Shoots from the bars at most every 500 ms: barToFire 0 or 1 picks one bar (mode 2
    // alternates them), -1 fires both.
    private static void fireBars(int type, int animation) {
        if (elapsedMs - lastShotTime >= 500) {
            if (barToFire != 1) {
                addBall(leftBar.x, leftBar.y, 270, type, 384);
                leftBar.play(animation + 273 - 269, animation);
            }
            if (barToFire != 0) {
                addBall(rightBar.x, rightBar.y, 270, type, 384);
                rightBar.play(animation + 273 - 269, animation);
            }
            if (barToFire != -1 && type == 12) {
                barToFire = 1 - barToFire;
            }
            lastShotTime = elapsedMs;
        }
    }

    private static boolean ballsRemaining() {
        for (int k = 0; k < activeBalls; k++) {
            if (isNormalBall(k) && ballTypes[k] != 1) {
                return true;
            }
        }
        return false;
    }

    private static void hideBanner() {
        bannerTime = -1;
        redrawNeeded = true;
    }

    private static void movePaddle(int x) {
        final int clamped = Math.max(paddleSpan / 2, Math.min(x, 103 - paddleSpan / 2));
        paddleEffectOverlay.x = clamped;
        paddleEffect.x = clamped;
        upperPaddle.x = clamped;
        paddle.x = clamped;
    }

    // Per-tick play logic of phase 9.
    private static void updatePlay(int delta) {
        elapsedMs += delta;
        if (demoMode && demoTimeLimit != 0 && (demoTimePlayed += delta) > demoTimeLimit) {
            initLevel();
        }
        boolean levelCapsule = false;
        for (int k = 0; k < 5; k++) {
            if (bonusDrops[k].isPlaying()) {
                switch (dropTypes[k]) {
                    case 11:
                    case 12:
                    case 15:
                        levelCapsule = true;
                        break;
                    default:
                        break;
                }
            }
        }
        if (gameMode == 4 && (bricksLeft == 0 && !levelCapsule || boostActive && (inputMask & 0x400) != 0)) {
            pendingState = 10;
            return;
        }
        if (demoMode && demoGameLimit != 0 && gameMode != 4 && boostActive && (inputMask & 0x400) != 0
                && ++demoGameCount > demoGameLimit) {
            initLevel();
        }
        if (boostActive && (inputMask & 0x200) != 0) {
            for (int cell = 0; cell < 520; cell++) {
                if (cellKinds[cell] == 13 && cellFlags[cell] == 4096) {
                    spawnRandomCapsule(cell);
                    clearCell(cell, -1);
                }
            }
        }
        if (boostActive && (inputMask & 0x100000) != 0) {
            bonusType = (bonusType + 1) % (bonusTextIds.length - 1);
            showDialog(null, loadChars(bonusTextIds[bonusType]), 1);
        }
        if (!ballsRemaining() && gameMode != 4 && (inputMask & 0x10) != 0) {
            // serve a ball just below the lowest row that holds a brick
            int lowestRow = -1;
            for (int cell = 0; cell < 520; cell++) {
                if (cellKinds[cell] != -1) {
                    lowestRow = cell / 26;
                }
            }
            final boolean fromRight = paddle.x > 52;
            final int paddleX = paddle.x;
            final int serveY = (lowestRow + 1) * 4 + 2;
            int serveX;
            if (fromRight) {
                serveX = Math.max(2, paddleX - (upperPaddle.y - serveY) / 2);
            } else {
                serveX = Math.min(101, paddleX + (upperPaddle.y - serveY) / 2);
            }
            addBall(serveX, serveY, fromRight ? 64 : 116, 0, ballSpeed);
            ballServed = true;
            if (gameMode == 1) {
                addBall(serveX, serveY + (paddle.y - upperPaddle.y), fromRight ? 64 : 116, 0, ballSpeed);
            }
            hideBanner();
        }
        final int step = Math.min(100, delta);
        if (((inputMaskPrev | inputMask) & 0x60) == 0x40 && paddle.x > paddleSpan / 2) {
            if (paddleVelocity > 0) {
                paddleVelocity = 0;
            }
            paddleVelocity = Math.max(-208, paddleVelocity - step * 208 / accelTime);
        } else if (((inputMaskPrev | inputMask) & 0x60) == 0x20 && paddle.x < 103 - paddleSpan / 2) {
            if (paddleVelocity < 0) {
                paddleVelocity = 0;
            }
            paddleVelocity = Math.min(paddleVelocity + step * 208 / accelTime, 208);
        } else if (paddleVelocity > 0) {
            paddleVelocity = Math.max(0, paddleVelocity - step * 208 / brakeTime);
        } else {
            paddleVelocity = Math.min(0, paddleVelocity + step * 208 / brakeTime);
        }
        movePaddle(paddle.x + paddleVelocity * step / 1000);
        if (paddleMode != -1) {
            switch (paddleMode) {
                case 2:
                    fireBars(12, 269);
                    break;
                case 8:
                    if ((inputMask & 0x10) != 0) {
                        for (int k = 0; k < activeBalls; k++) {
                            if (ballTypes[k] == 9) {
                                spawnBlast(balls[k].x, balls[k].y, 3);
                                setBallType(k, 10);
                            }
                        }
                        if (++launchCount == 5) {
                            clearPaddleMode();
                        }
                    }
                    break;
                case 9:
                    if (paddleModeTimer <= 4000 && paddleEffect.animId != 291) {
                        paddleEffect.play(291, 291);
                    }
                    if ((inputMask & 0x10) != 0) {
                        // steer every ball towards the paddle
                        for (int k = 0; k < activeBalls; k++) {
                            final int toX = paddle.x - balls[k].x;
                            final int toY = paddle.y - (balls[k].y + 2);
                            final int dist;
                            final int angle;
                            if ((dist = isqrt(toX * toX + toY * toY)) > 0
                                    && (angle = acosDegrees((toX << 10) / dist)) > 0 && angle < 180) {
                                setAngle(k, angle);
                            }
                        }
                    }
                    break;
                case 14:
                    if ((inputMask & 0x10) != 0) {
                        fireBars(13, 275);
                        clearPaddleMode();
                    }
                    break;
                default:
                    break;
            }
            if (paddleModeTimer >= 0 && (paddleModeTimer = Math.max(0, paddleModeTimer - delta)) == 0) {
                clearPaddleMode();
            }
        }
        if (gameMode == 4 && elapsedMs >= nextFlashTime && bricksLeft > 0) {
            nextFlashTime = elapsedMs + randomDelay(2000, 3000);
            final int count = Math.min(3, bricksLeft);
            // pick distinct random breakable bricks in ascending order
            for (int k = 0; k < count; k++) {
                flashPicks[k] = randomInt(bricksLeft);
                for (int j = 0; j < k; j++) {
                    if (flashPicks[k] == flashPicks[j]) {
                        flashPicks[k] = (flashPicks[k] + 1) % bricksLeft;
                        j = -1;
                    }
                }
                for (int j = k; j > 0 && flashPicks[j] < flashPicks[j - 1]; j--) {
                    final int swap = flashPicks[j];
                    flashPicks[j] = flashPicks[j - 1];
                    flashPicks[j - 1] = swap;
                }
            }
            int picked = 0;
            int seen = 0;
            int cell = -2;
            while (true) {
                cell += 2;
                if (isBreakable(cell)) {
                    if (seen == flashPicks[picked]) {
                        int first = cell;
                        if (cellKinds[cell] == -2) {
                            first--;
                        }
                        final Animation flash;
                        if ((flash = spawnBrickAnimation(first, 327, -1)) != null && flash.isPlaying()) {
                            flash.frameTime -= picked * flash.frameDurations[0];
                        }
                        picked++;
                    }
                    seen++;
                    if (picked >= count) {
                        break;
                    }
                }
            }
        }
        if (gameMode == 4 && elapsedMs >= nextSideAnimationTime) {
            final int side = randomInt(2);
            nextSideAnimationTime = elapsedMs + randomDelay(2000, 3000);
            messageLabel.play(116 + (side << 1), 117 + (side << 1));
        }
    }

    private static boolean transitionFinished() {
        if (paddle.animId == paddle.queuedAnimId && paddleEffect.animId == paddleEffect.queuedAnimId) {
            for (int k = 0; k < activeBalls; k++) {
                if (balls[k].animId != balls[k].queuedAnimId) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Skips the level intro and starts play.
    private static void skipIntro() {
        logoSprite.reset();
        logoSprite.y = gridHeight;
        hudLabel.play(110, 110);
        pendingState = 3;
        introSkipped = true;
    }

    //  Drawing helpers

    private static void positionBars(int centerX) {
        if (paddleMode == 14) {
            leftBar.x = centerX;
        } else {
            // two bars on either side of the given x
            leftBar.x  = centerX - paddleWidth / 2 + 2;
            rightBar.x = centerX + paddleWidth / 2 - 2;
        }
    }

    /**
     * Draws back to front: trails, brick animations, score bar, capsules, effects, then border,
     * paddle, bars and balls. drawLow goes to every draw call, and most calls also get !drawLow as
     * the third argument.
     */
    private static void drawScene(Graphics g, boolean drawLow) {
        int i;

        // ── trails on balls whose speed entry is 0 ───────────────────────────
        if (gamePhase > 4) {
            for (i = 0; i < activeBalls; i++) {
                if (ballSpeeds[i] == 0
                        && (paddleMode == 3 || (flags & 8) != 0)
                        && !drawLow) {
                    // 5 trail copies stepping along the slot's angle
                    int speed   = isqrt(screenWidth * screenWidth + screenHeight * screenHeight);
                    int baseA   = bounceAngle(5, i);
                    int dx      = sinFixed(baseA + 90);
                    int dy      = sinFixed(baseA);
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

        // ── brick animations ──────────────────────────────────────────────────
        // gamePhase 1: only playing ones at or below stateTimer / 40 drawn as frame 288
        //               2: playing ones above that line animated, the rest as frame 288
        //               3+: all animated
        if (gamePhase == 1) {
            for (i = 0; i < 30; i++)
                if (brickAnimations[i].isPlaying() && (brickAnimations[i].y / 4) >= (stateTimer / 40))
                    Animation.drawFrame(g, 288, brickAnimations[i].x, brickAnimations[i].y, 0);
        } else if (gamePhase == 2) {
            for (i = 0; i < 30; i++) {
                if (brickAnimations[i].isPlaying()) {
                    if ((brickAnimations[i].y / 4) < (stateTimer / 40))
                        brickAnimations[i].draw(g, drawLow, !drawLow);
                    else
                        Animation.drawFrame(g, 288, brickAnimations[i].x, brickAnimations[i].y, 0);
                }
            }
        } else {
            for (i = 0; i < 30; i++)
                brickAnimations[i].draw(g, drawLow, !drawLow);
        }

        // ── scorebar (drawn just over the ball pool) ──────────────────────────
        logoSprite.draw(g, drawLow, true);

        // ── capsules (5 slots) ────────────────────────────────────────────────
        for (i = 0; i < 5; i++)
            bonusDrops[i].draw(g, drawLow, !drawLow);

        // ── effects (15 slots) ────────────────────────────────────────────────
        for (i = 0; i < 15; i++)
            explosions[i].draw(g, drawLow, !drawLow);

        // Border, paddle, bars and bottom bar share one visibility test. Before paddleHiddenUntil
        // they show only while the remaining ms mod 2000 is under 200. For example, 4150
        // remaining gives 150 and they are drawn, while 3500 gives 1500 and they are hidden.
        if (gamePhase >= 3) {
            // blink before paddleHiddenUntil, steady afterwards
            if (elapsedMs >= paddleHiddenUntil || (paddleHiddenUntil - elapsedMs) % 2000 < 200) {
                paddleEffect.draw(g, drawLow, !drawLow);

                paddle.draw(g, drawLow, !drawLow);

                // These mode checks match positionBars. Mode 14 places and draws only leftBar, and
                // mode 2 places and draws both bars.
                if (paddleMode == 2 || paddleMode == 14)
                    leftBar.draw(g, drawLow, !drawLow);
                if (paddleMode == 2)
                    rightBar.draw(g, drawLow, !drawLow);

                if (twinPaddle) {
                    paddleEffectOverlay.draw(g, drawLow, !drawLow);
                    upperPaddle.draw(g, drawLow, !drawLow);
                }
            }

            for (i = 0; i < activeBalls; i++) {
                // In gamePhase 8, balls with a queued animation are skipped during even
                // half-seconds of stateTimer. For example, 0–499 ms hides them and 500–999 shows
                // them.
                if (gamePhase == 8 && (stateTimer / 500) % 2 == 0
                        && balls[i].queuedAnimId != -1)   // blink balls with a queued animation
                    continue;
                balls[i].draw(g, drawLow, !drawLow);
            }
        }
    }

    /**
     * Marks three dirty rectangles around the score bar: its animated area 100 px wide at x 4, and
     * two 4 px strips at x 0 and x 100 that are hudRowY tall, starting at logoSprite.y +
     * bottomMargin. It then places the HUD 18 px below that start.
     */
    private static void layoutHud() {
        int sbAnimTop = logoSprite.y + logoSprite.minY;
        int sbAnimH   = logoSprite.getHeight();
        addDirtyRect(4, sbAnimTop, 100, sbAnimH);
        int sbBottom = logoSprite.y + bottomMargin;
        addDirtyRect(0,   sbBottom, 4, hudRowY);   // left boundary strip
        addDirtyRect(100, sbBottom, 4, hudRowY);   // right boundary strip
        hudTop    = sbBottom + 18;
        hudHeight = hudRowY;
    }

    /**
     * Returns -1 when the slot's animation has stopped or is animId 107. Otherwise it returns the
     * stored brickAnimCells entry.
     */
    private static int getCellValue(int slot) {
        Animation slotAnim = brickAnimations[slot];
        return (!slotAnim.isPlaying() || slotAnim.animId == 107)
                ? -1
                : brickAnimCells[slot];
    }

    /**
     * Integer percentage that truncates, so 7 of 9 gives 77. It returns 0 when bricksTotal is 0 to
     * avoid dividing by zero.
     */
    private static int getRemainingPercent() {
        return (bricksTotal == 0) ? 0 : (bricksLeft * 100 / bricksTotal);
    }

    /**
     * Starts the 45 timer and requests state 1 through nextState.
     */
    private static void initLevel() {
        pushState(45);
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
     * Does nothing when soundEnabled is false or resId is 0. Otherwise it stops the previous player
     * first, so only one currentPlayer exists at a time.
     */
    private static void playSound(int resId, int repeatCount) {
        if (!soundEnabled || resId == 0) return;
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
        int chunkLength;
        while (msg.length() > 0) {
            // Extends the chunk while the next prefix is still narrower than screenWidth - 4. That
            // prefix is measured with textFont, not by character count.
            for (chunkLength = 0;
                    chunkLength < msg.length()
                    && textFont.stringWidth(msg.substring(0, chunkLength + 1)) < screenWidth - 4;
                    chunkLength++)
                ;
            debugLines[debugIndex] = msg.substring(0, chunkLength);
            debugIndex = (debugIndex + 1) % debugLines.length;
            msg = msg.substring(chunkLength);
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

        val = getTrimmedProperty(instance, "Glu-Sprint_Enable");
        if (val != null && val.equals("true")) sprintEnabled = true;

        appVersion = getTrimmedProperty(instance, "MIDlet-Version");
        if (appVersion == null) appVersion = "0.0.0";

        val = getTrimmedProperty(instance, "Glu-Softkey-Reverse");
        GameCanvas.setSoftkeysReversed(parseBoolean(val));

        val = getTrimmedProperty(instance, "Glu-Ignore-Notify");
        ignoreNotify = parseBoolean(val);

        // demo config
        val = getTrimmedProperty(instance, "Glu-Demo-Enabled");
        if (val != null) {
            wapType = Integer.parseInt(getTrimmedProperty(instance, "Glu-Wap-Type"));
            demoUrl  = getTrimmedProperty(instance, "Glu-Demo-URL");
            if (wapType != 0) {
                if (demoUrl != null && val.equals("true")) demoMode = true;
                else wapType = 0;
            }
        }
        if (demoMode) {
            val = getTrimmedProperty(instance, "Glu-Demo-Time-Limit");
            // Demo limits default to 60000, 5 and 3 when their keys are absent.
            demoTimeLimit = (val == null) ? 60000 : Integer.parseInt(val);
            val = getTrimmedProperty(instance, "Glu-Demo-Game-Limit");
            demoGameLimit = (val == null) ? 5 : Integer.parseInt(val);
            val = getTrimmedProperty(instance, "Glu-Demo-Play-Limit");
            playLimit = (val == null) ? 3 : Integer.parseInt(val);
        }

        val = getTrimmedProperty(instance, "Glu-Canvas-Variance");
        if (val != null) Integer.parseInt(val);
        
        try {
            // Re-reads the wap type. The upsell URL and flag are fetched only when it equals
            // wapTypeUpsell. Any exception clears linkLabel, wapType and linkUrl together.
            wapType = Integer.parseInt(getTrimmedProperty(instance, "Glu-Wap-Type"));
            if (wapType == 0) {
                linkLabel = null;
            } else {
                if (wapType == wapTypeUpsell) {
                    linkUrl      = getTrimmedProperty(instance, "Glu-Upsell-URL");
                    upsellEnabledValue = getTrimmedProperty(instance, "Glu-Upsell-Enabled");
                }
                if (linkUrl == null || !upsellEnabledValue.equals("true"))
                    wapType = 0;
            }
        } catch (Exception e) {
            linkLabel = null;
            wapType   = 0;
            linkUrl  = null;
        }
        
        val = getTrimmedProperty(instance, "Glu-Wap-Menu");
        // Runs after the try block, so a non-empty wap menu value sets linkLabel even where the
        // block above cleared it.
        linkLabel = (val != null && val.length() > 0) ? val.toCharArray() : null;
        
        vibrationUnsupported    = parseBoolean(getTrimmedProperty(instance, "Glu-No-Vibration"));
        optionsDisabled   = parseBoolean(getTrimmedProperty(instance, "Glu-No-Settings"));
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
        if (val != null) idleThreshold = Integer.parseInt(val);

        getTrimmedProperty(instance, "Glu-Sound-Type");

        val = getTrimmedProperty(instance, "Glu-Locale");
        // An absent locale reads as "en". Only "multi" changes state, and difficulty is always
        // reset to 0.
        if (val == null) val = "en";

        if (val.equals("multi")) multiLocale = true;
        languageIndex = 0;
    }

    //  Save / Load
    // Record layout: [version byte = 17][vibration bool][game data], zero-padded to 256 bytes
    private static void resetSettings() {
        vibrateOn = true;

        hasSavedGame = false;
        multiplierHintSeen  = false;

        seenBonusMask  = 0;
        maxLevelReached  = 0;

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
                    System.out.println("Language: " + languageIndex);
                    System.out.println("Sound: "    + soundEnabled);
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
     * Stops sound first, then hands url to GameCanvas.launchUrl with instance.
     */
    private static void openUrl(String url) {
        stopSound();
        GameCanvas.launchUrl(instance, url);
    }

    /**
     * Matches the configured codes with either sign. When GameCanvas.softkeysReversed is set
     * (readAppProperties passes the softkey-reverse value to setSoftkeysReversed), left and right
     * commands are swapped. It returns false for other keys so the caller can handle them.
     */
    protected static boolean handleKey(int keyCode) {
        Command c = null;
        if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
            c = GameCanvas.softkeysReversed ? rightCommand : leftCommand;
        } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
            c = GameCanvas.softkeysReversed ? leftCommand : rightCommand;
        } else { return false; }
        handleCommand(c);
        return true;
    }

	public static void paint(Graphics g) {
		if (!paintPending) {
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
					if (idleThreshold > 0) {
						boolean wasActive = suspended;
						GameCanvas.pauseIfLate(deltaTime);
						// Resumes only when pauseIfLate turned suspended from false to true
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
						// Each nonzero pendingSound flips hasLevelEnd and clears currentPlayer on
						// every second occurrence, plays the sound when enabled, and is then
						// consumed.
						if (pendingSound != 0) {
							if (hasLevelEnd) {
								currentPlayer = null;
								hasLevelEnd = false;
							} else {
								hasLevelEnd = true;
							}
							if (soundEnabled && pendingSound != 0) playSound(pendingSound, 1);
							pendingSound = 0;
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
									applyPending();
									buildScreen();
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
									if (idleThreshold > 0) {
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
						// While isDirty and active are both set, keys go to updateDialog and the
						// state's own update is skipped.
						if (isDirty && active) {
							updateDialog(deltaTime);
						} else {
							switch (state) {
								case 0:
									initGame();
									// State 0 initialises once, picks the first game state from
									// multiLocale and sprintEnabled, and queues the menu for the next tick.
									if (!multiLocale) {
										if (sprintEnabled) {
											setPending(111, 0, 0);
										} else {
											setPending(106, 0, 0);
										}
									} else {
										cachedIds = new int[8];
										cachedObjects = new Object[8];
										cachedCount = 0;
										setPending(110, 0, 0);
									}
									nextState = 1;
									break;
								case 1:
									handleInput(deltaTime);
									break;
								case 2:
									update(deltaTime);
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
			// scrollTop is 1 in menu state 103, and level phase 0, but never state 0.
			if (((nextState != 0 && nextState != 3)
					|| (scrollTop == 1 && menuState == 103)
					|| (state == 2 && gamePhase == 0)) && state != 0) {
				// loading screen
				setSoftKeys(0);
				fillBackground(gf, 0x18065A);
				int y = (screenHeight - lineSpacing) / 2;
				drawText(gf, menuFont, loadChars(1644102022), screenWidth / 2, y - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER);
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
				drawText(gf, menuFont, loadChars(1644102020), screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			} else {
				switch (state) {
					case 0:
						// draw empty state
						gf.setColor(0x000000);
						gf.fillRect(0, 0, screenWidth, screenHeight);
						gf.setColor(0xFFFFFF);
						gf.drawString("...", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
						break;
					case 1:
						paintScreen(gf);
						break;
					case 2:
						if (levelNumber == -1) {
							break;
						}
						// resetDirtyRects queues the whole clip area, so this frame repaints every
						// playfield cell.
						fullRedraw = false;
						hudVisible = false;
						respawned = false;
						redrawNeeded = false;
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
						for (int i = 0; i < dirtyRectCount; i++) {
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
						for (int i = 0, j = 0; i < dirtyRectCount; i++) {
							gf.setColor(0);
							gf.fillRect(dirtyRects[j], dirtyRects[j + 1],
									dirtyRects[j + 2], dirtyRects[j + 3]);
							j += 4;
						}
						dirtyRectCount = 0;
						// drawScene is called with true before the tiles and with false after
						// them, which sets the layering against the tile layer.
						drawScene(gf, true);
						int sky = 0;
						int bottom = 20;
						// Phase 1 hides a growing number of rows from the top and phase 2 raises
						// the bottom limit; e.g. stateTimer 400 gives 400 / 40 = 10 rows.
						switch (gamePhase) {
							case 1:
								sky = Math.max(0, stateTimer / 40);
								break;
							case 2:
								bottom = Math.min(20, stateTimer / 40);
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
							if (gamePhase == 1 || y >= bottom) {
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
						hudLabel.x = 0;
						hudLabel.y = 18 + logoSprite.y;
						hudLabel.draw(gf, false, false);
						if (gamePhase >= 4) {
							int timeout = elapsedMs;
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
								hudTop = screenHeight - cellH;
								hudHeight = cellH;
							}
						}
						gf.setClip(0, 0, screenWidth, screenHeight);
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(0, barY, screenWidth, lineSpacing);
						if (gameMode == 4) {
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
							int w = digitWidth << 2;
							gf.setColor(barColors[levelNumber]);
							gf.fillRect(14 - w / 2, barY, w, lineSpacing);
							drawText(gf, hudFont, appendBuffer, 14, barY, Graphics.TOP | Graphics.HCENTER);
						}
						if (gameMode != 4) {
							int w = digitWidth * 6;
							gf.setColor(barColors[levelNumber]);
							gf.fillRect(14 - w / 2, barY, w, lineSpacing);
							drawText(gf, hudFont, intToChars(score), 14, barY, Graphics.TOP | Graphics.HCENTER);
						}
						int w = digitWidth << 1;
						int x = screenWidth - 1 - 14;
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(x - w / 2, barY, w, lineSpacing);
						// Lives are shown minus one and never below 0.
						drawText(gf, hudFont, intToChars(Math.max(0, life - 1)), x, barY, Graphics.TOP | Graphics.HCENTER);
						int bannerX = screenWidth / 2 - 33;
						gf.setColor(barColors[levelNumber]);
						gf.fillRect(bannerX, barY, 66, lineSpacing);
						if (gamePhase > 8 && bannerTime != -1) {
							// scrolling banner text
							gf.setClip(bannerX, barY, 66, lineSpacing);
							// The banner scrolls 66 pixels for every 3000 units of bannerPos, e.g.
							// bannerPos 1500 gives scroll = 33; it resets once the text has fully
							// passed the left edge.
							int scroll = 66 - bannerPos * 66 / 3000;
							int textX = bannerX + scroll;
							if (scroll <= -bannerTextWidth) {
								bannerPos = 0;
								if (bannerTime == 0) {
									hideBanner();
									if (queuedBannerTime != -1) setBanner(queuedBannerId, queuedBannerTime);
								}
							} else if (bannerTextId != 0) {
								drawText(gf, hudFont, loadChars(bannerTextId), textX, barY, Graphics.TOP | Graphics.LEFT);
							}
							gf.setClip(0, 0, screenWidth, screenHeight);
						} else if (gamePhase == 8) {
							// Phase 8 chooses one of three strings by the elapsed time, switching
							// at 1000 and 2000 ms.
							int id = 1644101949;
							if (stateTimer <= 1000) {
								id = 1644101951;
							} else if (stateTimer <= 2000) {
								id = 1644101950;
							}
							drawText(gf, hudFont, loadChars(id), screenWidth / 2, barY, Graphics.TOP | Graphics.HCENTER);
						} else if (gameMode == 4) {
							drawText(gf, hudFont, intToChars(score), screenWidth / 2, barY, Graphics.TOP | Graphics.HCENTER);
						}
						break;
				}
				if (isDirty) {
					paintDialog(gf);
				}
			}
			if (backBuffer != null) {
				g.drawImage(backBuffer, 0, 0, 0);
			}
			paintPending = false;
		} catch (Exception e) {
			e.printStackTrace();
			logDebug("Ex in Control.paint() (trace=\"null\"): " + e.toString(), true);
			logDebug("State " + menuState, true);
		}
	}

	/**
	 * Sound is stopped and a full redraw forced even when already suspended. The first call
	 * suspends, arms a 500 ms hold and pauseRequested during an active level, and drops the
	 * thread reference.
	 */
	protected static void pauseGame() {
		stopSound();
		resetScroll = (fullRedraw = true);
		if (suspended) return;
		suspended = true;
		if (state == 2 && !isDirty && gamePhase != 0) {
			delayTimer = 500;
			pauseRequested = true;
		}
		isBusy = true;
		inputMaskPrev = 0;
		gameThread = null;
	}

	/**
	 * Does nothing unless suspended. It restores pendingSound in the two listed cases so that
	 * sound plays again, resets the frame clock and starts a new thread on gameCanvas.
	 */
	protected static void resumeGame() {
		if (!suspended) return;
		isBusy = false;
		suspended = false;
		fullRedraw = true;
		if ((lastSound == 721748467 && menuState == 1) || menuState == 105) {
			pendingSound = lastSound;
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
		if ((cmd != null && !cmd.getLabel().trim().equals("")) || menuState == 108 || menuState == 45 || menuState == 44) {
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
	 * GameCanvas.softkeysReversed swaps the sides.
	 */
	private static void drawArrows(Graphics g, SpriteImage spriteImg, int offset) {
		int w = arrowSprite.width / 3;
		int h = arrowSprite.height;
		int right = screenWidth - 1 - w;
		if (leftArrow != -1) {
			spriteImg.drawRegion(g,
					leftArrow * w, 0, w, h,
					GameCanvas.softkeysReversed ? right : 1,
					screenHeight - 1 - 1 + offset,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightArrow != -1) {
			spriteImg.drawRegion(g,
					rightArrow * w, 0, w, h,
					GameCanvas.softkeysReversed ? 1 : right,
					screenHeight - 1 - 1 + offset,
					Graphics.BOTTOM | Graphics.LEFT);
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
		if (playLimit <= 0) return;
		remainingPlays--;
		writeRecord(1, 1, new byte[]{(byte) remainingPlays});
	}

	private static void resetDirtyRects() {
		dirtyRectCount = 0;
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
		if (dirtyRectCount == 30) {
			left = top = dirtyRectCount = 0;
			width = clipWidth;
			height = clipHeight;
		}
		int right = left + width;
		int bottom = top + height;
		int newLeft = Math.max(0, left);
		int newTop = Math.max(0, top);
		int newRight = Math.min(right, clipWidth);
		int newBottom = Math.min(bottom, clipHeight);
		int newWidth = newRight - newLeft;
		int newHeight = newBottom - newTop;
		if (newLeft >= newRight || newTop >= newBottom) return;
		int slot = dirtyRectCount;
		// merge with an existing rectangle that overlaps enough
		for (int i = 0; i < dirtyRectCount; i++) {
			int index = i << 2;
			int curLeft = dirtyRects[index + 0];
			int curTop = dirtyRects[index + 1];
			int curWidth = dirtyRects[index + 2];
			int curHeight = dirtyRects[index + 3];
			int curRight = curLeft + curWidth;
			int curBottom = curTop + curHeight;

			int overlapRight = Math.min(newRight, curRight);
			int overlapLeft = Math.max(newLeft, curLeft);
			int overlapBottom = Math.min(newBottom, curBottom);
			int overlapTop = Math.max(newTop, curTop);
			int overlapWidth = overlapRight - overlapLeft;
			int overlapHeight = overlapBottom - overlapTop;
			if (overlapWidth > 0 && overlapHeight > 0) {
				int sizeSum = curWidth + curHeight + newWidth + newHeight;
				if (overlapWidth + overlapHeight >= sizeSum / 4) {
					slot = i;
					newLeft = Math.min(newLeft, curLeft);
					newTop = Math.min(newTop, curTop);
					newWidth = Math.max(newRight, curRight) - newLeft;
					newHeight = Math.max(newBottom, curBottom) - newTop;
					break;
				}
			}
		}
		dirtyRects[slot << 2] = newLeft;
		dirtyRects[(slot << 2) + 1] = newTop;
		dirtyRects[(slot << 2) + 2] = newWidth;
		dirtyRects[(slot << 2) + 3] = newHeight;
		// A new slot is used only when no merge happened.
		if (slot == dirtyRectCount) {
			dirtyRectCount++;
		}
	}

}
