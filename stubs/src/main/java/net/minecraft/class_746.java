package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746). */
public class class_746 extends class_1657 {
}
