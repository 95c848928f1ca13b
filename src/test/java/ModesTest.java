/*
 * Checks the modes that demo, upsell, cheats, idle and notify descriptors switch on, and that the
 * plain descriptor leaves them all off. Each test boots an Emulator on one descriptor, drives it
 * with key presses, and waits on the game's own fields (state, menuState, gamePhase) read through
 * the harness. The private helpers share one order of steps: startDemo needs the main menu, and
 * toPlay needs a level intro that is under way. Two tests start a second Emulator on the first
 * one's records, so the demo count and progress in the record store carry over as across a
 * restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** The modes that the descriptor switches on: the demo, the upsell entry, the cheats, the idle pause, ignore-notify. */
public class ModesTest {
    private static final String JADS = "src/test/resources/";

    private static int[] menuActions(Emulator phone) {
        // Only the first menuLineCount entries are kept, so entries left in the array beyond the
        // visible lines never reach the comparisons.
        return Arrays.copyOf((int[]) phone.get("menuActions"), phone.num("menuLineCount"));
    }

    /** From the demo's main menu: Play Demo, then Play on the demo screen (108), which shows the limits. */
    private static String startDemo(Emulator phone) {
        phone.until("the main menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 1);
        // Presses 8 until the selected line's action is 1108, so the demo entry is found wherever
        // the descriptor's extra entries push it.
        while (menuActions(phone)[phone.num("selection")] != 1108) {
            phone.press('8');
        }
        phone.press('5');
        phone.until("the demo screen", 50, () -> phone.num("menuState") == 108);
        // The limits text is read before the left soft key leaves the demo screen, for example
        // "Time: 2 s Games: 1" for demo.jad.
        String limits = (String) phone.get("resultText");
        phone.press(Emulator.LEFT_SOFT);
        return limits;
    }

    /** Ends the level's intro dialog and waits for play. */
    private static void toPlay(Emulator phone) {
        phone.until("the level's intro dialog", 500, () -> phone.num("state") == 2 && phone.num("gamePhase") == 4);
        phone.press('5');
        phone.until("play", 200, () -> phone.num("gamePhase") == 9);
    }

    private static void waitForUrl(Emulator phone, String url) {
        // Polls at most 100 times, 20 ms apart, then requires that exactly this one URL was
        // requested, so a second or different request also fails.
        for (int i = 0; i < 100 && !phone.requestedUrls.contains(url); i++) {
            Emulator.sleep(20);
        }
        assertEquals(Arrays.asList(url), phone.requestedUrls);
    }

    private static int demoPlaysLeft(RecordStoreManager records) throws Exception {
        // Byte 0 of record 1 of the store holds the demo plays left; opening with false does not
        // create the store, so it must already have been written.
        return records.openRecordStore("breakout_1", false).getRecord(1)[0];
    }

    /** Hides the game's canvas behind another screen and shows it again, as a phone call does. */
    private static void hideAndShow(Emulator phone) {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = (Displayable) phone.get("gameCanvas");
        Displayable call = new Form("call");
        display.setCurrent(call);
        // Each switch is awaited before the next, so the game sees the canvas leave and come back
        // rather than two quick setCurrent calls.
        phone.until("the call", 50, () -> display.getCurrent() == call);
        display.setCurrent(canvas);
        phone.until("the game again", 50, () -> display.getCurrent() == canvas);
    }

    private static int secretBricks(Emulator phone) {
        byte[] kinds = (byte[]) phone.get("cellKinds");
        short[] flags = (short[]) phone.get("cellFlags");
        int count = 0;
        for (int cell = 0; cell < kinds.length; cell++) {
            // Kind 13 with flags 4096, which is 1 << 12, is the brick whose capsule the cheat test
            // later finds as drop type 12.
            if (kinds[cell] == 13 && flags[cell] == 4096) {
                count++;
            }
        }
        return count;
    }

    @Test(timeout = 120000)
    public void theDemoOffersBuyAndPlayAndItsLimitsEndIt() {
        Emulator phone = new Emulator(JADS + "demo.jad");
        phone.toMainMenu();
        // Entry 0 holds action 42, and pressing 5 on it is what requests the buy URL below.
        assertArrayEquals(new int[] {42, 1108}, Arrays.copyOf(menuActions(phone), 2));
        phone.press('5');
        waitForUrl(phone, "http://example.com/buy");
        assertEquals("Time: 2 s Games: 1", startDemo(phone));
        toPlay(phone);
        // With a 2 s limit, play ends on its own on menu state 45 well within 1000 frames.
        phone.until("the time limit", 1000, () -> phone.num("state") == 1 && phone.num("menuState") == 45);
        phone.press(Emulator.RIGHT_SOFT);
        // the second play is past the game limit: it ends before its level's intro
        startDemo(phone);
        phone.until("the game limit", 500, () -> {
            // Runs on every frame of the wait, so the test fails as soon as a level intro (state
            // 2, phase 4) shows.
            assertFalse(phone.num("state") == 2 && phone.num("gamePhase") == 4);
            return phone.num("state") == 1 && phone.num("menuState") == 45;
        });
    }

    @Test(timeout = 120000)
    public void eachDemoPlayIsCountedInTheRecordStore() throws Exception {
        Emulator phone = new Emulator(JADS + "demo.jad");
        phone.toMainMenu();
        startDemo(phone);
        toPlay(phone);
        assertEquals(1, demoPlaysLeft(phone.records));
        // Passing phone.records keeps the record store, so the second start sees the first play
        // already counted.
        Emulator again = new Emulator(JADS + "demo.jad", phone.records);
        again.toMainMenu();
        startDemo(again);
        toPlay(again);
        assertEquals(0, demoPlaysLeft(again.records));
    }

    @Test(timeout = 180000)
    public void theDemoEndsAtTheFirstLevelPastItsOwn() throws Exception {
        Emulator phone = new Emulator(JADS + "demo-cheats.jad");
        phone.toMainMenu();
        assertEquals("Time: 60 s Games: 5", startDemo(phone)); // the default limits
        for (int level = 0; level < 3; level++) {
            toPlay(phone);
            assertEquals(level, phone.num("stageNumber"));
            // With the cheats property, # ends the level, which the wait below sees as isDirty.
            phone.press('#');
            phone.until("the level's end", 500, () -> phone.flag("isDirty"));
            phone.press('5');
        }
        // The loop went through levels 0 to 2, and the demo has to stop at the next one instead of
        // showing its intro.
        phone.until("the demo's end", 500, () -> phone.num("state") == 1 && phone.num("menuState") == 45);
        // The record holds 2 after these three levels, against the default of 5 plays shown above.
        assertEquals(2, demoPlaysLeft(phone.records));
    }

    @Test(timeout = 60000)
    public void theUpsellEntryOpensItsUrlAndClosesTheGame() {
        Emulator phone = new Emulator(JADS + "upsell.jad");
        phone.toMainMenu();
        // The upsell entry, action 1101, sits second in the menu, so one press of 8 reaches it.
        assertEquals(1101, menuActions(phone)[1]);
        phone.press('8');
        phone.press('5');
        phone.until("the link question", 50, () -> phone.num("menuState") == 101);
        phone.press('4'); // Yes
        phone.keyDown('5'); // the game closes: no frame runs after this
        waitForUrl(phone, "http://example.com/more");
    }

    @Test(timeout = 60000)
    public void theDemoAndTheUpsellNeedAllTheirProperties() {
        // Each of these descriptors lacks a property its mode needs, so each must give exactly the
        // plain game's menu that the last test also checks.
        for (String jad : new String[] {"demo-without-url.jad", "demo-wap-type-0.jad", "upsell-disabled.jad"}) {
            Emulator phone = new Emulator(JADS + jad);
            phone.toMainMenu();
            assertArrayEquals(jad, new int[] {1013, 1004, 1017, 1008, 1}, menuActions(phone));
        }
    }

    @Test(timeout = 120000)
    public void theCheatKeysActWithTheCheatsProperty() {
        Emulator phone = new Emulator(JADS + "cheats.jad");
        phone.toMainMenu();
        phone.press('5');
        phone.until("the world list", 50, () -> phone.num("menuState") == 13);
        phone.press('*'); // opens every world
        // Every world's entry leads to the level list (14); a second star returns the plain list
        // with only the first world open.
        assertArrayEquals(new int[] {14, 14, 14, 14}, menuActions(phone));
        phone.press('*');
        assertArrayEquals(new int[] {14, 17, 17, 17}, menuActions(phone));
        phone.press('5');
        phone.until("the level list", 50, () -> phone.num("menuState") == 14);
        phone.press('5');
        toPlay(phone);
        // The first level holds exactly one such brick.
        assertEquals(1, secretBricks(phone));
        phone.press('*'); // breaks the secret brick: its capsule falls
        assertEquals(0, secretBricks(phone));
        // Type 12 matches the 4096 flag bit of the brick just broken.
        assertEquals(12, ((int[]) phone.get("dropTypes"))[0]);
        phone.press('0'); // shows the next bonus text
        assertTrue(phone.flag("isDirty"));
        assertEquals(1, phone.num("bonusType"));
        phone.press('5');
        phone.press('#'); // ends the level
        // Phase 10 or later shows the level has ended.
        phone.until("the level's end", 100, () -> phone.num("gamePhase") >= 10);
    }

    @Test(timeout = 60000)
    public void aLateFramePausesTheGameWithTheIdleThreshold() {
        Emulator phone = new Emulator(JADS + "idle.jad");
        phone.toMainMenu();
        phone.startFirstLevel();
        toPlay(phone);
        // A real sleep, not emulated frames, so the next frame arrives late by more than the
        // threshold.
        Emulator.sleep(3000); // longer than the threshold of 2000 ms
        phone.until("the pause menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 3);
    }

    @Test(timeout = 60000)
    public void theGameRunsOnWhenHiddenWithIgnoreNotify() {
        Emulator phone = new Emulator(JADS + "notify.jad");
        phone.toMainMenu();
        phone.startFirstLevel();
        toPlay(phone);
        hideAndShow(phone);
        // Fifty frames after the hide and show, the game is still in state 2 and phase 9, where
        // the plain game would show the pause menu.
        phone.frames(50);
        assertEquals(2, phone.num("state"));
        assertEquals(9, phone.num("gamePhase"));
    }

    @Test(timeout = 120000)
    public void withoutTheirPropertiesTheModesStayOff() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        assertArrayEquals(new int[] {1013, 1004, 1017, 1008, 1}, menuActions(phone));
        phone.press('5');
        phone.until("the world list", 50, () -> phone.num("menuState") == 13);
        phone.press('*');
        assertArrayEquals(new int[] {14, 17, 17, 17}, menuActions(phone));
        phone.press('5');
        phone.until("the level list", 50, () -> phone.num("menuState") == 14);
        phone.press('5');
        toPlay(phone);
        // Star, 0 and # are the cheat keys; without the property the checks below find the secret
        // brick standing, no bonus shown and play still running.
        phone.press('*');
        phone.press('0');
        phone.press('#');
        // The same late frame as in the idle test, which here must not pause the game.
        Emulator.sleep(3000);
        phone.frames(50);
        assertEquals(1, secretBricks(phone));
        assertEquals(0, phone.num("bonusType"));
        assertEquals(9, phone.num("gamePhase"));
        hideAndShow(phone); // pauses the game
        phone.until("the pause menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 3);
    }
}
