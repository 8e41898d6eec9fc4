package com.daldelin.custombook.packets;

import com.daldelin.custombook.data.V2SpreadData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * V2: Client saves edited spread data to the server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_SaveBookV2 {
    private int bookId;
    /**
     * Edited spreads of the book named by bookId, sent together in one packet.
     */
    private List<V2SpreadData> spreads;
}
