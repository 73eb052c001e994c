/*
 * Drives the fog client pipeline. beginRender, called with a tick delta, initializes the volumes
 * once, moves the streamed window to follow the chunk of field_1724, uploads whatever the
 * streamers have ready, and then updates the environment and the simulation. tick only advances
 * the streamers' pending work. The window origin and its ring offsets are kept here, and other
 * classes read them through the getters.
 */
package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class FogSystem {

    private static boolean initialized;
    private static boolean windowPlaced;
    private static int originChunkX;
    private static int originChunkZ;
    private static int ringChunkOffsetX;
    private static int ringChunkOffsetZ;

    private FogSystem() {
    }

    /**
     * Initialization is lazy, so the GL resources are created on the first render call.
     */
    public static void beginRender(float tickDelta) {
        if (!initialized) {
            initialize();
        }

        // updateWindow runs first, so the streamers already have the new origin when their ready
        // data is uploaded below.
        updateWindow();
        FogChunkStreamer.uploadReadyData();
        FogChunkStreamer.processBlockChanges();
        FogLightStreamer.uploadReadySections();
        FogBiomeStreamer.uploadReadyData();
        FogEnvironmentContext.update(tickDelta);
        FogSimulationManager.update();
    }

    public static void tick() {
        FogChunkStreamer.processPending();
        FogLightStreamer.prepareAllSections();
        FogBiomeStreamer.processPending();
    }

    private static void initialize() {
        FogWorldVolume.init();
        FogLightVolume.init();
        FogLightStreamer.init();
        FogSimulationManager.init();
        FogBiomeTexture.init();
        FogEnvironmentContext.init();
        // Set only after every init call has returned.
        initialized = true;
    }

    private static void updateWindow() {
        class_310 client = class_310.method_1551();

        // Without field_1687 and field_1724 there is no position to follow, so the window stays
        // where it was.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // A shift right by 4 is floor division by 16, so -1 gives chunk -1 and 17 gives chunk 1.
        int playerChunkX = client.field_1724.method_31477() >> 4;
        int playerChunkZ = client.field_1724.method_31479() >> 4;

        // Placing the origin 8 chunks below the followed chunk on each axis puts that chunk at
        // index 8 of the 16-chunk window (CHUNKS_X and CHUNKS_Z).
        int newOriginChunkX = playerChunkX - 8;
        int newOriginChunkZ = playerChunkZ - 8;

        // The first call always reaches the streamers; after it, nothing is streamed unless the
        // window moves by at least one chunk.
        if (windowPlaced && newOriginChunkX == originChunkX && newOriginChunkZ == originChunkZ) {
            return;
        }
        windowPlaced = true;

        // On the first call these still hold their default of 0, and that is what the streamers
        // receive as the old origin.
        int oldOriginChunkX = originChunkX;
        int oldOriginChunkZ = originChunkZ;

        originChunkX = newOriginChunkX;
        originChunkZ = newOriginChunkZ;
        // floorMod keeps the offset in 0..15 even when the origin is negative: origin -3 gives 13,
        // and origin 20 gives 4.
        ringChunkOffsetX = Math.floorMod(originChunkX, FogWorldVolume.CHUNKS_X);
        ringChunkOffsetZ = Math.floorMod(originChunkZ, FogWorldVolume.CHUNKS_Z);

        FogChunkStreamer.update(
                oldOriginChunkX,
                oldOriginChunkZ,
                originChunkX,
                originChunkZ,
                ringChunkOffsetX,
                ringChunkOffsetZ
        );

        FogLightStreamer.update(
                oldOriginChunkX,
                oldOriginChunkZ,
                originChunkX,
                originChunkZ,
                ringChunkOffsetX,
                ringChunkOffsetZ
        );

        FogBiomeStreamer.update(
                oldOriginChunkX,
                oldOriginChunkZ,
                originChunkX,
                originChunkZ,
                ringChunkOffsetX,
                ringChunkOffsetZ
        );

        // After a window shift, set a burst on each streamer so the newly
        // exposed chunks are handled sooner.
        FogChunkStreamer.setBurst(8);
        FogLightStreamer.setBurst(8);
        FogBiomeStreamer.setBurst(8);
    }

    public static int originChunkX() {
        return originChunkX;
    }

    public static int originChunkZ() {
        return originChunkZ;
    }

    public static int ringChunkOffsetX() {
        return ringChunkOffsetX;
    }

    public static int ringChunkOffsetZ() {
        return ringChunkOffsetZ;
    }
}
