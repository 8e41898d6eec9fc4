package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * V2: Upload a chunked image for a V2 page image block.
 * Uses blockId + pageSide identification.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_UploadImageChunkV2 {
    private int bookId;
    private int spreadNum;
    /**
     * Together with spreadNum and blockId, this names the target image block, and the chunk fields
     * place this piece within the image.
     */
    private String pageSide;
    private String blockId;
    /** Base64-encoded chunk data */
    private String chunkData;
    /** Index of this chunk */
    private int chunkIndex;
    /** Total number of chunks */
    private int totalChunks;
}
