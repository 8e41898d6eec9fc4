package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Upload image data to the server in a single packet. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_UploadImage {
    private int bookId;
    private int pageNum;
    private String base64Data;
    /**
     * True targets the left side of pageNum, false the right.
     */
    private boolean isLeft;
}
