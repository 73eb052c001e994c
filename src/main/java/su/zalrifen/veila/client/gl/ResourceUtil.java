/*
 * Reads a text resource from the veila namespace and returns it as one UTF-8 string, throwing when
 * it cannot be read.
 */
package su.zalrifen.veila.client.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

@Environment(EnvType.CLIENT)
public final class ResourceUtil {

    private ResourceUtil() {}

    public static String load(String path) {
        class_2960 id = new class_2960("veila", path);

        try {
            class_3298 resource = class_310.method_1551()
                    .method_1478()
                    .method_14486(id)
                    .orElseThrow();

            // try-with-resources closes the stream even when reading fails.
            try (InputStream in = resource.method_14482()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

        } catch (IOException e) {
            throw new RuntimeException("Cannot load shader " + id, e);
        }
    }
}
