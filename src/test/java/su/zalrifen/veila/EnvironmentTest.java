/*
 * Checks the fog's environment multipliers against time of day and rain. The client world's time
 * and weather are set directly, repeated updates settle the smoothed values, and then emission,
 * target density, rain and height fade are read back.
 */
package su.zalrifen.veila;

import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.simulation.FogEnvironmentContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.game;

/** J7: time of day and weather drive emission, target density and height fade. */
class EnvironmentTest {

    /** Frames' worth of environment updates, enough for the smoothing to settle. */
    private static void settle() {
        for (int i = 0; i < 200; i++) {
            // The partial tick is 0 throughout, so only the number of calls moves the smoothed
            // values.
            FogEnvironmentContext.update(0.0f);
        }
    }

    @Test
    void nightEmitsMoreThanDayAndRainRaisesTargetDensityAndHeightFade() throws Exception {
        game().frame(0.0f);
        class_638 world = game().client.field_1687;
        world.setRain(0.0f);
        world.setThunder(0.0f);

        // 24000 * 3 + 21000 = 93000 is tick 21000 after three full days: a clear night, where
        // target density is expected at 1.
        world.setTimeOfDay(24000L * 3 + 21000);
        settle();
        float night = FogEnvironmentContext.getEmissionMultiplier();
        assertEquals(1.0f, FogEnvironmentContext.getTargetDensityMultiplier(), 1e-3f);

        world.setTimeOfDay(24000L * 3 + 10000);
        settle();
        float day = FogEnvironmentContext.getEmissionMultiplier();
        assertEquals(1.1f, night, 1e-3f);
        assertEquals(0.1f, day, 1e-3f);
        assertEquals(0.0f, FogEnvironmentContext.getTargetDensityMultiplier(), 1e-3f);
        // Kept so the rainy case can check that rain adds exactly 100 to the clear-weather height
        // fade.
        float clearFade = FogEnvironmentContext.getHeightFadeMax();
        assertTrue(clearFade >= 90.0f && clearFade <= 125.0f);

        world.setRain(1.0f);
        settle();
        assertEquals(1.0f, FogEnvironmentContext.getTargetDensityMultiplier(), 1e-3f);
        assertEquals(1.0f, FogEnvironmentContext.getRainMultiplier(), 1e-3f);
        assertEquals(clearFade + 100.0f, FogEnvironmentContext.getHeightFadeMax(), 1e-3f);
        assertEquals(0.3f, FogEnvironmentContext.getEmissionMultiplier(), 1e-3f);
        // Rain is reset so that later tests in the shared game start in clear weather.
        world.setRain(0.0f);
    }
}
