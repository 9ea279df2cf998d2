package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Runs the game as its MIDlet joins it, inside a headless MicroEmulator, with the clock and the
 * keys in the test's hands: each frame is one update of 50 ms followed by a render. The device
 * records vibration and the sound manager records what it plays, since this machine has neither.
 */
final class Harness {
    /**
     * Raw key bit masks, handed to keyPressed and keyReleased as they are; several can be or-ed
     * into one call.
     */
    static final int UP = 0x1, DOWN = 0x2, LEFT = 0x4, RIGHT = 0x8, FIRE = 0x10, SOFT_LEFT = 0x20, SOFT_RIGHT = 0x40;
    static final int STAR = 0x20000, POUND = 0x40000;
    /**
     * Static because the device proxy is made only once per JVM and outlives each harness; every
     * constructor clears it.
     */
    static final List vibrations = new ArrayList();
    /**
     * Null only before the first harness: the emulator, its record stores and the vibration proxy
     * are set up once and shared by every later one.
     */
    private static GameMidlet midlet;

    final GameWrapper game;
    final Painter painter = new Painter();
    final RecordingSound sound = new RecordingSound();
    /**
     * The test's clock in milliseconds; it moves only in frames, so the first frame after
     * construction updates at 100050.
     */
    long now = 100000;

    /** A sound manager whose players only record what they are asked to play. */
    static final class RecordingSound extends SoundManager {
        final List started = new ArrayList();
        // Set while the last sound started is still sounding; a test ends it.
        boolean playing;

        /**
         * The sound bytes stand as the player, so no audio device is needed.
         */
        protected Object createPlayer(byte[] soundData) {
            return soundData;
        }

        protected void startPlayer(int soundId) {
            started.add(new Integer(soundId));
            currentId = soundId;
            playing = true;
        }

        /**
         * currentId goes back to -1, which the tests read as silence after the sound is switched
         * off.
         */
        protected void stopPlayer(int soundId) {
            player = null;
            currentId = -1;
            playing = false;
        }

        protected boolean isPlaying() {
            return playing;
        }
    }

    /** With recordSound the game's sound manager is swapped for one that records. */
    Harness(boolean recordSound) throws Exception {
        this(recordSound, true);
    }

    /** A new run of the game; without freshRecords it finds the records of the last run. */
    Harness(boolean recordSound, boolean freshRecords) throws Exception {
        if (midlet == null) {
            Headless headless = new Headless();
            Common emulator = (Common) field(Headless.class, "emulator").get(headless);
            // With in-memory record stores, records live as long as the JVM, which is why a new
            // harness can find the last run's records.
            List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory"}));
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            JadProperties jad = new JadProperties();
            // The About text ends with this version, so a test checks for "Version 1.0.0".
            jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
            field(Common.class, "jad").set(emulator, jad);
            final Device device = DeviceFactory.getDevice();
            // Every call but vibrate goes to the real device; vibrate is only recorded and reports
            // success.
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                        return Boolean.TRUE;
                    }
                    return method.invoke(device, args);
                }
            }));
        }
        midlet = new GameMidlet();
        // Ids 1 to 4 are dropped only with freshRecords; otherwise they stay for the new run to
        // read.
        for (int id = 1; freshRecords && id <= 4; id++) {
            ImageUtil.releaseLevelData(id);
        }
        vibrations.clear();
        // The classes stay loaded between tests: clear what a finished test may leave open.
        Menu.cancelRequested = false;
        Dialog.visible = false;
        GameScene.pendingRestart = GameScene.pendingMenu = GameScene.pendingNextLevel = false;
        GameState.forceUpdate = false;
        ImageUtil.midlet = midlet;
        // An off-screen 176 x 205 image, so rendering runs without a display.
        painter.setGraphics(Image.createImage(176, 205).getGraphics());
        game = new GameWrapper(midlet);
        // The game and the running flag are set by hand instead of through startApp, so no MIDlet
        // thread runs and only frames() moves the game.
        field(GameMidlet.class, "game").set(midlet, game);
        field(GameMidlet.class, "running").setBoolean(midlet, true);
        if (recordSound) {
            // Swapped in and attached before init, so the sounds init starts already reach the
            // recorder.
            field(GameCore.class, "soundManager").set(null, sound);
            sound.attach(game.game);
        }
        game.init();
    }

    static Field field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            now += 50;
            game.update(now);
            game.render(painter);
        }
    }

    /** Runs frames until the condition holds; fails after the given number of frames. */
    void until(java.util.function.BooleanSupplier condition, int maxFrames) {
        // The condition is checked before each frame, so an already true condition runs no frame;
        // at most maxFrames frames run before the failure.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            org.junit.Assert.assertTrue("timed out", i < maxFrames);
            frames(1);
        }
    }

    void press(int bits) {
        // Held for one frame, then two frames after release: each press takes three frames, 150 ms
        // of game time.
        game.keyPressed(bits, now);
        frames(1);
        game.keyReleased(bits, now);
        frames(2);
    }

    void press(int bits, int times) {
        for (int i = 0; i < times; i++) {
            press(bits);
        }
    }

    /** Types a key sequence of raw masks, each pressed and released within one frame. */
    void tap(int[] masks) {
        for (int i = 0; i < masks.length; i++) {
            // Press and release fall before the same frame, so the key is never seen as held.
            game.keyPressed(masks[i], now);
            game.keyReleased(masks[i], now);
            frames(1);
        }
    }

    static int menuState() throws Exception {
        return field(Menu.class, "stateId").getInt(null);
    }

    static int selection() throws Exception {
        return field(Menu.class, "selection").getInt(null);
    }

    /** Boots to the main menu, answering the sound prompt; with sound on, sounds are recorded. */
    static Harness atMainMenu(boolean soundOn) throws Exception {
        return boot(new Harness(soundOn), soundOn);
    }

    /**
     * The boot seeds the generator from the clock; after it the generator starts from one fixed
     * seed, so every run meets the same landers, humanoids and formations.
     */
    static Harness boot(Harness h, boolean soundOn) {
        // Twelve frames reach the sound prompt; DOWN moves to the other answer, and FIRE confirms
        // it.
        h.frames(12);
        if (!soundOn) {
            h.press(DOWN);
        }
        h.press(FIRE);
        // The first logo ignores the soft key, so 45 frames pass before SOFT_LEFT skips the
        // second.
        h.frames(45);
        h.press(SOFT_LEFT);
        h.frames(20);
        // Set after the boot, so the clock-based seed from the boot is replaced.
        Trig.seed = -739132197L;
        return h;
    }

    /** Main menu item: 0 Play, 1 Scores A, 2 Scores B, 3 Options, 4 Help, 5 About, 6 More Games, 7 Exit. */
    void choose(int item) {
        // Counts from the top item, so the selection must be on item 0 when this is called.
        press(DOWN, item);
        press(FIRE);
        frames(2);
    }

    /** From the main menu into the first arcade mode, playing. */
    static Harness inArcadeGame() throws Exception {
        return inArcadeGame(false);
    }

    static Harness inArcadeGame(boolean soundOn) throws Exception {
        Harness h = atMainMenu(soundOn);
        h.choose(0);
        h.press(FIRE);
        h.press(FIRE);
        h.frames(40);
        return h;
    }

    /** From the main menu past the campaign's first story panel to the name entry. */
    static Harness atNameEntry() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(0);
        h.press(DOWN);
        h.press(FIRE);
        h.press(SOFT_RIGHT);
        h.frames(2);
        return h;
    }

    /** On from the name entry through world, level and briefing into the first level. */
    static Harness inCampaignGame() throws Exception {
        Harness h = atNameEntry();
        h.press(SOFT_RIGHT);
        h.press(FIRE);
        h.press(FIRE);
        h.press(SOFT_RIGHT);
        h.frames(2);
        h.press(SOFT_RIGHT);
        h.frames(12);
        return h;
    }

    int countType(int type) {
        return GameState.countType(type);
    }
}
