package com.daldelin.custombook.packets;

import com.daldelin.custombook.data.BookPage;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Packet envoyé du serveur au client pour transmettre les données du livre.
 */
@Data
@NoArgsConstructor
public class S2C_BookData {
    private int bookId;
    private List<BookPage> pages;
    private boolean canEdit;
    private boolean locked;
    // Not part of equals/hashCode/toString nor of the full constructor
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private int lastPage;

    /**
     * lastPage is not set here and stays 0 until setLastPage is called. equals and hashCode ignore
     * it, so packets differing only in lastPage compare equal.
     */
    public S2C_BookData(int bookId, List<BookPage> pages, boolean canEdit, boolean locked) {
        this.bookId = bookId;
        this.pages = pages;
        this.canEdit = canEdit;
        this.locked = locked;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }
}
