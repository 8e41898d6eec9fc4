package net.minecraft;

/** Stand-in for Minecraft's Text (class_2561): a plain string. */
public interface class_2561 {
    String getString();

    /** literal */
    static class_2561 method_43470(String text) { return () -> text; }

    /** of */
    static class_2561 method_30163(String text) { return () -> text; }
}
