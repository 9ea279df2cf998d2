package unnamed;

/**
 * A mutable run of characters that the menus and the HUD build their text in. A text may hold
 * the placeholders %0 to %3, which format replaces with runtime values.
 */
final class Surface {
    private char[] chars;
    private int length;

    public Surface() {
        this(16, 0);
    }

    /**
     * The flag is kept by the callers' convention (1 for menu text, 0 for HUD text) and changes
     * nothing here.
     */
    public Surface(int capacity, int flag) {
        // A new Surface starts empty whatever its capacity, which only sizes the first buffer.
        chars = new char[capacity];
    }

    /**
     * Copies count characters, so later changes to source do not reach this text.
     */
    public Surface(char[] source, int offset, int count) {
        chars = new char[count];
        System.arraycopy(source, offset, chars, 0, count);
        length = count;
    }

    public int length() {
        return length;
    }

    /**
     * Grows the text up to the new length; characters past the old length are left as they are.
     */
    public void setLength(int newLength) {
        ensure(newLength);
        length = newLength;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public void setChar(int index, char c) {
        // Writing past length grows the buffer but leaves length as it is.
        ensure(index + 1);
        chars[index] = c;
    }

    public void setText(String text) {
        length = 0;
        append(text);
    }

    public void setNumber(int value) {
        setText(String.valueOf(value));
    }

    public void copyFrom(Surface other) {
        length = 0;
        append(other);
    }

    public Surface append(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    public Surface append(int value) {
        return append(String.valueOf(value));
    }

    public Surface append(Surface other) {
        ensure(length + other.length);
        System.arraycopy(other.chars, 0, chars, length, other.length);
        length += other.length;
        return this;
    }

    /**
     * Replaces each %0 to %3 with the text of values[0] to values[3], in place.
     */
    public Surface format(Surface[] values) {
        StringBuffer out = new StringBuffer(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // slot is the digit after %: "%2" gives 2. A % at the end, or before anything but 0 to
            // 3, is copied unchanged.
            int slot = i + 1 < length ? chars[i + 1] - '0' : -1;
            if (c == '%' && slot >= 0 && slot < values.length) {
                // The value for each placeholder that appears must not be null.
                out.append(values[slot].chars, 0, values[slot].length);
                i++;
            } else {
                out.append(c);
            }
        }
        // Built in a separate buffer because a value can be longer than its two-character
        // placeholder, or be this Surface itself.
        setText(out.toString());
        return this;
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    private void ensure(int capacity) {
        if (capacity > chars.length) {
            // Grows to at least double, so repeated appends copy rarely: 16 characters that need
            // 17 become 32.
            char[] grown = new char[Math.max(capacity, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }
}
