package net.minecraft;

/** Stand-in for the game's client player: position and facing (yaw 0 looks toward -Z, 90 toward +X; pitch > 0 looks down). */
public final class class_746 {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }
}
