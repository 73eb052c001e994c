package net.minecraft;

/**
 * Stand-in for the game's paletted container: 4096 values of a section, indexed y * 256 + z * 16 +
 * x, kept as one value until a second one is set.
 */
public final class class_2841<T> {
    private T single;
    private Object[] values;

    public class_2841(T value) {
        this.single = value;
    }

    @SuppressWarnings("unchecked")
    public T method_12331(int index) {
        return values == null ? single : (T) values[index];
    }

    /** Sets one value and returns the old one. */
    @SuppressWarnings("unchecked")
    T set(int index, T value) {
        if (values == null) {
            if (value == single) {
                return single;
            }
            values = new Object[4096];
            java.util.Arrays.fill(values, single);
        }
        T old = (T) values[index];
        values[index] = value;
        return old;
    }
}
