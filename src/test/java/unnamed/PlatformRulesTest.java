/*
 * PlatformRulesTest checks the rules under the screens: how GameMidlet.keyBits turns key codes
 * into masks, how the sound manager orders effects against music, the keypad's multi-tap entry,
 * level unlocking and score ordering, the layout of record 1, text filling and line breaking, and
 * the Trig tables. Most checks set Menu or GameState statics directly, run a few frames through
 * the Harness, and read the result back through Menu.renderText, selection, menuState or the
 * records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The rules under the screens: the key mapping, the sound priority, the keypad text entry, the
 * menu scripts and records, the text layout and the shipped tables.
 */
public class PlatformRulesTest {
    @Test
    public void keyCodesBecomeRawBitsAndDigitsWorkTheMenusLikeArrows() throws Exception {
        Harness h = atMainMenu(false);
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // KEY_NUM5 maps to its digit mask 0x1000 and not to FIRE, so the menus treat it as a
        // number key.
        assertEquals("5 is a digit before it is fire", 0x1000, GameMidlet.keyBits(canvas, Canvas.KEY_NUM5));
        assertEquals(0x80, GameMidlet.keyBits(canvas, Canvas.KEY_NUM0));
        assertEquals(STAR, GameMidlet.keyBits(canvas, Canvas.KEY_STAR));
        assertEquals(POUND, GameMidlet.keyBits(canvas, Canvas.KEY_POUND));
        assertEquals(SOFT_LEFT, GameMidlet.keyBits(canvas, -6));
        assertEquals(SOFT_RIGHT, GameMidlet.keyBits(canvas, -7));
        assertEquals(DOWN, GameMidlet.keyBits(canvas, canvas.getKeyCode(Canvas.DOWN)));
        assertEquals(FIRE, GameMidlet.keyBits(canvas, canvas.getKeyCode(Canvas.FIRE)));
        // Mask 0x8000, key 8, moves the selection down, and 0x200, key 2, moves it back up. UP at
        // the first item leaves it at 0 instead of wrapping.
        h.press(0x8000);
        assertEquals("8 moves down", 1, selection());
        h.press(0x200);
        assertEquals("2 moves up", 0, selection());
        h.press(UP);
        assertEquals("the first item stops the selection", 0, selection());
    }

    @Test
    public void anEffectCutsInOnlyAfterTheOneBeforeHasHadItsTimeAndOtherIdsAreDropped() throws Exception {
        Harness h = inArcadeGame(true);
        h.sound.started.clear();
        GameCore.playSound(12);
        // Sound 3 is asked for right after 12. Asking for 12 again one frame later still leaves
        // only the first start recorded.
        GameCore.playSound(3);
        h.frames(1);
        GameCore.playSound(12);
        assertEquals(1, h.sound.started.size());
        h.frames(3);
        // Clearing playing ends the effect, so after four frames in all the next 12 starts.
        h.sound.playing = false;
        GameCore.playSound(12);
        assertEquals(2, h.sound.started.size());
        GameCore.playSound(1);
        // Music, id 1, replaces the effect at once. Switching sound off stops it and sets
        // currentId to -1.
        assertEquals("music goes in at once", 1, h.sound.currentId);
        GameCore.setSoundOn(false);
        assertEquals(-1, h.sound.currentId);
    }

    @Test
    public void theKeypadTypesLettersByMultiTapAndStopsAtTheEntrysLength() throws Exception {
        Harness h = atNameEntry();
        assertEquals(9, menuState());
        // Key 2 three times gives C, and key 3 twice gives E. STAR then erases the last letter.
        h.press(0x200, 3);
        h.press(0x400);
        h.press(0x400);
        assertEquals("CE______", Menu.renderText(new Surface(), 54, 0).toString());
        h.press(STAR);
        assertEquals("C_______", Menu.renderText(new Surface(), 54, 0).toString());
        // Twenty-five idle frames end the current letter, so the next press of key 2 starts a new
        // A instead of cycling to B.
        h.frames(25);
        h.press(0x200);
        h.frames(25);
        h.press(0x200);
        assertEquals("CAA_____", Menu.renderText(new Surface(), 54, 0).toString());
        for (int i = 0; i < 8; i++) {
            // Masks 0x80 and 0x100 alternate. Only five of the eight presses fit, which fills the
            // 8-character entry as "CAA 1 1 ", and later presses change nothing.
            h.press(0x80 << (i % 2));
            h.frames(25);
        }
        assertEquals("CAA 1 1 ", Menu.renderText(new Surface(), 54, 0).toString());
        h.press(0x200, 2);
        assertEquals("a full entry stays as it is", "CAA 1 1 ", Menu.renderText(new Surface(), 54, 0).toString());
    }

    @Test
    public void levelSelectOnlyOpensLevelsAfterACompletedOneAndScoresKeepTheirOrder() throws Exception {
        Harness h = atMainMenu(false);
        // The unlock variables are set directly, and setState jumps straight to level select.
        Menu.vars[8] = 1;
        Menu.vars[16] = 1;
        Menu.vars[6] = 0;
        Menu.setState(11);
        h.frames(1);
        h.press(DOWN);
        assertEquals("level 2 opened by level 1", 1, selection());
        h.press(DOWN);
        assertEquals("world 1 has two levels", 1, selection());
        Menu.setState(10);
        h.frames(1);
        h.press(DOWN);
        h.press(FIRE);
        assertEquals("world 2 stays locked", 10, menuState());

        // Entering the table with a score equal to one already there puts the new row below it.
        // Rows 2, 3 and 7 then read 18315, 15920 and 8265.
        GameState.score = 18315;
        Menu.transition = 3;
        Menu.vars[5] = 0;
        GameCore.changeState(3);
        h.frames(10);
        assertEquals("a tie goes below", "18315", Menu.renderText(new Surface(), 121, 2).toString());
        assertEquals("15920", Menu.renderText(new Surface(), 121, 3).toString());
        assertEquals("8265", Menu.renderText(new Surface(), 121, 7).toString());
    }

    @Test
    public void recordOneKeepsNameScoresStarsAndSettings() throws Exception {
        Harness h = atMainMenu(false);
        Surface name = (Surface) Harness.field(Menu.class, "nameInput").get(null);
        name.setText("ACE");
        Menu.unlockItem(1, 2, 2);
        Menu.vars[19] = 6;
        Menu.saveResources();
        byte[] record = ImageUtil.readRecord(1);
        // Record 1 is 1148 bytes long. The name starts at byte 0, and "ACE" leaves byte 3 zero.
        assertEquals(1148, record.length);
        assertEquals('A', record[0]);
        assertEquals(0, record[3]);
        assertEquals(21270, Menu.readPacked3(record, 32, 3));
        // unlockItem(1, 2, 2) leaves 4 at byte 111, and the reloaded run counts one star for world
        // 1, level 2.
        assertEquals(4, record[104 + 7]);
        boot(new Harness(false, false), false);
        assertEquals("ACE", ((Surface) Harness.field(Menu.class, "nameInput").get(null)).toString());
        assertEquals(1, Menu.countStars(1, 2));
        assertTrue(Menu.isLevelCompleted(1, 2));
        assertEquals(6, Menu.vars[19]);
    }

    @Test
    public void textIsFilledWithValuesAndBrokenIntoLines() throws Exception {
        atMainMenu(false);
        Menu.vars[6] = 1;
        assertEquals("0/3 levels complete", Menu.renderText(new Surface(), 66, 0).toString());
        Menu.getPreview();
        Menu.measureTextRange(0, new Surface(), 0, 0);
        Surface text = new Surface();
        text.setText("aaaa bbbb|cc");
        // The text is laid out at width 30. lines[0] holds the line count, 3, and lines[1] to
        // lines[4] hold the offsets 0, 5, 10 and 12. Line two starts after the space, line three
        // after the '|' break, and 12 is the end of the text.
        short[] lines = ImageUtil.layoutWidths(text, 0, text.length(), new short[16], 30, (short) 124);
        assertEquals(3, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals("after the space", 5, lines[2]);
        assertEquals("after the break", 10, lines[3]);
        assertEquals(12, lines[4]);
    }

    @Test
    public void theShippedTablesGiveTrueSinesAndAngles() throws Exception {
        Harness h = atMainMenu(false);
        // A full turn is 512 units and values are 16.16, so sin(128), a quarter turn, is 65536.
        assertEquals(65536, Trig.sin(128));
        assertEquals(-65536, Trig.sin(384));
        assertEquals(Math.round(Math.sin(Math.PI / 4) * 65536), Trig.sin(64), 1);
        assertEquals(0, Trig.cos(128));
        // The first argument of atan2 is y, so (100, 0) gives a quarter turn, 128. Results below
        // zero are wrapped into 0 to 511, which is why +512 is added to the Math.atan2 reference.
        assertEquals(0, Trig.atan2(0, 100));
        assertEquals(64, Trig.atan2(100, 100));
        assertEquals(128, Trig.atan2(100, 0));
        assertEquals(256, Trig.atan2(0, -100));
        assertEquals(320, Trig.atan2(-100, -100));
        assertEquals(Math.round(Math.atan2(30, 100) * 256 / Math.PI), Trig.atan2(30, 100), 2);
        assertEquals(Math.round(Math.atan2(-100, 30) * 256 / Math.PI) + 512, Trig.atan2(-100, 30), 2);
    }
}
