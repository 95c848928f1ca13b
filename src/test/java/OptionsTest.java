/*
 * Checks the options screen: the sound and vibration toggles, resetting progress, how saved
 * settings load after a restart, and descriptors that hide the vibration line or the whole options
 * entry. Tests reach the screen through toOptions and read its lines and actions with MenuTest's
 * helpers. Restarts are made by a new Emulator on the old one's records, so what was saved is what
 * the next start loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: the sound and vibration toggles, reset progress, and the JAD properties that hide them. */
public class OptionsTest {
    /** From the main menu to the options screen. */
    private static void toOptions(Emulator phone) {
        // 8 moves down from Play to the next entry, and 5 ends on menu state 4, the options
        // screen.
        phone.press('8');
        MenuTest.pressTo(phone, '5', 4);
    }

    @Test(timeout = 60000)
    public void togglesTakeEffectAndSurviveARestartWithTheProgress() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu(); // sound: No
        // Set directly, so the restart below can show that progress is saved together with the
        // toggles.
        phone.set("maxLevelReached", 15); // as after the first world
        toOptions(phone);
        assertEquals("Sound  < Off >", MenuTest.line(phone, 0));
        // 6 turns sound on from the selection on its line, and the line's text follows at once.
        phone.press('6');
        assertTrue(phone.flag("soundEnabled"));
        assertEquals("Sound  < On >", MenuTest.line(phone, 0));
        phone.press('8');
        phone.press('5');
        assertFalse(phone.flag("vibrateOn"));
        assertEquals("Vibration  < Off >", MenuTest.line(phone, 1));

        // Shares the record store, so only what was written to it reaches this start.
        Emulator again = new Emulator("ultbbreak2.jad", phone.records);
        again.toMainMenu(); // the sound is asked again at every start
        assertFalse(again.flag("vibrateOn"));
        assertEquals(15, again.num("maxLevelReached"));
        toOptions(again);
        assertEquals("Vibration  < Off >", MenuTest.line(again, 1));
    }

    @Test(timeout = 60000)
    public void soundOnPlaysTheTitleMusicFromThePackAndSoundOffStopsIt() {
        final Emulator phone = new Emulator("ultbbreak2.jad");
        // The question at menu state 106 comes before the main menu, and 4 answers Yes, which
        // turns sound on.
        phone.until("the sound question", 300, () -> phone.num("menuState") == 106);
        phone.press('4'); // Yes
        MenuTest.pressTo(phone, '5', 105);
        MenuTest.pressTo(phone, '5', 103);
        phone.press('5');
        phone.until("the main menu", 300, () -> phone.num("state") == 1 && phone.num("menuState") == 1);
        phone.frames(2);
        // After two frames no sound is left pending, and a player exists for the title music.
        assertEquals(0, phone.num("pendingSound"));
        assertNotNull(phone.get("currentPlayer")); // the title music, 0x2B0501F3, from /5
        toOptions(phone);
        phone.press('5'); // Sound < Off >
        assertFalse(phone.flag("soundEnabled"));
        assertNull(phone.get("currentPlayer"));
    }

    @Test(timeout = 60000)
    public void resetProgressAsksThenErasesAndTellsSo() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.set("maxLevelReached", 15);
        ((int[]) phone.get("levelUnlocks"))[0] = 3;
        toOptions(phone);
        phone.press('5'); // a toggle saves the progress too
        // Moves the selection up to the entry whose 5 opens the question at menu state 6; No
        // returns to the options at state 4 without erasing.
        phone.press('2');
        MenuTest.pressTo(phone, '5', 6);
        MenuTest.pressTo(phone, '5', 4); // No
        assertEquals(15, phone.num("maxLevelReached"));
        MenuTest.pressTo(phone, '5', 6);
        phone.press('4'); // Yes
        // After Yes, state 7 is the message telling that progress was erased, and the fields are
        // already zero.
        MenuTest.pressTo(phone, '5', 7);
        assertEquals(0, phone.num("maxLevelReached"));
        assertEquals(0, ((int[]) phone.get("levelUnlocks"))[0]);
        MenuTest.pressTo(phone, '5', 4);

        Emulator again = new Emulator("ultbbreak2.jad", phone.records);
        again.toMainMenu();
        assertEquals(0, again.num("maxLevelReached"));
    }

    @Test(timeout = 60000)
    public void anOldOrBrokenRecordGivesTheDefaults() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        // A record whose byte 0 is 16 with vibration off; the next start must ignore it and keep
        // vibration on.
        byte[] old = new byte[256];
        old[0] = 16; // another version, vibration off
        phone.call("writeRecord", 0, 1, old);
        Emulator again = new Emulator("ultbbreak2.jad", phone.records);
        again.toMainMenu();
        assertTrue(again.flag("vibrateOn"));

        again.call("writeRecord", 0, 1, new byte[] {17, 0, 1}); // cut short
        Emulator third = new Emulator("ultbbreak2.jad", again.records);
        third.toMainMenu();
        assertTrue(third.flag("vibrateOn"));
        // After loading the short record, the game reports no record 0.
        assertFalse((Boolean) third.call("hasRecord", 0));
    }

    @Test(timeout = 60000)
    public void noVibrationHidesItsLineAndNoSettingsTheOptionsEntry() {
        Emulator phone = new Emulator(MenuTest.RES + "novibration.jad");
        phone.toMainMenu();
        toOptions(phone);
        // Only actions 7 and 1006 remain once the vibration line is hidden.
        assertArrayEquals(new int[] {7, 1006}, MenuTest.actions(phone));

        Emulator other = new Emulator(MenuTest.RES + "nosettings.jad");
        other.toMainMenu();
        // Compared with the full menu {1013, 1004, 1017, 1008, 1}, only 1004, the entry toOptions
        // selects, is gone.
        assertArrayEquals(new int[] {1013, 1017, 1008, 1}, MenuTest.actions(other));
    }
}
