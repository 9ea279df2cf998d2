package unnamed;

// Entity table and game flow. Each of the 60 entities takes 26 ints in entities[]:
// [0] type, [1] x and [2] y in 16.16 fixed point, [12] hit points, [13] linked entity, [15] timer.
final class GameState {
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
     * Methods below take a slot as the base index i * entityStride, not the entity number. Loops
     * over other entities start at i = 1 because base index 0 holds the player.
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

    /**
     * 60 entities of 26 ints each make 1560 ints. Field k of an entity is at entities[slot + k].
     */
    public static int[] entities = new int[entityCount * entityStride];
    private static boolean loaded = false;

    public static int[] counters = new int[6];

    private static int[] angleTable = new int[25];

    public static short[] levelTable;

    public static final int STATE_TITLE = 0;
    public static final int STATE_NEW_GAME = 1;
    public static final int STATE_LEVEL_INIT = 2;

    public static final int STATE_MISSION_INTRO = 3;

    public static final int STATE_LEVEL_COMPLETE = 4;
    public static final int STATE_GAME_OVER = 5;

    public static int currentStage = 0;
    private static int lastSlot;
    public static boolean active3;
    public static int ammo;
    private static int burstTimer;
    public static int jinkTimer;
    private static int effectTimer;
    public static int lastRow;
    private static boolean allowFlash;
    private static boolean flagD;

    private static int health;

    private static int baseValue;
    public static int hitCount;
    public static int gameTime;
    public static int stageTimer;
    public static int kills2;
    public static int bonus;
    public static int waveTimer;
    public static int fadeColor;
    private static int waveDelay;
    public static int money;
    private static byte[] keyCodes = new byte[77];
    public static int level;
    private static boolean bonusEnabled;
    public static long accumulatedMs;
    public static long bestTime;
    public static long bestScore;
    private static short[] cooldownTable;
    private static short[] autoFireDelays;
    private static short[] hitPoints;
    public static boolean active2;
    public static boolean autoPlay;
    public static boolean forceUpdate;

    /**
     * Returns 0 in three cases: the mode code is -1, no record was read, or the record's first
     * byte is nonzero. Otherwise it returns byte 15 read as unsigned, 0 to 255.
     */
    public static int loadRecordValue() {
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

    /**
     * Runs spawnWave once per remaining unit of health and leaves health at 0. Then it turns
     * sharks into divers and moves every unit to a new random spot.
     */
    private static void spawnWave2() {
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
                // Rerolls the position until isInRange rejects it. The loop only ends once an
                // acceptable spot is drawn.
                do {
                    // 1 << 27 in 16.16 fixed point is 2048 pixels, the full wrapping world width.
                    entities[idx + 1] = Trig.randomBelow(1 << 27);
                    // The y draw covers 0 to 240 pixels in fixed point and is clamped using the
                    // shark sprite height.
                    entities[idx + 2] = clampCoordinate(Trig.randomBelow(241 << 16), shipHeightFixed);
                } while (isInRange(entities[idx + 1], entities[idx + 2]));

            }
        }
    }

    /**
     * Lays out every entity type for a level, then draws each unit's sprite and returns to the
     * title state. Power-ups are placed before sharks and divers, then torpedoes, bombers and
     * mines.
     */
    private static void initLevel2() {
        int previous = 0;
        GameScene.clearBullets();
        clearEntitiesOfType(ENTITY_TYPE_AMMRUN);
        clearEntitiesOfType(ENTITY_TYPE_AMMDROP);
        clearEntitiesOfType(ENTITY_TYPE_GUNBOAT);
        setSpeed(1);
        bonus = baseValue;
        entities[0] = ENTITY_TYPE_PLAYER;
        entities[2] = 0;
        // 240 << 15 equals 120 << 16, half of 240 pixels.
        entities[2] = 240 << 15;
        if (active2) {
            entities[18] = 0;
            entities[25] = 2;
        }
        GameScene.updateCamera();
        int asteroidX = Trig.randomBelow(1 << 27);
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_POWERUP) {
                spawnDebris(idx, asteroidX, 223 << 16);
                // Consecutive power-ups are 64 pixels apart plus a random extra below 256 pixels,
                // wrapped into the world.
                asteroidX += Trig.randomBelow(256 << 16) + (64 << 16);
                asteroidX = wrapPosition(asteroidX);
            }
        }
        int sharkY = 33 << 16;
        for (int i = 1; i < entityCount; i++) {
            int idx;
            int type = entities[idx = i * entityStride];
            if (type == ENTITY_TYPE_SHARK || type == ENTITY_TYPE_DIVER) {
                // 13421772 is 204.8 pixels in 16.16, so each step is 204.8 pixels plus a random
                // extra below that.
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
        int numBombers = countType(ENTITY_TYPE_BOMBER);
        // The countdown starts at the bomber count, but never below 3. It reaches 0 only at the
        // last bomber and only when there are at least 3 bombers. That bomber alone jumps to a new
        // flock position and mirror.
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
                        // The sum is taken before the shift, so this is (flockX + 2048 px) / 2.
                        // That is the midpoint between flockX and the world end.
                        flockX = wrapPosition(flockX + (1 << 27) >> 1);
                        mirror = randomSign();
                    }
                }
                spawnBurst(idx, flockX, mirror);
                // Bombers in a flock are spaced three sprite widths apart.
                flockX = wrapPosition(flockX + flockSpread * 3);
            }
        }
        int mines = countType(ENTITY_TYPE_MINE);
        while (mines > 0) {
            int numMines = 4 + Trig.randomBelow(3);
            if (numMines > mines)
                numMines = mines;
            mines -= numMines;
            int mineGroupX = wrapPosition(Trig.randomBelow(1 << 27));
            int groupMirror = Trig.randomBelow(241 << 16);
            for (int i = 1; i < entityCount; i++) {
                int idx;
                int type = entities[idx = i * entityStride];
                if (type == ENTITY_TYPE_MINE)
                    spawnArc(idx, mineGroupX, groupMirror);
            }
        }
        // Any entity whose x is within four ship widths of the camera is pushed 176 pixels further
        // along and wrapped.
        for (int i = 1; i < entityCount; i++) {
            int idx;
            if (entities[idx = i * entityStride] != ENTITY_TYPE_OFFSCREEN) {
                int entityCameraX = entities[idx + 1] >> 16;
                int correctDist;
                // 2048 is the world width in whole pixels. The delta is signed and is made
                // absolute just below.
                if ((correctDist = angleDelta(GameScene.cameraX, entityCameraX, 2048)) < 0)
                    correctDist = -correctDist;
                if (correctDist < GameScene.shipWidth << 2) {
                    entities[idx + 1] += 176 << 16;
                    entities[idx + 1] = wrapPosition(entities[idx + 1]);
                }
            }
        }
        // Slot 0 is included, but the player type is not a unit type, so only units get field 16
        // set to -800. Every unit is drawn with an x offset of -5767168, which is -88 << 16.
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
        setStage(STATE_TITLE);
    }

    /**
     * Types not listed, including SHIP3, keep their current field 15 timer.
     */
    private static void setEntityTimer(int slot) {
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
                // The saucer timer depends on Menu.vars[6], so cooldownTable must be loaded and
                // long enough for that index.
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

    /**
     * Pairs the entity at base index index with the first entity of typeToLink that has no
     * partner. The link is stored both ways in field 13 as base indices. A 0 in field 13 means no
     * partner, so base index 0 cannot be recorded as a partner. If no free partner exists, field
     * 13 is cleared.
     */
    private static void linkEntity(int index, int typeToLink) {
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

    /**
     * Steers toward the player along one axis only. When the boxes do not overlap horizontally, it
     * moves sideways and sets the facing in field 11 to -1 or 1. Otherwise it moves vertically
     * toward the player's centre.
     */
    private static void computeFacing(int slot) {
        int type = entities[slot];
        int playerX = entities[1];
        int playerY = entities[2];
        int x = entities[slot + 1];
        int y = entities[slot + 2];
        int playerWidth = GameScene.shipWidth << 16;
        int playerHeight = GameScene.shipHeight << 16;
        int width = GameScene.getSpriteDimension(type) << 16;
        int height = GameScene.getSpriteOffsetY(type) << 16;
        entities[slot + 5] = 0;
        entities[slot + 6] = 0;
        // 481488 is about 7.35 pixels per step, and 519955 is about 7.93 pixels.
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
     * The value is 100 per kill plus 100: 0 kills gives 100, 4 kills gives 500. It is capped at
     * 500 above 4.
     */
    public static int getPointsForLevel() {
        if (kills2 <= 4)
            return 100 * (kills2 + 1);
        return 500;
    }

    /**
     * The set of unit types depends on active2, so the same type can count in one mode and not the
     * other. The player is never a unit.
     */
    private static boolean isUnitType(int type) {
        if (!active2 && (type == ENTITY_TYPE_SHARK || type == ENTITY_TYPE_DIVER || type == ENTITY_TYPE_GUNBOAT || type == ENTITY_TYPE_BOMBER || type == ENTITY_TYPE_TORPEDO || type == ENTITY_TYPE_MINE || type == ENTITY_TYPE_POWERUP || type == 43) || active2 && (type == ENTITY_TYPE_SHIP2 || type == ENTITY_TYPE_BOSS || type == ENTITY_TYPE_MISSILE || type == ENTITY_TYPE_ASTEROID || type == ENTITY_TYPE_EXLOW2 || type == 51 || type == ENTITY_TYPE_BOSSADD || type == ENTITY_TYPE_EXMIS || type == ENTITY_TYPE_TURRET || type == ENTITY_TYPE_EXLOW
                || type == ENTITY_TYPE_EXPL3 || type == ENTITY_TYPE_SAUCER || type == 44 || type == 45 || type == 46 || type == 47 || type == 48 || type == 49 || type == 26 || type == 25 || type == 27))
            return true;
        return false;
    }

    public static void setStage(int stage) {

        // currentStage is set before the switch, so the game-over check below sees the new stage.
        currentStage = stage;
        switch (stage) {
            case STATE_TITLE: {

                // The title screen is shown and the method returns unless Menu.subMode is 6 or 7.
                if (Menu.subMode != 6 && Menu.subMode != 7) {
                    Menu.showScreen(6, 178);
                    return;
                }

                break;
            }
            case STATE_NEW_GAME: {
                level = lastSlot;
                jinkTimer = 100;
                Menu.showScreen(5, 6);
                break;
            }
            case STATE_LEVEL_INIT: {
                int levelCode = Menu.modeCode(Menu.vars[5]);
                ImageUtil.saveRecord(levelCode);
                Menu.showScreen(5, 6);
                break;
            }
            case STATE_MISSION_INTRO: {
                jinkTimer = 2500;
                // The record is saved here only while ammo is negative.
                if (ammo < 0) {
                    int levelCode = Menu.modeCode(Menu.vars[5]);
                    ImageUtil.saveRecord(levelCode);
                }
                break;
            }
            case STATE_GAME_OVER:
            case STATE_LEVEL_COMPLETE: {
                GameCore.vibrate(500);
                GameCore.resetKeys();
                // LEVEL_COMPLETE shares this branch. Only game over unlocks, and only when
                // forceUpdate is off.
                if (currentStage == STATE_GAME_OVER && !forceUpdate)
                    Menu.unlockItem(Menu.vars[6], Menu.vars[7], hitCount);
                break;
            }
            default:
                break;
        }

    }

    public static boolean isReadyToFinish() {
        if (Menu.isKeyAt(Menu.vars[6], Menu.vars[7], hitCount) && !autoPlay && Menu.countStars(Menu.vars[6], Menu.vars[7]) > 0) {
            return true;
        }
        return false;
    }

    public static void resetGame() {
        setStage(STATE_TITLE);
        for (int i = 1; i < entityCount; ++i) {
            int idx;
            int ty;
            if ((ty = entities[idx = i * entityStride]) != ENTITY_TYPE_OFFSCREEN) {
                if (isUnitType(ty)) {
                    // Each unit takes 255 damage with chain off. Units with more than 255 hit
                    // points survive, and mines released by torpedoes are not destroyed.
                    updateEntity(idx, 255, false);
                }

            }

        }

        spawnLineup();
        // autoPlay is set only after the damage pass. Types 25 and 26 therefore refuse to die in
        // that pass if autoPlay was false.
        autoPlay = true;
        entities[12] = 60;
        flagD = false;
        allowFlash = false;
        lastRow = 0;
        burstTimer = 0;
        effectTimer = 0;
        money = 0;
        Menu.setNavTarget(hitCount, 3);
        GameScene.pendingRestart = GameScene.pendingMenu = false;
    }

    /**
     * The angle's integer part is masked to 0 to 511, scaled by scale / 1024, and masked again
     * into the sine table. The radius is scaled by 120 / 1024, so 1024 becomes 120. The product
     * keeps only whole pixels.
     */
    private static int computeScaledOffset(int angle, int radius, int scale) {
        int sine = Trig.sinTable[(angle >> 16 & 511) * scale >> 10 & 0x1FF];
        return (radius * 120 >> 10) * sine >> 16 << 16;
    }

    // Applies damage to an entity; when its hit points run out it is destroyed with its effects and score.
    private static void updateEntity(int slot, int damage, boolean chain) {
        // Damage is skipped only in active2 mode for the player while burstTimer is 10. EXPL3 also
        // ignores damage when isInRange is false for its position.
        if (!active2 || !active2 || entities[slot] != ENTITY_TYPE_PLAYER || burstTimer != 10) {
            if (active2 && entities[slot] == ENTITY_TYPE_EXPL3 && !isInRange(entities[slot + 1], entities[slot + 2]))
                return;
            entities[slot + 12] -= damage;
        }
        // In active2 mode, a hit that leaves the entity alive still spawns an explosion.
        if (active2 && entities[slot + 12] > 0) {
            switch (entities[slot]) {
                case ENTITY_TYPE_PLAYER:
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 3);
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
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 1);
                    break;
                case ENTITY_TYPE_EXPL3:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 3);
                    break;
                default:
                    break;
            }
        }
        if (entities[slot + 12] <= 0) {
            // The offsets are multiples of 88 pixels in x and 120.5 pixels in y. randomBelow(3) -
            // 1 selects the sign or zero.
            int dx = 5767168 * (Trig.randomBelow(3) - 1);
            int dy = 7897088 * (Trig.randomBelow(3) - 1);
            switch (entities[slot]) {
                case ENTITY_TYPE_PLAYER:
                    addScore(25);
                    GameCore.playSound(15);
                    GameCore.vibrate(500);
                    if (active2) {
                        GameScene.setEffectMode(1);
                        GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 24);
                        setStage(STATE_LEVEL_COMPLETE);
                    }
                    // The player slot is never cleared here. Its hit points stay at or below zero.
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
                    // Releases 4 plus randomBelow(3) mines, but stops once 20 mines exist in
                    // total.
                    for (int spawned = 0; spawned < toSpawn && mineCount < 20; mineCount++, spawned++) {
                        int newSlot;
                        // A negative result means no mine was placed. With chain on, each new mine
                        // is destroyed at once with chain off, so the recursion goes only one
                        // level deep.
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
                case ENTITY_TYPE_POWERUP: {
                    // Frees the linked partner's field 14 and relinks the partner to another free
                    // power-up.
                    int linked = entities[slot + 13];
                    entities[linked + 14] = 0;
                    linkEntity(linked, ENTITY_TYPE_POWERUP);
                    // The last power-up destroyed starts the next wave.
                    if (--lastSlot <= 0) {
                        waveTimer = 1800;
                        waveDelay = 30;
                        fadeColor = -16777216;
                        spawnWave2();
                        int pieces = Trig.randomBelow(3) + 1;
                        for (int i = 0; i < pieces; i++) {
                            // The addition happens before the shift, so y is (randomBelow(75) +
                            // 214) << 16.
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
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 6);
                    break;
                case ENTITY_TYPE_ASTEROID:
                    clearLink(slot);
                    GameCore.playSound(11);
                    GameScene.setEffectMode(0);
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 6);
                    break;
                case 25:
                case 26:
                    // These types stay alive at 1 hit point unless autoPlay is on.
                    if (!autoPlay) {
                        entities[slot + 12] = 1;
                        return;
                    }
                    GameScene.setEffectMode(0);
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 12);
                    break;
                case 27:
                    GameCore.playSound(17);
                    GameScene.setEffectMode(0);
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 12);
                    break;
                case ENTITY_TYPE_SAUCER:
                    // A saucer never dies from damage. It is removed only when an EXPL3 dies.
                    entities[slot + 12] = 1;
                    return;
                case ENTITY_TYPE_EXPL3:
                    GameCore.playSound(4);
                    GameScene.setEffectMode(1);
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 6);
                    // Each pass zeroes one saucer's type, so the loop ends once none are left.
                    while (findSlotOfType(ENTITY_TYPE_SAUCER) != -1) {
                        int saucer = findSlotOfType(ENTITY_TYPE_SAUCER);
                        GameScene.spawnExplosion(entities[saucer + 1], entities[saucer + 2], 6);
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
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 12);
                    break;
                case 51: {
                    int linked = entities[slot + 13];
                    entities[linked + 14] = 0;
                    linkEntity(linked, 51);
                    GameCore.playSound(8);
                    GameScene.setEffectMode(0);
                    GameScene.spawnExplosion(entities[slot + 1], entities[slot + 2], 6);
                    break;
                }
                default:
                    break;
            }
            // Type 0 marks the slot free.
            entities[slot] = 0;
        }
    }

    // Shortest distance between two positions on the wrapping world.
    private static int clampedDistance(int from, int to) {
        int delta;
        if ((delta = to - from) < 0)
            delta = -delta;
        // Example: from 100 px to 2000 px gives a delta of 1900 px and a wrapped distance of 148
        // px, so 148 px is returned, in fixed point.
        int wrapped = (1 << 27) - delta;
        return delta <= wrapped ? delta : wrapped;
    }
}
