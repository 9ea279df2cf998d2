/*
 * Wraps a MIDP Image, given to setImage as a plain Object, and hands out a new Painter over its
 * graphics on each getGraphics call; MIDP gives graphics only for mutable images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageBuffer {
    Image image;

    public void setImage(Object object) {
        image = (Image)object;
    }

    public Painter getGraphics() {
        Painter p = new Painter();
        p.setGraphics(image.getGraphics());
        return p;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
