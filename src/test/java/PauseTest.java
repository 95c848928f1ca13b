import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing: the pause menu and its entries, and the game hidden and shown again by the phone. */
public class PauseTest {
    private static String[] menuLines(Emulator phone) {
        char[][] lines = (char[][]) phone.get("lines");
        String[] out = new String[phone.num("menuLineCount")];
        for (int i = 0; i < out.length; i++) {
            int n = 0;
            while (n < lines[i].length && lines[i][n] != 0) {
                n++;
            }
            out[i] = new String(lines[i], 0, n);
        }
        return out;
    }

    private static void awaitPauseMenu(Emulator phone) {
        phone.until("the pause menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 3);
    }

    /** The ball in flight, where it can be seen to stand still or move. */
    private static PlayDriver ballInFlight() {
        PlayDriver p = PlayDriver.firstLevel().play();
        p.board(PlayDriver.cell(0, 24), 0);
        p.ball(0, 30, 120, 250, 256);
        return p;
    }

    @Test(timeout = 120000)
    public void theSoftKeyPausesAndResumeCountsDownBackIntoPlay() {
        PlayDriver p = ballInFlight();
        Emulator phone = p.phone;
        phone.press(Emulator.RIGHT_SOFT);
        awaitPauseMenu(phone);
        assertEquals("Paused", p.text(phone.num("titleTextId")));
        assertArrayEquals(new String[] {"Resume", "Options", "Help", "Main Menu"}, menuLines(phone));
        int y = p.ball(0, "y");
        phone.frames(20);
        assertEquals(y, p.ball(0, "y"));
        // Options: the sound toggle, and back to the pause menu
        phone.press('8');
        phone.press('5');
        phone.until("the options", 10, () -> phone.num("menuState") == 9);
        boolean sound = phone.flag("soundEnabled");
        phone.press('5');
        assertEquals(!sound, phone.flag("soundEnabled"));
        phone.press(Emulator.RIGHT_SOFT);
        awaitPauseMenu(phone);
        // Help, and back (the menu comes back on the entry it was left from)
        assertEquals(1, phone.num("selection"));
        phone.press('8');
        phone.press('5');
        phone.until("help", 10, () -> phone.num("menuState") == 17);
        phone.press(Emulator.RIGHT_SOFT);
        awaitPauseMenu(phone);
        // Resume: Ready, Set, Go with the ball held still, then play goes on
        phone.press('8');
        phone.press('8');
        phone.press('5');
        phone.until("the countdown", 10, () -> phone.num("state") == 2 && phone.num("gamePhase") == 8);
        assertEquals(y, p.ball(0, "y"));
        // the HUD shows these for the countdown's first, second and last second (paint, phase 8)
        assertEquals("Ready Set Go!", p.text(1644101949) + " " + p.text(1644101950) + " " + p.text(1644101951));
        phone.until("play", 300, () -> phone.num("gamePhase") == 9);
        phone.frames(5);
        assertTrue(p.ball(0, "y") < y);
    }

    @Test(timeout = 120000)
    public void mainMenuAsksFirstThenLeavesWithTheJourneySaved() {
        PlayDriver p = ballInFlight();
        Emulator phone = p.phone;
        phone.press(Emulator.BACK); // the back key pauses too
        awaitPauseMenu(phone);
        phone.press('2'); // up from Resume: Main Menu
        phone.press('5');
        phone.until("the question", 10, () -> phone.num("menuState") == 5 && phone.flag("isDirty"));
        assertEquals("Return to the main menu?", p.dialog());
        phone.press('5'); // No is chosen first
        awaitPauseMenu(phone);
        assertFalse(phone.flag("hasSavedGame"));
        assertEquals(3, phone.num("selection"));
        phone.press('5');
        phone.until("the question", 10, () -> phone.num("menuState") == 5 && phone.flag("isDirty"));
        phone.press('4');
        phone.press('5');
        phone.until("the main menu", 10, () -> phone.num("menuState") == 1);
        assertEquals(1, phone.num("state"));
        assertTrue(phone.flag("hasSavedGame"));
        assertEquals(1010, ((int[]) phone.get("menuActions"))[0]); // Play now leads to Continue
    }

    @Test(timeout = 120000)
    public void hidingTheGameSuspendsItAndShowingItBringsThePauseMenu() throws Exception {
        PlayDriver p = ballInFlight();
        Emulator phone = p.phone;
        Displayable game = (Displayable) phone.get("gameCanvas");
        // another screen over the game (hideNotify), then the game again (showNotify)
        PlayDriver.display().setCurrent(new Form("Call"));
        phone.until("the hidden game", 100, () -> phone.flag("suspended"));
        int y = p.ball(0, "y");
        phone.frames(20);
        assertEquals(y, p.ball(0, "y"));
        PlayDriver.display().setCurrent(game);
        awaitPauseMenu(phone);
        assertEquals(y, p.ball(0, "y"));
        assertFalse(phone.flag("suspended"));
        // the MIDlet paused and started by the phone
        phone.press('5');
        phone.until("play", 300, () -> phone.num("state") == 2 && phone.num("gamePhase") == 9);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(phone.flag("suspended"));
        y = p.ball(0, "y");
        phone.frames(20);
        assertEquals(y, p.ball(0, "y"));
        MIDletBridge.getMIDletAccess().startApp();
        awaitPauseMenu(phone);
        assertEquals(y, p.ball(0, "y"));
    }
}
