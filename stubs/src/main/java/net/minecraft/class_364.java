package net.minecraft;

/** Stand-in for Minecraft's Element (class_364): focus and input events, unhandled by default. */
public interface class_364 {
    /** setFocused */
    void method_25365(boolean focused);

    /** isFocused */
    boolean method_25370();

    /** keyPressed */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    default boolean method_25400(char chr, int modifiers) { return false; }

    /** mouseClicked */
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged */
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; }

    /** mouseReleased */
    default boolean method_25406(double mouseX, double mouseY, int button) { return false; }
}
