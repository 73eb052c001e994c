#version 150

uniform sampler2D DepthSampler;        // scene depth at this reduced size
uniform sampler3D FogVolume;
uniform sampler3D PrevFogVolume;
uniform float FogInterpolation;
uniform sampler3D SkyLightVolume;
uniform sampler3D BlockLightVolume;
uniform ivec2 RingBlockOffset;
uniform vec3 CameraPosition;           // volume-local blocks: x, z from the fog origin, y + 64
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform vec3 FogColor;
uniform float SkyBrightness;

in vec2 texCoord;

out vec4 fragColor;

const vec3 VOLUME = vec3(256.0, 384.0, 256.0);
const int STEPS = 64;
const float MAX_DISTANCE = 192.0;

void main() {
    // The view ray to the scene point under this pixel, in world axes relative to the camera.
    float depth = texture(DepthSampler, texCoord).r;
    vec4 viewPos = InverseProjection * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 ray = (InverseView * vec4(viewPos.xyz / viewPos.w, 0.0)).xyz;
    vec3 dir = normalize(ray);
    float sceneDistance = depth >= 1.0 ? MAX_DISTANCE : length(ray);

    // March only inside the volume and in front of the scene.
    vec3 t0 = -CameraPosition / dir;
    vec3 t1 = (VOLUME - CameraPosition) / dir;
    vec3 tNear = min(t0, t1);
    vec3 tFar = max(t0, t1);
    float start = max(max(tNear.x, tNear.y), max(tNear.z, 0.0));
    float end = min(min(tFar.x, tFar.y), min(tFar.z, min(sceneDistance, MAX_DISTANCE)));
    if (end <= start) {
        fragColor = vec4(0.0);
        return;
    }

    float stepLength = (end - start) / float(STEPS);
    float transmittance = 1.0;
    vec3 light = vec3(0.0);
    for (int i = 0; i < STEPS && transmittance > 0.01; i++) {
        vec3 p = CameraPosition + dir * (start + (float(i) + 0.5) * stepLength);
        vec3 coord = vec3(p.x + float(RingBlockOffset.x), p.y, p.z + float(RingBlockOffset.y)) / VOLUME;
        float density = mix(texture(PrevFogVolume, coord).r, texture(FogVolume, coord).r, FogInterpolation);
        float absorbed = 1.0 - exp(-max(density, 0.0) * stepLength);
        vec3 color = FogColor * texture(SkyLightVolume, coord).r * SkyBrightness + vec3(texture(BlockLightVolume, coord).r);
        light += transmittance * absorbed * color;
        transmittance *= 1.0 - absorbed;
    }
    // Premultiplied fog colour and its opacity.
    fragColor = vec4(light, 1.0 - transmittance);
}
