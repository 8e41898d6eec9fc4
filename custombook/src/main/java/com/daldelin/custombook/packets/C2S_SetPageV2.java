package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Set which spread is open in Book V2. */
@Getter @NoArgsConstructor @AllArgsConstructor
public class C2S_SetPageV2 {
    private int bookId;
    /**
     * Book V2 tracks the open spread here, not a page number.
     */
    private int spreadNum;
}
