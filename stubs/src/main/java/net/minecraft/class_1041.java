/*
 * The scale factor is fixed at 1.0 here, where Minecraft derives it from the window and GUI scale.
 */
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** Stand-in for Minecraft's Window (class_1041): a real hidden GLFW window whose OpenGL context is current. */
public final class class_1041 {
    final int width;
    final int height;
    private final long handle;

    class_1041(int width, int height) {
        this.width = width;
        this.height = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, "Votive Custom Book", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not create a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /** getHandle */
    public long method_4490() { return handle; }

    /** getScaleFactor */
    public double method_4495() { return 1.0; }
}
