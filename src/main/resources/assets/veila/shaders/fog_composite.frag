#version 150

uniform sampler2D DiffuseSampler;      // the scene
uniform sampler2D FogSampler;          // premultiplied fog at the reduced size
uniform sampler2D DepthSampler;        // full-resolution scene depth
uniform sampler2D ScaledDepthSampler;  // reduced-size scene depth
uniform vec2 ScreenSize;
uniform vec2 ScaledScreenSize;
uniform mat4 InverseProjection;

out vec4 fragColor;

float viewDistance(float depth) {
    vec4 p = InverseProjection * vec4(0.0, 0.0, depth * 2.0 - 1.0, 1.0);
    return -p.z / p.w;
}

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    vec3 scene = texelFetch(DiffuseSampler, pixel, 0).rgb;
    float distance = viewDistance(texelFetch(DepthSampler, pixel, 0).r);

    // Depth-aware upsample: the four nearest fog texels, weighted bilinearly and by how close
    // their depth is to this pixel's.
    vec2 scaledPos = gl_FragCoord.xy / ScreenSize * ScaledScreenSize - 0.5;
    ivec2 base = ivec2(floor(scaledPos));
    vec2 f = scaledPos - vec2(base);
    vec4 fog = vec4(0.0);
    float total = 0.0;
    for (int i = 0; i < 4; i++) {
        ivec2 offset = ivec2(i & 1, i >> 1);
        ivec2 texel = clamp(base + offset, ivec2(0), ivec2(ScaledScreenSize) - 1);
        vec2 bilinear = mix(1.0 - f, f, vec2(offset));
        float difference = abs(viewDistance(texelFetch(ScaledDepthSampler, texel, 0).r) - distance) / max(distance, 0.05);
        float weight = (bilinear.x * bilinear.y + 1e-4) / (1e-3 + difference);
        fog += texelFetch(FogSampler, texel, 0) * weight;
        total += weight;
    }
    fog /= total;

    fragColor = vec4(scene * (1.0 - fog.a) + fog.rgb, 1.0);
}
