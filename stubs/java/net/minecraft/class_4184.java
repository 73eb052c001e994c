package net.minecraft;

/** Stand-in for the game's camera: at the player's eyes, with the player's facing. */
public final class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw;
    private float pitch;

    public class_243 method_19326() {
        return pos;
    }

    void update(class_746 player) {
        pos = new class_243(player.x, player.y + 1.62, player.z);
        yaw = player.yaw;
        pitch = player.pitch;
    }

    float yaw() {
        return yaw;
    }

    float pitch() {
        return pitch;
    }
}
