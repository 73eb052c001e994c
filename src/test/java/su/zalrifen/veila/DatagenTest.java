/*
 * Checks that a datagen run yields a generator with exactly one pack and leaves the temporary
 * output folder empty, since none of its packs carries a provider.
 */
package su.zalrifen.veila;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.Game;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J2: a datagen run creates one empty pack and writes nothing. */
class DatagenTest {

    @Test
    void aDatagenRunCreatesOneEmptyPack(@TempDir Path output) throws Exception {
        FabricDataGenerator generator = Game.datagen(output);
        assertEquals(1, generator.packs().size());
        // Try-with-resources closes the directory listing stream.
        try (var files = Files.list(output)) {
            assertEquals(0, files.count());
        }
    }
}
