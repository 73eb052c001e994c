package net.minecraft;

/** Stand-in for the game's registries: the block registry. */
public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();

    static {
        // Registers every block before the registry is read.
        class_2246.register();
    }

    private class_7923() {
    }
}
