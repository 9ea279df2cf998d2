/*
 * Runs the menu screens from a per-screen binary resource and keeps the player's saved progress.
 * loadScreen reads "/menuNN.bin" and its sprites, and setState picks one state record from it,
 * resets the per-state cursors and counters and loads counter defaults. paint walks that state's
 * node tree through drawNode and drawElement over a scratch copy of the element data, and update
 * runs the command bytes of the highlighted item against the key bits it receives. All of this
 * shares the static fields: resourceData with its two cursors readPos and scriptPos, frameData,
 * counters, flags and the 256-entry vars array, which saveResources and loadResources keep with
 * stars and two high-score tables in record 1. start must run before loadScreen, whose steps 0, 1
 * and 2 are called in that order, and unload and release drop what they allocated.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class Menu {
    /**
     * Star bits per level slot, indexed world * 5 + level for four worlds of up to five slots; bit
     * n set means star n was earned. Saved as record bytes 104 to 123.
     */
    private static byte[] levelStars = new byte[20];
    /**
     * Level count of each world, indexed by world (vars[6]); a world's last level is its count
     * minus one, so world 2 has levels 0 to 3.
     */
    private static final int[] slotCounts = {2, 3, 4, 5};
    /**
     * paint redraws only while this is positive and lowers it by one per call; update sets it to 1
     * on any key or while text is being revealed, setState to 3 and loadScreen to 10.
     */
    public static int tickCounter;
    public static int screenId;
    /**
     * Scratch buffer for resource paths and for names read by readString, which clears it before
     * each read.
     */
    private static StringBuffer pathBuffer;
    private static StringBuffer nameBuffer;
    /**
     * Resource of the current screen. Header bytes 2-3, 4-5, 6-7, 8-9 and 12-13 are little-endian
     * offsets of the state table, template table, element data, sprite definitions and sprite
     * list; byte 16 is the default state.
     */
    private static byte[] resourceData;
    /**
     * Cursor of readDataByte, used while loading the sprite list and while paint walks the node
     * tree.
     */
    private static int readPos;
    /**
     * Cursor of readScriptByte and readScriptInt; it moves independently of readPos, so command
     * and counter-init reading leaves the draw cursor untouched.
     */
    private static int scriptPos;
    /**
     * Start of the table of 16-bit template offsets, indexed by template id in drawNode.
     */
    private static int animTableOffset;
    /**
     * Start of the element data in resourceData; copyFrame copies from here up to spriteDefOffset
     * into frameData.
     */
    private static int spriteTableOffset;
    /**
     * Start of the sprite definitions, six bytes each; byte 0 of a definition is an index into
     * sprites and getSprite looks them up by id.
     */
    private static int spriteDefOffset;
    /**
     * Offset of the current state's record, or -1 when setState got an id past the end of the
     * state table; paint and loadVars then do nothing.
     */
    private static int levelOffset;
    /**
     * Working copy of the element data. It begins with 16-bit offsets indexed by element id, each
     * pointing at an element whose byte 0 is its type and byte 1 a visible flag. Template patches
     * change it while drawing and copyFrame restores it.
     */
    private static byte[] frameData;
    /**
     * Four argument buffers that renderText clears, fills for some text ids and passes to format.
     */
    private static Surface[] textBuffers;
    /**
     * Text ids of the soft-key labels: index 0 is drawn at the right edge, index 1 at the left, 0
     * means none. Stored as bytes, so only the low 8 bits of an id survive.
     */
    private static byte[] menuIcons = new byte[2];
    /**
     * Target surface into which renderText loads texts for elements, soft keys, level labels and
     * the title.
     */
    private static Surface imageSet;
    public static Surface messageBuffer;
    public static Surface labelBuffer;
    private static char[] charBuffer;
    /**
     * Painter that the drawing methods use; paint assigns it on every call and prepareTitle points
     * it at the title canvas.
     */
    private static Painter screen;
    /**
     * Sprites listed by the resource, in list order; a slot whose path was empty stays null.
     */
    private static Sprite[] sprites;
    private static Sprite arrowSprite;
    /**
     * Layout of the scrolling text from ImageUtil.layoutWidths: entry 0 is read as the line count
     * and line i spans characters cumulativeWidths[i] up to cumulativeWidths[i + 1].
     */
    private static short[] cumulativeWidths;
    /**
     * First visible line of the scrolling text, counted from 1; scrollMax is the line count plus
     * one and visibleCount the number of lines that fit in the element's height.
     */
    private static int scrollPos;
    private static int scrollMax;
    private static int visibleCount;
    /**
     * Element offset in the high 16 bits plus text id and param; a change marks a newly laid-out
     * text, so the reveal time is computed once per state.
     */
    private static int lastKey;
    /**
     * Furthest line paged to in this state; paging forward to a page already seen shows it whole
     * at once.
     */
    private static int maxScrollReached;
    /**
     * Persistent variables, all saved in the record. Here 1 and 18 hold the sound and vibration
     * settings, 5 the game mode, 6 and 7 the world and level, 8 completed-level bits, 9 to 11 the
     * pending command text and 25 and 26 per-world bits.
     */
    public static int[] vars;
    /**
     * Per-state values that script actions step and frame patches read; setState clears them, then
     * loadVars loads the state's defaults.
     */
    private static int[] counters;
    /**
     * Mode byte of each counter from the state record: the low 6 bits are its range, 0x80 makes
     * steps wrap and 0x40 links it to a vars entry.
     */
    private static byte[] flags;
    /**
     * Index of the highlighted item among the state's selectable template nodes; selectionCount is
     * the count the state declares, and with 0 every selectable node is drawn highlighted.
     */
    private static int selection;
    private static int selectionCount;
    /**
     * True while drawNode draws inside a highlighted template; it picks highlight elements,
     * applies the template's patches and chooses the selected frames of level panels.
     */
    private static boolean skipIdle;
    /**
     * Start of the highlighted item's command block, recorded by drawNode during paint; update
     * reads commands only while it is positive, and setState sets it to -1.
     */
    private static int resumePos;
    /**
     * State to return to for script actions 2 and 3; actions 0 and 1 store the current state here
     * before jumping.
     */
    private static int savedPos;
    private static int stateId;
    /**
     * State entered when a panel is confirmed (script action 18), or -1. setState resets it, which
     * is why showPanel and requestAction assign it after calling setState.
     */
    private static int pendingCmd = -1;
    public static int subMode = 0;
    public static int menuIndex;
    /**
     * State entered on key 32 in a panel (script action 19), or -1; setState resets it like
     * pendingCmd.
     */
    private static int pendingSound = -1;
    /**
     * Two scroll blocks of five ints, keyed by bits 1 and 2 at base 0 and by bits 4 and 8 at base
     * 5: position, current offset, maximum position (-1 when the state has none), view size, and
     * the resourceData offset of the 16-bit offset table.
     */
    private static int[] scrollState = new int[10];
    /**
     * drawNode's scratch for x, y, w and h; the recursion shares it, so drawNode copies x and y
     * into locals and draws its element before any child call.
     */
    private static int[] tempCoords = new int[8];
    private static Sprite titleSprite;
    private static Painter titleCanvas;
    /**
     * Stays 0 until prepareTitle has drawn the title; paintTitle skips the title sprite while it
     * is 0.
     */
    private static int titleHeight;
    /**
     * Player name of up to 8 characters, saved as record bytes 0 to 7.
     */
    private static Surface nameInput;
    private static Surface inputBuffer;
    public static boolean cancelRequested;
    /**
     * Set before switching to the menu screen and read, then reset to 0, in step 1 of loadScreen:
     * 0 enters the requested state, 1 to 6 open a panel, the world select, high-score entry or
     * fixed states.
     */
    public static int transition;
    private static Sprite panelSprite;
    /**
     * High-score initials, three characters per row for 8 rows; levelNamesAlt is the table used
     * when vars[5] is 1, with the same layout.
     */
    private static char[] levelNames = new char[24];
    private static char[] levelNamesAlt = new char[24];
    /**
     * High scores per row, highest first; scoresB pairs with levelNamesAlt and is used when
     * vars[5] is 1.
     */
    private static int[] scoresA = new int[8];
    private static int[] scoresB = new int[8];
    /**
     * Loaded into both score tables by loadDefaults; they are in descending order, which the
     * insertion in loadScreen relies on.
     */
    private static final int[] defaultScores = {21270, 18315, 15920, 14285, 12520, 11035, 8265, 6010};
    private static final char[] defaultNames = {'A', 'A', 'A', 'B', 'B', 'B', 'C', 'C', 'C', 'D', 'D', 'D', 'E', 'E', 'E', 'F',
            'F', 'F', 'G', 'G', 'G', 'H', 'H', 'H'};
    /**
     * Row of the high-score table waiting for initials, or -1 when none is.
     */
    private static int selectedSlot = -1;
    /**
     * Milliseconds of reveal time spent on the current page, capped at timeLimit; one character is
     * shown per 50 ms. timeLimit stays 0 for untimed text, and lastTime is -1 after setState so
     * the first update counts no elapsed time.
     */
    private static long tickAccum;
    private static long timeLimit;
    private static long lastTime;
    /**
     * Set by setState so the first timed text laid out in the new state gets its reveal time from
     * recomputeScrollWidth.
     */
    private static boolean needsScrollReset;
    /**
     * Key bit held back for the next update call, which takes it as its keys and clears it.
     */
    private static int nextDrawFlag;
    /**
     * The boss stage of each world as level * 3 + wave + 1, so 6 is level 1, wave 2.
     */
    private static final int[] bossStages = {6, 9, 12, 15};

    /**
     * Allocates the buffers and vars and sets default names, scores and stars, which loadResources
     * then overwrites from record 1 when it can read it. The header resource and language come
     * next, then the text buffers, so renderText can run once a screen is loaded.
     */
    public static void start(GameMidlet input) {
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        titleSprite = Sprite.createSingle(176, 20);
        titleCanvas = Menu.titleSprite.getRenderTarget();
        nameInput = new Surface(8, 1);
        inputBuffer = new Surface(8, 1);
        transition = 0;
        vars = new int[256];
        for (int i = 0; i < 256; i++) {
            vars[i] = 0;
        }
        // Defaults go in before loadResources, so a missing or unreadable record leaves them in
        // place.
        clearStars();
        loadDefaults();
        resetVars();
        // loadResources returns true when no record was read; only then is vars[0] passed to
        // ImageUtil.chooseLanguage, otherwise it gets -1.
        int inputSource = 0;
        if (loadResources()) {
            inputSource = vars[0];
        } else {
            inputSource = -1;
        }

        String headerPath = "/hdr";
        byte[] headerData = DataReader.readResource(headerPath, null, 0);
        ImageUtil.setHeader(headerData);
        int language = ImageUtil.chooseLanguage(inputSource);
        ImageUtil.setLanguage(language);
        ImageUtil.setMode(1);

        Menu.messageBuffer = new Surface(256, 1);
        Menu.labelBuffer = new Surface();
        // Whatever the record held, a session starts in mode 0 with no pending command text (-1).
        vars[5] = 0;
        vars[9] = -1;
        textBuffers = new Surface[4];
        for (int count = 0; count < 4; ++count) {
            textBuffers[count] = new Surface(64, 1);
        }
    }

    public static void release() {
        // The text buffers are emptied before the array itself is dropped; every other field set
        // up by start is nulled too.
        if (Menu.textBuffers != null) {
            for (int count = 0; count < 4; ++count) {
                Menu.textBuffers[count] = null;
            }
        }
        textBuffers = null;
        labelBuffer = null;
        messageBuffer = null;
        vars = null;
        inputBuffer = null;
        nameInput = null;
        titleCanvas = null;
        titleSprite = null;
        nameBuffer = null;
        pathBuffer = null;
    }

    /**
     * Sets ImageUtil mode 2 on screen 1 and mode 4 on screen 3; on any other screen the mode stays
     * as it was.
     */
    private static void playScreenMusic() {
        if (screenId == 1) {
            ImageUtil.setMode(2);
        } else if (screenId == 3) {
            ImageUtil.setMode(4);
        }
    }

    /**
     * Loads a screen in three steps called in order: 0 reads the resource and its sprites, 1 sizes
     * frameData, picks the first state from arg or the pending transition and loads the arrows,
     * and 2 loads the level panel sprite on screen 1 and saves progress. Any Exception,
     * OutOfMemoryError or other Error sets GameCore.waiting to 1.
     */
    public static void loadScreen(int newScreenId, int step, int arg) {
        try {
            switch (step) {
            case 0:
                screenId = newScreenId;
                charBuffer = new char[128];
                counters = new int[256];
                flags = new byte[256];
                cumulativeWidths = new short[128];
                imageSet = new Surface();
                // The buffers above are fresh for each screen; unload drops them again.
                Menu.pathBuffer.setLength(0);
                Menu.pathBuffer.insert(0, "/menu00.bin");
                // Characters 5 and 6 replace the "00" with the two-digit screen id, so screen 3
                // reads "/menu03.bin".
                Menu.pathBuffer.setCharAt(5, (char)(48 + screenId / 10));
                Menu.pathBuffer.setCharAt(6, (char)(48 + screenId % 10));
                resourceData = ResourceLoader.readBytes(Menu.pathBuffer.toString());
                playScreenMusic();
                // The sprite list starts at the offset in header bytes 12-13: a count byte, then
                // three zero-terminated strings per sprite.
                readPos = ((Menu.resourceData[12] & 0xFF) | (Menu.resourceData[13] & 0xFF) << 8);
                sprites = new Sprite[readDataByte()];
                for (int index = 0; index < sprites.length; ++index) {
                    readString(Menu.pathBuffer);
                    readString(Menu.nameBuffer);
                    // An empty path leaves the slot null. A non-empty second name loads that file
                    // and gives loadIndexed its data from byte 8, with row size from bytes 4-5: a
                    // 48-byte row and a 200-byte file give 16 and 4 rows.
                    if (Menu.pathBuffer.length() > 0) {
                        if (Menu.nameBuffer.length() > 0) {
                            byte[] data = ResourceLoader.readBytes(Menu.nameBuffer.toString());
                            int rowSize = ((data[4] & 255) | (data[5] & 255) << 8);
                            sprites[index] = Sprite.loadIndexed(Menu.pathBuffer.toString(), data, 8, rowSize / 3, (data.length - 8) / rowSize);
                        }
                        else {
                            sprites[index] = Sprite.load(Menu.pathBuffer.toString());
                        }
                    }
                    // The third string is read only to move the cursor past it.
                    readString(Menu.pathBuffer);
                }
                return;
            case 1:
                // Sized to the element data between header offsets 6-7 and 8-9, so copyFrame fits
                // exactly.
                frameData = new byte[((resourceData[8] & 255) | (resourceData[9] & 255) << 8) - ((resourceData[6] & 255) | (resourceData[7] & 255) << 8)];
                // Screen 2 always starts at state 1; other screens use arg, and a value of 0 or
                // less falls back to the default state in header byte 16.
                int nextLevel = adjustForMenu(screenId, arg);
                if (nextLevel <= 0) {
                    nextLevel = ((resourceData[16] & 0xFF));
                }
                int goTo = nextLevel;
                int sound = -1;
                int id0 = vars[6];
                int id1 = vars[7];
                // Only transition 0 enters goTo; every other case chooses its own state.
                if (transition == 0) {
                    Menu.setState(goTo);
                } else {
                    switch (transition) {
                    case 1:
                        // The text id for showPanel depends on the world; the panel confirms to
                        // state 12 and offers no back key (-1).
                        switch (id0) {
                        case 0:
                            sound = 137;
                            break;
                        case 1:
                            sound = 142;
                            break;
                        case 2:
                            sound = 149;
                            break;
                        case 3:
                            sound = 158;
                            break;
                        }
                        Menu.showPanel(sound, id1, 12, -1);
                        break;
                    case 2:
                        openWorldSelect();
                        break;
                    case 3:
                        // Inserts GameState.score into the mode's table. With scores 500, 400, 300
                        // and score 450 the loop stops at row 1, rows 1 to 6 move down with their
                        // initials, row 7 is dropped, and row 1 gets 450 with blank initials. A
                        // tie is not greater, so it goes below the equal score.
                        int[] scores;
                        char[] names;
                        if (vars[5] == 1) {
                            scores = Menu.scoresB;
                            names = Menu.levelNamesAlt;
                        }
                        else {
                            scores = Menu.scoresA;
                            names = Menu.levelNames;
                        }
                        Menu.selectedSlot = -1;
                        for (int count3 = 0; count3 < 8; ++count3) {
                            if (GameState.score > scores[count3]) {
                                for (int count4 = 7; count4 > count3; --count4) {
                                    scores[count4] = scores[count4 - 1];
                                    for (int count5 = 0; count5 < 3; ++count5) {
                                        names[count4 * 3 + count5] = names[(count4 - 1) * 3 + count5];
                                    }
                                }
                                scores[count3] = GameState.score;
                                Menu.selectedSlot = count3;
                                for (int count6 = 0; count6 < 3; ++count6) {
                                    names[count3 * 3 + count6] = ' ';
                                }
                                break;
                            }
                        }
                        // A new entry opens state 24 with a three-character input; otherwise the
                        // score did not reach the table and the main state 0 opens.
                        if (Menu.selectedSlot != -1) {
                            Menu.setState(24);
                            showMessage(3);
                            setMenuIcons(5, 6);
                            break;
                        }
                        Menu.setState(0);
                        break;
                    case 4:
                        Menu.setState(2);
                        break;
                    case 5:
                        Menu.setState(12);
                        break;
                    case 6:
                        // The first time a world's bit in vars[25] is set while its vars[26] bit
                        // is not, the bit is marked and state 13 is shown once; later returns go
                        // to level select 11.
                        if (isPanelDone(vars[6]) && !isFlagSet(vars[6])) {
                            setFlag(vars[6]);
                            Menu.setState(13);
                            break;
                        }
                        Menu.setState(11);
                        break;
                    }
                }
                // Cleared so the next load starts in the requested state unless a new transition
                // is set.
                transition = 0;
                tickCounter = 10;
                Menu.arrowSprite = Sprite.load("/arrows.spr");
                break;
            case 2:
                if (screenId == 1) {
                    Menu.panelSprite = Sprite.loadPaletted("/level_select_panel.spr", 15, 4);
                }
                // Progress is saved on every screen load except screen 2.
                if (screenId != 2) {
                    saveResources();
                }
                return;
            default:
                return;
            }
        }
        catch (Exception ex) {
            GameCore.waiting = 1;
        }
        catch (OutOfMemoryError error) {
            GameCore.waiting = 1;
        }
        catch (Error error2) {
            GameCore.waiting = 1;
        }
    }

    /**
     * Prepares the title while resourceData and the sprites are still loaded, since prepareTitle
     * needs both; prepareTitle draws only on its first call. Then each sprite is cleared and every
     * per-screen buffer dropped.
     */
    public static void unload() {
        if (Menu.resourceData != null) {
            switch (screenId) {
            case 1:
                prepareTitle(0, 4);
                break;
            case 2:
                prepareTitle(0, 4);
                break;
            case 3:
                prepareTitle(0, 4);
                break;
            }
        }
        Menu.panelSprite = null;
        if (sprites != null) {
            for (int count = 0; count < sprites.length; ++count) {
                if (sprites[count] != null) {
                    sprites[count].clear();
                    sprites[count] = null;
                }
            }
        }
        sprites = null;
        resourceData = null;
        imageSet = null;
        frameData = null;
        charBuffer = null;
        cumulativeWidths = null;
        counters = null;
        flags = null;
    }

    /**
     * Handles one frame of input, with keys as bit flags: remaps key 16 to 64 in some states,
     * takes a deferred key, runs the highlighted item's commands, moves the selection, pages timed
     * text, moves the scroll blocks, then advances reveal time. continuous is not read.
     */
    public static void update(long time, int keys, boolean continuous) {
        if (Menu.lastTime < 0L) {
            Menu.lastTime = time;
        }
        // In the listed states key 16 is treated as key 64, so the same command entries serve
        // both.
        if (keys == 16) {
            boolean set = false;
            switch (screenId) {
            case 1:
                switch (stateId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 23:
                case 24:
                case 25:
                    set = true;
                    break;
                }
                break;
            case 2:
                set = true;
                break;
            case 3:
                switch (stateId) {
                case 0:
                case 2:
                case 3:
                    set = true;
                    break;
                }
                break;
            }
            if (set) {
                keys = 64;
            }
        }
        // A key deferred by the paging code below replaces this frame's keys.
        if (Menu.nextDrawFlag != 0) {
            keys = Menu.nextDrawFlag;
            Menu.nextDrawFlag = 0;
        }
        input: {
            // resumePos is set only by a paint that drew a highlighted selectable node, so no
            // commands run before the state's first draw.
            if (resumePos > 0) {
                scriptPos = resumePos;
                boolean restoreState = false;
                int actionId = 0;
                int goTo = -1;
                int processed = 0;
                // Command word: four 6-bit signed selection steps in bits 0 to 23 and an item id
                // in the top byte, 255 meaning none.
                int commands = readScriptInt();
                int count = commands >>> 24;
                // remaining counts bytes of the command list; each command takes at least two, a
                // cmd byte and an arg byte.
                for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
                    int cmd = readScriptByte();
                    int arg = readScriptByte();
                    int varIndex = 0;
                    // conditional command: the alternative argument applies while the counter is zero
                    if ((cmd & 0x80) != 0x0) {
                        // The counter id and the alternative argument are two more bytes of the
                        // list, hence the extra subtraction.
                        int counterId = readScriptByte();
                        varIndex = readScriptByte();
                        remaining -= 2;
                        if (counters[counterId] == 0) {
                            arg = varIndex;
                        }
                    }
                    // The low 4 bits pick the action and bits 4 to 6 the key bit that triggers it,
                    // so cmd 0x21 runs action 1 on key 4.
                    int action = cmd & 0xF;
                    int key = cmd >> 4 & 0x7;
                    // The set-variable actions carry one more byte, the vars index; it is read
                    // even when the key is not pressed so the cursor stays aligned.
                    if (action == 7 || action == 9 || action == 8) {
                        varIndex = readScriptByte();
                        --remaining;
                    }
                    if ((keys & 1 << key) != 0x0) {
                        switch (action) {
                        // Jump to state arg, remembering the current state for a later return;
                        // action 0 first saves linked counters to vars.
                        case 1:
                        case 0:
                            if (action == 0) {
                                loadVars(true);
                            }
                            Menu.savedPos = Menu.stateId;
                            goTo = arg;
                            break;
                        // Return to the remembered state; action 2 first saves linked counters.
                        case 3:
                        case 2:
                            if (action == 2) {
                                loadVars(true);
                            }
                            goTo = Menu.savedPos;
                            break;
                        // Steps counter arg up within its range. With flags 0x83 (wrap, range 3)
                        // the value 2 becomes 0; with 0x03 it stays at 2.
                        case 4:
                            ++Menu.counters[arg];
                            if (Menu.counters[arg] >= (Menu.flags[arg] & 0x3F)) {
                                if ((Menu.flags[arg] & 0x80) == 0x0) {
                                    Menu.counters[arg] = (Menu.flags[arg] & 0x3F) - 1;
                                    break;
                                }
                                Menu.counters[arg] -= (Menu.flags[arg] & 0x3F);
                            }
                            break;
                        // Steps counter arg down: below 0 it wraps to range minus one when bit
                        // 0x80 is set, else stays 0.
                        case 5:
                            --Menu.counters[arg];
                            if (Menu.counters[arg] < 0) {
                                if ((Menu.flags[arg] & 0x80) == 0x0) {
                                    Menu.counters[arg] = 0;
                                    break;
                                }
                                Menu.counters[arg] = (Menu.flags[arg] & 0x3F) - 1;
                            }
                            break;
                        // Action 6 runs screen action arg below, after the whole list is read and
                        // the linked counters saved.
                        case 6:
                            restoreState = true;
                            actionId = arg;
                            loadVars(true);
                            break;
                        // Actions 7, 8 and 9 all store arg in vars[varIndex].
                        case 7:
                        case 8:
                        case 9:
                            Menu.vars[varIndex] = arg;
                            break;
                        default:
                            break;
                        }
                        // Keys handled by any command are removed below, so they do not also move
                        // the selection or scroll.
                        processed |= 1 << key;
                    }
                }
                // Option items toggle a counter, mirror it into the setting it controls and keep
                // the selection on the toggled row.
                if (count != 255) {
                    switch (screenId) {
                    case 1:
                        switch (count) {
                        case 6:
                            // 0x53 is the set of key bits 1, 2, 16 and 64, any of which toggles
                            // the option.
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[0] ^= 0x1;
                                Menu.vars[1] = Menu.counters[0];
                                GameCore.setSoundOn(Menu.counters[0] == 1);
                                GameCore.pauseSounds();
                                GameCore.playSound(0);
                                Menu.selection = 0;
                            }
                            break;
                        case 7:
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[1] ^= 0x1;
                                GameCore.setVibrationEnabled(Menu.counters[1] == 1);
                                GameCore.vibrate(500);
                                Menu.selection = 1;
                            }
                            break;
                        case 8:
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[2] ^= 0x1;
                                GameState.setEnabled(Menu.counters[2] == 1);
                                Menu.selection = 2;
                            }
                            break;
                        }
                        break;
                    case 3:
                        switch (count) {
                        case 1:
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[0] ^= 0x1;
                                Menu.vars[1] = Menu.counters[0];
                                GameCore.setSoundOn(Menu.counters[0] == 1);
                                GameCore.playSound(12);
                                Menu.selection = 0;
                            }
                            break;
                        case 2:
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[1] ^= 0x1;
                                GameCore.setVibrationEnabled(Menu.counters[1] == 1);
                                GameCore.vibrate(500);
                                Menu.selection = 1;
                            }
                            break;
                        case 3:
                            if ((keys & 0x53) != 0x0) {
                                Menu.counters[2] ^= 0x1;
                                GameState.setEnabled(Menu.counters[2] == 1);
                                Menu.selection = 2;
                            }
                            break;
                        }
                        break;
                    }
                }
                // A goTo runs before the screen action, so an action that calls setState itself
                // wins.
                keys &= ~processed;
                if (goTo >= 0) {
                    setState(goTo);
                }
                // Screen actions, chosen by screen and by the argument of action 6.
                if (restoreState) {
                    switch (screenId) {
                    case 1:
                        switch (actionId) {
                        case 0:
                            // Mode 2 resumes only while GameState.loadRecordValue() returns 1 and
                            // otherwise opens the world select; other modes resume directly.
                            if (Menu.vars[5] == 2) {
                                if (GameState.loadRecordValue() == 1) {
                                    GameState.resume = true;
                                    GameCore.changeState(5);
                                    break;
                                }
                                openWorldSelect();
                                break;
                            }
                            GameState.resume = true;
                            GameCore.changeState(5);
                            break;
                        case 1:
                            // In mode 2 this wipes stars, completed levels, world bits and
                            // vars[16], saves and opens the world select; other modes start a new
                            // game.
                            if (Menu.vars[5] == 2) {
                                ImageUtil.releaseLevelData(4);
                                for (int index = 0; index < 20; ++index) {
                                    Menu.levelStars[index] = 0;
                                }
                                Menu.vars[8] = 0;
                                Menu.vars[16] = 0;
                                resetVars();
                                saveResources();
                                openWorldSelect();
                                break;
                            }
                            GameState.resume = false;
                            GameCore.changeState(5);
                            break;
                        case 2:
                            SDKMIDlet.c();
                            break;
                        // Mode 3 starts at sub-mode 0; modes 0 and 1 continue through
                        // startSelectedMode.
                        case 4:
                            Menu.vars[5] = 3;
                            Menu.subMode = 0;
                            GameCore.changeState(5);
                            break;
                        case 5:
                            Menu.vars[5] = 2;
                            showIntroPanel();
                            break;
                        case 6:
                            Menu.vars[5] = 0;
                            startSelectedMode();
                            break;
                        case 7:
                            Menu.vars[5] = 1;
                            startSelectedMode();
                            break;
                        case 8:
                            switch (Menu.vars[5]) {
                            case 0:
                            case 1:
                                Menu.setState(3);
                                break;
                            case 2:
                            case 3:
                                Menu.setState(2);
                                break;
                            }
                            break;
                        case 9:
                            // The typed name is stored; an empty entry takes the default text 100.
                            Dialog.readInput(Menu.nameInput, 0, false);
                            if (Menu.nameInput.length() == 0) {
                                labelBuffer = ImageUtil.loadText(100, null);
                                Menu.nameInput.setText(Menu.labelBuffer.toString());
                            }
                            saveResources();
                            openWorldSelect();
                            break;
                        case 10:
                            // A world opens its level list only when the previous world's bit in
                            // vars[25] is set, and world 0 always does.
                            if (isWorldUnlocked(Menu.vars[6])) {
                                Menu.setState(11);
                            }
                            break;
                        case 11:
                            // The level must be open. Difficulty resets to step 0 (texts 0 to 2),
                            // and a last level that already has a star goes to state 17 instead of
                            // its intro panel.
                            if (isLevelOpen(Menu.vars[6], Menu.vars[7])) {
                                Menu.vars[4] = 43;
                                Menu.vars[19] = 0;
                                Menu.vars[20] = 1;
                                Menu.vars[21] = 2;
                                GameState.difficulty = 0;
                                if (isLastLevel(Menu.vars[6], Menu.vars[7]) && countStars(Menu.vars[6], Menu.vars[7]) > 0) {
                                    Menu.setState(17);
                                } else {
                                    showLevelIntro();
                                }
                            }
                            break;
                        case 12:
                            GameState.resume = false;
                            GameCore.changeState(5);
                            break;
                        case 13:
                            if (isPanelDone(Menu.vars[6]) && !isFlagSet(Menu.vars[6])) {
                                setFlag(Menu.vars[6]);
                                Menu.setState(13);
                                break;
                            }
                            Menu.setState(11);
                            break;
                        case 14:
                            // Acts only while the input dialog is shown; the initials typed go
                            // into the waiting row, then the score is cleared and progress saved.
                            if (Dialog.visible) {
                                if (Menu.selectedSlot != -1) {
                                    char[] names;
                                    if (Menu.vars[5] == 1) {
                                        names = Menu.levelNamesAlt;
                                    }
                                    else {
                                        names = Menu.levelNames;
                                    }
                                    Dialog.readInput(Menu.inputBuffer, 0, false);
                                    for (int index = 0; index < Menu.inputBuffer.length(); ++index) {
                                        names[Menu.selectedSlot * 3 + index] = Menu.inputBuffer.charAt(index);
                                    }
                                    Menu.selectedSlot = -1;
                                    GameState.score = 0;
                                }
                                saveResources();
                                Menu.setState(0);
                            }
                            break;
                        case 15:
                            // Settings are reapplied from vars 1 and 18 before returning to the
                            // main state.
                            GameCore.setSoundOn(Menu.vars[1] == 1);
                            GameCore.setVibrationEnabled(Menu.vars[18] == 1);
                            Menu.setState(0);
                            break;
                        case 16:
                            // Difficulty steps by 3 through 0, 3 and 6 and wraps: 6 plus 3 gives
                            // 9, which is over 6, so 0. vars[20] and vars[21] follow as the two
                            // next text ids.
                            Menu.vars[19] += 3;
                            if (Menu.vars[19] > 6) {
                                Menu.vars[19] = 0;
                            }
                            Menu.vars[20] = Menu.vars[19] + 1;
                            Menu.vars[21] = Menu.vars[19] + 2;
                            GameState.difficulty = Menu.vars[19] / 3;
                            Menu.setState(8);
                            break;
                        case 17:
                            // The reverse of action 16: 0 minus 3 wraps to 6.
                            Menu.vars[19] -= 3;
                            if (Menu.vars[19] < 0) {
                                Menu.vars[19] = 6;
                            }
                            Menu.vars[20] = Menu.vars[19] + 1;
                            Menu.vars[21] = Menu.vars[19] + 2;
                            GameState.difficulty = Menu.vars[19] / 3;
                            Menu.setState(8);
                            break;
                        case 18:
                            // Panel confirm and back targets set by showPanel; back does nothing
                            // while pendingSound is -1.
                            Menu.setState(pendingCmd);
                            break;
                        case 19:
                            if (Menu.pendingSound != -1) {
                                Menu.setState(Menu.pendingSound);
                            }
                            break;
                        case 20:
                            if (Menu.vars[5] == 2) {
                                Menu.setState(5);
                                break;
                            }
                            Menu.setState(4);
                            break;
                        case 21:
                            showLevelIntro();
                            break;
                        case 22:
                            GameState.forceUpdate = true;
                            Menu.setState(8);
                            break;
                        case 23:
                            GameCore.changeState(8);
                            break;
                        case 24:
                            // Next world, capped at 3, the last of the four worlds.
                            ++Menu.vars[6];
                            if (Menu.vars[6] > 3) {
                                Menu.vars[6] = 3;
                            }
                            Menu.setState(10);
                            break;
                        case 25:
                            if (!Dialog.visible) {
                                Menu.setState(25);
                            }
                            break;
                        }
                        break;
                    // Screen 2 has one action: leave with the backlight set from vars[1].
                    case 2:
                        switch (actionId) {
                        case 0:
                            GameCore.changeState(2);
                            Backlight.instance().setOn(Menu.vars[1] == 1);
                            break;
                        }
                        break;
                    case 3:
                        switch (actionId) {
                        case 0:
                            GameCore.changeState(6);
                            break;
                        case 1:
                            // The state is saved in every mode except 3. Mode 2 always saves. The
                            // other modes save only while GameState.lives is not negative.
                            if (Menu.vars[5] != 3 && (Menu.vars[5] == 2 || Menu.vars[5] != 2 && GameState.lives >= 0)) {
                                GameState.saveState();
                            }
                            GameCore.changeState(3);
                            break;
                        case 2:
                            GameCore.setSoundOn(Menu.vars[1] == 1);
                            GameCore.setVibrationEnabled(Menu.vars[18] == 1);
                            Menu.setState(0);
                            break;
                        // Clears the command text; in auto play with an item of type 29 and stage
                        // not 4, play returns to stage 0 instead of activate.
                        case 3:
                            Menu.vars[9] = -1;
                            if (GameState.autoPlay && GameState.countType(29) > 0 && GameState.currentStage != 4) {
                                GameState.setStage(0);
                                Menu.cancelRequested = false;
                                break;
                            }
                            activate(false);
                            break;
                        case 4:
                            // With active2 at stage 4 outside auto play, activate gets true.
                            // Otherwise mode 3 re-enters the current tutorial sub-mode at a fixed
                            // menu index.
                            if (GameState.active2 && GameState.currentStage == 4 && !GameState.autoPlay) {
                                activate(true);
                                break;
                            }
                            if (Menu.vars[5] == 3) {
                                switch (Menu.subMode) {
                                case 1:
                                case 2:
                                case 3:
                                    enterMenu(3);
                                    Menu.menuIndex = 2;
                                    Menu.vars[9] = -1;
                                    GameCore.changeState(6);
                                    Menu.cancelRequested = false;
                                    break;
                                case 4:
                                    enterMenu(4);
                                    Menu.menuIndex = 3;
                                    Menu.vars[9] = -1;
                                    GameCore.changeState(6);
                                    Menu.cancelRequested = false;
                                    break;
                                case 5:
                                    enterMenu(5);
                                    Menu.menuIndex = 4;
                                    Menu.vars[9] = -1;
                                    GameCore.changeState(6);
                                    Menu.cancelRequested = false;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // After a screen action the selection and scrolling code below is skipped for
                    // this frame.
                    break input;
                }
                // Level select (screen 1, state 11) limits keys 4 and 8 to stay inside the list;
                // elsewhere the steps apply as given.
                int canExec = 1;
                if (screenId == 1 && stateId == 11) {
                    canExec = 0;
                }
                if (selectionCount != 0) {
                    // each 6-bit field of the command word is the selection step for one direction
                    if (keys == 1) {
                        Menu.selection += commands << 14 >> 26;
                    }
                    else if (keys == 2) {
                        Menu.selection += commands << 8 >> 26;
                    }
                    else if (keys == 4) {
                        if (Menu.selection > 0 || canExec != 0) {
                            Menu.selection += commands << 26 >> 26;
                        }
                    }
                    else if (keys == 8 && (Menu.selection < selectionCount - 1 || canExec != 0)) {
                        Menu.selection += commands << 20 >> 26;
                    }
                    // World and level select update their counters and soft keys from the new
                    // selection.
                    switch (screenId) {
                    case 1:
                        switch (stateId) {
                        case 10:
                            Menu.counters[103] = Menu.selection;
                            Menu.vars[6] = Menu.selection;
                            Menu.counters[114] = 0;
                            // Counter 114 shows whether the world is open, and the right soft key
                            // becomes text 50 or 6 to match.
                            if (isWorldUnlocked(Menu.selection)) {
                                Menu.counters[114] = 1;
                                setMenuIcons(50, 13);
                                break;
                            }
                            setMenuIcons(6, 13);
                            break;
                        case 11:
                            // Clamps to the world's last level and then steps back to the nearest
                            // open one: in world 1 with selection 4 the limit is 2, and if level 2
                            // is locked it falls to 1.
                            int max = slotCounts[vars[6]] - 1;
                            int position = (max <= Menu.selection) ? max : Menu.selection;
                            while (position > 0 && !isLevelOpen(vars[6], position)) {
                                --position;
                            }
                            Menu.selection = position;
                            setLevelFlags(Menu.selection);
                            break;
                        }
                        break;
                    }
                    // With a vertical block the same offset table gives each item's y, so the
                    // scroll position moves one entry at a time until the selected y lies inside
                    // the view.
                    if (Menu.scrollState[7] > 0) {
                        int value2 = (Menu.resourceData[Menu.scrollState[9] + (Menu.selection << 1)] & 0xFF) | (Menu.resourceData[Menu.scrollState[9] + (Menu.selection << 1) + 1] & 0xFF) << 8;
                        while (value2 < Menu.scrollState[6] && Menu.scrollState[5] > 0) {
                            --Menu.scrollState[5];
                            Menu.scrollState[6] = ((Menu.resourceData[Menu.scrollState[9] + (Menu.scrollState[5] << 1)] & 0xFF) | (Menu.resourceData[Menu.scrollState[9] + (Menu.scrollState[5] << 1) + 1] & 0xFF) << 8);
                        }
                        while (value2 > Menu.scrollState[6] + Menu.scrollState[8] && Menu.scrollState[5] < Menu.scrollState[7]) {
                            ++Menu.scrollState[5];
                            Menu.scrollState[6] = ((Menu.resourceData[Menu.scrollState[9] + (Menu.scrollState[5] << 1)] & 0xFF) | (Menu.resourceData[Menu.scrollState[9] + (Menu.scrollState[5] << 1) + 1] & 0xFF) << 8);
                        }
                    }
                }
            }
            // States without a vertical scroll block page their timed text with keys 4, 8 and 16.
            if (Menu.scrollState[7] < 0) {
                // Confirming a panel is deferred: key 64, or key 16 on a fully revealed last page,
                // is stored as 64 for the next update so it reaches the panel's commands after the
                // paging below.
                if ((Menu.pendingCmd != -1 || (screenId == 1 && stateId == 8)) && (keys == 64 || (keys == 16 && Menu.scrollPos + Menu.visibleCount >= Menu.scrollMax && Menu.tickAccum >= Menu.timeLimit))) {
                    Menu.nextDrawFlag = 64;
                    keys = 0;
                    GameCore.resetKeys();
                }
                if (keys == 32 && Menu.pendingSound != -1) {
                    Menu.nextDrawFlag = 32;
                    keys = 0;
                    GameCore.resetKeys();
                }
                // States 20 to 22 of screen 1 ignore key 16 for paging.
                boolean checkTime = true;
                if (screenId == 1) {
                    switch (stateId) {
                    case 21:
                    case 22:
                    case 20:
                        checkTime = false;
                        break;
                    }
                }
                // Paging back shows the earlier page whole at once, and scrollPos never drops
                // below 1.
                if (keys == 4) {
                    if (Menu.scrollPos > 1) {
                        Menu.scrollPos -= Menu.visibleCount;
                        if (Menu.scrollPos < 1) {
                            Menu.scrollPos = 1;
                        }
                        recomputeScrollWidth();
                        Menu.tickAccum = Menu.timeLimit;
                        GameCore.resetKeys();
                    }
                }
                else if (keys == 8 || (keys == 16 && Menu.tickAccum >= Menu.timeLimit && checkTime)) {
                    if (Menu.scrollPos + Menu.visibleCount < Menu.scrollMax) {
                        Menu.scrollPos += Menu.visibleCount;
                        recomputeScrollWidth();
                        if (Menu.maxScrollReached >= Menu.scrollPos) {
                            Menu.tickAccum = Menu.timeLimit;
                        }
                        else {
                            Menu.maxScrollReached = Menu.scrollPos;
                        }
                        GameCore.resetKeys();
                    }
                }
                else if (keys == 16 && checkTime) {
                    Menu.tickAccum = Menu.timeLimit;
                    keys = 0;
                    GameCore.resetKeys();
                }
            }
            // The horizontal block uses key bits 1 and 2; the vertical one moves only when no
            // selection list drives it.
            updateScroll(keys, 1, 0);
            if (selectionCount == 0) {
                updateScroll(keys, 4, 5);
            }
        }
        // Any key, and any timed text, keeps paint redrawing the next frame.
        if (keys != 0) {
            Menu.tickCounter = 1;
        }
        if (Menu.timeLimit > 0L) {
            // Elapsed time adds to the reveal up to the page's limit.
            Menu.tickAccum += time - Menu.lastTime;
            if (Menu.tickAccum > Menu.timeLimit) {
                Menu.tickAccum = Menu.timeLimit;
            }
            Menu.tickCounter = 1;
        }
        Menu.lastTime = time;
    }

    /**
     * Redraws the state only while tickCounter is positive or GameCore.state is 7: it walks the
     * state record header, restores frameData, draws the node tree from its root, then the
     * background strip, soft keys and paging arrows.
     */
    public static void paint(Painter screen) {
        Menu.screen = screen;
        if (Menu.tickCounter > 0 || GameCore.state == 7) {
            --Menu.tickCounter;
            if (levelOffset >= 0) {
                // The header reads follow the record layout that setState skips the same way: font
                // id and frame, two icon ids, background element, two bytes, the counter-init
                // block and two bytes, then two scroll blocks each led by its length byte.
                readPos = levelOffset;
                final int fontId = readDataByte();
                final int fontFrame = readDataByte();
                readDataByte();
                readDataByte();
                readDataByte();
                readDataByte();
                final int backgroundId = readDataByte();
                readDataByte();
                readDataByte();
                final int skip = readDataByte();
                readPos += skip + 2;
                final int skipLeft = readDataByte();
                readPos += skipLeft;
                final int skipRight = readDataByte();
                readPos += skipRight;
                // Restores frameData so patches from the last frame do not carry over.
                copyFrame();
                drawNode(0, 0, 0, 0);
                playSpriteAnim(fontId, fontFrame);
                drawScreenFrame(fontId, fontFrame, backgroundId);
                // Arrows are drawn below the 205-pixel menu area: up while lines lie above, down
                // while more lines follow.
                screen.setClip(0, 0, 176, 205);
                if (scrollPos > 1) {
                    arrowSprite.paintFrame(screen, 84, 206, 0, 0, 40);
                }
                if (scrollPos + visibleCount < scrollMax) {
                    arrowSprite.paintFrame(screen, 91, 206, 1, 0, 36);
                }
            }
        }
    }

    /**
     * Draws background element backgroundId across the bottom of the 176 by 205 area, unless it is
     * 255, and the soft-key labels above it: menuIcons[1] at the left edge and menuIcons[0] at the
     * right.
     */
    public static void drawScreenFrame(int fontId, int style, int backgroundId) {
        if (backgroundId != 255) {
            copyFrame();
            // Element offsets are 16-bit little-endian pairs at twice the id.
            final int offset = (Menu.frameData[backgroundId << 1] & 0xFF) | (Menu.frameData[(backgroundId << 1) + 1] & 0xFF) << 8;
            final int hg = measureHeight(offset);
            drawElement(offset, true, 0, 205 - hg, 176, hg, 0, 0);
        }
        screen.setClip(0, 0, 176, 205);
        if (Menu.menuIcons[1] != 0) {
            Surface buffer = renderText(Menu.imageSet, menuIcons[1] & 0xFF, 0);
            drawTextAt(3, 203, fontId, buffer, 0, buffer.length(), style, 36);
        }
        if (Menu.menuIcons[0] != 0) {
            Surface buffer = renderText(Menu.imageSet, menuIcons[0] & 0xFF, 0);
            drawTextAt(173, 203, fontId, buffer, 0, buffer.length(), style, 40);
        }
    }

    /**
     * Reads characters until a zero byte, which it consumes, and returns them; the buffer holds
     * the same text afterwards.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int count = 0;
        char value;
        while ((value = (char)readDataByte()) != '\0') {
            buffer.insert(count, value);
            ++count;
        }
        return buffer.toString();
    }

    private static int readScriptByte() {
        final int value = Menu.resourceData[Menu.scriptPos] & 0xFF;
        ++Menu.scriptPos;
        return value;
    }

    /**
     * Four bytes, least significant first.
     */
    private static int readScriptInt() {
        final int value = (Menu.resourceData[Menu.scriptPos] & 0xFF) | (Menu.resourceData[Menu.scriptPos + 1] & 0xFF) << 8 | (Menu.resourceData[Menu.scriptPos + 2] & 0xFF) << 16 | (Menu.resourceData[Menu.scriptPos + 3] & 0xFF) << 24;
        Menu.scriptPos += 4;
        return value;
    }

    private static int readDataByte() {
        final int value = Menu.resourceData[Menu.readPos] & 0xFF;
        ++Menu.readPos;
        return value;
    }

    /**
     * Loads text textId + param into text, then for some ids fills the argument buffers and
     * formats it. The switch looks at textId alone, so param both picks the loaded text and, for
     * 113 and 121, the high-score row.
     */
    public static Surface renderText(Surface text, int textId, int param) {
        boolean formatted = false;
        int menuId = vars[6];
        int subId = vars[7];
        ImageUtil.loadText(textId + param, text);
        for (int count = 0; count < 4; ++count) {
            textBuffers[count].setLength(0);
        }
        if (screenId == 1) {
            switch (textId) {
            case 54:
                Dialog.readInput(textBuffers[0], 0, true);
                formatted = true;
                break;
            case 66: {
                // Counts completed levels among the world's first five slots; the total shown is
                // the world's level count.
                int completed = 0;
                for (int level = 0; level < 5; ++level) {
                    if (isLevelCompleted(menuId, level)) {
                        completed++;
                    }
                }
                textBuffers[0].setNumber(completed);
                textBuffers[1].setNumber(slotCounts[menuId]);
                formatted = true;
                break;
            }
            // Adds the stars of all five slots; the maximum shown is three per level of the world.
            case 67: {
                int stars = 0;
                for (int level = 0; level < 5; ++level) {
                    stars += countStars(menuId, level);
                }
                textBuffers[0].setNumber(stars);
                textBuffers[1].setNumber(slotCounts[menuId] * 3);
                formatted = true;
                break;
            }
            case 74: {
                // One character per star place: with 2 stars the argument is "00x".
                int stars = countStars(menuId, subId);
                textBuffers[0].setLength(3);
                for (int index = 0; index < 3; ++index) {
                    if (index < stars) {
                        textBuffers[0].setChar(index, '0');
                    } else {
                        textBuffers[0].setChar(index, 'x');
                    }
                }
                formatted = true;
                break;
            }
            case 88:
                textBuffers[0].setNumber(countStars(menuId, subId));
                textBuffers[1].setNumber(3);
                formatted = true;
                break;
            case 94:
                labelBuffer = ImageUtil.loadText(167 + vars[6], null);
                textBuffers[0].setText(labelBuffer.toString());
                formatted = true;
                break;
            case 95: {
                String version = SDKMIDlet.a("MIDlet-Version");
                textBuffers[0].setText(version);
                formatted = true;
                break;
            }
            // The initials of row param; the row waiting for input shows the dialog's text
            // instead.
            case 113:
                textBuffers[0].setLength(3);
                for (int index = 0; index < 3; ++index) {
                    if (selectedSlot == param) {
                        Dialog.readInput(textBuffers[0], 0, true);
                    } else if (vars[5] == 1) {
                        textBuffers[0].setChar(index, levelNamesAlt[param * 3 + index]);
                    } else {
                        textBuffers[0].setChar(index, levelNames[param * 3 + index]);
                    }
                }
                formatted = true;
                break;
            case 121:
                if (vars[5] == 1) {
                    textBuffers[0].setNumber(scoresB[param]);
                } else {
                    textBuffers[0].setNumber(scoresA[param]);
                }
                formatted = true;
                break;
            case 133:
                labelBuffer = ImageUtil.loadText(60 + (vars[6] - 1), null);
                textBuffers[0].setText(labelBuffer.toString());
                formatted = true;
                break;
            // Panel texts get the player name; while the world's bit in vars[25] is clear, text
            // 166 fills the third argument.
            case 135:
            case 137:
            case 139:
            case 142:
            case 145:
            case 149:
            case 153:
            case 158:
                textBuffers[0].copyFrom(nameInput);
                if (!isPanelDone(vars[6])) {
                    labelBuffer = ImageUtil.loadText(166, null);
                    textBuffers[2].setText(labelBuffer.toString());
                }
                formatted = true;
                break;
            default:
                break;
            }
        } else if (screenId == 3) {
            switch (textId) {
            case -4:
            case -3:
            case 217:
            case 224:
            case 231:
            case 238:
            case 245:
            case 252:
            case 259:
            case 266:
            case 273:
            case 280:
            case 287:
            case 294:
            case 301:
            case 308:
                textBuffers[0].copyFrom(nameInput);
                formatted = true;
                break;
            case 203:
                if (param == 1) {
                    textBuffers[0].setNumber(5);
                    formatted = true;
                }
                break;
            case 207:
                if (param == 2) {
                    textBuffers[0].setNumber(5);
                    formatted = true;
                }
                break;
            // Param 1 shows items of type 8 out of 5; param 2 shows how many of the 5 are left.
            case 211:
                switch (param) {
                case 1: {
                    int found = GameState.countType(8);
                    textBuffers[0].setNumber(found);
                    textBuffers[1].setNumber(5);
                    formatted = true;
                    break;
                }
                case 2: {
                    int found = GameState.countType(8);
                    textBuffers[0].setNumber(5 - found);
                    formatted = true;
                    break;
                }
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
        if (formatted) {
            text = text.format(textBuffers);
        }
        return text;
    }

    /**
     * Prepares sprite 1 and returns ImageUtil.textWidth over the first length characters of
     * buffer.
     */
    public static int measureTextRange(int fontId, Surface buffer, int offset, int length) {
        playSpriteAnim(1, 0);
        return ImageUtil.textWidth(buffer, 0, length);
    }

    /**
     * Draws length characters of buffer from its start with the font of sprite definition spriteId
     * onto the current screen.
     */
    public static void drawTextAt(int x, int y, int spriteId, Surface buffer, int offset, int length, int key, int anchor) {
        final Sprite sprite = getSprite(spriteId);
        sprite.draw(buffer, 0, length, Menu.screen, x, y, key, anchor);
    }

    /**
     * Same as drawTextAt, but onto the given painter.
     */
    public static void drawText(Painter screen, int x, int y, int spriteId, Surface buffer, int offset, int length, int key, int anchor) {
        final Sprite sprite = getSprite(spriteId);
        sprite.draw(buffer, 0, length, screen, x, y, key, anchor);
    }

    /**
     * Sets the reveal time of the current page to 50 ms per character and restarts it: visible
     * lines of 20 and 15 characters give 1750 ms. The last page counts only the lines left.
     */
    private static void recomputeScrollWidth() {
        int count = 0;
        int limit = Menu.visibleCount;
        if (Menu.scrollPos + limit > Menu.scrollMax) {
            limit = Menu.scrollMax - Menu.scrollPos;
        }
        for (int count2 = Menu.scrollPos; count2 < Menu.scrollPos + limit; ++count2) {
            count += Menu.cumulativeWidths[count2 + 1] - Menu.cumulativeWidths[count2];
        }
        Menu.timeLimit = count * 50L;
        Menu.tickAccum = 0L;
    }

    /**
     * Sum of bytes 1 and 4 of sprite definition 1, the second read signed; drawLevelItem centers
     * its label with it.
     */
    public static int measureText(int id) {
        return (Menu.resourceData[Menu.spriteDefOffset + 6 + 1] & 0xFF) + Menu.resourceData[Menu.spriteDefOffset + 6 + 4];
    }

    /**
     * Draws a grid of cols by rows child elements that follow a 2-byte header: the first row gives
     * the column widths and the first column the row heights, and the middle column and row repeat
     * to fill w and h.
     */
    private static void drawNineSlice(int offset, int x, int y, int w, int h, int cols, int rows, int alpha) {
        final int[] tw = new int[] { 0, 0, 0 };
        final int[] th = new int[] { 0, 0, 0 };
        offset += 2;
        final int read = offset;
        // First pass only measures; the second pass starts again from the first child.
        for (int count = 0; count < rows; ++count) {
            for (int count2 = 0; count2 < cols; ++count2) {
                if (count == 0) {
                    tw[count2] = measureWidth(offset);
                }
                if (count2 == 0) {
                    th[count] = measureHeight(offset);
                }
                offset += elementSize(offset);
            }
        }
        offset = read;
        int yVal = y;
        for (int nRow = 0; nRow < rows; ++nRow) {
            int numRowRepeats = 1;
            if (nRow == 1) {
                // Middle repeats cover the space between the edges: with w 50 and widths 8, 10, 8
                // the 34 pixels take 4 tiles at offsets 8, 18, 28 and 38.
                numRowRepeats = (h - (th[0] + th[2])) / th[1] + 1;
            }
            final int read2 = offset;
            while (numRowRepeats > 0) {
                int xVal = x;
                offset = read2;
                for (int nCol = 0; nCol < cols; ++nCol) {
                    int numColRepeats = 1;
                    if (nCol == 1) {
                        numColRepeats = (w - (tw[0] + tw[2])) / tw[1] + 1;
                    }
                    while (numColRepeats > 0) {
                        int wVal = tw[nCol];
                        int hVal = th[nRow];
                        // The last middle tile is cut to end at the right edge, 4 pixels wide in
                        // that example.
                        if (nCol == 1 && numColRepeats == 1) {
                            wVal = x + w - tw[2] - xVal;
                        }
                        if (nRow == 1 && numRowRepeats == 1) {
                            hVal = y + h - th[2] - yVal;
                        }
                        drawElement(offset, false, xVal, yVal, wVal, hVal, 0, alpha);
                        xVal += tw[nCol];
                        --numColRepeats;
                    }
                    // After the middle column the right edge starts exactly at x + w minus its
                    // width.
                    if (nCol == 1) {
                        xVal = x + w - tw[2];
                    }
                    offset += elementSize(offset);
                }
                yVal += th[nRow];
                --numRowRepeats;
            }
            if (nRow == 1) {
                yVal = y + h - th[2];
            }
        }
    }

    /**
     * Natural width of an element by type: sprite frame widths, a stored byte for boxes and texts,
     * the three children side by side for types 4 and 10, and the first child for type 11.
     */
    private static int measureWidth(int offset) {
        int width = 0;
        switch (Menu.frameData[offset] & 0xFF) {
        case 1:
            width = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameWidth(Menu.frameData[offset + 3] & 0xFF);
            break;
        case 3:
            width = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameWidth(0);
            break;
        case 5:
            width = (Menu.frameData[offset + 2] & 0xFF);
            break;
        case 6:
            width = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameWidth(0) * (Menu.frameData[offset + 3] & 0xFF);
            break;
        case 8:
        case 7:
        case 12:
            width = (Menu.frameData[offset + 2] & 0xFF);
            break;
        case 4:
        case 10:
            offset += 2;
            for (int count = 0; count < 3; ++count) {
                width += measureWidth(offset);
                offset += elementSize(offset);
            }
            break;
        case 11:
            width += measureWidth(offset + 2);
            break;
        case 16:
            width = (Menu.frameData[offset + 3] & 0xFF);
            break;
        }
        return width;
    }

    /**
     * Natural height by type: types 4 and 11 stack three rows, type 10 takes its first child.
     */
    private static int measureHeight(int offset) {
        int height = 0;
        switch (Menu.frameData[offset] & 0xFF) {
        case 1:
            height = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameHeight(Menu.frameData[offset + 3] & 0xFF);
            break;
        case 3:
            height = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameHeight(0);
            break;
        case 5:
            height = (Menu.frameData[offset + 3] & 0xFF);
            break;
        case 6:
            height = sprites[Menu.frameData[offset + 2] & 0xFF].getFrameHeight(0);
            break;
        case 8:
        case 7:
        case 12:
            height = (Menu.frameData[offset + 3] & 0xFF);
            break;
        case 10:
            height += measureHeight(offset + 2);
            break;
        // Only the first element of each row is measured; the inner loop passes over a row of
        // three.
        case 4:
            offset += 2;
            for (int count = 0; count < 3; ++count) {
                height += measureHeight(offset);
                for (int count2 = 0; count2 < 3; ++count2) {
                    offset += elementSize(offset);
                }
            }
            break;
        case 11:
            offset += 2;
            for (int count3 = 0; count3 < 3; ++count3) {
                height += measureHeight(offset);
                offset += elementSize(offset);
            }
            break;
        case 16:
            height = (Menu.frameData[offset + 5] & 0xFF);
            break;
        }
        return height;
    }

    /**
     * Draws one element clipped to x, y, w, h. align 1 anchors at the right edge and 2 at the
     * center; other values at the left. An element whose byte 1 is 0 draws nothing.
     */
    private static void drawElement(int offset, final boolean sized, int x, int y, int w, int h, final int align, final int alpha) {
        Menu.screen.setClip(x, y, w, h);
        int anchor;
        if (align == 1) {
            x += w;
            anchor = 8;
        }
        else if (align == 2) {
            x += w / 2;
            anchor = 1;
        }
        else {
            anchor = 4;
        }
        switch (Menu.frameData[offset] & 0xFF) {
        case 1:
            if (Menu.frameData[offset + 1] != 0) {
                sprites[Menu.frameData[offset + 2] & 0xFF].paintFrame(Menu.screen, x, y, Menu.frameData[offset + 3] & 0xFF, Menu.frameData[offset + 4] & 0xFF, anchor);
            }
            break;
        case 3:
            if (Menu.frameData[offset + 1] != 0) {
                sprites[Menu.frameData[offset + 2] & 0xFF].paintFrame(Menu.screen, x, y, 0, Menu.frameData[offset + 3] & 0xFF, anchor);
            }
            break;
        case 4:
            if (Menu.frameData[offset + 1] != 0) {
                drawNineSlice(offset, x, y, w, h, 3, 3, alpha);
            }
            break;
        // Box: fill color from bytes 4 to 6, border from 7 to 9; when byte 13 is negative a shadow
        // in bytes 10 to 12 is filled one pixel down and right first.
        case 5:
            if (Menu.frameData[offset + 1] != 0) {
                if (!sized) {
                    w = (Menu.frameData[offset + 2] & 0xFF);
                    h = (Menu.frameData[offset + 3] & 0xFF);
                }
                // The clip opens to the whole area so the shadow may extend past the box.
                Menu.screen.setClip(0, 0, 176, 205);
                if (Menu.frameData[offset + 13] < 0) {
                    Menu.screen.setColor(packRgb(Menu.frameData[offset + 10], Menu.frameData[offset + 11], Menu.frameData[offset + 12]));
                    Menu.screen.fillRect(x + 1, y + 1, w, h);
                }
                Menu.screen.setColor(packRgb(Menu.frameData[offset + 4], Menu.frameData[offset + 5], Menu.frameData[offset + 6]));
                Menu.screen.fillRect(x, y, w, h);
                Menu.screen.setColor(packRgb(Menu.frameData[offset + 7], Menu.frameData[offset + 8], Menu.frameData[offset + 9]));
                Menu.screen.drawRect(x, y, w - 1, h - 1);
            }
            break;
        // Repeated bar: when the value in bytes 5 to 8 is below byte 4 the clip shrinks in
        // proportion, so value 4 of 10 leaves 24 of 60 pixels.
        case 6:
            if (Menu.frameData[offset + 1] != 0) {
                int value;
                if ((value = ((Menu.frameData[offset + 5] & 0xFF) << 24 | (Menu.frameData[offset + 6] & 0xFF) << 16 | (Menu.frameData[offset + 7] & 0xFF) << 8 | (Menu.frameData[offset + 8] & 0xFF))) < Menu.frameData[offset + 4]) {
                    w = value * w / Menu.frameData[offset + 4];
                }
                Menu.screen.setClip(x, y, w, h);
                for (int repeat = Menu.frameData[offset + 3] & 0xFF; repeat > 0; --repeat) {
                    sprites[Menu.frameData[offset + 2] & 0xFF].paintFrame(Menu.screen, x, y, 0, Menu.frameData[offset + 9] & 0xFF, anchor);
                    x += sprites[Menu.frameData[offset + 2] & 0xFF].getFrameWidth(0);
                }
            }
            break;
        // Single text with id in bytes 4-5, param in 6, font in 7 and color in 8.
        case 7:
            if (Menu.frameData[offset + 1] != 0) {
                final Surface text = renderText(Menu.imageSet, (Menu.frameData[offset + 4] & 0xFF) << 8 | (Menu.frameData[offset + 5] & 0xFF), Menu.frameData[offset + 6] & 0xFF);
                drawTextAt(x, y, Menu.frameData[offset + 7] & 0xFF, text, 0, text.length(), (Menu.frameData[offset + 8] & 0xFF), 0x10 | anchor);
            }
            break;
        // Text block that pages and, when it ends in '$', reveals itself over time; the '$' itself
        // is never drawn.
        case 8:
            if (Menu.frameData[offset + 1] != 0) {
                final int textId = (Menu.frameData[offset + 4] & 0xFF) << 8 | (Menu.frameData[offset + 5] & 0xFF);
                final int textParam = Menu.frameData[offset + 6] & 0xFF;
                final Surface text = renderText(Menu.labelBuffer, textId, textParam);
                int textLength = text.length();
                // a trailing '$' makes the text appear over time
                boolean timed = false;
                if (textLength >= 1 && text.charAt(textLength - 1) == '$') {
                    timed = true;
                }
                if (timed) {
                    --textLength;
                }
                final int spriteId = Menu.frameData[offset + 7] & 0xFF;
                playSpriteAnim(spriteId, 0);
                // The text is laid out again at every draw; the line count plus one becomes
                // scrollMax.
                Menu.scrollMax = (Menu.cumulativeWidths = ImageUtil.layoutWidths(text, 0, textLength, Menu.cumulativeWidths, w, (short)124))[0] + 1;
                Menu.visibleCount = h / ImageUtil.getSpacing();
                // A new text gets its page time once after setState; untimed text keeps timeLimit
                // 0.
                if (Menu.lastKey != (offset << 16 | textId + textParam)) {
                    if (Menu.needsScrollReset && timed) {
                        recomputeScrollWidth();
                        Menu.needsScrollReset = false;
                    }
                    Menu.lastKey = offset << 16 | textId + textParam;
                }
                final int color = Menu.frameData[offset + 8] & 0xFF;
                int lineY = y;
                int drawn = 0;
                // Characters revealed so far on this page; lines before scrollPos count as already
                // shown.
                int revealed = (int)(Menu.tickAccum / 50L);
                int skipped = 0;
                final Sprite font = getSprite(spriteId);
                final int remainingLines = Menu.scrollMax - Menu.scrollPos;
                int lines;
                if ((lines = Menu.visibleCount <= remainingLines ? Menu.visibleCount : remainingLines) <= 0) {
                    lines = Menu.visibleCount;
                }
                final int lineHeight = ImageUtil.getSpacing();
                int charPos = 0;
                // Untimed text is shown whole.
                if (timed) {
                    for (int line = 1; line < Menu.scrollPos; ++line) {
                        skipped += Menu.cumulativeWidths[line + 1] - Menu.cumulativeWidths[line];
                    }
                }
                else {
                    revealed = textLength;
                    skipped = 0;
                }
                for (int line = 1; line < Menu.scrollPos + lines; ++line) {
                    final int lineLength = Menu.cumulativeWidths[line + 1] - Menu.cumulativeWidths[line];
                    int count = lineLength;
                    // A line is cut where the reveal ends.
                    if (drawn + lineLength > skipped + revealed) {
                        count = skipped + revealed - drawn;
                    }
                    // The count drops by one whenever it ends before the end of the text.
                    if (charPos + count < textLength) {
                        --count;
                    }
                    if (line >= Menu.scrollPos) {
                        if (count > 0) {
                            font.draw(text, charPos, count, Menu.screen, x, lineY, color, anchor);
                        }
                        lineY += lineHeight;
                    }
                    charPos += lineLength;
                    drawn += lineLength;
                }
            }
            break;
        case 10:
            if (Menu.frameData[offset + 1] != 0) {
                drawNineSlice(offset, x, y, w, h, 3, 1, alpha);
            }
            break;
        case 11:
            if (Menu.frameData[offset + 1] != 0) {
                drawNineSlice(offset, x, y, w, h, 1, 3, alpha);
            }
            break;
        // Number of up to byte 2 digits; zeros before the first other digit are skipped unless
        // byte 3 is set, and the last digit always shows. Value 7 with 3 digits gives "7", or
        // "007" with byte 3 set.
        case 12:
            if (Menu.frameData[offset + 1] != 0) {
                int value = (Menu.frameData[offset + 6] & 0xFF) << 24 | (Menu.frameData[offset + 7] & 0xFF) << 16 | (Menu.frameData[offset + 8] & 0xFF) << 8 | (Menu.frameData[offset + 9] & 0xFF);
                final byte digits = Menu.frameData[offset + 2];
                byte showZeros = Menu.frameData[offset + 3];
                int pos = 0;
                if (value < 0) {
                    // A negative value gets a leading minus and is printed as its absolute value.
                    charBuffer[0] = '-';
                    value = -value;
                    pos = 1;
                }
                int divisor = 1;
                for (int i = digits - 1; i > 0; --i) {
                    divisor *= 10;
                }
                for (int i = digits; i > 0; --i) {
                    final int digit = value / divisor % 10;
                    if (i == 1 || showZeros != 0 || digit != 0) {
                        charBuffer[pos] = (char)(digit + 48);
                        showZeros = 1;
                        pos++;
                    }
                    divisor /= 10;
                }
                drawTextAt(x, y, Menu.frameData[offset + 4] & 0xFF, new Surface(charBuffer, 0, pos), 0, pos, Menu.frameData[offset + 5] & 0xFF, 0x10 | anchor);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Packs three bytes into 0xRRGGBB, masking each so signed bytes do not spill over.
     */
    private static int packRgb(final int red, final int green, final int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    /**
     * Byte length of an element by type, used to step from one element to the next; container
     * types start with a 2-byte header before their children.
     */
    private static int elementSize(int offset) {
        int size = 0;
        switch (Menu.frameData[offset] & 0xFF) {
        case 16: {
            size = 21;
            break;
        }
        case 1: {
            size = 5;
            break;
        }
        case 5: {
            size = 15;
            break;
        }
        case 6: {
            size = 10;
            break;
        }
        case 8: {
            size = 13;
            break;
        }
        case 7: {
            size = 9;
            break;
        }
        case 3: {
            size = 4;
            break;
        }
        case 10:
        case 11: {
            offset += 2;
            size += 2;
            for (int i = 0; i < 3; ++i) {
                size += elementSize(offset);
            }
            break;
        }
        case 4: {
            offset += 2;
            size += 2;
            for (int i = 0; i < 9; ++i) {
                size += elementSize(offset);
            }
            break;
        }
        }
        return size;
    }

    /**
     * Restores frameData from resourceData, undoing every patch.
     */
    private static void copyFrame() {
        final int length = Menu.spriteDefOffset - Menu.spriteTableOffset;
        System.arraycopy(Menu.resourceData, Menu.spriteTableOffset, Menu.frameData, 0, length);
    }

    /**
     * Reads a patch list at readPos: a count, then per patch an element id, a byte offset after
     * the type byte, and a mode whose low 3 bits give the byte count. When apply is false the
     * patch is only read past.
     */
    private static void decodeFrameData(final boolean apply) {
        final int count = readDataByte();
        for (int i = 0; i < count; ++i) {
            final int elementId = readDataByte();
            // The target is the element's start plus one plus the offset.
            int target = readDataByte() + 1 + ((Menu.frameData[elementId << 1] & 0xFF) | (Menu.frameData[(elementId << 1) + 1] & 0xFF) << 8);
            final int mode = readDataByte();
            int counterId = 0;
            if ((mode & 0x80) != 0x0) {
                counterId = readDataByte();
            }
            for (int j = 0; j < (mode & 0x7); ++j) {
                int value;
                if ((mode & 0x80) != 0x0) {
                    // With bit 0x80 the bytes come from a counter, most significant first: for 2
                    // bytes and counter 0x0123, 0x01 then 0x23.
                    value = (Menu.counters[counterId] >> ((mode & 0x7) - 1 - j << 3) & 0xFF);
                }
                else {
                    value = readDataByte();
                }
                if (apply) {
                    // Bit 0x20 ORs the bytes into the element instead of overwriting them.
                    if ((mode & 0x20) != 0x0) {
                        Menu.frameData[target] |= (byte)value;
                    }
                    else {
                        Menu.frameData[target] = (byte)value;
                    }
                }
                ++target;
            }
        }
    }

    /**
     * Draws one node and its children at readPos and returns the updated count of selectable
     * nodes, which matches them to selection. Each node has a type byte and four 16-bit
     * coordinates; dx and dy are the parent's position and flags tell whether the node scrolls or
     * is hidden.
     */
    private static int drawNode(int index, int flags, final int dx, final int dy) {
        final int[] coords = Menu.tempCoords;
        final int type = readDataByte();
        for (int i = 0; i < 4; ++i) {
            final int value = ((Menu.resourceData[Menu.readPos] & 0xFF) | (Menu.resourceData[Menu.readPos + 1] & 0xFF) << 8);
            readPos += 2;
            coords[i] = value;
        }
        // Scrolled nodes move by both scroll offsets and are hidden (flag 2) outside the vertical
        // view while a vertical block exists.
        if ((flags & 0x1) != 0x0) {
            flags = 0;
            coords[0] -= Menu.scrollState[1];
            coords[1] -= Menu.scrollState[6];
            if (Menu.scrollState[7] > 0 && (coords[1] < 0 || coords[1] >= Menu.scrollState[8])) {
                flags = 2;
            }
        }
        coords[0] += dx;
        coords[1] += dy;
        int x = coords[0];
        final int y = coords[1];
        int elementId;
        int childCount;
        int style;
        // Container: child count, then an optional element (0x80) and highlight element (0x40);
        // the highlight replaces it inside a highlighted template.
        if ((type & 0x3) < 2) {
            int highlightId = 255;
            elementId = 255;
            childCount = readDataByte();
            if ((type & 0x80) != 0x0) {
                elementId = readDataByte();
            }
            if ((type & 0x40) != 0x0) {
                highlightId = readDataByte();
            }
            if (Menu.skipIdle && highlightId != 255) {
                elementId = highlightId;
            }
            // Bit 0x20 makes the children scroll with the view; its extra byte is skipped.
            if ((type & 0x20) != 0x0) {
                readDataByte();
                flags = 1;
            }
            if ((type & 0x10) != 0x0) {
                x -= Menu.scrollState[1];
            }
            System.arraycopy(coords, 0, coords, 4, 4);
            style = 0;
        }
        else {
            // template node: patch the frame data and draw the referenced template
            if ((type & 0x3) == 0x3) {
                // Patches come first, then a selectable template records its command block when
                // highlighted and passes over it, adding one to the index.
                final int templateId = readDataByte();
                copyFrame();
                decodeFrameData(true);
                if ((type & 0x80) != 0x0) {
                    if (Menu.selectionCount == 0 || Menu.selection == index) {
                        Menu.skipIdle = true;
                        Menu.resumePos = Menu.readPos;
                    }
                    Menu.readPos += 4;
                    final int skip = readDataByte();
                    Menu.readPos += skip;
                    ++index;
                }
                // The template's own patches apply only when highlighted; it is drawn at this
                // node's position and frameData is restored afterwards.
                final int savedReadPos = Menu.readPos;
                Menu.readPos = ((Menu.resourceData[Menu.animTableOffset + (templateId << 1)] & 0xFF) | (Menu.resourceData[Menu.animTableOffset + (templateId << 1) + 1] & 0xFF) << 8);
                readDataByte();
                decodeFrameData(Menu.skipIdle);
                drawNode(index, flags, x, y);
                Menu.skipIdle = false;
                copyFrame();
                Menu.readPos = savedReadPos;
                return index;
            }
            // Leaf: element id and style byte, whose low 2 bits align and upper bits pick an item.
            elementId = readDataByte();
            style = readDataByte();
            childCount = 0;
        }
        // Element 255 and hidden nodes draw nothing, but their children are still visited.
        if (elementId != 255 && (flags & 0x2) == 0x0) {
            final int elementOffset = (Menu.frameData[elementId << 1] & 0xFF) | (Menu.frameData[(elementId << 1) + 1] & 0xFF) << 8;
            // On screen 1 items 1 to 5 draw the level panel for levels 0 to 4 under the element.
            final int item = style >> 2;
            switch (Menu.screenId) {
                case 1: {
                    switch (item) {
                        case 1: {
                            drawLevelItem(coords[0], coords[1], coords[2], coords[3], 0);
                            break;
                        }
                        case 2: {
                            drawLevelItem(coords[0], coords[1], coords[2], coords[3], 1);
                            break;
                        }
                        case 3: {
                            drawLevelItem(coords[0], coords[1], coords[2], coords[3], 2);
                            break;
                        }
                        case 4: {
                            drawLevelItem(coords[0], coords[1], coords[2], coords[3], 3);
                            break;
                        }
                        case 5: {
                            drawLevelItem(coords[0], coords[1], coords[2], coords[3], 4);
                            break;
                        }
                    }
                    break;
                }
            }
            drawElement(elementOffset, style != 2, coords[0], coords[1], coords[2], coords[3], style & 0x3, style >> 2);
        }
        for (int i = 0; i < childCount; ++i) {
            index = drawNode(index, flags, x, y);
        }
        return index;
    }

    /**
     * Walks the counter list of the state record, entries of six bytes: counter id, mode, then a
     * 4-byte value. save true copies linked counters into vars; false loads each counter from vars
     * when linked, else from the value.
     */
    private static void loadVars(final boolean save) {
        if (Menu.levelOffset >= 0) {
            final int savedScriptPos = Menu.scriptPos;
            Menu.scriptPos = Menu.levelOffset + 9;
            // Byte 9 of the record is the list's length in bytes.
            final int count = readScriptByte() / 6;
            for (int i = 0; i < count; ++i) {
                final int counterId = readScriptByte();
                final int mode = readScriptByte();
                // The mode becomes the counter's flags in both directions.
                Menu.flags[counterId] = (byte)mode;
                final int value = readScriptInt();
                // bit 0x40 links the counter to a persistent variable
                if ((mode & 0x40) != 0x0) {
                    if (save) {
                        Menu.vars[value] = Menu.counters[counterId];
                    }
                    else {
                        Menu.counters[counterId] = Menu.vars[value];
                    }
                }
                else if (!save) {
                    Menu.counters[counterId] = value;
                }
            }
            Menu.scriptPos = savedScriptPos;
        }
    }

    public static void setMenuIcons(final int left, final int right) {
        Menu.menuIcons[0] = (byte)left;
        Menu.menuIcons[1] = (byte)right;
    }

    /**
     * Enters state id: runs the exit action of the old state, may redirect id, resets the
     * per-state fields, reads the state record, clears counters, runs the entry action, then loads
     * counter defaults. loadVars runs last, so counters in the record override values set by the
     * entry action.
     */
    public static void setState(int id) {
        switch (screenId) {
        case 1: {
            Dialog.visible = false;
            switch (stateId) {
                case 23: {
                    saveResources();
                    break;
                }
            }
            break;
        }
        case 2: {
            if (Menu.stateId == 0) {
                playScreenMusic();
            }
            break;
        }
        case 3: {
            switch (Menu.stateId) {
            case 2: {
                saveResources();
                break;
            }
            }
            break;
        }
        }
        // On screen 1, state 0 becomes 1 while GameCore.isMoreGamesReady() is true; state 12 maps
        // 1 to 3 stars to vars[12] 0 to 2 and no stars to -1.
        if (screenId == 1) {
            switch (id) {
            case 0: {
                if (GameCore.isMoreGamesReady()) {
                    id = 1;
                }
                break;
            }
            case 9: {
                Menu.vars[2] = 41;
                Menu.vars[3] = 53;
                pendingCmd = -1;
                break;
            }
            case 12: {
                int starIndex;
                switch (countStars(Menu.vars[6], Menu.vars[7])) {
                case 1:
                    starIndex = 0;
                    break;
                case 2:
                    starIndex = 1;
                    break;
                case 3:
                    starIndex = 2;
                    break;
                default:
                    starIndex = -1;
                    break;
                }
                Menu.vars[12] = starIndex;
                break;
            }
            }
        }
        // Paging, timing, selection and highlight all start fresh in each state.
        Menu.tickAccum = 0L;
        Menu.timeLimit = 0L;
        Menu.lastTime = -1L;
        Menu.needsScrollReset = true;
        Menu.scrollMax = 0;
        Menu.scrollPos = 1;
        Menu.visibleCount = 0;
        Menu.maxScrollReached = 0;
        Menu.selection = 0;
        Menu.skipIdle = false;
        Menu.resumePos = -1;
        Menu.lastKey = -1;
        Menu.stateId = id;
        Menu.tickCounter = 3;
        Menu.animTableOffset = ((Menu.resourceData[4] & 0xFF) | (Menu.resourceData[5] & 0xFF) << 8);
        Menu.spriteTableOffset = ((Menu.resourceData[6] & 0xFF) | (Menu.resourceData[7] & 0xFF) << 8);
        Menu.spriteDefOffset = ((Menu.resourceData[8] & 0xFF) | (Menu.resourceData[9] & 0xFF) << 8);
        Menu.scriptPos = ((Menu.resourceData[2] & 0xFF) | (Menu.resourceData[3] & 0xFF) << 8);
        // The state table starts with a count byte; ids at or past it leave no record and
        // levelOffset -1.
        if (Menu.stateId < (Menu.resourceData[Menu.scriptPos] & 0xFF)) {
            ++Menu.scriptPos;
            final int stateOffset = (Menu.resourceData[Menu.scriptPos + (Menu.stateId << 1)] & 0xFF) | (Menu.resourceData[Menu.scriptPos + (Menu.stateId << 1) + 1] & 0xFF) << 8;
            levelOffset = stateOffset;
            Menu.scriptPos = stateOffset + 8;
            Menu.selectionCount = readScriptByte();
            final int skip = readScriptByte();
            Menu.scriptPos += skip + 2;
            // Soft-key ids are stored big-endian at bytes 2 to 5 of the record.
            setMenuIcons(((Menu.resourceData[levelOffset + 2] & 0xFF) << 8 | (Menu.resourceData[levelOffset + 3] & 0xFF)), (Menu.resourceData[levelOffset + 4] & 0xFF) << 8 | (Menu.resourceData[levelOffset + 5] & 0xFF));
            int i = 0;
            int base = 0;
            // Each scroll block is a length byte and, when it is not 0, the maximum, a 16-bit view
            // size and the offset table, which the cursor steps over by length minus 3.
            while (i < 2) {
                Menu.scrollState[base] = 0;
                Menu.scrollState[base + 1] = 0;
                Menu.scrollState[base + 2] = -1;
                final int length;
                if ((length = readScriptByte()) > 0) {
                    Menu.scrollState[base + 2] = readScriptByte();
                    final int value = (Menu.resourceData[Menu.scriptPos] & 0xFF) | (Menu.resourceData[Menu.scriptPos + 1] & 0xFF) << 8;
                    Menu.scriptPos += 2;
                    Menu.scrollState[base + 3] = value;
                    Menu.scrollState[base + 4] = Menu.scriptPos;
                    Menu.scriptPos += length - 3;
                }
                ++i;
                base += 5;
            }
        }
        else {
            levelOffset = -1;
        }
        // Counters and flags are cleared for every state, even without a record.
        for (int j = 0; j < 256; ++j) {
            Menu.counters[j] = 0;
            Menu.flags[j] = 0;
        }
        switch (screenId) {
        case 1: {
            switch (Menu.stateId) {
            case 0:
            case 1: {
                GameState.forceUpdate = false;
                break;
            }
            // Without a mode-2 save the state is replaced by state 6 through a nested setState.
            case 5: {
                if (!hasSave(2)) {
                    setState(6);
                }
                break;
            }
            // The difficulty step in vars[19] (0, 3 or 6) picks vars[4] 43 to 45 and vars[22] 0 to
            // 2.
            case 8: {
                Menu.vars[4] = 43 + Menu.vars[19] / 3;
                Menu.vars[22] = Menu.vars[19] / 3;
                Menu.counters[107] = 1;
                Menu.counters[108] = 1;
                break;
            }
            case 9: {
                showMessage(8);
                break;
            }
            case 10: {
                Menu.selection = Menu.vars[6];
                break;
            }
            case 11: {
                GameState.forceUpdate = false;
                setLevelFlags(0);
                break;
            }
            case 13: {
                if (Menu.vars[6] == 3) {
                    Menu.counters[121] = 1;
                }
                break;
            }
            case 24: {
                if (Menu.vars[5] == 1) {
                    Menu.counters[122] = 1;
                }
                break;
            }
            }
            break;
        }
        case 3: {
            switch (Menu.stateId) {
            case 0: {
                GameCore.pauseSounds();
                break;
            }
            case 1: {
                if (GameState.active2 && GameState.currentStage == 4 && !GameState.autoPlay) {
                    setMenuIcons(5, 179);
                    break;
                }
                if (Menu.vars[5] == 3) {
                    switch (Menu.subMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setMenuIcons(5, 188);
                        break;
                    case 6:
                    case 7:
                        setMenuIcons(5, 6);
                        break;
                    }
                }
                break;
            }
            }
            break;
        }
        }
        loadVars(false);
        // Cleared last, so callers needing panel targets set them after this call.
        Menu.pendingSound = -1;
        Menu.pendingCmd = -1;
    }

    /**
     * Moves scroll block base down on decKey and up on the next key bit, within 0 and its maximum,
     * and reloads its offset from the table. Blocks with maximum 0 or -1 are left alone.
     */
    private static void updateScroll(final int keys, final int decKey, final int base) {
        if (Menu.scrollState[base + 2] > 0) {
            if ((keys & decKey) != 0x0) {
                --Menu.scrollState[base];
                if (Menu.scrollState[base] < 0) {
                    Menu.scrollState[base] = 0;
                }
            }
            if ((keys & (decKey << 1)) != 0x0) {
                ++Menu.scrollState[base];
                if (Menu.scrollState[base] > Menu.scrollState[base + 2]) {
                    Menu.scrollState[base] = Menu.scrollState[base + 2];
                }
            }
            Menu.scrollState[base + 1] = ((Menu.resourceData[Menu.scrollState[base + 4] + (Menu.scrollState[base] << 1)] & 0xFF) | (Menu.resourceData[Menu.scrollState[base + 4] + (Menu.scrollState[base] << 1) + 1] & 0xFF) << 8);
        }
    }

    /**
     * Leaves the menu and resumes play. Mode 3 moves to the next tutorial item; stages 5 and 4 set
     * GameScene's pending flags: when hitCount + 1 reaches 3 it asks for the menu, otherwise for a
     * restart. b true, used only at stage 4, keeps the level and always restarts.
     */
    private static void activate(final boolean b) {
        GameCore.changeState(6);
        Menu.cancelRequested = false;
        if (Menu.vars[5] == 3) {
            setMenuItem(Menu.menuIndex + 1);
        }
        else if (GameState.currentStage == 5) {
            if (GameState.hitCount + 1 < 3) {
                GameScene.pendingRestart = true;
                GameScene.pendingNextLevel = true;
                Menu.cancelRequested = false;
            }
            else {
                GameScene.pendingMenu = true;
            }
            if (GameState.isReadyToFinish()) {
                GameState.resetGame();
            }
            else {
                GameScene.setFadeTarget(false);
                GameScene.lock(false);
            }
        }
        else if (GameState.currentStage == 4) {
            if (!b) {
                GameScene.pendingNextLevel = true;
            }
            else {
                GameScene.pendingNextLevel = false;
            }
            if (GameState.hitCount + 1 >= 3 && !b) {
                GameScene.pendingMenu = true;
            }
            else {
                GameScene.pendingRestart = true;
                Menu.cancelRequested = false;
            }
            if (GameState.isReadyToFinish() && !b) {
                GameState.resetGame();
            }
            else {
                GameScene.setFadeTarget(false);
                GameScene.lock(false);
            }
        }
    }

    /**
     * Starts tutorial sub-mode mode in game mode 3: sets its first item, resets the level unless
     * mode is 8, clears the scene and spawns what modes 1, 3, 4 and 5 need.
     */
    public static void enterMenu(int mode) {
        Menu.vars[5] = 3;
        Menu.subMode = mode;
        setMenuItem(0);
        if (Menu.subMode != 8) {
            GameState.initLevel();
        }
        GameScene.clear();
        if (Menu.subMode == 1) {
            GameScene.resetStars();
            return;
        }
        if (Menu.subMode == 3) {
            GameState.spawnVolley();
            return;
        }
        if (Menu.subMode == 4) {
            GameState.spawnWave();
            return;
        }
        if (Menu.subMode == 5) {
            GameState.spawnMany(5);
            GameState.spawnWave();
        }
    }

    /**
     * Moves sub-mode 4 on to 6 and 5 on to 7; other sub-modes stay.
     */
    public static void advanceSubMode() {
        if (Menu.subMode == 4) {
            enterMenu(6);
            return;
        }
        if (Menu.subMode == 5) {
            enterMenu(7);
        }
    }

    /**
     * Shows item item of the current sub-mode: most items set a command text and open the command
     * state through requestAction, some only hide it, and the last item of a sub-mode starts the
     * next one through enterMenu.
     */
    public static void setMenuItem(int item) {
        boolean show = true;
        Menu.menuIndex = item;
        Menu.vars[9] = -1;
        switch (Menu.subMode) {
            case 1:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(191, 0);
                        show = false;
                        break;
                    case 1:
                        setCommand(191, 1);
                        break;
                    case 2:
                        setCommand(191, 2);
                        break;
                    case 3:
                        setCommand(191, 3);
                        break;
                    case 4:
                        setCommand(191, 4);
                        break;
                    case 5:
                        enterMenu(2);
                        break;
                }
                break;
            case 2:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(196, 0);
                        break;
                    case 1:
                        setCommand(196, 1);
                        break;
                    case 2:
                        setCommand(196, 2);
                        break;
                    case 3:
                        setCommand(196, 3);
                        break;
                    case 4:
                        setCommand(196, 4);
                        break;
                    case 5:
                        enterMenu(3);
                        break;
                }
                break;
            case 3:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(201, 0);
                        break;
                    case 1:
                        setCommand(201, 1);
                        break;
                    case 2:
                        show = false;
                        break;
                    case 3:
                        enterMenu(4);
                        break;
                }
                break;
            case 4:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(203, 0);
                        break;
                    case 1:
                        setCommand(203, 1);
                        break;
                    case 2:
                        setCommand(203, 2);
                        break;
                    case 3:
                        show = false;
                        break;
                    case 4:
                        enterMenu(5);
                        break;
                }
                break;
            case 5:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(207, 0);
                        break;
                    case 1:
                        setCommand(207, 1);
                        break;
                    case 2:
                        setCommand(207, 2);
                        break;
                    case 3:
                        setCommand(207, 3);
                        break;
                    case 4:
                        show = false;
                        break;
                    case 5:
                        enterMenu(8);
                        break;
                }
                break;
            case 6:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(206, 0);
                        break;
                    // Going back re-enters sub-mode 4 at item 3; show stays false here.
                    case 1:
                        enterMenu(4);
                        Menu.menuIndex = 3;
                        show = false;
                        Menu.vars[9] = -1;
                        Menu.cancelRequested = false;
                        break;
                }
                break;
            case 7:
                switch (Menu.menuIndex) {
                    case 0:
                        setCommand(216, 0);
                        break;
                    case 1:
                        enterMenu(5);
                        Menu.menuIndex = 4;
                        show = false;
                        Menu.vars[9] = -1;
                        Menu.cancelRequested = false;
                        break;
                }
                break;
            case 8:
                switch (Menu.menuIndex) {
                    case 0:
                        if (GameState.countType(8) == 5) {
                            setCommand(211, 0);
                            break;
                        }
                        if (GameState.countType(8) == 1) {
                            setCommand(211, 2);
                            break;
                        }
                        setCommand(211, 1);
                        break;
                    case 1:
                        setCommand(211, 3);
                        break;
                    case 2:
                        setCommand(211, 4);
                        break;
                    // The last item of sub-mode 8 leaves with transition 4, so the next menu load
                    // enters state 2.
                    case 3:
                        transition = 4;
                        GameCore.changeState(3);
                        break;
                }
                break;
        }
        if (show) {
            requestAction();
        }
    }

    /**
     * Reads a 21-bit value stored 7 bits per byte, most significant first: bytes 1, 38, 22 give
     * 16384 + 4864 + 22 = 21270. writePacked3 never writes a byte above 0x7F, so no masking is
     * needed.
     */
    public static int readPacked3(byte[] data, int offset, int size) {
        int value = 0;
        for (int i = 0; i < 3; i++) {
            value |= data[offset + i] << 7 * (3 - i - 1);
        }
        return value;
    }

    /**
     * Writes value as three 7-bit groups, most significant first; values of 2^21 or more are not
     * written.
     */
    public static void writePacked3(byte[] data, int offset, int size, int value) {
        if (value < 1 << 21) {
            for (int i = 0; i < 3; i++) {
                data[offset + i] = (byte) (value >> 7 * (3 - i - 1) & 0x7f);
            }
        }
    }

    /**
     * Reads record 1 into names, scores, stars and vars, using the same layout as saveResources.
     * Returns true when there is no record or reading throws; then vibration and vars[23] are set
     * to 1. Vibration is applied from vars[18] either way.
     */
    private static boolean loadResources() {
        boolean result = false;
        try {
            byte[] data;
            if ((data = ImageUtil.readRecord(1)) != null) {
                final int offset = 0;
                int index = 0;
                // The name stops at the first zero byte or after 8 characters.
                for (index = 0; index < 8; ++index) {
                    Menu.nameInput.setChar(index, (char)data[index + offset]);
                    if (Menu.nameInput.charAt(index) == '\0') {
                        break;
                    }
                    Menu.nameInput.setLength(index + 1);
                }
                for (int count2 = 0; count2 < 8; ++count2) {
                    for (int count3 = 0; count3 < 3; ++count3) {
                        Menu.levelNames[count2 * 3 + count3] = (char)data[count2 * 3 + count3 + 8];
                    }
                }
                final int number = 32;
                for (index = 0; index < 8; ++index) {
                    Menu.scoresA[index] = readPacked3(data, index * 3 + number, 3);
                }
                final int number2 = 56;
                for (index = 0; index < 8; ++index) {
                    for (int count4 = 0; count4 < 3; ++count4) {
                        Menu.levelNamesAlt[count4 + index * 3] = (char)data[number2 + (count4 + index * 3)];
                    }
                }
                final int number3 = 80;
                for (index = 0; index < 8; ++index) {
                    Menu.scoresB[index] = readPacked3(data, index * 3 + number3, 3);
                }
                final int number4 = 104;
                for (index = 0; index < 20; ++index) {
                    Menu.levelStars[index] = data[number4 + index];
                }
                final int number5 = 124;
                // Each var is four bytes, most significant first, from byte 124 on.
                for (int count5 = 0; count5 < 256; ++count5) {
                    Menu.vars[count5] = ((data[count5 * 4 + number5] & 0xFF) << 24 | (data[count5 * 4 + number5 + 1] & 0xFF) << 16 | (data[count5 * 4 + number5 + 2] & 0xFF) << 8 | (data[count5 * 4 + number5 + 3] & 0xFF));
                }
            }
            else {
                result = true;
            }
        }
        catch (Exception ex) {
            result = true;
        }
        if (result) {
            Menu.vars[18] = 1;
            Menu.vars[23] = 1;
        }
        GameCore.setVibrationEnabled(Menu.vars[18] == 1);
        return result;
    }

    /**
     * Writes the 1148-byte record 1: name at 0, initials at 8, scores at 32, alternate initials at
     * 56, alternate scores at 80, stars at 104 and 256 four-byte vars from 124 to 1147. Always
     * returns false.
     */
    public static boolean saveResources() {
        final byte[] data = new byte[1148];
        final int length = Menu.nameInput.length();
        for (int i = 0; i < 8; ++i) {
            if (i < length) {
                // A name shorter than 8 is padded with zeros, which loadResources reads as its
                // end.
                data[i] = (byte)Menu.nameInput.charAt(i);
            }
            else {
                data[i] = 0;
            }
        }
        for (int j = 0; j < 20; ++j) {
            data[104 + j] = Menu.levelStars[j];
        }
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 3; ++l) {
                data[8 + (l + k * 3)] = (byte)Menu.levelNames[l + k * 3];
            }
        }
        final int number = 32;
        for (int index = 0; index < 8; ++index) {
            writePacked3(data, index * 3 + number, 3, Menu.scoresA[index]);
        }
        final int number2 = 56;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 3; ++col) {
                data[number2 + (col + row * 3)] = (byte)Menu.levelNamesAlt[col + row * 3];
            }
        }
        final int number3 = 80;
        for (int index = 0; index < 8; ++index) {
            writePacked3(data, index * 3 + number3, 3, Menu.scoresB[index]);
        }
        final int number4 = 124;
        for (int index = 0; index < 256; ++index) {
            data[number4 + index * 4] = (byte)(Menu.vars[index] >>> 24);
            data[number4 + index * 4 + 1] = (byte)(Menu.vars[index] >> 16);
            data[number4 + index * 4 + 2] = (byte)(Menu.vars[index] >> 8);
            data[number4 + index * 4 + 3] = (byte)Menu.vars[index];
        }
        ImageUtil.writeRecord(1, data);
        return false;
    }

    /**
     * Draws text 4 centered on the black 176 by 20 title canvas, once: after the first call
     * titleHeight is no longer 0 and later calls do nothing. It leaves screen pointing at the
     * title canvas.
     */
    private static void prepareTitle(final int param, final int textId) {
        if (Menu.titleHeight == 0) {
            Menu.screen = Menu.titleCanvas;
            Menu.screen.setClip(0, 0, 176, 20);
            Menu.screen.setColor(0);
            Menu.screen.fillRect(0, 0, 176, 20);
            final Surface title = renderText(Menu.imageSet, 4, 0);
            drawTextAt(88, 0, 0, title, 0, title.length(), 0, 0x11);
            Menu.titleHeight = (Menu.resourceData[Menu.spriteDefOffset + 1] & 0xFF) + Menu.resourceData[Menu.spriteDefOffset + 4];
        }
    }

    /**
     * Draws a loading screen: the title centered vertically, and below it a bar frame with a fill
     * of progress out of total, clamped to total: 3 of 4 fills 66 of 88 pixels.
     */
    public static void paintTitle(final Painter painter, final int progress, final int total) {
        final int y = (205 - (Menu.titleHeight + 8)) / 2;
        painter.setClip(0, 0, 176, 205);
        painter.setColor(0);
        painter.fillRect(0, 0, 176, 205);
        painter.setColor(16777215);
        if (Menu.titleHeight > 0) {
            Menu.titleSprite.paintFrame(painter, 0, y, 0, 0, 20);
        }
        painter.drawRect(42, y + 2 + Menu.titleHeight, 91, 5);
        if (progress > 0) {
            int i = progress;
            if (i > total) {
                i = total;
            }
            final int barWidth = i * 88 / total;
            painter.fillRect(44, y + 4 + Menu.titleHeight, barWidth, 2);
        }
    }

    /**
     * Screen 2 always starts at state 1; other screens keep level.
     */
    private static int adjustForMenu(final int screen, int level) {
        switch (screen) {
            case 2:
                level = 1;
                break;
        }
        return level;
    }

    /**
     * Opens the input dialog with length underscores as the text to overwrite and marks it
     * visible.
     */
    private static void showMessage(final int length) {
        final Surface s = new Surface(length, 1);
        s.setLength(length);
        for (int i = 0; i < length; ++i) {
            s.setChar(i, '_');
        }
        Dialog.open(s, 1);
        Dialog.visible = true;
    }

    /**
     * Level 0 is always open; any other level needs the one before it completed in vars[8].
     */
    private static boolean isLevelOpen(int world, final int level) {
        boolean b = true;
        if (level != 0 && !isLevelCompleted(world, level - 1)) {
            b = false;
        }
        return b;
    }

    /**
     * World 0 is always open; any other world needs the previous world's bit in vars[25].
     */
    private static boolean isWorldUnlocked(final int world) {
        boolean b = true;
        if (world != 0 && !isPanelDone(world - 1)) {
            b = false;
        }
        return b;
    }

    /**
     * Draws the panel of level in world vars[6], skipping levels the world does not have: tiled
     * edges and fill, four corners, three stars and the label. Frame 0 or 2 is the highlighted
     * look, 1 or 3 the plain one, for open or locked levels.
     */
    private static void drawLevelItem(final int x, final int y, final int w, final int h, final int level) {
        if (level >= slotCounts[vars[6]]) {
            return;
        }
        int frame = 0;
        if (isLevelOpen(vars[6], level)) {
            frame = (Menu.skipIdle ? 0 : 1);
        }
        else {
            frame = (Menu.skipIdle ? 2 : 3);
        }
        final int tileW = Menu.panelSprite.getFrameWidth(6);
        final int topH = Menu.panelSprite.getFrameHeight(6);
        final int leftW = Menu.panelSprite.getFrameWidth(4);
        final int fillW = Menu.panelSprite.getFrameWidth(3);
        final int fillH = Menu.panelSprite.getFrameHeight(3);
        final int rightW = Menu.panelSprite.getFrameWidth(5);
        final int bottomH = Menu.panelSprite.getFrameHeight(0);
        final int innerW = w - leftW - rightW;
        final int innerH = h - topH - bottomH;
        // Tiles are counted by whole widths plus one and cut by the clip; each pass narrows the
        // clip so edges stay clear of the corners drawn at the end.
        final int cols = innerW / tileW + 1;
        final int rows = innerH / fillH + 1;
        Menu.screen.setClip(x, y, w - rightW, h);
        int i = 0;
        int tileX = x + leftW;
        while (i < cols) {
            Menu.panelSprite.paintFrame(Menu.screen, tileX, y, 6, frame, 20);
            Menu.panelSprite.paintFrame(Menu.screen, tileX, y + h - bottomH, 0, frame, 20);
            tileX += fillW;
            ++i;
        }
        Menu.screen.setClip(x, y, w, h - bottomH);
        int j = 0;
        int tileY = y + topH;
        while (j < rows) {
            Menu.panelSprite.paintFrame(Menu.screen, x, tileY, 4, frame, 20);
            Menu.panelSprite.paintFrame(Menu.screen, x + w - rightW, tileY, 5, frame, 20);
            tileY += fillH;
            ++j;
        }
        Menu.screen.setClip(x, y, w - rightW, h - bottomH);
        int k = 0;
        int fillX = x + leftW;
        while (k < cols) {
            int fillY = y + topH;
            for (int l = 0; l < rows; ++l) {
                Menu.panelSprite.paintFrame(Menu.screen, fillX, fillY, 3, frame, 20);
                fillY += fillH;
            }
            fillX += fillW;
            ++k;
        }
        Menu.screen.setClip(0, 0, 176, 205);
        Menu.panelSprite.paintFrame(Menu.screen, x, y, 7, frame, 20);
        Menu.panelSprite.paintFrame(Menu.screen, x + w - rightW, y, 8, frame, 20);
        Menu.panelSprite.paintFrame(Menu.screen, x, y + h - bottomH, 1, frame, 20);
        Menu.panelSprite.paintFrame(Menu.screen, x + w - rightW, y + h - bottomH, 2, frame, 20);
        // Stars sit 9 pixels apart from x + 96; frame 10 marks an earned star and 9 a missing one.
        for (int star = 0; star < 3; ++star) {
            int starFrame = 0;
            if (isStarSet(Menu.levelStars[vars[6] * 5 + level], star)) {
                starFrame = 10;
            }
            else {
                starFrame = 9;
            }
            Menu.panelSprite.paintFrame(Menu.screen, x + 96 + star * 9, y + 5, starFrame, frame, 20);
        }
        playSpriteAnim(1, 0);
        // Open levels show text 68 + level, locked ones text 73.
        final int textY = (h - measureText(1)) / 2;
        Surface label;
        if (isLevelOpen(vars[6], level)) {
            label = renderText(Menu.imageSet, 68, level);
        }
        else {
            label = renderText(Menu.imageSet, 73, 0);
        }
        ImageUtil.applyFont(label);
        drawTextAt(x + 9, y + textY, 1, label, 0, label.length(), 0, 0x14);
    }

    /**
     * Counter 120 tells whether the level has stars; when it has, counter 105 becomes 1 plus their
     * count.
     */
    private static void setLevelFlags(final int level) {
        if (countStars(vars[6], level) == 0) {
            Menu.counters[120] = 0;
        }
        else {
            Menu.counters[120] = 1;
            Menu.counters[105] = 1 + countStars(vars[6], level);
        }
    }

    /**
     * Calls getFrameImage on the sprite of definition spriteId for its effect before text work;
     * the image returned is discarded.
     */
    private static void playSpriteAnim(final int spriteId, final int frame) {
        getSprite(spriteId).getFrameImage(frame, false);
    }

    /**
     * Reloads spriteDefOffset from the header, then collects five frame images from the sprites of
     * definitions 0 and 1.
     */
    public static Object[] getPreview() {
        Menu.spriteDefOffset = ((Menu.resourceData[8] & 0xFF) | (Menu.resourceData[9] & 0xFF) << 8);
        final Object[] array = new Object[5];
        array[0] = sprites[Menu.resourceData[Menu.spriteDefOffset] & 0xFF].getFrameImage(3, true);
        array[1] = sprites[Menu.resourceData[Menu.spriteDefOffset + 6] & 0xFF].getFrameImage(4, true);
        array[2] = sprites[Menu.resourceData[Menu.spriteDefOffset + 6] & 0xFF].getFrameImage(2, true);
        array[3] = sprites[Menu.resourceData[Menu.spriteDefOffset + 6] & 0xFF].getFrameImage(3, true);
        array[4] = sprites[Menu.resourceData[Menu.spriteDefOffset] & 0xFF].getFrameImage(2, true);
        return array;
    }

    /**
     * Draws plain with font sprite 1 on the current screen through messageBuffer; exceptions are
     * swallowed and nothing is drawn.
     */
    public static void drawLabel(final int x, final int y, final String plain, final int shadow) {
        Menu.messageBuffer.setLength(0);
        Menu.messageBuffer.setText(plain);
        try {
            final Sprite sprite;
            if ((sprite = getSprite(1)) != null) {
                sprite.draw(Menu.messageBuffer, 0, Menu.messageBuffer.length(), Menu.screen, x, y, 0, 0x14);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Definitions are six bytes each, and byte 0 indexes sprites.
     */
    private static Sprite getSprite(final int id) {
        return sprites[Menu.resourceData[Menu.spriteDefOffset + id * 6] & 0xFF];
    }

    /**
     * Record number for modes 0, 1 and 2 (2, 3 and 4), or -1 for other modes.
     */
    public static int modeCode(final int mode) {
        int result;
        switch (mode) {
            case 0:
                result = 2;
                break;
            case 1:
                result = 3;
                break;
            case 2:
                result = 4;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Modes 0 to 2 have a saved game while their record, from modeCode, holds data. Other modes
     * never have one.
     */
    private static boolean hasSave(final int mode) {
        boolean b = false;
        final int modeCode;
        if ((modeCode = modeCode(mode)) != -1) {
            b = !ImageUtil.isRecordEmpty(modeCode);
        }
        return b;
    }

    /**
     * A mode with a save opens state 4; otherwise a new game starts.
     */
    private static void startSelectedMode() {
        if (hasSave(Menu.vars[5])) {
            setState(4);
        }
        else {
            GameState.resume = false;
            GameCore.changeState(5);
        }
    }

    /**
     * While vars[16] is 0 the intro panel (text 40) shows, confirming to state 9 and going back to
     * state 2; otherwise state 5 opens.
     */
    private static void showIntroPanel() {
        if (Menu.vars[16] == 0) {
            showPanel(40, 0, 9, 2);
        }
        else {
            setState(5);
        }
    }

    /**
     * With vars[16] at 1 the world select opens; otherwise the intro path.
     */
    private static void openWorldSelect() {
        if (Menu.vars[16] == 1) {
            setState(10);
        }
        else {
            showIntroPanel();
        }
    }

    /**
     * Opens panel state 7 with text textId and param in vars 3 and 17, then sets the confirm and
     * back targets, which setState would have reset. A missing target clears its soft key.
     */
    private static void showPanel(final int textId, final int param, final int nextState, final int backState) {
        Menu.vars[2] = 41;
        Menu.vars[3] = textId;
        Menu.vars[17] = param;
        setState(7);
        pendingCmd = nextState;
        Menu.pendingSound = backState;
        if (Menu.pendingSound == -1 || pendingCmd == -1) {
            byte leftIcon = Menu.menuIcons[0];
            byte rightIcon = Menu.menuIcons[1];
            if (pendingCmd == -1) {
                leftIcon = 0;
            }
            if (Menu.pendingSound == -1) {
                rightIcon = 0;
            }
            setMenuIcons(leftIcon, rightIcon);
        }
    }

    /**
     * Tests bit bit of mask.
     */
    private static boolean isStarSet(final int mask, final int bit) {
        return (mask & 1 << bit) != 0x0;
    }

    /**
     * Marks world bit in vars[26].
     */
    private static void setFlag(final int bit) {
        Menu.vars[26] |= 1 << bit;
    }

    /**
     * Reads world's bit in vars[25], which unlockItem sets.
     */
    private static boolean isPanelDone(final int world) {
        return isStarSet(Menu.vars[25], world);
    }

    private static boolean isFlagSet(final int world) {
        return isStarSet(Menu.vars[26], world);
    }

    /**
     * Completed levels are bits world * 5 + level of vars[8].
     */
    public static boolean isLevelCompleted(final int world, final int level) {
        return isStarSet(Menu.vars[8], world * 5 + level);
    }

    /**
     * On the world's last level in auto play, with no slot of type 29, only the world bit in
     * vars[25] is set. Otherwise star star is recorded, and the level's vars[8] bit is set once it
     * has any star.
     */
    public static void unlockItem(final int world, final int level, final int star) {
        if (isLastLevel(world, level) && GameState.autoPlay && GameState.findSlotOfType(29) == -1) {
            Menu.vars[25] |= 1 << world;
        }
        else {
            final int index = world * 5 + level;
            Menu.levelStars[index] = (byte)(Menu.levelStars[index] | 1 << star);
            if (countStars(world, level) > 0) {
                Menu.vars[8] |= 1 << index;
            }
        }
    }

    /**
     * Counts the set bits of the level's star byte.
     */
    public static int countStars(final int world, final int level) {
        int count = 0;
        for (int i = 0, index = world * 5 + level; i < 32; ++i) {
            if (isStarSet(Menu.levelStars[index], i)) {
                ++count;
            }
        }
        return count;
    }

    private static void clearStars() {
        for (int i = 0; i < 20; ++i) {
            Menu.levelStars[i] = 0;
        }
    }

    /**
     * Clears both world bit sets and selects world 0.
     */
    private static void resetVars() {
        Menu.vars[25] = 0;
        Menu.vars[26] = 0;
        Menu.vars[6] = 0;
    }

    /**
     * Copies the default initials and scores into both tables.
     */
    private static void loadDefaults() {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 3; ++j) {
                Menu.levelNames[i * 3 + j] = Menu.defaultNames[i * 3 + j];
                Menu.levelNamesAlt[i * 3 + j] = Menu.defaultNames[i * 3 + j];
            }
            Menu.scoresA[i] = Menu.defaultScores[i];
            Menu.scoresB[i] = Menu.defaultScores[i];
        }
    }

    /**
     * Sets the command text and its param in vars 9 and 10, vars[11] to 9, and marks the HUD for a
     * full redraw.
     */
    private static void setCommand(final int textId, final int param) {
        Menu.vars[9] = textId;
        Menu.vars[10] = param;
        Menu.vars[11] = 9;
        GameScene.dirtyHUDFull = true;
        GameScene.dirtyHUD = true;
    }

    /**
     * Level and wave map to level * 3 + wave + 1, compared with the world's boss stage.
     */
    public static boolean isBossStage(final int world, final int level, final int wave) {
        return level * 3 + wave + 1 == Menu.bossStages[world];
    }

    /**
     * True only for the world's last level index.
     */
    private static boolean isLastLevel(final int world, final int level) {
        boolean b = false;
        if (level == slotCounts[world] - 1) {
            b = true;
        }
        return b;
    }

    /**
     * Picks the text id for the current world and level, with param by kind: 0 gives 0, 1 gives 1
     * + 2 * index (5 for index 2), 2 gives 2 + 2 * index or text 316 in auto play, any other kind
     * text 315.
     */
    public static void setNavTarget(final int index, final int kind) {
        final int world = Menu.vars[6];
        final int level = Menu.vars[7];
        int textId = -1;
        switch (world) {
        case 0: {
            switch (level) {
            case 0: {
                textId = 217;
                break;
            }
            case 1: {
                textId = 224;
                break;
            }
            }
            break;
        }
        case 1: {
            switch (level) {
            case 0: {
                textId = 231;
                break;
            }
            case 1: {
                textId = 238;
                break;
            }
            case 2: {
                textId = 245;
                break;
            }
            }
            break;
        }
        case 2: {
            switch (level) {
            case 0: {
                textId = 252;
                break;
            }
            case 1: {
                textId = 259;
                break;
            }
            case 2: {
                textId = 266;
                break;
            }
            case 3: {
                textId = 273;
                break;
            }
            }
            break;
        }
        case 3: {
            switch (level) {
            case 0: {
                textId = 280;
                break;
            }
            case 1: {
                textId = 287;
                break;
            }
            case 2: {
                textId = 294;
                break;
            }
            case 3: {
                textId = 301;
                break;
            }
            case 4: {
                textId = 308;
                break;
            }
            }
            break;
        }
        }
        int param;
        if (kind == 0) {
            param = 0;
        }
        else if (kind == 1) {
            param = 1 + (index << 1);
        }
        else if (kind == 2) {
            if (GameState.autoPlay) {
                textId = 316;
                param = 0;
            }
            else {
                param = 2 + (index << 1);
            }
        }
        else {
            textId = 315;
            param = 0;
        }
        // A world and level without a text id leave vars 9 to 11 as they were.
        if (textId != -1) {
            Menu.vars[9] = textId;
            Menu.vars[10] = param;
            Menu.vars[11] = 9;
        }
    }

    /**
     * Opens command state 1 when a command text is set, and sets both panel targets to 0 after
     * setState has reset them.
     */
    public static void requestAction() {
        if (Menu.vars[9] >= 0) {
            setState(1);
            Menu.cancelRequested = true;
            Menu.pendingSound = 0;
            Menu.pendingCmd = 0;
        }
    }

    /**
     * transition is read in step 1 of the next loadScreen. It is 1 for a completed slot without
     * mirror, 5 when layout is below the slot's stars, and 6 otherwise.
     */
    public static void chooseAction() {
        final int world = Menu.vars[6];
        final int level = Menu.vars[7];
        if (!GameState.mirror && isLevelCompleted(world, level)) {
            transition = 1;
        }
        else if (GameState.layout < countStars(world, level)) {
            transition = 5;
        }
        else {
            transition = 6;
        }
        // Level data of the current mode's record is released before leaving for the menu.
        int modeCode;
        if ((modeCode = modeCode(Menu.vars[5])) != -1) {
            ImageUtil.releaseLevelData(modeCode);
        }
        GameCore.changeState(3);
    }

    /**
     * Shows the world's intro panel with the level as param, confirming to state 8 and going back
     * to 11; a world without a text goes straight to state 8.
     */
    private static void showLevelIntro() {
        final int world = Menu.vars[6];
        final int level = Menu.vars[7];
        int textId = -1;
        switch (world) {
            case 0:
                textId = 135;
                break;
            case 1:
                textId = 139;
                break;
            case 2:
                textId = 145;
                break;
            case 3:
                textId = 153;
                break;
        }
        if (textId != -1) {
            showPanel(textId, level, 8, 11);
        }
        else {
            setState(8);
        }
    }
}
