/*
 * Keeps one static depth texture matched to a given size and copies depth from the current read
 * framebuffer into it. init must run before copy so a texture exists, and it reallocates only when
 * the size changes. getTexture returns -1 before the first init.
 */
package su.zalrifen.veila.client.gl;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;

@Environment(EnvType.CLIENT)
public class DepthCopy {

    /**
     * -1 means no texture has been made yet; width and height record the size it was allocated
     * with.
     */
    private static int texture = -1;
    private static int width = -1;
    private static int height = -1;

    public static void init(int w, int h) {
        if (texture != -1 && width == w && height == h) return;

        if (texture != -1) {
            glDeleteTextures(texture);
        }

        texture = glGenTextures();

        glBindTexture(GL_TEXTURE_2D, texture);

        // Null data allocates w by h storage without uploading anything; copy fills it later.
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_DEPTH_COMPONENT24,
                w,
                h,
                0,
                GL_DEPTH_COMPONENT,
                GL_FLOAT,
                (ByteBuffer) null
        );

        // Nearest filtering replaces the mipmap-based default minifier, which would leave this
        // single-level texture incomplete.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

        glBindTexture(GL_TEXTURE_2D, 0);

        width = w;
        height = h;

        System.out.println("Depth texture resized: " + width + "x" + height);
    }

    public static void copy(int w, int h) {
        glBindTexture(GL_TEXTURE_2D, texture);

        // Copies a w by h block from read-buffer pixel 0,0 to texel 0,0, so w and h must not
        // exceed the size given to init.
        glCopyTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                0,
                0,
                0,
                0,
                w,
                h
        );

        glBindTexture(GL_TEXTURE_2D, 0);
    }

    public static int getTexture() {
        return texture;
    }
}
