package net.minecraft;

/** Stand-in for the game's fluid list: still and flowing water, and no fluid. */
public final class class_3612 {
    public static final class_3611 EMPTY = new class_3611("empty");
    public static final class_3611 field_15910 = new class_3611("water");
    public static final class_3611 field_15909 = new class_3611("flowing_water");

    private class_3612() {
    }
}
