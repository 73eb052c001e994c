/*
 * Runs FogSystem.tick once at the end of every call to class_310.method_1574.
 */
package su.zalrifen.veila.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.zalrifen.veila.client.simulation.FogSystem;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientMixin {

    /**
     * TAIL puts the call after the method's own body, so the fog step sees the state that body
     * left.
     */
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void veila$fogTick(CallbackInfo ci) {
        FogSystem.tick();
    }
}
