package su.zalrifen.veila;

import net.minecraft.class_1944;
import net.minecraft.class_3560;
import net.minecraft.class_4076;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.simulation.FogLightVolume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.game;
import static su.zalrifen.veila.GameFixture.light;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;

/** J6: a light change re-reads its section into the light texture; a section marked not ready does not. */
class LightChangeTest {

    private static int blockLight(int x, int y, int z) {
        return light(FogLightVolume.getBlockLightTexture(), x, y, z);
    }

    @Test
    void aLightChangeReachesTheTextureButNotWhileTheSectionIsNotReady() throws Exception {
        // Setting the stone already there loads its chunk, whose light would replace an earlier level.
        run("player 152 64 136\nset 150 -60 130 stone\nlight 150 -60 130 12");
        assertTrue(until(() -> blockLight(150, -60, 130) == 12 * 17, 300));

        class_3560 storage = game().client.field_1687.lightStorage(class_1944.field_9282);
        long section = class_4076.asLong(9, -4, 8);
        storage.get(section).set(150 & 15, -60 & 15, 130 & 15, 3);
        storage.method_15526(section, true);
        until(() -> false, 10);
        assertEquals(12 * 17, blockLight(150, -60, 130));

        storage.method_15526(section, false);
        assertTrue(until(() -> blockLight(150, -60, 130) == 3 * 17, 100));
    }
}
