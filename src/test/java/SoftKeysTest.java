import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The soft keys and the back key on the menus, as the JAD maps them. */
public class SoftKeysTest {
    @Test(timeout = 60000)
    public void leftSoftSelectsRightSoftAndBackGoBack() {
        Emulator phone = new Emulator("ultbbreak2.jad");
        phone.toMainMenu();
        assertEquals(1, phone.num("leftArrow"));
        assertEquals(0, phone.num("rightArrow"));
        MenuTest.pressTo(phone, Emulator.LEFT_SOFT, 13);
        MenuTest.pressTo(phone, Emulator.LEFT_SOFT, 14);
        MenuTest.pressTo(phone, Emulator.BACK, 13);
        MenuTest.pressTo(phone, Emulator.RIGHT_SOFT, 1);
        MenuTest.pressTo(phone, Emulator.RIGHT_SOFT, 2); // back on the main menu asks to exit
    }

    @Test(timeout = 60000)
    public void softkeyReverseSwapsTheSoftKeys() {
        Emulator phone = new Emulator(MenuTest.RES + "reverse.jad");
        phone.toMainMenu();
        MenuTest.pressTo(phone, Emulator.RIGHT_SOFT, 13);
        MenuTest.pressTo(phone, Emulator.LEFT_SOFT, 1);
    }

    @Test(timeout = 60000)
    public void keyCodePropertiesRebindTheSoftAndBackKeys() {
        Emulator phone = new Emulator(MenuTest.RES + "keycodes.jad"); // left -7, right -6, back '#'
        phone.toMainMenu();
        MenuTest.pressTo(phone, Emulator.RIGHT_SOFT, 13);
        MenuTest.pressTo(phone, '#', 1);
        MenuTest.pressTo(phone, Emulator.RIGHT_SOFT, 13);
        phone.press(Emulator.BACK); // no longer the back key
        assertEquals(13, phone.num("menuState"));
        MenuTest.pressTo(phone, Emulator.LEFT_SOFT, 1);
    }
}
