/*
 * Runs a numbered-screen menu system for a MIDP game. buildScreen fills a fixed table of text
 * rows, each with a command code, for the current screen number, or opens a Dialog instead.
 * handleKey runs every frame: it reads the Game.keysPressed bitmask, moves the selection or picks
 * a command, and dispatches that command. paint draws the title, arrows and rows from the same
 * shared static state. Screen changes are deferred: setState only records a pending screen, and
 * applyPending copies it in at the start of the next handleKey, which then rebuilds. A five-entry
 * stack of screen, selection and scroll lets pushScreen and popScreen return to earlier menus, and
 * command values above 1000 mean "push screen command minus 1000".
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuManager
{
    /**
     * Set to 2 by screen 11 and to 1 by screen 14, only in the full game, and never reset by
     * buildScreen; screen 43 reads it to choose 13 (when 1) or 9 as its confirm command.
     */
    private static int selectMode;

    /**
     * Parallel stacks indexed by stackDepth, which always points at the next free slot; together
     * they hold at most five saved screen, selection and scroll triples.
     */
    private static int[] savedScreens;
    private static int[] savedSelections;
    private static int[] savedScrolls;
    /**
     * One NUL-terminated character row per visible menu entry; this stays null until allocate runs
     * and again after release.
     */
    private static char[][] lines;
    /**
     * Command code for the row with the same index in lines; handleKey dispatches it when that row
     * is confirmed.
     */
    private static int[] lineCommands;
    /**
     * Current screen number. At 0 paint returns at once, and handleKey's switch matches no case
     * for it.
     */
    public static int screen;
    /**
     * Index into lines of the highlighted row. applyPending restores it, and buildScreen for
     * screens 13, 14 and 16 overrides it.
     */
    public static int selected;
    /**
     * Zero means nothing is queued, so screen 0 itself cannot be requested through setState;
     * applyPending would treat it as no change.
     */
    public static int pendingScreen;
    private static int pendingSelected;
    private static int pendingScroll;
    /**
     * Resource text id of the screen title; 0 means no title is drawn and its width is ignored in
     * layout.
     */
    private static int titleKey;
    /**
     * Widest row content in pixels, computed at the end of buildScreen; paint makes every row
     * maxWidth + 14 wide.
     */
    private static int maxWidth;
    /**
     * How many rows fit between listTop and listBottom at the current lineHeight; clampScroll and
     * paint both rely on it.
     */
    private static int visibleRows;
    private static int topY;
    private static int listTop;
    private static int listBottom;
    public static int scrollOffset;
    /**
     * Milliseconds accumulated since the screen was built or the selection last moved; paint
     * derives the row pulse from it and screen 104 times out on it.
     */
    private static int ticks;
    /**
     * Cleared by buildScreen and set by paint, so screen 100 can wait until it has been drawn once
     * before doing its reload.
     */
    public static boolean painted;
    /**
     * Command run when confirm is pressed while a dialog is open or the list is empty; buildScreen
     * defaults it to 1, which means go back.
     */
    private static int backScreen;
    /**
     * Command run for the second choice of a kind-2 dialog or for the 0x2200000 keys; this also
     * defaults to 1.
     */
    private static int altScreen;
    public static int lineCount;
    /**
     * Number of saved entries in the screen stack; 0 means the current screen is the bottom one.
     */
    private static int stackDepth;
    /**
     * Lets the 0x40 and 0x20 keys fire the selected row's command on screens 4 and 9, marked by a
     * nonzero itemDir.
     */
    private static boolean hasItems;
    /**
     * -1 means digit entry is off. On screen 1 the 0x200 key starts it at 0, and digit keys build
     * a decimal number until it reaches 1000.
     */
    private static int digitInput;
    private static String timeLabel;
    public static boolean statusShown;

    static
    {
        // Five slots for the screen stack; a screen of 0 means nothing is pending at start-up.
        savedScreens = new int[5];
        savedSelections = new int[5];
        savedScrolls = new int[5];
        screen = 0;
        pendingScreen = 0;
        timeLabel = "";
        statusShown = false;
    }

    /**
     * Shown on screen 110 in this order, each mapped to a command from 100 to 105 that handleKey
     * turns into a themeIndex; for example FRANÇAIS gets command 102, which sets themeIndex 1.
     */
    private static final String[] languageNames =
    {
        "ENGLISH", "FRANÇAIS", "ITALIANO", "DEUTSCH", "ESPAÑOL", "PORTUGUÊS"
    };

    public static void allocate()
    {
        // A screen may add at most 13 rows, and each row's visible characters plus the NUL must
        // fit in 30; a row with a suffix needs text length + suffix length + 8 characters plus the
        // terminator.
        lines = new char[13][30];
        lineCommands = new int[13];
    }

    public static void release()
    {
        // After this, addLine would fail on the null table, so allocate must run again before any
        // list screen is built.
        lines = null;
        lineCommands = null;
    }

    // Copies text into the next row; a suffix is appended as "    < suffix >".
    private static void addLine(char[] text, int indexUnused, char[] suffix, int command)
    {
        // The text length decides how many characters are copied; the suffix, when present, is
        // placed right after them.
        int length = CharUtil.length(text);
        char[] line = lines[lineCount];
        System.arraycopy(text, 0, line, 0, length);
        // Terminates rows that have no suffix; when a suffix follows, this slot is overwritten by
        // the first padding space.
        line[length] = 0;
        if (suffix != null)
        {
            int suffixLength = CharUtil.length(suffix);
            // Worked case: text "ABC" (3) with suffix "XY" (2). Four spaces bring length to 7, "<"
            // and a space to 9, the suffix fills 9 and 10, " >" fills 11 and 12, and the NUL lands
            // at 13.
            for (int index = 0; index < 4; index++)
            {
                line[length++] = ' ';
            }
            line[length++] = '<';
            line[length++] = ' ';
            System.arraycopy(suffix, 0, line, length, suffixLength);
            int textLength = length + suffixLength;
            line[textLength++] = ' ';
            line[textLength++] = '>';
            line[textLength] = 0;
        }
        // Stores the command at the row's index and then advances lineCount, which is also the
        // index of the next row to fill.
        lineCommands[lineCount++] = command;
    }

    private static void addItem(int stringId, int command)
    {
        // Looks up the row text by resource id; -1 and null mean no index and no suffix.
        addLine(Resources.getText(stringId), -1, null, command);
    }

    private static void addItemWithText(int stringId, char[] suffix, int command)
    {
        // Used by the options screens to show a switch state after the label, such as the music
        // and effects settings.
        addLine(Resources.getText(stringId), -1, suffix, command);
    }

    public static void pushScreen(int target)
    {
        // Applies any queued change first, so that the screen actually about to show is what gets
        // saved, not the stale current one.
        applyPending();
        savedScreens[stackDepth] = screen;
        savedSelections[stackDepth] = selected;
        savedScrolls[stackDepth] = scrollOffset;
        stackDepth++;
        // The new screen starts at row 0 with no scroll, but it becomes current only at the next
        // applyPending.
        setState(target, 0, 0);
    }

    private static void resetStack()
    {
        // Forcing the depth to 1 and popping once restores the entry saved at depth 0, the bottom
        // of the stack, and leaves the stack empty; an empty stack is left alone.
        if (stackDepth > 0)
        {
            stackDepth = 1;
            popScreen();
        }
    }

    private static void popScreen()
    {
        // Requires stackDepth > 0. Applying first means a pending screen becomes current before
        // the saved one is queued over it.
        applyPending();
        stackDepth--;
        setState(savedScreens[stackDepth],
            savedSelections[stackDepth], savedScrolls[stackDepth]);
    }

    public static void showScreen(int target)
    {
        // Replaces the current screen without saving it, so a later pop skips past it.
        setState(target, 0, 0);
    }

    private static void setState(int nextScreen, int nextSelected, int nextScroll)
    {
        // Nothing visible changes until applyPending. A second call before then overwrites the
        // first, and several command handlers rely on that after a resetStack or popScreen.
        pendingScreen = nextScreen;
        pendingSelected = nextSelected;
        pendingScroll = nextScroll;
    }

    public static void buildScreen()
    {
        // Resets all per-screen state. Any case below that calls Dialog.show reactivates the
        // dialog, and list screens leave it inactive.
        Dialog.active = false;
        CheatFlags.layoutChanged = true;
        painted = false;
        lineCount = 0;
        ticks = 0;
        titleKey = 0;
        hasItems = false;
        // The default back and alternative commands are 1, which pops the stack or, at depth 0,
        // pushes screen 2.
        backScreen = 1;
        altScreen = 1;
        // Empties the shared CharUtil buffer that several cases fill with dialog or row text.
        CharUtil.clear();
        // Passed to Game.setSoftKeys after layout; cases override it with 0, 1 or 2.
        int softKeys = 3;

        switch (screen)
        {
            case 1:
                Settings.play(721814038);
                // Digit entry stays off until the 0x200 key is pressed on this screen.
                digitInput = -1;
                titleKey = 1644101897;
                Settings.load();
                // The full game gets two extra rows. Otherwise one row pushes screen 13 (1013)
                // when SaveData.enabled, or screen 10 (1010) when it is not.
                if (Game.fullGame)
                {
                    addItem(1644102031, 42);
                    addItem(1644102032, 1108);
                }

                if (!Game.fullGame)
                {
                    if (!SaveData.enabled)
                    {
                        addItem(1644101900, 1013);
                    }
                    else
                    {
                        addItem(1644101900, 1010);
                    }
                }
                // The row appears only when there is both a label and a nonempty continue key; its
                // command 1101 pushes screen 101, and paint blinks it and gives it its own color.
                if (Game.continueLabel != null && !Game.continueKey.equals(""))
                {
                    addLine(Game.continueLabel, -1, null, 1101);
                }
                if (!Game.hidesNewGame)
                {
                    addItem(1644101901, 1004);
                }

                addItem(1644101902, 1017);
                addItem(1644101911, 1008);
                // Command 1 at depth 0 pushes screen 2, which is this menu's exit dialog.
                addItem(1644101903, 1);
                break;
            case 2:
                Dialog.show(Resources.getText(1644101903), Resources.getText(1644101935), 2);
                // Confirming the dialog runs command 2, which calls Game.navigate(3); choosing its
                // second option runs the default altScreen 1, which goes back.
                backScreen = 2;
                break;
            case 3:
                titleKey = 1644101904;
                addItem(1644101905, 6);
                if (!Game.hidesNewGame)
                {
                    addItem(1644101901, 1009);
                }
                addItem(1644101902, 1017);
                addItem(1644101897, 1005);
                // The 0x2200000 keys or a second dialog choice run command 6, which pops and
                // finishes the level.
                altScreen = 6;
                break;
            case 4:
            case 9:
                titleKey = 1644101901;
                // hasItems lets left and right flip the switch rows as well as confirm. Screen 9
                // is the same list without the final push-screen-6 row.
                hasItems = true;
                addItemWithText(1644101907,
                    Resources.getText(Audio.musicOn ? 1644101895 : 1644101896), 7);
                if (!Game.sfxLocked)
                {
                    addItemWithText(1644101908,
                        Resources.getText(Audio.sfxOn ? 1644101895 : 1644101896), 8);
                }
                if (screen == 4)
                {
                    addItem(1644101909, 1006);
                }
                hasItems = true;
                break;
            case 5:
                Dialog.show(Resources.getText(1644101910), Resources.getText(1644101936), 2);
                // Confirming this dialog runs command 3, and screen 6's dialog below runs command
                // 5.
                backScreen = 3;
                break;
            case 6:
                Dialog.show(Resources.getText(1644101909), Resources.getText(1644101938), 2);
                backScreen = 5;
                break;
            case 7:
                Dialog.show(Resources.getText(1644101893), Resources.getText(1644101939), 1);
                break;
            case 8:
                // Builds the dialog body in the shared buffer: resource text, a blank line, a
                // label followed by Game.version, and more text; debug builds append one more
                // paragraph.
                CharUtil.appendText(1644101969);
                CharUtil.appendChar('\n');
                CharUtil.appendChar('\n');
                CharUtil.appendText(1644101967);
                CharUtil.appendChar(' ');
                CharUtil.appendString(Game.version);
                CharUtil.appendChar('\n');
                CharUtil.appendChar('\n');
                CharUtil.appendText(1644101968);
                if (Game.debugBuild)
                {
                    CharUtil.appendChar('\n');
                    CharUtil.appendChar('\n');
                    CharUtil.appendString("$Name:  $");
                    CharUtil.appendChar('\n');
                    CharUtil.appendChar('\n');
                    CharUtil.appendText(1644101970);
                }
                Dialog.show(Resources.getText(1644101911), CharUtil.buffer, 0);
                softKeys = 2;
                break;
            case 10:
                titleKey = 1644101900;
                // The same two rows lead to different commands in the full game: 1042 pushes
                // screen 42.
                addItem(1644101898, Game.fullGame ? 1042 : 4);
                addItem(1644101899, Game.fullGame ? 16 : 1021);
                break;
            case 11:
                titleKey = 1644101913;
                if (Game.fullGame)
                {
                    // Later read by screen 43 to choose where confirming returns.
                    selectMode = 2;
                }
                addItem(1644101914, 15);
                addItem(1644101915, Game.fullGame ? 1042 : 15);
                addItem(1644101916, Game.fullGame ? 1042 : 15);
                break;
            case 12:
                titleKey = 1644101913;
                addItem(1644101917, Game.fullGame ? 1043 : 9);
                addItem(1644101918, Game.fullGame ? 1042 : 10);
                addItem(1644101919, Game.fullGame ? 1042 : 11);
                addItem(1644101920, Game.fullGame ? 1042 : 12);
                break;
            case 13:
                titleKey = 1644101921;
                // One row per save slot, labelled with a resource word and the number 1 to 5.
                // Reachable slots get command 14, which opens that group's level list; others get
                // command 17, which shows a locked message.
                for (int index = 0; index < 5; index++)
                {
                    CharUtil.clear();
                    CharUtil.appendText(1644101923);
                    CharUtil.appendChar(' ');
                    CharUtil.appendNumber(index + 1);
                    if (SaveData.isReachable(index))
                    {
                        addLine(CharUtil.buffer, -1, null, 14);
                        // Each reachable slot overwrites selected, so when the condition holds the
                        // last reachable slot ends up highlighted.
                        if (!SaveData.isComplete())
                        {
                            selected = index;
                        }
                    }
                    else
                    {
                        addLine(CharUtil.buffer, -1, null, 17);
                    }
                }
                break;
            case 14:
            {
                if (Game.fullGame)
                {
                    selectMode = 1;
                }
                titleKey = 1644101922;
                int level;
                int last;
                // Walks from CheatFlags.level up to, but not including, the start of the next
                // group, producing one row per cell whose type is not 1.
                for (level = CheatFlags.level, last = SkillLevels.groupStart(SkillLevels
                    .groupOf(level) + 1); level < last; level++)
                {
                    int cellType = SkillLevels.cellType(level);
                    CharUtil.clear();
                    switch (cellType)
                    {
                        case 0:
                            CharUtil.appendText(1644101924);
                            CharUtil.appendChar(' ');
                            // Type-0 cells are numbered by position in the group; for example a
                            // cell with indexInGroup 2 is labelled with 3.
                            CharUtil.appendNumber(SkillLevels.indexInGroup(level) + 1);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            CharUtil.appendText(1644101927);
                            CharUtil.appendChar(' ');
                            // Types 2 to 4 get the second label word with the number cellType - 1,
                            // so type 4 shows 3. Any other type except 1 gets an empty label but
                            // still gets a row.
                            CharUtil.appendNumber(cellType - 2 + 1);
                            break;
                        default:
                            break;
                    }
                    // Type-1 cells get no row, so row indices differ from cell offsets;
                    // nextSelectable skips type-1 cells the same way to map a row back to its
                    // cell.
                    if (cellType != 1)
                    {
                        boolean available = SaveData.canUse(level);
                        // In the full game only levels 0 and 1 can stay available.
                        if (Game.fullGame && level > 1)
                        {
                            available = false;
                        }
                        if (available && !SaveData.isComplete())
                        {
                            // lineCount is the index of the row about to be added, so the last
                            // available row becomes selected.
                            selected = lineCount;
                        }
                        addLine(CharUtil.buffer, -1, null,
                            available ? (Game.fullGame ? 1043 : 13) : 17);
                    }
                }
                break;
            }
            case 16:
                // Screen 16 takes its selection from CheatFlags and then, like 15, builds no rows;
                // handleKey ignores keys on both, and paint stops before the list.
                selected = CheatFlags.takeSelection();
                // fall through
            case 15:
                softKeys = 2;
                break;
            case 17:
                titleKey = 1644101902;
                // Each row pushes another screen: 18, 20 and 19.
                addItem(1644101987, 1018);
                addItem(1644101986, 1020);
                addItem(1644101989, 1019);
                break;
            case 18:
                // With a save game the body gets a blank line and two more resource texts after
                // the first paragraph.
                if (Game.hasSaveGame)
                {
                    CharUtil.appendText(1644101988);
                    CharUtil.appendChar('\n');
                    CharUtil.appendChar('\n');
                    CharUtil.appendText(1644101969);
                    CharUtil.appendChar(' ');
                    CharUtil.appendText(1644102000);
                }
                else
                {
                    CharUtil.appendText(1644101988);
                }
                Dialog.show(Resources.getText(1644101987), CharUtil.buffer, 0);
                softKeys = 2;
                break;
            case 19:
                Dialog.show(Resources.getText(1644101989), Resources.getText(1644101990), 0);
                softKeys = 2;
                break;
            case 20:
            {
                boolean first = true;
                CharUtil.clear();
                // Joins each nonzero CheatFlags.values entry as a resource text id, separated by a
                // blank line; first keeps the separator off the front. If every entry is 0 the
                // dialog body is empty.
                for (int index = 0; index < CheatFlags.values.length; index++)
                {
                    if (CheatFlags.values[index] != 0)
                    {
                        if (!first)
                        {
                            CharUtil.appendString("\n\n");
                        }
                        CharUtil.appendText(CheatFlags.values[index]);
                        first = false;
                    }
                }
                Dialog.show(Resources.getText(1644101986), CharUtil.buffer, 0);
                softKeys = 2;
                break;
            }
            case 21:
                Dialog.show(Resources.getText(1644101899), Resources.getText(1644101937), 2);
                // Confirming runs command 16, which replaces the top of the stack with screen 13.
                backScreen = 16;
                break;
            case 22:
                // Screens 22 to 25 are untitled kind-1 messages, pushed by command 17 for locked
                // slots and levels.
                Dialog.show(null,
                    Resources.getText(1644101931), 1);
                break;
            case 23:
                Dialog.show(null,
                    Resources.getText(1644101932), 1);
                break;
            case 24:
                Dialog.show(null,
                    Resources.getText(1644101933), 1);
                break;
            case 25:
                Dialog.show(null,
                    Resources.getText(1644101934), 1);
                break;
            case 40:
                backScreen = 40;
                Dialog.show(null, null, 2);
                break;
            case 41:
                altScreen = 41;
                Dialog.show(null, null, 0);
                softKeys = 2;
                break;
            case 42:
                Game.hintText = Resources.getText(1644102036);
                Dialog.show(null, Game.hintText, 0);
                softKeys = 2;
                break;
            case 43:
                if (Game.score <= 0 && Game.hits != 0)
                {
                    // When score is not positive and hits is nonzero, confirming pushes screen 41
                    // (1041) if there is no continue key, or runs command 40 otherwise; the second
                    // choice runs 41.
                    backScreen = Game.continueKey.equals("") ? 1041 : 40;
                    altScreen = 41;
                    Dialog.show(Game.resultTitle, Game.resultBody, 2);
                }
                else
                {
                    // Otherwise confirming returns to the slot list 13 when selectMode is 1, or to
                    // options screen 9 in any other case.
                    if (selectMode == 1)
                    {
                        backScreen = 13;
                    }
                    else
                    {
                        backScreen = 9;
                    }
                    Dialog.show(null, CharUtil.format(String.valueOf((char[]) null)
                        , new String[]{Integer.toString(Game.score)})
                        .toCharArray(), 2);
                }
                break;
            case 45:
                // No soft keys and no list; handleKey waits for the 0x200000 key and then pops
                // back.
                softKeys = 0;
                Resources.getText(1644102039);
                Game.resultTitle = Resources.getText(1644102043);
                statusShown = true;
                break;
            case 100:
                Dialog.show(Resources.getText(1644102025),
                    Resources.getText(1644102024), 0);
                // After this screen is first painted, handleKey reloads settings and resources and
                // queues screen 1.
                Dialog.closed = true;
                backScreen = 0;
                altScreen = 0;
                softKeys = 0;
                break;
            case 101:
                Dialog.show(Game.continueLabel,
                    Resources.getText(1644101999), 2);
                // Confirming runs command -3, which opens Game.continueKey as a route.
                backScreen = -3;
                break;
            case 102:
                Dialog.show(Game.continueLabel,
                    Resources.getText(570360066), 0);
                softKeys = 2;
                break;
            case 103:
                // Drops the transition frames and settings data. Any key then restores the normal
                // layout and moves on to screen 100.
                Transition.frames = null;
                Transition.frame = null;
                Settings.release();
                Settings.unload();
                softKeys = 0;
                break;
            case 104:
                // A blank hold screen: handleKey leaves it after 2500 ms or on any key.
                softKeys = 0;
                break;
            case 105:
                // Switches Game to the intro layout at the canvas size before starting the
                // animation that handleKey steps through Transition phases.
                Config.introLayout = true;
                Game.setSize(Game.canvas.getWidth(), Game.canvas.getHeight());
                Settings.play(721814031);
                Settings.reset();
                Transition.reset();
                softKeys = 0;
                break;
            case 106:
                Dialog.show(Resources.getText(1644102029),
                    Resources.getText(1644102030), 2);
                // Both answers go to screen 105: the second choice (-2) turns music off and
                // confirming (-1) turns it on.
                altScreen = -2;
                backScreen = -1;
                softKeys = 1;
                break;
            case 107:
            {
                char[] text = Resources.getText(1644102036);
                Dialog.show(Resources.getText(1644102031), text,
                    0);
                softKeys = 2;
                break;
            }
            case 108:
            {
                softKeys = 0;
                Game.titleLeft = Resources.getText(1644102042);
                Game.titleRight = Resources.getText(1644102040);
                String prefix = "";
                String suffix = "";
                // Each part is filled only when its value is positive. The time is shown in whole
                // seconds, so timeMs 12345 puts "12" in place of %0s, while bonusMs goes in
                // unchanged after a leading space.
                if (Game.timeMs > 0)
                {
                    prefix = CharUtil.replace(String.valueOf(Resources.getText(1644102037)),
                        "%0s", String.valueOf(Game.timeMs / 1000));
                }
                if (Game.bonusMs > 0)
                {
                    suffix = CharUtil.replace(new StringBuffer().append(" ")
                        .append(String.valueOf(Resources.getText(1644102038)))
                        .toString(), "%0s", String.valueOf(Game.bonusMs));
                }
                timeLabel = new StringBuffer().append(prefix)
                    .append(suffix).toString();
                statusShown = true;
                Dialog.show(Resources.getText(1644102033), timeLabel
                    .toCharArray(), 0);
                break;
            }
            case 110:
                // Rows use the languageNames order, but the commands are not in that order;
                // DEUTSCH gets 101, which handleKey maps to themeIndex 3.
                addLine(languageNames[0].toCharArray(), -1, null, 100);
                addLine(languageNames[1].toCharArray(), -1, null, 102);
                addLine(languageNames[2].toCharArray(), -1, null, 103);
                addLine(languageNames[3].toCharArray(), -1, null, 101);
                addLine(languageNames[4].toCharArray(), -1, null, 104);
                addLine(languageNames[5].toCharArray(), -1, null, 105);
                softKeys = 1;
                break;
            case 111:
                CharUtil.appendText(1644101969);
                CharUtil.appendChar(' ');
                CharUtil.appendText(1644102000);
                Dialog.show(null, CharUtil.buffer, 0);

                // Command 111 leads on to screen 106.
                altScreen = 111;
                softKeys = 1;
                break;
            default:
                break;
        }

        maxWidth = 0;

        // The slot list is sized by the slot icon width; other lists use the widest row text plus
        // 8 pixels.
        if (screen == 13)
        {
            maxWidth = Math.max(maxWidth, Settings.icons[0].width);
        }
        else
        {
            for (int index = 0; index < lineCount; index++)
            {
                maxWidth = Math.max(maxWidth, Font.getStringWidth(lines[index]) + 8);
            }
        }

        if (screen == 14)
        {
            // Leaves room for a check mark plus 4 pixels on both sides; a 10-pixel mark adds 28.
            maxWidth += (Settings.checkMark.width + 4) << 1;
        }
        // A title wider than every row widens the rows; the slot list keeps its icon width.
        if (titleKey != 0 && screen != 13)
        {
            maxWidth = Math.max(maxWidth, Font.getStringWidth(Resources
                .getText(titleKey)) + 8);
        }

        // The title sits below the title image when there is one, otherwise a third of the way
        // down; the language list starts at the top.
        topY = Settings.titleImage != null ? Settings.titleImage.height : Game.screenHeight / 3;
        if (screen == 110)
        {
            topY = 0;
        }
        // The list area lies between the title line plus the top arrow and the bottom arrow. For
        // example, listTop 80, listBottom 300 and lineHeight 37 give 220 / 37 = 5 visible rows
        // after truncation.
        listTop = topY + Font.getAscent() + 3 + Settings.topArrow.height;
        listBottom = Game.screenHeight - Settings.bottomArrow.height;
        visibleRows = (listBottom - listTop) / lineHeight();
        // Re-fits the scroll to the new row count so the selection set above stays on screen.
        clampScroll();
        Game.setSoftKeys(softKeys);
    }

    public static boolean applyPending()
    {
        // Consuming the request by zeroing pendingScreen makes the true result happen once per
        // queued change; handleKey rebuilds only then.
        if (pendingScreen != 0)
        {
            screen = pendingScreen;
            selected = pendingSelected;
            scrollOffset = pendingScroll;
            pendingScreen = 0;
            return true;
        }
        return false;
    }

    // Cell of the offset-th entry in the current level group, skipping type-1 cells.
    private static int nextSelectable(int offset)
    {
        // Offset 0 returns the group start itself. Example: for a group starting at cell 20 where
        // cell 21 is type 1, offset 1 steps to 21, skips it and returns 22.
        int cell = SkillLevels.groupStart(SkillLevels.groupOf(CheatFlags.level));
        for (; offset > 0; offset--)
        {
            cell++;
            while (SkillLevels.cellType(cell) == 1)
            {
                cell++;
            }
        }
        return cell;
    }

    public static void handleKey(int elapsed)
    {
        int command = 0;
        int itemDir = 0;
        // ticks accumulates here, and moving the selection resets it so the row pulse restarts.
        ticks += elapsed;
        // A screen queued during the last frame becomes current and is rebuilt before any keys are
        // read.
        if (applyPending())
        {
            buildScreen();
        }
        if (Dialog.active)
        {
            Dialog.update(elapsed);
        }

        switch (screen)
        {
            case 1:
                // 0x200 starts a fresh code at 0; codes are only read after that.
                if ((Game.keysPressed & 0x200) != 0)
                {
                    digitInput = 0;
                }
                else if (digitInput != -1)
                {
                    int digits;
                    // The mask covers ten key bits, 0x800 to 0x100000. Each press multiplies by
                    // ten first, so 0x100000 and any combination of bits match no case below and
                    // enter a zero digit.
                    if (((digits = Game.keysPressed & 0x1ff800) != 0))
                    {
                        digitInput *= 10;
                        // each digit key adds its value by falling through the increments
                        switch (digits)
                        {
                            // Falling through, 2048 adds 9 and each higher bit adds one less, down
                            // to 524288 adding 1. Example: 2048, 0x100000, 524288, 2048 give 9,
                            // 90, 901, 9019.
                            case 2048:
                                digitInput++;
                            case 4096:
                                digitInput++;
                            case 8192:
                                digitInput++;
                            case 16384:
                                digitInput++;
                            case 32768:
                                digitInput++;
                            case 65536:
                                digitInput++;
                            case 131072:
                                digitInput++;
                            case 262144:
                                digitInput++;
                            case 524288:
                                digitInput++;
                                break;
                            default:
                                break;
                        }
                        // Once the number has four significant digits it is compared with every
                        // code. Each match flips its bit in cheatMask and plays one of two sounds
                        // by the new bit state, and entry is then switched off whether or not
                        // anything matched.
                        if (digitInput >= 1000)
                        {
                            for (int index = 0; index < CheatFlags.codes.length; index++)
                            {
                                if (digitInput == CheatFlags.codes[index])
                                {
                                    CheatFlags.cheatMask ^= 1 << index;
                                    Settings.play((CheatFlags.cheatMask & 1 << index) != 0
                                        ? 721814035 : 721814037);
                                }
                            }
                            digitInput = -1;
                        }
                    }
                }

                break;
            case 15:
            case 16:
                // Screens 15 and 16 take no list or dialog input here.
                return;
            case 45:
                if ((Game.keysPressed & 0x200000) != 0)
                {
                    // popScreen applies this screen-1 state immediately and then queues the saved
                    // screen over it, so the popped screen is what shows next frame.
                    setState(1, 0, 0);
                    popScreen();
                }
                return;
            case 100:
                // painted is set by the first paint after buildScreen, so the dialog is on screen
                // before the reload runs.
                if (painted)
                {
                    Settings.release();
                    Settings.shutdown();
                    Resources.release();
                    Settings.load();
                    Resources.reload();
                    Game.release();
                    if (Game.fullGame)
                    {
                        Game.releaseFull();
                    }
                    setState(1, 0, 0);
                }
                return;
            case 103:
                if (Game.keysPressed != 0)
                {
                    Config.introLayout = false;
                    Game.setSize(Game.canvas.getWidth(), Game.canvas.getHeight());
                    setState(100, 0, 0);
                }
                return;
            case 104:
            {
                // Waits 2500 ms from the build unless a key comes first.
                if (ticks < 2500 && Game.keysPressed == 0)
                {
                    return;
                }
                setState(103, 0, 0);
                return;
            }
            case 105:
            {
                boolean pressed = Game.keysPressed != 0;
                // Position is reset to the start every frame, so only phase 0 moves it.
                Transition.x = Transition.startX;
                Transition.y = Transition.startY;
                switch (Transition.phase)
                {
                    case 0:
                    {
                        // Capping each step at 200 ms keeps a long stall from jumping most of the
                        // slide-in.
                        Transition.timer += Math.min(elapsed, 200);
                        if (pressed)
                        {
                            Transition.setPhase(3);
                            break;
                        }
                        if (Transition.timer > 1500)
                        {
                            Transition.setPhase(1);
                            break;
                        }
                        // wave runs from -250 to 249 every 500 ms, so y goes from bounce at timer
                        // 0 down to 0 at timer 250. x starts at screenWidth at timer 0 and reaches
                        // screenWidth - travel at timer 1500.
                        int wave = Transition.timer % 500 - 250;
                        Transition.y = Transition.bounce * (wave * wave) / 62500;
                        Transition.x = Game.screenWidth - Transition.travel
                            + Transition.travel * (1500 - Transition.timer) / 1500;
                        Transition.frame = Transition.frames[0];
                        break;
                    }
                    case 1:
                        if (pressed)
                        {
                            Transition.setPhase(3);
                            break;
                        }
                        // Advances one frame each time the clock fires; after the last frame,
                        // phase 2 holds until a key or a tick.
                        if (Clock.tick(1, elapsed))
                        {
                            Transition.timer++;
                        }
                        if (Transition.timer < Transition.frames.length)
                        {
                            Transition.frame = Transition.frames[Transition.timer];
                            break;
                        }
                        Transition.setPhase(2);
                        break;
                    case 2:
                        if (!pressed && !Clock.tick(1, elapsed))
                        {
                            break;
                        }
                        Transition.setPhase(3);
                        break;
                    case 3:
                        // Until a key or a tick, phase 3 grows timer, which paint uses to fill the
                        // progress bar.
                        if (!pressed && !Clock.tick(1, elapsed))
                        {
                            Transition.timer += elapsed;
                            break;
                        }
                        Audio.stop();
                        Transition.phase = 4;
                        break;
                    default:
                        break;
                }
                // Phase 4 is set only by the phase-3 branch above and moves on to screen 103.
                if (Transition.phase == 4)
                {
                    setState(103, 0, 0);
                }
                return;
            }
            case 108:
            {
                // Without a confirm key, only the 0x2200000 keys act here.
                if ((Game.keysPressed & 0x400000) == 0 && (Game.keysPressed & 0x10) == 0)
                {
                    if ((Game.keysPressed & 0x2200000) != 0)
                    {
                        Game.navigate(3);
                    }
                    return;
                }
                // In the full game the stack is popped first, and selected takes the selection
                // saved for the screen below.
                if (Game.fullGame)
                {
                    Dialog.active = false;
                    Game.clearSelection();
                    popScreen();
                    selected = pendingSelected;
                }
                // Offset 0 starts the first cell of the current level group.
                CheatFlags.level = nextSelectable(0);
                resetStack();
                CheatFlags.setLevelMode(4);
                Game.navigate(2);
                return;
            }
            default:
                break;
        }
        if ((Game.keysPressed & 0x100) != 0)
        {
            if (!Dialog.active && lineCount > 0)
            {
                // Adding lineCount before subtracting keeps the result non-negative: with 5 rows,
                // selection 0 wraps to 4.
                selected = (selected + lineCount - 1) % lineCount;
                ticks = 0;
            }
        }
        else if ((Game.keysPressed & 0x80) != 0)
        {
            if (!Dialog.active && lineCount > 0)
            {
                // Wraps from the last row to 0.
                selected = (selected + 1) % lineCount;
                ticks = 0;
            }
        }
        else if ((Game.keysPressed & 0x400010) != 0 && Game.keyCode != -1)
        {
            // Dialogs and empty lists use backScreen, or altScreen when a kind-2 dialog has its
            // second choice (choice 1) active.
            if ((lineCount <= 0) || Dialog.active)
            {
                command = backScreen;
                if (Dialog.kind == 2 && Dialog.choice == 1)
                {
                    command = altScreen;
                }
            }
            else
            {
                command = lineCommands[selected];
            }
        }
        else if ((Game.keysPressed & 0x40) != 0 && hasItems)
        {
            // A nonzero itemDir marks a left or right press, so a row command above 1000 is
            // dispatched as a raw value and matches no case below instead of pushing a screen.
            itemDir = -1;
            command = lineCommands[selected];
        }
        else if ((Game.keysPressed & 0x20) != 0 && hasItems)
        {
            itemDir = 1;
            command = lineCommands[selected];
        }
        else
        {
            // The 0x2200000 keys run altScreen except on screens 106, 110 and 111.
            if ((Game.keysPressed & 0x2200000) != 0 && screen != 106 && screen != 110 && screen != 111)
                command = altScreen;
            else if (screen == 13 && Game.debugBuild)
            {
                if ((Game.keysPressed & 0x200) != 0)
                {
                    // Debug builds can flip cheatOn on the slot list; the list is rebuilt at once
                    // rather than through the pending queue.
                    CheatFlags.cheatOn = !CheatFlags.cheatOn;
                    buildScreen();
                }
            }
        }
        // Keeps the moved selection inside the visible window.
        clampScroll();

        if (command > 1000 && itemDir == 0)
        {
            // Commands above 1000 encode a screen to push; for example 1013 pushes screen 13.
            pushScreen(command - 1000);
            return;
        }

        switch (command)
        {
            case 0:
                break;
            case 1:
                // Back from the bottom of the stack pushes screen 2 instead of popping an empty
                // stack.
                if (stackDepth == 0)
                {
                    pushScreen(2);
                }
                else
                {
                    popScreen();
                }
                break;
            case 2:
                Game.navigate(3);
                break;
            case 3:
                if (CheatFlags.stage == 4)
                {
                    CheatFlags.toggle(true);
                }
                // Dropping one extra level before the pop returns two screens back. In the full
                // game screen 45 is then pushed on top of the restored screen.
                stackDepth--;
                popScreen();
                Settings.hideAll();
                if (Game.fullGame)
                {
                    pushScreen(45);
                }
                break;
            case 4:
                Audio.stop();
                // Unwinds every menu and clears the level before leaving for navigation target 2.
                resetStack();
                CheatFlags.clearLevel();
                Game.navigate(2);
                break;
            case 5:
                Game.resetGame();
                Game.refresh();
                // Moves to screen 7 without saving the current screen.
                setState(7, 0, 0);
                break;
            case 6:
                popScreen();
                CheatFlags.finishLevel();
                Game.navigate(2);
                break;
            case 7:
                Audio.musicOn = !Audio.musicOn;
                if (Audio.musicOn)
                {
                    Settings.play(721814037);
                }
                else
                {
                    Settings.mute();
                }
                // Rebuilds immediately so the switch suffix shows the new state. Selection is kept
                // because buildScreen does not touch it on screens 4 and 9, and ticks 500 starts
                // the pulse at step 2.
                resetScreen();
                Game.refresh();
                break;
            case 8:
                Audio.sfxOn = !Audio.sfxOn;
                if (Audio.sfxOn)
                {
                    // Both branches stop audio; turning effects on also fades in over 200 ms.
                    Audio.stop();
                    Audio.fadeIn(200);
                }
                else
                {
                    Audio.stop();
                }
                resetScreen();
                Game.refresh();
                break;
            case 9:
                if (Game.fullGame)
                {
                    Dialog.active = false;
                    Game.clearSelection();
                }
                // Commands 9 to 12 all unwind the stack and start level mode 0 to 3 in order.
                resetStack();
                CheatFlags.setLevelMode(0);
                Game.navigate(2);
                break;
            case 10:
                resetStack();
                CheatFlags.setLevelMode(1);
                Game.navigate(2);
                break;
            case 11:
                resetStack();
                CheatFlags.setLevelMode(2);
                Game.navigate(2);
                break;
            case 12:
                resetStack();
                CheatFlags.setLevelMode(3);
                Game.navigate(2);
                break;
            case 13:
                Audio.stop();
                if (Game.fullGame)
                {
                    Dialog.active = false;
                    Game.clearSelection();
                    // In the full game the pop happens first, and selected takes the row saved for
                    // the screen below.
                    popScreen();
                    selected = pendingSelected;
                }
                // Maps the row index back to a cell, skipping type-1 cells as the level list does.
                // With cells 20, 22 and 23 listed, row 1 gives cell 22.
                CheatFlags.level = nextSelectable(selected);
                resetStack();
                CheatFlags.setLevelMode(4);
                Game.navigate(2);
                break;
            case 14:
                // The slot row index is used as the group number, and the level list then starts
                // from that group's first cell.
                CheatFlags.level = SkillLevels.groupStart(selected);
                pushScreen(14);
                break;
            case 15:
                // Records the chosen row before pushing screen 12.
                CheatFlags.selectedLevel = selected;
                pushScreen(12);
                break;
            case 16:
                // The pop queues the screen below, and pushScreen applies it before saving it, so
                // screen 13 replaces the top entry.
                popScreen();
                pushScreen(13);
                break;
            case 17:
                switch (screen)
                {
                    case 13:
                        // The fifth slot gets its own locked message; on the level list rows 10
                        // and above get theirs.
                        if (selected == 4)
                        {
                            pushScreen(23);
                        }
                        else
                        {
                            pushScreen(22);
                        }
                        break;
                    case 14:
                        if (selected >= 10)
                        {
                            pushScreen(25);
                        }
                        else
                        {
                            pushScreen(24);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                Game.openRoute(new String((char[]) null));
                break;
            case 41:
                resetStack();
                pushScreen(1);
                break;
            case 42:
                Game.openRoute(Game.pendingRoute);
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                // Maps each language command to a theme index; the table is not in command order,
                // since 101 gives 3 and 102 gives 1.
                switch (command)
                {
                    case 100:
                        Game.themeIndex = 0;
                        break;
                    case 101:
                        Game.themeIndex = 3;
                        break;
                    case 102:
                        Game.themeIndex = 1;
                        break;
                    case 103:
                        Game.themeIndex = 2;
                        break;
                    case 104:
                        Game.themeIndex = 4;
                        break;
                    case 105:
                        Game.themeIndex = 5;
                        break;
                    case 106:
                        Game.themeIndex = 6;
                        break;
                }

                Settings.keepMusic = false;
                Settings.keepSfx = false;
                Settings.clear();
                // The pop inside resetStack only queues a screen, and the setState below
                // overwrites it, so the next screen is 111 with a save game or 106 without.
                resetStack();
                if (Game.hasSaveGame)
                {
                    setState(111, 0, 0);
                }
                else
                {
                    setState(106, 0, 0);
                }
                break;
            case -3:
                Game.openRoute(Game.continueKey);
                break;
            case -2:
                // Both answers of screen 106 go on to the intro animation, differing only in the
                // music setting.
                Audio.setMusic(false);
                setState(105, 0, 0);
                break;
            case -1:
                Audio.setMusic(true);
                setState(105, 0, 0);
                break;
            case 110:
                break;
            case 111:
                setState(106, 0, 0);
                break;
            default:
                break;
        }
    }

    private static void clampScroll()
    {
        // First brings the selection into view: with 4 visible rows and selected 5, scrollOffset
        // becomes 2.
        if (selected < scrollOffset)
        {
            scrollOffset = selected;
        }
        if (selected >= scrollOffset + visibleRows)
        {
            scrollOffset = selected - visibleRows + 1;
        }
        // Then caps the offset so the window never runs past the last row; with fewer rows than
        // fit, max gives 0 and the list does not scroll.
        scrollOffset = Math.min(scrollOffset, Math.max(0, lineCount - visibleRows));
    }

    private static int lineHeight()
    {
        // Row height is the font line height plus 4, or the slot icon height on screen 13, plus
        // 17: paint draws the row 3 pixels shorter to leave a gap. A 16-pixel line gives 37.
        int height = Font.getLineHeight() + 4;
        if (screen == 13)
        {
            height = Settings.icons[0].height;
        }
        return height + 14 + 3;
    }

    /**
     * Draws abs(radius) one-pixel rows, widths 1, 3, 5 and so on, centred on centerX. A positive
     * radius grows downward from y and a negative one upward, so radius 3 at y 10 fills rows 10 to
     * 12. Radius 0 draws nothing.
     */
    public static void fillDiamond(Graphics graphics, int centerX, int y, int radius, int color)
    {
        int row = 0;
        graphics.setColor(color);
        while (radius != 0)
        {
            graphics.fillRect(centerX - row, y, (row << 1) + 1, 1);
            row++;
            if (radius > 0)
            {
                radius--;
                y++;
            }
            else
            {
                radius++;
                y--;
            }
        }
    }

    public static void paint(Graphics graphics)
    {
        // Set before anything else so screen 100 sees that it has been drawn even on its early
        // return.
        painted = true;
        switch (screen)
        {
            case 0:
                return;
            case 45:
                Settings.drawBackground(graphics);
                Font.drawChars(graphics, Settings.font, Resources
                    .getText(1644102039), Config.wide ? 0 : Game.screenWidth, Game.screenHeight, Config.wide ? 36 : 40);
                break;
            case 100:
                Settings.drawBackground(graphics);
                return;
            case 103:
                Settings.drawOverlay(graphics);
                if (Game.fullGame)
                {
                    // In the full game the title text sits just above the three-quarter line,
                    // raised by 1.25 font ascents.
                    int textY = Game.screenHeight * 3 / 4 -
                        (Font.getAscent() + (Font.getAscent() >> 2));
                    Font.drawChars(graphics, Settings.font,
                        Resources.getText(1644102033),
                        Game.screenWidth >> 1, textY, 17);
                }
                // The prompt shows for frames 0 to 8 of every 16, so it blinks.
                if (Game.frame % 16 <= 8)
                {
                    char[] text = Resources.getText(1644102034);
                    // Text wider than the screen is wrapped greedily at spaces; text that fits is
                    // not drawn, and the splash image is drawn instead.
                    if (Font.getStringWidth(text) > Game.screenWidth)
                    {
                        try
                        {
                            Vector wrapped = new Vector();
                            String str = new String(text);
                            // lineStart is where the current line begins, and lastBreak is the
                            // last space at which that line still fit.
                            int lastBreak = 0;
                            int lineStart = 0;
                            while (true)
                            {
                                int nextSpace = str.indexOf(" ", lastBreak + 1);
                                if (nextSpace < 0)
                                {
                                    // At the end of the text, the tail is split once more at
                                    // lastBreak if it is too wide and a break exists.
                                    char[] tail = str.substring(lineStart).trim().toCharArray();
                                    if (Font.getStringWidth(tail) > Game.screenWidth
                                        && lastBreak != lineStart)
                                    {
                                        wrapped.addElement(str.substring(lineStart, lastBreak).trim()
                                            .toCharArray());
                                        wrapped.addElement(str.substring(lastBreak)
                                            .trim().toCharArray());
                                    }
                                    else
                                    {
                                        wrapped.addElement(tail);
                                    }
                                    wrapped.size();
                                    // Lines stack downward from the three-quarter mark, raised if
                                    // needed so the last line stays on screen.
                                    int textY = Math.min(Game.screenHeight * 3 / 4,
                                        Game.screenHeight - Font.getAscent() * wrapped.size()
                                        - 2);
                                    for (int index = 0; index < wrapped.size(); index++)
                                    {
                                        char[] row = (char[]) wrapped.elementAt(index);
                                        Font.drawChars(graphics, Settings.font, row,
                                            Game.screenWidth >> 1, textY, 17);
                                        textY += Font.getAscent();
                                    }
                                    wrapped.removeAllElements();
                                    return;
                                }
                                char[] segment = str.substring(lineStart, nextSpace).trim()
                                    .toCharArray();
                                // A too-wide segment ends the line at lastBreak. The loop then
                                // rescans from lastBreak + 1, so the same space is tested again
                                // against the new line.
                                if (Font.getStringWidth(segment) >= Game.screenWidth)
                                {
                                    // A single word wider than the screen has no earlier break and
                                    // goes on a line of its own.
                                    if (lastBreak <= lineStart)
                                    {
                                        wrapped.addElement(segment);
                                        lastBreak = nextSpace;
                                        lineStart = nextSpace;
                                        continue;
                                    }
                                    wrapped.addElement(str.substring(lineStart, lastBreak)
                                        .trim().toCharArray());
                                    lineStart = lastBreak;
                                    continue;
                                }
                                lastBreak = nextSpace;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Loaded once by themeIndex and cached in Settings.splash; any index
                        // outside 0 to 6 uses the same image as index 0.
                        if (Settings.splash == null)
                        {
                            switch (Game.themeIndex)
                            {
                                case 0:
                                    Settings.splash = Images.load(33554846);
                                    break;
                                case 1:
                                    Settings.splash = Images.load(33554848);
                                    break;
                                case 2:
                                    Settings.splash = Images.load(33554849);
                                    break;
                                case 3:
                                    Settings.splash = Images.load(33554845);
                                    break;
                                case 4:
                                    Settings.splash = Images.load(33554847);
                                    break;
                                case 5:
                                    Settings.splash = Images.load(33554850);
                                    break;
                                case 6:
                                    Settings.splash = Images.load(33554851);
                                    break;
                                default:
                                    Settings.splash = Images.load(33554846);
                            }
                        }
                        if (Settings.splash != null)
                        {
                            Settings.splash.draw(graphics, Game.screenWidth / 2,
                                Game.screenHeight / 2 + Game.screenHeight / 3, 3);
                        }
                    }
                }
                return;
            case 104:
                Background.fill(graphics, 16777215);
                ((SpriteImage) null).draw(graphics, Game.screenWidth / 2,
                    Game.screenHeight / 2, 3);
                return;
            case 105:
            {
                Graphics screenGraphics = graphics;
                Background.fill(graphics, 0);
                switch (Transition.phase)
                {
                    case 0:
                    case 1:
                    case 2:
                        // Draws the current animation frame at the position handleKey set, then
                        // resets the clip to the whole screen.
                        if (Transition.frame != null)
                        {
                            Transition.frame.drawAt(screenGraphics,
                                Transition.x, Transition.y);
                            screenGraphics.setClip(0, 0,
                                Game.screenWidth, Game.screenHeight);
                        }
                        break;
                    case 3:
                    {
                        Settings.progressBar.draw(screenGraphics,
                            Transition.startX, Transition.startY, 0);
                        int columns = 10, rows = 3;
                        // Lines drawn per strip grow with timer: a bar 30 pixels high at timer 500
                        // gives 30 * 500 * 4 / 1000 / 10 / 3 + 1 = 3.
                        int bands = (Settings.progressBar.height * Transition.timer << 2)
                            / 1000 / columns / rows + 1;
                        for (int col = 0; col < columns; col++)
                        {
                            int width = Settings.progressBar.width;
                            // Ten horizontal strips, each starting a tenth of the bar's height
                            // lower, each filled by bands lines from its top.
                            int y = Transition.y + Settings.progressBar.height * col / columns;
                            for (int band = 0; band < bands; band++)
                            {
                                screenGraphics.drawLine(Transition.x, y + band,
                                    Transition.x + width, y + band);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 106:
            case 110:
                // These screens get a solid fill instead of the background art and then fall
                // through to the list drawing.
                Background.fill(graphics, 1574490);
                break;
            case 107:
                Settings.drawBackground(graphics);
                break;
            case 108:
                Settings.drawBackground(graphics);
                // The two corner labels trade sides when Config.wide is set.
                Font.drawChars(graphics, Settings.font, Game.titleLeft,
                    Config.wide ? Game.screenWidth : 0, Game.screenHeight, Config.wide ? 40 : 36);
                Font.drawChars(graphics, Settings.font, Game.titleRight,
                    Config.wide ? 0 : Game.screenWidth, Game.screenHeight, Config.wide ? 36 : 40);
                break;
            default:
                Settings.drawBackground(graphics);
                break;
        }

        int rowHeight = lineHeight();
        if (titleKey != 0)
        {
            Font.drawChars(graphics, Settings.font,
                Resources.getText(titleKey), Game.screenWidth / 2, topY, 17);
        }
        Game.drawSoftKeys(graphics, Settings.softKeyFont, 0);
        if (lineCount > 0)
        {
            Settings.cursorVisible = true;
        }
        else
        {
            Settings.cursorVisible = false;
        }
        if (screen == 15 || screen == 16)
        {
            return;
        }
        int top;
        // Rows are centred between listTop and listBottom: listTop 80, listBottom 300 and three
        // 37-pixel rows give a first row at (380 - 111) / 2 = 134.
        int rowCount = Math.min(visibleRows, lineCount);
        top = (listTop + listBottom - rowHeight * rowCount) / 2;
        if (lineCount > 0)
        {
            // Stores x, y, width and height of the up and down arrows, each with Settings.gap
            // added to its height; the up arrow is drawn with its bottom 3 pixels above the first
            // row.
            Settings.buttonBounds = new int[2][4];
            Settings.buttonBounds[0][0] = Game.screenWidth / 2 - Settings.topArrow.width / 2;
            Settings.buttonBounds[0][1] = top - 3 - Settings.topArrow.height - Settings.gap;
            Settings.buttonBounds[0][2] = Settings.topArrow.width;
            Settings.buttonBounds[0][3] = Settings.topArrow.height + Settings.gap;
            Settings.buttonBounds[1][0] = Game.screenWidth / 2 - Settings.bottomArrow.width / 2;
            Settings.buttonBounds[1][1] = top + rowHeight * rowCount;
            Settings.buttonBounds[1][2] = Settings.bottomArrow.width;
            Settings.buttonBounds[1][3] = Settings.bottomArrow.height + Settings.gap;
            Settings.topArrow.draw(graphics, Game.screenWidth / 2, top - 3, 33);
            Settings.bottomArrow.draw(graphics, Game.screenWidth / 2, top + rowHeight * rowCount, 17);
            // Rows are 14 pixels wider than the widest content and centred horizontally.
            int rowWidth = maxWidth + 14;
            int rowX = (Game.screenWidth - rowWidth) / 2;
            // The pulse step changes every 200 ms.
            int pulse = ticks / 200;
            Settings.rowCount = rowCount;
            Settings.rowBounds = new int[rowCount][4];
            for (int row = 0; row < rowCount; row++)
            {
                // The modulo keeps index inside the table; with clampScroll applied, scrollOffset
                // + row already stays below lineCount.
                int index = (scrollOffset + row) % lineCount;
                int color = index == selected ? 16236052 : 6494323;
                if (screen == 13)
                {
                    color = -1;
                }
                // On the main menu the continue rows get their own color whenever they are not
                // selected.
                if (Game.continueLabel != null && screen == 1 && index != selected
                    && (lineCommands[index] == -3 || lineCommands[index] == 1102 ||
                    lineCommands[index] == 1101))
                {
                    color = 15818161;
                }
                // Each row's x, y, width and drawn height are recorded for use outside this class.
                Settings.rowBounds[row][0] = rowX;
                Settings.rowBounds[row][1] = top;
                Settings.rowBounds[row][2] = rowWidth;
                Settings.rowBounds[row][3] = rowHeight - 3;
                Settings.drawRow(graphics, rowX, top, rowWidth,
                    rowHeight - 3, index == selected, pulse, color);
                if (screen == 13)
                {
                    // Each slot shows its icon, a cursor icon centred on locked slots (command
                    // 17), and one of five resource labels drawn near the row's bottom.
                    Settings.icons[index].drawAt(graphics, rowX + 7, top + 7);
                    if (lineCommands[index] == 17)
                    {
                        Settings.cursorIcon.draw(graphics, rowX + rowWidth / 2,
                            top + (rowHeight - 3) / 2, 3);
                    }
                    String[] autoLabels;
                    autoLabels = new String[5];
                    autoLabels[0] = new String(
                        Resources.getText(1644101992));
                    autoLabels[1] = new String(
                        Resources.getText(1644101993));
                    autoLabels[2] = new String(
                        Resources.getText(1644101994));
                    autoLabels[3] = new String(
                        Resources.getText(1644101995));
                    autoLabels[4] = new String(
                        Resources.getText(1644101996));
                    Font.drawString(graphics, Settings.font, autoLabels[index],
                        (Game.screenWidth - Settings.icons[index].width) / 2 + 5,
                        top + (rowHeight - 3) - 8, 36);
                }
                else
                {
                    // blinking rows are hidden during the second half of each cycle
                    if (lineCommands[index] != 1102 && lineCommands[index] != -3
                        && lineCommands[index] != 1101 || Game.frame % 14 < 7)
                    {
                        // Reached for every row except the 1101, 1102 and -3 rows, and for those
                        // only while frame % 14 < 7, because && binds tighter than ||.
                        Font.drawChars(graphics, Settings.font, lines[index],
                            Game.screenWidth / 2, top + 7 + 2, 17);
                    }
                    switch (lineCommands[index])
                    {
                        case 13:
                        {
                            // A star marks a level row whose cell, found from the row index as in
                            // command 13, has its save bit set.
                            if (SaveData.isBitSet(nextSelectable(index)))
                            {
                                Settings.starIcon.draw(graphics,
                                    rowX + rowWidth - 4, top + (rowHeight - 3) / 2, 10);
                            }
                            break;
                        }
                        case 17:
                            // Locked rows get a check mark at their left edge, in the space
                            // buildScreen added on screen 14.
                            Settings.checkMark.draw(graphics,
                                rowX + 7 + 4, top + (rowHeight - 3) / 2, 6);
                            break;
                        default:
                            break;
                    }
                }
                top += rowHeight;
            }
        }
    }

    private static void resetScreen()
    {
        buildScreen();
        // Rebuilding keeps the current selection, and ticks 500 restarts the pulse at step 2
        // rather than 0.
        ticks = 500;
    }
}
