/*
 * Supplies raw bytes for a numbered resource; GameCore implements it to return sound data, or
 * null.
 */
package unnamed;

public interface ResourceSource {
    byte[] loadBytes(int index);
}
