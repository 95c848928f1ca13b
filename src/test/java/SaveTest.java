/*
 * Checks that a journey survives a restart. toLevel2 plays into level 2 with a PlayDriver, and
 * continueOn builds a new Emulator over the old one's record store and picks Continue. Two tests
 * end the old phone differently, one through the pause menu and one by dropping it mid-level, and
 * compare the level, score and lives that continue. The third test sets every saved setting by
 * name, saves, and reads them back on a new emulator. It then overwrites the record, so a third
 * emulator must start from defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Save and continue: the journey kept in the record store across a quit and a restart. */
public class SaveTest {
    /** Breaks the first level's last brick with the launched ball and goes on to level 2's play. */
    private static PlayDriver toLevel2() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        p.board(PlayDriver.cell(10, 12), 0);
        p.paddleAt(52);
        // The ball sits two units above the paddle's top at the paddle's x of 52, so the press of
        // '5' launches it from there.
        p.ball(0, 52, p.sprite("paddle", "y") - 2, 0, 0);
        phone.press('5');
        // Waits for phase 11 with the screen marked dirty, so the score screen has been drawn
        // before '5' is pressed to leave it.
        p.follow("the score screen", 600, () -> phone.num("gamePhase") == 11 && phone.flag("isDirty"));
        phone.press('5');
        phone.until("level 2", 500, () -> phone.num("gamePhase") == 4);
        return p.play();
    }

    /** From the first screen of a restarted phone: Play, then Continue on the play menu. */
    private static PlayDriver continueOn(Emulator old) {
        // Passing old.records gives the restarted phone the same saved records the old one wrote.
        PlayDriver p = new PlayDriver(new Emulator(PlayDriver.JAD, old.records));
        Emulator phone = p.phone;
        phone.toMainMenu();
        phone.press('5');
        phone.until("the play menu", 50, () -> phone.num("menuState") == 10);
        assertEquals("Continue", p.text(1644101898));
        phone.press('5');
        // Continue leads to the level's intro, seen as state 2 with gamePhase 4, and the caller
        // reads the dialog there.
        phone.until("the level's intro", 500, () -> phone.num("state") == 2 && phone.num("gamePhase") == 4);
        return p;
    }

    @Test(timeout = 120000)
    public void aJourneyQuitToTheMenuContinuesAfterARestart() {
        PlayDriver p = toLevel2();
        Emulator phone = p.phone;
        // a life lost, then Main Menu from the pause menu
        phone.press('5');
        phone.keyDown('4');
        // '4' is held until life drops to 4, so the ball is lost once. The key is released before
        // the pause menu is opened.
        phone.until("the lost ball", 1500, () -> phone.num("life") == 4);
        phone.keyUp('4');
        phone.press(Emulator.RIGHT_SOFT);
        phone.until("the pause menu", 100, () -> phone.num("menuState") == 3);
        phone.press('2');
        phone.press('5');
        phone.press('4');
        phone.press('5');
        phone.until("the main menu", 20, () -> phone.num("menuState") == 1);
        PlayDriver again = continueOn(phone);
        assertEquals("World 1/Level 2", again.dialog());
        // currentLevel is zero-based here: 1 is the dialog's Level 2. The score and the one lost
        // life carry over.
        assertEquals(1, again.phone.num("currentLevel"));
        assertEquals(1520, again.phone.num("score"));
        assertEquals(4, again.phone.num("life"));
    }

    @Test(timeout = 120000)
    public void aJourneyEndedByStoppingTheMidletContinuesFromItsLastLevel() {
        PlayDriver p = toLevel2();
        // The 2 lives set mid-level are not what continues. The restart shows 5, so the lives come
        // from the saved record.
        p.phone.set("life", 2);
        PlayDriver again = continueOn(p.phone); // the old phone is dropped in the middle of level 2
        assertEquals("World 1/Level 2", again.dialog());
        assertEquals(1520, again.phone.num("score"));
        assertEquals(5, again.phone.num("life"));
    }

    @Test(timeout = 60000)
    public void theRecordKeepsEveryFieldOfTheJourneyAndOnlyItsOwnVersion() {
        Emulator phone = new Emulator(PlayDriver.JAD);
        phone.toMainMenu();
        phone.set("hasSavedGame", true);
        phone.set("savedLives", 7);
        phone.set("savedLevel", 44);
        phone.set("savedScore", 123456);
        phone.set("multiplierHintSeen", true);
        phone.set("continueFlag", true);
        phone.set("seenBonusMask", 0x8421);
        phone.set("maxLevelReached", 45);
        int[] secrets = {0x7FFF, 0x3FFF, 5, 1};
        System.arraycopy(secrets, 0, (int[]) phone.get("levelUnlocks"), 0, 4);
        ((int[]) phone.get("itemCosts"))[11] = -9;
        phone.set("vibrateOn", false);
        phone.call("saveSettings");
        Emulator again = new Emulator(PlayDriver.JAD, phone.records);
        again.toMainMenu();
        assertTrue(again.flag("hasSavedGame"));
        assertEquals(7, again.num("savedLives"));
        assertEquals(44, again.num("savedLevel"));
        assertEquals(123456, again.num("savedScore"));
        assertTrue(again.flag("multiplierHintSeen"));
        assertTrue(again.flag("continueFlag"));
        assertEquals(0x8421, again.num("seenBonusMask"));
        assertEquals(45, again.num("maxLevelReached"));
        assertArrayEquals(secrets, (int[]) again.get("levelUnlocks"));
        assertEquals(-9, ((int[]) again.get("itemCosts"))[11]);
        assertFalse(again.flag("vibrateOn"));
        // a record of another version is not read: the settings start afresh
        again.call("writeRecord", 0, 1, new byte[] {16, 0, 1, 9, 9});
        // The rewritten record is rejected on load, so this emulator starts with no saved game,
        // max level 0 and vibration on.
        Emulator third = new Emulator(PlayDriver.JAD, phone.records);
        third.toMainMenu();
        assertFalse(third.flag("hasSavedGame"));
        assertEquals(0, third.num("maxLevelReached"));
        assertTrue(third.flag("vibrateOn"));
    }
}
