import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: the play menu, the world and level lists with their locks, scrolling, starting a level. */
public class ListsTest {
    private static final int[] FIRST_WORLD_NEW = {13, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17};

    @Test(timeout = 60000)
    public void playWithASavedGameOffersContinueAndAsksBeforeANewGame() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.set("hasSavedGame", true);
        phone.call("buildScreen");
        MenuTest.pressTo(phone, '5', 10);
        assertArrayEquals(new int[] {4, 1021}, MenuTest.actions(phone));
        phone.press('8');
        MenuTest.pressTo(phone, '5', 21);
        MenuTest.pressTo(phone, '5', 10); // No
        MenuTest.pressTo(phone, '5', 21);
        phone.press('4'); // Yes
        MenuTest.pressTo(phone, '5', 13);
        MenuTest.pressTo(phone, Emulator.BACK, 10);
    }

    @Test(timeout = 60000)
    public void lockedWorldsAndLevelsTellWhy() {
        final Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        MenuTest.pressTo(phone, '5', 13);
        assertArrayEquals(new int[] {14, 17, 17, 17}, MenuTest.actions(phone));
        phone.press('8');
        MenuTest.pressTo(phone, '5', 22);
        MenuTest.pressTo(phone, '5', 13);
        phone.press('2'); // up from the first world: the fourth
        MenuTest.pressTo(phone, '5', 23);
        MenuTest.pressTo(phone, '5', 13);
        MenuTest.pressTo(phone, '5', 14);
        assertArrayEquals(FIRST_WORLD_NEW, MenuTest.actions(phone));
        assertEquals("Level 10", MenuTest.line(phone, 9));
        assertEquals("Bonus 3", MenuTest.line(phone, 12));
        phone.press('8');
        MenuTest.pressTo(phone, '5', 24);
        MenuTest.pressTo(phone, '5', 14);
        phone.press('2');
        MenuTest.pressTo(phone, '5', 25);
        MenuTest.pressTo(phone, Emulator.BACK, 14);
        MenuTest.pressTo(phone, Emulator.BACK, 13);
    }

    @Test(timeout = 60000)
    public void theLevelListScrollsWithTheSelection() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        MenuTest.pressTo(phone, '5', 13);
        MenuTest.pressTo(phone, '5', 14);
        int rows = phone.num("visibleRows");
        assertTrue(rows < 13);
        assertEquals(0, phone.num("scrollTop"));
        phone.press('2'); // wraps to the last row
        assertEquals(12, phone.num("selection"));
        assertEquals(13 - rows, phone.num("scrollTop"));
        phone.press('8'); // wraps to the first row
        assertEquals(0, phone.num("scrollTop"));
    }

    @Test(timeout = 60000)
    public void progressAndSecretBricksOpenWorldsAndLevels() {
        final Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.set("maxLevelReached", 43); // the first three worlds finished
        int[] secrets = (int[]) phone.get("levelUnlocks");
        secrets[0] = 0x1f; // five secret bricks in the first world
        secrets[1] = 0x7;
        secrets[2] = 0x3f;
        MenuTest.pressTo(phone, '5', 13);
        assertArrayEquals(new int[] {14, 14, 14, 17}, MenuTest.actions(phone)); // 14 secrets of 15
        MenuTest.pressTo(phone, Emulator.BACK, 1);
        secrets[3] = 1;
        MenuTest.pressTo(phone, '5', 13);
        assertArrayEquals(new int[] {14, 14, 14, 14}, MenuTest.actions(phone));
        phone.press('2'); // the cursor starts on the last open world: up to the third, slots 29 to 42
        MenuTest.pressTo(phone, '5', 14);
        assertEquals(29, phone.num("currentLevel"));
        // one secret opens the first bonus level, three the second, five the third
        secrets[2] = 0x3;
        phone.call("buildScreen");
        assertArrayEquals(new int[] {13, 17, 17}, java.util.Arrays.copyOfRange(MenuTest.actions(phone), 10, 13));
        secrets[2] = 0xf;
        phone.call("buildScreen");
        assertArrayEquals(new int[] {13, 13, 17}, java.util.Arrays.copyOfRange(MenuTest.actions(phone), 10, 13));
        assertEquals(11, phone.num("selection")); // the cursor starts on the last open level
        phone.press('5');
        phone.until("the level", 500, () -> phone.num("state") == 2 && phone.num("gamePhase") == 4);
        assertEquals(41, phone.num("currentLevel")); // slot 34 has no row
    }
}
