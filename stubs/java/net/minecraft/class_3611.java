package net.minecraft;

/** Stand-in for the game's fluid type. */
public final class class_3611 {
    private final String name;

    public class_3611(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
