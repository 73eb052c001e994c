package net.minecraft;

/** Stand-in for the game's nibble array: one light level 0..15 per block of a section. */
public final class class_2804 {
    private final int fill;
    private byte[] levels;

    public class_2804(int fill) {
        this.fill = fill;
    }

    public int method_12139(int x, int y, int z) {
        return levels == null ? fill : levels[(y << 8) | (z << 4) | x];
    }

    public void set(int x, int y, int z, int level) {
        if (levels == null) {
            levels = new byte[4096];
            java.util.Arrays.fill(levels, (byte) fill);
        }
        levels[(y << 8) | (z << 4) | x] = (byte) level;
    }
}
