package net.minecraft;

/** Stand-in for Minecraft's Selectable (class_6379). */
public interface class_6379 extends class_6383 {
    /** getType */
    class_6380 method_37018();

    /** Selectable.SelectionType: NONE, FOCUSED */
    enum class_6380 {
        /**
         * Minecraft's SelectionType also has HOVERED between these two values, and this stub
         * leaves it out.
         */
        field_33784,
        field_33786
    }
}
