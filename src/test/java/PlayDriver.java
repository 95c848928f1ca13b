import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Helpers of the play tests: the way into a level, the dialog text, the sprites' positions, a
 * board laid out between frames, and the phone's screen. The emulator runs the MIDlet in its own
 * class loader, so the game's Animation objects are reached through reflection.
 */
final class PlayDriver {
    static final String JAD = "ultbbreak2.jad";
    /** Cell kinds that isBreakable leaves standing (22 only without its 0x100 flag). */
    private static final int[] UNBREAKABLE = {7, 8, 9, 10, 11, 12, 14, 21, 24, 30};

    final Emulator phone;

    PlayDriver(Emulator phone) {
        this.phone = phone;
    }

    /** A new phone at the first level's intro dialog. */
    static PlayDriver firstLevel() {
        PlayDriver p = new PlayDriver(new Emulator(JAD));
        p.phone.toMainMenu();
        p.phone.startFirstLevel();
        return p;
    }

    /** Closes the intro dialog with 5: play starts with the ball held on the paddle. */
    PlayDriver play() {
        phone.press('5');
        phone.until("play", 200, () -> phone.num("gamePhase") == 9);
        return this;
    }

    /** Clears the board but for one brick over the held ball, launches it and waits for the score screen. */
    void clearLevel() {
        board(cell(10, 12), 0);
        paddleAt(52);
        ball(0, 52, sprite("paddle", "y") - 2, 0, 0);
        phone.press('5');
        follow("the score screen", 600, () -> phone.num("gamePhase") == 11 && phone.flag("isDirty"));
    }

    /** The open dialog's text, lines joined with '/', centring marks dropped. */
    String dialog() {
        char[] t = (char[]) phone.get("textBuffer");
        int n = 0;
        while (n < t.length && t[n] != 0) {
            n++;
        }
        return new String(t, 0, n).replace("\u000b", "").replace('\n', '/');
    }

    /** A text of the language pack, as the game loads it. */
    String text(int id) {
        return new String((char[]) phone.call("loadChars", id));
    }

    int sprite(String field, String member) {
        return member(phone.get(field), member);
    }

    int ball(int i, String member) {
        return sprite("balls", i, member);
    }

    /** A member of sprite i of an array of sprites. */
    int sprite(String field, int i, String member) {
        return member(((Object[]) phone.get(field))[i], member);
    }

    void setSprite(String field, String member, int value) {
        setMember(phone.get(field), member, value);
    }

    int[] ints(String field) {
        return (int[]) phone.get(field);
    }

    /** Places ball i, moving at the angle (degrees, 270 is up) with the speed (256 is normal). */
    void ball(int i, int x, int y, int angle, int speed) {
        Object b = ((Object[]) phone.get("balls"))[i];
        setMember(b, "x", x);
        setMember(b, "y", y);
        ints("ballAngles")[i] = angle;
        ints("ballSpeeds")[i] = speed;
        ints("ballFracX")[i] = 0;
        ints("ballFracY")[i] = 0;
    }

    /**
     * Empties the board and lays bricks: pairs of (cell, kind), or triples (cell, kind, flags) for
     * a negative cell number -cell-1. Bricks left and colour counts are set as loadLevel does.
     */
    void board(int... spec) {
        byte[] kinds = (byte[]) phone.get("cellKinds");
        short[] flags = (short[]) phone.get("cellFlags");
        Arrays.fill(kinds, (byte) -1);
        Arrays.fill(flags, (short) 0);
        for (int i = 0; i < spec.length; ) {
            int cell = spec[i];
            boolean withFlags = cell < 0;
            if (withFlags) {
                cell = -cell - 1;
            }
            kinds[cell] = (byte) spec[i + 1];
            kinds[cell + 1] = -2;
            if (withFlags) {
                flags[cell] = (short) spec[i + 2];
            }
            i += withFlags ? 3 : 2;
        }
        recount();
    }

    /** Sets bricksLeft and colorCounts from the board, as loadLevel counts them. */
    void recount() {
        byte[] kinds = (byte[]) phone.get("cellKinds");
        short[] flags = (short[]) phone.get("cellFlags");
        int[] colours = ints("colorCounts");
        Arrays.fill(colours, 0);
        int left = 0;
        for (int cell = 0; cell < kinds.length; cell++) {
            int k = kinds[cell];
            if (k < 0) {
                continue;
            }
            if (k <= 5) {
                colours[k]++;
            }
            boolean standing = (k == 22 && (flags[cell] & 0x100) == 0);
            for (int u : UNBREAKABLE) {
                standing |= k == u;
            }
            if (!standing) {
                left++;
            }
        }
        phone.set("bricksLeft", left);
    }

    int kind(int cell) {
        return ((byte[]) phone.get("cellKinds"))[cell];
    }

    static int cell(int row, int col) {
        return row * 26 + col;
    }

    /** Puts the paddle (and its companions) at x, kept on the field. */
    void paddleAt(int x) {
        for (String s : new String[] {"paddle", "upperPaddle", "paddleEffect", "paddleEffectOverlay"}) {
            setSprite(s, "x", Math.max(14, Math.min(89, x)));
        }
    }

    /** Runs frames until the check holds, holding the paddle under ball 0. */
    void follow(String what, int maxFrames, Emulator.Check check) {
        for (int i = 0; !check.holds(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("never reached: " + what);
            }
            if (phone.num("activeBalls") > 0) {
                paddleAt(ball(0, "x"));
            }
            phone.frames(1);
        }
    }

    /**
     * Runs one frame drawn into the emulator's screen image (the harness's frames do not keep
     * one) and returns that image.
     */
    BufferedImage shot() {
        phone.frames(1);
        try {
            Field f = Emulator.class.getDeclaredField("screen");
            f.setAccessible(true);
            Object screen = f.get(phone);
            phone.set("paintPending", Boolean.TRUE);
            screen.getClass().getMethod("repaintRequest", int.class, int.class, int.class, int.class)
                    .invoke(screen, 0, 0, 176, 220);
            J2SEMutableImage image = (J2SEMutableImage) screen.getClass().getMethod("getDisplayImage").invoke(screen);
            return (BufferedImage) image.getImage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour (0xRRGGBB) of a pixel of a screen image. */
    static int rgb(BufferedImage screen, int x, int y) {
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    /** The phone's display, where another screen can be shown over the game. */
    static Display display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    }

    private static int member(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setMember(Object o, String name, int value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
