package su.zalrifen.veila.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import su.zalrifen.veila.client.gl.DepthCopy;
import su.zalrifen.veila.client.gl.FullscreenQuad;
import su.zalrifen.veila.client.gl.GLProgram;
import su.zalrifen.veila.client.gl.GLShader;
import su.zalrifen.veila.client.gl.ResourceUtil;
import su.zalrifen.veila.client.simulation.FogLightVolume;
import su.zalrifen.veila.client.simulation.FogSimulationManager;
import su.zalrifen.veila.client.simulation.FogSystem;
import su.zalrifen.veila.client.simulation.FogWorldVolume;

/**
 * Manages the fog post-processing pipeline.
 *
 * <p>An OpenGL texture cannot simultaneously be a render target (FBO attachment)
 * and a sampled texture input. To work around this, the main depth buffer, and for the
 * composite its color, are copied to separate textures each frame, which are then used
 * solely as samplers.
 *
 * <p>Pipeline:</p>
 * <ol>
 *   <li>Copy depth buffer to a read-only texture</li>
 *   <li>Downsample the depth copy into a reduced-resolution texture</li>
 *   <li>Raymarching into a reduced-resolution texture (using the downsampled depth)</li>
 *   <li>Compositing: blend the fog with the main scene (using the depth textures)</li>
 * </ol>
 *
 * <p>The {@code @Environment(EnvType.CLIENT)} annotation marks this class as
 * client-only.
 */
@Environment(EnvType.CLIENT)
public class PostProcessingManager {

    /** Shader program for raymarching. */
    private static GLProgram raymarchProgram;

    /** Shader program for compositing. */
    private static GLProgram compositeProgram;

    /** Shader program for downsampling the depth buffer. */
    private static GLProgram depthDownsampleProgram;

    /** Uniform for depth downsample depth sampler. */
    private static int dd_depthSamplerLocation;

    /** Uniform for depth downsample screen size. */
    private static int dd_screenSizeLocation;

    /** Reduced-resolution framebuffer for raymarching result. */
    private static int scaledFBO;
    /**
     * Fog color output, color attachment 0 of scaledFBO.
     */
    private static int scaledTexture;
    /**
     * Color attachment 1 of scaledFBO. Only the downsample pass writes it.
     */
    private static int scaledDepthTexture; // Downsampled depth texture
    /**
     * Copy of the main framebuffer's color, taken each frame for the composite pass to sample.
     */
    private static int sceneCopyTexture;
    /**
     * scaledWidth and scaledHeight are also compared against the current size to detect a resize.
     */
    private static int scaledWidth;
    private static int scaledHeight;

    // Rendering downscale factor (1/3).
    private static final float scale = 0.333f;

    /** Projection matrix (JOML). */
    private static final Matrix4f projection = new Matrix4f();

    /** Inverse projection matrix (JOML). */
    private static final Matrix4f inverseProjection = new Matrix4f();

    /** Projection FloatBuffer for GPU upload. */
    private static final FloatBuffer projectionBuffer = BufferUtils.createFloatBuffer(16);

    /** Inverse projection FloatBuffer. */
    private static final FloatBuffer inverseProjectionBuffer = BufferUtils.createFloatBuffer(16);

    /** Saved viewport for state restoration. */
    private static final int[] previousViewport = new int[4];

    // Saved binding state for all texture units used (0-4).
    private static final int[] previousTexture2D = new int[5];
    /**
     * Indexed by texture unit number, parallel to previousTexture2D.
     */
    private static final int[] previousTexture3D = new int[5];

    /** Raymarching shader uniform locations */
    private static int rm_projectionLocation;
    private static int rm_inverseProjectionLocation;
    private static int rm_depthSamplerLocation;
    private static int rm_fogVolumeLocation;
    private static int rm_prevFogVolumeLocation;
    private static int rm_fogInterpolationLocation;
    private static int rm_skyLightVolumeLocation;
    private static int rm_blockLightVolumeLocation;
    private static int rm_fogOriginLocation;
    private static int rm_ringOffsetLocation;
    private static int rm_cameraPositionLocation;
    private static int rm_screenSizeLocation;
    private static int rm_viewLocation;
    private static int rm_inverseViewLocation;
    private static int rm_fogColorLocation;
    private static int rm_skyBrightnessLocation;

    /** Compositing shader uniform locations */
    private static int comp_diffuseSamplerLocation;
    private static int comp_fogSamplerLocation;
    private static int comp_depthSamplerLocation;
    private static int comp_scaledDepthSamplerLocation;
    private static int comp_screenSizeLocation;
    private static int comp_scaledScreenSizeLocation;
    private static int comp_inverseProjectionLocation;

    /** View matrix (JOML). */
    private static final Matrix4f view = new Matrix4f();

    /** Inverse view matrix (JOML). */
    private static final Matrix4f inverseView = new Matrix4f();

    /** View FloatBuffer for GPU upload. */
    private static final FloatBuffer viewBuffer = BufferUtils.createFloatBuffer(16);

    /** Inverse view FloatBuffer. */
    private static final FloatBuffer inverseViewBuffer = BufferUtils.createFloatBuffer(16);

    // Fog color for the raymarching shader
    private static float fogR, fogG, fogB;

    /**
     * Stores the color uploaded by every later raymarch pass. Values are not clamped.
     */
    public static void setFogColor(float r, float g, float b) {
        fogR = r; fogG = g; fogB = b;
    }

    /**
     * Initializes all post-processing shader programs (only once).
     */
    public static void init() {
        // Calling init again has no effect. render uses the same field to tell whether init has
        // run.
        if (raymarchProgram != null) return;

        // Initial fog color.
        setFogColor(0.75f, 0.80f, 0.90f);

        // ---- Raymarching shader ----
        GLShader rmVertex = new GLShader(GL20.GL_VERTEX_SHADER,
                ResourceUtil.load("shaders/fullscreen.vert"));
        GLShader rmFragment = new GLShader(GL20.GL_FRAGMENT_SHADER,
                ResourceUtil.load("shaders/fog_raymarching.frag"));
        raymarchProgram = new GLProgram(rmVertex, rmFragment);

        // Cache uniform locations
        rm_projectionLocation = raymarchProgram.uniform("Projection");
        rm_inverseProjectionLocation = raymarchProgram.uniform("InverseProjection");
        rm_depthSamplerLocation = raymarchProgram.uniform("DepthSampler");
        rm_fogVolumeLocation = raymarchProgram.uniform("FogVolume");
        rm_prevFogVolumeLocation = raymarchProgram.uniform("PrevFogVolume");
        rm_fogInterpolationLocation = raymarchProgram.uniform("FogInterpolation");
        rm_skyLightVolumeLocation = raymarchProgram.uniform("SkyLightVolume");
        rm_blockLightVolumeLocation = raymarchProgram.uniform("BlockLightVolume");
        rm_fogOriginLocation = raymarchProgram.uniform("FogOrigin");
        rm_ringOffsetLocation = raymarchProgram.uniform("RingBlockOffset");
        rm_cameraPositionLocation = raymarchProgram.uniform("CameraPosition");
        rm_screenSizeLocation = raymarchProgram.uniform("ScreenSize");
        rm_viewLocation = raymarchProgram.uniform("View");
        rm_inverseViewLocation = raymarchProgram.uniform("InverseView");
        rm_fogColorLocation = raymarchProgram.uniform("FogColor");
        rm_skyBrightnessLocation = raymarchProgram.uniform("SkyBrightness");

        // Once linked into the program, the shader objects are not needed for the program to run.
        rmVertex.delete();
        rmFragment.delete();

        // ---- Compositing shader ----
        GLShader compVertex = new GLShader(GL20.GL_VERTEX_SHADER,
                ResourceUtil.load("shaders/fullscreen.vert"));
        GLShader compFragment = new GLShader(GL20.GL_FRAGMENT_SHADER,
                ResourceUtil.load("shaders/fog_composite.frag"));
        compositeProgram = new GLProgram(compVertex, compFragment);

        // Cache uniform locations
        comp_diffuseSamplerLocation = compositeProgram.uniform("DiffuseSampler");
        comp_fogSamplerLocation = compositeProgram.uniform("FogSampler");
        comp_depthSamplerLocation = compositeProgram.uniform("DepthSampler");
        comp_scaledDepthSamplerLocation = compositeProgram.uniform("ScaledDepthSampler");
        comp_screenSizeLocation = compositeProgram.uniform("ScreenSize");
        comp_scaledScreenSizeLocation = compositeProgram.uniform("ScaledScreenSize");
        comp_inverseProjectionLocation = compositeProgram.uniform("InverseProjection");

        compVertex.delete();
        compFragment.delete();

        // ---- Depth downsample shader ----
        GLShader ddVertex = new GLShader(GL20.GL_VERTEX_SHADER,
                ResourceUtil.load("shaders/fullscreen.vert"));
        GLShader ddFragment = new GLShader(GL20.GL_FRAGMENT_SHADER,
                ResourceUtil.load("shaders/depth_downsample.frag"));
        depthDownsampleProgram = new GLProgram(ddVertex, ddFragment);

        dd_depthSamplerLocation = depthDownsampleProgram.uniform("DepthSampler");
        dd_screenSizeLocation = depthDownsampleProgram.uniform("ScreenSize");

        ddVertex.delete();
        ddFragment.delete();

        FullscreenQuad.init();

        // The default min filter uses mipmaps, which the copy lacks, so it would be incomplete.
        sceneCopyTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneCopyTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        System.out.println("VEILA shaders compiled!");
    }

    /**
     * Creates or recreates the reduced-resolution framebuffer.
     *
     * @param width full-resolution width
     * @param height full-resolution height
     */
    private static void initScaledFramebuffer(int width, int height) {
        // Truncates toward zero. For example, 1920 x 1080 gives 639 x 359. A side shorter than 4
        // pixels gives 0.
        scaledWidth = (int)(width * scale);
        scaledHeight = (int)(height * scale);

        // Save GL state
        int previousFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Texture binding queries and binds act on the active unit. Unit 0 is selected so that the
        // saved binding is the one overwritten below.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        // Create framebuffer
        scaledFBO = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, scaledFBO);

        // Create color texture attachment
        scaledTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scaledTexture);
        // Passing 0L as the data pointer allocates storage without uploading pixels. Linear
        // filtering lets the composite pass upsample the low-resolution fog smoothly.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, scaledWidth, scaledHeight,
                0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, scaledTexture, 0);

        // Create downsampled depth texture as a second color attachment (single-channel float;
        // nearest — so the depth value is cleanly copied, without interpolation, from the original pixels)
        scaledDepthTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scaledDepthTexture);
        // A single-channel float color texture is used rather than a depth format, so the
        // downsample shader can write depth as an ordinary color output.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, scaledWidth, scaledHeight,
                0, GL11.GL_RED, GL11.GL_FLOAT, 0L);

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        // Both targets share one framebuffer. Each pass picks its output with glDrawBuffer.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                GL11.GL_TEXTURE_2D, scaledDepthTexture, 0);

        // Restore GL state
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture0);
        GL13.glActiveTexture(previousActiveTexture);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFramebuffer);
    }

    /**
     * Executes the full post-processing pipeline.
     *
     * @param tickDelta partial tick time for rendering
     */
    public static void render(float tickDelta) {
        // Before init, render does nothing and touches no GL state.
        if (raymarchProgram == null) return;

        class_310 client = class_310.method_1551();
        // With no world loaded, the pipeline is skipped before any state is saved.
        if (client.field_1687 == null) return;

        // Save ALL GL state including texture bindings
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);

        // Save texture bindings for units 0-4
        for (int i = 0; i <= 4; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            previousTexture2D[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            previousTexture3D[i] = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        }
        GL13.glActiveTexture(previousActiveTexture);

        // The finally block puts the saved state back even if a pass throws. The game's renderer
        // then continues with the bindings it expects.
        try {
            class_276 mcFramebuffer = client.method_1522();
            int width = mcFramebuffer.field_1482;
            int height = mcFramebuffer.field_1481;

            // Ensure scaled FBO exists (also on resize detect)
            if (scaledFBO == 0 || scaledWidth != (int)(width * scale)
                    || scaledHeight != (int)(height * scale)) {
                // Free old
                if (scaledFBO != 0) {
                    GL30.glDeleteFramebuffers(scaledFBO);
                    GL11.glDeleteTextures(scaledTexture);
                    GL11.glDeleteTextures(scaledDepthTexture);
                }
                // The resize test above repeats the truncating formula used here, so the two must
                // stay identical or the framebuffer is rebuilt every frame.
                initScaledFramebuffer(width, height);
            }

            // Step 1: Copy the main frame's depth into a separate texture
            // (read framebuffer = main).
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mcFramebuffer.field_1476);
            DepthCopy.init(width, height);
            DepthCopy.copy(width, height);

            // Must run before the raymarch and composite passes, which both upload
            // inverseProjectionBuffer. The view matrices are not refreshed here. They keep
            // whatever updateViewMatrix last received, which is identity before its first call.
            updateProjectionMatrices();

            // Step 2: Downsample depth into the scaled FBO
            renderDepthDownsample(width, height);

            // Step 3: Raymarching on the scaled FBO (reads the downsampled depth)
            renderRaymarching(tickDelta, client);

            // Step 4: Compositing into the main frame
            renderComposite(mcFramebuffer, width, height);

            // Unbind the read framebuffer
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);

        } finally {
            // Restore texture bindings (all units)
            for (int i = 4; i >= 0; i--) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture2D[i]);
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, previousTexture3D[i]);
            }
            GL13.glActiveTexture(previousActiveTexture);

            // Restore main GL state
            GL20.glUseProgram(previousProgram);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL11.glDrawBuffer(previousDrawBuffer);
            GL11.glViewport(previousViewport[0], previousViewport[1],
                    previousViewport[2], previousViewport[3]);
        }
    }

    /**
     * Creates a small depth copy (scaledWidth × scaledHeight) using a shader:
     * samples the full-resolution depth copy and renders it into the scaled FBO.
     */
    private static void renderDepthDownsample(int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, scaledFBO);
        // With only attachment 1 enabled, the following clear and draw leave the fog color
        // attachment untouched.
        GL30.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT1);
        // Draw only into the downsampled depth attachment
        GL11.glViewport(0, 0, scaledWidth, scaledHeight);
        // Because of the draw buffer set above, this clears only the depth attachment.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        depthDownsampleProgram.bind();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, DepthCopy.getTexture());
        GL20.glUniform1i(dd_depthSamplerLocation, 0);

        // Full-resolution size, because this pass samples the full-resolution depth copy.
        GL20.glUniform2f(dd_screenSizeLocation, width, height);

        FullscreenQuad.draw();

        depthDownsampleProgram.unbind();
    }

    /**
     * Draws fog into the reduced-resolution color attachment. It reads the downsampled depth, the
     * density volumes for two simulation steps, and the sky and block light volumes.
     */
    private static void renderRaymarching(float tickDelta, class_310 client) {
        // Render to scaled FBO (scaledWidth × scaledHeight — one-third)
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, scaledFBO);
        // The raymarch samples scaledDepthTexture, which is attachment 1 of this same framebuffer.
        // That is only legal because the draw buffer is switched to attachment 0, so the texture
        // being sampled is not written.
        GL30.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, scaledWidth, scaledHeight);
        // Clears the previous frame's fog from attachment 0.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        raymarchProgram.bind();

        // Texture 0: downsampled depth (for occlusion test)
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scaledDepthTexture);
        GL20.glUniform1i(rm_depthSamplerLocation, 0);

        // Texture 1: Current fog density 3D (temporal interpolation)
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, FogSimulationManager.getCurrentDensityTexture());
        GL20.glUniform1i(rm_fogVolumeLocation, 1);

        // Texture 2: Previous fog density 3D (temporal interpolation)
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, FogSimulationManager.getPreviousDensityTexture());
        GL20.glUniform1i(rm_prevFogVolumeLocation, 2);

        // Texture 3: Sky light color volume
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, FogLightVolume.getSkyLightTexture());
        GL20.glUniform1i(rm_skyLightVolumeLocation, 3);

        // Texture 4: Block light color volume
        GL13.glActiveTexture(GL13.GL_TEXTURE4);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, FogLightVolume.getBlockLightTexture());
        GL20.glUniform1i(rm_blockLightVolumeLocation, 4);

        // Uniforms: volume coordinate conversion (in block units)
        GL20.glUniform2i(rm_fogOriginLocation,
                FogSystem.originChunkX() * 16,
                FogSystem.originChunkZ() * 16);
        // Chunk offsets are converted to blocks, as for the origin. For example, ring offset -2
        // chunks becomes -32.
        GL20.glUniform2i(rm_ringOffsetLocation,
                FogSystem.ringChunkOffsetX() * 16,
                FogSystem.ringChunkOffsetZ() * 16);

        // Uniforms: projection matrices
        GL20.glUniformMatrix4fv(rm_projectionLocation, false, projectionBuffer);
        GL20.glUniformMatrix4fv(rm_inverseProjectionLocation, false, inverseProjectionBuffer);

        // Uniform: view matrices
        GL20.glUniformMatrix4fv(rm_viewLocation, false, viewBuffer);
        GL20.glUniformMatrix4fv(rm_inverseViewLocation, false, inverseViewBuffer);

        // Uniform: camera position (local block coordinates, Y relative to world bottom -64)
        class_4184 camera = client.field_1773.method_19418();
        class_243 pos = camera.method_19326();
        // Subtracting in double before the float cast keeps the values small, so large world
        // coordinates lose no precision on the GPU. For example, camera X 100.5 with origin chunk
        // 4 gives 100.5 - 64 = 36.5, and camera Y 70 gives 70 + 64 = 134.
        float localCameraX = (float)(pos.field_1352 - FogSystem.originChunkX() * 16);
        float localCameraY = (float)(pos.field_1351 - FogWorldVolume.MIN_Y);
        float localCameraZ = (float)(pos.field_1350 - FogSystem.originChunkZ() * 16);
        GL20.glUniform3f(rm_cameraPositionLocation, localCameraX, localCameraY, localCameraZ);

        // Scaled size, because the raymarch renders at reduced resolution.
        GL20.glUniform2f(rm_screenSizeLocation, scaledWidth, scaledHeight);

        // Current fog color.
        GL20.glUniform3f(rm_fogColorLocation, fogR, fogG, fogB);

        // Alpha for temporal interpolation
        GL20.glUniform1f(rm_fogInterpolationLocation, FogSimulationManager.getFogInterpolationAlpha());

        // Sky brightness for weather/time-of-day dimming
        GL20.glUniform1f(rm_skyBrightnessLocation, client.field_1687.method_23783(tickDelta));

        FullscreenQuad.draw();

        // Unbind textures
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        raymarchProgram.unbind();
    }

    /**
     * Blends the reduced-resolution fog into the main framebuffer using both the full-resolution
     * and downsampled depth. It must run after the raymarch pass has filled scaledTexture.
     */
    private static void renderComposite(class_276 mcFramebuffer, int width, int height) {
        // Render to main framebuffer
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mcFramebuffer.field_1476);
        GL11.glViewport(0, 0, width, height);

        compositeProgram.bind();

        // Texture 0: Original scene, copied from the framebuffer bound above, since sampling the
        // color texture of the framebuffer being drawn into is a feedback loop.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneCopyTexture);
        GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 0, 0, width, height, 0);
        GL20.glUniform1i(comp_diffuseSamplerLocation, 0);

        // Texture 1: Downsampled fog
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scaledTexture);
        GL20.glUniform1i(comp_fogSamplerLocation, 1);

        // Texture 2: Depth copy — full resolution depth copy
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, DepthCopy.getTexture());
        GL20.glUniform1i(comp_depthSamplerLocation, 2);

        // Texture 3: Downsampled depth
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scaledDepthTexture);
        GL20.glUniform1i(comp_scaledDepthSamplerLocation, 3);

        // Uniform: inverse projection
        GL20.glUniformMatrix4fv(comp_inverseProjectionLocation, false, inverseProjectionBuffer);


        GL20.glUniform2f(comp_screenSizeLocation, width, height);
        // Both sizes are supplied so the composite shader can map between full-resolution and
        // reduced-resolution pixels.
        GL20.glUniform2f(comp_scaledScreenSizeLocation, scaledWidth, scaledHeight);

        FullscreenQuad.draw();

        compositeProgram.unbind();
    }


    /**
     * Reads the projection currently held by RenderSystem, so it must be called while that matrix
     * belongs to the frame being drawn.
     */
    private static void updateProjectionMatrices() {
        // Get projection matrix from RenderSystem (uploaded there by Minecraft)
        projection.set(RenderSystem.getProjectionMatrix());
        // Copies first so that inverting leaves projection itself unchanged.
        inverseProjection.set(projection).invert();

        // Upload to FloatBuffers for GPU
        projectionBuffer.clear();
        // JOML writes column-major at index 0 after the clear. This matches the transpose=false
        // argument used when uploading.
        projection.get(projectionBuffer);
        inverseProjectionBuffer.clear();
        inverseProjection.get(inverseProjectionBuffer);
    }

    /**
     * Uploads the given view matrix (camera rotation) and its inverse to shader buffers.
     */
    public static void updateViewMatrix(Matrix4f matrix) {
        view.set(matrix);
        inverseView.set(matrix).invert();
        viewBuffer.clear();
        view.get(viewBuffer);
        inverseViewBuffer.clear();
        inverseView.get(inverseViewBuffer);
    }
}
