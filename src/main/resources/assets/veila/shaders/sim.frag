#version 150

// One fog step for slice CurrentZ; the viewport is one slice, so gl_FragCoord.xy is voxel x, y.
uniform usampler3D WorldInfoSampler;   // packed block byte: bit 7 solid, bit 6 absorber, bits 0-5 magnitude
uniform sampler3D FogReadSampler;      // density of the last step
uniform sampler2D BiomeParamsSampler;  // emission, target density, humidity, time sensitivity
uniform sampler3D SkyLightSampler;

uniform float GlobalEmissionMultiplier;
uniform float GlobalAbsorptionMultiplier;
uniform float GlobalDecay;
uniform float DiffusionRate;
uniform float UpDiffusion;
uniform float DownDiffusion;
uniform float HorizontalDiffusion;
uniform vec3 VoxelSize;
uniform float CurrentZ;

uniform float EmissionMultiplier;
uniform float TargetDensityMultiplier;
uniform float FogDayRandom;
uniform float RainMultiplier;
uniform float HeightFadeMax;           // world Y where the open-air fog has faded out

out vec4 fragColor;

// Share of the gap to the target density closed per step under a full sky.
const float RELAXATION = 0.05;
// Blocks over which the open-air fog fades out below HeightFadeMax.
const float HEIGHT_FADE = 32.0;

ivec3 volumeSize() {
    return ivec3(round(1.0 / VoxelSize));
}

// x and z repeat like the ring window; y stops at the volume's floor and ceiling.
ivec3 wrap(ivec3 p) {
    ivec3 size = volumeSize();
    return ivec3((p.x + size.x) % size.x, clamp(p.y, 0, size.y - 1), (p.z + size.z) % size.z);
}

void main() {
    ivec3 size = volumeSize();
    ivec3 p = ivec3(ivec2(gl_FragCoord.xy), int(CurrentZ * float(size.z)));
    uint self = texelFetch(WorldInfoSampler, p, 0).r;
    // Solid voxels hold no fog.
    if ((self & 0x80u) != 0u) {
        fragColor = vec4(0.0);
        return;
    }
    float d = texelFetch(FogReadSampler, p, 0).r;

    // Sources add and absorbers remove, by magnitude / 63, in their own voxel and the open ones beside them.
    ivec3 offsets[6] = ivec3[](ivec3(0, -1, 0), ivec3(0, 1, 0), ivec3(1, 0, 0), ivec3(-1, 0, 0), ivec3(0, 0, 1), ivec3(0, 0, -1));
    float emit = 0.0;
    float absorb = 0.0;
    float neighbour[6];
    for (int i = 0; i < 7; i++) {
        ivec3 q = i < 6 ? wrap(p + offsets[i]) : p;
        uint info = i < 6 ? texelFetch(WorldInfoSampler, q, 0).r : self;
        float magnitude = float(info & 63u) / 63.0;
        if ((info & 0x40u) != 0u) {
            absorb += magnitude;
        } else {
            emit += magnitude;
        }
        if (i < 6) {
            // A solid neighbour holds no fog and exchanges none.
            neighbour[i] = (info & 0x80u) != 0u ? d : texelFetch(FogReadSampler, q, 0).r;
        }
    }

    // Anisotropic diffusion: fog rises from below, sinks from above, spreads sideways.
    float sides = neighbour[2] + neighbour[3] + neighbour[4] + neighbour[5] - 4.0 * d;
    d += DiffusionRate * (UpDiffusion * (neighbour[0] - d) + DownDiffusion * (neighbour[1] - d) + HorizontalDiffusion * sides);

    vec4 biome = texture(BiomeParamsSampler, (vec2(p.xz) + 0.5) / vec2(size.xz));
    d += emit * GlobalEmissionMultiplier * EmissionMultiplier * biome.r;
    d -= d * min(1.0, absorb * GlobalAbsorptionMultiplier);

    // Open air under the sky relaxes toward the biome's target density: day and night matter as
    // much as the biome is time sensitive, rain as much as it is humid.
    float sky = texelFetch(SkyLightSampler, p, 0).r;
    float worldY = float(p.y) - 64.0;
    float heightFade = clamp((HeightFadeMax - worldY) / HEIGHT_FADE, 0.0, 1.0);
    float dayNight = mix(1.0, TargetDensityMultiplier, biome.a);
    float target = biome.g * dayNight * (0.5 + FogDayRandom) * (1.0 + RainMultiplier * biome.b) * heightFade;
    d += (target - d) * RELAXATION * sky;

    d *= 1.0 - GlobalDecay;
    fragColor = vec4(max(d, 0.0), 0.0, 0.0, 1.0);
}
