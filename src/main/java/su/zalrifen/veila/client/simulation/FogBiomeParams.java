/*
 * Turns a biome entry into four fog parameters: an emission multiplier, a base target density, a
 * humidity and a time-of-day sensitivity. forBiome matches the entry's id string against a fixed
 * table of vanilla and a few modded biomes. For any other id it estimates the values from the
 * biome's temperature and downfall. FogBiomeStreamer calls forBiome for every sampled block column
 * and averages the results per texel, in the same four-value order that pack writes.
 */
package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_6880;

/**
 * Fog parameter holder for a single biome.
 * <p>
 * All fields are populated once per biome (either from a predefined table
 * for known biomes or by estimating from temperature/downfall for unknown ones).
 * No JSON or external config files are used – the fallback relies solely on
 * the biome's intrinsic climate data.
 */
@Environment(EnvType.CLIENT)
public final class FogBiomeParams {

    /** Multiplier applied to the global emission strength. */
    public float emissionMultiplier;
    /** Target density before fog‑coverage scaling. */
    public float targetDensityBase;
    /** Humidity: 0 = arid/dry, 1 = very wet. */
    public float humidity;
    /** Time‑of‑day sensitivity: 0 = day/night irrelevant, 1 = day/night very relevant. */
    public float timeSensitivity;

    /**
     * Values are stored as given with no clamping, so the climate estimate can hand in emission
     * above 1.3 or time sensitivity below 0.5 when downfall exceeds 1.
     */
    public FogBiomeParams(float emissionMultiplier, float targetDensityBase,
                          float humidity, float timeSensitivity) {
        this.emissionMultiplier = emissionMultiplier;
        this.targetDensityBase = targetDensityBase;
        this.humidity = humidity;
        this.timeSensitivity = timeSensitivity;
    }

    public static FogBiomeParams forBiome(class_6880<class_1959> biomeEntry) {
        class_1959 biome = biomeEntry.comp_349();
        // When method_40230 yields an empty Optional the id becomes minecraft:unknown, which
        // matches no case and so takes the estimate in the default branch.
        String biomeId = biomeEntry.method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("minecraft:unknown");
        // Matching is by exact string, so any id not listed, including new vanilla biomes, goes to
        // the default branch. A case listing several ids gives them one shared entry, and each
        // branch builds a new instance.
        return switch (biomeId) {
            // Arid entries like this one pair zero or near-zero density and humidity with the full
            // time sensitivity of 1.0.
            case "minecraft:desert" -> new FogBiomeParams(0.1f, 0.00f, 0.0f, 1.0f);
            case "minecraft:badlands", "minecraft:wooded_badlands", "minecraft:eroded_badlands" ->
                    new FogBiomeParams(0.15f, 0.00f, 0.05f, 1.0f);
            case "minecraft:jungle", "minecraft:bamboo_jungle" ->
                    new FogBiomeParams(1.0f, 0.045f, 0.9f, 0.3f);
            case "minecraft:sparse_jungle" ->
                    new FogBiomeParams(0.8f, 0.035f, 0.75f, 0.5f);
            // Swamp holds the table's largest emission, 1.5, and largest base density, 0.09; wet
            // entries lower time sensitivity, jungle furthest to 0.3.
            case "minecraft:swamp" ->
                    new FogBiomeParams(1.5f, 0.09f, 0.9f, 0.4f);
            case "minecraft:mangrove_swamp" ->
                    new FogBiomeParams(1.4f, 0.075f, 0.85f, 0.5f);
            case "minecraft:plains", "minecraft:sunflower_plains" ->
                    new FogBiomeParams(1.0f, 0.03f, 0.5f, 1.0f);
            case "minecraft:snowy_plains" ->
                    new FogBiomeParams(0.85f, 0.035f, 0.55f, 0.9f);
            case "minecraft:meadow", "minecraft:cherry_grove" ->
                    new FogBiomeParams(1.1f, 0.035f, 0.6f, 0.9f);
            case "minecraft:forest", "minecraft:flower_forest",
                 "minecraft:birch_forest", "minecraft:old_growth_birch_forest" ->
                    new FogBiomeParams(0.9f, 0.036f, 0.6f, 0.9f);
            case "minecraft:dark_forest" ->
                    new FogBiomeParams(1.0f, 0.04f, 0.65f, 0.85f);
            case "minecraft:mushroom_fields" ->
                    new FogBiomeParams(0.7f, 0.025f, 0.5f, 0.8f);
            case "minecraft:taiga", "minecraft:snowy_taiga" ->
                    new FogBiomeParams(0.85f, 0.038f, 0.6f, 0.9f);
            case "minecraft:old_growth_pine_taiga", "minecraft:old_growth_spruce_taiga" ->
                    new FogBiomeParams(0.95f, 0.042f, 0.7f, 0.8f);
            case "minecraft:savanna", "minecraft:savanna_plateau",
                 "minecraft:windswept_savanna" ->
                    new FogBiomeParams(0.2f, 0.005f, 0.1f, 1.0f);
            case "minecraft:windswept_hills", "minecraft:windswept_gravelly_hills",
                 "minecraft:windswept_forest" ->
                    new FogBiomeParams(0.6f, 0.02f, 0.35f, 1.0f);
            case "minecraft:grove" ->
                    new FogBiomeParams(0.7f, 0.025f, 0.4f, 0.9f);
            case "minecraft:snowy_slopes" ->
                    new FogBiomeParams(0.65f, 0.022f, 0.35f, 0.95f);
            case "minecraft:jagged_peaks", "minecraft:frozen_peaks",
                 "minecraft:stony_peaks" ->
                    new FogBiomeParams(0.5f, 0.015f, 0.25f, 1.0f);
            case "minecraft:beach", "minecraft:snowy_beach" ->
                    new FogBiomeParams(0.75f, 0.028f, 0.6f, 0.85f);
            case "minecraft:stony_shore" ->
                    new FogBiomeParams(0.6f, 0.02f, 0.45f, 0.9f);
            case "minecraft:river" ->
                    new FogBiomeParams(0.8f, 0.032f, 0.65f, 0.8f);
            case "minecraft:frozen_river" ->
                    new FogBiomeParams(0.7f, 0.035f, 0.6f, 0.85f);
            case "minecraft:warm_ocean" ->
                    new FogBiomeParams(0.9f, 0.035f, 0.7f, 0.7f);
            case "minecraft:lukewarm_ocean", "minecraft:deep_lukewarm_ocean" ->
                    new FogBiomeParams(0.85f, 0.032f, 0.65f, 0.75f);
            case "minecraft:ocean", "minecraft:deep_ocean" ->
                    new FogBiomeParams(0.8f, 0.03f, 0.65f, 0.8f);
            case "minecraft:cold_ocean", "minecraft:deep_cold_ocean" ->
                    new FogBiomeParams(0.75f, 0.035f, 0.6f, 0.85f);
            case "minecraft:frozen_ocean", "minecraft:deep_frozen_ocean" ->
                    new FogBiomeParams(0.7f, 0.038f, 0.55f, 0.9f);
            case "minecraft:ice_spikes" ->
                    new FogBiomeParams(0.7f, 0.04f, 0.6f, 0.85f);
            // Nether and End ids share one set of values with emission 0.05 and zero density and
            // humidity; only the_void sets emission to 0.
            case "minecraft:nether_wastes", "minecraft:soul_sand_valley"
               , "minecraft:basalt_deltas" , "minecraft:crimson_forest" , "minecraft:warped_forest" ->
                    new FogBiomeParams(0.05f, 0.00f, 0.0f, 1.0f);
            case "minecraft:the_end" , "minecraft:small_end_islands",
                 "minecraft:end_midlands", "minecraft:end_highlands", "minecraft:end_barrens" ->
                    new FogBiomeParams(0.05f, 0.00f, 0.0f, 1.0f);
            case "minecraft:the_void" ->
                    new FogBiomeParams(0.0f, 0.00f, 0.0f, 1.0f);
            // Ids outside the minecraft namespace are matched only where listed here; every other
            // modded biome uses the estimate.
            case "biomesoplenty:cherry_blossom_grove" ->
                    new FogBiomeParams(1.1f, 0.035f, 0.65f, 0.85f);
            case "biomesoplenty:lavender_field" ->
                    new FogBiomeParams(1.0f, 0.03f, 0.55f, 0.9f);
            case "biomesoplenty:wetland" ->
                    new FogBiomeParams(1.3f, 0.06f, 0.8f, 0.6f);
            case "terrestria:redwood_forest" ->
                    new FogBiomeParams(1.0f, 0.04f, 0.7f, 0.8f);
            case "traverse:autumnal_wooded_hills" ->
                    new FogBiomeParams(0.9f, 0.035f, 0.6f, 0.9f);

            default -> {
                // ----- unknown biome: estimate from temperature & downfall -----
                float temperature = biome.method_8712(); // 0.0 cold – 1.0+ hot
                float downfall = biome.field_26393.comp_846(); // 0.0 dry – 1.0+ wet
                float humidity = downfall; // direct mapping
                // With downfall 0 the estimate gives emission 0.7, density 0, humidity 0 and time
                // sensitivity 1.
                float emission = 0.7f + downfall * 0.6f;       // 0.7 – 1.3
                float baseDensity = downfall * 0.06f;          // 0.0 – 0.06
                float timeSens = 1.0f - downfall * 0.5f;       // 1.0 – 0.5
                // Example: downfall 0.8 at temperature 0.25 gives emission 0.7 + 0.48 = 1.18,
                // raised to 1.416; density 0.048, raised to 0.0624; humidity 0.8; time sensitivity
                // 1 − 0.4 = 0.6. At temperature 0.3 or above the first two stay unscaled.
                if (temperature < 0.3f) {                      // cold → stronger fog
                    emission *= 1.2f;
                    baseDensity *= 1.3f;
                }
                yield new FogBiomeParams(emission, baseDensity, humidity, timeSens);
            }
        };
    }

    /** Pack into a float array for the 2D texture (RGBA32F). */
    public void pack(float[] array, int offset) {
        // Offsets 0 to 3 receive R, G, B and A in field order. The caller must leave room up to
        // offset + 3, or the write throws ArrayIndexOutOfBoundsException and the earlier channels
        // stay written.
        array[offset    ] = emissionMultiplier;
        array[offset + 1] = targetDensityBase;
        array[offset + 2] = humidity;
        array[offset + 3] = timeSensitivity;
    }
}
