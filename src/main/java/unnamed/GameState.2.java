package unnamed;

/**
 * Shared game state, advanced once per frame by updateFrame. entities holds 60 slots of 26 ints
 * each. Slot 0 (offsets 0..25) is the player, and every loop scans slots 1..59, where a type of 0
 * marks a free slot. Within a slot, +0 is the type, +1/+2 the x/y position in 16.16 fixed point,
 * +3/+4 the position before this frame's move, +5/+6 the velocity, +10 an animation counter, and
 * +16 a countdown that suspends the slot while it is negative.
 */
final class GameState {
    public static int entities[] = new int[26 * 60];
    private static boolean loaded = false;
    private static int angleTable[] = new int[25];
    private static short fireDelays[];
    private static short autoFireDelays[];
    private static short frameDelays[];
    private static int decisionTimer;
    private static int rollValue;
    private static int lastSlot;
    public static int lastRow;
    private static int baseValue;
    public static short sampleBuffer[];
    public static int bonus;
    public static int frameCounter;
    public static int currentStage;
    public static int bombCount;
    public static int lives;
    public static int kills2;
    public static int ammo;
    public static int ammo2;
    public static int kills3;
    public static int bonusA;
    public static int bonusB;
    public static int lives2;
    public static int bonusSpawn;
    public static boolean bonusEnabled;
    public static int slotKind[] = new int[8];
    public static int difficulty;
    public static long bestScore;
    public static long bestTime;
    public static long accumulatedMs;
    public static int hitCount;
    public static int layout;
    private static int health;
    private static int fireCooldown;
    private static boolean active3;
    private static boolean allowFlash;
    private static byte keyCodes[] = new byte[77];
    public static int colorMask;
    private static boolean flagF;
    private static boolean flagG;
    private static int decoyCount;
    private static int comboCount;
    private static boolean flagD;
    public static int animFrame;
    private static int leftBound;
    private static int rangeEnd;
    public static int advanceTicks;
    private static int burstTimer;
    private static int bonusTime;
    public static int phaseTimer;
    public static int gameTime;
    public static int specialCooldown;
    public static boolean active;
    public static boolean active2;
    public static boolean isDemo;

    /**
     * The step is fixed at 50 ms whatever g_dt holds; g_dt is only stored in bestScore. Every
     * timer below counts down by 50 per call. Stages 1-3 and the result stages 4-5 handle their
     * input and return before any entity moves.
     */
    public static void updateFrame(long g_dt, int keys_pressed, int keys_held, int keys_down) {
        // The visible window is 240 pixels wide and starts at cameraX - scrollX. Both ends are
        // shifted to 16.16 and wrapped into world range.
        leftBound = Display.cameraX - Display.scrollX << 16;
        rangeEnd = (Display.cameraX - Display.scrollX + 240) << 16;
        leftBound = wrapPosition(leftBound);
        rangeEnd = wrapPosition(rangeEnd);
        // After wrapping, a left edge that is not below the right edge means the window straddles
        // the wrap seam, and flagG records that.
        if (leftBound < rangeEnd) {
            flagG = false;
        } else {
            flagG = true;
        }

        // The frame step is pinned to 50 ms, and the clamp keeps it within 0..1000 ms.
        bestTime = 50;
        bestScore = g_dt;
        if (bestTime > 1000) {
            bestTime = 1000;
        }
        if (bestTime < 0) {
            bestTime = 0;
        }
        // lives serves here as a frame tally. It restarts from 0 once it passes 1073741824 (2^30),
        // so it cannot overflow.
        lives++;
        accumulatedMs += bestTime;
        if (lives > 1073741824) {
            lives = 0;
        }
        int input = keys_held;
        frameCounter = keys_pressed;
        // Bit 32 switches to state 7 only while fadeState is 2 and the stage is not 1 or 2. The
        // frame is not cut short here and carries on below.
        if ((input & 32) != 0 && currentStage != 1 && currentStage != 2 && Display.fadeState == 2) {
            App.changeState(7);
        }
        int input2 = keys_down;
        // Stages 1-3 return from every path, so no movement, spawning or collision runs in them.
        // Any other stage falls through to gameplay.
        if (!active2) {
            switch (currentStage) {
                case 1:
                    phaseTimer -= 50;
                    // Bit 80 (16|64) scores all remaining ammo2 at once. kills2 then advances,
                    // going back to 0 on reaching 255 so it stays within 0..254, and the next
                    // level is set up and saved.
                    if ((input2 & 80) != 0) {
                        if (active2) {
                            Menu.chooseAction();
                        } else {
                            addTime(getPointsForLevel() * ammo2);
                            kills2++;
                            if (kills2 >= 255) {
                                kills2 = 0;
                            }
                            initLevel();
                        }
                        saveState();
                        return;
                    }
                    // Otherwise one unit of ammo2 is scored per pass. phaseTimer restarts at 100
                    // and loses 50 before this check, so the next unit comes on the third frame
                    // (100, 50, 0, -50).
                    if (ammo2 > 0 && phaseTimer < 0) {
                        addTime(getPointsForLevel());
                        ammo2--;
                        phaseTimer = 100;
                        return;
                    }
                    return;
                case 2:
                    // 592 is 512|64|16. Any of those bits leaves via state 3, with Menu.transition
                    // set to 3 first.
                    if ((input2 & 592) != 0) {
                        Menu.transition = 3;
                        App.changeState(3);
                        return;
                    }
                    return;

                case 3:
                    // This is true only on the one frame where the 50 ms step carries phaseTimer
                    // from above 2000 to 2000 or below, so the warning shows once.
                    if (phaseTimer > 2000 && phaseTimer - 50 <= 2000) {
                        Display.showWarning();
                    }
                    if (phaseTimer <= 0) {
                        phaseTimer = 0;
                        // A negative ammo ends in stage 2. Otherwise the next level starts, or
                        // Menu.onBack runs when Menu.vars[5] is 3.
                        if (ammo >= 0) {
                            if (Menu.vars[5] == 3) {
                                Menu.onBack();
                            } else {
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
                default:
                    break;
            }
        } else if (Display.pendingRestart) {
            return;
        } else if (Display.pendingMenu) {
            return;
        } else {
            switch (currentStage) {
                case 4:
                    // In result stages 4 and 5, a hitCount below 2 saves and 2 or more shows
                    // screen 4. Both then return before gameplay. Stage 5 also unlocks an item and
                    // saves resources.
                    if (hitCount < 2) {
                        saveState();
                    } else {
                        Screens.show(4);
                    }
                    Menu.setNavTarget(hitCount, 0);
                    Menu.requestAction();
                    return;
                case 5:
                    Menu.unlockItem(Menu.vars[6], Menu.vars[7], hitCount);
                    if (hitCount < 2) {
                        saveState();
                    } else {
                        Screens.show(4);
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
            // Bit 256 relocates the player. It needs slot 0 not already suspended (entities[16] >=
            // 0) and does nothing while Menu.vars[5] is 3 with subMode 3. x is random over 2048
            // pixels, and y is random below 15794176 (241 << 16) minus shipYFixed. All player
            // velocity and thrust is cleared.
            if (!active2 && (pp & 256) != 0 && entities[16] >= 0) {
                if (Menu.vars[5] != 3 || Menu.subMode != 3) {
                    entities[1] = Rand.nextInt(2048) << 16;
                    entities[2] = Rand.nextInt(15794176 - Display.shipYFixed);
                    entities[5] = entities[6] = entities[7] = entities[8] = 0;
                    setSpeed(randomSign());
                    bonus = baseValue;
                    int imageIdx = 41;
                    Display.updateCamera();
                    int dx = 5767168, dy = 7897088;
                    // -800 suspends the player for 16 frames of 50 ms; the countdown further down
                    // restores it.
                    entities[16] = -800;
                    // A negative value in entities[11] picks image 47 and mirrors the horizontal
                    // offset.
                    if (entities[11] < 0) {
                        imageIdx = 47;
                        dx = -dx;
                    }
                    Display.drawSpriteGrid(imageIdx, wrapPosition(entities[1] + (Display.shipXFixed >> 1)), entities[2] + (Display.shipYFixed >> 1), dx, dy, 16, false, 0);
                    App.playSound(19);
                }

            }

            // specialCooldown counts down by 50. On reaching zero or below it is parked at -1,
            // which stops this block from running.
            if (!active2 && specialCooldown > 0) {
                specialCooldown -= 50;
                if (specialCooldown <= 0) {
                    specialCooldown = -1;
                } else {
                    int tt = burstTimer - (burstTimer % 25);
                    burstTimer -= 50;
                    if (burstTimer < tt) {
                        // When colorMask holds -16777216, a 1-in-5 roll switches it to one of the
                        // first 12 palette entries. In every other case it goes back to -16777216.
                        if (Rand.nextInt(5) == 0 && colorMask == -16777216) {
                            colorMask = Display.palette[Rand.nextInt(12)];
                        } else {
                            colorMask = -16777216;
                        }
                    }
                    int ttt = 0;
                    // Each pass uses up at most 50 ms of burstTimer deficit at 30 ms per sprite,
                    // so no more than two sprites are drawn per frame. Example: a burstTimer of
                    // -70 draws two sprites and ends at -10.
                    while (50 > ttt && burstTimer < 0) {
                        Display.drawSpriteGrid(89, Rand.nextInt(176) << 16, (155 + Rand.nextInt(75)) << 16, 0, 0, 32, true, 3);
                        burstTimer += 30;
                        ttt += 30;
                    }
                }
            }
            input = keys_down;
            // While gameTime is above 0 the bomb is active: 200 ms, or four frames, with animFrame
            // cycling 0..3. When it ends, gameTime goes to -200, a four-frame lockout counted back
            // up to 0 below. A new bomb needs gameTime to be exactly 0.
            if (gameTime > 0) {
                gameTime -= 50;

                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
                if (gameTime <= 0) {
                    gameTime = -200;
                    // The counts are taken before any entity is removed, so the type-6 odds below
                    // use the numbers from the moment the bomb ends.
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
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        int type = entities[co];
                        // Every in-range unit type except 8 and 6 is passed to updateEntity with
                        // 999.
                        if (entities[co] != 0 && isUnitType(type) && type != 8 && type != 6) {
                            if (isInRange(entities[co + 1], entities[co + 2])) {
                                updateEntity(co, 999, false);
                            }
                        }
                    }
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        int type;
                        if ((type = entities[co]) == 6) {
                            if (isInRange(entities[co + 1], entities[co + 2])) {
                                // The third argument is true on rolls above Nr. Nr starts at 75,
                                // or 25 when more than one type-6 entity exists, drops by 15 per
                                // counted unit, and never goes under 5. Example: one type-6 entity
                                // and 2 counted units give Nr = 45, so 54 rolls in 100 pass true.
                                int Nr = 75;
                                if (clouds > 1) {
                                    Nr = 25;
                                }
                                if ((Nr = Nr - enemies * 15) < 5) {
                                    Nr = 5;
                                }
                                updateEntity(co, 999, Rand.nextInt(100) > Nr);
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

            // Bit 128 spends a bomb only while neither a bomb nor the lockout is running.
            if ((input & 128) != 0 && gameTime == 0 && bombCount > 0) {
                gameTime = 200;
                animFrame = 0;
                addEnergy(-1);
                App.playSound(16);
            }
            if (Menu.vars[5] != 3) {
                if (!active2) {
                    // The wave timer is 30000 ms. It is also cut short in every frame where
                    // hasBlockingSlot() is false: while health remains a wave spawns at once, and
                    // with no health left stage 1 begins.
                    decisionTimer -= bestTime;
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
                    // A spark spawns only while fewer than 6 type-4 entities exist. The delay is
                    // reloaded from getSpawnDelay() either way.
                    if ((rollValue -= bestTime) <= 0) {
                        if (countType(4) < 6) {
                            spawnSpark();
                            bonusTime++;
                        }
                        rollValue = getSpawnDelay();
                    }
                }
            }
            // With Menu.vars[5] at 3, subMode 0 enters menu 1. For the other subModes, g_err stays
            // true only when no entity matching the current subMode remains, and the menu then
            // advances one item. In subMode 5, having no type-8 entity goes back instead of
            // advancing.
            boolean g_err = true;
            if (Menu.vars[5] == 3) {
                int g_p = 0;
                if (Menu.subMode == 0) {
                    Menu.enterMenu(1);
                } else {
                    for (int obj = 1; obj < 60; obj++) {
                        int co = obj * 26;
                        if (Menu.subMode == 3) {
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
                    if (Menu.subMode == 5 && g_p < 1) {
                        g_err = false;
                        Menu.onBack();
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
        // Movement tuning per difficulty, all in 16.16 per frame: g_err5 is the horizontal speed
        // cap, g_err6 horizontal thrust, g_err7 horizontal braking, g_err8 the vertical cap,
        // g_err9 vertical thrust and g_err2 vertical braking. The second table, used when active2
        // and allowFlash are both set, holds lower values. A difficulty outside 0..2 leaves all
        // six at 0.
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
        // In active2 with flagD set, bit 2 is forced on; this is the same bit that thrusts right
        // below.
        if (active2 && flagD) {
            frameCounter |= 2;
        }
        // A suspended player counts back to 0 without moving. On its return there is a 1-in-4
        // chance of interact(0, 0).
        if (entities[16] < 0) {
            entities[16] += 50;
            if (entities[16] >= 0) {
                entities[16] = 0;
                if (Rand.nextInt(4) == 0) {
                    interact(0, 0);
                }
            }
        } else {

            entities[3] = entities[1];
            entities[4] = entities[2];

            // Bits 1 and 2 are left and right, and 4 and 8 are up and down. Each of 0x800, 0x1000,
            // 0x2000 and 0x4000 belongs to one horizontal and one vertical mask, so a single bit
            // gives diagonal thrust. When both directions of a pair are set, the later assignment
            // wins.
            if ((frameCounter & (1 | 0x1000 | 0x4000)) != 0) {
                setSpeed(-1);
                entities[7] = -g_err6;
            }
            if ((frameCounter & (2 | 0x800 | 0x2000)) != 0) {
                setSpeed(1);
                entities[7] = g_err6;
            }
            if ((frameCounter & (4 | 0x1000 | 0x800)) != 0) {
                // Reversing vertically does not brake through zero: the velocity jumps straight to
                // half the cap in the new direction. Example: a cap of 519955 gives -519955 >> 1 =
                // -259978.
                if (entities[6] > 0) {
                    entities[6] = -g_err8 >> 1;
                }
                entities[8] = -g_err9;
            }
            if ((frameCounter & (8 | 0x4000 | 0x2000)) != 0) {
                if (entities[6] < 0) {
                    entities[6] = g_err8 >> 1;
                }
                entities[8] = g_err9;
            }
            // With no horizontal input, entities[7] becomes braking against the sign of the
            // current velocity.
            if ((frameCounter & (1 | 0x4000 | 0x1000)) == 0 && (frameCounter & (2 | 0x2000 | 0x800)) == 0) {
                if (entities[5] > 0) {
                    entities[7] = -g_err7;
                }
                if (entities[5] < 0) {
                    entities[7] = g_err7;
                }
            }
            // The masks here pair the bits differently from the thrust masks, but they cover the
            // same six bits.
            if ((frameCounter & (4 | 0x4000 | 0x800)) == 0 && (frameCounter & (8 | 0x2000 | 0x1000)) == 0) {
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
            // Thrust is multiplied at low speed for a quicker start: x16 below 1/8 of the cap, x4
            // below 1/4, x2 below 1/2. Example: difficulty 0 thrust of 18518 from standstill adds
            // 296288.
            if ((frameCounter & (1 | 0x1000 | 0x4000)) != 0 || (frameCounter & (2 | 0x800 | 0x2000)) != 0) {
                if (g_s < g_err5 >> 3) {
                    g_err3 <<= 4;
                } else if (g_s < g_err5 >> 2) {
                    g_err3 <<= 2;
                } else if (g_s < g_err5 >> 1) {
                    g_err3 <<= 1;
                }
            }
            entities[5] += g_err3;
            // In active2 the horizontal cap is 3/4 of g_err5.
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
            // Braking snaps the velocity to 0 when it has carried it past zero by less than one
            // braking step, so the player stops instead of swinging back and forth.
            if ((frameCounter & (1 | 0x4000 | 0x1000)) == 0 && (frameCounter & (2 | 0x2000 | 0x800)) == 0) {
                if (entities[7] > 0 && entities[5] > 0 && entities[5] < entities[7]) {
                    entities[5] = 0;
                    entities[7] = 0;
                }
                if (entities[7] < 0 && entities[5] < 0 && entities[5] > entities[7]) {
                    entities[5] = 0;
                    entities[7] = 0;
                }
            }
            // The vertical snap has no size test: any velocity with the same sign as entities[8]
            // is zeroed.
            if ((frameCounter & (4 | 0x4000 | 0x800)) == 0 && (frameCounter & (8 | 0x2000 | 0x1000)) == 0) {
                if (entities[8] > 0 && entities[6] > 0) {
                    entities[6] = 0;
                    entities[8] = 0;
                }
                if (entities[8] < 0 && entities[6] < 0) {
                    entities[6] = 0;
                    entities[8] = 0;
                }
            }

            entities[1] += entities[5];
            entities[2] += entities[6];
            // x wraps around the world. y is clamped against shipYFixed normally and against
            // enhancedSprites[1] << 16 in active2.
            entities[1] = wrapPosition(entities[1]);
            if (!active2) {
                entities[2] = clampCoordinate(entities[2], Display.shipYFixed);
            } else {
                entities[2] = clampCoordinate(entities[2], Display.enhancedSprites[1] << 16);
            }
            // bonus eases toward baseValue by 320992 per frame and lands on it exactly, without
            // overshoot.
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
        // entities[10] cycles 0..2 outside active2 and is held at 0 in active2.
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
        // below 0, and the cooldown is reloaded from autoFireDelays: indexed by comboCount in
        // active2 and by 0 otherwise. In active2 with comboCount -1 nothing is reloaded, so the
        // negative cooldown lets updateState run every frame.
        if (Menu.vars[5] != 3 || Menu.subMode != 3) {
            if (!active3 && (pp & 16) != 0) {
                fireCooldown = 0;
                updateState();
            } else {
                if (active3) {
                    if ((fireCooldown -= 50) < 0) {
                        if (active2 && comboCount != -1) {
                            fireCooldown = autoFireDelays[comboCount];
                        } else if (!active2) {
                            fireCooldown = autoFireDelays[0];
                        }
                        updateState();
                    }
                }
            }
        }
        // With bonusEnabled false, once the player passes pixel row 130 (entities[2] >> 16 > 130),
        // bonusA pickups drop at random x within the player's half width. They rest at 155 plus
        // the terrain height of their column. bonusA is then cleared, so this runs once per batch.
        if (bonusEnabled == false && bonusA != 0 && entities[2] >> 16 > 130) {
            int range = Display.getPlayerHalfWidth() << 16;
            for (int g_s = 0; g_s < bonusA; g_s++) {
                spawnX = Rand.nextInt(range);
                spawnX = wrapPosition(entities[1] + spawnX);
                spawnY = (155 + Display.terrainHeights[spawnX >> 16]) << 16;
                int u = findFreeSlot(false);
                spawnSphere(u, spawnX, spawnY);
                spawnMarker(spawnX, spawnY);
            }
            App.playSound(9);
            bonusA = 0;
        }
        Display.updateCamera();

        if (active2) {
            input2 = input;
            if ((input2 & 128) != 0) {
                // Bit 128 in active2 drops a type-42 object at the player's position. kills3 is
                // spent even when no slot is free.
                if (kills3 > 0) {
                    // findFreeSlot gives a slot offset (used directly as entities[tr]) or -1.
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
                    App.playSound(16);
                }

            }
        }
        // This is the main pass over slots 1..59. Each position is first saved to +3/+4 so the
        // half-rate step at the end can measure this frame's move.
        for (int obj = 1; obj < 60; obj++) {
            int co = obj * 26;
            int type;
            if ((type = entities[co]) != 0) {

                entities[co + 3] = entities[co + 1];
                entities[co + 4] = entities[co + 2];

                // A suspended slot only counts +16 back to 0, then gets setEntityTimer. It does
                // not move that frame.
                if (entities[co + 16] < 0) {
                    entities[co + 16] += 50;
                    if (entities[co + 16] >= 0) {
                        entities[co + 16] = 0;
                        setEntityTimer(co);
                    }
                } else {
                    boolean g_z2 = isInRange(entities[co + 1], entities[co + 2]);
                    // These types are frozen entirely while out of range. The continue here moves
                    // on to the next slot, not merely out of the switch.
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

                    // Other out-of-range entities update only on odd advanceTicks, and flagF then
                    // applies their move a second time after the switch. Types 28 and 29 also
                    // update on even ticks, where no second move is applied.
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
                            case 2: {
                                // For type 2, +13 holds the offset of a linked slot and +14 a
                                // state: 0 hovering over terrain, 4 aligned over the linked entity
                                // and descending, 1 rising with it. When u is 0, g_err15 reads the
                                // player's x, but the states that use it are only reached with u
                                // != 0.
                                int g_r = co;
                                int g_at = Display.getSpriteDimension(2) << 16;
                                int g_sz = Display.getSpriteDimension(8) << 16;
                                int g_err13 = Display.getSpriteOffsetY(2) << 16;
                                if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    // It fires only in range, and not while Menu.vars[5] is 3 with
                                    // subMode 4.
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

                                if (entities[g_r + 14] != 1) {
                                    entities[g_r + 1] += entities[g_r + 5];
                                }

                                // The overlap test uses x from before this frame's move (spawnX),
                                // against the linked entity's x and the type-8 sprite width.
                                if (u != 0 && entities[g_r + 14] == 0 && spawnX + g_at >= g_err15 && spawnX < g_err15 + g_sz) {
                                    entities[g_r + 14] = 4;
                                }

                                if (u != 0 && entities[g_r + 14] == 1) {
                                    // The entity rises 129988 per frame. Once y is within 129988
                                    // of the top, a type-3 entity appears at the same spot, and
                                    // this slot and the linked one are both cleared even if no
                                    // slot was free. lastSlot drops by one.
                                    entities[g_r + 2] -= 129988;
                                    if (entities[g_r + 2] <= 129988) {
                                        Display.drawSpriteGrid(0, entities[g_r + 1], entities[g_r + 2], 0, 0, 16, true, 0);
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
                                            App.vibrate(500);
                                        }
                                        entities[g_r] = 0;
                                        entities[u] = 0;
                                        lastSlot--;
                                    }
                                } else if (entities[g_r + 14] == 4) {
                                    // x is locked so the centres line up, y descends 129988 per
                                    // frame, and both entities switch to state 1 when this one's
                                    // lower edge (y plus offset) reaches the linked entity's y.
                                    entities[g_r + 1] = g_err15 + (g_sz >> 1) - (g_at >> 1);
                                    if (entities[g_r + 2] + g_err13 >= entities[u + 2]) {
                                        entities[u + 14] = 1;
                                        entities[g_r + 14] = 1;
                                        App.playSound(7);
                                    }
                                    entities[g_r + 6] = 129988;
                                    entities[g_r + 2] += entities[g_r + 6];
                                } else {
                                    spawnX = entities[g_r + 1] + (Display.getSpriteDimension(2) >> 1 << 16);
                                    spawnX = wrapPosition(spawnX);
                                    int g_wx = spawnX >> 16;
                                    // This is the hover row in pixels, capped at 181. Example: a
                                    // terrain height of 20 and a sprite offset of 8 give 20 + 241
                                    // - 18 - 8 - 33 - 60 = 142. The 129988 step is then trimmed so
                                    // the entity lands on that row without overshooting.
                                    spawnY = Display.terrainHeights[g_wx] + 241 - 18 - Display.getSpriteOffsetY(2) - 33 - 60;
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
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 16) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            case 3: {
                                int g_r = co;
                                spawnX = Display.getSpriteOffsetY(3) << 16;
                                if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    entities[g_r + 15] -= 50;
                                    if (entities[g_r + 15] <= 0) {
                                        setEntityTimer(g_r);
                                        spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, false, false);
                                        App.playSound(13);
                                    }
                                }
                                // The heading is recomputed every 100..199 ms.
                                if (entities[g_r + 9] > 0) {
                                    entities[g_r + 9] -= 50;
                                    if (entities[g_r + 9] <= 0) {
                                        entities[g_r + 9] = 100 + Rand.nextInt(100);
                                        computeFacing(g_r);
                                    }
                                }
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                // Jitter goes across the direction of travel, scaled by
                                // randomSign(): 129988 vertically while moving horizontally,
                                // otherwise 120372 horizontally.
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
                            case 4: {
                                int g_r = co;
                                int y = entities[g_r + 1];
                                int x = entities[g_r + 2];
                                int x_w = Display.classicSprites[76] << 16;
                                int x_z = Display.classicSprites[77] << 16;
                                int g_xx = entities[1];
                                int g_y = entities[2];
                                // For type 4, every 600..899 ms +11 is set toward the player's
                                // centre, with spawnY as the horizontal distance. Within 8666100
                                // (about 132 pixels) there is a 1-in-5 chance of turning away
                                // instead.
                                int g_err19 = 8666100;
                                spawnY = y + (x_w >> 1) - (g_xx + (Display.shipXFixed >> 1));
                                if ((entities[g_r + 9] -= 50) < 0) {
                                    entities[g_r + 9] = 600 + Rand.nextInt(300);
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
                                        if (Rand.nextInt(5) == 0) {
                                            entities[g_r + 11] = -entities[g_r + 11];
                                        }
                                    }
                                    entities[g_r + 5] = 481488 * entities[g_r + 11];
                                    spawnX = x + (x_z >> 1);
                                    if (spawnX < g_y + (Display.shipYFixed >> 1)) {
                                        entities[g_r + 6] = 259977;
                                    } else {
                                        entities[g_r + 6] = -259977;
                                    }
                                }
                                // The player's own horizontal velocity is added, so 481488 is the
                                // speed relative to the player.
                                spawnX = entities[5] + entities[g_r + 5];
                                entities[g_r + 1] += spawnX;
                                entities[g_r + 2] += entities[g_r + 6];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                // y wraps with wrapCoordinate instead of being clamped.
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
                            case 5: {
                                int g_r = co;
                                spawnX = Display.classicSprites[45] << 16;
                                // For type 5, y is a base in +21 that drifts by +6, plus
                                // computeScaledOffset of x with +22. Only when that offset changes
                                // sign between the old and new x are a new +22 (256..767) and a
                                // new drift (-96296..96297) chosen, and y2 is then recomputed with
                                // them.
                                int y1 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                entities[g_r + 21] += entities[g_r + 6];
                                int y2 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                if (y1 < 0 && y2 >= 0 || y1 > 0 && y2 <= 0) {
                                    entities[g_r + 22] = Rand.nextInt(512) + 256;
                                    entities[g_r + 6] = 96297 - Rand.nextInt(192594);
                                    y2 = computeScaledOffset(entities[g_r + 1], entities[g_r + 22], 1024);
                                }
                                entities[g_r + 2] = entities[g_r + 21] + y2;
                                entities[g_r + 2] = wrapCoordinate(entities[g_r + 2], spawnX);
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
                                        // The dropped type-11 entity lives 500..2999 ms.
                                        entities[v + 9] = 500 + Rand.nextInt(2500);
                                    }
                                }
                                entities[g_r + 10]++;
                                if (entities[g_r + 10] >= 9) {
                                    entities[g_r + 10] = 0;
                                }
                                break;
                            }
                            case 6: {
                                int g_r = co;
                                spawnX = Display.classicSprites[107] << 16;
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
                            case 8: {
                                int g_r = co;
                                spawnX = Display.getSpriteDimension(8);
                                spawnY = Display.getSpriteOffsetY(8);
                                // Type 8 states in +14: 1 is carried by the slot in +13, 3 is held
                                // centred under the player until landing, 2 is falling, 5 is
                                // removed on landing, and 0 is walking. Landing from state 2
                                // scores 250 and from state 3 scores 500; both then return to
                                // state 0.
                                if (entities[g_r + 14] == 1) {
                                    entities[g_r + 5] = 0;
                                    entities[g_r + 6] = 0;
                                } else {
                                    if (entities[g_r + 14] == 3) {
                                        entities[g_r + 5] = 0;
                                        entities[g_r + 6] = 0;
                                        entities[g_r + 1] = entities[1] + (Display.shipWidth - spawnX >> 1 << 16);
                                        entities[g_r + 2] = entities[2] + (Display.shipHeight << 16);
                                    } else {
                                        if (entities[g_r + 9] > 0 && entities[g_r + 14] == 0) {
                                            entities[g_r + 9] -= 50;
                                            if (entities[g_r + 9] <= 0) {
                                                // While walking, a new direction at speed 11234 is
                                                // picked every 3000..17999 ms.
                                                entities[g_r + 9] = 3000 + Rand.nextInt(15000);
                                                entities[g_r + 11] = randomSign();
                                                entities[g_r + 5] = 11234 * entities[g_r + 11];
                                            }
                                        }
                                    }
                                }
                                // The ground row is 155 minus the sprite's vertical offset.
                                // Walking keeps y between that row and 230 minus the same offset.
                                int g_gy = 155 - spawnY;
                                entities[g_r + 2] += entities[g_r + 6];
                                if (entities[g_r + 14] == 1) {
                                    int u = entities[g_r + 13];
                                    entities[g_r + 2] = entities[u + 2] + (Display.getSpriteOffsetY(2) << 16);
                                } else {
                                    entities[g_r + 1] += entities[g_r + 5];
                                    entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                    int y = entities[g_r + 2] >> 16;
                                    if (entities[g_r + 14] == 2) {
                                        if (y >= g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                            entities[g_r + 14] = 0;
                                            addTime(250);
                                            spawnFollower(g_r, 250);
                                        }
                                    } else if (entities[g_r + 14] == 5) {
                                        if (y >= g_gy) {
                                            updateEntity(g_r, 999, false);
                                            // This break leaves the switch and skips the animation
                                            // step; the half-rate step after the switch still
                                            // runs.
                                            break;
                                        }
                                    } else if (entities[g_r + 14] == 3) {
                                        if (y >= g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                            entities[g_r + 14] = 0;
                                            addTime(500);
                                            spawnFollower(g_r, 500);
                                        }
                                    } else {
                                        if (y < g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                        }
                                        g_gy = 230 - spawnY;
                                        if (y > g_gy) {
                                            entities[g_r + 2] = g_gy << 16;
                                        }
                                    }
                                }
                                // The animation runs only while walking.
                                if (entities[g_r + 14] == 0) {
                                    entities[g_r + 10]++;
                                    if (entities[g_r + 10] >= 32) {
                                        entities[g_r + 10] = 0;
                                    }
                                }
                                break;
                            }
                            case 9: {
                                int g_r = co;
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                if (!isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                    entities[g_r] = 0;
                                }
                                break;
                            }
                            case 10: {
                                int g_r = co;
                                entities[g_r + 1] += entities[g_r + 5];
                                if ((entities[g_r + 9] -= 50) <= 0) {
                                    entities[g_r] = 0;
                                }
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                break;
                            }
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
                                int g_r = co;
                                Display.animateEnemy(co, 1, false);
                                break;
                            }
                            case 15: {

                                int g_r = co;
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    if (Rand.nextInt(2) == 0) {
                                        boolean g_err22 = false;
                                        // With decoyCount above 0 it may fire even out of range,
                                        // and the decoy flag is passed on.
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
                                entities[g_r + 1] += entities[g_r + 6];
                                entities[g_r + 1] = wrapPosition(entities[g_r + 1]);
                                break;
                            }
                            case 16: {

                                int g_r = co;
                                spawnX = Display.getSpriteOffsetY(16) << 16;
                                if ((entities[g_r + 15] -= 50) <= 0) {
                                    setEntityTimer(g_r);
                                    boolean t = false;
                                    if (decoyCount > 0) {
                                        t = true;
                                    }
                                    boolean g_err24 = isInRange(entities[g_r + 1], entities[g_r + 2]);

                                    // On each timer expiry, an out-of-range type 16 with no decoy
                                    // always picks a new velocity. Otherwise it does so 3 times in
                                    // 4 and fires on the fourth. vy is negated past 7897088 (120.5
                                    // << 16), so it heads back toward that row.
                                    if ((!g_err24 && !t) || Rand.nextInt(4) != 0) {
                                        int vx = Rand.randomRange(267493, 802481);
                                        if (Rand.nextInt(2) == 0) {
                                            vx = -vx;
                                        }
                                        int vy = Rand.randomRange(346636, 1039910);
                                        if (entities[g_r + 2] > 7897088) {
                                            vy = -vy;
                                        }
                                        entities[g_r + 5] = vx;
                                        entities[g_r + 6] = vy;
                                    } else {
                                        spawnProjectile(entities[g_r + 1], entities[g_r + 2], 0, 100, t, false);
                                        if (isInRange(entities[g_r + 1], entities[g_r + 2])) {
                                            App.playSound(18);
                                        }
                                    }
                                }
                                entities[g_r + 1] += entities[g_r + 5];
                                entities[g_r + 2] += entities[g_r + 6];
                                // Velocity decays to 90% per frame. The division comes first, so
                                // components under 100 become 0. Example: 802481 becomes 8024 * 90
                                // = 722160.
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
                            case 43: {

                                int g_r = co;
                                // For type 43, +13 goes from 1 to 2 on the first frame its box
                                // stops overlapping the player's. Boxes use the sprite width and
                                // the getSpriteOffsetY height, and touching edges still count as
                                // overlap.
                                if (entities[g_r + 13] == 1) {
                                    int type1 = entities[0];
                                    int xLoc1 = entities[1];
                                    int yLoc1 = entities[2];
                                    int xDm1 = Display.getSpriteDimension(type1) << 16;
                                    int yOffset1 = Display.getSpriteOffsetY(type1) << 16;
                                    int type2 = entities[g_r];
                                    int xLoc2 = entities[g_r + 1];
                                    int yLoc2 = entities[g_r + 2];
                                    int xDm2 = Display.getSpriteDimension(type2) << 16;
                                    int yOffset2 = Display.getSpriteOffsetY(type2) << 16;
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

                                updateRespawnAlt(co);
                                break;
                            }
                            case 51: {

                                updateWanderAlt(co);
                                break;
                            }
                            case 63: {

                                decrementLifetime(co);
                                break;
                            }

                        }

                        // The move since +3/+4 is applied a second time. y is then clamped with
                        // 2555904 (39 << 16), except for types 25, 26 and 42.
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

        // Collisions are checked only after every entity has moved this frame.
        checkCollisions();
        if (!Menu.cancelRequested) {
            Menu.requestAction();
        }

        tickSlots();
        advanceCounter();
    }

}
