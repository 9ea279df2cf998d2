package unnamed;

/**
 * Holds game-wide counters and the per-type entity logic. Positions are fixed point with 16
 * fractional bits, so pixel p is stored as p << 16. 134217728 is 2048 << 16, the same world width
 * that wrappedDelta is given.
 */
final class GameState {
    public static int level;
    private static short[] sounds;
    public static int gameTime;
    public static int bonusA;
    public static int bonusB;
    public static int lives2;
    public static int kills2;
    public static int kills3;
    public static int bonus;
    public static boolean active;
    private static short[] cooldownTable;
    private static short[] hitPoints;
    private static byte[] bufferData;
    private static boolean active3;
    public static boolean bonusEnabled;
    public static int bombCount;
    // Flat entity records; slot 0 is the player, fields are addressed as slot + offset.
    public static int[] entities = new int[1560];

    /**
     * Spawns a type-20 entity at the given position and stores the direction in field 11. Nothing
     * happens when no slot is free.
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
        // y is clamped against the type-20 sprite height.
        entities[slot + 2] = clampCoordinate(entities[slot + 2], GameScene.getSpriteOffsetY(20) << 16);
        entities[slot + 13] = 1;
        entities[slot + 11] = direction;
        entities[slot + 15] = 2000;
        entities[slot + 12] = 3;
        entities[slot + 18] = 18;
        entities[slot + 25] = 1;
    }

    /**
     * count must be positive, because zero throws ArithmeticException on the division. Each
     * particle lands in its own strip of the world; for example, count 8 gives strips of 16777216
     * (256 px). A particle is skipped when no slot is free, and the rest still spawn.
     */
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
                // Only type 25 gets sprite 23. Every other type gets 24.
                if (type == 25) {
                    entities[slot + 18] = 23;
                } else {
                    entities[slot + 18] = 24;
                }
                entities[slot + 25] = 1;
            }
        }
    }

    /**
     * Places eight entries at one spot, 512 px (33554432) right of the player, on row 33, with no
     * wrap applied. Field 10 records each entry's index, so a missing slot leaves a gap in the
     * numbering. Entry 0 is type 29 and takes its health from hitPoints by setting 6. The others
     * are type 28.
     */
    private static void spawnLineup() {
        int x = entities[1] + 33554432;
        int y = 33 * 65536;
        for (int index = 0; index < 8; index++) {
            int slot = findFreeSlot(false);
            if (slot != -1) {
                clearSlot(slot);
                if (index == 0) {
                    entities[slot] = 29;
                    short health = hitPoints[Config.settings[6]];
                    entities[slot + 20] = health;
                    entities[slot + 12] = health;
                    entities[slot + 5] = 186175;
                    entities[slot + 22] = 256;
                    entities[slot + 21] = 5242880;
                } else {
                    entities[slot] = 28;
                    // Only the entry whose index matches bufferData for this setting gets a
                    // cooldown. When setting 6 is 3, the entry two places further gets one too.
                    if (index == bufferData[Config.settings[6]] || (Config.settings[6] == 3 && index == bufferData[Config.settings[6]] + 2)) {
                        entities[slot + 15] = cooldownTable[Config.settings[6]];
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

    /**
     * Keeps at most one type-36 entity. A call while one exists does nothing.
     */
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
        // Horizontal gap to the player is taken in pixels, wrapped over the 2048 px world, then
        // shifted back to fixed point.
        int distanceX = wrappedDelta(entities[i + 1] >> 16, entities[1] >> 16, 2048) << 16;
        // State 6 moves freely while field 9 counts down by 50 per update. At zero it enters state
        // 0 with amplitude 128, its current row as baseline (field 21), and a speed of 401240 (5 *
        // 80248) toward the player.
        if (entities[i + 14] == 6) {
            entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
            entities[i + 1] = wrapPosition(entities[i + 1]);
            entities[i + 2] = (int) (((long) entities[i + 2]) + (((long) entities[i + 6]) * 1));
            entities[i + 2] = wrapCoordinate(entities[i + 2], spriteOffsetY);
            entities[i + 9] = (int) (((long) entities[i + 9]) + (((long) (-50)) * 1));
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
            // In state 0 it turns back toward the player once more than 128 px (8388608) away on
            // either side.
            if (distanceX > 8388608) {
                entities[i + 5] = (-1) * 5 * 80248;
            }
            if (distanceX < -8388608) {
                entities[i + 5] = 5 * 80248;
            }
            // y is the baseline plus computeScaledOffset. Sampling the offset before and after the
            // x step lets its sign change be detected below.
            int offsetBefore = computeScaledOffset(entities[i + 1], entities[i + 22], entities[i + 7]);
            entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
            entities[i + 1] = wrapPosition(entities[i + 1]);
            int offsetAfter = computeScaledOffset(entities[i + 1], entities[i + 22], entities[i + 7]);
            entities[i + 2] = entities[i + 21] + offsetAfter;
            entities[i + 21] = (int) (((long) entities[i + 21]) + (((long) entities[i + 6]) * 1));
            entities[i + 2] = wrapCoordinate(entities[i + 2], spriteOffsetY);
            entities[i + 21] = wrapCoordinate(entities[i + 21], spriteOffsetY);
            // The baseline follows the player's row at 160496 per update. It has a dead band of 15
            // px (983040) either side.
            int distanceY = entities[2] - entities[i + 21];
            // Beyond 7897088 (120.5 px) the gap's sign is flipped, so the baseline moves the other
            // way.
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
            // When the offset passes through zero, the amplitude is reset from the vertical gap
            // and kept within 128..512. For example, a 20 px gap gives (1310720 << 10) / 4915200 =
            // 273.
            if (offsetBefore < 0 && offsetAfter >= 0) {
                crossed = true;
            } else crossed = offsetBefore > 0 && offsetAfter <= 0;
            if (crossed) {
                int absDistanceY = distanceY < 0 ? (-1) * distanceY : distanceY;
                entities[i + 22] = (absDistanceY << 10) / 4915200;
                if (entities[i + 22] < 128) {
                    entities[i + 22] = 128;
                }
                if (entities[i + 22] > 512) {
                    entities[i + 22] = 512;
                }
            }
        }
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] = (int) (((long) entities[i + 15]) + (((long) (-50)) * 1));
            if (entities[i + 15] <= 0) {
                setEntityTimer(i);
                int deltaX = (entities[i + 1] - entities[1]) >> 16;
                int absDeltaX = deltaX < 0 ? (-1) * deltaX : deltaX;
                // Fires only within 176 px of the player horizontally and while moving toward it.
                // The reload timer is reset either way.
                if (absDeltaX < 4 * 44 && ((deltaX < 0 && entities[i + 5] > 0) || (deltaX > 0 && entities[i + 5] < 0))) {
                    spawnProjectile(entities[i + 1], entities[i + 2], 50, 200, false, false);
                    GameCore.playSound(18);
                }
            }
        }
    }

    /**
     * Moves only while isInRange holds. Each axis steps at a fixed speed toward the player until
     * within one sprite size, then decays to 92% per update. Dividing first drops the remainder,
     * so 128397 becomes 118036 and any value under 100 becomes 0.
     */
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
            entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
            entities[i + 2] = (int) (((long) entities[i + 2]) + (((long) entities[i + 6]) * 1));
            entities[i + 1] = wrapPosition(entities[i + 1]);
            entities[i + 2] = clampCoordinate(entities[i + 2], GameScene.getSpriteOffsetY(17) << 16);
        }
    }

    /**
     * Field 13 is a slot index, where 0 means no target. State 0 patrols, 4 descends centred on
     * the target, and 1 lifts it.
     */
    private static void updateBoss(int i) {
        boolean overlapping;
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] = (int) (((long) entities[i + 15]) + (((long) (-50)) * 1));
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
        // Only horizontal overlap is tested. The vertical gap plays no part in starting the
        // descent.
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
        // Rises 97491 per update. Once near row 0 it spawns a type-50 entity carrying its offset
        // and direction, then frees itself and the target by setting type 0. Both are freed even
        // when no slot was found.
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
            // On contact, both this entity and the target enter state 1.
            if (entities[i + 2] + height >= targetY) {
                entities[target + 14] = 1;
                entities[i + 14] = 1;
                GameCore.playSound(7);
            }
            entities[i + 6] = 97491;
            entities[i + 2] = (int) (((long) entities[i + 2]) + (((long) entities[i + 6]) * 1));
        } else {
            // The baseline follows the player's row with the same 15 px dead band and is clamped
            // against the sprite height.
            int distanceY = entities[2] - entities[i + 21];
            if (distanceY < (-1) * 5 * 3 * 65536) {
                entities[i + 6] = -48746;
            } else if (distanceY > 5 * 3 * 65536) {
                entities[i + 6] = 48745;
            } else {
                entities[i + 6] = 0;
            }
            entities[i + 21] = (int) (((long) entities[i + 21]) + (((long) entities[i + 6]) * 1));
            entities[i + 21] = clampCoordinate(entities[i + 21], height);
            entities[i + 2] = entities[i + 21];
            // This is false only in state 1 with no target; such an entity stops moving sideways.
            if (entities[i + 14] != 1) {
                entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
            }
        }
        entities[i + 1] = wrapPosition(entities[i + 1]);
    }

    private static void updateRespawn(int i) {
        int spriteOffsetY = GameScene.getSpriteOffsetY(50) << 16;
        if (isInRange(entities[i + 1], entities[i + 2])) {
            entities[i + 15] = (int) (((long) entities[i + 15]) + (((long) (-50)) * 1));
            if (entities[i + 15] <= 0) {
                setEntityTimer(i);
                spawnProjectile(entities[i + 1], entities[i + 2], 0, 100, false, false);
                GameCore.playSound(13);
            }
        }
        // Field 9 counts down only while positive. On expiry it reloads with 100 plus a random
        // amount and re-aims, so an entity starting at 0 never re-aims.
        if (entities[i + 9] > 0) {
            entities[i + 9] = (int) (((long) entities[i + 9]) + (((long) (-50)) * 1));
            if (entities[i + 9] <= 0) {
                entities[i + 9] = 100 + Trig.randomBelow(100);
                computeFacing(i);
            }
        }
        entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
        entities[i + 2] = (int) (((long) entities[i + 2]) + (((long) entities[i + 6]) * 1));
        // Adds a jitter step across the direction of travel: vertical while moving horizontally,
        // horizontal otherwise.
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
        // State 1 has no motion of its own. y follows the slot in field 13, half a type-50 sprite
        // height below it, while x is left unchanged.
        if (entities[i + 14] == 1) {
            entities[i + 5] = 0;
            entities[i + 6] = 0;
        } else if (entities[i + 14] == 3) {
            entities[i + 5] = 0;
            entities[i + 6] = 0;
            entities[i + 1] = entities[1] + (((GameScene.shipWidth - spriteDimension) >> 1) << 16);
            entities[i + 2] = entities[2] + (GameScene.shipHeight << 16);
        } else if (entities[i + 9] > 0 && entities[i + 14] == 0) {
            entities[i + 9] = (int) (((long) entities[i + 9]) + (((long) (-50)) * 1));
            if (entities[i + 9] <= 0) {
                entities[i + 9] = 3000 + Trig.randomBelow(15000);
                entities[i + 11] = randomSign();
                entities[i + 5] = 11234 * entities[i + 11];
                entities[i + 6] = 11234 * (Trig.randomBelow(3) - 1);
            }
        }
        // Ground rows run from minRow to 234 - spriteOffsetY, in pixels.
        int minRow = 159 - spriteOffsetY;
        entities[i + 2] = (int) (((long) entities[i + 2]) + (((long) entities[i + 6]) * 1));
        if (entities[i + 14] == 1) {
            int carrier = entities[i + 13];
            entities[i + 2] = entities[carrier + 2] + (spriteOffsetY2 >> 1);
        } else {
            int row = entities[i + 2] >> 16;
            // States 2 and 3 settle at minRow and switch to state 0.
            if (entities[i + 14] == 2) {
                if (row >= minRow) {
                    entities[i + 2] = minRow << 16;
                    entities[i + 14] = 0;
                }
            } else if (entities[i + 14] == 5) {
                if (row >= minRow) {
                    // State 5 hands off to updateEntity at minRow and returns, skipping the
                    // field-10 update below.
                    updateEntity(i, 999, false);
                    return;
                }
            } else if (entities[i + 14] == 3) {
                if (row >= minRow) {
                    entities[i + 2] = minRow << 16;
                    entities[i + 14] = 0;
                }
            } else {
                // Reverses when the next x would lie inside the isOnScreen window.
                if (bonusEnabled && isOnScreen(i, true)) {
                    entities[i + 5] = -entities[i + 5];
                    entities[i + 11] = -entities[i + 11];
                }
                entities[i + 1] = (int) (((long) entities[i + 1]) + (((long) entities[i + 5]) * 1));
                entities[i + 1] = wrapPosition(entities[i + 1]);
                // row was read after the y step but before this x step, so the clamp uses the new
                // row.
                if (row < minRow) {
                    entities[i + 2] = minRow << 16;
                }
                int maxRow = 234 - spriteOffsetY;
                if (row > maxRow) {
                    entities[i + 2] = maxRow << 16;
                }
            }
        }
        // Field 10 is 1 only in state 0 with field 11 other than -1.
        if (entities[i + 14] != 0 || entities[i + 11] == -1) {
            entities[i + 10] = 0;
        } else {
            entities[i + 10] = 1;
        }
    }

    /**
     * True only when x (plus velocity, if asked) lies strictly inside bonusCounter ± spareCounter.
     * Both bounds count as outside, and no wrap is applied.
     */
    private static boolean isOnScreen(int i, boolean withVelocity) {
        int x = entities[i + 1];
        if (withVelocity) {
            x += entities[i + 5];
        }
        if (x <= GameScene.bonusCounter - GameScene.spareCounter || x >= GameScene.bonusCounter + GameScene.spareCounter) {
            return false;
        }
        return true;
    }

    /**
     * State 0 only advances and does not reload field 9, so state 1 runs on the next update.
     * States 1 to 8 each fire one shot, 200 apart, sweeping eight directions in turn.
     */
    private static void updateSequence(int i) {
        entities[i + 9] = (int) (((long) entities[i + 9]) + (((long) (-50)) * 1));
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
                    // After the eighth shot it pauses 2400 before relocating.
                    entities[i + 9] = 80 * 10 * 3;
                    return;
                case 9:
                    entities[i + 14] = 0;
                    entities[i + 9] = 5 * 80 * 3;
                    entities[i + 1] = Trig.randomBelow(134217728);
                    // + binds tighter than <<, so this is (6 + random) << 16, a row in pixels.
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
}
