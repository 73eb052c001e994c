package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Tracks environment state for eternal fog generation.
 * Provides animated, varied fog patterns based on time of day, weather and per-day noise.
 */
@Environment(EnvType.CLIENT)
public final class FogEnvironmentContext {

    // Fog emitter parameters
    private static float emissionMultiplier = 1.0f;
    /**
     * Starts at zero density and is only raised through smoothing.
     */
    private static float targetDensityMultiplier = 0.0f;

    // Smooth fog parameters - slowly change over days
    private static float fogDayRandom = 0.5f;

    private static float heightFadeMax = 90.0f;

    // Smoothed values for transitions
    private static float smoothEmission = 1.0f;
    private static float smoothTargetDensity = 0.0f;

    // Noise sampler for day-to-day variation
    private static SimpleNoiseSampler dayNoise;
    /**
     * Null forces a reseed of the noise on the first update that has a world.
     */
    private static class_2960 lastWorldId = null;

    private FogEnvironmentContext() {}

    public static void init() {
        // Initialize with default seed, will be updated when world is available
        dayNoise = new SimpleNoiseSampler(12345L);
    }

    public static void update(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) return;

        class_2960 worldId = world.method_27983().method_29177();
        if (!worldId.equals(lastWorldId)) {
            lastWorldId = worldId;

            // Seeding from the identifier's string hash gives each dimension its own noise,
            // repeated on every run because String.hashCode is fixed by the language.
            long seed = worldId.toString().hashCode();
            dayNoise = new SimpleNoiseSampler(seed);
        }

        // 24000 ticks per day: the remainder is the position within the day, and the quotient
        // counts whole days.
        long timeOfDay = world.method_8532() % 24000;
        long totalDays = world.method_8532() / 24000;
        float timeOfDayNorm = timeOfDay / 24000.0f;

        // Daily variation in fog day length based on noise
        // Use smoother noise (scaled by 0.05) so it changes slowly over days
        double dayNoiseValue = dayNoise.sample(totalDays * 0.05, 0.0);
        // Noise scaled to an offset of up to about 1000 ticks
        float dayOffset = (float) (dayNoiseValue * 1000.0); 

        // The emission window rises from 16000 - offset to 20000, stays full until 23000, and
        // fades out by 3000 + offset the next day. With an offset of 500 it runs from 15500 to
        // 3500 across midnight.
        float fogP1 = 16000 - dayOffset;
        float fogP2 = 20000;
        float fogP3 = 23000;
        float fogP4 = 3000 + dayOffset;

        // Calculate base emission from trapezoid
        float baseEmission = trapezoid(timeOfDay, fogP1, fogP2, fogP3, fogP4);

        // Weather boost
        float rain = world.method_8430(tickDelta);
        float thunder = world.method_8478(tickDelta);
        // Clear weather gives 1; full rain plus thunder gives 1 + 2 + 1 = 4.
        float weatherBoost = 1.0f + rain * 2.0f + thunder * 1.0f;
        // The +0.1 keeps emission at no less than 0.1 times the weather boost, even outside the
        // window.
        float rawEmission = (baseEmission + 0.1f) * weatherBoost;

        // Target density (independent of day length roughly)
        float t1 = 18000, t2 = 20000, t3 = 4000, t4 = 6000;
        float baseTargetDensity = trapezoid(timeOfDay, t1, t2, t3, t4);
        float rainFactor = rain + thunder * 0.5f;
        // Rain can hold target density up even in daytime, when the time window gives 0.
        float rawTargetDensity = Math.max(baseTargetDensity, rainFactor);

        // --- Varied Parameters ---

        // 1. Fog Day Random: smooth noise over days
        double fdRandomNoise = dayNoise.sample(totalDays * 0.1, 100.0);
        float rawFogDayRandom = (float) (0.5 + fdRandomNoise * 0.5);

        // 2. Height Fade Max: varied by noise, kept between 90 and 125
        double hfNoise = dayNoise.sample(totalDays * 0.5, 200.0);
        // Add some daily variation too
        hfNoise += dayNoise.sample(timeOfDayNorm * 2.0f, totalDays) * 0.25;
        float rawHeightFadeMax = 110.0f + (float)(hfNoise * 15.0);
        // The clamp to 90..125 comes before the rain boost, so heightFadeMax can reach 225 in full
        // rain.
        rawHeightFadeMax = Math.max(90.0f, Math.min(125.0f, rawHeightFadeMax));

        // --- Smoothing & Weather Influence ---

        float processSpeed = 0.08f;
        float densitySpeed = processSpeed * 2.0f; // Density reacts slightly faster

        // Each call closes 8% of the gap (16% for density and rain), so how fast values settle
        // depends on how often update is called.
        smoothEmission = lerp(smoothEmission, rawEmission, processSpeed);
        smoothTargetDensity = lerp(smoothTargetDensity, rawTargetDensity, densitySpeed);
        smoothRain = lerp(smoothRain, rainFactor, densitySpeed);

        // Apply to current state
        fogDayRandom = rawFogDayRandom;
        heightFadeMax = rawHeightFadeMax + (rain * 100.0f); // Boost fade max significantly in rain

        emissionMultiplier = smoothEmission;
        targetDensityMultiplier = smoothTargetDensity;
        rainMultiplier = smoothRain;
    }

    /**
     * Returns 0 before p1, ramps linearly to 1 at p2, holds 1 until p3, and falls linearly to 0 at
     * p4. For trapezoid(1000, 18000, 20000, 4000, 6000): x becomes 25000, p3 becomes 28000 and p4
     * becomes 30000, so the result is 1.
     */
    private static float trapezoid(float x, float p1, float p2, float p3, float p4) {
        // Normalize to 24000 cycle support
        x = (x % 24000 + 24000) % 24000;
        
        // Handle wrapping for window
        if (p4 < p1) {
             // Only times before p4 move to the next cycle; times between p4 and p1 stay where
             // they are and return 0.
             if (x < p4) x += 24000;
             if (p2 < p1) p2 += 24000;
             if (p3 < p1) p3 += 24000;
             p4 += 24000;
        }

        if (x < p1) return 0.0f;
        if (x < p2) return (x - p1) / (p2 - p1);
        if (x < p3) return 1.0f;
        if (x < p4) return 1.0f - (x - p3) / (p4 - p3);
        return 0.0f;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static float getEmissionMultiplier() { return emissionMultiplier; }
    public static float getTargetDensityMultiplier() { return targetDensityMultiplier; }
    public static float getFogDayRandom() { return fogDayRandom; }
    public static float getRainMultiplier() { return rainMultiplier; }
    public static float getHeightFadeMax() { return heightFadeMax; }
    
    // Internal smoothed rain for density
    private static float rainMultiplier = 0.0f;
    private static float smoothRain = 0.0f;
}
