/*
 * Wraps a MIDP lcdui Graphics and passes each drawing, clipping and color call to it with the
 * arguments in the order given. setGraphics must run before any other method, because every method
 * uses the stored Graphics. drawImage and drawRegion draw the image held in an ImageBuffer's image
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Painter {
	Graphics graphics;

	public void setGraphics(Object graphics) {
		// Throws ClassCastException for any argument that is not a Graphics.
		this.graphics = (Graphics) graphics;
	}

	public void drawLine(int x1, int x2, int y1, int y2) {
		graphics.drawLine(x1, x2, y1, y2);
	}

	public void drawRect(int x1, int x2, int y1, int y2) {
		graphics.drawRect(x1, x2, y1, y2);
	}

	public void drawRegion(ImageBuffer imageBuffer, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		graphics.drawRegion(((ImageBuffer) (imageBuffer)).image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public void fillRect(int x1, int x2, int y1, int y2) {
		graphics.fillRect(x1, x2, y1, y2);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public int getColor() {
		return graphics.getColor();
	}

	/**
	 * Resets the clip to the given rectangle, undoing any narrower clip a renderer left behind.
	 */
	public void clearRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public void setClip(int x1, int y1, int x2, int y2) {
		graphics.setClip(x1, y1, x2, y2);
	}

	public void setColor(int i) {
		graphics.setColor(i);
	}

	public void drawImage(ImageBuffer imageBuffer, int dx, int dy, int flags) {
		graphics.drawImage(((ImageBuffer) (imageBuffer)).image, dx, dy, flags);
	}

	/**
	 * Package-private, so only code in this package can create a Painter, and it starts with no
	 * Graphics.
	 */
	Painter() {
	}

}
