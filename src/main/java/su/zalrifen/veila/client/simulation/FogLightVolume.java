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

/**
 * Client-side storage for volumetric light data.
 * <p>
 * Две 3D-текстуры 256x384x256 R8 (одна для блок-лайта, одна для скайлайта),
 * 1 байт на воксель. Обновляются по секциям 16^3 или целыми колоннами чанков.
 */
@Environment(EnvType.CLIENT)
public final class FogLightVolume {

    /**
     * Texture axes map as width = X, height = Y, depth = Z, so GL's S, T and R settings apply to
     * X, Y and Z respectively.
     */
    public static final int SIZE_X = 256;
    public static final int SIZE_Z = 256;
    public static final int SIZE_Y = 384;

    /** Размер чанка лайтмапа в вокселях. */
    public static final int CHUNK_SIZE = 16;

    /** Количество чанков по X и Z */
    public static final int CHUNKS_X = SIZE_X / CHUNK_SIZE;
    /**
     * 256 / 16 = 16 chunk columns per axis, so clear() issues 16 * 16 = 256 column uploads per
     * texture.
     */
    public static final int CHUNKS_Z = SIZE_Z / CHUNK_SIZE;

    // Texture handle for block light
    private static int blockLightTexture = -1;
    // Texture handle for sky light
    private static int skyLightTexture = -1;

    // Default value for block light
    private static final byte DEFAULT_BLOCK_LIGHT = 0;
    // Default value for sky light: -1 (255 unsigned), full brightness
    private static final byte DEFAULT_SKY_LIGHT = (byte)255;

    // Pre-allocated arrays for default values of one 16x384x16 chunk column
    private static final byte[] DEFAULT_BLOCK_ARRAY = new byte[CHUNK_SIZE * CHUNK_SIZE * SIZE_Y];
    /**
     * Each array holds 16 * 16 * 384 = 98,304 bytes, exactly one column upload. CHUNK_BUFFER has
     * the same size, so put() always fits.
     */
    private static final byte[] DEFAULT_SKY_ARRAY = new byte[CHUNK_SIZE * CHUNK_SIZE * SIZE_Y];

    static {
        // Initialize default block light array (all zeros)
        Arrays.fill(DEFAULT_BLOCK_ARRAY, DEFAULT_BLOCK_LIGHT);
        // Initialize default sky light array (full sky light)
        Arrays.fill(DEFAULT_SKY_ARRAY, DEFAULT_SKY_LIGHT);
    }

    // Reusable native buffer for full-chunk uploads (only 16x16x384 per upload).
    private static final ByteBuffer CHUNK_BUFFER = BufferUtils.createByteBuffer(CHUNK_SIZE * CHUNK_SIZE * SIZE_Y);

    /**
     * The clear PBOs cover the whole volume. Any in-range region passed to clearRegions can
     * therefore read its bytes from offset 0 without running past the end.
     */
    private static int clearBlockPBO = -1;
    /**
     * 256 * 256 * 384 = 25,165,824 bytes, so each of the two clear PBOs holds about 24 MiB.
     */
    private static final int MAX_CLEAR_SIZE = SIZE_X * SIZE_Z * SIZE_Y; // whole volume, 1 byte per voxel
    private static int clearSkyPBO = -1;

    /**
     * Builds two PBOs prefilled with the default block and sky values; later calls return early.
     * It leaves no unpack buffer bound, which the client-memory uploads in clear() rely on.
     */
    private static void initClearPBOs() {
        if (clearBlockPBO != -1) return;
        
        // 1. Block Light PBO (Zeros)
        clearBlockPBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearBlockPBO);
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, MAX_CLEAR_SIZE, GL15.GL_STATIC_DRAW);
        ByteBuffer blockMap = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (blockMap != null) {
            // Every byte is identical, so the row and slice layout GL reads from this buffer never
            // matters.
            for (int i = 0; i < MAX_CLEAR_SIZE; i++) blockMap.put(DEFAULT_BLOCK_LIGHT);
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
        }
        
        // 2. Sky Light PBO (Full Brightness 255)
        clearSkyPBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearSkyPBO);
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, MAX_CLEAR_SIZE, GL15.GL_STATIC_DRAW);
        ByteBuffer skyMap = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (skyMap != null) {
            for (int i = 0; i < MAX_CLEAR_SIZE; i++) skyMap.put(DEFAULT_SKY_LIGHT);
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
        }
        
        // Unbinding is required because texture uploads treat their data argument as an offset
        // into any bound PIXEL_UNPACK_BUFFER.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    private FogLightVolume() {
        // static class
    }

    /**
     * A second call returns once the block texture exists. The PBOs are created first and unbound
     * again before clear() uploads from client memory.
     */
    public static void init() {
        if (blockLightTexture != -1) {
            return;
        }
        initClearPBOs();
        initUploadPBO();

        // Создаём 3D текстуру для блок-лайта
        blockLightTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, blockLightTexture);

        // Allocate texture storage (filled in clear())
        GL30.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, SIZE_X, SIZE_Y, SIZE_Z, 0,
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);

        // Настраиваем фильтрацию и клиппинг
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // X and Z repeat, so linear filtering at their edges blends with the opposite edge. Y is
        // clamped, so the top and bottom layers never blend with each other.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

        // Создаём 3D текстуру для небо-лайта
        skyLightTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, skyLightTexture);

        // Allocate texture storage (filled in clear())
        GL30.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, SIZE_X, SIZE_Y, SIZE_Z, 0,
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);

        // Те же настройки фильтрации / клиппинга
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

        // Initialize with default state (fill with default values)
        clear();
    }

    /**
     * Clear the volume to the default state: block light = 0, sky light = 255
     * everywhere.
     */
    public static void clear() {
        // Upload default block light array
        CHUNK_BUFFER.clear();
        CHUNK_BUFFER.put(DEFAULT_BLOCK_ARRAY);
        CHUNK_BUFFER.flip();

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, blockLightTexture);
        for (int cz = 0; cz < CHUNKS_Z; cz++) {
            for (int cx = 0; cx < CHUNKS_X; cx++) {
                // Each call writes one full-height 16 x 384 x 16 column at voxel (cx * 16, 0, cz *
                // 16); cx = 3, cz = 5 starts at (48, 0, 80).
                uploadChunkInternal(blockLightTexture, cx, cz, CHUNK_BUFFER);
                // Puts the position back to 0 so the next column reads the same 98,304 bytes from
                // the start.
                CHUNK_BUFFER.rewind();
            }
        }
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

        // Upload default sky light array
        CHUNK_BUFFER.clear();
        CHUNK_BUFFER.put(DEFAULT_SKY_ARRAY);
        CHUNK_BUFFER.flip();

        GL11.glBindTexture(GL12.GL_TEXTURE_3D, skyLightTexture);
        for (int cz = 0; cz < CHUNKS_Z; cz++) {
            for (int cx = 0; cx < CHUNKS_X; cx++) {
                uploadChunkInternal(skyLightTexture, cx, cz, CHUNK_BUFFER);
                CHUNK_BUFFER.rewind();
            }
        }
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * Writes into whichever texture is bound to GL_TEXTURE_3D, so callers bind the target first,
     * as clear() does.
     */
    private static void uploadChunkInternal(int texture, int cx, int cz, ByteBuffer buffer) {
        // Resets unpack state that other code may have changed, so the buffer is read as tightly
        // packed 16-byte rows. A leftover ROW_LENGTH or SKIP value would shift the data.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                // тайл 16x384x16
                (cx * CHUNK_SIZE), 0, (cz * CHUNK_SIZE),
                CHUNK_SIZE, SIZE_Y, CHUNK_SIZE, // 16, 384, 16
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                buffer);
    }

    /**
     * Buffer for a single 16^3 section.
     */
    private static final ByteBuffer BLOCK_SECTION_UPLOAD_BUFFER = BufferUtils.createByteBuffer(CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE);

    /**
     * Each buffer holds 16^3 = 4096 bytes, and longer data throws BufferOverflowException on
     * put(). Inside a section X varies fastest, then Y, then Z: voxel (1, 2, 3) sits at 1 + 2 * 16
     * + 3 * 256 = 801.
     */
    private static final ByteBuffer SKY_SECTION_UPLOAD_BUFFER = BufferUtils.createByteBuffer(CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE);

    /**
     * Uploads a single 16^3 section of block light data to the 3D texture.
     *
     * @param textureSectionX local section index X [0..15]
     * @param textureSectionY local section index Y [0..23]
     * @param textureSectionZ local section index Z [0..15]
     * @param data Decoded data unpacked into 16^3 bytes
     */
    public static void uploadBlockLightSection(int textureSectionX, int textureSectionY, int textureSectionZ, byte[] data) {
        BLOCK_SECTION_UPLOAD_BUFFER.clear();
        BLOCK_SECTION_UPLOAD_BUFFER.put(data);
        BLOCK_SECTION_UPLOAD_BUFFER.flip();

        beginUpload(blockLightTexture);
        // Section (2, 5, 3) starts at voxel (32, 80, 48). Y index 23 is the last whole section
        // because 24 * 16 = 384.
        GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                BLOCK_SECTION_UPLOAD_BUFFER);
        // Only the texture is unbound; the pixel store values set by beginUpload stay in effect.
        endUpload();
    }

    /**
     * Uploads a single 16^3 section of sky light data to the 3D texture.
     *
     * @param textureSectionX local section index X [0..15]
     * @param textureSectionY local section index Y [0..23]
     * @param textureSectionZ local section index Z [0..15]
     * @param data Decoded data unpacked into 16^3 bytes
     */
    public static void uploadSkyLightSection(int textureSectionX, int textureSectionY, int textureSectionZ, byte[] data) {
        SKY_SECTION_UPLOAD_BUFFER.clear();
        SKY_SECTION_UPLOAD_BUFFER.put(data);
        SKY_SECTION_UPLOAD_BUFFER.flip();

        beginUpload(skyLightTexture);
        GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                SKY_SECTION_UPLOAD_BUFFER);
        endUpload();
    }

    /**
     * Staging buffer for the NoBind uploads, sized for one 4096-byte section. While it is -1,
     * those uploads fall back to client memory.
     */
    private static int uploadPBO = -1;

    private static void initUploadPBO() {
        if (uploadPBO != -1) return;
        uploadPBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadPBO);
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, BLOCK_SECTION_UPLOAD_BUFFER.capacity(), GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    /**
     * Uploads a single 16^3 section of block light data WITHOUT binding the texture.
     * Assumes the texture is already bound via beginUpload().
     */
    public static void uploadBlockLightSectionNoBind(int textureSectionX, int textureSectionY, int textureSectionZ, byte[] data) {
        if (uploadPBO != -1) {
            // Reallocating the storage before mapping lets the driver hand out new memory instead
            // of waiting for an earlier upload still reading this buffer.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadPBO);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, BLOCK_SECTION_UPLOAD_BUFFER.capacity(), GL15.GL_STREAM_DRAW);
            ByteBuffer mapBuffer = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
            // If mapping fails the section is skipped, but the PBO is still unbound below.
            if (mapBuffer != null) {
                // Data must hold at most 4096 bytes, the allocated size. The upload below always
                // reads exactly 4096 bytes from offset 0.
                mapBuffer.put(data);
                GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
                GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                        textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                        CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                        GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
            }
            // Must be unbound, or later client-memory uploads would be read as offsets into this
            // PBO.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        } else {
            BLOCK_SECTION_UPLOAD_BUFFER.clear();
            BLOCK_SECTION_UPLOAD_BUFFER.put(data);
            BLOCK_SECTION_UPLOAD_BUFFER.flip();
            GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                    textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                    CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                    BLOCK_SECTION_UPLOAD_BUFFER);
        }
    }

    /**
     * Uploads a single 16^3 section of sky light data WITHOUT binding the texture.
     * Assumes the texture is already bound via beginUpload().
     */
    public static void uploadSkyLightSectionNoBind(int textureSectionX, int textureSectionY, int textureSectionZ, byte[] data) {
        if (uploadPBO != -1) {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, uploadPBO);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, SKY_SECTION_UPLOAD_BUFFER.capacity(), GL15.GL_STREAM_DRAW);
            ByteBuffer mapBuffer = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
            if (mapBuffer != null) {
                mapBuffer.put(data);
                GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
                GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                        textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                        CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                        GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        } else {
            SKY_SECTION_UPLOAD_BUFFER.clear();
            SKY_SECTION_UPLOAD_BUFFER.put(data);
            SKY_SECTION_UPLOAD_BUFFER.flip();
            GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0,
                    textureSectionX * CHUNK_SIZE, textureSectionY * CHUNK_SIZE, textureSectionZ * CHUNK_SIZE,
                    CHUNK_SIZE, CHUNK_SIZE, CHUNK_SIZE,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                    SKY_SECTION_UPLOAD_BUFFER);
        }
    }

    /**
     * Binds the texture and sets tightly packed unpack state. Call it before the NoBind uploads
     * and pair it with endUpload.
     */
    public static void beginUpload(int texture) {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
    }

    public static void endUpload() {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * Returns the OpenGL texture ID of the Block Light volume.
     */
    public static int getBlockLightTexture() {
        return blockLightTexture;
    }

    /**
     * Returns the OpenGL texture ID of the Sky Light volume.
     */
    public static int getSkyLightTexture() {
        return skyLightTexture;
    }

    /**
     * Resets the given chunk regions of both 3D textures to default values
     * by uploading from the prefilled clear PBOs.
     */
    public static void clearRegions(int[] physX, int[] physZ, int[] widthChunks, int[] depthChunks, int count) {
        // Ensure pixel store is at default
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        // Clear Block Light
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, blockLightTexture);
        // With the clear PBO bound, offset 0L in the uploads below reads its prefilled bytes
        // rather than client memory.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearBlockPBO);
        for (int i = 0; i < count; i++) {
            // The arrays must hold at least count entries, and physX + widthChunks and physZ +
            // depthChunks must stay within 16 chunks, or GL rejects the upload. Width 2 and depth
            // 3 read 32 * 384 * 48 = 589,824 bytes, far below the PBO size.
            int w = widthChunks[i] * CHUNK_SIZE;
            int h = SIZE_Y;
            int d = depthChunks[i] * CHUNK_SIZE;
            GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, physX[i] * CHUNK_SIZE, 0, physZ[i] * CHUNK_SIZE, w, h, d, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
        }
        // The PBO is unbound before the texture, so later uploads from client memory are not read
        // as PBO offsets.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

        // Clear Sky Light
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, skyLightTexture);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, clearSkyPBO);
        for (int i = 0; i < count; i++) {
            int w = widthChunks[i] * CHUNK_SIZE;
            int h = SIZE_Y;
            int d = depthChunks[i] * CHUNK_SIZE;
            GL30.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, physX[i] * CHUNK_SIZE, 0, physZ[i] * CHUNK_SIZE, w, h, d, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }
}
