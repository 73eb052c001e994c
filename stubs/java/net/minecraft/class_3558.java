package net.minecraft;

/** Stand-in for the game's light provider of one light type, reading its light storage. */
public class class_3558<M, S extends class_3560> {
    public final S storage;

    public class_3558(S storage) {
        this.storage = storage;
    }

    public class_2804 method_15544(class_4076 pos) {
        return storage.get(pos.asLong());
    }
}
