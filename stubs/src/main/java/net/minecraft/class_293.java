package net.minecraft;

/** Stand-in for Minecraft's VertexFormat (class_293). */
public class class_293 {
    /** VertexFormat.DrawMode: QUADS */
    public enum class_5596 {
        field_27382
    }
}
