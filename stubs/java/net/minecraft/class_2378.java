package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game's registry: values numbered in the order they register. */
public final class class_2378<T> {
    private final List<T> values = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    void add(T value) {
        ids.put(value, values.size());
        values.add(value);
    }

    public int method_10204() {
        return values.size();
    }

    public int method_10206(T value) {
        return ids.getOrDefault(value, -1);
    }

    public List<T> values() {
        return values;
    }
}
