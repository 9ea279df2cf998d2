package unnamed;

/**
 * All state is static and shared. entities is a flat table of 60 records of 26 ints each; a record
 * is addressed by its start offset (index × 26), and offset +0 holds its type, 0 meaning free.
 * Coordinates are whole units shifted left 16 bits: 0xf10000 is 241 << 16 and 0x8000000 is 2048 <<
 * 16.
 */
final class GameState {
    public static int mode = 0;
    public static int[] entities = new int[1560];
    private static boolean ready = false;
    public static short[] sampleBuffer;
    public static int bonus;
    private static int baseValue;
    public static int frameCounter;
    private static boolean enabled;
    private static short[] autoFireDelays;
    public static int currentStage;
    public static int bombCount;
    public static int gameTime;
    public static int kills;
    public static int kills2;
    private static int health;
    public static int ammo;
    private static int comboCount;
    public static int score;
    public static int lastRow;
    private static int activeRow;
    private static int flagA;
    public static int bonusA;
    public static int bonusB;
    public static boolean active;
    public static int timeLimit;
    private static boolean locked;
    private static boolean checkFlag;
    private static int minGoal;
    private static int totalGoal;
    private static int decoyCount;
    public static int bonusSpawn;
    public static boolean bonusEnabled;
    public static int[] counters = new int[6];
    private static int[] delayCountdowns = new int[6];
    public static int[] slotKind = new int[8];
    private static int[] slotRepeat = new int[8];
    private static int[] slotSize = new int[8];
    private static int[] slotInterval = new int[8];
    private static int[] slotCountdown = new int[8];
    public static long bestTime;
    public static long accumulatedMs;
    private static byte[] keyCodes = new byte[77];
    public static boolean active2;
    public static int hitCount;
    public static int layout;
    public static boolean mirror;
    private static boolean doubleMode;
    public static boolean autoPlay;
    public static boolean forceUpdate;
    public static int advanceTicks;
    private static int leftBound;
    private static int rangeEnd;
    private static boolean flagG;

    private static void tickSlots() {
        if(active2) {
            initWaves();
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
            // Stage checks wait until more than 2000 ms have accumulated, unless forceUpdate asks
            // for them sooner.
            if(accumulatedMs > 2000L || forceUpdate) {
                for(int idx = 0; idx < 8; idx++)                    
                    if(slotKind[idx] != 0 && slotRepeat[idx] > 0) {
                        hasRepeat = 1;
                        break;
                    }

                // There is 1000 ms of grace past timeLimit: a limit of 30000 turns this on only
                // after 31000.
                if(active && accumulatedMs > (long)(timeLimit + 1000))
                    wantFast = 1;
                if(checkFlag && !hasBlockingSlot() && hasRepeat == 0)
                    wantLock = 1;
                if(minGoal > 0) {
                    int sum = countType(44) + countType(45) + countType(46);
                    int remaining;
                    // Example: totalGoal 10 with 3 of types 44-46 present leaves 7, which meets a
                    // minGoal of 5.
                    if((remaining = totalGoal - sum) >= minGoal)
                        goalMet = 1;
                }
                if(decoyCount > 0) {
                    int sum;
                    if((sum = countType(47) + countType(48) + countType(49)) >= decoyCount)
                        decoyMet = 1;
                    else
                        anyTarget = 1;
                }
                if(bonusSpawn > 0) {
                    int sum;
                    if((sum = countType(51) + bonusA + bonusB) >= bonusSpawn) {
                        bonusMet = 1;
                        if(bonusEnabled && bonusB >= bonusSpawn)
                            bonusBonusMet = 1;
                    } else {
                        anyTarget = 1;
                    }
                }
                if((!checkFlag || wantLock != 0) && (minGoal <= 0 || (goalMet != 0)) && (!bonusEnabled || (bonusBonusMet != 0)))
                    allGoals = 1;
                if(decoyCount > 0 || bonusSpawn > 0)
                    allCounts = 1;
                if((decoyCount > 0 && (decoyMet != 0) || decoyCount <= 0) && (bonusSpawn > 0 && (bonusMet != 0) || bonusSpawn <= 0))
                    wantSuccess = 1;
                // Stage 5 is chosen in four cases. Not active, with goals and counts met. Active
                // and past the time limit, with both met. Active, within the limit, with no count
                // targets, goals met and not locked. Active, within the limit, with no repeats
                // left, nothing blocking, both met and not locked.
                if(!active && (allGoals != 0) && (wantSuccess != 0) || active && (wantFast != 0) && (wantSuccess != 0) && (allGoals != 0) || active && wantFast == 0 && (allCounts == 0) && (allGoals != 0) && !locked || active && wantFast == 0 && (hasRepeat == 0) && (!hasBlockingSlot()) && (wantSuccess != 0) && (allGoals != 0) && !locked)
                    wantFail = 1;
                else if(active && (wantFast != 0) && (allGoals == 0))
                    anyTarget = 1;
                if(autoPlay && Menu.isKeyAt(Menu.vars[6], Menu.vars[7], hitCount)) {
                    if(countType(29) == 0) {
                        anyTarget = 0;
                        wantFail = 1;
                    } else {
                        anyTarget = 0;
                        wantFail = 0;
                    }
                }
                // Stage 4 wins over stage 5. forceUpdate is cleared only when it alone decides, so
                // it stays set when another branch picks the stage.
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
            // bestTime is the step subtracted per tick here and in both countdown tables. When
            // flagA crosses zero, activeRow takes lastRow once; flagA then stays at or below zero
            // until it is set again.
            if(flagA > 0 && (flagA = (int)((long)flagA - bestTime)) <= 0)
                activeRow = lastRow;
            for(int idx = 0; idx < 6; idx++)
                if(counters[idx] != -1) {
                    int countdowns[] = delayCountdowns;
                    countdowns[idx] = (int)((long)countdowns[idx] - bestTime);
                    // The test is strictly below zero, so a countdown that lands on exactly 0
                    // waits one more tick.
                    if(delayCountdowns[idx] < 0) {
                        int kind = counters[idx];
                        int slot;
                        if((slot = findFreeSlot(false)) != -1) {
                            clearSlot(slot);
                            // Kinds 0-8 map to types 54-62. Any other kind keeps whatever type
                            // clearSlot left.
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
                            // + binds tighter than <<, so the whole sum is shifted, not just the
                            // random part.
                            entities[slot + 2] = 26 + Trig.randomBelow(105) << 16;
                        }
                        // This is reset even when no free record was found, so a delayed spawn
                        // that meets a full table is dropped, not retried.
                        counters[idx] = -1;
                    }
                }

        }
    }

    private static void initWaves() {
        if(autoPlay)
            return;
        for(int slot = 0; slot < 8; slot++)
            if(slotKind[slot] != 0) {
                int countdown[] = slotCountdown;
                countdown[slot] = (int)((long)countdown[slot] - bestTime);
                // A wave fires when repeats remain and either its countdown has run out or nothing
                // blocking is left. Clearing the field therefore brings the next wave early.
                if(slotRepeat[slot] > 0 && (slotCountdown[slot] <= 0 || !hasBlockingSlot())) {
                    switch(slotKind[slot]) {
                    case 1:
                        {
                            // Half of slotSize, but at least 1: 7 gives 3, and 0 or 1 gives 1.
                            // This also keeps the divisions below from dividing by zero.
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int originX = GameScene.getSpriteDimension(15) << 16;
                            int spacing = GameScene.getSpriteOffsetY(15) << 16;
                            int n = 0;
                            int dir = randomSign();
                            // For count 5 this is (3 + 2) × spacing. It reserves vertical room for
                            // the widest pair of the formation.
                            int step = ((count + 2) / 2 + 2) * spacing;
                            int start;
                            while(isInRange(start = Trig.randomBelow(0x8000000), 0)) ;
                            // baseY starts at least step/4 in and ends at least 3/4 of step short
                            // of 0xf10000.
                            int baseY = Trig.randomBelow(0xf10000 - step) + (step >> 2);
                            int cur = start;
                            int gap = originX + (originX >> 1);
                            spawnTargeted(start, baseY, dir);
                            // place the rest of the formation alternately above and below the leader
                            while(n < count - 1) {
                                // Worked offsets: n = 0 and n = 1 share one spacing, giving a pair
                                // at ±spacing/2. n = 2 and 3 give ±spacing. Each pair sits one gap
                                // (1.5 × originX) further back, against dir.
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

                    case 2:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            // The wrapping axis is split into count equal bands with one random
                            // spawn per band. Count 4 gives bands of 0x2000000.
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

                    case 4:
                        // doubleMode halves slotSize instead of quartering it, so 8 gives 4 rather
                        // than 2.
                        if(doubleMode)
                            spawnSpread((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1);
                        else
                            spawnSpread((slotSize[slot] >> 2) != 0 ? slotSize[slot] >> 2 : 1);
                        break;

                    case 11:
                        spawnParticles((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1, 25);
                        break;

                    case 12:
                        spawnParticles((slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1, 26);
                        break;

                    case 13:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int stepX = 0x8000000 / count;
                            for(int i = 0; i < count; i++) {
                                int y = stepX * i + Trig.randomBelow(stepX);
                                int x = 19 + Trig.randomBelow(171) << 16;
                                // Spawns within three sprite-27 dimensions of record 0's position
                                // are skipped and not retried. Fewer than count may appear.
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

                    case 10:
                        {
                            int count = (slotSize[slot] >> 1) != 0 ? slotSize[slot] >> 1 : 1;
                            int prevX = 0;
                            for(int i = 0; i < count; i++) {
                                int x = Trig.randomRange(211, 224) << 16;
                                int nextX;
                                // Positions accumulate from 0, each one random gap past the
                                // previous one, and are not wrapped. prevX advances even when no
                                // record is free, so the gaps are kept.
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
                                    // Only this wave kind also draws at spawn time.
                                    GameScene.drawSpriteGrid(21, valY, valX, 0x580000 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
                                }
                                prevX = nextX;
                            }

                            break;
                        }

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
                    // This runs after every firing, including kinds with no case here, which still
                    // use up a repeat.
                    slotCountdown[slot] = slotInterval[slot];
                    slotRepeat[slot]--;
                }
            }

    }

    /**
     * Offset +13 holds the partner record's start offset, with 0 meaning no link, so record 0
     * cannot be a partner this way. The partner's back-link is cleared. A partner in state 1 moves
     * to 2, or to 5 when the whole-unit part of its +2 value is below 120, and a sound plays.
     */
    private static void clearLink(int slot) {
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
        frameCounter = 0;
    }

    /**
     * Only 1 and -1 have an effect; any other value changes neither baseValue nor record 0.
     */
    private static void setSpeed(int dir) {
        if(dir == 1)
            baseValue = 0x300000;
        else
        if(dir == -1)
            baseValue = 0xc00000;
        setSlotFlag(0, dir);
    }

    private static void setSlotFlag(int slot, int dir) {
        if(dir == 1)
            entities[slot + 11] = 1;
        else
        if(dir == -1)
            entities[slot + 11] = -1;
    }

    /**
     * Record 0 is never handed out. extended limits the search to records 1-48, otherwise it
     * covers 1-59. Returns a start offset, or -1 when every searched record is taken.
     */
    private static int findFreeSlot(boolean extended) {
        for(int i = 1; i < (extended ? 49 : 60); i++) {
            int slot = i * 26;
            if(entities[slot] == 0)
                return slot;
        }

        return -1;
    }

    private static void advanceCounter() {
        advanceTicks++;
    }

    /**
     * pos must lie strictly between 0 and 0xf10000. With flagG the interval wraps past the end of
     * the axis.
     */
    public static boolean isInRange(int from, int pos) {
        if(!flagG) {
            if(pos > 0 && pos < 0xf10000 && from > leftBound && from < rangeEnd)
                return true;
        } else
        // the range wraps around, so either bound may match
        if(pos > 0 && pos < 0xf10000 && (from > leftBound || from < rangeEnd))
            return true;
        return false;
    }

    /**
     * Counts record 0 too, unlike hasBlockingSlot and findFreeSlot.
     */
    public static int countType(int type) {
        int count = 0;
        for(int i = 0; i < 60; i++)
            if(entities[i * 26] == type)
                count++;

        return count;
    }

    /**
     * Record 0 is excluded. Which unit types count as blocking depends on active2.
     */
    private static boolean hasBlockingSlot() {
        for(int i = 1; i < 60; i++) {
            int type;
            if(isUnitType(type = entities[i * 26]) && (!active2 && type != 8 && type != 4 || active2 && type != 44 && type != 45 && type != 46 && type != 47 && type != 48 && type != 49 && type != 51))
                return true;
        }

        return false;
    }

    /**
     * 60000 with no combo, 15000 for 1-3, 5000 for 4 or more.
     */
    private static int getSpawnDelay() {
        int delay = 60000;
        if(comboCount > 0)
            if(comboCount < 4)
                delay = 15000;
            else
                delay = 5000;
        return delay;
    }

    private static int randomSign() {
        if(Trig.randomBelow(2) == 0)
            return 1;
        else
            return -1;
    }

    public static int findSlotOfType(int type) {
        for(int slot = 0; slot < 1560; slot += 26)
            if(entities[slot] == type)
                return slot;

        return -1;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Java's % keeps the sign of the dividend, hence adding the period first. For example,
     * 0x8000005 gives 5 and -5 gives 0x7fffffb.
     */
    private static int wrapPosition(int pos) {
        if(pos > 0x8000000)
            pos %= 0x8000000;
        if(pos < 0)
            pos = (pos + 0x8000000) % 0x8000000;
        return pos;
    }

    /**
     * One full turn here is 2048. For example, a difference of 1500 folds to -548.
     */
    private static int angleDelta(int a, int b, int unused) {
        int delta;
        if((delta = a - b) < -1024)
            delta = -(delta + 2048);
        else
        if(delta > 1024)
            delta = -(2048 - delta);
        return delta;
    }

    private static int wrapCoordinate(int pos, int size) {
        int limit = 0xf10000 - size;
        if(pos < 0)
            pos = limit + pos % 0xf10000;
        if(pos > limit)
            pos %= 0xf10000;
        return pos;
    }

    /**
     * Keeps an object of the given size fully on the 0xf10000 axis. Size 0x100000 limits the
     * centre to 0x80000 through 0xe90000.
     */
    private static int clampCoordinate(int pos, int size) {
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
     * with kills. Bytes 17-76 hold the 60 record types, which makes 77 bytes.
     */
    public static void saveState() {
        if(keyCodes == null)
            keyCodes = new byte[77];
        keyCodes[0] = 0;
        keyCodes[1] = Trig.clampSample(kills2);
        keyCodes[2] = Trig.clampSample(currentStage);
        keyCodes[3] = Trig.clampSample(health);
        keyCodes[4] = Trig.clampSample(ammo);
        keyCodes[5] = Trig.clampSample(bombCount);
        keyCodes[9] = Trig.clampSample(comboCount);
        Menu.writePacked3(keyCodes, 6, 3, kills);
        keyCodes[10] = Trig.clampSample(Menu.vars[6]);
        keyCodes[11] = Trig.clampSample(Menu.vars[7]);
        keyCodes[12] = Trig.clampSample(hitCount);
        keyCodes[13] = Trig.clampSample(layout);
        keyCodes[14] = Trig.clampSample(mirror ? 1 : 0);
        keyCodes[15] = Trig.clampSample(mode);
        keyCodes[16] = Trig.clampSample(autoPlay ? 1 : 0);
        // The byte cast keeps only the low 8 bits of each type code.
        for(int i = 0; i < 60; i++)
            keyCodes[i + 17] = (byte)entities[i * 26];

        int packed;
        // Storage is written only when modeCode gives something other than -1.
        if((packed = Menu.modeCode(Menu.vars[5])) != -1) {
            byte bytes[] = keyCodes;
            int size = 77;
            byte data[] = bytes;
            int id = packed;
            ImageUtil.writeBytes(packed, data);
        }
    }
}
