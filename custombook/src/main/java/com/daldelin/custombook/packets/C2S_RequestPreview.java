package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request book data for equipped/preview viewing. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_RequestPreview {
    /**
     * Id of the book to fetch for equipped or preview viewing.
     */
    private int bookId;
}
