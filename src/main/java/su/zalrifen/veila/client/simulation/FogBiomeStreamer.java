/*
 * Keeps the 16×16 ring of chunk slots in FogBiomeTexture in step with a moving origin, spreading
 * the work over frames. update stores the new origin and ring offset and marks the slots whose
 * world chunk changed as pending. processPending samples biomes for up to 8 pending slots whose
 * chunks are loaded, 16 during a burst, into preallocated arrays and marks them ready;
 * uploadReadyData passes up to as many ready slots to FogBiomeTexture.uploadChunk. Two atomic bit
 * masks hold each slot's state, and all three entry points run under one lock. A ready slot whose
 * recorded world chunk no longer matches the current mapping goes back to pending instead of being
 * uploaded.
 */
package su.zalrifen.veila.client.simulation;

import java.util.concurrent.atomic.AtomicLongArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_6880;

/**
 * Amortised streamer for the biome texture.
 * <p>
 * When the origin moves, the affected physical chunks of the 16×16 grid are
 * marked pending; a limited number of them is prepared and uploaded per frame.
 */
@Environment(EnvType.CLIENT)
public final class FogBiomeStreamer {

    /**
     * Slot index is z * 16 + x in the 16×16 grid, so slot 37 is physical x 5, z 2.
     */
    private static final int TOTAL_CHUNKS = 256;
    private static final int TOTAL_WORDS = (TOTAL_CHUNKS + 63) >>> 6;   // 4
    /**
     * 4×4 texels × 4 channels, one chunk of the biome texture.
     */
    private static final int CHUNK_DATA_FLOATS = FogBiomeTexture.CHUNK_DATA_FLOATS; // 16×4
    /**
     * Counts only slots prepared or uploaded per call, not slots scanned; while burstFrames is
     * positive the limit doubles to 16.
     */
    private static final int MAX_CHUNKS_PER_TICK = 8;

    /** Number of frames to keep the burst limit (double population). */
    private static volatile int burstFrames = 0;

    // ---------- flag storage ----------
    private static final AtomicLongArray pendingMask = new AtomicLongArray(TOTAL_WORDS);
    /**
     * Pending means the slot must be sampled again; ready means preparedData holds samples not yet
     * uploaded.
     */
    private static final AtomicLongArray readyMask   = new AtomicLongArray(TOTAL_WORDS);

    /** Monitor that protects the shared origin / offset fields. */
    private static final Object sharedStateLock = new Object();

    /** Pre‑allocated storage for the biome data (one per physical chunk). */
    private static final float[][] preparedData = new float[TOTAL_CHUNKS][CHUNK_DATA_FLOATS];

    /** World chunk coordinates that correspond to the prepared data. */
    private static final int[] preparedWorldChunkX = new int[TOTAL_CHUNKS];
    /**
     * Hold the world chunk each slot was sampled from, so uploadReadyData can reject data prepared
     * before the origin moved.
     */
    private static final int[] preparedWorldChunkZ = new int[TOTAL_CHUNKS];

    // ---------- origin & ring shift ----------
    private static volatile int currentOriginChunkX = 0;
    private static volatile int currentOriginChunkZ = 0;
    /**
     * processPending and uploadReadyData map physical x to world x as origin + floorMod(x −
     * ringOffset, 16); the same holds for z.
     */
    private static volatile int currentRingChunkOffsetX = 0;
    private static volatile int currentRingChunkOffsetZ = 0;
    private static boolean firstUpdate = true;

    private FogBiomeStreamer() {}

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** Always non‑negative modulo. */
    private static int floorMod(int x, int y) {
        // Java's % keeps the sign of x: -3 % 16 is -3, and adding 16 gives 13.
        int r = x % y;
        return r < 0 ? r + y : r;
    }

    /**
     * Retries the compare-and-set until no other thread changed the word between read and write,
     * and returns without writing when the bit is already set; clearBit below works the same way.
     */
    private static void setBit(AtomicLongArray mask, int index) {
        int wordIndex = index >>> 6;
        long bitMask  = 1L << (index & 63);
        long current;
        do {
            current = mask.get(wordIndex);
            if ((current & bitMask) != 0) return;   // already set
        } while (!mask.compareAndSet(wordIndex, current, current | bitMask));
    }

    private static void clearBit(AtomicLongArray mask, int index) {
        int wordIndex = index >>> 6;
        long bitMask  = 1L << (index & 63);
        long current;
        do {
            current = mask.get(wordIndex);
            if ((current & bitMask) == 0) return;   // already cleared
        } while (!mask.compareAndSet(wordIndex, current, current & ~bitMask));
    }

    /**
     * Tests one bit at a time from startIndex and returns -1 when none is set at or after it,
     * including for a startIndex of 256 or more.
     */
    private static int nextSetBit(AtomicLongArray mask, int startIndex) {
        for (int i = startIndex; i < TOTAL_CHUNKS; i++) {
            int wordIndex = i >>> 6;
            long bitMask  = 1L << (i & 63);
            if ((mask.get(wordIndex) & bitMask) != 0) return i;
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    // Called when the fog origin moves
    // -----------------------------------------------------------------------

    public static void update(int oldOriginChunkX, int oldOriginChunkZ,
                              int newOriginChunkX, int newOriginChunkZ,
                              int ringChunkOffsetX, int ringChunkOffsetZ) {
        synchronized (sharedStateLock) {
            currentOriginChunkX = newOriginChunkX;
            currentOriginChunkZ = newOriginChunkZ;
            currentRingChunkOffsetX = ringChunkOffsetX;
            currentRingChunkOffsetZ = ringChunkOffsetZ;

            if (firstUpdate) {
                markAllPending();
                firstUpdate = false;
                return;
            }

            int dx = newOriginChunkX - oldOriginChunkX;
            int dz = newOriginChunkZ - oldOriginChunkZ;
            if (dx == 0 && dz == 0) return;

            // A move of 16 or more chunks on an axis leaves no overlap with the old window, so
            // every slot is marked.
            if (Math.abs(dx) >= 16 ||
                Math.abs(dz) >= 16) {
                markAllPending();
                return;
            }

            // Each branch marks the strip that entered the window: the last dx columns for dx > 0
            // or the first -dx for dx < 0, across all 16 rows, and likewise rows for dz. Example:
            // origin X moving from 10 to 13 marks world columns 26 to 28, which are physical 10 to
            // 12. A diagonal move marks the corner twice, which setBit absorbs.
            if (dx > 0) markPendingRange(newOriginChunkX + 16 - dx,
                    newOriginChunkZ, dx, 16);
            if (dx < 0) markPendingRange(newOriginChunkX,
                    newOriginChunkZ, -dx, 16);
            if (dz > 0) markPendingRange(newOriginChunkX,
                    newOriginChunkZ + 16 - dz,
                    16, dz);
            if (dz < 0) markPendingRange(newOriginChunkX, newOriginChunkZ,
                    16, -dz);
        }
    }

    private static void markPendingRange(int worldX, int worldZ, int countX, int countZ) {
        for (int i = 0; i < countX; i++) {
            int wx = worldX + i;
            for (int j = 0; j < countZ; j++) {
                int wz = worldZ + j;
                // floorMod wraps negative world chunks into 0–15, so world X -1 lands in physical
                // column 15.
                int physicalX = floorMod(wx, 16);
                int physicalZ = floorMod(wz, 16);
                int physicalIndex = physicalZ * 16 + physicalX;
                // Force re‑preparation: remove from ready, add to pending
                clearBit(readyMask, physicalIndex);
                setBit(pendingMask, physicalIndex);
            }
        }
    }

    /**
     * Sets all pending bits and clears all ready bits. The trim below applies only when
     * TOTAL_CHUNKS is not a multiple of 64, and 256 fills four words exactly.
     */
    private static void markAllPending() {
        for (int i = 0; i < TOTAL_WORDS; i++) {
            pendingMask.set(i, -1L);
            readyMask.set(i, 0L);
        }
        int extraBits = (TOTAL_CHUNKS & 63);
        if (extraBits != 0) {
            long mask = (1L << extraBits) - 1;
            pendingMask.set(TOTAL_WORDS - 1, mask);
        }
    }

    // -----------------------------------------------------------------------
    // Prepares biome data for pending chunks, up to the per-frame limit
    // -----------------------------------------------------------------------

    public static void processPending() {
        synchronized (sharedStateLock) {
            int originX = currentOriginChunkX;
            int originZ = currentOriginChunkZ;
            int ringOffsetX = currentRingChunkOffsetX;
            int ringOffsetZ = currentRingChunkOffsetZ;

            int processedCount = 0;
            int index = 0;
            int limit = MAX_CHUNKS_PER_TICK + (burstFrames > 0 ? MAX_CHUNKS_PER_TICK : 0);

            while (processedCount < limit) {
                index = nextSetBit(pendingMask, index);
                if (index < 0) break;

                int physicalX = index % 16;
                int physicalZ = index / 16;

                // Example: origin X 13, ring offset 13 and physical X 10 give 13 + floorMod(-3,
                // 16) = 26.
                int worldChunkX = originX + floorMod(physicalX - ringOffsetX, 16);
                int worldChunkZ = originZ + floorMod(physicalZ - ringOffsetZ, 16);

                // Prepare data into the dedicated slot; chunks that are not loaded stay pending
                if (fillBiomesIntoArray(worldChunkX, worldChunkZ, preparedData[index])) {
                    preparedWorldChunkX[index] = worldChunkX;
                    preparedWorldChunkZ[index] = worldChunkZ;
                    setBit(readyMask, index);
                    clearBit(pendingMask, index);
                    processedCount++;
                }
                index++;
            }

            if (burstFrames > 0) burstFrames--;
        }
    }

    /**
     * Fills {@code array} with the biome data from the loaded chunk, averaged
     * over 4×4 block cells. Returns false if there is no world or the chunk is not loaded.
     */
    private static boolean fillBiomesIntoArray(int chunkX, int chunkZ, float[] array) {
        // Returns false before writing anything to array, so the slot keeps its earlier contents
        // when field_1687 is null or method_12126 gives no chunk.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return false;

        class_2818 chunk = client.field_1687.method_2935().method_12126(chunkX, chunkZ, false);
        if (chunk == null) return false;

        // All samples share one height, one below method_31600, so only X and Z variation reaches
        // the texture.
        int topY = client.field_1687.method_31600() - 1;
        int baseWorldX = chunkX << 4;
        int baseWorldZ = chunkZ << 4;

        int idx = 0;
        // Texels are written row by row with X fastest, four floats each, which is the 64-float
        // layout uploadChunk copies into a 4×4 RGBA float region.
        for (int pz = 0; pz < 4; pz++) {
            for (int px = 0; px < 4; px++) {
                float sumEmission = 0f;
                float sumTargetDensity = 0f;
                float sumHumidity = 0f;
                float sumTimeSensitivity = 0f;

                for (int dz = 0; dz < 4; dz++) {
                    for (int dx = 0; dx < 4; dx++) {
                        int localX = px * 4 + dx;
                        int localZ = pz * 4 + dz;
                        int worldX = baseWorldX + localX;
                        int worldZ = baseWorldZ + localZ;
                        class_2338 samplePos = new class_2338(worldX, topY, worldZ);
                        class_6880<class_1959> biomeEntry = client.field_1687.method_23753(samplePos);
                        FogBiomeParams params = FogBiomeParams.forBiome(biomeEntry);
                        sumEmission += params.emissionMultiplier;
                        sumTargetDensity += params.targetDensityBase;
                        sumHumidity += params.humidity;
                        sumTimeSensitivity += params.timeSensitivity;
                    }
                }

                // Each texel is the plain mean of 16 samples: a cell with 8 swamp and 8 desert
                // columns gets emission (8 × 1.5 + 8 × 0.1) / 16 = 0.8.
                float invCount = 1f / 16f;
                array[idx]     = sumEmission * invCount;
                array[idx + 1] = sumTargetDensity * invCount;
                array[idx + 2] = sumHumidity * invCount;
                array[idx + 3] = sumTimeSensitivity * invCount;
                idx += 4;
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Uploads prepared chunks that still match the current origin
    // -----------------------------------------------------------------------

    public static void uploadReadyData() {
        synchronized (sharedStateLock) {
            int originX = currentOriginChunkX;
            int originZ = currentOriginChunkZ;
            int ringOffsetX = currentRingChunkOffsetX;
            int ringOffsetZ = currentRingChunkOffsetZ;

            int processed = 0;
            int index = 0;
            int limit = MAX_CHUNKS_PER_TICK + (burstFrames > 0 ? MAX_CHUNKS_PER_TICK : 0);

            while (processed < limit) {
                index = nextSetBit(readyMask, index);
                if (index < 0) break;

                int physicalX = index % 16;
                int physicalZ = index / 16;

                int currentWorldX = originX + floorMod(physicalX - ringOffsetX, 16);
                int currentWorldZ = originZ + floorMod(physicalZ - ringOffsetZ, 16);

                // After a move the slot stands for a different world chunk, so data is uploaded
                // only when it was sampled for the chunk the slot maps to now.
                if (preparedWorldChunkX[index] == currentWorldX &&
                    preparedWorldChunkZ[index] == currentWorldZ) {
                    // uploadChunk issues OpenGL calls, so this method must run on the thread that
                    // has the current GL context.
                    FogBiomeTexture.uploadChunk(physicalX, physicalZ, preparedData[index]);
                    clearBit(readyMask, index);
                    processed++;
                } else {
                    // Stale entry – re‑schedule
                    clearBit(readyMask, index);
                    setBit(pendingMask, index);
                }
                index++;
            }

            if (burstFrames > 0) burstFrames--;
        }
    }

    /** Keep the doubled update limit for at least the next {@code frames}. */
    public static void setBurst(int frames) {
        burstFrames = Math.max(burstFrames, frames);
    }
}
