package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's light storage of one light type: a nibble array per section. Reads do
 * not wait for a section to be marked ready, as in the game.
 */
public class class_3560 {
    private class_1944 field_15805;
    private final Map<Long, class_2804> sections = new HashMap<>();

    public class_3560(class_1944 type) {
        this.field_15805 = type;
    }

    /** Sets the light level of one block. */
    public void method_15525(long blockPos, int level) {
        class_2804 levels = sections.computeIfAbsent(class_4076.method_18691(blockPos), k -> new class_2804(0));
        levels.set(class_2338.unpackX(blockPos) & 15, class_2338.unpackY(blockPos) & 15, class_2338.unpackZ(blockPos) & 15, level);
    }

    /** Takes a section's array; null drops it. */
    public void method_15532(long sectionPos, class_2804 levels) {
        if (levels == null) {
            sections.remove(sectionPos);
        } else {
            sections.put(sectionPos, levels);
        }
    }

    /** Marks a section ready, or not ready; this stand-in keeps no readiness of its own. */
    public void method_15526(long sectionPos, boolean notReady) {
    }

    /** The section's array, or null. */
    public class_2804 get(long sectionPos) {
        return sections.get(sectionPos);
    }
}
