package com.daldelin.custombook.packets;

/**
 * Packet envoyé du serveur au client pour ouvrir la GUI du livre.
 */
public class S2C_OpenBook {
    private int bookId;
    private String bookType;

    /**
     * Leaves bookId at 0 and bookType null; the class has no setters.
     */
    public S2C_OpenBook() {
    }

    public S2C_OpenBook(int bookId, String bookType) {
        this.bookId = bookId;
        this.bookType = bookType;
    }

    public int getBookId() {
        return bookId;
    }

    public String getBookType() {
        return bookType;
    }
}
