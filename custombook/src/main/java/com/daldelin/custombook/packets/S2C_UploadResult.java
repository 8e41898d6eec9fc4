package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client avec le résultat de l'upload d'une image.
 */
@Data
@NoArgsConstructor
public class S2C_UploadResult {
    private boolean success;
    private String message;
}
