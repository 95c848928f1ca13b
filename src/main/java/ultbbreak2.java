import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static BreakerCanvas initialScreen;
    private static Displayable currentDisplay;
    private static boolean textDirty;
    private static char[] messageChars;
    private static boolean textWrapped;
    private static boolean textScrolling;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int lineCount;
    private static int pageStartLine;
    private static int linesPerPage;
    private static int textHeight;
    private static int lineHeight;
    private static int scrollOffset;
    private static boolean scrollEnabled;
    private static int scrollStep;
    private static int pageCount;
    private static int currentPage;
    private static boolean arrowsVisible;
    private static Object textImage;
    private static int textColor;
    private static int shadowColor;
    private static int charCount;
    private static char[] textBuffer;
    private static char[] shortBuffer = new char[3];
    private static int textCursor;
    private static String[] textLines;
    private static boolean textReady;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static int menuIndex;
    private static int menuCount;
    private static int[] levelUnlocks;
    private static int[] itemCosts;
    private static int[] levelOffsets;
    private static byte[][] imageData;
    private static byte[] resourceBytes;
    static int[] paletteData;
    static short[] frameWidths;
    static short[] frameHeights;
    static byte[] frameFlags;
    private static byte[] frameImageIndex;
    static SpriteSheet[] spriteSheets;
    static short[][][] frameRects;
    static short[][][] frameOffsets;
    static short[][][] animFrames;
    static short[][][] animTimings;
    static int[][][] animFlags;
    private static int[][][] animCache;
    private static int sheetCount;
    private static int[] ballIndexes;
    private static Object[] cacheObjects;
    private static int cacheCount;
    private static int[] angles;
    private static int[] progressValue;
    private static int[] progressWeight;
    private static int[] progressTotals;
    private static int[] progressBars;
    private static int[] progressSteps;
    private static int bounceCount;
    private static boolean isBusy;
    private static int[] singleIndexBuf;
    private static int missCount;
    private static int[] colorPalette;
    private static int[] cellValues;
    private static boolean loadingShown;
    private static boolean loadingDone;
    private static boolean loadingFailed;
    private static int loadProgress;
    private static int loadTotal;
    public static int levelNumber;
    public static int coinCount;
    private static int resourceIndex;
    private static int resourceCount;
    private static Object loadedResource;
    private static Object[] levelResources;
    private static SpriteSheet backgroundSheet;
    private static SpriteSheet brickSheet;
    private static SpriteSheet ballSheet;
    private static SpriteSheet paddleSheet;
    private static SpriteSheet itemSheet;
    private static SpriteSheet fontSheet;
    private static SpriteSheet hudSheet;
    private static SpriteSheet bossSheet;
    private static boolean resourcesLoaded;
    private static int saveSlot;
    private static int[] savedStateA;
    private static int[] savedStateB;
    private static int[] savedStateC;
    private static char[][] savedNames;
    private static int[] savedScores;
    private static int boardTop;
    private static int boardLeft;
    private static int boardHeight;
    private static int boardWidth;
    private static int cellWidth;
    private static int cellHeight;
    private static int columnCount;
    private static int rowCount;
    private static int brickTotal;
    private static int bricksLeft;
    private static int score;
    private static int highScore;
    private static int lives;
    private static boolean extraLife;
    private static int scoreX;
    private static int scoreY;
    private static int livesX;
    private static int livesY;
    private static boolean hudDirty;
    private static int hudTimer;
    private static String statusText;
    private static String[] menuLabels;
    private static boolean resetScroll;
    private static byte[] cellKinds;
    private static short[] cellFlags;
    private static int cellColumns;
    private static int cellRows;
    private static char[] numberBuffer;
    private static char[] scoreChars;
    private static Random random;
    private static byte[] levelBytes;
    private static int[] levelTable;
    private static int levelStartX;
    private static int levelStartY;
    private static int levelSpacingX;
    private static int levelSpacingY;
    private static int[] brickHits;
    private static int[] brickColors;
    private static short[] brickXs;
    private static short[] brickYs;
    private static byte[] brickTypes;
    private static byte[] brickStates;
    private static byte[] brickTimers;
    private static byte[] brickDrops;
    private static byte[] brickFrames;
    private static byte[] brickLayers;
    private static byte[] brickGroups;
    private static char[] singleChar;
    private static boolean clearRequested;
    private static int[] codeValues;
    private static int[] barColors;
    private static int[] levelThresholds;
    private static int[] timeLimits;
    private static int[] spawnTable;
    private static int[] layoutOffsets;
    private static int[] brickValues;
    private static int decayRate;
    private static int regenRate;
    private static Object activeResource;
    private static int bossThinking;
    private static int bossAiTimer;
    private static int bossNextHit;
    private static int bossLastShot;
    private static int menuSelection;
    private static int menuPage;
    private static int gameMode;
    private static int selectedLevel;
    private static int currentLevel;
    private static int lastLevel;
    private static boolean gamePaused;
    private static int waveTimer;
    private static boolean waveActive;
    private static int waveCount;
    private static int ballSpeed;
    private static int ballDirX;
    private static int ballDirY;
    private static boolean ballStuck;
    private static int stuckTimer;
    private static int ability;
    public static boolean musicOn;
    private static boolean soundOn;
    private static int paddleX;
    private static int paddleWidth;
    private static int paddleTargetX;
    private static int paddleSpeed;
    private static int bossBaseFlags;
    private static int bossLife;
    private static int bossMaxLife;
    private static int bonusTimer;
    private static int flashTimer;
    private static int flashColor;
    private static boolean bossDefeated;
    private static boolean bossVisible;
    private static boolean bossShootsBalls;
    private static int bossX;
    private static int bossY;
    private static int bossDirX;
    private static int bossDirY;
    private static int bossFrame;
    private static int bossTimer;
    private static int bossAttackTimer;
    private static int bossHitTimer;
    private static int powerUpType;
    private static int powerUpTimer;
    private static int powerUpX;
    private static int selectedBall;
    private static int powerUpY;
    private static int laserTimer;
    private static int magnetTimer;
    private static int fieldRight;
    private static int fieldTop;
    private static int boardBottom;
    private static boolean ballLaunched;
    private static boolean roundActive;
    private static boolean roundWon;
    private static boolean roundLost;
    private static boolean levelComplete;
    private static int hudX;
    private static int hudY;
    private static int hudGap;
    private static int hudRowY;
    private static int[] abilityLevels;
    private static int abilityCount;
    private static int hitStreak;
    private static int[] ballXs;
    private static int[] ballYs;
    private static int[] ballVelXs;
    private static int[] ballVelYs;
    private static int[] ballStates;
    private static int[] blockXs;
    private static int[] blockYs;
    private static int[] blockStates;
    private static int blockCount;
    private static int blockTimer;
    private static int blockSpeed;
    private static int[] coinXs;
    private static int[] coinYs;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int comboTimer;
    private static int comboCount;
    private static int multiplier;
    private static int bonusScore;
    private static int bonusX;
    private static int bonusY;
    private static int bonusType;
    private static int bonusFrame;
    private static boolean bonusVisible;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectType;
    private static int[] autopilot;
    private static int[] particleStates;
    private static int[] coinStates;
    private static GameSprite paddle;
    private static GameSprite board;
    private static GameSprite borderSprite;
    private static GameSprite bottomBar;
    private static GameSprite[] balls;
    private static GameSprite[] ballPool;
    private static GameSprite[] coinSprites;
    private static GameSprite[] blockSprites;
    private static GameSprite ceiling;
    private static GameSprite goalLine;
    private static GameSprite powerLabel;
    private static GameSprite boss;
    private static GameSprite hudLabel;
    private static GameSprite messageLabel;
    private static boolean ballReleased;
    private static boolean gameStarted;
    private static int releaseTimer;
    private static boolean autoAdvance;
    private static boolean levelEndPending;
    private static int progressStep;
    private static boolean muted;
    private static boolean vibrateOn;
    private static Player currentPlayer;
    private static Hashtable resourceCache;
    private static Font textFont;
    private static String[] debugLines;
    private static int debugLineCount;
    private static BreakerCanvas canvas;
    private static int state;
    private static int nextState;
    private static int previousState;
    private static boolean displayReady;
    private static ultbbreak2 instance;
    public static int frameDelay;
    private static boolean directShow;
    private static boolean pendingStop;
    private static Display display;
    private static Displayable pendingScreen;
    public static int screenHeight;
    private static int screenWidth;
    private static Image backBuffer;
    private static long lastFrameTime;
    private static long lastTickTime;
    private static Thread loopThread;
    private static Thread gameThread;
    private static boolean timedMode;
    private static int textOffset;
    private static char[] titleChars;
    private static char[] demoChars;
    private static char[] upsellChars;
    private static char[] urlChars;
    private static char[] versionChars;
    private static int textIndex;
    private static int textMode;
    private static int cellLimit;
    private static int cellCounter;
    private static String appTitle;
    private static String demoUrl;
    private static String upsellEnabledValue;
    private static char[] exitChars;
    private static int exitDelay;
    private static int textModeDefault;
    private static int textModeExpected;
    private static int wapTypeUpsell;
    private static boolean firstRun;
    private static boolean boostActive;
    private static boolean gameOverFlag;
    private static boolean skipFrame;
    private static boolean settingsHidden;
    private static boolean doubleBuffer;
    private static String exitMessage;
    private static int cursorFrame;
    private static int cursorTimer;
    private static Command leftCommand;
    private static Command rightCommand;
    private static int leftArrow;
    private static int rightArrow;
    private static int leftCmdPriority;
    private static int rightCmdPriority;
    public static boolean reverseSoftkeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    public static int backKeyCode;
    private static long frameIntervalMs;
    private static long timeoutMs;
    private static int blinkIndex;
    private static int blinkColorIndex;
    private static boolean blinkOn;
    private static int difficulty;
    private static int animTick;
    private static int canvasHeight;
    private static int canvasWidth;
    private static boolean soundOnce;
    private static int remainingCount;
    private static int dirtyCount;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyFrame;
    private static int[] dirtyRects;
    private static boolean[] baseMask;
    private static boolean[] dirtyMask;

    static {
        initBuffer();
        levelUnlocks = new int[4];
        itemCosts = new int[12];
        ballIndexes = new int[8];
        cacheObjects = new Object[8];
        cacheCount = 0;
        angles = new int[3];
        progressValue = new int[3];
        progressWeight = new int[]{20, 10, 70};
        progressTotals = new int[2];
        bounceCount = 0;
        isBusy = false;
        singleIndexBuf = new int[1];
        missCount = 0;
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
        levelResources = new Object[4];
        resourcesLoaded = false;
        int[] availableTypes = {1644101963, 1644101964, 1644101965, 1644101966};
        savedStateA = new int[5];
        savedStateB = new int[5];
        savedStateC = new int[5];
        boardTop = 0;
        boardHeight = 0;
        statusText = "";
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
        barColors = new int[]{};
        levelThresholds = new int[]{};
        timeLimits = new int[]{0, 1, 3, 17, 24};
        spawnTable = new int[]{};
        int[] spawnCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        layoutOffsets = new int[]{1644102002, 1644102003, 1644102004, 1644102005, 1644102006, 1644102007, 1644102008, 1644102009,
                1644102010, 1644102011, 1644102012, 1644102013, 1644102014, 1644102015, 1644102016, 1644102017};
        brickValues = new int[]{1644101971, 1644101972, 1644101973, 1644101974, 1644101975, 1644101976, 1644101977, 1644101978,
                1644101979, 1644101980, 1644101981, 1644101982, 1644101983, 1644101984, 1644101985, 0};
        decayRate = 325;
        regenRate = 25;
        ability = -1;
        abilityLevels = new int[6];
        ballXs = new int[20];
        ballYs = new int[20];
        ballVelXs = new int[20];
        ballVelYs = new int[20];
        ballStates = new int[20];
        blockXs = new int[5];
        blockYs = new int[5];
        blockStates = new int[5];
        coinXs = new int[10];
        coinYs = new int[10];
        autopilot = new int[3];
        particleStates = new int[30];
        coinStates = new int[15];
        paddle = new GameSprite();
        board = new GameSprite();
        borderSprite = new GameSprite();
        bottomBar = new GameSprite();
        balls = new GameSprite[20];
        ballPool = new GameSprite[30];
        coinSprites = new GameSprite[15];
        blockSprites = new GameSprite[5];
        ceiling = new GameSprite();
        goalLine = new GameSprite();
        powerLabel = new GameSprite();
        boss = new GameSprite();
        hudLabel = new GameSprite();
        messageLabel = new GameSprite();
        ballReleased = false;
        gameStarted = false;
        autoAdvance = false;
        for (int i = 0; i < 20; i++) {
            balls[i] = new GameSprite();
        }
        for (int i = 0; i < 30; i++) {
            ballPool[i] = new GameSprite();
        }
        for (int i = 0; i < 15; i++) {
            coinSprites[i] = new GameSprite();
        }
        for (int i = 0; i < 5; i++) {
            blockSprites[i] = new GameSprite();
        }
        levelEndPending = false;
        progressStep = 0;
        muted = true;
        vibrateOn = true;
        currentPlayer = null;
        resourceCache = null;
        textFont = Font.getFont(0, 0, 8);
        debugLines = null;
        String[] stateNames = {"NONE", "MENU", "GAME", "EXIT"};
        state = 0;
        nextState = 0;
        displayReady = true;
        frameDelay = 0;
        pendingStop = false;
        backBuffer = null;
        timedMode = false;
        textOffset = 0;
        textMode = 0;
        appTitle = "";
        demoUrl = "";
        upsellEnabledValue = "";
        textModeDefault = 0;
        textModeExpected = 1;
        wapTypeUpsell = 2;
        firstRun = false;
        boostActive = true;
        gameOverFlag = false;
        skipFrame = true;
        settingsHidden = false;
        doubleBuffer = false;
        reverseSoftkeys = false;
        frameIntervalMs = 33L;
        timeoutMs = 2000L;
        blinkColorIndex = 0;
        canvasHeight = 0;
        canvasWidth = 0;
        soundOnce = false;
        String[] statusMessages = {"Turn the screen to continue", "Tourner à l'écran pour continuer", "Girare lo schermo per continuare", "Weiter: Schalten Sie den Bildschirm", "Gire la pantalla para continuar", "Vire o ecrão para continuar", "Vire a tela para continuar"};
        remainingCount = 0;
        dirtyRects = new int[120];
        baseMask = new boolean[520];
        dirtyMask = new boolean[520];
    }

    public ultbbreak2() {
        try {
            instance = this;
            canvasHeight = (canvas = new BreakerCanvas()).getHeight();
            canvasWidth = canvas.getWidth();
            directShow = true;
            readAppProperties();
            if (BreakerCanvas.softkeysSwapped) {
                leftCmdPriority = 2;
                rightCmdPriority = 1;
            } else {
                leftCmdPriority = 1;
                rightCmdPriority = 2;
            }
            leftCommand = new Command("+", 1, leftCmdPriority);
            rightCommand = new Command("-", 1, rightCmdPriority);
            loadRecordStores(3);
            setScreenSize(canvasWidth, canvasHeight);
            initialScreen = canvas;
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
            if (directShow) {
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
            if (timedMode) {
                if (gameMode == 4 && cellValues[selectedLevel] > 587399602 || cellLimit != 0 && cellCounter >= cellLimit) {
                    initLevel();
                } else {
                    cellCounter++;
                }
            }
            currentLevel = selectedLevel;
            int level;
            resolve: {
                if (gameMode == 4) {
                    // levels are grouped in worlds of 14
                    int world = (currentLevel - 1) / 14 + 1;
                    int cellValue = cellValues[currentLevel];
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
                        level = "".charAt(currentLevel - levelStartIndex(world - 1));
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
            activeResource = levelResources[0];
            if (gameMode == 4) {
                if (classifyCode(selectedLevel) == 0) {
                    for (int index = levelStartIndex((selectedLevel - 1) / 14); index < selectedLevel; index++) {
                        if (classifyCode(index) == 0) {
                            subLevel++;
                        }
                    }
                    subLevel = 0 + subLevel % 3;
                } else {
                    subLevel = 3;
                }
            }
            if (level != levelNumber || subLevel != coinCount) {
                if (level != levelNumber) {
                    levelNumber = level;
                }
                coinCount = subLevel;
                loadLevelData();
            }
            musicOn = false;
            roundActive = true;
            cursorFrame = 0;
            bossThinking = 0;
            bossAiTimer = 0;
            bossNextHit = nextRandom(3000);
            bossLastShot = nextRandom(3000);
            bossVisible = (bossBaseFlags & 1) != 0;
            bossShootsBalls = (bossBaseFlags & 4) != 0;
            waveCount = 0;
            waveActive = false;
            waveTimer = 0;
            hitStreak = 0;
            bonusTimer = 0;
            shakeTimer = 0;
            selectedBall = -1;
            flashTimer = 0;
            borderSprite.reset();
            bottomBar.reset();
            messageLabel.reset();
            hudLabel.play(111, 111);
            hudGap = hudLabel.minY;
            hudRowY = hudLabel.getHeight();
            powerLabel.play(99, 99);
            powerLabel.x = 0;
            powerLabel.y = boardBottom;
            boss.play(283, 283);
            for (int i = 0; i < 30; i++) {
                ballPool[i].reset();
            }
            for (int i = 0; i < 15; i++) {
                coinSprites[i].reset();
            }
            for (int i = 0; i < 5; i++) {
                blockSprites[i].reset();
            }
            loadLevel();
            paddle.y = borderSprite.y = boardBottom - 8 - 4;
            board.y = bottomBar.y = boardBottom - 28 - 4;
            updateBounces();
            if (gameMode == 4) {
                ability = 1;
                return;
            }
            startRound();
        } catch (Exception e) {
        }
    }

    private static void initBuffer() {
        textBuffer = new char[1201];
    }

    // Appends a line break at pos; when a page boundary is reached, moves the last
    // partial line to the next page so that it is not split.
    private static int insertLineBreak(int pos) {
        int lineInPage = lineCount % linesPerPage;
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
}
