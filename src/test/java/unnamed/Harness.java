package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as the MIDlet joins it, inside a headless MicroEmulator, with the clock and the
 * keys in the test's hands: each frame is one update of 50 ms followed by a render.
 */
final class Harness {
    static final int UP = 0x1, DOWN = 0x2, LEFT = 0x4, RIGHT = 0x8, FIRE = 0x10, SOFT_LEFT = 0x20, SOFT_RIGHT = 0x40;
    static final int STAR = 0x20000, POUND = 0x40000;
    private static GameMidlet midlet;

    final GameWrapper game;
    final Painter painter = new Painter();
    long now = 100000;

    Harness() throws Exception {
        if (midlet == null) {
            Headless headless = new Headless();
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory"}));
            ((Common) field.get(headless)).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            midlet = new GameMidlet();
        }
        for (int id = 1; id <= 4; id++) {
            ImageUtil.releaseLevelData(id);
        }
        ImageUtil.midlet = midlet;
        painter.setGraphics(Image.createImage(176, 205).getGraphics());
        game = new GameWrapper(midlet);
        game.init();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            now += 50;
            game.update(now);
            game.render(painter);
        }
    }

    void press(int bits) {
        game.keyPressed(bits, now);
        frames(1);
        game.keyReleased(bits, now);
        frames(1);
    }

    static int menuState() throws Exception {
        java.lang.reflect.Field field = Menu.class.getDeclaredField("stateId");
        field.setAccessible(true);
        return field.getInt(null);
    }

    static int selection() throws Exception {
        java.lang.reflect.Field field = Menu.class.getDeclaredField("selection");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Boots to the main menu, answering the sound prompt with sound off. */
    static Harness atMainMenu() throws Exception {
        Harness h = new Harness();
        h.frames(12);
        h.press(DOWN);
        h.press(FIRE);
        h.frames(4);
        h.press(SOFT_LEFT);
        h.frames(90);
        return h;
    }
}
