package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client pour transmettre une image.
 * Envoyé par chunks.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class S2C_ImageData {
    private int bookId;
    private int pageNum;
    /**
     * Holds one piece of the image; chunkIndex places it among totalChunks pieces.
     */
    private String base64Chunk;
    private int chunkIndex;
    private int totalChunks;
}
