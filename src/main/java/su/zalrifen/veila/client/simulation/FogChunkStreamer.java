package su.zalrifen.veila.client.simulation;

import java.util.concurrent.atomic.AtomicLongArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

/**
 * Manages prioritized GPU volume uploads with ring-buffer (camera-relative) addressing.
 *
 * Strategy:
 * 1. Block changes are queued in a fixed-size ring buffer (256 slots)
 * 2. processBlockChanges() applies them voxel by voxel via FogWorldVolume.updateSingleVoxel()
 * 3. processPending() fills per-chunk arrays directly from the client world
 * 4. uploadReadyData() uploads ready data to the GPU
 *
 * - physicalX = floorMod(worldChunkX - originX + ringOffsetX, 16)
 * - AtomicLongArray bitmasks (updated via CAS) track pending & ready chunks
 */
@Environment(EnvType.CLIENT)
public final class FogChunkStreamer {

    /**
     * The 16x16 chunk grid. A slot index is physicalZ * 16 + physicalX.
     */
    private static final int TOTAL_CHUNKS = 256;
    /**
     * (256 + 63) / 64 = 4 words of 64 bits.
     */
    private static final int TOTAL_WORDS = (TOTAL_CHUNKS + 63) / 64; // 4
    /**
     * Must match the layout written by FogChunkProvider.fillChunkIntoArray.
     */
    private static final int CHUNK_DATA_SIZE = 16 * 384 * 16; // 98304 bytes

    /** Maximum number of chunks prepared per tick on the client thread. */

    private static final int MAX_CHUNKS_PER_TICK = 4;

    private static final int MAX_READY_CHUNK_UPLOADS_PER_TICK = 4;

    /**
     * Each call of processPending() or uploadReadyData() uses up one unit while it is positive.
     */
    private static volatile int burstFrames = 0;

    private static final AtomicLongArray pendingMask = new AtomicLongArray(TOTAL_WORDS); // "needs update"
    private static final AtomicLongArray readyMask = new AtomicLongArray(TOTAL_WORDS); // "ready for GPU"

    private static final Object sharedStateLock = new Object();

    /**
     * 256 * 98304 bytes = 24 MiB, allocated when the class loads.
     */
    private static final byte[][] preparedData = new byte[TOTAL_CHUNKS][CHUNK_DATA_SIZE];
    /**
     * Records which world chunk each slot was filled for. uploadReadyData() compares this with the
     * current mapping.
     */
    private static final int[] preparedWorldChunkX = new int[TOTAL_CHUNKS];
    private static final int[] preparedWorldChunkZ = new int[TOTAL_CHUNKS];

    /** Event buffer size. */
    private static final int EVENT_BUFFER_SIZE = 256;

    /** Event ring buffer — no allocations. */
    private static final int[] eventChunkX = new int[EVENT_BUFFER_SIZE];
    private static final int[] eventChunkZ = new int[EVENT_BUFFER_SIZE];
    private static final int[] eventBlockX = new int[EVENT_BUFFER_SIZE];
    private static final int[] eventBlockY = new int[EVENT_BUFFER_SIZE];
    private static final int[] eventBlockZ = new int[EVENT_BUFFER_SIZE];
    private static final class_2680[] eventState = new class_2680[EVENT_BUFFER_SIZE];
    /** Event write position. */
    private static volatile int eventWriteIndex = 0;
    /** Event read position. */
    private static volatile int eventReadIndex = 0;

    /** Origin in chunks from the last update() call — for ring-buffer coordinates. */
	private static volatile int currentOriginChunkX;
	private static volatile int currentOriginChunkZ;

    /** Ring-buffer offset at the last update; tick processing works against these stable values. */
    private static volatile int currentRingChunkOffsetX;
    private static volatile int currentRingChunkOffsetZ;

    /** Flag of the very first update() call (markAllPending). */
    private static boolean firstUpdate = true;

    /** Maximum number of regions cleared per update. */
    private static final int MAX_REGIONS = 16;

    /** Scratch buffers for region splitting — no allocations in update. */
    private static final int[] regionPhysX = new int[MAX_REGIONS];
    private static final int[] regionPhysZ = new int[MAX_REGIONS];
    private static final int[] regionWidth  = new int[MAX_REGIONS];
    private static final int[] regionDepth  = new int[MAX_REGIONS];
    private static int regionCount = 0;

    /** Temporary arrays for segment splitting. */
    private static final int[] tempXStarts = new int[2];
    private static final int[] tempXCounts = new int[2];
    private static final int[] tempZStarts = new int[2];
    private static final int[] tempZCounts = new int[2];

    private FogChunkStreamer() {}

    // ─── Math ───────────────────────────────────────────────────────

    /**
     * Positive modulo for ring-buffer indexing.
     *
     * @throws ArithmeticException if n == 0
     */
    private static int floorMod(int value, int n) {
        // Java % keeps the sign of the dividend. For example, -3 % 16 = -3, which becomes 13.
        int r = value % n;
        return r < 0 ? r + n : r;
    }

    // ─── Atomic bitmask helpers ─────────────────────────────────────

    private static void setBit(AtomicLongArray mask, int index) {
        // Word index is index >> 6 and bit is index & 63. For example, slot 130 is word 2, bit 2.
        int wordIndex = index >> 6;
        long bitMask = 1L << (index & 63);
        for (;;) {
            long current = mask.get(wordIndex);
            // Returns early without a CAS if the bit is already set. The loop retries when another
            // thread changed the word between get and compareAndSet.
            if ((current & bitMask) != 0) return;
            if (mask.compareAndSet(wordIndex, current, current | bitMask)) return;
        }
    }

    private static void clearBit(AtomicLongArray mask, int index) {
        int wordIndex = index >> 6;
        long bitMask = 1L << (index & 63);
        for (;;) {
            long current = mask.get(wordIndex);
            if ((current & bitMask) == 0) return;
            if (mask.compareAndSet(wordIndex, current, current & ~bitMask)) return;
        }
    }

    private static int nextSetBit(AtomicLongArray mask, int startIndex) {
        for (int i = startIndex; i < TOTAL_CHUNKS; i++) {
            int wordIndex = i >> 6;
            long bitMask = 1L << (i & 63);
            // Each bit is read separately, so the result is not a consistent snapshot of a word.
            if ((mask.get(wordIndex) & bitMask) != 0) return i;
        }
        return -1;
    }

    // ─── Public API ─────────────────────────────────────────────────

    /**
     * Queues a block change event; the event is dropped if the buffer is full.
     */
    public static void onBlockChanged(int chunkX, int chunkZ, int blockX, int blockY, int blockZ, class_2680 newState) {
        int nextWrite = (eventWriteIndex + 1) % EVENT_BUFFER_SIZE;
        // When the buffer is full, the newest event is dropped and the queued ones are kept.
        if (nextWrite == eventReadIndex) return;
        eventChunkX[eventWriteIndex] = chunkX;
        eventChunkZ[eventWriteIndex] = chunkZ;
        eventBlockX[eventWriteIndex] = blockX;
        eventBlockY[eventWriteIndex] = blockY;
        eventBlockZ[eventWriteIndex] = blockZ;
        eventState[eventWriteIndex] = newState;
        // The slot is filled before the volatile index write publishes it, so a reader that sees
        // the new index also sees the data.
        eventWriteIndex = nextWrite;
    }

    /**
     * Stores the new origin and ring-buffer offset, then marks the chunk strips that
     * entered the 16x16 area as pending and clears their regions in the GPU volumes.
     * On the first call, or when the origin moves by 16 or more chunks, everything
     * is marked pending.
     */
    public static void update(int oldOriginChunkX, int oldOriginChunkZ, int newOriginChunkX, int newOriginChunkZ, int ringChunkOffsetX, int ringChunkOffsetZ) {
        // Shares the lock with processPending() and uploadReadyData(), so origin, offset and masks
        // do not change during their passes. processBlockChanges() does not take it.
        synchronized (sharedStateLock) {
        currentOriginChunkX = newOriginChunkX;
        currentOriginChunkZ = newOriginChunkZ;
        currentRingChunkOffsetX = ringChunkOffsetX;
        currentRingChunkOffsetZ = ringChunkOffsetZ;

        // The first call ignores the old origin.
        if (firstUpdate) {
            markAllPending();
            firstUpdate = false;
            return;
        }

        int dx = newOriginChunkX - oldOriginChunkX;
        int dz = newOriginChunkZ - oldOriginChunkZ;
        if (dx == 0 && dz == 0) return;

        int cellCount = 16;
        // A shift of 16 or more chunks replaces every slot, so strip handling is skipped.
        if (Math.abs(dx) >= cellCount || Math.abs(dz) >= cellCount) {
            markAllPending();
            return;
        }
        // An X strip and a Z strip can both be added. For example, dx = 2 and dz = 1 overlap in 2
        // chunks, which are marked twice; setBit makes that harmless.
        regionCount = 0;
        if (dx > 0) {
            // Dirty strip on the physically +X side (newest absolute +X columns).
            int worldX = newOriginChunkX + cellCount - dx;
            int worldZ = newOriginChunkZ;
            collectRegions(worldX, worldZ, dx, cellCount);
            markPendingRange(worldX, worldZ, dx, cellCount);
        }
        if (dx < 0) {
            // Dirty strip on the physically -X side (newest absolute -X columns).
            int worldX = newOriginChunkX;
            int worldZ = newOriginChunkZ;
            collectRegions(worldX, worldZ, -dx, cellCount);
            markPendingRange(worldX, worldZ, -dx, cellCount);
        }
        if (dz > 0) {
            // Dirty strip on the physically +Z side (newest absolute +Z rows).
            int worldX = newOriginChunkX;
            int worldZ = newOriginChunkZ + cellCount - dz;
            collectRegions(worldX, worldZ, cellCount, dz);
            markPendingRange(worldX, worldZ, cellCount, dz);
        }
        if (dz < 0) {
            // Dirty strip on the physically -Z side (newest absolute -Z rows).
            int worldX = newOriginChunkX;
            int worldZ = newOriginChunkZ;
            collectRegions(worldX, worldZ, cellCount, -dz);
            markPendingRange(worldX, worldZ, cellCount, -dz);
        }

        if (regionCount > 0) {
            FogWorldVolume.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
            FogDensityTextures.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
                   }
        // Runs with the new mapping, so ready slots that now belong to another chunk are requeued.
        uploadReadyData();
        } // synchronized
    }

    /**
     * Marks the chunks of an absolute world range as pending and drops their ready state.
     */
    private static void markPendingRange(int worldX, int worldZ, int countX, int countZ) {
        for (int i = 0; i < countX; i++) {
            int wx = worldX + i;
            for (int j = 0; j < countZ; j++) {
                int wz = worldZ + j;
                int physicalX = floorMod(wx, 16);
                int physicalZ = floorMod(wz, 16);
                int physicalIndex = physicalZ * 16 + physicalX;
                // Prepared data in this slot belongs to the old origin; it is refilled in processPending().
                clearBit(readyMask, physicalIndex);
                setBit(pendingMask, physicalIndex);
            }
        }
    }

    /**
     * Marks all chunks as "pending" (only on the first update() call or must update everything).
     */
    private static void markAllPending() {
        // The whole 16x16 grid is a single region.
        regionCount = 1;
        regionPhysX[0] = 0;
        regionPhysZ[0] = 0;
        regionWidth[0] = 16;
        regionDepth[0] = 16;
        for (int i = 0; i < TOTAL_WORDS; i++) {
            pendingMask.set(i, -1L);
            readyMask.set(i, 0L);
        }
        // With 256 chunks this is 0 and every word stays fully set. The branch only trims the last
        // word when the size is not a multiple of 64.
        int extraBits = TOTAL_CHUNKS & 63;
        if (extraBits != 0) {
            long mask = (1L << extraBits) - 1;
            pendingMask.set(TOTAL_WORDS - 1, mask);
        }
        FogWorldVolume.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
        FogDensityTextures.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
    }

    /**
     * Splits an absolute world range by ring-buffer coordinates into 1-2 linear segments,
     * adds resulting segment pairs (X × Z) to pending regions (no allocations).
     */
    private static void collectRegions(int worldX, int worldZ, int countX, int countZ) {
        int xSegCount = splitIntoSegments(worldX, countX, 16, tempXStarts, tempXCounts);
        int zSegCount = splitIntoSegments(worldZ, countZ, 16, tempZStarts, tempZCounts);

        for (int i = 0; i < xSegCount; i++) {
            for (int j = 0; j < zSegCount; j++) {
                // At most one X strip and one Z strip per update, each up to 2x2 segments, so at
                // most 8 regions. Any beyond MAX_REGIONS are dropped.
                if (regionCount >= MAX_REGIONS) return;
                regionPhysX[regionCount] = tempXStarts[i];
                regionPhysZ[regionCount] = tempZStarts[j];
                regionWidth[regionCount] = tempXCounts[i];
                regionDepth[regionCount] = tempZCounts[j];
                regionCount++;
            }
        }
    }

    /**
     * Fills outStarts/outCounts with 1 or 2 linear segments; returns segment count.
     */
    private static int splitIntoSegments(int start, int count, int dim,
                                          int[] outStarts, int[] outCounts) {
        // A wrapped range gives two segments. For example, start 14, count 4 gives [14, 2 wide]
        // and [0, 2 wide]. Count 16 at an unaligned start also wraps.
        if (count == 0) return 0;
        int first = floorMod(start, dim);
        int last  = floorMod(start + count - 1, dim);
        if (first <= last) {
            outStarts[0] = first;
            outCounts[0] = count;
            return 1;
        } else {
            int firstCount = dim - first;
            outStarts[0] = first;
            outCounts[0] = firstCount;
            outStarts[1] = 0;
            outCounts[1] = count - firstCount;
            return 2;
        }
    }

    /**
     * Processes queued block change events.
     *
     * <p>For each event inside the 16x16 chunk area, maps the chunk to its ring-buffer
     * slot, computes the local voxel position and writes the new packed value
     * into the world volume. Events outside the area or the Y range are dropped.
     */
    public static void processBlockChanges() {
        // Read without the lock. Events are applied against the origin at processing time, not at
        // queue time.
        int originX = currentOriginChunkX;
        int originZ = currentOriginChunkZ;
        int ringOffsetX = currentRingChunkOffsetX;
        int ringOffsetZ = currentRingChunkOffsetZ;

        while (eventReadIndex != eventWriteIndex) {
            int chunkX  = eventChunkX[eventReadIndex];
            int chunkZ  = eventChunkZ[eventReadIndex];
            int blockX  = eventBlockX[eventReadIndex];
            int blockY  = eventBlockY[eventReadIndex];
            int blockZ  = eventBlockZ[eventReadIndex];
            class_2680 newState = eventState[eventReadIndex];
                 // The read index advances before filtering, so dropped events are consumed too.
                 eventReadIndex = (eventReadIndex + 1) % EVENT_BUFFER_SIZE;

            int relativeX = chunkX - originX;
            int relativeZ = chunkZ - originZ;
            if (relativeX < 0 || relativeX >= 16 ||
                relativeZ < 0 || relativeZ >= 16) {
                continue; // outside simulation region
            }
            int physicalX = floorMod(relativeX + ringOffsetX, 16);
            int physicalZ = floorMod(relativeZ + ringOffsetZ, 16);

            // & 15 also gives the local coordinate for negatives, e.g. -1 & 15 = 15.
            int localX = blockX & 15;
            int localZ = blockZ & 15;
            // Matches the Y -64..319 layout of fillChunkIntoArray.
            int yIndex = blockY - FogWorldVolume.MIN_Y;
            if (yIndex < 0 || yIndex >= FogWorldVolume.SIZE_Y) continue;

            byte value = FogChunkProvider.computePackedVoxelValue(newState);
            FogWorldVolume.updateSingleVoxel(physicalX, physicalZ, localX, yIndex, localZ, value);
            // The chunk's prepared array may still wait for upload; it takes the change too, so
            // that upload does not undo it.
            int index = physicalZ * 16 + physicalX;
            if (preparedWorldChunkX[index] == chunkX && preparedWorldChunkZ[index] == chunkZ) {
                preparedData[index][(localZ * 384 + yIndex) * 16 + localX] = value;
            }
        }
    }

    /**
     * First stage: fills data arrays for pending chunks, no GPU upload.
     */
    public static void processPending() {
        synchronized (sharedStateLock) {
        int originX = currentOriginChunkX;
        int originZ = currentOriginChunkZ;
        int ringOffsetX = currentRingChunkOffsetX;
        int ringOffsetZ = currentRingChunkOffsetZ;
        int processedCount = 0;
        int index = 0;
        // 4 chunks per call, or 8 during a burst.
        int limit = MAX_CHUNKS_PER_TICK + (burstFrames > 0 ? 4 : 0); // temporarily increase throughput during a burst

        while (processedCount < limit) {
            index = nextSetBit(pendingMask, index);
            if (index < 0) break;

            int physicalX = index % 16;
            int physicalZ = index / 16;

            // Inverse ring mapping from slot to world chunk. For example, origin 10, ring offset
            // 3, physicalX 1 gives 10 + floorMod(-2, 16) = 24.
            int worldChunkX = originX + floorMod(physicalX - ringOffsetX, 16);
            int worldChunkZ = originZ + floorMod(physicalZ - ringOffsetZ, 16);

            // Unloaded chunks stay pending and do not count toward the limit, so one call may scan
            // all 256 slots.
            if (FogChunkProvider.fillChunkIntoArray(worldChunkX, worldChunkZ, preparedData[index])) {
                preparedWorldChunkX[index] = worldChunkX;
                preparedWorldChunkZ[index] = worldChunkZ;
                // Ready is set before pending is cleared, so a filled slot is never in neither
                // mask.
                setBit(readyMask, index);
                clearBit(pendingMask, index);
                processedCount++;
            }
            index++;
        }
        if (burstFrames > 0) burstFrames--;
        } // synchronized
    }

    /**
     * Second stage: uploads ready chunk data to the GPU; chunks whose slot now maps
     * to a different world chunk are marked pending again.
     */
    public static void uploadReadyData() {
        synchronized (sharedStateLock) {
        int originX = currentOriginChunkX;
        int originZ = currentOriginChunkZ;
        int ringOffsetX = currentRingChunkOffsetX;
        int ringOffsetZ = currentRingChunkOffsetZ;
        int processed = 0;
        int index = 0;
        int limit = MAX_READY_CHUNK_UPLOADS_PER_TICK + (burstFrames > 0 ? 4 : 0);

        // Every upload in the loop happens between beginUpload and endUpload, even when nothing is
        // ready.
        FogWorldVolume.beginUpload();

        while (processed < limit) {
            index = nextSetBit(readyMask, index);
            if (index < 0) break;

            int physicalX = index % 16;
            int physicalZ = index / 16;

            int currentWorldX = originX + floorMod(physicalX - ringOffsetX, 16);
            int currentWorldZ = originZ + floorMod(physicalZ - ringOffsetZ, 16);

            // A mismatch means the slot was remapped after filling. The data is stale and the slot
            // is requeued; this does not count toward the limit.
            if (preparedWorldChunkX[index] == currentWorldX && preparedWorldChunkZ[index] == currentWorldZ) {

                FogWorldVolume.uploadChunkFromArrayNoBind(physicalX, physicalZ, preparedData[index]);
                clearBit(readyMask, index);
                processed++;
            } else {
                clearBit(readyMask, index);
                setBit(pendingMask, index);
            }
            index++;
        }

        FogWorldVolume.endUpload();
        if (burstFrames > 0) burstFrames--;
        } // synchronized
    }

    /**
     * Enables throughput boost for the next N ticks.
     * Limit increases from 4 → 8 chunks/tick.
     */
    public static void setBurst(int frames) {
        // Never shortens a burst that is already running.
        burstFrames = Math.max(burstFrames, frames);
    }
}
