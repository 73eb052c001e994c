package net.minecraft;

/** Stand-in for the game's lightmap texture manager; the plain renderer uses none. */
public final class class_765 {
}
