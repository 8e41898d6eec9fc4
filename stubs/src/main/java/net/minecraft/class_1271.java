/*
 * Minecraft also stores the result kind; here swingHand is ignored.
 */
package net.minecraft;

/** Stand-in for Minecraft's TypedActionResult (class_1271). */
public class class_1271<T> {
    private final T value;

    private class_1271(T value) {
        this.value = value;
    }

    /** success */
    public static <T> class_1271<T> method_29237(T data, boolean swingHand) { return new class_1271<>(data); }

    /** getValue */
    public T method_5466() { return value; }
}
