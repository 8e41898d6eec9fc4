/*
 * Carries one piece of a split Book V2 save with its book, session, position and piece count.
 */
package com.daldelin.custombook.packets;

import lombok.Getter;

/** Save a chunk of Book V2 data for large save operations. */
@Getter
public class C2S_SaveBookChunkV2 {
    private int bookId;
    private String sessionId;
    private String chunkData;
    private int chunkIndex;
    private int totalChunks;

    /**
     * Fields stay 0 or null here; lacking setters, values come from the five-argument constructor.
     */
    public C2S_SaveBookChunkV2() {}

    public C2S_SaveBookChunkV2(int bookId, String sessionId, String chunkData, int chunkIndex, int totalChunks) {
        this.bookId = bookId;
        this.sessionId = sessionId;
        this.chunkData = chunkData;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
    }
}
