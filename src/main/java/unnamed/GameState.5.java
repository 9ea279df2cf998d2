package unnamed;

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
final class GameState {

    /**
     * Flat entity table of 60 slots with 26 ints each, so a slot's base index is slot * 26. Field
     * 0 is the type, and 0 marks a free slot. Fields 1 to 4 hold positions in 16.16 fixed point,
     * as the >> 16 conversions below show.
     */
    public static int[] entities = new int[1560];

    public static int mode;
    public static int currentStage;
    public static int bombCount;
    public static int kills;
    public static int kills2;
    public static int ammo;
    public static int ammo2;
    public static int colorMask;
    public static int difficulty;
    public static int maxCount;
    public static int lastRow;
    private static int comboCount;
    private static int effectTimer;
    public static int kills3;
    public static int bonusA;
    public static int bonusB;
    public static boolean bonusEnabled;
    public static int[] counters = new int[6];
    public static long timestamp;
    private static byte[] buffer = new byte[77];
    public static boolean pending;
    public static boolean active2;
    private static byte[] data;
    public static boolean autoPlay;
    private static int[] candidateSlots = new int[32];
    public static int advanceTicks;

    private static boolean loaded = false;

    // Progress of each key sequence in presetTable
    private static int[] angleTable = new int[25];

    /**
     * Advances every key sequence in parallel. A code that does not match a sequence resets that
     * sequence to 0, and that code is not counted as its first key.
     */
    public static void onInput(int code) {
        // Each row of presetTable is a key sequence; completing one triggers its action
        for (int i = 0; i < 25; ++i) {
            // The index stays inside the row because progress is reset to 0 as soon as it reaches
            // the row length.
            if (presetTable[i][angleTable[i]] == code) {
                ++angleTable[i];
                if (angleTable[i] != presetTable[i].length)
                    continue;
                angleTable[i] = 0;
                switch (i) {
                case 0:
                    loaded = !loaded;
                    break;
                case 1:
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
                    // Starts at slot 1, so slot 0 is never passed to updateEntity here.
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
                    addTime(5000);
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

    /**
     * Starts a timed effect. Calling it again overwrites the current effect and restarts the 20000
     * timer.
     */
    private static void setEffect(int v) {
        comboCount = v;
        effectTimer = 20000;
    }

    /**
     * Tests every active entity against every other occupied slot and calls interact on the first
     * overlap found for each pair. When both types of a pair are in the list below, the pair is
     * visited once from each side.
     */
    private static void checkCollisions() {
        for (int a = 0; a < 60; ++a) {
            int ebase = a * 26;
            int slotType = entities[ebase];
            // Only the listed types act as the first side of a test. A negative field 16 also
            // excludes the entity.
            if (slotType != 1 && slotType != 10 && slotType != 32 && slotType != 33 && slotType != 35 && slotType != 36 && slotType != 37 && slotType != 38 && slotType != 39 && slotType != 40 && slotType != 63 && slotType != 41 && slotType != 42 && slotType != 47 && slotType != 48 && slotType != 49 && slotType != 19 && slotType != 20 || entities[ebase + 16] < 0)
                continue;
            int abase = ebase;
            int type = entities[abase];
            // Starts at 1, so slot 0 can be the first side of a test but never the second.
            for (int b = 1; b < 60; ++b) {
                int bbase = b * 26;
                int otherType = entities[bbase];
                // Two entities of the same type are skipped, except types 19 and 20, which
                // interact with their own kind.
                if (otherType == 0 || type == otherType && type != 19 && type != 20 || abase == bbase || active2 && abase == 0 && (otherType == 10 || otherType == 32 || otherType == 33 || otherType == 35 || otherType == 37 || otherType == 38 || otherType == 39 || otherType == 40 || otherType == 42 || otherType == 63))
                    continue;
                boolean ignore = false;
                boolean inRange = isInRange(entities[bbase + 1], entities[bbase + 2]);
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
                    // The listed types are never tested while out of range. All other types are
                    // still tested out of range, but only on odd ticks.
                    if (!inRange) {
                        ignore = true;
                    }
                    break;
                }
                // Out-of-range entities are only tested on every other tick
                if (!ignore && (inRange || (advanceTicks & 1) == 1)) {
                    // Coarse reject in whole units before building boxes. X goes through
                    // angleDelta with 2048, so it respects the horizontal wrap.
                    int diffX = angleDelta(entities[abase + 1] >> 16, entities[bbase + 1] >> 16, 2048);
                    int diffY = (entities[abase + 2] >> 16) - (entities[bbase + 2] >> 16);
                    if (((diffX < 0) ? (-diffX) : diffX) < 44 && ((diffY < 0) ? (-diffY) : diffY) < 24) {
                        int widthA = GameScene.spriteWidth(type) << 16;
                        int heightA = GameScene.spriteHeight(type) << 16;
                        int leftA = entities[abase + 3] - (widthA >> 1);
                        // 128 << 20 equals 2048 << 16, the wrap width in fixed point. Left edges
                        // beyond it are folded back into range.
                        if (leftA > 128 << 20) {
                            leftA %= 128 << 20;
                        }
                        int topA = entities[abase + 4] - (heightA >> 1);
                        // With active2 set, slot 0 uses the enhanced sprite size against pickup
                        // types 54 to 62 only.
                        if (active2 && abase == 0 && (otherType == 55 || otherType == 60 || otherType == 56 || otherType == 58 || otherType == 54 || otherType == 57 || otherType == 61 || otherType == 62 || otherType == 59)) {
                            widthA = GameScene.enhancedSprites[0] << 16;
                            heightA = GameScene.enhancedSprites[1] << 16;
                            leftA = entities[abase + 3] - (widthA >> 1);
                            if (leftA > 128 << 20) {
                                leftA %= 128 << 20;
                            }
                            topA = entities[abase + 4] - (heightA >> 1);
                        }
                        int widthB = GameScene.spriteWidth(otherType) << 16;
                        int heightB = GameScene.spriteHeight(otherType) << 16;
                        int leftB = entities[bbase + 3] - (widthB >> 1);
                        if (leftB > 128 << 20) {
                            leftB %= 128 << 20;
                        }
                        int topB = entities[bbase + 4] - (heightB >> 1);
                        // Fast entities are swept in several sub-steps
                        int shift = 0;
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
                            // Shifts the magnitude so that negative steps round toward zero, the
                            // same way as positive ones. Plain >> 2 would turn -5 into -2; this
                            // gives -1.
                            stepAX = (stepAX < 0) ? (-(stepAX = -stepAX >> shift)) : (stepAX >> shift);
                            stepAY = (stepAY < 0) ? (-(stepAY = -stepAY >> shift)) : (stepAY >> shift);
                            stepBX = (stepBX < 0) ? (-(stepBX = -stepBX >> shift)) : (stepBX >> shift);
                            stepBY = (stepBY < 0) ? (-(stepBY = -stepBY >> shift)) : (stepBY >> shift);
                        }
                        // With shift 4 this makes 16 sub-steps and with shift 2 it makes 4. Other
                        // types take one pass.
                        for (int step = 0; step < (1 << shift); ++step) {
                            leftA += stepAX;
                            topA += stepAY;
                            leftB += stepBX;
                            topB += stepBY;
                            // The comparisons are inclusive, so boxes that only touch count as
                            // overlapping. The break makes interact run at most once per pair per
                            // visit.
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

    /**
     * Applies the effect of first-side entity a touching second-side entity b. Both are slot base
     * indices. The rules differ completely depending on active2.
     */
    private static void interact(int a, int b) {
        if (!active2) {
            int spriteA = entities[a];
            int spriteB = entities[b];

            switch (spriteA) {
                case 1:
                    if (spriteB == 43) {
                        if (entities[b + 13] == 0) {
                            entities[b + 13] = 1;
                        }
                    } else if (isUnitType(spriteB) || spriteB == 9 || spriteB == 11 || spriteB == 1) {
                        if (spriteB == 8) {
                            if (entities[b + 14] == 2 || entities[b + 14] == 5) {
                                addTime(500);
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
                        GameScene.drawTargetReticle(entities[b + 1] + (GameScene.shipXFixed >> 1), entities[b + 2] + (GameScene.shipYFixed >> 1));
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
                    // Collection stops once bonusA reaches maxCount, and the pickup then stays in
                    // place.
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
                        GameScene.hudDirty = true;
                    }
                } else if (isUnitType(spriteB)) {
                    if (!loaded) {
                        // Both field-12 values are read before either update, so each side
                        // receives the other's original value.
                        tmp = entities[aIdx + 12];
                        int tmp2 = entities[bIdx + 12];
                        if (spriteB != 29) {
                            updateEntity(bIdx, tmp, false);
                        }
                        updateEntity(aIdx, tmp2, false);
                        GameScene.hudDirty = true;
                    }
                } else if (spriteB == 30) {
                    if (!loaded) {
                        updateEntity(aIdx, 1, false);
                        updateEntity(bIdx, 255, false);
                        GameScene.hudDirty = true;
                    }
                } else if (spriteB == 31) {
                    if (!loaded) {
                        updateEntity(aIdx, 5, false);
                        updateEntity(bIdx, 255, false);
                        GameScene.hudDirty = true;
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
                    // Pushes this entity 512 units right (1 << 25 in 16.16) so that two of the
                    // same type separate.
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
                        // If no slot is free, no copy is made. The original is still updated
                        // below.
                        if ((free = findFreeSlot(false)) != -1) {
                            for (int i = 0; i < 26; ++i) {
                                entities[free + i] = entities[aPos + i];
                            }
                            entities[free] = 63;
                            // Fields 5 and 6 hold velocity, as set in spawnProjectile, so the copy
                            // stays still.
                            entities[free + 5] = entities[free + 6] = 0;
                            entities[free + 12] = 5;
                            // Field 13 set to 2 marks the copy. Case 63 skips applying its value
                            // when field 13 is 2.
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
        // When Menu.vars[5] is 1, only positive deltas apply.
        if (Menu.vars[5] != 1 || delta <= 0) {
            // A total above 255 resets to 0.
            if ((ammo += delta) > 255) {
                ammo = 0;
            }
            GameScene.hudDirty = true;
        }
    }

    /**
     * Adds to kills. Totals above 999999 reset to 0.
     */
    private static void addTime(int delta) {
        int prev = kills;
        if ((kills += delta) > 999999) {
            kills = 0;
        }
        GameScene.hudDirty = true;
        // Crossing a multiple of 10000 grants energy and charge
        int bucket = prev - (prev % 10000) + 10000;
        // Example: prev 12345 gives bucket 20000, and adding 8000 reaches 20345, so one grant is
        // made. A jump across several multiples still grants only once. A reset to 0 never grants.
        if (kills >= bucket && prev < bucket) {
            addEnergy(1);
            addCharge(1);
        }
    }

    /**
     * Does nothing while active2 is set. Otherwise it uses the same Menu.vars[5] gate as addCharge
     * and keeps bombCount within 0 to 255.
     */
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
            GameScene.hudDirty = true;
        }
    }

    /**
     * Spawns a projectile at the target point, aimed at slot 0 or, when homing, at the nearest
     * candidate. Without homing, nothing spawns when the target is out of range.
     */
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
                // The starting value is the full 2048-unit wrap width. If no candidate is closer,
                // candidate 0 is used.
                int bestDist = 128 << 20;
                for (int i = 0; i < 8; ++i) {
                    int d;
                    if ((d = clampedDistance(targetX, candidateSlots[(i << 2) + 1])) < bestDist) {
                        bestDist = d;
                        bestIdx = i;
                    }
                }
                // candidateSlots holds 8 records of 4 ints. Element 1 is compared with targetX,
                // and element 3 is an entity base index.
                int target = candidateSlots[(bestIdx << 2) + 3];
                aimX = entities[target + 1];
                aimY = entities[target + 2];
                entities[free + 13] = 1;
                entities[free + 9] = 800;
            } else {
                // Non-homing shots aim at the position of slot 0.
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
            // Gives a percentage in (-spread, spread]. Example: spread 10 gives a value from 10
            // down to -9.
            spreadX = spread - Trig.randomBelow(spread << 1);
            spreadY = spread - Trig.randomBelow(spread << 1);
        }
        // Scales each axis by (100 + spread)%, chosen separately per axis, so the heading jitters.
        int adjustedX = diffX + (diffX * spreadX / 100);
        int adjustedY = diffY + (diffY * spreadY / 100);
        // speedPct must stay at or below 1306. Above that, magnitude * 256 below overflows int.
        int magnitude = speedPct * 641985 / 100;
        int ax = (adjustedX >= 0) ? adjustedX : (-adjustedX);
        int ay = (adjustedY >= 0) ? adjustedY : (-adjustedY);
        // Split the speed between the axes in proportion to the distance on each
        int ratio;
        // A zero Y distance puts all speed on X. This also avoids dividing by zero when both
        // distances are 0.
        if (adjustedY == 0) {
            ratio = 256;
        } else {
            // This is X's share in 1/256 units. Example: ax 30 and ay 10 give 7680 / 40 = 192, so
            // X gets 3/4 of the speed and Y gets 1/4. The two components add up to the magnitude;
            // the vector is not normalised to a circle.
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

    /**
     * Builds the same type-30 entity as a non-heavy active2 projectile, but with an explicit
     * velocity. Nothing is spawned when no slot is free.
     */
    private static void spawnSprite(int x, int y, int vx, int vy) {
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

    /**
     * Slot -1, as returned by findFreeSlot when the table is full, is ignored.
     */
    private static void spawnBlob(int slot, int x, int y) {
        if (slot == -1) {
            return;
        }
        clearSlot(slot);
        entities[slot] = 2;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        // Horizontal speed is 93087 in the direction of the random sign stored in field 11.
        entities[slot + 5] = 93087 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 16] = -800;
        linkEntity(slot, 8);
        // The factor is -1, 0 or 1, so this argument is one of -88, 0 or 88 units in fixed point.
        GameScene.drawSpriteGrid(34, x, y, 5767168 * (Trig.randomBelow(3) - 1), 0, 16, false, 0);
    }

    /**
     * Spawns five blobs on the line at y 33, one per column.
     */
    public static void spawnWave() {
        int y = 33 << 16;
        // About a sixth of the 2048-unit width in 16.16. Blob i lands in [i + 0.5, i + 1) widths,
        // so all five stay within the first five sixths.
        int width = 22369621;
        int x = width >> 1;
        for (int i = 0; i < 5; ++i) {
            spawnBlob(findFreeSlot(true), x + Trig.randomBelow(width >> 1), y);
            x += width;
        }
    }

}
