package net.minecraft;

/** Stand-in for the game's biome: its temperature and its weather (downfall). */
public final class class_1959 {

    /** The biome's weather settings. */
    public record class_5482(float comp_846) {
    }

    private final float temperature;
    public final class_5482 field_26393;

    public class_1959(float temperature, float downfall) {
        this.temperature = temperature;
        this.field_26393 = new class_5482(downfall);
    }

    public float method_8712() {
        return temperature;
    }
}
