package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request full Book V2 data from server. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_RequestBookV2 {
    /**
     * Id of the Book V2 whose full data is requested.
     */
    private int bookId;
}
