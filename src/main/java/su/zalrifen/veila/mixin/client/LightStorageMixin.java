/*
 * Forwards light changes in class_3560 to FogLightStreamer. Three tail injections cover a
 * single-position write, a section enqueue and a section status change. Each one ends with the
 * same two-way dispatch on the instance's field_15805, choosing between the block-light and
 * sky-light callbacks.
 */
package su.zalrifen.veila.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1944;
import net.minecraft.class_2804;
import net.minecraft.class_3560;
import net.minecraft.class_4076;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.zalrifen.veila.client.simulation.FogLightStreamer;

@Environment(EnvType.CLIENT)
@Mixin(class_3560.class)
public class LightStorageMixin {

    /**
     * Shadowed field that all three injections read to choose which streamer callback to call.
     */
    @Shadow private class_1944 field_15805;

    @Inject(method = "method_15525(JI)V", at = @At("TAIL"))
    private void veila$onLightSet(long blockPos, int level, CallbackInfo ci) {
        // Both streamer callbacks take a section key, so the packed block position is first
        // reduced to one with class_4076.method_18691.
        long sectionPos = class_4076.method_18691(blockPos);

        // Equality with class_1944.field_9282 goes to the block-light callback, and any other
        // value, including null, goes to the sky-light callback.
        if (this.field_15805 == class_1944.field_9282) {
            FogLightStreamer.onBlockLightUpdated(sectionPos);
        } else {
            FogLightStreamer.onSkyLightUpdated(sectionPos);
        }
    }

    @Inject(method = "method_15532(JLnet/minecraft/class_2804;)V", at = @At("TAIL"))
    private void veila$onEnqueueSection(long sectionPos, @Nullable class_2804 lightArray, CallbackInfo ci) {
        // No notification is sent when the enqueued array is null.
        if (lightArray == null) return;

        if (this.field_15805 == class_1944.field_9282) {
            FogLightStreamer.onBlockLightUpdated(sectionPos);
        } else {
            FogLightStreamer.onSkyLightUpdated(sectionPos);
        }
    }

    @Inject(method = "method_15526(JZ)V", at = @At("TAIL"))
    private void veila$onSetSectionStatus(long sectionPos, boolean notReady, CallbackInfo ci) {
        // Only calls with notReady false reach the streamer.
        if (notReady) return;

        if (this.field_15805 == class_1944.field_9282) {
            FogLightStreamer.onBlockLightUpdated(sectionPos);
        } else {
            FogLightStreamer.onSkyLightUpdated(sectionPos);
        }
    }
}
