package su.zalrifen.veila;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.game;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;
import static su.zalrifen.veila.GameFixture.voxel;

/** J5: a changed block reaches its voxel on the next frame, unless it lies outside the window. */
class BlockChangeTest {

    @Test
    void aBlockChangeReachesItsVoxelAndOneOutsideTheWindowDoesNot() throws Exception {
        run("player 152 64 136");
        assertTrue(until(() -> voxel(150, 40, 130) == 0x80, 300));

        // No tick in between: only the change event can bring the new block.
        run("set 150 64 130 field_10164");
        game().frame(0.0f);
        assertEquals(0x80 | 0x40 | 50, voxel(150, 64, 130));

        // X 406 lies 256 blocks on, outside the window, on the same texels.
        run("set 406 64 130 field_10479");
        game().frame(0.0f);
        assertEquals(0x80 | 0x40 | 50, voxel(150, 64, 130));
    }

    @Test
    void aBlockChangeInAChunkPreparedButNotYetUploadedSurvivesItsUpload() throws Exception {
        // A jump of more than 16 chunks requeues the whole window; ten ticks with no frame then
        // prepare more chunks than the next frame uploads, slot by slot from slot 0. Chunk
        // (124, 131) has slot 3 * 16 + 12 = 60.
        run("player 2008 64 2008");
        game().frame(0.0f);
        for (int i = 0; i < 10; i++) {
            game().tick();
        }
        run("set 1989 64 2101 field_10164");
        for (int i = 0; i < 30; i++) {
            game().frame(0.0f);
        }
        assertEquals(0x80 | 0x40 | 50, voxel(1989, 64, 2101));
        assertEquals(0x80, voxel(1989, 40, 2101));
    }
}
