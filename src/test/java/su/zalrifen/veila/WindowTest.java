package su.zalrifen.veila;

import org.junit.jupiter.api.ClassOrderer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import su.zalrifen.veila.client.simulation.FogSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;
import static su.zalrifen.veila.GameFixture.voxel;

/** J4: the 16 x 16 chunk window follows the player. Runs first: it needs the game's first frame. */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

    /** Packed bytes of solid stand-in blocks: plain stone, a source of 50 and an absorber of 50. */
    private static final int STONE = 0x80;
    private static final int SOURCE_50 = 0x80 | 50;
    private static final int ABSORBER_50 = 0x80 | 0x40 | 50;

    @Test
    @Order(1)
    void aStartInChunk8x8StreamsTheChunksAroundThePlayer() throws Exception {
        // The ground's stone reaches the world texture only by streaming its chunks.
        run("player 136 64 136");
        assertTrue(until(() -> voxel(136, 40, 136) == STONE && voxel(20, 40, 20) == STONE, 150));
        assertEquals(0, FogSystem.originChunkX());
        assertEquals(0, FogSystem.originChunkZ());
    }

    @Test
    @Order(2)
    void aMoveAcrossAChunkBorderShiftsTheWindowAndStreamsTheEnteringStrip() throws Exception {
        // World X 260 (chunk 16) shares its texels with X 4 (chunk 0), which leaves the window.
        run("set 4 64 136 field_10479\nset 260 64 136 field_10164");
        assertTrue(until(() -> voxel(4, 64, 136) == SOURCE_50, 200));

        run("player 152 64 136");
        assertTrue(until(() -> voxel(260, 64, 136) == ABSORBER_50, 200));
        assertEquals(1, FogSystem.originChunkX());
        assertEquals(1, FogSystem.ringChunkOffsetX());
        assertEquals(0, FogSystem.originChunkZ());
    }
}
