// Stand-in for the game's world renderer (a plain one); see the class comment.
package net.minecraft;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import java.nio.FloatBuffer;

import static org.lwjgl.opengl.GL30.*;

/**
 * Stand-in for the game's world renderer, a plain one: it clears the main framebuffer to the sky
 * colour and draws the flat ground as one quad with depth, both dimmed by the sky brightness.
 */
public final class class_761 {
    private static final String VERTEX = """
            #version 150
            in vec3 aPos;
            uniform mat4 ModelViewProjection;
            void main() { gl_Position = ModelViewProjection * vec4(aPos, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 150
            uniform vec3 Color;
            out vec4 fragColor;
            void main() { fragColor = vec4(Color, 1.0); }
            """;
    private static final float HALF_SIZE = 2000.0f;

    private int program;
    private int vao;
    private int vbo;
    private final FloatBuffer quad = BufferUtils.createFloatBuffer(12);
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    public void method_22710(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline,
                             class_4184 camera, class_757 gameRenderer, class_765 lightmap, Matrix4f projection) {
        if (program == 0) {
            setUp();
        }
        class_310 client = class_310.method_1551();
        class_276 framebuffer = client.method_1522();
        float brightness = client.field_1687.method_23783(tickDelta);

        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer.field_1476);
        glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
        glClearColor(0.45f * brightness, 0.62f * brightness, 0.9f * brightness, 1.0f);
        glClearDepth(1.0);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // The ground's top face, relative to the camera as the game draws the world.
        class_243 pos = camera.method_19326();
        float y = (float) (class_638.GROUND_TOP + 1 - pos.field_1351);
        quad.clear();
        quad.put(new float[] {-HALF_SIZE, y, -HALF_SIZE, HALF_SIZE, y, -HALF_SIZE, HALF_SIZE, y, HALF_SIZE, -HALF_SIZE, y, HALF_SIZE});
        quad.flip();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, quad, GL_STREAM_DRAW);

        glUseProgram(program);
        matrix.clear();
        new Matrix4f(projection).mul(matrices.method_23760().method_23761()).get(matrix);
        glUniformMatrix4fv(glGetUniformLocation(program, "ModelViewProjection"), false, matrix);
        glUniform3f(glGetUniformLocation(program, "Color"), 0.32f * brightness, 0.46f * brightness, 0.26f * brightness);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LESS);
        glBindVertexArray(vao);
        glDrawArrays(GL_TRIANGLE_FAN, 0, 4);
        glBindVertexArray(0);
        glDisable(GL_DEPTH_TEST);
        glUseProgram(0);
    }

    private void setUp() {
        program = glCreateProgram();
        glAttachShader(program, shader(GL_VERTEX_SHADER, VERTEX));
        glAttachShader(program, shader(GL_FRAGMENT_SHADER, FRAGMENT));
        glBindAttribLocation(program, 0, "aPos");
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(glGetProgramInfoLog(program));
        }
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 12, 0L);
        glBindVertexArray(0);
    }

    private static int shader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
