package com.daldelin.custombook.packets;

import com.daldelin.custombook.data.V2SpreadData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Save Book V2 data to the server. Sends all spread/block data. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_SaveBookV2 {
    private int bookId;
    /**
     * Sends every spread in one packet; larger saves use the chunked packet.
     */
    private List<V2SpreadData> spreads;
}
