package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ask the server to generate a preview for this book.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_RequestPreview {
    /**
     * Identifies the book the server should generate a preview for.
     */
    private int bookId;
}
