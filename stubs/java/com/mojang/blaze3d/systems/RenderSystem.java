package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/** Stand-in for the game's render system: holds the projection of the frame being drawn. */
public final class RenderSystem {
    private static final Matrix4f projection = new Matrix4f();

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        projection.set(matrix);
    }
}
