package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Upload a chunked image for a page image block.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_UploadImageChunk {
    private int bookId;
    /**
     * pageNum and isLeft pick the target block, while chunkIndex and totalChunks place this piece
     * within the image.
     */
    private int pageNum;
    /** Base64-encoded chunk data */
    private String chunkData;
    /** Index of this chunk */
    private int chunkIndex;
    /** Total number of chunks */
    private int totalChunks;
    /** Whether this is the left page */
    private boolean isLeft;
}
