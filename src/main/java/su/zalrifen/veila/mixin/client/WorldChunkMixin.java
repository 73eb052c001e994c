/*
 * Reports block-state changes in a class_2818 chunk to FogChunkStreamer, passing the chunk's
 * coordinates, the block's coordinates and the new state.
 */
package su.zalrifen.veila.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import su.zalrifen.veila.client.simulation.FogChunkStreamer;

@Environment(EnvType.CLIENT)
@Mixin(class_2818.class)
public class WorldChunkMixin {

    @Inject(method = "method_12010", at = @At("RETURN"))
    private void veila$onBlockChanged(class_2338 pos, class_2680 state, boolean moved, CallbackInfoReturnable<class_2680> cir) {
        // At RETURN the injected method's result can be read, and a null result ends the handler
        // with no report.
        class_2680 old = cir.getReturnValue();
        if (old == null) return;

        // The cast through Object lets the mixin call the target class's own methods on itself.
        class_2818 self = (class_2818) (Object) this;
        int cx = self.method_12004().field_9181;
        int cz = self.method_12004().field_9180;

        FogChunkStreamer.onBlockChanged(cx, cz, pos.method_10263(), pos.method_10264(), pos.method_10260(), state);
    }
}
