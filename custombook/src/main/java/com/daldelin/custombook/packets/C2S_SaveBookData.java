package com.daldelin.custombook.packets;

import com.daldelin.custombook.data.BookPage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Client saves edited book page content to the server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_SaveBookData {
    private int bookId;
    /**
     * The client's edited pages for the book named by bookId, sent as one list.
     */
    private List<BookPage> pages;
}
