package net.minecraft;

import java.util.Set;

/** Stand-in for the game's block tags: the one tag the mod reads, which no stand-in block carries. */
public final class class_3481 {
    public static final class_6862<class_2248> field_15503 = new class_6862<>(new class_2960("minecraft", "leaves"), Set.of());

    private class_3481() {
    }
}
