package su.zalrifen.veila;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.simulation.FogLightVolume;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.biome;
import static su.zalrifen.veila.GameFixture.light;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;
import static su.zalrifen.veila.GameFixture.voxel;

/** J3: ticks turn loaded chunks into voxel bytes, light bytes and biome cells. */
class StreamingTest {

    @Test
    void aJumpToNegativeChunksStreamsTheirBlocksLightAndBiomes() throws Exception {
        // Chunk (-20, -20) is swamp, chunk (-19, -20) a biome of no known id, cold and wet; the
        // block and light go in before the player arrives, so only streaming brings them.
        run("""
                biome -320 -320 -305 -305 minecraft:swamp 0.8 0.9
                biome -304 -320 -289 -305 test:mire 0.1 1.0
                set -300 70 -310 field_17350
                light -300 -60 -310 9
                player -300 64 -300
                """);
        assertTrue(until(() -> voxel(-300, 40, -310) == 0x80 && voxel(-300, 70, -310) == 0xFF && light(FogLightVolume.getBlockLightTexture(), -300, -60, -310) == 9 * 17
                && biome(-296, -312)[0] > 0 && biome(-312, -312)[0] > 0, 300));

        assertEquals(0, voxel(-300, 71, -310));
        assertEquals(0, light(FogLightVolume.getBlockLightTexture(), -301, -60, -310));
        assertArrayEquals(new float[] {1.5f, 0.09f, 0.9f, 0.4f}, biome(-312, -312), 1e-6f);
        // Unknown id: from downfall 1.0, boosted for a temperature under 0.3.
        assertArrayEquals(new float[] {1.3f * 1.2f, 0.06f * 1.3f, 1.0f, 0.5f}, biome(-296, -312), 1e-6f);
    }
}
