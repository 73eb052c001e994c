/*
 * Compiles a GLSL shader of the given type from source and keeps its GL name; a failed compile
 * deletes the shader and throws with its info log.
 */
package su.zalrifen.veila.client.gl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static org.lwjgl.opengl.GL20.*;

@Environment(EnvType.CLIENT)
public class GLShader {

    private final int id;

    public GLShader(int type, String source) {
        id = glCreateShader(type);

        glShaderSource(id, source);
        glCompileShader(id);

        // Throws with the compile info log.
        if (glGetShaderi(id, GL_COMPILE_STATUS) == 0) {
            // The log must be read before glDeleteShader, while the shader object still exists.
            String log = glGetShaderInfoLog(id);
            glDeleteShader(id);
            throw new RuntimeException("Shader compile failed:\n" + log);
        }
    }

    public int id() {
        return id;
    }

    public void delete() {
        glDeleteShader(id);
    }
}
