package net.minecraft;

/** Stand-in for the game's block: a name, whether it is solid, the fluid it holds. */
public final class class_2248 {
    private final String name;
    private final boolean solid;
    private final class_2680 defaultState;

    class_2248(String name, boolean solid, class_3611 fluid) {
        this.name = name;
        this.solid = solid;
        this.defaultState = new class_2680(this, fluid);
        class_7923.field_41175.add(this);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    boolean solid() {
        return solid;
    }

    @Override
    public String toString() {
        return name;
    }
}
