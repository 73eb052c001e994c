package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Packed properties for a single block position, stored in the fog voxel cache.
 *
 * <p>These values describe how a block modifies the fog density:
 * whether it is solid, and whether it emits (positive) or absorbs
 * (negative) fog with a given strength.
 *
 * <p>Packed into one byte:
 * <pre>
 * bit 7     solid   (1 = solid, 0 = air / liquid / transparent)
 * bit 6     sign    (1 = absorber / negative, 0 = source or neutral)
 * bits 5-0  magnitude (0-63, strength of the emission or absorption)
 * </pre>
 */
@Environment(EnvType.CLIENT)
public record FogBlockProperties(boolean solid, int sign, int magnitude) {

    /**
     * Default properties for an entirely transparent block.
     */
    public static final FogBlockProperties DEFAULT = new FogBlockProperties(false, 0, 0);

    /**
     * Range checks keep pack() lossless: sign fits one flag bit and magnitude fits six bits
     * (0-63).
     */
    public FogBlockProperties {
        if (sign < -1 || sign > 1) {
            throw new IllegalArgumentException("sign must be -1, 0, or 1");
        }
        if (magnitude < 0 || magnitude > 63) {
            throw new IllegalArgumentException("magnitude must be 0-63");
        }
    }

    /**
     * Pack properties into the 8-bit in-memory cache format.
     */
    public byte pack() {
        int packed = 0;
        if (solid) {
            packed |= 0x80;
        }
        // Only a negative sign is stored, so sign 1 and sign 0 pack the same way. unpack() gets
        // the sign back from the magnitude.
        if (sign < 0) {
            packed |= 0x40;
        }
        packed |= magnitude & 0x3F;
        // The cast keeps the low 8 bits, so a solid value reads back negative. For example, (true,
        // 1, 20) packs to 0x94, which is -108 as a byte.
        return (byte) packed;
    }

    /**
     * Unpack from the 8-bit cache format.
     */
    public static FogBlockProperties unpack(byte packed) {
        // The byte widens to int with sign extension, but every mask here selects only low bits,
        // so the results are unaffected.
        boolean solid = (packed & 0x80) != 0;
        boolean isAbsorber = (packed & 0x40) != 0;
        int magnitude = packed & 0x3F;
        // A round trip is exact except for sign 1 with magnitude 0, which comes back as sign 0.
        int sign = isAbsorber ? -1 : (magnitude > 0 ? 1 : 0);
        return new FogBlockProperties(solid, sign, magnitude);
    }
}
