package com.daldelin.custombook.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Packet de l'client au serveur pour uploader une image d'un bloc personnalisé.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class C2S_UploadImageV2 {
    private int bookId;
    private int spreadNum;
    private String pageSide;
    private String blockId;
    /**
     * The whole image travels in this one field, with no chunk index or count.
     */
    private String base64Data;
}
