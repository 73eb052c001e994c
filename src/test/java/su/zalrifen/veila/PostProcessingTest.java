/*
 * Checks the fog composite and shader loading. After density grows over a filled field of sources,
 * the centre pixel of the 854 x 480 frame must be bluer than bare ground, a red fog colour must
 * shift it, and a resize must size the scaled fog texture from the new size. The second test
 * covers a failed compile, a missing resource and a present one.
 */
package su.zalrifen.veila;

import java.lang.reflect.Field;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import su.zalrifen.veila.client.gl.GLShader;
import su.zalrifen.veila.client.gl.ResourceUtil;
import su.zalrifen.veila.client.render.PostProcessingManager;
import su.zalrifen.veila.client.simulation.FogSimulationManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static su.zalrifen.veila.GameFixture.density;
import static su.zalrifen.veila.GameFixture.game;
import static su.zalrifen.veila.GameFixture.pixel;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;

/** J9: the raymarched fog is composited onto the main framebuffer. */
class PostProcessingTest {

    @Test
    void theCompositeTintsTheFrameWithTheFogColourAndFollowsAResize() throws Exception {
        // A field of strong sources on the ground where the player looks, from 14 blocks up.
        run("player 152 78 136 0 30\ntime 20000\nfill 146 64 104 158 64 114 field_23860");
        // Point 152, 65, 109 lies one block above the filled layer, inside its footprint of x
        // 146..158 by z 104..114.
        assertTrue(until(() -> density(FogSimulationManager.getCurrentDensityTexture(), 152, 65, 109) > 0.5f, 400));

        game().frame(0.0f);
        float brightness = game().client.field_1687.method_23783(0.0f);
        // The expected blue of unfogged ground is 0.26 of full blue scaled by the world's
        // brightness, and the fogged pixel must exceed it by more than 8.
        int plainGroundBlue = Math.round(255 * 0.26f * brightness);
        int[] fogged = pixel(427, 240);
        assertTrue(fogged[2] > plainGroundBlue + 8);

        PostProcessingManager.setFogColor(1.0f, 0.0f, 0.0f);
        try {
            game().frame(0.0f);
            int[] red = pixel(427, 240);
            // A red fog must widen the red-minus-blue gap by more than 8 over the default colour.
            assertTrue(red[0] - red[2] > fogged[0] - fogged[2] + 8);
        } finally {
            // The default fog colour is restored even on failure, because later tests share the
            // game.
            PostProcessingManager.setFogColor(0.75f, 0.80f, 0.90f);
        }

        run("resize 600 300");
        try {
            game().frame(0.0f);
            Field scaledTexture = PostProcessingManager.class.getDeclaredField("scaledTexture");
            scaledTexture.setAccessible(true);
            glBindTexture(GL_TEXTURE_2D, scaledTexture.getInt(null));
            // The expected sizes are (int) (600 * 0.333f) = 199 and (int) (300 * 0.333f) = 99,
            // since the cast truncates 199.8 and 99.9.
            assertEquals((int) (600 * 0.333f), glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH));
            assertEquals((int) (300 * 0.333f), glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT));
            glBindTexture(GL_TEXTURE_2D, 0);
        } finally {
            run("resize 854 480");
        }
    }

    @Test
    void aShaderThatDoesNotCompileOrIsMissingFails() throws Exception {
        game();
        RuntimeException broken = assertThrows(RuntimeException.class, () -> new GLShader(GL_FRAGMENT_SHADER, "#version 150\nnot glsl"));
        assertTrue(broken.getMessage().startsWith("Shader compile failed"));
        assertThrows(NoSuchElementException.class, () -> ResourceUtil.load("shaders/missing.frag"));
        assertTrue(ResourceUtil.load("shaders/sim.frag").contains("CurrentZ"));
    }
}
