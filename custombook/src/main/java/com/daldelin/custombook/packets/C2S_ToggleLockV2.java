package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Toggle the locked (read-only) state of a Book V2. */
@Data @NoArgsConstructor @AllArgsConstructor
public class C2S_ToggleLockV2 {
    private int bookId;
    /**
     * Sends the target state; true makes the Book V2 read-only.
     */
    private boolean locked;
}
