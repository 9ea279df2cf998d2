package unnamed;

/**
 * Reads numbered data resources ("/0", "/1", ...) as big-endian ints, and whole named resources.
 */
final class DataReader {
    private final byte[] data;
    private int pos;

    public DataReader(int id) {
        // data is null for a missing resource, and size and next then throw.
        data = ResourceLoader.readBytes("/" + id);
    }

    public int size() {
        return data.length;
    }

    public int next() {
        // Big-endian: bytes 01 02 03 04 give 0x01020304. At least four bytes must remain past pos,
        // or the array access throws.
        int value = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
        pos += 4;
        return value;
    }

    /**
     * Returns the whole resource, or null when it is missing. Every caller passes no buffer and
     * offset 0.
     */
    public static byte[] readResource(String path, byte[] buffer, int offset) {
        return ResourceLoader.readBytes(path);
    }
}
