package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the datagen API's generator: entrypoints create packs on it, then the run writes
 * what the packs' providers produce into the output folder. Packs here take no providers, so a run
 * writes nothing.
 */
public final class FabricDataGenerator {

    /** A pack of generated resources. */
    public static final class Pack {
        private Pack() {
        }
    }

    private final Path output;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path output) {
        this.output = output;
    }

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    public List<Pack> packs() {
        return packs;
    }

    /** Runs the packs: with no provider in any of them, no file is written. */
    public void run() {
        System.out.println("Datagen: " + packs.size() + " pack(s) created, none with a provider; no file written to " + output);
    }
}
