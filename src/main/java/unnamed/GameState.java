package unnamed;

/**
 * Static game state. entities is 60 rows of 26 ints (60 * 26 = 1560), and the first int of each
 * row is its type.
 */
final class GameState {
    public static int mode = 0;
    public static int[] entities = new int[1560];
    private static boolean loaded = false;
    private static final int[][] presetTable = {{262144, 65536, 65536, 256}, {262144, 65536, 65536, 512}, {262144, 65536, 65536, 1024}, {262144, 65536, 65536, 2048}, {262144, 65536, 65536, 4096}, {262144, 65536, 65536, 8192}, {262144, 65536, 65536, 16384}, {262144, 65536, 65536, 32768}, {262144, 65536, 65536, 65536}, {262144, 65536, 32768, 256}, {262144, 65536, 32768, 512}, {262144, 65536, 32768, 1024}, {262144, 65536, 32768, 2048}, {262144, 65536, 16384, 128}, {262144, 65536, 16384, 256}, {262144, 65536, 16384, 512}, {262144, 65536, 16384, 1024}, {262144, 65536, 16384, 2048}, {262144, 65536, 16384, 4096}, {262144, 65536, 16384, 8192}, {262144, 65536, 16384, 16384}, {262144, 65536, 16384, 32768}, {262144, 65536, 16384, 65536}, {262144, 65536, 512, 512}, {262144, 65536, 256, 256}};
    private static int[] angleTable = new int[25];
    public static short[] sampleBuffer;
    public static int bonus;
    private static int baseValue;
    public static int frameCounter;
    private static boolean active3;
    private static int fireCooldown;
    private static short[] autoFireDelays;
    public static int currentStage;
    public static int phaseTimer;
    public static int bombCount;
    public static int gameTime;
    public static int animFrame;
    public static int kills;
    public static int lives;
    public static int kills2;
    private static int health;
    private static int decisionTimer;
    public static int ammo;
    private static int lastSlot;
    public static int ammo2;
    private static int rollValue;
    private static int bonusTime;
    public static int specialCooldown;
    public static int colorMask;
    private static int burstTimer;
    public static int difficulty;
    public static int maxCount;
    public static int lastRow;
    private static int comboCount;
    private static int effectTimer;
    public static int kills3;
    public static int bonusA;
    public static int bonusB;
    public static boolean active;
    public static int lives2;
    private static boolean flagA;
    private static boolean checkFlag;
    private static int minGoal;
    private static int totalGoal;
    private static int decoyCount;
    public static int bonusSpawn;
    public static boolean bonusEnabled;
    private static int targetScore;
    public static int[] counters = new int[6];
    private static int[] delayCountdowns = new int[6];
    public static int[] slotKind = new int[8];
    private static int[] waveDelays = new int[8];
    private static int[] slotRepeat = new int[8];
    private static int[] slotSize = new int[8];
    private static int[] slotInterval = new int[8];
    private static int[] slotCountdown = new int[8];
    public static long bestScore;
    public static long bestTime;
    public static long accumulatedMs;
    private static byte[] keyCodes = new byte[77];
    public static boolean isDemo;
    public static boolean active2;
    public static int hitCount;
    private static int objectiveIndex;
    private static boolean allowFlash;
    private static boolean flagD;
    public static boolean hasEscort;
    public static int[] slotKeys = new int[8];
    public static int layout;
    public static boolean mirror;
    private static boolean doubleMode;
    private static short[] hitPoints;
    private static byte[] bufferData;
    private static short[] cooldownTable;
    private static byte[] frameTableB;
    private static short[] frameDelays;
    public static boolean autoPlay;
    public static boolean forceUpdate;
    private static int[] candidateSlots = new int[32];
    public static int advanceTicks;
    private static boolean flagF;
    private static int leftBound;
    private static int rangeEnd;
    private static boolean flagG;

    public static void resetTimers() {
        frameCounter = 0;
        bestScore = 0L;
    }

    public static void handleState(int state) {
        try {
            switch (state) {
                case 0:
                    // active2 is fixed here from vars[5] == 2, and the five extra tables are
                    // loaded only in that case.
                    active2 = Menu.vars[5] == 2;
                    autoFireDelays = ResourceLoader.loadShortArray("/autofiredelay.i16", false);
                    if (active2) {
                        hitPoints = ResourceLoader.loadShortArray("/mbhitpoints.i16", false);
                        bufferData = ResourceLoader.loadByteArray("/mbguncomponent.i08");
                        cooldownTable = ResourceLoader.loadShortArray("/mbfiretimer.i16", false);
                        frameTableB = ResourceLoader.loadByteArray("/mbspawncomponent.i08");
                        frameDelays = ResourceLoader.loadShortArray("/mbspawntimer.i16", false);
                        break;
                    }
                    break;
                case 1:
                    kills2 = 0;
                    mode = 1;
                    layout = Menu.countStars(Menu.vars[6], Menu.vars[7]);
                    mirror = Menu.isItemFound(Menu.vars[6], Menu.vars[7]);
                    if (!active2) {
                        startLevel();
                    }
                    boolean loadFailed = false;
                    // On a successful restore, the layout, mirror and mode set above are
                    // overwritten from the saved bytes.
                    if (isDemo) {
                        clearEntities();
                        try {
                            keyCodes = null;
                            boolean okFlag;
                            int level = Menu.modeCode(Menu.vars[5]);
                            if (level != -1) {
                                int idx = level;
                                keyCodes = ImageUtil.loadLevelData(level);
                            }
                            if (keyCodes == null) {
                                okFlag = false;
                            } else if (keyCodes[0] != 0) {
                                okFlag = false;
                            } else {
                                GameScene.clearBullets();
                                phaseTimer = 0;
                                boolean escortOn;
                                active3 = escortOn = Menu.vars[23] == 1;
                                fireCooldown = autoFireDelays[0];
                                decisionTimer = 30000;
                                gameTime = 0;
                                kills2 = Trig.unsignedByte(keyCodes[1]);
                                currentStage = Trig.unsignedByte(keyCodes[2]);
                                health = Trig.unsignedByte(keyCodes[3]);
                                ammo = Trig.unsignedByte(keyCodes[4]);
                                bombCount = Trig.unsignedByte(keyCodes[5]);
                                bonusTime = Trig.unsignedByte(keyCodes[9]);
                                rollValue = getSpawnDelay();
                                lastSlot = countType(8);
                                bonus = baseValue;
                                GameScene.updateCamera();
                                kills = Menu.readPacked3(keyCodes, 6, 3);
                                Menu.vars[6] = Trig.unsignedByte(keyCodes[10]);
                                Menu.vars[7] = Trig.unsignedByte(keyCodes[11]);
                                hitCount = Trig.unsignedByte(keyCodes[12]);
                                layout = Trig.unsignedByte(keyCodes[13]);
                                mirror = Trig.unsignedByte(keyCodes[14]) != 0;
                                mode = Trig.unsignedByte(keyCodes[15]);
                                forceUpdate = Trig.unsignedByte(keyCodes[16]) != 0;
                                // The restore layout has byte 0, which must be zero, then the
                                // scalars in bytes 1 to 16, then one type byte for each of the 60
                                // rows in bytes 17 to 76, which is why keyCodes is 77 bytes long.
                                // Only the type int of each row is restored; the other 25 ints
                                // stay cleared.
                                for (int row = 0; row < 60; row++) {
                                    int base;
                                    clearSlot(base = row * 26);
                                    entities[base] = keyCodes[row + 17];
                                }
                                initLevel2();
                                // lastSlot is counted again because the types were only just
                                // restored. The count taken earlier ran on the table emptied by
                                // clearEntities.
                                if ((lastSlot = countType(8)) == 0) {
                                    specialCooldown = -1;
                                }
                                setStage(currentStage);
                                GameScene.resetStars();
                                okFlag = true;
                            }
                            loadFailed = !okFlag;
                        } catch (Exception ex) {
                            loadFailed = true;
                        }
                    }
                    // A successful restore returns here, keeping the level data loaded and
                    // hitCount as saved. Any failure, whether missing data, a nonzero byte 0 or an
                    // exception while reading, falls through to release the level data and zero
                    // hitCount.
                    if (isDemo && !loadFailed) {
                        return;
                    }
                    int level;
                    if ((level = Menu.modeCode(Menu.vars[5])) != -1) {
                        int idx = level;
                        ImageUtil.releaseLevelData(level);
                    }
                    hitCount = 0;
                    break;
                case 3:
                    GameScene.hudDirty = true;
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

    private static void clearEntities() {
        for (int index = 0; index < 1560; index++) {
            entities[index] = 0;
        }
    }

    /**
     * slot is the first index of a row (row * 26), not a row number.
     */
    private static void clearSlot(int slot) {
        for (int offset = 0; offset < 26; offset++) {
            entities[slot + offset] = 0;
        }
    }

    private static void clearEntitiesOfType(int type) {
        // Row 0 is skipped. loadWave writes entities[1] and entities[12] there directly.
        for (int row = 1; row < 60; row++) {
            int base = row * 26;
            int slotType;
            if ((slotType = entities[base]) == type) {
                entities[base] = 0;
            }
        }
    }

    private static void startLevel() {
        GameCore.clearKeys();
        // Outside active2 the starting stock is 2 ammo and 3 bombs, with no bombs when vars[5] is
        // 3 and 5 of each when it is 1.
        if (!active2) {
            initLevel();
            kills = 0;
            ammo = 2;
            if (Menu.vars[5] != 3) {
                bombCount = 3;
            } else {
                bombCount = 0;
            }
            if (Menu.vars[5] == 1) {
                ammo = 5;
                bombCount = 5;
            }
            return;
        }
        // With active2 and forceUpdate set, wave 2 is loaded regardless of hitCount before
        // resetGame.
        if (forceUpdate) {
            hitCount = 2;
            loadWave(2);
            resetGame();
            return;
        }
        loadWave(hitCount);
    }

    public static void initLevel() {
        currentStage = 0;
        phaseTimer = 0;
        accumulatedMs = 0L;
        boolean escortOn;
        active3 = escortOn = Menu.vars[23] == 1;
        fireCooldown = autoFireDelays[0];
        clearEntities();
        initLevel2();
        GameCore.resetKeys();
        if (!active2) {
            // When vars[5] is 3 and active2 is off, none of the spawning below runs.
            if (Menu.vars[5] != 3) {
                GameScene.clearBullets();
                GameScene.resetStars();
                health = 3;
                decisionTimer = 30000;
                bonusTime = 0;
                rollValue = getSpawnDelay();
                // Ten are spawned when kills2 is a multiple of 5, including 0; otherwise lastSlot
                // are spawned.
                if (kills2 % 5 == 0) {
                    spawnMany(10);
                } else {
                    spawnMany(lastSlot);
                }
                if (lastSlot == 0) {
                    specialCooldown = -1;
                    spawnWave2();
                } else {
                    specialCooldown = 0;
                }
                spawnWave();
                // extra is 0, 1 or 2 for kills2 of 1, 2, or 3 and more. Three bursts always come
                // first, spaced three sprite dimensions apart (shifted left 16) and wrapped.
                if (kills2 != 0) {
                    int extra;
                    if (kills2 == 1) {
                        extra = 0;
                    } else if (kills2 == 2) {
                        extra = 1;
                    } else {
                        extra = 2;
                    }
                    int pos = 134217728;
                    int stepX = GameScene.getSpriteDimension(5) << 16;
                    int sign = randomSign();
                    for (int shot = 0; shot < 3; shot++) {
                        spawnBurst(findFreeSlot(true), pos, sign);
                        int next;
                        pos = wrapPosition(next = pos + stepX * 3);
                    }
                    int offset;
                    // The second column starts 67108864, half of 134217728, past where the first
                    // one stopped.
                    int colX = wrapPosition(offset = pos + 67108864);
                    int sign2 = randomSign();
                    for (int m = 0; m < extra; m++) {
                        spawnBurst(findFreeSlot(true), colX, sign2);
                        int next2;
                        colX = wrapPosition(next2 = colX + stepX * 3);
                    }
                }
                // The smoke count is 0, 1 or 4 depending on kills2. Each puff sits 2097152 plus up
                // to another 2097152 past the previous one.
                int count;
                if (kills2 == 0) {
                    count = 0;
                } else if (kills2 == 1) {
                    count = 1;
                } else {
                    int kValue = kills2;
                    count = 4;
                }
                int colY = Trig.randomBelow(134217728);
                for (int s = 0; s < count; s++) {
                    spawnSmoke(findFreeSlot(true), colY);
                    colY += 2097152 + Trig.randomBelow(2097152);
                }
                GameScene.clearBullets();
                GameScene.resetStars();
                return;
            }
        } else {
            // A difficulty outside 0 to 2 leaves maxCount unchanged.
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

    public static void loadWave(int wave) {
        hasEscort = false;
        initLevel();
        hitCount = wave;
        doubleMode = false;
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
        targetScore = entities[12] = objectives[objectiveIndex];
        // Difficulty 1 lowers the target by 10% and difficulty 2 raises it by 10%, truncating, so
        // 1234 becomes 1110 or 1357. entities[12] keeps the unscaled value.
        switch (difficulty) {
            case 1:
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
        // Stored values are scaled by 1342177, so a stored 100 becomes 134217700, just under the
        // 134217728 used as the first burst position and random range in initLevel.
        entities[1] = 1342177 * objectives[objectiveIndex + 4];
        lastRow = comboCount = objectives[objectiveIndex + 5];
        // Offsets 6 to 17 are six pairs, each a counter value followed by a delay that is
        // multiplied by 1000.
        for (int idx = 0; idx < 6; idx++) {
            counters[idx] = objectives[objectiveIndex + (idx << 1) + 6];
            delayCountdowns[idx] = objectives[objectiveIndex + (idx << 1) + 7] * 1000;
        }
        for (int idx = 0; idx < 8; idx++) {
            if (objectives[objectiveIndex + (idx << 2) + 18] != 0) {
                int[] candidates = candidateSlots;
                int candPos = (idx << 2) + 3;
                short kind = objectives[objectiveIndex + (idx << 2) + 18];
                short variant = objectives[objectiveIndex + (idx << 2) + 19];
                short extent = objectives[objectiveIndex + (idx << 2) + 20];
                short speed = objectives[objectiveIndex + (idx << 2) + 21];
                short extentCopy = extent;
                short variantCopy = variant;
                short kindCopy = kind;
                int slot;
                int result;
                if ((slot = findFreeSlot(false)) == -1) {
                    result = -1;
                } else {
                    clearSlot(slot);
                    // The entity type is code + 44 and field 18 is code + 28. Kind 1 with variant
                    // 0 gives 44 and 28.
                    int code = (kindCopy - 1) * 3 + variantCopy;
                    entities[slot] = code + 44;
                    entities[slot + 18] = code + 28;
                    entities[slot + 25] = 1;
                    int[] alias = entities;
                    entities[slot + 20] = extentCopy;
                    alias[slot + 12] = extentCopy;
                    entities[slot + 1] = speed * 1342177;
                    entities[slot + 2] = 13828096;
                    result = slot;
                }
                // Each group fills four candidateSlots entries: kind, scaled speed, a fixed value,
                // and the entity slot, or -1 when no slot was free.
                candidates[candPos] = result;
                candidateSlots[idx << 2] = objectives[objectiveIndex + (idx << 2) + 18];
                candidateSlots[(idx << 2) + 1] = 1342177 * objectives[objectiveIndex + (idx << 2) + 21];
                candidateSlots[(idx << 2) + 2] = 13828096;
                // slotKeys is kind * 3 + variant, three more than the code used for the entity
                // type. A 0 marks an empty group.
                slotKeys[idx] = objectives[objectiveIndex + (idx << 2) + 18] * 3 + objectives[objectiveIndex + (idx << 2) + 19];
            } else {
                candidateSlots[idx << 2] = 0;
                slotKeys[idx] = 0;
            }
        }
        minGoal = objectives[objectiveIndex + 50];
        // Types 44, 45 and 46 are what codes 0, 1 and 2 produce above, that is kind 1 with
        // variants 0 to 2.
        totalGoal = countType(44) + countType(45) + countType(46);
        decoyCount = objectives[objectiveIndex + 51];
        bonusSpawn = 0;
        bonusEnabled = false;
        if (objectives[objectiveIndex + 52] > 0) {
            int divisor = 2;
            if (doubleMode) {
                divisor = 4;
            }
            // The counts at offsets 52 and 53 are halved, or quartered in doubleMode, in the
            // loaded array itself and before they are read. A stored 1 becomes 0, so no spheres
            // spawn even though hasEscort is still set.
            objectives[objectiveIndex + 52] /= divisor;
            objectives[objectiveIndex + 53] /= divisor;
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
                    GameScene.playerIndex = slot;
                    GameScene.bonusCounter = entities[slot + 1];
                    GameScene.spareCounter = GameScene.getSpriteDimension(52) >> 1 << 16;
                }
                bonusEnabled = true;
            }
            hasEscort = true;
            short countTotal = objectives[objectiveIndex + 52];
            short baseX = objectives[objectiveIndex + 54];
            short spacing = objectives[objectiveIndex + 55];
            short baseXCopy = baseX;
            short countCopy = countTotal;
            if (countTotal > 0) {
                int totalSpan;
                // The spacing is spread evenly over the count and centred on baseX. Spacing 10 and
                // count 4 give a span of 13421770 and a step of 3355442, starting 6710885 left of
                // the centre. Each sphere is shifted by up to half a step.
                int stepSize = (totalSpan = spacing * 1342177) / countCopy;
                int startX = baseXCopy * 1342177 - (totalSpan >> 1);
                for (int n = 0; n < countCopy; n++) {
                    int slot = findFreeSlot(false);
                    spawnSphere(slot, wrapPosition(startX + Trig.randomBelow(stepSize >> 1)), 14614528);
                    if (isOnScreen(slot, false)) {
                        entities[slot + 1] += (GameScene.getSpriteDimension(52) << 16 << 1) + Trig.randomBelow(stepSize >> 1);
                    }
                    startX = wrapPosition(startX + stepSize);
                }
                lastSlot = countType(8);
            }
            bonusSpawn = objectives[objectiveIndex + 53];
        }
        // A negative stored value makes lives2 negative and clears active. Zero still leaves
        // active true.
        if ((lives2 = objectives[objectiveIndex + 59] * 1000) < 0) {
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
        for (int idx = 0; idx < 8; idx++) {
            slotKind[idx] = objectives[objectiveIndex + idx * 5 + 62];
            waveDelays[idx] = objectives[objectiveIndex + idx * 5 + 63];
            slotRepeat[idx] = waveDelays[idx];
            slotSize[idx] = objectives[objectiveIndex + idx * 5 + 64];
            // Intervals are the stored value times 1000. A flag of 1 at offset 65 starts the
            // countdown at zero instead of the full interval.
            slotInterval[idx] = objectives[objectiveIndex + idx * 5 + 66] * 1000;
            if (objectives[objectiveIndex + idx * 5 + 65] == 1) {
                slotCountdown[idx] = 0;
            } else {
                slotCountdown[idx] = slotInterval[idx];
            }
        }
        initWaves();
        // setNavTarget is skipped when forceUpdate is set.
        if (!forceUpdate) {
            Menu.setNavTarget(hitCount, 1);
        }
    }
}
