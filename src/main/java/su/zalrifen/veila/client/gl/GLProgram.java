/*
 * Links a vertex and a fragment shader into one program; a failed link deletes it and throws with
 * the log. The uniform setters look up the location by name on every call.
 */
package su.zalrifen.veila.client.gl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static org.lwjgl.opengl.GL20.*;

@Environment(EnvType.CLIENT)
public class GLProgram {

    private final int id;

    public GLProgram(GLShader vertex, GLShader fragment) {
        id = glCreateProgram();

        // Must come before glLinkProgram to take effect; it ties aPos to FullscreenQuad's
        // attribute 0.
        glBindAttribLocation(id, 0, "aPos");
        glAttachShader(id, vertex.id());
        glAttachShader(id, fragment.id());

        glLinkProgram(id);

        // Deletes the program, then throws with the link info log.
        if (glGetProgrami(id, GL_LINK_STATUS) == 0) {
            String log = glGetProgramInfoLog(id);
            glDeleteProgram(id);
            throw new RuntimeException("Program link failed:\n" + log);
        }
    }

    public void bind() {
        glUseProgram(id);
    }

    public void unbind() {
        glUseProgram(0);
    }

    public int id() {
        return id;
    }

    public void delete() {
        glDeleteProgram(id);
    }

    // ===== uniform helpers =====

    public int uniform(String name) {
        return glGetUniformLocation(id, name);
    }

    /**
     * Applies to whichever program is bound, so call bind first; an unknown name gives location
     * -1, which GL ignores silently.
     */
    public void uniform1i(String name, int value) {
        glUniform1i(uniform(name), value);
    }

    public void uniform1f(String name, float value) {
        glUniform1f(uniform(name), value);
    }
}
