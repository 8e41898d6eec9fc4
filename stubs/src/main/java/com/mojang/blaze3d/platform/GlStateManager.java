package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's GlStateManager: texture parameters are not set. */
public class GlStateManager {
    /**
     * Does nothing here; Minecraft's version passes the parameter to OpenGL.
     */
    public static void _texParameter(int target, int pname, int param) { }
}
