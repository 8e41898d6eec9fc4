package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** V2: Toggle the lock state of a book. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_ToggleLockV2 {
    private int bookId;
    /**
     * Carries the lock state to apply, not just a request to flip it.
     */
    private boolean locked;
}
