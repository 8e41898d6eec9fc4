package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client avec le résultat de la création d'un livre V2.
 */
@Data
@NoArgsConstructor
public class S2C_InitBookV2Result {
    private boolean success;
    private int bookId;
    private String message;
}
