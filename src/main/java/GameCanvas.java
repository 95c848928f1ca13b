/*
 * Full-screen canvas that passes the game loop, painting, commands, visibility changes and resizes
 * on to static methods of ultbbreak2. Hiding stops sound and pauses, and showing resumes, unless
 * ultbbreak2.ignoreNotify is set. Key presses not consumed by handleKey become a button bitmask
 * added to both the key flags and the input flags; any release clears all key flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	protected static boolean softkeysReversed;
	
	public GameCanvas() {
		setFullScreenMode(true);
	}
	
	public final void run() {
		ultbbreak2.runGameLoop();
	}
	
	public final void paint(Graphics g) {
		try {
			// Exceptions are printed instead of escaping paint.
			ultbbreak2.paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void commandAction(Command cmd, Displayable d) {
		ultbbreak2.handleCommand(cmd);
	}
	
	public final void showNotify() {
		if (!ultbbreak2.ignoreNotify) {
			ultbbreak2.resumeGame();
		}
	}
	
	public final void hideNotify() {
		if (!ultbbreak2.ignoreNotify) {
			ultbbreak2.stopSound();
			ultbbreak2.pauseGame();
		}
	}
	
	public final void sizeChanged(int w, int h) {
		// A height below the stored screenHeight re-requests full-screen mode and leaves the
		// stored size unchanged.
		if (h < ultbbreak2.screenHeight) {
			setFullScreenMode(true);
			return;
		}
		ultbbreak2.setScreenSize(w, h);
	}
	
	public final void keyPressed(int keyCode) {
		if (ultbbreak2.handleKey(keyCode)) {
			return;
		}
		int keyMask = keyToButtonMask(keyCode);
		ultbbreak2.addKeyFlag(keyMask);
		ultbbreak2.addInputFlags(keyMask);
	}
	
	public final void keyReleased(int keyCode) {
		// The mask is discarded; every release clears all key flags, whichever key it was.
		keyToButtonMask(keyCode);
		ultbbreak2.clearKeyFlags();
	}
	
	/**
	 * Maps a J2ME key code to the game's internal button bitmask.
	 */
	private int keyToButtonMask(int keyCode) {
		// The back key is checked first, so it wins over any number or game-action mapping.
		if (keyCode == ultbbreak2.backKeyCode) {
			return 0x2200000; // 35651584
		}
		switch (keyCode) {
			case Canvas.KEY_STAR:   return 0x200;     // 512
			case Canvas.KEY_NUM0:   return 0x100000;  // 1048576
			case Canvas.KEY_NUM1:   return 0x80000;   // 524288
			case Canvas.KEY_NUM3:   return 0x20000;   // 131072
			case Canvas.KEY_NUM5:   return 0x8010;    // 32784
			case Canvas.KEY_NUM7:   return 0x2000;    // 8192
			case Canvas.KEY_NUM9:   return 0x800;     // 2048
			// Number keys 2, 4, 6, 8 and 5 also carry the UP, LEFT, RIGHT, DOWN and FIRE bits,
			// e.g. 0x40100 contains 0x100.
			case Canvas.KEY_NUM2:   return 0x40100;   // 262400
			case Canvas.KEY_NUM4:   return 0x10040;   // 65600
			case Canvas.KEY_NUM6:   return 0x4020;    // 16416
			case Canvas.KEY_NUM8:   return 0x1080;    // 4224
			case Canvas.KEY_POUND:  return 0x400;     // 1024
			default: {
				int gameAction;
				// getGameAction may throw for a code it does not recognise; that is treated as no
				// action, giving mask 0.
				try {
					gameAction = getGameAction(keyCode);
				} catch (Exception e) {
					gameAction = 0;
				}
				switch (gameAction) {
					case Canvas.UP:     return 0x0100;   // 256
					case Canvas.LEFT:   return 0x0040;   // 64
					case Canvas.RIGHT:  return 0x0020;   // 32
					case Canvas.DOWN:   return 128;
					case Canvas.FIRE:   return 0x0010;   // 16
					case Canvas.GAME_A: return 0x0008;   // 8
					case Canvas.GAME_B: return 0x0004;   // 4
					case Canvas.GAME_C: return 0x0002;   // 2
					case Canvas.GAME_D: return 0x0001;   // 1
					default: return 0;
				}
			}
		}
	}
	
	protected static void setSoftkeysReversed(boolean reversed) {
		softkeysReversed = reversed;
	}
	
	protected static void pauseIfLate(long elapsed) {
		// Pauses only when elapsed exceeds ultbbreak2.idleThreshold.
		if (elapsed > ultbbreak2.idleThreshold) {
			ultbbreak2.pauseGame();
		}
	}
	
	public static void launchUrl(MIDlet midlet, String url) {
		try {
			// The request runs on its own thread, and a failure to start it is ignored.
			new Thread(new PlatformLauncher(midlet, url)).start();
		} catch (Exception e) {
		}
	}
}
