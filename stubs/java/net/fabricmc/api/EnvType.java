package net.fabricmc.api;

/** Stand-in for the loader's API: the side a class belongs to. */
public enum EnvType {
    CLIENT,
    SERVER
}
