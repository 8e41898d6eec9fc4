package com.daldelin.custombook.packets;

import com.daldelin.custombook.data.V2SpreadData;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Packet envoyé du serveur au client pour les données du livre V2.
 */
@Data
@NoArgsConstructor
public class S2C_BookDataV2 {
    private int bookId;
    private List<V2SpreadData> spreads;
    private boolean canEdit;
    private boolean locked;
    // Not part of equals/hashCode/toString nor of the full constructor
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private int lastSpread;

    /**
     * lastSpread is not set here and stays 0 until setLastSpread is called. equals, hashCode and
     * toString ignore it, so packets differing only in lastSpread look identical.
     */
    public S2C_BookDataV2(int bookId, List<V2SpreadData> spreads, boolean canEdit, boolean locked) {
        this.bookId = bookId;
        this.spreads = spreads;
        this.canEdit = canEdit;
        this.locked = locked;
    }

    public int getLastSpread() {
        return lastSpread;
    }

    public void setLastSpread(int lastSpread) {
        this.lastSpread = lastSpread;
    }
}
