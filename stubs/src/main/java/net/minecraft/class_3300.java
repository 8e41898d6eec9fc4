package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's ResourceManager (class_3300). */
public interface class_3300 {
    /** getResource */
    Optional<class_3298> method_14486(class_2960 id);
}
