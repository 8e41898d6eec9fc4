package net.minecraft;

/** Stand-in for Minecraft's World (class_1937). */
public abstract class class_1937 {
    private final boolean client;

    protected class_1937(boolean client) {
        this.client = client;
    }

    /** isClient */
    public boolean method_8608() { return client; }
}
