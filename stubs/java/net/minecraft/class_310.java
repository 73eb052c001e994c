package net.minecraft;

/**
 * Stand-in for the game's client: the world, the player, the renderers, the main framebuffer and
 * the resource manager; {@link #method_1574} is one game tick.
 */
public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_757 field_1773;
    public final class_761 worldRenderer = new class_761();
    private final class_276 framebuffer;
    private final class_3300 resourceManager = new class_3300();

    public class_310(int width, int height) {
        instance = this;
        framebuffer = new class_276(width, height);
        field_1773 = new class_757(this);
        field_1724 = new class_746();
        field_1687 = new class_638();
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    /** One game tick: the world's day moves on and chunks load around the player. */
    public void method_1574() {
        field_1687.tick();
        field_1687.loadAround(field_1724.method_31477() >> 4, field_1724.method_31479() >> 4);
    }
}
