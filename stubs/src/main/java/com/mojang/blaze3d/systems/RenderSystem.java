/*
 * In Minecraft these calls set the shader and blend state for later draws; here every body is
 * empty.
 */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Stand-in for Minecraft's RenderSystem: render state calls that change nothing. */
public final class RenderSystem {
    private RenderSystem() { }

    public static void setShader(Supplier<class_5944> program) { }

    public static void setShaderColor(float red, float green, float blue, float alpha) { }

    public static void setShaderTexture(int slot, class_2960 texture) { }

    public static void bindTexture(int texture) { }

    public static void enableBlend() { }

    public static void disableBlend() { }

    public static void defaultBlendFunc() { }
}
