import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
	private Image image;
	private boolean loaded = false;
	public int width;
	public int height;
	public int transform;

	protected SpriteImage(byte[] data) {
		// Image.createImage throws if the bytes are not a decodable image, so no SpriteImage is
		// built from bad data.
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		loaded = false;
	}

	public final void drawAt(Graphics g, int x, int y, int anchor) {
		int drawX = x;
		int drawY = y;
		// Transform 0 is Sprite.TRANS_NONE, so the plain drawImage call gives the same result.
		if (transform != 0) {
			g.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, anchor);
		} else {
			g.drawImage(image, drawX, drawY, anchor);
		}
	}

	public final void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY, int anchor) {
		g.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
	}
}
