/*
 * Fixed-point trigonometry and a pseudo-random generator on shared static tables. A full circle is
 * 512 units, and sinTable holds 1.0 as 65536 at index 128. atan2 returns angles in the same units.
 * GameCore fills the tables, and a constructor call or GameCore.destroy clears them.
 */
package unnamed;

public final class Trig {
    public static int[] sinTable = null;
    static byte[] atanTable = null;
    static long seed;

    /**
     * Bit 256 marks y < 0, 128 marks x < 0 and 64 marks |y| > |x|, which picks one of eight
     * segments. The smaller magnitude over the larger, times 64, gives an index 0 to 63 within the
     * segment: atan2(1, 2) reads index 32 of segment 0. Equal magnitudes, (0, 0) included, use the
     * diagonal entries at 512 + segment. The byte is doubled to match the 512-unit circle.
     */
    public static int atan2(int y, int x) {
        int octant = 0;
        if (y < 0) {
            octant = 256;
            y = -y;
        }

        if (x < 0) {
            octant |= 128;
            x = -x;
        }

        int angle;
        if (y == x) {
            angle = atanTable[512 + (octant >> 6)] & 255;
        } else {
            int temp;
            if (x < y) {
                octant |= 64;
                temp = y;
                y = x;
                x = temp;
            }

            if (x == 0) {
                angle = atanTable[octant] & 255;
            } else {
                temp = (y << 6) / x;
                angle = atanTable[octant + temp] & 255;
            }
        }

        return angle << 1;
    }

    /**
     * Masking with 511 wraps any index, negatives included: sin(-128) reads entry 384, the
     * negation of entry 128.
     */
    public static int sin(int index) {
        return sinTable[index & 511];
    }

    /**
     * 128 units is a quarter turn, so cos(0) reads entry 128.
     */
    public static int cos(int index) {
        return sinTable[index + 128 & 511];
    }

    /**
     * Linear congruential step on the 64-bit seed; the seed shifted right 16 is returned truncated
     * to int.
     */
    public static int nextRandom() {
        seed = 1103515245L * seed + 12345L;
        return (int) (seed >> 16);
    }

    /**
     * Makes a negative draw positive and takes it modulo limit; limit 0 returns 0 instead of
     * dividing by zero.
     */
    public static int randomBelow(int limit) {
        if (limit == 0) {
            return 0;
        } else {
            int value = nextRandom();
            if (value < 0) {
                value = -value;
            }

            value %= limit;
            return value;
        }
    }

    /**
     * randomRange(3, 7) gives 3 plus a draw modulo 4, so max is excluded; equal bounds return min
     * without dividing by zero.
     */
    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        } else {
            int value = nextRandom();
            if (value < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
    }

    public Trig() {
        sinTable = null;
        atanTable = null;
    }

    /**
     * Caps at 255, keeps the low seven bits and negates values above 127: 200 becomes 72, then
     * -72.
     */
    static byte clampSample(int value) {
        if (value > 255) {
            value = 255;
        }

        byte resampled = (byte) (value & 127);
        if (value > 127) {
            resampled = (byte) (-resampled);
        }

        return resampled;
    }

    /**
     * Maps a negative byte -n to n + 128, undoing clampSample: -72 gives 200.
     */
    static int unsignedByte(byte b) {
        int s = b;
        if (b < 0) {
            s = -b + 128;
        }

        return s;
    }
}
