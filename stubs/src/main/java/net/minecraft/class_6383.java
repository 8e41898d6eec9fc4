package net.minecraft;

/** Stand-in for Minecraft's Narratable (class_6383). */
public interface class_6383 {
    /** appendNarrations */
    void method_37020(class_6382 builder);
}
