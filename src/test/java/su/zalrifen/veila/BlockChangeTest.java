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
}
