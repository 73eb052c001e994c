package net.minecraft;

/** Stand-in for the game's chunk: a column of 24 sections from Y -64 to 319. */
public class class_2818 {
    public static final int SECTIONS = 24;

    private final class_1923 pos;
    private final class_2826[] sections = new class_2826[SECTIONS];

    /** A flat chunk: stone up to and including groundTop, air above. */
    public class_2818(int x, int z, int groundTop) {
        pos = new class_1923(x, z);
        class_2680 stone = class_2246.STONE.method_9564();
        class_2680 air = class_2246.field_10124.method_9564();
        for (int i = 0; i < SECTIONS; i++) {
            int bottom = i * 16 - 64;
            sections[i] = new class_2826(bottom + 15 <= groundTop ? stone : air);
            for (int y = bottom; y <= groundTop && bottom + 15 > groundTop; y++) {
                for (int bz = 0; bz < 16; bz++) {
                    for (int bx = 0; bx < 16; bx++) {
                        sections[i].set(bx, y & 15, bz, stone);
                    }
                }
            }
        }
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    /** Sets a block; returns the old state, or null when the state is unchanged. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int i = (pos.method_10264() + 64) >> 4;
        if (i < 0 || i >= SECTIONS) {
            return null;
        }
        class_2680 old = sections[i].set(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, state);
        return old == state ? null : old;
    }
}
