package net.minecraft;

/** Stand-in for Minecraft's NbtComponent (class_9279): an unchangeable NBT compound. */
public final class class_9279 {
    /** DEFAULT */
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** of */
    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); }

    /** copyNbt */
    public class_2487 method_57461() { return nbt.method_10553(); }
}
