package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Upload a captured image for a page image block.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_UploadImage {
    private int bookId;
    /**
     * Together with isLeft, this selects which page image block receives the uploaded image.
     */
    private int pageNum;
    /** Base64-encoded image data */
    private String base64Data;
    /** Whether this is the left page */
    private boolean isLeft;
}
