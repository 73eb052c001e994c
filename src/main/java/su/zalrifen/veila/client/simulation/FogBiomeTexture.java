package su.zalrifen.veila.client.simulation;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Stores the logical biome data texture.
 * <p>
 * The texture contains 64×64 texels, each representing a 4×4 block column.
 * The data are organised as 16×16 physical chunks, each chunk occupying
 * a 4×4 texel block.  Four float32 values are stored per texel:
 * <ul>
 *   <li>R – emission multiplier</li>
 *   <li>G – target density base</li>
 *   <li>B – humidity (0 = arid, 1 = very wet)</li>
 *   <li>A – time‑of‑day sensitivity (0 = insensitive, 1 = very sensitive)</li>
 * </ul>
 * <p>
 * The columns that must not contribute to fog (e.g. cells belonging to chunks
 * that have not yet been streamed) are filled with {@code (0, 0, 0, 0)}.
 * <p>
 * The texture is addressed using physical chunk coordinates; the streamer
 * is responsible for updating only the chunks that have actually changed.
 */
@Environment(EnvType.CLIENT)
public final class FogBiomeTexture {

    /**
     * 16 chunk slots × 4 texels per side.
     */
    public static final int SIZE_X = 64;   // texels
    public static final int SIZE_Z = 64;

    /**
     * -1 means not yet created; getTexture returns it until init runs.
     */
    private static int texture = -1;

    // PBOs for asynchronous uploads
    private static final int[] uploadPBOs = new int[3];
    /**
     * uploadChunk cycles through the three buffers in turn.
     */
    private static int uploadPBOIndex = 0;

    public static final int PIXELS_PER_CHUNK = 4;        // 4×4 pixels per chunk
    public static final int CHUNK_DATA_FLOATS = PIXELS_PER_CHUNK * PIXELS_PER_CHUNK * 4; // 64 floats
    /**
     * Each PBO holds exactly one chunk.
     */
    public static final int CHUNK_DATA_BYTES = CHUNK_DATA_FLOATS * Float.BYTES;          // 256 bytes

    // Re‑usable buffer for a single chunk upload (allocated once)
    private static final FloatBuffer CHUNK_BUFFER = BufferUtils.createFloatBuffer(CHUNK_DATA_FLOATS);

    // Pre‑allocated “empty” chunk data (reused by clear())
    private static final float[] EMPTY_CHUNK = new float[CHUNK_DATA_FLOATS];
    // Single‑pixel zero buffer (RGBA float)
    private static final float[] EMPTY_PIXEL  = {0f, 0f, 0f, 0f};

    private FogBiomeTexture() {}

    /** Creates the OpenGL texture if it does not exist yet. */
    public static void init() {
        if (texture != -1) return;

        initUploadPBO();

        // The null data below allocates storage with undefined contents; clear() at the end zeroes
        // it.
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // RGBA32F
        GL30.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                SIZE_X, SIZE_Z, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        // Linear filtering blends neighbouring texels. With REPEAT, slots 0 and 15 blend across
        // the wrap.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Repeat wrapping so the texture can be addressed as a ring
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Start with a completely “empty” texture (all zeros)
        clear();
    }

    /** Clears the entire texture (fills it with zeros). */
    public static void clear() {
        // One zeroed 4×4 block is reused for all 256 slots. This relies on no pixel unpack buffer
        // being bound, or the buffer would be read as an offset.
        CHUNK_BUFFER.clear();
        CHUNK_BUFFER.put(EMPTY_CHUNK);
        CHUNK_BUFFER.flip();

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Unpack state left by other code would read rows beyond the zero buffer.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                        x * PIXELS_PER_CHUNK, z * PIXELS_PER_CHUNK,
                        PIXELS_PER_CHUNK, PIXELS_PER_CHUNK,
                        GL11.GL_RGBA, GL11.GL_FLOAT, CHUNK_BUFFER);
                // Resets the position to 0 for the next call.
                CHUNK_BUFFER.rewind();
            }
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Uploads raw biome data for one physical chunk using a PBO
     * for asynchronous transfer.
     * <p>
     * The data must already be in physical coordinates (i.e. the array index
     * is derived from the physical X/Z within the 16×16 grid).
     *
     * @param textureChunkX X coordinate in the 16×16 grid (0–15)
     * @param textureChunkZ Z coordinate in the 16×16 grid (0–15)
     * @param data          64 floats (emission, targetDensity, humidity, timeSensitivity per texel)
     */
    public static void uploadChunk(int textureChunkX, int textureChunkZ, float[] data) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);

        int pbo = uploadPBOs[uploadPBOIndex % uploadPBOs.length];
        uploadPBOIndex++;

        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        // glBufferData gives the buffer a new data store before mapping. This write never touches
        // storage an earlier upload may still be reading.
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, CHUNK_DATA_BYTES, GL15.GL_STREAM_DRAW);

        ByteBuffer mapped = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (mapped != null) {
            FloatBuffer floatMapped = mapped.asFloatBuffer();
            // data may hold at most 64 floats; more throws BufferOverflowException. Fewer leaves
            // the rest of the new store undefined.
            floatMapped.put(data);
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);

            // Unpack state is global and is reset here. A 4×4 upload then reads 64 contiguous
            // floats whatever other code left set.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

            // With a PBO bound, 0L is a byte offset into it, not a pointer.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                    textureChunkX * PIXELS_PER_CHUNK, textureChunkZ * PIXELS_PER_CHUNK,
                    PIXELS_PER_CHUNK, PIXELS_PER_CHUNK,
                    GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
        }

        // clear() and clearRegions() pass client memory, which would be misread while an unpack
        // buffer stayed bound.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }


    /**
     * Uploads clear (zero) data for multiple physical‑chunk regions using one native call per region.
     * The regions are specified as top‑left corner and size in chunks.
     */
    public static void clearRegions(int[] physX, int[] physZ,
                                    int[] widthChunks, int[] depthChunks,
                                    int count) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Unpack state left by other code would read rows beyond the zero buffer.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        for (int i = 0; i < count; i++) {
            // Regions are in chunk slots and do not wrap. physX + width must stay within 16, and
            // likewise for Z, so a region crossing the ring edge must be passed as two.
            int w = widthChunks[i] * PIXELS_PER_CHUNK;
            int d = depthChunks[i] * PIXELS_PER_CHUNK;
            // Allocate a zero buffer large enough for the whole region
            int totalPixels = w * d;
            // A new direct buffer is allocated per region. A full 16×16 region is 64×64×4 floats,
            // or 64 KiB.
            FloatBuffer clearBuf = BufferUtils.createFloatBuffer(totalPixels * 4);
            for (int j = 0; j < totalPixels; j++) {
                clearBuf.put(EMPTY_PIXEL);
            }
            clearBuf.flip();

            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                    physX[i] * PIXELS_PER_CHUNK, physZ[i] * PIXELS_PER_CHUNK,
                    w, d,
                    GL11.GL_RGBA, GL11.GL_FLOAT, clearBuf);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    private static void initUploadPBO() {
        // Sizes each buffer for one chunk; uploadChunk respecifies it on every upload anyway.
        for (int i = 0; i < uploadPBOs.length; i++) {
            uploadPBOs[i] = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadPBOs[i]);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, CHUNK_DATA_BYTES, GL15.GL_STREAM_DRAW);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    /** Returns the OpenGL texture handle. */
    public static int getTexture() {
        return texture;
    }
}
