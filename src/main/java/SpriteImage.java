/*
 * Wraps an image decoded from a byte array, caching its width and height, plus a transform that
 * callers set before drawing. drawAt takes the plain drawImage path when the transform is
 * Sprite.TRANS_NONE and drawRegion otherwise; drawRegion always applies the transform to the
 * requested source region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteImage {
	private Image image;
	private boolean loaded = false;
	public int width;
	public int height;
	public int transform;

	protected SpriteImage(byte[] data) {
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		loaded = false;
	}

	public final void drawAt(Graphics g, int x, int y, int anchor) {
		// With Sprite.TRANS_NONE the plain drawImage call gives the same result.
		if (transform != Sprite.TRANS_NONE) {
			g.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}

	public final void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY, int anchor) {
		g.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
	}
}
