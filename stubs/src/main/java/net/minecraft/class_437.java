package net.minecraft;

/** Stand-in for Minecraft's Screen (class_437): size, text renderer, init and close; input is not handled. */
public abstract class class_437 implements class_364, class_4068 {
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private boolean focused;

    /**
     * The title is dropped here; Minecraft's Screen keeps it.
     */
    protected class_437(class_2561 title) {
    }

    /** init(client, width, height): sets the size and text renderer, then calls init(). */
    public final void method_25423(class_310 client, int width, int height) {
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        method_25426();
    }

    /** init */
    protected void method_25426() { }

    /** render */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

    /** applyBlur */
    protected void method_57734(float delta) { }

    /** close */
    public void method_25419() { class_310.method_1551().method_1507(null); }

    /** shouldPause */
    public boolean method_25421() { return true; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }

    /** addSelectableChild */
    protected <T extends class_364 & class_6379> T method_25429(T child) { return child; }
}
