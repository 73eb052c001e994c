package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's client chunk manager: the loaded chunks by position. */
public final class class_631 {
    private final Map<Long, class_2818> chunks = new HashMap<>();

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The loaded chunk, or null; this manager never loads one on request. */
    public class_2818 method_12126(int x, int z, boolean create) {
        return chunks.get(key(x, z));
    }

    void put(class_2818 chunk) {
        chunks.put(key(chunk.method_12004().field_9181, chunk.method_12004().field_9180), chunk);
    }
}
