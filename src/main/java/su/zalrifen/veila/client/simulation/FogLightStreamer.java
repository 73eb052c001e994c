/*
 * Tracks which sections of a 16×16-column, 24-section-tall ring-buffered light volume need their
 * block and sky light refreshed, and moves them to the GPU in bounded batches. Light-update hooks
 * and origin moves set bits in atomic per-slot masks. prepareAllSections drains the initial and
 * pending masks through FogLightProvider into the ready masks, and uploadReadySections drains the
 * ready masks into the FogLightVolume textures. update, prepare and upload serialize on
 * sharedStateLock, while the hooks only touch masks through compare-and-set loops.
 */
package su.zalrifen.veila.client.simulation;

import java.util.concurrent.atomic.AtomicLongArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4076;

/**
 * Streams a lightweight light volume from loaded chunks.
 * <p>
 * Uses a fixed ring buffer indexed as physX + physZ * 16 + localSectionY * 256
 * where (physX, physZ) are physical positions derived from world coordinates via modulo,
 * and localSectionY = sectionY + 4.
 * <p>
 * On update(): marks changed sections for rebuild. Sections are prepared and uploaded
 * in limited batches per frame.
 */
@Environment(EnvType.CLIENT)
public final class FogLightStreamer {

	public static final int SECTION_SIZE = 16;
	public static final int SECTIONS_PER_CHUNK_Y = 24;
	/**
	 * One slot per (physX, physZ, localSectionY): 16*16*24 = 6144 slots, each owning one bit in
	 * every mask below.
	 */
	static final int TOTAL_SECTIONS = 16 * 16 * SECTIONS_PER_CHUNK_Y;
	/**
	 * 6144 / 64 = 96 words exactly, so the round-up adds nothing with the current sizes.
	 */
	private static final int TOTAL_WORDS = (TOTAL_SECTIONS + 63) / 64;
	/**
	 * A slot's bit flows from initial or pending to ready when prepare succeeds, and out of ready
	 * when upload succeeds. If the slot's world position changed since prepare, upload moves the
	 * bit back to pending instead.
	 */
	private static final AtomicLongArray pendingBlockMask = new AtomicLongArray(TOTAL_WORDS);
	private static final AtomicLongArray pendingSkyMask = new AtomicLongArray(TOTAL_WORDS);
	private static final AtomicLongArray readyBlockMask = new AtomicLongArray(TOTAL_WORDS);
	private static final AtomicLongArray readySkyMask = new AtomicLongArray(TOTAL_WORDS);
	private static final AtomicLongArray initialBlockMask = new AtomicLongArray(TOTAL_WORDS);
	private static final AtomicLongArray initialSkyMask = new AtomicLongArray(TOTAL_WORDS);
	private static final Object sharedStateLock = new Object();
	/**
	 * World section coordinates each slot was last prepared for, compared at upload time to detect
	 * data left over from an older origin.
	 */
	private static final int[] preparedBlockWorldX = new int[TOTAL_SECTIONS];
	private static final int[] preparedBlockWorldY = new int[TOTAL_SECTIONS];
	private static final int[] preparedBlockWorldZ = new int[TOTAL_SECTIONS];
	private static final int[] preparedSkyWorldX = new int[TOTAL_SECTIONS];
	private static final int[] preparedSkyWorldY = new int[TOTAL_SECTIONS];
	private static final int[] preparedSkyWorldZ = new int[TOTAL_SECTIONS];
	/**
	 * Per-call budgets; each one is doubled (or raised by one base amount for pending) while
	 * burstFrames is positive.
	 */
	private static final int MAX_INITIAL_SECTIONS_PER_TICK = 16;
	private static final int MAX_PENDING_SECTIONS_PER_TICK = 16;
	private static final int MAX_READY_BLOCK_SECTIONS_PER_TICK = 8;
	private static final int MAX_READY_SKY_SECTIONS_PER_TICK = 8;
	/**
	 * Both prepareAllSections and uploadReadySections decrement this, so a frame calling both uses
	 * up two steps of a burst.
	 */
	private static volatile int burstFrames = 0;
	/**
	 * Volatile because the light-update hooks read the origin and offset through
	 * sectionToLocalIndex without taking sharedStateLock.
	 */
	private static volatile int currentOriginChunkX;
	private static volatile int currentOriginChunkZ;
	private static volatile int currentRingChunkOffsetX;
	private static volatile int currentRingChunkOffsetZ;

	private FogLightStreamer() {
	}

	public static void init() {
		FogLightProvider.init();
	}

	/**
	 * Java % keeps the dividend's sign, so negatives are shifted up: floorMod(-3, 16) gives -3 +
	 * 16 = 13. Callers always pass a positive divisor.
	 */
	private static int floorMod(int x, int y) {
		int r = x % y;
		return r < 0 ? r + y : r;
	}

	/**
	 * Returns -1 for columns outside the 16×16 window or section Y outside -4..19. Example: origin
	 * (100, 200), offset (4, 7), section (103, 2, 215) gives relative (3, 15), localY 6, physical
	 * (7, 6), index 6*256 + 6*16 + 7 = 1639.
	 */
	private static int sectionToLocalIndex(int sectionX, int sectionY, int sectionZ) {
		int relativeX = sectionX - currentOriginChunkX;
		int relativeZ = sectionZ - currentOriginChunkZ;
		if (relativeX < 0 || relativeX >= 16 || relativeZ < 0 || relativeZ >= 16) {
			return -1;
		}

		int localSectionY = sectionY + 4;
		if (localSectionY < 0 || localSectionY >= SECTIONS_PER_CHUNK_Y) {
			return -1;
		}

		int physicalX = floorMod(relativeX + currentRingChunkOffsetX, 16);
		int physicalZ = floorMod(relativeZ + currentRingChunkOffsetZ, 16);
		return localSectionY * 16 * 16 + physicalZ * 16 + physicalX;
	}

	/**
	 * The loop retries when another thread changed the same 64-bit word between get and
	 * compareAndSet. It returns early without writing when the bit is already set.
	 */
	private static void setBit(AtomicLongArray mask, int index) {
		int wordIndex = index >> 6;
		long bitMask = 1L << (index & 63);
		long current;
		do {
			current = mask.get(wordIndex);
			if ((current & bitMask) != 0L) {
				return;
			}
		} while (!mask.compareAndSet(wordIndex, current, current | bitMask));
	}

	private static void clearBit(AtomicLongArray mask, int index) {
		int wordIndex = index >> 6;
		long bitMask = 1L << (index & 63);
		long current;
		do {
			current = mask.get(wordIndex);
			if ((current & bitMask) == 0L) {
				return;
			}
		} while (!mask.compareAndSet(wordIndex, current, current & ~bitMask));
	}

	/**
	 * Scans one bit at a time, up to 6144 checks per call, rereading the word each time, so bits
	 * set concurrently may or may not be seen.
	 */
	private static int nextSetBit(AtomicLongArray mask, int startIndex) {
		for (int i = startIndex; i < TOTAL_SECTIONS; i++) {
			int wordIndex = i >> 6;
			long bitMask = 1L << (i & 63);
			if ((mask.get(wordIndex) & bitMask) != 0L) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clearing ready before setting pending keeps data prepared from older light from being
	 * uploaded; the slot is re-prepared instead. Sections outside the current window are ignored.
	 */
	public static void onBlockLightUpdated(long sectionPos) {
		int sectionX = class_4076.method_18686(sectionPos);
		int sectionY = class_4076.method_18689(sectionPos);
		int sectionZ = class_4076.method_18690(sectionPos);
		int index = sectionToLocalIndex(sectionX, sectionY, sectionZ);
		if (index >= 0) {
			clearBit(readyBlockMask, index);
			setBit(pendingBlockMask, index);
		}
	}

	public static void onSkyLightUpdated(long sectionPos) {
		int sectionX = class_4076.method_18686(sectionPos);
		int sectionY = class_4076.method_18689(sectionPos);
		int sectionZ = class_4076.method_18690(sectionPos);
		int index = sectionToLocalIndex(sectionX, sectionY, sectionZ);
		if (index >= 0) {
			clearBit(readySkyMask, index);
			setBit(pendingSkyMask, index);
		}
	}

	/**
	 * Scratch list of physical rectangles passed to FogLightVolume.clearRegions. Each
	 * collectRegions call adds at most four (two X segments times two Z segments), so the two
	 * strips of a diagonal move stay within MAX_REGIONS.
	 */
	private static final int MAX_REGIONS = 16;
	private static final int[] regionPhysX = new int[MAX_REGIONS];
	private static final int[] regionPhysZ = new int[MAX_REGIONS];
	private static final int[] regionWidth = new int[MAX_REGIONS];
	private static final int[] regionDepth = new int[MAX_REGIONS];
	private static int regionCount = 0;

	private static final int[] tempXStarts = new int[2];
	private static final int[] tempXCounts = new int[2];
	private static final int[] tempZStarts = new int[2];
	private static final int[] tempZCounts = new int[2];
	/**
	 * Only read and written under sharedStateLock; before the first update every mask is empty, so
	 * prepare and upload find nothing to do.
	 */
	private static boolean firstUpdate = true;

	/**
	 * Store the new origin and ring offset and mark changed columns for streaming.
	 * On origin change: compute physical X/Z regions to clear,
	 * and mark entering columns for initial load.
	 */
	public static void update(int oldOriginChunkX, int oldOriginChunkZ,
			int newOriginChunkX, int newOriginChunkZ,
			int ringChunkOffsetX, int ringChunkOffsetZ) {
		// The new origin and offset are stored first so that addInitialLoadForRange maps entering
		// columns against the new window.
		synchronized (sharedStateLock) {
			currentOriginChunkX = newOriginChunkX;
			currentOriginChunkZ = newOriginChunkZ;
			currentRingChunkOffsetX = ringChunkOffsetX;
			currentRingChunkOffsetZ = ringChunkOffsetZ;

			if (firstUpdate) {
				// Initial population: clear textures and queue all sections
				markAllPending();
				firstUpdate = false;
				return;
			}

			int dx = newOriginChunkX - oldOriginChunkX;
			int dz = newOriginChunkZ - oldOriginChunkZ;
			if (dx == 0 && dz == 0) {
				return;
			}

			// A move of 16 or more chunks on either axis leaves no column in common with the old
			// window.
			if (Math.abs(dx) >= 16 || Math.abs(dz) >= 16) {
				// Full invalidation: clear textures and queue all
				markAllPending();
				return;
			}

			// Each entering strip may wrap around the ring and split into two segments per axis.
			regionCount = 0;

			// Moving +dx brings in the last dx columns of the new window. Example: origin 100 →
			// 103 gives worldX = 116, covering columns 116..118.
			if (dx > 0) {
				int worldX = newOriginChunkX + 16 - dx;
				collectRegions(worldX, newOriginChunkZ, dx, 16);
				addInitialLoadForRange(worldX, newOriginChunkZ, dx, 16);
			}
			// Moving -dx brings in the first -dx columns, starting at the new origin.
			if (dx < 0) {
				collectRegions(newOriginChunkX, newOriginChunkZ, -dx, 16);
				addInitialLoadForRange(newOriginChunkX, newOriginChunkZ, -dx, 16);
			}
			// On a diagonal move the corner columns fall in both the X and Z strips; setBit
			// ignores bits already set, so they are only queued once.
			if (dz > 0) {
				int worldZ = newOriginChunkZ + 16 - dz;
				collectRegions(newOriginChunkX, worldZ, 16, dz);
				addInitialLoadForRange(newOriginChunkX, worldZ, 16, dz);
			}
			if (dz < 0) {
				collectRegions(newOriginChunkX, newOriginChunkZ, 16, -dz);
				addInitialLoadForRange(newOriginChunkX, newOriginChunkZ, 16, -dz);
			}

			if (regionCount > 0) {
				FogLightVolume.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
			}
		}
	}

	/**
	 * minY = -4 undoes the +4 offset, so sectionY 0..23 covers world sections -4..19 and only
	 * columns outside the window yield -1.
	 */
	private static void addInitialLoadForRange(int worldX, int worldZ, int countX, int countZ) {
		int minY = -4;
		for (int i = 0; i < countX; i++) {
			int wx = worldX + i;
			for (int j = 0; j < countZ; j++) {
				int wz = worldZ + j;
				for (int sectionY = 0; sectionY < SECTIONS_PER_CHUNK_Y; sectionY++) {
					int index = sectionToLocalIndex(wx, sectionY + minY, wz);
					if (index >= 0) {
						setBit(initialBlockMask, index);
						setBit(initialSkyMask, index);
					}
				}
			}
		}
	}

	/** Mark entire volume as needing refresh. */
	private static void markAllPending() {
		// Reuses the region scratch arrays for a single rectangle covering the whole 16×16
		// footprint.
		regionCount = 1;
		regionPhysX[0] = 0;
		regionPhysZ[0] = 0;
		regionWidth[0] = 16;
		regionDepth[0] = 16;
		FogLightVolume.clearRegions(regionPhysX, regionPhysZ, regionWidth, regionDepth, regionCount);
		// Drops every queued and ready slot so nothing prepared for the old window survives, then
		// marks every slot for initial load.
		for (int i = 0; i < TOTAL_WORDS; i++) {
			pendingBlockMask.set(i, 0L);
			pendingSkyMask.set(i, 0L);
			readyBlockMask.set(i, 0L);
			readySkyMask.set(i, 0L);
			initialBlockMask.set(i, -1L);
			initialSkyMask.set(i, -1L);
		}
		// Keeps the last word from holding bits at or past TOTAL_SECTIONS when the count is not a
		// multiple of 64. With the current sizes extraBits is 0 and the branch is skipped.
		int extraBits = TOTAL_SECTIONS % 64;
		if (extraBits != 0) {
			long mask = (1L << extraBits) - 1L;
			initialBlockMask.set(TOTAL_WORDS - 1, mask);
			initialSkyMask.set(TOTAL_WORDS - 1, mask);
		}
	}

	/** Compute physical X/Z region(s) for a range of world chunks, handling wrap-around. */
	private static void collectRegions(int worldX, int worldZ, int countX, int countZ) {
		int xSegCount = splitIntoSegments(worldX, countX, 16, tempXStarts, tempXCounts);
		int zSegCount = splitIntoSegments(worldZ, countZ, 16, tempZStarts, tempZCounts);

		for (int i = 0; i < xSegCount; i++) {
			for (int j = 0; j < zSegCount; j++) {
				if (regionCount >= MAX_REGIONS) return;
				regionPhysX[regionCount] = tempXStarts[i];
				regionPhysZ[regionCount] = tempZStarts[j];
				regionWidth[regionCount] = tempXCounts[i];
				regionDepth[regionCount] = tempZCounts[j];
				regionCount++;
			}
		}
	}

	/** Split a world range into 1-2 contiguous physical segments for circular buffer. */
	private static int splitIntoSegments(int start, int count, int dim, int[] outStarts, int[] outCounts) {
		// Callers pass count ≤ dim. Example: start 30, count 4, dim 16 gives first 14, last
		// floorMod(33, 16) = 1, so the range wraps into [14, 2] and [0, 2].
		if (count == 0) return 0;
		int first = floorMod(start, dim);
		int last = floorMod(start + count - 1, dim);
		if (first <= last) {
			// Contiguous
			outStarts[0] = first;
			outCounts[0] = count;
			return 1;
		}
		// Wraps around
		int firstCount = dim - first;
		outStarts[0] = first;
		outCounts[0] = firstCount;
		outStarts[1] = 0;
		outCounts[1] = count - firstCount;
		return 2;
	}

	/**
	 * Prepares light data for sections queued for initial load or update,
	 * within a limited budget per call.
	 */
	public static void prepareAllSections() {
		synchronized (sharedStateLock) {
			int processedBlock = 0;
			int processedSky = 0;
			int index = 0;

			// Initial load is processed first, so it always gets its share of the budget
			int initialLimit = MAX_INITIAL_SECTIONS_PER_TICK + (burstFrames > 0 ? MAX_INITIAL_SECTIONS_PER_TICK : 0);
			while (processedBlock < initialLimit) {
				index = nextSetBit(initialBlockMask, index);
				if (index < 0) break;
				if (prepareBlockLight(index)) {
					clearBit(initialBlockMask, index);
					processedBlock++;
				}
				index++;
			}

			// Pending (section updates) — uses what is left of the combined limit
			index = 0;
			// processedBlock carries over from the initial loop, so pending gets only the
			// remainder. Example: 16 initial leaves 16 of 32 for pending; in a burst, 32 initial
			// leaves 16 of 48.
			int pendingLimit = MAX_PENDING_SECTIONS_PER_TICK * 2 + (burstFrames > 0 ? MAX_PENDING_SECTIONS_PER_TICK : 0);
			while (processedBlock < pendingLimit) {
				index = nextSetBit(pendingBlockMask, index);
				if (index < 0) break;
				if (prepareBlockLight(index)) {
					clearBit(pendingBlockMask, index);
					processedBlock++;
				}
				index++;
			}

			// Sky — same budget pattern
			index = 0;
			// Sky uses its own counter, so block and sky budgets do not compete.
			int initialSkyLimit = MAX_INITIAL_SECTIONS_PER_TICK + (burstFrames > 0 ? MAX_INITIAL_SECTIONS_PER_TICK : 0);
			while (processedSky < initialSkyLimit) {
				index = nextSetBit(initialSkyMask, index);
				if (index < 0) break;
				if (prepareSkyLight(index)) {
					clearBit(initialSkyMask, index);
					processedSky++;
				}
				index++;
			}

			index = 0;
			int pendingSkyLimit = MAX_PENDING_SECTIONS_PER_TICK * 2 + (burstFrames > 0 ? MAX_PENDING_SECTIONS_PER_TICK : 0);
			while (processedSky < pendingSkyLimit) {
				index = nextSetBit(pendingSkyMask, index);
				if (index < 0) break;
				if (prepareSkyLight(index)) {
					clearBit(pendingSkyMask, index);
					processedSky++;
				}
				index++;
			}

			if (burstFrames > 0) {
				burstFrames--;
			}
		}
	}

	public static void uploadReadySections() {
		synchronized (sharedStateLock) {
			int processedBlock = 0;
			int processedSky = 0;
			int index = 0;

			// Each texture's NoBind uploads run between beginUpload and endUpload for that
			// texture, so block and sky are uploaded in two separate brackets.
			FogLightVolume.beginUpload(FogLightVolume.getBlockLightTexture());
			int blockLimit = MAX_READY_BLOCK_SECTIONS_PER_TICK + (burstFrames > 0 ? MAX_READY_BLOCK_SECTIONS_PER_TICK : 0);
			while (processedBlock < blockLimit) {
				index = nextSetBit(readyBlockMask, index);
				if (index < 0) {
					break;
				}
				// A stale slot returns false and is not counted against the limit; it has already
				// been moved back to pending.
				if (uploadBlockLight(index)) {
					processedBlock++;
				}
				index++;
			}
			FogLightVolume.endUpload();
			// Reset for sky texture
			index = 0;

			FogLightVolume.beginUpload(FogLightVolume.getSkyLightTexture());
			int skyLimit = MAX_READY_SKY_SECTIONS_PER_TICK + (burstFrames > 0 ? MAX_READY_SKY_SECTIONS_PER_TICK : 0);
			while (processedSky < skyLimit) {
				index = nextSetBit(readySkyMask, index);
				if (index < 0) {
					break;
				}
				if (uploadSkyLight(index)) {
					processedSky++;
				}
				index++;
			}
			FogLightVolume.endUpload();

			if (burstFrames > 0) {
				burstFrames--;
			}
		}
	}

	/** Request a burst period with raised per-call budgets, lasting at least `frames` countdown steps. */
	public static void setBurst(int frames) {
		// Taking the max means a shorter request never cuts an ongoing burst short.
		burstFrames = Math.max(burstFrames, frames);
	}

	/**
	 * Inverts sectionToLocalIndex. Index 1639 with origin (100, 200) and offset (4, 7) gives
	 * physical (7, 6), localY 6, and section (100 + 3, 2, 200 + 15) = (103, 2, 215). On failure no
	 * ready bit is set and the caller keeps the queue bit.
	 */
	private static boolean prepareBlockLight(int index) {
		int physicalX = index % 16;
		int physicalZ = (index / 16) % 16;
		int localSectionY = index / (16 * 16);
		int sectionX = currentOriginChunkX + floorMod(physicalX - currentRingChunkOffsetX, 16);
		int sectionZ = currentOriginChunkZ + floorMod(physicalZ - currentRingChunkOffsetZ, 16);
		int sectionY = localSectionY - 4;
		if (!FogLightProvider.fillBlockLightIntoArray(sectionX, sectionY, sectionZ, index)) {
			return false;
		}
		// These coordinates are recorded before the ready bit is set, so upload always compares
		// against this prepare.
		preparedBlockWorldX[index] = sectionX;
		preparedBlockWorldY[index] = sectionY;
		preparedBlockWorldZ[index] = sectionZ;
		setBit(readyBlockMask, index);
		return true;
	}

	private static boolean prepareSkyLight(int index) {
		int physicalX = index % 16;
		int physicalZ = (index / 16) % 16;
		int localSectionY = index / (16 * 16);
		int sectionX = currentOriginChunkX + floorMod(physicalX - currentRingChunkOffsetX, 16);
		int sectionZ = currentOriginChunkZ + floorMod(physicalZ - currentRingChunkOffsetZ, 16);
		int sectionY = localSectionY - 4;
		if (!FogLightProvider.fillSkyLightIntoArray(sectionX, sectionY, sectionZ, index)) {
			return false;
		}
		preparedSkyWorldX[index] = sectionX;
		preparedSkyWorldY[index] = sectionY;
		preparedSkyWorldZ[index] = sectionZ;
		setBit(readySkyMask, index);
		return true;
	}

	/**
	 * Recomputes the slot's current world position from the live origin and offset; any mismatch
	 * with the prepared coordinates means the ring moved since prepare.
	 */
	private static boolean uploadBlockLight(int index) {
		int physicalX = index % 16;
		int physicalZ = (index / 16) % 16;
		int localSectionY = index / (16 * 16);
		int currentWorldX = currentOriginChunkX + floorMod(physicalX - currentRingChunkOffsetX, 16);
		int currentWorldZ = currentOriginChunkZ + floorMod(physicalZ - currentRingChunkOffsetZ, 16);
		int currentWorldY = localSectionY - 4;

		// If camera moved during prepare, the prepared data belongs to
		// the slot's old content. Re-enqueue so prepare grabs fresh data for
		// the new origin on the next loop/tick — must be in pendingMask, not readyMask.
		if (preparedBlockWorldX[index] != currentWorldX
				|| preparedBlockWorldY[index] != currentWorldY
				|| preparedBlockWorldZ[index] != currentWorldZ) {
			clearBit(readyBlockMask, index);
			setBit(pendingBlockMask, index);
			return false;
		}

		// Provider data is keyed by slot index, matching the index passed to
		// fillBlockLightIntoArray during prepare.
		FogLightVolume.uploadBlockLightSectionNoBind(physicalX, localSectionY, physicalZ,
				FogLightProvider.getBlockLightData(index));
		clearBit(readyBlockMask, index);
		return true;
	}

	/**
	 * Mirrors uploadBlockLight, using the sky masks, prepared sky coordinates and sky texture
	 * data.
	 */
	private static boolean uploadSkyLight(int index) {
		int physicalX = index % 16;
		int physicalZ = (index / 16) % 16;
		int localSectionY = index / (16 * 16);
		int currentWorldX = currentOriginChunkX + floorMod(physicalX - currentRingChunkOffsetX, 16);
		int currentWorldZ = currentOriginChunkZ + floorMod(physicalZ - currentRingChunkOffsetZ, 16);
		int currentWorldY = localSectionY - 4;

		// If camera moved during prepare, the prepared data belongs to
		// the slot's old content. Re-enqueue so prepare grabs fresh data for
		// the new origin on the next loop/tick — must be in pendingMask, not readyMask.
		if (preparedSkyWorldX[index] != currentWorldX
				|| preparedSkyWorldY[index] != currentWorldY
				|| preparedSkyWorldZ[index] != currentWorldZ) {
			clearBit(readySkyMask, index);
			setBit(pendingSkyMask, index);
			return false;
		}

		FogLightVolume.uploadSkyLightSectionNoBind(physicalX, localSectionY, physicalZ,
				FogLightProvider.getSkyLightData(index));
		clearBit(readySkyMask, index);
		return true;
	}
}
