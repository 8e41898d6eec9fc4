package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Upload a chunk of image data for Book V2 blocks. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_UploadImageChunkV2 {
    private int bookId;
    private int spreadNum;
    private String pageSide;
    /**
     * pageSide and blockId together pick the block on this spread that receives the image.
     */
    private String blockId;
    private String chunkData;
    private int chunkIndex;
    private int totalChunks;
}
