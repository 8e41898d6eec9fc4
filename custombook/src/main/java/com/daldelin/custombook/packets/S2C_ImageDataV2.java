package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client pour transmettre une image d'un bloc V2.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class S2C_ImageDataV2 {
    private int bookId;
    private String blockId;
    /**
     * One chunk of a block's image, keyed by blockId rather than a page number.
     */
    private String base64Chunk;
    private int chunkIndex;
    private int totalChunks;
}
