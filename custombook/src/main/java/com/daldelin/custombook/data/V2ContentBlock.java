/*
 * A block of text or picture on one page of a dynamic spread, with its layout, size ratios, drag
 * offsets and order index; isImage and isText compare type, so a block whose type is null is
 * neither.
 */
package com.daldelin.custombook.data;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * V2フォーマットのコンテンツブロック（テキストまたは画像）
 */
@Data
@NoArgsConstructor
public class V2ContentBlock {
    private String blockId;
    private BlockType type;
    private String content;
    private LayoutMode layout;
    private float widthRatio;
    private float aspectRatio;
    private float offsetX;
    private float offsetY;
    private int orderIndex;

    public enum BlockType {
        IMAGE,
        TEXT
    }

    public enum LayoutMode {
        BLOCK,
        FLOAT_LEFT,
        FLOAT_RIGHT
    }

    public boolean isImage() {
        return type == BlockType.IMAGE;
    }

    public boolean isText() {
        return type == BlockType.TEXT;
    }
}
