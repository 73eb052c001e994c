/*
 * Maps a block state to one packed fog byte (solid bit, absorber bit, 6-bit magnitude) for the
 * voxel volume. Two fluid types short-circuit to a fixed constant. Every other state goes through
 * a lazily filled cache indexed by the block's registry raw id. On a cache miss,
 * computePackedProperties chooses a signed magnitude from a chain of identity checks and takes
 * solidity from computeSolid. The cache is keyed per block, not per state, so the first state seen
 * for a block decides the result for all of that block's states.
 */
package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_7923;

/**
 * Registry mapping block states to packed fog properties (solid / sign / magnitude).
 *
 * <p>Air blocks carry zero properties. Water (still and flowing) is a weak fog
 * source and is solid. Other blocks are computed once per block and cached.
 */
@Environment(EnvType.CLIENT)
public final class FogBlockRegistry {

    /**
     * One slot per registry raw id, sized once when the class loads.
     */
    private static final byte[] BLOCK_CACHE = new byte[class_7923.field_41175.method_10204()];
    /**
     * A separate flag array is needed because zero is a valid packed result (non-solid, neutral),
     * so a zero byte cannot mean "not yet computed".
     */
    private static final boolean[] BLOCK_CACHE_INITIALIZED = new boolean[BLOCK_CACHE.length];

    /**
     * Packs to 0x80 | 20 = 0x94: solid bit set, sign bit clear, magnitude 20.
     */
    private static final byte WATER_VALUE = new FogBlockProperties(true, 1, 20).pack();

    private FogBlockRegistry() {}

    /**
     * Returns the packed 8-bit properties for a block state, computing and caching
     * them per block on first use.
     */
    public static byte getPackedProperties(class_2680 state) {
        class_3611 fluid = state.method_26227().method_15772();
        // Checked before the cache because the fluid depends on the state, not the block; these
        // states never touch the cache.
        if (fluid == class_3612.field_15910 || fluid == class_3612.field_15909) {
            return WATER_VALUE;
        }
        class_2248 block = state.method_26204();
        int id = class_7923.field_41175.method_10206(block);
        // Later states of the same block reuse this value even if their own solidity would differ.
        if (BLOCK_CACHE_INITIALIZED[id]) {
            return BLOCK_CACHE[id];
        }
        byte packed = computePackedProperties(state);
        BLOCK_CACHE[id] = packed;
        BLOCK_CACHE_INITIALIZED[id] = true;
        return packed;
    }

    /**
     * Each listed block matches exactly one branch, so the order of the checks does not change any
     * result.
     */
    private static byte computePackedProperties(class_2680 state) {
        class_2248 block = state.method_26204();
        boolean solid = computeSolid(state);

        // ── Sources (emission) ────────────────────────────────────────────────
        if (block == class_2246.field_10479 || block == class_2246.field_10214
                || block == class_2246.field_10112) {
            return new FogBlockProperties(solid, 1, 50).pack(); // +0.80
        }
        if (block == class_2246.field_10597) {
            return new FogBlockProperties(solid, 1, 45).pack(); // +0.70
        }
        if (block == class_2246.field_23860 || block == class_2246.field_22089) {
            return new FogBlockProperties(solid, 1, 63).pack(); // +1.00
        }
        if (block == class_2246.field_22110) {
            return new FogBlockProperties(solid, 1, 31).pack(); // +0.50
        }
        if (block == class_2246.field_22092 || block == class_2246.field_22093) {
            return new FogBlockProperties(solid, 1, 15).pack(); // +0.25
        }

        // ── Absorbers (shadow) ────────────────────────────────────────────────
        if (block == class_2246.field_10164) {
            return new FogBlockProperties(solid, -1, 50).pack(); // -0.80
        }
        if (block == class_2246.field_10092) {
            return new FogBlockProperties(solid, -1, 40).pack(); // -0.65
        }
        if (block == class_2246.field_10036) {
            return new FogBlockProperties(solid, -1, 30).pack(); // -0.50
        }
        if (block == class_2246.field_17350) {
            return new FogBlockProperties(solid, -1, 63).pack(); // -1.00
        }
        if (block == class_2246.field_10336 || block == class_2246.field_10099) {
            return new FogBlockProperties(solid, -1, 15).pack(); // -0.25
        }

        if (block == class_2246.field_16541) {
            return new FogBlockProperties(solid, -1, 25).pack(); // -0.40
        }

        // Neutral blocks pack to 0x00 or 0x80, depending only on solidity.
        return new FogBlockProperties(solid, 0, 0).pack();
    }

    private static boolean computeSolid(class_2680 state) {
        if (state.method_26215()) {
            return false;
        }

        // Any state still holding a fluid reaches this point only for fluids other than the two
        // handled earlier, and it counts as solid.
        if (!state.method_26227().method_15769()) {
            return true;
        }

        if (state.method_26164(class_3481.field_15503)) {
            return false;
        }

        if (state.method_26204() == class_2246.field_37546) {
            return false;
        }

        return state.method_51366();
    }
}
