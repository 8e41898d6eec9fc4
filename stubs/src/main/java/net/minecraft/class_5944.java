package net.minecraft;

/** Stand-in for Minecraft's ShaderProgram (class_5944). */
public class class_5944 {
}
