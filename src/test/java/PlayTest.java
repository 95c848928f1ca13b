import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** A level as a player meets it, and the ball's collisions with walls, paddle and bricks. */
public class PlayTest {
    private static final int PRESS_5 = 1644102001; // the banner "Press 5 to launch"

    @Test(timeout = 120000)
    public void aLevelOpensServesTheBallAndBreaksBricks() {
        PlayDriver p = PlayDriver.firstLevel();
        Emulator phone = p.phone;
        assertEquals("Get Ready", p.text(1644101952));
        assertEquals("World 1/Level 1", p.dialog());
        p.play();
        // the ball waits on the paddle, and the banner says how to launch it
        assertEquals(0, p.ints("ballSpeeds")[0]);
        assertEquals(p.sprite("paddle", "y") - 2, p.ball(0, "y"));
        assertEquals(PRESS_5, phone.num("bannerTextId"));
        // 6 moves the paddle right, and the held ball goes with it
        int x = p.sprite("paddle", "x");
        phone.keyDown('6');
        phone.frames(40);
        phone.keyUp('6');
        assertTrue(p.sprite("paddle", "x") > x + 10);
        assertTrue(p.ball(0, "x") > x);
        phone.keyDown('4');
        phone.frames(10);
        phone.keyUp('4');
        // the screen shows the level's bottom row of bricks and the paddle
        int row = 3 + 5 - 1; // rows 3-7 of the first level hold bricks (gen_data normal_level)
        int col = 0;
        BufferedImage screen = p.shot();
        assertTrue(PlayDriver.rgb(screen, 36 + 4 * col + 2, 18 + 4 * row + 2) != 0);
        assertEquals(0xD8D8E8, PlayDriver.rgb(screen, 36 + p.sprite("paddle", "x"), 18 + p.sprite("paddle", "y") + 1));
        // 5 launches the ball; it rises and breaks a brick, which scores and leaves the screen
        int bricks = phone.num("bricksLeft");
        phone.press('5');
        assertTrue(p.ints("ballSpeeds")[0] > 0);
        assertEquals(-1, phone.num("bannerTime"));
        p.follow("a broken brick", 600, () -> phone.num("bricksLeft") < bricks);
        assertTrue(phone.num("levelScore") > 0);
        int broken = -1;
        for (int c = 0; c < 520 && broken == -1; c++) {
            if (p.kind(c) == -1 && c / 26 >= 3 && c / 26 <= 7 && c % 2 == 0) {
                broken = c;
            }
        }
        phone.frames(20);
        assertEquals(0, PlayDriver.rgb(p.shot(), 36 + 4 * (broken % 26) + 4, 18 + 4 * (broken / 26) + 2));
    }

    @Test(timeout = 60000)
    public void theBallReboundsFromTheWallsTheCeilingAndThePaddle() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        p.board(PlayDriver.cell(19, 24), 0); // one brick far away keeps the level going
        p.ball(0, 8, 120, 200, 256); // towards the left wall, upwards
        phone.until("the left wall", 100, () -> p.ints("ballAngles")[0] > 270);
        assertTrue(p.ball(0, "x") >= 1);
        p.ball(0, 60, 10, 300, 256); // towards the ceiling
        phone.until("the ceiling", 100, () -> p.ints("ballAngles")[0] < 90);
        assertTrue(p.ball(0, "y") >= 1);
        // falling onto the paddle's left end, the ball leaves to the left
        int paddleX = p.sprite("paddle", "x");
        p.ball(0, paddleX - 10, 150, 90, 256);
        phone.until("the paddle", 200, () -> p.ints("ballAngles")[0] > 180);
        assertTrue(p.ints("ballAngles")[0] < 270);
        // on its right end, to the right
        p.ball(0, paddleX + 10, 150, 90, 256);
        phone.until("the paddle", 200, () -> p.ints("ballAngles")[0] > 180);
        assertTrue(p.ints("ballAngles")[0] > 270);
        assertEquals(9, phone.num("gamePhase"));
    }

    /** Lays one brick above a rising ball and runs until the ball has turned back down. */
    private static void hitFromBelow(PlayDriver p, int cell) {
        p.ball(0, 4 * (cell % 26) + 4, 4 * (cell / 26) + 12, 270, 256);
        p.phone.until("the ball turns", 100, () -> p.ints("ballAngles")[0] < 180 || p.ints("ballSpeeds")[0] < 0);
    }

    @Test(timeout = 60000)
    public void plainBricksBreakAsTheirTypeSays() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        int far = PlayDriver.cell(0, 24);
        int brick = PlayDriver.cell(8, 12);
        // a colour brick breaks at once and scores 20
        p.board(far, 0, brick, 3);
        hitFromBelow(p, brick);
        assertEquals(-1, p.kind(brick));
        assertEquals(20, phone.num("levelScore"));
        assertEquals(1, phone.num("bricksLeft"));
        // a two-hit brick turns into a colour brick first
        p.board(far, 0, brick, 6);
        hitFromBelow(p, brick);
        assertEquals(2, p.kind(brick));
        assertEquals(2, phone.num("bricksLeft"));
        hitFromBelow(p, brick);
        assertEquals(-1, p.kind(brick));
        // a hard brick stands against a normal ball; a fire ball (type 2) breaks it and rebounds
        p.board(far, 0, brick, 14);
        hitFromBelow(p, brick);
        assertEquals(14, p.kind(brick));
        p.ints("ballTypes")[0] = 2;
        hitFromBelow(p, brick);
        assertEquals(-1, p.kind(brick));
        // through a colour brick a fire ball goes on rising
        p.board(far, 0, brick, 1);
        p.ball(0, 4 * 12 + 4, 4 * 8 + 12, 270, 256);
        phone.until("the colour brick breaks", 100, () -> p.kind(brick) == -1);
        assertTrue(p.ints("ballAngles")[0] > 180);
        p.ints("ballTypes")[0] = 0;
        // a gold brick gives 500 points
        p.board(far, 0, brick, 23);
        int score = phone.num("levelScore");
        hitFromBelow(p, brick);
        assertEquals(-1, p.kind(brick));
        assertTrue(phone.num("levelScore") >= score + 500);
    }

    @Test(timeout = 60000)
    public void explosiveBricksSwitchesAndCapsuleBricksActOnOthers() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        int far = PlayDriver.cell(0, 24);
        // an explosive brick blasts its neighbours
        int bomb = PlayDriver.cell(8, 12);
        p.board(far, 0, bomb, 20, bomb - 2, 1, bomb + 2, 2, bomb - 26, 3);
        hitFromBelow(p, bomb);
        phone.until("the blast", 100, () -> p.kind(bomb - 2) == -1 && p.kind(bomb + 2) == -1 && p.kind(bomb - 26) == -1);
        assertEquals(-1, p.kind(bomb));
        assertEquals(0, p.kind(far));
        // a switch (flags 0x101: breakable, group 0) opens the walls of its group
        int wall = PlayDriver.cell(4, 4);
        int sw = PlayDriver.cell(8, 12);
        p.board(far, 0, -wall - 1, 21, 0, -sw - 1, 22, 0x101);
        hitFromBelow(p, sw);
        assertEquals(-1, p.kind(sw));
        assertEquals(30, p.kind(wall));
        // a capsule brick (flags: one bit per capsule type) drops its capsule
        int capsule = PlayDriver.cell(8, 12);
        p.board(far, 0, -capsule - 1, 13, 1 << 5);
        hitFromBelow(p, capsule);
        assertEquals(-1, p.kind(capsule));
        assertEquals(5, p.ints("dropTypes")[0]);
    }

    @Test(timeout = 60000)
    public void teleportersGatesAndOneWayBricksLetTheBallThroughByTheirRules() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        int far = PlayDriver.cell(0, 24);
        // a teleporter (high nibble: the key it sends to) moves the ball to its partner
        int from = PlayDriver.cell(10, 4);
        int to = PlayDriver.cell(10, 20);
        p.board(far, 0, -from - 1, 24, 0x21, -to - 1, 24, 0x12);
        p.ball(0, 4 * 4 + 4, 4 * 10 + 12, 270, 256);
        phone.until("the teleport", 100, () -> phone.num("teleportTarget") == to);
        assertTrue(Math.abs(p.ball(0, "x") - (4 * 20 + 4)) <= 8);
        assertEquals(24, p.kind(from));
        // a colour gate gives the ball its colour; the ball then breaks only bricks of that colour
        int gate = PlayDriver.cell(12, 12);
        int red = PlayDriver.cell(8, 4);
        int blue = PlayDriver.cell(8, 20);
        p.board(far, 4, gate, 7 + 4, red, 0, blue, 4);
        hitFromBelow(p, gate);
        assertEquals(11, p.kind(gate));
        assertEquals(3 + 4, p.ints("ballTypes")[0]);
        hitFromBelow(p, red);
        assertEquals(0, p.kind(red));
        hitFromBelow(p, blue);
        assertEquals(-1, p.kind(blue));
        // a one-way brick (15) breaks only when hit from above
        p.ints("ballTypes")[0] = 0;
        int oneWay = PlayDriver.cell(8, 12);
        p.board(far, 0, oneWay, 15);
        hitFromBelow(p, oneWay);
        assertEquals(15, p.kind(oneWay));
        p.ball(0, 4 * 12 + 4, 4 * 8 - 8, 90, 256);
        phone.until("the brick breaks", 100, () -> p.kind(oneWay) == -1);
        assertFalse(phone.num("gamePhase") != 9);
    }

    @Test(timeout = 60000)
    public void bricksBrokenBetweenTwoPaddleHitsRaiseTheMultiplier() {
        PlayDriver p = PlayDriver.firstLevel().play();
        Emulator phone = p.phone;
        // a fire ball (type 2) rises through a column of bricks without touching the paddle
        int[] board = new int[2 * 19];
        for (int row = 0; row < 18; row++) {
            board[2 * row] = PlayDriver.cell(row + 1, 12);
        }
        board[36] = PlayDriver.cell(0, 24);
        p.board(board);
        p.ints("ballTypes")[0] = 2;
        p.ball(0, 52, 90, 270, 256);
        // the 6th brick doubles the points; the first time the game explains it
        phone.until("the explanation", 200, () -> phone.flag("isDirty"));
        assertEquals(7, phone.num("gamePhase"));
        assertTrue(p.dialog().startsWith("Score multiplier up!"));
        assertEquals(2, phone.num("scoreMultiplier"));
        assertEquals(6 * 20, phone.num("levelScore")); // the bricks after it count double
        phone.press('5');
        phone.until("play", 300, () -> phone.num("gamePhase") == 9);
        // the 12th tells it in the banner
        phone.until("the 12th brick", 300, () -> phone.num("scoreMultiplier") == 3);
        assertEquals("Multiplier up!", p.text(phone.num("bannerTextId")));
        assertFalse(phone.flag("isDirty"));
    }
}
