/*
 * Reads jar resources whole into byte arrays sized exactly to their content. loadShortArray and
 * getSize build on readBytes, and loadImage wraps a decoded image in an ImageBuffer.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources packed in the jar. A missing resource gives null rather than an exception.
 */
final class ResourceLoader {
    // Filled from resource 0 at start; nothing reads them yet.
    public static int[] indices;
    public static int indexCount;

    public static byte[] readBytes(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[1024];
            int total = 0;
            int n;
            // The loop ends when read returns 0 or -1. Whenever the buffer fills, it is doubled so
            // the next read has room: a 1500-byte resource fills 1024 bytes, grows to 2048, then
            // reads 476 more.
            while ((n = in.read(data, total, data.length - total)) > 0) {
                total += n;
                if (total == data.length) {
                    byte[] grown = new byte[data.length * 2];
                    System.arraycopy(data, 0, grown, 0, total);
                    data = grown;
                }
            }
            in.close();
            // The exact-size copy lets callers such as DataReader.size and getSize take the array
            // length as the resource size.
            byte[] exact = new byte[total];
            System.arraycopy(data, 0, exact, 0, total);
            return exact;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the resource as 16-bit values, little-endian when littleEndian is set.
     */
    public static short[] loadShortArray(String path, boolean littleEndian) {
        byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        // An odd last byte is dropped, so 5 bytes give 2 values.
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readShort(data, i << 1, littleEndian);
        }
        return values;
    }

    public static int readShort(byte[] data, int offset, boolean littleEndian) {
        if (littleEndian) {
            // Bytes 0x34, 0x12 give 0x1234 here and 0x3412 big-endian. The int carries no sign,
            // but the short cast in loadShortArray turns values above 0x7FFF negative.
            return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
        }
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static int getSize(String path) {
        // The whole resource is read just to count its bytes.
        byte[] data = readBytes(path);
        return data == null ? 0 : data.length;
    }

    public static ImageBuffer loadImage(String path) {
        try {
            ImageBuffer buffer = new ImageBuffer();
            buffer.setImage(Image.createImage(path));
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }
}
