/*
 * Holds a book id and page number, exposed through getters without setters.
 */
package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter @NoArgsConstructor @AllArgsConstructor
public class C2S_SetPage {
    private int bookId;
    private int pageNum;
}
