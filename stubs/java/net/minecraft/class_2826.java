package net.minecraft;

/** Stand-in for the game's chunk section: 16x16x16 block states and a count of the non-air ones. */
public final class class_2826 {
    private final class_2841<class_2680> container;
    private int nonAir;

    public class_2826(class_2680 fill) {
        container = new class_2841<>(fill);
        nonAir = fill.method_26215() ? 0 : 4096;
    }

    public class_2841<class_2680> method_12265() {
        return container;
    }

    public boolean method_38292() {
        return nonAir == 0;
    }

    class_2680 set(int x, int y, int z, class_2680 state) {
        class_2680 old = container.set((y << 8) | (z << 4) | x, state);
        nonAir += (old.method_26215() ? 1 : 0) - (state.method_26215() ? 1 : 0);
        return old;
    }
}
