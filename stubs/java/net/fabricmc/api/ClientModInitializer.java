package net.fabricmc.api;

/** Stand-in for the loader's API: the "client" entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
