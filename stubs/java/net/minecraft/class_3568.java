package net.minecraft;

/** Stand-in for the game's lighting provider: the block-light and sky-light providers. */
public final class class_3568 {
    public final class_3558<?, ?> field_15814 = new class_3558<Object, class_3560>(new class_3560(class_1944.field_9282));
    public final class_3558<?, ?> field_15813 = new class_3558<Object, class_3560>(new class_3560(class_1944.SKY));
}
