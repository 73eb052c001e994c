package net.minecraft;

/** Stand-in for the game's light type: block light and sky light. */
public enum class_1944 {
    field_9282,
    SKY
}
