package net.minecraft;

/** Stand-in for Minecraft's GameOptions (class_315): the use key. */
public class class_315 {
    public final class_304 field_1904 = new class_304();
}
