package su.zalrifen.veila;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.BooleanSupplier;

import org.lwjgl.BufferUtils;

import standin.game.Game;

import static org.lwjgl.opengl.GL30.*;

/** The stand-in game, started once for all tests, and read-backs of the fog's GL textures. */
final class GameFixture {

    private static int readFbo;

    private GameFixture() {
    }

    static Game game() throws Exception {
        return Game.start();
    }

    /** Frames, each followed by a tick, until the condition holds; false after maxRounds. */
    static boolean until(BooleanSupplier condition, int maxRounds) throws Exception {
        Game game = game();
        for (int i = 0; i < maxRounds; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            game.frame(0.0f);
            game.tick();
        }
        return condition.getAsBoolean();
    }

    static void run(String script) throws Exception {
        game().run(script);
    }

    /** Binds one layer of a 3D texture (or a 2D texture, layer -1) for reading. */
    private static void attach(int texture, int layer) {
        if (readFbo == 0) {
            readFbo = glGenFramebuffers();
        }
        glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
        if (layer < 0) {
            glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        } else {
            glFramebufferTextureLayer(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, texture, 0, layer);
        }
        glReadBuffer(GL_COLOR_ATTACHMENT0);
    }

    /** The texel of a world block in a 256 x 384 x 256 volume texture of the ring window. */
    private static ByteBuffer readByte(int texture, int x, int y, int z, int format) {
        attach(texture, Math.floorMod(z, 256));
        ByteBuffer out = BufferUtils.createByteBuffer(4);
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        glReadPixels(Math.floorMod(x, 256), y + 64, 1, 1, format, GL_UNSIGNED_BYTE, out);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        return out;
    }

    /** The packed voxel byte of the world texture at a world block. */
    static int voxel(int x, int y, int z) {
        return readByte(su.zalrifen.veila.client.simulation.FogWorldVolume.getTexture(), x, y, z, GL_RED_INTEGER).get(0) & 0xFF;
    }

    /** The byte of a light texture at a world block. */
    static int light(int texture, int x, int y, int z) {
        return readByte(texture, x, y, z, GL_RED).get(0) & 0xFF;
    }

    /** The density of a density texture at a world block. */
    static float density(int texture, int x, int y, int z) {
        attach(texture, Math.floorMod(z, 256));
        FloatBuffer out = BufferUtils.createFloatBuffer(1);
        glReadPixels(Math.floorMod(x, 256), y + 64, 1, 1, GL_RED, GL_FLOAT, out);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        return out.get(0);
    }

    /** The biome texel (emission, target density, humidity, time sensitivity) of a block column. */
    static float[] biome(int x, int z) {
        attach(su.zalrifen.veila.client.simulation.FogBiomeTexture.getTexture(), -1);
        FloatBuffer out = BufferUtils.createFloatBuffer(4);
        glReadPixels(Math.floorMod(x, 256) / 4, Math.floorMod(z, 256) / 4, 1, 1, GL_RGBA, GL_FLOAT, out);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        return new float[] {out.get(0), out.get(1), out.get(2), out.get(3)};
    }

    /** An RGB pixel of the main framebuffer, 0..255 each. */
    static int[] pixel(int x, int y) throws Exception {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, game().client.method_1522().field_1476);
        ByteBuffer out = BufferUtils.createByteBuffer(4);
        glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, out);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        return new int[] {out.get(0) & 0xFF, out.get(1) & 0xFF, out.get(2) & 0xFF};
    }
}
