package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Toggle the locked (read-only) state of a book. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_ToggleLock {
    private int bookId;
    /**
     * Sends the target state; true makes the book read-only.
     */
    private boolean locked;
}
