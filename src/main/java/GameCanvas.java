import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	protected static boolean active;
	
	public GameCanvas() {
		setFullScreenMode(true);
	}
	
	public final void run() {
		ultbbreak2.runGameLoop();
	}
	
	/**
	 * Any exception thrown while drawing a frame is caught and printed here, so it never leaves
	 * paint().
	 */
	public final void paint(Graphics g) {
		try {
			ultbbreak2.paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void commandAction(Command cmd, Displayable d) {
		ultbbreak2.handleCommand(cmd);
	}
	
	public final void showNotify() {
		if (!ultbbreak2.reverseSoftkeys) {
			ultbbreak2.resumeGame();
		}
	}
	
	public final void hideNotify() {
		if (!ultbbreak2.reverseSoftkeys) {
			ultbbreak2.stopSound();
			ultbbreak2.pauseGame();
		}
	}
	
	public final void sizeChanged(int w, int h) {
		// Heights below this threshold are treated as a failed full-screen switch: full screen is
		// requested again and the layout is not resized.
		if (h < ultbbreak2.screenHeight) {
			setFullScreenMode(true);
			return;
		}
		ultbbreak2.setScreenSize(w, h);
	}
	
	public final void keyPressed(int keyCode) {
		// A key that this call reports as handled gets no button mask.
		if (ultbbreak2.handleKey(keyCode)) {
			return;
		}
		int keyMask = keyToButtonMask(keyCode);
		ultbbreak2.addKeyFlag(keyMask);
		ultbbreak2.addInputFlags(keyMask);
	}
	
	public final void keyReleased(int keyCode) {
		// The mask is computed and discarded; release is reported without saying which key.
		keyToButtonMask(keyCode);
		ultbbreak2.clearKeyFlags();
	}
	
	/**
	 * Maps a J2ME key code to the game's internal button bitmask.
	 */
	private int keyToButtonMask(int keyCode) {
		if (keyCode == ultbbreak2.backKeyCode) {
			return 0x2200000; // 35651584
		}
		switch (keyCode) {
			case 42:  return 0x200;    // 512 : '*'
			case 48:  return 0x100000;  // 1048576 : '0'
			case 49:  return 0x80000;   // 524288  : '1'
			case 51:  return 0x20000;   // 131072  : '3'
			case 53:  return 0x8010;    // 32784   : '5'
			case 55:  return 0x2000;    // 8192    : '7'
			case 57:  return 0x800;     // 2048    : '9'
			case 50:  return 0x40100;   // 262400  : '2'
			case 52:  return 0x10040;   // 65600   : '4'
			case 54:  return 0x4020;    // 16416   : '6'
			case 56:  return 0x1080;    // 4224    : '8'
			case 35:  return 0x400;     // 1024    : '#'
			default: {
				int deltaCode;
				try {
					// getGameAction throws for key codes that are not valid, so those are mapped
					// to 0.
					deltaCode = getGameAction(keyCode);
				} catch (Exception e) {
					deltaCode = 0;
				}
				// These values are the MIDP Canvas constants: UP=1, LEFT=2, RIGHT=5, DOWN=6,
				// FIRE=8, GAME_A to GAME_D=9 to 12.
				switch (deltaCode) {
					case 1:  return 0x0100;   // 256  : game up
					case 2:  return 0x0040;   // 64   : game left
					case 5:  return 0x0020;   // 32   : game right
					case 6:  return 128;      // 128  : game down
					case 8:  return 0x0010;   // 16   : game fire
					case 9:  return 0x0008;   // 8    : GAME_A
					case 10: return 0x0004;   // 4    : GAME_B
					case 11: return 0x0002;   // 2    : GAME_C
					case 12: return 0x0001;   // 1    : GAME_D
					default: return 0;
				}
			}
		}
	}
	
	protected static void setActive(boolean val) {
		active = val;
	}
	
	protected static void checkDeadline(long deadline) {
		if (deadline > ultbbreak2.idleThreshold) {
			ultbbreak2.pauseGame();
		}
	}
	
	/**
	 * platformRequest can block, so it runs on its own thread. Failures are ignored and the caller
	 * is not told of them.
	 */
	public static void launchUrl(MIDlet mid, String url) {
		try {
			new Thread(new PlatformLauncher(mid, url)).start();
		} catch (Exception e) {
		}
	}
}
