package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's renderer: per frame it sets the projection, puts the camera rotation in
 * a matrix stack and has the world renderer draw the world.
 */
public final class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();

    class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 method_19418() {
        return camera;
    }

    public void render(float tickDelta) {
        camera.update(client.field_1724);
        class_276 framebuffer = client.method_1522();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0),
                (float) framebuffer.field_1482 / framebuffer.field_1481, 0.05f, 1024.0f);
        RenderSystem.setProjectionMatrix(projection);

        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761()
                .rotateX((float) Math.toRadians(camera.pitch()))
                .rotateY((float) Math.toRadians(camera.yaw()));
        client.worldRenderer.method_22710(matrices, tickDelta, System.nanoTime(), false, camera, this, lightmap, projection);
    }
}
