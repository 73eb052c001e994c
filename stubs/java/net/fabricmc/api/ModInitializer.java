package net.fabricmc.api;

/** Stand-in for the loader's API: the "main" entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
