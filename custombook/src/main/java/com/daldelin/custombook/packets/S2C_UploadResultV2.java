package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet envoyé du serveur au client avec le résultat de l'upload d'une image d'un bloc V2.
 * En cas de succès, message contient "nomDuFichier|ratioAspect".
 */
@Data
@NoArgsConstructor
public class S2C_UploadResultV2 {
    private boolean success;
    /**
     * Names the block the result is for. On success, message reads like "<blockId>.png|1.25".
     */
    private String blockId;
    private String message;
}
