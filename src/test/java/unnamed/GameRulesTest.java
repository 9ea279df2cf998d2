/*
 * Plays whole games through the Harness and checks them against GameState's static fields. Each
 * test first enters an arcade or campaign game. Entities sit in GameState.entities as runs of 26
 * ints: slot 0 at index 0 and the others at 26, 52 and on below 1560. A slot's type is at offset 0
 * and its position at offsets 1 and 2 in 16.16 fixed point, with x wrapping at 2048 px. Keys go in
 * as the raw bits GameMidlet.keyBits makes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the play rests on: scoring and lives, collisions across the wrap, wave spawning and
 * the saved game.
 */
public class GameRulesTest {
    /**
     * Empties slots 1 to 59 by setting their type to 0, but leaves slots of type 8 and slot 0 as
     * they are.
     */
    private static void clearUnits() {
        for (int slot = 26; slot < 1560; slot += 26) {
            if (GameState.entities[slot] != 8) {
                GameState.entities[slot] = 0;
            }
        }
    }

    @Test
    public void everyTenThousandPointsGivesAShipAndABombAndTheScoreWrapsPastTheTop() throws Exception {
        Harness h = inArcadeGame();
        int ships = GameState.lives;
        int bombs = GameState.bombCount;
        GameState.score = 9900;
        // 0x10000 is digit 9 and 0x4000 digit 7, so this taps # 9 7 9. The asserts show it adds
        // 5000 points: 9900 becomes 14900 and crosses 10000.
        h.tap(new int[] {POUND, 0x10000, 0x4000, 0x10000});
        assertEquals(14900, GameState.score);
        assertEquals(ships + 1, GameState.lives);
        assertEquals(bombs + 1, GameState.bombCount);
        h.tap(new int[] {POUND, 0x10000, 0x4000, 0x10000});
        assertEquals("no second award below 20000", ships + 1, GameState.lives);
        // 998000 plus 5000 passes the top, and the score becomes 0 rather than 3000.
        GameState.score = 998000;
        h.tap(new int[] {POUND, 0x10000, 0x4000, 0x10000});
        assertEquals(0, GameState.score);
    }

    @Test
    public void aShipThatIsDownOrShieldedByTheSequenceLosesNoFurtherShip() throws Exception {
        Harness h = inArcadeGame();
        int ships = GameState.lives;
        JobsTest.crash(h);
        JobsTest.landerAt(0);
        h.frames(2);
        assertEquals("no second loss while down", ships - 1, GameState.lives);
        h.frames(60);
        // 0x100 is digit 1. After # 9 9 1, the collision costs no ship and currentStage stays at
        // 0.
        h.tap(new int[] {POUND, 0x10000, 0x10000, 0x100});
        JobsTest.collide(h);
        assertEquals(0, GameState.currentStage);
        assertEquals(ships - 1, GameState.lives);
        h.tap(new int[] {POUND, 0x10000, 0x10000, 0x100});
        JobsTest.crash(h);
    }

    @Test
    public void clearingTheFieldBringsTheNextWaveAndTheLastOneEndsInTheTally() throws Exception {
        Harness h = inArcadeGame();
        clearUnits();
        h.frames(1);
        // Clearing the first wave brings the next, with five units of type 2.
        assertEquals(5, h.countType(2));
        for (int i = 0; i < 4; i++) {
            clearUnits();
            h.frames(1);
        }
        // Five clears in all pass the last wave, and currentStage becomes 1.
        assertEquals("the tally after the last wave", 1, GameState.currentStage);
        h.frames(20);
        // After the tally, a fire press and release leads to stage 0 and waveNumber 1.
        h.game.keyPressed(FIRE, h.now);
        h.frames(1);
        h.game.keyReleased(FIRE, h.now);
        h.frames(1);
        assertEquals(0, GameState.currentStage);
        assertEquals("the next attack wave", 1, GameState.waveNumber);
        // Its bombers start on their wave and glide on from there.
        int[] bombers = new int[60];
        for (int slot = 26; slot < 1560; slot += 26) {
            bombers[slot / 26] = GameState.entities[slot + 2];
        }
        assertEquals(3, h.countType(5));
        h.frames(1);
        for (int slot = 26; slot < 1560; slot += 26) {
            if (GameState.entities[slot] == 5) {
                // 8 << 16 is 8 px in 16.16, so no bomber moves that far in one frame.
                assertTrue("no jump", Math.abs(GameState.entities[slot + 2] - bombers[slot / 26]) < 8 << 16);
            }
        }
    }

    @Test
    public void minesSwingWiderTheFartherTheShipIsAndComeBackInSeparateGroups() throws Exception {
        Harness h = inArcadeGame();
        clearUnits();
        // A mine 60 px above the ship passes its wave's middle: its swing grows to the most.
        int ship = GameState.entities[1] >> 16;
        // x is 250 mod 256 and lies within 128 px either side of the ship. With the ship at 100,
        // (150 & 255) puts x at 250, which is more than 128 ahead, so x becomes -6 and & 2047
        // wraps it to 2042.
        int x = ship + (250 - ship & 255);
        if (x - ship > 128) {
            x -= 256;
        }
        int[] mine = {7, (x & 2047) << 16, 0, 0, 0, 401240, 0, 1024, 0, 0, 0, 0, 1, 0, 0, 2000, 0, 0, 0, 0, 0, GameState.entities[2] - (60 << 16), 128};
        System.arraycopy(mine, 0, GameState.entities, 26, mine.length);
        h.frames(2);
        // Offset 22 starts at 128 and holds 512 after two frames.
        assertEquals(512, GameState.entities[26 + 22]);

        clearUnits();
        for (int slot = 26, n = 0; n < 10; slot += 26) {
            if (GameState.entities[slot] == 0) {
                GameState.entities[slot] = 7;
                n++;
            }
        }
        // The ten type-7 units go through a save and a resume, and all ten must come back.
        GameState.saveState();
        GameState.resume = true;
        GameState.handleState(1);
        assertEquals(10, h.countType(7));
        int spread = 0;
        for (int a = 26; a < 1560; a += 26) {
            for (int b = 26; b < 1560; b += 26) {
                if (GameState.entities[a] == 7 && GameState.entities[b] == 7) {
                    // dx is the x difference in whole px mod 2048, and min(dx, 2048 - dx) is the
                    // distance around the wrap, so dx 2000 counts as 48.
                    int dx = (GameState.entities[a + 1] - GameState.entities[b + 1] >> 16) & 2047;
                    spread = Math.max(spread, Math.min(dx, 2048 - dx));
                }
            }
        }
        // Some pair more than 64 px apart shows the mines were not all restored in one place.
        assertTrue("two groups apart", spread > 64);
    }

    @Test
    public void aCampaignWaveStartsWithItsFormationAndEndsWithItsTimeLimit() throws Exception {
        Harness h = inCampaignGame();
        assertEquals("the level's formation of 6 / 2", 3, h.countType(15));
        h.press(SOFT_RIGHT);
        // A formation's leader comes in out of sight.
        int[] slotKind = GameState.slotKind.clone();
        for (int seed = 0; seed < 10; seed++) {
            for (int slot = 26; slot < 1560; slot += 26) {
                if (GameState.entities[slot] == 15) {
                    GameState.entities[slot] = 0;
                }
            }
            // Each seed forces one spawn from slot 0: kind 1, repeat 1, countdown 0, size 2. Every
            // type-15 unit it makes must be out of range.
            Arrays.fill(GameState.slotKind, 0);
            GameState.slotKind[0] = 1;
            ((int[]) Harness.field(GameState.class, "slotRepeat").get(null))[0] = 1;
            ((int[]) Harness.field(GameState.class, "slotCountdown").get(null))[0] = 0;
            ((int[]) Harness.field(GameState.class, "slotSize").get(null))[0] = 2;
            Trig.seed = seed;
            h.frames(1);
            for (int slot = 26; slot < 1560; slot += 26) {
                if (GameState.entities[slot] == 15) {
                    assertFalse("seed " + seed, GameState.isInRange(GameState.entities[slot + 1], GameState.entities[slot + 2]));
                }
            }
        }
        // Only the first 8 entries of slotKind are put back.
        System.arraycopy(slotKind, 0, GameState.slotKind, 0, 8);
        assertTrue(GameState.active);
        assertFalse(GameState.sceneTimeExpire);
        // Enough hit points that only the time limit can end the wave.
        GameState.entities[12] = 30000;
        h.until(() -> GameState.currentStage >= 4, 600);
        // The wave ends at stage 5, not 4, once accumulatedMs has run more than a second past
        // timeLimit.
        assertEquals("the goals are met when the time runs out", 5, GameState.currentStage);
        assertTrue(GameState.accumulatedMs > GameState.timeLimit + 1000);
        assertTrue(GameState.sceneTimeExpire);
    }

    @Test
    public void theSavedGameHoldsItsSeventySevenBytesAndABadOneIsDropped() throws Exception {
        Harness h = inArcadeGame();
        GameState.score = 123456;
        GameState.bombCount = 200;
        GameState.autoPlay = true;
        GameState.saveState();
        byte[] saved = ImageUtil.readRecord(2);
        assertEquals(77, saved.length);
        assertEquals(0, saved[0]);
        // The score is packed into the 3 bytes from offset 6, and autoPlay is byte 17.
        assertEquals(123456, Menu.readPacked3(saved, 6, 3));
        assertEquals("200 is kept as -(200 & 127)", -72, saved[5]);
        assertEquals(1, saved[17]);

        GameState.score = 0;
        GameState.bombCount = 0;
        GameState.autoPlay = false;
        GameState.resume = true;
        GameState.handleState(1);
        assertEquals(123456, GameState.score);
        assertEquals(200, GameState.bombCount);
        assertTrue(GameState.autoPlay);

        // With byte 0 set to 1, handleState(1) refuses the save: it zeroes hitCount and deletes
        // record 2.
        saved[0] = 1;
        ImageUtil.writeRecord(2, saved);
        GameState.hitCount = 2;
        GameState.handleState(1);
        assertEquals(0, GameState.hitCount);
        assertNull("a bad save is deleted", ImageUtil.readRecord(2));
    }
}
