import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The journey: a cleared level, the next one by the unlock rules, and the journey's two ends. */
public class JourneyTest {
    private static final int BONUS_OPEN = 1644101954; // "A bonus level is now open!"

    @Test(timeout = 120000)
    public void aClearedLevelShowsItsScoresAndTheNextLevelFollows() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        p.clearLevel();
        // the level's end: bonus for clearing and for losing no life, the level and total score
        assertEquals("Level Complete", p.text(phone.num("levelEndTextId")));
        assertEquals("Bonus: 1500//Level score: 1520/Score: 1520", p.dialog());
        phone.press('5');
        phone.until("the next level", 500, () -> phone.num("gamePhase") == 4);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals("World 1/Level 2", p.dialog());
        assertEquals(1520, phone.num("score"));
        assertEquals(0, phone.num("levelScore"));
    }

    /** A new phone whose record holds a journey at the given level, continued from the play menu. */
    private static PlayDriver continueAt(int level, int[] secrets) {
        Emulator first = new Emulator(PlayDriver.JAD);
        first.toMainMenu();
        first.set("hasSavedGame", true);
        first.set("savedLevel", level);
        first.set("savedLives", 3);
        first.set("savedScore", 40000);
        first.set("maxLevelReached", level);
        System.arraycopy(secrets, 0, (int[]) first.get("levelUnlocks"), 0, 4);
        first.call("saveSettings");
        PlayDriver p = new PlayDriver(new Emulator(PlayDriver.JAD, first.records));
        p.phone.toMainMenu();
        p.phone.press('5'); // Play: the play menu, Continue first
        p.phone.until("the play menu", 50, () -> p.phone.num("menuState") == 10);
        p.phone.press('5');
        p.phone.until("the level's intro", 500, () -> p.phone.num("gamePhase") == 4);
        return p.play();
    }

    @Test(timeout = 120000)
    public void theEndOfTheOpenWorldsAndTheEndOfTheGameShowTheirScreens() {
        // the last level of world 3 with world 4 still closed (it needs 15 secret bricks)
        PlayDriver p = continueAt(39, new int[] {1, 0, 0, 0});
        Emulator phone = p.phone;
        p.clearLevel();
        phone.press('5');
        phone.until("the end of the open worlds", 100, () -> phone.num("gamePhase") == 18 && phone.flag("isDirty"));
        assertTrue(p.dialog().startsWith("You finished every open"));
        assertTrue(p.dialog().endsWith("/Score: 41520"));
        assertFalse(phone.flag("hasSavedGame"));
        phone.press('5');
        phone.until("the main menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 1);
        // the last level of world 4
        p = continueAt(53, new int[] {0x7FFF, 0, 0, 0});
        Emulator last = p.phone;
        p.clearLevel();
        last.press('5');
        last.until("the end of the game", 100, () -> last.num("gamePhase") == 17 && last.flag("isDirty"));
        assertTrue(p.dialog().startsWith("You finished the game!"));
        assertTrue(p.dialog().endsWith("/Score: 41520"));
        last.press('5');
        last.until("the main menu", 100, () -> last.num("state") == 1 && last.num("menuState") == 1);
        assertFalse(last.flag("hasSavedGame"));
    }

    /** Ends the level being played as if its last brick broke, with the given secret bricks. */
    private static void endLevel(PlayDriver p, int level, int secretsOfItsWorld, boolean secretFound) {
        Emulator phone = p.phone;
        int world = (level - 1) / 14;
        phone.set("currentLevel", level);
        ((int[]) phone.get("levelUnlocks"))[world] = secretsOfItsWorld;
        phone.set("bonusCapsuleCaught", secretFound);
        phone.set("pendingState", 10);
        phone.frames(1);
        assertEquals(10, phone.num("gamePhase"));
        assertEquals(-1, phone.num("pendingState"));
    }

    @Test(timeout = 60000)
    public void theNextLevelFollowsTheUnlockRulesOfTheSecretBricks() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        // after world 1's last level, its bonus levels are passed by without a secret brick
        endLevel(p, 11, 0, false);
        assertEquals(15, phone.num("currentLevel"));
        assertEquals(15, phone.num("maxLevelReached"));
        assertEquals(-1, phone.num("rewardTextId"));
        // the first secret brick opens the first bonus level, and says so
        endLevel(p, 11, 0, true);
        assertEquals(1 << 11, ((int[]) phone.get("levelUnlocks"))[0]);
        assertEquals(BONUS_OPEN, phone.num("rewardTextId"));
        assertEquals(12, phone.num("currentLevel"));
        // the second bonus level needs 3 secret bricks, the third 5
        endLevel(p, 12, 1 << 11, false);
        assertEquals(15, phone.num("currentLevel"));
        endLevel(p, 12, 0b111, false);
        assertEquals(13, phone.num("currentLevel"));
        endLevel(p, 13, 0b1111, false);
        assertEquals(15, phone.num("currentLevel"));
        endLevel(p, 13, 0b11111, false);
        assertEquals(14, phone.num("currentLevel"));
        // a secret brick tells of a new bonus level only at the 1st, 3rd and 5th
        endLevel(p, 4, 0b1, true);
        assertEquals(-1, phone.num("rewardTextId"));
        endLevel(p, 4, 0b11, true);
        assertEquals(BONUS_OPEN, phone.num("rewardTextId"));
        // a level's secret brick counts once
        endLevel(p, 4, 0b11111, true);
        assertEquals(0b11111, ((int[]) phone.get("levelUnlocks"))[0]);
        assertEquals(-1, phone.num("rewardTextId"));
        // world 4 opens with 15 secret bricks in all; without them the journey ends after world 3
        int[] secrets = (int[]) phone.get("levelUnlocks");
        secrets[0] = 0x3FFF; // 14
        endLevel(p, 42, 0, false);
        assertTrue(phone.flag("journeyFinished"));
        phone.set("journeyFinished", false);
        secrets[0] = 0x7FFF; // 15
        endLevel(p, 42, 0, false);
        assertEquals(43, phone.num("currentLevel"));
        assertFalse(phone.flag("journeyFinished"));
    }
}
