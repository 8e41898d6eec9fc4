/*
 * Pixels sit in a Java array, and close releases nothing, unlike Minecraft's native buffer.
 */
package net.minecraft;

/** Stand-in for Minecraft's NativeImage (class_1011): ABGR pixels in memory. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setColor (ABGR) */
    public void method_4305(int x, int y, int color) { pixels[y * width + x] = color; }

    /** getWidth */
    public int method_4307() { return width; }

    /** getHeight */
    public int method_4323() { return height; }

    @Override
    public void close() { }
}
