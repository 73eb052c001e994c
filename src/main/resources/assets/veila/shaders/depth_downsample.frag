#version 150

// Full-resolution copy of the scene depth, and its size.
uniform sampler2D DepthSampler;
uniform vec2 ScreenSize;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // One depth per reduced pixel: the full-resolution depth under the pixel's centre.
    ivec2 pixel = clamp(ivec2(texCoord * ScreenSize), ivec2(0), ivec2(ScreenSize) - 1);
    fragColor = vec4(texelFetch(DepthSampler, pixel, 0).r, 0.0, 0.0, 1.0);
}
