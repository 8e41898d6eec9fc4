package net.minecraft;

/** Stand-in for Minecraft's BuiltBuffer (class_9801). */
public class class_9801 {
}
