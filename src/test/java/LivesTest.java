import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lives: a lost ball, the extra life for points, and game over with its two answers. */
public class LivesTest {
    /** Launches the held ball with 5 and holds 4, so that the paddle misses it. */
    private static void loseTheBall(PlayDriver p) {
        Emulator phone = p.phone;
        int life = phone.num("life");
        phone.press('5');
        phone.keyDown('4');
        phone.until("the lost ball", 1500, () -> phone.num("life") < life);
        phone.keyUp('4');
    }

    @Test(timeout = 120000)
    public void aLostBallCostsALifeAndTheLastOneEndsTheGame() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        assertEquals(5, phone.num("life"));
        loseTheBall(p);
        assertEquals(4, phone.num("life"));
        // a new ball waits on the paddle
        phone.until("play", 300, () -> phone.num("gamePhase") == 9);
        assertEquals(1, phone.num("activeBalls"));
        assertEquals(0, p.ints("ballSpeeds")[0]);
        // the last life lost: game over asks to play again; No returns to the main menu
        phone.set("life", 1);
        loseTheBall(p);
        phone.until("game over", 300, () -> phone.num("gamePhase") == 16 && phone.flag("isDirty"));
        assertEquals("Game Over", p.text(1644101945));
        assertTrue(p.dialog().endsWith("Play again?"));
        phone.press('6');
        phone.press('5');
        phone.until("the main menu", 100, () -> phone.num("state") == 1 && phone.num("menuState") == 1);
    }

    @Test(timeout = 120000)
    public void playAgainRestartsTheLevelWithANewScoreAndLives() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        phone.set("life", 1);
        phone.set("score", 700);
        loseTheBall(p);
        phone.until("game over", 300, () -> phone.flag("isDirty"));
        assertTrue(phone.num("score") >= 700);
        assertTrue(p.dialog().startsWith("Score: " + phone.num("score") + "/"));
        phone.press('5'); // Yes is chosen first
        phone.until("the level's intro", 500, () -> phone.num("gamePhase") == 4);
        assertEquals(2, phone.num("state"));
        assertEquals(0, phone.num("currentLevel"));
        assertEquals(0, phone.num("score"));
        assertEquals(5, phone.num("life"));
        assertEquals("World 1/Level 1", p.dialog());
    }

    @Test(timeout = 120000)
    public void everyNew25000PointsGiveAnExtraLife() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        phone.set("score", 24000);
        p.clearLevel(); // 20 for the brick, 1500 in bonuses: 25520
        assertEquals(25520, phone.num("score"));
        assertEquals(6, phone.num("life"));
        assertTrue(p.dialog().endsWith("Extra life!"));
        phone.press('5');
        phone.until("the next level", 500, () -> phone.num("gamePhase") == 4);
        p.play();
        p.clearLevel(); // 27040: no new 25000
        assertEquals(27040, phone.num("score"));
        assertEquals(6, phone.num("life"));
        assertFalse(p.dialog().contains("Extra life!"));
    }
}
