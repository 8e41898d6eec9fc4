package net.minecraft;

/** Stand-in for Minecraft's ClientWorld (class_638). */
public class class_638 extends class_1937 {
    public class_638() {
        // Always a client world, while Minecraft's ClientWorld constructor takes the network
        // handler, world properties, dimension and more.
        super(true);
    }
}
