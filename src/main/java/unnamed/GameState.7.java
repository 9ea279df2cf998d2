package unnamed;

/**
 * Gameplay state and entity simulation.
 */
final class GameState {

    // Entity slots of 26 ints each; positions and velocities are 16.16 fixed point.
    public static int[] entities = new int[1560];

    public static int bonus;
    private static int baseValue;
    private static boolean active3;
    private static int fireCooldown;
    public static int bombCount;
    public static int kills2;
    private static int health;
    private static int decisionTimer;
    private static int lastSlot;
    private static int rollValue;
    private static int bonusTime;
    private static int comboCount;
    public static int bonusSpawn;
    public static boolean bonusEnabled;
    public static int hitCount;
    public static int layout;

    private static byte[] bufferData;
    private static byte[] frameTableB;
    private static short[] frameDelays;
    public static int advanceTicks;

    private static void updateSpawn(int slot) {
        // Timers in field 15 count down by 50 per update.
        entities[slot + 15] -= 50;
        if (entities[slot + 15] <= 0) {
            GameState.setEntityTimer(slot);
            // State 1 allows one bullet, tried with a 1-in-4 chance per expiry. It starts 52 px
            // ahead, with a y offset of -26, 0 or +26 px.
            if (entities[slot + 13] == 1 && GameMath.randomBelow(4) == 0) {
                entities[slot + 13] = 0;
                spawnBullet(
                        entities[slot + 1] + entities[slot + 11] * 3407872,
                        entities[slot + 2] + (GameMath.randomBelow(3) - 1) * 1703936,
                        entities[slot + 11]);
            } else if (GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
                GameState.spawnProjectile(entities[slot + 1], entities[slot + 2], 0, 100, false, false);
                GameCore.playSound(18);
            }
        }
    }

    private static void updateMove(int slot) {
        // State -1 is a dash. When its timer runs out, a random state of 0 or 1 picks the next
        // altitude target.
        if (entities[slot + 13] == -1) {
            entities[slot + 15] -= 50;
            if (entities[slot + 15] <= 0) {
                GameState.setEntityTimer(slot);
                entities[slot + 13] = GameMath.randomBelow(2);
            }
            // Dividing first truncates. Any |vy| below 100 becomes 0, so the drift settles to
            // exactly zero.
            entities[slot + 6] = entities[slot + 6] / 100 * 97;
        } else {
            // The target is 163 px ahead of slot 0 in the direction held in slot 0's field 11.
            int targetX = GameState.wrapPosition(entities[1] + 10682368 * entities[11]);
            // There is a dead zone of one sprite dimension on either side. Inside it, speed decays
            // 8% per tick.
            if (entities[slot + 1] + (GameScene.getSpriteDimension(22) << 16) < targetX) {
                entities[slot + 5] = 481488;
            } else if (entities[slot + 1] - (GameScene.getSpriteDimension(22) << 16) > targetX) {
                entities[slot + 5] = -481488;
            } else {
                entities[slot + 5] = entities[slot + 5] / 100 * 92;
            }
            // 52 px for state 0, otherwise 145 px.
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
                    // When the timer expires there is a 1-in-7 chance to dash instead of firing.
                    // The 1000 timer lasts 20 updates at 50 per update.
                    if (GameMath.randomBelow(7) == 0) {
                        if (entities[1] < entities[slot + 1]) {
                            entities[slot + 5] = -353091;
                        } else {
                            entities[slot + 5] = 353091;
                        }
                        // 120.5 px; below it the dash goes down, otherwise up.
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
        // Frame 0 for direction -1, otherwise frame 1.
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
        // At 320 px or more the slot is freed. Type 0 marks a free slot.
        if (entities[slot + 2] >> 16 >= 320) {
            entities[slot] = 0;
        } else {
            entities[slot + 1] += entities[slot + 5];
            entities[slot + 2] += entities[slot + 6];
        }
    }

    private static void updateAnimated(int slot) {
        int direction = entities[slot + 10];
        // For the value 3, an alternate direction is also accepted in each table: +2 in the first
        // and -4 in the second.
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
            // y is the base in field 21 plus a wave of x with phase field 22.
            int temp = GameState.waveOffset(entities[slot + 1], entities[slot + 22], 1024);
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
        // State-1 projectiles expire only by their field-9 timer. Others are freed on leaving
        // range.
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
        // Type 32 is exempt from the range check and lives only on its field-9 timer.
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
                    // Type 36 sits on slot 0 and survives only while comboCount is exactly 10.
                    if (comboCount != 10) {
                        entities[slot] = 0;
                    }
                    break;
                case 41:
                    entities[slot + 2] = entities[2];
                    entities[slot + 15] -= 50;
                    // Type 41 reverses horizontally once, after which state 0 blocks any further
                    // reversal.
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
        // The multiply runs before the divide. The 950 product overflows int once |vx| passes
        // about 2,260,000, and the 1200 product once vy passes 1,789,569.
        entities[slot + 5] = entities[slot + 5] * 950 / 1000;
        entities[slot + 6] = entities[slot + 6] * 1200 / 1000;
        // This cap (about 18.4 px per tick) keeps the next 1200 multiply at about 1.44e9, inside
        // int range.
        if (entities[slot + 6] > 1203722) {
            entities[slot + 6] = 1203722;
        }
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        // The slot is freed outside 0..241 px vertically.
        if (entities[slot + 2] <= 0 || entities[slot + 2] >= 15794176) {
            entities[slot] = 0;
        } else {
            int x = entities[slot + 5];
            if (x < 0) {
                x = -x;
            }
            int a = GameMath.atan2(x, entities[slot + 6]);
            // Sectors of 32 steps on the 512-step circle, with the +16 rounding to the nearest
            // sector. For example a=48 gives (64)>>5 = 2, so the facing is 1. The result is
            // clamped to 0..3, and 4 is added below for leftward motion because x was made
            // positive.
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
        // This lifetime counts down by 1 per update, unlike the 50-step timers.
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
            // Slot 0 is never targeted. 60 slots of 26 ints fill the whole array.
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
                // With <=, the later slot wins a tie.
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
            int a = GameMath.atan2((entities[targetSlot + 1] >> 16) - temp, temp2 - (entities[targetSlot + 2] >> 16));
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
            temp = GameMath.cos(entities[slot + 23] + 384 & 511);
            int temp3 = GameMath.sin(entities[slot + 23] + 384 & 511);
            int velocity = 802481;
            // This equals velocity times the cosine value over 65536. Half the shift is taken
            // before the multiply to keep the product small.
            entities[slot + 5] = velocity * (temp >> 8) >> 8;
            entities[slot + 6] = velocity * (temp3 >> 8) >> 8;
        }
        entities[slot + 1] += entities[slot + 5];
        entities[slot + 2] += entities[slot + 6];
        if (!GameState.isInRange(entities[slot + 1], entities[slot + 2])) {
            entities[slot] = 0;
        } else {
            // Heading is mapped to one of 16 frames, rounded to the nearest.
            entities[slot + 10] = (entities[slot + 23] + 16 & 511) >> 5;
        }
    }

}
