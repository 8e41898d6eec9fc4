package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ask the server for the book data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_RequestBookData {
    /**
     * Identifies the book whose data the client wants the server to send.
     */
    private int bookId;
}
