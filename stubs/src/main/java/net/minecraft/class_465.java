package net.minecraft;

/** Stand-in for Minecraft's HandledScreen (class_465), an inventory screen: only the target of a mixin. */
public abstract class class_465 extends class_437 {
    /** focusedSlot */
    protected class_1735 field_2787;

    /**
     * Takes only a title, while Minecraft's HandledScreen is generic over its screen handler and
     * its constructor also takes the handler and the player inventory.
     */
    protected class_465(class_2561 title) {
        super(title);
    }
}
