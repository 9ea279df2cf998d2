package unnamed;

/**
 * Keypad text entry for the player name and the high-score initials. Digit keys type letters by
 * multi-tap: pressing the same key again within a second steps through its letters. * or left
 * deletes the last character, and right ends the current letter at once.
 */
final class Dialog {
    /**
     * The index is the digit: key '2' gives "ABC2", so the first tap types A and the digit itself
     * comes last.
     */
    private static final String[] LETTERS = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    // While set, GameCore sends key presses here.
    public static boolean visible;

    private static Surface text = new Surface(8, 1);
    private static int maxLength;
    private static int lastKey = -1;
    private static int tapCount;
    private static long lastTime;

    /**
     * Starts an empty entry as long as the template, which shows the free places.
     */
    public static void open(Surface template, int mode) {
        // Only the template's length is used, and mode changes nothing here.
        maxLength = template.length();
        text.setLength(0);
        lastKey = -1;
    }

    /**
     * key is '0' to '9', '*' (42) or 0; action is the direction or button bit.
     */
    public static void dispatch(int key, int action, long time) {
        if (key >= '0' && key <= '9') {
            String letters = LETTERS[key - '0'];
            // The same key again, before update clears lastKey, replaces the last letter instead
            // of adding one.
            if (key == lastKey && text.length() > 0) {
                tapCount++;
                // Taps cycle round: on "ABC2" they give A, B, C, 2, then A again.
                text.setChar(text.length() - 1, letters.charAt(tapCount % letters.length()));
            } else if (text.length() < maxLength) {
                tapCount = 0;
                text.append(letters.substring(0, 1));
            } else {
                // A full entry takes no new letter, and the key ends the one before.
                lastKey = -1;
                return;
            }
            lastKey = key;
            lastTime = time;
        } else if (key == 42 || action == 1) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            lastKey = -1;
        } else if (action == 2) {
            lastKey = -1;
        }
    }

    public static void update(long time) {
        // After a second with no tap the letter is settled, so the same key then starts a new
        // letter.
        if (lastKey != -1 && time - lastTime >= 1000) {
            lastKey = -1;
        }
    }

    /**
     * Copies what was typed into target. With live set the free places follow as underscores,
     * the way the entry is shown while it is typed.
     */
    public static void readInput(Surface target, int offset, boolean live) {
        target.copyFrom(text);
        // Only target is padded, and text keeps just the typed characters.
        while (live && target.length() < maxLength) {
            target.append("_");
        }
    }
}
