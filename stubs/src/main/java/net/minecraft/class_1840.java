package net.minecraft;

/** Stand-in for Minecraft's WritableBookItem (class_1840): only the target of a mixin. */
public class class_1840 {
}
