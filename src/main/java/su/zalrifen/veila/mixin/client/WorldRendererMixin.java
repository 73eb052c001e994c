/*
 * Runs the fog once per frame at the end of the world renderer's main render method, while the
 * world's depth is still in the main framebuffer. The fog system's frame starts with the partial
 * tick, then post-processing is set up, given the camera's rotation and drawn, in that order.
 */
package su.zalrifen.veila.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.zalrifen.veila.client.render.PostProcessingManager;
import su.zalrifen.veila.client.simulation.FogSystem;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class WorldRendererMixin {

    /**
     * TAIL of the world render, while the world's depth is still in the main framebuffer; the
     * matrix stack holds the camera rotation.
     */
    @Inject(method = "method_22710(Lnet/minecraft/class_4587;FJZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lorg/joml/Matrix4f;)V", at = @At("TAIL"))
    private void veila$renderFog(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline,
                                 class_4184 camera, class_757 gameRenderer, class_765 lightmapTextureManager,
                                 Matrix4f projectionMatrix, CallbackInfo ci) {
        FogSystem.beginRender(tickDelta);
        PostProcessingManager.init();
        // Set before render() so that the fog pass draws with this frame's camera rotation.
        PostProcessingManager.updateViewMatrix(matrices.method_23760().method_23761());
        PostProcessingManager.render(tickDelta);
    }
}
