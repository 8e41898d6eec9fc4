package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's DrawContext (class_332): paints nothing, keeps the strings and textures it is asked to draw. */
public class class_332 {
    public final List<String> texts = new ArrayList<>();
    public final List<class_2960> textures = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { }

    /** drawText */
    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        return x + renderer.method_1727(text);
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return method_51433(renderer, text, x, y, color, true);
    }

    /** drawTexture */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    /** drawTexture */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    /** drawTooltip */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        // Tooltip lines are recorded as plain strings in the same list as drawn text, where
        // DrawContext would draw a tooltip box.
        lines.forEach(line -> texts.add(line.getString()));
    }

    /** getMatrices */
    public class_4587 method_51448() { return matrices; }

    /** draw */
    public void method_51452() { }
}
