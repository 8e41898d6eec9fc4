package net.minecraft;

/** Stand-in for Minecraft's Slot (class_1735): an inventory slot holding a stack. */
public class class_1735 {
    private final class_1799 stack;

    public class_1735(class_1799 stack) {
        this.stack = stack;
    }

    /** hasStack */
    public boolean method_7681() { return !stack.method_7960(); }

    /** getStack */
    public class_1799 method_7677() { return stack; }
}
