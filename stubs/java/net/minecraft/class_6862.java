package net.minecraft;

import java.util.Set;

/** Stand-in for the game's tag: a named set of values. */
public final class class_6862<T> {
    private final class_2960 id;
    private final Set<T> members;

    public class_6862(class_2960 id, Set<T> members) {
        this.id = id;
        this.members = members;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
