#version 150

// Two triangles over clip space; aPos is bound to location 0 by GLProgram.
in vec2 aPos;

out vec2 texCoord;

void main() {
    texCoord = aPos * 0.5 + 0.5;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
