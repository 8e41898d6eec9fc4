package net.minecraft;

/** Stand-in for Minecraft's TextRenderer (class_327): every character advances 6 pixels. */
public class class_327 {
    /** getWidth */
    public int method_1727(String text) { return text.length() * 6; }
}
