package net.minecraft;

/** Stand-in for the game's chunk section position, and its packing into one long (22 bits x, 22 z, 20 y). */
public final class class_4076 {
    private final int x;
    private final int y;
    private final int z;

    private class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }

    /** The section holding a packed block position. */
    public static long method_18691(long blockPos) {
        return asLong(class_2338.unpackX(blockPos) >> 4, class_2338.unpackY(blockPos) >> 4, class_2338.unpackZ(blockPos) >> 4);
    }

    public static int method_18686(long sectionPos) {
        return (int) (sectionPos >> 42);
    }

    public static int method_18689(long sectionPos) {
        return (int) (sectionPos << 44 >> 44);
    }

    public static int method_18690(long sectionPos) {
        return (int) (sectionPos << 22 >> 42);
    }
}
