/*
 * Lombok data holder for one page: a page number, a type, and two string fields, with generated
 * accessors, equals/hashCode and both constructors.
 */
package com.daldelin.custombook.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BookPage {
    private int pageNum;
    private PageType type;
    private String content;
    private String textContent;

    public enum PageType {
        TEXT,
        IMAGE_LEFT,
        IMAGE_RIGHT,
        IMAGE_BOTH  // 左右同じ画像
    }

    public boolean isText() {
        return type == PageType.TEXT;
    }

    public boolean isImageBoth() {
        return type == PageType.IMAGE_BOTH;
    }

    /**
     * False for TEXT and also when type is null, so isText and isImage can both be false.
     */
    public boolean isImage() {
        return type == PageType.IMAGE_LEFT || type == PageType.IMAGE_RIGHT || type == PageType.IMAGE_BOTH;
    }
}
