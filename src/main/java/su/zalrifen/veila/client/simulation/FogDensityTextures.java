/*
 * Keeps three 3D half-float fog density textures that rotate between read, previous and write
 * roles, plus a zero-filled pixel unpack buffer used to wipe regions of all three. init must run
 * on a thread with a current GL context and builds the zero buffer before the textures, since
 * clearRegions reads from it. After a step writes into getWriteTexture, swap makes that texture
 * the read one, demotes the old read to previous and picks the remaining index for the next write.
 */
package su.zalrifen.veila.client.simulation;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class FogDensityTextures {

    private static int textureA = -1;
    private static int textureB = -1;
    private static int textureC = -1;

    /**
     * Indices 0..2 select textureA, textureB or textureC; before the first swap current and
     * previous are both 0, which is why hasPreviousState starts false.
     */
    private static int currentIndex = 0;
    private static int previousIndex = 0;
    private static int writeIndex = 1;

    private static boolean hasPreviousState = false;

    // Pre-allocated buffer for memset-style clearing (zeros for float)
    private static int clearPBO = -1;
    private static final int MAX_CLEAR_SIZE = FogWorldVolume.SIZE_X * FogWorldVolume.SIZE_Y * FogWorldVolume.SIZE_Z; // texels
    /**
     * The buffer covers the whole volume, so any region inside the volume reads only bytes that
     * exist in it.
     */
    private static final int MAX_CLEAR_SIZE_BYTES = MAX_CLEAR_SIZE * 2; // R16F = 2 bytes per texel

    private FogDensityTextures() {}

    private static void initClearPBO() {
        if (clearPBO != -1) {
            return;
        }

        clearPBO = GL15.glGenBuffers();
        
        // Create PBO with pre-filled zeros for instant clearing
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearPBO);
        // Passing only a size allocates storage without contents, so the zeros are written through
        // the mapping below.
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, MAX_CLEAR_SIZE_BYTES, GL15.GL_STATIC_DRAW);
        
        // Fill with zeros
        ByteBuffer buf = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (buf != null) {
            for (int i = 0; i < MAX_CLEAR_SIZE_BYTES; i++) {
                buf.put((byte) 0);
            }
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
        }
        
        // Unbinding matters: while a pixel unpack buffer is bound, other texture uploads would
        // read their data pointer as an offset into it.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    public static void init() {
        if (textureA != -1) {
            return;
        }
        
        // Initialize clear PBO first
        initClearPBO();
        
        textureA = createDensityTexture();
        textureB = createDensityTexture();
        textureC = createDensityTexture();
        currentIndex = 0;
        previousIndex = 0;
        writeIndex = 1;
        hasPreviousState = false;
    }

    private static int createDensityTexture() {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        // Use R16F to store density as half-floats for memory efficiency
        GL30.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R16F,
            FogWorldVolume.SIZE_X, FogWorldVolume.SIZE_Y, FogWorldVolume.SIZE_Z,
            0, GL11.GL_RED, GL30.GL_HALF_FLOAT, (ByteBuffer) null);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        // S and R (X and Z) repeat, so sampling past a horizontal edge wraps around, while T
        // (height) clamps so the top and bottom layers do not blend into each other.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        return texture;
    }

    public static void swap() {
        previousIndex = currentIndex;
        currentIndex = writeIndex;
        writeIndex = 0;
        // Trace from init: previous 0, current 1, then write tries 0 (previous) and 1 (current)
        // and stops at 2; the next swap gives previous 1, current 2, write 0. Only two indices are
        // excluded, so the loop ends by 2.
        while (writeIndex == currentIndex || writeIndex == previousIndex) {
            writeIndex += 1;
        }
        hasPreviousState = true;
    }

    public static int getReadTexture() {
        return indexToTexture(currentIndex);
    }

    public static int getPreviousTexture() {
        return indexToTexture(previousIndex);
    }

    public static int getWriteTexture() {
        return indexToTexture(writeIndex);
    }

    public static boolean hasPreviousState() {
        return hasPreviousState;
    }

    private static int indexToTexture(int index) {
        return switch (index) {
            case 0 -> textureA;
            case 1 -> textureB;
            case 2 -> textureC;
            default -> throw new IllegalStateException("Unexpected fog density texture index: " + index);
        };
    }

    /**
     * All three textures are cleared so that no rotation can bring stale density back into the
     * cleared area; the four arrays are parallel and only the first count entries are read.
     */
    public static void clearRegions(int[] physX, int[] physZ, int[] widthChunks, int[] depthChunks, int count) {
        clearRegionsInTexture(textureA, physX, physZ, widthChunks, depthChunks, count);
        clearRegionsInTexture(textureB, physX, physZ, widthChunks, depthChunks, count);
        clearRegionsInTexture(textureC, physX, physZ, widthChunks, depthChunks, count);
    }

    private static void clearRegionsInTexture(
        int texture,
        int[] physX,
        int[] physZ,
        int[] widthChunks,
        int[] depthChunks,
        int count
    ) {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);

        // Bind the clear PBO for fast sub-image updates
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearPBO);
        // Alignment 1 with no row length or skips makes each upload read tightly packed
        // half-floats from the start of the zero buffer, w*h*d*2 bytes.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);

        for (int i = 0; i < count; i++) {
            // Regions are given in chunks; X and Z offsets and sizes become texels by multiplying
            // by CHUNK_SIZE, and the height always spans the full SIZE_Y.
            int w = widthChunks[i] * FogWorldVolume.CHUNK_SIZE;
            int h = FogWorldVolume.SIZE_Y;
            int d = depthChunks[i] * FogWorldVolume.CHUNK_SIZE;

            // Upload from the PBO (all zeros pre-filled)
            GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                physX[i] * FogWorldVolume.CHUNK_SIZE, 0, physZ[i] * FogWorldVolume.CHUNK_SIZE,
                w, h, d, GL11.GL_RED, GL30.GL_HALF_FLOAT, 0L);
        }

        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

}
