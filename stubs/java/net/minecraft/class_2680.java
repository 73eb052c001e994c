package net.minecraft;

/** Stand-in for the game's block state; each stand-in block has one. */
public final class class_2680 {
    private final class_2248 block;
    private final class_3610 fluidState;

    class_2680(class_2248 block, class_3611 fluid) {
        this.block = block;
        this.fluidState = new class_3610(fluid);
    }

    public class_2248 method_26204() {
        return block;
    }

    public class_3610 method_26227() {
        return fluidState;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.contains(block);
    }

    public boolean method_51366() {
        return block.solid();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
