package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** V2: Ask the server for the V2 book data. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_RequestBookV2 {
    /**
     * Identifies the V2 book whose data the server should send back.
     */
    private int bookId;
}
