/*
 * Checks the rules beneath streaming and simulation without rendering: how block properties pack
 * into one byte, the packed byte the registry gives some game blocks, how a biome's parameters
 * come from a table or from its climate, and that the day noise is seeded, smooth and bounded.
 */
package su.zalrifen.veila;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.simulation.FogBiomeParams;
import su.zalrifen.veila.client.simulation.FogBlockProperties;
import su.zalrifen.veila.client.simulation.FogBlockRegistry;
import su.zalrifen.veila.client.simulation.SimpleNoiseSampler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the streaming and the simulation rest on. */
class RulesTest {

    @Test
    void blockPropertiesPackIntoOneByteAndBack() {
        // Traced from these cases: 0x80 holds the first flag, 0x40 is set for sign -1, and the low
        // six bits hold the magnitude. So (true, 1, 20) packs to 0x80 | 20 = 0x94, and (false, -1,
        // 63) packs to 0x40 | 63 = 0x7F.
        assertEquals((byte) 0x94, new FogBlockProperties(true, 1, 20).pack());
        assertEquals((byte) 0x7F, new FogBlockProperties(false, -1, 63).pack());
        // 0xE8 = 0x80 | 0x40 | 40, which unpacks to flag true, sign -1 and magnitude 40.
        assertEquals(new FogBlockProperties(true, -1, 40), FogBlockProperties.unpack((byte) 0xE8));
        // Sign 1 is not stored: it comes back from the magnitude.
        assertEquals(new FogBlockProperties(false, 0, 0), FogBlockProperties.unpack(new FogBlockProperties(false, 1, 0).pack()));
        // A sign of 2 is rejected, and so is a magnitude of 64, one past what six bits hold.
        assertThrows(IllegalArgumentException.class, () -> new FogBlockProperties(false, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> new FogBlockProperties(false, 1, 64));
    }

    @Test
    void theRegistryPacksFluidsAirSourcesAbsorbersAndSolidity() {
        // Each expectation uses the same byte layout: for example, 0x80 | 45 is a solid source of
        // 45 and 0x80 | 0x40 | 25 is a solid absorber of 25.
        assertEquals((byte) 0x94, FogBlockRegistry.getPackedProperties(class_2246.WATER.method_9564()));
        assertEquals(0, FogBlockRegistry.getPackedProperties(class_2246.field_10124.method_9564()));
        assertEquals((byte) 0x80, FogBlockRegistry.getPackedProperties(class_2246.STONE.method_9564()));
        assertEquals((byte) (0x80 | 45), FogBlockRegistry.getPackedProperties(class_2246.field_10597.method_9564()));
        assertEquals((byte) (0x80 | 0x40 | 25), FogBlockRegistry.getPackedProperties(class_2246.field_16541.method_9564()));
        // Never solid, whatever the block says.
        assertEquals(0, FogBlockRegistry.getPackedProperties(class_2246.field_37546.method_9564()));
    }

    private static float[] params(String id, float temperature, float downfall) {
        // Splits the id at its colon into namespace and path for the registry key. A null id gives
        // a null key, which sends the biome to the climate estimate.
        class_5321<class_1959> key = id == null ? null : new class_5321<>(new class_2960(id.split(":")[0], id.split(":")[1]));
        float[] packed = new float[4];
        FogBiomeParams.forBiome(new class_6880<>(new class_1959(temperature, downfall), key)).pack(packed, 0);
        return packed;
    }

    @Test
    void biomesTakeTheTableOrAnEstimateFromTheirClimate() {
        assertArrayEquals(new float[] {0.1f, 0.0f, 0.0f, 1.0f}, params("minecraft:desert", 2.0f, 0.0f));
        // With temperature and downfall both 0.8, the estimate is expected to give 1.18, 0.048,
        // 0.8 and 0.6.
        assertArrayEquals(new float[] {0.7f + 0.8f * 0.6f, 0.8f * 0.06f, 0.8f, 1.0f - 0.8f * 0.5f}, params("test:warm", 0.8f, 0.8f), 1e-6f);
        // The table's ids match exactly, namespace included; no key also falls to the estimate.
        assertArrayEquals(params("test:warm", 0.8f, 0.8f), params("other:desert", 0.8f, 0.8f));
        assertArrayEquals(params("test:warm", 0.8f, 0.8f), params(null, 0.8f, 0.8f));
    }

    @Test
    void dayNoiseIsSeededSmoothAndBounded() {
        SimpleNoiseSampler noise = new SimpleNoiseSampler(42L);
        assertEquals(noise.sample(3.7, 100.0), new SimpleNoiseSampler(42L).sample(3.7, 100.0));
        assertNotEquals(noise.sample(3.7, 100.0), new SimpleNoiseSampler(43L).sample(3.7, 100.0));
        double min = 0;
        double max = 0;
        for (int i = 0; i < 10000; i++) {
            double x = i * 0.013;
            double value = noise.sample(x, 200.0);
            min = Math.min(min, value);
            max = Math.max(max, value);
            // A step of 0.001 along x must move the value by less than 0.01, which catches jumps
            // at lattice cell borders.
            assertTrue(Math.abs(noise.sample(x + 0.001, 200.0) - value) < 0.01);
        }
        // A spread above 0.5 shows that the noise is not flat over x 0 to 129.987.
        assertTrue(min >= -1.0 && max <= 1.0 && max - min > 0.5);
    }
}
