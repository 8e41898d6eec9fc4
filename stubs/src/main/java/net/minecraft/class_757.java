package net.minecraft;

/** Stand-in for Minecraft's GameRenderer (class_757): no shaders are loaded. */
public class class_757 {
    /** getPositionTexProgram */
    public static class_5944 method_34542() { return null; }
}
