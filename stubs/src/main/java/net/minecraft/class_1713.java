package net.minecraft;

/** Stand-in for Minecraft's SlotActionType (class_1713): PICKUP, CLONE. */
public enum class_1713 {
    field_7790,
    field_7796
}
