package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client avec le résultat de la création d'un livre.
 */
@Data
@NoArgsConstructor
public class S2C_InitBookResult {
    private boolean success;
    private int bookId;
    private String message;
}
