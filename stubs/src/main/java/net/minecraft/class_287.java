package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's BufferBuilder (class_287): takes vertices, keeps nothing. */
public class class_287 {
    /** vertex */
    public class_287 method_22918(Matrix4f matrix, float x, float y, float z) { return this; }

    /** texture */
    public class_287 method_22913(float u, float v) { return this; }

    /** end */
    public class_9801 method_60800() { return new class_9801(); }
}
