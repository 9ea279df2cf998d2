/*
 * Simulates a two-mode arcade game over one flat int table of 60 entity records, with record 0 as
 * the player. The mode is chosen by active2, which handleState sets when Menu.vars[5] is 2; that
 * mode also loads per-level tables from resource files. Spawners take a free record with
 * findFreeSlot, clear it with clearSlot and fill its fields. updateFrame then advances every
 * record once per 50 ms tick, in this order: stage prompts, player movement, firing, per-type
 * updaters, checkCollisions with interact, and finally tickSlots and initWaves for waves and
 * goals. handleState state 0 must run before states 1 and 3, since both read active2 and the
 * tables it loads. saveState and the resume path of handleState share one 77-byte record layout,
 * and onInput matches key codes against presetTable rows to trigger stage and spawn actions.
 */
package unnamed;

final class GameState {
    /**
     * Play mode byte stored at offset 15 of the saved record. handleState sets it to 1 on a fresh
     * start and copies it back from the record on resume; loadRecordValue returns it without
     * restoring anything else.
     */
    public static int mode = 0;
    /**
     * Flat entity table of 60 records of 26 ints, so record n starts at n * 26 and 1560 ints in
     * all. Record 0 is the player. Every spawner treats a record whose field 0 is 0 as free, so
     * writing 0 to field 0 is how an entity is removed.
     */
    public static int[] entities = new int[1560];
    /**
     * Toggled by the first presetTable sequence in onInput. While it is true, interact skips every
     * collision path that would damage the player in either mode, so no life or hit point is lost
     * through contact.
     */
    private static boolean loaded = false;
    /**
     * Twenty-five key sequences of four codes each. onInput checks each incoming code against the
     * next unmatched entry of every row at once, with angleTable as the per-row cursor; completing
     * row i runs case i of the switch in onInput.
     */
    private static final int[][] presetTable = {{262144, 65536, 65536, 256}, {262144, 65536, 65536, 512}, {262144, 65536, 65536, 1024}, {262144, 65536, 65536, 2048}, {262144, 65536, 65536, 4096}, {262144, 65536, 65536, 8192}, {262144, 65536, 65536, 16384}, {262144, 65536, 65536, 32768}, {262144, 65536, 65536, 65536}, {262144, 65536, 32768, 256}, {262144, 65536, 32768, 512}, {262144, 65536, 32768, 1024}, {262144, 65536, 32768, 2048}, {262144, 65536, 16384, 128}, {262144, 65536, 16384, 256}, {262144, 65536, 16384, 512}, {262144, 65536, 16384, 1024}, {262144, 65536, 16384, 2048}, {262144, 65536, 16384, 4096}, {262144, 65536, 16384, 8192}, {262144, 65536, 16384, 16384}, {262144, 65536, 16384, 32768}, {262144, 65536, 16384, 65536}, {262144, 65536, 512, 512}, {262144, 65536, 256, 256}};
    /**
     * Per-row cursor into presetTable, one entry per row and 0 to 3 between calls. A completed row
     * and any mismatch both put the cursor back to 0.
     */
    private static int[] angleTable = new int[25];
    public static short[] landscapeData;
    public static int bonus;
    /**
     * Target that bonus eases toward each frame. setSpeed writes it: 0x300000 for direction 1 and
     * 0xc00000 for direction -1; any other direction leaves the last value in place.
     */
    private static int baseValue;
    /**
     * Bitmask the movement code reads. updateFrame stores keys_pressed here each frame and, in
     * active2 with flagD set, also ORs in bit 2 before movement is computed; resetTimers and
     * resetCounter clear it.
     */
    public static int heldKeys;
    /**
     * Auto-fire switch. When true, updateFrame fires whenever fireCooldown goes negative, whatever
     * keys are held; when false, each shot needs bit 16 of keys_held. It is set from Menu.vars[23]
     * == 1 at level start and by setEnabled.
     */
    private static boolean active3;
    /**
     * Milliseconds until the next automatic shot; reloaded from autoFireDelays when it drops below
     * 0.
     */
    private static int fireCooldown;
    /**
     * Auto-fire intervals in milliseconds, read in handleState state 0. Entry 0 serves classic
     * mode. In active2 the entry is picked by weapon, so the table needs an entry for every weapon
     * value that setEffect or loadWave can set.
     */
    private static short[] autoFireDelays;
    /**
     * Current stage, one of the STAGE_ constants. setStage writes it together with the stage's
     * side effects; initLevel and the resume path also write it directly.
     */
    public static int currentStage;
    /**
     * Shared millisecond countdown. The tally stage reloads it to 100 for each scored unit, and
     * STAGE_SHIP_LOST sets it to 2500 before the next life.
     */
    public static int phaseTimer;
    /**
     * Bombs left. addEnergy keeps it within 0 to 255, with a total above 255 becoming 0. A bomb
     * needs it above 0 and costs one.
     */
    public static int bombCount;
    /**
     * Bomb phase in milliseconds. It is set to 200 when a bomb starts and counted down 50 per
     * frame, so the blast lands on the fourth frame. It is then set to -200 and counts back up to
     * 0 over four frames; only 0 allows the next bomb.
     */
    public static int gameTime;
    /**
     * Bomb animation frame, cycling 0 to 3 while gameTime is positive and reset to 0 when a bomb
     * starts.
     */
    public static int animFrame;
    /**
     * Score, kept between 0 and 999999 by addScore, which resets it to 0 past the top. It is saved
     * as three bytes at offsets 6 to 8 of the record.
     */
    public static int score;
    public static int frameCount;
    private static short fireDelays[];
    private static boolean ready = false;
    // Set once the time limit and its grace have run out; the HUD countdown stops then.
    public static boolean sceneTimeExpire;
    static final int ENTITY_TYPE_PLAYER = 1;
    static final int ENTITY_TYPE_SHARK = 2;
    static final int ENTITY_TYPE_DIVER = 3;
    static final int ENTITY_TYPE_GUNBOAT = 4;
    static final int ENTITY_TYPE_BOMBER = 5;
    static final int ENTITY_TYPE_TORPEDO = 6;
    static final int ENTITY_TYPE_MINE = 7;
    static final int ENTITY_TYPE_POWERUP = 8;
    static final int ENTITY_TYPE_AMMRUN = 9;
    static final int ENTITY_TYPE_AMMDROP = 11;
    static final int ENTITY_TYPE_EXLOW = 24;
    static final int ENTITY_TYPE_EXPL3 = 29;
    static final int ENTITY_TYPE_EXLOW2 = 50;
    static final int ENTITY_TYPE_OFFSCREEN = 0;
    /**
     * Record count and record size used by the loops that name them. Many other loops, and
     * clearSlot, use the literals 60 and 26 directly, so these two values must keep matching those
     * literals.
     */
    private static int entityCount = 60;
    private static int entityStride = 26;
    private static final int ENTITY_TYPE_SHIP2 = 15;
    private static final int ENTITY_TYPE_BOSS = 16;
    private static final int ENTITY_TYPE_MISSILE = 17;
    private static final int ENTITY_TYPE_ASTEROID = 18;
    private static final int ENTITY_TYPE_BOSSADD = 19;
    private static final int ENTITY_TYPE_EXMIS = 20;
    private static final int ENTITY_TYPE_SHIP3 = 21;
    private static final int ENTITY_TYPE_TURRET = 22;
    private static final int ENTITY_TYPE_SAUCER = 28;
    public static short[] levelTable;
    /**
     * Stage codes read by setStage and by the stage switches in updateFrame. Classic mode handles
     * stages 1 to 3 and active2 handles 4 and 5 before any gameplay runs; stage 0 lets the whole
     * frame run.
     */
    public static final int STAGE_PLAY = 0;
    public static final int STAGE_TALLY = 1;
    public static final int STAGE_GAME_OVER = 2;
    public static final int STAGE_SHIP_LOST = 3;
    public static final int STAGE_FAILED = 4;
    public static final int STAGE_COMPLETE = 5;
    public static int stageTimer;
    public static int money;
    public static long timestamp;
    private static byte[] buffer = new byte[77];
    public static boolean pending;
    private static byte[] data;
    public static int level;
    private static short[] sounds;
    public static int spawnTimer;
    /**
     * Classic level counter, kept between 0 and 254. It sets how many type 8 entities, bombers and
     * smoke a level starts with, and the points per tallied unit in getPointsForLevel.
     */
    public static int waveNumber;
    /**
     * Number of five-blob waves still to come in the current classic level. initLevel sets 3; each
     * wave released by decisionTimer, and each wave spawnWave2 flushes, takes one.
     */
    private static int health;
    /**
     * Milliseconds until the next blob wave, reloaded to 30000 after each release.
     */
    private static int decisionTimer;
    /**
     * Spare lives. addCharge changes it and resets it to 0 past 255. When STAGE_SHIP_LOST runs out
     * with lives below 0, the game moves to STAGE_GAME_OVER.
     */
    public static int lives;
    /**
     * Count of live type 8 entities. spawnMany recounts it, and it drops when one is destroyed or
     * carried off. Reaching 0 makes updateEntity start the post-wave effect and spawnWave2; at
     * STAGE_TALLY it becomes tallyCount.
     */
    private static int lastSlot;
    public static int tallyCount;
    /**
     * Milliseconds until the next type 4 spawn; each expiry reloads it from getSpawnDelay.
     */
    private static int rollValue;
    /**
     * Number of type 4 spawns so far this level. getSpawnDelay shortens the gap as it grows. It is
     * saved at record offset 9.
     */
    private static int bonusTime;
    /**
     * Timer of the effect that follows the last type 8 dying. It is 1800 ms when started, -1 when
     * idle or finished, and 0 while type 8 entities remain at level start.
     */
    public static int specialCooldown;
    /**
     * Colour the effect flashes, as a 32-bit ARGB int; -16777216 is 0xFF000000.
     */
    public static int fadeColor;
    /**
     * Millisecond budget of the effect. It starts at 30, loses 50 per frame and gains 30 per drawn
     * piece, so zero to two pieces appear each frame.
     */
    private static int burstTimer;
    /**
     * Difficulty 0, 1 or 2. It picks the movement constants in updateFrame and maxCount in
     * initLevel, and scales targetScore in loadWave.
     */
    public static int difficulty;
    /**
     * Most type 51 pickups the player may carry at once in active2; interact never lets bonusA
     * pass it.
     */
    public static int maxCount;
    /**
     * Weapon given by the objective record. A timed weapon from setEffect reverts to this value
     * when effectTimer runs out.
     */
    public static int lastRow;
    /**
     * Current player weapon in active2, chosen by the switch in updateState. A value of -1 fires
     * nothing and also stops the auto-fire reload.
     */
    static int weapon;
    /**
     * Milliseconds left on a weapon set by setEffect; tickSlots counts it down, and only in
     * active2.
     */
    private static int effectTimer;
    /**
     * Secondary shots left in active2, fired with bit 128 of keys_down; pickup type 55 adds 10.
     */
    public static int kills3;
    /**
     * Type 51 pickups the player carries. bonusB counts those delivered to the type 52 platform.
     */
    public static int bonusA;
    public static int bonusB;
    /**
     * True when the level has a time limit; a negative stored limit turns it off.
     */
    public static boolean active;
    /**
     * Time limit in milliseconds, compared with accumulatedMs. The time-based goal rules apply
     * once accumulatedMs passes timeLimit + 1000.
     */
    public static int timeLimit;
    /**
     * Objective flag. When true, the two success rules in tickSlots that apply before the time
     * limit is reached are disabled.
     */
    private static boolean flagA;
    /**
     * Objective flag. When true, success also needs no blocking unit and no spawner with repeats
     * left.
     */
    private static boolean checkFlag;
    /**
     * How many of the types 44 to 46 placed by loadWave must be destroyed; 0 or less means no such
     * goal.
     */
    private static int minGoal;
    /**
     * Count of types 44 to 46 right after loadWave placed them, so totalGoal minus the live count
     * is the number destroyed.
     */
    private static int totalGoal;
    /**
     * Objective count of types 47 to 49 that must still exist. A value above 0 also lets types 15
     * and 16 fire homing shots even from outside the range window.
     */
    private static int decoyCount;
    /**
     * Objective total of type 51 pickups that must be kept, counting those on the field, carried
     * and delivered together.
     */
    public static int bonusSpawn;
    /**
     * True when the objective asks for a type 52 platform; pickups then count as delivered only
     * through bonusB.
     */
    public static boolean bonusEnabled;
    private static int targetScore;
    /**
     * Six timed pickups for active2. Entry idx holds a kind from 0 to 8, or -1 once that entry has
     * been tried.
     */
    public static int[] counters = new int[6];
    /**
     * Millisecond countdowns matching counters, loaded from seconds in the objective record.
     */
    private static int[] delayCountdowns = new int[6];
    /**
     * Kinds of the eight active2 wave spawners. A value of 0 disables a spawner; other values
     * select a case in initWaves.
     */
    public static int[] slotKind = new int[8];
    /**
     * Initial repeat counts from the objective record. slotRepeat starts as a copy and is the one
     * counted down.
     */
    private static int[] waveDelays = new int[8];
    private static int[] slotRepeat = new int[8];
    /**
     * Size value from the record. Most kinds spawn size >> 1 entities, and never fewer than 1.
     */
    private static int[] slotSize = new int[8];
    /**
     * Spawner period in milliseconds; slotCountdown reloads from it after each wave.
     */
    private static int[] slotInterval = new int[8];
    /**
     * Milliseconds until each spawner's next wave.
     */
    private static int[] slotCountdown = new int[8];
    /**
     * Raw frame delta passed to updateFrame. It is only stored; the simulation step is frameStep.
     */
    public static long frameTime;
    /**
     * Fixed simulation step in milliseconds, set to 50 every frame.
     */
    public static long frameStep;
    /**
     * Milliseconds of play since initLevel, advanced by frameStep each frame. tickSlots waits for
     * 2000 of them before judging goals.
     */
    public static long accumulatedMs;
    /**
     * 77-byte buffer for the saved record. saveState fills it; handleState and loadRecordValue
     * read it, and both may leave it null.
     */
    private static byte[] keyCodes = new byte[77];
    /**
     * When true, handleState state 1 tries to rebuild the level from the saved record instead of
     * starting fresh.
     */
    public static boolean resume;
    /**
     * Selects the second game mode. handleState state 0 sets it when Menu.vars[5] is 2. Most
     * methods branch on it, and the tables loaded with it are never filled when it is false.
     */
    public static boolean active2;
    /**
     * Stage index within Menu.vars[6] and vars[7] in active2. It selects the objective record, and
     * on a result stage values below 2 keep the save while 2 or more delete it.
     */
    public static int hitCount;
    /**
     * Start of the current objective record in the objectives table, always a multiple of 102.
     */
    private static int objectiveIndex;
    /**
     * Objective flag that selects the slower movement constants in active2.
     */
    private static boolean allowFlash;
    /**
     * Objective flag that makes the player hold bit 2 every frame in active2; resetGame clears it.
     */
    private static boolean flagD;
    /**
     * Set by loadWave when the objective asks for type 51 pickups.
     */
    public static boolean hasEscort;
    public static int[] slotKeys = new int[8];
    public static int layout;
    public static boolean mirror;
    /**
     * Set by loadWave for certain combinations of Menu.vars[6], vars[7] and hitCount. It divides
     * the pickup counts by 4 instead of 2, and lets spawner kind 4 use size >> 1 instead of size
     * >> 2.
     */
    private static boolean doubleMode;
    /**
     * Per-level tables indexed by Menu.vars[6], loaded only in active2. They hold the leader's hit
     * points, the member index that fires heavy shots, the saucer fire interval, the member index
     * that releases type 18, and that release interval.
     */
    private static short[] hitPoints;
    private static byte[] bufferData;
    private static short[] cooldownTable;
    private static byte[] frameTableB;
    private static short[] frameDelays;
    /**
     * Lineup phase flag, set by resetGame. While it is true, initWaves spawns nothing, types 25
     * and 26 can be destroyed, and tickSlots lets the boss rule decide the stage.
     */
    public static boolean autoPlay;
    /**
     * Request to skip straight to the lineup and then to STAGE_COMPLETE; tickSlots clears it after
     * acting on it.
     */
    public static boolean forceUpdate;
    /**
     * Four ints per loadWave target: kind, x, y, and the record offset it was spawned into (-1 if
     * none was free). Homing shots choose among these.
     */
    private static int[] candidateSlots = new int[32];
    /**
     * Frame counter advanced once at the end of updateFrame. Its lowest bit decides on which
     * frames out-of-range entities are updated and collided.
     */
    public static int advanceTicks;
    /**
     * Set for the entity being updated when it is out of range on an odd tick; the frame's motion
     * is then applied a second time.
     */
    private static boolean flagF;
    /**
     * Horizontal bounds of the range window in 16.16, recomputed each frame. flagG is true when
     * the window wraps past the world edge, which leaves leftBound above rangeEnd.
     */
    private static int leftBound;
    private static int rangeEnd;
    private static boolean flagG;

    /**
     * Runs once, after GameCore has built the Trig tables and seeded the generator: lays out the
     * star field, which training shows before any level has reset it.
     */
    public static void init() {
        GameScene.resetStars();
    }

    /**
     * Clears the held-key mask and the stored frame delta; no other state changes.
     */
    public static void resetTimers() {
        heldKeys = 0;
        frameTime = 0L;
    }

    /**
     * Runs one setup step. State 0 loads resources; state 1 starts or resumes a level; state 3
     * marks the HUD dirty, builds an active2 level and plays a sound; other values do nothing. Any
     * Exception or Error, OutOfMemoryError included, ends the step and sets GameCore.waiting to 1
     * instead of propagating.
     */
    public static void handleState(int state) {
        try {
            switch (state) {
                case 0:
                    // The mode is fixed here and every later state reads active2, so state 0 must
                    // come before states 1 and 3.
                    active2 = Menu.vars[5] == 2;
                    // Loaded in both modes because initLevel reads entry 0 before anything else
                    // uses the table.
                    autoFireDelays = ResourceLoader.loadShortArray("/autofiredelay.i16", false);
                    if (active2) {
                        // These five tables are read only in active2. Outside it they are never
                        // loaded, so any code that indexes them must only run in that mode.
                        hitPoints = ResourceLoader.loadShortArray("/mbhitpoints.i16", false);
                        bufferData = ResourceLoader.readBytes("/mbguncomponent.i08");
                        cooldownTable = ResourceLoader.loadShortArray("/mbfiretimer.i16", false);
                        frameTableB = ResourceLoader.readBytes("/mbspawncomponent.i08");
                        frameDelays = ResourceLoader.loadShortArray("/mbspawntimer.i16", false);
                        break;
                    }
                    break;
                case 1:
                    // A fresh start resets the level counter and the play mode. layout and mirror
                    // come from Menu for the chosen vars[6] and vars[7].
                    waveNumber = 0;
                    mode = 1;
                    layout = Menu.countStars(Menu.vars[6], Menu.vars[7]);
                    mirror = Menu.isLevelCompleted(Menu.vars[6], Menu.vars[7]);
                    // Classic mode builds its level now; active2 waits for state 3, which reads
                    // the objective record.
                    if (!active2) {
                        startLevel();
                    }
                    boolean loadFailed = false;
                    // Resume path. The table is cleared first so any record not covered by the
                    // save stays empty.
                    if (resume) {
                        clearEntities();
                        try {
                            keyCodes = null;
                            boolean okFlag;
                            // A mode code of -1 means the mode has no save record; keyCodes then
                            // stays null and the resume fails.
                            int level = Menu.modeCode(Menu.vars[5]);
                            if (level != -1) {
                                keyCodes = ImageUtil.readRecord(level);
                            }
                            if (keyCodes == null) {
                                okFlag = false;
                            } else if (keyCodes[0] != 0) {
                                okFlag = false;
                            } else {
                                GameScene.clear();
                                // Per-level timers get the values initLevel would give, but
                                // nothing is spawned yet.
                                phaseTimer = 0;
                                active3 = Menu.vars[23] == 1;
                                fireCooldown = autoFireDelays[0];
                                decisionTimer = 30000;
                                gameTime = 0;
                                // Each scalar is one unsigned byte, 0 to 255, in the order
                                // saveState wrote them.
                                waveNumber = Trig.unsignedByte(keyCodes[1]);
                                currentStage = Trig.unsignedByte(keyCodes[2]);
                                health = Trig.unsignedByte(keyCodes[3]);
                                lives = Trig.unsignedByte(keyCodes[4]);
                                bombCount = Trig.unsignedByte(keyCodes[5]);
                                bonusTime = Trig.unsignedByte(keyCodes[9]);
                                // Must follow the bonusTime read above, because getSpawnDelay
                                // depends on it: a saved bonusTime of 2 gives 15000 ms.
                                rollValue = getSpawnDelay();
                                // The table was cleared above, so this count is 0 here; it is
                                // taken again after the types are restored.
                                lastSlot = countType(8);
                                bonus = baseValue;
                                GameScene.updateCamera();
                                // Score is rebuilt from the three bytes at offsets 6 to 8.
                                score = Menu.readPacked3(keyCodes, 6, 3);
                                // The saved level selection goes back into Menu.vars, where later
                                // saves and lookups read it.
                                Menu.vars[6] = Trig.unsignedByte(keyCodes[10]);
                                Menu.vars[7] = Trig.unsignedByte(keyCodes[11]);
                                hitCount = Trig.unsignedByte(keyCodes[12]);
                                layout = Trig.unsignedByte(keyCodes[13]);
                                mirror = Trig.unsignedByte(keyCodes[14]) != 0;
                                mode = Trig.unsignedByte(keyCodes[15]);
                                autoPlay = Trig.unsignedByte(keyCodes[16]) != 0;
                                // Only field 0, the type, of each record is saved. Every other
                                // field starts at zero, and initLevel2 then places each type as it
                                // would at a fresh level start.
                                for (int row = 0; row < 60; row++) {
                                    clearSlot(row * 26);
                                    entities[row * 26] = keyCodes[row + 17];
                                }
                                // initLevel2 rebuilds positions and ends by setting STAGE_PLAY,
                                // which the saved stage overrides below.
                                initLevel2();
                                // With no type 8 entities left, the post-wave effect is marked as
                                // finished.
                                if ((lastSlot = countType(8)) == 0) {
                                    specialCooldown = -1;
                                }
                                // Re-enters the saved stage so its setup runs again. For example,
                                // a save made in stage 1 restarts the tally from the current
                                // lastSlot.
                                setStage(currentStage);
                                GameScene.resetStars();
                                okFlag = true;
                            }
                            loadFailed = !okFlag;
                        } catch (Exception ex) {
                            loadFailed = true;
                        }
                    }
                    // A successful resume ends here. Every other path, a fresh start or a failed
                    // resume, deletes the mode's saved record and clears hitCount.
                    if (resume && !loadFailed) {
                        return;
                    }
                    int level;
                    if ((level = Menu.modeCode(Menu.vars[5])) != -1) {
                        ImageUtil.releaseLevelData(level);
                    }
                    hitCount = 0;
                    break;
                case 3:
                    // State 3 redraws the HUD and, in active2, builds the level from the objective
                    // record before the start sound plays.
                    GameScene.dirtyHUD = true;
                    if (active2) {
                        startLevel();
                    }
                    GameCore.playSound(6);
                    break;
            }
        } catch (Exception ex) {
            GameCore.waiting = 1;
        } catch (OutOfMemoryError e) {
            GameCore.waiting = 1;
        } catch (Error err) {
            GameCore.waiting = 1;
        }
    }

    /**
     * Zeroes all 60 records, the player's included.
     */
    private static void clearEntities() {
        for (int index = 0; index < 1560; index++) {
            entities[index] = 0;
        }
    }

    /**
     * slot is a record's base offset, a multiple of 26, not a row number; all 26 of its fields
     * become 0.
     */
    private static void clearSlot(int slot) {
        for (int offset = 0; offset < 26; offset++) {
            entities[slot + offset] = 0;
        }
    }

    /**
     * Frees every record of the given type from row 1 on, so the player is never removed. Only
     * field 0 is cleared; the other fields keep their values.
     */
    private static void clearEntitiesOfType(int type) {
        for (int row = 1; row < 60; row++) {
            int base = row * 26;
            if (entities[base] == type) {
                entities[base] = 0;
            }
        }
    }

    /**
     * Starts a level. Classic mode resets entities and sets a new score and stock. active2 loads
     * the objective record for hitCount; when forceUpdate is set it loads stage 2 and goes
     * straight into the lineup.
     */
    private static void startLevel() {
        GameCore.clearKeys();
        // Outside active2 the starting stock is 2 lives and 3 bombs, with no bombs when vars[5] is
        // 3 and 5 of each when it is 1.
        if (!active2) {
            // The score and stock are set after initLevel, so they start from exactly these
            // values.
            initLevel();
            score = 0;
            lives = 2;
            if (Menu.vars[5] != 3) {
                bombCount = 3;
            } else {
                bombCount = 0;
            }
            if (Menu.vars[5] == 1) {
                lives = 5;
                bombCount = 5;
            }
            return;
        }
        // forceUpdate jumps to stage 2 and straight into the lineup phase; resetGame destroys the
        // stage's units and sets autoPlay.
        if (forceUpdate) {
            hitCount = 2;
            loadWave(2);
            resetGame();
            return;
        }
        loadWave(hitCount);
    }

    /**
     * Resets the simulation for a new level: stage, timers and entity table, after which
     * initLevel2 places the player. In classic mode outside Menu.vars[5] 3 it also spawns the
     * level's entities; in active2 it sets maxCount and clears the carried counts. Training
     * (vars[5] 3) gets only what initLevel2 places.
     */
    public static void initLevel() {
        currentStage = 0;
        phaseTimer = 0;
        accumulatedMs = 0L;
        active3 = Menu.vars[23] == 1;
        fireCooldown = autoFireDelays[0];
        // The table is emptied before initLevel2, so initLevel2's placement loops find only the
        // player and no leftover types.
        clearEntities();
        initLevel2();
        GameCore.resetKeys();
        if (!active2) {
            if (Menu.vars[5] != 3) {
                GameScene.clear();
                GameScene.resetStars();
                // Three more blob waves arrive through decisionTimer during the level.
                health = 3;
                decisionTimer = 30000;
                bonusTime = 0;
                rollValue = getSpawnDelay();
                // Ten are spawned when waveNumber is a multiple of 5, including 0; otherwise lastSlot
                // are spawned.
                if (waveNumber % 5 == 0) {
                    // spawnMany also recounts lastSlot. On other waves lastSlot still holds the
                    // previous level's surviving count, so that same number is spawned again; a
                    // previous count of 0 spawns none.
                    spawnMany(10);
                } else {
                    spawnMany(lastSlot);
                }
                // No type 8 on the field means the level opens in the post-wave state. health is 3
                // here, so spawnWave2 releases 15 blobs at once and turns them into divers.
                if (lastSlot == 0) {
                    specialCooldown = -1;
                    spawnWave2();
                } else {
                    specialCooldown = 0;
                }
                // The first blob wave comes at once; health still holds the three later ones.
                spawnWave();
                // extra is 0, 1 or 2 for waveNumber 1, 2, or 3 and more. Three bursts always come
                // first, spaced three sprite dimensions apart (shifted left 16) and wrapped.
                if (waveNumber != 0) {
                    int extra;
                    if (waveNumber == 1) {
                        extra = 0;
                    } else if (waveNumber == 2) {
                        extra = 1;
                    } else {
                        extra = 2;
                    }
                    // 134217728 is 2048 << 16, the world width. wrapPosition leaves exactly that
                    // value unchanged, so the first burst starts at the edge value.
                    int pos = 134217728;
                    int stepX = GameScene.getSpriteDimension(5) << 16;
                    int sign = randomSign();
                    for (int shot = 0; shot < 3; shot++) {
                        spawnBurst(findFreeSlot(true), pos, sign);
                        pos = wrapPosition(pos + stepX * 3);
                    }
                    // The extra bursts start 67108864 (1024 pixels, half the world) after the
                    // first group.
                    int colX = wrapPosition(pos + 67108864);
                    int sign2 = randomSign();
                    for (int m = 0; m < extra; m++) {
                        spawnBurst(findFreeSlot(true), colX, sign2);
                        colX = wrapPosition(colX + stepX * 3);
                    }
                }
                // The smoke count is 0, 1 or 4 depending on waveNumber. Each puff sits 2097152 plus up
                // to another 2097152 past the previous one.
                int count;
                if (waveNumber == 0) {
                    count = 0;
                } else if (waveNumber == 1) {
                    count = 1;
                } else {
                    count = 4;
                }
                // Smoke starts at a random x anywhere in the world.
                int colY = Trig.randomBelow(134217728);
                for (int s = 0; s < count; s++) {
                    spawnSmoke(findFreeSlot(true), colY);
                    colY += 2097152 + Trig.randomBelow(2097152);
                }
                GameScene.clear();
                GameScene.resetStars();
                return;
            }
        } else {
            // active2 only sets per-difficulty values here; loadWave places the entities
            // afterwards.
            switch (difficulty) {
                case 0:
                    maxCount = 3;
                    break;
                case 1:
                    maxCount = 3;
                    break;
                case 2:
                    maxCount = 4;
                    break;
            }
            bonusA = 0;
            bonusB = 0;
            autoPlay = false;
            setStage(0);
        }
    }

    /**
     * Builds an active2 stage from its 102-short objective record: the player's hit points and
     * position, targets, pickup timers, optional pickups and platform, time limit, flags and the
     * eight wave spawners.
     */
    public static void loadWave(int wave) {
        hasEscort = false;
        // initLevel comes first because it clears the entity table; anything spawned before it
        // would be lost.
        initLevel();
        hitCount = wave;
        doubleMode = false;
        // doubleMode is true only for vars[6] 1 with (vars[7] 0, stage 2) or (1, 1); vars[6] 2
        // with (0, 2) or (2, 0); and vars[6] 3 with (3, 2).
        switch (Menu.vars[6]) {
            case 1:
                if (Menu.vars[7] == 0 && hitCount == 2 || Menu.vars[7] == 1 && hitCount == 1) {
                    doubleMode = true;
                }
                break;
            case 2:
                if (Menu.vars[7] == 0 && hitCount == 2 || Menu.vars[7] == 2 && hitCount == 0) {
                    doubleMode = true;
                }
                break;
            case 3:
                if (Menu.vars[7] == 3 && hitCount == 2) {
                    doubleMode = true;
                    break;
                }
                break;
        }
        short[] objectives = ResourceLoader.loadShortArray("/objectives.i16", false);
        // each objective record holds 102 shorts
        objectiveIndex = (objectiveIndex = 15 * Menu.vars[6] + 3 * Menu.vars[7] + hitCount) * 102;
        // Offset 0 is the player's hit points, stored in field 12 of record 0; targetScore takes
        // the same value and is then scaled by difficulty.
        targetScore = entities[12] = objectives[objectiveIndex];
        switch (difficulty) {
            case 1:
                // Integer scaling: a stored 95 becomes 85 at difficulty 1 (95 * 900 / 1000 = 85.5)
                // and 104 at difficulty 2 (104.5).
                targetScore = targetScore * 900 / 1000;
                break;
            case 2:
                targetScore = targetScore * 1100 / 1000;
                break;
        }
        kills3 = objectives[objectiveIndex + 1];
        if (objectives[objectiveIndex + 2] == 1) {
            allowFlash = true;
        } else {
            allowFlash = false;
        }
        if (objectives[objectiveIndex + 3] == 1) {
            flagD = true;
        } else {
            flagD = false;
        }
        // Offset 4 is the player's start x. Record x values are multiplied by 1342177 to get world
        // x, as for targets and pickups below.
        entities[1] = 1342177 * objectives[objectiveIndex + 4];
        // lastRow keeps the record's weapon so a timed weapon from setEffect can revert to it.
        lastRow = weapon = objectives[objectiveIndex + 5];
        // Offsets 6 to 17 hold six pickup entries as (kind, delay in seconds) pairs; entry 2 reads
        // offsets 10 and 11. The delays are turned into milliseconds.
        for (int idx = 0; idx < 6; idx++) {
            counters[idx] = objectives[objectiveIndex + (idx << 1) + 6];
            delayCountdowns[idx] = objectives[objectiveIndex + (idx << 1) + 7] * 1000;
        }
        // Offsets 18 to 49 hold eight targets of four shorts each: kind, variant, extent and x. A
        // kind of 0 leaves the entry unused.
        for (int idx = 0; idx < 8; idx++) {
            if (objectives[objectiveIndex + (idx << 2) + 18] != 0) {
                short kind = objectives[objectiveIndex + (idx << 2) + 18];
                short variant = objectives[objectiveIndex + (idx << 2) + 19];
                short extent = objectives[objectiveIndex + (idx << 2) + 20];
                short speed = objectives[objectiveIndex + (idx << 2) + 21];
                int slot;
                int result;
                if ((slot = findFreeSlot(false)) == -1) {
                    result = -1;
                } else {
                    clearSlot(slot);
                    // Type = (kind - 1) * 3 + variant + 44: kind 1 variant 0 gives 44, kind 2
                    // variant 2 gives 49. Field 18 gets code + 28, and extent becomes both field
                    // 20 and the hit points.
                    int code = (kind - 1) * 3 + variant;
                    entities[slot] = code + 44;
                    entities[slot + 18] = code + 28;
                    entities[slot + 25] = 1;
                    entities[slot + 20] = extent;
                    entities[slot + 12] = extent;
                    entities[slot + 1] = speed * 1342177;
                    // Targets sit at y 13828096, which is 211 << 16.
                    entities[slot + 2] = 13828096;
                    result = slot;
                }
                // candidateSlots keeps the target's kind, x, y and record offset; the offset is -1
                // when the table had no free record.
                candidateSlots[(idx << 2) + 3] = result;
                candidateSlots[idx << 2] = objectives[objectiveIndex + (idx << 2) + 18];
                candidateSlots[(idx << 2) + 1] = 1342177 * objectives[objectiveIndex + (idx << 2) + 21];
                candidateSlots[(idx << 2) + 2] = 13828096;
                // slotKeys holds kind * 3 + variant; for example, kind 2 variant 1 gives 7.
                slotKeys[idx] = objectives[objectiveIndex + (idx << 2) + 18] * 3 + objectives[objectiveIndex + (idx << 2) + 19];
            } else {
                candidateSlots[idx << 2] = 0;
                slotKeys[idx] = 0;
            }
        }
        // Offset 50 is the number of types 44 to 46 to destroy, measured against totalGoal taken
        // just after the targets were placed.
        minGoal = objectives[objectiveIndex + 50];
        totalGoal = countType(44) + countType(45) + countType(46);
        decoyCount = objectives[objectiveIndex + 51];
        bonusSpawn = 0;
        bonusEnabled = false;
        // Offsets 52 to 58 describe type 51 pickups. The count at 52 and the needed total at 53
        // are divided in place, by 2, or by 4 in doubleMode: 10 becomes 5 or 2.
        if (objectives[objectiveIndex + 52] > 0) {
            int divisor = 2;
            if (doubleMode) {
                divisor = 4;
            }
            objectives[objectiveIndex + 52] /= divisor;
            objectives[objectiveIndex + 53] /= divisor;
            // Offset 56 equal to 1 adds a type 52 platform at y 12451840 (190 << 16) and x from
            // offset 58. Its x and half width go to GameScene, where isOnScreen reads them.
            if (objectives[objectiveIndex + 56] == 1) {
                short altValue = objectives[objectiveIndex + 58];
                int slot;
                if ((slot = findFreeSlot(false)) != -1) {
                    clearSlot(slot);
                    entities[slot] = 52;
                    entities[slot + 18] = 34;
                    entities[slot + 25] = 1;
                    entities[slot + 1] = altValue * 1342177;
                    entities[slot + 2] = 12451840;
                    GameScene.platformSlot = slot;
                    GameScene.platformX = entities[slot + 1];
                    GameScene.platformHalfWidth = GameScene.getSpriteDimension(52) >> 1 << 16;
                }
                bonusEnabled = true;
            }
            hasEscort = true;
            short countTotal = objectives[objectiveIndex + 52];
            short baseX = objectives[objectiveIndex + 54];
            short spacing = objectives[objectiveIndex + 55];
            // The pickups are spread over a span of offset 55 times 1342177, centred on offset 54.
            // Each starts in its own step-sized share plus a random shift below half a step: with
            // span S and 4 pickups, they start at centre - S/2 and advance S/4 each.
            if (countTotal > 0) {
                int totalSpan;
                int stepSize = (totalSpan = spacing * 1342177) / countTotal;
                int startX = baseX * 1342177 - (totalSpan >> 1);
                for (int n = 0; n < countTotal; n++) {
                    int slot = findFreeSlot(false);
                    spawnSphere(slot, wrapPosition(startX + Trig.randomBelow(stepSize >> 1)), 14614528);
                    // A pickup that lands inside the platform span is pushed two type-52 sprite
                    // widths, plus a random amount, toward positive x.
                    if (isOnScreen(slot, false)) {
                        entities[slot + 1] += (GameScene.getSpriteDimension(52) << 16 << 1) + Trig.randomBelow(stepSize >> 1);
                    }
                    startX = wrapPosition(startX + stepSize);
                }
                lastSlot = countType(8);
            }
            // bonusSpawn is read after the halving, so the needed total is the divided offset 53.
            bonusSpawn = objectives[objectiveIndex + 53];
        }
        // A negative stored value makes timeLimit negative and clears active. Zero still leaves
        // active true.
        if ((timeLimit = objectives[objectiveIndex + 59] * 1000) < 0) {
            active = false;
        } else {
            active = true;
        }
        if (objectives[objectiveIndex + 60] == 1) {
            flagA = true;
        } else {
            flagA = false;
        }
        if (objectives[objectiveIndex + 61] == 1) {
            checkFlag = true;
        } else {
            checkFlag = false;
        }
        // Offsets 62 to 101 hold eight spawners of five shorts each: kind, repeats, size, start
        // flag and interval in seconds. A start flag of 1 makes the first wave due at once.
        for (int idx = 0; idx < 8; idx++) {
            slotKind[idx] = objectives[objectiveIndex + idx * 5 + 62];
            waveDelays[idx] = objectives[objectiveIndex + idx * 5 + 63];
            slotRepeat[idx] = waveDelays[idx];
            slotSize[idx] = objectives[objectiveIndex + idx * 5 + 64];
            slotInterval[idx] = objectives[objectiveIndex + idx * 5 + 66] * 1000;
            if (objectives[objectiveIndex + idx * 5 + 65] == 1) {
                slotCountdown[idx] = 0;
            } else {
                slotCountdown[idx] = slotInterval[idx];
            }
        }
        // One spawner pass at load. Any spawner whose countdown is already 0, or every spawner
        // when no blocking unit exists yet, releases its first wave now.
        initWaves();
        // The navigation target is left alone while forceUpdate is set.
        if (!forceUpdate) {
            Menu.setNavTarget(hitCount, 1);
        }
    }

    /**
     * The step is fixed at 50 ms whatever g_dt holds; g_dt is only stored in frameTime. Every
     * timer below counts down by 50 per call. Stages 1-3 and the result stages 4-5 handle their
     * input and return before any entity moves.
     */
    public static void updateFrame(long g_dt, int keys_pressed, int keys_held, int keys_down) {
        // The range window starts at playerXTelegraph - playerX pixels and spans 240 pixels, with
        // both bounds wrapped into the world. Example: telegraph 2000 and playerX 100 give 1900 to
        // 2140; 2140 wraps to 92, so leftBound > rangeEnd and flagG becomes true.
        leftBound = GameScene.playerXTelegraph - GameScene.playerX << 16;
        rangeEnd = (GameScene.playerXTelegraph - GameScene.playerX + 240) << 16;
        leftBound = wrapPosition(leftBound);
        rangeEnd = wrapPosition(rangeEnd);
        if (leftBound < rangeEnd) {
            flagG = false;
        } else {
            flagG = true;
        }

        frameStep = 50;
        frameTime = g_dt;
        if (frameStep > 1000) {
            frameStep = 1000;
        }
        if (frameStep < 0) {
            frameStep = 0;
        }
        // frameCount is a frame tally. It restarts from 0 once it passes 1073741824 (2^30),
        // so it cannot overflow.
        frameCount++;
        accumulatedMs += frameStep;
        if (frameCount > 1073741824) {
            frameCount = 0;
        }
        int input = keys_held;
        // Movement below reads keys_pressed through heldKeys. input holds keys_held here and is
        // replaced by keys_down later.
        heldKeys = keys_pressed;
        // Bit 32 switches to state 7 only while GameScene.fadeState is 2 and the stage is not 1 or
        // 2. The frame is not cut short here and carries on below.
        if ((input & 32) != 0 && currentStage != 1 && currentStage != 2 && GameScene.fadeState == 2) {
            GameCore.changeState(7);
        }
        // keys_down drives the stage prompts.
        int input2 = keys_down;
        if (!active2) {
            switch (currentStage) {
                case 1:
                    // Stage 1 tally: the timer runs down 50 per frame.
                    phaseTimer -= 50;
                    // Bit 80 (16|64) scores all remaining tallyCount at once. waveNumber then advances,
                    // going back to 0 on reaching 255 so it stays within 0..254, and the next
                    // level is set up and saved.
                    if ((input2 & 80) != 0) {
                        if (active2) {
                            Menu.chooseAction();
                        } else {
                            // The remaining units are scored in a single addScore call, so at most
                            // one energy-and-charge bonus can come from it.
                            addScore(getPointsForLevel() * tallyCount);
                            waveNumber++;
                            if (waveNumber >= 255) {
                                waveNumber = 0;
                            }
                            initLevel();
                        }
                        // The new level is saved at once, with currentStage 0 from initLevel.
                        saveState();
                        return;
                    }
                    // Otherwise one unit of tallyCount is scored per pass. phaseTimer restarts at 100
                    // and loses 50 before this check, so the next unit comes on the third frame
                    // (100, 50, 0, -50).
                    if (tallyCount > 0 && phaseTimer < 0) {
                        addScore(getPointsForLevel());
                        tallyCount--;
                        phaseTimer = 100;
                        return;
                    }
                    return;
                // Stage 2, game over, waits for any of bits 16, 64 or 512 (together 592) and then
                // moves GameCore to state 3.
                case 2:
                    if ((input2 & 592) != 0) {
                        Menu.transition = 3;
                        GameCore.changeState(3);
                        return;
                    }
                    return;

                case 3:
                    // The spark fires on the one frame where phaseTimer passes 2000, when 2050
                    // goes to 2000. STAGE_SHIP_LOST starts at 2500, which makes that the tenth
                    // frame.
                    if (phaseTimer > 2000 && phaseTimer - 50 <= 2000) {
                        GameScene.spark();
                    }
                    if (phaseTimer <= 0) {
                        phaseTimer = 0;
                        // A negative lives count ends in stage 2. Otherwise the next level starts, or
                        // Menu.advanceSubMode runs when Menu.vars[5] is 3.
                        if (lives >= 0) {
                            if (Menu.vars[5] == 3) {
                                Menu.advanceSubMode();
                            } else {
                                // initLevel2 restarts the same level with the surviving entity
                                // types placed again. Outside training, the life was already taken
                                // by the hit that led here.
                                initLevel2();
                            }
                        } else {
                            setStage(2);
                        }
                        return;
                    } else {
                        phaseTimer -= 50;
                        return;
                    }
                // Stage 0 falls through to normal play.
                default:
                    break;
            }
        } else if (GameScene.pendingRestart) {
            return;
        } else if (GameScene.pendingMenu) {
            return;
        } else {
            // Stages other than 4 and 5 fall through to normal play in active2.
            switch (currentStage) {
                case 4:
                    // In result stages 4 and 5, a hitCount below 2 saves and 2 or more deletes
                    // record 4, the campaign's save. Both then return before gameplay. Stage 5
                    // also unlocks an item and saves resources.
                    if (hitCount < 2) {
                        saveState();
                    } else {
                        ImageUtil.releaseLevelData(4);
                    }
                    Menu.setNavTarget(hitCount, 0);
                    Menu.requestAction();
                    return;
                case 5:
                    Menu.unlockItem(Menu.vars[6], Menu.vars[7], hitCount);
                    if (hitCount < 2) {
                        saveState();
                    } else {
                        ImageUtil.releaseLevelData(4);
                    }
                    Menu.saveResources();
                    Menu.setNavTarget(hitCount, 2);
                    Menu.requestAction();
                    return;
            }
        }

        int spawnY;
        int spawnX;
        int pp = keys_down;
        if (!active2) {
            // Bit 256 of keys_down teleports the player when no teleport is running (field 16 not
            // negative), except in training sub-mode 3. The player gets a random x, a random y
            // within 241 pixels less its height, zero velocity and a random facing.
            if (!active2 && (pp & 256) != 0 && entities[16] >= 0) {
                if (Menu.vars[5] != 3 || Menu.subMode != 3) {
                    entities[1] = Trig.randomBelow(2048) << 16;
                    entities[2] = Trig.randomBelow(15794176 - GameScene.playerYs);
                    entities[5] = entities[6] = entities[7] = entities[8] = 0;
                    setSpeed(randomSign());
                    bonus = baseValue;
                    int imageIdx = 41;
                    GameScene.updateCamera();
                    int dx = 5767168, dy = 7897088;
                    // Field 16 at -800 freezes the player for 800 ms, 16 frames; the block further
                    // down counts it back to 0.
                    entities[16] = -800;
                    if (entities[11] < 0) {
                        imageIdx = 47;
                        dx = -dx;
                    }
                    // The effect is drawn at the player's centre, and flipped with image 47 when
                    // the player faces negative x.
                    GameScene.drawSpriteGrid(imageIdx, wrapPosition(entities[1] + (GameScene.playerXs >> 1)), entities[2] + (GameScene.playerYs >> 1), dx, dy, 16, false, 0);
                    GameCore.playSound(19);
                }

            }

            // Post-wave effect after the last type 8 dies. 1800 ms is 36 frames, after which
            // specialCooldown becomes -1.
            if (!active2 && specialCooldown > 0) {
                specialCooldown -= 50;
                if (specialCooldown <= 0) {
                    specialCooldown = -1;
                } else {
                    // tt is burstTimer rounded down to a multiple of 25, and the colour changes
                    // whenever the 50 ms step takes burstTimer below it. Example: 30 gives tt 25
                    // and then drops to -20, so the colour changes.
                    int tt = burstTimer - (burstTimer % 25);
                    burstTimer -= 50;
                    if (burstTimer < tt) {
                        // When fadeColor holds -16777216, a 1-in-5 roll switches it to one of the
                        // first 12 palette entries. In every other case it goes back to -16777216.
                        if (Trig.randomBelow(5) == 0 && fadeColor == -16777216) {
                            fadeColor = GameScene.palette[Trig.randomBelow(12)];
                        } else {
                            fadeColor = -16777216;
                        }
                    }
                    int ttt = 0;
                    // Each drawn piece adds 30 ms of budget, at most two pieces per frame; from
                    // -20 one piece brings the budget to 10.
                    while (50 > ttt && burstTimer < 0) {
                        GameScene.drawSpriteGrid(89, Trig.randomBelow(176) << 16, (155 + Trig.randomBelow(75)) << 16, 0, 0, 32, true, 3);
                        burstTimer += 30;
                        ttt += 30;
                    }
                }
            }
            input = keys_down;
            // Bomb countdown. The blast lands when gameTime reaches 0, four frames after a bomb
            // starts at 200.
            if (gameTime > 0) {
                gameTime -= 50;

                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
                if (gameTime <= 0) {
                    gameTime = -200;
                    // The first pass counts in-range units, clouds (type 6) included, and counts
                    // clouds separately, so the chain chance below sees the field as it was before
                    // the blast.
                    int enemies = 0, clouds = 0;
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        int type;
                        if ((type = entities[co]) != 0) {
                            if (isUnitType(type)
                                    && isInRange(entities[co + 1], entities[co + 2])) {
                                enemies++;
                            }
                            if (entities[co] == 6) {
                                clouds++;
                            }
                        }
                    }
                    // The second pass destroys every in-range unit except type 8 and clouds with
                    // 999 damage; clouds are handled last.
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        int type = entities[co];
                        if (entities[co] != 0 && isUnitType(type) && type != 8 && type != 6) {
                            if (isInRange(entities[co + 1], entities[co + 2])) {
                                updateEntity(co, 999, false);
                            }
                        }
                    }
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        if (entities[co] == 6) {
                            if (isInRange(entities[co + 1], entities[co + 2])) {
                                // Chain chance for clouds: 75, or 25 with more than one cloud,
                                // less 15 per in-range unit, never below 5. The chain runs when a
                                // roll below 100 exceeds it. A lone cloud counts itself: 75 - 15 =
                                // 60, so rolls 61 to 99 chain, 39 in 100.
                                int Nr = 75;
                                if (clouds > 1) {
                                    Nr = 25;
                                }
                                if ((Nr = Nr - enemies * 15) < 5) {
                                    Nr = 5;
                                }
                                updateEntity(co, 999, Trig.randomBelow(100) > Nr);
                            }
                        }
                    }
                }
            } else if (gameTime < 0) {
                gameTime += 50;
                if (gameTime >= 0) {
                    gameTime = 0;
                }
            }

            // Bit 128 of keys_down starts a bomb only when the cooldown is back at exactly 0 and a
            // bomb is left.
            if ((input & 128) != 0 && gameTime == 0 && bombCount > 0) {
                gameTime = 200;
                animFrame = 0;
                addEnergy(-1);
                GameCore.playSound(16);
            }
            // Blob waves outside training. decisionTimer expiring, or no blocking unit left on the
            // field, releases the next wave while health lasts; with no waves left and nothing
            // blocking, the level goes to the tally.
            if (Menu.vars[5] != 3) {
                if (!active2) {
                    decisionTimer -= frameStep;
                    boolean g_z = hasBlockingSlot();
                    if (decisionTimer < 0 || !g_z) {
                        decisionTimer = 30000;
                        if (health >= 1) {
                            spawnWave();
                            health--;
                        } else if (!g_z) {
                            setStage(1);
                        }
                    }
                }

                if (!active2) {
                    // Type 4 spawns come on their own timer and only while fewer than 6 exist. A
                    // full field skips the spawn but still reloads the timer.
                    if ((rollValue -= frameStep) <= 0) {
                        if (countType(4) < 6) {
                            spawnSpark();
                            bonusTime++;
                        }
                        rollValue = getSpawnDelay();
                    }
                }
            }
            boolean g_err = true;
            // Training mode. g_err starts true and is cleared while the sub-mode's task is
            // unfinished; a true g_err moves the menu to the next item.
            if (Menu.vars[5] == 3) {
                int g_p = 0;
                // Sub-mode 0 only opens menu 1; no completion check runs.
                if (Menu.subMode == 0) {
                    Menu.enterMenu(1);
                } else {
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        if (Menu.subMode == 3) {
                            // Sub-mode 3 is unfinished while any type 43 has field 13 below 2,
                            // sub-mode 4 while any type 2 lives, and sub-mode 5 while any type 2
                            // or 3 lives.
                            if (entities[co] == 43 && entities[co + 13] < 2) {
                                g_err = false;
                            }
                        } else if (Menu.subMode == 4) {
                            if (entities[co] == 2) {
                                g_err = false;
                            }
                        } else if (Menu.subMode == 5) {
                            if (entities[co] == 2 || entities[co] == 3) {
                                g_err = false;
                            }
                            if (entities[co] == 8) {
                                g_p++;
                            }
                        }
                    }
                    // In sub-mode 5, losing every type 8 advances the sub-mode directly and skips
                    // the menu step.
                    if (Menu.subMode == 5 && g_p < 1) {
                        g_err = false;
                        Menu.advanceSubMode();
                    }
                    if (g_err) {
                        Menu.setMenuItem(Menu.menuIndex + 1);
                    }
                }
            }
        }
        input = keys_down;
        int g_err3 = 0;
        int g_err2 = 0, g_err5 = 0, g_err6 = 0, g_err7 = 0, g_err8 = 0, g_err9 = 0;
        // Movement constants by difficulty: g_err5 caps horizontal speed, g_err6 is horizontal
        // acceleration, g_err7 horizontal braking, g_err8 caps vertical speed, g_err9 vertical
        // acceleration and g_err2 vertical braking. active2 with allowFlash uses the lower set.
        if (!active2 || !allowFlash) {
            switch (difficulty) {
                case 0:
                    g_err5 = 962978;
                    g_err6 = 18518;
                    g_err7 = 23147;
                    g_err8 = 519955;
                    g_err9 = 62394;
                    g_err2 = 311970;
                    break;
                case 1:
                    g_err5 = 1059275;
                    g_err6 = 20370;
                    g_err7 = 30555;
                    g_err8 = 571950;
                    g_err9 = 68634;
                    g_err2 = 457560;
                    break;
                case 2:
                    g_err5 = 866680;
                    g_err6 = 16666;
                    g_err7 = 16666;
                    g_err8 = 467959;
                    g_err9 = 56155;
                    g_err2 = 249577;
                    break;
            }
        } else {
            switch (difficulty) {
                case 0:
                    g_err5 = 433340;
                    g_err6 = 8333;
                    g_err7 = 10415;
                    g_err8 = 233979;
                    g_err9 = 28077;
                    g_err2 = 140385;
                    break;
                case 1:
                    g_err5 = 519044;
                    g_err6 = 9981;
                    g_err7 = 12475;
                    g_err8 = 280255;
                    g_err9 = 33630;
                    g_err2 = 168150;
                    break;
                case 2:
                    g_err5 = 355338;
                    g_err6 = 6833;
                    g_err7 = 8540;
                    g_err8 = 191863;
                    g_err9 = 23023;
                    g_err2 = 115115;
                    break;
            }
        }
        // flagD holds bit 2, so the player pushes toward positive x every frame.
        if (active2 && flagD) {
            heldKeys |= 2;
        }
        // While field 16 is negative after a teleport, the player does not move. When it reaches
        // 0, a roll of 0 on randomBelow(4) calls interact(0, 0). In classic mode that pairs the
        // player with itself, which counts as a hit unless loaded is set or stage 3 is already
        // running.
        if (entities[16] < 0) {
            entities[16] += 50;
            if (entities[16] >= 0) {
                entities[16] = 0;
                if (Trig.randomBelow(4) == 0) {
                    interact(0, 0);
                }
            }
        } else {

            // The old position goes to fields 3 and 4 before moving; the collision sweep and the
            // out-of-range doubling read them.
            entities[3] = entities[1];
            entities[4] = entities[2];

            // Key bits: 1, 0x1000 and 0x4000 push toward negative x; 2, 0x800 and 0x2000 toward
            // positive x; 4, 0x1000 and 0x800 toward negative y; 8, 0x4000 and 0x2000 toward
            // positive y. Each of the four high bits belongs to two directions, so it moves
            // diagonally.
            if ((heldKeys & (1 | 0x1000 | 0x4000)) != 0) {
                setSpeed(-1);
                entities[7] = -g_err6;
            }
            if ((heldKeys & (2 | 0x800 | 0x2000)) != 0) {
                setSpeed(1);
                entities[7] = g_err6;
            }
            if ((heldKeys & (4 | 0x1000 | 0x800)) != 0) {
                // Pressing toward negative y while moving toward positive y snaps vertical speed
                // to minus half the cap instead of braking through zero; the opposite case mirrors
                // it.
                if (entities[6] > 0) {
                    entities[6] = -g_err8 >> 1;
                }
                entities[8] = -g_err9;
            }
            if ((heldKeys & (8 | 0x4000 | 0x2000)) != 0) {
                if (entities[6] < 0) {
                    entities[6] = g_err8 >> 1;
                }
                entities[8] = g_err9;
            }
            // With no horizontal key held, the horizontal acceleration becomes braking against the
            // current motion.
            if ((heldKeys & (1 | 0x4000 | 0x1000)) == 0 && (heldKeys & (2 | 0x2000 | 0x800)) == 0) {
                if (entities[5] > 0) {
                    entities[7] = -g_err7;
                }
                if (entities[5] < 0) {
                    entities[7] = g_err7;
                }
            }
            if ((heldKeys & (4 | 0x4000 | 0x800)) == 0 && (heldKeys & (8 | 0x2000 | 0x1000)) == 0) {
                if (entities[6] > 0) {
                    entities[8] = -g_err2;
                }
                if (entities[6] < 0) {
                    entities[8] = g_err2;
                }
            }

            g_err3 = entities[7];
            int g_s, g_err12 = entities[5];
            if (g_err12 < 0) {
                g_s = -g_err12;
            } else {
                g_s = g_err12;
            }
            // While a horizontal key is held, acceleration is boosted at low speed: ×16 below 1/8
            // of the cap, ×4 below 1/4 and ×2 below 1/2. At difficulty 0 from rest that is 18518 ×
            // 16 = 296288 per frame.
            if ((heldKeys & (1 | 0x1000 | 0x4000)) != 0 || (heldKeys & (2 | 0x800 | 0x2000)) != 0) {
                if (g_s < g_err5 >> 3) {
                    g_err3 <<= 4;
                } else if (g_s < g_err5 >> 2) {
                    g_err3 <<= 2;
                } else if (g_s < g_err5 >> 1) {
                    g_err3 <<= 1;
                }
            }
            entities[5] += g_err3;
            // active2 caps horizontal speed at 3/4 of g_err5: 3 * (962978 >> 2) = 722232 at
            // difficulty 0.
            if (!active2) {
                g_err12 = g_err5;
            } else {
                g_err12 = 3 * (g_err5 >> 2);
            }
            if (entities[5] > g_err12) {
                entities[5] = g_err12;
            }
            if (entities[5] < -g_err12) {
                entities[5] = -g_err12;
            }
            entities[6] += entities[8];
            if (entities[6] > g_err8) {
                entities[6] = g_err8;
            }
            if (entities[6] < -g_err8) {
                entities[6] = -g_err8;
            }
            // If braking has just pushed horizontal speed across zero, so that speed now shares
            // braking's sign and is smaller than one braking step, speed and acceleration are both
            // set to 0.
            if ((heldKeys & (1 | 0x4000 | 0x1000)) == 0 && (heldKeys & (2 | 0x2000 | 0x800)) == 0) {
                if (entities[7] > 0 && entities[5] > 0 && entities[5] < entities[7]) {
                    entities[5] = 0;
                    entities[7] = 0;
                }
                if (entities[7] < 0 && entities[5] < 0 && entities[5] > entities[7]) {
                    entities[5] = 0;
                    entities[7] = 0;
                }
            }
            // Vertical braking stops as soon as speed takes the braking's sign, which means it has
            // crossed zero.
            if ((heldKeys & (4 | 0x4000 | 0x800)) == 0 && (heldKeys & (8 | 0x2000 | 0x1000)) == 0) {
                if (entities[8] > 0 && entities[6] > 0) {
                    entities[6] = 0;
                    entities[8] = 0;
                }
                if (entities[8] < 0 && entities[6] < 0) {
                    entities[6] = 0;
                    entities[8] = 0;
                }
            }

            // x wraps around the world. y is clamped so the player's height, taken for the current
            // mode, stays inside the 241-pixel field.
            entities[1] += entities[5];
            entities[2] += entities[6];
            entities[1] = wrapPosition(entities[1]);
            if (!active2) {
                entities[2] = clampCoordinate(entities[2], GameScene.playerYs);
            } else {
                entities[2] = clampCoordinate(entities[2], GameScene.enhancedsprites[1] << 16);
            }
            // bonus moves toward baseValue by 320992 per frame without overshooting; setSpeed
            // changes baseValue when the player turns.
            if (bonus > baseValue) {
                if ((bonus -= 320992) < baseValue) {
                    bonus = baseValue;
                }
            } else if (bonus < baseValue) {
                if ((bonus += 320992) > baseValue) {
                    bonus = baseValue;
                }
            }
        }
        // The classic player animation cycles 0, 1, 2; active2 keeps frame 0.
        if (active2) {
            entities[10] = 0;
        } else {
            entities[10] += 1;
            if (entities[10] >= 3) {
                entities[10] = 0;
            }
        }
        pp = keys_held;
        // Firing is skipped while Menu.vars[5] is 3 with subMode 3. Bit 16 fires at once when
        // active3 is clear. While active3 is set, a shot repeats each time fireCooldown drops
        // below 0, and the cooldown is reloaded from autoFireDelays: indexed by weapon in
        // active2 and by 0 otherwise. In active2 with weapon -1 nothing is reloaded, so the
        // negative cooldown lets updateState run every frame.
        if (Menu.vars[5] != 3 || Menu.subMode != 3) {
            if (!active3 && (pp & 16) != 0) {
                fireCooldown = 0;
                updateState();
            } else {
                if (active3) {
                    if ((fireCooldown -= 50) < 0) {
                        if (active2 && weapon != -1) {
                            fireCooldown = autoFireDelays[weapon];
                        } else if (!active2) {
                            fireCooldown = autoFireDelays[0];
                        }
                        updateState();
                    }
                }
            }
        }
        // Outside platform mode, carried pickups are put back once the player is below row 130.
        // Each becomes a type 51 at a random x within the player's half width, at the terrain
        // height under it plus 155 pixels, with a marker; bonusA then returns to 0.
        if (bonusEnabled == false && bonusA != 0 && entities[2] >> 16 > 130) {
            int range = GameScene.getPlayerHalfWidth() << 16;
            for (int g_s = 0; g_s < bonusA; g_s++) {
                spawnX = Trig.randomBelow(range);
                spawnX = wrapPosition(entities[1] + spawnX);
                spawnY = (155 + GameScene.terrain[spawnX >> 16]) << 16;
                int u = findFreeSlot(false);
                spawnSphere(u, spawnX, spawnY);
                spawnMarker(spawnX, spawnY);
            }
            GameCore.playSound(9);
            bonusA = 0;
        }
        GameScene.updateCamera();

        // Secondary shot in active2. Bit 128 of keys_down spends one of kills3 and spawns a type
        // 42 moving 320992 per frame in the facing direction with 25 hit points. kills3 drops even
        // when the table had no free record.
        if (active2) {
            input2 = input;
            if ((input2 & 128) != 0) {
                if (kills3 > 0) {
                    int tr = findFreeSlot(false);
                    if (tr != -1) {
                        clearSlot(tr);
                        entities[tr] = 42;
                        entities[tr + 2] = entities[2];
                        entities[tr + 1] = entities[1];
                        if (entities[11] == 1) {
                            if (entities[5] > 0) {
                                entities[tr + 5] = 320992;
                            } else {
                                entities[tr + 5] = 320992;
                            }
                        } else {
                            spawnX = entities[5];
                            entities[tr + 5] = -320992;
                        }
                        entities[tr + 6] = 48148;

                        entities[tr + 12] = 25;
                        entities[tr + 18] = 11;

                        entities[tr + 25] = 1;
                    }

                    kills3--;
                    GameCore.playSound(16);
                }

            }
        }
        // Entity update for rows 1 to 59; row 0 was moved above.
        for (int obj = 1; obj < 60; obj++) {
            int co = obj * 26;
            int type;
            if ((type = entities[co]) != 0) {

                // Each entity's previous position goes to fields 3 and 4, for the collision sweep
                // and for the doubling below.
                entities[co + 3] = entities[co + 1];
                entities[co + 4] = entities[co + 2];

                // A negative field 16 is a spawn delay. The entity stays frozen while the delay
                // counts up 50 per frame; on reaching 0, setEntityTimer sets its first fire delay.
                if (entities[co + 16] < 0) {
                    entities[co + 16] += 50;
                    if (entities[co + 16] >= 0) {
                        entities[co + 16] = 0;
                        setEntityTimer(co);
                    }
                } else {
                    boolean g_z2 = isInRange(entities[co + 1], entities[co + 2]);
                    // These types do nothing at all outside the range window, not even on odd
                    // ticks.
                    switch (type) {
                        case 16:
                        case 17:
                        case 20:
                        case 22:
                        case 24:
                        case 27:
                        case 43:
                            if (!g_z2) {
                                continue;
                            }
                            break;
                    }

                    // Other types outside the window update only on odd ticks, with flagF set so
                    // the move is applied twice. Types 28 and 29 are also updated on even ticks,
                    // without doubling.
                    flagF = false;
                    boolean g_err10 = true;
                    if (!g_z2) {
                        if ((advanceTicks & 1) == 1) {
                            flagF = true;
                        } else {
                            g_err10 = false;
                        }
                    }
                    if (g_err10 || type == 29 || type == 28) {

                        switch (type) {
                            // Type 2. Field 13 is the linked type 8 and field 14 the state: 0
                            // roams, 4 descends onto the linked entity, 1 lifts it. The fire timer
                            // in field 15 runs only inside the window and not in training sub-mode
                            // 4.
                            case 2: {
                                int g_r = co;
                                int g_at = GameScene.getSpriteDimension(2) << 16;
                                int g_sz = GameScene.getSpriteDimension(8) << 16;
                                int g_err13 = GameScene.getSpriteOffsetY(2) << 16;
                                if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    if (Menu.vars[5] != 3 || Menu.subMode != 4) {
                                        entities[g_r + 15] -= 50;
                                        if (entities[g_r + 15] <= 0) {
                                            setEntityTimer(g_r);
                                            spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, false, false);
                                        }
                                    }
                                }
                                int u, g_err15;
                                spawnX = entities[g_r + 1];
                                u = entities[g_r + 13];
                                g_err15 = entities[u + 1];

                                // State 1 stops horizontal motion while lifting.
                                if (entities[g_r + 14] != 1) {
                                    entities[g_r + 1] += entities[g_r + 5];
                                }

                                // The descent starts when the blob's span, from x to x plus its
                                // width, meets the linked entity's span; spawnX is the x from
                                // before this frame's move.
                                if (u != 0 && entities[g_r + 14] == 0 && spawnX + g_at >= g_err15 && spawnX < g_err15 + g_sz) {
                                    entities[g_r + 14] = 4;
                                }

                                // Lifting rises 129988 per frame. At the top (y at or below
                                // 129988) both entities are removed, a type 3 with 1 hit point
                                // takes the blob's place heading for the player, and lastSlot
                                // drops by one.
                                if (u != 0 && entities[g_r + 14] == 1) {
                                    entities[g_r + 2] -= 129988;
                                    if (entities[g_r + 2] <= 129988) {
                                        GameScene.drawSpriteGrid(0, entities[g_r + 1], entities[g_r + 2], 0, 0, 16, true, 0);
                                        int by = entities[g_r + 1], bx = entities[g_r + 2];
                                        spawnX = by;
                                        spawnY = bx;
                                        int v = findFreeSlot(true);
                                        if (v != -1) {
                                            clearSlot(v);
                                            entities[v] = 3;
                                            entities[v + 1] = spawnX;
                                            entities[v + 2] = spawnY;
                                            entities[v + 12] = 1;
                                            entities[v + 9] = 100;
                                            entities[v + 12] = 1;
                                            computeFacing(v);
                                            GameCore.vibrate(500);
                                        }
                                        entities[g_r] = 0;
                                        entities[u] = 0;
                                        lastSlot--;
                                    }
                                } else if (entities[g_r + 14] == 4) {
                                    // State 4 centres the blob over the linked entity while
                                    // descending; touching it sets both entities to state 1.
                                    entities[g_r + 1] = g_err15 + (g_sz >> 1) - (g_at >> 1);
                                    if (entities[g_r + 2] + g_err13 >= entities[u + 2]) {
                                        entities[u + 14] = 1;
                                        entities[g_r + 14] = 1;
                                        GameCore.playSound(7);
                                    }
                                    entities[g_r + 6] = 129988;
                                    entities[g_r + 2] += entities[g_r + 6];
                                } else {
                                    // Roaming. The target row is the terrain under the blob's
                                    // centre plus 130, less the sprite height, and at most 181.
                                    // The blob moves 129988 per frame toward that row and snaps to
                                    // it rather than overshooting.
                                    spawnX = entities[g_r + 1] + (GameScene.getSpriteDimension(2) >> 1 << 16);
                                    spawnX = wrapPosition(spawnX);
                                    int g_wx = spawnX >> 16;
                                    spawnY = GameScene.terrain[g_wx] + 241 - 18 - GameScene.getSpriteOffsetY(2) - 33 - 60;
                                    if (spawnY > 181) {
                                        spawnY = 181;
                                    }
                                    int g_gy2 = entities[g_r + 2] >> 16;
                                    int dy;
                                    if (g_gy2 < spawnY) {
                                        dy = 129988;
                                    } else if (g_gy2 > spawnY) {
                                        dy = -129988;
                                    } else {
                                        dy = 0;
                                    }
                                    entities[g_r + 2] += dy;
                                    g_gy2 = entities[g_r + 2] >> 16;
                                    if (dy < 0) {
                                        if (g_gy2 < spawnY) {
                                            entities[g_r + 2] = spawnY << 16;
                                        }
                                    }
                                    if (dy > 0) {
                                        if (g_gy2 > spawnY) {
                                            entities[g_r + 2] = spawnY << 16;
                                        }
                                    }
                                }
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                // Animation frame 0 to 15.
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 16) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            // Type 3. It fires every 500 ms inside the window. Every 100 to 199 ms
                            // computeFacing re-aims it along one axis, and each frame it jitters
                            // randomly along the other axis.
                            case 3: {
                                int g_r = co;
                                spawnX = GameScene.getSpriteOffsetY(3) << 16;
                                if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    entities[g_r + 15] -= 50;
                                    if (entities[g_r + 15] <= 0) {
                                        setEntityTimer(g_r);
                                        spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, false, false);
                                        GameCore.playSound(13);
                                    }
                                }
                                if (entities[g_r + 9] > 0) {
                                    entities[g_r + 9] -= 50;
                                    if (entities[g_r + 9] <= 0) {
                                        entities[g_r + 9] = 100 + Trig.randomBelow(100);
                                        computeFacing(g_r);
                                    }
                                }
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                if (entities[g_r + 5] != 0) {
                                    entities[g_r + 2] += 129988 * randomSign();
                                } else {
                                    entities[g_r + 1] += 120372 * randomSign();
                                }
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 2] = clampCoordinate(entities[g_r + 2], spawnX);
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 36) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            // Type 4. Every 600 to 899 ms it picks a horizontal direction toward
                            // the player's centre, reversed 1 time in 5 at random when closer than
                            // 8666100, and a vertical direction toward the player's centre row.
                            // Its own speed is added to the player's, so it keeps pace with a
                            // moving player; y wraps.
                            case 4: {
                                int g_r = co;
                                int y = entities[g_r + 1];
                                int x = entities[g_r + 2];
                                int x_w = GameScene.classicsprites[76] << 16;
                                int x_z = GameScene.classicsprites[77] << 16;
                                int g_xx = entities[1];
                                int g_y = entities[2];
                                int g_err19 = 8666100;
                                spawnY = y + (x_w >> 1) - (g_xx + (GameScene.playerXs >> 1));
                                if ((entities[g_r + 9] -= 50) < 0) {
                                    entities[g_r + 9] = 600 + Trig.randomBelow(300);
                                    if (spawnY < 0) {
                                        entities[g_r + 11] = 1;
                                    } else {
                                        entities[g_r + 11] = -1;
                                    }
                                    int tr;
                                    if (spawnY < 0) {
                                        tr = -spawnY;
                                    } else {
                                        tr = spawnY;
                                    }
                                    if (tr < g_err19) {
                                        if (Trig.randomBelow(5) == 0) {
                                            entities[g_r + 11] = -entities[g_r + 11];
                                        }
                                    }
                                    entities[g_r + 5] = 481488 * entities[g_r + 11];
                                    spawnX = x + (x_z >> 1);
                                    if (spawnX < g_y + (GameScene.playerYs >> 1)) {
                                        entities[g_r + 6] = 259977;
                                    } else {
                                        entities[g_r + 6] = -259977;
                                    }
                                }
                                spawnX = entities[5] + entities[g_r + 5];
                                entities[g_r + 1] += spawnX;
                                entities[g_r + 2] += entities[g_r + 6];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 2] = wrapCoordinate(entities[g_r + 2], x_z);
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    spawnProjectile(entities[g_r + 1], entities[g_r + 2], 200, 100, false, false);
                                }
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 12) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            // Type 5. y follows a sine of its x on top of a drifting base row in
                            // field 21. When the sine changes sign, a new amplitude of 256 to 767
                            // and a new base drift from -96296 to 96297 are drawn, and the offset
                            // is recomputed.
                            case 5: {
                                int g_r = co;
                                spawnX = GameScene.classicsprites[45] << 16;
                                int y1 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 21] += entities[g_r + 6];
                                int y2 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                if (y1 < 0 && y2 >= 0 || y1 > 0 && y2 <= 0) {
                                    entities[g_r + 22] = Trig.randomBelow(512) + 256;
                                    entities[g_r + 6] = 96297 - Trig.randomBelow(192594);
                                    y2 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                }
                                entities[g_r + 2] = entities[g_r + 21] + y2;
                                entities[g_r + 2] = wrapCoordinate(entities[g_r + 2], spawnX);
                                // On its timer it drops a type 11 at its position that lasts 500
                                // to 2999 ms.
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    int by = entities[g_r + 1], bx = entities[g_r + 2];
                                    spawnX = by;
                                    spawnY = bx;
                                    int v = findFreeSlot(true);
                                    if (v != -1) {
                                        clearSlot(v);
                                        entities[v] = 11;
                                        entities[v + 1] = spawnX;
                                        entities[v + 2] = spawnY;
                                        entities[v + 12] = 1;
                                        entities[v + 9] = 500 + Trig.randomBelow(2500);
                                    }
                                }
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 9) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            // Type 6 drifts at its spawn velocity and wraps on both axes.
                            case 6: {
                                int g_r = co;
                                spawnX = GameScene.classicsprites[107] << 16;
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 2] = wrapCoordinate(entities[g_r + 2], spawnX);
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 48) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            case 7: {
                                updateDrift(co);
                                break;
                            }
                            // Type 8, with states in field 14: 0 rests on the ground and wanders,
                            // 1 is carried, 2 falls after release and lands for 250 points, 3
                            // follows the player and lands for 500, 5 falls from high up and is
                            // destroyed on landing. Ground is row 155 less its height.
                            case 8: {
                                int g_r = co;
                                spawnX = GameScene.getSpriteDimension(8);
                                spawnY = GameScene.getSpriteOffsetY(8);
                                if (entities[g_r + 14] == 1) {
                                    entities[g_r + 5] = 0;
                                    entities[g_r + 6] = 0;
                                } else {
                                    if (entities[g_r + 14] == 3) {
                                        entities[g_r + 5] = 0;
                                        entities[g_r + 6] = 0;
                                        entities[g_r + 1] = entities[1] + (GameScene.playerWidth - spawnX >> 1 << 16);
                                        entities[g_r + 2] = entities[2] + (GameScene.playerHeight << 16);
                                    } else {
                                        // Resting ones pick a new walk direction every 3000 to
                                        // 17999 ms and move 11234 per frame.
                                        if (entities[g_r + 9] > 0 && entities[g_r + 14] == 0) {
                                            entities[g_r + 9] -= 50;
                                            if (entities[g_r + 9] <= 0) {
                                                entities[g_r + 9] = 3000 + Trig.randomBelow(15000);
                                                entities[g_r + 11] = randomSign();
                                                entities[g_r + 5] = 11234 * entities[g_r + 11];
                                            }
                                        }
                                    }
                                }
                                int g_gy = 155 - spawnY;
                                entities[g_r + 2] += entities[g_r + 6];
                                if (entities[g_r + 14] == 1) {
                                    int u = entities[g_r + 13];
                                    entities[g_r + 2] = entities[u + 2] + (GameScene.getSpriteOffsetY(2) << 16);
                                } else {
                                    entities[g_r + 1] += entities[g_r + 5];
                                    entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                    int y = entities[g_r + 2] >> 16;
                                    if (entities[g_r + 14] == 2) {
                                        if (y >= g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                            entities[g_r + 14] = 0;
                                            addScore(250);
                                            spawnFollower(g_r, 250);
                                        }
                                    } else if (entities[g_r + 14] == 5) {
                                        if (y >= g_gy) {
                                            updateEntity(g_r, 999, false);
                                            break;
                                        }
                                    } else if (entities[g_r + 14] == 3) {
                                        if (y >= g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                            entities[g_r + 14] = 0;
                                            addScore(500);
                                            spawnFollower(g_r, 500);
                                        }
                                    } else {
                                        // While resting, y is kept between row 155 and row 230,
                                        // each less the sprite height.
                                        if (y < g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                        }
                                        g_gy = 230 - spawnY;
                                        if (y > g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                        }
                                    }
                                }
                                // Only resting ones animate, through frames 0 to 31.
                                if (entities[g_r + 14] == 0) {
                                    entities[g_r + 10]++;
                                    if (entities[g_r + 10] >= 32) {
                                        entities[g_r + 10] = 0;
                                    }
                                }
                                break;
                            }
                            // Type 9 flies straight and is removed once it leaves the window.
                            case 9: {
                                int g_r = co;
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                if (!isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    entities[g_r] = 0;
                                }
                                break;
                            }
                            // Type 10 flies horizontally for the 600 ms in field 9.
                            case 10: {
                                int g_r = co;
                                entities[g_r + 1] += entities[g_r + 5];
                                if ((entities[g_r + 9] -= 50) <= 0) {
                                    entities[g_r] = 0;
                                }
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                break;
                            }
                            // Type 11 stays in place until its life in field 9 goes negative,
                            // cycling frames 0 to 15.
                            case 11: {
                                int g_r = co;
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 16) {
                                    entities[g_r + 10] = 0;
                                }
                                if ((entities[g_r + 9] -= 50) < 0) {
                                    entities[g_r] = 0;
                                }
                                break;
                            }
                            // Type 12 lasts for field 9, which spawnFollower sets to 1000 ms.
                            case 12: {

                                int g_r = co;
                                if ((entities[g_r + 9] -= 50) <= 0) {
                                    entities[g_r] = 0;
                                }
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 12) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            case 13:
                            case 53: {
                                GameScene.animateEnemy(co, 1, false);
                                break;
                            }
                            // Type 15. Each time its timer runs out, it shoots half of the time;
                            // decoys make the shot homing and let it fire from outside the window.
                            case 15: {

                                int g_r = co;
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    if (Trig.randomBelow(2) == 0) {
                                        boolean g_err22 = false;
                                        if (decoyCount > 0) {
                                            g_err22 = true;
                                        }
                                        if (isInRange(entities[g_r + 1], entities[g_r + 2])
                                                || g_err22) {
                                            spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, g_err22, false);
                                        }
                                    }
                                }
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                break;
                            }
                            // Type 16. When its timer runs out it shoots 1 time in 4, provided it
                            // is inside the window or decoys exist; otherwise it takes a random
                            // impulse, toward smaller y when it is below 7897088.
                            case 16: {

                                int g_r = co;
                                spawnX = GameScene.getSpriteOffsetY(16) << 16;
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    boolean t = false;
                                    if (decoyCount > 0) {
                                        t = true;
                                    }
                                    boolean g_err24 = isInRange(entities[g_r + 1], entities[g_r + 2]);

                                    if ((!g_err24 && !t) || Trig.randomBelow(4) != 0) {
                                        int vx = Trig.randomRange(267493, 802481);
                                        if (Trig.randomBelow(2) == 0) {
                                            vx = -vx;
                                        }
                                        int vy = Trig.randomRange(346636, 1039910);
                                        if (entities[g_r + 2] > 7897088) {
                                            vy = -vy;
                                        }
                                        entities[g_r + 5] = vx;
                                        entities[g_r + 6] = vy;
                                    } else {
                                        spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, t, false);
                                        if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                            GameCore.playSound(18);
                                        }
                                    }
                                }
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                // Speed decays to 90% per frame with the division done first, so
                                // anything below 100 drops to 0: 802481 becomes 8024 * 90 =
                                // 722160.
                                entities[g_r + 5] = entities[g_r + 5] / 100 * 90;
                                entities[g_r + 6] = entities[g_r + 6] / 100 * 90;
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 2] = clampCoordinate(entities[g_r + 2], spawnX);
                                break;
                            }
                            case 17: {

                                updateChase(co);
                                break;
                            }
                            case 18: {

                                updateBoss(co);
                                break;
                            }
                            case 19: {

                                updateRespawn(co);
                                break;
                            }
                            case 20: {

                                updateWander(co);
                                break;
                            }
                            case 22: {

                                updateSequence(co);
                                break;
                            }
                            case 24: {

                                updateSpawn(co);
                                break;
                            }
                            case 25: {

                                updateMove(co);
                                break;
                            }
                            case 26: {

                                updateMove(co);
                                break;
                            }
                            case 28: {

                                updateAnimated(co);
                                break;
                            }
                            case 29: {

                                updateAnimated(co);
                                break;
                            }
                            case 30: {

                                updateProjectile(co);
                                break;
                            }
                            case 31: {

                                updateProjectile(co);
                                break;
                            }
                            case 32: {

                                updateByType(co);
                                break;
                            }
                            case 33: {

                                updateByType(co);
                                break;
                            }
                            case 35: {

                                updateByType(co);
                                break;
                            }
                            case 36: {

                                updateByType(co);
                                break;
                            }
                            case 37: {

                                updateByType(co);
                                break;
                            }
                            case 38: {

                                updateHomingTarget(co);
                                break;
                            }
                            case 39: {

                                updateByType(co);
                                break;
                            }
                            case 40: {

                                updateMoveAndCheck(co);
                                break;
                            }
                            case 41: {

                                updateByType(co);
                                break;
                            }
                            case 42: {

                                updateVelocityAndFacing(co);
                                break;
                            }
                            // Type 43. Field 13 becomes 2 once the player, having touched it
                            // (field 13 set to 1), no longer overlaps its box.
                            case 43: {

                                int g_r = co;
                                if (entities[g_r + 13] == 1) {
                                    int type1 = entities[0];
                                    int xLoc1 = entities[1];
                                    int yLoc1 = entities[2];
                                    int xDm1 = GameScene.getSpriteDimension(type1) << 16;
                                    int yOffset1 = GameScene.getSpriteOffsetY(type1) << 16;
                                    int type2 = entities[g_r];
                                    int xLoc2 = entities[g_r + 1];
                                    int yLoc2 = entities[g_r + 2];
                                    int xDm2 = GameScene.getSpriteDimension(type2) << 16;
                                    int yOffset2 = GameScene.getSpriteOffsetY(type2) << 16;
                                    boolean g_z3 = true;
                                    if (xLoc1 + xDm1 < xLoc2) {
                                        g_z3 = false;
                                    }
                                    if (xLoc1 > xLoc2 + xDm2) {
                                        g_z3 = false;
                                    }
                                    if (yLoc1 > yLoc2 + yOffset2) {
                                        g_z3 = false;
                                    }
                                    if (yLoc1 + yOffset1 < yLoc2) {
                                        g_z3 = false;
                                    }
                                    if (!g_z3) {
                                        entities[g_r + 13] = 2;
                                    }
                                }
                                break;
                            }
                            case 50: {

                                updateRespawn(co);
                                break;
                            }
                            case 51: {

                                updateWander(co);
                                break;
                            }
                            case 63: {

                                decrementLifetime(co);
                                break;
                            }

                        }

                        // The doubled step. The displacement just made is added again and wrapped,
                        // and y is clamped with a size of 2555904 (39 << 16), except for types 25,
                        // 26 and 42.
                        if (flagF) {
                            switch (type) {
                                case 16:
                                case 17:
                                case 20:
                                case 22:
                                case 24:
                                case 27:
                                case 43:
                                    break;
                                default:
                                    entities[co + 1] += entities[co + 1] - entities[co + 3];
                                    entities[co + 2] += entities[co + 2] - entities[co + 4];
                                    entities[co + 1] = wrapPosition(entities[co + 1]);
                                    if (type != 26 && type != 25 && type != 42) {
                                        entities[co + 2] = clampCoordinate(entities[co + 2], 2555904);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Collisions are checked after everything has moved, then the spawners and goals run, and
        // the tick counter advances last so the next frame sees the other parity.
        checkCollisions();
        if (!Menu.cancelRequested) {
            Menu.requestAction();
        }

        tickSlots();
        advanceCounter();
    }


    /**
     * Per-frame active2 bookkeeping: runs the wave spawners, judges the goals, ends a timed weapon
     * and places timed pickups. In classic mode it does nothing.
     */
    private static void tickSlots() {
        if(active2) {
            initWaves();
            // The HUD countdown flag uses the same test as wantFast below.
            sceneTimeExpire = active && accumulatedMs > timeLimit + 1000;
            int wantFast = 0;
            int wantLock = 0;
            int goalMet = 0;
            int decoyMet = 0;
            int bonusMet = 0;
            int bonusBonusMet = 0;
            int allGoals = 0;
            int allCounts = 0;
            int anyTarget = 0;
            int wantFail = 0;
            int wantSuccess = 0;
            int hasRepeat = 0;
            // Goals are judged only after 2000 ms of play, unless forceUpdate skips the wait.
            if(accumulatedMs > 2000L || forceUpdate) {
                for(int idx = 0; idx < 8; idx++)                    
                    if(slotKind[idx] != 0 && slotRepeat[idx] > 0) {
                        // hasRepeat is 1 while any enabled spawner still has waves to give.
                        hasRepeat = 1;
                        break;
                    }

                if(active && accumulatedMs > timeLimit + 1000)
                    wantFast = 1;
                // wantLock means the checkFlag rule holds: nothing blocks and no waves remain.
                if(checkFlag && !hasBlockingSlot() && hasRepeat == 0)
                    wantLock = 1;
                if(minGoal > 0) {
                    int sum = countType(44) + countType(45) + countType(46);
                    // Example: a totalGoal of 6 with 2 still alive is 4 destroyed, which meets a
                    // minGoal of 4.
                    if(totalGoal - sum >= minGoal)
                        goalMet = 1;
                }
                // Fewer than decoyCount of types 47 to 49 left fails the stage through anyTarget.
                if(decoyCount > 0) {
                    if(countType(47) + countType(48) + countType(49) >= decoyCount)
                        decoyMet = 1;
                    else
                        anyTarget = 1;
                }
                // Pickups on the field, carried and delivered must together reach bonusSpawn, or
                // the stage fails. With the platform, bonusB alone must reach it for
                // bonusBonusMet.
                if(bonusSpawn > 0) {
                    if(countType(51) + bonusA + bonusB >= bonusSpawn) {
                        bonusMet = 1;
                        if(bonusEnabled && bonusB >= bonusSpawn)
                            bonusBonusMet = 1;
                    } else {
                        anyTarget = 1;
                    }
                }
                // allGoals covers the checkFlag rule, the destroy goal and the platform delivery,
                // each only where it applies.
                if((!checkFlag || wantLock != 0) && (minGoal <= 0 || (goalMet != 0)) && (!bonusEnabled || (bonusBonusMet != 0)))
                    allGoals = 1;
                // allCounts is set when the stage has a decoy or pickup total to keep.
                if(decoyCount > 0 || bonusSpawn > 0)
                    allCounts = 1;
                // wantSuccess means every count target that applies is met.
                if((decoyCount > 0 && (decoyMet != 0) || decoyCount <= 0) && (bonusSpawn > 0 && (bonusMet != 0) || bonusSpawn <= 0))
                    wantSuccess = 1;
                // Stage 5 is chosen in four cases. Not active, with goals and counts met. Active
                // and past the time limit, with both met. Active, within the limit, with no count
                // targets, goals met and not flagA. Active, within the limit, with no repeats
                // left, nothing blocking, both met and not flagA.
                if(!active && (allGoals != 0) && (wantSuccess != 0) || active && (wantFast != 0) && (wantSuccess != 0) && (allGoals != 0) || active && wantFast == 0 && (allCounts == 0) && (allGoals != 0) && !flagA || active && wantFast == 0 && (hasRepeat == 0) && (!hasBlockingSlot()) && (wantSuccess != 0) && (allGoals != 0) && !flagA)
                    wantFail = 1;
                else if(active && (wantFast != 0) && (allGoals == 0))
                    anyTarget = 1;
                // On a boss stage in the lineup phase only the type 29 decides: once none is left
                // the stage completes, otherwise nothing is decided this frame.
                if(autoPlay && Menu.isBossStage(Menu.vars[6], Menu.vars[7], hitCount)) {
                    if(countType(29) == 0) {
                        anyTarget = 0;
                        wantFail = 1;
                    } else {
                        anyTarget = 0;
                        wantFail = 0;
                    }
                }
                // Failure is checked before completion. forceUpdate completes the stage when
                // nothing else decided it, and is then cleared.
                if(anyTarget != 0)
                    setStage(4);
                else
                if(wantFail != 0)
                    setStage(5);
                else
                if(forceUpdate) {
                    setStage(5);
                    forceUpdate = false;
                }
            }
            // frameStep is the step subtracted per tick here and in both countdown tables. When
            // effectTimer crosses zero, weapon takes lastRow once; effectTimer then stays at or below zero
            // until it is set again.
            if(effectTimer > 0 && (effectTimer = (int)(effectTimer - frameStep)) <= 0)
                weapon = lastRow;
            // Each timed pickup counts down by frameStep. When due, it becomes type 54 plus its
            // kind at a random x and a y of 26 to 130 pixels. The counter goes to -1 whether or
            // not a record was free, so each entry is tried once.
            for(int idx = 0; idx < 6; idx++)
                if(counters[idx] != -1) {
                    int countdowns[] = delayCountdowns;
                    countdowns[idx] = (int)(countdowns[idx] - frameStep);
                    if(delayCountdowns[idx] < 0) {
                        int kind = counters[idx];
                        int slot;
                        if((slot = findFreeSlot(false)) != -1) {
                            clearSlot(slot);
                            switch(kind) {
                            case 0:
                                entities[slot] = 54;
                                break;

                            case 1:
                                entities[slot] = 55;
                                break;

                            case 2:
                                entities[slot] = 56;
                                break;

                            case 3:
                                entities[slot] = 57;
                                break;

                            case 4:
                                entities[slot] = 58;
                                break;

                            case 5:
                                entities[slot] = 59;
                                break;

                            case 6:
                                entities[slot] = 60;
                                break;

                            case 7:
                                entities[slot] = 61;
                                break;

                            case 8:
                                entities[slot] = 62;
                                break;
                            }
                            entities[slot + 18] = 39;
                            entities[slot + 25] = 2;
                            entities[slot + 10] = kind;
                            entities[slot + 1] = Trig.randomBelow(0x8000000);
                            entities[slot + 2] = 26 + Trig.randomBelow(105) << 16;
                        }
                        counters[idx] = -1;
                    }
                }

        }
    }

    /**
     * Runs the active2 wave spawners each frame. A spawner fires when it has repeats left and
     * either its countdown has expired or no blocking unit is left; it then reloads its countdown
     * and uses one repeat. Nothing runs in the lineup phase.
     */
    private static void initWaves() {
        if(autoPlay)
            return;
        for(int slot = 0; slot < 8; slot++)
            if(slotKind[slot] != 0) {
                int countdown[] = slotCountdown;
                countdown[slot] = (int)(countdown[slot] - frameStep);
                // Because an empty field counts as due, clearing every blocking unit brings the
                // next wave of every spawner with repeats left at once.
                if(slotRepeat[slot] > 0 && (slotCountdown[slot] <= 0 || !hasBlockingSlot())) {
                    switch(slotKind[slot]) {
                    // Kind 1: a formation of type 15 around a leader placed outside the window,
                    // all facing dir.
                    case 1:
                        {
                            // count is size >> 1, or 1 when that is 0: size 5 gives 2, size 1
                            // gives 1.
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int originX = GameScene.getSpriteDimension(15) << 16;
                            int spacing = GameScene.getSpriteOffsetY(15) << 16;
                            int n = 0;
                            int dir = randomSign();
                            // step grows with the count, and baseY falls between step/4 and 241
                            // pixels less 3/4 of a step, which leaves room for the spread.
                            int step = ((count + 2) / 2 + 2) * spacing;
                            int start;
                            // The leader's x is redrawn until it falls outside the range window,
                            // so the formation starts out of range.
                            int baseY = Trig.randomBelow(0xf10000 - step) + (step >> 2);
                            while(isInRange(start = Trig.randomBelow(0x8000000), baseY)) ;
                            int cur = start;
                            int gap = originX + (originX >> 1);
                            spawnTargeted(start, baseY, dir);
                            // place the rest of the formation alternately above and below the leader
                            while(n < count - 1) {
                                // Followers trail the leader at 1.5 sprite widths per column, two
                                // per column at ±offset/2 around baseY, with offset growing by one
                                // spacing every column. Count 5 gives the leader, then columns
                                // with offsets of 1 and 2 spacings.
                                int offset = ((n + 2) / 2) * spacing;
                                cur += gap * -dir;
                                spawnTargeted(cur, baseY - (offset >> 1), dir);
                                if(++n < count - 1) {
                                    spawnTargeted(cur, baseY + (offset >> 1), dir);
                                    n++;
                                }
                            }
                            break;
                        }

                    // Kind 2: one type 16 in each equal share of the world width, at a random x
                    // within that share. The local named y is the world x and x is the row, 19 to
                    // 189 pixels.
                    case 2:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int stepX = 0x8000000 / count;
                            for(int i = 0; i < count; i++) {
                                int y = stepX * i + Trig.randomBelow(stepX);
                                int x = 19 + Trig.randomBelow(171) << 16;
                                int posY = y;
                                int a1;
                                if((a1 = findFreeSlot(true)) != -1) {
                                    clearSlot(a1);
                                    entities[a1] = 16;
                                    entities[a1 + 1] = posY;
                                    entities[a1 + 2] = x;
                                    entities[a1 + 12] = 2;
                                    entities[a1 + 18] = 14;
                                    entities[a1 + 19] = 1;
                                    entities[a1 + 25] = 1;
                                }
                            }

                            break;
                        }

                    // Kind 3: the same spread for type 17, with 10 hit points.
                    case 3:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int stepX = 0x8000000 / count;
                            for(int i = 0; i < count; i++) {
                                int y = stepX * i + Trig.randomBelow(stepX);
                                int x = Trig.randomRange(6, 171) << 16;
                                int posY = y;
                                int a1;
                                if((a1 = findFreeSlot(true)) != -1) {
                                    clearSlot(a1);
                                    entities[a1] = 17;
                                    entities[a1 + 1] = posY;
                                    entities[a1 + 2] = x;
                                    entities[a1 + 12] = 10;
                                    entities[a1 + 18] = 15;
                                    entities[a1 + 25] = 1;
                                }
                            }

                            break;
                        }

                    // Kind 4 spreads type 18. doubleMode uses size >> 1 and the normal case size
                    // >> 2, so size 8 gives 4 or 2.
                    case 4:
                        if(doubleMode)
                            spawnSpread((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1);
                        else
                            spawnSpread((slotSize[slot] >> 2) != 0 ? slotSize[slot] >> 2 : 1);
                        break;

                    // Kinds 11 and 12 drop type 25 and type 26 from above the field through
                    // spawnParticles.
                    case 11:
                        spawnParticles((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1, 25);
                        break;

                    case 12:
                        spawnParticles((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1, 26);
                        break;

                    // Kind 13: type 27 in equal shares, skipping any whose x falls within three
                    // type-27 widths of the player, so fewer than count may appear.
                    case 13:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int stepX = 0x8000000 / count;
                            for(int i = 0; i < count; i++) {
                                int y = stepX * i + Trig.randomBelow(stepX);
                                int x = 19 + Trig.randomBelow(171) << 16;
                                if(clampedDistance(y, entities[1]) > (GameScene.getSpriteDimension(27) << 16) * 3) {
                                    int posX = x;
                                    int posY = y;
                                    int a1;
                                    if((a1 = findFreeSlot(true)) != -1) {
                                        clearSlot(a1);
                                        entities[a1] = 27;
                                        entities[a1 + 1] = posY;
                                        entities[a1 + 2] = posX;
                                        entities[a1 + 12] = 6;
                                        entities[a1 + 18] = 25;
                                        entities[a1 + 10] = Trig.randomBelow(1);
                                        entities[a1 + 25] = 1;
                                    }
                                }
                            }

                            break;
                        }

                    // Kind 10: a chain of type 24 from world x 0, each 0x444444 to 0x888887 after
                    // the previous, on rows from randomRange(211, 224).
                    case 10:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int prevX = 0;
                            for(int i = 0; i < count; i++) {
                                int x = Trig.randomRange(211, 224) << 16;
                                int nextX;
                                int posY = nextX = prevX + (Trig.randomBelow(0x444444) + 0x444444);
                                int valX = x;
                                int valY = posY;
                                int a1;
                                if((a1 = findFreeSlot(true)) != -1) {
                                    clearSlot(a1);
                                    entities[a1] = 24;
                                    entities[a1 + 1] = valY;
                                    entities[a1 + 2] = valX;
                                    entities[a1 + 12] = 1;
                                    entities[a1 + 18] = 22;
                                    entities[a1 + 25] = 1;
                                    entities[a1 + 15] = 1000;
                                }
                                prevX = nextX;
                            }

                            break;
                        }

                    // Kind 8: a chain of type 22 spaced 0x666666 to 0xCCCCCB apart, each with a
                    // random facing and an 800 ms spawn delay.
                    case 8:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int prevX = 0;
                            for(int i = 0; i < count; i++) {
                                int x = Trig.randomRange(52, 184) << 16;
                                int nextX;
                                int posY = nextX = prevX + (Trig.randomBelow(0x666666) + 0x666666);
                                int valX = x;
                                int valY = posY;
                                int a1;
                                if((a1 = findFreeSlot(true)) != -1) {
                                    clearSlot(a1);
                                    entities[a1] = 22;
                                    entities[a1 + 1] = valY;
                                    entities[a1 + 2] = valX;
                                    entities[a1 + 11] = randomSign();
                                    entities[a1 + 13] = Trig.randomBelow(2);
                                    entities[a1 + 12] = 3;
                                    entities[a1 + 18] = 21;
                                    entities[a1 + 25] = 1;
                                    entities[a1 + 16] = -800;
                                    GameScene.drawSpriteGrid(21, valY, valX, 0x580000 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
                                }
                                prevX = nextX;
                            }

                            break;
                        }

                    // Kind 5: a chain of type 19 spaced 0x800000 to 0xFFFFFF apart (128 to just
                    // under 256 pixels), each with a random re-aim timer below 2400 ms.
                    case 5:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int prevX = 0;
                            for(int i = 0; i < count; i++) {
                                int x = Trig.randomRange(6, 171) << 16;
                                int nextX;
                                int posY = nextX = prevX + (Trig.randomBelow(0x800000) + 0x800000);
                                int valX = x;
                                int valY = posY;
                                int a1;
                                if((a1 = findFreeSlot(true)) != -1) {
                                    clearSlot(a1);
                                    entities[a1] = 19;
                                    entities[a1 + 1] = valY;
                                    entities[a1 + 2] = valX;
                                    entities[a1 + 12] = 6;
                                    entities[a1 + 18] = 17;
                                    entities[a1 + 25] = 1;
                                    entities[a1 + 9] = Trig.randomBelow(2400);
                                    entities[a1 + 14] = 9;
                                }
                                prevX = nextX;
                            }

                            break;
                        }

                    // Kind 6: type 20 at random positions anywhere in the world, each facing a
                    // random way.
                    case 6:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            for(int i = 0; i < count; i++) {
                                int slotY = Trig.randomBelow(0x8000000);
                                int x = Trig.randomRange(19, 138) << 16;
                                int dir;
                                if(Trig.randomBelow(2) == 0)
                                    dir = -1;
                                else
                                    dir = 1;
                                spawnBullet(slotY, x, dir);
                            }

                            break;
                        }
                    }
                    // Any kind, even one with no case, reloads the countdown and uses a repeat.
                    slotCountdown[slot] = slotInterval[slot];
                    slotRepeat[slot]--;
                }
            }

    }

    private static void clearLink(int slot) {
        // Releases whatever the entity at slot carries. The carried entity's link is cleared. If
        // it was being lifted (state 1), it starts falling at 0x272f0 per frame in state 2, or in
        // state 5 when it is above row 120, which the type 8 and type 51 updaters treat as a fatal
        // fall. The releasing entity keeps its own field 13.
        int linked;
        if((linked = entities[slot + 13]) != 0) {
            entities[linked + 13] = 0;
            if(entities[linked + 14] == 1) {
                entities[linked + 14] = 2;
                entities[linked + 6] = 0x272f0;
                if(entities[linked + 2] >> 16 < 120)
                    entities[linked + 14] = 5;
                GameCore.playSound(8);
            }
        }
    }

    public static void resetCounter() {
        // Clears only the held-key mask.
        heldKeys = 0;
    }

    private static void setSpeed(int dir) {
        // Turns the player. Direction 1 or -1 sets baseValue and field 11 of record 0; any other
        // value changes neither.
        if(dir == 1)
            baseValue = 0x300000;
        else
        if(dir == -1)
            baseValue = 0xc00000;
        setSlotFlag(0, dir);
    }

    private static void setSlotFlag(int slot, int dir) {
        // Sets field 11 of the record at slot to 1 or -1; other directions leave it as it is.
        if(dir == 1)
            entities[slot + 11] = 1;
        else
        if(dir == -1)
            entities[slot + 11] = -1;
    }

    private static int findFreeSlot(boolean extended) {
        // Returns the base offset of the first free record from row 1 on, or -1; row 0 is never
        // returned. With extended true the search stops before row 49, so rows 49 to 59 are filled
        // only by callers that pass false.
        for(int i = 1; i < (extended ? 49 : 60); i++) {
            int slot = i * 26;
            if(entities[slot] == 0)
                return slot;
        }

        return -1;
    }

    private static void advanceCounter() {
        // Advances the tick counter whose parity drives out-of-range scheduling.
        advanceTicks++;
    }

    public static boolean isInRange(int from, int pos) {
        // True when x lies strictly inside the range window and y strictly between 0 and 241
        // pixels. When flagG says the window wraps, x matches if it is past leftBound or before
        // rangeEnd.
        if(!flagG) {
            if(pos > 0 && pos < 0xf10000 && from > leftBound && from < rangeEnd)
                return true;
        } else
        // the range wraps around, so either bound may match
        if(pos > 0 && pos < 0xf10000 && (from > leftBound || from < rangeEnd))
            return true;
        return false;
    }

    public static int countType(int type) {
        // Counts records of a type over all 60 rows, row 0 included.
        int count = 0;
        for(int i = 0; i < 60; i++)
            if(entities[i * 26] == type)
                count++;

        return count;
    }

    private static boolean hasBlockingSlot() {
        // True while any unit is alive other than the exempt types: types 8 and 4 in classic mode,
        // and in active2 the goal types 44 to 49 and pickups of type 51. Blob waves and wave
        // spawners treat a false result as a cleared field.
        for(int i = 1; i < 60; i++) {
            int type;
            if(isUnitType(type = entities[i * 26]) && (!active2 && type != 8 && type != 4 || active2 && type != 44 && type != 45 && type != 46 && type != 47 && type != 48 && type != 49 && type != 51))
                return true;
        }

        return false;
    }

    private static int getSpawnDelay() {
        // Type 4 spawn gap: 60000 ms before any have spawned, 15000 ms after 1 to 3, and 5000 ms
        // after 4 or more.
        int delay = 60000;
        if(bonusTime > 0)
            if(bonusTime < 4)
                delay = 15000;
            else
                delay = 5000;
        return delay;
    }

    private static int randomSign() {
        // Returns 1 or -1 with equal chance.
        if(Trig.randomBelow(2) == 0)
            return 1;
        else
            return -1;
    }

    public static int findSlotOfType(int type) {
        // Base offset of the first record of the type, row 0 included, or -1.
        for(int slot = 0; slot < 1560; slot += 26)
            if(entities[slot] == type)
                return slot;

        return -1;
    }

    public static void setEnabled(boolean on) {
        // Sets auto-fire directly.
        active3 = on;
    }

    private static int wrapPosition(int pos) {
        // Wraps a 16.16 world x into the 2048-pixel world. Above 0x8000000 it is reduced modulo
        // the width, exactly 0x8000000 is kept, and a negative value moves up one width: -65536
        // gives 134152192, pixel 2047.
        if(pos > 0x8000000)
            pos %= 0x8000000;
        if(pos < 0)
            pos = (pos + 0x8000000) % 0x8000000;
        return pos;
    }

    private static int angleDelta(int a, int b, int unused) {
        int delta;
        // Signed difference a - b on a ring of 2048, folded into -1024 to 1024: a 10 and b 2040
        // give -2030, folded to 18. The third argument is not read.
        if((delta = a - b) < -1024)
            delta += 2048;
        else
        if(delta > 1024)
            delta = -(2048 - delta);
        return delta;
    }

    private static int wrapCoordinate(int pos, int size) {
        // Wraps y vertically. A negative y goes near the bottom, to 241 pixels less size plus y
        // modulo the field; a y past that limit is reduced modulo the 241-pixel field.
        int limit = 0xf10000 - size;
        if(pos < 0)
            pos = limit + pos % 0xf10000;
        if(pos > limit)
            pos %= 0xf10000;
        return pos;
    }

    private static int clampCoordinate(int pos, int size) {
        // Clamps a centre y so an object of the given height stays inside the 241-pixel field,
        // between size/2 and 241 pixels less size/2. With 2555904 (39 << 16) that range is 1277952
        // to 14516224.
        int half = size >> 1;
        int max = 0xf10000 - half;
        if(pos < half)
            pos = half;
        if(pos > max)
            pos = max;
        return pos;
    }

    /**
     * Layout: byte 0 is 0, bytes 1-5 and 9-16 hold scalars, and writePacked3 fills the gap at 6-8
     * with score. Bytes 17-76 hold the 60 record types, which makes 77 bytes.
     */
    public static void saveState() {
        // loadRecordValue and the resume path may leave the buffer null, so it is reallocated at
        // the record's 77 bytes.
        if(keyCodes == null)
            keyCodes = new byte[77];
        keyCodes[0] = 0;
        keyCodes[1] = Trig.clampSample(waveNumber);
        keyCodes[2] = Trig.clampSample(currentStage);
        keyCodes[3] = Trig.clampSample(health);
        keyCodes[4] = Trig.clampSample(lives);
        keyCodes[5] = Trig.clampSample(bombCount);
        keyCodes[9] = Trig.clampSample(bonusTime);
        Menu.writePacked3(keyCodes, 6, 3, score);
        keyCodes[10] = Trig.clampSample(Menu.vars[6]);
        keyCodes[11] = Trig.clampSample(Menu.vars[7]);
        keyCodes[12] = Trig.clampSample(hitCount);
        keyCodes[13] = Trig.clampSample(layout);
        keyCodes[14] = Trig.clampSample(mirror ? 1 : 0);
        keyCodes[15] = Trig.clampSample(mode);
        keyCodes[16] = Trig.clampSample(autoPlay ? 1 : 0);
        // Only field 0 of each record is stored, cut to a byte; resume rebuilds everything else
        // through initLevel2.
        for(int i = 0; i < 60; i++)
            keyCodes[i + 17] = (byte)entities[i * 26];

        int packed;
        // A mode code of -1 means the mode keeps no save, and nothing is written.
        if((packed = Menu.modeCode(Menu.vars[5])) != -1) {
            ImageUtil.writeRecord(packed, keyCodes);
        }
    }

    // Entity table and game flow. Each of the 60 entities takes 26 ints in entities[]:
    // [0] type, [1] x and [2] y in 16.16 fixed point, [12] hit points, [13] linked entity, [15] timer.
    public static int loadRecordValue() {
        // Reads the current mode's saved record and returns its mode byte at offset 15, or 0 when
        // there is no record or byte 0 is not 0. keyCodes is replaced by what was read, or by
        // null.
        keyCodes = null;
        int mode;
        if ((mode = Menu.modeCode(Menu.vars[5])) != -1)
            keyCodes = ImageUtil.readRecord(mode);
        if (keyCodes == null)
            return 0;

        if (keyCodes[0] != 0)
            return 0;
        return Trig.unsignedByte(keyCodes[15]);
    }

    private static void spawnWave2() {
        // Releases all remaining blob waves at once, turns every type 2 into type 3, and moves
        // each unit, type 8 included, to a random spot outside the range window. It runs when a
        // level starts without type 8 and when the last type 8 dies.
        int shipHeightFixed = GameScene.getSpriteOffsetY(ENTITY_TYPE_SHARK) << 16;
        while (health > 0) {
            spawnWave();
            health--;
        }
        for (int i = 1; i < entityCount; i++) {
            int idx;
            if (entities[idx = i * entityStride] == ENTITY_TYPE_SHARK)
                entities[idx] = ENTITY_TYPE_DIVER;
            if (isUnitType(entities[idx])) {
                do {
                    entities[idx + 1] = Trig.randomBelow(1 << 27);
                    // The do-while redraws until the spot is out of range; y is clamped with the
                    // type 2 height for every type.
                    entities[idx + 2] = clampCoordinate(Trig.randomBelow(241 << 16), shipHeightFixed);
                } while (isInRange(entities[idx + 1], entities[idx + 2]));

            }
        }
    }

    private static void initLevel2() {
        // Places the player and every surviving entity type at the start of a classic level or a
        // new life. It frees types 9, 11 and 4, centres the player facing positive x, lays out
        // types 8, 2, 3, 6, 5 and 7 in their patterns, moves entities away from the start
        // position, gives every unit an 800 ms spawn delay and ends in STAGE_PLAY.
        int previous = 0;
        GameScene.clear();
        clearEntitiesOfType(ENTITY_TYPE_AMMRUN);
        clearEntitiesOfType(ENTITY_TYPE_AMMDROP);
        clearEntitiesOfType(ENTITY_TYPE_GUNBOAT);
        setSpeed(1);
        bonus = baseValue;
        entities[0] = ENTITY_TYPE_PLAYER;
        entities[2] = 0;
        // 240 << 15 is 120 << 16, the middle row of the field.
        entities[2] = 240 << 15;
        if (active2) {
            entities[18] = 0;
            entities[25] = 2;
        }
        GameScene.updateCamera();
        // Type 8 goes on row 223, from a random x, each 64 to 319 pixels after the previous.
        int asteroidX = Trig.randomBelow(1 << 27);
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_POWERUP) {
                spawnDebris(idx, asteroidX, 223 << 16);
                asteroidX += Trig.randomBelow(256 << 16) + (64 << 16);
                asteroidX = wrapPosition(asteroidX);
            }
        }
        // Types 2 and 3 become blobs on row 33, spaced 13421772 to 26843543 apart from world x 0
        // onward; spawnBlob links each to a free type 8.
        int sharkY = 33 << 16;
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_SHARK || type == ENTITY_TYPE_DIVER) {
                int xSpacing = Trig.randomBelow(13421772);
                xSpacing += 13421772;
                previous += xSpacing;
                spawnBlob(idx, previous, sharkY);

            }
        }
        int torpedoX = Trig.randomBelow(1 << 27);
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_TORPEDO) {
                spawnSmoke(idx, torpedoX);
                torpedoX += (32 << 16) + Trig.randomBelow(32 << 16);
            }
        }
        // Bombers form one flock from world x 2^27, three sprite widths apart. baseBombers is at
        // least 3 and at least the bomber count; the bomber that takes it to 0 starts a new flock
        // at (flockX + 2^27) >> 1 with a new direction. With 3 or fewer bombers that is the third,
        // with more it is the last.
        int numBombers = countType(ENTITY_TYPE_BOMBER);
        int baseBombers = 3;
        if (numBombers > baseBombers)
            baseBombers = numBombers;
        int flockX = 1 << 27;
        int flockSpread = GameScene.getSpriteDimension(ENTITY_TYPE_BOMBER) << 16;
        int mirror = randomSign();
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_BOMBER) {
                if (baseBombers > 0) {
                    baseBombers--;
                    if (baseBombers <= 0) {
                        flockX = wrapPosition(flockX + (1 << 27) >> 1);
                        mirror = randomSign();
                    }
                }
                spawnBurst(idx, flockX, mirror);
                flockX = wrapPosition(flockX + flockSpread * 3);
            }
        }
        // Mines are split into groups of 4 to 6, each centred on its own random x and y. With 9
        // mines, a group of 5 takes mines 5 to 9 of the scan, then a group of 4 takes mines 1 to
        // 4.
        int mines = countType(ENTITY_TYPE_MINE);
        while (mines > 0) {
            int numMines = 4 + Trig.randomBelow(3);
            if (numMines > mines)
                numMines = mines;
            mines -= numMines;
            int mineGroupX = wrapPosition(Trig.randomBelow(1 << 27));
            int groupMirror = Trig.randomBelow(241 << 16);
            // Each group places only its own numMines mines, the ones counted from mines on.
            int mine = 0;
            for (int i = 1; i < entityCount; i++) {
                int idx;
                int type = entities[idx = i * entityStride];
                if (type == ENTITY_TYPE_MINE && mine++ >= mines && mine <= mines + numMines)
                    spawnArc(idx, mineGroupX, groupMirror);
            }
        }
        // Any entity within four player widths of GameScene.playerXTelegraph, measured on the 2048
        // ring, is moved 176 pixels further along.
        for (int i = 1; i < entityCount; i++) {
            int idx;
            if (entities[idx = i * entityStride] != ENTITY_TYPE_OFFSCREEN) {
                int entityCameraX = entities[idx + 1] >> 16;
                int correctDist;
                if ((correctDist = angleDelta(GameScene.playerXTelegraph, entityCameraX, 2048)) < 0)
                    correctDist = -correctDist;
                if (correctDist < GameScene.playerWidth << 2) {
                    entities[idx + 1] += 176 << 16;
                    entities[idx + 1] = wrapPosition(entities[idx + 1]);
                }
            }
        }
        // Every unit in the scan gets an 800 ms spawn delay and an appearance effect by type;
        // types 8 and 43 get the delay but no effect.
        for (int i = 0; i < entityCount; i++) {
            int idx;
            if (isUnitType(entities[idx = i * entityStride])) {
                entities[idx + 16] = -800;
                int spriteId;
                int type = entities[idx];
                int x = entities[idx + 1];
                int y = entities[idx + 2];
                switch (type) {
                    case ENTITY_TYPE_SHARK: {
                        spriteId = 0;
                        break;
                    }
                    case ENTITY_TYPE_DIVER: {
                        spriteId = 34;
                        break;
                    }
                    case ENTITY_TYPE_GUNBOAT: {
                        spriteId = 38;
                        break;
                    }
                    case ENTITY_TYPE_BOMBER: {
                        spriteId = 22;
                        break;
                    }
                    case ENTITY_TYPE_TORPEDO: {
                        spriteId = 53;
                        break;
                    }
                    case ENTITY_TYPE_MINE: {
                        spriteId = 69;
                        break;
                    }
                    default:
                        spriteId = -1;
                }
                if (spriteId >= 0)
                    GameScene.drawSpriteGrid(spriteId, x, y, -5767168, 0, 16, false, 0);
            }
        }
        setStage(STAGE_PLAY);
    }

    private static void setEntityTimer(int slot) {
        // Reloads field 15, the fire interval in milliseconds, by type, drawing a fresh value for
        // the random ranges. SHIP3 and unlisted types keep their value. The saucer's interval
        // comes from cooldownTable, which exists only in active2.
        switch (entities[slot]) {
            case ENTITY_TYPE_SHARK: {
                entities[slot + 15] = 2000;
                break;
            }
            case ENTITY_TYPE_DIVER: {
                entities[slot + 15] = 500;
                break;
            }
            case ENTITY_TYPE_GUNBOAT: {
                entities[slot + 15] = 500 + Trig.randomBelow(500);
                break;
            }
            case ENTITY_TYPE_BOMBER: {
                entities[slot + 15] = Trig.randomBelow(2000);
                break;
            }
            case ENTITY_TYPE_MINE: {
                entities[slot + 15] = 800 + Trig.randomBelow(800);
                break;
            }
            case ENTITY_TYPE_TURRET: {
                entities[slot + 15] = 2000;
                break;
            }
            case ENTITY_TYPE_SHIP2: {
                entities[slot + 15] = 1500;
                break;
            }
            case ENTITY_TYPE_BOSS: {
                entities[slot + 15] = 500;
                break;
            }
            case ENTITY_TYPE_EXMIS: {
                entities[slot + 15] = 2000;
                break;
            }
            case ENTITY_TYPE_ASTEROID: {
                entities[slot + 15] = 1000;
                break;
            }
            case ENTITY_TYPE_SHIP3: {
                break;
            }
            case ENTITY_TYPE_SAUCER: {
                entities[slot + 15] = cooldownTable[Menu.vars[6]];
                break;
            }
            case ENTITY_TYPE_EXLOW: {
                entities[slot + 15] = 1000;
                break;
            }
            case ENTITY_TYPE_EXLOW2: {
                entities[slot + 15] = 1000;
                break;
            }
        }
    }

    private static void linkEntity(int index, int typeToLink) {
        // Pairs the record at index with the first record of typeToLink whose link is 0, writing
        // each one's base offset into the other's field 13. With none free, index's link becomes
        // 0, which is also how every reader tests for no link.
        for (int i = 0; i < entityCount; i++) {
            int ind = i * entityStride;
            if (entities[ind] == typeToLink) {
                if (entities[ind + 13] == 0) {
                    entities[ind + 13] = index;
                    entities[index + 13] = ind;
                    return;
                }
            }

        }
        entities[index + 13] = 0;
    }

    private static void computeFacing(int slot) {
        // Aims an entity at the player along one axis. While their horizontal spans do not
        // overlap, it moves sideways at 481488 toward the player's centre and faces that way; once
        // they overlap, it moves vertically at 519955 toward the player's centre row.
        int type = entities[slot];
        int playerX = entities[1];
        int playerY = entities[2];
        int x = entities[slot + 1];
        int y = entities[slot + 2];
        int playerWidth = GameScene.playerWidth << 16;
        int playerHeight = GameScene.playerHeight << 16;
        int width = GameScene.getSpriteDimension(type) << 16;
        int height = GameScene.getSpriteOffsetY(type) << 16;
        entities[slot + 5] = 0;
        entities[slot + 6] = 0;
        int horizontalSpeed = 458807 + 22681;
        int verticalSpeed = 519955;
        if (x + width < playerX || x > playerX + playerWidth) {
            if (playerX + (playerWidth >> 1) < x + (width >> 1)) {
                entities[slot + 11] = -1;
                entities[slot + 5] = -horizontalSpeed;
            } else {
                entities[slot + 11] = 1;
                entities[slot + 5] = horizontalSpeed;
            }
        } else if (playerY + (playerHeight >> 1) < y + (height >> 1))
            entities[slot + 6] = -verticalSpeed;
        else
            entities[slot + 6] = verticalSpeed;

    }

    /**
     * The value is 100 per wave plus 100: waveNumber 0 gives 100, 4 gives 500. It is capped at
     * 500 above 4.
     */
    public static int getPointsForLevel() {
        if (waveNumber <= 4)
            return 100 * (waveNumber + 1);
        return 500;
    }

    private static boolean isUnitType(int type) {
        // Types that count as units, the set depending on the mode. Bombs, shots and ramming
        // damage them, and hasBlockingSlot checks them to tell whether the field is clear.
        if (!active2 && (type == ENTITY_TYPE_SHARK || type == ENTITY_TYPE_DIVER || type == ENTITY_TYPE_GUNBOAT || type == ENTITY_TYPE_BOMBER || type == ENTITY_TYPE_TORPEDO || type == ENTITY_TYPE_MINE || type == ENTITY_TYPE_POWERUP || type == 43) || active2 && (type == ENTITY_TYPE_SHIP2 || type == ENTITY_TYPE_BOSS || type == ENTITY_TYPE_MISSILE || type == ENTITY_TYPE_ASTEROID || type == ENTITY_TYPE_EXLOW2 || type == 51 || type == ENTITY_TYPE_BOSSADD || type == ENTITY_TYPE_EXMIS || type == ENTITY_TYPE_TURRET || type == ENTITY_TYPE_EXLOW
                || type == ENTITY_TYPE_EXPL3 || type == ENTITY_TYPE_SAUCER || type == 44 || type == 45 || type == 46 || type == 47 || type == 48 || type == 49 || type == 26 || type == 25 || type == 27))
            return true;
        return false;
    }

    public static void setStage(int stage) {

        // currentStage is set before the switch, so the completion check below sees the new stage.
        currentStage = stage;
        switch (stage) {
            case STAGE_PLAY: {

                // The play soft keys are set and the method returns unless Menu.subMode is 6 or 7.
                if (Menu.subMode != 6 && Menu.subMode != 7) {
                    Menu.setMenuIcons(6, 178);
                    return;
                }

                break;
            }
            // The tally scores one batch of points for each type 8 still alive, starting from
            // lastSlot.
            case STAGE_TALLY: {
                tallyCount = lastSlot;
                phaseTimer = 100;
                Menu.setMenuIcons(5, 6);
                break;
            }
            // Game over deletes the mode's saved record.
            case STAGE_GAME_OVER: {
                int levelCode = Menu.modeCode(Menu.vars[5]);
                ImageUtil.releaseLevelData(levelCode);
                Menu.setMenuIcons(5, 6);
                break;
            }
            // 2500 ms before updateFrame restarts the level or ends the game.
            case STAGE_SHIP_LOST: {
                phaseTimer = 2500;
                // The mode's save is deleted here only while lives is negative.
                if (lives < 0) {
                    int levelCode = Menu.modeCode(Menu.vars[5]);
                    ImageUtil.releaseLevelData(levelCode);
                }
                break;
            }
            case STAGE_COMPLETE:
            case STAGE_FAILED: {
                GameCore.vibrate(500);
                GameCore.resetKeys();
                // STAGE_FAILED shares this branch. Only STAGE_COMPLETE unlocks, and only when
                // forceUpdate is off.
                if (currentStage == STAGE_COMPLETE && !forceUpdate)
                    Menu.unlockItem(Menu.vars[6], Menu.vars[7], hitCount);
                break;
            }
            default:
                break;
        }

    }

    public static boolean isReadyToFinish() {
        // True on a boss stage that is not in its lineup phase, once Menu.countStars reports at
        // least one star for the level.
        if (Menu.isBossStage(Menu.vars[6], Menu.vars[7], hitCount) && !autoPlay && Menu.countStars(Menu.vars[6], Menu.vars[7]) > 0) {
            return true;
        }
        return false;
    }

    public static void resetGame() {
        // Switches an active2 stage into its lineup phase. Every unit takes 255 damage through
        // updateEntity, so death effects run; types 25 and 26 survive with 1 hit point because
        // autoPlay is still false during the loop. Then the lineup spawns, the player gets 60 hit
        // points, and the timed effects and flags reset.
        setStage(STAGE_PLAY);
        for (int i = 1; i < entityCount; ++i) {
            int idx;
            int ty;
            if ((ty = entities[idx = i * entityStride]) != ENTITY_TYPE_OFFSCREEN) {
                if (isUnitType(ty)) {
                    updateEntity(idx, 255, false);
                }

            }

        }

        spawnLineup();
        autoPlay = true;
        entities[12] = 60;
        flagD = false;
        allowFlash = false;
        lastRow = 0;
        burstTimer = 0;
        effectTimer = 0;
        money = 0;
        Menu.setNavTarget(hitCount, 3);
        // Both GameScene flags are cleared so updateFrame runs again.
        GameScene.pendingRestart = GameScene.pendingMenu = false;
    }

    private static int computeScaledOffset(int angle, int radius, int scale) {
        // Vertical offset for wave paths. The sine table is indexed by the x pixel times scale /
        // 1024, masked to 512 steps, and multiplied by radius * 120 >> 10; the result is cut to
        // whole pixels. Radius 256 gives a factor of 30, so the offset is 30 times the table value
        // >> 16.
        int sine = Trig.sinTable[(angle >> 16 & 511) * scale >> 10 & 0x1FF];
        return (radius * 120 >> 10) * sine >> 16 << 16;
    }

    // Applies damage to an entity; when its hit points run out it is destroyed with its effects and score.
    private static void updateEntity(int slot, int damage, boolean chain) {
        if (!active2 || !active2 || entities[slot] != ENTITY_TYPE_PLAYER || burstTimer != 10) {
            // In active2 a type 29 outside the range window takes no damage.
            if (active2 && entities[slot] == ENTITY_TYPE_EXPL3 && !isInRange(entities[slot + 1], entities[slot + 2]))
                return;
            entities[slot + 12] -= damage;
        }
        // A survivor in active2 shows hit particles: 3 for the player, type 29 and types 44 to 49,
        // and 1 for the other listed units.
        if (active2 && entities[slot + 12] > 0) {
            switch (entities[slot]) {
                case ENTITY_TYPE_PLAYER:
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 3);
                    break;
                case ENTITY_TYPE_SHIP2:
                case ENTITY_TYPE_BOSS:
                case ENTITY_TYPE_MISSILE:
                case ENTITY_TYPE_ASTEROID:
                case ENTITY_TYPE_BOSSADD:
                case ENTITY_TYPE_EXMIS:
                case ENTITY_TYPE_TURRET:
                case ENTITY_TYPE_EXLOW:
                case ENTITY_TYPE_EXLOW2:
                case 51:
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 1);
                    break;
                case ENTITY_TYPE_EXPL3:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 3);
                    break;
                default:
                    break;
            }
        }
        // At 0 or below the entity dies. Most types add score or effects and have their record
        // freed at the end; the player, types 25 and 26 outside the lineup, and saucers return
        // early and keep their record.
        if (entities[slot + 12] <= 0) {
            int dx = 5767168 * (Trig.randomBelow(3) - 1);
            int dy = 7897088 * (Trig.randomBelow(3) - 1);
            switch (entities[slot]) {
                // The player's record is never freed here. Classic mode only scores 25 and plays
                // effects; active2 shows the explosion and fails the stage.
                case ENTITY_TYPE_PLAYER:
                    addScore(25);
                    GameCore.playSound(15);
                    GameCore.vibrate(500);
                    if (active2) {
                        GameScene.setEffectMode(1);
                        GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 24);
                        setStage(STAGE_FAILED);
                    }
                    return;
                case ENTITY_TYPE_SHARK:
                    clearLink(slot);
                    GameScene.drawSpriteGrid(34, entities[slot + 1], entities[slot + 2], dx, dy, 16, true, 0);
                    addScore(150);
                    GameCore.playSound(11);
                    break;
                case ENTITY_TYPE_DIVER:
                    GameScene.drawSpriteGrid(0, entities[slot + 1], entities[slot + 2], dx, dy, 16, true, 0);
                    addScore(150);
                    break;
                case ENTITY_TYPE_GUNBOAT:
                    GameScene.drawSpriteGrid(38, entities[slot + 1], entities[slot + 2], dx, dy, 16, true, 0);
                    addScore(200);
                    GameCore.playSound(3);
                    break;
                case ENTITY_TYPE_BOMBER:
                    GameScene.drawSpriteGrid(28, entities[slot + 1], entities[slot + 2], dx, dy, 16, true, 0);
                    addScore(250);
                    GameCore.playSound(4);
                    break;
                // Type 6 scores 1000 and releases 4 to 6 mines at its spot while fewer than 20
                // mines exist. A chained blast, from a bomb, destroys each new mine at once.
                case ENTITY_TYPE_TORPEDO: {
                    addScore(1000);
                    int x = entities[slot + 1];
                    int y = entities[slot + 2];
                    int toSpawn = 4 + Trig.randomBelow(3);
                    int mineCount = 0;
                    for (int i = 1; i < entityCount; i++) {
                        if (entities[i * entityStride] == ENTITY_TYPE_MINE)
                            mineCount++;
                    }
                    for (int spawned = 0; spawned < toSpawn && mineCount < 20; mineCount++, spawned++) {
                        int newSlot;
                        if ((newSlot = spawnArc(findFreeSlot(true), x, y)) >= 0 && chain)
                            updateEntity(newSlot, 999, false);
                    }
                    GameCore.playSound(19);
                    GameScene.drawSpriteGrid(53, entities[slot + 1], entities[slot + 2], dx, dy, 16, true, 0);
                    GameCore.playSound(14);
                    break;
                }
                case ENTITY_TYPE_MINE:
                    GameScene.drawSpriteGrid(71, entities[slot + 1], entities[slot + 2], 0, 0, 32, true, 0);
                    GameScene.drawSpriteGrid(71, entities[slot + 1], entities[slot + 2], 0, 0, 32, true, 0);
                    addScore(150);
                    GameCore.playSound(17);
                    break;
                // Type 8: its carrier is re-linked to another unlinked type 8. If it was the last
                // one, the post-wave effect starts for 1800 ms and spawnWave2 moves the remaining
                // units away.
                case ENTITY_TYPE_POWERUP: {
                    int linked = entities[slot + 13];
                    if (linked != 0) {
                        entities[linked + 14] = 0;
                        linkEntity(linked, ENTITY_TYPE_POWERUP);
                    }
                    if (--lastSlot <= 0) {
                        specialCooldown = 1800;
                        burstTimer = 30;
                        fadeColor = -16777216;
                        spawnWave2();
                        int pieces = Trig.randomBelow(3) + 1;
                        for (int i = 0; i < pieces; i++) {
                            GameScene.drawSpriteGrid(89, Trig.randomBelow(176) << 16, Trig.randomBelow(75) + 155 + 59 << 16, 0, 0, 16, true, 3);
                        }
                        GameCore.playSound(5);
                    }
                    break;
                }
                case ENTITY_TYPE_SHIP2:
                case ENTITY_TYPE_BOSS:
                case ENTITY_TYPE_MISSILE:
                case ENTITY_TYPE_BOSSADD:
                case ENTITY_TYPE_EXMIS:
                case ENTITY_TYPE_TURRET:
                case ENTITY_TYPE_EXLOW:
                case ENTITY_TYPE_EXLOW2:
                    GameCore.playSound(11);
                    GameScene.setEffectMode(0);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 6);
                    break;
                case ENTITY_TYPE_ASTEROID:
                    clearLink(slot);
                    GameCore.playSound(11);
                    GameScene.setEffectMode(0);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 6);
                    break;
                // Outside the lineup phase types 25 and 26 cannot die; they stay at 1 hit point.
                case 25:
                case 26:
                    if (!autoPlay) {
                        entities[slot + 12] = 1;
                        return;
                    }
                    GameScene.setEffectMode(0);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 12);
                    break;
                case 27:
                    GameCore.playSound(17);
                    GameScene.setEffectMode(0);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 12);
                    break;
                // A saucer does not die from damage; it goes only when a type 29 dies.
                case ENTITY_TYPE_SAUCER:
                    entities[slot + 12] = 1;
                    return;
                // The type 29 leader's death frees every type 28 record, with particles at each.
                case ENTITY_TYPE_EXPL3:
                    GameCore.playSound(4);
                    GameScene.setEffectMode(1);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 6);
                    while (findSlotOfType(ENTITY_TYPE_SAUCER) != -1) {
                        int saucer = findSlotOfType(ENTITY_TYPE_SAUCER);
                        GameScene.spawnParticles(entities[saucer + 1], entities[saucer + 2], 6);
                        entities[saucer] = 0;
                    }
                    break;
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    GameCore.playSound(4);
                    GameScene.setEffectMode(1);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 12);
                    break;
                case 51: {
                    int linked = entities[slot + 13];
                    if (linked != 0) {
                        entities[linked + 14] = 0;
                        linkEntity(linked, 51);
                    }
                    GameCore.playSound(8);
                    GameScene.setEffectMode(0);
                    GameScene.spawnParticles(entities[slot + 1], entities[slot + 2], 6);
                    break;
                }
                default:
                    break;
            }
            entities[slot] = 0;
        }
    }

    // Shortest distance between two positions on the wrapping world.
    private static int clampedDistance(int from, int to) {
        int delta;
        if ((delta = to - from) < 0)
            delta = -delta;
        // Example: pixels 10 and 2040 are 2030 apart directly and 18 apart around the edge, so 18
        // << 16 is returned.
        int wrapped = (1 << 27) - delta;
        return delta <= wrapped ? delta : wrapped;
    }

    // Part of the game state class. This file holds the input handling, collision checks,
    // spawning and bookkeeping routines. The members below are declared in other parts of
    // the class and are used here:
    //   private static final int[][] presetTable
    //   private static int findFreeSlot(boolean aimed)
    //   private static void clearSlot(int slot)
    //   private static int angleDelta(int a, int b, int c)
    //   public static boolean isInRange(int a, int b)
    //   private static int randomSign()
    //   public static int findSlotOfType(int type)
    //   private static void linkEntity(int slot, int target)
    //   private static void spawnBurst(int a, int b, int c)
    //   private static void spawnBeam(int x, int y, boolean flag)
    //   private static int clampedDistance(int a, int b)
    //   private static void spawnSmoke(int x, int y)
    //   private static void spawnFollower(int slot, int value)
    //   private static void spawnMarker(int x, int y)
    //   private static void updateEntity(int slot, int value, boolean flag)
    //   private static boolean isUnitType(int type)
    //   public static void setStage(int stage)
    //   private static void spawnSpark()
    //   private static void spawnLineup()
    //   private static void spawnHud()
    //   private static int spawnArc(int a, int b, int c)
    public static void onInput(int code) {
        // Each row of presetTable is a key sequence; completing one triggers its action
        for (int i = 0; i < 25; ++i) {
            // A matching code advances that row's cursor, and a completed row resets it and runs
            // its action. A mismatch resets the cursor without testing the code against the row's
            // first entry, so the code that breaks a sequence never starts a new one.
            if (presetTable[i][angleTable[i]] == code) {
                ++angleTable[i];
                if (angleTable[i] != presetTable[i].length)
                    continue;
                angleTable[i] = 0;
                switch (i) {
                case 0:
                    // Row 0 toggles loaded, the no-damage switch.
                    loaded = !loaded;
                    break;
                case 1:
                    // Row 1 ends the stage: through Menu in active2, otherwise into the tally.
                    if (active2) {
                        Menu.chooseAction();
                        break;
                    }
                    setStage(1);
                    break;
                case 2:
                    setStage(2);
                    break;
                case 3:
                    spawnSpark();
                    break;
                case 4:
                    spawnBurst(findFreeSlot(true), 1024 << 16, 1);
                    break;
                case 5:
                    spawnSmoke(findFreeSlot(true), 1024 << 16);
                    break;
                case 6:
                    spawnArc(findFreeSlot(true), entities[1] + (88 << 16), entities[2]);
                    break;
                case 7:
                    for (int i1 = 1; i1 < 60; ++i1) {
                        int i2 = i1 * 26;
                        if (entities[i2] != 8)
                            continue;
                        updateEntity(i2, 999, false);
                    }
                    break;
                case 8:
                    GameScene.drawSpriteGrid(89, Trig.randomBelow(176) << 16, (155 + Trig.randomBelow(75)) << 16, 0, 0, 16, true, 3);
                    break;
                case 9:
                    Menu.setNavTarget(186, 0);
                    break;
                case 10:
                    // Row 10 frees the type 29 in the lineup phase, and otherwise completes the
                    // stage.
                    if (autoPlay) {
                        if (findSlotOfType(29) != -1) {
                            entities[findSlotOfType(29)] = 0;
                        }
                        break;
                    }
                    setStage(5);
                    break;
                case 11:
                    setStage(4);
                    break;
                case 12:
                    spawnLineup();
                    break;
                case 13:
                    setEffect(0);
                    break;
                case 14:
                    setEffect(1);
                    break;
                case 16:
                    setEffect(3);
                    break;
                case 17:
                    setEffect(4);
                    break;
                case 18:
                    setEffect(5);
                    break;
                case 19:
                    setEffect(6);
                    break;
                case 20:
                    setEffect(7);
                    break;
                case 21:
                    setEffect(8);
                    break;
                case 22:
                    addScore(5000);
                    break;
                case 23:
                    if (active2) {
                        spawnBeam(entities[1] + (88 << 16), (40 << 16) + entities[2], true);
                    } else {
                        spawnBlob(findFreeSlot(true), entities[1] + (88 << 16), entities[2]);
                    }
                    break;
                case 24:
                    GameCore.showFps = !GameCore.showFps;
                }
                continue;
            }
            angleTable[i] = 0;
        }
    }

    private static void setEffect(int v) {
        // Gives weapon v for 20000 ms; tickSlots restores lastRow when the time runs out.
        weapon = v;
        effectTimer = 20000;
    }

    private static void checkCollisions() {
        // Tests every active entity against every other record each frame. Only the player, shots
        // and a few other listed types act as the first party, and only once past their spawn
        // delay. Pairs closer than 44 pixels across and 24 down get a box test repeated over 1, 4
        // or 16 sub-steps, and the first overlap calls interact once for that pair.
        for (int a = 0; a < 60; ++a) {
            int ebase = a * 26;
            int slotType = entities[ebase];
            // The first party must be one of the listed types and must have finished its spawn
            // delay.
            if (slotType != 1 && slotType != 10 && slotType != 32 && slotType != 33 && slotType != 35 && slotType != 36 && slotType != 37 && slotType != 38 && slotType != 39 && slotType != 40 && slotType != 63 && slotType != 41 && slotType != 42 && slotType != 47 && slotType != 48 && slotType != 49 && slotType != 19 && slotType != 20 || entities[ebase + 16] < 0)
                continue;
            int abase = ebase;
            int type = entities[abase];
            for (int b = 1; b < 60; ++b) {
                int bbase = b * 26;
                int otherType = entities[bbase];
                // Skipped pairs: empty records, self, two of the same type (except 19 and 20), and
                // in active2 the player against types 10, 32, 33, 35, 37 to 40, 42 and 63.
                if (otherType == 0 || type == otherType && type != 19 && type != 20 || abase == bbase || active2 && abase == 0 && (otherType == 10 || otherType == 32 || otherType == 33 || otherType == 35 || otherType == 37 || otherType == 38 || otherType == 39 || otherType == 40 || otherType == 42 || otherType == 63))
                    continue;
                boolean ignore = false;
                boolean inRange = isInRange(entities[bbase + 1], entities[bbase + 2]);
                // For the listed second-party types, being outside the range window rules the pair
                // out entirely.
                switch (otherType) {
                default:
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 43:
                case 53:
                    if (!inRange) {
                        ignore = true;
                    }
                    break;
                }
                // Out-of-range entities are only tested on every other tick
                if (!ignore && (inRange || (advanceTicks & 1) == 1)) {
                    // Distance check in pixels, with the horizontal part measured on the 2048
                    // ring.
                    int diffX = angleDelta(entities[abase + 1] >> 16, entities[bbase + 1] >> 16, 2048);
                    int diffY = (entities[abase + 2] >> 16) - (entities[bbase + 2] >> 16);
                    if (((diffX < 0) ? (-diffX) : diffX) < 44 && ((diffY < 0) ? (-diffY) : diffY) < 24) {
                        int widthA = GameScene.getSpriteDimension(type) << 16;
                        int heightA = GameScene.getSpriteOffsetY(type) << 16;
                        // Boxes start from the previous position in fields 3 and 4, less half the
                        // size; an x past 128 << 20, the world width, is wrapped.
                        int leftA = entities[abase + 3] - (widthA >> 1);
                        if (leftA > 128 << 20) {
                            leftA %= 128 << 20;
                        }
                        int topA = entities[abase + 4] - (heightA >> 1);
                        // Against pickups 54 to 62 the player uses its active2 sprite size.
                        if (active2 && abase == 0 && (otherType == 55 || otherType == 60 || otherType == 56 || otherType == 58 || otherType == 54 || otherType == 57 || otherType == 61 || otherType == 62 || otherType == 59)) {
                            widthA = GameScene.enhancedsprites[0] << 16;
                            heightA = GameScene.enhancedsprites[1] << 16;
                            leftA = entities[abase + 3] - (widthA >> 1);
                            if (leftA > 128 << 20) {
                                leftA %= 128 << 20;
                            }
                            topA = entities[abase + 4] - (heightA >> 1);
                        }
                        int widthB = GameScene.getSpriteDimension(otherType) << 16;
                        int heightB = GameScene.getSpriteOffsetY(otherType) << 16;
                        int leftB = entities[bbase + 3] - (widthB >> 1);
                        if (leftB > 128 << 20) {
                            leftB %= 128 << 20;
                        }
                        int topB = entities[bbase + 4] - (heightB >> 1);
                        // Fast entities are swept in several sub-steps
                        int shift = 0;
                        // Type 10 uses 16 sub-steps and type 32 uses 4. Each step adds 1/16 or 1/4
                        // of the stored difference between the previous and current positions.
                        switch (type) {
                        default:
                            break;
                        case 10:
                            shift = 4;
                            break;
                        case 32:
                            shift = 2;
                        }
                        int stepAX = entities[abase + 3] - entities[abase + 1];
                        int stepAY = entities[abase + 4] - entities[abase + 2];
                        int stepBX = entities[bbase + 3] - entities[bbase + 1];
                        int stepBY = entities[bbase + 4] - entities[bbase + 2];
                        if (shift > 0) {
                            // The shift divides the magnitude and restores the sign, so the
                            // division rounds toward zero for both signs.
                            stepAX = (stepAX < 0) ? (-(stepAX = -stepAX >> shift)) : (stepAX >> shift);
                            stepAY = (stepAY < 0) ? (-(stepAY = -stepAY >> shift)) : (stepAY >> shift);
                            stepBX = (stepBX < 0) ? (-(stepBX = -stepBX >> shift)) : (stepBX >> shift);
                            stepBY = (stepBY < 0) ? (-(stepBY = -stepBY >> shift)) : (stepBY >> shift);
                        }
                        for (int step = 0; step < (1 << shift); ++step) {
                            leftA += stepAX;
                            topA += stepAY;
                            leftB += stepBX;
                            topB += stepBY;
                            if (leftA + widthA >= leftB && leftA <= leftB + widthB && topA <= topB + heightB && topA + heightA >= topB) {
                                interact(abase, bbase);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void interact(int a, int b) {
        // Resolves one contact between records a and b, with a as the first party from
        // checkCollisions. Classic mode handles only the player and type 10 shots; active2 handles
        // the player, targets 47 to 49, types 19 and 20, player weapons, type 63 and type 42.
        if (!active2) {
            int spriteA = entities[a];
            int spriteB = entities[b];

            switch (spriteA) {
                case 1:
                    // Touching a type 43 marks it 1; its updater turns that into 2 once contact
                    // ends.
                    if (spriteB == 43) {
                        if (entities[b + 13] == 0) {
                            entities[b + 13] = 1;
                        }
                    } else if (isUnitType(spriteB) || spriteB == 9 || spriteB == 11 || spriteB == 1) {
                        // A type 8 that is falling (state 2 or 5) is caught for 500 points and
                        // then follows the player in state 3; a resting one is left alone.
                        if (spriteB == 8) {
                            if (entities[b + 14] == 2 || entities[b + 14] == 5) {
                                addScore(500);
                                spawnFollower(b, 500);
                                entities[b + 14] = 3;
                                GameCore.playSound(9);
                            }
                        } else if (!loaded && currentStage != 3) {
                            if (Menu.vars[5] != 3) {
                                updateEntity(b, 1, false);
                                addCharge(-1);
                            }
                            GameCore.vibrate(500);
                            setStage(3);
                        }
                    }
                    if (spriteB == 9) {
                        GameScene.grab(entities[b + 1] + (GameScene.playerXs >> 1), entities[b + 2] + (GameScene.playerYs >> 1));
                        GameCore.playSound(10);
                        return;
                    }
                    break;
                case 10:
                    if (isUnitType(spriteB) && entities[b + 16] >= 0) {
                        updateEntity(b, 1, false);
                        return;
                    }
                    break;
            }
            return;
        }

        int aIdx = a;
        int bIdx = b;
        int spriteA = entities[aIdx];
        int spriteB = entities[bIdx];
        int tmp;

        switch (spriteA) {
            case 1:
                if (spriteB == 41 && entities[bIdx + 13] == 0) {
                    entities[bIdx] = 0;
                }
                if (spriteB == 51) {
                    if ((bonusEnabled || entities[bIdx + 14] == 2 || entities[bIdx + 14] == 5) && bonusA < maxCount) {
                        ++bonusA;
                        spawnMarker(entities[bIdx + 1], entities[bIdx + 2]);
                        entities[bIdx] = 0;
                        GameCore.playSound(9);
                    }
                } else if (bonusEnabled && spriteB == 52) {
                    bonusB += bonusA;
                    bonusA = 0;
                } else if (spriteB == 17) {
                    if (!loaded && Trig.randomBelow(5) == 0) {
                        updateEntity(aIdx, 1, false);
                        GameScene.dirtyHUD = true;
                    }
                } else if (isUnitType(spriteB)) {
                    if (!loaded) {
                        tmp = entities[aIdx + 12];
                        int tmp2 = entities[bIdx + 12];
                        if (spriteB != 29) {
                            updateEntity(bIdx, tmp, false);
                        }
                        updateEntity(aIdx, tmp2, false);
                        GameScene.dirtyHUD = true;
                    }
                } else if (spriteB == 30) {
                    if (!loaded) {
                        updateEntity(aIdx, 1, false);
                        updateEntity(bIdx, 255, false);
                        GameScene.dirtyHUD = true;
                    }
                } else if (spriteB == 31) {
                    if (!loaded) {
                        updateEntity(aIdx, 5, false);
                        updateEntity(bIdx, 255, false);
                        GameScene.dirtyHUD = true;
                    }
                } else if (spriteB >= 54 && spriteB <= 62) {
                    switch (spriteB) {
                        case 54:
                            setEffect(1);
                            break;
                        case 55:
                            kills3 += 10;
                            break;
                        case 56:
                            setEffect(3);
                            break;
                        case 57:
                            setEffect(4);
                            break;
                        case 58:
                            setEffect(5);
                            break;
                        case 59:
                            setEffect(6);
                            break;
                        case 60:
                            setEffect(7);
                            break;
                        case 61:
                            setEffect(8);
                            break;
                        case 62:
                            setEffect(10);
                            spawnHud();
                            break;
                    }
                    entities[bIdx] = 0;
                }
                break;
            case 47:
            case 48:
            case 49:
                if (spriteB == 30) {
                    updateEntity(aIdx, 1, false);
                    updateEntity(bIdx, 255, false);
                    if (entities[aIdx + 12] > 0) {
                        return;
                    }
                }
                break;
            case 19:
            case 20:
                if (spriteA == spriteB) {
                    entities[aIdx + 1] += 1 << 25;
                }
                break;
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                if (spriteB == 51) {
                    updateEntity(aIdx, 255, false);
                    updateEntity(bIdx, 1, false);
                } else if (isUnitType(spriteB) && spriteB != 27) {
                    tmp = entities[aIdx + 12];
                    int tmp2 = entities[bIdx + 12];
                    updateEntity(bIdx, tmp, false);
                    updateEntity(aIdx, tmp2, false);
                    if (spriteA == 40) {
                        // Leave a copy behind as a type 63 entity
                        int aPos = aIdx;
                        int free;
                        if ((free = findFreeSlot(false)) != -1) {
                            for (int i = 0; i < 26; ++i) {
                                entities[free + i] = entities[aPos + i];
                            }
                            entities[free] = 63;
                            entities[free + 5] = entities[free + 6] = 0;
                            entities[free + 12] = 5;
                            entities[free + 13] = 2;
                        }
                        updateEntity(aIdx, 255, false);
                    }
                }
                break;
            case 63:
                if (isUnitType(spriteB) && spriteB != 27) {
                    tmp = entities[aIdx + 12];
                    if (entities[aIdx + 13] != 2) {
                        updateEntity(bIdx, tmp, false);
                    }
                }
                break;
            case 42:
                if (isUnitType(spriteB)) {
                    updateEntity(bIdx, entities[aIdx + 12], false);
                    updateEntity(aIdx, 255, false);
                }
                break;
        }
    }

    private static boolean isWalkableType(int type) {
        switch (type) {
            case 50:
            case 27:
            case 26:
            case 25:
            case 24:
            case 22:
            case 21:
            case 20:
            case 19:
            case 18:
            case 17:
            case 16:
            case 15:
                return true;
        }
        return false;
    }

    private static void addCharge(int delta) {
        if (Menu.vars[5] != 1 || delta <= 0) {
            if ((lives += delta) > 255) {
                lives = 0;
            }
            GameScene.dirtyHUD = true;
        }
    }

    /**
     * Adds to score. Totals above 999999 reset to 0.
     */
    private static void addScore(int delta) {
        int prev = score;
        if ((score += delta) > 999999) {
            score = 0;
        }
        GameScene.dirtyHUD = true;
        // Crossing a multiple of 10000 grants energy and charge
        int bucket = prev - (prev % 10000) + 10000;
        if (score >= bucket && prev < bucket) {
            addEnergy(1);
            addCharge(1);
        }
    }

    private static void addEnergy(int delta) {
        if (active2) {
            return;
        }
        if (Menu.vars[5] != 1 || delta <= 0) {
            if ((bombCount += delta) > 255) {
                bombCount = 0;
            }
            if (bombCount < 0) {
                bombCount = 0;
            }
            GameScene.dirtyHUD = true;
        }
    }

    private static void spawnProjectile(int targetX, int targetY, int spread, int speedPct, boolean homing, boolean heavy) {
        int spreadX = 0;
        int spreadY = 0;
        if (!isInRange(targetX, targetY) && !homing) {
            return;
        }
        int free;
        if ((free = findFreeSlot(true)) == -1) {
            return;
        }
        clearSlot(free);
        int aimX;
        int aimY;
        if (active2) {
            if (heavy) {
                entities[free] = 31;
                entities[free + 18] = 27;
            } else {
                entities[free] = 30;
                entities[free + 18] = 2;
            }
            entities[free + 25] = 2;
            entities[free + 19] = 1;
            if (homing) {
                int bestIdx = 0;
                int bestDist = 128 << 20;
                for (int i = 0; i < 8; ++i) {
                    int d;
                    if ((d = clampedDistance(targetX, candidateSlots[(i << 2) + 1])) < bestDist) {
                        bestDist = d;
                        bestIdx = i;
                    }
                }
                int target = candidateSlots[(bestIdx << 2) + 3];
                aimX = entities[target + 1];
                aimY = entities[target + 2];
                entities[free + 13] = 1;
                entities[free + 9] = 800;
            } else {
                aimX = entities[1];
                aimY = entities[2];
            }
        } else {
            entities[free] = 9;
            aimX = entities[1];
            aimY = entities[2];
        }
        entities[free + 1] = targetX;
        entities[free + 2] = targetY;
        int diffX = (aimX - targetX) >> 16;
        int diffY = (aimY - targetY) >> 16;
        if (spread != 0) {
            spreadX = spread - Trig.randomBelow(spread << 1);
            spreadY = spread - Trig.randomBelow(spread << 1);
        }
        int adjustedX = diffX + (diffX * spreadX / 100);
        int adjustedY = diffY + (diffY * spreadY / 100);
        int magnitude = speedPct * 641985 / 100;
        int ax = (adjustedX >= 0) ? adjustedX : (-adjustedX);
        int ay = (adjustedY >= 0) ? adjustedY : (-adjustedY);
        // Split the speed between the axes in proportion to the distance on each
        int ratio;
        if (adjustedY == 0) {
            ratio = 256;
        } else {
            ratio = (ax << 8) / (ay + ax);
        }
        entities[free + 5] = magnitude * ratio >> 8;
        entities[free + 6] = magnitude * (256 - ratio) >> 8;
        if (adjustedX < 0) {
            entities[free + 5] = -entities[free + 5];
        }
        if (adjustedY < 0) {
            entities[free + 6] = -entities[free + 6];
        }
    }

    private static void fireShot(int x, int y, int vx, int vy) {
        int free;
        if ((free = findFreeSlot(true)) == -1) {
            return;
        }
        clearSlot(free);
        entities[free + 1] = x;
        entities[free + 2] = y;
        entities[free] = 30;
        entities[free + 18] = 2;
        entities[free + 25] = 2;
        entities[free + 19] = 1;
        entities[free + 5] = vx;
        entities[free + 6] = vy;
    }

    private static void spawnBlob(int slot, int x, int y) {
        if (slot == -1) {
            return;
        }
        clearSlot(slot);
        entities[slot] = 2;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        entities[slot + 5] = 93087 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 16] = -800;
        linkEntity(slot, 8);
        GameScene.drawSpriteGrid(34, x, y, 5767168 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
    }

    public static void spawnWave() {
        int y = 33 << 16;
        int width = 22369621;
        int x = width >> 1;
        for (int i = 0; i < 5; ++i) {
            spawnBlob(findFreeSlot(true), x + Trig.randomBelow(width >> 1), y);
            x += width;
        }
    }


    /*
     * Holds game-wide counters and the per-type entity logic. Positions are fixed point with 16
     * fractional bits, so pixel p is stored as p << 16. 134217728 is 2048 << 16, the same world width
     * that angleDelta is given.
     */
    private static void spawnBullet(int x, int y, int direction) {
        int slot = findFreeSlot(true);
        if (slot == -1) {
            return;
        }
        clearSlot(slot);
        entities[slot] = 20;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 2] = clampCoordinate(entities[slot + 2], GameScene.getSpriteOffsetY(20) << 16);
        entities[slot + 13] = 1;
        entities[slot + 11] = direction;
        entities[slot + 15] = 2000;
        entities[slot + 12] = 3;
        entities[slot + 18] = 18;
        entities[slot + 25] = 1;
    }

    private static void spawnParticles(int count, int type) {
        // Spread the particles evenly over the whole world width.
        int sector = 134217728 / count;
        for (int index = 0; index < count; index++) {
            int x = sector * index + Trig.randomBelow(sector);
            int y = ((-26) - Trig.randomBelow(39)) << 16;
            int velocityX = -Trig.randomBelow(80248);
            int velocityY = Trig.randomRange(129988, 519955);
            int slot = findFreeSlot(true);
            if (slot != -1) {
                clearSlot(slot);
                entities[slot] = type;
                entities[slot + 1] = x;
                entities[slot + 2] = y;
                entities[slot + 5] = velocityX;
                entities[slot + 6] = velocityY;
                if (Trig.randomBelow(2) == 0) {
                    entities[slot + 11] = -1;
                } else {
                    entities[slot + 11] = 1;
                }
                if (type == 25) {
                    entities[slot + 18] = 23;
                } else {
                    entities[slot + 18] = 24;
                }
                entities[slot + 25] = 1;
            }
        }
    }

    private static void spawnLineup() {
        int x = entities[1] + 33554432;
        int y = 33 * 65536;
        for (int index = 0; index < 8; index++) {
            int slot = findFreeSlot(false);
            if (slot != -1) {
                clearSlot(slot);
                if (index == 0) {
                    entities[slot] = 29;
                    short health = hitPoints[Menu.vars[6]];
                    entities[slot + 20] = health;
                    entities[slot + 12] = health;
                    entities[slot + 5] = 186175;
                    entities[slot + 22] = 256;
                    entities[slot + 21] = 5242880;
                } else {
                    entities[slot] = 28;
                    if (index == bufferData[Menu.vars[6]] || (Menu.vars[6] == 3 && index == bufferData[Menu.vars[6]] + 2)) {
                        entities[slot + 15] = cooldownTable[Menu.vars[6]];
                    }
                }
                entities[slot + 1] = x;
                entities[slot + 2] = y;
                entities[slot + 18] = 26;
                entities[slot + 25] = 2;
                entities[slot + 10] = index;
            }
        }
    }

    private static void spawnHud() {
        int existingSlot = findSlotOfType(36);
        if (existingSlot != -1) {
            return;
        }
        int slot = findFreeSlot(false);
        if (slot == -1) {
            return;
        }
        clearSlot(slot);
        entities[slot] = 36;
        entities[slot + 2] = entities[2];
        entities[slot + 1] = entities[1];
        entities[slot + 12] = 255;
        entities[slot + 18] = 12;
        entities[slot + 25] = 2;
    }

    private static void updateDrift(int i) {
        boolean crossed;
        int spriteOffsetY = GameScene.getSpriteOffsetY(7) << 16;
        int distanceX = angleDelta(entities[i + 1] >> 16, entities[1] >> 16, 2048) << 16;
        if (entities[i + 14] == 6) {
            entities[i + 1] += entities[i + 5];
            entities[i + 1] = wrapPosition(entities[i + 1]);
            entities[i + 2] += entities[i + 6];
            entities[i + 2] = wrapCoordinate(entities[i + 2], spriteOffsetY);
            entities[i + 9] -= 50;
            if (entities[i + 9] <= 0) {
                entities[i + 9] = 0;
                entities[i + 14] = 0;
                entities[i + 22] = 128;
                entities[i + 21] = entities[i + 2];
                entities[i + 7] = 1024;
                if (distanceX >= 0) {
                    entities[i + 5] = (-1) * 5 * 80248;
                }
                if (distanceX < 0) {
                    entities[i + 5] = 5 * 80248;
                }
            }
        } else {
            if (distanceX > 8388608) {
                entities[i + 5] = (-1) * 5 * 80248;
            }
            if (distanceX < -8388608) {
                entities[i + 5] = 5 * 80248;
            }
            int offsetBefore = computeScaledOffset(entities[i + 1], entities[i + 22], entities[i + 7]);
            entities[i + 1] += entities[i + 5];
            entities[i + 1] = wrapPosition(entities[i + 1]);
            int offsetAfter = computeScaledOffset(entities[i + 1], entities[i + 22], entities[i + 7]);
            entities[i + 2] = entities[i + 21] + offsetAfter;
            entities[i + 21] += entities[i + 6];
            entities[i + 2] = wrapCoordinate(entities[i + 2], spriteOffsetY);
            entities[i + 21] = wrapCoordinate(entities[i + 21], spriteOffsetY);
            int distanceY = entities[2] - entities[i + 21];
            if ((distanceY < 0 ? (-1) * distanceY : distanceY) > 7897088) {
                distanceY *= -1;
            }
            if (distanceY < (-1) * 5 * 3 * 65536) {
                entities[i + 6] = -160496;
            } else if (distanceY > 5 * 3 * 65536) {
                entities[i + 6] = 160496;
            } else {
                entities[i + 6] = 0;
            }
            if (offsetBefore < 0 && offsetAfter >= 0) {
                crossed = true;
            } else crossed = offsetBefore > 0 && offsetAfter <= 0;
            if (crossed) {
                int absDistanceY = distanceY < 0 ? (-1) * distanceY : distanceY;
                entities[i + 22] = (int) (((long) absDistanceY << 10) / 4915200);
                if (entities[i + 22] < 128) {
                    entities[i + 22] = 128;
                }
                if (entities[i + 22] > 512) {
                    entities[i + 22] = 512;
                }
            }
        }
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] -= 50;
            if (entities[i + 15] <= 0) {
                setEntityTimer(i);
                int deltaX = (entities[i + 1] - entities[1]) >> 16;
                int absDeltaX = deltaX < 0 ? (-1) * deltaX : deltaX;
                if (absDeltaX < 4 * 44 && ((deltaX < 0 && entities[i + 5] > 0) || (deltaX > 0 && entities[i + 5] < 0))) {
                    spawnProjectile(entities[i + 1], entities[i + 2], 50, 200, false, false);
                    GameCore.playSound(18);
                }
            }
        }
    }

    private static void updateChase(int i) {
        if (isInRange(entities[i + 1], entities[i + 2])) {
            if (entities[i + 1] + (GameScene.getSpriteDimension(17) << 16) < entities[1]) {
                entities[i + 5] = 128397;
            } else if (entities[i + 1] - (GameScene.getSpriteDimension(17) << 16) > entities[1]) {
                entities[i + 5] = (-1) * 128397;
            } else {
                entities[i + 5] = (entities[i + 5] / 100) * 92;
            }
            if (entities[i + 2] + (GameScene.getSpriteOffsetY(17) << 16) < entities[2]) {
                entities[i + 6] = 207982;
            } else if (entities[i + 2] - (GameScene.getSpriteOffsetY(17) << 16) > entities[2]) {
                entities[i + 6] = (-1) * 207982;
            } else {
                entities[i + 6] = (entities[i + 6] / 100) * 92;
            }
            entities[i + 1] += entities[i + 5];
            entities[i + 2] += entities[i + 6];
            entities[i + 1] = wrapPosition(entities[i + 1]);
            entities[i + 2] = clampCoordinate(entities[i + 2], GameScene.getSpriteOffsetY(17) << 16);
        }
    }

    private static void updateBoss(int i) {
        boolean overlapping;
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] -= 50;
            if (entities[i + 15] <= 0) {
                setEntityTimer(i);
                spawnProjectile(entities[i + 1], entities[i + 2], 0, 100, false, false);
            }
        }
        int width = GameScene.getSpriteDimension(18) << 16;
        int height = GameScene.getSpriteOffsetY(18) << 16;
        int targetWidth = GameScene.getSpriteDimension(51) << 16;
        int target = entities[i + 13];
        int targetX = entities[target + 1];
        int targetY = entities[target + 2];
        if (target != 0 && entities[i + 14] == 0) {
            if (entities[i + 1] + width >= targetX && entities[i + 1] < targetX + targetWidth) {
                overlapping = true;
            } else {
                overlapping = false;
            }
            if (overlapping) {
                entities[i + 14] = 4;
            }
        }
        if (target != 0 && entities[i + 14] == 1) {
            entities[i + 2] -= 97491;
            if (entities[i + 2] <= 97491) {
                int x = entities[i + 1];
                int offset = entities[i + 22];
                int direction = entities[i + 11];
                int slot = findFreeSlot(true);
                if (slot != -1) {
                    clearSlot(slot);
                    entities[slot] = 50;
                    entities[slot + 1] = x;
                    entities[slot + 22] = offset;
                    entities[slot + 2] = 0;
                    entities[slot + 21] = 0 - offset;
                    entities[slot + 11] = direction;
                    entities[slot + 5] = 481488 * entities[slot + 11];
                    entities[slot + 12] = 1;
                    entities[slot + 10] = 0;
                    entities[slot + 9] = 100;
                    entities[slot + 18] = 35;
                    entities[slot + 25] = 1;
                    computeFacing(slot);
                }
                entities[i] = 0;
                entities[target] = 0;
            }
        } else if (entities[i + 14] == 4) {
            entities[i + 1] = (targetX + (targetWidth >> 1)) - (width >> 1);
            if (entities[i + 2] + height >= targetY) {
                entities[target + 14] = 1;
                entities[i + 14] = 1;
                GameCore.playSound(7);
            }
            entities[i + 6] = 97491;
            entities[i + 2] += entities[i + 6];
        } else {
            int distanceY = entities[2] - entities[i + 21];
            if (distanceY < (-1) * 5 * 3 * 65536) {
                entities[i + 6] = -48746;
            } else if (distanceY > 5 * 3 * 65536) {
                entities[i + 6] = 48745;
            } else {
                entities[i + 6] = 0;
            }
            entities[i + 21] += entities[i + 6];
            entities[i + 21] = clampCoordinate(entities[i + 21], height);
            entities[i + 2] = entities[i + 21];
            if (entities[i + 14] != 1) {
                entities[i + 1] += entities[i + 5];
            }
        }
        entities[i + 1] = wrapPosition(entities[i + 1]);
    }

    private static void updateRespawn(int i) {
        int spriteOffsetY = GameScene.getSpriteOffsetY(50) << 16;
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] -= 50;
            if (entities[i + 15] <= 0) {
                setEntityTimer(i);
                spawnProjectile(entities[i + 1], entities[i + 2], 0, 100, false, false);
                GameCore.playSound(13);
            }
        }
        if (entities[i + 9] > 0) {
            entities[i + 9] -= 50;
            if (entities[i + 9] <= 0) {
                entities[i + 9] = 100 + Trig.randomBelow(100);
                computeFacing(i);
            }
        }
        entities[i + 1] += entities[i + 5];
        entities[i + 2] += entities[i + 6];
        if (entities[i + 5] != 0) {
            entities[i + 2] += 129988 * randomSign();
        } else {
            entities[i + 1] += 120372 * randomSign();
        }
        entities[i + 1] = wrapPosition(entities[i + 1]);
        entities[i + 2] = clampCoordinate(entities[i + 2], spriteOffsetY);
    }

    private static void updateWander(int i) {
        int spriteDimension = GameScene.getSpriteDimension(51);
        int spriteOffsetY = GameScene.getSpriteOffsetY(51);
        int spriteOffsetY2 = GameScene.getSpriteOffsetY(50) << 16;
        if (entities[i + 14] == 1) {
            entities[i + 5] = 0;
            entities[i + 6] = 0;
        } else if (entities[i + 14] == 3) {
            entities[i + 5] = 0;
            entities[i + 6] = 0;
            entities[i + 1] = entities[1] + (((GameScene.playerWidth - spriteDimension) >> 1) << 16);
            entities[i + 2] = entities[2] + (GameScene.playerHeight << 16);
        } else if (entities[i + 9] > 0 && entities[i + 14] == 0) {
            entities[i + 9] -= 50;
            if (entities[i + 9] <= 0) {
                entities[i + 9] = 3000 + Trig.randomBelow(15000);
                entities[i + 11] = randomSign();
                entities[i + 5] = 11234 * entities[i + 11];
                entities[i + 6] = 11234 * (Trig.randomBelow(3) - 1);
            }
        }
        int minRow = 159 - spriteOffsetY;
        entities[i + 2] += entities[i + 6];
        if (entities[i + 14] == 1) {
            int carrier = entities[i + 13];
            entities[i + 2] = entities[carrier + 2] + (spriteOffsetY2 >> 1);
        } else {
            int row = entities[i + 2] >> 16;
            if (entities[i + 14] == 2) {
                if (row >= minRow) {
                    entities[i + 2] = minRow << 16;
                    entities[i + 14] = 0;
                }
            } else if (entities[i + 14] == 5) {
                if (row >= minRow) {
                    updateEntity(i, 999, false);
                    return;
                }
            } else if (entities[i + 14] == 3) {
                if (row >= minRow) {
                    entities[i + 2] = minRow << 16;
                    entities[i + 14] = 0;
                }
            } else {
                if (bonusEnabled && isOnScreen(i, true)) {
                    entities[i + 5] = -entities[i + 5];
                    entities[i + 11] = -entities[i + 11];
                }
                entities[i + 1] += entities[i + 5];
                entities[i + 1] = wrapPosition(entities[i + 1]);
                if (row < minRow) {
                    entities[i + 2] = minRow << 16;
                }
                int maxRow = 234 - spriteOffsetY;
                if (row > maxRow) {
                    entities[i + 2] = maxRow << 16;
                }
            }
        }
        if (entities[i + 14] != 0 || entities[i + 11] == -1) {
            entities[i + 10] = 0;
        } else {
            entities[i + 10] = 1;
        }
    }

    private static boolean isOnScreen(int i, boolean withVelocity) {
        int x = entities[i + 1];
        if (withVelocity) {
            x += entities[i + 5];
        }
        if (x <= GameScene.platformX - GameScene.platformHalfWidth || x >= GameScene.platformX + GameScene.platformHalfWidth) {
            return false;
        }
        return true;
    }

    private static void updateSequence(int i) {
        entities[i + 9] -= 50;
        if (entities[i + 9] <= 0) {
            switch (entities[i + 14]) {
                case 0:
                    entities[i + 14]++;
                    return;
                case 1:
                    fireShot(entities[i + 1], entities[i + 2], 0, -649943);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 2:
                    fireShot(entities[i + 1], entities[i + 2], 200620, -324972);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 3:
                    fireShot(entities[i + 1], entities[i + 2], 401240, 0);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 4:
                    fireShot(entities[i + 1], entities[i + 2], 200620, 324971);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 5:
                    fireShot(entities[i + 1], entities[i + 2], 0, 649943);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 6:
                    fireShot(entities[i + 1], entities[i + 2], (-1) * 200620, 324971);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 7:
                    fireShot(entities[i + 1], entities[i + 2], (-1) * 401240, 0);
                    entities[i + 14]++;
                    entities[i + 9] = 200;
                    return;
                case 8:
                    fireShot(entities[i + 1], entities[i + 2], (-1) * 200620, -324972);
                    entities[i + 14]++;
                    entities[i + 9] = 80 * 10 * 3;
                    return;
                case 9:
                    entities[i + 14] = 0;
                    entities[i + 9] = 5 * 80 * 3;
                    entities[i + 1] = Trig.randomBelow(134217728);
                    entities[i + 2] = 6 + Trig.randomBelow(165) << 16;
                    entities[i + 16] = (-10) * 80;
                    int velocityX = 5767168 * (Trig.randomBelow(3) - 1);
                    GameScene.drawSpriteGrid(17, entities[i + 1], entities[i + 2], velocityX, 0, 16, false, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /*
     * Gameplay state and entity simulation.
     */
    private static void updateSpawn(int slot) {
        entities[slot + 15] -= 50;
        if (entities[slot + 15] <= 0) {
            GameState.setEntityTimer(slot);
            if (entities[slot + 13] == 1 && Trig.randomBelow(4) == 0) {
                entities[slot + 13] = 0;
                spawnBullet(
                        entities[slot + 1] + entities[slot + 11] * 3407872,
                        entities[slot + 2] + (Trig.randomBelow(3) - 1) * 1703936,
                        entities[slot + 11]);
            } else if (GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
                GameState.spawnProjectile(entities[slot + 1], entities[slot + 2], 0, 100, false, false);
                GameCore.playSound(18);
            }
        }
    }

    private static void updateMove(int slot) {
        if (entities[slot + 13] == -1) {
            entities[slot + 15] -= 50;
            if (entities[slot + 15] <= 0) {
                GameState.setEntityTimer(slot);
                entities[slot + 13] = Trig.randomBelow(2);
            }
            entities[slot + 6] = entities[slot + 6] / 100 * 97;
        } else {
            int targetX = GameState.wrapPosition(entities[1] + 10682368 * entities[11]);
            if (entities[slot + 1] + (GameScene.getSpriteDimension(22) << 16) < targetX) {
                entities[slot + 5] = 481488;
            } else if (entities[slot + 1] - (GameScene.getSpriteDimension(22) << 16) > targetX) {
                entities[slot + 5] = -481488;
            } else {
                entities[slot + 5] = entities[slot + 5] / 100 * 92;
            }
            int targetY = entities[slot + 13] == 0 ? 3407872 : 9502720;
            if (entities[slot + 2] + (GameScene.getSpriteOffsetY(22) << 16) < targetY) {
                entities[slot + 6] = 311973;
            } else if (entities[slot + 2] - (GameScene.getSpriteOffsetY(22) << 16) > targetY) {
                entities[slot + 6] = -311973;
            } else {
                entities[slot + 6] = entities[slot + 6] / 100 * 92;
            }
            if (GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
                entities[slot + 15] -= 50;
                if (entities[slot + 15] <= 0) {
                    if (Trig.randomBelow(7) == 0) {
                        if (entities[1] < entities[slot + 1]) {
                            entities[slot + 5] = -353091;
                        } else {
                            entities[slot + 5] = 353091;
                        }
                        if (entities[slot + 2] < 7897088) {
                            entities[slot + 6] = 467959;
                        } else {
                            entities[slot + 6] = -467959;
                        }
                        entities[slot + 15] = 1000;
                        entities[slot + 13] = -1;
                    } else {
                        GameState.setEntityTimer(slot);
                        GameState.spawnProjectile(
                                entities[slot + 1],
                                entities[slot + 2] + (GameScene.getSpriteOffsetY(16) << 16 >> 1),
                                0,
                                100,
                                false,
                                false);
                        GameCore.playSound(18);
                    }
                }
            }
        }
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        entities[slot + 1] = GameState.wrapPosition(entities[slot + 1]);
        entities[slot + 2] = GameState.clampCoordinate(entities[slot + 2], GameScene.getSpriteOffsetY(22) << 16);
        if (entities[slot + 11] == -1) {
            entities[slot + 10] = 0;
        } else {
            entities[slot + 10] = 1;
        }
    }

    private static void updateAttackIfHit(int slot) {
        if (GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot + 15] -= 50;
            if (entities[slot + 15] <= 0) {
                GameState.setEntityTimer(slot);
                GameState.spawnProjectile(entities[slot + 1], entities[slot + 2], 0, 100, false, false);
                GameCore.playSound(18);
            }
        }
    }

    private static void updateBounds(int slot) {
        if (entities[slot + 2] >> 16 >= 320) {
            entities[slot] = 0;
        } else {
            entities[slot + 1] += entities[slot + 5];
            entities[slot + 2] += entities[slot + 6];
        }
    }

    private static void updateAnimated(int slot) {
        int direction = entities[slot + 10];
        if ((direction == bufferData[Menu.vars[6]]
                || Menu.vars[6] == 3 && direction == bufferData[Menu.vars[6]] + 2)
                && GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot + 15] -= 50;
            if (entities[slot + 15] <= 0) {
                GameState.setEntityTimer(slot);
                GameState.spawnProjectile(entities[slot + 1], entities[slot + 2], 0, 100, false, true);
            }
        }
        if ((direction == frameTableB[Menu.vars[6]]
                || Menu.vars[6] == 3 && direction == frameTableB[Menu.vars[6]] - 4)
                && GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot + 15] -= 50;
            if (entities[slot + 15] <= 0) {
                entities[slot + 15] = frameDelays[Menu.vars[6]];
                GameState.spawnBeam(entities[slot + 1], entities[slot + 2], false);
            }
        }
        if (direction == 0) {
            entities[slot + 1] += entities[slot + 5];
            entities[slot + 1] = GameState.wrapPosition(entities[slot + 1]);
            int temp = GameState.computeScaledOffset(entities[slot + 1], entities[slot + 22], 1024);
            entities[slot + 2] = entities[slot + 21] + temp;
        } else {
            // Attach to the entity of type 29 using the per-frame offset table
            byte temp = GameScene.mbOffsets[(Menu.vars[6] << 3 << 1) + (direction << 1)];
            byte temp2 = GameScene.mbOffsets[(Menu.vars[6] << 3 << 1) + (direction << 1) + 1];
            int offX = temp / 3;
            int offY = temp2 / 3;
            int offXFixed = offX << 2;
            int offYFixed = offY << 2;
            entities[slot + 1] = entities[GameState.findSlotOfType(29) + 1] + (offXFixed << 16);
            entities[slot + 2] = entities[GameState.findSlotOfType(29) + 2] + (offYFixed << 16);
        }
    }

    private static void updateProjectile(int slot) {
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (entities[slot + 13] == 1) {
            entities[slot + 9] -= 50;
            if (entities[slot + 9] <= 0) {
                entities[slot] = 0;
                return;
            }
        } else if (!GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot] = 0;
        }
        GameScene.animateEnemy(slot, 4, false);
    }

    private static void updateByType(int slot) {
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (entities[slot] != 32 && !GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot] = 0;
        } else {
            switch (entities[slot]) {
                case 32:
                    entities[slot + 9] -= 50;
                    if (entities[slot + 9] < 0) {
                        entities[slot] = 0;
                    }
                    break;
                case 36:
                    entities[slot + 2] = entities[2];
                    entities[slot + 1] = entities[1];
                    entities[slot + 12] = 255;
                    // Type 36 sits on slot 0 and survives only while weapon is exactly 10.
                    if (weapon != 10) {
                        entities[slot] = 0;
                    }
                    break;
                case 41:
                    entities[slot + 2] = entities[2];
                    entities[slot + 15] -= 50;
                    if (entities[slot + 15] <= 0 && entities[slot + 13] == 1) {
                        GameState.setEntityTimer(slot);
                        entities[slot + 13] = 0;
                        entities[slot + 5] = -entities[slot + 5];
                    }
                    break;
            }
            switch (entities[slot]) {
                case 32:
                    GameScene.animateEnemy(slot, 4, true);
                    break;
                case 33:
                case 35:
                case 36:
                case 41:
                    GameScene.animateEnemy(slot, 0, false);
                    break;
                case 39:
                    GameScene.animateEnemy(slot, 3, false);
                    break;
            }
        }
    }

    private static void updateVelocityAndFacing(int slot) {
        entities[slot + 5] = entities[slot + 5] * 950 / 1000;
        entities[slot + 6] = entities[slot + 6] * 1200 / 1000;
        if (entities[slot + 6] > 1203722) {
            entities[slot + 6] = 1203722;
        }
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (entities[slot + 2] <= 0 || entities[slot + 2] >= 15794176) {
            entities[slot] = 0;
        } else {
            int x = entities[slot + 5];
            if (x < 0) {
                x = -x;
            }
            int a = Trig.atan2(x, entities[slot + 6]);
            int faceIdx = 3 - (((a + 16) & 511) >> 5);
            if (faceIdx <= 0) {
                faceIdx = 0;
            }
            if (3 <= faceIdx) {
                faceIdx = 3;
            }
            entities[slot + 10] = faceIdx;
            if (entities[slot + 5] < 0) {
                entities[slot + 10] += 4;
            }
        }
    }

    private static void updateMoveAndCheck(int slot) {
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (!GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot] = 0;
        } else {
            GameScene.animateEnemy(slot, 4, true);
        }
    }

    private static void decrementLifetime(int slot) {
        entities[slot + 13]--;
        if (entities[slot + 13] <= 0) {
            entities[slot] = 0;
        }
    }

    private static void updateHomingTarget(int slot) {
        if (entities[slot + 13] == -1) {
            // Pick the nearest target not already claimed by another type-38 entity
            int bestDist = 999999999;
            int bestSlot = -1;
            for (int i = 1; i < 60; i++) {
                int slot2 = i * 26;
                if (!GameState.isWalkableType(entities[slot2])) continue;
                int slot3 = i;
                boolean found = false;
                for (int i2 = 1; i2 < 60; i2++) {
                    if (entities[i2 * 26] == 38
                            && entities[i2 * 26 + 13] == slot3) {
                        found = true;
                        break;
                    }
                }
                if (found) continue;
                int temp = entities[slot + 1] - entities[slot2 + 1];
                int temp2 = entities[slot + 2] - entities[slot2 + 2];
                if (temp < 0) {
                    temp = -temp;
                }
                if (temp2 < 0) {
                    temp2 = -temp2;
                }
                // Horizontal distance wraps around
                if (temp > 67108864) {
                    temp = 134217728 - temp;
                }
                int dist = temp + temp2;
                if (dist <= bestDist) {
                    bestDist = dist;
                    bestSlot = slot2 / 26;
                }
            }
            entities[slot + 13] = bestSlot != -1 ? bestSlot : -1;
        } else if (!GameState.isWalkableType(entities[entities[slot + 13] * 26])) {
            entities[slot + 13] = -1;
        } else {
            int targetSlot = entities[slot + 13] * 26;
            int temp = entities[slot + 1] >> 16;
            int temp2 = entities[slot + 2] >> 16;
            int a = Trig.atan2((entities[targetSlot + 1] >> 16) - temp, temp2 - (entities[targetSlot + 2] >> 16));
            // Turn toward the target by at most 20 units of a 512-step circle
            int d = (a & 511) - (entities[slot + 23] & 511);
            if (d >= 0) {
                if (d > 256) {
                    d -= 512;
                }
            } else if (d < -256) {
                d += 512;
            }
            if (d < 0 && -d <= 20 || d >= 0 && d <= 20) {
                entities[slot + 23] = a;
            } else if (d < 0) {
                entities[slot + 23] -= 20;
                if (entities[slot + 23] < 0) {
                    entities[slot + 23] += 512;
                }
            } else {
                entities[slot + 23] += 20;
                if (entities[slot + 23] >= 512) {
                    entities[slot + 23] -= 512;
                }
            }
            temp = Trig.cos(entities[slot + 23] + 384 & 511);
            int temp3 = Trig.sin(entities[slot + 23] + 384 & 511);
            int velocity = 802481;
            entities[slot + 5] = velocity * (temp >> 8) >> 8;
            entities[slot + 6] = velocity * (temp3 >> 8) >> 8;
        }
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (!GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot] = 0;
        } else {
            entities[slot + 10] = (entities[slot + 23] + 16 & 511) >> 5;
        }
    }


    private static void spawnSpark() {
        int slot = findFreeSlot(true);
        int spread = 11534336;
        byte size = GameScene.classicsprites[77];
        if (slot == -1)
           return;
        clearSlot(slot);
        int x = entities[1] + (spread >> 1) - Trig.randomBelow(spread >> 2);
        int y = entities[2] - (Trig.randomBelow(30) << 16) + (size << 1);
        entities[slot] = 4;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        entities[slot + 5] = 481488 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 16] = -800;
        GameScene.drawSpriteGrid(38, x, y, 5767168 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
        GameCore.vibrate(500);
    }

    private static void spawnBurst(int slot, int x, int direction) {
        int limit = GameScene.classicsprites[45] << 16;
        if (slot == -1)
           return;
        clearSlot(slot);
        int amplitude = Trig.randomBelow(512) + 256;
        entities[slot] = 5;
        entities[slot + 1] = x;
        entities[slot + 21] = Trig.randomBelow(241) << 16;
        entities[slot + 2] = wrapCoordinate(entities[slot + 21] + computeScaledOffset(x, amplitude, 1024), limit);
        entities[slot + 11] = direction;
        entities[slot + 5] = 186175 * entities[slot + 11];
        entities[slot + 6] = 96297 - Trig.randomBelow(192594);
        entities[slot + 12] = 1;
        entities[slot + 22] = amplitude;
        int effectSpeed = 5767168 * (Trig.randomBelow(3) - 1);
        GameScene.drawSpriteGrid(22, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
    }

    private static void spawnSmoke(int slot, int x) {
        byte size = GameScene.classicsprites[107];
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 6;
        entities[slot + 1] = x;
        entities[slot + 2] = Trig.randomBelow(241 - size) << 16;
        entities[slot + 5] = 40124 + Trig.randomBelow(160496);
        entities[slot + 6] = 40124;
        entities[slot + 16] = -800;
        if (Trig.randomBelow(2) == 0)
           entities[slot + 5] = -entities[slot + 5];
        if (Trig.randomBelow(2) == 0)
           entities[slot + 6] = -entities[slot + 6];
        int effectSpeed = 5767168 * (Trig.randomBelow(3) - 1);
        GameScene.drawSpriteGrid(53, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
    }

    private static int spawnArc(int slot, int x, int y) {
        if (slot == -1)
           return -1;
        clearSlot(slot);
        entities[slot] = 7;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 14] = 6;
        entities[slot + 9] = 300;
        int angle = Trig.randomBelow(512);
        int cosValue = Trig.cos(angle);
        int sinValue = Trig.sin(angle);
        entities[slot + 5] = 401240 * (cosValue >> 8) >> 8;
        entities[slot + 6] = 401240 * (sinValue >> 8) >> 8;
        entities[slot + 1] += entities[slot + 5] << 1;
        return slot;
    }

    public static void spawnMany(int count) {
        lastSlot = countType(8);
        int x = Trig.randomBelow(2048) << 16;
        for (int n = 0; n < count; n++) {
            int slot = findFreeSlot(true);
            spawnDebris(slot, x, 14614528);
            x = wrapPosition(x + Trig.randomBelow(16777216) + 4194304);
        }
        lastSlot = countType(8);
    }

    private static void spawnDebris(int slot, int x, int y) {
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 8;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        entities[slot + 9] = -800;
        entities[slot + 5] = 11234 * entities[slot + 11];
        entities[slot + 12] = 10;
    }

    private static void updateState() {
        int i;
        if (!active2) {
            if ((i = findFreeSlot(false)) == -1)
               return;
            clearSlot(i);
            entities[i] = 10;
            entities[i + 1] = entities[1];
            entities[i + 2] = entities[2] + 65536;
            entities[i + 1] = entities[1] - 720896;
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 1283970;
                else
                    entities[i + 5] = 1283970;
            }
            if (entities[11] == -1) {
                if (entities[5] > 0)
                    entities[i + 5] = -1283970;
                else
                    entities[i + 5] = entities[5] - 1283970;
            }
            entities[i + 9] = 600;
            entities[i + 11] = entities[11];
            GameCore.playSound(2);
            return;
        }
        // The weapon picks the shot. The values -1, 2 and 9, and any value not listed, fire
        // nothing.
        switch (weapon) {
        case -1:
            break;
        case 0:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 32;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 1283970;
                else
                    entities[i + 5] = 1283970;
            } else if (entities[5] > 0)
                entities[i + 5] = -1283970;
            else
                entities[i + 5] = entities[5] - 1283970;
            entities[i + 12] = 1;
            entities[i + 9] = 600;
            entities[i + 11] = entities[11];
            entities[i + 19] = 1;
            entities[i + 18] = 3;
            entities[i + 25] = 0;
            GameCore.playSound(2);
            break;
        case 1:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 33;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 802481;
                else
                    entities[i + 5] = 802481;
            } else if (entities[5] > 0)
                entities[i + 5] = -802481;
            else
                entities[i + 5] = entities[5] - 802481;
            entities[i + 12] = 3;
            entities[i + 11] = entities[11];
            entities[i + 18] = 4;
            entities[i + 25] = 0;
            GameCore.playSound(2);
            break;
        case 2:
        case 9:
        default :
            break;
        case 3:
            int[] speeds = { 1027176, 1155573, 1283970, 1155573, 1027176 };
            int[] verticalSpeeds = { -205435, -102717, 0, 102717, 205435 };
            for (int n = 0; n < 5; n++) {
                // no sound when the table runs out of free slots
                if ((i = findFreeSlot(false)) == -1)
                    return;
                clearSlot(i);
                entities[i] = 35;
                entities[i + 2] = entities[2];
                entities[i + 1] = entities[1];
                if (entities[11] == 1) {
                    if (entities[5] > 0)
                        entities[i + 5] = entities[5] + speeds[n];
                    else
                        entities[i + 5] = speeds[n];
                } else if (entities[5] > 0)
                    entities[i + 5] = -speeds[n];
                else
                    entities[i + 5] = entities[5] - speeds[n];
                entities[i + 6] = verticalSpeeds[n];
                entities[i + 12] = 1;
                entities[i + 11] = entities[11];
                entities[i + 18] = 5;
                entities[i + 25] = 0;
            }
            GameCore.playSound(2);
            break;
        case 4:
            int[] spreadSpeeds = { 802481, 1604963, 802481 };
            int[] spreadVerticalSpeeds = { -417290, 0, 417290 };
            for (int n = 0; n < 3; n++) {
                // no sound when the table runs out of free slots
                if ((i = findFreeSlot(false)) == -1)
                   return;
                clearSlot(i);
                entities[i] = 37;
                entities[i + 2] = entities[2];
                entities[i + 1] = entities[1];
                if (entities[11] == 1) {
                    if (entities[5] > 0)
                        entities[i + 5] = entities[5] + spreadSpeeds[n];
                    else
                        entities[i + 5] = spreadSpeeds[n];
                } else if (entities[5] > 0)
                    entities[i + 5] = -spreadSpeeds[n];
                else
                    entities[i + 5] = entities[5] - spreadSpeeds[n];
                entities[i + 6] = spreadVerticalSpeeds[n];
                entities[i + 12] = 1;
                entities[i + 11] = entities[11];
                entities[i + 18] = 6;
                entities[i + 25] = 0;
                entities[i + 10] = n;
                if (entities[11] == -1)
                    entities[i + 10] += GameScene.sprites[entities[i + 18]].getFrameCount() >> 1;
            }
            GameCore.playSound(2);
            break;
        case 5:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 38;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 802481;
                else
                    entities[i + 5] = 802481;
            } else if (entities[5] > 0)
                entities[i + 5] = -802481;
            else
                entities[i + 5] = entities[5] - 802481;
            entities[i + 6] = 0;
            entities[i + 12] = 3;
            entities[i + 11] = entities[11];
            entities[i + 18] = 7;
            entities[i + 25] = 0;
            entities[i + 10] = 0;
            if (entities[11] == -1) {
                entities[i + 10] += GameScene.sprites[entities[i + 18]].getFrameCount() >> 1;
                entities[i + 23] = 384;
            } else
                entities[i + 23] = 128;
            entities[i + 13] = -1;
            break;
        case 6:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 39;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 641985;
                else
                    entities[i + 5] = 641985;
            } else if (entities[5] > 0)
                entities[i + 5] = -641985;
            else
                entities[i + 5] = entities[5] - 641985;
            entities[i + 6] = 0;
            entities[i + 12] = 8;
            entities[i + 18] = 8;
            entities[i + 25] = 0;
            break;
        case 7:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 40;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 481488;
                else
                    entities[i + 5] = 481488;
            } else if (entities[5] > 0)
                entities[i + 5] = -481488;
            else
                entities[i + 5] = entities[5] - 481488;
            entities[i + 6] = 0;
            entities[i + 11] = entities[11];
            entities[i + 19] = 1;
            entities[i + 12] = 5;
            entities[i + 18] = 9;
            entities[i + 25] = 0;
            if (entities[11] == -1)
                entities[i + 10] = 1;
            break;
        case 8:
            if ((i = findFreeSlot(false)) == -1)
               break;
            clearSlot(i);
            entities[i] = 41;
            entities[i + 2] = entities[2];
            entities[i + 1] = entities[1];
            if (entities[11] == 1) {
                if (entities[5] > 0)
                    entities[i + 5] = entities[5] + 641985;
                else
                    entities[i + 5] = 641985;
            } else if (entities[5] > 0)
                entities[i + 5] = -641985;
            else
                entities[i + 5] = entities[5] - 641985;
            entities[i + 12] = 100;
            entities[i + 11] = entities[11];
            entities[i + 18] = 10;
            entities[i + 25] = 0;
            entities[i + 15] = 850;
            entities[i + 13] = 1;
            GameCore.playSound(2);
            break;
        case 10:
            spawnHud();
        }
    }

    public static void spawnVolley() {
        int height = GameScene.getSpriteOffsetY(43) << 16;
        int spacing = 12201611;
        int column = 12201611;
        for (int n = 0; n < 10; n++) {
            int y = Trig.randomBelow(15794176 - height * 3);
            int x = column + Trig.randomBelow(spacing >> 1);
            int slot;
            if ((slot = findFreeSlot(false)) != -1) {
                clearSlot(slot);
                entities[slot] = 43;
                entities[slot + 1] = x;
                entities[slot + 2] = y;
                entities[slot + 12] = 1;
            }
            column += spacing;
        }
    }

    private static void spawnFollower(int parent, int value) {
        int slot;
        if ((slot = findFreeSlot(true)) == -1)
           return;
        clearSlot(slot);
        byte parentWidth = GameScene.classicsprites[36];
        byte ownWidth = GameScene.classicsprites[150];
        entities[slot] = 12;
        entities[slot + 13] = value;
        entities[slot + 1] = entities[parent + 1] + (parentWidth - ownWidth >> 1);
        entities[slot + 2] = entities[parent + 2] - (GameScene.playerHeight << 1 << 16);
        entities[slot + 9] = 1000;
    }

    private static void spawnMarker(int x, int y) {
        int slot = findFreeSlot(false);
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 53;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 18] = 37;
        entities[slot + 25] = 1;
    }

    private static void spawnTargeted(int x, int y, int direction) {
        int slot = findFreeSlot(true);
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 15;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        setSlotFlag(slot, direction);
        entities[slot + 5] = direction * 320992;
        entities[slot + 12] = 1;
        if (direction == 1)
           entities[slot + 10] = 1;
        else
           entities[slot + 10] = 0;
        entities[slot + 18] = 13;
        entities[slot + 25] = 1;
        entities[slot + 16] = -800;
        int effectSpeed = 5767168 * (Trig.randomBelow(3) - 1);
        GameScene.drawSpriteGrid(13, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
    }

    private static void spawnSpread(int count) {
        int y = Trig.randomRange(33, 165) << 16;
        int step;
        int x = (step = 134217728 / (count + 1)) >> 1;
        for (int n = 0; n < count; n++) {
            spawnBeam(x + Trig.randomBelow(step >> 1), y, true);
            x = wrapPosition(x + step);
        }
    }

    private static void spawnBeam(int x, int y, boolean draw) {
        int slot = findFreeSlot(true);
        int height = GameScene.getSpriteOffsetY(18) << 16;
        int amplitude = Trig.randomBelow(128) + 128;
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 18;
        entities[slot + 1] = x;
        entities[slot + 22] = amplitude;
        entities[slot + 21] = clampCoordinate(y, height);
        entities[slot + 2] = wrapCoordinate(entities[slot + 21] + computeScaledOffset(x, amplitude, 1024), height);
        entities[slot + 11] = randomSign();
        entities[slot + 5] = 93087 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 10] = 0;
        entities[slot + 18] = 16;
        entities[slot + 25] = 1;
        linkEntity(slot, 51);
        if (draw) {
            entities[slot + 16] = -800;
            GameScene.drawSpriteGrid(16, x, y, 5767168 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
        }
        updateBoss(slot);
    }

    private static void spawnSphere(int slot, int x, int y) {
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 51;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        entities[slot + 9] = -800;
        entities[slot + 5] = 32099 * entities[slot + 11];
        entities[slot + 6] = 0;
        entities[slot + 12] = 10;
        entities[slot + 18] = 36;
        entities[slot + 25] = 1;
        updateWander(slot);
    }
}
