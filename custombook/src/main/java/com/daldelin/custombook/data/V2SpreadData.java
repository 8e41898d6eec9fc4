/*
 * Lombok data holder for one numbered spread, with separate lists of content blocks for the left
 * and right pages.
 */
package com.daldelin.custombook.data;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * V2フォーマットの見開きデータ
 * 1つの見開き(左ページと右ページ)の構造
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class V2SpreadData {
    private int spreadNum;
    /**
     * The no-arg constructor starts both lists empty, while the all-args constructor stores
     * whatever lists it is given.
     */
    private List<V2ContentBlock> leftBlocks = new ArrayList<>();
    private List<V2ContentBlock> rightBlocks = new ArrayList<>();

}
