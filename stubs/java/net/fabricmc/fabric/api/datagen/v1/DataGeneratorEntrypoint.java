package net.fabricmc.fabric.api.datagen.v1;

/** Stand-in for the datagen API: the "fabric-datagen" entrypoint. */
public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
