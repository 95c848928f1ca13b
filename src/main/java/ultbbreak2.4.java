/*
 * A J2ME MIDlet that keeps all of its screen logic in static fields and runs a stack of numbered
 * screen states. pushState and popState save or restore the state, selection and parameter on
 * three parallel stacks, and both only stage the target through setPending. applyPending commits
 * the staged values into state, selection and stateParam, and every stack operation calls it
 * first. buildScreen then rebuilds the current state's menu lines or dialog text, title, OK and
 * back actions and soft keys. It finishes by sizing the menu and working out how many rows fit
 * between the header and footer.
 */
import javax.microedition.midlet.MIDlet;

public class ultbbreak2 extends MIDlet implements Runnable {
    private static boolean screenDrawn;
    private static char[] workChars;
    private static boolean paused;
    private static boolean running;
    private static int tickCount;
    private static int keyState;
    private static int lastKey;
    private static boolean exitPending;
    private static int score;
    private static int lives;
    private static int level;
    private static char[] scoreChars;
    private static char[] livesChars = new char[3];
    private static int episode;
    private static boolean hasSavedGame;
    private static int timer;
    private static int delay;
    private static int[] levelScores;
    private static int[] levelFlags;
    private static byte[][] levelData;
    static int[] palette;
    static short[] tileMap;
    private static int[] episodeRows;
    private static Object[] resources;
    private static int resourceCount;
    private static GameImage backgroundImage;
    private static GameImage titleImage;
    private static GameImage headerImage;
    private static GameImage titleBarImage;
    private static GameImage footerImage;
    private static GameImage arrowImage;
    private static int menuOrigin;
    /**
     * stateStack, selectionStack and paramStack are parallel arrays indexed by stackDepth, so
     * entry n of each together describes one saved screen.
     */
    private static int[] stateStack;
    private static int[] selectionStack;
    private static int[] paramStack;
    private static char[][] lines;
    private static int state;
    private static int selection;
    /**
     * The pending fields hold a staged transition; pendingState 0 means nothing is staged, so
     * state 0 itself can never be committed through them.
     */
    private static int pendingState;
    private static int pendingSelection;
    private static int pendingParam;
    private static int titleTextId;
    private static int menuWidth;
    private static int visibleRows;
    private static int headerHeight;
    private static int listTop;
    private static int listBottom;
    private static int stateParam;
    private static int scrollOffset;
    private static boolean menuScrolled;
    /**
     * okAction and backAction are action codes for the two keys; buildScreen resets both to 1 and
     * each case may override them.
     */
    private static int okAction;
    private static int backAction;
    /**
     * Count of menu lines built for the current screen; buildScreen resets it to 0 and uses it to
     * bound the width loop.
     */
    private static int lineCount;
    private static int stackDepth;
    private static boolean toggleMenu;
    private static int lastSelection;
    private static String resultText;
    private static String[] menuLabels;
    private static boolean infoPending;
    private static int textLength;
    private static char[] textBuffer;
    private static int titleHeight;
    private static int[] messageIds;
    private static int modeSelection;
    private static int screenMode;
    private static int levelListStart;
    private static boolean needsRepaint;
    private static boolean soundOn;
    private static boolean vibrationOn;
    public static int screenHeight;
    private static boolean demoMode;
    private static char[] resultLabel;
    private static char[] resultSubLabel;
    private static char[] statusText;
    private static char[] trialText;
    private static char[] trialTitle;
    private static int elapsedMillis;
    private static int bonusPoints;
    private static String linkUrl;
    private static char[] linkLabel;
    private static boolean extendedHelp;
    private static boolean showBuildInfo;
    private static boolean vibrationUnsupported;
    private static boolean optionsDisabled;
    private static String appVersion;
    private static int titleVariant;
    private static int remainingPlays;
    private static int playLimit;

    /**
     * Commit any staged transition first, so the saved entry is the screen actually shown and not
     * one that was only scheduled. stackDepth must stay below the stacks' length. The new screen
     * is staged with selection 0 and parameter 0.
     */
    private static void pushState(int newState){
        applyPending();
        stateStack[stackDepth] = state;
        selectionStack[stackDepth] = selection;
        paramStack[stackDepth] = stateParam;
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
        pendingState = newState;
        pendingSelection = newSelection;
        pendingParam = param;
    }

    /**
     * Resets the per-screen fields before the switch so that no lines, title, scroll position or
     * actions carry over from the previous screen. softKeys defaults to 3 and is handed to
     * setSoftKeys once the layout is done.
     */
    private static void buildScreen(){
        screenDrawn = false;
        needsRepaint = true;
        menuScrolled = false;
        lineCount = 0;
        scrollOffset = 0;
        titleTextId = 0;
        toggleMenu = false;
        okAction = 1;
        backAction = 1;
        textLength = 0;
        int softKeys = 3;
        switch (state){
        case 1:
            playMusic(721748467);
            lastSelection = -1;
            titleTextId = 1644101897;
            loadMenuImages();
            // Demo mode gets its own two entries, and the normal play entry is added only outside
            // demo mode. Its action is 1010 when a saved game exists and 1013 otherwise.
            if (demoMode){
                addMenuItem(1644102029, 42);
                addMenuItem(1644102030, 1108);
            }
            if (!demoMode){
                if (hasSavedGame){
                    addMenuItem(1644101900, 1010);
                } else{
                    addMenuItem(1644101900, 1013);
                }
            }
            // The link line appears only when a label exists and the link text is non-empty;
            // linkUrl must be non-null whenever linkLabel is set.
            if (linkLabel != null && !linkUrl.equals("")){
                addMenuLine(linkLabel, -1, null, 1101);
            }
            if (!optionsDisabled){
                addMenuItem(1644101901, 1004);
            }
            addMenuItem(1644101902, 1017);
            addMenuItem(1644101911, 1008);
            addMenuItem(1644101903, 1);
            break;
        case 2:
            showDialog(getText(1644101903), getText(1644101935), 2);
            okAction = 2;
            break;
        case 3:
            titleTextId = 1644101904;
            addMenuItem(1644101905, 6);
            if (!optionsDisabled){
                addMenuItem(1644101901, 1009);
            }
            addMenuItem(1644101902, 1017);
            addMenuItem(1644101897, 1005);
            backAction = 6;
            break;
        // States 4 and 9 share the toggle list. Each toggle shows the on or off text for the
        // current flag, and only state 4 gets the extra item with action 1006.
        case 4:
        case 9:
            titleTextId = 1644101901;
            toggleMenu = true;
            addToggleItem(1644101907, getText(soundOn ? 1644101895 : 1644101896), 7);
            // The vibration toggle is left out when vibrationUnsupported is set.
            if (!vibrationUnsupported){
                addToggleItem(1644101908, getText(vibrationOn ? 1644101895 : 1644101896), 8);
            }
            if (state == 4){
                addMenuItem(1644101909, 1006);
            }
            toggleMenu = true;
            break;
        case 5:
            showDialog(getText(1644101910), getText(1644101936), 2);
            okAction = 3;
            break;
        case 6:
            showDialog(getText(1644101909), getText(1644101938), 2);
            okAction = 5;
            break;
        case 7:
            showDialog(getText(1644101893), getText(1644101939), 1);
            break;
        // The about text is built in textBuffer from pieces separated by blank lines. The extra
        // block is appended only when showBuildInfo is true.
        case 8:
            appendChars(getText(1644101969));
            appendChar('\n');
            appendChar('\n');
            appendChars(getText(1644101967));
            appendChar(' ');
            appendString(appVersion);
            appendChar('\n');
            appendChar('\n');
            appendChars(getText(1644101968));
            if (showBuildInfo){
                appendChar('\n');
                appendChar('\n');
                appendString("$Name:  $");
                appendChar('\n');
                appendChar('\n');
                appendChars(getText(1644101970));
            }
            showDialog(getText(1644101911), textBuffer, 0);
            softKeys = 2;
            break;
        case 10:
            titleTextId = 1644101900;
            addMenuItem(1644101898, demoMode ? 1042 : 4);
            addMenuItem(1644101899, demoMode ? 16 : 1021);
            break;
        case 11:
            titleTextId = 1644101913;
            if (demoMode){
                // In demo mode this records menuOrigin 2. Case 14 records 1, and case 43 uses that
                // value to choose its OK action.
                menuOrigin = 2;
            }
            addMenuItem(1644101914, 15);
            addMenuItem(1644101915, demoMode ? 1042 : 15);
            addMenuItem(1644101916, demoMode ? 1042 : 15);
            break;
        case 12:
            titleTextId = 1644101913;
            addMenuItem(1644101917, demoMode ? 1043 : 9);
            addMenuItem(1644101918, demoMode ? 1042 : 10);
            addMenuItem(1644101919, demoMode ? 1042 : 11);
            addMenuItem(1644101920, demoMode ? 1042 : 12);
            break;
        case 13:
            titleTextId = 1644101921;
            // One line per difficulty 1 to 4. textLength is reset on every pass, so each label
            // starts from an empty buffer.
            for (int i = 0; i < 4; i++){
                textLength = 0;
                appendChars(getText(1644101923));
                appendChar(' ');
                appendChars(numberText(i + 1));
                // Unlocked entries get action 14 and locked ones 17. Unless a selection was
                // restored, the cursor ends on the last unlocked entry, because each one
                // overwrites selection.
                if (isDifficultyUnlocked(i)){
                    addMenuLine(textBuffer, -1, null, 14);
                    if (!isSelectionRestored()){
                        selection = i;
                    }
                } else{
                    addMenuLine(textBuffer, -1, null, 17);
                }
            }
            break;
        case 14:{
            if (demoMode){
                menuOrigin = 1;
            }
            titleTextId = 1644101922;
            int firstRow = levelListStart;
            // The loop runs from levelListStart up to the row returned for index (levelListStart -
            // 1) / 14 + 1. For example, with levelListStart 15 the index is 14 / 14 + 1 = 2.
            int endRow = firstRowOfEpisode((firstRow - 1) / 14 + 1);
            for (int row = firstRow; row < endRow; row++){
                int type = rowType(row);
                textLength = 0;
                switch (type){
                case 0:
                    appendChars(getText(1644101924));
                    appendChar(' ');
                    appendChars(numberText(levelNumberOfRow(row) + 1));
                    break;
                case 2:
                case 3:
                case 4:
                    appendChars(getText(1644101927));
                    appendChar(' ');
                    // Types 2, 3 and 4 are numbered 1, 2 and 3 by type - 2 + 1, so type 3 prints
                    // 2.
                    appendChars(numberText(type - 2 + 1));
                    break;
                default:
                    break;
                }
                // rows of type 1 get no menu line
                if (type != 1){
                    boolean unlocked = isRowUnlocked(row);
                    // the demo only opens the first rows
                    if (demoMode && row > 1){
                        unlocked = false;
                    }
                    // selection is set to lineCount before the line is added, so it points at the
                    // line about to be added. The last unlocked row wins unless a selection was
                    // restored.
                    if (unlocked && !isSelectionRestored()){
                        selection = lineCount;
                    }
                    // Locked rows get action 17. Unlocked rows get 1043 in demo mode and 13
                    // otherwise.
                    addMenuLine(textBuffer, -1, null, unlocked ? demoMode ? 1043 : 13 : 17);
                }
            }
        } break;
        case 16:
            // Because of precedence this reads screenMode == 4 ? 3 : modeSelection, so mode 4
            // always selects entry 3. The case then falls through to 15 and takes two soft keys.
            selection = screenMode == 4 ? 3 : 0 + modeSelection;
        case 15:
            softKeys = 2;
            break;
        case 17:
            titleTextId = 1644101902;
            addMenuItem(1644101987, 1018);
            addMenuItem(1644101986, 1020);
            addMenuItem(1644101989, 1019);
            break;
        case 18:
            if (extendedHelp){
                appendChars(getText(1644101988));
                appendChar('\n');
                appendChar('\n');
                appendChars(getText(1644101969));
                appendChar(' ');
                appendChars(getText(1644102000));
            } else{
                appendChars(getText(1644101988));
            }
            showDialog(getText(1644101987), textBuffer, 0);
            softKeys = 2;
            break;
        case 19:
            showDialog(getText(1644101989), getText(1644101990), 0);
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
                    appendChars(getText(messageIds[info]));
                    first = false;
                }
            }
            showDialog(getText(1644101986), textBuffer, 0);
            softKeys = 2;
        } break;
        case 21:
            showDialog(getText(1644101899), getText(1644101937), 2);
            okAction = 16;
            break;
        case 22:
            showDialog(null, getText(1644101931), 1);
            break;
        case 23:
            showDialog(null, getText(1644101932), 1);
            break;
        case 24:
            showDialog(null, getText(1644101933), 1);
            break;
        case 25:
            showDialog(null, getText(1644101934), 1);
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
            statusText = getText(1644102034);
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
            showDialog(null, formatText(String.valueOf(null), new String[]{Integer.toString(remainingPlays)}).toCharArray(), 2);
            break;
        case 45:
            softKeys = 0;
            getText(1644102037);
            trialTitle = getText(1644102041);
            infoPending = true;
            break;
        case 100:
            showDialog(getText(1644102023), getText(1644102022), 0);
            // This screen leaves both actions at 0 and shows no soft keys, and it also sets
            // exitPending.
            exitPending = true;
            okAction = 0;
            backAction = 0;
            softKeys = 0;
            break;
        case 101:
            showDialog(linkLabel, getText(1644101999), 2);
            okAction = -3;
            break;
        case 102:
            showDialog(linkLabel, getText(570360066), 0);
            softKeys = 2;
            break;
        case 103:
            // Images are freed before the title image is chosen. Variants 0 and 3 share one image
            // and 5 and 6 share another, while any other value loads nothing. A failed load is
            // caught and printed, so the screen is still built with no soft keys.
            freeImages();
            try{
                switch (titleVariant){
                case 0:
                case 3:
                    titleImage = loadImage(570556834);
                    break;
                case 1:
                    titleImage = loadImage(570556835);
                    break;
                case 2:
                    titleImage = loadImage(570556836);
                    break;
                case 4:
                    titleImage = loadImage(570556837);
                    break;
                case 5:
                case 6:
                    titleImage = loadImage(570556838);
                    break;
                default:
                    break;
                }
            } catch (Exception e){
                System.out.println("Missing image IMG_TITLESCREEN " + titleVariant);
                System.out.println("- or missing image IMG_TITLE " + titleVariant);
            }
            softKeys = 0;
            break;
        case 104:
            softKeys = 0;
            break;
        case 105:
            playMusic(721748464);
            // Both resources are queued before loadQueuedResources runs. The background image is
            // loaded before releaseLoader, and System.gc follows the release.
            queueResource(621674911);
            queueResource(621674913);
            loadQueuedResources();
            backgroundImage = loadImage(570491296);
            releaseLoader();
            System.gc();
            softKeys = 0;
            break;
        case 106:
            showDialog(getText(1644102027), getText(1644102028), 2);
            backAction = -2;
            okAction = -1;
            softKeys = 1;
            break;
        case 107:
            showDialog(getText(1644102029), getText(1644102034), 0);
            softKeys = 2;
            break;
        case 108:{
            softKeys = 0;
            resultLabel = getText(1644102040);
            resultSubLabel = getText(1644102038);
            String str1 = "";
            String str2 = "";
            // Each part is included only when its value is positive. The seconds come from integer
            // division, so 12500 ms shows as 12, and each part's %0s placeholder is replaced with
            // its number.
            if (elapsedMillis > 0){
                str1 = replaceText(String.valueOf(getText(1644102035)), "%0s", String.valueOf(elapsedMillis / 1000));
            }
            if (bonusPoints > 0){
                // The bonus part starts with a space, so it stays separated from the time part
                // when both are present.
                str2 = replaceText(" " + String.valueOf(getText(1644102036)), "%0s", String.valueOf(bonusPoints));
            }
            resultText = str1 + str2;
            infoPending = true;
            showDialog(getText(1644102031), resultText.toCharArray(), 0);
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
            appendChars(getText(1644101969));
            appendChar(' ');
            appendChars(getText(1644102000));
            showDialog(null, textBuffer, 0);
            okAction = 111;
            softKeys = 1;
            break;
        default:
            break;
        }
        menuWidth = 0;
        // Each line is measured and padded by 8 pixels, and menuWidth becomes the widest of them.
        for (int info = 0; info < lineCount; info++){
            char[] line = lines[info];
            menuWidth = Math.max(menuWidth, textWidth(line, 0, line.length) + 8);
        }
        // level lists get arrows on both sides
        if (state == 14 || state == 13){
            // Shift binds looser than +, so this adds (arrow width + 4) * 2. For example, an arrow
            // width of 6 adds 20.
            menuWidth += arrowImage.width + 4 << 1;
        }
        // The title also sets a minimum width, except in state 13, whose width comes only from its
        // lines.
        if (titleTextId != 0 && state != 13){
            char[] title = getText(titleTextId);
            menuWidth = Math.max(menuWidth, textWidth(title, 0, title.length) + 8);
        }
        // Without a header image the header takes a third of the screen height. State 110 has no
        // header at all.
        headerHeight = headerImage != null ? headerImage.height : screenHeight / 3;
        if (state == 110){
            headerHeight = 0;
        }
        listTop = headerHeight + titleHeight + 2 + titleBarImage.height;
        // listBottom is assigned inline as the top of the footer. For example, screenHeight 208,
        // footer 20, listTop 80 and rowHeight 18 give (188 - 80) / 18 = 6 visible rows.
        visibleRows = ((listBottom = screenHeight - footerImage.height) - listTop) / rowHeight();
        adjustScroll();
        setSoftKeys(softKeys);
    }

    /**
     * Returns true only when a staged state was committed. Only pendingState is cleared, and
     * pendingSelection and pendingParam stay until the next setPending overwrites them.
     */
    private static boolean applyPending(){
        if (pendingState != 0){
            state = pendingState;
            selection = pendingSelection;
            stateParam = pendingParam;
            pendingState = 0;
            return true;
        }
        return false;
    }

    // row of the given entry in the level list, skipping rows of type 1
    private static int rowForEntry(int entry){
        // Starts from the row returned for index (levelListStart - 1) / 14, with no + 1 here
        // unlike the loop in case 14. For each remaining entry it steps one row and then past any
        // type-1 rows, so entry 0 returns the start row without checking its type.
        int row = firstRowOfEpisode((levelListStart - 1) / 14);
        for (; entry > 0; entry--){
            row++;
            while (rowType(row) == 1){
                row++;
            }
        }
        return row;
    }
}
