package net.minecraft;

/** Stand-in for the game's world: its key, height range, time of day and weather gradients. */
public class class_1937 {
    private final class_5321<class_1937> key;
    private long timeOfDay;
    private float rain;
    private float thunder;

    public class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public float method_8430(float tickDelta) {
        return rain;
    }

    public float method_8478(float tickDelta) {
        return thunder;
    }

    public int method_31607() {
        return -64;
    }

    public int method_31600() {
        return 320;
    }

    public void setTimeOfDay(long time) {
        timeOfDay = time;
    }

    public void setRain(float gradient) {
        rain = gradient;
    }

    public void setThunder(float gradient) {
        thunder = gradient;
    }

    /** One game tick: the day moves on by one tick. */
    public void tick() {
        timeOfDay++;
    }
}
