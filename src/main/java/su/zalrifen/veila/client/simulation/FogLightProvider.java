package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2804;
import net.minecraft.class_310;
import net.minecraft.class_3558;
import net.minecraft.class_3568;
import net.minecraft.class_4076;

/**
 * Provides light data for fog simulation from Minecraft's light engine.
 * Fills pre-allocated per-section arrays.
 */
@Environment(EnvType.CLIENT)
public final class FogLightProvider {

    /**
     * 16 * 16 * 16 = 4096 blocks, one byte of light per block.
     */
    public static final int SECTION_DATA_SIZE = 16 * 16 * 16; // 4096 bytes per section

    /**
     * 6144 = 16 * 24 * 16 sections of 4096 bytes each, which is 25,165,824 bytes (24 MiB) per
     * array.
     */
    private static byte[][] blockLightData; // 6144 * 4096 bytes
    private static byte[][] skyLightData;   // 6144 * 4096 bytes

    private FogLightProvider() {}

    public static void init() {
        // Allocation happens once; later calls keep the existing arrays and their contents.
        if (blockLightData != null) {
            return;
        }

        blockLightData = new byte[FogLightStreamer.TOTAL_SECTIONS][SECTION_DATA_SIZE];
        skyLightData = new byte[FogLightStreamer.TOTAL_SECTIONS][SECTION_DATA_SIZE];
    }

    /**
     * Fill block light data for a section directly into the provided array.
     * Returns true if data was written, false if light data not available.
     */
    public static boolean fillBlockLightIntoArray(int sectionX, int sectionY, int sectionZ, int index) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return false;

        class_3568 lightingProvider = client.field_1687.method_22336();
        class_3558<?, ?> blockStorage = lightingProvider.field_15814;
        if (blockStorage == null) return false;

        class_4076 sectionPos = class_4076.method_18676(sectionX, sectionY, sectionZ);
        class_2804 blockArray = blockStorage.method_15544(sectionPos);
        
        if (blockArray == null) {
            return false;
        }

        byte[] result = blockLightData[index];
        int idx = 0;

        // Z outer, Y middle, X inner gives the byte layout idx = x + 16 * y + 256 * z.
        for (int localZ = 0; localZ < 16; ++localZ) {
            for (int localY = 0; localY < 16; ++localY) {
                for (int localX = 0; localX < 16; ++localX) {
                    int value = blockArray.method_12139(localX, localY, localZ);
                    // 15 * 17 = 255. Java bytes are signed, so values above 127 are stored
                    // negative and must be read back as unsigned.
                    result[idx++] = (byte)(value * 17); // Convert 0-15 to 0-255
                }
            }
        }

        return true;
    }

    /**
     * Fill sky light data for a section directly into the provided array.
     * Returns true if data was written, false if light data not available.
     */
    public static boolean fillSkyLightIntoArray(int sectionX, int sectionY, int sectionZ, int index) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return false;

        class_3568 lightingProvider = client.field_1687.method_22336();
        class_3558<?, ?> skyStorage = lightingProvider.field_15813;
        if (skyStorage == null) return false;

        class_4076 sectionPos = class_4076.method_18676(sectionX, sectionY, sectionZ);
        class_2804 skyArray = skyStorage.method_15544(sectionPos);
        
        if (skyArray == null) {
            return false;
        }

        byte[] result = skyLightData[index];
        int idx = 0;

        for (int localZ = 0; localZ < 16; ++localZ) {
            for (int localY = 0; localY < 16; ++localY) {
                for (int localX = 0; localX < 16; ++localX) {
                    int value = skyArray.method_12139(localX, localY, localZ);
                    result[idx++] = (byte)(value * 17); // Convert 0-15 to 0-255
                }
            }
        }

        return true;
    }

    /**
     * Returns the pooled array itself, so a later fill for the same index changes what the caller
     * holds.
     */
    public static byte[] getBlockLightData(int index) {
        return blockLightData[index];
    }

    public static byte[] getSkyLightData(int index) {
        return skyLightData[index];
    }
}
