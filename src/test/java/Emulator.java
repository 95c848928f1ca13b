import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless
 * does (the emulator's MIDlet class loader on target/classes), presses the phone's keys through
 * the emulator's display and reads the game's state. The game's own loop thread is stopped and the
 * test runs its frames, so that every run takes the same path.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BACK = -11;

    /** URLs the MIDlet handed to the platform (platformRequest). */
    final List<String> requestedUrls = new ArrayList<String>();
    /** The record store, which a restarted emulator can be given again. */
    final RecordStoreManager records;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final Class<?> game;

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return screen;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            synchronized (requestedUrls) {
                requestedUrls.add(url);
            }
            return false;
        }
    };

    /** Starts the MIDlet with the given JAD file (null for none) on an empty record store. */
    Emulator(String jad) {
        this(jad, new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on the given record store: a restarted emulator finds what was saved. */
    Emulator(String jad, RecordStoreManager records) {
        this.records = records;
        List<String> params = new ArrayList<String>();
        params.add("--appclasspath");
        params.add("target/classes");
        params.add("ultbbreak2");
        if (jad != null) {
            params.add("--propertiesjad");
            params.add(jad);
        }
        Common common = new Common(context);
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(records);
        common.initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass();
        frames(1);
    }

    /** Runs n frames as the game's loop does: request a paint and have it served. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            stopLoop();
            set("paintPending", Boolean.TRUE);
            Canvas canvas = (Canvas) get("gameCanvas");
            canvas.repaint();
            canvas.serviceRepaints();
            sleep(15);
        }
    }

    /** Stops the game's own loop thread, which startApp and showNotify start. */
    private void stopLoop() {
        if (get("loopThread") == null && get("gameThread") == null) {
            return;
        }
        set("gameThread", null);
        long end = System.currentTimeMillis() + 2000;
        while (get("loopThread") != null && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    interface Check {
        boolean holds();
    }

    /** Runs frames until the check holds, failing after maxFrames. */
    void until(String what, int maxFrames, Check check) {
        for (int i = 0; !check.holds(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("never reached: " + what);
            }
            frames(1);
        }
    }

    /** From the first start to the main menu: the sound question (No), the splash, the title. */
    void toMainMenu() {
        until("the sound question", 300, () -> num("menuState") == 106);
        press('5');
        until("the splash", 100, () -> num("menuState") == 105);
        press('5');
        until("the title", 100, () -> num("menuState") == 103);
        press('5');
        until("the main menu", 300, () -> num("state") == 1 && num("menuState") == 1);
    }

    /** From the main menu, Play on a new record store: the first world, its first level. */
    void startFirstLevel() {
        press('5');
        until("the world list", 50, () -> num("menuState") == 13);
        press('5');
        until("the level list", 50, () -> num("menuState") == 14);
        press('5');
        until("the level's intro dialog", 500, () -> num("state") == 2 && num("gamePhase") == 4);
    }

    /** Presses and releases a key, a frame after each. */
    void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    void keyDown(int keyCode) {
        display().keyPressed(keyCode);
        sleep(20);
        frames(1);
    }

    void keyUp(int keyCode) {
        display().keyReleased(keyCode);
        sleep(20);
        frames(1);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Object get(String field) {
        try {
            return field(field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    boolean flag(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    void set(String field, Object value) {
        try {
            field(field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Field field(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the game's static methods between two frames. */
    Object call(String name, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
