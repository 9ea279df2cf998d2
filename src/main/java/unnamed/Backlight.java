package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Keeps the screen's backlight on, or lets it go out, through the MIDlet's Display.
 */
final class Backlight {
    private static Backlight instance;

    public static Backlight instance() {
        if (instance == null) {
            instance = new Backlight();
        }
        return instance;
    }

    public void setOn(boolean on) {
        // flashBacklight takes a duration in ms, so Integer.MAX_VALUE keeps the light on and 0
        // turns it off.
        Display.getDisplay(ImageUtil.midlet).flashBacklight(on ? Integer.MAX_VALUE : 0);
    }
}
