package su.zalrifen.veila.client.simulation;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_310;

/**
 * Reads block data from the Minecraft client world and fills voxel arrays
 * for the fog GPU volume.
 * Only reads fog block properties (solid/sign/magnitude) per block.
 */
@Environment(EnvType.CLIENT)
public final class FogChunkProvider {

    /**
     * @return true if chunk is loaded on client
     */
    public static boolean isChunkLoaded(int chunkX, int chunkZ) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return false;
        }
        return client.field_1687.method_2935().method_12126(chunkX, chunkZ, false) != null;
    }

    /**
     * Fills previously allocated byte[] buffer with packed fog properties for each block.
     * Uses section-level optimization: for missing or empty (all air) sections,
     * writes a pre-computed "air" value directly into the array without per-block lookups.
     * @return true if chunk was filled successfully, false if it is not loaded
     */
    public static boolean fillChunkIntoArray(int chunkX, int chunkZ, byte[] array) {
        class_310 client = class_310.method_1551();
        // isChunkLoaded also returns false when field_1687 is null, so the dereferences below only
        // happen with a world present.
        if (!isChunkLoaded(chunkX, chunkZ)) return false;

        class_2818 chunk = client.field_1687.method_8497(chunkX, chunkZ);
        class_2826[] sections = chunk.method_12006();

        // Y range covered by the chunk's sections; positions outside it are filled with air
        int bottomY = client.field_1687.method_31607();
        // Each section covers 16 blocks of Y.
        int topYExclusive = bottomY + sections.length * 16;

        // The array must hold 16 * 384 * 16 = 98304 bytes. Layout is z outermost, then y, then x:
        // index = (z * 384 + y) * 16 + x.
        int index = 0;
        byte airValue = FogBlockRegistry.getPackedProperties(class_2246.field_10124.method_9564());

        // Volume layout: Y from -64, 384 blocks high
        for (int z = 0; z < 16; z++) {
            int currentSectionIndex = -1;
            class_2826 currentSection = null;
            class_2841<class_2680> currentContainer = null;
            boolean currentIsEmpty = false;

            // The volume always spans Y -64..319 whatever the world height. Rows outside
            // bottomY..topYExclusive are written as air.
            for (int y = 0; y < FogWorldVolume.SIZE_Y; y++) {
                int worldY = FogWorldVolume.MIN_Y + y;
                if (worldY >= bottomY && worldY < topYExclusive) {
                    // section lookup, refreshed only when the section changes
                    int newSectionIndex = (worldY - bottomY) >> 4;
                    // Y ascends, so each section is looked up once per z slice instead of once per
                    // row.
                    if (newSectionIndex != currentSectionIndex) {
                        currentSectionIndex = newSectionIndex;
                        currentSection = sections[currentSectionIndex];
                        if (currentSection != null) {
                            currentContainer = currentSection.method_12265();
                            currentIsEmpty = currentSection.method_38292();
                        } else {
                            currentContainer = null;
                            // A null section is treated like an all-air section.
                            currentIsEmpty = true;
                        }
                    }
    
                    // Section-local Y equals worldY & 15 only while bottomY is a multiple of 16.
                    // This also holds for negative Y, e.g. -60 & 15 = 4.
                    int localY = worldY & 15;
    
                    if (currentIsEmpty) {
                        // Writes the 16 x entries of this row without any per-block lookups.
                        Arrays.fill(array, index, index + 16, airValue);
                        index += 16;
                    } else {
                        // The container index is y * 256 + z * 16 + x. For example, y = 2 and z =
                        // 3 give base 560.
                        int baseIndex = (localY << 8) | (z << 4);
                        for (int x = 0; x < 16; x++) {
                            class_2680 currentBlock = currentContainer.method_12331(baseIndex | x);
                            array[index++] = FogBlockRegistry.getPackedProperties(currentBlock);
                        }
                    }
                } else {
                    Arrays.fill(array, index, index + 16, airValue);
                    index += 16;
                }
            } // end y
        } // end z 
        // When true, exactly 98304 bytes have been written.
        return true;
    }

    /**
     * Packed fog properties for a single block state.
     */
    public static byte computePackedVoxelValue(class_2680 state) {
        return FogBlockRegistry.getPackedProperties(state);
    }
}
