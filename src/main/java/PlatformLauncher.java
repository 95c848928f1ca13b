/*
 * Runnable that asks the MIDlet's platform to open a URL and then sleeps 300 ms, ignoring any
 * exception from either step.
 */
import javax.microedition.midlet.MIDlet;

final class PlatformLauncher implements Runnable {
	private final MIDlet midlet;
	private final String url;
	
	PlatformLauncher(MIDlet midlet, String url) {
		this.midlet = midlet;
		this.url = url;
	}
	
	public final void run() {
		try {
			midlet.platformRequest(url);
			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}
}
