/*
 * JobsTest drives the game only through Harness key presses and 50 ms frames, then reads the
 * public statics of GameCore, GameState and Menu and the records returned by ImageUtil.readRecord.
 * Each test first builds a Harness, usually through atMainMenu, inArcadeGame, atNameEntry or
 * inCampaignGame, and that constructor clears the statics a previous test may leave set. landerAt,
 * collide and crash write straight into GameState.entities to force a collision instead of
 * steering the ship by keys. Tests that check saved data build a second Harness with freshRecords
 * false, so the new run reads what the first one wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Harness.*;

import org.junit.Test;

/**
 * One test for each job in the game, played from the start with keys.
 */
public class JobsTest {
    /** Moves the first lander to dx pixels ahead of the ship; at 0 the two collide. */
    static void landerAt(int dx) {
        // Slots are 26 ints wide. Slot 0 is skipped because its fields are the ship's, which the
        // copy below reads. The bound 1560 limits the search to slots 1 to 59, and the first slot
        // whose type word is 2 is taken.
        for (int slot = 26; slot < 1560; slot += 26) {
            if (GameState.entities[slot] == 2) {
                for (int field = 1; field <= 6; field++) {
                    // Fields 1 to 6 are copied from the ship, and only fields 1 and 3 are offset
                    // by dx << 16. With dx = 60 each of those two gains 3932160, and with dx = 0
                    // the lander lies exactly on the ship.
                    GameState.entities[slot + field] = GameState.entities[field] + (field == 1 || field == 3 ? dx << 16 : 0);
                }
                // Only the first lander found is moved; the other landers keep their places.
                return;
            }
        }
        fail("no lander left to place");
    }

    /** Puts a lander on the ship for five frames, or until the two collide. */
    static void collide(Harness h) {
        // The lander is placed again before every frame because the game moves it in between. The
        // loop stops as soon as currentStage reads 3, the value crash asserts for a hit, or after
        // five frames without one.
        for (int i = 0; i < 5 && GameState.currentStage != 3; i++) {
            landerAt(0);
            h.frames(1);
        }
    }

    /** Puts a lander on the ship; fails unless the ship is hit. */
    static void crash(Harness h) {
        collide(h);
        assertEquals("the ship is hit", 3, GameState.currentStage);
    }

    @Test
    public void startRunsTheSoundPromptAndTheLogosIntoTheMainMenu() throws Exception {
        Harness h = new Harness(false);
        // Twelve frames advance the clock by 600 ms. This reaches state 1 with screen 2, which
        // Harness.boot answers as the sound prompt.
        h.frames(12);
        assertEquals(1, GameCore.state);
        assertEquals(2, Menu.screenId);
        h.press(FIRE);
        assertEquals(2, GameCore.state);
        h.press(SOFT_LEFT);
        assertEquals("the first logo can't be skipped", 2, GameCore.state);
        // After 40 more frames (2 s of clock) the same SOFT_LEFT does leave the logos.
        h.frames(40);
        h.press(SOFT_LEFT);
        h.frames(12);
        assertEquals(4, GameCore.state);
        assertEquals(1, Menu.screenId);
        assertEquals("main menu with More Games", 1, menuState());
    }

    @Test
    public void soundPlaysMenuAndGameMusicOnlyWhenSwitchedOn() throws Exception {
        Harness h = atMainMenu(true);
        // At the menu, sound 0 plays with loopCount -1, which the assertion on loopCount checks
        // before play starts.
        assertEquals(0, h.sound.currentId);
        assertEquals(-1, h.sound.loopCount);
        h.choose(0);
        h.press(FIRE);
        h.press(FIRE);
        h.frames(40);
        // Starting arcade play replaces the menu sound with sound 1.
        assertEquals(1, h.sound.currentId);
        GameCore.playSound(12);
        assertEquals(12, h.sound.currentId);
        assertEquals(1, h.sound.loopCount);

        Harness quiet = atMainMenu(false);
        GameCore.playSound(12);
        assertTrue(quiet.sound.started.isEmpty());
        assertEquals(-1, quiet.sound.currentId);
    }

    @Test
    public void arcadeGameScoresLosesLivesAndEnds() throws Exception {
        Harness h = inArcadeGame();
        assertEquals(6, GameCore.state);
        assertFalse(GameState.active2);
        assertTrue(h.countType(2) > 0);
        // The lander is put 60 pixels ahead of the ship so that the STAR bomb has a target and the
        // score rises above zero.
        landerAt(60);
        h.press(STAR);
        h.frames(10);
        assertEquals(2, GameState.bombCount);
        assertTrue(GameState.score > 0);

        int lives = GameState.lives;
        crash(h);
        assertEquals(lives - 1, GameState.lives);
        h.frames(60);
        assertEquals("a new ship", 0, GameState.currentStage);
        // The ship is crashed again until lives falls below zero, at most five more times. Forty
        // frames before each crash let the new ship appear, and sixty after it let the loss play
        // out.
        for (int i = 0; i < 5 && GameState.lives >= 0; i++) {
            h.frames(40);
            crash(h);
            h.frames(60);
        }
        // Stage 2 is the end of the game; FIRE then returns to the main menu, state 4.
        assertEquals(2, GameState.currentStage);
        h.press(FIRE);
        h.frames(10);
        assertEquals(4, GameCore.state);
    }

    @Test
    public void campaignRunsFromNameEntryToAStarredLevel() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(0);
        h.press(DOWN);
        h.press(FIRE);
        assertEquals("story panel", 7, menuState());
        h.press(SOFT_RIGHT);
        h.frames(2);
        assertEquals("name entry", 9, menuState());
        h.press(SOFT_RIGHT);
        // With the name left empty, confirming stores PLAYER in Menu's nameInput.
        assertEquals("the empty name takes the default", "PLAYER", ((Surface) Harness.field(Menu.class, "nameInput").get(null)).toString());
        assertEquals("world select", 10, menuState());
        h.press(FIRE);
        assertEquals("level select", 11, menuState());
        h.press(DOWN);
        // DOWN leaves the selection at 0 because the second level can't be chosen yet.
        assertEquals("level 2 is locked", 0, selection());
        h.press(FIRE);
        h.press(SOFT_RIGHT);
        h.frames(2);
        assertEquals("briefing", 8, menuState());
        h.press(RIGHT);
        assertEquals(1, GameState.difficulty);
        h.press(SOFT_RIGHT);
        h.frames(12);
        assertEquals(6, GameCore.state);
        assertTrue(GameState.active2);
        for (int wave = 0; wave < 3; wave++) {
            // Each wave opens with a message, seen as cancelRequested at stage 0. hitCount counts
            // the waves passed, so it must equal the loop index.
            h.until(() -> Menu.cancelRequested && GameState.currentStage == 0, 400);
            assertEquals(wave, GameState.hitCount);
            h.press(SOFT_RIGHT);
            // The wave ends on another message at stage 4 or higher. Stage 4 means the wave is
            // lost, and wave-- then undoes the loop's step so the same index is checked again.
            h.until(() -> Menu.cancelRequested && GameState.currentStage >= 4, 2000);
            // A lost wave is played again; a won one goes on to the next.
            if (GameState.currentStage == 4) {
                h.press(SOFT_LEFT);
                wave--;
            } else {
                h.press(SOFT_RIGHT);
            }
        }
        h.frames(40);
        assertEquals(4, GameCore.state);
        assertTrue(Menu.isLevelCompleted(0, 0));
        assertTrue(Menu.countStars(0, 0) > 0);
        byte[] record = ImageUtil.readRecord(1);
        // After the level is completed, byte 104 of record 1 is no longer zero.
        assertTrue("stars are saved", record[104] != 0);

        // * at the briefing starts the level on wave 2 with the mini boss lineup, which is drawn
        // while its frames play on into the fight.
        h = atNameEntry();
        // The keys follow inCampaignGame's path, with STAR pressed at the briefing before it is
        // confirmed.
        h.press(SOFT_RIGHT);
        h.press(FIRE);
        h.press(FIRE);
        h.press(SOFT_RIGHT);
        h.frames(2);
        h.press(STAR);
        h.press(SOFT_RIGHT);
        h.frames(12);
        assertEquals(2, GameState.hitCount);
        // Starting at wave 2 puts exactly one entity of type 29 on the field.
        assertEquals(1, h.countType(29));
        h.press(SOFT_RIGHT);
        h.frames(20);
        assertEquals("the fight goes on", 0, GameState.currentStage);
    }

    @Test
    public void trainingStepsAdvanceAndAFailedStepIsRetried() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(0);
        // The third entry of the play menu starts training, which sets Menu.vars[5] to 3 and
        // subMode to 1.
        h.press(DOWN, 2);
        h.press(FIRE);
        h.frames(40);
        assertEquals(3, Menu.vars[5]);
        assertEquals(1, Menu.subMode);
        // SOFT_RIGHT moves through the steps, up to twenty times, until subMode reaches 3. Two
        // more presses then bring out the type 43 targets.
        for (int i = 0; i < 20 && Menu.subMode < 3; i++) {
            h.press(SOFT_RIGHT);
        }
        h.press(SOFT_RIGHT, 2);
        assertTrue(h.countType(43) > 0);
        assertEquals("waiting for the targets", 3, Menu.subMode);
        // Setting a slot's type word to 0 removes that entity, so every target is gone and the
        // step finishes in two frames.
        for (int slot = 26; slot < 1560; slot += 26) {
            if (GameState.entities[slot] == 43) {
                GameState.entities[slot] = 0;
            }
        }
        h.frames(2);
        assertEquals(4, Menu.subMode);
        // Messages are skipped until a lander exists and no message is open, so that crash hits
        // during play.
        for (int i = 0; i < 20 && (h.countType(2) == 0 || Menu.cancelRequested); i++) {
            h.press(SOFT_RIGHT);
        }
        crash(h);
        h.frames(60);
        assertEquals("the lander step is retried", 6, Menu.subMode);
    }

    @Test
    public void quittingSavesTheGameAndContinueResumesIt() throws Exception {
        Harness h = inArcadeGame();
        landerAt(60);
        h.press(STAR);
        h.frames(10);
        int score = GameState.score;
        // SOFT_LEFT opens pause, state 7. DOWN twice and FIRE choose the third pause item, which
        // goes back to the main menu and leaves record 2 written.
        h.press(SOFT_LEFT);
        assertEquals(7, GameCore.state);
        h.press(DOWN, 2);
        h.press(FIRE);
        h.frames(20);
        assertEquals(4, GameCore.state);
        assertNotNull(ImageUtil.readRecord(2));
        h.choose(0);
        h.press(FIRE);
        h.press(FIRE);
        // With record 2 present, Play shows menu state 4 before the modes. FIRE there restores the
        // saved score and bomb count.
        assertEquals("continue prompt", 4, menuState());
        h.press(FIRE);
        h.frames(20);
        assertEquals(6, GameCore.state);
        assertEquals(score, GameState.score);
        assertEquals(2, GameState.bombCount);

        h.press(SOFT_LEFT);
        h.press(DOWN, 2);
        h.press(FIRE);
        h.frames(20);
        h.choose(0);
        h.press(FIRE);
        h.press(FIRE);
        // DOWN picks the other answer, a new game, which zeroes the score and deletes record 2.
        h.press(DOWN);
        h.press(FIRE);
        h.frames(20);
        assertEquals("new game", 0, GameState.score);
        assertNull(ImageUtil.readRecord(2));
    }

    @Test
    public void aHighScoreTakesInitialsAndIsKept() throws Exception {
        Harness h = inArcadeGame();
        // A score of 20000 with no lives left makes the next crash end the game with an entry
        // worth keeping.
        GameState.score = 20000;
        GameState.lives = 0;
        crash(h);
        h.frames(60);
        assertEquals(2, GameState.currentStage);
        int score = GameState.score;
        h.press(FIRE);
        h.frames(10);
        assertEquals("initials entry", 24, menuState());
        // Key 2 twice gives B; 25 idle frames end that letter, so key 3 starts a new one, D,
        // matching the BD row read back below.
        h.press(0x200);
        h.press(0x200);
        h.frames(25);
        h.press(0x400);
        h.press(FIRE);
        assertEquals(1, menuState());
        // The second run keeps the records, so the Scores A table it shows comes from what the
        // first run saved.
        Harness again = boot(new Harness(false, false), false);
        again.choose(1);
        assertEquals(24, menuState());
        assertEquals("BD ", Menu.renderText(new Surface(), 113, 1).toString());
        assertEquals(String.valueOf(score), Menu.renderText(new Surface(), 121, 1).toString());
    }

    @Test
    public void optionsAreKeptAcrossRuns() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(3);
        assertEquals(23, menuState());
        h.press(FIRE);
        h.press(DOWN);
        h.press(FIRE);
        h.press(DOWN);
        h.press(RIGHT);
        h.press(SOFT_LEFT);
        assertEquals(1, Menu.vars[1]);
        assertEquals(0, Menu.vars[18]);
        assertEquals(0, Menu.vars[23]);
        // Clearing vars makes Menu.start load the options from the record again. The same three
        // values coming back shows they were written.
        Harness.field(Menu.class, "vars").set(null, null);
        Menu.start(null);
        assertEquals(1, Menu.vars[1]);
        assertEquals(0, Menu.vars[18]);
        assertEquals(0, Menu.vars[23]);
    }

    @Test
    public void helpPagesAndAboutShowsTheVersion() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(4);
        assertEquals(20, menuState());
        h.press(SOFT_RIGHT);
        assertEquals(22, menuState());
        h.press(SOFT_LEFT);
        h.press(SOFT_LEFT);
        h.choose(5);
        assertEquals(21, menuState());
        // Text 95 ends with the MIDlet-Version that Harness puts in the JAD, 1.0.0.
        assertTrue(Menu.renderText(new Surface(), 95, 0).toString().endsWith("Version 1.0.0"));
    }

    @Test
    public void moreGamesOpensAndClosesTheCrossPromotionPanel() throws Exception {
        Harness h = atMainMenu(false);
        h.choose(6);
        assertEquals(8, GameCore.state);
        h.frames(5);
        assertEquals(8, GameCore.state);
        // SOFT_LEFT is mask 0x20, the key the BaseScreen panel closes on.
        h.press(SOFT_LEFT);
        assertEquals(4, GameCore.state);
    }

    @Test
    public void pauseFromTheKeyOrTheHostAndResume() throws Exception {
        Harness h = inArcadeGame();
        h.press(SOFT_LEFT);
        assertEquals(7, GameCore.state);
        assertEquals(0, menuState());
        h.press(FIRE);
        assertEquals(6, GameCore.state);
        // ImageUtil.midlet is the GameMidlet the Harness created and installed.
        GameMidlet midlet = (GameMidlet) ImageUtil.midlet;
        midlet.pauseApp();
        // The host's pause takes effect at the next update.
        h.frames(1);
        assertEquals(7, GameCore.state);
        midlet.startApp();
        h.frames(1);
        h.press(SOFT_LEFT);
        assertEquals(6, GameCore.state);

        // Paused within a level's fade, play stays where it is: the MIDlet's own loop, booted
        // already, runs no update until the host resumes it.
        h = inCampaignGame();
        h.press(SOFT_RIGHT);
        midlet = (GameMidlet) ImageUtil.midlet;
        midlet.pauseApp();
        assertEquals("no pause menu within the fade", 6, GameCore.state);
        long played = GameState.accumulatedMs;
        // This wrapper's init does nothing and it drives the harness's own game. The MIDlet's run
        // loop can then use it without setting the game up again.
        GameWrapper booted = new GameWrapper() {
            public void init() {
            }
        };
        booted.game = h.game.game;
        Harness.field(GameMidlet.class, "game").set(midlet, booted);
        Thread loop = new Thread(midlet);
        loop.start();
        // The loop runs for 300 ms of real time, then stops because running is false; join waits
        // for it to end.
        Thread.sleep(300);
        Harness.field(GameMidlet.class, "running").setBoolean(midlet, false);
        loop.join();
        assertEquals("nothing moves while paused", played, GameState.accumulatedMs);
        midlet.startApp();
        h.frames(1);
        // One frame after resuming adds exactly 50 ms, so the time spent paused was never counted.
        assertEquals(played + 50, GameState.accumulatedMs);
    }

    @Test
    public void messagesBetweenWavesOfferTheNextWave() throws Exception {
        Harness h = inCampaignGame();
        assertTrue("ready message", Menu.cancelRequested);
        assertEquals(1, menuState());
        h.press(SOFT_RIGHT);
        assertFalse(Menu.cancelRequested);
        // forceUpdate makes 45 frames enough to end the wave, at stage 5, with a message open.
        GameState.forceUpdate = true;
        h.frames(45);
        assertEquals(5, GameState.currentStage);
        assertTrue(Menu.cancelRequested);
        h.press(SOFT_RIGHT);
        h.frames(40);
        assertEquals("next wave", 1, GameState.hitCount);
    }

    @Test
    public void exitEndsTheMidletAndWritesTheSettings() throws Exception {
        Harness h = atMainMenu(false);
        Menu.vars[18] = 0;
        h.press(DOWN, 7);
        // Only keyPressed and one update run, with no release or render, because the MIDlet has
        // stopped after that update.
        h.game.keyPressed(FIRE, h.now);
        h.game.update(h.now + 50);
        assertFalse(Harness.field(GameMidlet.class, "running").getBoolean(ImageUtil.midlet));
        byte[] record = ImageUtil.readRecord(1);
        // vars are written from byte 124 of record 1, four bytes each. Entry 18's last byte is at
        // 124 + 72 + 3 = 199.
        assertEquals("vibration off written", 0, record[124 + 18 * 4 + 3]);
    }

    @Test
    public void vibrationFollowsTheOption() throws Exception {
        Harness h = atMainMenu(false);
        GameCore.vibrate(500);
        assertEquals(1, vibrations.size());
        h.choose(3);
        h.press(DOWN);
        // In options, DOWN and FIRE switch vibration off; the next FIRE switches it on, and that
        // vibrates once.
        h.press(FIRE);
        vibrations.clear();
        GameCore.vibrate(500);
        assertTrue("switched off", vibrations.isEmpty());
        h.press(FIRE);
        assertEquals("switching it on vibrates", 1, vibrations.size());
    }

    @Test
    public void keySequencesSwitchTheirEffectsOn() throws Exception {
        Harness h = inArcadeGame();
        int score = GameState.score;
        // tap releases each key within its frame, so each mask counts as one press. This sequence
        // adds 5000 to the score, and the second one toggles showFps on each entry.
        h.tap(new int[] {POUND, 0x10000, 0x4000, 0x10000});
        assertEquals(score + 5000, GameState.score);
        h.tap(new int[] {POUND, 0x10000, 0x100, 0x100});
        assertTrue(GameCore.showFps);
        h.tap(new int[] {POUND, 0x10000, 0x100, 0x100});
        assertFalse(GameCore.showFps);
    }
}
