/*
 * Carries one piece of a page's image upload, with position and piece count.
 */
package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Upload a single chunk of image data. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_UploadImageChunk {
    private int bookId;
    private int pageNum;
    private String chunkData;
    private int chunkIndex;
    private int totalChunks;
    /**
     * Lombok names this flag's accessors isLeft() and setLeft().
     */
    private boolean isLeft;
}
