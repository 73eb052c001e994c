/*
 * Builds, once, a vertex array of two triangles covering clip space from -1 to 1, and draws it.
 * init must run before draw, since draw binds whatever vao holds. Both methods restore the
 * previously bound vertex array, and init also restores the array buffer binding, so the caller's
 * GL state survives.
 */
package su.zalrifen.veila.client.gl;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

@Environment(EnvType.CLIENT)
public final class FullscreenQuad {
    private static int vao = 0;
    private static int vbo = 0;

    public static void init() {
        if (vao != 0) {
            return;
        }

        // Six 2D positions: two triangles sharing the diagonal from (-1,-1) to (1,1).
        float[] vertices = {
                -1, -1,
                1, -1,
                1,  1,

                -1, -1,
                1,  1,
                -1,  1
        };

        FloatBuffer buffer = BufferUtils.createFloatBuffer(vertices.length);
        buffer.put(vertices);
        buffer.flip();

        vao = glGenVertexArrays();
        vbo = glGenBuffers();

        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int oldVbo = glGetInteger(GL_ARRAY_BUFFER_BINDING);

        glBindVertexArray(vao);

        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW);

        glEnableVertexAttribArray(0);
        // Attribute 0 matches the aPos location that GLProgram binds; the stride is 8 bytes, two
        // floats per vertex.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 2 * Float.BYTES, 0L);

        glBindVertexArray(oldVao);
        glBindBuffer(GL_ARRAY_BUFFER, oldVbo);
    }

    public static void draw() {
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);

        glBindVertexArray(vao);
        glDrawArrays(GL_TRIANGLES, 0, 6);
        glBindVertexArray(oldVao);
    }
}
