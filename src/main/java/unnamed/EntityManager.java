package unnamed;

/**
 * Records live in the flat entities array at the offset returned by findFreeSlot. Offset 0 holds
 * the type, +1 and +2 the position, +5 and +6 the velocity, and +11 a facing sign. Coordinates are
 * fixed point with 16 fraction bits, so pixel counts are shifted left by 16. The record at offset
 * 0 is the one whose position and speed new shots copy.
 */
final class EntityManager {
    // Flat entity table; each record starts at a slot index returned by findFreeSlot
    public static int[] entities = new int[1560];
    private static int[] angleTable = new int[25];
    public static int bonus;
    public static int bombCount;
    public static int gameTime;
    public static int kills2;
    private static int lastSlot;
    public static int spawnTimer;
    private static int comboCount;
    public static int kills3;
    public static int bonusB;
    public static boolean active;
    public static int[] counters = new int[6];
    public static boolean active2;
    private static short[] hitPoints;

    private static void spawnSpark() {
        int slot = findFreeSlot(true);
        int spread = 11534336;
        byte size = Renderer.classicSprites[77];
        if (slot == -1)
           return;
        clearSlot(slot);
        // 11534336 is 176 << 16. The spark lands 88 px ahead of entities[1], pulled back by a
        // random amount up to 44 px.
        int x = entities[1] + (spread >> 1) - MathUtil.random(spread >> 2);
        int y = entities[2] - (MathUtil.random(30) << 16) + (size << 1);
        entities[slot] = 4;
        entities[slot + 1] = x;
        entities[slot + 2] = y;
        entities[slot + 11] = randomSign();
        entities[slot + 5] = 481488 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 16] = -800;
        // 5767168 is 88 << 16. The factor random(3) - 1 makes the effect drift left, stay still or
        // drift right.
        Renderer.addEffect(38, x, y, 5767168 * (MathUtil.random(3) - 1), 0, 16, false, 0);
        Feedback.vibrate(500);
    }

    private static void spawnBurst(int slot, int x, int direction) {
        int limit = Renderer.classicSprites[45] << 16;
        if (slot == -1)
           return;
        clearSlot(slot);
        int amplitude = MathUtil.random(512) + 256;
        entities[slot] = 5;
        entities[slot + 1] = x;
        // The amplitude is kept in +22 and the base in +21 so later updates can recompute the same
        // wave.
        entities[slot + 2] = wrapCoordinate(waveOffset(x, amplitude, 1024), limit);
        entities[slot + 11] = direction;
        entities[slot + 5] = 186175 * entities[slot + 11];
        // 192594 is twice 96297, so the vertical speed is spread evenly around zero.
        entities[slot + 6] = 96297 - MathUtil.random(192594);
        entities[slot + 12] = 1;
        entities[slot + 22] = amplitude;
        entities[slot + 21] = MathUtil.random(241) << 16;
        int effectSpeed = 5767168 * (MathUtil.random(3) - 1);
        Renderer.addEffect(22, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
    }

    private static void spawnSmoke(int slot, int x) {
        byte size = Renderer.classicSprites[107];
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 6;
        entities[slot + 1] = x;
        // The sprite's own height is subtracted so it stays inside the 241-pixel field.
        entities[slot + 2] = MathUtil.random(241 - size) << 16;
        entities[slot + 5] = 40124 + MathUtil.random(160496);
        entities[slot + 6] = 40124;
        entities[slot + 16] = -800;
        // The two velocity signs are drawn independently, so smoke can drift in any of four
        // diagonal directions.
        if (MathUtil.random(2) == 0)
           entities[slot + 5] = -entities[slot + 5];
        if (MathUtil.random(2) == 0)
           entities[slot + 6] = -entities[slot + 6];
        int effectSpeed = 5767168 * (MathUtil.random(3) - 1);
        Renderer.addEffect(53, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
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
        int angle = MathUtil.random(512);
        int cosValue = MathUtil.cos(angle);
        int sinValue = MathUtil.sin(angle);
        // The trig value is shifted down 8 bits before the multiply so the product fits in an int.
        // For a trig value up to 1 << 16, 401240 * 256 is about 1.0e8, while 401240 * 65536 would
        // overflow.
        entities[slot + 5] = 401240 * (cosValue >> 8) >> 8;
        entities[slot + 6] = 401240 * (sinValue >> 8) >> 8;
        // The start is pushed two velocity steps along x so the arc does not begin exactly on (x,
        // y).
        entities[slot + 1] += entities[slot + 5] << 1;
        return slot;
    }

    public static void spawnMany(int count) {
        // The count is taken before and again after spawning, so lastSlot ends up including the
        // new debris.
        lastSlot = countType(8);
        int x = MathUtil.random(2048) << 16;
        for (int n = 0; n < count; n++) {
            int slot = findFreeSlot(true);
            // A full table gives -1, and spawnDebris ignores it. The loop still advances x, so
            // later pieces keep their spacing.
            spawnDebris(slot, x, 14614528);
            // 16777216 is 256 << 16 and 4194304 is 64 << 16. Each piece lands 64 to 320 px after
            // the last, wrapped back into range.
            x = wrapPosition(x + MathUtil.random(16777216) + 4194304);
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
            // This overwrites the x set above and places the shot 11 px (720896 is 11 << 16)
            // behind entities[1].
            entities[i + 1] = entities[1] - 720896;
            // The shot keeps the ship's speed only when the ship moves the way it faces. Facing
            // right while moving left or standing still gives just the launch speed. Facing left
            // mirrors this. If entities[11] is neither 1 nor -1, no speed is written here.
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
            Feedback.playSound(2);
            return;
        }
        // comboCount selects the weapon. The values -1, 2 and 9, and any value not listed, fire
        // nothing.
        switch (comboCount) {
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
            Feedback.playSound(2);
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
            Feedback.playSound(2);
            break;
        case 2:
        case 9:
        default :
            break;
        case 3:
            // Five-way fan: the middle shot is fastest and straight. The outer shots are slower
            // and climb or dive symmetrically.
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
            Feedback.playSound(2);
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
                    entities[i + 10] += Renderer.sprites[entities[i + 18]].getFrameCount() >> 1;
            }
            Feedback.playSound(2);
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
                entities[i + 10] += Renderer.sprites[entities[i + 18]].getFrameCount() >> 1;
                // 384 and 128 are 256 apart, which is half of the 512-step range spawnArc draws
                // angles from.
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
            Feedback.playSound(2);
            break;
        case 10:
            spawnHud();
        }
    }

    public static void spawnVolley() {
        int height = Renderer.getSpriteHeight(43) << 16;
        // 12201611 is about 186 px. Columns start one spacing in, and each is jittered by up to
        // half a spacing.
        int spacing = 12201611;
        int column = 12201611;
        for (int n = 0; n < 10; n++) {
            // 15794176 is 241 << 16. Leaving three sprite heights free keeps every target inside
            // the field.
            int y = MathUtil.random(15794176 - height * 3);
            int x = column + MathUtil.random(spacing >> 1);
            int slot;
            // When the table is full this column is skipped, but later columns keep their spacing.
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
        byte parentWidth = Renderer.classicSprites[36];
        byte ownWidth = Renderer.classicSprites[150];
        entities[slot] = 12;
        entities[slot + 13] = value;
        entities[slot + 1] = entities[parent + 1] + (parentWidth - ownWidth >> 1);
        // The follower is placed two ship heights above its parent, converted to fixed point.
        entities[slot + 2] = entities[parent + 2] - (Renderer.shipHeight << 1 << 16);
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
        // Right-facing entities start on frame 1 and left-facing ones on frame 0.
        if (direction == 1)
           entities[slot + 10] = 1;
        else
           entities[slot + 10] = 0;
        entities[slot + 18] = 13;
        entities[slot + 25] = 1;
        entities[slot + 16] = -800;
        int effectSpeed = 5767168 * (MathUtil.random(3) - 1);
        Renderer.addEffect(13, entities[slot + 1], entities[slot + 2], effectSpeed, 0, 16, false, 0);
    }

    private static void spawnSpread(int count) {
        // The row height is chosen between 33 and 165 px.
        int y = MathUtil.randomRange(33, 165) << 16;
        int step;
        // 134217728 is 2048 << 16, so the 2048-pixel width is cut into count + 1 gaps. For count
        // 3, each step is 512 px and the first x is 256 px. A count of -1 divides by zero here.
        int x = (step = 134217728 / (count + 1)) >> 1;
        for (int n = 0; n < count; n++) {
            // Each beam is jittered forward by up to half a step, so none crosses into the next
            // gap.
            spawnBeam(x + MathUtil.random(step >> 1), y, true);
            x = wrapPosition(x + step);
        }
    }

    private static void spawnBeam(int x, int y, boolean draw) {
        int slot = findFreeSlot(true);
        int height = Renderer.getSpriteHeight(18) << 16;
        int amplitude = MathUtil.random(128) + 128;
        if (slot == -1)
           return;
        clearSlot(slot);
        entities[slot] = 18;
        entities[slot + 1] = x;
        entities[slot + 22] = amplitude;
        // The clamped base y is stored so the wave stays centred on it. The drawn y in +2 is
        // derived from it.
        entities[slot + 21] = clampCoordinate(y, height);
        entities[slot + 2] = wrapCoordinate(entities[slot + 21] + waveOffset(x, amplitude, 1024), height);
        entities[slot + 11] = randomSign();
        entities[slot + 5] = 93087 * entities[slot + 11];
        entities[slot + 12] = 1;
        entities[slot + 10] = 0;
        entities[slot + 18] = 16;
        entities[slot + 25] = 1;
        linkEntity(slot, 51);
        if (draw) {
            entities[slot + 16] = -800;
            Renderer.addEffect(16, x, y, 5767168 * (MathUtil.random(3) - 1), 0, 16, false, 0);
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
