package net.minecraft;

/** Stand-in for Minecraft's Identifier (class_2960): namespace:path. */
public record class_2960(String namespace, String path) {
    /** of */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    /**
     * of checks no characters here; Minecraft's throws on an invalid namespace or path.
     */
    @Override
    public String toString() { return namespace + ":" + path; }
}
