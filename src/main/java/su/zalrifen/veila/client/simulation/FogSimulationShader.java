/*
 * Runs one step of a fog density simulation on the GPU by drawing a fullscreen quad once for each
 * Z slice of a 3D texture. init compiles the shader pair, caches every uniform location and
 * creates one framebuffer; it must run before simulateRange, which otherwise returns without
 * drawing. simulateRange samples the current density texture along with the world, biome and
 * sky-light textures, and writes slices of the write density texture through the framebuffer.
 * simulate covers every slice and then swaps the density textures. All static fields are set once
 * in init and shared by every later call.
 */
package su.zalrifen.veila.client.simulation;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import su.zalrifen.veila.client.gl.FullscreenQuad;
import su.zalrifen.veila.client.gl.GLProgram;
import su.zalrifen.veila.client.gl.GLShader;
import su.zalrifen.veila.client.gl.ResourceUtil;

@Environment(EnvType.CLIENT)
public final class FogSimulationShader {

    /**
     * Null until init builds the program; simulateRange treats null as a sign that setup has not
     * happened.
     */
    private static GLProgram program;
    /**
     * Framebuffer reused by every pass, -1 until init creates it; simulateRange replaces its color
     * attachment for each slice.
     */
    private static int fbo = -1;

    /**
     * Uniform locations are looked up once by name in init, so each pass only uploads values
     * instead of querying the program again.
     */
    private static int worldInfoSamplerLocation;
    private static int fogReadSamplerLocation;
    private static int globalEmissionMultiplierLocation;
    private static int globalAbsorptionMultiplierLocation;
    private static int globalDecayLocation;
    private static int diffusionRateLocation;
    private static int upDiffusionLocation;
    private static int downDiffusionLocation;
    private static int horizontalDiffusionLocation;
    private static int voxelSizeLocation;
    private static int currentZLocation;
    private static int emissionMultiplierLocation;
    private static int targetDensityMultiplierLocation;
    private static int biomeParamsSamplerLocation;
    private static int fogDayRandomLocation;
    private static int rainMultiplierLocation;
    private static int heightFadeMaxLocation;
    private static int skyLightSamplerLocation;

    private FogSimulationShader() {
    }

    public static void init() {
        // Repeated calls return here, so the program, the locations and the framebuffer are each
        // created only once.
        if (program != null) {
            return;
        }
        // The quad is prepared here because simulateRange draws every slice with
        // FullscreenQuad.draw.
        FullscreenQuad.init();

        GLShader vert = new GLShader(GL20.GL_VERTEX_SHADER, ResourceUtil.load("shaders/fullscreen.vert"));
        GLShader frag = new GLShader(GL20.GL_FRAGMENT_SHADER, ResourceUtil.load("shaders/sim.frag"));

        program = new GLProgram(vert, frag);

        worldInfoSamplerLocation = program.uniform("WorldInfoSampler");
        fogReadSamplerLocation = program.uniform("FogReadSampler");
        globalEmissionMultiplierLocation = program.uniform("GlobalEmissionMultiplier");
        globalAbsorptionMultiplierLocation = program.uniform("GlobalAbsorptionMultiplier");
        globalDecayLocation = program.uniform("GlobalDecay");
        diffusionRateLocation = program.uniform("DiffusionRate");
        upDiffusionLocation = program.uniform("UpDiffusion");
        downDiffusionLocation = program.uniform("DownDiffusion");
        horizontalDiffusionLocation = program.uniform("HorizontalDiffusion");
        voxelSizeLocation = program.uniform("VoxelSize");
        currentZLocation = program.uniform("CurrentZ");
        biomeParamsSamplerLocation = program.uniform("BiomeParamsSampler");
        emissionMultiplierLocation = program.uniform("EmissionMultiplier");
        targetDensityMultiplierLocation = program.uniform("TargetDensityMultiplier");
        fogDayRandomLocation = program.uniform("FogDayRandom");
        rainMultiplierLocation = program.uniform("RainMultiplier");
        heightFadeMaxLocation = program.uniform("HeightFadeMax");
        skyLightSamplerLocation = program.uniform("SkyLightSampler");

        fbo = GL30.glGenFramebuffers();

        // The shader objects are deleted only after the program has been built from them.
        vert.delete();
        frag.delete();
    }

    /**
     * Runs every slice from 0 up to FogWorldVolume.SIZE_Z (256) with the given coefficients, then
     * calls FogDensityTextures.swap; simulateRange itself never swaps.
     */
    public static void simulate(float globalEmissionMultiplier,
                                float globalAbsorptionMultiplier,
                                float globalDecay,
                                float diffusionRate,
                                float upDiffusion,
                                float downDiffusion,
                                float horizontalDiffusion) {
        simulateRange(0, FogWorldVolume.SIZE_Z,
                globalEmissionMultiplier,
                globalAbsorptionMultiplier,
                globalDecay,
                diffusionRate,
                upDiffusion,
                downDiffusion,
                horizontalDiffusion);
        // The swap comes after the loop, so every slice of this step reads from the same density
        // texture.
        FogDensityTextures.swap();
    }

    /**
     * Writes slices from startZ (inclusive) to endZ (exclusive) of the write density texture and
     * leaves the other slices as they were. Before returning, it restores all GL state that it
     * changes.
     */
    public static void simulateRange(int startZ,
                                     int endZ,
                                     float globalEmissionMultiplier,
                                     float globalAbsorptionMultiplier,
                                     float globalDecay,
                                     float diffusionRate,
                                     float upDiffusion,
                                     float downDiffusion,
                                     float horizontalDiffusion) {
        // Before init there is neither program nor framebuffer, so the call does nothing and reads
        // or changes no GL state.
        if (program == null) {
            return;
        }

        // Both handles are fetched once: every slice in the loop samples fogRead and renders into
        // fogWrite.
        int fogRead = FogDensityTextures.getReadTexture();
        int fogWrite = FogDensityTextures.getWriteTexture();
        int worldInfo = FogWorldVolume.getTexture();

        // Save the GL state touched below so it can be restored afterwards
        int prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The draw and read framebuffer bindings are saved separately because binding
        // GL_FRAMEBUFFER below replaces both, and before the call they may differ.
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] prevViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        // The active unit is saved before the steps below switch units to read their bindings, so
        // that restoring it last leaves the caller's selection unchanged.
        int prevActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

        // Units 0 to 3 are the ones bound below. A unit holds a 2D and a 3D binding at once, so
        // both are saved for each unit, even though this pass binds 3D on units 0, 1 and 3 and 2D
        // on unit 2.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTex0_2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevTex0_3D = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);

        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int prevTex1_2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevTex1_3D = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);

        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        int prevTex2_2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevTex2_3D = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);

        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        int prevTex3_2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevTex3_3D = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);

        boolean prevBlendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevDepthTestEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevCullFaceEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        // The color write mask comes back as four bytes, one per channel; on restore, a nonzero
        // byte becomes true.
        ByteBuffer prevColorMask = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, prevColorMask);
        boolean prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        // Disable blending, depth testing and culling so every texel of each slice
        // is written directly by the simulation pass.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        // If any channel were masked, that channel of the slice would not be written. Depth writes
        // are turned off because nothing in this pass uses depth.
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthMask(false);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        // The viewport matches one slice, 256 by 384 texels (SIZE_X by SIZE_Y), so the quad covers
        // every texel of the attached layer.
        GL11.glViewport(0, 0, FogWorldVolume.SIZE_X, FogWorldVolume.SIZE_Y);

        program.bind();

        // Each sampler uniform is set to its unit's number: 0 holds world info, 1 the current
        // density, 2 the 2D biome parameters and 3 the sky light.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, worldInfo);
        GL20.glUniform1i(worldInfoSamplerLocation, 0);

        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, fogRead);
        GL20.glUniform1i(fogReadSamplerLocation, 1);

        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, FogBiomeTexture.getTexture());
        GL20.glUniform1i(biomeParamsSamplerLocation, 2);

        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, FogLightVolume.getSkyLightTexture());
        GL20.glUniform1i(skyLightSamplerLocation, 3);

        GL20.glUniform1f(globalEmissionMultiplierLocation, globalEmissionMultiplier);
        GL20.glUniform1f(globalAbsorptionMultiplierLocation, globalAbsorptionMultiplier);
        GL20.glUniform1f(globalDecayLocation, globalDecay);
        GL20.glUniform1f(diffusionRateLocation, diffusionRate);
        GL20.glUniform1f(upDiffusionLocation, upDiffusion);
        GL20.glUniform1f(downDiffusionLocation, downDiffusion);
        GL20.glUniform1f(horizontalDiffusionLocation, horizontalDiffusion);

        // These are read at call time, so they carry whatever the most recent
        // FogEnvironmentContext.update produced.
        GL20.glUniform1f(emissionMultiplierLocation, FogEnvironmentContext.getEmissionMultiplier());
        GL20.glUniform1f(targetDensityMultiplierLocation, FogEnvironmentContext.getTargetDensityMultiplier());
        GL20.glUniform1f(fogDayRandomLocation, FogEnvironmentContext.getFogDayRandom());
        GL20.glUniform1f(rainMultiplierLocation, FogEnvironmentContext.getRainMultiplier());
        GL20.glUniform1f(heightFadeMaxLocation, FogEnvironmentContext.getHeightFadeMax());

        // Size of one texel on each axis in 0..1 texture coordinates: 1/256 ≈ 0.0039, 1/384 ≈
        // 0.0026 and 1/256.
        GL20.glUniform3f(
                voxelSizeLocation,
                1.0F / FogWorldVolume.SIZE_X,
                1.0F / FogWorldVolume.SIZE_Y,
                1.0F / FogWorldVolume.SIZE_Z
        );

        // Clamps the range to [0, SIZE_Z] and keeps the end no lower than the start. For example,
        // startZ -5 with endZ 300 becomes 0..256, while startZ 200 with endZ 100 becomes 200..200
        // and draws nothing.
        int safeStart = Math.max(0, Math.min(FogWorldVolume.SIZE_Z, startZ));
        int safeEnd = Math.max(safeStart, Math.min(FogWorldVolume.SIZE_Z, endZ));

        for (int z = safeStart; z < safeEnd; z++) {
            // Only layer z of the write texture is attached, so each draw fills exactly one slice.
            // The read texture stays bound as a sampler, which is why read and write must be
            // different textures.
            GL30.glFramebufferTexture3D(
                    GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0,
                    GL12.GL_TEXTURE_3D,
                    fogWrite,
                    0,
                    z
            );

            // Centre of slice z in 0..1 coordinates: slice 0 gives 0.5/256 ≈ 0.00195 and slice 255
            // gives 255.5/256 ≈ 0.998, so sampling lands on texel centres rather than on borders.
            float uvZ = (z + 0.5F) / FogWorldVolume.SIZE_Z;
            GL20.glUniform1f(currentZLocation, uvZ);

            FullscreenQuad.draw();
        }

        // Restore GL state we touched
        GL20.glUseProgram(prevProgram);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
        GL30.glBindVertexArray(prevVao);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex0_2D);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, prevTex0_3D);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex1_2D);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, prevTex1_3D);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex2_2D);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, prevTex2_3D);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex3_2D);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, prevTex3_3D);
        GL13.glActiveTexture(prevActiveTex);
        if (prevBlendEnabled) {
            GL11.glEnable(GL11.GL_BLEND);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
        if (prevDepthTestEnabled) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
        } else {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }
        if (prevCullFaceEnabled) {
            GL11.glEnable(GL11.GL_CULL_FACE);
        } else {
            GL11.glDisable(GL11.GL_CULL_FACE);
        }
        GL11.glColorMask(
                prevColorMask.get(0) != 0,
                prevColorMask.get(1) != 0,
                prevColorMask.get(2) != 0,
                prevColorMask.get(3) != 0
        );
        GL11.glDepthMask(prevDepthMask);
    }
}
