package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Initialize a new book.
 */
@Data
@NoArgsConstructor
public class C2S_InitializeBook {
}
