/*
 * Checks three rules by reading the game's fields and calling its methods by name through an
 * Emulator built with no JAD. JUnit makes a fresh test instance, and so a fresh emulator, for
 * every test method. The dirty-rectangle test sets the clip size itself. The cache and menu tests
 * first bring the game to its first screen or main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Rules the jobs rest on: the playfield's dirty rectangles, the resource cache, the menu stack. */
public class RulesTest {
    private final Emulator phone = new Emulator(null);

    /**
     * dirtyRects is flat, with four ints per rectangle as x, y, width, height, so rect(2) copies
     * indices 8 to 11.
     */
    private int[] rect(int i) {
        return Arrays.copyOfRange((int[]) phone.get("dirtyRects"), i * 4, i * 4 + 4);
    }

    @Test(timeout = 30000)
    public void dirtyRectanglesMergeWhenTheyOverlapEnoughAndAreClipped() {
        phone.set("clipWidth", 104);
        phone.set("clipHeight", 80);
        phone.set("dirtyRectCount", 0);
        phone.call("addDirtyRect", 0, 0, 20, 20);
        // The two 20 x 20 squares overlap by 10 x 10, so they are merged into their bounding box
        // from 0 to 30 on both axes.
        phone.call("addDirtyRect", 10, 10, 20, 20);
        assertEquals(1, phone.num("dirtyRectCount"));
        assertArrayEquals(new int[] {0, 0, 30, 30}, rect(0));
        phone.call("addDirtyRect", 29, 29, 10, 10); // overlaps by 1 x 1 only
        assertEquals(2, phone.num("dirtyRectCount"));
        // x from 100 to 120 is cut at the width 104 and y from -5 to 5 is cut at 0, giving width 4
        // and height 5.
        phone.call("addDirtyRect", 100, -5, 20, 10); // clipped to the playfield
        assertArrayEquals(new int[] {100, 0, 4, 5}, rect(2));
        phone.call("addDirtyRect", 200, 0, 5, 5); // wholly outside: dropped
        assertEquals(3, phone.num("dirtyRectCount"));
        // Forcing the count to 30 makes the next add find the list full.
        phone.set("dirtyRectCount", 30);
        phone.call("addDirtyRect", 50, 50, 1, 1); // a full list becomes the whole playfield
        assertEquals(1, phone.num("dirtyRectCount"));
        assertArrayEquals(new int[] {0, 0, 104, 80}, rect(0));
    }

    @Test(timeout = 30000)
    public void theResourceCacheFreesAllButResidentEntries() {
        phone.until("the first screen", 100, () -> phone.num("state") == 1);
        int resident = 1644101897; // a string: kind 1, packed, resident
        assertNotNull(phone.call("loadChars", resident));
        byte[] data = new byte[] {1};
        phone.call("putCachedObject", 0x03000123, data);
        // The comparison uses ==, so the cache is shown to hand back the very array that was put
        // in.
        assertTrue(data == phone.call("getCachedObject", 0x03000123));
        phone.call("release", 0x03000123);
        assertNull(phone.call("getCachedObject", 0x03000123));
        phone.call("release", resident);
        assertNotNull(phone.call("getCachedObject", resident));
    }

    @Test(timeout = 30000)
    public void menuTransitionsAreStagedAndTheStackReturns() {
        phone.toMainMenu();
        phone.call("pushState", 17);
        assertEquals(1, phone.num("menuState"));
        // pushState only stages the change. menuState moves when applyPending runs, and
        // applyPending returns true once, then false when nothing is pending.
        assertTrue((Boolean) phone.call("applyPending"));
        assertEquals(17, phone.num("menuState"));
        assertFalse((Boolean) phone.call("applyPending"));
        phone.call("pushState", 18);
        phone.call("unwindStack");
        phone.call("applyPending");
        assertEquals(1, phone.num("menuState"));
        assertEquals(0, phone.num("stackDepth"));
    }
}
