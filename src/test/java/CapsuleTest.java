import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Capsules: dropped by capsule bricks, caught by the paddle, and the power each one gives. */
public class CapsuleTest {
    private static final int CAPSULE_BRICK = PlayDriver.cell(10, 12); // above the paddle's middle
    private static final int FAR = PlayDriver.cell(0, 24);

    /** Lays a capsule brick of the given type over the held ball, launches and waits for the catch. */
    private static void catchCapsule(PlayDriver p, int type) {
        Emulator phone = p.phone;
        p.board(FAR, 0, -CAPSULE_BRICK - 1, 13, 1 << type);
        p.paddleAt(52);
        p.ball(0, 52, p.sprite("paddle", "y") - 2, 0, 0);
        phone.press('5');
        int[] drops = p.ints("dropTypes");
        int[] slot = {-1};
        p.follow("the drop", 300, () -> {
            for (int k = 0; k < 5; k++) {
                slot[0] = drops[k] == type && p.sprite("bonusDrops", k, "animId") == 253 + type ? k : slot[0];
            }
            return slot[0] != -1;
        });
        p.follow("the catch", 600, () -> drops[slot[0]] == -1);
        phone.frames(2);
    }

    @Test(timeout = 120000)
    public void aCaughtCapsuleGivesItsPowerWithItsBannerAndExplainsItOnce() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        assertEquals(24, phone.num("paddleWidth"));
        catchCapsule(p, 0);
        // the first catch of a kind explains it; OK applies it and counts down back into play
        assertEquals(6, phone.num("gamePhase"));
        assertEquals("Bonus: Wide paddle.", p.dialog());
        phone.press('5');
        assertEquals(28, phone.num("paddleWidth"));
        phone.until("the countdown", 5, () -> phone.num("gamePhase") == 8);
        phone.until("play", 300, () -> phone.num("gamePhase") == 9);
        assertEquals(100, phone.num("levelScore"));
        // the second catch of a kind gives the power without the explanation
        phone.set("paddleWidth", 24);
        int life = phone.num("life");
        catchCapsule(p, 11);
        phone.press('5'); // the extra life's explanation
        phone.until("play", 300, () -> phone.num("gamePhase") == 9);
        catchCapsule(p, 11);
        assertEquals(9, phone.num("gamePhase"));
        assertFalse(phone.flag("isDirty"));
        assertEquals(life + 2, phone.num("life"));
        // then the HUD's banner names the power (after a popup, the countdown clears the banner)
        assertEquals(0, phone.num("bannerTime"));
        assertEquals("Extra life", p.text(phone.num("bannerTextId")));
    }

    @Test(timeout = 60000)
    public void paddlePowersChangeThePaddle() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        p.board(FAR, 0);
        phone.press('5');
        // wider and narrower step through 20, 24 and 28
        phone.call("applyCapsule", 0);
        assertEquals(28, phone.num("paddleWidth"));
        phone.call("applyCapsule", 0);
        assertEquals(28, phone.num("paddleWidth"));
        phone.call("applyCapsule", 1);
        phone.call("applyCapsule", 1);
        assertEquals(20, phone.num("paddleWidth"));
        phone.call("applyCapsule", 1);
        assertEquals(20, phone.num("paddleWidth"));
        // catch: a ball that lands on the paddle stays there until 5
        phone.call("applyCapsule", 3);
        p.ball(0, p.sprite("paddle", "x"), 150, 90, 256);
        phone.until("the catch", 200, () -> p.ints("ballSpeeds")[0] == 0);
        phone.press('5');
        assertTrue(p.ints("ballSpeeds")[0] > 0);
        // twin paddle: a second paddle above the first
        phone.call("applyCapsule", 4);
        assertTrue(phone.flag("twinPaddle"));
        p.ball(0, p.sprite("paddle", "x"), 120, 90, 256);
        phone.until("the upper paddle", 200, () -> p.ints("ballAngles")[0] > 180);
        assertTrue(p.ball(0, "y") < p.sprite("upperPaddle", "y"));
        // barrier: a ball at the bottom rebounds instead of being lost, once per level of barrier
        phone.set("twinPaddle", false);
        phone.call("applyCapsule", 10);
        assertEquals(1, phone.num("barrierLevel"));
        p.ball(0, 2, 150, 90, 256);
        phone.until("the barrier", 200, () -> p.ints("ballAngles")[0] > 180);
        assertEquals(0, phone.num("barrierLevel"));
        assertEquals(9, phone.num("gamePhase"));
        // lasers: the paddle's bars shoot, and the shots break bricks
        int left = PlayDriver.cell(5, 10);
        int right = PlayDriver.cell(5, 14);
        p.board(FAR, 0, left, 0, right, 0);
        p.ball(0, 2, 10, 0, 256);
        phone.call("movePaddle", 52);
        phone.call("applyCapsule", 2);
        assertEquals(2, phone.num("paddleMode"));
        phone.until("the shots break the bricks", 300, () -> p.kind(left) == -1 && p.kind(right) == -1);
        // the cannon: 5 fires one shot, which breaks through a column of bricks
        int[] column = {PlayDriver.cell(6, 12), PlayDriver.cell(7, 12), PlayDriver.cell(8, 12)};
        p.board(FAR, 0, column[0], 0, column[1], 0, column[2], 0);
        phone.call("movePaddle", 52);
        phone.call("applyCapsule", 14);
        assertEquals(14, phone.num("paddleMode"));
        phone.until("the bars' reload", 100, () -> phone.num("elapsedMs") - phone.num("lastShotTime") >= 500);
        phone.press('5');
        assertEquals(-1, phone.num("paddleMode"));
        phone.until("the shot", 300, () -> p.kind(column[0]) == -1 && p.kind(column[1]) == -1 && p.kind(column[2]) == -1);
        // the invisible paddle shows only in blinks for 20 s
        assertEquals("Invisible paddle", p.text(p.ints("messageIds")[13]));
        phone.call("applyCapsule", 13);
        assertEquals(phone.num("elapsedMs") + 20000, phone.num("paddleHiddenUntil"), 100);
    }

    @Test(timeout = 60000)
    public void ballPowersChangeTheBallsAndTheScore() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        p.board(FAR, 0);
        phone.press('5');
        // split: two more balls like the first
        phone.call("applyCapsule", 5);
        assertEquals(3, phone.num("activeBalls"));
        assertEquals(p.ints("ballSpeeds")[0], p.ints("ballSpeeds")[2]);
        phone.set("activeBalls", 1);
        // slow ball for 30 s
        phone.call("applyCapsule", 6);
        assertEquals(phone.num("elapsedMs") + 30000, phone.num("slowBallsUntil"));
        // fire ball: every ball becomes type 2
        phone.call("applyCapsule", 7);
        assertEquals(2, p.ints("ballTypes")[0]);
        // bomb ball: 5 blows it up with a blast around it
        assertEquals("Bomb ball", p.text(p.ints("messageIds")[8]));
        phone.call("applyCapsule", 8);
        assertEquals(9, p.ints("ballTypes")[0]);
        p.board(FAR, 0, PlayDriver.cell(10, 12), 3);
        p.ball(0, 52, 46, 0, 256);
        phone.press('5');
        assertEquals(10, p.ints("ballTypes")[0]);
        phone.until("the blast", 100, () -> p.kind(PlayDriver.cell(10, 12)) == -1);
        // magnet ball: for 20 s, 5 turns the balls towards the paddle
        assertEquals("Magnet ball", p.text(p.ints("messageIds")[9]));
        phone.call("applyCapsule", 9);
        assertEquals(11, p.ints("ballTypes")[0]);
        p.ball(0, 20, 60, 270, 256);
        phone.press('5');
        assertTrue(p.ints("ballAngles")[0] > 0 && p.ints("ballAngles")[0] < 90);
        // extra life, the secret (500 and the level's secret brick) and the 500-point capsule
        int life = phone.num("life");
        int score = phone.num("levelScore");
        phone.call("applyCapsule", 11);
        assertEquals(life + 1, phone.num("life"));
        phone.call("applyCapsule", 12);
        assertTrue(phone.flag("bonusCapsuleCaught"));
        phone.call("applyCapsule", 15);
        assertEquals(score + 100 + 500 + 600, phone.num("levelScore"));
    }
}
