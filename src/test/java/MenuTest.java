import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The first start and the main menu's screens: language, sound question, help, about, exit, link. */
public class MenuTest {
    static final String RES = "src/test/resources/";

    /** The text of a char buffer up to its terminating zero. */
    static String text(Object chars) {
        String s = new String((char[]) chars);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    /** The menu line at index i as shown. */
    static String line(Emulator phone, int i) {
        return text(((char[][]) phone.get("lines"))[i]);
    }

    /** The action of each menu line on screen. */
    static int[] actions(Emulator phone) {
        int[] all = (int[]) phone.get("menuActions");
        return java.util.Arrays.copyOf(all, phone.num("menuLineCount"));
    }

    /** Presses a key and runs frames until the menu shows the given screen. */
    static void pressTo(final Emulator phone, int key, final int menuState) {
        phone.press(key);
        phone.until("screen " + menuState, 100, () -> phone.num("menuState") == menuState);
    }

    /** Whether the MIDlet has ended and the emulator's launcher took its place. */
    static boolean ended() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ultbbreak2");
    }

    @Test(timeout = 60000)
    public void soundQuestionThenSplashThenTitleThenMainMenu() {
        final Emulator phone = new Emulator("ultbbreak2.jad");
        phone.until("the sound question", 300, () -> phone.num("menuState") == 106);
        phone.press('4'); // Yes
        pressTo(phone, '5', 105);
        assertTrue(phone.flag("soundEnabled"));
        pressTo(phone, '5', 103);
        phone.press('1'); // any key
        phone.until("the main menu", 300, () -> phone.num("state") == 1 && phone.num("menuState") == 1);
        assertArrayEquals(new int[] {1013, 1004, 1017, 1008, 1}, actions(phone));
        assertTrue(phone.flag("soundEnabled"));

        Emulator second = new Emulator("ultbbreak2.jad");
        second.toMainMenu(); // answers No
        assertFalse(second.flag("soundEnabled"));
    }

    @Test(timeout = 60000)
    public void theLanguageListComesFirstAndItsChoiceStays() {
        final Emulator phone = new Emulator(RES + "multi.jad");
        phone.until("the language list", 300, () -> phone.num("menuState") == 110);
        assertArrayEquals(new int[] {100, 102, 103, 101, 104, 105}, actions(phone));
        phone.press('8');
        phone.press('8');
        pressTo(phone, '5', 106);
        phone.toMainMenu();
        assertEquals(2, phone.num("languageIndex"));
    }

    @Test(timeout = 60000)
    public void helpOpensHowToPlayControlsAndBonuses() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.press('8');
        phone.press('8');
        pressTo(phone, '5', 17);
        assertArrayEquals(new int[] {1018, 1020, 1019}, actions(phone));
        pressTo(phone, '5', 18);
        assertTrue(text(phone.get("textBuffer")).startsWith("Break all the bricks"));
        pressTo(phone, Emulator.BACK, 17);
        phone.press('8');
        pressTo(phone, '5', 20);
        assertTrue(text(phone.get("textBuffer")).startsWith("Wide paddle"));
        assertTrue(phone.num("dialogPageMax") > 0);
        phone.press('8'); // a text longer than the box turns a page
        assertEquals(1, phone.num("dialogPage"));
        pressTo(phone, Emulator.BACK, 17);
        phone.press('8');
        pressTo(phone, '5', 19);
        assertTrue(text(phone.get("textBuffer")).contains("launch the ball"));
        pressTo(phone, Emulator.BACK, 17);
        pressTo(phone, Emulator.BACK, 1);
        assertEquals(2, phone.num("selection"));
    }

    @Test(timeout = 60000)
    public void aboutShowsTheNameTheVersionAndTheCredits() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.press('2');
        phone.press('2');
        pressTo(phone, '5', 8);
        String about = text(phone.get("textBuffer")).replace('\n', ' ');
        assertTrue(about, about.startsWith("Bricks"));
        assertTrue(about, about.contains("Version 1.0.0"));
        assertTrue(about, about.contains("Placeholder texts and art."));
        pressTo(phone, Emulator.BACK, 1);
    }

    @Test(timeout = 60000)
    public void exitAsksFirstNoReturnsYesEndsTheMidlet() {
        final Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.press('2');
        pressTo(phone, '5', 2);
        pressTo(phone, '5', 1); // No is the default choice
        assertEquals(4, phone.num("selection"));
        pressTo(phone, '5', 2);
        phone.press('4'); // Yes
        phone.press('5');
        phone.until("the end of the MIDlet", 50, MenuTest::ended);
    }

    @Test(timeout = 60000)
    public void theLinkEntryOpensItsUrlAndEndsTheMidlet() {
        final Emulator phone = new Emulator(RES + "link.jad");
        phone.toMainMenu();
        assertArrayEquals(new int[] {1013, 1101, 1004, 1017, 1008, 1}, actions(phone));
        assertEquals("More Games", line(phone, 1));
        phone.press('8');
        pressTo(phone, '5', 101);
        pressTo(phone, '5', 1); // No
        assertTrue(phone.requestedUrls.isEmpty());
        pressTo(phone, '5', 101);
        phone.press('4'); // Yes
        phone.keyDown('5'); // the MIDlet ends in this frame: no more frames can be served
        assertTrue(ended());
        for (int i = 0; i < 100 && phone.requestedUrls.isEmpty(); i++) {
            Emulator.sleep(10); // the URL is requested on a thread of its own
        }
        assertEquals("http://example.com/games", phone.requestedUrls.get(0));
    }
}
