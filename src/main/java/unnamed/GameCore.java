/*
 * Runs the game's frame loop as a numbered state machine. update consumes the key masks gathered
 * by keyPressed and keyReleased, fires any delayed sound, and advances the current state. render
 * draws that state into a fixed 176 by 205 off-screen image and copies it to the target. States 0,
 * 3, 5 and 9 are loading sequences that run four load steps and then call changeState with
 * nextState; state 2 shows logos, 1, 4 and 7 pass input to Menu, 6 drives GameState and GameScene,
 * and 8 runs a text screen. Every field except needsInit is static, so all instances share them.
 */
package unnamed;

public final class GameCore implements ResourceSource, GameLoop {
    /**
     * When true, update measures the gap between frames and render draws a frame rate label over
     * the top-left corner.
     */
    public static boolean showFps = false;
    /**
     * One base path per sound id 0 to 19; loadBytes appends each of SOUND_EXTENSIONS in order and
     * keeps the first file found.
     */
    private static final String[] EVENT_NAMES = {"/menu", "/in_game", "/player_laser", "/baiter_die",
            "/bomber_die", "/end_of_world", "/game_start", "/humanoid_caught", "/humanoid_falls",
            "/humanoid_rescued", "/lander_bullet_hits", "/lander_die", "/lander_fires", "/mutant_attack",
            "/pod_die", "/ship_death", "/smart_bomb", "/swarmer_die", "/swarmer_fires", "/warp_in_alien"};
    private static final String[] SOUND_EXTENSIONS = {".mid", ".wav", ".qcp"};
    // Pairs of priority and play time in ms, indexed by sound id << 1
    private static final int[] SOUND_LENGTHS = {
            0, 0, 0, 0, 0,
            530, 5,
            1083, 5,
            1221, 11,
            4893, 5,
            2214, 10,
            832, 6,
            2794, 6,
            569, 4,
            528, 5,
            1192, 4,
            166, 4,
            1033, 5,
            2032, 11,
            2336, 11,
            1176, 5,
            1157, 4,
            602, 6,
            1081
    };
    public static Object pendingSound = null;
    /**
     * Written only by changeState; update, render, onPause, onResume and keyPressed read it to
     * choose what runs.
     */
    public static int state;
    /**
     * Checked by the loading states: if it is nonzero at any tick after tick zero, the sequence
     * rewinds so the next update repeats its tick-zero cleanup.
     */
    public static int waiting;

    /**
     * frameTimeMs takes every update's time, while lastFrameMs and frameDeltaMs change only while
     * showFps is on.
     */
    private static long frameTimeMs = 0;
    private static long lastFrameMs = 0;
    private static int frameDeltaMs = 0;
    private static ImageBuffer overlay;
    private static TextScreen screen;
    private static boolean moreGamesReady = false;
    /**
     * heldKeys keeps a bit while its key is down; pressedKeys and releasedKeys collect every press
     * and release since the last update, which snapshots and zeroes them.
     */
    private static int heldKeys = 0;
    private static int releasedKeys = 0;
    private static int pressedKeys = 0;
    private static int eventCount = 0;
    private static SoundManager soundManager;
    /**
     * Set by loadBytes when a file for that id is found and cleared by resetSounds; playSound does
     * nothing for an id whose flag is false.
     */
    private static boolean[] soundLoaded = new boolean[20];
    private static boolean vibrationEnabled;
    /**
     * Id of the one-shot sound last started by playSound, or -1 after resetSounds; ids 0 and 1
     * never change it.
     */
    private static int currentSound;
    /**
     * Grows by GameState.frameStep exactly once per update and is zeroed when a one-shot sound
     * starts, so playSound can tell whether that sound is still inside its play time in
     * SOUND_LENGTHS.
     */
    private static long elapsedMs = 0;
    /**
     * A sound id waiting to play, or -1. scheduleSound sets pendingFrames to playDelay and update
     * counts it down, so with playDelay 4 the sound plays on the fourth update after scheduling.
     */
    private static int pendingPlay = -1;
    private static int playDelay = 4;
    private static int pendingFrames = 0;
    private static GameMidlet midlet;
    private static Sprite logoImage;
    private static Sprite skipTextImage;
    /**
     * -1 before the first logo and 4 once all four have run; logoStartMs is when the current logo
     * appeared, truncated to int like the time update compares it with.
     */
    private static int logoIndex;
    private static int logoStartMs;
    /**
     * Set by changeState for the loading states; stateTick counts updates from -2.
     */
    private static int stateDuration;
    private static int nextState;
    private static int lastSound = -1;
    private static int stateParam;
    private static int stateTick;
    /**
     * The only instance field; true until the first render in state 2 builds the Trig tables,
     * seeds the random generator and calls GameState.init and resetSounds.
     */
    private boolean needsInit = true;

    /**
     * The midlet and sound manager are static, so building another GameCore replaces them for all
     * code. The sound manager receives this object, which implements ResourceSource through
     * loadBytes.
     */
    public GameCore(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        soundManager = SoundManager.create();
        soundManager.attach(this);
        elapsedMs = 0;
    }

    /**
     * Plays nothing unless Menu.vars[1] is 1. Only ids 0, 1 and 12 reach the sound manager.
     */
    public static void playSound(int soundId) {
        // This test also covers plays fired later by update's delayed-sound countdown, so a
        // delayed sound is dropped, not held, when vars[1] is not 1.
        if (Menu.vars[1] == 1) {
            int i = soundId;
            int newPri = i << 1;
            int oldPri = currentSound << 1;
            if (i == 0 || i == 1 || i == 12) {
                boolean play = true;
                if (i < 20 && soundLoaded[i]) {
                    // A one-shot sound still inside its play time is replaced only by a request of
                    // strictly higher priority, which releases it first; otherwise play becomes
                    // false. Asking for 12 again while 12 is still playing compares its priority
                    // with itself, which is not higher, so the repeat is dropped.
                    if (currentSound >= 0 && currentSound != 1 && elapsedMs < SOUND_LENGTHS[oldPri + 1]) {
                        if (SOUND_LENGTHS[oldPri] < SOUND_LENGTHS[newPri]) {
                            soundManager.release(currentSound);
                        } else {
                            play = false;
                        }
                    }
                    // Ids 0 and 1 start with loop count -1 even when play is false. They leave
                    // currentSound and elapsedMs alone, so they never enter the priority
                    // comparison for later one-shot sounds.
                    if (i == 0 || i == 1) {
                        soundManager.setLoopCount(-1);
                        soundManager.play(i);
                    } else if (play) {
                        // Zeroing elapsedMs opens this sound's play-time window, which the next
                        // request compares against SOUND_LENGTHS.
                        elapsedMs = 0;
                        soundManager.setLoopCount(1);
                        soundManager.play(i);
                        currentSound = i;
                    }
                }
            }
        }
    }

    /**
     * Tries the id's base path with .mid, then .wav, then .qcp; for id 2 the first try is
     * "/player_laser.mid". The first resource found is returned and marks soundLoaded. If none
     * exists the result is null and the flag keeps its old value. An id outside 0 to 19 throws
     * from the array lookup.
     */
    public final byte[] loadBytes(int resId) {
        byte[] data = null;
        for (int i = 0; i < 3; i++) {
            byte[] data2;
            if ((data2 = ResourceLoader.readBytes(EVENT_NAMES[resId] + SOUND_EXTENSIONS[i])) != null) {
                soundLoaded[resId] = true;
                data = data2;
                break;
            } else {
                data = data2;
            }
        }
        return data;
    }

    /**
     * TextScreen.load calls this before loading.
     */
    public static void pauseSounds() {
        soundManager.stopAll();
    }

    public static void setSoundOn(boolean value) {
        soundManager.setEnabled(value);
    }

    /**
     * The duration argument is ignored; every call vibrates for 500 ms, and only while vibration is
     * enabled.
     */
    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            GameCore.soundManager.vibrate(500);
        }
    }

    /**
     * A later call replaces an earlier pending id and restarts the countdown. changeState drops
     * the pending id unless Menu.cancelRequested is set.
     */
    private static void scheduleSound(int id) {
        pendingPlay = id;
        pendingFrames = playDelay;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    /**
     * Clears every loaded flag before prefetching each id, so only a later successful loadBytes
     * makes an id playable again. A failure for one id is ignored and the loop goes on.
     * currentSound becomes -1 so playSound does not compare against a sound from before the reset.
     */
    private static void resetSounds() {
        for (int i = 0; i < 20; i++) {
            try {
                soundLoaded[i] = false;
                soundManager.prefetch(i);
            } catch (Exception ignored) {
            }
        }
        currentSound = -1;
    }

    /**
     * Reads resource 0 as a list of ints into ResourceLoader.indices, then starts the menu and the
     * first loading state. A read error is swallowed, and the index fields stay as far as they
     * got.
     */
    public final void init() {
        try {
            DataReader reader = new DataReader(0);
            // Each int is four bytes and indexCount is half the int count: a 32-byte resource
            // gives 8 ints and indexCount 4.
            int n = reader.size() >> 2;
            ResourceLoader.indexCount = n >> 1;
            ResourceLoader.indices = new int[n];
            for (int i = 0; i < n; i++) {
                ResourceLoader.indices[i] = reader.next();
            }
        } catch (Exception ignored) {
        }
        Menu.start(midlet);
        // State 0 is a loading sequence whose nextState is 1.
        changeState(0);
    }

    /**
     * Per-frame step: fire a due delayed sound, record timing, route keys to an open Dialog,
     * snapshot and clear the per-frame key masks, then run the current state's logic.
     */
    public final void update(long currentTime) {
        // pendingFrames counts down only while a sound is pending, and the sound plays on the
        // update where it reaches zero.
        if (pendingPlay >= 0 && --pendingFrames == 0) {
            playSound(pendingPlay);
            pendingPlay = -1;
        }

        frameTimeMs = currentTime;
        if (showFps) {
            // This is only measured while showFps is on; two frames with the same timestamp give
            // a zero delta.
            frameDeltaMs = (int) (frameTimeMs - lastFrameMs);
            lastFrameMs = frameTimeMs;
        }
        int dialogAction = 0;
        int dialogKey = 0;

        // Each matching test overwrites the one before, so when several keys are pressed together
        // the last one tested wins; with bits 1 and 8 both set, dialogAction ends as 2.
        if (Dialog.visible) {
            if ((pressedKeys & 1) != 0) {
                dialogAction = 4;
            }
            if ((pressedKeys & 2) != 0) {
                dialogAction = 8;
            }
            if ((pressedKeys & 4) != 0) {
                dialogAction = 1;
            }
            if ((pressedKeys & 0x800000) != 0) {
                dialogAction = 0x400;
            }
            if ((pressedKeys & 8) != 0) {
                dialogAction = 2;
            }
            if ((pressedKeys & 16) != 0) {
                dialogAction = 0x10;
            }
            if ((pressedKeys & 32) != 0) {
                dialogAction = 0x40;
            }
            if ((pressedKeys & 0x20000) != 0) {
                dialogKey = 42;
            }
            if ((pressedKeys & 0x80) != 0) {
                dialogKey = 48;
            }
            if ((pressedKeys & 0x100) != 0) {
                dialogKey = 49;
            }
            if ((pressedKeys & 0x200) != 0) {
                dialogKey = 50;
            }
            if ((pressedKeys & 0x400) != 0) {
                dialogKey = 51;
            }
            if ((pressedKeys & 0x800) != 0) {
                dialogKey = 52;
            }
            if ((pressedKeys & 0x1000) != 0) {
                dialogKey = 53;
            }
            if ((pressedKeys & 0x2000) != 0) {
                dialogKey = 54;
            }
            if ((pressedKeys & 0x4000) != 0) {
                dialogKey = 55;
            }
            if ((pressedKeys & 0x8000) != 0) {
                dialogKey = 56;
            }
            if ((pressedKeys & 0x10000) != 0) {
                dialogKey = 57;
            }

            // Pressed keys are cleared only when a key was sent to Dialog; otherwise they still
            // reach the snapshot below.
            if (dialogKey != 0 || dialogAction != 0) {
                Dialog.dispatch(dialogKey, dialogAction, currentTime);
                pressedKeys = 0;
            }
            Dialog.update(currentTime);

            // Bit 0x1000 is removed from all three masks once Dialog has run, so state handling
            // never sees it.
            if (((heldKeys | pressedKeys | releasedKeys) & 0x1000) != 0) {
                heldKeys &= ~0x1000;
                pressedKeys &= ~0x1000;
                releasedKeys &= ~0x1000;
            }
        }
        eventCount = 0;
        // The masks are taken and zeroed here, so each press or release reaches state logic on at
        // most one update.
        int pressedKeysSnapshot = pressedKeys;
        int releasedKeysSnapshot = releasedKeys;
        releasedKeys = 0;
        pressedKeys = 0;
        // Keys both pressed and released since the last update. keyReleased has already cleared
        // their heldKeys bit, so OR-ing this in lets a tap shorter than one frame still count as
        // held for one update.
        int pressedAndHeld = pressedKeysSnapshot & releasedKeysSnapshot;
        // Menu states get the mapping without the extra keys; state 6 maps its own masks with
        // them.
        int menuKeys = mapKeys(heldKeys | pressedAndHeld, false);

        switch (state) {
            case 0:
            case 3:
            case 5:
            case 9:
                // changeState starts stateTick at -2. With stateDuration 4, tick -1 does nothing,
                // tick 0 does the cleanup and load step 0, ticks 1 to 3 run steps 1 to 3, ticks 4
                // and 5 idle, and tick 6 (duration plus 2) switches to nextState. The equality
                // test comes before the range test because 6 is also outside the load range.
                stateTick++;
                if (stateTick == 0) {
                    switch (state) {
                        case 0:
                        case 3:
                        case 5:
                            Menu.unload();
                            GameScene.cleanup();
                            screen = null;
                            break;
                        case 9:
                            GameScene.cleanup();
                            System.gc();
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        default:
                            break;
                    }
                    waiting = 0;
                }
                // Rewinding to tick -1 makes the next update reach tick 0 again and repeat the
                // cleanup.
                if (waiting != 0) {
                    stateTick = -1;
                    break;
                } else if (stateTick == stateDuration + 2) {
                    lastSound = -1;
                    changeState(nextState);
                    if (nextState == 4) {
                        // Of the loading states, only state 3 has nextState 4, so sound 0 starts
                        // only after that sequence.
                        playSound(0);
                    }
                    break;
                } else if (stateTick < 0 || stateTick >= stateDuration) {
                    break;
                } else {
                    // With stateDuration 4 the shift here is always 0, and stateTick & 3 gives the
                    // load step 0 to 3 passed to each loader.
                    switch (stateTick >> 2) {
                        case 0:
                            switch (state) {
                                case 0:
                                    Menu.loadScreen(stateParam, stateTick & 3, lastSound);
                                    elapsedMs += GameState.frameStep;
                                    return;
                                case 3:
                                    Menu.loadScreen(stateParam, stateTick & 3, lastSound);
                                    // In state 3 every load step builds a TextScreen from Menu's
                                    // preview items and the "/moregames" data. isMoreGamesReady
                                    // then reports whether the last one built came up ready.
                                    screen = new TextScreen(176, 205);
                                    Object[] items = Menu.getPreview();
                                    screen.setItems(items);
                                    String moreGamesPath = "/moregames";
                                    byte[] moreGamesData = DataReader.readResource(moreGamesPath, null, 0);
                                    screen.setData(moreGamesData);
                                    moreGamesReady = screen.isReady();
                                    elapsedMs += GameState.frameStep;
                                    return;
                                case 5:
                                    Menu.loadScreen(stateParam, stateTick & 3, lastSound);
                                    // State 5 runs GameState.handleState and falls into the state
                                    // 9 code, so both states end by loading GameScene at the same
                                    // step.
                                    GameState.handleState(stateTick & 3);
                                    // falls through
                                case 9:
                                    GameScene.load(stateTick & 3);
                                    break;
                                case 1:
                                case 2:
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                default:
                                    elapsedMs += GameState.frameStep;
                                    return;
                            }
                        default:
                            break;
                    }
                    elapsedMs += GameState.frameStep;
                    return;
                }
            case 1:
            case 4:
            case 7:
                Menu.update(currentTime, menuKeys, false);
                resetKeys();
                break;
            case 2:
                // changeState(2) sets logoIndex to -1, so the first update unloads the menu and
                // loads "/logo0.png". Each logo then stays for just over 2000 ms, and when
                // "/logo3.png" has run its time the sequence moves to state 3.
                long nowMs = currentTime;
                int logoExitState = -1;
                int timeDiff = (int) nowMs - logoStartMs;
                if (logoIndex < 0) Menu.unload();
                if (timeDiff > 2000 || logoIndex < 0) {
                    logoIndex++;
                    logoImage = null;
                    if (logoIndex >= 4) {
                        logoExitState = 3;
                    } else {
                        logoImage = Sprite.load("/logo" + logoIndex + ".png");
                    }
                    logoStartMs = (int) nowMs;
                }
                // Holding bit 32 skips the remaining logos, but only from the second logo on,
                // since logoIndex must be above 0.
                if (logoIndex > 0 && ((heldKeys & 32) != 0)) {
                    logoExitState = 3;
                }
                if (logoExitState >= 0) {
                    logoImage = null;
                    skipTextImage = null;
                    changeState(logoExitState);
                }
                break;
            case 6:
                // While Menu.cancelRequested is set, play is paused and the menu gets the input
                // instead of GameState.
                if (Menu.cancelRequested) {
                    Menu.update(currentTime, menuKeys, false);
                    break;
                } else {
                    // Play gets the held, pressed and released masks separately, each mapped with
                    // the extra keys enabled.
                    GameState.updateFrame(currentTime, mapKeys(heldKeys | pressedAndHeld, true), mapKeys(pressedKeysSnapshot, true), mapKeys(releasedKeysSnapshot, true));
                    GameScene.update();
                    break;
                }
            case 8:
                // State 8 keeps advancing the text screen while isComplete reports true; the first
                // update where it is false switches the display mode and returns to state 4.
                if (screen.isComplete()) {
                    screen.advance();
                    break;
                } else {
                    ImageUtil.setMode(2);
                    changeState(4);
                    break;
                }
            default:
                break;
        }
        // Paths through the switch that do not return reach this line, and the returning paths add
        // the step themselves, so elapsedMs grows exactly once per update.
        elapsedMs += GameState.frameStep;
    }

    /**
     * Draws the current state into the shared overlay, adds the frame rate label if it is on, then
     * copies the overlay to target in one call.
     */
    public final void render(Painter target) {
        // Created on the first render and reused for every later frame.
        if (overlay == null) {
            overlay = ImageUtil.createImage(176, 205);
        }

        Painter painter = overlay.getGraphics();

        switch (state) {
            case 0:
            case 3:
            case 5:
            case 9:
                Menu.paintTitle(painter, stateTick, stateDuration);
                break;
            case 1:
            case 4:
                Menu.paint(painter);
                break;
            case 2: {
                // Runs only on the first render in state 2. If a table resource is missing, the
                // matching Trig table is left null.
                if (needsInit) {
                    // Sine table: first half read as 16-bit values, mirrored, second half negated
                    byte[] sinData = ResourceLoader.readBytes("/sintab.bin");
                    int[] sinTable;
                    if (sinData == null) {
                        sinTable = null;
                    } else {
                        // Each half restarts at byte 0 and steps two bytes per entry. At entry 128
                        // the value is fixed at 65536 and the step reverses, so entry 129 rereads
                        // the bytes of entry 127 and entry 128 + k equals entry 128 - k. Only
                        // bytes 0 to 255 are read.
                        int[] table = new int[512];
                        int pos = 0;
                        for (int half = 0; half < 2; half++) {
                            int step = 2;
                            int angle = 0;
                            int offset = 0;
                            while (angle < 256) {
                                int value;
                                if (angle == 128) {
                                    value = 65536;
                                    step = -step;
                                } else {
                                    value = 0;
                                    for (int b = 0; b < 2; b++) {
                                        // (2 - b - 1) << 3 gives shift 8 for the first byte and 0
                                        // for the second, so values are big-endian.
                                        value |= (sinData[offset + b] & 0xff) << (2 - b - 1 << 3);
                                    }
                                }
                                if (half == 1) {
                                    value = -value;
                                }
                                table[pos++] = value;
                                angle++;
                                offset += step;
                            }
                        }
                        sinTable = table;
                    }
                    Trig.sinTable = sinTable;

                    // Arctangent table: 8 segments of 64 entries built from start value, step and bit mask
                    byte[] atanData = ResourceLoader.readBytes("/atan.bin");
                    byte[] atanTable;
                    if (atanData == null) {
                        atanTable = null;
                    } else {
                        // Bytes 0 to 15 are eight start and delta pairs, one per segment. Entries
                        // 512 to 519 copy bytes 24 to 31 for atan2's equal-magnitude case.
                        byte[] table = new byte[520];
                        System.arraycopy(atanData, 24, table, 512, 8);
                        int segment = 0;
                        int out = 0;
                        while (segment < 16) {
                            byte start = atanData[segment];
                            byte delta = atanData[segment + 1];
                            int value = start;
                            int maskByte = 16;
                            int bit = 7;
                            // Every segment restarts at mask byte 16 and walks its 64 bits most
                            // significant first, so all eight segments share the step pattern in
                            // bytes 16 to 23. Entry i is the start plus delta times the set bits
                            // before bit i.
                            for (int i = 0; i < 64; i++) {
                                table[i + out] = (byte) value;
                                if ((atanData[maskByte] & 1 << bit) != 0) {
                                    value += delta;
                                }
                                if (--bit < 0) {
                                    bit = 7;
                                    maskByte++;
                                }
                            }
                            segment += 2;
                            out += 64;
                        }
                        atanTable = table;
                    }
                    Trig.atanTable = atanTable;
                    // A fixed seed is advanced by the low 16 bits of the clock, 0 to 65535 steps,
                    // so the random sequence depends on the time of start-up.
                    Trig.seed = -739132197L;
                    int seedOffset = (int) System.currentTimeMillis() & '\uffff';

                    while (seedOffset > 0) {
                        Trig.nextRandom();
                        --seedOffset;
                    }

                    GameState.init();
                    resetSounds();
                    needsInit = false;
                }

                Painter logoPainter = painter;
                // White background under the logo.
                painter.setColor(16777215);
                logoPainter.fillRect(0, 0, 176, 205);
                if (logoImage != null) {
                    logoImage.paintFrame(logoPainter, 88, 102, 0, 0, 3);
                }

                // The skip-text image appears only from the second logo on, matching the key check
                // in update.
                if (skipTextImage != null && logoIndex > 0) {
                    skipTextImage.paintFrame(logoPainter, 0, 205, 0, 0, 36);
                }
                break;
            }
            case 6:
                GameScene.render(painter);
                if (Menu.cancelRequested) {
                    GameScene.dirtyHUDFull = true;
                    GameScene.dirtyHUD = true;
                    Menu.paint(painter);
                } else if (GameState.currentStage != 1 && GameState.currentStage != 2) {
                    painter.clearRect(0, 0, 176, 205);
                    GameScene.pauseTXT.paintFrame(painter, 2, 203, 0, 0, 36);
                } else {
                    Menu.drawScreenFrame(1, 1, 255);
                }

                if (GameState.active2) {
                    GameScene.updateFade();
                    GameScene.drawFade(painter);
                }
                break;
            case 7:
                GameScene.dirtyHUDFull = true;
                GameScene.dirtyHUD = true;
                GameScene.render(painter);
                Menu.paint(painter);
                break;
            case 8:
            default:
                break;
        }

        Painter fpsPainter = painter;
        if (showFps) {
            fpsPainter.clearRect(0, 0, 176, 205);
            fpsPainter.setColor(0);
            fpsPainter.fillRect(0, 0, 48, 16);
            fpsPainter.setColor(16777215);
            // A zero frameDeltaMs, before the first measured frame or between two frames with
            // the same timestamp, counts as 1 ms.
            Menu.drawLabel(0, 0, 1000 / Math.max(frameDeltaMs, 1) + " fps", 20);
        }

        if (overlay != null) {
            target.drawImage(overlay, 0, 0, 20);
        }

        // State 8 leaves the overlay untouched in the switch above, so what screen.draw paints
        // here reaches the target on the next render's copy.
        if (state == 8 && screen.isComplete()) {
            screen.draw(painter);
        }
    }

    /**
     * Clears all key masks and GameState timers and drops any pending sound unless
     * Menu.cancelRequested is set, then sets up the new state. Loading states get stateTick -2, a
     * load parameter, duration 4 and a nextState: 0 leads to 1, 3 to 4, and 5 and 9 to 6. States
     * without a case here keep the fields from before.
     */
    public static void changeState(int targetState) {
        resetKeys();
        if (!Menu.cancelRequested) pendingPlay = -1;
        state = targetState;
        switch (targetState) {
            case 0:
                stateTick = -2;
                stateParam = 2;
                stateDuration = 4;
                nextState = 1;
                break;
            case 2:
                // logoIndex -1 makes the first update in state 2 unload the menu and load the
                // first logo.
                logoIndex = -1;
                logoImage = null;
                String skipText = "/skip_text.png";
                skipTextImage = Sprite.load(skipText);
                break;
            case 3:
                stateTick = -2;
                stateParam = 1;
                stateDuration = 4;
                nextState = 4;
                soundManager.stopAll();
                break;
            case 4:
                Menu.tickCounter = 1;
                break;
            case 5:
                stateTick = -2;
                stateParam = 3;
                stateDuration = 4;
                nextState = 6;
                soundManager.stopAll();
                break;
            case 6:
                GameScene.dirtyHUDFull = true;
                GameScene.dirtyHUD = true;
                Menu.setMenuIcons(6, 178);
                // Entering play without the cancel flag queues sound 1 to start after playDelay
                // updates.
                if (!Menu.cancelRequested) scheduleSound(1);
                break;
            case 7:
                Menu.setState(0);
                break;
            case 8:
                ImageUtil.setMode(5);
                screen.show("mnu");
                break;
            case 9:
                stateTick = -2;
                stateParam = 3;
                stateDuration = 4;
                nextState = 6;
                soundManager.stopAll();
                break;
        }
    }

    public static boolean isMoreGamesReady() {
        return moreGamesReady;
    }

    /**
     * Sound is stopped on every pause, whatever the state.
     */
    public final void onPause() {
        soundManager.stopAll();
        // Leaving play for state 7 on pause happens only in normal play, with a stage other than 1
        // or 2 and GameScene.fadeState 2.
        if (state == 6 && !Menu.cancelRequested && GameState.currentStage != 1 && GameState.currentStage != 2 && GameScene.fadeState == 2) {
            changeState(7);
        }
    }

    /**
     * Uses the same test as onPause. Otherwise play gets cleared keys and sound 1 again after
     * playDelay updates, menu states 4 and 8 get sound 0, and other states resume with no sound.
     */
    public final void onResume() {
        if (state == 6) {
            if (!Menu.cancelRequested && GameState.currentStage != 1 && GameState.currentStage != 2 && GameScene.fadeState == 2) {
                changeState(7);
                return;
            }
            resetKeys();
            scheduleSound(1);
            return;
        }
        if (state == 4 || state == 8) {
            scheduleSound(0);
        }
    }

    /**
     * Saves menu resources and possibly the game, then frees scenes, menu data and the shared
     * lookup tables; after this Trig.sin, cos and atan2 read null tables.
     */
    public final void destroy() {
        Menu.saveResources();
        // GameState.saveState runs only on menu screen 3 when vars[5] is not 3, and then only if
        // vars[5] is 2 or lives is 0 or more.
        if (Menu.screenId == 3 && Menu.vars[5] != 3 && (Menu.vars[5] == 2 || Menu.vars[5] != 2 && GameState.lives >= 0)) {
            GameState.saveState();
        }
        GameScene.cleanup();
        Menu.unload();
        Menu.release();
        ResourceLoader.indices = null;
        Trig.sinTable = null;
        Trig.atanTable = null;
    }

    /**
     * Unlike clearKeys, this also resets GameState's timers; changeState and the menu states call
     * it.
     */
    public static void resetKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        GameState.resetTimers();
    }

    /**
     * Translates raw key bits into action bits. Several raw bits share an output: raw 1 and 512
     * both give 4, so raw 0x201 maps to 4. Outputs 4096, 2048, 16384 and 8192 come only with
     * enableExtraKeys, which only play state 6 passes as true.
     */
    private static int mapKeys(int pressedKeys, boolean enableExtraKeys) {
        int output = 0;
        if ((pressedKeys & 1) != 0) {
            output = 4;
        }
        if ((pressedKeys & 2) != 0) {
            output |= 8;
        }
        if ((pressedKeys & 4) != 0) {
            output |= 1;
        }
        if ((pressedKeys & 8) != 0) {
            output |= 2;
        }
        if ((pressedKeys & 16) != 0) {
            output |= 16;
        }
        if ((pressedKeys & 32) != 0) {
            output |= 32;
        }
        if ((pressedKeys & 64) != 0) {
            output |= 64;
        }
        if ((pressedKeys & 131072) != 0) {
            output |= 128;
        }
        if ((pressedKeys & 0x80000) != 0) {
            output |= 512;
        }
        if ((pressedKeys & 0x800000) != 0) {
            output |= 1024;
        }
        if ((pressedKeys & 128) != 0) {
            output |= 256;
        }
        if ((pressedKeys & 512) != 0) {
            output |= 4;
        }
        if ((pressedKeys & 32768) != 0) {
            output |= 8;
        }
        if ((pressedKeys & 2048) != 0) {
            output |= 1;
        }
        if ((pressedKeys & 8192) != 0) {
            output |= 2;
        }
        if ((pressedKeys & 4096) != 0) {
            output |= 16;
        }
        if (enableExtraKeys) {
            if ((pressedKeys & 256) != 0) {
                output |= 4096;
            }
            if ((pressedKeys & 1024) != 0) {
                output |= 2048;
            }
            if ((pressedKeys & 16384) != 0) {
                output |= 16384;
            }
            if ((pressedKeys & 65536) != 0) {
                output |= 8192;
            }
        }
        return output;
    }

    /**
     * Zeroes the three masks without touching GameState timers.
     */
    public static void clearKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
    }

    /**
     * heldKeys keeps the bit until keyReleased, and pressedKeys keeps it until the next update. In
     * state 8 the key goes straight to the text screen instead of GameState.
     */
    public final void keyPressed(int keyMask, long timeMs) {
        heldKeys |= keyMask;
        pressedKeys |= keyMask;
        if (state != 8) {
            GameState.onInput(keyMask);
        } else {
            screen.handleKey(keyMask);
        }
    }

    /**
     * The release is recorded even though heldKeys loses the bit, so a press and release between
     * two updates still shows in update's pressed-and-released mask.
     */
    public final void keyReleased(int keyMask, long timeMs) {
        heldKeys &= ~keyMask;
        releasedKeys |= keyMask;
    }
}
