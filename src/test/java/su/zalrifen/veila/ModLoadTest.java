/*
 * Checks start-up wiring. The loader's first two recorded calls must be the main entrypoint and
 * then the client one, and each of four mixins must be merged into its target class. A sky light
 * level set through the game's script must then reach the sky light texture through ticks.
 */
package su.zalrifen.veila;

import java.util.List;

import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3560;
import net.minecraft.class_761;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import standin.loader.Loader;

import su.zalrifen.veila.client.simulation.FogLightVolume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.zalrifen.veila.GameFixture.game;
import static su.zalrifen.veila.GameFixture.run;
import static su.zalrifen.veila.GameFixture.until;
import static su.zalrifen.veila.GameFixture.light;

/** J1: the loader applies the mixins and calls the entrypoints, "main" before "client". */
class ModLoadTest {

    /**
     * Returns true as soon as any declared method of the target carries a MixinMerged annotation
     * naming the full class name built from the given simple name, and false if none does.
     */
    private static boolean merged(Class<?> target, String mixin) {
        for (var method : target.getDeclaredMethods()) {
            MixinMerged merged = method.getAnnotation(MixinMerged.class);
            if (merged != null && merged.mixin().equals("su.zalrifen.veila.mixin.client." + mixin)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void theStartCallsBothEntrypointsAndATickReachesTheFogSystem() throws Exception {
        game();
        assertEquals(List.of("main: su.zalrifen.veila.Veila", "client: su.zalrifen.veila.client.VeilaClient"),
                Loader.CALLED.subList(0, 2));
        assertTrue(merged(class_310.class, "MinecraftClientMixin"));
        assertTrue(merged(class_2818.class, "WorldChunkMixin"));
        assertTrue(merged(class_3560.class, "LightStorageMixin"));
        assertTrue(merged(class_761.class, "WorldRendererMixin"));

        // Light sections are read on ticks only: a sky light level reaches its texture through them.
        run("player 152 64 136\nset 148 -60 140 stone\nlight 148 -60 140 7 sky");
        // Level 7 is expected as 7 * 17 = 119 in the byte texture, and until() allows 200
        // frame-and-tick rounds for it.
        assertTrue(until(() -> light(FogLightVolume.getSkyLightTexture(), 148, -60, 140) == 7 * 17, 200));
    }
}
