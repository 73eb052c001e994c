/*
 * Checks the density simulation. Once a strong source is streamed in and its biome cell has
 * emission, each finished step swaps in a new current density texture and keeps the old one as
 * previous. Density must build above the source but not inside it, and a global decay of 1 must
 * clear it.
 */
package su.zalrifen.veila;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.simulation.FogSimulationManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.biome;
import static su.zalrifen.veila.GameFixture.density;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;
import static su.zalrifen.veila.GameFixture.voxel;

/** J8: steps spread over frames write density from the world, then the density textures rotate. */
class SimulationTest {

    private static float nearSource() {
        return density(FogSimulationManager.getCurrentDensityTexture(), 160, 71, 140);
    }

    /**
     * Returns true once the current density texture id changes, which marks a finished step and
     * rotation, and false after 200 rounds without a change.
     */
    private static boolean nextStep() throws Exception {
        int current = FogSimulationManager.getCurrentDensityTexture();
        return until(() -> FogSimulationManager.getCurrentDensityTexture() != current, 200);
    }

    @Test
    void aStepWritesDensityBySourcesRotatesTheTexturesAndTakesTheSetters() throws Exception {
        run("player 152 64 136 0 10\ntime 18000\nset 160 70 140 field_23860");
        // 0x80 | 63 is a solid source at the full six-bit magnitude.
        assertTrue(until(() -> voxel(160, 70, 140) == (0x80 | 63) && biome(160, 140)[0] > 0, 300));

        // The step that swaps next may have begun before the source came: wait one more.
        assertTrue(nextStep());
        int read = FogSimulationManager.getCurrentDensityTexture();
        assertTrue(nextStep());
        assertEquals(read, FogSimulationManager.getPreviousDensityTexture());
        // The block above the source must be denser, by more than 0.1, than the same height ten
        // blocks away along z, while the solid source block itself must hold no density.
        assertTrue(nearSource() > density(FogSimulationManager.getCurrentDensityTexture(), 160, 71, 150) + 0.1f);
        assertEquals(0.0f, density(FogSimulationManager.getCurrentDensityTexture(), 160, 70, 140));

        FogSimulationManager.setGlobalDecay(1.0f);
        try {
            assertTrue(nextStep());
            assertTrue(nextStep());
            assertEquals(0.0f, nearSource());
        } finally {
            // Restored in finally so that later tests run with the default decay.
            FogSimulationManager.setGlobalDecay(0.025f);
        }
    }
}
