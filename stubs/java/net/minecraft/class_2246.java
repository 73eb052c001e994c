package net.minecraft;

/**
 * Stand-in for the game's block list: air, each block the mod names, and plain stone and water for
 * terrain. Script files name a block by its field, or "air", "stone", "water".
 */
public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248("air", false, class_3612.EMPTY);
    public static final class_2248 STONE = new class_2248("stone", true, class_3612.EMPTY);
    public static final class_2248 WATER = new class_2248("water", false, class_3612.field_15910);

    public static final class_2248 field_10479 = block("field_10479");
    public static final class_2248 field_10214 = block("field_10214");
    public static final class_2248 field_10112 = block("field_10112");
    public static final class_2248 field_10597 = block("field_10597");
    public static final class_2248 field_23860 = block("field_23860");
    public static final class_2248 field_22089 = block("field_22089");
    public static final class_2248 field_22110 = block("field_22110");
    public static final class_2248 field_22092 = block("field_22092");
    public static final class_2248 field_22093 = block("field_22093");
    public static final class_2248 field_10164 = block("field_10164");
    public static final class_2248 field_10092 = block("field_10092");
    public static final class_2248 field_10036 = block("field_10036");
    public static final class_2248 field_17350 = block("field_17350");
    public static final class_2248 field_10336 = block("field_10336");
    public static final class_2248 field_10099 = block("field_10099");
    public static final class_2248 field_16541 = block("field_16541");
    public static final class_2248 field_37546 = block("field_37546");

    private class_2246() {
    }

    private static class_2248 block(String name) {
        return new class_2248(name, true, class_3612.EMPTY);
    }

    /** Loading this class registers every block. */
    static void register() {
    }

    /** The block a script names, or null. */
    public static class_2248 byName(String name) {
        for (class_2248 block : class_7923.field_41175.values()) {
            if (block.toString().equals(name)) {
                return block;
            }
        }
        return null;
    }
}
