/*
 * Holds a 256 by 384 by 256 single-byte integer 3D texture of per-voxel data that the simulation
 * samples, along with the ways of filling it. Data arrives in columns of 16 by 384 by 16 bytes,
 * either through a reused direct buffer or through three rotating upload PBOs between beginUpload
 * and endUpload. Regions can also be reset by copying from a PBO pre-filled with the air value,
 * and single voxels can be replaced. init must run first: it creates the PBOs and the texture and
 * fills every column with air.
 */
package su.zalrifen.veila.client.simulation;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class FogWorldVolume {

    /**
     * 16 columns of 16 texels in X and Z; Y spans -64 to 320, giving 384 layers.
     */
    public static final int SIZE_X = 16 * 16;
    public static final int SIZE_Z = 16 * 16;

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int SIZE_Y = MAX_Y - MIN_Y;

    public static final int CHUNK_SIZE = 16;
    public static final int CHUNKS_X = SIZE_X / CHUNK_SIZE;
    public static final int CHUNKS_Z = SIZE_Z / CHUNK_SIZE;

    private static int texture = -1;

    /**
     * Packed byte written for empty voxels; clear, uploadZeros and the clear PBO all use it.
     */
    private static final byte AIR_VALUE = new FogBlockProperties(false, 0, 0).pack();

    // Pre-filled array with AIR_VALUE to avoid per-call fill operations
    private static final byte[] ZEROS_ARRAY = new byte[CHUNK_SIZE * SIZE_Y * CHUNK_SIZE];
    static {
        Arrays.fill(ZEROS_ARRAY, AIR_VALUE);
    }

    /**
     * A direct buffer of the same size, shared by clear, uploadZeros, uploadChunkFromArray and the
     * non-PBO path of uploadChunkFromArrayNoBind. Each use overwrites it, so its contents are
     * valid only until the next upload call.
     */
    private static final ByteBuffer CHUNK_BUFFER =
            BufferUtils.createByteBuffer(CHUNK_SIZE * SIZE_Y * CHUNK_SIZE);

    private static final ByteBuffer SINGLE_VOXEL_BUFFER =
            BufferUtils.createByteBuffer(1);

    private static int clearPBO = -1;

    /**
     * The buffer is as large as the whole texture, 256*384*256 = 25,165,824 bytes, so clearRegions
     * can read any region, up to the full volume, starting from offset 0.
     */
    private static void initClearPBO() {
        if (clearPBO != -1) return;
        clearPBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearPBO);
        int size = SIZE_X * SIZE_Y * SIZE_Z;
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, size, GL15.GL_STATIC_DRAW);
        ByteBuffer map = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (map != null) {
            for (int i = 0; i < size; i++) map.put(AIR_VALUE);
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    /**
     * Three buffers used in turn. A zero in slot 0 means init has not yet created them, and
     * uploads then take the direct-buffer path.
     */
    private static final int[] uploadPBOs = new int[3];
    private static int uploadPBOIndex = 0;

    private FogWorldVolume() {
    }

    public static void init() {
        if (texture != -1) {
            return;
        }
        initClearPBO();
        initUploadPBO();

        texture = GL11.glGenTextures();

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);

        // GL_R8UI stores one unsigned integer per texel, which must be read through an integer
        // sampler. Null data allocates storage without contents; clear, called at the end of init,
        // fills it.
        GL30.glTexImage3D(
                GL12.GL_TEXTURE_3D,
                0,
                GL30.GL_R8UI,
                SIZE_X,
                SIZE_Y,
                SIZE_Z,
                0,
                GL30.GL_RED_INTEGER,
                GL11.GL_UNSIGNED_BYTE,
                (ByteBuffer) null
        );

        // Integer textures need nearest filtering to be sampled at all.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        // X (S) and Z (R) repeat while Y (T) clamps. Lookups beyond a horizontal edge therefore
        // wrap to the opposite side, and lookups above or below stop at the end layers.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

        clear();
    }

    public static void clear() {
        CHUNK_BUFFER.clear();
        CHUNK_BUFFER.put(ZEROS_ARRAY);
        CHUNK_BUFFER.flip();

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);

        // 16 by 16 = 256 column uploads cover the whole texture.
        for (int chunkZ = 0; chunkZ < CHUNKS_Z; chunkZ++) {
            for (int chunkX = 0; chunkX < CHUNKS_X; chunkX++) {
                uploadChunk(chunkX, chunkZ, CHUNK_BUFFER);
                // rewind puts the position back to 0, so every column reads the same 98,304 bytes.
                CHUNK_BUFFER.rewind();
            }
        }

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * data must hold 98,304 bytes from its position, ordered with X fastest, then Y, then Z; local
     * voxel (1, 2, 3) sits at 1 + 16*2 + 16*384*3 = 18,465. Slot indices must be 0..15, since the
     * offset is slot*16 in a 256-wide texture.
     */
    public static void uploadChunk(int textureChunkX, int textureChunkZ, ByteBuffer data) {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);

        // Unpack state is reset because other code may have changed it, so the bytes are read
        // tightly packed from the start of data.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        GL30.glTexSubImage3D(
                GL12.GL_TEXTURE_3D,
                0,
                textureChunkX * CHUNK_SIZE,
                0,
                textureChunkZ * CHUNK_SIZE,
                CHUNK_SIZE,
                SIZE_Y,
                CHUNK_SIZE,
                GL30.GL_RED_INTEGER,
                GL11.GL_UNSIGNED_BYTE,
                data
        );

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * Overwrites one texel: the slot gives the column, local X and Z lie in 0..15 and localY in
     * 0..383. For example, slot 2 with local X 5 gives texel X 2*16+5 = 37.
     */
    public static void updateSingleVoxel(
            int textureChunkX,
            int textureChunkZ,
            int localX,
            int localY,
            int localZ,
            byte value
    ) {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);

        SINGLE_VOXEL_BUFFER.clear();
        SINGLE_VOXEL_BUFFER.put(value);
        SINGLE_VOXEL_BUFFER.flip();

        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        GL30.glTexSubImage3D(
                GL12.GL_TEXTURE_3D,
                0,
                textureChunkX * CHUNK_SIZE + localX,
                localY,
                textureChunkZ * CHUNK_SIZE + localZ,
                1,
                1,
                1,
                GL30.GL_RED_INTEGER,
                GL11.GL_UNSIGNED_BYTE,
                SINGLE_VOXEL_BUFFER
        );

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * Upload a chunk filled with air without allocating a new ByteBuffer each call.
     * Reuses the pooled CHUNK_BUFFER.
     */
    public static void uploadZeros(int textureChunkX, int textureChunkZ) {
        // chunkBuffer resets the position and limit; after the put and the flip, the limit is
        // 98,304.
        ByteBuffer buffer = chunkBuffer();
        buffer.put(ZEROS_ARRAY);
        buffer.flip();
        uploadChunk(textureChunkX, textureChunkZ, buffer);
    }

    /**
     * Upload chunk data provided as a byte array using the pooled CHUNK_BUFFER.
     * Avoids allocating a fresh ByteBuffer per chunk.
     */
    public static void uploadChunkFromArray(int textureChunkX, int textureChunkZ, byte[] data) {
        // put throws BufferOverflowException if data is longer than the buffer's 98,304 bytes.
        ByteBuffer buffer = chunkBuffer();
        buffer.put(data);
        buffer.flip();
        uploadChunk(textureChunkX, textureChunkZ, buffer);
    }

    /**
     * Begin a sequence of texture uploads with shared GL pixel store setup.
     * Call {@link #endUpload()} when done to unbind the texture.
     */
    public static void beginUpload() {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
    }

    /**
     * Upload chunk data without rebinding or changing GL pixel store each call.
     * Must be called between beginUpload()/endUpload().
     */
    public static void uploadChunkFromArrayNoBind(int textureChunkX, int textureChunkZ, byte[] data) {
        // Relies on the texture binding and unpack state set by beginUpload; this method only
        // binds and unbinds the unpack buffer.
        if (uploadPBOs[0] != 0) {
            int pbo = uploadPBOs[(uploadPBOIndex++) % uploadPBOs.length];
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            // Storage is re-specified before every map, so the driver can hand back fresh memory
            // instead of waiting on a buffer that an earlier upload is still reading.
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, CHUNK_SIZE * SIZE_Y * CHUNK_SIZE, GL15.GL_STREAM_DRAW);
            ByteBuffer map = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
            if (map != null) {
                map.put(data);
                GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
                // With a PBO bound, the final 0L is a byte offset into it rather than a client
                // pointer. If mapping returned null, nothing is uploaded for this column.
                GL30.glTexSubImage3D(
                        GL12.GL_TEXTURE_3D, 0,
                        textureChunkX * CHUNK_SIZE, 0, textureChunkZ * CHUNK_SIZE,
                        CHUNK_SIZE, SIZE_Y, CHUNK_SIZE,
                        GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, 0L
                );
            }
            // The buffer is unbound at once, because while an unpack buffer is bound, the
            // client-buffer arguments of later uploads would be read as offsets into it.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        } else {
            ByteBuffer buffer = chunkBuffer();
            buffer.put(data);
            buffer.flip();
            GL30.glTexSubImage3D(
                    GL12.GL_TEXTURE_3D, 0,
                    textureChunkX * CHUNK_SIZE, 0, textureChunkZ * CHUNK_SIZE,
                    CHUNK_SIZE, SIZE_Y, CHUNK_SIZE,
                    GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, buffer
            );
        }
    }

    private static void initUploadPBO() {
        for (int i = 0; i < uploadPBOs.length; i++) {
            uploadPBOs[i] = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadPBOs[i]);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, CHUNK_BUFFER.capacity(), GL15.GL_STREAM_DRAW);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    /**
     * Unbind the world volume texture after a batch of uploads.
     */
    public static void endUpload() {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * Reuse a pooled ByteBuffer for chunk uploads.
     */
    public static ByteBuffer chunkBuffer() {
        // clear sets the position to 0 and the limit to the capacity without erasing the contents;
        // callers put their data and then flip.
        CHUNK_BUFFER.clear();
        return CHUNK_BUFFER;
    }

    public static int getTexture() {
        return texture;
    }

    /**
     * Resets multiple chunk regions to air by uploading from the pre-filled clear PBO.
     */
    public static void clearRegions(int[] physX, int[] physZ, int[] widthChunks, int[] depthChunks, int count) {
        // clearPBO stays bound for the whole loop. Every region reads from offset 0, which works
        // because every byte in the buffer is the air value.
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearPBO);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        for (int i = 0; i < count; i++) {
            // Example: widthChunks 2 and depthChunks 3 at physX 14 clear X texels 224..255, a
            // region 32 wide and 48 deep over all 384 layers.
            int w = widthChunks[i] * CHUNK_SIZE;
            int h = SIZE_Y;
            int d = depthChunks[i] * CHUNK_SIZE;
            GL12.glTexSubImage3D(
                GL12.GL_TEXTURE_3D, 0,
                physX[i] * CHUNK_SIZE, 0, physZ[i] * CHUNK_SIZE,
                w, h, d,
                GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE,
                0L
            );
        }
        // Unbound for the same reason as in uploadChunkFromArrayNoBind: later client-buffer
        // uploads would otherwise read from this PBO.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }
}
