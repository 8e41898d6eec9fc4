package net.minecraft;

/** Stand-in for Minecraft's AbstractTexture (class_1044): no GPU upload, only an id. */
public abstract class class_1044 implements AutoCloseable {
    private static int nextId = 1;
    /**
     * Ids count up from 1 with no OpenGL call; Minecraft's come from OpenGL.
     */
    private final int glId = nextId++;

    /** setFilter */
    public void method_4527(boolean bilinear, boolean mipmap) { }

    /** getGlId */
    public int method_4624() { return glId; }

    @Override
    public void close() { }
}
