package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Images, bitmap fonts, the text bank and the saved records.
 *
 * A font is a PNG strip of glyphs side by side with a .rff file beside it: byte 0 is the line
 * height, byte 1 the first character code, byte 2 the glyph count, then one width byte per glyph.
 *
 * /hdr holds the number of languages in byte 0. The text bank of language n is /Textn, UTF-8
 * text with one line per text id, starting at id 0.
 *
 * Record n lives alone in the record store "rn".
 */
final class ImageUtil {
    /**
     * Set by GameMidlet.startApp before the game is built. Backlight reads it.
     */
    public static MIDlet midlet;

    private static short[] font;
    private static ImageBuffer fontImage;
    private static Painter painter;

    private static int languageCount = 1;
    private static int language;
    private static String[] texts;

    public static ImageBuffer createImage(int width, int height) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.setImage(Image.createImage(width, height));
        return buffer;
    }

    public static ImageBuffer decodeImage(byte[] data, int offset, int length) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.setImage(Image.createImage(data, offset, length));
        return buffer;
    }

    /**
     * Turns .rff metrics into the table the text calls use: height, first character, glyph count,
     * then the x of each glyph in the strip and the strip's end.
     */
    public static Object createFont(Object unused, byte[] metrics) {
        int count = metrics[2] & 0xFF;
        // table[3] stays 0 as the first glyph's x, and table[count + 3] is the strip's end. Widths
        // 3 and 5 give table[3..5] = 0, 3, 8.
        short[] table = new short[count + 4];
        table[0] = (short) (metrics[0] & 0xFF);
        table[1] = (short) (metrics[1] & 0xFF);
        table[2] = (short) count;
        for (int i = 0; i < count; i++) {
            // Each x is the previous x plus that glyph's width byte from .rff byte 3 onward.
            table[i + 4] = (short) (table[i + 3] + (metrics[i + 3] & 0xFF));
        }
        return table;
    }

    public static void setFont(Object metrics) {
        font = (short[]) metrics;
    }

    public static void setFontImage(ImageBuffer image) {
        fontImage = image;
    }

    /**
     * This returns the image strip, not the metrics table.
     */
    public static Object getFont() {
        return fontImage;
    }

    public static void setPainter(Painter target) {
        painter = target;
    }

    private static int glyph(char c) {
        // Characters below the first code or past the glyph count give -1, and they are skipped
        // when measured and drawn.
        int index = c - font[1];
        return index >= 0 && index < font[2] ? index : -1;
    }

    public static int textWidth(Surface text, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            int g = glyph(text.charAt(i));
            if (g >= 0) {
                // A glyph's width is the gap between its x and the next glyph's x.
                width += font[g + 4] - font[g + 3];
            }
        }
        return width;
    }

    public static int applyFont(Surface text) {
        return textWidth(text, 0, text.length());
    }

    public static int getSpacing() {
        return font[0];
    }

    /**
     * Draws one line in the current font and palette row, placed by the MIDP anchor bits.
     */
    public static void render(Surface text, int offset, int length, int x, int y, int anchor) {
        int height = font[0];
        // The bits are Graphics' constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. Without them
        // the point is the top-left.
        if ((anchor & 1) != 0) {
            x -= textWidth(text, offset, length) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= textWidth(text, offset, length);
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        for (int i = offset; i < offset + length; i++) {
            int g = glyph(text.charAt(i));
            if (g >= 0) {
                int width = font[g + 4] - font[g + 3];
                if (width > 0) {
                    // Cut from the strip at the glyph's x, untransformed, and placed by its
                    // top-left corner (20 = TOP | LEFT).
                    painter.drawRegion(fontImage, font[g + 3], 0, width, height, 0, x, y, 20);
                }
                x += width;
            }
        }
    }

    /**
     * Breaks the text into lines no wider than maxWidth, after a space or at the break character.
     * lines[0] is the line count and line k runs from lines[k] to lines[k + 1]; every line but the
     * last ends with the character it was broken at.
     */
    public static short[] layoutWidths(Surface text, int offset, int length, short[] lines, int maxWidth, short breakChar) {
        int count = 0;
        int start = offset;
        int lastSpace = -1;
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            char c = text.charAt(i);
            int g = glyph(c);
            width += g >= 0 ? font[g + 4] - font[g + 3] : 0;
            int end = -1;
            if (c == breakChar) {
                end = i + 1;
            } else if (width > maxWidth && lastSpace >= start) {
                end = lastSpace + 1;
            } else if (c == ' ') {
                lastSpace = i;
            }
            if (end >= 0) {
                // Callers must use the returned array, which may be a larger copy of lines.
                lines = addLine(lines, ++count, start);
                start = end;
                // The scan resumes at end, so the characters after the space are measured again
                // for the new line.
                i = end - 1;
                width = 0;
                lastSpace = -1;
            }
        }
        lines = addLine(lines, ++count, start);
        // The entry after the last line's start is the text's end, so lines[count + 1] closes the
        // last line.
        lines = addLine(lines, count + 1, offset + length);
        lines[0] = (short) count;
        return lines;
    }

    private static short[] addLine(short[] lines, int index, int start) {
        if (index >= lines.length) {
            // Doubles the array when full. lines must not be empty, since doubling zero slots
            // gives no room.
            short[] grown = new short[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[index] = (short) start;
        return lines;
    }

    public static void setHeader(byte[] header) {
        // A missing or empty /hdr leaves one language.
        languageCount = header == null || header.length == 0 ? 1 : header[0];
    }

    /**
     * A stored choice outside the languages /hdr lists (-1 when a record was read) gives the
     * first language.
     */
    public static int chooseLanguage(int choice) {
        return choice >= 0 && choice < languageCount ? choice : 0;
    }

    public static void setLanguage(int newLanguage) {
        language = newLanguage;
        // Clearing texts makes the next setMode load the new language's bank.
        texts = null;
    }

    /**
     * Makes the texts ready for a part of the game (1 start, 2 menus, 4 play, 5 More Games). One
     * bank per language holds the texts of every part, so it is loaded once.
     */
    public static void setMode(int part) {
        if (texts != null) {
            return;
        }
        byte[] bank = ResourceLoader.readBytes("/Text" + language);
        int count = 0;
        // Every text must end with '\n'. Bytes after the last newline are neither counted nor
        // kept.
        for (int i = 0; i < bank.length; i++) {
            if (bank[i] == '\n') {
                count++;
            }
        }
        texts = new String[count];
        // start moves past the newline that ended the previous id.
        for (int i = 0, start = 0, end = 0; i < count; i++, start = ++end) {
            while (bank[end] != '\n') {
                end++;
            }
            try {
                texts[i] = new String(bank, start, end - start, "UTF-8");
            } catch (Exception e) {
                // A line that fails to decode becomes an empty text.
                texts[i] = "";
            }
        }
    }

    /**
     * Fills target with text id, or a new Surface when target is null. An id the bank lacks gives
     * an empty text.
     */
    public static Surface loadText(int id, Surface target) {
        if (target == null) {
            target = new Surface();
        }
        // setMode must have loaded texts first.
        target.setText(id >= 0 && id < texts.length ? texts[id] : "");
        return target;
    }

    public static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            try {
                // Each store holds only record 1, and an empty store reads as null.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, true);
            // The first write adds record 1 and later writes replace it, so the store keeps one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes record id, so a saved game there can no longer be continued.
     */
    public static void releaseLevelData(int id) {
        try {
            // The whole store goes, so readRecord then returns null.
            RecordStore.deleteRecordStore("r" + id);
        } catch (Exception ignored) {
        }
    }

    /**
     * True when record id holds no data, so there is no saved game to continue.
     */
    public static boolean isRecordEmpty(int id) {
        byte[] data = readRecord(id);
        return data == null || data.length == 0;
    }
}
