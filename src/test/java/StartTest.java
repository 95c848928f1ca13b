/*
 * Starts the game from its JAD in the emulator and checks the main menu's five lines and first
 * action. On the first level, it then checks that two presses of '5' bring play and that a brick
 * breaks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in the emulator, loads its data and plays. */
public class StartTest {
    @Test(timeout = 60000)
    public void firstStartReachesTheMainMenu() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        assertEquals(5, phone.num("menuLineCount"));
        assertEquals(1013, ((int[]) phone.get("menuActions"))[0]);
    }

    @Test(timeout = 120000)
    public void theBallBreaksABrick() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        phone.startFirstLevel();
        final int bricks = phone.num("bricksLeft");
        assertTrue(bricks > 0);
        phone.press('5');
        // The second '5' is pressed only once gamePhase is 9, the phase labelled play.
        phone.until("play", 200, () -> phone.num("gamePhase") == 9);
        phone.press('5');
        phone.until("a broken brick", 1000, () -> phone.num("bricksLeft") < bricks);
    }
}
