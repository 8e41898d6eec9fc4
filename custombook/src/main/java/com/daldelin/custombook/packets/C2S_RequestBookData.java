package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request full book data from server. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_RequestBookData {
    /**
     * Id of the book whose full data the server should return.
     */
    private int bookId;
}
